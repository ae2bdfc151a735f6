package de.callalor.application.update.api.content;

import javax.activation.DataSource;

public interface IDiffWithContentEntry extends IDiffEntry
{
    /** Default unix mode for files (rwxr-xr-x). */
    int DEFAULT_FILE_UNIX_MODE = 0755;

    DataSource getContent();

    int getUnixMode();
}
