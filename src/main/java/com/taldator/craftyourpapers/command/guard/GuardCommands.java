/*
 * Turns the guard subcommands into checks and changes on a nation's guard records and the living
 * entities that embody them. handleGuard dispatches on the first argument. Each handler gets the
 * sender's nation through commandedNation, finds a guard with resolve, and reaches its entity
 * through liveBody when the body matters. Changes to records are followed by an asynchronous
 * military save, and recruit can also save inhabitants and the economy. Whenever a guard's
 * recorded entity id changes, the engine's cached body mapping is forgotten or relinked so later
 * lookups find the new entity.
 */
package com.taldator.craftyourpapers.command.guard;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.identity.IdentityService;
import com.taldator.craftyourpapers.inhabitants.InhabitantManager;
import com.taldator.craftyourpapers.military.Division;
import com.taldator.craftyourpapers.military.Guard;
import com.taldator.craftyourpapers.military.GuardService;
import com.taldator.craftyourpapers.military.MilitaryEngine;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.util.StringUtil;

/**
 * The guard force — /cyp guard <sub>. Every subcommand needs the nation's
 * COMMAND permission. A guard is addressed by its name (with or without a
 * leading #) or by a prefix of its id.
 *
 * A guard is data plus a body: the data (MilitaryManager) is always readable,
 * the body is a real entity that can die or go missing. Commands that touch the
 * body go through liveBody(), which relinks a body found by its recorded entity id.
 *
 * /cyp guard recruit
 * /cyp guard list [division]
 * /cyp guard info <id>
 * /cyp guard equip <id>
 * /cyp guard unequip <id>
 * /cyp guard promote <id>
 * /cyp guard force <id> — toggle conscript status.
 * /cyp guard train <id> <light|normal|intense>
 * /cyp guard muster <id> — respawn a MIA guard at the capital.
 * /cyp guard dismiss <id>
 */
public final class GuardCommands {

    /**
     * Collaborators are fixed at construction; the null checks in the constructor fail fast with
     * the parameter's name rather than on the first command.
     */
    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final MilitaryManager military;
    private final GuardService guardService;
    private final MilitaryEngine engine;

    public GuardCommands(CraftYourPapersPlugin plugin,
                         TerritoryManager territory,
                         MilitaryManager military,
                         GuardService guardService,
                         MilitaryEngine engine) {
        this.plugin = java.util.Objects.requireNonNull(plugin, "plugin");
        this.territory = java.util.Objects.requireNonNull(territory, "territory");
        this.military = java.util.Objects.requireNonNull(military, "military");
        this.guardService = java.util.Objects.requireNonNull(guardService, "guardService");
        this.engine = java.util.Objects.requireNonNull(engine, "engine");
    }

    /**
     * Always returns true, so the command framework never prints its own usage text. An empty
     * argument array shows the hardcoded help lines, and an unrecognised word sends the configured
     * unknown-subcommand message.
     */
    public boolean handleGuard(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp guard recruit &8- &7Enlist a nearby villager."));
            sender.sendMessage(Messages.color("&6/cyp guard list [division] &8- &7Troops."));
            sender.sendMessage(Messages.color("&6/cyp guard info <id> &8- &7Details."));
            sender.sendMessage(Messages.color("&6/cyp guard equip|unequip <id> &8- &7Move your gear."));
            sender.sendMessage(Messages.color("&6/cyp guard promote <id> &8- &7Make a sergeant."));
            sender.sendMessage(Messages.color("&6/cyp guard force <id> &8- &7conscripts can't quit (desert instead)."));
            sender.sendMessage(Messages.color("&6/cyp guard train <id> <light|normal|intense>"));
            sender.sendMessage(Messages.color("&6/cyp guard muster <id> &8- &7Respawn the missing."));
            sender.sendMessage(Messages.color("&6/cyp guard dismiss <id>"));
            return true;
        }
        // Matching uses the root locale, so "RECRUIT" and "recruit" reach the same handler
        // regardless of the server's default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "recruit"  -> recruit(sender);
            case "list"     -> list(sender, args);
            case "info"     -> info(sender, args);
            case "equip"    -> equip(sender, args, true);
            case "unequip"  -> equip(sender, args, false);
            case "promote"  -> promote(sender, args);
            case "force"    -> force(sender, args);
            case "train"    -> train(sender, args);
            case "muster"   -> muster(sender, args);
            case "dismiss"  -> dismiss(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * Returns the nation only for a player who belongs to one and holds COMMAND; every failure has
     * already sent its message, so callers just return on null. Console senders get player-only.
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

    /**
     * A leading # is stripped only for the id prefix and the "#"+name comparison. For example,
     * input "Bob" matches a guard named "Bob" or "#Bob", while "#Bob" matches only "#Bob" by name.
     * A bare "#" leaves an empty prefix that every id starts with, so without a name match the
     * first guard listed is chosen.
     */
    private Guard resolve(Nation nation, String ref) {
        if (ref == null) return null;
        String normalized = ref.startsWith("#") ? ref.substring(1) : ref;
        // A guard bearing the name wins; an id prefix counts only when no name matches.
        Guard byId = null;
        // The loop runs to the end unless a name matches, because a later guard's name must still
        // beat an earlier guard's id prefix; only the first id-prefix hit is kept.
        for (Guard guard : military.guardsOf(nation.getId())) {
            if (guard.getName().equalsIgnoreCase(ref)
                    || guard.getName().equalsIgnoreCase("#" + normalized)) {
                return guard;
            }
            // The typed prefix is lowercased before comparing because the id's string form is
            // compared as-is, so uppercase input still matches.
            if (byId == null && guard.getId().toString().startsWith(normalized.toLowerCase(Locale.ROOT))) byId = guard;
        }
        return byId;
    }

    /** Live body, relinking by the recorded entityId. */
    private org.bukkit.entity.Pillager liveBody(Guard guard) {
        // The engine's cached mapping is tried first. Only when it has no body does the service
        // search for an entity by the recorded id.
        org.bukkit.entity.Pillager body = engine.bodyOf(guard);
        if (body != null) return body;
        org.bukkit.entity.Pillager found = guardService.findBody(guard.getEntityId());
        if (found != null) {
            // After a successful search the id is written back, saved and all bodies relinked. The
            // engine is then asked again, so the result is whatever the engine maps after
            // relinking, which may still be null.
            guard.setEntityId(found.getUniqueId());
            plugin.saveMilitaryAsync();
            engine.relinkAll();
            return engine.bodyOf(guard);
        }
        return null;
    }

    /**
     * Steps run in a fixed order so nothing is lost on failure. Checks come first, then the fee is
     * charged, then the record is created, then the body is spawned. The villager is removed only
     * after the body exists, and each failure after charging refunds the fee.
     */
    private void recruit(CommandSender sender) {
        var messages = plugin.getMessages();
        // The player pattern binding is needed below for the nearby-entity search, even though
        // commandedNation would also reject non-players.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (nation.isFallen()) {
            messages.send(sender, "guard-recruit-fallen");
            return;
        }
        // Checked up front to give a cheap refusal before any villager search or charge.
        // military.recruit can still refuse later, which is handled after charging.
        if (military.countGuards(nation.getId()) >= military.cap(nation.getId())) {
            messages.send(sender, "guard-cap",
                    Messages.Placeholder.of("cap", String.valueOf(military.cap(nation.getId()))));
            return;
        }
        Villager volunteer = null;
        // getNearbyEntities searches a 5-block box, but only villagers strictly inside a 5-block
        // radius qualify. For example, one offset by 4 and 4 horizontally has squared distance 32,
        // which is not below 25, so it is skipped; the closest qualifying living villager wins.
        double best = 5.0 * 5.0;
        for (org.bukkit.entity.Entity entity : player.getNearbyEntities(5, 5, 5)) {
            if (entity instanceof Villager villager && !villager.isDead()) {
                double distance = villager.getLocation().distanceSquared(player.getLocation());
                if (distance < best) {
                    best = distance;
                    volunteer = villager;
                }
            }
        }
        if (volunteer == null) {
            messages.send(sender, "guard-no-volunteer");
            return;
        }
        InhabitantManager inhabitants = plugin.getInhabitants();
        InhabitantManager.Inhabitant citizen =
                inhabitants == null ? null : inhabitants.getByVillager(volunteer.getUniqueId());
        // The volunteer must be a registered inhabitant of this same nation. A missing inhabitant
        // manager counts as not registered, so recruiting is refused.
        if (citizen == null || !citizen.nationId().equals(nation.getId())) {
            messages.send(sender, "guard-needs-inhabitant");
            return;
        }
        // Enlisting charges the nation a fee; it is refunded if the recruit fails.
        long fee = 0;
        EconomyManager economy = plugin.getEconomyManager();
        if (economy != null) {
            // The enlist base price is run through the economy's per-nation pricing. A
            // non-positive result is not charged at all, and with no economy manager the fee stays
            // zero.
            fee = economy.price(plugin.getPluginConfig().getEnlistBonusBase(), nation.getId());
            if (fee > 0 && !economy.charge(nation.getId(), fee)) {
                messages.send(sender, "guard-recruit-funds",
                        Messages.Placeholder.of("fee", String.valueOf(fee)));
                return;
            }
        }
        Guard guard = military.recruit(nation.getId());
        // A null recruit means the manager refused, so the already-charged fee is returned before
        // the cap message is shown.
        if (guard == null) {
            if (economy != null && fee > 0) economy.refund(nation.getId(), fee);
            messages.send(sender, "guard-cap",
                    Messages.Placeholder.of("cap", String.valueOf(military.cap(nation.getId()))));
            return;
        }
        // Starting loyalty comes from config and is set before spawning, so the body is created
        // from an already-initialised record.
        guard.setLoyalty(plugin.getPluginConfig().getLoyaltyStart());
        org.bukkit.Location spot = volunteer.getLocation();
        // The body is spawned where the villager stands, and its label is the nation's identity
        // colour prefix followed by the nation name.
        org.bukkit.entity.Pillager body = guardService.spawnBody(guard, spot,
                IdentityService.colorOf(nation) + nation.getName());
        // If no body spawns, the guard record is dismissed and the fee is refunded; the villager
        // stays an inhabitant. The user gets no message on this path.
        if (body == null) {
            military.dismiss(guard.getId());
            if (economy != null && fee > 0) economy.refund(nation.getId(), fee);
            return;
        }
        volunteer.remove();
        if (inhabitants != null) {
            // Unregistering follows removal, so the inhabitant roster no longer lists a villager
            // whose entity is gone.
            inhabitants.unregister(volunteer.getUniqueId());
            plugin.saveInhabitantsAsync();
        }
        guard.setEntityId(body.getUniqueId());
        // The guard's post becomes the chunk the villager stood in.
        guard.setPost(ChunkKey.of(spot));
        // The stale mapping is forgotten before relinking, so the engine picks up the new entity
        // id instead of any cached body.
        engine.forgetBody(guard.getId());
        engine.relinkAll();
        plugin.saveMilitaryAsync();
        // Economy data is saved only when an economy exists, since that is the only case in which
        // a fee can have been charged.
        if (economy != null) plugin.saveEconomyAsync();
        messages.send(sender, "guard-recruited", Messages.Placeholder.of("name", guard.getName()));
    }

    /**
     * With a second argument, only guards whose division id equals that division's id are kept. An
     * unknown division name stops with a message rather than listing everything.
     */
    private void list(CommandSender sender, String[] args) {
        var messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        java.util.List<Guard> list = military.guardsOf(nation.getId());
        if (args.length >= 2) {
            Division division = military.getDivisionOfNation(nation.getId(), args[1]);
            if (division == null) {
                messages.send(sender, "division-not-found",
                        Messages.Placeholder.of("name", args[1]));
                return;
            }
            list.removeIf(candidate -> !division.getId().equals(candidate.getDivisionId()));
        }
        if (list.isEmpty()) {
            messages.send(sender, "guard-list-empty");
            return;
        }
        sender.sendMessage(messages.prefixed("guard-list-header",
                Messages.Placeholder.of("count", String.valueOf(list.size())),
                Messages.Placeholder.of("cap", String.valueOf(military.cap(nation.getId())))));
        for (Guard guard : list) {
            // liveBody may relink and trigger a save for each guard shown, so listing can also
            // repair stale entity ids.
            boolean mia = liveBody(guard) == null;
            sender.sendMessage(Messages.color(messages.get("guard-list-line",
                    Messages.Placeholder.of("name", guard.getName()),
                    Messages.Placeholder.of("level", String.valueOf(guard.getLevel())),
                    Messages.Placeholder.of("role", guard.getRole().name()),
                    Messages.Placeholder.of("state", mia ? messages.get("guard-mia")
                            : military.getTraining(guard.getId()) != null
                            ? messages.get("guard-training") : messages.get("guard-ready")))));
        }
    }

    private void info(CommandSender sender, String[] args) {
        var messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        // A non-member or non-commander has already been told why in commandedNation. Usage is
        // printed only when the nation check passed but the id is missing.
        if (nation == null || args.length < 2) {
            if (nation != null) sender.sendMessage(Messages.color("&cUsage: /cyp guard info <id>"));
            return;
        }
        Guard guard = resolve(nation, args[1]);
        if (guard == null) {
            messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        org.bukkit.entity.Pillager body = liveBody(guard);
        String division;
        // A division id that no longer resolves to a division shows "?", which keeps it distinct
        // from a guard with no division at all.
        if (guard.getDivisionId() != null) {
            Division div = military.getDivision(guard.getDivisionId());
            division = div == null ? "?" : div.getName();
        } else {
            division = messages.get("guard-no-division");
        }
        sender.sendMessage(messages.prefixed("guard-info-header",
                Messages.Placeholder.of("name", guard.getName())));
        sender.sendMessage(Messages.color(messages.get("guard-info-level",
                Messages.Placeholder.of("level", String.valueOf(guard.getLevel())),
                Messages.Placeholder.of("role", guard.getRole().name()))));
        sender.sendMessage(Messages.color(messages.get("guard-info-loyalty",
                Messages.Placeholder.of("loyalty", String.valueOf(guard.getLoyalty())),
                Messages.Placeholder.of("service", guard.isForced() ? "conscript" : "volunteer"))));
        sender.sendMessage(Messages.color(messages.get("guard-info-division",
                Messages.Placeholder.of("division", division))));
        // Health and max health are each rounded, so 17.6 of 20 shows as "18/20 HP". Without a
        // live body the configured missing text is shown instead.
        sender.sendMessage(Messages.color(messages.get("guard-info-body",
                Messages.Placeholder.of("state", body == null ? messages.get("guard-mia")
                        : Math.round(body.getHealth()) + "/"
                        + Math.round(body.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue())
                        + " HP"))));
        // The training line is only added while a training record exists for the guard.
        var training = military.getTraining(guard.getId());
        if (training != null) {
            sender.sendMessage(Messages.color(messages.get("guard-info-training",
                    Messages.Placeholder.of("intensity", training.intensity().name()))));
        }
    }

    /**
     * One handler serves both directions, and dress selects which. The usage line echoes args[0],
     * so it names whichever of equip or unequip was typed.
     */
    private void equip(CommandSender sender, String[] args, boolean dress) {
        var messages = plugin.getMessages();
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        Nation nation = commandedNation(sender);
        if (nation == null || args.length < 2) {
            if (nation != null) sender.sendMessage(Messages.color("&cUsage: /cyp guard " + args[0] + " <id>"));
            return;
        }
        Guard guard = resolve(nation, args[1]);
        if (guard == null) {
            messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        // Gear moves between the player and the entity, so a guard with no live body cannot be
        // dressed or stripped.
        org.bukkit.entity.Pillager body = liveBody(guard);
        if (body == null) {
            messages.send(sender, "guard-mia-message", Messages.Placeholder.of("name", guard.getName()));
            return;
        }
        if (dress) {
            guardService.equipFromPlayer(body, player);
            messages.send(sender, "guard-equipped", Messages.Placeholder.of("name", guard.getName()));
        } else {
            guardService.unequipToPlayer(body, player);
            messages.send(sender, "guard-unequipped", Messages.Placeholder.of("name", guard.getName()));
        }
    }

    private void promote(CommandSender sender, String[] args) {
        var messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null || args.length < 2) {
            if (nation != null) sender.sendMessage(Messages.color("&cUsage: /cyp guard promote <id>"));
            return;
        }
        Guard guard = resolve(nation, args[1]);
        if (guard == null) {
            messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        // Checked before the level so an existing sergeant always gets the already-sergeant
        // message, whatever its level.
        if (guard.getRole() == Guard.Role.SERGEANT) {
            messages.send(sender, "guard-already-sergeant",
                    Messages.Placeholder.of("name", guard.getName()));
            return;
        }
        // Promotion needs level 3 or higher; levels 1 and 2 are refused.
        if (guard.getLevel() < 3) {
            messages.send(sender, "guard-too-green",
                    Messages.Placeholder.of("name", guard.getName()));
            return;
        }
        // The role is changed on the record even when the body is missing. The body, if present,
        // is reapplied at its current level with the sergeant flag set.
        guard.setRole(Guard.Role.SERGEANT);
        org.bukkit.entity.Pillager body = liveBody(guard);
        if (body != null) guardService.applyLevel(body, guard.getLevel(), true);
        military.markDirty();
        plugin.saveMilitaryAsync();
        messages.send(sender, "guard-promoted", Messages.Placeholder.of("name", guard.getName()));
    }

    private void force(CommandSender sender, String[] args) {
        var messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null || args.length < 2) {
            if (nation != null) sender.sendMessage(Messages.color("&cUsage: /cyp guard force <id>"));
            return;
        }
        Guard guard = resolve(nation, args[1]);
        if (guard == null) {
            messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        // The status is flipped, and the message below reads the new value, so it reports the
        // state the guard is now in.
        guard.setForced(!guard.isForced());
        military.markDirty();
        plugin.saveMilitaryAsync();
        messages.send(sender, guard.isForced() ? "guard-forced" : "guard-volunteer",
                Messages.Placeholder.of("name", guard.getName()));
    }

    private void train(CommandSender sender, String[] args) {
        var messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null || args.length < 3) {
            if (nation != null) sender.sendMessage(Messages.color("&cUsage: /cyp guard train <id> <light|normal|intense>"));
            return;
        }
        Guard guard = resolve(nation, args[1]);
        if (guard == null) {
            messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        // An unparseable intensity prints the same usage line as missing arguments.
        MilitaryManager.TrainIntensity intensity = MilitaryManager.TrainIntensity.parse(args[2]);
        if (intensity == null) {
            sender.sendMessage(Messages.color("&cUsage: /cyp guard train <id> <light|normal|intense>"));
            return;
        }
        long minutes = switch (intensity) {
            case LIGHT -> military.getSettings().trainMinutesLight();
            case NORMAL -> military.getSettings().trainMinutesNormal();
            case INTENSE -> military.getSettings().trainMinutesIntense();
        };
        // Scaled by the nation's training-time multiplier, never below one minute.
        minutes = Math.max(1L, (long) Math.ceil(minutes * military.trainingTimeMultiplier(nation.getId())));
        // Only OK saves. ALREADY reports the guard as busy, and any other outcome is shown as
        // guard-not-found using the typed reference.
        switch (military.startTraining(guard.getId(), intensity, System.currentTimeMillis(), minutes)) {
            case OK -> {
                plugin.saveMilitaryAsync();
                messages.send(sender, "guard-training-started",
                        Messages.Placeholder.of("name", guard.getName()),
                        Messages.Placeholder.of("intensity", intensity.name()));
            }
            case ALREADY -> messages.send(sender, "guard-training-busy",
                    Messages.Placeholder.of("name", guard.getName()));
            default -> messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[1]));
        }
    }

    /**
     * /cyp guard muster <id> — a MIA guard respawns at the nation's capital,
     * or at the player if the capital's world is not loaded.
     */
    private void muster(CommandSender sender, String[] args) {
        var messages = plugin.getMessages();
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        Nation nation = commandedNation(sender);
        if (nation == null || args.length < 2) {
            if (nation != null) sender.sendMessage(Messages.color("&cUsage: /cyp guard muster <id>"));
            return;
        }
        Guard guard = resolve(nation, args[1]);
        if (guard == null) {
            messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        // Mustering only applies to a guard with no live body. liveBody first tries relinking, so
        // a body that was merely unlinked is found rather than duplicated.
        if (liveBody(guard) != null) {
            messages.send(sender, "guard-already-here",
                    Messages.Placeholder.of("name", guard.getName()));
            return;
        }
        org.bukkit.Location rally = player.getLocation();
        ChunkKey home = nation.getCapital();
        // The player's position stays as the fallback when the capital's world is not loaded.
        // Otherwise the rally point is the capital chunk's centre column, one block above the
        // highest block; chunk (3, -2) gives x 56 and z -24.
        org.bukkit.World world = Bukkit.getWorld(home.worldId());
        if (world != null) {
            rally = new org.bukkit.Location(world, home.x() * 16 + 8, world.getHighestBlockYAt(
                    home.x() * 16 + 8, home.z() * 16 + 8) + 1, home.z() * 16 + 8);
        }
        org.bukkit.entity.Pillager body = guardService.spawnBody(guard, rally,
                IdentityService.colorOf(nation) + nation.getName());
        // A failed spawn ends silently, leaving the record unchanged and still missing.
        if (body == null) return;
        // Unlike recruit, the guard's post is left as it was; only the entity id is replaced and
        // the engine relinked to it.
        guard.setEntityId(body.getUniqueId());
        engine.forgetBody(guard.getId());
        engine.relinkAll();
        military.markDirty();
        plugin.saveMilitaryAsync();
        messages.send(sender, "guard-mustered", Messages.Placeholder.of("name", guard.getName()));
    }

    private void dismiss(CommandSender sender, String[] args) {
        var messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null || args.length < 2) {
            if (nation != null) sender.sendMessage(Messages.color("&cUsage: /cyp guard dismiss <id>"));
            return;
        }
        Guard guard = resolve(nation, args[1]);
        if (guard == null) {
            messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        // Training is cancelled and the body looked up (relinking every tagged body) while the
        // guard record still exists, then the record is removed.
        military.cancelTraining(guard.getId());
        engine.relinkAll();
        org.bukkit.entity.Pillager body = engine.bodyOf(guard);
        military.dismiss(guard.getId());
        // Forgetting the mapping afterwards keeps the engine from pointing at a dismissed guard.
        if (body != null) body.remove();
        engine.forgetBody(guard.getId());
        plugin.saveMilitaryAsync();
        messages.send(sender, "guard-dismissed", Messages.Placeholder.of("name", guard.getName()));
    }

    /**
     * Only the subcommand word and the third argument of train are completed, both by
     * case-insensitive prefix. Guard ids and division names get an empty list.
     */
    public java.util.List<String> tabComplete(String[] args) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0],
                    java.util.List.of("recruit", "list", "info", "equip", "unequip",
                            "promote", "force", "train", "muster", "dismiss"), out);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("train")) {
            return StringUtil.copyPartialMatches(args[2],
                    java.util.List.of("light", "normal", "intense"), out);
        }
        return out;
    }
}
