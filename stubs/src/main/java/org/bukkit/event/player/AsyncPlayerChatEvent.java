// Stand-in for the Paper/Bukkit API: the async player chat event.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class AsyncPlayerChatEvent extends CancellableEvent {

    private final Player player;
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }

    private String format = "<%1$s> %2$s";

    public String getFormat() { return format; }

    /**
     * Stores any string; Bukkit throws when the format is invalid.
     */
    public void setFormat(String format) { this.format = format; }
}
