package de.callalor.application.update.api.jar;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.callalor.application.update.api.PatchJars;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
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
        trustedRootCAs = Collections.singletonList( PatchJars.rootCA( keys, "trusted" ) );
        PatchJars.rootCA( keys, "untrusted" );
    }

    private File jar( String name ) throws Exception
    {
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
        File changedJar = PatchJars.sign( jar( "changed.jar" ), keys, "trusted" );
        try ( FileSystem jarFileSystem = FileSystems.newFileSystem( changedJar.toPath(), (ClassLoader) null ) )
        {
            Files.write( jarFileSystem.getPath( "dist/a.txt" ), "changed".getBytes( StandardCharsets.UTF_8 ) );
        }

        for( File jarFile : new File[] { untrustedJar, unsignedJar, changedJar } )
        {
            assertThrows( SecurityException.class, () -> SingleJarVerifier.verify( jarFile, trustedRootCAs ), jarFile.getName() );
        }
    }
}
