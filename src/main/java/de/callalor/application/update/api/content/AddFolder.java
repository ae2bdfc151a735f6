/*
 * Diff entry for a new folder whose normalized path always ends in a slash, so "a/b" becomes
 * "a/b/" and marks a directory in the external format.
 */
package de.callalor.application.update.api.content;

import java.nio.file.Path;

public class AddFolder extends DiffEntry
{

    public AddFolder( Path path ) {
        super( path, ItemState.ADD, ItemType.FOLDER );
    }

    @Override
    public String getNormalizedPath()
    {
        String normalizedPath = super.getNormalizedPath();
        if (normalizedPath.endsWith( "/" )) {
            return normalizedPath;
        }
        
        return normalizedPath.concat( "/" );
    }
}
