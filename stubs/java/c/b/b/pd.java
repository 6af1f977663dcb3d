package c.b.b;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics SDK's settings. */
public class pd {
    private static final pd instance = new pd();
    public final Map<String, Object> settings = new HashMap<>();

    public static pd a() {
        return instance;
    }

    public synchronized void a(String key, Object value) {
        settings.put(key, value);
    }
}
