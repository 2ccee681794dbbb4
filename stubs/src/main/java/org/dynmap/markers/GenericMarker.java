// Stand-in for the dynmap API: what area and circle markers share: id, label, world, styles and description.
package org.dynmap.markers;

public abstract class GenericMarker {

    private final MarkerSet set;
    private final String id;
    private final String label;
    private final String world;
    private String description;
    private String fill = "";
    private String line = "";

    GenericMarker(MarkerSet set, String id, String label, String world) {
        this.set = set;
        this.id = id;
        this.label = label;
        this.world = world;
    }

    public String getMarkerID() { return id; }

    public String getLabel() { return label; }

    public String getWorld() { return world; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    /**
     * Keeps only printable text, so unlike dynmap there is no getFillColor or getFillOpacity to
     * read the style back.
     */
    public void setFillStyle(double opacity, int color) { fill = String.format("#%06X@%.2f", color, opacity); }

    public void setLineStyle(int weight, double opacity, int color) {
        line = String.format("#%06X@%.2f w%d", color, opacity, weight);
    }

    /**
     * Only drops the marker from its set's in-memory map; dynmap also updates its map files.
     */
    public void deleteMarker() { set.markers.remove(id); }

    /** The shape's coordinates, as the console prints them. */
    protected abstract String shape();

    @Override
    public String toString() { return id + " \"" + label + "\" " + world + " " + shape() + " fill " + fill + " line " + line; }
}
