/*
 * Diff entry marking a file for deletion, with no content.
 */
package de.callalor.application.update.api.content;

import java.nio.file.Path;

public class DeleteFile extends DiffEntry
{
    public DeleteFile( Path path )
    {
        super( path, ItemState.DELETE, ItemType.FILE );
    }
}
