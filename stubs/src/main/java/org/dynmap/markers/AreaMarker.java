// Stand-in for the dynmap API: a polygon marker given by its corners.
package org.dynmap.markers;

public class AreaMarker extends GenericMarker {

    private final double[] x;
    private final double[] z;

    AreaMarker(MarkerSet set, String id, String label, String world, double[] x, double[] z) {
        super(set, id, label, world);
        this.x = x;
        this.z = z;
    }

    @Override
    protected String shape() {
        StringBuilder out = new StringBuilder("area");
        for (int i = 0; i < x.length; i++) out.append(" (").append((long) x[i]).append(',').append((long) z[i]).append(')');
        return out.toString();
    }
}
