/*
 * Stand-in for the maker's common library (ccl4j), which no registry serves: argument checks.
 */
package com.norbevia.ccl4j.diagnostics;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

public class CCLCheck
{
    public static void nonNull(Object object)
    {
        if (object == null)
            throw new CCLRuntimeException("Null value where an object is required");
    }

    public static boolean isBadString(String string)
    {
        return string == null || string.length() == 0;
    }
}
