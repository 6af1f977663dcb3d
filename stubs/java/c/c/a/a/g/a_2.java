package c.c.a.a.g;

import android.content.Context;

/**
 * Stand-in for Google Play services' security provider installer. Reached only below API 22; the
 * JVM's own TLS provider is already current, so there is nothing to install.
 */
public class a_2 {
    public static void a(Context context) throws c.c.a.a.c.g, c.c.a.a.c.f {
    }
}
