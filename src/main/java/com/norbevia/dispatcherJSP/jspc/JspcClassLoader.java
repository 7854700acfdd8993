/*
 * Class loader over the compiled-classes directory; a fresh one per load lets recompiled pages
 * load as new classes.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.dispatcherJSP.dynclass.DynClassLoader;

import java.net.URL;

public class JspcClassLoader extends DynClassLoader
	{
	//===========================================================================
	public JspcClassLoader(URL[] vURL, ClassLoader clParent)
		{
		super( vURL, clParent );
		}
	}
