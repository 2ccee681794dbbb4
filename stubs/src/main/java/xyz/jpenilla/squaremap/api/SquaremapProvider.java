// Stand-in for the squaremap API: hands out the running squaremap instance.
package xyz.jpenilla.squaremap.api;

public final class SquaremapProvider {

    private static Squaremap instance;

    private SquaremapProvider() {
    }

    /** @throws IllegalStateException when squaremap is not loaded */
    public static Squaremap get() {
        if (instance == null) throw new IllegalStateException("squaremap is not loaded");
        return instance;
    }

    /** Called by the squaremap plug-in as it enables (instance) or disables (null). */
    public static void set(Squaremap squaremap) { instance = squaremap; }
}
