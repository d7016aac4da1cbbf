package p.b.g;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Adapter passing every call to one log4j Logger. The logger field is transient, so it is not
 * written when serialized; field a receives the logger's name.
 */
public final class a extends p.b.f.b implements p.b.b, Serializable
{

    /**
     * Passed as the caller class name on every log4j log call, so log4j finds the calling frame
     * past this adapter.
     */
    static final String c_3 = a.class.getName();

    final transient Logger b;

    a(Logger logger)
    {
        this.b = logger;
        this.a = logger.getName();
        this.j();

    }

    // Probes the log4j logger for trace support; the result is not used.
    private boolean j() {
        try {
            b.isTraceEnabled();
            return true;
        } catch (NoSuchMethodError e) {
            return false;
        } 
    }

    @Override
    public void a(String msg, Object arg0)
    {
        // The level check comes first so the p.b.f.c formatting call is skipped while ERROR is
        // off.
        if (b.isEnabledFor(Level.ERROR))
        {
            p.b.f.a ft = p.b.f.c.i(msg, arg0);
            b.log(c_3, Level.ERROR, ft.a(), ft.b());
        }
    }

    @Override
    public void b(String msg, Object arg0, Object arg1)
    {
        if (b.isDebugEnabled())
        {
            p.b.f.a ft = p.b.f.c.j(msg, arg0, arg1);
            b.log(c_3, Level.DEBUG, ft.a(), ft.b());
        }
    }

    @Override
    public void c(String msg, Throwable t)
    {
        // No level check here because nothing is formatted; log4j's log call checks the level
        // itself.
        b.log(c_3, Level.INFO, msg, t);
    }

    @Override
    public void d(String msg, Throwable t)
    {
        b.log(c_3, Level.DEBUG, msg, t);
    }

    @Override
    public void e(String msg, Throwable t)
    {
        b.log(c_3, Level.ERROR, msg, t);
    }

    @Override
    public void error(String msg)
    {
        // A null throwable logs the message without a stack trace.
        b.log(c_3, Level.ERROR, msg, null);
    }

    @Override
    public void f(String msg) {
        b.log(c_3, Level.INFO, msg, null);
    }

    @Override
    public void g(String msg) {
        b.log(c_3, Level.DEBUG, msg, null);
    }

    @Override
    public void h(String msg, Object arg0, Object arg1)
    {
        if (b.isEnabledFor(Level.ERROR))
        {
            p.b.f.a ft = p.b.f.c.j(msg, arg0, arg1);
            b.log(c_3, Level.ERROR, ft.a(), ft.b());
        }
    }

    @Override
    public void i(String msg, Object arg0)
    {
        if (b.isDebugEnabled())
        {
            p.b.f.a ft = p.b.f.c.i(msg, arg0);
            b.log(c_3, Level.DEBUG, ft.a(), ft.b());
        }
    }

}
