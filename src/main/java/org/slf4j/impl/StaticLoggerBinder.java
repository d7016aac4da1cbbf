package p.b.g;

import org.apache.log4j.Level;

import p.b.f.i_2;

public class c
{

    /**
     * This instance is created before c and d are assigned, so both are still null inside the
     * constructor and it must not read them.
     */
    private static final c b = new c();

    public static String c = "1.6.99";

    private static final String d = b.class
            .getName();

    private final p.b.a a;

    private c() {
        a = new b();        
        try {
              // The unused local only forces the Level.TRACE lookup; a log4j without that field
              // throws NoSuchFieldError here.
              Level level = Level.TRACE;
        } catch (NoSuchFieldError nsfe) {
          i_2.c("This version of SLF4J requires log4j version 1.2.12 or later. See also http://www.slf4j.org/codes.html#log4j_version");
        }
    }

    public static final c c()
    {
        return b;
    }

    public p.b.a a()
    {
        return a;
    }

    public String b()
    {
        return d;
    }

}
