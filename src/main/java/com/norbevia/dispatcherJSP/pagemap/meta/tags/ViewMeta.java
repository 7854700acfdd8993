/*
 * Holds the class name and page ID of one page's view, built either directly from a view attribute
 * value or from a <view> element's class attribute. Both constructors end in initialize, which
 * requires a class name and keeps the "not_specified" default page ID when given null. ViewManager
 * later uses the class name as the JSP source path and the page ID for the view it creates.
 */
package com.norbevia.dispatcherJSP.pagemap.meta.tags;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.manager.PageMap;

import org.dom4j.Element;

/**
 * This object represents the view meta data for an entry in the pagemap
 * document. It contains the view class name and page ID for a single view.
 */
public class ViewMeta
{
    public static final String VIEW_TAG_NAME = "view";
    public static final String ATTR_VIEW_CLASS = "class";

    /**
     * Defaults returned by the getters until initialize sets real values.
     */
    protected String m_className = "not_specified";
    protected String m_pageID = "not_specified";

    public ViewMeta(String className, String pageID, PageMap pageMap) {
        // The page map is only checked for null and is not stored.
        if( pageMap == null )
            throw new IllegalArgumentException("Missing required parameter.");
        initialize(className, pageID);
    }

    public ViewMeta(Element elem, String pageID, PageMap pageMap) {
        if( pageMap == null )
            throw new IllegalArgumentException("Missing required parameter.");
        loadFromElement(elem, pageID);
    }

    /**
     * @param className the view class name, must not be null
     * @param pageID the page ID, ignored if null
     */
    public void initialize(String className, String pageID)
    {
        // Only null is refused; an empty class name passes.
        if( className == null )
        {
            throw new IllegalArgumentException("Null parameter");
        }
                
        m_className = className;
        if (pageID != null) m_pageID = pageID; 
    }

    /**
     * This causes the object to be load itself from an Element representing the
     * <view> </view> element.
     * 
     * @throws CCLRuntimeException
     *             if the Element is null, or is not a 'view' element representing
     *             a <view> </view> tag, or if the <view> has a missing
     *             'class' attribute
     */
    public void loadFromElement(Element elem, String pageID)
    {
        String className = null;

        try
        {
            // These checks sit inside the try, so their IllegalArgumentExceptions reach the caller
            // wrapped in CCLRuntimeException.
            if( elem == null )
                throw new IllegalArgumentException("Missing required parameter.");
            // The tag name is compared without regard to case.
            if( !elem.getName().equalsIgnoreCase(VIEW_TAG_NAME))
                throw new IllegalArgumentException("Expecting an element representing a <" + VIEW_TAG_NAME + "> tag.");
                        
            // get the view class name
            className = elem.attributeValue(ATTR_VIEW_CLASS);
            if( className == null )
                throw new IllegalArgumentException("The <" + VIEW_TAG_NAME + "> tag is missing the '" + ATTR_VIEW_CLASS + "' attribute.");

            // call initialize
            initialize(className, pageID);

        }
        catch (Exception ex)
        {
            // The message carries the class name when it was read, and null when an element check
            // failed first.
            throw new CCLRuntimeException(ex, "loading ViewMeta for classname='" + className + "' pageID='" + pageID + "'");
        }
    }

    /**
     * Call this to get the classname for view used on this page. This will be
     * set-up if it has been initialized, otherwise the className is
     * "not_specified"
     * 
     * @return the name of the class
     */
    public String getClassName()
    {
        return m_className;
    }

    /**
     * Call this to get the pageID for this view. This will be set-up if it has
     * been initialized with a pageID, otherwise the pageID is "not_specified"
     * 
     * @return the PageID
     */
    public String getPageID()
    {
        return m_pageID;
    }

    @Override
    public String toString()
    {
        return "View(" + m_className + ")";
    }
}
