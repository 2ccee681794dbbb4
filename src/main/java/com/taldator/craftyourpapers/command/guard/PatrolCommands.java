/*
 * Runs the patrol subcommands for the sender's nation. handlePatrol dispatches on the first
 * argument to one handler per action. Every handler resolves the nation through commandedNation
 * before touching patrols, which requires a player who belongs to a nation and holds its COMMAND
 * permission. Patrols are looked up in MilitaryManager by nation id plus name. Handlers that
 * change a patrol queue an asynchronous military save afterwards, and add and undo also mark the
 * manager dirty. A loop grows by one point per add call, taken from the player's current block,
 * and shrinks through undoPoint.
 */
package com.taldator.craftyourpapers.command.guard;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.PatrolPath;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * {@code /cyp patrol} — recorded patrol loops. A patrol is made by walking the route:
 * {@code add} records the player's block position each time, so a loop is built by
 * treading it.
 */
public final class PatrolCommands {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final MilitaryManager military;

    public PatrolCommands(CraftYourPapersPlugin plugin, TerritoryManager territory,
                          MilitaryManager military) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.military = Objects.requireNonNull(military, "military");
    }

    /** /cyp patrol create|add|undo|info|list|delete. */
    public boolean handlePatrol(CommandSender sender, String[] args) {
        // With no subcommand only the help lines are sent. The method returns true on every path,
        // including an unknown subcommand, which gets the unknown-subcommand message instead.
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp patrol create <name> &8- &7New loop."));
            sender.sendMessage(Messages.color("&6/cyp patrol add <name> &8- &7Record your feet."));
            sender.sendMessage(Messages.color("&6/cyp patrol undo <name> &8- &7Drop last point."));
            sender.sendMessage(Messages.color("&6/cyp patrol info <name> &8- &7/cyp patrol list"));
            sender.sendMessage(Messages.color("&6/cyp patrol delete <name>"));
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(sender, args);
            case "add" -> add(sender, args);
            case "undo" -> undo(sender, args);
            case "info" -> info(sender, args);
            case "list" -> list(sender);
            case "delete" -> delete(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * Returns null only after it has already messaged the sender, so callers simply return on
     * null. The checks run in order: a console sender gets player-only, a player without a nation
     * gets nation-not-in, and a member lacking COMMAND gets nation-no-permission.
     */
    private Nation commandedNation(CommandSender sender) {
        if (sender instanceof Player player) {
            Nation nation = territory.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                plugin.getMessages().send(sender, "nation-not-in");
                return null;
            }
            if (!nation.hasPermission(player.getUniqueId(), NationPermission.COMMAND)) {
                plugin.getMessages().send(sender, "nation-no-permission");
                return null;
            }
            return nation;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    private void create(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        // The nation check comes before the argument check, so a sender without rights sees the
        // permission error even when the name is missing.
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp patrol create <name>"));
            return;
        }
        // A null result is reported as a bad name quoting the raw argument. On success the reply
        // uses the name stored on the returned path.
        PatrolPath path = military.createPatrol(nation.getId(), args[1]);
        if (path == null) {
            messages.send(sender, "patrol-bad-name", Messages.Placeholder.of("name", args[1]));
            return;
        }
        plugin.saveMilitaryAsync();
        messages.send(sender, "patrol-created", Messages.Placeholder.of("name", path.getName()));
    }

    private void add(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        // The player test runs before commandedNation so that the pattern variable player is in
        // scope for reading the location later. commandedNation repeats the same check.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp patrol add <name>"));
            return;
        }
        PatrolPath path = military.getPatrolOfNation(nation.getId(), args[1]);
        if (path == null) {
            messages.send(sender, "patrol-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // Block coordinates are floored, so x = 10.7 records 10 and x = -0.3 records -1. The world
        // is stored by its UID, so equal coordinates in different worlds remain distinct points.
        Location feet = player.getLocation();
        path.addPoint(new PatrolPath.Point(feet.getWorld().getUID(),
                feet.getBlockX(), feet.getBlockY(), feet.getBlockZ()));
        // The path is changed in place, so the manager is flagged dirty and a save is queued. The
        // reported count is the size after the new point, for example 4 after adding to a
        // three-point loop.
        military.markDirty();
        plugin.saveMilitaryAsync();
        messages.send(sender, "patrol-point", Messages.Placeholder.of("name", path.getName()),
                Messages.Placeholder.of("count", String.valueOf(path.getPoints().size())));
    }

    private void undo(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp patrol undo <name>"));
            return;
        }
        PatrolPath path = military.getPatrolOfNation(nation.getId(), args[1]);
        if (path == null) {
            messages.send(sender, "patrol-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // A false result from undoPoint ends here with patrol-empty, and no save is queued because
        // nothing changed.
        if (!path.undoPoint()) {
            messages.send(sender, "patrol-empty", Messages.Placeholder.of("name", path.getName()));
            return;
        }
        military.markDirty();
        plugin.saveMilitaryAsync();
        messages.send(sender, "patrol-undone", Messages.Placeholder.of("name", path.getName()),
                Messages.Placeholder.of("count", String.valueOf(path.getPoints().size())));
    }

    private void info(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp patrol info <name>"));
            return;
        }
        PatrolPath path = military.getPatrolOfNation(nation.getId(), args[1]);
        if (path == null) {
            messages.send(sender, "patrol-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // Only the header carries the message prefix. The points line is colored but unprefixed.
        sender.sendMessage(messages.prefixed("patrol-info-header",
                Messages.Placeholder.of("name", path.getName())));
        sender.sendMessage(Messages.color(messages.get("patrol-info-points",
                Messages.Placeholder.of("count", String.valueOf(path.getPoints().size())))));
    }

    private void list(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        // list takes no name argument. An empty result sends a single message with no header.
        List<PatrolPath> paths = military.patrolsOf(nation.getId());
        if (paths.isEmpty()) {
            messages.send(sender, "patrol-list-empty");
            return;
        }
        sender.sendMessage(Messages.color(messages.get("patrol-list-header")));
        for (PatrolPath path : paths) {
            sender.sendMessage(Messages.color(messages.get("patrol-list-line",
                    Messages.Placeholder.of("name", path.getName()),
                    Messages.Placeholder.of("count", String.valueOf(path.getPoints().size())))));
        }
    }

    private void delete(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp patrol delete <name>"));
            return;
        }
        PatrolPath path = military.getPatrolOfNation(nation.getId(), args[1]);
        // The name is resolved within the sender's nation first, and deletion then goes by the
        // patrol's id. A failed lookup and a false result from deletePatrol both produce
        // patrol-not-found.
        if (path == null || !military.deletePatrol(path.getId())) {
            messages.send(sender, "patrol-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        plugin.saveMilitaryAsync();
        // The reply echoes the name exactly as typed rather than the stored name.
        messages.send(sender, "patrol-deleted", Messages.Placeholder.of("name", args[1]));
    }

    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        // Only the first argument is completed. Patrol names are never suggested, so later
        // arguments get an empty list.
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0],
                    List.of("create", "add", "undo", "info", "list", "delete"), out);
        }
        return out;
    }
}
