package com.norbevia.dispatcherJSP.control.settings;

import java.util.ResourceBundle;

public class ControlSettings {
  // Control flags which govern operation of the dispatcherJSP, read from the dispatcherJSP resource bundle
	private static String JPF_RUNTIME_PROPFILE = "dispatcherJSP";
  // Does JSPC executor execute newly created JSPCs at runtime?
  public static final String PROP_EXECUTE_DYNAMIC_JSPCS = "dispatcherJSP.dev.jspc.dynamic";
  private static boolean g_bExecuteDynamicJSPCs = getBooleanProperty(PROP_EXECUTE_DYNAMIC_JSPCS);

  // Should the generated dynamic source JSPCs always be compiled? Default is false
  public static final String PROP_COMPILE_ALWAYS_JSPC = "dispatcherJSP.dev.jspc.compile_always";
  private static boolean g_bCompileAlwaysJSPCs = getBooleanProperty(PROP_COMPILE_ALWAYS_JSPC);
  
  // Should the page map be checked for changes and dynamically be reloaded? Default is false
  public static final String PROP_PAGEMAP_DYNAMIC_RELOAD = "dispatcherJSP.dev.pagemap.dynamic";
  private static boolean g_bPageMapDynamicReload = getBooleanProperty(PROP_PAGEMAP_DYNAMIC_RELOAD);
  
  private static boolean S_BUNDLE_LOADED = false;
  private static ResourceBundle JPF_RESOURCE_BUNDLE = null;

  // Flag indicating that the buffer should never time out.
  public static final String PROP_BUFFER_NEVER_TIMEOUT = "dispatcherJSP.never_timeout";
  // Defaults to false
  private static boolean g_bBufferNeverTimeout = getBooleanProperty(PROP_BUFFER_NEVER_TIMEOUT);

  // Buffer timeout, defaults to 0
  public static final String PROP_BUFFER_TIMEOUT = "dispatcherJSP.buffer_timeout";
  private static int g_bufferTimeout = getIntegerProperty(PROP_BUFFER_TIMEOUT);
  
  // Key which identifies the jar file which contains the servlet classes
  public static final String JAR_WITH_SERVLET_CLASSES = "dispatcherJSP.dev.jscp.servletClassesJar";
  // Key which identifies the jar file which contains the compiled JSPCs
  public static final String JAR_WITH_JSP_CLASSES = "dispatcherJSP.dev.jscp.jspClassesJar";

  /* Helper functions used to extract properties from the dispatcherJSP resource bundle */

  // Helper function to load the dispatcherJSP resource bundle once
  static synchronized void loadResourceBundle() {
    // The flag is set before the lookup, so a missing bundle is not looked up again. All
    // properties then keep their defaults.
    if (!S_BUNDLE_LOADED) {
      S_BUNDLE_LOADED = true;

      try {
        JPF_RESOURCE_BUNDLE = ResourceBundle.getBundle(JPF_RUNTIME_PROPFILE);
      } catch (Throwable t) {
        // Ignored; without a bundle all properties keep their defaults.
      }
    }
  }   

  // Public helper function to retrieve the value of a property,
  // null if none.
  public static String getProperty(String sKey) {
    return getProperty(sKey, null);
  }

  // Public helper function to retrieve the value of a property,
  // sDefault if none.
  public static String getProperty(String sKey, String sDefault) {
    String sRet = sDefault;

    // Ensure the resource bundle was loaded
    loadResourceBundle();

    if (JPF_RESOURCE_BUNDLE != null) {
      try {
        // A missing key throws MissingResourceException, which is swallowed so the default is
        // kept. The result is trimmed, so "  x " yields "x".
        sRet = JPF_RESOURCE_BUNDLE.getString(sKey);
      } catch (Exception e) {}
    }
    
    if (sRet != null) {
      // Strip whitespace from beginning and end
      sRet = sRet.trim();
    }

    return sRet;
  }

  // Support numbered versions of properties (e.g. dispatcherJSP.dev.jspc.source_root_dir.1 ...)
  public static String getPropertyNumbered(String sKey, int nIdx) {
    String sRet = null;

    // Look up unnumbered first then numbered
    if (nIdx == 0) {
      sRet = getProperty(sKey);
    }

    if (sRet == null) {
      String sKeyNum = sKey + "." + Integer.toString(nIdx);
      sRet = getProperty(sKeyNum);
    }

    return sRet;
  }
  
  // Public helper function to retrieve the boolean value of the named property,
  // false if none.
  public static boolean getBooleanProperty(String sKey) {
    return getBooleanProperty(sKey, false);
  }
  
  // Public helper function to retrieve the boolean value of the named property,
  // bDefault if none.
  public static boolean getBooleanProperty(String sKey, boolean bDefault) {
    boolean bRet = bDefault;

    // Retrieve the string value, if any
    String s = getProperty(sKey);

    if (s != null) {
      // Strip whitepsace
      s = s.trim();

      // "true" or "1" will set the value to true, all other values leave the default
      if (s.equalsIgnoreCase("true") || s.equals("1")) {
        bRet = true;
      }
    }

    return bRet;
  }

  // Support for reading integer (numeric) values
  private static int getIntegerProperty(String name) {
    // default is 0
    int nRet = 0;

    // Retrieve the string value, if any
    String s = getProperty(name);

    if (s != null) {
      // Strip whitespace
      s = s.trim();

      // A non-numeric value such as "10s" is ignored silently and yields 0. Values outside the int
      // range also yield 0.
      try {
	// Attempt to extact the numeric value from the string, no exception == success
	nRet = Integer.parseInt(s);
      } catch (NumberFormatException nfe) {}
    }

    return nRet;
  }

  // Support for runtime getting of control setting
  public static final boolean getExecuteDynamicJSPCs() {
    return g_bExecuteDynamicJSPCs;
  }

  // Support for runtime getting of control setting
  public static final boolean getCompileAlwaysJSPC() {
    return g_bCompileAlwaysJSPCs;
  }

  // Support for reading root source directory at runtime
  public static final String getSourceRootDirJSPCNumbered(int nIdx) {
    String sRet = null;

    try {
      // A null result means no directory with that index exists. Callers can stop iterating at the
      // first null.
      sRet = getPropertyNumbered("dispatcherJSP.dev.jspc.source_root_dir", nIdx);
    } catch (Exception e) {}

    return sRet;
  }

  // Support for runtime getting of control setting
  public static final boolean getPageMapDynamicReload() {
    return g_bPageMapDynamicReload;
  }

  // Support for runtime getting of control setting
  public static final boolean getBufferNeverTimeout() {
    return g_bBufferNeverTimeout;
  }

  // Support for runtime getting of control setting
  public static final int getBufferTimeout() {
    return g_bufferTimeout;
  }

}
