/*
 * Loads a master XML document that lists page map files, resolves each relativePath against the
 * master file's folder, and merges the pages of all those page maps. The result is one
 * pid-to-PageMeta map plus a map of view class names. The inner PageMaps object owns this state:
 * loadFromElement builds the ordered PageMap array, load reloads pages and rebuilds the merged
 * maps, and the getters read from them. A failed load is remembered and rethrown by every lookup
 * until a later load succeeds. Most failures reach the caller as CCLRuntimeException, wrapped once
 * per level with a context message.
 */
package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PageMeta;
import com.norbevia.dispatcherJSP.util.BaseXMLDocument;
import com.norbevia.dispatcherJSP.util.Maps;
import com.norbevia.dispatcherJSP.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Provides access to all of the page map files and their contents
 * as indicated by the master page map file.
 *
 * The master page map file contains a <pageMaps> tag with one or more
 * <pageMap> tags, for example:
 *
 *   <pageMaps>
 *
 *     <pageMap relativePath="SamplePageMap.xml" />
 *
 *   </pageMaps>
 */
@SuppressWarnings("rawtypes")
public class MasterPageMap extends BaseXMLDocument
{
  public static final String PAGEMAP_FOLDER_NM = "pagemap";

  /**
   * Created once in the constructor; every public accessor of the outer class delegates to it.
   */
  private PageMaps _pageMaps = null;
  /**
   * Passed to every PageMap the inner class constructs, which reads it from this outer instance.
   */
  protected boolean _isOldServletAPI = false;

  public MasterPageMap(String sourceFilePath, boolean isOldServletAPI, String jpfBasePath)
      throws FileNotFoundException, DocumentException, ClassNotFoundException, IOException
  {
    super(sourceFilePath);
    String pagemapsLocation = null;
    File file = new File(sourceFilePath);
    
    // The folder that holds the master file, against which each relativePath is resolved;
    // getParent returns null for a path with no folder part, and loadFromElement then rejects the
    // input.
    pagemapsLocation = file.getParent();
    
    _isOldServletAPI = isOldServletAPI;
    try {
      Element pageMapsElem = null;

      // Each failing step is wrapped here and again by the outer catch, so a missing tag reaches
      // the caller as a CCLRuntimeException holding another CCLRuntimeException holding the
      // IllegalArgumentException.
      try
      {
        pageMapsElem = this.getChild(PageMaps.TAG_NAME);
        if (pageMapsElem == null)
        {
          throw new IllegalArgumentException("The XML document, '" + sourceFilePath
              + "' is missing the <" + PageMaps.TAG_NAME + "> tag.");
        }
      } catch (Exception e)
      {
        throw new CCLRuntimeException(e, "loading the <" + PageMaps.TAG_NAME + "> tag");
      }
          
      try
      {
        // Building PageMaps constructs every referenced PageMap and loads its pages at once, so
        // the constructor fails if any of them fails.
        _pageMaps = new PageMaps(pageMapsElem, null, pagemapsLocation, jpfBasePath);
      } catch (Exception e)
      {
        throw new CCLRuntimeException(e, "creating PageMaps");
      }
    } catch (Exception ex)
    {
      throw new CCLRuntimeException(ex, "loading MasterPageMap file '" + sourceFilePath + "'");
    }
  }

  /**
   * Returns an array of all page ids being managed by this master page map.
   * @return An array of all page ids being managed by this master page map.
   * An empty array is returned if there are none.
   */
  public String[] getAllPageIDs()
  {
    return _pageMaps.getAllPageIDs();
  }

  /**
   * Returns an array of all view being referenced.
   * @return An array of all view being referenced.
   * An empty array is returned if there are none.
   */
  public String[] getAllViews()
  {
    return _pageMaps.getAllViews();
  }

  /**
   * Returns the HashMap used internal to manage all page IDs.
   * @return the HashMap used internal to manage all page IDs. The HashMap is keyed
   * by the page id and the values are the PageMeta objects.
   */
  public HashMap getPageHashMap()
  {
    return _pageMaps.getPageHashMap();
  }

  /**
   * Returns the total view count.
   * @return the total view count.
   */
  public int getViewCount()
  {
    return _pageMaps.getViewCount();
  }

  /** Determines whether any referenced page map file has been modified, and if so, reloads
   * all page maps referenced in the XML document.
   * @return true if anything was reloaded.
   */
  public boolean reloadIfNecessary() throws FileNotFoundException, DocumentException,
      ClassNotFoundException
  {
    return _pageMaps.reloadIfNecessary();
  }

  /**
   * Returns a PageMeta object, given the specified pid.
   * @param pid The pid of the desired PageMeta object.
   * @return The PageMeta object with the specified pid or <i>null</i> if not found.
   * @throws IllegalStateException if this object was improperly created - most likely
   * problems loading or parsing the page map files.
   */
  public final PageMeta getPageMeta(String pid)
  {
    return _pageMaps.getPageMeta(pid);
  }

  /** Determines if the page for the specified pid exists.
   * @param pid The page name to check for.
   * @return <code>true</code> if the page exists; <code>false</code> otherwise.
   */
  public final boolean exists(String pid)
  {
    return _pageMaps.exists(pid);
  }

  /**
   * Protected inner class that manages all of the page maps.
   */
  @SuppressWarnings("rawtypes")
  protected class PageMaps
  {
    protected static final String TAG_NAME = "pageMaps";
    
    private static final String ATTR_PAGEMAP_PATH = "relativePath";
    private static final String ATTR_IS_JAF_LOCATION = "isJafLocation";

    /**
     * Holds the page maps in the order their tags appear; this order drives page lookup, change
     * detection and merging.
     */
    private PageMap[] _pageMapArray = null;

    /**
     * Keyed by page map name; the code here uses it only to reject two page maps with the same
     * name while loading.
     */
    private HashMap _pageMapHashMap = null;

    // Maps pid to: PageMeta object.
    private HashMap _allPagesMap = null;

    // Maps view class name to: its index within its page map.
    private HashMap _allViews = null;

    // Holds the exception from the last failed load.
    private Exception _loadException = null;

    public PageMaps(Element pageMapsElem, Object loadParameter, String pagemapsLocation, String jpfBasePath)
        throws FileNotFoundException, DocumentException, ClassNotFoundException
    {
      // Load from the DOM element.
      this.loadFromElement(pageMapsElem, loadParameter, pagemapsLocation, jpfBasePath);
    }

    protected void loadFromElement(Element pageMapsElem, Object loadParameter, String pagemapsLocation,
        String jpfBasePath)
        throws FileNotFoundException, DocumentException, ClassNotFoundException
    {
      if (pageMapsElem == null || pagemapsLocation == null)
      {
        throw new IllegalArgumentException("Missing required parameter.");
      }

      // The tag name match ignores case, while the child lookup below takes only elements named
      // exactly pageMap.
      if (!pageMapsElem.getName().equalsIgnoreCase(PageMaps.TAG_NAME))
      {
        throw new IllegalArgumentException("Expecting an element representing a <"
            + PageMaps.TAG_NAME + "> tag.");
      }
      try
      {
        int index = 0;
        Element pageMapElem = null;
        PageMap pageMap = null;
        String pageMapPath = null;
        String name = null;
        List pageMapList = pageMapsElem.elements("pageMap");  
        Iterator iter = pageMapList.iterator();
        int pageMapCount = pageMapList.size();

        // Sized to the number of pageMap children; index advances only after a page map is stored,
        // so it also counts the page maps accepted so far.
        _pageMapArray = new PageMap[pageMapCount];
        _pageMapHashMap = new HashMap(pageMapCount);

        while (iter.hasNext())
        {
          try {
            String fileLocation = null;
            pageMapElem = (Element) iter.next();
            pageMapPath = pageMapElem.attributeValue(ATTR_PAGEMAP_PATH);

            if (pageMapPath == null || pageMapPath.trim().length() == 0)
            {              
              throw new IllegalArgumentException("The <"
                  + PageMaps.TAG_NAME + "> tag is missing a valid '"
                  + ATTR_PAGEMAP_PATH + "' attribute.");

            } else
            {
              // Example: a master file in folder F with relativePath SamplePageMap.xml gives F,
              // then FILE_SEPARATOR, then SamplePageMap.xml.
              fileLocation = pagemapsLocation + SystemUtil.FILE_SEPARATOR + pageMapPath;
            }
            pageMap = new PageMap(fileLocation, _isOldServletAPI);
            name = pageMap.name();
            // Example: if the second tag's page map reports the same name as the first, index is
            // still 1, so the message says PageMap number 2 and the catch below wraps it again
            // with that number.
            if (_pageMapHashMap.containsKey(name))
            {
              throw new CCLRuntimeException("Attempting to load two PageMap's with the same name (" + name
                  + ") occurred at PageMap number " + (index + 1));
            }
            _pageMapHashMap.put(name, pageMap);
            _pageMapArray[index++] = pageMap;
          } catch (Exception ex)
          {
            throw new CCLRuntimeException(ex, "loading PageMap number " + (index + 1));
          }
        }
        // index is 0 here only when there are no pageMap children, since any failing child throws
        // before this point.
        if (index == 0)
        {
          throw new IllegalArgumentException("missing the <pageMap> tags under the <"
              + PageMaps.TAG_NAME + "> tag.");
        }
        // Loads pages from the PageMap objects just built, without copying them, and builds the
        // merged maps.
        this.load(false);

      } catch (Exception ex)
      {
        throw new CCLRuntimeException(ex, "loading PageMaps");
      }
    }

    /**
     * Returns the HashMap used internal to manage all page IDs that were loaded
     * from all of the page map files.
     * @return the HashMap used internal to manage all page IDs that were loaded
     * from all of the page map files. The HashMap is keyed by the page id and the values
     * are the PageMeta objects.
     * @throws IllegalStateException if this object was improperly created -
     * most likely problems loading or parsing the page map files.
     */
    public HashMap getPageHashMap()
    {
      // These two checks open every lookup: a recorded load failure is rethrown wrapped, and a
      // null merged map means mapping never finished.
      if (_loadException != null)
      {
        throw new CCLRuntimeException(_loadException, "This MasterPageMap "
            + "references a pageMap that has errors");
      }
      if (_allPagesMap == null)
      {
        throw new IllegalStateException("This MasterPageMap has errors, is corrupt, "
            + "or else references pageMaps that together define no pages.");
      }
      return _allPagesMap;
    }

    /**
     * Returns an array of all page ids being managed by this master page map.
     * @return An array of all page ids being managed by this master page map.
     * An empty array is returned if there are none.
     * @throws IllegalStateException if this object was improperly created.
     */
    public String[] getAllPageIDs()
    {
      if (_loadException != null)
      {
        throw new CCLRuntimeException(_loadException, "This MasterPageMap "
            + "references a pageMap that has errors");
      }
      if (_allPagesMap == null)
      {
        throw new IllegalStateException("This MasterPageMap has errors, is corrupt, "
            + "or else references pageMaps that together define no pages.");
      }
      return Maps.mapKeysToStringArray(_allPagesMap);
    }

    /**
     * Returns an array of all page view keys being managed by this master page map.
     * @return An array of all page view keys being managed by this master page map.
     * An empty array is returned if there are none.
     * @throws IllegalStateException if this object was improperly created.
     */
    public String[] getAllViews()
    {
      if (_loadException != null)
      {
        throw new CCLRuntimeException(_loadException, "This MasterPageMap "
            + "references a pageMap that has errors");
      }
      if (_allPagesMap == null)
      {
        throw new IllegalStateException("This MasterPageMap has errors, is corrupt, "
            + "or else references pageMaps that together define no pages.");
      }
      // _allViews is created together with _allPagesMap in mapPageMaps, so the null check above
      // covers it too.
      return Maps.mapKeysToStringArray(_allViews);
    }

    /**
     * Returns the PageMeta object for the specified pid.
     * @param pid The pid of the desired PageMeta object.
     * @return The PageMeta object for the specified pid,
     * or <code>null</code> if the pid doesn't exist in any of the page maps.
     * @throws CCLRuntimeException if a referenced page map has errors.
     * @throws IllegalStateException if this object was improperly created
     * - most likely problems loading or parsing the page map files.
     */
    public PageMeta getPageMeta(String pid)
    {
      if (_loadException != null)
      {
        throw new CCLRuntimeException(_loadException, "This MasterPageMap "
            + "references a pageMap that has errors");
      }
      if (_allPagesMap == null)
      {
        throw new IllegalStateException("This MasterPageMap has errors, is corrupt, "
            + "or else references pageMaps that together define no pages.");
      }
      PageMeta pageMeta = (PageMeta)_allPagesMap.get(pid);

      return pageMeta;
    }

    /**
     * Returns the PageMap object for the specified pid.
     * @param pid The pid of the desired PageMap object.
     * @return The PageMap object for the specified pid,
     * or <code>null</code> if the pid doesn't exist in any of the page maps.
     */
    protected PageMap getPageMap(String pid)
    {
      PageMeta pageMeta = null;
      PageMap pageMap = null;
      int len = _pageMapArray.length;

      // Scans in array order and returns the first page map that defines pid; an
      // IllegalArgumentException from a page map counts as not defined there.
      for (int i = 0; i < len; i++)
      {
        pageMap = _pageMapArray[i];
        try {
          pageMeta = pageMap.getPageMeta(pid);
          if (pageMeta != null)
          {
            break;
          }
        } catch (IllegalArgumentException ignore)
        {
          // The pid doesn't exist in this pageMap.
          // Ignore. Keep looping.
        }
      }
      // pageMap holds the last one scanned even when nothing matched, hence the separate check on
      // pageMeta.
      if (pageMeta == null)
      {
        return null;
      }
      return pageMap;
    }

    /** Determines if the page for the specified pid exists.
     * @param pid The pid to check for.
     * @return <code>true</code> if the page exists; <code>false</code> otherwise.
     */
    public boolean exists(String pid)
    {
      if (pid == null)
      {
        return false;
      }
      // getPageMeta still throws when the last load failed, so exists does not return false in
      // that state.
      return (this.getPageMeta(pid) != null);
    }

    public int getPageCount()
    {
      // Sums the per-page-map counts; the totals become initial capacities of the merged maps.
      int pageCount = 0;
      PageMap pageMap = null;
      int len = _pageMapArray.length;

      for (int i = 0; i < len; i++)
      {
        pageMap = _pageMapArray[i];
        pageCount += pageMap.getPageCount();
      }
      return pageCount;
    }

    /**
     * The total view count.
     * @return The total view count.
     */
    public int getViewCount()
    {
      int viewCount = 0;
      PageMap pageMap = null;
      int len = _pageMapArray.length;

      for (int i = 0; i < len; i++)
      {
        pageMap = _pageMapArray[i];
        viewCount += pageMap.getViewCount();
      }
      return viewCount;
    }

    /**
     * Reload all page maps (if necessary) specified in the this master page map document.
     * If any page map was determined to have changed, all other page maps specified
     * in the master page map document are reloaded as well.
     * @return true if anything was reloaded.
     * @throws CCLRuntimeException if there were errors attempting to dynamically reload
     * any of the referenced page map files.
     */
    public boolean reloadIfNecessary()
        throws FileNotFoundException, DocumentException, ClassNotFoundException
    {
      boolean oneChanged = false;
      PageMap pageMap = null;
      int len = _pageMapArray.length;

      // Stops at the first page map whose source file is newer, so later files are not checked.
      // Example: with three page maps where the second changed, the third is never tested and all
      // three are reloaded below.
      for (int i = 0; i < len; i++)
      {
        pageMap = _pageMapArray[i];
        oneChanged = pageMap.sourceFileNewerThenPageMap();
        if (oneChanged)
        {
          break;
        }
      }
      if (oneChanged)
      {
        this.load(true);
      }
      return oneChanged;
    }

    /**
     * Loads the pageMap's and all of the pages that are defined within each of the page maps.
     * @param reloadFromFile If this parameter is set to <code>true</code>, each of the page maps
     * are reloaded from disk.
     * @throws CCLRuntimeException if there was a severe error attempting to dynamically load or
     * reload the page map, or if a reloaded page map changed its name.
     */
    private void load(boolean reloadFromFile)
        throws FileNotFoundException, DocumentException, ClassNotFoundException
    {
      PageMap pageMap = null;
      // Holds the number of page maps in the array, not the number of pages.
      int pageCount = _pageMapArray.length;
      String originalPath = null;
      String originalName = null;
      String name = null;

      // Clear any internal load exception.
      _loadException = null;

      // Clear the present page map map.
      if (_allPagesMap != null)
      {
        // Emptied before anything is reloaded; if loading then fails, _loadException makes lookups
        // throw instead of reading the partial map.
        _allPagesMap.clear();
      }

      try {
        for (int i = 0; i < pageCount; i++)
        {
          pageMap = _pageMapArray[i];
          // Each slot is replaced by pageMap.copy() only after the name check passes; if a later
          // slot fails, earlier slots keep their new copies.
          if (reloadFromFile)
          {
            // Reload the page map from file.
            originalName = pageMap.name();
            originalPath = pageMap.getDocumentPath();
            pageMap = pageMap.copy();
            // The name must not change because _pageMapHashMap, keyed by name, is not rebuilt
            // here; a null name on either side counts as a change.
            name = pageMap.name();

            // Renaming a page map requires a server restart.
            if (originalName == null || name == null || originalName.equals(name) == false)
            {
              throw new CCLRuntimeException("Attempting to dynamically rename PageMap ("
                  + originalPath + ") from (" + originalName + ") to (" + name
                  + "). You will need to restart the server to do this.");
            }
            _pageMapArray[i] = pageMap;
          }
        }
        // Load each page.
        for (int i = 0; i < pageCount; i++)
        {
          // Pages are loaded only after every slot is settled, and merging comes last because it
          // reads each page map's loaded page hash map.
          pageMap = _pageMapArray[i];
          pageMap.loadPages();
        }
        // Must do this after loading page maps and page data.
        this.mapPageMaps();

      } catch (Exception e)
      {
        // Recorded so every later lookup rethrows it until a load completes; a reloadIfNecessary
        // call that finds no newer file does not clear it.
        _loadException = e;
        throw new CCLRuntimeException(e, "Attempting to load pageMaps");
      }
    }

    private void mapPageMaps()
    {
      // Both merged maps are discarded and reallocated, each sized by the total page count across
      // all page maps.
      if (_allPagesMap != null)
      {
        _allPagesMap.clear();
        _allViews.clear();
      }

      _allPagesMap = new HashMap(this.getPageCount());
      _allViews = new HashMap(this.getPageCount());

      PageMap pageMap = null;

      int len = _pageMapArray.length;

      // Merged in array order, so a duplicate pid is reported against the earlier page map that
      // already defined it.
      for (int i = 0; i < len; i++)
      {
        pageMap = _pageMapArray[i];
        this.mapPageMap(pageMap);
      }
    }

    /**
     * Adds the pages and views of the given page map to the combined maps.
     * @throws CCLRuntimeException if a duplicate page id is discovered.
     */
    private void mapPageMap(PageMap pageMap)
    {
      // Needed only when mapPageMap runs before mapPageMaps has allocated the maps.
      if (_allPagesMap == null)
      {
        _allPagesMap = new HashMap(this.getPageCount());
        _allViews = new HashMap(this.getViewCount());
      }

      HashMap pageHashMap = pageMap.getPageHashMap();
      
      // A page map without a page hash map contributes nothing.
      if (pageHashMap == null)
      {
        return;
      }

      java.util.Collection keys = pageHashMap.keySet();
      java.util.Iterator iter = keys.iterator();
      String pid = null;
      // i counts every key visited, including null ones, and becomes the value stored for a view
      // class name.
      int i = 0;

      while(iter.hasNext())
      {
        pid = (String)iter.next();

        if (pid != null)
        {
          // A pid defined in two page maps aborts the merge; load records the exception, so
          // lookups keep failing until a later load succeeds.
          if (_allPagesMap.containsKey(pid))
          {
            PageMap existingPageMap = null;
            String existingPageMapPath = "Unknown";

            // A failed lookup only leaves the path as Unknown; it never replaces the
            // duplicate-page exception.
            try {
              existingPageMap = this.getPageMap(pid);
              existingPageMapPath = existingPageMap.getDocumentPath();
            } catch (Exception ignore)
            { }

            throw new CCLRuntimeException("Attempting to define page ("
                + pid
                + ") in pageMap ("
                + pageMap.getDocumentPath()
                + ") when that page is already defined in PageMap ("
                + existingPageMapPath + ")");
          }

          if (pageMap.getPageMeta(pid).getViewMeta() != null &&
              pageMap.getPageMeta(pid).getViewMeta().getClassName() != null)
          {
            // Example: keys visited as A with view X, B with no view and C with view Y store X as
            // "0" and Y as "2". A class used by two pages keeps the later value, and HashMap key
            // order decides which page is later.
            _allViews.put(pageMap.getPageMeta(pid).getViewMeta().getClassName(), String.valueOf(i));
          }

          _allPagesMap.put(pid, pageMap.getPageMeta(pid));
        }
        i++;
      }
    }
  }
}
