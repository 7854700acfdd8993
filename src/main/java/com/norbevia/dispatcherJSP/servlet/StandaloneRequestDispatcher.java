/*
 * Dispatches to one fixed URL by handing standalone requests to JspcDispatcher.include. forward
 * differs from include only in first reseating the standalone response's writer.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.dispatcherJSP.jspc.JspcDispatcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandaloneRequestDispatcher implements RequestDispatcher
{
	private ServletConfig m_servletConfig = null;
	private ServletContext m_servletContext = null;
	private String m_url = null;
		
	/**
	 * All three arguments are required; any null throws IllegalArgumentException.
	 */
	public StandaloneRequestDispatcher(ServletConfig servletConfig, ServletContext servletContext, String url){
		if( servletConfig == null || servletContext == null || url == null )
			throw new IllegalArgumentException("Null parameter.");
		
		m_servletConfig = servletConfig;
		m_servletContext = servletContext;
		m_url = url;
	}
	
	/**
	 * Non-standalone requests are ignored by both forward and include, without an error.
	 */
	public void forward(ServletRequest request, ServletResponse response)
	{
		if( response instanceof StandaloneHttpServletResponse )
			((StandaloneHttpServletResponse)response).reseatWriter();
		if( request instanceof StandaloneHttpServletRequest )
			JspcDispatcher.include( m_servletContext, (HttpServletRequest)request, (HttpServletResponse)response, m_url );		
	}
	
	public void include(ServletRequest request, ServletResponse response)
	{
		if( request instanceof StandaloneHttpServletRequest )
			JspcDispatcher.include( m_servletContext, (HttpServletRequest)request, (HttpServletResponse)response, m_url );
	}
}
