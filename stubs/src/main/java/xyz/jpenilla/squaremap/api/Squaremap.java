// Stand-in for the squaremap API: the map worlds squaremap renders.
package xyz.jpenilla.squaremap.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class Squaremap {

    private final Map<WorldIdentifier, MapWorld> worlds = new LinkedHashMap<>();

    public void addWorld(WorldIdentifier id) { worlds.put(id, new MapWorld(id)); }

    public Collection<MapWorld> mapWorlds() { return worlds.values(); }

    /**
     * Every added world counts as enabled here, unlike squaremap.
     */
    public Optional<MapWorld> getWorldIfEnabled(WorldIdentifier id) { return Optional.ofNullable(worlds.get(id)); }
}
