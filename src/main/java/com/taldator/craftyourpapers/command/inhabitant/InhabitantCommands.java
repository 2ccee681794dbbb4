/*
 * Handles the /cyp inhabitant subcommands, which link nearby villagers to the caller's nation.
 * register and release first resolve the caller's nation through commandedNation, pick the closest
 * live villager around the player and check InhabitantManager for an existing record. After a
 * successful change, each calls saveInhabitantsAsync. register also requires the villager's chunk
 * to be claimed by that nation and a bed within reach, and it stores the bed's chunk and block
 * coordinates in the new record. list needs only membership in a nation and reports totals for
 * that nation's inhabitants.
 */
package com.taldator.craftyourpapers.command.inhabitant;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.inhabitants.InhabitantManager;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.util.StringUtil;

/**
 * The villagers-as-inhabitants registry ({@code /cyp inhabitant}). Registration needs
 * the villager to stand on land claimed by the caller's nation and a bed nearby;
 * release forgets a villager registered to the caller's nation.
 *
 * @see InhabitantManager
 */
public final class InhabitantCommands {

    private final CraftYourPapersPlugin plugin;
    /**
     * Claims and the player-to-nation lookup come from here; inhabitant records are read and
     * changed only through the manager below.
     */
    private final TerritoryManager territory;
    private final InhabitantManager inhabitants;

    public InhabitantCommands(CraftYourPapersPlugin plugin, TerritoryManager territory,
                              InhabitantManager inhabitants) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.inhabitants = Objects.requireNonNull(inhabitants, "inhabitants");
    }

    /** {@code /cyp inhabitant <sub>} — returns {@code true}; usage printed inline. */
    public boolean handleInhabitant(CommandSender sender, String[] args) {
        // With no subcommand the help lines are printed and the command still counts as handled.
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp inhabitant register &8- &7bed a nearby villager."));
            sender.sendMessage(Messages.color("&6/cyp inhabitant release &8- &7free a nearby villager."));
            sender.sendMessage(Messages.color("&6/cyp inhabitant list &8- &7census."));
            return true;
        }
        // Matching is done on the lowercased name under Locale.ROOT, so "REGISTER" and "Register"
        // both select register.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "register" -> register(sender);
            case "release" -> release(sender);
            case "list" -> list(sender);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /** Nation the sender commands, with permission, or {@code null} (messaged). */
    private Nation commandedNation(CommandSender sender) {
        // Each failing check sends its own message before returning null, so callers can simply
        // return when they get null.
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "player-only");
            return null;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            plugin.getMessages().send(sender, "nation-not-in");
            return null;
        }
        // Membership alone is not enough to register or release; the player's nation must grant
        // them CLAIM.
        if (!nation.hasPermission(player.getUniqueId(), "CLAIM")) {
            plugin.getMessages().send(sender, "nation-no-permission");
            return null;
        }
        return nation;
    }

    /** Nearest living villager within range, or {@code null}. */
    private Villager nearestVillager(Player player, double range) {
        Villager best = null;
        // The best distance starts at range squared, and only strictly smaller distances win, so a
        // villager exactly at range is skipped. The search box is a cube, so its corners reach
        // further: with range 5 a villager at offset (5,5,5) has squared distance 75, which
        // exceeds 25, and is ignored.
        double bestDistance = range * range;
        for (Entity entity : player.getNearbyEntities(range, range, range)) {
            if (entity instanceof Villager villager && !villager.isDead()) {
                // Squared distances are compared, which gives the same order as true distances
                // without taking square roots.
                double distance = villager.getLocation().distanceSquared(player.getLocation());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = villager;
                }
            }
        }
        return best;
    }

    private void register(CommandSender sender) {
        Messages messages = plugin.getMessages();
        // The sender must be a player here to search around them; commandedNation then checks
        // nation and permission.
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        Nation nation = commandedNation(sender);
        if (nation == null) return;

        // The search radius is 5 blocks, tighter than the 8 used by release.
        Villager villager = nearestVillager(player, 5);
        if (villager == null) {
            messages.send(sender, "inhabitant-no-villager");
            return;
        }
        InhabitantManager.Inhabitant existing = inhabitants.getByVillager(villager.getUniqueId());
        // The claim and bed checks run only for villagers not yet registered, so a known villager
        // is answered from its record alone.
        if (existing != null) {
            // Already registered: the existing record is left untouched, and only the nation that
            // holds it is told the villager is its inhabitant.
            messages.send(sender, existing.nationId().equals(nation.getId()) ? "inhabitant-registered" : "inhabitant-not-yours");
            return;
        }
        // Land ownership is checked at the villager's chunk, not the player's, so the villager
        // itself must stand on the nation's claim.
        ChunkKey chunk = ChunkKey.of(villager.getLocation());
        Claim claim = territory.getClaim(chunk);
        if (claim == null || !claim.ownedBy(nation.getId())) {
            messages.send(sender, "inhabitant-no-land");
            return;
        }
        // The bed is searched around the villager, within 8 blocks horizontally.
        Block bed = nearestBed(villager.getLocation(), 8);
        if (bed == null) {
            messages.send(sender, "inhabitant-no-bed");
            return;
        }
        // The record keeps the claim's province, the bed's chunk and its block coordinates, so
        // later code can find the bed without searching again.
        inhabitants.register(new InhabitantManager.Inhabitant(villager.getUniqueId(), nation.getId(),
                claim.provinceId(), ChunkKey.of(bed.getLocation()), bed.getX(), bed.getY(), bed.getZ(), 0L));
        plugin.saveInhabitantsAsync();
        messages.send(sender, "inhabitant-registered");
    }

    /** Nearest bed block (tag {@code BEDS}) within range, or {@code null}. */
    private Block nearestBed(Location origin, double range) {
        // The range is truncated to whole blocks for the loop bounds, while the distance check
        // below still uses the exact range squared.
        int radius = (int) range;
        Block best = null;
        double bestDistance = range * range;
        World world = origin.getWorld();
        // A location with no world cannot be scanned, so no bed is reported.
        if (world == null) return null;
        // The vertical span is fixed at 3 blocks above and below whatever the range. With range 8
        // the scan covers 17 × 7 × 17 = 2023 positions.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = origin.getBlockX() + dx;
                    int z = origin.getBlockZ() + dz;
                    // Shifting right by 4 turns a block coordinate into its chunk coordinate, also
                    // for negatives: -1 >> 4 is -1, and 17 >> 4 is 1. Positions in chunks that are
                    // not loaded are skipped, so the scan reads only blocks that are already in
                    // memory.
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                    Block block = world.getBlockAt(x, origin.getBlockY() + dy, z);
                    if (!Tag.BEDS.isTagged(block.getType())) continue;
                    // Block locations sit at the block's corner, so distances are measured from
                    // that corner to the villager's position.
                    double distance = block.getLocation().distanceSquared(origin);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = block;
                    }
                }
        return best;
    }

    private void release(CommandSender sender) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        Nation nation = commandedNation(sender);
        if (nation == null) return;
        // Release searches 8 blocks around the player, a wider radius than register's 5.
        Villager villager = nearestVillager(player, 8);
        if (villager == null) {
            messages.send(sender, "inhabitant-no-villager");
            return;
        }
        InhabitantManager.Inhabitant existing = inhabitants.getByVillager(villager.getUniqueId());
        // A villager with no record and one held by another nation get the same answer.
        if (existing == null || !existing.nationId().equals(nation.getId())) {
            messages.send(sender, "inhabitant-not-yours");
            return;
        }
        // The record is removed by villager id, then saved.
        inhabitants.unregister(villager.getUniqueId());
        plugin.saveInhabitantsAsync();
        messages.send(sender, "inhabitant-released");
    }

    private void list(CommandSender sender) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        // Unlike register and release, listing needs no CLAIM permission; any member of a nation
        // can see its census.
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        List<InhabitantManager.Inhabitant> census = inhabitants.ofNation(nation.getId());
        if (census.isEmpty()) {
            messages.send(sender, "inhabitant-empty");
            return;
        }
        // The header shows both the total and how many records report isHomeless; individual
        // inhabitants are not listed.
        long homeless = census.stream().filter(InhabitantManager.Inhabitant::isHomeless).count();
        sender.sendMessage(messages.prefixed("inhabitant-list-header",
                Messages.Placeholder.of("count", String.valueOf(census.size())),
                Messages.Placeholder.of("homeless", String.valueOf(homeless))));
    }

    /** Tab-completion for the {@code /cyp inhabitant} subcommands. */
    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        // Completion is offered only for the subcommand word itself; later arguments get an empty
        // list.
        if (args.length == 1)
            return StringUtil.copyPartialMatches(args[0], List.of("register", "release", "list"), out);
        return out;
    }
}
