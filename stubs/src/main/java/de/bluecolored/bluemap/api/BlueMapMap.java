// Stand-in for the BlueMap API: one map of a world and its marker sets.
package de.bluecolored.bluemap.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public class BlueMapMap {

    private final String id;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    public BlueMapMap(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
}
