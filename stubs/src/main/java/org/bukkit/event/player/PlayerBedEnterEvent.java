// Stand-in for the Paper/Bukkit API: the player bed enter event.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class PlayerBedEnterEvent extends CancellableEvent {

    private final Player player;
    private final Block bed;

    public PlayerBedEnterEvent(Player player, Block bed) {
        this.player = player;
        this.bed = bed;
    }

    public Player getPlayer() { return player; }

    public Block getBed() { return bed; }
}
