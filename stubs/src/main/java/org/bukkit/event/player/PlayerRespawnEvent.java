// Stand-in for the Paper/Bukkit API: the player respawn event.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerRespawnEvent extends Event {

    private final Player player;
    private final boolean bedSpawn;
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn) {
        this.player = player;
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
    }

    public Player getPlayer() { return player; }

    public boolean isBedSpawn() { return bedSpawn; }

    public Location getRespawnLocation() { return respawnLocation; }

    /**
     * Accepts null here, while Bukkit rejects a null location or one with no world.
     */
    public void setRespawnLocation(Location location) { this.respawnLocation = location; }
}
