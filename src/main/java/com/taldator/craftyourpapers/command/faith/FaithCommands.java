/*
 * Handles the /cyp faith subcommands, which let a nation found, adopt or leave a faith, raise
 * temples on chunks and look up faiths. handleFaith lowercases the first argument and dispatches
 * to one handler per subcommand. found, adopt and leave pass through requireLeader and then change
 * the nation's faith id and devotion, followed by faith and territory saves. temple charges the
 * nation through EconomyManager before FaithManager decides whether the temple can be raised, and
 * refunds on any result but OK. info, temples, list and tab completion only read from FaithManager
 * and TerritoryManager.
 */
package com.taldator.craftyourpapers.command.faith;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.faith.FaithManager;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * The /cyp faith … commands (found/adopt/leave/temple/temples/info/list).
 */
public final class FaithCommands {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final FaithManager faith;

    /**
     * All three collaborators are required; a null argument fails here with a NullPointerException
     * naming the parameter.
     */
    public FaithCommands(CraftYourPapersPlugin plugin, TerritoryManager territory, FaithManager faith) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.faith = Objects.requireNonNull(faith, "faith");
    }

    /**
     * Returns true on every path, including the help listing for no arguments and the
     * unknown-subcommand message.
     */
    public boolean handleFaith(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp faith found <name> &8- &7reveal a faith."));
            sender.sendMessage(Messages.color("&6/cyp faith adopt <name> &8- &7take as official."));
            sender.sendMessage(Messages.color("&6/cyp faith leave &8- &7abandon the faith."));
            sender.sendMessage(Messages.color("&6/cyp faith temple &8- &7raise a temple here."));
            sender.sendMessage(Messages.color("&6/cyp faith temples &8- &7list temples."));
            sender.sendMessage(Messages.color("&6/cyp faith info [name] &8- &7/cyp faith list"));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "found" -> found(sender, args);
            case "adopt" -> adopt(sender, args);
            case "leave" -> leave(sender);
            case "temple" -> temple(sender);
            case "temples" -> temples(sender);
            case "info" -> info(sender, args);
            case "list" -> list(sender);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * Returns the player only when the sender is a player in a nation who either leads it or holds
     * cyp.admin, so an admin must still belong to a nation. Each failure sends its own message and
     * returns null.
     */
    private Player requireLeader(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            plugin.getMessages().send(sender, "player-only");
            return null;
        }
        Nation nation = territory.getPlayerNation(p.getUniqueId());
        if (nation == null) {
            plugin.getMessages().send(sender, "nation-not-in");
            return null;
        }
        if (!nation.isLeader(p.getUniqueId()) && !p.hasPermission("cyp.admin")) {
            plugin.getMessages().send(sender, "nation-not-leader");
            return null;
        }
        return p;
    }

    // ---- found ----

    private void found(CommandSender sender, String[] args) {
        Messages m = plugin.getMessages();
        Player p = requireLeader(sender);
        // requireLeader has already messaged when p is null, so usage is shown only to a sender
        // who passed that check.
        if (p == null || args.length < 2) {
            if (p != null) sender.sendMessage(Messages.color("&cUsage: /cyp faith found <name>"));
            return;
        }
        // Fetches the nation again. requireLeader has just confirmed it is non-null, so no null
        // check follows.
        Nation n = territory.getPlayerNation(p.getUniqueId());
        // Only args[1] is used as the name, so any further words are ignored. A null result from
        // found is reported as faith-bad-name.
        FaithManager.Faith f = faith.found(n.getId(), args[1]);
        if (f == null) {
            m.send(sender, "faith-bad-name", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // A founding nation starts at devotion 100, while adopt sets 30 and leave sets 0.
        // Territory is marked dirty before its async save because the Nation's fields have
        // changed.
        n.setFaithId(f.getId());
        n.setDevotion(100);
        plugin.saveFaithsAsync();
        territory.markDirty();
        plugin.saveTerritoryAsync();
        m.send(sender, "faith-founded", Messages.Placeholder.of("name", f.getName()));
        plugin.broadcastNation(n.getId(), "faith-adopted", Messages.Placeholder.of("name", f.getName()));
    }

    // ---- adopt ----

    private void adopt(CommandSender sender, String[] args) {
        Messages m = plugin.getMessages();
        Player p = requireLeader(sender);
        if (p == null || args.length < 2) {
            if (p != null) sender.sendMessage(Messages.color("&cUsage: /cyp faith adopt <name>"));
            return;
        }
        Nation n = territory.getPlayerNation(p.getUniqueId());
        FaithManager.Faith f = faith.getByName(args[1]);
        if (f == null) {
            m.send(sender, "faith-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // Adopting the faith the nation already holds is rejected before any state changes.
        if (f.getId().equals(n.getFaithId())) {
            m.send(sender, "faith-already", Messages.Placeholder.of("name", f.getName()));
            return;
        }
        n.setFaithId(f.getId());
        n.setDevotion(30);
        plugin.saveFaithsAsync();
        territory.markDirty();
        plugin.saveTerritoryAsync();
        // The confirmation reaches the sender through the nation broadcast, not through a direct
        // message.
        plugin.broadcastNation(n.getId(), "faith-adopted", Messages.Placeholder.of("name", f.getName()));
    }

    // ---- leave ----

    private void leave(CommandSender sender) {
        Messages m = plugin.getMessages();
        Player p = requireLeader(sender);
        if (p == null) return;
        Nation n = territory.getPlayerNation(p.getUniqueId());
        if (n.getFaithId() == null) {
            m.send(sender, "faith-none");
            return;
        }
        // The old faith is looked up before its id is cleared so its name can be shown. If the id
        // no longer resolves, the message shows ?.
        FaithManager.Faith old = faith.getFaith(n.getFaithId());
        n.setFaithId(null);
        n.setDevotion(0);
        plugin.saveFaithsAsync();
        territory.markDirty();
        plugin.saveTerritoryAsync();
        m.send(sender, "faith-left", Messages.Placeholder.of("name", old == null ? "?" : old.getName()));
    }

    // ---- temple (charges faith-temple-cost) ----

    private void temple(CommandSender sender) {
        Messages m = plugin.getMessages();
        if (!(sender instanceof Player p)) {
            m.send(sender, "player-only");
            return;
        }
        Nation n = territory.getPlayerNation(p.getUniqueId());
        if (n == null) {
            m.send(sender, "nation-not-in");
            return;
        }
        // Raising a temple needs the nation's CLAIM permission instead of leadership, and the
        // nation must already hold a faith.
        if (!n.hasPermission(p.getUniqueId(), "CLAIM")) {
            m.send(sender, "nation-no-permission");
            return;
        }
        if (n.getFaithId() == null) {
            m.send(sender, "faith-none");
            return;
        }
        ChunkKey chunk = ChunkKey.of(p.getLocation());
        Claim claim = territory.getClaim(chunk);
        // home is true only when the player's current chunk is claimed by this nation. raiseTemple
        // receives it along with the chunk and returns the outcome handled below.
        boolean home = claim != null && claim.ownedBy(n.getId());

        // Charge the temple cost up front; refunded below if the temple isn't raised.
        long cost = 0L;
        EconomyManager eco = plugin.getEconomyManager();
        // Nothing is charged when the economy manager is absent or the configured cost is zero or
        // less. cost then stays 0, which the refund branches test, so nothing is refunded either.
        // Otherwise the configured base goes through eco.price for this nation, and a failed
        // charge ends the command before any temple is attempted.
        if (eco != null && plugin.getPluginConfig().getFaithTempleCost() > 0L) {
            cost = eco.price(plugin.getPluginConfig().getFaithTempleCost(), n.getId());
            if (!eco.charge(n.getId(), cost)) {
                m.send(sender, "faith-temple-funds", Messages.Placeholder.of("cost", String.valueOf(cost)));
                return;
            }
        }
        // Each non-OK outcome refunds exactly the amount charged. Only the OK branch saves faith
        // data and, when an economy exists, economy data.
        switch (faith.raiseTemple(n.getId(), chunk, home)) {
            case OK -> {
                plugin.saveFaithsAsync();
                if (eco != null) plugin.saveEconomyAsync();
                m.send(sender, "faith-temple-raised");
            }
            case ALREADY -> {
                if (eco != null && cost > 0) eco.refund(n.getId(), cost);
                m.send(sender, "faith-temple-exists");
            }
            case NOT_OWN_LAND -> {
                if (eco != null && cost > 0) eco.refund(n.getId(), cost);
                m.send(sender, "nation-must-own");
            }
            case LIMIT_REACHED -> {
                if (eco != null && cost > 0) eco.refund(n.getId(), cost);
                m.send(sender, "faith-temple-limit", Messages.Placeholder.of("max", String.valueOf(plugin.getPluginConfig().getFaithMaxTemples())));
            }
            // This branch sends the sender no message.
            default -> {
                // Refund on any other result.
                if (eco != null && cost > 0) eco.refund(n.getId(), cost);
            }
        }
    }

    // ---- temples ----

    private void temples(CommandSender sender) {
        Messages m = plugin.getMessages();
        if (!(sender instanceof Player p)) {
            m.send(sender, "player-only");
            return;
        }
        Nation n = territory.getPlayerNation(p.getUniqueId());
        if (n == null) {
            m.send(sender, "nation-not-in");
            return;
        }
        // Each temple is listed by its chunk's x and z coordinates.
        List<FaithManager.Temple> list = faith.templesOf(n.getId());
        if (list.isEmpty()) {
            m.send(sender, "faith-temples-empty");
            return;
        }
        sender.sendMessage(m.prefixed("faith-temples-header", Messages.Placeholder.of("nation", n.getName())));
        for (FaithManager.Temple t : list) {
            sender.sendMessage(Messages.color(m.get("faith-temples-line", Messages.Placeholder.of("x", String.valueOf(t.chunk().x())),
                    Messages.Placeholder.of("z", String.valueOf(t.chunk().z())))));
        }
    }

    // ---- info ----

    private void info(CommandSender sender, String[] args) {
        Messages m = plugin.getMessages();
        FaithManager.Faith f = null;
        // With a name, any sender, the console included, can look up a faith. Without one, only a
        // player gets their nation's faith, and an id that no longer resolves is treated as no
        // faith.
        if (args.length >= 2) {
            f = faith.getByName(args[1]);
            if (f == null) {
                m.send(sender, "faith-not-found", Messages.Placeholder.of("name", args[1]));
                return;
            }
        } else if (sender instanceof Player p) {
            Nation n = territory.getPlayerNation(p.getUniqueId());
            if (n == null || n.getFaithId() == null) {
                m.send(sender, "faith-none");
                return;
            }
            f = faith.getFaith(n.getFaithId());
            if (f == null) {
                m.send(sender, "faith-none");
                return;
            }
        } else {
            m.send(sender, "player-only");
            return;
        }
        // Counts nations, not players: each nation whose faith id matches adds one, so three
        // nations sharing the faith give 3.
        int followers = 0;
        for (Nation other : territory.getAllNations()) if (f.getId().equals(other.getFaithId())) followers++;
        sender.sendMessage(m.prefixed("faith-info-header", Messages.Placeholder.of("name", f.getName())));
        sender.sendMessage(Messages.color(m.get("faith-info-followers", Messages.Placeholder.of("count", String.valueOf(followers)))));
    }

    // ---- list ----

    private void list(CommandSender sender) {
        Messages m = plugin.getMessages();
        // Any sender may list faiths; an empty result gets faith-list-empty instead of a bare
        // header.
        List<FaithManager.Faith> all = faith.getAll();
        if (all.isEmpty()) {
            m.send(sender, "faith-list-empty");
            return;
        }
        sender.sendMessage(Messages.color(m.get("faith-list-header")));
        for (FaithManager.Faith f : all) {
            sender.sendMessage(Messages.color(m.get("faith-list-line", Messages.Placeholder.of("name", f.getName()))));
        }
    }

    // ---- tab ----

    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) return StringUtil.copyPartialMatches(args[0],
                List.of("found", "adopt", "leave", "temple", "temples", "info", "list"), out);
        // Faith names are suggested only for adopt and info, filtered by case-insensitive prefix
        // on the second argument.
        if (args.length == 2 && (args[0].equalsIgnoreCase("adopt") || args[0].equalsIgnoreCase("info"))) {
            List<String> names = new ArrayList<>();
            for (FaithManager.Faith f : faith.getAll()) names.add(f.getName());
            return StringUtil.copyPartialMatches(args[1], names, out);
        }
        return out;
    }
}
