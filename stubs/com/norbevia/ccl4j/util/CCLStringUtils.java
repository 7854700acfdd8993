/*
 * Stand-in for the maker's common library (ccl4j), which no registry serves: string helpers.
 */
package com.norbevia.ccl4j.util;

public class CCLStringUtils
{
    /**
     * Replaces every literal occurrence of sOld in sText by sNew; an empty sOld changes nothing.
     */
    public static String replaceAll(String sText, String sOld, String sNew)
    {
        if (sText == null || sOld == null || sOld.length() == 0)
            return sText;
        return sText.replace(sOld, sNew == null ? "" : sNew);
    }
}
