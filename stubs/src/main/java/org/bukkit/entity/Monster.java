// Stand-in for the Paper/Bukkit API: any other hostile mob (zombie, skeleton, ...) the console spawns.
package org.bukkit.entity;

public class Monster extends Mob implements Enemy {

    private final String type;

    public Monster() {
        this("ZOMBIE");
    }

    public Monster(String type) {
        this.type = type;
    }

    @Override
    public String getTypeName() { return type; }
}
