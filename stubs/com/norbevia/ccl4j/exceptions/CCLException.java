/*
 * Stand-in for the maker's common library (ccl4j), which no registry serves: the checked
 * exception of the library, with only the members this project calls.
 */
package com.norbevia.ccl4j.exceptions;

public class CCLException extends Exception
{
    public CCLException(String message)
    {
        super(message);
    }
}
