/*
 * Holds line and file separators read once from system properties; the file separator falls back
 * to "/" when unset.
 */
package com.norbevia.dispatcherJSP.util;

public class SystemUtil
{
  public final static String lineSeparator   = System.getProperty( "line.separator" );
  public final static String FILE_SEPARATOR  = System.getProperty( "file.separator", "/" );
}
