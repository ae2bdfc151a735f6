/*
 * Whether a diff entry's path denotes a folder or a file.
 */
package de.callalor.application.update.api.content;

public enum ItemType
{
    FOLDER, FILE
}
