package c.b.a;

/** Stand-in for the analytics SDK's add-on module type. */
public interface f {
}
