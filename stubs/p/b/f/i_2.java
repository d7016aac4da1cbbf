// Stand-in for the missing report helper of the renamed logging facade p.b (SLF4J's Util):
// reports the facade's own problems on stderr.
package p.b.f;

public final class i_2
{
    private i_2() {
    }

    public static void c(String msg)
    {
        System.err.println("SLF4J: " + msg);
    }
}
