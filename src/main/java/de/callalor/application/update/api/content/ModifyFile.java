/*
 * Diff entry for a changed file, fixing the MODIFY state and FILE type while carrying the new
 * content and Unix permission bits.
 */
package de.callalor.application.update.api.content;

import java.nio.file.Path;

import javax.activation.DataSource;

public class ModifyFile extends DiffWithContentEntry
{
    public ModifyFile( Path path, DataSource content, int unixMode )
    {
        super( path, ItemState.MODIFY, ItemType.FILE, content, unixMode );
    }
}
