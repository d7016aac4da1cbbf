// Stand-in for the missing formatting result of the renamed logging facade p.b (SLF4J's
// FormattingTuple): the formatted message and the throwable left over, if any.
package p.b.f;

public final class a
{
    private final String message;
    private final Throwable throwable;

    a(String message, Throwable throwable)
    {
        this.message = message;
        this.throwable = throwable;
    }

    public String a()
    {
        return message;
    }

    public Throwable b()
    {
        return throwable;
    }
}
