// Stand-in for the dynmap API: the marker sets dynmap holds in memory.
package org.dynmap.markers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarkerAPI {

    final Map<String, MarkerSet> sets = new LinkedHashMap<>();

    public MarkerSet getMarkerSet(String id) { return sets.get(id); }

    public List<MarkerSet> getMarkerSets() { return new ArrayList<>(sets.values()); }

    /** A new set, or null when the id is taken. */
    public MarkerSet createMarkerSet(String id, String label, Set<?> icons, boolean persistent) {
        if (sets.containsKey(id)) return null;
        MarkerSet set = new MarkerSet(this, id);
        sets.put(id, set);
        return set;
    }
}
