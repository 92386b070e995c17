package go;

/**
 * Stand-in for gomobile's runtime: only the members that Mobile calls. Loading it loads the
 * stand-in core, libgojni. That core hands Java no objects of its own, so there are no references
 * to count, and incGoRef and trackGoRef do nothing.
 */
public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private Seq() {
    }

    public static void touch() {
    }

    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }
}
