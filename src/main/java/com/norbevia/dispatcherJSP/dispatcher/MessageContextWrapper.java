package com.norbevia.dispatcherJSP.dispatcher;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.dom4j.Element;

/**
 * Given a MessageContext and a BIBusEnvelope pulled from it,
 * provide a clone of the envelope and convert the request
 * envelope into a parameter Map.
 *
 */
class MessageContextWrapper
{

    /**
     * Cloning in the constructor fails with a ClassCastException or NullPointerException when
     * "request.envelope" is missing or not a BIBusEnvelope.
     */
    protected MessageContext _messageContext;

    // Holds the work copy of the envelope
    protected BIBusEnvelope _clonedBiBusEnvelope;

    /**
     * Constructor.
     * Wraps the message context and clones its request envelope.
     *
     * @param messageContext A MessageContext, must not be null.
     */
    public MessageContextWrapper(MessageContext messageContext)
    throws CloneNotSupportedException
    {
        // this has been tested for being not null before we get here.
        if (messageContext == null)
        {
            throw new IllegalArgumentException ("Null parameter.");
        }
        _messageContext = messageContext;
        // Get the original BIBusEnvelope and create a copy for
        // use in the Controller.
        _clonedBiBusEnvelope = (BIBusEnvelope)((BIBusEnvelope)
                _messageContext.getProperty("request.envelope")).clone();
    }

    /** Return a Map of standard parameters and corresponding values 
     * @return a map that should be immediately wrapped in a 
     *         parameter map providing package.
     */
    public Map messageContextToParameterMap()
    {
        // Parameters are read from the original request envelope in the context, not from the
        // cloned copy.
        if (_messageContext == null) return new HashMap();

        BIBusEnvelope biBusEnvelope = (BIBusEnvelope)
                _messageContext.getProperty("request.envelope");

        return biBusEnvelopeToParameterMap(biBusEnvelope);
    }

    public BIBusEnvelope getBIBusEnvelope()
    {
        return _clonedBiBusEnvelope;
    }
    
    /** Set a cookie into the response envelope.
     * 
     * @param cookie a servlet cookie
     */
    public void addSetCookieServlet(Cookie cookie)
    {
        BIBusEnvelope biBusEnvelope =
            (BIBusEnvelope) _messageContext.getProperty("response.envelope");
        // Locks the shared response envelope, because the worker thread and the dispatching thread
        // can both add cookies.
        if ( biBusEnvelope!=null )
            synchronized(biBusEnvelope)
            {
                biBusEnvelope.addSetCookieServlet( cookie );
            }
    }

    /** 
     * Convert a BiBus envelope to a parameter map.

     * @param biBusEnvelope a bibus parameter; may be null
     * @return a Map containing the same set.
     */
    private Map biBusEnvelopeToParameterMap(BIBusEnvelope biBusEnvelope)
    {
        // The size of parameter maps tends to be small.
        HashMap parameterMap = new HashMap(12);
        if (biBusEnvelope == null) return parameterMap;

        // Fill up the parameter map with what we have...
        Element fieldsElement = biBusEnvelope.getFormFieldVars();
        // Assumes the form field element exists; a null element throws here.
        List fieldList = fieldsElement.elements();
        Iterator fieldIterator = fieldList.iterator();
        Element fieldElement = null;
        Element textElement = null;
        String name = null;
        String value = null;
        Object prevObjectValue = null;
        HashMap arrayParameterMap = null;
        ArrayList valueList = null;
        boolean haveArrayParams = false;

        while(fieldIterator.hasNext())
        {
            fieldElement = (Element) fieldIterator.next();
            textElement = fieldElement.element("name");
            // Fields without a name element are skipped entirely.
            if (textElement == null) continue;
            name = textElement.getText();            
            try
            {
            	// Names are URL-encoded as UTF-8, so "a b" is stored under "a+b" and two raw names
            	// that encode alike collide.
            	name = URLEncoderDecoder.encode(name, "UTF-8");
            }
            catch (UnsupportedEncodingException uee)
            {
            	// UTF-8 is always supported; keep the name as it is
            }
            textElement = fieldElement.element("value");
            if (textElement != null)
            {
                value = textElement.getText();
            }
            else
            {
                // A field without a value element still becomes a parameter, holding a null value.
                value = null;
            }
            // Every name first maps to a one-element array; repeats are collected separately and
            // written back at the end.
            prevObjectValue = parameterMap.put(name, new String[] { value });
            if (prevObjectValue != null)
            {
                // A repeated name turns the parameter into an array parameter.
                if (arrayParameterMap == null)
                {
                    arrayParameterMap = new HashMap(5);
                    haveArrayParams = true;
                }
                valueList = (ArrayList) arrayParameterMap.get(name);
                if (valueList == null)
                {
                    valueList = new ArrayList(25);
                    // On the first repeat the earlier single value is copied into the list, so
                    // fields a=1, a=2, a=3 end as {"1","2","3"} in order.
                    String[] prevArrayValue = (String[]) prevObjectValue;

                    valueList.add(prevArrayValue[0]);

                    valueList.add(value);
                    arrayParameterMap.put(name, valueList);
                } // if valueList is null
                else
                {
                    valueList.add(value);
                }
            } // if prevObjectValue
        } // while there are more fields

        // Overwrites the one-element arrays of repeated names with their full value arrays.
        if ( haveArrayParams )
        {
            Set entries = arrayParameterMap.entrySet();
            Iterator iter = entries.iterator();
            while (iter.hasNext())
            {
                Map.Entry obj = (Map.Entry)iter.next();
                name = (String) obj.getKey();
                valueList = (ArrayList) obj.getValue();
                String[] valueArray = new String[valueList.size()];
                parameterMap.put( name, valueList.toArray(valueArray) );
            }
        }

        return parameterMap;
    } // biBusEnvelopeToParameterMap

} // class MessageContextWrapper
