/*
 * Runs the division subcommands for a player who holds the COMMAND permission in their nation.
 * handleDivision dispatches on the first argument, and every handler first resolves the sender's
 * nation through commandedNation. Handlers then look up divisions, guards, patrol paths, provinces
 * or occupations through the territory and military managers. Each successful change is applied to
 * the military manager and saved with saveMilitaryAsync before the sender gets a reply; a robbery
 * also calls saveEconomyAsync. Looting chains an occupation check, a war check, a cooldown,
 * fire-setting through ignite and a balance transfer between nations. tabComplete suggests
 * subcommand, division, order and loot mode names.
 */
package com.taldator.craftyourpapers.command.guard;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.military.Division;
import com.taldator.craftyourpapers.military.Guard;
import com.taldator.craftyourpapers.military.MilitaryEngine;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.military.PatrolPath;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.Province;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.StringUtil;

/**
 * The {@code /cyp division} sub-tree — commanders turning guards into armies
 * that follow orders.
 */
public final class DivisionCommands {

    /**
     * Supplies the message bundle, the diplomacy and economy managers, async saving and
     * nation-wide broadcasts.
     */
    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final MilitaryManager military;
    /**
     * Used only by info, to tell whether a guard currently has a body in the world.
     */
    private final MilitaryEngine engine;

    public DivisionCommands(CraftYourPapersPlugin plugin, TerritoryManager territory,
                            MilitaryManager military, MilitaryEngine engine) {
        // Each dependency is checked here, so a missing manager fails at construction and never
        // inside a command.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.military = Objects.requireNonNull(military, "military");
        this.engine = Objects.requireNonNull(engine, "engine");
    }

    /**
     * args[0] is the subcommand word and the rest are its operands. Every path returns true, so
     * usage and error replies are always sent from here.
     */
    public boolean handleDivision(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp division create <name> &8- &7Raise troops."));
            sender.sendMessage(Messages.color("&6/cyp division info [name] &8- &7/cyp division list"));
            sender.sendMessage(Messages.color("&6/cyp division add|remove <div> <guard>"));
            sender.sendMessage(Messages.color("&6/cyp division commander <div> <player|guard> &8- &7lead"));
            sender.sendMessage(Messages.color("&6/cyp division order <div> <garrison|patrol|attack|defend> [...]"));
            sender.sendMessage(Messages.color("&6/cyp division loot <burn|rob|both> &8- &7pillage here"));
            sender.sendMessage(Messages.color("&6/cyp division delete <name>"));
            return true;
        }
        // Lowercasing with Locale.ROOT keeps matching the same on every server locale, so "INFO"
        // always reaches info.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(sender, args);
            case "info" -> info(sender, args);
            case "list" -> list(sender);
            case "add" -> assign(sender, args, true);
            case "remove" -> assign(sender, args, false);
            case "commander" -> commander(sender, args);
            case "order" -> order(sender, args);
            case "loot" -> loot(sender, args);
            case "delete" -> delete(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * The commanding player's own nation — must be a nation the player may
     * command — or {@code null} after replying.
     */
    private Nation commandedNation(CommandSender sender) {
        // Checks run in order: a console sender is refused, then a player without a nation, then a
        // member lacking COMMAND. Each refusal sends its own message, so callers only need to
        // return on null.
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "player-only");
            return null;
        }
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

    private void create(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp division create <name>"));
            return;
        }
        // A null result means the military manager rejected the name under its own rules, and that
        // is reported as a bad name. Nothing is saved in that case.
        Division division = military.createDivision(nation.getId(), args[1]);
        if (division == null) {
            messages.send(sender, "division-bad-name", Messages.Placeholder.of("name", args[1]));
            return;
        }
        plugin.saveMilitaryAsync();
        messages.send(sender, "division-created", Messages.Placeholder.of("name", division.getName()));
    }

    private void info(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        Division division;
        // With a name, only a division of the sender's own nation is found. Without one, the first
        // entry of divisionsOf is shown, in whatever order that method returns.
        if (args.length >= 2) {
            division = military.getDivisionOfNation(nation.getId(), args[1]);
            if (division == null) {
                messages.send(sender, "division-not-found", Messages.Placeholder.of("name", args[1]));
                return;
            }
        } else {
            List<Division> all = military.divisionsOf(nation.getId());
            if (all.isEmpty()) {
                messages.send(sender, "division-list-empty");
                return;
            }
            division = all.get(0);
        }
        // How many members still stand as real bodies.
        int live = 0;
        // A guard id counts toward the total even when its guard record is gone or has no spawned
        // body, so live never exceeds total. For example, five ids with two bodies in the world
        // show as 2 of 5.
        for (UUID guardId : division.getGuards()) {
            Guard guard = military.getGuard(guardId);
            if (guard != null && engine.bodyOf(guard) != null) live++;
        }
        // A commanding player takes priority over a sergeant. If neither is set, "?" is shown.
        String commander = "?";
        if (division.getCommanderPlayer() != null) {
            commander = displayName(division.getCommanderPlayer());
        } else if (division.getSergeantGuard() != null) {
            Guard sergeant = military.getGuard(division.getSergeantGuard());
            // A sergeant id whose guard record no longer exists is shown as "Sgt ?".
            commander = "Sgt " + (sergeant == null ? "?" : sergeant.getName());
        }
        sender.sendMessage(messages.prefixed("division-info-header", Messages.Placeholder.of("name", division.getName())));
        sender.sendMessage(Messages.color(messages.get("division-info-commander",
                Messages.Placeholder.of("commander", commander))));
        sender.sendMessage(Messages.color(messages.get("division-info-strength",
                Messages.Placeholder.of("live", String.valueOf(live)),
                Messages.Placeholder.of("total", String.valueOf(division.getGuards().size())))));
        sender.sendMessage(Messages.color(messages.get("division-info-order",
                Messages.Placeholder.of("order", describeOrder(division.getOrder())))));
    }

    /**
     * The switch has no default branch, so adding an order type without a case here stops the code
     * from compiling.
     */
    private static String describeOrder(Division.Order order) {
        return switch (order.type()) {
            case GARRISON -> "GARRISON";
            case PATROL -> "PATROL";
            case ATTACK -> "ATTACK";
            case DEFEND -> "DEFEND";
        };
    }

    /**
     * Lists only the divisions of the sender's own nation, each with its member count and current
     * order type.
     */
    private void list(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        List<Division> all = military.divisionsOf(nation.getId());
        if (all.isEmpty()) {
            messages.send(sender, "division-list-empty");
            return;
        }
        sender.sendMessage(Messages.color(messages.get("division-list-header")));
        for (Division division : all) {
            sender.sendMessage(Messages.color(messages.get("division-list-line",
                    Messages.Placeholder.of("name", division.getName()),
                    Messages.Placeholder.of("count", String.valueOf(division.getGuards().size())),
                    Messages.Placeholder.of("order", describeOrder(division.getOrder())))));
        }
    }

    /**
     * Backs both add and remove; the add flag picks which. The usage text echoes args[0], so it
     * names the subcommand that was actually typed.
     */
    private void assign(CommandSender sender, String[] args, boolean add) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp division " + args[0] + " <division> <guard>"));
            return;
        }
        Division division = military.getDivisionOfNation(nation.getId(), args[1]);
        if (division == null) {
            messages.send(sender, "division-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        Guard guard = null;
        // Resolve a name or a short id — the guard whose name matches wins, else the first guard
        // whose id starts with the reference.
        for (Guard candidate : military.guardsOf(nation.getId())) {
            // A leading "#" is stripped for the id test, and the name test accepts the raw text or
            // "#" plus the reference. So a guard named "#Bob" is found by "Bob" or "#Bob". An id
            // reference such as "#3F2A" is lowercased to "3f2a" and compared against the lowercase
            // UUID text.
            String ref = args[2].startsWith("#") ? args[2].substring(1) : args[2];
            if (candidate.getName().equalsIgnoreCase(args[2])
                    || candidate.getName().equalsIgnoreCase("#" + ref)) {
                guard = candidate;
                break;
            }
            // Only the first id-prefix match is kept. The loop still goes on, so a later exact
            // name match replaces it and ends the search.
            if (guard == null && candidate.getId().toString().startsWith(ref.toLowerCase(Locale.ROOT))) guard = candidate;
        }
        if (guard == null) {
            messages.send(sender, "guard-not-found", Messages.Placeholder.of("id", args[2]));
            return;
        }
        boolean changed;
        if (add) {
            // assignGuard reports whether membership changed. Adding a guard that is already a
            // member therefore saves and reports nothing.
            changed = military.assignGuard(division.getId(), guard.getId());
        } else {
            // Only a guard of the named division is removed from it.
            changed = division.getId().equals(guard.getDivisionId()) && military.unassignGuard(guard.getId());
        }
        // Nothing is saved or reported when there is no change.
        if (changed) {
            plugin.saveMilitaryAsync();
            messages.send(sender, add ? "division-added" : "division-removed",
                    Messages.Placeholder.of("guard", guard.getName()),
                    Messages.Placeholder.of("division", division.getName()));
        }
    }

    /**
     * Naming a commander needs both the COMMAND permission and nation leadership. Leadership is
     * checked after the usage check, so a short command shows usage even to a non-leader.
     */
    private void commander(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp division commander <division> <player|guard>"));
            return;
        }
        if (!nation.isLeader(player.getUniqueId())) {
            messages.send(sender, "nation-not-leader");
            return;
        }
        Division division = military.getDivisionOfNation(nation.getId(), args[1]);
        if (division == null) {
            messages.send(sender, "division-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // A sergeant guard first...
        Guard sergeant = null;
        // Uses the same name-or-id-prefix resolution as assign. A guard that matches always takes
        // precedence over a player with the same name.
        for (Guard candidate : military.guardsOf(nation.getId())) {
            String ref = args[2].startsWith("#") ? args[2].substring(1) : args[2];
            if (candidate.getName().equalsIgnoreCase(args[2])
                    || candidate.getName().equalsIgnoreCase("#" + ref)) {
                sergeant = candidate;
                break;
            }
            if (sergeant == null && candidate.getId().toString().startsWith(ref.toLowerCase(Locale.ROOT))) sergeant = candidate;
        }
        if (sergeant != null) {
            // Only a guard whose role is SERGEANT may lead, and any other matched guard ends the
            // command.
            if (sergeant.getRole() != Guard.Role.SERGEANT) {
                messages.send(sender, "division-not-sergeant", Messages.Placeholder.of("name", sergeant.getName()));
                return;
            }
            // A sergeant who is not yet a member is first added to the division, so the leader
            // always belongs to the division they lead.
            if (!division.getGuards().contains(sergeant.getId())) {
                military.assignGuard(division.getId(), sergeant.getId());
            }
            // setSergeantGuard changes the division object directly, so markDirty flags the
            // military data before it is saved.
            division.setSergeantGuard(sergeant.getId());
            military.markDirty();
            plugin.saveMilitaryAsync();
            messages.send(sender, "division-commander-sergeant",
                    Messages.Placeholder.of("name", sergeant.getName()),
                    Messages.Placeholder.of("division", division.getName()));
            return;
        }
        // ...else a member of the nation.
        OfflinePlayer officer = Bukkit.getOfflinePlayer(args[2]);
        Nation officerNation = territory.getPlayerNation(officer.getUniqueId());
        // The player must belong to the sender's own nation. The reply reuses the not-a-member
        // message key.
        if (officerNation == null || !officerNation.getId().equals(nation.getId())) {
            messages.send(sender, "nation-kick-no-member",
                    Messages.Placeholder.of("target", args[2]));
            return;
        }
        // The sergeant field is left as it is. info shows the player when both are set.
        division.setCommanderPlayer(officer.getUniqueId());
        military.markDirty();
        plugin.saveMilitaryAsync();
        messages.send(sender, "division-commander-player",
                Messages.Placeholder.of("name", nameOf(officer)),
                Messages.Placeholder.of("division", division.getName()));
    }

    /**
     * Every order type is validated before anything is stored, so a failed check leaves the
     * division's current order unchanged.
     */
    private void order(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp division order <division> <garrison|patrol <path>|attack <nation>|defend <province>>"));
            return;
        }
        Division division = military.getDivisionOfNation(nation.getId(), args[1]);
        if (division == null) {
            messages.send(sender, "division-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        Division.Order order;
        switch (args[2].toLowerCase(Locale.ROOT)) {
            // A garrison holds the chunk the sender is standing in when the order is given.
            case "garrison" -> order = Division.Order.garrison(ChunkKey.of(player.getLocation()));
            case "patrol" -> {
                if (args.length < 4) {
                    sender.sendMessage(Messages.color("&cUsage: /cyp division order <division> patrol <path>"));
                    return;
                }
                PatrolPath path = military.getPatrolOfNation(nation.getId(), args[3]);
                // The path must exist for this nation and hold at least one point.
                if (path == null || path.getPoints().isEmpty()) {
                    messages.send(sender, "patrol-not-ready", Messages.Placeholder.of("name", args[3]));
                    return;
                }
                order = Division.Order.patrol(path.getId());
            }
            case "attack" -> {
                if (args.length < 4) {
                    sender.sendMessage(Messages.color("&cUsage: /cyp division order <division> attack <nation>"));
                    return;
                }
                Nation target = territory.getNationByName(args[3]);
                if (target == null) {
                    messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[3]));
                    return;
                }
                if (target.getId().equals(nation.getId())) {
                    messages.send(sender, "cannot-target-self");
                    return;
                }
                DiplomacyManager diplomacy = plugin.getDiplomacyManager();
                // A missing diplomacy manager counts as "not at war", so no attack order can be
                // given without one.
                if (diplomacy == null || diplomacy.getRelation(nation.getId(), target.getId()) != RelationType.WAR) {
                    messages.send(sender, "division-no-war", Messages.Placeholder.of("nation", target.getName()));
                    return;
                }
                // The attack stores the target nation together with the chunk the sender currently
                // stands in.
                order = Division.Order.attack(target.getId(), ChunkKey.of(player.getLocation()));
            }
            case "defend" -> {
                if (args.length < 4) {
                    sender.sendMessage(Messages.color("&cUsage: /cyp division order <division> defend <province>"));
                    return;
                }
                // Only a province of the sender's own nation can be defended.
                Province province = territory.getProvinceOfNation(nation.getId(), args[3]);
                if (province == null) {
                    messages.send(sender, "province-not-found", Messages.Placeholder.of("name", args[3]));
                    return;
                }
                order = Division.Order.defend(province.getId());
            }
            default -> {
                sender.sendMessage(Messages.color("&cUsage: /cyp division order <division> <garrison|patrol|attack|defend>"));
                return;
            }
        }
        // The order is stored through the military manager rather than on the division, then
        // saved.
        military.setOrder(division.getId(), order);
        plugin.saveMilitaryAsync();
        messages.send(sender, "division-ordered",
                Messages.Placeholder.of("division", division.getName()),
                Messages.Placeholder.of("order", describeOrder(order)));
    }

    /**
     * A name that is not found and a delete the manager refuses get the same not-found reply. On
     * success, the reply echoes the name as typed.
     */
    private void delete(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp division delete <name>"));
            return;
        }
        Division division = military.getDivisionOfNation(nation.getId(), args[1]);
        if (division == null || !military.deleteDivision(division.getId())) {
            messages.send(sender, "division-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        plugin.saveMilitaryAsync();
        messages.send(sender, "division-deleted", Messages.Placeholder.of("name", args[1]));
    }

    /**
     * Steps run in a fixed order: mode, occupied ground, war, cooldown, fire, then robbery. Any
     * failure before the robbery changes nothing, and the cooldown starts only after success.
     */
    private void loot(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp division loot <burn|rob|both>"));
            return;
        }
        boolean burn;
        boolean rob;
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "burn" -> { burn = true; rob = false; }
            case "rob" -> { burn = false; rob = true; }
            case "both" -> { burn = true; rob = true; }
            default -> {
                sender.sendMessage(Messages.color("&cUsage: /cyp division loot <burn|rob|both>"));
                return;
            }
        }
        // The sender must stand in a chunk that is occupied and whose occupier is their own
        // nation.
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        Occupation occupation = military.getOccupation(chunk);
        if (occupation == null || !occupation.isOccupied()
                || !occupation.getOccupierNation().equals(nation.getId())) {
            messages.send(sender, "loot-no-ground");
            return;
        }
        DiplomacyManager diplomacy = plugin.getDiplomacyManager();
        // War is checked against the chunk's owner nation, not its occupier. A missing diplomacy
        // manager refuses the loot.
        if (diplomacy == null
                || diplomacy.getRelation(nation.getId(), occupation.getOwnerNation()) != RelationType.WAR) {
            messages.send(sender, "loot-no-war");
            return;
        }
        // Hours are converted to milliseconds in long arithmetic; for example, 2 hours gives
        // 7,200,000 ms. A setting of zero or less disables the cooldown.
        long cooldown = military.getSettings().lootCooldownHours() * 3_600_000L;
        if (cooldown > 0 && System.currentTimeMillis() - occupation.getLootedAt() < cooldown) {
            messages.send(sender, "loot-cooldown");
            return;
        }
        // Burning needs a flint and steel or a lava bucket at hand.
        if (burn && !ignite(player, chunk)) {
            messages.send(sender, "loot-need-fire");
            return;
        }
        // Reached only once any requested burn has succeeded, so a player without fire loses the
        // robbery as well.
        long stolen = 0;
        if (rob) {
            EconomyManager economy = plugin.getEconomyManager();
            // Without an economy manager nothing is stolen. The loot still succeeds with 0 and
            // still starts the cooldown.
            if (economy != null) {
                long balance = economy.balanceOf(occupation.getOwnerNation());
                // Integer arithmetic rounds down. A balance of 250 at 10 percent gives 25, while a
                // balance of 5 at 10 percent gives 50 / 100 = 0, and nothing moves.
                stolen = balance * military.getSettings().lootRobPercent() / 100;
                if (stolen > 0) {
                    // Charging the owner and refunding the looter moves the same amount between
                    // the two nations. The economy is saved only when something actually moved.
                    economy.charge(occupation.getOwnerNation(), stolen);
                    economy.refund(nation.getId(), stolen);
                    plugin.saveEconomyAsync();
                }
            }
        }
        // The timestamp is set only after burning and robbing, so a refused attempt never starts
        // the cooldown.
        occupation.setLootedAt(System.currentTimeMillis());
        military.markDirty();
        plugin.saveMilitaryAsync();
        messages.send(sender, "loot-done",
                Messages.Placeholder.of("burned", burn ? "fire" : "-"),
                Messages.Placeholder.of("stolen", String.valueOf(stolen)));
        territory.getNation(occupation.getOwnerNation());
        // The owner nation's members learn who looted them and how much was taken.
        plugin.broadcastNation(occupation.getOwnerNation(), "loot-victim",
                Messages.Placeholder.of("nation", nation.getName()),
                Messages.Placeholder.of("stolen", String.valueOf(stolen)));
    }

    /**
     * Lights up to 25 fires above flammable blocks across the chunk, wearing
     * one notch of a flint and steel if the player carries one. Returns
     * {@code false} when the player has neither a flint and steel nor a lava
     * bucket.
     */
    private boolean ignite(Player player, ChunkKey chunk) {
        PlayerInventory inventory = player.getInventory();
        boolean hasFlint = inventory.contains(Material.FLINT_AND_STEEL);
        boolean hasLava = inventory.contains(Material.LAVA_BUCKET);
        // A lava bucket alone is enough to set fires, and the code never consumes or changes it.
        if (!hasFlint && !hasLava) return false;

        World world = player.getWorld();
        int lit = 0;
        // Chunk coordinates become block coordinates by multiplying by 16. For example, chunk (-2,
        // 3) covers x from -32 to -17 and z from 48 to 63.
        int baseX = chunk.x() * 16;
        int baseZ = chunk.z() * 16;
        Random random = new Random();
        // The cap of 25 is tested in all three loops, so scanning stops as soon as the 25th fire
        // is lit.
        for (int dx = 0; dx < 16 && lit < 25; dx++) {
            for (int dz = 0; dz < 16 && lit < 25; dz++) {
                // Sample every third block of the column.
                for (int dy = world.getMinHeight(); dy < world.getMaxHeight() && lit < 25; dy += 3) {
                    Block block = world.getBlockAt(baseX + dx, dy, baseZ + dz);
                    // Only an air block resting on a flammable block can catch, each with a 25
                    // percent chance. A chunk with no flammable surface lights no fires at all.
                    if (!block.getType().isAir()) continue;
                    if (block.getRelative(0, -1, 0).getType().isFlammable()
                            && random.nextFloat() < 0.25f) {
                        block.setType(Material.FIRE);
                        lit++;
                    }
                }
            }
        }
        // Only the first flint and steel found wears a notch, and it breaks once worn out.
        if (hasFlint) {
            // The loop stops at the first flint and steel in the contents, even when its meta is
            // not Damageable.
            for (ItemStack stack : inventory.getContents()) {
                if (stack != null && stack.getType() == Material.FLINT_AND_STEEL) {
                    ItemMeta meta = stack.getItemMeta();
                    if (meta instanceof Damageable damageable) {
                        damageable.setDamage(damageable.getDamage() + 1);
                        stack.setItemMeta(meta);
                        // Once the damage reaches the material's maximum durability, an amount of
                        // 0 removes the stack.
                        if (damageable.getDamage() >= Material.FLINT_AND_STEEL.getMaxDurability()) stack.setAmount(0);
                    }
                    break;
                }
            }
        }
        // Returns true whenever a fire tool was present, even if no fire was lit.
        return true;
    }

    /**
     * args[0] is the subcommand. Suggestions depend on how many arguments have been typed so far.
     */
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0],
                    List.of("create", "info", "list", "add", "remove", "commander", "order", "loot", "delete"), out);
        }
        // For info, add, remove, commander, order and delete, the second argument is a division
        // name.
        if (args.length == 2 && !args[0].equalsIgnoreCase("create") && !args[0].equalsIgnoreCase("list")
                && !args[0].equalsIgnoreCase("loot")) {
            return divisionNames(sender, args[1], out);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("order")) {
            return StringUtil.copyPartialMatches(args[2], List.of("garrison", "patrol", "attack", "defend"), out);
        }
        // This branch is needed because loot's second argument is a mode, not a division, and the
        // division-name branch above skips loot.
        if (args.length == 2 && args[0].equalsIgnoreCase("loot")) {
            return StringUtil.copyPartialMatches(args[1], List.of("burn", "rob", "both"), out);
        }
        return out;
    }

    /**
     * Suggestions need only nation membership, without the COMMAND check. Non-players and players
     * without a nation get an empty list.
     */
    private List<String> divisionNames(CommandSender sender, String prefix, List<String> out) {
        List<String> names = new ArrayList<>();
        if (sender instanceof Player player) {
            Nation nation = territory.getPlayerNation(player.getUniqueId());
            if (nation != null) {
                for (Division division : military.divisionsOf(nation.getId())) {
                    names.add(division.getName());
                }
            }
        }
        return StringUtil.copyPartialMatches(prefix, names, out);
    }

    /**
     * An unknown name falls back to the first eight characters of the UUID. For example,
     * "3f2a9c1e-0b7d-..." is shown as "3f2a9c1e".
     */
    private static String displayName(UUID player) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(player);
        String name = offline.getName();
        return name != null ? name : player.toString().substring(0, 8);
    }

    /**
     * Works like displayName but takes a resolved OfflinePlayer, falling back to the same
     * eight-character UUID prefix.
     */
    private static String nameOf(OfflinePlayer player) {
        String name = player.getName();
        return name != null ? name : player.getUniqueId().toString().substring(0, 8);
    }
}
