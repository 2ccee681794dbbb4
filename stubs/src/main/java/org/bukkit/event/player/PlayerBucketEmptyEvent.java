// Stand-in for the Paper/Bukkit API: the player bucket empty event.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/**
 * Lacks Bukkit's bucket type, clicked block, face and item.
 */
public class PlayerBucketEmptyEvent extends CancellableEvent {

    private final Player player;
    private final Block block;

    public PlayerBucketEmptyEvent(Player player, Block block) {
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() { return player; }

    public Block getBlock() { return block; }
}
