/*
 * Wraps one log4j Logger behind the slf4j Logger interface, mapping each slf4j level to the log4j
 * Level of the same name. The plain-message and Throwable overloads log straight away and leave
 * the level test to log4j. The placeholder overloads test the level first, build a FormattingTuple
 * with MessageFormatter and hand its message and throwable to log4j. Every call passes FQCN, so
 * log4j can skip this adapter when it works out the calling location. Markers are not handled
 * here; the base class handles them.
 */
package org.slf4j.impl;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Adapter passing every call to one log4j Logger. The logger field is transient, so it is not
 * written when serialized; field name receives the logger's name.
 */
public final class Log4jLoggerAdapter extends MarkerIgnoringBase implements org.slf4j.Logger, Serializable
{

    /**
     * This class's own name, passed on each log4j call as the caller's fully qualified class name.
     */
    static final String FQCN = Log4jLoggerAdapter.class.getName();

    /**
     * Set once in the constructor; every logging and level-query method reads it.
     */
    final transient Logger logger;

    Log4jLoggerAdapter(Logger logger)
    {
        this.logger = logger;
        this.name = logger.getName();
        // If log4j lacks isTraceEnabled, the probe catches the NoSuchMethodError, so construction
        // still completes.
        this.isTraceCapable();

    }

    // Probes the log4j logger for trace support; the result is not used.
    private boolean isTraceCapable() {
        try {
            logger.isTraceEnabled();
            return true;
        } catch (NoSuchMethodError e) {
            return false;
        } 
    }

    @Override
    public void error(String msg, Object arg0)
    {
        // The level check comes first so the formatting call is skipped while ERROR is
        // off.
        if (logger.isEnabledFor(Level.ERROR))
        {
            // For example, format("id={}", 7) yields the message "id=7" with a null throwable.
            FormattingTuple ft = MessageFormatter.format(msg, arg0);
            logger.log(FQCN, Level.ERROR, ft.getMessage(), ft.getThrowable());
        }
    }

    @Override
    public void debug(String msg, Object arg0, Object arg1)
    {
        // Unlike error, debug uses log4j's isDebugEnabled shortcut; both skip the formatting work
        // when the level is off.
        if (logger.isDebugEnabled())
        {
            // For example, format("{} of {}", 3, 5) yields "3 of 5".
            FormattingTuple ft = MessageFormatter.format(msg, arg0, arg1);
            logger.log(FQCN, Level.DEBUG, ft.getMessage(), ft.getThrowable());
        }
    }

    @Override
    public void info(String msg, Throwable t)
    {
        // There is no level check before this call; log4j itself drops the event when INFO is off.
        logger.log(FQCN, Level.INFO, msg, t);
    }

    @Override
    public void debug(String msg, Throwable t)
    {
        logger.log(FQCN, Level.DEBUG, msg, t);
    }

    @Override
    public void error(String msg, Throwable t)
    {
        logger.log(FQCN, Level.ERROR, msg, t);
    }

    @Override
    public void error(String msg)
    {
        // A null throwable makes log4j record the message with no stack trace.
        logger.log(FQCN, Level.ERROR, msg, null);
    }

    @Override
    public void info(String msg) {
        logger.log(FQCN, Level.INFO, msg, null);
    }

    @Override
    public void debug(String msg) {
        logger.log(FQCN, Level.DEBUG, msg, null);
    }

    @Override
    public void error(String msg, Object arg0, Object arg1)
    {
        if (logger.isEnabledFor(Level.ERROR))
        {
            FormattingTuple ft = MessageFormatter.format(msg, arg0, arg1);
            logger.log(FQCN, Level.ERROR, ft.getMessage(), ft.getThrowable());
        }
    }

    @Override
    public void debug(String msg, Object arg0)
    {
        if (logger.isDebugEnabled())
        {
            FormattingTuple ft = MessageFormatter.format(msg, arg0);
            logger.log(FQCN, Level.DEBUG, ft.getMessage(), ft.getThrowable());
        }
    }

    // The members below complete slf4j's Logger; the program calls only those above.

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        logger.log(FQCN, Level.TRACE, msg, null);
    }

    @Override
    public void trace(String format, Object arg) {
        // The check comes first for the same reason as in the earlier methods: the message is
        // formatted only when TRACE is on.
        if (logger.isTraceEnabled())
            log(Level.TRACE, MessageFormatter.format(format, arg));
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        if (logger.isTraceEnabled())
            log(Level.TRACE, MessageFormatter.format(format, arg1, arg2));
    }

    @Override
    public void trace(String format, Object... args) {
        // The varargs overloads use arrayFormat, which fills the placeholders from the array in
        // order.
        if (logger.isTraceEnabled())
            log(Level.TRACE, MessageFormatter.arrayFormat(format, args));
    }

    @Override
    public void trace(String msg, Throwable t) {
        // As with the other Throwable overloads, the level test is left to log4j.
        logger.log(FQCN, Level.TRACE, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public void debug(String format, Object... args) {
        if (logger.isDebugEnabled())
            log(Level.DEBUG, MessageFormatter.arrayFormat(format, args));
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public void info(String format, Object arg) {
        if (logger.isInfoEnabled())
            log(Level.INFO, MessageFormatter.format(format, arg));
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        if (logger.isInfoEnabled())
            log(Level.INFO, MessageFormatter.format(format, arg1, arg2));
    }

    @Override
    public void info(String format, Object... args) {
        if (logger.isInfoEnabled())
            log(Level.INFO, MessageFormatter.arrayFormat(format, args));
    }

    @Override
    public boolean isWarnEnabled() {
        // The warn and error checks use log4j's generic isEnabledFor with an explicit Level;
        // trace, debug and info use the dedicated shortcuts.
        return logger.isEnabledFor(Level.WARN);
    }

    @Override
    public void warn(String msg) {
        logger.log(FQCN, Level.WARN, msg, null);
    }

    @Override
    public void warn(String format, Object arg) {
        // Called with a single argument, so format is used; the three-argument-or-more case goes
        // through arrayFormat.
        if (logger.isEnabledFor(Level.WARN))
            log(Level.WARN, MessageFormatter.format(format, arg));
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        if (logger.isEnabledFor(Level.WARN))
            log(Level.WARN, MessageFormatter.format(format, arg1, arg2));
    }

    @Override
    public void warn(String format, Object... args) {
        if (logger.isEnabledFor(Level.WARN))
            log(Level.WARN, MessageFormatter.arrayFormat(format, args));
    }

    @Override
    public void warn(String msg, Throwable t) {
        logger.log(FQCN, Level.WARN, msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isEnabledFor(Level.ERROR);
    }

    @Override
    public void error(String format, Object... args) {
        // Only reached when no fixed-arity error overload matches, such as three or more
        // arguments.
        if (logger.isEnabledFor(Level.ERROR))
            log(Level.ERROR, MessageFormatter.arrayFormat(format, args));
    }

    /**
     * Shared by the later overloads; it does the same log4j call the earlier methods make inline,
     * passing FQCN and the tuple's message and throwable.
     */
    private void log(Level level, FormattingTuple ft) {
        logger.log(FQCN, level, ft.getMessage(), ft.getThrowable());
    }
}
