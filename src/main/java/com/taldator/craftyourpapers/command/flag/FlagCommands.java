/*
 * Handles the /cyp flag subcommands that store, hand out, clear and report a nation's national
 * flag and army banner, both kept as Base64 strings made by FlagItems. handleFlag lowercases the
 * first argument and routes it, and set, give and clear take a boolean that picks the army banner
 * over the national flag. set and clear first pass through ownNation, which needs a player in a
 * nation holding MANAGE_FLAGS, and after changing the stored string they mark the manager dirty
 * and request an async territory save. give and info need only nation membership, and tabComplete
 * offers the seven subcommand names for the first argument.
 */
package com.taldator.craftyourpapers.command.flag;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.command.org.OrgCommands;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.FlagItems;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

/** {@code /cyp flag} — nation flag and army banner heraldry. */
public final class FlagCommands {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager manager;

    public FlagCommands(CraftYourPapersPlugin plugin, TerritoryManager manager) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    /**
     * Returns true on every path: with no arguments it prints the three usage lines, and an
     * unrecognised subcommand gets the unknown-subcommand message.
     */
    public boolean handleFlag(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp flag set|give|clear &8- &7National flag."));
            sender.sendMessage(Messages.color("&6/cyp flag armyset|armygive|armyclear &8- &7Army banner."));
            sender.sendMessage(Messages.color("&6/cyp flag info &8- &7Show heraldry."));
            return true;
        }

        // Locale.ROOT keeps the match independent of the server's default locale, so an input such
        // as "INFO" still lowercases to "info" under locales with special casing rules.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "set" -> set(sender, false);
            case "give" -> give(sender, false);
            case "clear" -> clear(sender, false);
            case "armyset" -> set(sender, true);
            case "armygive" -> give(sender, true);
            case "armyclear" -> clear(sender, true);
            case "info" -> info(sender);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * Returns the sender's nation only if the sender is a player, belongs to a nation and holds
     * MANAGE_FLAGS; otherwise it sends the matching error and returns null, so callers simply
     * return on null. A console sender gets player-only, and a nationless player gets
     * nation-not-in before any permission check.
     */
    private Nation ownNation(CommandSender sender) {
        if (sender instanceof Player player) {
            Nation nation = manager.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                plugin.getMessages().send(sender, "nation-not-in");
                return null;
            }
            if (!nation.hasPermission(player.getUniqueId(), NationPermission.MANAGE_FLAGS)) {
                plugin.getMessages().send(sender, "nation-no-permission");
                return null;
            }
            return nation;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    private void set(CommandSender sender, boolean army) {
        Messages messages = plugin.getMessages();
        Nation nation = ownNation(sender);
        if (nation == null) {
            return;
        }
        // The cast cannot fail here because ownNation returns non-null only for Player senders.
        Player player = (Player) sender;
        ItemStack held = player.getInventory().getItemInMainHand();
        String blob = FlagItems.toBase64(held);
        // A null from FlagItems.toBase64 is reported as flag-not-banner, and the nation's stored
        // strings stay as they were.
        if (blob == null) {
            messages.send(sender, "flag-not-banner");
            return;
        }
        if (army) {
            nation.getFlags().setArmyBanner(blob);
        } else {
            nation.getFlags().setFlagBanner(blob);
        }
        manager.markDirty();
        plugin.saveTerritoryAsync();
        messages.send(sender, army ? "flag-army-set" : "flag-set",
                Messages.Placeholder.of("nation", nation.getName()));
    }

    /**
     * Unlike set and clear, this does not require MANAGE_FLAGS, so any member of the nation can
     * take a copy of the stored banner.
     */
    private void give(CommandSender sender, boolean army) {
        Messages messages = plugin.getMessages();
        if (sender instanceof Player player) {
            Nation nation = manager.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                messages.send(sender, "nation-not-in");
                return;
            }
            String blob = army ? nation.getFlags().getArmyBanner() : nation.getFlags().getFlagBanner();
            ItemStack banner = FlagItems.fromBase64(blob);
            // A null from FlagItems.fromBase64 is reported as no flag stored, and nothing is
            // given.
            if (banner == null) {
                messages.send(sender, army ? "flag-army-none" : "flag-none",
                        Messages.Placeholder.of("nation", nation.getName()));
                return;
            }
            OrgCommands.giveOrDrop(player, banner);
            messages.send(sender, army ? "flag-army-given" : "flag-given",
                    Messages.Placeholder.of("nation", nation.getName()));
            return;
        }
        messages.send(sender, "player-only");
    }

    /**
     * Writing null marks the banner as unset. Clearing a banner that is already unset still saves
     * and still reports success.
     */
    private void clear(CommandSender sender, boolean army) {
        Messages messages = plugin.getMessages();
        Nation nation = ownNation(sender);
        if (nation == null) {
            return;
        }
        if (army) {
            nation.getFlags().setArmyBanner(null);
        } else {
            nation.getFlags().setFlagBanner(null);
        }
        manager.markDirty();
        plugin.saveTerritoryAsync();
        messages.send(sender, army ? "flag-army-cleared" : "flag-cleared",
                Messages.Placeholder.of("nation", nation.getName()));
    }

    private void info(CommandSender sender) {
        Messages messages = plugin.getMessages();
        if (sender instanceof Player player) {
            Nation nation = manager.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                messages.send(sender, "nation-not-in");
                return;
            }
            sender.sendMessage(messages.prefixed("flag-info-header",
                    Messages.Placeholder.of("nation", nation.getName())));
            // The state shown depends only on whether the stored string is null. The blob is not
            // decoded here, so a stored string is shown as set whether or not it would rebuild a
            // banner.
            sender.sendMessage(Messages.color(messages.get("flag-info-flag", Messages.Placeholder.of("state",
                    nation.getFlags().getFlagBanner() == null ? messages.get("flag-unset") : messages.get("flag-set-state")))));
            sender.sendMessage(Messages.color(messages.get("flag-info-army", Messages.Placeholder.of("state",
                    nation.getFlags().getArmyBanner() == null ? messages.get("flag-unset") : messages.get("flag-set-state")))));
            return;
        }
        messages.send(sender, "player-only");
    }

    /**
     * Only the first argument is completed, as a prefix match over the subcommand names; for
     * example "army" yields armyset, armygive and armyclear. Later arguments get an empty list.
     */
    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0],
                    List.of("set", "give", "clear", "armyset", "armygive", "armyclear", "info"), out);
        }
        return out;
    }
}
