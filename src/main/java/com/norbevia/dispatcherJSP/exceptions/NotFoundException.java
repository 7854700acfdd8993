/*
 * Not-found error built on CCLRuntimeException; both constructors pass the message code, and any
 * cause, to the superclass.
 */
package com.norbevia.dispatcherJSP.exceptions;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

public class NotFoundException extends CCLRuntimeException
{
    public NotFoundException(String msgCode)
    {
        super(msgCode);
    }
    public NotFoundException(Throwable throwable, String msgCode)
    {
        super(throwable, msgCode);
    }
}
