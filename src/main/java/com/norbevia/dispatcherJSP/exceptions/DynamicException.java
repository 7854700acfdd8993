/*
 * Unchecked exception the JSPC build throws for failed compiles, missing paths or undeletable
 * sources.
 */
package com.norbevia.dispatcherJSP.exceptions;

public class DynamicException extends RuntimeException
{
    public DynamicException(String message)
    {
        super(message);
    }
    public DynamicException(String message, Throwable th)
    {
        super(message, th);
    }
}
