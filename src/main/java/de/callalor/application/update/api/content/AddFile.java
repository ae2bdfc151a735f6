/*
 * Diff entry for a file to be added, fixing the ADD state and FILE type while carrying the new
 * content and Unix permission bits.
 */
package de.callalor.application.update.api.content;

import java.nio.file.Path;

import javax.activation.DataSource;

public class AddFile extends DiffWithContentEntry
{

    public AddFile( Path path, DataSource content, int unixMode )
    {
        super( path, ItemState.ADD, ItemType.FILE, content, unixMode );
    }

}
