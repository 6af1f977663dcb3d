package c.c.a.b.k;

/** Stand-in for Material's expandable widget: whether it is expanded. */
public interface b_2 {
    boolean a();
}
