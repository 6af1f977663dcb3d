package c.c.a.a.c;

/** Stand-in for Play services' "services need repair" exception. */
public class g extends Exception {
}
