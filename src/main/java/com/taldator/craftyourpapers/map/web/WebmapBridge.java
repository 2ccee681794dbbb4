package com.taldator.craftyourpapers.map.web;

import java.util.Set;
import java.util.UUID;

/** One rendering target for the server webmap (Dynmap or squaremap). */
public interface WebmapBridge {

    String id();

    String pluginName();

    /**
     * Returns false instead of throwing when the target plugin is unavailable.
     */
    boolean attach();

    void detach();

    boolean isAttached();

    void applyFull(WebmapSnapshot snapshot);

    void applyNations(WebmapSnapshot snapshot, Set<UUID> dirtyNationIds);

    void applyOccupied(WebmapSnapshot snapshot);
}
