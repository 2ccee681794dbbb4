// Stand-in for the Paper API: a mob's pathfinder; with no terrain to walk, it moves the mob directly.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.Mob;

public final class Pathfinder {

    private final Mob mob;

    public Pathfinder(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Location location) {
        return mob.teleport(location);
    }
}
