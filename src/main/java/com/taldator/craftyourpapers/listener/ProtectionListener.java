package com.taldator.craftyourpapers.listener;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.config.PluginConfig;
import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.orgs.OrgManager;
import com.taldator.craftyourpapers.orgs.Organization;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Protects claimed chunks and organization areas from block edits, container
 * access and bucket use by outsiders, keeps explosions out of claimed land,
 * and blocks PVP between members of the same nation or of pact partners.
 * Denials come with a short, rate-limited warning naming the land's owner.
 */
public final class ProtectionListener implements Listener {

    /** Permission that skips every protection check. */
    public static final String BYPASS_PERMISSION = "cyp.bypass";

    /**
     * Two-second window, so holding the break key gives one warning instead of one per event.
     * Block edits, interactions and buckets all share this window.
     */
    private static final long WARN_COOLDOWN_MILLIS = 2_000L;

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager manager;
    /**
     * Time of the last warning, in epoch millis, per player id. One entry covers every kind of
     * denial.
     */
    private final Map<UUID, Long> lastWarn = new ConcurrentHashMap<>();

    /** Optional diplomacy hook for pact PVP protection; {@code null} disables. */
    private volatile DiplomacyManager diplomacy;

    /** Optional organization areas, for org protection; {@code null} disables. */
    private volatile OrgManager orgs;

    /** Optional military hook: occupied land is protected by the occupier, not the owner. */
    private volatile MilitaryManager military;

    public ProtectionListener(CraftYourPapersPlugin plugin, TerritoryManager manager) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    /** Installs the diplomacy hook used for pact PVP protection. */
    public void setDiplomacyManager(DiplomacyManager diplomacy) {
        this.diplomacy = diplomacy;
    }

    /** Installs the organization areas used for org protection. */
    public void setOrgManager(OrgManager orgs) {
        this.orgs = orgs;
    }

    /** Installs the military hook: in occupied land, the occupier's people stand in. */
    public void setMilitaryManager(MilitaryManager military) {
        this.military = military;
    }

    /**
     * HIGH priority with ignoreCancelled: runs after lower-priority handlers and skips events they
     * already cancelled, so nothing here is denied or warned twice.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!plugin.getPluginConfig().isProtectionBlocks()) return;
        if (cannotEdit(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            warn(event.getPlayer(), event.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.getPluginConfig().isProtectionBlocks()) return;
        if (cannotEdit(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            warn(event.getPlayer(), event.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.getPluginConfig().isProtectionContainers()) return;
        if (!event.hasBlock()) return;
        Action action = event.getAction();
        // Only right-clicks on a block and physical triggers such as pressure plates are checked.
        // Left-clicks pass, since actual breaking arrives as a BlockBreakEvent.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.PHYSICAL) return;
        Block block = event.getClickedBlock();
        // getClickedBlock is nullable in the API, so this guard stays even after hasBlock.
        if (block == null) return;
        if (cannotEdit(event.getPlayer(), block)) {
            event.setCancelled(true);
            warn(event.getPlayer(), block);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (!plugin.getPluginConfig().isProtectionBuckets()) return;
        if (cannotEdit(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            warn(event.getPlayer(), event.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!plugin.getPluginConfig().isProtectionBuckets()) return;
        if (cannotEdit(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            warn(event.getPlayer(), event.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!plugin.getPluginConfig().isProtectionExplosions()) return;
        // There is no player check here, so an owner's own explosion cannot break blocks in
        // claimed chunks either. Blocks in unclaimed chunks are still destroyed, and entity damage
        // is untouched.
        event.blockList().removeIf(block -> manager.getClaim(ChunkKey.of(block.getChunk())) != null);
    }

    /**
     * Blocks hits between members of the same nation when same-nation PVP
     * blocking is on in {@code config.yml}, unless friendly fire is allowed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        // Only player victims count; mobs and other entities take damage normally.
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = resolveAttacker(event);
        if (attacker == null) return;
        if (attacker.hasPermission(BYPASS_PERMISSION)) return;

        Nation attackerNation = manager.getPlayerNation(attacker.getUniqueId());
        Nation victimNation = manager.getPlayerNation(victim.getUniqueId());
        if (attackerNation == null || victimNation == null) return;
        // Hits across different nations are left to onPactPvp, which receives the same event.
        if (!attackerNation.getId().equals(victimNation.getId())) return;

        PluginConfig config = plugin.getPluginConfig();
        // Cancelled only when both flags agree: same-nation blocking on and friendly fire off.
        if (!config.isBlockSameNationPvp() || config.isFriendlyFireAllowed()) return;
        event.setCancelled(true);
        plugin.getMessages().send(attacker, "pvp-same-nation");
    }

    /**
     * Blocks hits between nations bound by an alliance or a non-aggression
     * pact, unless friendly fire is allowed in {@code config.yml}.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPactPvp(EntityDamageByEntityEvent event) {
        // Read the volatile field once, so a concurrent setter cannot null it between the check
        // and the use.
        DiplomacyManager diplomacy = this.diplomacy;
        if (diplomacy == null) return;
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = resolveAttacker(event);
        if (attacker == null) return;
        if (attacker.hasPermission(BYPASS_PERMISSION)) return;

        Nation attackerNation = manager.getPlayerNation(attacker.getUniqueId());
        Nation victimNation = manager.getPlayerNation(victim.getUniqueId());
        if (attackerNation == null || victimNation == null) return;
        // Same-nation hits belong to onPvp, which has its own config switch.
        if (attackerNation.getId().equals(victimNation.getId())) return;

        RelationType relation = diplomacy.getRelation(attackerNation.getId(), victimNation.getId());
        // War, trade and neutral relations leave PVP alone.
        if (relation != RelationType.ALLIANCE && relation != RelationType.NON_AGGRESSION) return;
        // Unlike onPvp, isBlockSameNationPvp does not gate this one; friendly fire is the only
        // switch.
        if (plugin.getPluginConfig().isFriendlyFireAllowed()) return;

        event.setCancelled(true);
        plugin.getMessages().send(attacker, "pvp-pact");
    }

    /** A melee player or the player behind a projectile, or null for anything else. */
    private static Player resolveAttacker(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) return player;
        // A projectile counts as its shooter's hit. Projectiles from mobs or dispensers have a
        // non-player shooter and are ignored.
        if (event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) return shooter;
        return null;
    }

    /**
     * True when the player may not interact with this block. In organization
     * areas only members may edit: members of international organizations
     * always, members of other organizations only when they belong to its home
     * nation, and for government organizations only with the CLAIM permission.
     * In claimed land only the owning nation's people may edit, or the
     * occupier's people while the land is occupied.
     */
    private boolean cannotEdit(Player player, Block block) {
        if (player.hasPermission(BYPASS_PERMISSION)) return false;
        ChunkKey key = ChunkKey.of(block.getChunk());

        // An organization area takes precedence over a claim. When an org sits on the chunk, the
        // claim below is never consulted.
        UUID orgId = orgs == null ? null : orgs.getOrgAt(key);
        if (orgId != null) {
            Organization org = orgs.getOrg(orgId);
            if (org == null) return false;
            // Outsiders to the organization are always denied, whatever their nation.
            if (!org.isMember(player.getUniqueId())) return true;
            // International organizations let any member edit, regardless of that member's nation.
            if (org.getScope() == Organization.Scope.INTERNATIONAL) return false;
            Nation playerNation = manager.getPlayerNation(player.getUniqueId());
            if (playerNation != null && playerNation.getId().equals(org.getHomeNation())) {
                // Government organizations additionally require the CLAIM permission.
                return org.getScope() == Organization.Scope.GOVERNMENT
                        && !playerNation.hasPermission(player.getUniqueId(), NationPermission.CLAIM);
            }
            // Members from outside the home nation may not edit.
            return true;
        }

        Claim claim = manager.getClaim(key);
        if (claim == null) return false;
        // An active occupation replaces the owner. The owning nation's own people are locked out,
        // and the occupier's people may edit.
        Occupation occupation = military == null ? null : military.getOccupation(key);
        if (occupation != null && occupation.isOccupied()) {
            Nation landNation = manager.getPlayerNation(player.getUniqueId());
            // A player with no nation is always denied on claimed or occupied land.
            return landNation == null || !landNation.getId().equals(occupation.getOccupierNation());
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        return nation == null || !nation.getId().equals(claim.nationId());
    }

    /** Sends the denial message at most once per player per cooldown window. */
    private void warn(Player player, Block block) {
        long now = System.currentTimeMillis();
        Long last = lastWarn.get(player.getUniqueId());
        // Example: a denial at 10 000 ms warns; one at 11 500 ms is silent; one at 12 000 ms warns
        // again, because 2 000 is not below the cooldown.
        if (last != null && now - last < WARN_COOLDOWN_MILLIS) return;
        lastWarn.put(player.getUniqueId(), now);

        plugin.getMessages().send(player, "protection-denied",
                Messages.Placeholder.of("nation", landOwner(block)));
    }

    /** Human-readable name of whoever owns the block's land. */
    private String landOwner(Block block) {
        // Same lookup order as cannotEdit, so the name shown matches the area whose rule denied
        // the edit.
        ChunkKey key = ChunkKey.of(block.getChunk());
        UUID orgId = orgs == null ? null : orgs.getOrgAt(key);
        if (orgId != null) {
            Organization org = orgs.getOrg(orgId);
            if (org != null) return org.getName();
        }
        Claim claim = manager.getClaim(key);
        // Fallback labels for a chunk with no claim, or a claim whose nation no longer resolves.
        if (claim == null) return "Wilderness";
        Nation owner = manager.getNation(claim.nationId());
        return owner != null ? owner.getName() : "another nation";
    }
}
