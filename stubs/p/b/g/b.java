// Stand-in for the missing log4j logger factory of the renamed logging facade p.b (SLF4J's
// Log4jLoggerFactory): wraps the log4j logger of a name in the adapter p.b.g.a.
package p.b.g;

import org.apache.log4j.LogManager;

public class b implements p.b.a
{
    public b() {
    }

    @Override
    public p.b.b a(String name)
    {
        return new a(LogManager.getLogger(name));
    }
}
