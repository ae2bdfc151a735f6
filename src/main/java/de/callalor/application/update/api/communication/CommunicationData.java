/*
 * Holds update state that is stored in a small properties file: a queue of patch jar names, a
 * result code with its description, and an optional old Java path. An instance starts empty or is
 * loaded from a file by the constructor, is changed through its setters and the patch queue, and
 * is saved with writeTo, which rewrites the whole file from the current fields.
 */
package de.callalor.application.update.api.communication;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;

public class CommunicationData
{
    /**
     * Set as the layout separator for both reading and writing, so the file gets "\n" line endings
     * on every platform.
     */
    private static final String LINE_SEPARATOR = "\n";

    public static final String FILENAME = ".communication";
    /**
     * Resolves to "update/.communication" and is built from FILENAME, so the two stay in step.
     */
    public static final String DEFAULT_RELATIVE_PATH = "update/" + FILENAME;
    // keys
    private static final String PROPERTY_RESULT_CODE = "patch.resultCode";
    private static final String PROPERTY_RESULT_DESCRIPTION = "patch.resultDescription";
    private static final String PROPERTY_PATCHS = "patch.patches";
    private static final String PROPERTY_OLD_JAVA_PATH = "old.java.path";
    // variables
    private ResultCode resultCode = ResultCode.SUCCESS;
    private String resultDescription;
    private final List<String> patches = new ArrayList<>();
    private String oldJavaPath;

    /**
     * Starts from the defaults, then replaces every field with the file's values; an unreadable
     * file or bad properties surface as IOException or ConfigurationException.
     */
    public CommunicationData( File communicationDataFile ) throws IOException, ConfigurationException
    {
        this();
        readFrom( communicationDataFile );
    }

    public CommunicationData()
    {

    }

    private void readFrom( File communicationDataFile ) throws IOException, ConfigurationException
    {
        PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();
        propertiesConfiguration.getLayout().setLineSeparator( LINE_SEPARATOR );
        try ( FileReader fileReader = new FileReader( communicationDataFile ) )
        {
            propertiesConfiguration.read( fileReader );
        }
        // Clearing runs only after the file was read, so a failed read leaves earlier values in
        // place; keys absent from the file then stay null, so resultCode is no longer SUCCESS.
        clear();
        // Repeated patch.patches entries come back as a list in file order; the empty default list
        // means an absent key yields no patches.
        patches.addAll( propertiesConfiguration.getCollection( String.class, PROPERTY_PATCHS, new ArrayList<>(), new ArrayList<>() ) );
        // The stored text, such as "FAILURE", is converted back to the matching enum constant.
        resultCode = propertiesConfiguration.get( ResultCode.class, PROPERTY_RESULT_CODE );
        resultDescription = propertiesConfiguration.getString( PROPERTY_RESULT_DESCRIPTION );
        oldJavaPath = propertiesConfiguration.getString( PROPERTY_OLD_JAVA_PATH );
    }

    private void clear()
    {
        patches.clear();
        resultCode = null;
        resultDescription = null;
        oldJavaPath = null;
    }

    public void writeTo( File communicationDataFile ) throws IOException, ConfigurationException
    {
        PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();
        propertiesConfiguration.getLayout().setLineSeparator( LINE_SEPARATOR );

        propertiesConfiguration.clearProperty( PROPERTY_PATCHS );
        // Each addProperty appends another value to the same key, so the patch order survives the
        // round trip through readFrom.
        for( String patchFilename : this.patches )
        {
            propertiesConfiguration.addProperty( PROPERTY_PATCHS, patchFilename );
        }
        propertiesConfiguration.setProperty( PROPERTY_RESULT_CODE, this.resultCode.toString() );
        propertiesConfiguration.setProperty( PROPERTY_RESULT_DESCRIPTION, this.resultDescription );
        // A null or blank path is left out of the file and therefore reads back as null.
        if ( StringUtils.isNotBlank( this.oldJavaPath ) )
        {
            propertiesConfiguration.setProperty( PROPERTY_OLD_JAVA_PATH, this.oldJavaPath );
        }

        try ( FileWriter fileWriter = new FileWriter( communicationDataFile ) )
        {
            propertiesConfiguration.write( fileWriter );
        }
    }

    /**
     * Patches form a first-in-first-out queue: after addNextPatch("a.jar") and
     * addNextPatch("b.jar"), calls return "a.jar", then "b.jar", then null. Taking a patch removes
     * it, so writeTo saves only the remaining ones.
     */
    public String getNextPatch()
    {
        if ( this.patches.isEmpty() )
        {
            return null;
        }

        return this.patches.remove( 0 );
    }

    public void addNextPatch( String patchJarFileName )
    {
        this.patches.add( patchJarFileName );
    }

    public ResultCode getResultCode()
    {
        return this.resultCode;
    }

    public void setResultCode( ResultCode resultCode )
    {
        this.resultCode = resultCode;
    }

    public String getResultDescription()
    {
        return this.resultDescription;
    }

    public void setResultDescription( String resultDescription )
    {
        this.resultDescription = resultDescription;
    }

    public void setOldJavaPath( String oldJavaPath )
    {
        this.oldJavaPath = oldJavaPath;
    }

    public String getOldJavaPath()
    {
        return this.oldJavaPath;
    }
}
