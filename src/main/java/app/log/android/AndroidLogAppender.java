/*
 * Forwards log4j events to Android's Log, choosing the Log method by the event's level. Each event
 * is formatted twice: once through the tag layout for the Log tag and once through the main layout
 * for the message. A throwable attached to the event is passed along so its stack trace is logged
 * too.
 */
package app.log.android;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

public class AndroidLogAppender extends AppenderSkeleton {

    /**
     * Formats the Android log tag; the default pattern %c uses the logger's category name.
     */
    protected Layout tagLayout;

    public AndroidLogAppender() {
        // The default message pattern is the bare message followed by a line separator.
        this(new PatternLayout("%m%n"));
    }

    public AndroidLogAppender(Layout layout) {
        this(layout, new PatternLayout("%c"));
    }

    public AndroidLogAppender(Layout layout, Layout tagLayout) {
        this.tagLayout = tagLayout;
        // setLayout comes from AppenderSkeleton, so getLayout returns this layout in append.
        setLayout(layout);
    }

    public Layout getTagLayout() {
        return tagLayout;
    }

    @Override
    protected void append(LoggingEvent event) {
        // Only the six listed level values match; any other level, such as a custom one, produces
        // no output.
        switch (event.getLevel().toInt()) {
            case Priority.DEBUG_INT:
                if (event.getThrowableInformation() != null)
                    Log.d(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else Log.d(getTagLayout().format(event), getLayout().format(event));
                break;
            case Priority.WARN_INT:
                if (event.getThrowableInformation() != null)
                    Log.w(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.w(getTagLayout().format(event), getLayout().format(event));
                break;
            case Priority.ERROR_INT:
                if (event.getThrowableInformation() != null)
                    Log.e(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.e(getTagLayout().format(event), getLayout().format(event));
                break;
            case Priority.INFO_INT:
                if (event.getThrowableInformation() != null)
                    Log.i(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.i(getTagLayout().format(event), getLayout().format(event));
                break;
            // FATAL has no direct Log counterpart and goes to Log.wtf.
            case Priority.FATAL_INT:
                if (event.getThrowableInformation() != null)
                    Log.wtf(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.wtf(getTagLayout().format(event), getLayout().format(event));
                break;
            // TRACE's constant is taken from Level because Priority defines none.
            case Level.TRACE_INT:
                if (event.getThrowableInformation() != null)
                    Log.v(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.v(getTagLayout().format(event), getLayout().format(event));
                break;
        }

    }
    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // Returning true tells log4j configuration that this appender needs a layout for its
        // messages.
        return true;
    }
}
