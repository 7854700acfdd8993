/*
 * Stand-in for the maker's common library (ccl4j), which no registry serves: a collection seen
 * as an Enumeration.
 */
package com.norbevia.ccl4j.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class CCLEnumerationWrapper implements Enumeration
{
    private Iterator m_iterator;

    public CCLEnumerationWrapper(Collection collection)
    {
        // A copy, so the enumeration survives changes to the collection.
        m_iterator = new ArrayList(collection).iterator();
    }

    public boolean hasMoreElements()
    {
        return m_iterator.hasNext();
    }

    public Object nextElement()
    {
        return m_iterator.next();
    }
}
