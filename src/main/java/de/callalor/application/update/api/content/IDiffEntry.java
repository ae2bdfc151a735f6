/*
 * Contract for diff entries, comparable so lists of them can be sorted; SEPARATOR is the tab
 * between fields in toExternalFormat.
 */
package de.callalor.application.update.api.content;

import java.nio.file.Path;

public interface IDiffEntry extends Comparable<IDiffEntry>
{
    String SEPARATOR = "\t";

    String getNormalizedPath();

    Path getPath();

    ItemState getItemState();

    ItemType getItemType();

    @Override
    String toString();

    String toExternalFormat();
}
