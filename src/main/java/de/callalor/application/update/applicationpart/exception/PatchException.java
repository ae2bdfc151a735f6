/*
 * Checked exception that carries a message and optionally a cause; the patch info code throws it
 * for invalid or unreadable patch data.
 */
package de.callalor.application.update.applicationpart.exception;

public class PatchException extends Exception
{

	private static final long serialVersionUID = 6406984123302516148L;

	public PatchException(String message)
	{
		super(message);
	}

	public PatchException(String message, Throwable e)
	{
		super(message, e);
	}

}
