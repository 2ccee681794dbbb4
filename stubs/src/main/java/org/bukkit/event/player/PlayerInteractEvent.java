// Stand-in for the Paper/Bukkit API: the player interact event.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends CancellableEvent {

    private final Player player;
    private final Action action;
    private final Block clickedBlock;

    /**
     * Unlike Bukkit's constructor, takes no item, block face or hand, so there is no getItem or
     * getBlockFace.
     */
    public PlayerInteractEvent(Player player, Action action, Block clickedBlock) {
        this.player = player;
        this.action = action;
        this.clickedBlock = clickedBlock;
    }

    public Player getPlayer() { return player; }

    public Action getAction() { return action; }

    public Block getClickedBlock() { return clickedBlock; }

    public boolean hasBlock() { return clickedBlock != null; }
}
