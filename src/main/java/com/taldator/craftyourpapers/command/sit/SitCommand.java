/*
 * Handles the sit command by checking that the sender is a player with the cyp.player permission,
 * then asking the seat service to toggle that player's seat. The reply depends on both the toggle
 * result and the seated state read afterwards.
 */
package com.taldator.craftyourpapers.command.sit;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.sit.SitService;

import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /sit} — toggles the sender's seat through the {@link SitService}.
 * Gated by the {@code cyp.player} permission.
 */
public final class SitCommand implements CommandExecutor {

    private final CraftYourPapersPlugin plugin;
    private final SitService seats;

    /**
     * Creates the executor.
     *
     * @param plugin the owning plugin
     * @param seats  the seat engine
     */
    public SitCommand(final CraftYourPapersPlugin plugin, final SitService seats) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.seats = Objects.requireNonNull(seats, "seats");
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command,
                             final String label, final String[] args) {
        // A non-player sender is rejected before the permission check, and true is returned so no
        // usage text appears.
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "player-only");
            return true;
        }
        if (!sender.hasPermission("cyp.player")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }
        // A true from toggle gets the sat message; after a false, the player's seat state is read
        // again, and only a player who is still not seated gets sit-denied, while a seated one
        // gets no message.
        if (seats.toggle(player)) {
            plugin.getMessages().send(sender, "sit-sat");
        } else if (!seats.isSeated(player.getUniqueId())) {
            plugin.getMessages().send(sender, "sit-denied");
        }
        return true;
    }
}
