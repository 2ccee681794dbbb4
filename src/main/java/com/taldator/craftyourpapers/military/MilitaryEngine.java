/*
 * Drives the in-world Pillager bodies of guards on three repeating scheduler timers set up by
 * start(). A one-second brain picks a combat target for each body, or pulls it back toward an
 * anchor. A five-second war beat advances chunk occupation, patrol waypoints, capital fall and a
 * mining-fatigue penalty. A thirty-second sweep settles finished training. Guard, division and
 * occupation records come from MilitaryManager, and bodies are cached by guard id and re-resolved
 * through GuardService when a cached body is gone. While diplomacy is unset, no player is a foe
 * and no guard counts as an attacker.
 */
package com.taldator.craftyourpapers.military;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** The military brain: guard targeting, anchoring, occupation and training ticks. */
public final class MilitaryEngine implements Listener {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final MilitaryManager military;
    private final GuardService guardService;
    /**
     * Volatile because it can be set after start(). Each reader copies it into a local before the
     * null check, so the check and the later use see the same value.
     */
    private volatile DiplomacyManager diplomacy;

    /**
     * Guard id to the last known body. Entries can go stale when an entity dies or unloads, so
     * callers go through bodyOf, which checks them, rather than reading this map directly.
     */
    private final Map<UUID, Pillager> bodies = new ConcurrentHashMap<>();
    /**
     * Starts true and is turned off by the constructor probe or by a failing pathfinder call in
     * holdGround. Nothing in this class sets it back to true.
     */
    private volatile boolean paperPathfinder = true;

    public MilitaryEngine(CraftYourPapersPlugin plugin, TerritoryManager territory,
                          MilitaryManager military, GuardService guardService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.military = Objects.requireNonNull(military, "military");
        this.guardService = Objects.requireNonNull(guardService, "guardService");
        // Only checks that the method exists on Mob; nothing is invoked here. A missing method
        // sends holdGround straight to its teleport fallback.
        try {
            Mob.class.getMethod("getPathfinder");
        } catch (NoSuchMethodException ex) {
            paperPathfinder = false;
        }
    }

    /** Diplomacy may be set later; until then nobody counts as a foe. */
    public void setDiplomacyManager(DiplomacyManager diplomacy) {
        this.diplomacy = diplomacy;
    }

    public void start() {
        // Relinking first fills the body cache before any timer fires. Periods are in server
        // ticks: 20, 100 and 600 give one, five and thirty seconds at 20 ticks per second. Each
        // task first runs one full period after start.
        relinkAll();
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::brain, 20L, 20L);
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::warTick, 100L, 100L);
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::trainingSweep, 600L, 600L);
    }

    /** Walk every live world once, re-adopting pillagers that still carry their guard's id. */
    public void relinkAll() {
        // Clearing first drops cache entries for guards that no longer have a record. Pillagers
        // whose stored guard id matches no record are not adopted and are left in the world as
        // they are.
        bodies.clear();
        for (World world : plugin.getServer().getWorlds()) {
            for (Pillager pillager : world.getEntitiesByClass(Pillager.class)) {
                UUID guardId = guardService.guardIdOf(pillager);
                if (guardId != null && military.getGuard(guardId) != null) {
                    bodies.put(guardId, pillager);
                    // Each re-adopted body gets its record's level, with the sergeant flag, and
                    // has its drops zeroed, just as a trained body does in trainingSweep.
                    guardService.applyLevel(pillager, military.getGuard(guardId).getLevel(),
                            military.getGuard(guardId).getRole() == Guard.Role.SERGEANT);
                    GuardService.zeroDrops(pillager);
                }
            }
        }
    }

    public Pillager bodyOf(Guard guard) {
        // Three steps: the cached body if it is still valid and alive; else GuardService.findBody
        // by the record's entity id, which is then cached; else the stale entry is dropped and
        // null returned. Every caller treats null as a guard without a body and skips it.
        Pillager tracked = bodies.get(guard.getId());
        if (tracked != null && tracked.isValid() && !tracked.isDead()) {
            return tracked;
        }
        Pillager found = guardService.findBody(guard.getEntityId());
        if (found != null) {
            bodies.put(guard.getId(), found);
            return found;
        }
        bodies.remove(guard.getId());
        return null;
    }

    public void forgetBody(UUID guardId) {
        // Drops only the cache entry. The entity itself stays in the world and bodyOf can find it
        // again.
        bodies.remove(guardId);
    }

    // --- The one-second brain: target, then anchor ----------------------------------------

    void brain() {
        // A RuntimeException is logged and ends this pass, so guards after the failing one are not
        // handled this second. The next run starts over with a fresh guard list.
        try {
            int range = military.getSettings().engageRange();
            int leash = military.getSettings().leashBlocks();
            for (Guard guard : snapshotGuards()) {
                Pillager body = bodyOf(guard);
                if (body == null) {
                    continue;
                }
                LivingEntity target = pickTarget(guard, body, range);
                if (target != null) {
                    if (!target.equals(body.getTarget())) {
                        body.setTarget(target);
                    }
                    // A guard that has a target skips holdGround, so the leash never pulls it away
                    // in the middle of a fight.
                    continue;
                }
                // Clearing a target that no longer qualifies, such as a foe who made peace or
                // left, lets the body head back to its anchor in the same pass.
                if (body.getTarget() != null) {
                    body.setTarget(null);
                }
                holdGround(guard, body, leash);
            }
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "Guard brain failed", ex);
        }
    }

    private List<Guard> snapshotGuards() {
        return military.allGuards();
    }

    /** The nearest declared-WAR player wins, else the nearest hostile mob; current target is kept. */
    private LivingEntity pickTarget(Guard guard, Pillager body, int range) {
        // Scans a box of range blocks horizontally and half that vertically. For example, range 16
        // gives ±16 on x and z and ±8 on y. The nearest foe player and the nearest hostile
        // non-guard mob are tracked separately by squared distance.
        LivingEntity bestMob = null;
        double bestMobDist = Double.MAX_VALUE;
        Player bestEnemy = null;
        double bestEnemyDist = Double.MAX_VALUE;
        for (Entity near : body.getNearbyEntities(range, range / 2.0, range)) {
            if (near.equals(body) || !(near instanceof LivingEntity living) || living.isDead()) {
                continue;
            }
            if (living instanceof Player player) {
                if (!isPrey(player)) {
                    continue;
                }
                if (!isFoe(guard.getNationId(), player)) {
                    continue;
                }
                double d = player.getLocation().distanceSquared(body.getLocation());
                if (d < bestEnemyDist) {
                    bestEnemyDist = d;
                    bestEnemy = player;
                }
            } else if (living instanceof Enemy && !guardService.isGuard(living)) {
                double d = living.getLocation().distanceSquared(body.getLocation());
                if (d < bestMobDist) {
                    bestMobDist = d;
                    bestMob = living;
                }
            }
        }
        // The current target gets its own check, so a player target can still be kept even outside
        // the scan box. It must remain prey and a foe, within twice range: with range 16, the
        // squared distance must stay under 1024, i.e. 32 blocks. A hostile mob target is kept at
        // any distance, even if a foe player is now in view.
        LivingEntity current = body.getTarget();
        if (current != null && !current.isDead()) {
            // Keep the current target while it still qualifies.
            if (current instanceof Player cur) {
                if (isPrey(cur)) {
                    if (isFoe(guard.getNationId(), cur) && cur.getLocation().distanceSquared(body.getLocation()) < range * range * 4L) {
                        return current;
                    }
                }
            } else if (current instanceof Enemy && !guardService.isGuard(current)) {
                return current;
            }
        }
        // A foe player is chosen over any mob, however much closer the mob is.
        return bestEnemy != null ? bestEnemy : bestMob;
    }

    /** Only online, living players in survival or adventure can be attacked. */
    private static boolean isPrey(Player player) {
        // Spectator and creative players never qualify, nor do offline or dead ones.
        if (player.isOnline() && !player.isDead()) {
            switch (player.getGameMode()) {
                case SURVIVAL:
                case ADVENTURE:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * False when diplomacy is unset, when the player has no nation, or when the player is in the
     * guard's own nation. Otherwise only a WAR relation makes a foe.
     */
    private boolean isFoe(UUID guardNation, Player player) {
        DiplomacyManager dip = diplomacy;
        if (dip == null) {
            return false;
        }
        Nation claims = territory.getPlayerNation(player.getUniqueId());
        if (claims == null || claims.getId().equals(guardNation)) {
            return false;
        }
        return dip.getRelation(guardNation, claims.getId()) == RelationType.WAR;
    }

    /** Members of the guard's nation, its allies and non-aggression partners are protected. */
    public boolean isProtected(UUID guardNation, Player player) {
        // A nationless player is never protected. Own-nation members are protected even before
        // diplomacy is set, but allies and non-aggression partners only once it is.
        Nation claims = territory.getPlayerNation(player.getUniqueId());
        if (claims == null) {
            return false;
        }
        if (claims.getId().equals(guardNation)) {
            return true;
        }
        DiplomacyManager dip = diplomacy;
        if (dip == null) {
            return false;
        }
        var relation = dip.getRelation(guardNation, claims.getId());
        return relation == RelationType.ALLIANCE
                || relation == RelationType.NON_AGGRESSION;
    }

    private void holdGround(Guard guard, Pillager body, int leash) {
        // A body in another world than its anchor is left alone. Neither pathfinding nor teleport
        // crosses worlds here.
        Location anchor = anchorOf(guard, body);
        if (anchor == null) {
            return;
        }
        if (!anchor.getWorld().equals(body.getWorld())) {
            return;
        }
        // Squared distances are compared, so a leash of 10 means anything up to 100 stays put.
        double dist = body.getLocation().distanceSquared(anchor);
        if (dist <= leash * leash) {
            return;
        }
        if (paperPathfinder) {
            try {
                ((Mob) body).getPathfinder().moveTo(anchor);
                return;
            } catch (NoSuchMethodError | RuntimeException ex) {
                paperPathfinder = false;
            }
        }
        // Without pathfinding, a body between the leash and 48 blocks (2304 squared) is not moved
        // at all. Only a body farther out is teleported.
        if (dist > 48 * 48) {
            Location groundward = anchor.clone();
            // Places the body one block above the highest block in the anchor's column, so it
            // lands on the surface.
            groundward.setY(anchor.getWorld().getHighestBlockYAt(anchor) + 1);
            body.teleport(groundward);
        }
    }

    private Location anchorOf(Guard guard, Pillager body) {
        // Order of choice: a PATROL waypoint, then an ATTACK rally chunk's surface centre, then a
        // GARRISON post centre, then the guard's own post, else null. An order whose world is not
        // loaded, or whose point or chunk is missing, falls through to the next option.
        Division bound = guard.getDivisionId() == null ? null
                : military.getDivision(guard.getDivisionId());
        if (bound != null) {
            Division.Order order = bound.getOrder();
            if (order.type() == Division.OrderType.PATROL && order.patrolId() != null) {
                PatrolPath path = military.getPatrol(order.patrolId());
                if (path != null && !path.getPoints().isEmpty()) {
                    // The stored index is wrapped by the point count; with index 7 and three
                    // points, point 1 is used. tickPatrols advances the same division index.
                    PatrolPath.Point point = path.getPoints().get(bound.getPatrolIndex() % path.getPoints().size());
                    World w = Bukkit.getWorld(point.world());
                    if (w != null) {
                        return new Location(w, point.x() + 0.5, point.y(), point.z() + 0.5);
                    }
                }
            }
            if (order.type() == Division.OrderType.ATTACK && order.rally() != null) {
                ChunkKey rally = order.rally();
                World w = Bukkit.getWorld(rally.worldId());
                if (w != null) {
                    // Chunk centre is chunk coordinate times 16 plus 8. For example, chunk x = -3
                    // gives block -40.
                    return new Location(w, rally.x() * 16 + 8, w.getHighestBlockYAt(rally.x() * 16 + 8,
                            rally.z() * 16 + 8) + 1, rally.z() * 16 + 8);
                }
            }
            if (order.type() == Division.OrderType.GARRISON && order.rally() != null) {
                ChunkKey post = order.rally();
                World w = Bukkit.getWorld(post.worldId());
                if (w != null) {
                    // Using the body's own Y makes the leash check in holdGround measure
                    // horizontal distance only, since the height difference is zero.
                    return new Location(w, post.x() * 16 + 8, body.getLocation().getY(), post.z() * 16 + 8);
                }
            }
        }
        if (guard.getPost() != null) {
            ChunkKey post = guard.getPost();
            World w = Bukkit.getWorld(post.worldId());
            if (w != null) {
                return new Location(w, post.x() * 16 + 8, body.getLocation().getY(), post.z() * 16 + 8);
            }
        }
        return null;
    }

    // --- The five-second beat: occupation, patrols, capitals, exhaustion --------------------

    void warTick() {
        try {
            // Occupation runs before capitals, so a capital chunk taken this beat is already
            // marked occupied when tickCapitals checks it. A failure in one step skips the steps
            // after it until the next beat.
            tickOccupation();
            tickPatrols();
            tickCapitals();
            tickDebuff();
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "War tick failed", ex);
        }
    }

    /**
     * One snapshot per beat. It groups guards with a live body by the chunk the body stands in,
     * and records the set of nation ids of online players in each chunk. Nationless players are
     * left out.
     */
    private record Battlefield(Map<ChunkKey, List<Guard>> guards, Map<ChunkKey, Set<UUID>> playerNations) {}

    private Battlefield scanBattlefield() {
        Map<ChunkKey, List<Guard>> guards = new HashMap<>();
        for (Guard guard : snapshotGuards()) {
            Pillager body = bodyOf(guard);
            if (body == null) {
                continue;
            }
            guards.computeIfAbsent(ChunkKey.of(body.getLocation()), k -> new ArrayList<>()).add(guard);
        }
        Map<ChunkKey, Set<UUID>> players = new HashMap<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            Nation nation = territory.getPlayerNation(online.getUniqueId());
            if (nation == null) {
                continue;
            }
            players.computeIfAbsent(ChunkKey.of(online.getLocation()), k -> new HashSet<>()).add(nation.getId());
        }
        return new Battlefield(guards, players);
    }

    /** chunk → (attacker nation → strength) for every ATTACKED ground on declared-WAR terms. */
    private Map<ChunkKey, Map<UUID, Double>> attackerPresence(Battlefield field) {
        // Only guards in an ATTACK-ordered division count, standing in a claimed chunk owned by a
        // nation their own is at WAR with. Weights are summed per nation: two guards of weight 2
        // and 1 give 3.0. Unclaimed chunks are skipped.
        Map<ChunkKey, Map<UUID, Double>> attackers = new HashMap<>();
        for (Map.Entry<ChunkKey, List<Guard>> entry : field.guards().entrySet()) {
            ChunkKey chunk = entry.getKey();
            Claim claim = territory.getClaim(chunk);
            if (claim == null) {
                continue;
            }
            for (Guard guard : entry.getValue()) {
                Division bound = guard.getDivisionId() == null ? null
                        : military.getDivision(guard.getDivisionId());
                if (bound == null || bound.getOrder().type() != Division.OrderType.ATTACK) {
                    continue;
                }
                if (claim.ownedBy(guard.getNationId()) || !atWar(guard.getNationId(), claim.nationId())) {
                    continue;
                }
                attackers.computeIfAbsent(chunk, k -> new HashMap<>())
                        .merge(guard.getNationId(), (double) guard.weight(), Double::sum);
            }
        }
        return attackers;
    }

    private boolean atWar(UUID a, UUID b) {
        DiplomacyManager dip = diplomacy;
        return dip != null
                && dip.getRelation(a, b) == RelationType.WAR;
    }

    private void tickOccupation() {
        Battlefield field = scanBattlefield();
        Map<ChunkKey, Map<UUID, Double>> attackers = attackerPresence(field);
        // Open occupations are added to the chunks with attackers, so an occupation keeps being
        // ticked after its attackers leave. An occupation whose claim has vanished is liberated.
        Set<ChunkKey> work = new HashSet<>(attackers.keySet());
        for (Occupation open : snapshotOccupations()) {
            work.add(open.getChunk());
        }
        boolean dirty = false;
        for (ChunkKey chunk : work) {
            Claim claim = territory.getClaim(chunk);
            if (claim == null) {
                if (military.liberate(chunk)) {
                    dirty = true;
                }
                continue;
            }
            Map<UUID, Double> forces = attackers.getOrDefault(chunk, Map.of());
            UUID dominant = dominantAttacker(chunk, forces);
            if (dominant == null) {
                Occupation open = military.getOccupation(chunk);
                // With no attacker on the ground, an occupation changes only while the owner is
                // present, through a zero-strength defending tick. With the owner absent as well,
                // it stays as it is.
                if (open != null && ownerPresent(field, claim.nationId(), chunk)) {
                    MilitaryManager.OccupyTick out = military.applyTick(chunk, 0, 0, 0, true, false);
                    dirty = true;
                    if (out.freed()) {
                        onLiberated(claim, open.getOccupierNation());
                    }
                }
                continue;
            }
            // Makes sure an occupation record exists for the chunk, with its owner and this
            // attacker, before applyTick receives this beat's numbers.
            military.getOrCreateOccupation(chunk, claim.nationId(), dominant);
            int attackMight = military.might(dominant);
            // Defence is the owner's might scaled and rounded: might 50 with multiplier 1.1 gives
            // 55. Attack strength is summed guard weight times two multipliers. For example, 3.0 ×
            // 1.2 × 1.15 gives 4.14.
            int defenseMight = (int) Math.round(military.might(claim.nationId())
                    * military.defenseMultiplier(claim.nationId()));
            boolean ownerPresent = ownerPresent(field, claim.nationId(), chunk);
            double strength = forces.getOrDefault(dominant, 1.0)
                    * military.attackMultiplier(dominant) * holyMultiplier(dominant, claim.nationId());
            MilitaryManager.OccupyTick out = military.applyTick(chunk, strength, attackMight, defenseMight, ownerPresent, true);
            dirty = true;
            if (out.occupiedNow()) {
                onOccupied(claim, dominant);
            } else if (out.freed()) {
                onLiberated(claim, dominant);
            }
        }
        // Set by every applied tick and every liberation, so a save is queued even on beats where
        // the tick changed nothing visible.
        if (dirty) {
            plugin.saveMilitaryAsync();
        }
    }

    /**
     * Holy war's offence bite: a theocracy attacking a foreign faith fights harder.
     * Null faiths and shared faiths earn no bonus.
     */
    private double holyMultiplier(UUID attacker, UUID defender) {
        // A missing nation on either side gives no bonus. The ideology is matched by its enum
        // constant name.
        Nation a = territory.getNation(attacker);
        Nation d = territory.getNation(defender);
        if (a == null || d == null) {
            return 1.0;
        }
        if (!a.getIdeology().name().equals("THEOCRATIC")) {
            return 1.0;
        }
        UUID af = a.getFaithId();
        UUID df = d.getFaithId();
        return af != null && df != null && !af.equals(df) ? 1.15 : 1.0;
    }

    /** The open occupier if still present, else the strongest attacker on the ground. */
    private UUID dominantAttacker(ChunkKey chunk, Map<UUID, Double> forces) {
        // A standing occupier that still has force on the ground keeps dominance even if
        // outnumbered. Otherwise the largest sum wins. An empty map, or sums that are not above
        // zero, return null, and equal sums go to whichever the HashMap yields first.
        Occupation open = military.getOccupation(chunk);
        if (open != null && forces.containsKey(open.getOccupierNation())) {
            return open.getOccupierNation();
        }
        UUID best = null;
        double bestForce = 0;
        for (Map.Entry<UUID, Double> force : forces.entrySet()) {
            if (force.getValue() > bestForce) {
                bestForce = force.getValue();
                best = force.getKey();
            }
        }
        return best;
    }

    private boolean ownerPresent(Battlefield field, UUID owner, ChunkKey chunk) {
        // An owner player in the chunk counts, and so does any owner guard whose body stands
        // there, whatever its order.
        Set<UUID> players = field.playerNations().get(chunk);
        if (players != null && players.contains(owner)) {
            return true;
        }
        List<Guard> guards = field.guards().get(chunk);
        if (guards == null) {
            return false;
        }
        for (Guard guard : guards) {
            if (guard.getNationId().equals(owner)) {
                return true;
            }
        }
        return false;
    }

    private List<Occupation> snapshotOccupations() {
        return military.allOccupations();
    }

    private void onOccupied(Claim claim, UUID occupier) {
        // The owner hears which nation took the chunk, and the occupier hears whose chunk it took.
        // Either name shows as "?" when that nation record is missing.
        plugin.markWebmapDirty(claim.nationId(), occupier);
        Nation owner = territory.getNation(claim.nationId());
        Nation occ = territory.getNation(occupier);
        String ownerName = owner == null ? "?" : owner.getName();
        String occName = occ == null ? "?" : occ.getName();
        plugin.broadcastNation(claim.nationId(), "occupation-lost",
                Messages.Placeholder.of("x", String.valueOf(claim.chunk().x())),
                Messages.Placeholder.of("z", String.valueOf(claim.chunk().z())),
                Messages.Placeholder.of("nation", occName));
        plugin.broadcastNation(occupier, "occupation-taken",
                Messages.Placeholder.of("x", String.valueOf(claim.chunk().x())),
                Messages.Placeholder.of("z", String.valueOf(claim.chunk().z())),
                Messages.Placeholder.of("nation", ownerName));
    }

    private void onLiberated(Claim claim, UUID formerOccupier) {
        plugin.markWebmapDirty(claim.nationId(), formerOccupier);
        plugin.broadcastNation(claim.nationId(), "occupation-liberated",
                Messages.Placeholder.of("x", String.valueOf(claim.chunk().x())),
                Messages.Placeholder.of("z", String.valueOf(claim.chunk().z())));
        // The holder message goes out only when there is a former occupier to address. The owner
        // is told in either case.
        if (formerOccupier != null) {
            Nation owner = territory.getNation(claim.nationId());
            plugin.broadcastNation(formerOccupier, "occupation-lost-holder",
                    Messages.Placeholder.of("nation", owner == null ? "?" : owner.getName()));
        }
    }

    private void tickPatrols() {
        // A division moves on only when it has a PATROL order with a known, non-empty path, at
        // least one live body, and a waypoint in a loaded world.
        for (Division division : snapshotDivisions()) {
            if (division.getOrder().type() != Division.OrderType.PATROL || division.getOrder().patrolId() == null) {
                continue;
            }
            PatrolPath path = military.getPatrol(division.getOrder().patrolId());
            if (path == null || path.getPoints().isEmpty()) {
                continue;
            }
            List<Pillager> bodies = liveBodies(division);
            if (bodies.isEmpty()) {
                continue;
            }
            PatrolPath.Point point = path.getPoints().get(division.getPatrolIndex() % path.getPoints().size());
            World world = Bukkit.getWorld(point.world());
            if (world == null) {
                continue;
            }
            Location target = new Location(world, point.x() + 0.5, point.y(), point.z() + 0.5);
            int arrived = 0;
            for (Pillager body : bodies) {
                // Within 5 blocks counts as arrived (25 squared). Bodies in another world never
                // arrive, but they still count in the total.
                if (body.getWorld().equals(world) && body.getLocation().distanceSquared(target) < 25.0) {
                    arrived++;
                }
            }
            // Advance once at least half of the live division has reached the waypoint.
            if (arrived * 2 >= bodies.size()) {
                military.advancePatrol(division.getId(), path.getPoints().size());
            }
        }
    }

    private List<Division> snapshotDivisions() {
        return military.allDivisions();
    }

    private List<Pillager> liveBodies(Division division) {
        // Skips guard ids with no record and guards without a body. Through bodyOf it also
        // refreshes the cache for each one.
        List<Pillager> bodies = new ArrayList<>();
        for (UUID id : division.getGuards()) {
            Guard guard = military.getGuard(id);
            if (guard == null) {
                continue;
            }
            Pillager body = bodyOf(guard);
            if (body != null) {
                bodies.add(body);
            }
        }
        return bodies;
    }

    private void tickCapitals() {
        Battlefield field = scanBattlefield();
        for (Nation nation : territory.getAllNations()) {
            Occupation capital = military.getOccupation(nation.getCapital());
            // Counts only if the occupation at the capital names this nation as owner and is
            // marked occupied.
            boolean occupied = capital != null && capital.isOccupied()
                    && capital.getOwnerNation().equals(nation.getId());
            if (occupied) {
                if (!nation.isFallen() && fallDue(field, nation, capital)) {
                    nation.setFallen(true);
                    territory.markDirty();
                    plugin.saveTerritoryAsync();
                    plugin.saveMilitaryAsync();
                    plugin.markWebmapDirty(nation.getId());
                    plugin.broadcastNation(nation.getId(), "capital-fallen");
                    for (UUID enemy : enemiesOf(nation.getId())) {
                        plugin.broadcastNation(enemy, "capital-fallen-enemy",
                                Messages.Placeholder.of("nation", nation.getName()));
                    }
                }
            } else if (nation.isFallen() && (capital == null || !capital.isOccupied())) {
                nation.setFallen(false);
                territory.markDirty();
                plugin.saveTerritoryAsync();
                plugin.markWebmapDirty(nation.getId());
                plugin.broadcastNation(nation.getId(), "capital-liberated");
            }
        }
    }

    private boolean fallDue(Battlefield field, Nation nation, Occupation capital) {
        // All three must hold. The capital must have been held for fallMinutes (10 minutes is
        // 600,000 ms). At least fallMinGuards occupier guards, of any order, must stand in the
        // chunk. No owner player or guard may be present.
        long hold = military.getSettings().fallMinutes() * 60_000L;
        if (System.currentTimeMillis() - capital.getOccupiedSince() < hold) {
            return false;
        }
        int occupierGuards = 0;
        List<Guard> guards = field.guards().get(capital.getChunk());
        if (guards != null) {
            for (Guard guard : guards) {
                if (guard.getNationId().equals(capital.getOccupierNation())) {
                    occupierGuards++;
                }
            }
        }
        if (occupierGuards < military.getSettings().fallMinGuards()) {
            return false;
        }
        return !ownerPresent(field, nation.getId(), capital.getChunk());
    }

    private List<UUID> enemiesOf(UUID nationId) {
        // Empty while diplomacy is unset, so then no enemy nation is told of a fall.
        List<UUID> enemies = new ArrayList<>();
        DiplomacyManager dip = diplomacy;
        if (dip == null) {
            return enemies;
        }
        for (Nation candidate : territory.getAllNations()) {
            if (!candidate.getId().equals(nationId)
                    && dip.getRelation(nationId, candidate.getId())
                    == RelationType.WAR) {
                enemies.add(candidate.getId());
            }
        }
        return enemies;
    }

    private void tickDebuff() {
        // Lasts 140 ticks, seven seconds, which is longer than the 100-tick beat, so it stays on
        // without a gap while the player remains. It is level I, ambient, and shows no particles
        // or icon. Only members standing in their own nation's occupied chunk receive it.
        PotionEffect debuff = new PotionEffect(PotionEffectType.MINING_FATIGUE, 140, 0, true, false, false);
        for (Player player : Bukkit.getOnlinePlayers()) {
            Nation nation = territory.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                continue;
            }
            ChunkKey here = ChunkKey.of(player.getLocation());
            Occupation open = military.getOccupation(here);
            if (open != null && open.isOccupied() && open.getOwnerNation().equals(nation.getId())) {
                player.addPotionEffect(debuff);
            }
        }
    }

    // --- The thirty-second training sweep ---------------------------------------------------

    void trainingSweep() {
        try {
            List<MilitaryManager.TrainingSession> due =
                    military.dueTrainings(System.currentTimeMillis());
            if (due.isEmpty()) {
                return;
            }
            // A fresh generator each sweep. Each session's roll is one nextDouble in [0, 1), and
            // completeTraining uses it to settle survival.
            Random rng = new Random();
            boolean dirty = false;
            for (MilitaryManager.TrainingSession session : due) {
                // Looked up before completion, because a guard that dies in training is dismissed by
                // it. The record is the live one, so the level applied below is the trained one.
                Guard guard = military.getGuard(session.guardId());
                MilitaryManager.TrainingResult result = military.completeTraining(session.guardId(), session.intensity(), rng.nextDouble());
                // Marked dirty before the null check, so a save is queued even when completion
                // returned no result.
                dirty = true;
                if (result == null) {
                    continue;
                }
                if (!result.survived()) {
                    Pillager body = guard == null ? null : bodyOf(guard);
                    if (body != null) {
                        body.remove();
                        // Removing the cache entry after removing the entity stops bodyOf from
                        // handing back the removed body.
                        bodies.remove(session.guardId());
                    }
                    Nation nation = guard == null ? null : territory.getNation(guard.getNationId());
                    if (nation != null) {
                        plugin.broadcastNation(nation.getId(), "guard-died-training",
                                Messages.Placeholder.of("name", guard.getName()));
                    }
                    continue;
                }
                if (guard != null) {
                    Pillager body = bodyOf(guard);
                    if (body != null) {
                        guardService.applyLevel(body, guard.getLevel(), guard.getRole() == Guard.Role.SERGEANT);
                    }
                    if (result.intensity() == MilitaryManager.TrainIntensity.INTENSE) {
                        // INTENSE training costs loyalty by the configured amount, applied as a
                        // negative change after the new level is set.
                        military.addLoyalty(guard.getId(), -plugin.getPluginConfig().getLoyaltyIntenseLoss());
                    }
                    plugin.broadcastNation(guard.getNationId(), "guard-trained",
                            Messages.Placeholder.of("name", guard.getName()),
                            Messages.Placeholder.of("level", String.valueOf(guard.getLevel())));
                }
            }
            if (dirty) {
                plugin.saveMilitaryAsync();
            }
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "Training sweep failed", ex);
        }
    }
}
