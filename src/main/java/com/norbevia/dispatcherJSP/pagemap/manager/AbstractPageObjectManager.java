/*
 * Builds and caches one view object per page id, taking page definitions from a MasterPageMap and
 * leaving construction to subclasses through createInstance and getObjectCount. In eager mode,
 * load walks every page id once and fills the cache. With dynamic reload the cache starts empty
 * and getPageObject creates each object on its first request. reloadIfNecessary asks the master
 * map to check its files and, when it reloaded, empties the cache so objects come from the new
 * definitions.
 */
package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PageMeta;

/**
 * A base class that can be used for all managers that create non-pooled view objects.
 *
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractPageObjectManager
{
  public static final String LOGID = "manager";

  protected MasterPageMap m_masterPageMap = null;
  /**
   * Maps page id to the object createInstance returned; it stays null until load or clear runs,
   * and its initial capacity comes from getObjectCount.
   */
  private java.util.HashMap m_pageObjectMap = null;
  private boolean m_dynamicPageMapReload = false;
  /**
   * Set after an eager load, so a second load call fails instead of rebuilding.
   */
  private boolean m_loaded = false;

  /**
   * Create a new <code>AbstractPageObjectManager</code> instance.
   *
   * @param masterPageMap The base MasterPageMap to use to build page maps.
   * @param dynamicPageMapReload If <code>true</code>, this object will use on-demand instantiation.
   */
  public AbstractPageObjectManager(MasterPageMap masterPageMap, boolean dynamicPageMapReload)
  {
    if (masterPageMap == null)
    {
      throw new IllegalArgumentException("Null parameter");
    }
    m_masterPageMap = masterPageMap;
    m_dynamicPageMapReload = dynamicPageMapReload;
  }

  /**
   * Load all objects managed by this manager.  For non-dynamic page map reload
   * operation, every page referenced in the page maps referenced by the master
   * page map will be loaded.
   */
  public void load()
  {
    try {
      loadFromPageMaps();
    } catch (Exception e) {
      throw new CCLRuntimeException(e, "Exception initializing  manager.");
    }
  }

  private void loadFromPageMaps() throws ClassNotFoundException
  {
    java.util.HashMap pageHashMap = m_masterPageMap.getPageHashMap();

    // A second eager load is refused before it can touch the filled cache.
    if (!m_dynamicPageMapReload && m_loaded)
      throw new CCLRuntimeException("The manager has already been loaded.");

    // A fresh map replaces any earlier one on every other call, in both modes.
    m_pageObjectMap = new java.util.HashMap(getObjectCount());

    // With dynamic reload nothing is created here; getPageObject fills the cache lazily.
    if (!m_dynamicPageMapReload)
    {
      java.util.Collection keys = pageHashMap.keySet();
      java.util.Iterator iterPages = keys.iterator();
      String pid = null;

      while(iterPages.hasNext())
      {
        pid = (String)iterPages.next();
        createObject(pid);
      }
      m_loaded = true;
    }
  }

  /** Abstract method for creating instances of the view.
   * @param pageMeta the PageMeta object for the page.
   * @return A new instance of the view from the specified PageMeta object.
   */
  protected abstract Object createInstance(PageMeta pageMeta) throws ClassNotFoundException;

  /**
   * Get the number of objects being managed by this object.
   *
   * @return The object count of this manager.
   */
  protected abstract int getObjectCount();

  /**
   * Method for returning a page object.
   *
   * @param pid The pid of the page you are looking for the view for.
   * @return The view instance according to the specified pid.
   * @throws CCLRuntimeException if the pid is not defined in any page map
   * or a view instance could not be created.
   */
  protected Object getPageObject(String pid)
  {
    if (pid == null)
      return null;

    // load or clear must have run first, since they create this map.
    Object object = m_pageObjectMap.get(pid);

    if (m_dynamicPageMapReload && object == null)
    {
      // Create the instance or throw an exception.
      object = createObject(pid);
    }
    // In eager mode a missing entry is not created here, so an unknown pid surfaces as the
    // CCLRuntimeException from getPageMeta, which names the master page map document.
    if (object == null)
    {
      // Throws if the pid is not defined in any of the page maps.
      getPageMeta(pid);
    }
    return object;
  }

  /** Method for returning a PageMeta object for the specified pid.
   * @param pid The pid of the page to retrieve the object for.
   * @return the page meta object.
   */
  protected PageMeta getPageMeta(String pid)
  {
    if (pid == null)
      return null;

    PageMeta pageMeta = m_masterPageMap.getPageMeta(pid);

    if (pageMeta == null)
    {
      throw new CCLRuntimeException("The specified page, '" + pid
          + "', could not be found in any of the page maps referenced by master page map '"
          + m_masterPageMap.getDocumentPath() + "'");
    }
    return pageMeta;
  }

  private Object createObject(String pid)
  {
    // Throws for an unknown pid, so the null branch below is reached only for a null pid.
    PageMeta pageMeta = getPageMeta(pid);

    if (pageMeta == null)
    {
      return null;
    }
    Object object = null;
    try {
      object = createInstance(pageMeta);
    } catch (Exception ex) {
      throw new CCLRuntimeException(ex, "Exception creating view instance for pid " + pid);
    }
    // Cached under pid so later getPageObject calls return the same instance.
    m_pageObjectMap.put(pid, object);
    return object;
  }

  public boolean reloadIfNecessary()
  {
    boolean reloaded = false;
    try {
      reloaded = m_masterPageMap.reloadIfNecessary();
    } catch (Exception e) {
      throw new CCLRuntimeException(e, "reloading pageMaps");
    }
    // Failures from the master map are wrapped above, so reaching here means the check finished; a
    // true result discards every cached object.
    if (reloaded)
    {
      forceReload();
    }
    return reloaded;
  }

  public final void forceReload()
  {
    clear();
  }

  public void clear()
  {
    if (m_pageObjectMap != null)
    {
      m_pageObjectMap.clear();
    }

    m_pageObjectMap = new java.util.HashMap(getObjectCount());
  }

  public final MasterPageMap getMasterPageMap()
  {
    return m_masterPageMap;
  }
}
