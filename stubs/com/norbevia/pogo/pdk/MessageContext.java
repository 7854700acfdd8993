/*
 * Stand-in for the message-bus host's API (pogo), which no registry serves: the properties of
 * one bus request and its reply. Properties this library reads and writes:
 * request.envelope (BIBusEnvelope), request.headers (InternetHeaders), response.envelope
 * (BIBusEnvelope), response.status_code, response.attachments, response.boundary and
 * response.cleanable (a Cleanable the host calls once it has read the reply).
 */
package com.norbevia.pogo.pdk;

import java.util.HashMap;

public class MessageContext
{
    private HashMap m_properties = new HashMap();

    public synchronized Object getProperty(String sName)
    {
        return m_properties.get(sName);
    }

    public synchronized void setProperty(String sName, Object value)
    {
        m_properties.put(sName, value);
    }
}
