/*
 * Outcome of a patch run, stored by its name in the properties file.
 */
package de.callalor.application.update.api.communication;

public enum ResultCode
{
    SUCCESS, FAILURE
}
