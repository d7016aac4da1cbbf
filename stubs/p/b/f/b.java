// Stand-in for the missing base of the renamed logging facade's adapter p.b.g.a (SLF4J's
// MarkerIgnoringBase): holds the logger's name.
package p.b.f;

import java.io.Serializable;

public abstract class b implements p.b.b, Serializable
{
    protected String a;
}
