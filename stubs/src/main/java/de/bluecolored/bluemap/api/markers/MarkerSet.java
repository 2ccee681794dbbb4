// Stand-in for the BlueMap API: a labelled set of markers.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {

    private final String label;
    private final Map<String, ShapeMarker> markers = new ConcurrentHashMap<>();

    public MarkerSet(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }

    /**
     * Ignored here; BlueMap's MarkerSet keeps the toggleable and default-hidden flags.
     */
    public void setToggleable(boolean toggleable) { }

    public void setDefaultHidden(boolean hidden) { }

    public Map<String, ShapeMarker> getMarkers() { return markers; }
}
