// Stand-in for the BlueMap API: a polygon on the x/z plane.
package de.bluecolored.bluemap.api.math;

public record Shape(double[] x, double[] z) {

    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(new double[] {x1, x2, x2, x1}, new double[] {z1, z1, z2, z2});
    }

    @Override
    public String toString() { return "rect (" + (long) x[0] + "," + (long) z[0] + ")-(" + (long) x[1] + "," + (long) z[2] + ")"; }
}
