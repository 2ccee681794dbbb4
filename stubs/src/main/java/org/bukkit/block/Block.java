// Stand-in for the Paper/Bukkit API: one block position of a world; its type is kept by the world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Material getType() { return world.getType(x, y, z); }

    /**
     * Only the stored type changes, whereas Bukkit's setType also applies block physics by
     * default.
     */
    public void setType(Material type) { world.setType(x, y, z, type); }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Chunk getChunk() { return new Chunk(world, x >> 4, z >> 4); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getUID(), x, y, z); }
}
