/*
 * Lets a player who belongs to a nation view or set their title mode: crown, rank or none.
 * handleTitle first turns away non-players and players outside a nation. With no argument it
 * reports the current mode and the usage line. Otherwise it maps the word to a TitleMode, stores
 * it in IdentityService, refreshes the player's display and saves the identity data. tabComplete
 * offers the three mode words for the first argument.
 */
package com.taldator.craftyourpapers.command.title;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.identity.IdentityService;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * {@code /cyp title} — a player chooses their title mode (see
 * {@link IdentityService.TitleMode}); their display is then refreshed so the
 * change is visible immediately.
 */
public final class TitleCommands {

    private final CraftYourPapersPlugin plugin;
    private final IdentityService identity;

    /**
     * Both dependencies are null-checked, so a null throws NullPointerException naming the
     * parameter.
     */
    public TitleCommands(CraftYourPapersPlugin plugin, IdentityService identity) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.identity = Objects.requireNonNull(identity, "identity");
    }

    /** {@code /cyp title} and {@code /cyp title <crown|rank|none>}. */
    public boolean handleTitle(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        // Titles are only available to players who belong to a nation.
        Nation nation = plugin.getTerritoryManager() == null
            ? null : plugin.getTerritoryManager().getPlayerNation(player.getUniqueId());
        // A missing territory manager is treated the same as having no nation, so in that case
        // every player is refused.
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return true;
        }
        if (args.length == 0) {
            // The reply shows the enum constant's name, such as CROWN, rather than the lowercase
            // word a player types.
            messages.send(sender, "title-current",
                Messages.Placeholder.of("mode", identity.getMode(player.getUniqueId()).name()));
            sender.sendMessage(Messages.color("&7/cyp title <crown|rank|none>"));
            return true;
        }

        // Locale.ROOT lowercasing maps "Crown" or "CROWN" to CROWN; any other word yields null,
        // which leads to the usage line below.
        IdentityService.TitleMode mode = switch (args[0].toLowerCase(Locale.ROOT)) {
            case "crown" -> IdentityService.TitleMode.CROWN;
            case "rank" -> IdentityService.TitleMode.RANK;
            case "none" -> IdentityService.TitleMode.NONE;
            default -> null;
        };
        if (mode == null) {
            sender.sendMessage(Messages.color("&cUsage: /cyp title <crown|rank|none>"));
            return true;
        }
        // The mode is stored before the display refresh and before the save, so both of those
        // steps see the new choice.
        identity.setMode(player.getUniqueId(), mode);
        identity.refresh(player);
        plugin.saveIdentityAsync();
        messages.send(sender, "title-set", Messages.Placeholder.of("mode", mode.name()));
        return true;
    }

    /** Tab completion for the {@code /cyp title} modes. */
    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        // Only the first argument is completed, case-insensitively by prefix, so "r" gives rank;
        // later arguments get an empty list.
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], List.of("crown", "rank", "none"), out);
        }
        return out;
    }
}
