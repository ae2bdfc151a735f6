package de.callalor.application.update.api;

/**
 * This logs messages to the console, prefixed with the simple name of the given class.
 */
public class SystemOutLogger
{

    private final String prefix;

    public SystemOutLogger( Class<?> clazz )
    {
        this.prefix = clazz.getSimpleName();
    }


    /**
     * Every level goes to standard output as prefix, level and text separated by tabs, e.g.
     * "SingleJarVerifier\tINFO\tdone".
     */
    public void logInfo( String infoText )
    {
        System.out.println( this.prefix + "\tINFO\t" + infoText );
    }


    public void logError( String errorText )
    {
        System.out.println( this.prefix + "\tERROR\t" + errorText );
    }

    public void logWarn( String warnText )
    {
        System.out.println( this.prefix + "\tWARN\t" + warnText );
    }
}
