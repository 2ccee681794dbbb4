// Stand-in for the squaremap API: a map point (x, z).
package xyz.jpenilla.squaremap.api;

public record Point(double x, double z) {

    public static Point of(double x, double z) { return new Point(x, z); }
}
