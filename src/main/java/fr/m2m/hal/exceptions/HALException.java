/*
 * Unchecked exception used across the HAL, built from a message or a cause.
 */
package fr.m2m.hal.exceptions;

public class HALException extends RuntimeException
{
	public HALException(String message)
	{
		super(message);
	}

	public HALException(Throwable cause)
	{
		super(cause);
	}
}
