/*
 * Whether a diff entry adds, deletes or modifies its path.
 */
package de.callalor.application.update.api.content;

public enum ItemState
{
    ADD, DELETE, MODIFY
}
