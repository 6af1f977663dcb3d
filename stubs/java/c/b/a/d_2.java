package c.b.a;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import c.b.b.Sb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's agent, under the name the app calls. Nothing is sent anywhere:
 * each event goes to the Android log (tag {@link #a}) with its name and parameters.
 */
public class d_2 {
    /** Log tag. */
    public static final String a = "Analytics";
    /** Session listener the app hands to the notification centre. */
    public static final Sb.Listener b = new Sb.Listener();
    /** The API key given at start. */
    public static String c_4;

    /** Whether the SDK runs on this Android version. */
    public static boolean b() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /** Starts a session with the given key. */
    public static void a(Context context, String apiKey) {
        Log.i(a, "Session started: " + context.getPackageName());
    }

    /** Logs one event with its parameters. */
    public static void a(String eventName, Map<String, String> parameters) {
        Log.i(a, eventName + " " + parameters);
    }

    /** Start options, with the SDK's defaults. */
    public static class a_2 {
        public boolean a = true;
        public int b = Log.WARN;
        public long c = 10000L;
        public boolean d = true;
        public boolean e = false;
        public boolean f = true;
        public List<f> g = new ArrayList<>();
    }
}
