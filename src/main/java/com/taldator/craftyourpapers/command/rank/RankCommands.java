/*
 * Implements the nation rank subcommands as a router plus one handler per action; handleRank
 * dispatches on the first argument, and every handler except perms first resolves the sender's
 * nation through ownNation. Handlers that change data also pass canManage, then change the
 * nation's rank registry or ask the territory manager to do so. After that they mark the manager
 * dirty where they do so and request an async save. Tab completion draws on the same subcommand
 * names and the NationPermission constants that parsePermission accepts.
 */
package com.taldator.craftyourpapers.command.rank;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * {@code /cyp rank} — the player-facing rank surface. Every branch here opens
 * with an explicit {@link #ownNation} null-check.
 *
 * <ul>
 *   <li>{@code create <name> [level]} — new rank (level 1–99, default 10);</li>
 *   <li>{@code delete <name>} — remove a rank (members fall back to member);</li>
 *   <li>{@code list} — ranks by power, with member counts and crown;</li>
 *   <li>{@code info <name>} — one rank's level + permissions;</li>
 *   <li>{@code allow|deny <rank> <perm>} — edit a rank's permissions;</li>
 *   <li>{@code set <player> <rank>} — assign a member;</li>
 *   <li>{@code perms} — every grantable {@link NationPermission} name.</li>
 * </ul>
 */
public final class RankCommands {

    /**
     * Subcommand names offered for the first tab-completion argument; they match the cases in
     * handleRank.
     */
    private static final List<String> SUBS = List.of(
            "create", "delete", "list", "info", "allow", "deny", "set", "perms");

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager manager;

    /**
     * Creates the executor.
     *
     * @param plugin  the owning plugin
     * @param manager the territory manager
     */
    public RankCommands(final CraftYourPapersPlugin plugin, final TerritoryManager manager) {
        // Both dependencies are required up front, so the handlers never null-check plugin or
        // manager.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    /**
     * Routes the {@code rank} subcommands.
     *
     * @param sender the issuer
     * @param args   args after {@code rank}
     * @return {@code true} always (unknown subcommands get a message)
     */
    public boolean handleRank(final CommandSender sender, final String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Locale.ROOT keeps the match stable under locales with special case rules, so "CREATE"
        // still routes to create.
        final String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> create(sender, args);
            case "delete" -> delete(sender, args);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "allow" -> toggle(sender, args, true);
            case "deny" -> toggle(sender, args, false);
            case "set" -> set(sender, args);
            case "perms" -> perms(sender);
            // Unknown names get a message but still return true, so the platform never prints its
            // own usage text.
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    private void sendHelp(final CommandSender sender) {
        sender.sendMessage(Messages.color("&6/cyp rank create <name> [level] &8- &7New rank (level 1-99)."));
        sender.sendMessage(Messages.color("&6/cyp rank delete <name> &8- &7Delete (members fall back)."));
        sender.sendMessage(Messages.color("&6/cyp rank list &8- &7Ranks by power."));
        sender.sendMessage(Messages.color("&6/cyp rank info <name> &8- &7Permissions of a rank."));
        sender.sendMessage(Messages.color("&6/cyp rank allow|deny <rank> <perm> &8- &7Edit permissions."));
        sender.sendMessage(Messages.color("&6/cyp rank set <player> <rank> &8- &7Assign."));
        sender.sendMessage(Messages.color("&6/cyp rank perms &8- &7All permission names."));
    }

    /** The sender's own nation, or {@code null} (the message already sent). */
    private Nation ownNation(final CommandSender sender) {
        // Consoles and other non-player senders have no nation and get the player-only message
        // instead.
        if (sender instanceof Player player) {
            final Nation nation = manager.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                plugin.getMessages().send(sender, "nation-not-in");
                return null;
            }
            return nation;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    /** Holds {@code MANAGE_RANKS}, or fails with the message. */
    private boolean canManage(final CommandSender sender, final Nation nation) {
        if (sender instanceof Player player) {
            // The check is made per player UUID against the nation, so the same player may pass in
            // one nation's context and fail in another.
            if (nation.hasPermission(player.getUniqueId(), NationPermission.MANAGE_RANKS)) {
                return true;
            }
            plugin.getMessages().send(sender, "rank-no-permission");
            return false;
        }
        plugin.getMessages().send(sender, "player-only");
        return false;
    }

    private void create(final CommandSender sender, final String[] args) {
        final Messages messages = plugin.getMessages();
        final Nation nation = ownNation(sender);
        // Because of short-circuiting, canManage runs only when a nation exists and a name was
        // given, so a sender lacking permission who omits the name sees usage rather than the
        // permission message.
        if (nation == null || args.length < 2 || !canManage(sender, nation)) {
            if (nation != null && args.length < 2) {
                sender.sendMessage(Messages.color("&cUsage: /cyp rank create <name> [level]"));
            }
            return;
        }
        if (!TerritoryManager.isValidName(args[1])) {
            messages.send(sender, "nation-invalid-name");
            return;
        }
        // Default level when the optional third argument is absent.
        int level = 10;
        if (args.length >= 3) {
            try {
                level = Integer.parseInt(args[2]);
            } catch (final NumberFormatException ex) {
                messages.send(sender, "rank-bad-level");
                return;
            }
        }
        // Both parse failures and out-of-range values share one message: "abc", "0" and "100" are
        // all rejected, and "1" and "99" are accepted.
        if (level < 1 || level > 99) {
            messages.send(sender, "rank-bad-level");
            return;
        }
        final Rank rank =
                nation.getRanks().createRank(args[1], level);
        // A null from createRank is reported as a name clash, using the name as typed.
        if (rank == null) {
            messages.send(sender, "rank-name-taken",
                    Messages.Placeholder.of("name", args[1]));
            return;
        }
        // Persistence follows only a successful create; marking dirty and then saving
        // asynchronously records the change in memory before the write is requested.
        manager.markDirty();
        plugin.saveTerritoryAsync();
        messages.send(sender, "rank-created",
                Messages.Placeholder.of("name", rank.getName()),
                Messages.Placeholder.of("level", String.valueOf(rank.getLevel())));
    }

    private void delete(final CommandSender sender, final String[] args) {
        final Messages messages = plugin.getMessages();
        final Nation nation = ownNation(sender);
        // Same guard shape as create: the usage line appears only for a sender with a nation who
        // gave no rank name.
        if (nation == null || args.length < 2 || !canManage(sender, nation)) {
            if (nation != null && args.length < 2) {
                sender.sendMessage(Messages.color("&cUsage: /cyp rank delete <name>"));
            }
            return;
        }
        final Rank rank =
                nation.getRanks().getRankByName(args[1]);
        if (rank == null) {
            messages.send(sender, "rank-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // The string "member" is passed as the fallback rank for holders of the deleted rank; a
        // false result means nothing was changed and nothing is saved.
        if (nation.getRanks().deleteRank(rank.getId(), "member")) {
            manager.markDirty();
            plugin.saveTerritoryAsync();
            messages.send(sender, "rank-deleted",
                    Messages.Placeholder.of("name", rank.getName()));
        } else {
            messages.send(sender, "rank-cannot-delete");
        }
    }

    private void list(final CommandSender sender) {
        final Messages messages = plugin.getMessages();
        // Listing needs only nation membership, not MANAGE_RANKS.
        final Nation nation = ownNation(sender);
        if (nation == null) {
            return;
        }
        sender.sendMessage(messages.prefixed("rank-list-header",
                Messages.Placeholder.of("nation", nation.getName())));
        sender.sendMessage(Messages.color(messages.get("rank-list-crown")));
        for (final Rank rank : nation.getRanks().getRanks()) {
            // Holders are counted by scanning every member-to-rank-id entry once per rank, so the
            // cost grows with ranks times members; a rank nobody holds shows 0.
            final long holders = nation.getRanks().getMembers().values().stream()
                    .filter(id -> id.equals(rank.getId())).count();
            sender.sendMessage(Messages.color(messages.get("rank-list-line",
                    Messages.Placeholder.of("name", rank.getName()),
                    Messages.Placeholder.of("level", String.valueOf(rank.getLevel())),
                    Messages.Placeholder.of("holders", String.valueOf(holders)))));
        }
    }

    private void info(final CommandSender sender, final String[] args) {
        final Messages messages = plugin.getMessages();
        final Nation nation = ownNation(sender);
        // Viewing a rank needs no MANAGE_RANKS permission, so there is no canManage call here.
        if (nation == null || args.length < 2) {
            if (nation != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp rank info <name>"));
            }
            return;
        }
        final Rank rank =
                nation.getRanks().getRankByName(args[1]);
        if (rank == null) {
            messages.send(sender, "rank-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        sender.sendMessage(messages.prefixed("rank-info-header",
                Messages.Placeholder.of("name", rank.getName())));
        sender.sendMessage(Messages.color(messages.get("rank-info-level",
                Messages.Placeholder.of("level", String.valueOf(rank.getLevel())))));
        sender.sendMessage(Messages.color(messages.get("rank-info-perms",
                Messages.Placeholder.of("list", rank.getPermissions().isEmpty()
                        ? messages.get("none") : String.join(", ", rank.getPermissions())))));
    }

    /** Shared {@code allow|deny} logic — {@code grant} picks the direction. */
    private void toggle(final CommandSender sender, final String[] args, final boolean grant) {
        final Messages messages = plugin.getMessages();
        final Nation nation = ownNation(sender);
        if (nation == null || args.length < 3 || !canManage(sender, nation)) {
            if (nation != null && args.length < 3) {
                sender.sendMessage(Messages.color(
                        "&cUsage: /cyp rank " + args[0] + " <rank> <perm>"));
            }
            return;
        }
        final Rank rank =
                nation.getRanks().getRankByName(args[1]);
        if (rank == null) {
            messages.send(sender, "rank-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // The rank is resolved before the permission, so when both are wrong only rank-not-found
        // is reported.
        final NationPermission permission = parsePermission(args[2]);
        if (permission == null) {
            messages.send(sender, "rank-unknown-perm",
                    Messages.Placeholder.of("perm", args[2]));
            return;
        }
        if (grant) {
            // Permissions are stored by enum constant name, which is what info later joins for
            // display.
            rank.grant(permission.name());
        } else {
            rank.revoke(permission.name());
        }
        manager.markDirty();
        plugin.saveTerritoryAsync();
        messages.send(sender, grant ? "rank-allowed" : "rank-denied",
                Messages.Placeholder.of("perm", permission.name()),
                Messages.Placeholder.of("name", rank.getName()));
    }

    private void set(final CommandSender sender, final String[] args) {
        final Messages messages = plugin.getMessages();
        final Nation nation = ownNation(sender);
        // Requires both a player and a rank name; fewer than three arguments shows usage to anyone
        // with a nation.
        if (nation == null || args.length < 3 || !canManage(sender, nation)) {
            if (nation != null && args.length < 3) {
                sender.sendMessage(Messages.color("&cUsage: /cyp rank set <player> <rank>"));
            }
            return;
        }
        // The target is looked up by name, so players who are offline or unknown still yield an
        // OfflinePlayer whose UUID is then checked for membership.
        final OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // Non-members and the nation's leader are both refused with the same message key, which
        // also names the target as typed.
        if (!nation.isMember(target.getUniqueId()) || nation.isLeader(target.getUniqueId())) {
            messages.send(sender, "nation-kick-no-member", Messages.Placeholder.of("target", args[1]));
            return;
        }
        final Rank rank =
                nation.getRanks().getRankByName(args[2]);
        if (rank == null) {
            messages.send(sender, "rank-not-found", Messages.Placeholder.of("name", args[2]));
            return;
        }
        // Assignment goes through the manager rather than the rank registry, and a false result
        // ends the command with no message.
        if (manager.assignRank(nation.getId(), target.getUniqueId(), rank.getId())) {
            plugin.saveTerritoryAsync();
            // The identity component is optional; when present, the nation's displayed identity is
            // refreshed after the new rank is stored.
            if (plugin.getIdentity() != null) {
                plugin.getIdentity().refreshNation(nation.getId());
            }
            messages.send(sender, "rank-assigned",
                    Messages.Placeholder.of("target", nameOf(target)),
                    Messages.Placeholder.of("name", rank.getName()));
        }
    }

    /**
     * Skips ownNation, so any sender, including the console, can read the permission names.
     */
    private void perms(final CommandSender sender) {
        final List<String> names = new ArrayList<>();
        for (final NationPermission permission : NationPermission.values()) {
            names.add(permission.name());
        }
        sender.sendMessage(Messages.color(plugin.getMessages().get("rank-perms-list",
                Messages.Placeholder.of("list", String.join(", ", names)))));
    }

    /**
     * Case-insensitive, trimmed parse of a grantable permission name.
     *
     * @param raw the user-typed name; may be null
     * @return the permission, or {@code null} when unknown
     */
    public static NationPermission parsePermission(final String raw) {
        // Null input returns null instead of failing, matching the unknown-name result.
        if (raw == null) {
            return null;
        }
        try {
            // Trimming and upper-casing let " manage_ranks " resolve to MANAGE_RANKS; valueOf
            // throws IllegalArgumentException for any other text, which is turned into null.
            return NationPermission.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            return null;
        }
    }

    /** Tab completion for {@code /cyp rank}. */
    public List<String> tabComplete(final String[] args) {
        final List<String> out = new ArrayList<>();
        // Completes only the subcommand name and the permission argument of allow and deny; every
        // other position gets an empty list.
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], SUBS, out);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("allow")
                || args[0].equalsIgnoreCase("deny"))) {
            final List<String> names = new ArrayList<>();
            for (final NationPermission permission : NationPermission.values()) {
                names.add(permission.name());
            }
            // copyPartialMatches adds the names that start with the typed prefix, ignoring case,
            // into out and returns that list.
            return StringUtil.copyPartialMatches(args[2], names, out);
        }
        return out;
    }

    private static String nameOf(final OfflinePlayer player) {
        final String name = player.getName();
        // When the platform has no stored name, the first 8 characters of the UUID string stand
        // in, for example "1a2b3c4d".
        return name == null ? player.getUniqueId().toString().substring(0, 8) : name;
    }
}
