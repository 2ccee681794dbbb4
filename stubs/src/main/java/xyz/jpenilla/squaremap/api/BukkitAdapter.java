// Stand-in for the squaremap API: converts server worlds to squaremap identifiers.
package xyz.jpenilla.squaremap.api;

import org.bukkit.World;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static WorldIdentifier worldIdentifier(World world) {
        return new WorldIdentifier("minecraft", world.getName());
    }
}
