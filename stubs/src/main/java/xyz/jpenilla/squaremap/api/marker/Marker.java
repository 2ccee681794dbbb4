// Stand-in for the squaremap API: a shape on a layer with its options.
package xyz.jpenilla.squaremap.api.marker;

import xyz.jpenilla.squaremap.api.Point;

public abstract class Marker {

    private MarkerOptions options = MarkerOptions.builder().build();

    public static Rectangle rectangle(Point a, Point b) { return new Rectangle(a, b); }

    public static Circle circle(Point center, double radius) { return new Circle(center, radius); }

    public MarkerOptions markerOptions() { return options; }

    public Marker markerOptions(MarkerOptions markerOptions) {
        this.options = markerOptions;
        return this;
    }

    /** The shape's coordinates, as the console prints them. */
    protected abstract String shape();

    @Override
    public String toString() { return shape() + " " + options; }
}
