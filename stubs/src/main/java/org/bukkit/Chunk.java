// Stand-in for the Paper/Bukkit API: a 16x16 column of a world (chunk = floor(block / 16)).
package org.bukkit;

public final class Chunk {

    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getZ() { return z; }
}
