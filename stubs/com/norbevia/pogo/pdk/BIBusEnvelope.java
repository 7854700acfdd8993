/*
 * Stand-in for the message-bus host's API (pogo), which no registry serves: a bus envelope held
 * as dom4j XML. Form fields are the children of <formFieldVars>, each holding <name> and
 * <value>; cookies set by the reply are recorded as <setCookie name=".." value=".." ...> in
 * <setCookies>, where the host reads them back.
 */
package com.norbevia.pogo.pdk;

import javax.servlet.http.Cookie;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BIBusEnvelope implements Cloneable
{
    private Element m_envelope;

    public BIBusEnvelope()
    {
        m_envelope = DocumentHelper.createElement("envelope");
        m_envelope.addElement("formFieldVars");
    }

    public Element getEnvelope()
    {
        return m_envelope;
    }

    public Element getFormFieldVars()
    {
        return m_envelope.element("formFieldVars");
    }

    public void addSetCookieServlet(Cookie cookie)
    {
        Element setCookies = m_envelope.element("setCookies");
        if (setCookies == null)
            setCookies = m_envelope.addElement("setCookies");
        Element setCookie = setCookies.addElement("setCookie");
        setCookie.addAttribute("name", cookie.getName());
        setCookie.addAttribute("value", cookie.getValue());
        setCookie.addAttribute("path", cookie.getPath());
        setCookie.addAttribute("domain", cookie.getDomain());
        setCookie.addAttribute("maxAge", Integer.toString(cookie.getMaxAge()));
    }

    public Object clone() throws CloneNotSupportedException
    {
        BIBusEnvelope copy = (BIBusEnvelope) super.clone();
        copy.m_envelope = m_envelope.createCopy();
        return copy;
    }
}
