/*
 * Checks how diff entries normalize their path and render the tab-separated line used in a patch's
 * diff.
 */
package de.callalor.application.update.api.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class DiffEntryTest
{
    @Test
    void normalizedPathUsesSlashesWithoutLeadingOne()
    {
        // Backslashes count as separators and one leading separator is dropped, folders gain a
        // trailing slash, and two leading backslashes give IllegalArgumentException.
        assertEquals( "lib/core.jar", new DeleteFile( Paths.get( "/lib/core.jar" ) ).getNormalizedPath() );
        assertEquals( "lib/core.jar", new DeleteFile( Paths.get( "\\lib\\core.jar" ) ).getNormalizedPath() );
        assertEquals( "conf/", new AddFolder( Paths.get( "conf" ) ).getNormalizedPath() );
        assertThrows( IllegalArgumentException.class, () -> new DeleteFolder( Paths.get( "\\\\conf" ) ).getNormalizedPath() );
    }

    @Test
    void externalFormatIsStateTypeAndPathSeparatedByTabs()
    {
        assertEquals( "ADD\tFOLDER\tconf/", new AddFolder( Paths.get( "/conf" ) ).toExternalFormat() );
    }
}
