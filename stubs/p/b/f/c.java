// Stand-in for the missing message formatter of the renamed logging facade p.b: hands "{}"
// substitution to slf4j-api's MessageFormatter.
package p.b.f;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public final class c
{
    private c() {
    }

    public static a i(String msg, Object arg0)
    {
        return of(MessageFormatter.format(msg, arg0));
    }

    public static a j(String msg, Object arg0, Object arg1)
    {
        return of(MessageFormatter.format(msg, arg0, arg1));
    }

    private static a of(FormattingTuple t)
    {
        return new a(t.getMessage(), t.getThrowable());
    }
}
