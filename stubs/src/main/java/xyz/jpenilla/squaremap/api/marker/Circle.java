// Stand-in for the squaremap API: a circle marker.
package xyz.jpenilla.squaremap.api.marker;

import xyz.jpenilla.squaremap.api.Point;

/**
 * Has no center() or radius() getters, unlike squaremap's Circle.
 */
public class Circle extends Marker {

    private final Point center;
    private final double radius;

    Circle(Point center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    @Override
    protected String shape() { return "circle (" + center.x() + "," + center.z() + ") r" + radius; }
}
