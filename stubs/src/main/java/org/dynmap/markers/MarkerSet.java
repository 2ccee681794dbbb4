// Stand-in for the dynmap API: a named layer of area and circle markers.
package org.dynmap.markers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MarkerSet {

    private final MarkerAPI api;
    private final String id;
    private final String label;
    final Map<String, GenericMarker> markers = new LinkedHashMap<>();
    private int layerPriority;
    private boolean hideByDefault;

    MarkerSet(MarkerAPI api, String id, String label) {
        this.api = api;
        this.id = id;
        this.label = label;
    }

    public String getMarkerSetID() { return id; }

    public void setLayerPriority(int priority) { this.layerPriority = priority; }

    public void setHideByDefault(boolean hide) { this.hideByDefault = hide; }

    public void deleteMarkerSet() { api.sets.remove(id); }

    public Map<String, GenericMarker> getMarkers() { return markers; }

    /** A new area marker, or null when the id is taken. */
    public AreaMarker createAreaMarker(String id, String label, boolean markup, String world, double[] x, double[] z,
                                      boolean persistent) {
        if (markers.containsKey(id)) return null;
        AreaMarker marker = new AreaMarker(this, id, label, world, x.clone(), z.clone());
        markers.put(id, marker);
        return marker;
    }

    /** A new circle marker, or null when the id is taken. */
    public CircleMarker createCircleMarker(String id, String label, boolean markup, String world, double x, double y,
                                          double z, double xr, double zr, boolean persistent) {
        if (markers.containsKey(id)) return null;
        CircleMarker marker = new CircleMarker(this, id, label, world, x, z, xr);
        markers.put(id, marker);
        return marker;
    }

    public Set<AreaMarker> getAreaMarkers() { return only(AreaMarker.class); }

    public Set<CircleMarker> getCircleMarkers() { return only(CircleMarker.class); }

    private <T> Set<T> only(Class<T> type) {
        Set<T> out = new LinkedHashSet<>();
        for (GenericMarker m : markers.values()) if (type.isInstance(m)) out.add(type.cast(m));
        return out;
    }
}
