package com.norbevia.dispatcherJSP.dynclass;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 
 * A DynClassLoader is the URLClassLoader which is used to load the DynClass
 * component. Each DynClass component may load different versions of the class
 * over time; to achieve this, we allocate a new classloader each time a new
 * version of a class is loaded.
 * 
 */
public class DynClassLoader extends URLClassLoader
{
    /**
     * Shared across all instances and incremented under a lock, so ids stay unique even when
     * loaders are created concurrently. The id appears only in toString.
     */
    private static int _nSequenceCounter   = 0;

    /**
     * Each DynClassLoader is assigned a unique sequence number, so that each
     * classloader instance can be identified.
     * 
     * @return the next sequence number
     */
    private static synchronized int getNewSequenceNumber()
    {
        return (_nSequenceCounter++);
    }

    private int                      _nSequence            = 0;
    private URL                      _URL                  = null;

    public DynClassLoader(URL[] vURL, ClassLoader clParent)
    {
        // vURL must hold at least one element. The first one is kept, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        super(vURL, clParent);

        _nSequence = DynClassLoader.getNewSequenceNumber();
        _URL = vURL[0];
    }

    /**
     * These overrides simply delegate to URLClassLoader and keep parent-first lookup.
     */
    public Class loadClass(String name) throws ClassNotFoundException
    {
        return( super.loadClass(name) );
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        return( super.loadClass( name, resolve ) );
    }

    protected Class findClass(String name)
        throws ClassNotFoundException
    {
        return( super.findClass( name ) );
    }

    public String toString()
    {
        StringBuffer  sb = new StringBuffer();
        String        s  = null;

        sb.append("[DynClassLoader id=");
        sb.append(_nSequence);
        sb.append("]");

        s = sb.toString();
        return( s );
    }

}
