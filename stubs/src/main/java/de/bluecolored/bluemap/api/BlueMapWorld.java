// Stand-in for the BlueMap API: a world and its maps.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class BlueMapWorld {

    private final UUID uid;
    private final String id;
    private final List<BlueMapMap> maps;

    public BlueMapWorld(UUID uid, String id) {
        this.uid = uid;
        this.id = id;
        // One map sharing the world's id; BlueMap worlds may hold several maps.
        this.maps = List.of(new BlueMapMap(id));
    }

    public UUID getUid() { return uid; }

    public String getId() { return id; }

    public Collection<BlueMapMap> getMaps() { return maps; }
}
