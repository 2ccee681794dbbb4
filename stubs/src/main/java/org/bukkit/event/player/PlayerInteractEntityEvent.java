// Stand-in for the Paper/Bukkit API: the player interact entity event.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/**
 * Has no hand, so main-hand and off-hand clicks look alike.
 */
public class PlayerInteractEntityEvent extends CancellableEvent {

    private final Player player;
    private final Entity rightClicked;

    public PlayerInteractEntityEvent(Player player, Entity rightClicked) {
        this.player = player;
        this.rightClicked = rightClicked;
    }

    public Player getPlayer() { return player; }

    public Entity getRightClicked() { return rightClicked; }
}
