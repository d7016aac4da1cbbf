package org.slf4j.impl;

import org.apache.log4j.Level;
import org.slf4j.ILoggerFactory;
import org.slf4j.helpers.Util;

public class StaticLoggerBinder
{

    /**
     * This instance is created before REQUESTED_API_VERSION and loggerFactoryClassStr are
     * assigned, so both are still null inside the constructor and it must not read them.
     */
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /**
     * Not final, so callers read this field at run time and do not inline a copy of the value.
     */
    public static String REQUESTED_API_VERSION = "1.6.99";

    private static final String loggerFactoryClassStr = Log4jLoggerFactory.class
            .getName();

    private final ILoggerFactory loggerFactory;

    private StaticLoggerBinder() {
        loggerFactory = new Log4jLoggerFactory();        
        // The unused local in this try only checks for a log4j with TRACE.
        try {
              // The unused local only forces the Level.TRACE lookup; a log4j without that field
              // throws NoSuchFieldError here.
              Level level = Level.TRACE;
        } catch (NoSuchFieldError nsfe) {
          // Only a report: the factory is already set and the binder goes on working.
          Util.report("This version of SLF4J requires log4j version 1.2.12 or later. See also http://www.slf4j.org/codes.html#log4j_version");
        }
    }

    public static final StaticLoggerBinder getSingleton()
    {
        return SINGLETON;
    }

    public ILoggerFactory getLoggerFactory()
    {
        return loggerFactory;
    }

    public String getLoggerFactoryClassStr()
    {
        return loggerFactoryClassStr;
    }

}
