/*
 * Stand-in for the maker's common library (ccl4j), which no registry serves: the unchecked
 * exception of the library. It keeps its cause and hands out the innermost one.
 */
package com.norbevia.ccl4j.exceptions;

public class CCLRuntimeException extends RuntimeException implements ICCLExceptionHandling
{
    public CCLRuntimeException(String message)
    {
        super(message);
    }

    public CCLRuntimeException(Throwable cause, String message)
    {
        super(message, cause);
    }

    public Throwable getRootException()
    {
        Throwable root = this;
        while (root.getCause() != null && root.getCause() != root)
            root = root.getCause();
        return root;
    }
}
