package org.slf4j.impl;

import org.apache.log4j.LogManager;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * The binding's logger factory: wraps the log4j logger of a name in a Log4jLoggerAdapter.
 */
public class Log4jLoggerFactory implements ILoggerFactory
{
    public Log4jLoggerFactory() {
    }

    @Override
    public Logger getLogger(String name)
    {
        // A new adapter on every call; log4j returns the same logger for a name.
        return new Log4jLoggerAdapter(LogManager.getLogger(name));
    }
}
