/*
 * Stand-in for the maker's common library (ccl4j), which no registry serves: an exception that
 * can name its innermost cause.
 */
package com.norbevia.ccl4j.exceptions;

public interface ICCLExceptionHandling
{
    Throwable getRootException();
}
