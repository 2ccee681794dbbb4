// Stand-in for the Paper/Bukkit API: marks hostile mobs.
package org.bukkit.entity;

public interface Enemy {
}
