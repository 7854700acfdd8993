/*
 * Holds what is needed to make page instances for one URL. Without dynamic reload, the generated
 * class is loaded once in the constructor. With it, createInstance builds a DynClass on first use,
 * rebuilds it whenever it reports needing a rebuild, then instantiates it.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.dynclass.DynClass;

/**
 * JSPC cache entry
 */
final class JspcPageCacheEntry
{
  String m_sURL;
  String m_sJspcClassname;
  DynClass m_dynClass;
  Class m_class;

  JspcPageCacheEntry(String sURL)
  {
    m_sURL = sURL;
    // The logical page name: URL '/a/b.jsp' gives 'jspc:/a/b.jsp', which the generator maps to a
    // class name or builds from.
    m_sJspcClassname = "jspc:" + m_sURL;

    if (!JspcControl._bDoDynamicReload)
    {
      String sClassname = JspcControl._jspcClassGenerator.getJavaClassName(m_sJspcClassname);
      try
      {
        m_class = Class.forName(sClassname);
      }
      catch (Exception ex)
      {
        // A missing class fails construction, so JspcControl never caches the entry.
        throw new CCLRuntimeException(ex, "loading JSPC class '" + sClassname + "'");
      }
    }
  }

  /**
   * Synchronized per entry, so concurrent requests for one page never rebuild it twice, while
   * other pages proceed in parallel.
   */
  synchronized JspcPageBase createInstance()
  {
    JspcPageBase retPage = null;
    if (JspcControl._bDoDynamicReload)
    {
      // Starts true so the first call, which has no DynClass yet, always builds one.
      boolean bNeedsRebuild = true;
      if (m_dynClass != null)
      {
        bNeedsRebuild = m_dynClass.needsRebuild();
        
        // an up to date page is still rebuilt when compilation is forced
        if (JspcControl._bAlwaysCompile)
          bNeedsRebuild = true;
      }
      if (bNeedsRebuild)
      {
        // The previous DynClass, null on the first build, is passed to the generator together with
        // the page name.
        m_dynClass = JspcControl._jspcClassGenerator.buildDynClass(m_sJspcClassname, m_dynClass);
      }
      try
      {
        retPage = (JspcPageBase) m_dynClass.newInstance();
      }
      catch (RuntimeException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        throw new RuntimeException("Could not create instance of dynamically compiled '" + m_sJspcClassname + "'", ex);
      }
    }
    else
    {
      try
      {
        retPage = (JspcPageBase) m_class.newInstance();
      }
      catch (RuntimeException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        throw new RuntimeException("Could not create instance of '" + m_sJspcClassname + "'", ex);
      }
    }
    return retPage;
  }
}
