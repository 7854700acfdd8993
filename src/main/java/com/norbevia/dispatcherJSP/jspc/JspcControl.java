/*
 * Sets up JSPC once per process and hands out fresh page instances by URL. initialize works out
 * the webapp, generated-source and generated-class directories from the webapp path and configures
 * one shared JspcClassGenerator. In dynamic-reload mode it also checks that the class loader
 * cannot already see a generated page class. Only after all of that succeeds does it mark dynamic
 * reload as available, and getJspcPageForURL refuses to serve pages until then. Each URL gets one
 * JspcPageCacheEntry in a static map guarded by the map's own lock, and that entry builds a new
 * page object on every request.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.control.settings.ControlSettings;

import java.io.File;
import java.util.HashMap;

/**
 * Static control used to initialize JSPC and cache generated pages (JspcPage)
 */
public final class JspcControl {

  // if JSPC has been initialized {@see initialize}
  private static boolean  _bInitialized = false;
  // if dynamic reload is compatible with this configuration
  private static boolean  _bDynamicReloadAvailable = false;
  // if JSPC should dynamically reload
  static boolean          _bDoDynamicReload = false;
  // if JSPC should call javac on the generated source on each JSP request
  static boolean          _bAlwaysCompile = false;
  // cache for all requested JSPC pages
  private static HashMap  _mJspcPageCacheEntries = new HashMap(600); // initial capacity
  // object utilized to generate java source and compile it into class definitions
  static JspcClassGenerator     _jspcClassGenerator = null;

  /**
   * Indicates if JSPC has been initialized.
   */
  public static boolean isInitialized() {
    // True from the first call to initialize on, even if that call threw, so it does not show that
    // initialization succeeded.
    return _bInitialized;
  }

  /**
   * Indicates whether or not JSPC dynamic reload is available, i.e. whether
   * initialization completed successfully.
   */
  public static boolean dynamicReloadIsAvailable() {
    // Set only at the very end of a successful initialize, in either reload mode, so this is the
    // real test for whether pages can be served.
    return _bDynamicReloadAvailable;
  }

  /**
   * Initialize JSPC pages.
   * This method must be called before any of the other routines in this
   * class may be used.
   *   * If using dynamic reload, jspc class files can still exist
   *       on the filesystems, but they cannot be available in the 
   *       system classloader's search path
   */
  public static synchronized void initialize(String webAppsP2pd, boolean bDoDynamicReload) {
    // The flag is set before any work, so a failed initialize is never retried. Later calls return
    // at once, dynamicReloadIsAvailable stays false and getJspcPageForURL keeps throwing. The
    // class lock serializes concurrent callers, so the setup runs only once.
    if (!_bInitialized)
    {
      _bInitialized = true;

      try
      {
        // Generated page classes get this class's loader as their parent, so they resolve the same
        // classes this code sees.
        ClassLoader clParent = JspcControl.class.getClassLoader();
        // Kept in a static field that JspcPageCacheEntry reads directly to choose between loading
        // a fixed class and building a dynamic one.
        _bDoDynamicReload = bDoDynamicReload;
        if (_bDoDynamicReload)
        {
          _bAlwaysCompile = ControlSettings.getCompileAlwaysJSPC();
          if (_bAlwaysCompile)
            System.out.println("JSPC: will recompile on each access (runtime property '" + ControlSettings.PROP_COMPILE_ALWAYS_JSPC + "')");
        }
        else
          _bAlwaysCompile = false;

        // directory name prefixes: _1_ for generated java source, _3_ for JSPC classes
        String idjavac = "_1_";
        String idjspc = "_3_";        

        // resolve the platform root directory to its canonical path when it exists
        String sPlatformRootDirpath = webAppsP2pd + "../..";
        File fPlatformRootDir = new File(sPlatformRootDirpath);
        if (fPlatformRootDir.exists())
        {
          try
          {
            sPlatformRootDirpath = fPlatformRootDir.getCanonicalPath(); // get the shortest absolute path of p2pd
          }
          catch (Exception ex)
          {
            String sMsg = "ALP: Unexpected problem initializing JspcControl.  platform root dir=" + sPlatformRootDirpath;
            System.out.println(sMsg);
            ex.printStackTrace();
            throw new CCLRuntimeException(ex, sMsg);
          }
        }

        // determine sWebappRootDirpath, sJSPRootDirpath and sWebappClassesDirpath
        String sWebappRootDirpath = null;
        // A trailing '/' or '\' is stripped so the suffixes added below start with exactly one
        // separator. For example '/srv/app/' becomes '/srv/app', giving
        // '/srv/app/WEB-INF/classes', '/srv/app/_1_jsp_java', '/srv/app/_3_jspc_classes' and the
        // root '/srv/app/../..'.
        if (webAppsP2pd.endsWith("/") || webAppsP2pd.endsWith("\\"))
          sWebappRootDirpath = webAppsP2pd.substring(0,webAppsP2pd.length() - 1);
        else
          sWebappRootDirpath = webAppsP2pd;

        String sJSPRootDirpath = null;
        String sWebappClassesDirpath = sWebappRootDirpath + "/WEB-INF/classes";
        String sRootDirpath = sWebappRootDirpath + "/../..";

        // use the first configured JSP source root that exists
        for (int i=0 ; i < 10 ; i++)
        {
          // Settings 0 through 9 are tried in order, and the first path that is set and exists on
          // disk wins. If none qualifies, sJSPRootDirpath ends up null, and that null is what the
          // generator receives.
          sJSPRootDirpath = ControlSettings.getSourceRootDirJSPCNumbered(i);
          if (sJSPRootDirpath != null)
          {
            File fTest = new File(sJSPRootDirpath);

            if (fTest.exists())
              break;
            // Resetting the candidate means a directory that is configured but missing is never
            // left as the result when the loop runs out.
            sJSPRootDirpath = null;
          }
        }

        // conclude with JSPC root directory name determination
        String sJSPJavaRootDirpath = sWebappRootDirpath + "/" + idjavac + "jsp_java";
        String sJSPCClassesRootDirpath = sWebappRootDirpath + "/" + idjspc + "jspc_classes";

        // The static generator setup gets the classes directory and the reload mode before the
        // shared instance is created. The instance then receives every directory computed above.
        // JspcPageCacheEntry later uses it to map page names to class names and to build dynamic
        // classes.
        JspcClassGenerator.initialize(sWebappClassesDirpath, "", _bDoDynamicReload);
        
        _jspcClassGenerator = new JspcClassGenerator(clParent);
        _jspcClassGenerator.setRootDirpath(sRootDirpath);
        _jspcClassGenerator.setWebappRootDirpath(sWebappRootDirpath);
        _jspcClassGenerator.setJSPRootDirpath(sJSPRootDirpath);
        _jspcClassGenerator.setJSPJavaRootDirpath(sJSPJavaRootDirpath);
        _jspcClassGenerator.setJSPCClassesRootDirpath(sJSPCClassesRootDirpath);

        // When running in dynamic compile mode, we need to guarantee that no 
        // JSPC classes will be found.
        if (_bDoDynamicReload)
        {
          // this class should not be found
          String sTestJSPClassname = "com.norbevia.cmm.jspc_gen.alp.jsp.navigation.index_jsp";
          boolean bClassFound = false;
          try
          {
            // Probes the ordinary class loader for one known generated page class. If the class
            // resolves, the exception below is caught by the outer handler, so initialization
            // fails and dynamic reload stays unavailable.
            Class.forName(sTestJSPClassname);
            bClassFound = true;
          }
          catch (ClassNotFoundException ex) {}
          if (bClassFound)
            throw new CCLRuntimeException(
                         "You are running with dynamic JSPC compile switched on, but the" +
                         " system class loader found class '" + sTestJSPClassname + "'.  " +
                         "Make sure that there are no JSPC classes in p2pd/WEB-INF/classes " +
                         "and that p2pd/WEB-INF/lib/NorbeviaCMM_jspc.jar is not present.  " +
                         "Make sure you are building with DEVELOPER_BUILD set.");
        }

        // Reached in both modes, and only once every step above has passed.
        _bDynamicReloadAvailable = true;
      }
      catch (Throwable th)
      {
        // Catching Throwable also covers Errors raised during class loading. Every failure is
        // printed and rethrown wrapped, so the caller sees it, while _bInitialized stays true and
        // _bDynamicReloadAvailable stays false.
        System.out.println("=============================================================================================");
        System.out.println("=============================================================================================");
        System.out.println("== JSPC dynamic compiling ===================================================================");
        System.out.println("=============================================================================================");
        System.out.println("=============================================================================================");
        System.out.println("======== Failed to initialize:");
        th.printStackTrace();
        System.out.println("=============================================================================================");
        System.out.println("=============================================================================================");
        System.out.println("=============================================================================================");
        System.out.println("=============================================================================================");
        System.out.println("=============================================================================================");
        throw new CCLRuntimeException(th, "initializing JSPC");
      }
    }
  }

  /**
   * Obtain a new JspcPageBase instance corresponding to a given url.
   */
  public static JspcPageBase getJspcPageForURL(String sURL) {
    JspcPageBase retJspcPage = null;
    // Rejects calls made before initialize has run or after it failed, with a message pointing
    // back to the startup errors.
    if (!dynamicReloadIsAvailable())
    {
      System.out.println("=============================================================================================");
      System.out.println("=============================================================================================");
      System.out.println("== JSPC dynamic compiling ===================================================================");
      System.out.println("=============================================================================================");
      System.out.println("=============================================================================================");
      System.out.println("======== Attempt to access page when JSCP dynamic compile is disabled.");
      System.out.println("======== ");
      System.out.println("======== See error messages written during system startup.");
      System.out.println("=============================================================================================");
      System.out.println("=============================================================================================");
      System.out.println("=============================================================================================");
      System.out.println("=============================================================================================");
      System.out.println("=============================================================================================");

      throw new CCLRuntimeException("attempting to run JSPC page when JSPC dynamic compile is disabled");
    }

    try
    {
      JspcPageCacheEntry pageCacheEntry = null;
      // HashMap is not thread-safe, so the lookup and the insert happen as one step under the
      // map's lock, and two threads asking for a new URL share a single entry. If the entry
      // constructor throws, nothing is stored, so the next request for that URL tries again.
      synchronized (_mJspcPageCacheEntries)
      {
        pageCacheEntry = _getJspcPageCacheEntry_nosync(sURL);
        if (pageCacheEntry == null)
        {
          pageCacheEntry = new JspcPageCacheEntry(sURL);
          _mJspcPageCacheEntries.put(sURL, pageCacheEntry);
        }
      }
      if (pageCacheEntry == null)
        throw new RuntimeException("expected pageCacheEntry was <null>");

      // Instance creation, including any rebuild, runs outside the map lock and is serialized per
      // entry, so a slow compile of one page does not hold up lookups of other pages.
      retJspcPage = pageCacheEntry.createInstance();
    }
    catch (RuntimeException th)
    {
      // Unchecked exceptions pass through unchanged; only checked ones are wrapped below with the
      // URL.
      throw th;
    }
    catch (Exception th)
    {
      throw new RuntimeException("getting pooled jspc page for '" + sURL + "'", th);
    }

    return retJspcPage;
  }

  /**
   * get JspcPageCacheEntry for url, *without* synchronizing
   *   * this routine is designed to be called for accessing the hash that 
   *     caches JSPC page information
   *   * DO NOT use this routine in calls from other class instances
   *       unless you guarantee appropriate synchronization
   */
  private static JspcPageCacheEntry _getJspcPageCacheEntry_nosync(String sURL) {
    JspcPageCacheEntry retEntry = null;
    try
    {
      // Yields null when the URL has no entry yet. The caller must already hold the lock on
      // _mJspcPageCacheEntries.
      retEntry = (JspcPageCacheEntry)_mJspcPageCacheEntries.get(sURL);
    }
    catch (Exception ex)
    {
    }
    return retEntry;
  }
}
