package c.c.a.a.c;

/** Stand-in for Play services' "services not available" exception. */
public class f extends Exception {
}
