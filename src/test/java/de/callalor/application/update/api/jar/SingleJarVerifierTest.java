/*
 * Checks that SingleJarVerifier accepts a jar signed under a trusted root and unchanged since
 * signing, and throws SecurityException otherwise. Keystores are made once per class in a shared
 * temporary folder, while each test builds its jars in its own folder.
 */
package de.callalor.application.update.api.jar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.callalor.application.update.api.PatchJars;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleJarVerifierTest
{
    @TempDir
    static File keys;
    private static List<X509Certificate> trustedRootCAs;

    @TempDir
    File folder;

    @BeforeAll
    static void createKeys() throws Exception
    {
        // Only the trusted certificate reaches the verifier; the untrusted keystore exists just to
        // sign a jar that must be refused.
        trustedRootCAs = Collections.singletonList( PatchJars.rootCA( keys, "trusted" ) );
        PatchJars.rootCA( keys, "untrusted" );
    }

    private File jar( String name ) throws Exception
    {
        // Every jar has the same one-line diff and the matching dist/a.txt, so the jars differ
        // only in how they are signed.
        return PatchJars.jar( new File( folder, name ), "META-INF/diff", "ADD\tFILE\ta.txt\n", "dist/a.txt", "a" );
    }

    @Test
    void acceptsJarSignedByTrustedRoot() throws Exception
    {
        SingleJarVerifier.verify( PatchJars.sign( jar( "trusted.jar" ), keys, "trusted" ), trustedRootCAs );
    }

    @Test
    void refusesUntrustedUnsignedOrChangedJar() throws Exception
    {
        File untrustedJar = PatchJars.sign( jar( "untrusted.jar" ), keys, "untrusted" );
        File unsignedJar = jar( "unsigned.jar" );
        // a self-made key, issued by a self-made "CN=trusted", signs with a copy of the trusted root in its chain
        String keytool = PatchJars.jdkTool( "keytool" );
        PatchJars.rootCA( keys, "forged" );
        assertEquals( 0, PatchJars.run( keys, keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "fake", "-dname", "CN=trusted",
                "-keystore", "forged.p12", "-storepass", "secret" ) );
        assertEquals( 0, PatchJars.run( keys, keytool, "-certreq", "-alias", "forged", "-file", "forged.csr",
                "-keystore", "forged.p12", "-storepass", "secret" ) );
        assertEquals( 0, PatchJars.run( keys, keytool, "-gencert", "-alias", "fake", "-infile", "forged.csr", "-outfile", "chain.cer",
                "-keystore", "forged.p12", "-storepass", "secret" ) );
        // The chain now names CN=trusted as issuer and ends in the genuine trusted certificate,
        // yet the forged certificate was signed by the fake key, so matching names or the last
        // certificate alone must not pass verify.
        Files.write( new File( keys, "chain.cer" ).toPath(), Files.readAllBytes( new File( keys, "trusted.cer" ).toPath() ), StandardOpenOption.APPEND );
        File forgedJar = jar( "forged.jar" );
        assertEquals( 0, PatchJars.run( keys, PatchJars.jdkTool( "jarsigner" ), "-keystore", "forged.p12", "-storepass", "secret",
                "-certchain", "chain.cer", forgedJar.getAbsolutePath(), "forged" ) );
        File changedJar = PatchJars.sign( jar( "changed.jar" ), keys, "trusted" );
        // Rewriting an entry through a zip file system after signing keeps the signature files
        // while the entry's digest no longer matches.
        try ( FileSystem jarFileSystem = FileSystems.newFileSystem( changedJar.toPath(), (ClassLoader) null ) )
        {
            Files.write( jarFileSystem.getPath( "dist/a.txt" ), "changed".getBytes( StandardCharsets.UTF_8 ) );
        }

        for( File jarFile : new File[] { untrustedJar, unsignedJar, changedJar, forgedJar } )
        {
            assertThrows( SecurityException.class, () -> SingleJarVerifier.verify( jarFile, trustedRootCAs ), jarFile.getName() );
        }
    }
}
