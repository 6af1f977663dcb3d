package c.b.b;

import android.util.Log;

/** Stand-in for the analytics SDK's own log: a is "logging off", b the lowest priority shown. */
public class cc {
    public static boolean a = false;
    public static int b = Log.WARN;

    public static void b(int priority, String tag, String message) {
        if (!a && priority >= b) {
            Log.println(priority, tag, message);
        }
    }

    /** Like b, but shown even with logging off (the SDK's debug-build messages). */
    public static void d(int priority, String tag, String message) {
        if (priority >= b) {
            Log.println(priority, tag, message);
        }
    }
}
