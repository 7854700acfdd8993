/*
 * Holds the definition of one <page> element of a page map: its ID, the single view it uses and an
 * optional detached copy of its <custom> child. The constructor parses the element at once through
 * loadFromElement, which validates the tag, reads the ID, builds a ViewMeta from either a <view>
 * child or a view attribute, and passes the results to initialize. PagesMeta then registers the
 * page under each ID from getAllPageIDs and adds getViewCount to the total for the whole map. Only
 * the owning PageMap is kept, for its name and path.
 */
package com.norbevia.dispatcherJSP.pagemap.meta.tags;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.IPageInfo;
import com.norbevia.dispatcherJSP.pagemap.manager.PageMap;

import java.util.ArrayList;

import org.dom4j.Element;

public class PageMeta implements IPageInfo
{
    public static final String tagName = "page";
    public static final String ATTR_PAGE_ID = "id";
    public static final String ATTR_ALIAS_ROOT_ID = "alias";
    public static final String ATTR_PAGE_URL = "url";
    public static final String ATTR_PAGE_VIEW = "view";

    /**
     * Default that stays when initialize is given a null ID.
     */
    private String m_pid = "no_id";
    private ViewMeta m_viewMeta = null;

    /**
     * Incremented once per view found by loadFromElement, so it is 1 after the constructor,
     * because a page without a view is rejected.
     */
    protected int m_viewCount = 0;

    /**
     * Rebuilt by each initialize call, with the page's own ID as its first entry.
     */
    private ArrayList m_allPageIDs = null;
    private PageMap m_pageMap = null;
    /**
     * Detached copy of the page's <custom> element, or null when there is none.
     */
    private Element m_customData;
    
    public PageMeta(Element elem, PageMap pageMap)
    {
        // The page map is needed for pageMapName, pageMapDocumentPath and every ViewMeta built
        // below.
        if( pageMap == null )
            throw new IllegalArgumentException("Missing required parameter.");

        // keep a reference to the PageMap rather than to the element, so
        // that the whole document is not held in memory by this object
        m_pageMap = pageMap;
        
        loadFromElement(elem);
    }
    
    public void initialize(String pid, ViewMeta viewMeta, Element customData)
    {
        if (pid != null)
            m_pid = pid;
        
        // track the page ID
        m_allPageIDs = new ArrayList();
        // PagesMeta registers the page under every ID in this list, so it must contain m_pid.
        m_allPageIDs.add(m_pid);

        // record the view (there will only be one)
        m_viewMeta = viewMeta;


        // keep a detached copy of the custom data
        if (customData != null){
            // Cloned and then detached, so the stored element has no parent link back into the
            // page map document.
            m_customData = (Element)customData.clone();
            m_customData.detach();
        }
    }

    /**
     * This causes the object to be load itself from an Element
     * representing the element. In the instance of the PageMeta, this will be a
     * <page> tag.
     * 
     * if the Element is null or not the the Element that this object is
     * designed to handle, an IllegalArgumentException will be thrown. Any
     * other problem, such as a missing 'id' attribute, causes a
     * CCLRuntimeException.
     */
    public void loadFromElement(Element elem)
    {
        if( elem == null )
            throw new IllegalArgumentException("Missing required parameter.");
        // The tag name is compared without regard to case.
        if( !elem.getName().equalsIgnoreCase(tagName))
            throw new IllegalArgumentException("Expecting an element representing a <" + tagName + "> tag.");
        
        String pid = null;
        String url = null;

        try
        {
            // get the page ID
            pid = elem.attributeValue(ATTR_PAGE_ID);
            // Only a missing ID is rejected; an empty id value is accepted as it is.
            if( pid == null )
                throw new IllegalArgumentException("The <" + tagName + "> tag is missing the '" + ATTR_PAGE_ID + "' attribute.");

            ViewMeta viewMeta = loadViewMetaFromElement(elem, pid);
            if (viewMeta != null) m_viewCount++;


            Element customData = loadCustomDataFromElement(elem);
            initialize(pid, viewMeta, customData);
        }
        catch (Exception ex)
        {
            // Every failure above, including the IllegalArgumentException for a missing id,
            // reaches the caller wrapped with the page ID.
            throw new CCLRuntimeException(ex, "loading PageMeta for pid='" + pid + "' url='" + url + "'");
        }
    }

    /**
     * Accepts exactly one view source: a <view> child (the first one found) or a view attribute
     * naming the class. For example, <page id="home" view="home.jsp"/> gives a ViewMeta with class
     * home.jsp; giving both, or neither, throws. It never returns null.
     */
    private ViewMeta loadViewMetaFromElement(Element elem, String pid) {
        ViewMeta viewMeta = null;

        String viewAttr = elem.attributeValue(ATTR_PAGE_VIEW);

        Element viewElem = elem.element(ViewMeta.VIEW_TAG_NAME);
        if (viewElem != null){
            
            if (viewAttr != null) {
                // only one or the other can be specified
                throw new CCLRuntimeException("The '" + ATTR_PAGE_VIEW+"' attribute cannot be " +
                            "specified if a '" + ViewMeta.VIEW_TAG_NAME+"' tag is also specified.");
            }
            viewMeta = new ViewMeta( viewElem, pid, m_pageMap);
        }
        else if (viewAttr != null) {
            // if there was no <view> tag, they can specify the class directly
            // in the attributes
            viewMeta = new ViewMeta(viewAttr,pid,m_pageMap);
        }
        else {
            throw new CCLRuntimeException("View must be specified");
        }
        return viewMeta;
    }

    
    
    
    /**
     * Returns the first <custom> child, or null when there is none.
     */
    private Element loadCustomDataFromElement(Element elem)
    {
        // the optional <custom> element holds page specific data
        return elem.element("custom");
    }

    /**
     * Gets the view metadata for this page.
     * 
     * @return a viewMeta object that can be used to query the view metadata for this page
     * (if there is one).
     */
    public ViewMeta getViewMeta()
    {
        return this.m_viewMeta;
    }

    /**
     * This allows the user to retrieve the total number of views in this
     * Page Definition. Since there is only one possible 
     * <view> tag in a <page> tag, this will return a 1 if there is a <view> and
     * zero if the <view> is absent.
     * 
     * @return the number of <view> elements
     */
    public int getViewCount()
    {
        return m_viewCount;
    }

    /**
     * Gets a list of all page IDs for this page definition.
     * 
     * @return a list of all IDs for this page definition. The first item in the list is always the page ID.
     */
    public ArrayList getAllPageIDs()
    {
        // Returns the list itself, not a copy.
        return m_allPageIDs;
    }

    public String pageMapName()
    {
        return m_pageMap.name();
    }

    public String pageMapDocumentPath()
    {
        return m_pageMap.getDocumentPath();
    }

    @Override
    public String toString()
    {
        return "Page [" + m_pid + "]";
    }

    @Override
    public String getPID()
    {
        return m_pid;
    }
    
    @Override
    public Element getCustomData()
    {
        return m_customData;
    }

}
