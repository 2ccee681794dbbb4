// Stand-in for the Paper/Bukkit API: the player move event.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class PlayerMoveEvent extends CancellableEvent {

    private final Player player;
    private final Location from;
    /**
     * Final here; Bukkit listeners may replace it with setTo.
     */
    private final Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        this.player = player;
        this.from = from;
        this.to = to;
    }

    public Player getPlayer() { return player; }

    public Location getFrom() { return from; }

    public Location getTo() { return to; }
}
