// Stand-in for the dynmap API: a circle marker given by its centre and radius.
package org.dynmap.markers;

public class CircleMarker extends GenericMarker {

    private final double x;
    private final double z;
    private final double radius;

    CircleMarker(MarkerSet set, String id, String label, String world, double x, double z, double radius) {
        super(set, id, label, world);
        this.x = x;
        this.z = z;
        this.radius = radius;
    }

    @Override
    protected String shape() { return "circle (" + x + "," + z + ") r" + radius; }
}
