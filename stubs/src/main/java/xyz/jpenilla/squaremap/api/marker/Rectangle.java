// Stand-in for the squaremap API: a rectangle marker.
package xyz.jpenilla.squaremap.api.marker;

import xyz.jpenilla.squaremap.api.Point;

/**
 * Has no point1() or point2() getters, unlike squaremap's Rectangle.
 */
public class Rectangle extends Marker {

    private final Point a;
    private final Point b;

    Rectangle(Point a, Point b) {
        this.a = a;
        this.b = b;
    }

    @Override
    protected String shape() { return "rect (" + (long) a.x() + "," + (long) a.z() + ")-(" + (long) b.x() + "," + (long) b.z() + ")"; }
}
