/*
 * Diff entry marking a folder for deletion, with no content.
 */
package de.callalor.application.update.api.content;

import java.nio.file.Path;

public class DeleteFolder extends DiffEntry
{
    public DeleteFolder( Path path ) {
        super( path, ItemState.DELETE, ItemType.FOLDER );
    }
}
