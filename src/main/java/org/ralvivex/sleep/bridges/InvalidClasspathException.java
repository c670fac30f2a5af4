/*
 * Checked exception for a class path entry that cannot be resolved or opened.
 */
package org.ralvivex.sleep.bridges;

class InvalidClasspathException extends Exception
{
	InvalidClasspathException(String message)
	{
		super(message);
	}
}
