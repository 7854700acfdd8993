package com.norbevia.dispatcherJSP.dynclass;

/*************************************************************

A DynClassGenerator object is used to help with the dynamic
generation/compilation of dynamic classes which the controller
uses to perform requests.

Each specific type of dynclass object, such as JspcClassGenerator,
is derived from this class.

This class knows which classloader should be used as the parent
classloader to the classloaders which are dynamically generated,
and how to create the appropriate type of classloader.

The derived classes handle the process of compiling the java
source to create the unique, dynamic classes. The routines
in the DynClassGenerator define the interfaces by which the
other objects in this controller framework interact with the
class generator.

*************************************************************/
public abstract class DynClassGenerator
    {

    protected ClassLoader _clParent = null;

    //===========================================================================
    public DynClassGenerator(ClassLoader clParent)
        {
        super();
        _clParent = clParent;
        }

    //===========================================================================
    public String  getJavaClassName(String sName)                                 //Returns a "core" java classname which corresponds to the external name (i.e., jspc: page). Default version is to just return the name that was passed in.
        {
        return( sName );
        }

    //===========================================================================
    public abstract DynClass  buildDynClass(String sName, DynClass dc);            // Returns a DynClass object, where the core java class is dynamically built.

    //===========================================================================
    public abstract DynClassLoader  getNewDynClassLoader();                       // Returns a new DynClassLoader, which is used to load the generated classes.
    }
