/*
 * Builds the lookup from page ID to PageMeta for the <pages> element of one page map and counts
 * its pages and views. The constructor parses every <page> child in document order, registers each
 * PageMeta under all of its IDs, rejects duplicates, and keeps the finished map only when the
 * whole set has loaded. PageMap then reads the counts and answers getPageMeta and exists through
 * this object.
 */
package com.norbevia.dispatcherJSP.pagemap.meta.tags;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.manager.PageMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class PagesMeta
{
    public static final String tagName = "pages";

    /**
     * Empty map from the constructor, replaced by the fully built map only after every page has
     * loaded.
     */
    protected HashMap m_pageHashMap = null;
    private PageMap m_pageMap = null;
    /**
     * Sum of the pages' view counts; with one view per page it equals m_pageCount after a full
     * load.
     */
    protected int m_viewCount = 0;
    protected int m_pageCount = 0;

    /**
     * this causes this object to be initialized from an Element representing a
     * <pages></pages> tag.
     * 
     * @param elem
     *            A representation of a <pages></pages> tag.
     */
    public PagesMeta(Element elem, PageMap pageMap)
    {
        if (pageMap == null) throw new IllegalArgumentException("Missing required parameter.");
            
        m_pageMap = pageMap;
        m_pageHashMap = new HashMap();
        loadFromElement(elem);
    }

    /**
     * This loads the pages defined in the Element. At this point we have gotten
     * the pages element already (<pages> page element goes here </pages>) and
     * we can create a list of all child tags with the name '<page>'
     * 
     * @param elem
     *            the Element representing the pages element
     */
    private void loadFromElement(Element elem)
    {
        if (elem == null)
        {
            throw new IllegalArgumentException("Missing required parameter.");
        }

        if (!elem.getName().equalsIgnoreCase(tagName))
        {
            throw new IllegalArgumentException("Expecting an element representing a <" + tagName + "> tag.");
        }

        try
        {
            HashMap pageHashMap = new HashMap();            // used to load and track the pages as we go so that the
            // pages are not in the hashtable if there was an error trying to
            // load
            // them
            Element pageElem = null;
            PageMeta pageMeta = null;
            // 1-based position of the page being loaded, used only in error messages; for example,
            // a failure in the third <page> is reported as page number 3.
            int count = 1;
            // Only direct <page> children are read; other children of <pages> are skipped.
            List pageList = elem.elements(PageMeta.tagName);
            Iterator iter = pageList.iterator();
            while (iter.hasNext())
            {
                try
                {
                    // create the page definition from the element
                    pageElem = (Element) iter.next();
                    pageMeta = new PageMeta(pageElem, m_pageMap);
                    m_pageCount++;
                    m_viewCount += pageMeta.getViewCount();

                    // for all the IDs, we associate this same page definiton
                    ArrayList allPageIDs = pageMeta.getAllPageIDs();
                    int numIDs = allPageIDs.size();
                    String id = null;
                    for (int i = 0; i < numIDs; i++)
                    {
                        id = (String) allPageIDs.get(i);
                        // An ID already present, from this page or an earlier one, is an error: if
                        // two pages both have id="home", the second throws here and the whole load
                        // fails.
                        if (pageHashMap.get(id) != null)
                        {
                            // duplicate id
                            throw new IllegalArgumentException("Duplicate <" + PageMeta.tagName + "> tag with '"
                                    + PageMeta.ATTR_PAGE_ID + "' attribute of '" + pageMeta.getPID());
                        }

                        // put the page def in the hashtable using this id
                        pageHashMap.put(id, pageMeta);
                    }

                    count++;
                }
                catch (Exception ex)
                {
                    // Wraps the failure with the page's position; the outer catch wraps it again,
                    // so the page-level cause sits two levels down.
                    throw new CCLRuntimeException(ex, "loading PageMeta for page number " + count);
                }
            }

            // success - so put pages in collection for this object to track and
            // use
            m_pageHashMap = pageHashMap;
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "loading PagesMeta");
        }
    }

    /**
     * Get all the meta data information for the given pageID.
     * 
     * @param pageID
     *            the ID of the page to find
     * @return all information for that Page Definition
     */
    public PageMeta getPageMeta(String pageID)
    {
        // Throws rather than returning null for a null or unknown ID; PageMap.exists relies on the
        // exception to answer false.
        if (pageID == null)
        {
            throw new IllegalArgumentException("No page definition can be found for a null pageID");
        }

        PageMeta pageMeta = (PageMeta) m_pageHashMap.get(pageID);
        if (pageMeta == null)
        {
            // if we did not find the page definition throw an exception
            throw new IllegalArgumentException("No page definition found: no <" + PageMeta.tagName
                    + ">, tag was found for page ID '" + pageID + "'");
        }
        return pageMeta;

    }

    public HashMap getPageHashMap()
    {
        // Returns the live map, so changes made to it affect later lookups.
        return m_pageHashMap;
    }

    /**
     * This allows the user to retrieve the total number of views in all pages defined
     * in this pagemap
     * 
     * @return the number of views in pagemap
     */
    public int getViewCount()
    {
        return m_viewCount;
    }
    
    public int getPageCount()
    {
        return m_pageCount;
    }
}
