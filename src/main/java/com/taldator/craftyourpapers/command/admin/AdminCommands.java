/*
 * Handles the staff-only admin subcommands. handleAdmin checks the cyp.admin permission, then
 * dispatches on the first argument to one private handler per tool, and tabComplete offers
 * completions for the same argument positions. Handlers resolve their arguments through shared
 * helpers that send their own error message and return null or -1, so a handler just returns on a
 * failed lookup. Successful changes go straight into the managers fetched from the plugin. They
 * are followed by an asynchronous save of the touched data and, for map-visible changes, by
 * marking the affected nations dirty for the web map.
 */
package com.taldator.craftyourpapers.command.admin;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.config.GameMode;
import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.economy.EconomySettings;
import com.taldator.craftyourpapers.faith.FaithManager;
import com.taldator.craftyourpapers.identity.IdentityService;
import com.taldator.craftyourpapers.military.Guard;
import com.taldator.craftyourpapers.military.GuardService;
import com.taldator.craftyourpapers.military.MilitaryEngine;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

/**
 * /cyp admin &lt;...&gt; — staff power tools that bypass every rule so a staffer can
 * test any system without grinding: free nations, free land, instant money, spawned
 * armies, forced loyalty, instant wars/occupations and more. All gated by the
 * {@code cyp.admin} permission.
 */
public final class AdminCommands {

    /**
     * Subcommand names offered for the first word by tabComplete. handleAdmin does not read this
     * list, so a subcommand added to its switch must also be added here to be completed.
     */
    private static final List<String> SUBS = List.of(
            "help", "found", "forceclaim", "join", "money", "give", "guard", "loyalty",
            "war", "peace", "ally", "nap", "occupy", "liberate", "recognize",
            "faith", "devotion", "disband", "mode", "save");

    /**
     * Every manager, setting and save method used below comes from here. Handlers fetch managers
     * on each call rather than caching them, so they always see whatever the plugin currently
     * holds, including after a reload.
     */
    private final CraftYourPapersPlugin plugin;

    public AdminCommands(CraftYourPapersPlugin plugin) {
        // Fails at construction with a NullPointerException naming plugin, rather than later
        // inside a command.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /** @return true if handled */
    public boolean handleAdmin(CommandSender sender, String[] args) {
        // args[0] is the subcommand and later entries are its arguments. The method returns true
        // on every path, including permission denial and unknown subcommands; problems are
        // reported through messages instead of the return value.
        Messages msg = plugin.getMessages();
        // The permission is checked before anything else, so a sender without cyp.admin never sees
        // help or reaches a handler.
        if (!sender.hasPermission("cyp.admin")) {
            msg.send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Matching uses the root locale, so FOUND and found are the same. The four relation words
        // share one handler, which switches on args[0] again to tell them apart.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help" -> sendHelp(sender);
            case "found" -> found(sender, args);
            case "forceclaim" -> forceClaim(sender, args);
            case "join" -> join(sender, args);
            case "money" -> money(sender, args);
            case "give" -> give(sender, args);
            case "guard" -> spawnGuards(sender, args);
            case "loyalty" -> loyalty(sender, args);
            case "war", "peace", "ally", "nap" -> relation(sender, args);
            case "occupy" -> occupy(sender, args);
            case "liberate" -> liberate(sender);
            case "faith" -> faith(sender, args);
            case "devotion" -> devotion(sender, args);
            case "recognize" -> recognize(sender, args);
            case "disband" -> disband(sender, args);
            case "mode" -> mode(sender, args);
            case "save" -> saveAll(sender);
            default -> msg.send(sender, "unknown-subcommand");
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        // The help lines are sent as literal colored text, unlike the error replies below, which
        // go through message keys.
        sender.sendMessage(Messages.color("&6&lCYP Admin &8- &7test cheats (no costs, no caps, no votes):"));
        sender.sendMessage(Messages.color("&6/cyp admin found <name> [player] &8- &7Free nation here."));
        sender.sendMessage(Messages.color("&6/cyp admin forceclaim [nation] &8- &7Seize this chunk."));
        sender.sendMessage(Messages.color("&6/cyp admin join <nation> <player> &8- &7Force-add member."));
        sender.sendMessage(Messages.color("&6/cyp admin money <nation> <units> &8- &7Print bank money."));
        sender.sendMessage(Messages.color("&6/cyp admin give <player> <ore> <amount> &8- &7Free ore items."));
        sender.sendMessage(Messages.color("&6/cyp admin guard <nation> [count] [level] &8- &7Spawn army here."));
        sender.sendMessage(Messages.color("&6/cyp admin loyalty <nation|guard> <0-100> &8- &7Set loyalty (0 = rebels)."));
        sender.sendMessage(Messages.color("&6/cyp admin war|peace|ally|nap <a> <b> &8- &7Force relation."));
        sender.sendMessage(Messages.color("&6/cyp admin occupy <owner> <occupier> [progress] &8- &7Plant a war meter here."));
        sender.sendMessage(Messages.color("&6/cyp admin liberate &8- &7Free this chunk."));
        sender.sendMessage(Messages.color("&6/cyp admin faith <found|adopt|temple|leave> ... &8- &7Free religion."));
        sender.sendMessage(Messages.color("&6/cyp admin devotion <nation> <0-100> &8- &7Set holy zeal."));
        sender.sendMessage(Messages.color("&6/cyp admin recognize <a> <b> &8- &7Mutual recognition."));
        sender.sendMessage(Messages.color("&6/cyp admin disband <nation> &8- &7Wipe a nation."));
        sender.sendMessage(Messages.color("&6/cyp admin mode <mode> &8- &7Switch game mode."));
        sender.sendMessage(Messages.color("&6/cyp admin save &8- &7Save everything now."));
    }

    // --- shared resolvers ------------------------------------------------

    private Nation nation(CommandSender sender, String name) {
        // Returns null after telling the sender why: either the territory module is off or no
        // nation has this name. A null name is reported as the text null instead of throwing.
        TerritoryManager territory = plugin.getTerritoryManager();
        Messages msg = plugin.getMessages();
        if (territory == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "territory"));
            return null;
        }
        Nation nation = name == null ? null : territory.getNationByName(name);
        if (nation == null) {
            msg.send(sender, "admin-no-nation", Messages.Placeholder.of("name", String.valueOf(name)));
            return null;
        }
        return nation;
    }

    private Player online(CommandSender sender, String name) {
        // Only an online player whose full name matches is found. On failure the sender is told
        // and null is returned.
        Player player = name == null ? null : plugin.getServer().getPlayerExact(name);
        if (player == null) {
            plugin.getMessages().send(sender, "admin-no-player",
                    Messages.Placeholder.of("name", String.valueOf(name)));
            return null;
        }
        return player;
    }

    private Player asPlayer(CommandSender sender) {
        // Tools that act at the sender's position need a Player; console and other senders get
        // player-only and null.
        if (sender instanceof Player player) return player;
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    private static long parseAmount(String raw, long min, long max) {
        try {
            // Returns -1 both for text that is not a whole number and for values outside min..max
            // inclusive. That works as a failure mark because every caller passes a min of 0 or
            // more. With 1..64, "64" gives 64, while "65", "0" and "ten" all give -1.
            long value = Long.parseLong(raw);
            return (value < min || value > max) ? -1L : value;
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }

    // --- the cheat tools -------------------------------------------------

    private void found(CommandSender sender, String[] args) {
        // found <name> [player] creates the nation at the founder's current chunk. The founder is
        // the named online player if one is given, else the sender, who must then be a player.
        Messages msg = plugin.getMessages();
        TerritoryManager territory = plugin.getTerritoryManager();
        if (territory == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "territory"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&6/cyp admin found <name> [player]"));
            return;
        }
        // With a third argument the founder must be online; without one, a console sender gets
        // player-only.
        Player founder = args.length >= 3 ? online(sender, args[2]) : asPlayer(sender);
        if (founder == null) return;
        String name = args[1];
        ChunkKey at = ChunkKey.of(founder.getLocation());
        // Any status other than OK is shown to the sender as the enum constant's name in lower
        // case.
        TerritoryManager.NationCreateStatus status =
                territory.createNation(founder.getUniqueId(), name, at);
        if (status != TerritoryManager.NationCreateStatus.OK) {
            msg.send(sender, "admin-found-failed", Messages.Placeholder.of("name", name),
                    Messages.Placeholder.of("reason", status.name().toLowerCase(Locale.ROOT)));
            return;
        }
        // A new nation starts under the configured default government.
        if (plugin.getPoliticsEngine() != null) {
            // The new nation's id is looked up through the founder, because createNation returns
            // only a status.
            territory.setGovernment(territory.getPlayerNation(founder.getUniqueId()).getId(),
                    plugin.getPoliticsEngine().getSettings().defaultGovernment());
        }
        plugin.saveTerritoryAsync();
        plugin.markWebmapDirty(territory.getPlayerNation(founder.getUniqueId()).getId());
        msg.send(sender, "admin-founded", Messages.Placeholder.of("nation", name),
                Messages.Placeholder.of("player", founder.getName()));
    }

    private void forceClaim(CommandSender sender, String[] args) {
        // forceclaim [nation] claims the sender's current chunk for the named nation, or for the
        // sender's own nation when no name is given.
        Messages msg = plugin.getMessages();
        TerritoryManager territory = plugin.getTerritoryManager();
        if (territory == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "territory"));
            return;
        }
        Player player = asPlayer(sender);
        if (player == null) return;
        Nation nation = args.length >= 2 ? nation(sender, args[1])
                : territory.getPlayerNation(player.getUniqueId());
        // This branch only covers a sender who belongs to no nation. When a name was given,
        // nation() has already reported the failure and the next line just returns.
        if (args.length < 2 && nation == null) {
            msg.send(sender, "nation-not-in");
            return;
        }
        if (nation == null) return;
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        // A false result is reported with the admin-no-nation message, and nothing is saved.
        if (!territory.forceClaim(nation.getId(), chunk)) {
            msg.send(sender, "admin-no-nation", Messages.Placeholder.of("name", nation.getName()));
            return;
        }
        plugin.saveTerritoryAsync();
        plugin.markWebmapDirty(nation.getId());
        msg.send(sender, "admin-forceclaimed", Messages.Placeholder.of("x", String.valueOf(chunk.x())),
                Messages.Placeholder.of("z", String.valueOf(chunk.z())),
                Messages.Placeholder.of("nation", nation.getName()));
    }

    private void join(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        TerritoryManager territory = plugin.getTerritoryManager();
        if (territory == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "territory"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin join <nation> <player>"));
            return;
        }
        // Both lookups run before either result is checked, so an unknown nation and an offline
        // player are both reported in one go.
        Nation nation = nation(sender, args[1]);
        Player player = online(sender, args[2]);
        if (nation == null || player == null) return;
        // A false from addMember is reported as admin-join-failed and skips the save.
        if (!territory.addMember(nation.getId(), player.getUniqueId())) {
            msg.send(sender, "admin-join-failed", Messages.Placeholder.of("player", player.getName()),
                    Messages.Placeholder.of("nation", nation.getName()));
            return;
        }
        plugin.saveTerritoryAsync();
        msg.send(sender, "admin-joined", Messages.Placeholder.of("player", player.getName()),
                Messages.Placeholder.of("nation", nation.getName()));
    }

    private void money(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        EconomyManager economy = plugin.getEconomyManager();
        if (economy == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "economy"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin money <nation> <units>"));
            return;
        }
        Nation nation = nation(sender, args[1]);
        if (nation == null) return;
        // Units must be 1 to 1,000,000,000. Zero, negatives, larger values and non-numbers all
        // come back as -1 and are rejected, with the upper bound shown.
        long units = parseAmount(args[2], 1L, 1_000_000_000L);
        if (units < 0) {
            msg.send(sender, "admin-bad-number", Messages.Placeholder.of("max", "1000000000"));
            return;
        }
        economy.refund(nation.getId(), units); // refund = money into the bank
        plugin.saveEconomyAsync();
        msg.send(sender, "admin-paid", Messages.Placeholder.of("units", String.valueOf(units)),
                Messages.Placeholder.of("nation", nation.getName()));
    }

    private void give(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        if (args.length < 4) {
            sender.sendMessage(Messages.color("&6/cyp admin give <player> <ore> <amount>"));
            return;
        }
        Player player = online(sender, args[1]);
        if (player == null) return;
        // The ore text is resolved to a material name. An unknown ore (null) and a name that is no
        // Material constant (valueOf throws IllegalArgumentException) both end as a null material
        // and the admin-bad-ore message.
        String preset = EconomySettings.resolveOre(args[2]);
        Material material = null;
        try {
            material = preset == null ? null : Material.valueOf(preset);
        } catch (IllegalArgumentException ignored) {
            material = null;
        }
        if (material == null) {
            msg.send(sender, "admin-bad-ore", Messages.Placeholder.of("ore", args[2]));
            return;
        }
        // The cap 64 × 36 = 2304 is the number of items in 36 full stacks of 64.
        long amount = parseAmount(args[3], 1L, 64L * 36L);
        if (amount < 0) {
            msg.send(sender, "admin-bad-number", Messages.Placeholder.of("max", "2304"));
            return;
        }
        long left = amount;
        while (left > 0) {
            // Items go in batches no larger than the material's max stack size. For 100 items of a
            // 64-stack material the loop adds 64, then 36, and ends with left at 0.
            int stack = (int) Math.min(left, material.getMaxStackSize());
            HashMap<Integer, ItemStack> overflow =
                    player.getInventory().addItem(new ItemStack(material, stack));
            // When the inventory fills, whatever didn't fit is dropped at the player's feet and
            // the loop goes on, so the full amount asked for is given.
            left -= stack;
            for (ItemStack extra : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), extra);
            }
        }
        // preset is non-null here, because a null preset always produced a null material above.
        msg.send(sender, "admin-gave", Messages.Placeholder.of("amount", String.valueOf(amount)),
                Messages.Placeholder.of("ore", preset.toLowerCase(Locale.ROOT)),
                Messages.Placeholder.of("player", player.getName()));
    }

    private void spawnGuards(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        MilitaryManager military = plugin.getMilitary();
        GuardService guardService = plugin.getGuardService();
        MilitaryEngine engine = plugin.getMilitaryEngine();
        // All three military services must exist; if any one is missing, the module is reported as
        // disabled.
        if (military == null || guardService == null || engine == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "military"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&6/cyp admin guard <nation> [count] [level]"));
            return;
        }
        // Sender and nation are both resolved before the null check, so both errors can be shown
        // together.
        Player player = asPlayer(sender);
        Nation nation = nation(sender, args[1]);
        if (player == null || nation == null) return;
        // count is 1 to 10 (default 1) and level is 0 to 30 (default 5). A bad value for either
        // becomes -1 and is rejected, with both bounds in the message.
        long count = args.length >= 3 ? parseAmount(args[2], 1, 10) : 1L;
        long level = args.length >= 4 ? parseAmount(args[3], 0, 30) : 5L;
        if (count < 0 || level < 0) {
            msg.send(sender, "admin-bad-number", Messages.Placeholder.of("max", "10 / 30"));
            return;
        }
        Location spot = player.getLocation();
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // A null recruit ends the loop early, so the count reported at the end can be below
            // the count asked for.
            Guard guard = military.forceRecruit(nation.getId()); // free, ignores caps
            if (guard == null) break;
            // Each guard gets the given level and the configured starting loyalty.
            guard.setLevel((int) level);
            guard.setLoyalty(plugin.getPluginConfig().getLoyaltyStart());
            // Bodies are spread along x in steps of 1.5 blocks, shifted left by count, and sit 1.5
            // blocks along z from the sender. With count 3 the x offsets are -3, -1.5 and 0.
            Pillager body = guardService.spawnBody(guard, spot.clone().add(i * 1.5 - count, 0, 1.5),
                    IdentityService.colorOf(nation) + nation.getName());
            // If no body could be spawned, the just-recruited guard is dismissed so no guard
            // record is left without an entity, and the loop stops.
            if (body == null) {
                military.dismiss(guard.getId());
                break;
            }
            // The body's UUID is stored on the guard, and every guard in this batch is posted to
            // the chunk the sender stands in.
            guard.setEntityId(body.getUniqueId());
            guard.setPost(ChunkKey.of(spot));
            // forgetBody runs for each guard after its entity id is set. relinkAll runs once after
            // the loop, even when no guard was spawned.
            engine.forgetBody(guard.getId());
            spawned++;
        }
        engine.relinkAll();
        plugin.saveMilitaryAsync();
        msg.send(sender, "admin-guards", Messages.Placeholder.of("count", String.valueOf(spawned)),
                Messages.Placeholder.of("nation", nation.getName()),
                Messages.Placeholder.of("level", String.valueOf(level)));
    }

    private void loyalty(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        MilitaryManager military = plugin.getMilitary();
        if (military == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "military"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin loyalty <nation|guard> <0-100>"));
            return;
        }
        // Loyalty must be 0 to 100.
        long value = parseAmount(args[2], 0, 100);
        if (value < 0) {
            msg.send(sender, "admin-bad-number", Messages.Placeholder.of("max", "100"));
            return;
        }
        // Try nation first, then guard — so 0 makes a whole army, or one soldier, desert.
        TerritoryManager territory = plugin.getTerritoryManager();
        // With the territory module off no nation can match, so the reference is only tried as a
        // guard.
        Nation nation = territory == null ? null : territory.getNationByName(args[1]);
        int touched = 0;
        String label;
        // A reference that names a nation always takes this branch, so a guard whose name equals a
        // nation's cannot be picked by name. A nation with no guards still reports success with a
        // count of 0.
        if (nation != null) {
            for (Guard guard : military.guardsOf(nation.getId())) {
                guard.setLoyalty((int) value);
                touched++;
            }
            label = nation.getName();
        } else {
            Guard guard = findGuard(military, args[1]);
            if (guard == null) {
                msg.send(sender, "admin-no-guard", Messages.Placeholder.of("ref", args[1]));
                return;
            }
            guard.setLoyalty((int) value);
            touched++;
            label = guard.getName();
        }
        // Loyalty was set directly on the guard objects, so the manager is marked dirty before the
        // async save.
        military.markDirty();
        plugin.saveMilitaryAsync();
        msg.send(sender, "admin-loyalty", Messages.Placeholder.of("target", label),
                Messages.Placeholder.of("count", String.valueOf(touched)),
                Messages.Placeholder.of("value", String.valueOf(value)));
    }

    private static Guard findGuard(MilitaryManager military, String ref) {
        if (ref == null) return null;
        // A leading "#" is optional: "#Bob" and "Bob" both match a guard named "#Bob". The
        // lowercased text also matches as a prefix of the guard's UUID string, but only when no
        // guard in allGuards bears the name; the first match in that order wins.
        String clean = ref.startsWith("#") ? ref.substring(1) : ref;
        // UUID strings are lower-case hex, so lower-casing the reference lets an id prefix match
        // whatever case was typed.
        String prefix = clean.toLowerCase(Locale.ROOT);
        Guard byId = null;
        for (Guard guard : military.allGuards()) {
            // A name match returns at once, even ahead of an id-prefix match found earlier in the
            // loop.
            if (guard.getName().equalsIgnoreCase(ref)
                    || guard.getName().equalsIgnoreCase("#" + clean)) {
                return guard;
            }
            if (byId == null && guard.getId().toString().startsWith(prefix)) byId = guard;
        }
        // null when neither a name nor an id prefix matched.
        return byId;
    }

    private void relation(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        DiplomacyManager diplomacy = plugin.getDiplomacyManager();
        if (diplomacy == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "diplomacy"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin war|peace|ally|nap <nation-a> <nation-b>"));
            return;
        }
        Nation a = nation(sender, args[1]);
        Nation b = nation(sender, args[2]);
        if (a == null || b == null) return;
        // A nation cannot be set in a relation with itself. Comparing ids catches two spellings
        // that resolve to the same nation.
        if (a.getId().equals(b.getId())) {
            msg.send(sender, "admin-same-nation");
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "war" -> {
                // A false from declareWar means nothing changed, and the save and announcement are
                // skipped.
                if (!diplomacy.declareWar(a.getId(), b.getId())) {
                    msg.send(sender, "admin-no-change");
                    return;
                }
                plugin.saveDiplomacyAsync();
                msg.send(sender, "admin-war", Messages.Placeholder.of("a", a.getName()),
                        Messages.Placeholder.of("b", b.getName()));
            }
            case "peace" -> {
                if (!diplomacy.endWar(a.getId(), b.getId())) {
                    msg.send(sender, "admin-no-change");
                    return;
                }
                // Once the war has ended, liberateWarPair is called for the two nations before the
                // diplomacy save is queued.
                plugin.liberateWarPair(a.getId(), b.getId());
                plugin.saveDiplomacyAsync();
                msg.send(sender, "admin-peace", Messages.Placeholder.of("a", a.getName()),
                        Messages.Placeholder.of("b", b.getName()));
            }
            // Only ally and nap reach this branch. ally maps to ALLIANCE and anything else to
            // NON_AGGRESSION. setPact's result is not checked, so the pact message is always sent.
            default -> { // ally / nap
                RelationType type = args[0].equalsIgnoreCase("ally")
                        ? RelationType.ALLIANCE : RelationType.NON_AGGRESSION;
                diplomacy.setPact(a.getId(), b.getId(), type);
                plugin.saveDiplomacyAsync();
                msg.send(sender, "admin-pact", Messages.Placeholder.of("pact", type.name()),
                        Messages.Placeholder.of("a", a.getName()),
                        Messages.Placeholder.of("b", b.getName()));
            }
        }
    }

    private void recognize(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        // A missing recognition service is reported under the module name espionage.
        if (plugin.getRecognition() == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "espionage"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin recognize <nation-a> <nation-b>"));
            return;
        }
        Nation a = nation(sender, args[1]);
        Nation b = nation(sender, args[2]);
        if (a == null || b == null) return;
        // One call records recognition in both directions.
        plugin.getRecognition().recognizeMutual(a.getId(), b.getId());
        plugin.saveRecognitionAsync();
        msg.send(sender, "admin-recognized", Messages.Placeholder.of("a", a.getName()),
                Messages.Placeholder.of("b", b.getName()));
    }

    private void occupy(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        MilitaryManager military = plugin.getMilitary();
        if (military == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "military"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin occupy <owner> <occupier> [0-100]"));
            return;
        }
        Player player = asPlayer(sender);
        Nation owner = nation(sender, args[1]);
        Nation occupier = nation(sender, args[2]);
        if (player == null || owner == null || occupier == null) return;
        // Progress is 0 to 100 and defaults to 100 when omitted.
        long progress = args.length >= 4 ? parseAmount(args[3], 0, 100) : 100L;
        if (progress < 0) {
            msg.send(sender, "admin-bad-number", Messages.Placeholder.of("max", "100"));
            return;
        }
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        // A negative return is treated as no change. Otherwise the returned value is shown as the
        // progress, truncated by the int cast, so 99.9 shows as 99.
        double now = military.forceOccupation(chunk, owner.getId(), occupier.getId(), progress);
        if (now < 0) {
            msg.send(sender, "admin-no-change");
            return;
        }
        plugin.saveMilitaryAsync();
        // Both the owner and the occupier are marked for the web map.
        plugin.markWebmapDirty(owner.getId(), occupier.getId());
        msg.send(sender, "admin-occupied", Messages.Placeholder.of("x", String.valueOf(chunk.x())),
                Messages.Placeholder.of("z", String.valueOf(chunk.z())),
                Messages.Placeholder.of("owner", owner.getName()),
                Messages.Placeholder.of("occupier", occupier.getName()),
                Messages.Placeholder.of("progress", String.valueOf((int) now)));
    }

    private void liberate(CommandSender sender) {
        Messages msg = plugin.getMessages();
        MilitaryManager military = plugin.getMilitary();
        if (military == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "military"));
            return;
        }
        Player player = asPlayer(sender);
        if (player == null) return;
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        // The occupation is read before liberating so its owner and occupier ids are still at hand
        // for the web map afterwards. When there is none, liberate is not called at all because of
        // the short-circuit.
        Occupation occ = military.getOccupation(chunk);
        if (occ == null || !military.liberate(chunk)) {
            msg.send(sender, "admin-no-change");
            return;
        }
        plugin.saveMilitaryAsync();
        plugin.markWebmapDirty(occ.getOwnerNation(), occ.getOccupierNation());
        msg.send(sender, "admin-liberated", Messages.Placeholder.of("x", String.valueOf(chunk.x())),
                Messages.Placeholder.of("z", String.valueOf(chunk.z())));
    }

    // --- faith / devotion (free, instant) ---------------------------------

    private void faith(CommandSender sender, String[] args) {
        // Arguments are faith <action> <nation> [name], so the helpers read the nation from
        // args[2] and the faith name from args[3]. The faith service is checked once here, and the
        // helpers rely on that check.
        Messages msg = plugin.getMessages();
        if (plugin.getFaith() == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "religion"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&6/cyp admin faith <found|adopt|temple|leave> <nation> [name]"));
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "found" -> faithFound(sender, args);
            case "adopt" -> faithAdopt(sender, args);
            case "temple" -> faithTemple(sender, args);
            case "leave" -> faithLeave(sender, args);
            default -> sender.sendMessage(Messages.color("&6/cyp admin faith <found|adopt|temple|leave> <nation> [name]"));
        }
    }

    private void faithFound(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        if (args.length < 4) {
            sender.sendMessage(Messages.color("&6/cyp admin faith found <nation> <name>"));
            return;
        }
        Nation nation = nation(sender, args[2]);
        if (nation == null) return;
        // A null from found is reported as a bad name.
        FaithManager.Faith founded = plugin.getFaith().found(nation.getId(), args[3]);
        if (founded == null) {
            msg.send(sender, "faith-bad-name", Messages.Placeholder.of("name", args[3]));
            return;
        }
        // The founding nation takes the new faith at once with devotion 100. Both faith and
        // territory data are saved, since the nation object changed.
        nation.setFaithId(founded.getId());
        nation.setDevotion(100); // admins force fully-devout (test content)
        plugin.saveFaithsAsync();
        plugin.getTerritoryManager().markDirty();
        plugin.saveTerritoryAsync();
        msg.send(sender, "faith-founded", Messages.Placeholder.of("name", founded.getName()));
        // Besides the sender's confirmation, the adoption is broadcast to the nation.
        plugin.broadcastNation(nation.getId(), "faith-adopted", Messages.Placeholder.of("name", founded.getName()));
    }

    private void faithAdopt(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        if (args.length < 4) {
            sender.sendMessage(Messages.color("&6/cyp admin faith adopt <nation> <name>"));
            return;
        }
        Nation nation = nation(sender, args[2]);
        if (nation == null) return;
        // An unknown faith name stops here.
        FaithManager.Faith target = plugin.getFaith().getByName(args[3]);
        if (target == null) {
            msg.send(sender, "faith-not-found", Messages.Placeholder.of("name", args[3]));
            return;
        }
        // Adopting the faith the nation already holds is refused and leaves its devotion as it is.
        if (target.getId().equals(nation.getFaithId())) {
            msg.send(sender, "faith-already", Messages.Placeholder.of("name", target.getName()));
            return;
        }
        // Switching faith sets devotion to 100, the same as founding.
        nation.setFaithId(target.getId());
        nation.setDevotion(100);
        plugin.saveFaithsAsync();
        plugin.getTerritoryManager().markDirty();
        plugin.saveTerritoryAsync();
        plugin.broadcastNation(nation.getId(), "faith-adopted", Messages.Placeholder.of("name", target.getName()));
    }

    private void faithTemple(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin faith temple <nation>"));
            return;
        }
        Player player = asPlayer(sender);
        Nation nation = nation(sender, args[2]);
        if (player == null || nation == null) return;
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        // With the territory module off there is no claim, so owned is false and raiseTemple
        // decides the outcome.
        Claim claim = plugin.getTerritoryManager() == null ? null
                : plugin.getTerritoryManager().getClaim(chunk);
        // The claim must belong to the named nation, not just to any nation.
        boolean owned = claim != null && claim.ownedBy(nation.getId());
        var status = plugin.getFaith().raiseTemple(nation.getId(), chunk, owned);
        // OK is the only outcome that saves. Any status not listed falls to admin-no-change.
        switch (status) {
            case OK -> {
                plugin.saveFaithsAsync();
                msg.send(sender, "faith-temple-raised");
            }
            case ALREADY -> msg.send(sender, "faith-temple-exists");
            case NOT_OWN_LAND -> msg.send(sender, "nation-must-own");
            case LIMIT_REACHED -> msg.send(sender, "faith-temple-limit",
                    Messages.Placeholder.of("max", String.valueOf(plugin.getPluginConfig().getFaithMaxTemples())));
            default -> msg.send(sender, "admin-no-change");
        }
    }

    private void faithLeave(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin faith leave <nation>"));
            return;
        }
        Nation nation = nation(sender, args[2]);
        if (nation == null) return;
        // A nation without a faith is refused before anything is cleared.
        if (nation.getFaithId() == null) {
            msg.send(sender, "faith-none");
            return;
        }
        // Looked up before the id is cleared so its name can still be reported.
        FaithManager.Faith old = plugin.getFaith().getFaith(nation.getFaithId());
        // Leaving clears the faith and drops devotion to 0.
        nation.setFaithId(null);
        nation.setDevotion(0);
        plugin.saveFaithsAsync();
        plugin.getTerritoryManager().markDirty();
        plugin.saveTerritoryAsync();
        // If the old faith is no longer known, ? is shown in place of its name.
        msg.send(sender, "faith-left", Messages.Placeholder.of("name", old == null ? "?" : old.getName()));
    }

    private void devotion(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&6/cyp admin devotion <nation> <0-100>"));
            return;
        }
        Nation nation = nation(sender, args[1]);
        if (nation == null) return;
        // Devotion must be 0 to 100. It is set directly, whether or not the nation has a faith.
        long value = parseAmount(args[2], 0, 100);
        if (value < 0) {
            msg.send(sender, "admin-bad-number", Messages.Placeholder.of("max", "100"));
            return;
        }
        nation.setDevotion((int) value);
        plugin.getTerritoryManager().markDirty();
        plugin.saveTerritoryAsync();
        msg.send(sender, "admin-devotion", Messages.Placeholder.of("nation", nation.getName()),
                Messages.Placeholder.of("value", String.valueOf(value)));
    }

    private void disband(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        TerritoryManager territory = plugin.getTerritoryManager();
        if (territory == null) {
            msg.send(sender, "module-disabled", Messages.Placeholder.of("module", "territory"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&6/cyp admin disband <nation>"));
            return;
        }
        // The Nation object is kept, so its id and name can still be used for cleanup, the web map
        // and the message after disbandNation.
        Nation nation = nation(sender, args[1]);
        if (nation == null) return;
        territory.disbandNation(nation.getId());
        // The plugin then clears the other data it keeps under the nation's id.
        plugin.clearNationData(nation.getId());
        plugin.saveTerritoryAsync();
        plugin.markWebmapDirty(nation.getId());
        msg.send(sender, "admin-disbanded", Messages.Placeholder.of("nation", nation.getName()));
    }

    private void mode(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&6/cyp admin mode <simple|arcade|realistic|custom>"));
            return;
        }
        GameMode mode;
        try {
            // Mode names match the GameMode constants case-insensitively. An unknown name makes
            // valueOf throw, and only the usage is shown.
            mode = GameMode.valueOf(args[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            sender.sendMessage(Messages.color("&6/cyp admin mode <simple|arcade|realistic|custom>"));
            return;
        }
        // The mode is written to the config and saved before reloadPlugin, so the reload reads the
        // new value.
        plugin.getConfig().set("game-mode", mode.name());
        plugin.saveConfig();
        plugin.reloadPlugin(); // re-applies the chosen preset
        // Messages are fetched again: the reload may have replaced them.
        plugin.getMessages().send(sender, "reloaded",
                Messages.Placeholder.of("mode", plugin.getPluginConfig().getGameMode().name()));
    }

    private void saveAll(CommandSender sender) {
        // Each save is called directly rather than through the Async variants the handlers use.
        // The admin-saved message is sent only after every call has returned.
        plugin.saveTerritory(false);
        plugin.savePolitics();
        plugin.saveEconomy();
        plugin.saveDiplomacy();
        plugin.saveMilitary();
        plugin.saveTreaties();
        plugin.saveFaiths();
        plugin.saveInhabitants();
        plugin.savePayroll();
        plugin.saveOrgs();
        plugin.saveBooks();
        plugin.saveIdentity();
        plugin.saveRecognition();
        plugin.getMessages().send(sender, "admin-saved");
    }

    public List<String> tabComplete(String[] args) {
        // args are the words after admin, so args[0] is the subcommand. copyPartialMatches keeps
        // the candidates that start with the typed text, ignoring case.
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], new ArrayList<>(SUBS), new ArrayList<>());
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("mode")) {
                List<String> modes = new ArrayList<>();
                // Modes are offered in lower case; mode() upper-cases them again before valueOf.
                for (GameMode mode : GameMode.values()) modes.add(mode.name().toLowerCase(Locale.ROOT));
                return StringUtil.copyPartialMatches(args[1], modes, new ArrayList<>());
            }
            // give and liberate get no suggestions for their second word.
            if (sub.equals("give") || sub.equals("liberate")) return List.of();
            if (sub.equals("faith")) {
                return StringUtil.copyPartialMatches(args[1],
                        new ArrayList<>(List.of("found", "adopt", "temple", "leave")), new ArrayList<>());
            }
            // Every remaining subcommand except save gets nation names for its second word, help
            // included.
            if (!sub.equals("give") && !sub.equals("save")) return completeNations(args[1]);
        }
        if (args.length == 3) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // For the pair commands the third word is the second nation; for occupy it is the
            // occupier.
            if (sub.equals("war") || sub.equals("peace") || sub.equals("ally")
                    || sub.equals("nap") || sub.equals("recognize") || sub.equals("occupy")) {
                return completeNations(args[2]);
            }
            // For faith the third word is the nation, after the action word.
            if (sub.equals("faith")) return completeNations(args[2]);
            // Only these four ore names are suggested. give accepts whatever
            // EconomySettings.resolveOre resolves.
            if (sub.equals("give")) {
                return StringUtil.copyPartialMatches(args[2],
                        new ArrayList<>(List.of("iron", "gold", "diamond", "emerald")), new ArrayList<>());
            }
        }
        return List.of();
    }

    private List<String> completeNations(String prefix) {
        // Returns an empty list with the territory module off; otherwise returns every nation name
        // that starts with the prefix.
        TerritoryManager territory = plugin.getTerritoryManager();
        if (territory == null) return List.of();
        List<String> names = new ArrayList<>();
        for (Nation nation : territory.getAllNations()) names.add(nation.getName());
        return StringUtil.copyPartialMatches(prefix, names, new ArrayList<>());
    }
}
