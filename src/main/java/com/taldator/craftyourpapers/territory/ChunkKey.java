package com.taldator.craftyourpapers.territory;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;

/**
 * Immutable chunk coordinates within a world, used as a map key.
 */
public record ChunkKey(UUID worldId, int x, int z) {

    public ChunkKey {
        Objects.requireNonNull(worldId, "worldId");
    }

    /** The chunk holding a location; negative block coordinates floor (block -17 is chunk -2). */
    public static ChunkKey of(Location location) {
        Objects.requireNonNull(location.getWorld(), "world");
        return new ChunkKey(location.getWorld().getUID(),
                location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public static ChunkKey of(Chunk chunk) {
        return new ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
    }

    /** Distance in chunks (the larger axis), or -1 when the other key is null or in another world. */
    public int distanceTo(ChunkKey other) {
        if (other == null || !worldId.equals(other.worldId)) return -1;
        return Math.max(Math.abs(x - other.x), Math.abs(z - other.z));
    }

    /** Whether the other chunk shares a side with this one. */
    public boolean isAdjacentTo(ChunkKey other) {
        return other != null && worldId.equals(other.worldId)
                && Math.abs(x - other.x) + Math.abs(z - other.z) == 1;
    }
}
