// Stand-in for the missing logger factory of the renamed logging facade p.b (SLF4J's
// LoggerFactory): a class's logger comes from the log4j binding p.b.g.c.
package p.b;

public final class c
{
    private c() {
    }

    public static b i(Class<?> cls)
    {
        return p.b.g.c.c().a().a(cls.getName());
    }
}
