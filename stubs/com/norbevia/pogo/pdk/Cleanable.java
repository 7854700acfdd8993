/*
 * Stand-in for the message-bus host's API (pogo), which no registry serves: what the host calls
 * once it has consumed a reply.
 */
package com.norbevia.pogo.pdk;

public interface Cleanable
{
    void clean(MessageContext mc);
}
