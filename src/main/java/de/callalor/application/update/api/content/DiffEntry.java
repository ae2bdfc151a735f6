/*
 * Base for one entry of a diff: a path, whether it is added, deleted or modified, and whether it
 * is a file or folder, all required to be non-null at construction. Entries sort by their raw path
 * and turn into a tab-separated line through toExternalFormat, which uses the normalized path that
 * subclasses may adjust.
 */
package de.callalor.application.update.api.content;

import java.nio.file.Path;
import java.util.Objects;

public abstract class DiffEntry implements IDiffEntry
{
    private final Path path;
    private final ItemState itemState;
    private final ItemType itemType;

    public DiffEntry( Path path, ItemState itemState, ItemType itemType )
    {
        Objects.requireNonNull( path, "Relative path can't be NULL." );
        Objects.requireNonNull( itemState, "Item state can't be NULL." );
        Objects.requireNonNull( itemType, "Item type can't be NULL." );
        this.path = path;
        this.itemState = itemState;
        this.itemType = itemType;
    }

    @Override
    public String getNormalizedPath()
    {
        // Backslashes become forward slashes and one leading slash is dropped, so "\a\b.txt"
        // yields "a/b.txt"; a second leading slash, as in "//a", is rejected rather than stripped.
        String normalizedPath = this.path.toString().replaceAll( "\\\\", "/" );

        if ( normalizedPath.startsWith( "/" ) )
        {
            normalizedPath = normalizedPath.substring( 1 );
        }
        if ( normalizedPath.startsWith( "/" ) )
        {
            throw new IllegalArgumentException( "Cannot normalize path starting with more than 1 slash. [path=" + this.path.toAbsolutePath() + "]." );
        }

        return normalizedPath;
    }

    @Override
    public Path getPath()
    {
        return this.path;
    }

    @Override
    public ItemState getItemState()
    {
        return this.itemState;
    }

    @Override
    public ItemType getItemType()
    {
        return this.itemType;
    }

    /**
     * Null sorts before every entry; otherwise order follows Path.compareTo on the raw,
     * unnormalized paths.
     */
    @Override
    public int compareTo( IDiffEntry anotherItem )
    {
        if ( anotherItem == null )
        {
            return 1;
        }

        return this.path.compareTo( anotherItem.getPath() );
    }

    /**
     * Yields, for example, "ADD\tFOLDER\ta/b/" for an AddFolder, because the overridden
     * getNormalizedPath is used.
     */
    @Override
    public String toExternalFormat()
    {
        return this.getItemState() + SEPARATOR + this.getItemType() + SEPARATOR + getNormalizedPath();
    }

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + " [itemState=" + this.itemState + ", itemType=" + this.itemType + ", path=" + this.path + "]";
    }
}
