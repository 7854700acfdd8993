/*
 * Stand-in for the maker's common library (ccl4j), which no registry serves: prints a stack
 * trace. The stand-in has no localized messages, so the resource is not used.
 */
package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.resource.CCLResource;

import java.io.PrintWriter;

public class CCLExceptionHelper
{
    public static void printLocalizedStackTrace(Throwable throwable, CCLResource resource, PrintWriter writer)
    {
        throwable.printStackTrace(writer);
        writer.flush();
    }
}
