package com.norbevia.dispatcherJSP.dynclass;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.File;
import java.util.ArrayList;

/**
 * Tracks one dynamically compiled class under its external name. Each load gets a new classloader
 * from the generator, so a rebuilt class replaces the old one instead of being served from a stale
 * loader cache.
 */
public class DynClass
    {
    private String              _sExternalName  = null;           //Name of class which caller used to load dynamic class
    private DynClassGenerator   _classGenerator = null;           //Generator which creates the DynClassLoader for this class and maps its external name to a java classname.
    private long                _nTimestamp     = 0;              //When this class was built, i.e., the last modified time of the compiled .class file.
    private ClassLoader         _clParent       = null;           //The classloader to be used as the parent classloader, if a new one needs to be created.
    private DynClassLoader      _cl             = null;           //The classloader which is used to load this dynamic class.
    private Class               _class          = null;           //The class itself (i.e., the "classobject" for the class whose classname is specified when this dynclass object was constructed.)

    //===========================================================================
    public Class  getClassObject()
        {
        return(_class);
        }

    //===========================================================================
    private ArrayList _vDependsOnFiles = null;   //List of files the current dynamic (JSP) class depends on, i.e., the jsp file used to build it and the files it includes.

    //===========================================================================
    public void  setDependsOnFiles(ArrayList vDependsOnFiles)
        {
        _vDependsOnFiles = vDependsOnFiles;
        }

    //===========================================================================
    public boolean  needsRebuild()
        {
        boolean bRet = false;

        if ( _vDependsOnFiles != null && _vDependsOnFiles.size() > 0 )
            {
            for ( int nIdx = 0; nIdx < _vDependsOnFiles.size(); nIdx++ )
                {
                String sFilepath = (String) _vDependsOnFiles.get( nIdx );
                File f = new File( sFilepath );
                long nLastModified = f.lastModified();
                if ( nLastModified > _nTimestamp )
                    {
                    bRet = true;    //One or more of the dependency files is newer than the last time this class was built. Therefore needs build again.
                    }
                }
            }

        return( bRet );
        }

    //===========================================================================
    public DynClass(DynClassGenerator classGenerator, ClassLoader clParent, String sJspcName)
        {
        super();
        _classGenerator  = classGenerator;
        _clParent        = clParent;
        _sExternalName   = sJspcName;
        }

    //===========================================================================
    public void  setTimestamp(long nTS)
        {
        _nTimestamp = nTS;
        }

    //===========================================================================
    public String  getName()
        {
        return( _sExternalName );
        }

    //===========================================================================
    public Object  newInstance()
        throws IllegalAccessException, InstantiationException
        {
        // Fails with NullPointerException if loadClass has not yet succeeded, because _class is
        // still null.
        return( _class.newInstance() );
        }

    //===========================================================================
    public void  loadClass()
        throws ClassNotFoundException
        {
        _cl     = null;
        _class  = null;

        String sJavaClassname = null;

        try
            {
            _cl = _classGenerator.getNewDynClassLoader();

            sJavaClassname = _classGenerator.getJavaClassName( _sExternalName );

            _class = _cl.loadClass( sJavaClassname );
            }
        catch(ClassNotFoundException cnfex)
            {
            // ClassNotFoundException is rethrown unchanged so callers can tell "not built yet"
            // apart from other load failures. Every other failure is wrapped in
            // CCLRuntimeException.
            throw(cnfex);
            }
        catch(Throwable th)
            {
            throw( new CCLRuntimeException(th, "loading JSPC class") );
            }

        if ( _class == null )
            {
            throw( new CCLRuntimeException("JSPC could not load class: " + sJavaClassname) );
            }
        }

    }
