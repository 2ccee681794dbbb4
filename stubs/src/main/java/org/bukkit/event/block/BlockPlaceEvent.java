// Stand-in for the Paper/Bukkit API: the block place event.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/**
 * Lacks Bukkit's against-block, item in hand and canBuild.
 */
public class BlockPlaceEvent extends CancellableEvent {

    private final Block block;
    private final Player player;

    public BlockPlaceEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() { return block; }

    public Player getPlayer() { return player; }
}
