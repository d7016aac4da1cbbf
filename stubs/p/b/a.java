// Stand-in for the missing logger factory interface of the renamed logging facade p.b
// (SLF4J's ILoggerFactory): hands out the logger of a name.
package p.b;

public interface a
{
    b a(String name);
}
