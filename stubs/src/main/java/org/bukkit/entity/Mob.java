// Stand-in for the Paper/Bukkit API: a mob with a target and a (Paper) pathfinder.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public class Mob extends LivingEntity {

    private LivingEntity target;

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public Pathfinder getPathfinder() { return new Pathfinder(this); }
}
