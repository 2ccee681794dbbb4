// Stand-in for the Paper/Bukkit API: a pillager, the body of a guard.
package org.bukkit.entity;

public class Pillager extends Mob implements Enemy {
}
