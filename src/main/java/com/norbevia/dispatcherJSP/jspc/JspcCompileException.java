/*
 * Compile failure raised as a CCLRuntimeException whose message joins a fixed prefix, the caller's
 * message and the error text.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

public class JspcCompileException extends CCLRuntimeException
    {
    private String _sError;

    //===========================================================================
    public JspcCompileException(Throwable th, String sMsg, String sError)
        {
        super(th, "Jspc compile error: " + sMsg + ": " + sError);
        _sError = sError;
        }
    }
