// Stand-in for the missing logger interface of the renamed logging facade p.b (SLF4J's Logger):
// the members that p.b.g.a implements and the program calls.
package p.b;

public interface b
{
    /** ERROR, "{}" formatted with one argument. */
    void a(String msg, Object arg0);

    /** DEBUG, "{}" formatted with two arguments. */
    void b(String msg, Object arg0, Object arg1);

    /** INFO with a throwable. */
    void c(String msg, Throwable t);

    /** DEBUG with a throwable. */
    void d(String msg, Throwable t);

    /** ERROR with a throwable. */
    void e(String msg, Throwable t);

    void error(String msg);

    /** INFO. */
    void f(String msg);

    /** DEBUG. */
    void g(String msg);

    /** ERROR, "{}" formatted with two arguments. */
    void h(String msg, Object arg0, Object arg1);

    /** DEBUG, "{}" formatted with one argument. */
    void i(String msg, Object arg0);
}
