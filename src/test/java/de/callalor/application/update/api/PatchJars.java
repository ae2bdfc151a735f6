package de.callalor.application.update.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Test helper: RSA root keys by keytool, patch jars signed by jarsigner and child processes.
 */
public class PatchJars
{
    public static final String PATCH_WRAPPER_CONF = "# patch\nwrapper.java.command=patch/bin/java\ncallalor.app.id=my.app\n"
            + "callalor.app.min_version=1.0\ncallalor.app.after_patch_version=1.1\ncallalor.patch.java.min_version=1.8\n"
            + "callalor.app.java.min_version=1.8\ncallalor.os.type=ALL\n";

    /**
     * Runs a command in the given folder and returns its exit code; its output goes to the test log.
     */
    public static int run( File folder, String... command ) throws Exception
    {
        Process process = new ProcessBuilder( command ).directory( folder ).redirectErrorStream( true ).start();
        System.out.print( IOUtils.toString( process.getInputStream(), StandardCharsets.UTF_8 ) );
        return process.waitFor();
    }

    public static String jdkTool( String name )
    {
        return new File( System.getProperty( "java.home" ), "bin/" + name ).getPath();
    }

    /**
     * Makes keyFolder/alias.p12 with a self-signed root certificate and returns that certificate.
     */
    public static X509Certificate rootCA( File keyFolder, String alias ) throws Exception
    {
        assertEquals( 0, run( keyFolder, jdkTool( "keytool" ), "-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", "CN=" + alias,
                "-keystore", alias + ".p12", "-storepass", "secret" ) );
        assertEquals( 0, run( keyFolder, jdkTool( "keytool" ), "-exportcert", "-alias", alias, "-keystore", alias + ".p12",
                "-storepass", "secret", "-file", alias + ".cer" ) );
        try ( InputStream inputStream = new FileInputStream( new File( keyFolder, alias + ".cer" ) ) )
        {
            return (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( inputStream );
        }
    }

    /**
     * Writes a jar with a manifest and the given entries, as name and content pairs, each in mode 0644.
     */
    public static File jar( File jarFile, String... namesAndContents ) throws Exception
    {
        try ( ZipArchiveOutputStream outputStream = new ZipArchiveOutputStream( jarFile ) )
        {
            outputStream.putArchiveEntry( new ZipArchiveEntry( "META-INF/MANIFEST.MF" ) );
            outputStream.write( "Manifest-Version: 1.0\r\n\r\n".getBytes( StandardCharsets.UTF_8 ) );
            outputStream.closeArchiveEntry();
            for( int i = 0; i < namesAndContents.length; i += 2 )
            {
                ZipArchiveEntry entry = new ZipArchiveEntry( namesAndContents[i] );
                entry.setUnixMode( 0644 );
                outputStream.putArchiveEntry( entry );
                outputStream.write( namesAndContents[i + 1].getBytes( StandardCharsets.UTF_8 ) );
                outputStream.closeArchiveEntry();
            }
        }
        return jarFile;
    }

    /**
     * Signs the jar with the key that rootCA made in keyFolder.
     */
    public static File sign( File jarFile, File keyFolder, String alias ) throws Exception
    {
        assertEquals( 0, run( keyFolder, jdkTool( "jarsigner" ), "-keystore", alias + ".p12", "-storepass", "secret", jarFile.getAbsolutePath(), alias ) );
        return jarFile;
    }
}
