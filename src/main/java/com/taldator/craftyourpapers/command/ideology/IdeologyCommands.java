/*
 * Serves the ideology subcommands. info shows the sender's nation's ideology and its description,
 * list shows every Ideology constant with its description, and set changes the nation's ideology.
 * set walks a fixed chain of checks (player, nation, leader or cyp.admin, known name, a different
 * ideology, not fallen, cooldown, funds). It then needs the same set command twice within
 * CONFIRM_MILLIS: the first call only records a PendingChange in confirms, keyed by player UUID.
 * Only the confirming call charges the treasury, stamps the change time, queues saves and
 * broadcasts to the nation. Descriptions come from keys built by ideologyDescKey, and
 * formatDuration renders the remaining cooldown.
 */
package com.taldator.craftyourpapers.command.ideology;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.politics.Ideology;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * {@code /cyp ideology} — viewing, listing and changing a nation's ideology.
 */
public final class IdeologyCommands {

    /** The pending change a player has asked about but not yet confirmed. */
    private record PendingChange(Ideology target, long askedAt) {}

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;

    /** Player → the ideology change they have asked about but not yet confirmed. */
    private final Map<UUID, PendingChange> confirms = new ConcurrentHashMap<>();
    /** How long a change stays confirmable. */
    private static final long CONFIRM_MILLIS = 30_000L;

    public IdeologyCommands(CraftYourPapersPlugin plugin, TerritoryManager territory) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
    }

    /** /cyp ideology info|list|set. */
    public boolean handleIdeology(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp ideology info &8- &7doctrine and effects."));
            sender.sendMessage(Messages.color("&6/cyp ideology list &8- &7all doctrines."));
            sender.sendMessage(Messages.color("&6/cyp ideology set <name> &8- &7convert (costs gold)."));
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> info(sender);
            case "list" -> list(sender);
            case "set" -> set(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * Unlike set, this needs no leader or permission check: any member may view their nation. It
     * returns null after messaging the sender.
     */
    private Nation ownNation(CommandSender sender) {
        if (sender instanceof Player player) {
            Nation nation = territory.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                plugin.getMessages().send(sender, "nation-not-in");
                return null;
            }
            return nation;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    private void info(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Nation nation = ownNation(sender);
        if (nation == null) return;
        Ideology ideology = nation.getIdeology();
        sender.sendMessage(messages.prefixed("ideology-info-header",
                Messages.Placeholder.of("nation", nation.getName())));
        sender.sendMessage(Messages.color(messages.get("ideology-info-current",
                Messages.Placeholder.of("ideology", ideology.name()))));
        sender.sendMessage(Messages.color(messages.get(ideologyDescKey(ideology))));
    }

    /**
     * list never looks up a nation, so a console sender can use it too. Each description is
     * fetched raw, inserted as the desc placeholder, and the whole line is colored once.
     */
    private void list(CommandSender sender) {
        Messages messages = plugin.getMessages();
        sender.sendMessage(Messages.color(messages.get("ideology-list-header")));
        for (Ideology ideology : Ideology.values()) {
            sender.sendMessage(Messages.color(messages.get("ideology-list-line",
                    Messages.Placeholder.of("ideology", ideology.name()),
                    Messages.Placeholder.of("desc", messages.get(ideologyDescKey(ideology))))));
        }
    }

    /** The messages.yml description key for an ideology. */
    static String ideologyDescKey(Ideology ideology) {
        // For example, NONE yields "ideology-desc-none". Locale.ROOT keeps the key the same on
        // every server locale.
        return "ideology-desc-" + ideology.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Changing what a nation <em>is</em> is guarded several ways: leader (or admin)
     * only, not while the nation is fallen, a cooldown between changes, a
     * <strong>gold cost</strong>, and a <strong>30-second confirmation</strong> of
     * the same target.
     */
    private void set(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        // Each failed check sends one message and stops. The order decides which message appears
        // first, for example a non-leader is told so before any usage text.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) { messages.send(sender, "nation-not-in"); return; }
        if (!nation.isLeader(player.getUniqueId()) && !player.hasPermission("cyp.admin")) {
            messages.send(sender, "nation-not-leader");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp ideology set <name>"));
            return;
        }
        Ideology target = Ideology.parse(args[1]);
        // A NONE result is accepted only when the argument was literally "none" in any case. Any
        // other text that parses to NONE is rejected as unknown.
        if (target == Ideology.NONE && !args[1].equalsIgnoreCase("none")) {
            messages.send(sender, "ideology-unknown", Messages.Placeholder.of("name", args[1]));
            return;
        }
        if (target == nation.getIdeology()) {
            messages.send(sender, "ideology-same");
            return;
        }
        // Nothing may change while the nation is fallen, and a fresh change must wait
        // out the configured cooldown.
        if (nation.isFallen()) {
            messages.send(sender, "ideology-fallen");
            return;
        }
        // cooldownLeft is the milliseconds still to wait; any positive value blocks the change and
        // is shown through formatDuration.
        long cost = plugin.getPluginConfig().getIdeologyChangeCost();
        long cooldownLeft = plugin.getIdeologyCooldown(nation.getId(), System.currentTimeMillis());
        if (cooldownLeft > 0L) {
            messages.send(sender, "ideology-cooldown",
                    Messages.Placeholder.of("time", formatDuration(cooldownLeft)));
            return;
        }
        EconomyManager economy = plugin.getEconomyManager();
        // Affordability is checked up front; the charge itself happens on the confirmed command.
        if (cost > 0L && economy != null && economy.balanceOf(nation.getId()) < cost) {
            messages.send(sender, "ideology-no-funds", Messages.Placeholder.of("cost", String.valueOf(cost)));
            return;
        }

        long now = System.currentTimeMillis();
        PendingChange pending = confirms.get(player.getUniqueId());
        // Example: a first set at t = 0 stores its target. A second set with the same target at t
        // = 29,000 confirms. One at t = 31,000, or one naming another ideology, replaces the
        // pending entry and asks again.
        boolean confirmed = pending != null && pending.target() == target
                && now - pending.askedAt() <= CONFIRM_MILLIS;
        if (!confirmed) {
            confirms.put(player.getUniqueId(), new PendingChange(target, now));
            messages.send(sender, "ideology-confirm");
            return;
        }

        // The entry is removed before charging, so a failed charge also discards the confirmation,
        // and the next attempt must be asked and confirmed anew.
        confirms.remove(player.getUniqueId());
        if (cost > 0L && economy != null && !economy.charge(nation.getId(), cost)) {
            // The treasury fell between the first command and the second.
            messages.send(sender, "ideology-no-funds", Messages.Placeholder.of("cost", String.valueOf(cost)));
            return;
        }
        nation.setIdeology(target);
        // The change is stamped against the nation id using the same now that was used for the
        // confirmation window.
        plugin.stampIdeologyChange(nation.getId(), now);
        territory.markDirty();
        plugin.saveTerritoryAsync();
        if (economy != null) {
            plugin.saveEconomyAsync();  // persist the charge
        }
        plugin.broadcastNation(nation.getId(), "ideology-changed",
                Messages.Placeholder.of("ideology", target.name()));
    }

    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) return StringUtil.copyPartialMatches(args[0], List.of("info", "list", "set"), out);
        // After set, the second argument completes against every enum constant name, matched by
        // prefix.
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            List<String> names = new ArrayList<>();
            for (Ideology ideology : Ideology.values()) names.add(ideology.name());
            return StringUtil.copyPartialMatches(args[1], names, out);
        }
        return out;
    }

    /** "2d 4h" / "5h 12m" / "37m" — for the cooldown reply. */
    static String formatDuration(long millis) {
        // Any positive value under one minute, such as 45,000 ms, also prints "0m" because minutes
        // are truncated.
        if (millis <= 0L) return "0m";
        // Example: 100,000,000 ms gives 1666 minutes, which is 27 hours and 46 minutes, then 1 day
        // and 3 hours, printed as "1d 3h". 5,400,000 ms gives 90 minutes, printed as "1h 30m".
        long minutes = millis / 60_000L;
        long hours = minutes / 60L;
        minutes = minutes % 60L;
        long days = hours / 24L;
        hours = hours % 24L;
        // Once a day is reached, the minutes are dropped from the output.
        if (days > 0L) return days + "d " + hours + "h";
        if (hours > 0L) return hours + "h " + minutes + "m";
        return minutes + "m";
    }
}
