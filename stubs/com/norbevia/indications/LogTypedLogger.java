/*
 * Stand-in for the maker's logging library (indications), which no registry serves: a named
 * logger that hands on to the log4j Logger of the same name.
 */
package com.norbevia.indications;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogTypedLogger
{
    private Logger m_logger;

    private LogTypedLogger(Logger logger)
    {
        m_logger = logger;
    }

    public static LogTypedLogger getLogger(String sName)
    {
        return new LogTypedLogger(Logger.getLogger(sName));
    }

    public boolean isEnabledFor(Level level)
    {
        return m_logger.isEnabledFor(level);
    }

    public void log(Level level, String sMessage)
    {
        m_logger.log(level, sMessage);
    }
}
