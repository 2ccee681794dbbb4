// Stand-in for the dynmap API: a named layer of area and circle markers.
package org.dynmap.markers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MarkerSet {

    private final MarkerAPI api;
    private final String id;
    final Map<String, GenericMarker> markers = new LinkedHashMap<>();

    MarkerSet(MarkerAPI api, String id) {
        this.api = api;
        this.id = id;
    }

    public String getMarkerSetID() { return id; }

    /**
     * Ignored here, unlike dynmap, which orders layers by this priority.
     */
    public void setLayerPriority(int priority) { }

    /**
     * Ignored here, unlike dynmap, where true starts the layer hidden.
     */
    public void setHideByDefault(boolean hide) { }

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
        // Drops y and zr, which dynmap keeps.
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
