package com.taldator.craftyourpapers.map;

import com.taldator.craftyourpapers.territory.ChunkKey;

import java.util.UUID;

/**
 * Decides how much of a foreign nation's territory a viewer may see on the map.
 */
public interface LandVisibility {

    /** How much of a foreign nation's land the viewer can perceive. */
    enum Kind { HIDDEN, SHADOW, SHOWN }

    /**
     * Whether {@code viewer}'s nation can perceive that {@code target}'s nation claims {@code chunk}.
     * Own land is always shown and is handled by the map renderer, so implementations only need to
     * resolve foreign land.
     */
    Kind visible(UUID viewerNation, UUID targetNation, ChunkKey chunk);
}
