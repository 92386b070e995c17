/*
 * Loads the gojni library when the class initializes; the reference methods are empty, unlike
 * gomobile's Seq, which tracks Go references.
 */
package go;

/** Stand-in for gomobile's runtime; the stand-in core hands Java no objects, so it counts no references. */
public final class Seq {
    static {
        System.loadLibrary("gojni");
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
