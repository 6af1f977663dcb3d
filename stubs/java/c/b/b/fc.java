package c.b.b;

import c.b.a.f;

/** Stand-in for an analytics SDK add-on module. */
public class fc implements f {
}
