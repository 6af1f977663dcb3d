package c.b.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the analytics SDK's notification centre: keeps who listens to which event. */
public class Sb {
    private static final Sb instance = new Sb();
    public final Map<String, List<Listener>> listeners = new HashMap<>();

    /** A listener for named SDK events. */
    public static class Listener {
    }

    public static Sb a() {
        return instance;
    }

    /** Subscribes the listener to the named event. */
    public synchronized void a(String eventName, Listener listener) {
        if (!listeners.containsKey(eventName)) {
            listeners.put(eventName, new ArrayList<>());
        }
        listeners.get(eventName).add(listener);
    }
}
