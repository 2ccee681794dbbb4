// Stand-in for the Paper/Bukkit API: a projectile (arrow, bolt) and who shot it.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {

    private ProjectileSource shooter;

    public ProjectileSource getShooter() { return shooter; }

    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
}
