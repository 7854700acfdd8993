package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.dispatcherJSP.control.settings.ControlSettings;
import com.norbevia.dispatcherJSP.dynclass.DynClass;
import com.norbevia.dispatcherJSP.dynclass.DynClassGenerator;
import com.norbevia.dispatcherJSP.dynclass.DynClassLoader;
import com.norbevia.dispatcherJSP.exceptions.DynamicException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

/***************************************************************************************

The JSPC framework dynamically builds two things: javasource to implement the .jsp file
defined by the request (generated via ALPJasper), then uses this generated javasource to
create the java class (i.e., via the java compiler) which is the compiled version of the
.jsp file. The resulting .class is then dynamically loaded by a special classloader.

For JSPC page, the URL look like this: "jspc:/mypackage/myfile.jsp", i.e., it looks like
"jspc:/" followed by the package and classname, with the .jsp file extension used rather
than .class or .java.

The classname is made by replacing the ".jsp" extension with "_jsp" and the slashes of
the path with dots. So "jspc:/mypackage/myfile.jsp" becomes class "mypackage.myfile_jsp",
with java source "mypackage/myfile_jsp.java" and class file "mypackage/myfile_jsp.class".

***************************************************************************************/

public class JspcClassGenerator extends DynClassGenerator
	{
	/**
	 * These static flags are set once by initialize and shared by all generator instances. They
	 * are not synchronized, so initialize is expected to run before concurrent use.
	 */
	private static boolean _bClassInitDone           = false;    //True after certain static one-time-only initialization logic has been completed.
	private static boolean _bJSPCCompileEnabled      = false;    //True when static initialization has found that JSPC compile from physical JSP to java is enabled.
	private        boolean _bInstanceInitDone        = false;    //True after the per-class-instance initialization logic is performed, for the first call to buildDynClass.

	private String m_sRootDirpath;                               //Root directory prefixed to the servlet and JSP API jar paths in the compile classpath.
	private String _sWebappRootDirpath;                          //Directory of the webapp containing the definition of the jspc page.
	/**
	 * Never assigned in this class, so it stays 0 and getCanonicalName strips no package root.
	 */
	private int    _nJSPCClassPackageRoot_length;                //Length of the package root stripped from non-jspc names.
	private String _s_JSP_RootDirpath;                           //Full real non-JSPC directory path to the webapp jsp source files.

	private String _s_JSPJava_RootDirpath;                       //Full directory path where the generated java source is written.
	private String _s_JSPCClasses_RootDirpath;                   //Full directory path where the compiled classes are written.
	private static Class _clsJavaCompiler = null;                //Reference to the Java compiler class which is dynamically loaded to perform the actual compilation of the generated java source.
	private String       _sClasspath      = null;                //Contains the classpath to be used in the compilation step.

	private static final String JSPC_PREFIX = "jspc:/";          // Defines the NON-PHYSICAL PREFIX on page names, i.e., jspc:/path/pagename.jsp form.
	private static final int JSPC_PREFIX_LEN = JSPC_PREFIX.length();

	//===========================================================================
	public JspcClassGenerator(ClassLoader clParent)
		{
		super(clParent);
		}

	//===========================================================================
	public DynClassLoader  getNewDynClassLoader()
		{
		JspcClassLoader  dclRet = null;

		try
			{
			// The classes root must already be set. Every call produces a distinct loader over
			// that one directory.
			File fClassesDir = new File( _s_JSPCClasses_RootDirpath );
			URL        url   = fClassesDir.toURL();
			URL[]      vURL  = new URL[1];
			vURL[0] = url;
			dclRet  = new JspcClassLoader( vURL, _clParent );
			}
		catch(MalformedURLException mfu)
			{
			throw( new RuntimeException( mfu.getMessage(), mfu ) );
			}

		return( dclRet );
		}

	//===========================================================================
	public static void  initialize(String sClassesRootDirpath, String sCMMRootDirpath, boolean bSupportDynamicReload)
		{
		String sJavacClassname = null;

		// Only the first call has any effect; later calls are ignored even if their arguments
		// differ. Compilation is enabled only when dynamic reload is requested and javac's Main
		// class can be loaded. A missing compiler fails startup with RuntimeException.
		if ( _bClassInitDone )
			{
			return;
			}

		// The flag is set before the compiler lookup. If that lookup throws, a retry returns
		// immediately and compilation stays disabled.
		_bClassInitDone = true;
		
		if ( bSupportDynamicReload )
			{
			_bJSPCCompileEnabled = false;
			sJavacClassname = "com.sun.tools.javac.Main";

			try
				{
				_clsJavaCompiler = Class.forName( sJavacClassname );
				}
			catch(ClassNotFoundException ex)
				{
				throw( new RuntimeException( ex.getMessage(), ex ) );
				}

			_bJSPCCompileEnabled = true;	// Indicate JSPC compile support (i.e. with dynamic re-compile) is enabled.
			}
		}

	//===========================================================================
	public void  setRootDirpath(String sRootDirpath)
		{
		m_sRootDirpath = sRootDirpath;
		}

	//===========================================================================
	public void  setWebappRootDirpath(String sWebappRootDirpath)
		{
		_sWebappRootDirpath = sWebappRootDirpath;
		}

	//===========================================================================
	public void	 setJSPRootDirpath(String sJSPRootDirpath)
		{
		_s_JSP_RootDirpath = sJSPRootDirpath;
		}

	//===========================================================================
	public void	 setJSPJavaRootDirpath(String sJSPJavaRootDirpath)
		{
		_s_JSPJava_RootDirpath = sJSPJavaRootDirpath;
		}

	//===========================================================================
	public void	 setJSPCClassesRootDirpath(String sJSPCClassesRootDirpath)
		{
		_s_JSPCClasses_RootDirpath = sJSPCClassesRootDirpath;
		}

	//===========================================================================
	public String  getJavaClassName(String sName)
		{
		String sRet = null;

		if ( sName.startsWith( JSPC_PREFIX ) )
			{
			sRet = getClassname( sName );
			}
		else
			{
			sRet = sName;
			}

		return( sRet );
		}

	//===========================================================================
	public DynClass  buildDynClass(String sName, DynClass dc)
		{
		DynClass dcRet  = dc;

		// Non-jspc names are converted to jspc form first, so every later path and class-name
		// derivation works from the "jspc:/" shape.
		String sJspcName = getCanonicalName( sName );
		boolean bNeedsCompile = true;

		if ( _bInstanceInitDone == false )
			{
			initializeGeneratorInstance();	// One-time instance initialization for the first call to buildDynClass.
			}

		try
			{
			String sJSPFilepath     = _s_JSP_RootDirpath     + "/" + stripPrefix(sJspcName);					// path of the physical .jsp file
			// This check runs before any class is looked up. With compilation disabled, even a
			// prebuilt class cannot be obtained through this method.
			if ( _bJSPCCompileEnabled == false )    // Ensure JSPC compile support (i.e., dynamic re-compile) is enabled.
				{
				throw( new RuntimeException("Attempt to compile JSPC when disabled") );
				}

			String sJSPPackage      = getPackageRoot(sJspcName);    // dotted package (i.e., mypack.mysubpack for mypack.mysubpack.mypage_jsp).
			// Example: "jspc:/a/b/p.jsp" gives the java file <javaRoot>/a/b/p_jsp.java, the class
			// file <classesRoot>/a/b/p_jsp.class, package "a.b" and class "p_jsp".
			String sJSPJavaFilepath = _s_JSPJava_RootDirpath + "/" + getFileClassnameRoot(sJspcName) + ".java";
			String sJSPCClassFilepath = _s_JSPCClasses_RootDirpath + "/" + getFileClassname(sJspcName) + ".class";
			String sClassName = getClassnameBase(sJspcName);        // classname only (i.e., mypage_jsp for mypack.mysubpack.mypage_jsp)

			// A new DynClass is created only when the caller passes none. A non-null dc skips the
			// prebuilt check and is always recompiled.
			if ( dcRet == null )
				{
				dcRet = new DynClass( this, _clParent, sJspcName );

				try
					{
					dcRet.loadClass();	    //Load the prebuilt class, if there is one; if it is not there, it must be compiled.
					// Throws DynamicException if the class loaded from elsewhere but no .class
					// file exists under the classes root. That exception propagates rather than
					// triggering a compile.
					long nJSPLastModified = getFileLastModifiedTime( sJSPCClassFilepath );
					dcRet.setTimestamp( nJSPLastModified );

					ArrayList vDependsOnFiles =  new ArrayList();    // Check whether a recompile is needed, using the jsp and its included files.
					vDependsOnFiles.add( sJSPFilepath );

					if ( dcRet != null )
						{
						vDependsOnFiles = getDependsOnFiles( dcRet, vDependsOnFiles );   // Get latest full set of @include files for the currently loaded version of the class
						dcRet.setDependsOnFiles( vDependsOnFiles );
						if ( dcRet.needsRebuild() == false )
							{
							bNeedsCompile = false;
							} 
						}
					}
				catch(ClassNotFoundException e)
					{
					}
				}

			if ( bNeedsCompile )
				{
				// Compilation is serialized per generator, so two requests never write the same
				// generated .java or .class files at once. Loading happens outside the lock.
				synchronized( this )
					{
					try
						{
						// A stale .java file is removed first so Jasper writes fresh source. If
						// the delete fails, the build fails rather than reload the old class.
						boolean deleted = true;
						File fJSPJava = new File( sJSPJavaFilepath );
						if ( fJSPJava.exists() )
							{
							deleted = fJSPJava.delete();
							}
						if (deleted)
							{
							compileJSP( sJSPFilepath, sClassName, sJSPPackage );    // Compile physical .jsp to .java; store in _s_JSPJava_RootDirpath dir
							compileJSPJava( sJSPJavaFilepath );             //       compile physical .java to .class; store in _s_JSPCClasses_RootDirpath dir
							}
						else
							{
							throw( new DynamicException( "JSPC compile: cannot delete the old java file: " + sJSPJavaFilepath ) );
							}
						}
					catch(RuntimeException ex)
						{
						throw(ex);
						}
					catch(Exception ex)
						{
						throw( new RuntimeException("dynamically compiling JSPC file " + sJspcName, ex) );
						}
					} // synchronized

				try
					{
					dcRet.loadClass();                                      // Load the .class just created.
					long nJSPLastModified = getFileLastModifiedTime( sJSPCClassFilepath );
					// Stamping with the new .class time means needsRebuild returns false until a
					// JSP or include is edited after this compile.
					dcRet.setTimestamp( nJSPLastModified );                 //dynclass rebuild time is set to be the last modified time of the .class which was just loaded, indicating class was built from the last-loaded jsp.
					}
				catch(RuntimeException ex)
					{
					throw(ex);
					}
				catch(Exception ex)
					{
					throw( new RuntimeException("loading dynamically compiling JSPC class " + sJspcName, ex) );
					}

				//Re-load "includes" list as dynclass may have just changed.
				ArrayList vDependsOnFiles =  new ArrayList();
				vDependsOnFiles.add( sJSPFilepath );
				if ( dcRet != null )
					{
					vDependsOnFiles = getDependsOnFiles( dcRet, vDependsOnFiles );
					dcRet.setDependsOnFiles( vDependsOnFiles );
					}
				}
			}
		catch(RuntimeException ex)
			{
			throw(ex);
			}
		catch(Exception ex)
			{
			throw( new RuntimeException( ex.getMessage(), ex ) );
			}

		return( dcRet );
		}


	//===========================================================================
	private ArrayList  getDependsOnFiles(DynClass dc, ArrayList vFiles)   // Get latest set of @include files for the currently loaded version of the class
		{
		ArrayList  vRet       = vFiles;
		Vector     vFilepaths = null;
		Method     methGetFiles = null;
		Class      cls = dc.getClassObject();

		if ( cls != null )
			{
			try
				{
				methGetFiles = cls.getDeclaredMethod( "getIncludes", new Class[0] );
				}
			catch(NoSuchMethodException nsm)
				{
				throw( new RuntimeException( nsm.getMessage(), nsm ) );
				}

			try
				{
				Object[] vParms = new Object[0];
				vFilepaths = (Vector) methGetFiles.invoke( null, vParms );
				}
			catch(InvocationTargetException ite)
				{
				throw( new RuntimeException( ite.getMessage(), ite ) );
				}
			catch(IllegalAccessException iae)
				{
				throw( new RuntimeException( iae.getMessage(), iae ) );
				}

			for ( int i = 0; vFilepaths != null && i < vFilepaths.size(); i++ )
				{
				String sTail     = (String) vFilepaths.elementAt( i );
				String sFilepath = _s_JSP_RootDirpath + sTail;
				vRet.add( sFilepath );
				}
			}

		return( vRet );
		}

	//===========================================================================
    // Get the last modified time for the passed in file path, i.e., the java class which was just loaded.
	private static long  getFileLastModifiedTime(String sFilepath)
		{
		long nRet = 0;

		ensureFilepathExists( sFilepath );

		File f = new File( sFilepath );
		nRet = f.lastModified();

		return( nRet );
		}

	//===========================================================================
	private String  getCanonicalName(String sName)
		{
		String sRet = sName;

		if ( sRet.startsWith( JSPC_PREFIX ) == false )
			{
			StringBuffer sb = new StringBuffer(200);

			// Convert passed in non-jspc name to jspc version.
			sb.append( JSPC_PREFIX );
			// a package root is stripped with the dot that follows it
			int    nStart = _nJSPCClassPackageRoot_length > 0 ? _nJSPCClassPackageRoot_length + 1 : 0;
			String sTemp = sRet.substring( nStart, sRet.length() - 4 );
			sTemp = sTemp.replace('.', '/');
			sb.append( sTemp );
			sb.append( ".jsp" );

			sRet = sb.toString();
			}

		return( sRet );
		}

	//===========================================================================
	// getClassname returns the dotted classname for a jspc page name, e.g., "jspc:/mypack/mypage.jsp" becomes "mypack.mypage_jsp".
	private String  getClassname(String sName)
		{
		return( getClassnameRoot( sName ) );
		}

	//===========================================================================
	// getFileClassname returns the file name version of the classname, using only slashes (i.e., "/")
	private String  getFileClassname(String sName)
		{
		String sRet = getClassname( sName );
		sRet = sRet.replace( '.', '/' );
		return( sRet );
		}

	//===========================================================================
	private static String  stripPrefix(String sName)
		{
		String sRet = sName;

		if ( sName.startsWith( JSPC_PREFIX ) )
			{
			sRet = sName.substring( JSPC_PREFIX_LEN );
			}

		return( sRet );
		}

	//===========================================================================
	// getClassnameRoot returns the dotted classname, i.e., "mypack.mypage_jsp" when given "jspc:/mypack/mypage.jsp"
	private static String  getClassnameRoot(String sName)
		{
		String sRet = stripPrefix( sName );            // remove JSPC prefix from original page/url name, if still present.
		// Only the first ".jsp" occurrence counts. A directory name that contains ".jsp" would
		// truncate the path there.
		int    nIdx = sRet.indexOf( ".jsp" );

		if ( nIdx > -1 )
			{
			sRet = sRet.substring( 0, nIdx );
			sRet = sRet + "_jsp";
			}

		sRet = sRet.replace( '/', '.' );

		return( sRet );
		}

	//===========================================================================
	private static String  getClassnameBase(String sName)
		{
		String sRet = getClassnameRoot( sName );

		int nIdx = sRet.lastIndexOf( "." );

		if ( nIdx > -1 )
			{
			sRet = sRet.substring( nIdx + 1 );
			}

		return( sRet );
		}

	//===========================================================================
	// getFileClassnameRoot returns the file name version of the classname, using only slashes (i.e., "/")
	private static String  getFileClassnameRoot(String sName)
		{
		String sRet = getClassnameRoot( sName );
		sRet = sRet.replace( '.', '/' );
		return( sRet );
		}

	//===========================================================================
	// Return the dotted package for the passed in name: e.g., "mypack.mysubpack"
	private static String  getPackageRoot(String sName)
		{
		String sRet = getClassnameRoot( sName );
		int    nIdx = sRet.lastIndexOf( "." );

		// a page at the root of the JSP source has no package: ""
		sRet = sRet.substring( 0, Math.max( nIdx, 0 ) );

		return( sRet );
		}

	//===========================================================================
	// Return the slash-based version of the package for the passed in name: e.g., "mypack/mysubpack"
	public static String  getURLRoot(String sName)
		{
		String sRet = getFileClassnameRoot( sName );   // slash-based version of the classname, like "mypack/mysubpack/mypage_jsp"
		int    nIdx = sRet.lastIndexOf( "/" );

		sRet = sRet.substring( 0, Math.max( nIdx, 0 ) );

		return( sRet );
		}


	//===========================================================================
	private void  compileJSP(String sJSPFilepath, String sClassname, String sPackage)
		{
		// Arguments are passed to ALPJasper in order: verbosity, output dir (-d), uriroot, package
		// (-p), then the JSP path. ALPJasper is loaded by reflection, so it only needs to be
		// present at run time.
		String sVerbosity = "-v2";
		ensureFilepathExists( sJSPFilepath );

		try
			{
			Vector vParms = new Vector();
			vParms.add( sVerbosity );
			vParms.add( "-d" );
			vParms.add( _s_JSPJava_RootDirpath );

			vParms.add( "-uriroot" );
			vParms.add( _s_JSP_RootDirpath );

			vParms.add( "-p" );
			vParms.add( sPackage );
			vParms.add( sJSPFilepath );

			String[] aParms = new String[ vParms.size() ];

			for ( int i = 0; i < vParms.size(); i++ )
				{
				aParms[i] = (String) vParms.get(i);
				}

			try
				{
				Class alpJasper = Class.forName("com.norbevia.dispatcherJSP.jspc.jasper.ALPJasper");
				Object jasper = alpJasper.newInstance();
				Class[] classes = new Class[1];
				classes[0] = String[].class;
				Method setArgsMethod = alpJasper.getMethod("setArgs", classes);
				Object[] arguments = new Object[1];
				arguments[0] = aParms;
				setArgsMethod.invoke(jasper, arguments);
				Method executeMethod  = alpJasper.getMethod("execute");
				executeMethod.invoke(jasper);
				}
			catch( java.lang.reflect.InvocationTargetException e)
				{
				// The underlying Jasper error is unwrapped, so the cause reported is the real one
				// rather than the reflection wrapper.
				Throwable targetEx = e.getTargetException();
				targetEx.printStackTrace();
				throw( new DynamicException("Error attempting to compile JSP: " + sJSPFilepath, targetEx) );
				}
			catch(Exception e)
				{
				System.out.println(e.getMessage());
				e.printStackTrace();
				throw( new DynamicException("Error attempting to compile JSP: " + sJSPFilepath, e) );
				}
			}
		catch(Exception ex)
			{
			throw( new DynamicException("Error attempting to compile JSP: " + sJSPFilepath, ex) );
			}
		}

	//===========================================================================
	private void  compileJSPJava(String sJSPCJavaFilepath)
		{
		ensureFilepathExists( sJSPCJavaFilepath );

		int    nRC = 0;

		try
			{
			Vector vParms = new Vector();
			vParms.add( "-g" );
			vParms.add( "-d" );
			vParms.add( _s_JSPCClasses_RootDirpath );
			vParms.add( "-classpath" );
			vParms.add( _sClasspath );
			vParms.add( sJSPCJavaFilepath );

			String[] aParms = new String[ vParms.size() ];

			for (int  i = 0; i < vParms.size(); i++ )
				{
				aParms[i] = (String) vParms.get(i);
				}

			Class[] aParmTypes = new Class[2];
			aParmTypes[0] = aParms.getClass();
			aParmTypes[1] = PrintWriter.class;

			Object javac = _clsJavaCompiler.newInstance();    //Create a dynamic instance of the compiler class.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			PrintWriter javacOutput = new PrintWriter(outStream);

			Method methMain   = _clsJavaCompiler.getMethod( "compile", aParmTypes );
			Object[] aParmList = new Object[2];
			aParmList[0] = aParms;
			aParmList[1] = javacOutput;

			nRC = ((Integer) methMain.invoke( javac, aParmList )).intValue();

			if ( nRC != 0 )
				{
				throw( new RuntimeException( "Java compile error: \r\n" + outStream.toString() ) );
				}
			}
		catch(IllegalAccessException iae)
			{
			throw( new RuntimeException( iae.getMessage(), iae ) );
			}
		catch(InstantiationException ie)
			{
			throw( new RuntimeException( ie.getMessage(), ie ) );
			}
		catch(NoSuchMethodException nsm)
			{
			throw( new RuntimeException( nsm.getMessage(), nsm ) );
			}
		catch(InvocationTargetException ite)
			{
			throw( new RuntimeException( ite.getMessage(), ite ) );
			}
		}

	//===========================================================================
	private synchronized void  initializeGeneratorInstance()
	    {
		makeDir( _s_JSPJava_RootDirpath );        	//Ensure java root dir exists
		makeDir( _s_JSPCClasses_RootDirpath );      //Ensure classes root dir exists

		buildClasspath();

        // The flag is set once the work is done, so no caller compiles with a null classpath and
        // a failed initialization is tried again by the next call.
        _bInstanceInitDone = true;
	    }

	//===========================================================================
	private void  makeDir(String sDirpath)
		{
		File fDir = new File( sDirpath );

		if ( fDir.exists() == false )
			{
			// The mkdirs result is not checked. A directory that could not be created shows up
			// later as a missing file.
			fDir.mkdirs();
			}
		else if ( fDir.isDirectory() == false )
			{
			throw( new RuntimeException( "JSPC dynamic compile: root dir is not a directory: '" + sDirpath + "'" ) );
			}
		}

	//===========================================================================
	private void  buildClasspath()
		{
		String     servletJar, jspJar;
		StringBuffer sb = new StringBuffer( 2000 );

		servletJar = ControlSettings.getProperty( ControlSettings.JAR_WITH_SERVLET_CLASSES, "/tomcat/lib/servlet-api.jar" );

		// Example: root "C:/app" with the default gives "C:/app/tomcat/lib/servlet-api.jar".
		sb.append( m_sRootDirpath ).append( servletJar );
		sb.append( File.pathSeparator );

		jspJar = ControlSettings.getProperty( ControlSettings.JAR_WITH_JSP_CLASSES, "/tomcat/lib/jsp-api.jar" );
		sb.append( m_sRootDirpath ).append( jspJar );
		sb.append( File.pathSeparator );

		sb.append( _s_JSPCClasses_RootDirpath ).append( File.pathSeparator );
		sb.append( _sWebappRootDirpath ).append( "/WEB-INF/classes" );

		String sWebappLibDirpath = _sWebappRootDirpath + "/WEB-INF/lib";

		addDirToClasspathToSB( sb, sWebappLibDirpath );    // add every jar of the webapp lib directory

		_sClasspath = sb.toString();
		}

	//===========================================================================
	private void  addDirToClasspathToSB(StringBuffer sb, String sDirpath)
		{
		ensureFilepathExists( sDirpath, true );

		File    fWebappLib = new File( sDirpath );
		String[] vFiles       = fWebappLib.list();

		// Only names ending in ".jar" are added, each preceded by the path separator because the
		// buffer is already non-empty. list() returning null on an I/O error would throw
		// NullPointerException here.
		for ( int nIdx = 0; nIdx < vFiles.length; nIdx++ )
			{
			String sFilename = vFiles[ nIdx ];

			if ( sFilename.endsWith( ".jar" ) )
				{
				if ( sb.length() > 0 )
					{
					sb.append(File.pathSeparator);
					}

				sb.append( sDirpath );
				sb.append( "/" );
				sb.append( sFilename );
				}
			}
		}
		
	//===========================================================================
	private static void  ensureFilepathExists(String sFilepath)
		{
		ensureFilepathExists( sFilepath, false );
		}

	//===========================================================================
	private static void  ensureFilepathExists(String sFilepath, boolean bIsDirectory)
	    {
		File f = new File( sFilepath );

		if ( f.exists() == false )
		    {
			throw( new DynamicException( "JSPC compile: file does not exist: " + sFilepath ) );
		    }

		if ( bIsDirectory && f.isDirectory() == false )
			{
			throw( new DynamicException( "JSPC compile: path must be a directory: " + sFilepath ) );
			}
	  }

    }
