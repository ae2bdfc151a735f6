/*
 * Adds file content as a DataSource and Unix permission bits to a diff entry, with the content
 * required to be non-null. AddFile and ModifyFile extend it, while folder and delete entries carry
 * no content.
 */
package de.callalor.application.update.api.content;

import java.nio.file.Path;
import java.util.Objects;

import javax.activation.DataSource;

public abstract class DiffWithContentEntry extends DiffEntry implements IDiffWithContentEntry
{
    private final DataSource content;
    private final int unixMode;

    public DiffWithContentEntry( Path path, ItemState itemState, ItemType itemType, DataSource content, int unixMode )
    {
        super( path, itemState, itemType );
        Objects.requireNonNull( content, "Content path is required." );
        Objects.requireNonNull( unixMode, "Unix mode is requiered." );

        this.content = content;
        this.unixMode = unixMode;
    }

    @Override
    public DataSource getContent()
    {
        return this.content;
    }

    @Override
    public int getUnixMode()
    {
        return this.unixMode;
    }
}
