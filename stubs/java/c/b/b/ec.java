package c.b.b;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the analytics SDK's module registry. */
public class ec {
    public static final String a = "ModuleRegistry";
    public static final List<fc> c_4 = new ArrayList<>();
}
