/*
 * Keeps organizations, their unique normalized names, chunk claims and pending invites in four
 * concurrent maps. Every compound change to orgs or claims runs inside one shared lock, and
 * readers query the maps directly without it. Changes to orgs and claims set the dirty flag.
 * snapshot() copies orgs and claims and clears the flag, and restore() replaces all state from
 * loaded data and clears it too. Invites are never part of a snapshot and never set the flag. Name
 * rules come from TerritoryManager, and permission and rank rules come from each organization's
 * rank set.
 */
package com.taldator.craftyourpapers.orgs;

import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread-safe organization layer.
 *
 * <p>{@link ConcurrentHashMap}s serve reads, a single write lock guards compound mutations,
 * and an {@link #isDirty() dirty flag} tells the storage layer when a snapshot is needed.
 */
public final class OrgManager {

    public enum CreateStatus { OK, INVALID_NAME, NAME_TAKEN, INVALID_SCOPE, MUST_HAVE_NATION }
    public enum ClaimStatus { OK, NOT_MEMBER, NO_PERMISSION, ALREADY_CLAIMED, WILDERNESS_ONLY, NATION_LAND_ONLY, LIMIT_REACHED }
    public enum UnclaimStatus { OK, NOT_MEMBER, NO_PERMISSION, NOT_CLAIMED, NOT_OWNER }
    public enum KickStatus { OK, NOT_IN_ORG, TARGET_NOT_MEMBER, NO_PERMISSION, CANNOT_KICK_SELF, CANNOT_KICK_OWNER }

    /** A pending organization invitation. See {@link #invite}. */
    public record OrgInvite(UUID orgId, UUID inviter, long expiresAt) {
        public boolean isExpired(long now) {
            return now >= expiresAt;
        }
    }

    /**
     * Keyed by org id. orgNames must mirror this map, so create, disband and restore update both
     * together.
     */
    private final Map<UUID, Organization> orgs = new ConcurrentHashMap<>();
    /** Normalized org name → id, enforcing global uniqueness. */
    private final Map<String, UUID> orgNames = new ConcurrentHashMap<>();
    /** Claimed chunk → owning organization id. */
    private final Map<ChunkKey, UUID> claims = new ConcurrentHashMap<>();
    /** One pending invite per player. */
    private final Map<UUID, OrgInvite> invites = new ConcurrentHashMap<>();

    /**
     * disbandOrg is called from leave and clearNation while this lock is already held. That works
     * because Java monitors are reentrant.
     */
    private final Object writeLock = new Object();
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * Volatile, so a change made through the setter is seen by claimLimit on other threads.
     */
    private volatile int claimsPerMember = 5;

    public void setClaimsPerMember(int claimsPerMember) {
        // Values below 1 are raised to 1, so 0 or -3 both become 1.
        this.claimsPerMember = Math.max(1, claimsPerMember);
    }

    public boolean isDirty() {
        return dirty.get();
    }

    /** Marks a change made straight on an organization (ranks, flag), so the next save writes it. */
    public void markDirty() {
        dirty.set(true);
    }

    // ---- Lifecycle ----

    public CreateStatus createOrg(UUID owner, String name, Organization.Scope scope, UUID homeNation) {
        Objects.requireNonNull(owner, "owner");
        // The checks and the insert share the lock, so two concurrent creates with the same
        // normalized name cannot both pass the NAME_TAKEN check. The checks run in the order name,
        // scope, taken, then nation.
        synchronized (writeLock) {
            if (!TerritoryManager.isValidName(name)) {
                return CreateStatus.INVALID_NAME;
            }
            if (scope == null) {
                return CreateStatus.INVALID_SCOPE;
            }
            if (orgNames.containsKey(TerritoryManager.normalizeName(name))) {
                return CreateStatus.NAME_TAKEN;
            }
            // Nation-scoped orgs need a home nation.
            if (scope != Organization.Scope.INTERNATIONAL && homeNation == null) {
                // For example, INTERNATIONAL with a null home nation is created, while NATIONAL
                // with a null home nation is refused here.
                return CreateStatus.MUST_HAVE_NATION;
            }
            // The owner is stored in the owner field and given no rank. Organization.isMember
            // counts the owner through that field.
            Organization org = new Organization(UUID.randomUUID(), name, scope, homeNation, owner, System.currentTimeMillis());
            orgs.put(org.getId(), org);
            // The name is stored under the same normalized key that getByName and disbandOrg look
            // up.
            orgNames.put(TerritoryManager.normalizeName(name), org.getId());
            dirty.set(true);
            return CreateStatus.OK;
        }
    }

    /** Disband an organization, releasing all of its claims and pending invites. */
    public boolean disbandOrg(UUID orgId) {
        Objects.requireNonNull(orgId, "orgId");
        synchronized (writeLock) {
            Organization org = orgs.remove(orgId);
            if (org == null) {
                return false;
            }
            orgNames.remove(TerritoryManager.normalizeName(org.getName()));
            // removeIf on the values view deletes the matching entries from the backing claims map
            // itself.
            claims.values().removeIf(id -> orgId.equals(id));
            invites.values().removeIf(invite -> orgId.equals(invite.orgId()));
            dirty.set(true);
            return true;
        }
    }

    // ---- Read API ----

    public Organization getOrg(UUID orgId) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key.
        return orgId == null ? null : orgs.get(orgId);
    }

    public Organization getByName(String name) {
        if (name == null) {
            return null;
        }
        // These are two unlocked lookups. If the org is disbanded between them, the second lookup
        // yields null.
        UUID id = orgNames.get(TerritoryManager.normalizeName(name));
        return id == null ? null : orgs.get(id);
    }

    /**
     * Scans every org, so the cost grows with the org count. Returns a fresh list sorted
     * case-insensitively by name, which is empty for a null player.
     */
    public List<Organization> orgsOf(UUID player) {
        List<Organization> list = new ArrayList<>();
        if (player == null) {
            return list;
        }
        for (Organization org : orgs.values()) {
            if (org.isMember(player)) {
                list.add(org);
            }
        }
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    /** Every org whose home nation is the given one. */
    public List<Organization> orgsOfNation(UUID nationId) {
        List<Organization> list = new ArrayList<>();
        if (nationId == null) {
            return list;
        }
        for (Organization org : orgs.values()) {
            if (nationId.equals(org.getHomeNation())) {
                list.add(org);
            }
        }
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    public List<Organization> getAll() {
        List<Organization> list = new ArrayList<>(orgs.values());
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    // ---- Invites ----

    public void invite(UUID invitee, UUID orgId, UUID inviter, long expireMinutes) {
        Objects.requireNonNull(invitee, "invitee");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(inviter, "inviter");
        // A non-positive expiry is raised to one minute, so 0 gives now + 60,000 ms. The put
        // replaces any earlier invite for the same player.
        long expiresAt = System.currentTimeMillis() + Math.max(1L, expireMinutes) * 60_000L;
        invites.put(invitee, new OrgInvite(orgId, inviter, expiresAt));
    }

    public OrgInvite getInvite(UUID invitee) {
        OrgInvite invite = invites.get(invitee);
        if (invite == null) {
            return null;
        }
        // Expired invites, and invites whose org no longer exists, are dropped lazily here.
        // remove(key, value) deletes only this exact invite, so a newer invite stored meanwhile
        // survives.
        if (invite.isExpired(System.currentTimeMillis()) || !orgs.containsKey(invite.orgId())) {
            invites.remove(invitee, invite);
            return null;
        }
        return invite;
    }

    public boolean denyInvite(UUID invitee) {
        // This removes the invite whether or not it has expired, and reports whether one was
        // stored.
        return invites.remove(invitee) != null;
    }

    /**
     * Accept the pending invite. International orgs accept anyone; nation-scoped orgs require
     * the invitee to belong to the org's home nation. Returns false without joining if the
     * invite is missing, expired, stale, or the player is already a member.
     */
    public boolean acceptInvite(UUID invitee, TerritoryManager territory) {
        Objects.requireNonNull(invitee, "invitee");
        synchronized (writeLock) {
            // getInvite has already discarded expired and stale invites, so a non-null result
            // points at an existing org.
            OrgInvite invite = getInvite(invitee);
            if (invite == null) {
                return false;
            }
            Organization org = orgs.get(invite.orgId());
            // An invite to an org the player already belongs to is consumed without joining.
            if (org == null || org.isMember(invitee)) {
                invites.remove(invitee, invite);
                return false;
            }
            // A null territory skips the nation check. A failed nation check returns false but
            // keeps the invite for a later attempt.
            if (org.getScope() != Organization.Scope.INTERNATIONAL && territory != null) {
                Nation nation = territory.getPlayerNation(invitee);
                if (nation == null || !nation.getId().equals(org.getHomeNation())) {
                    return false;
                }
            }
            // The "member" rank is preferred. Otherwise the first rank in the rank set's own order
            // is used, and the result is null if the set has no ranks.
            String rankId = org.getRanks().getRank("member") != null ? "member"
                    : org.getRanks().getRanks().stream().findFirst().map(Rank::getId).orElse(null);
            if (rankId == null) {
                return false;
            }
            // If the assignment fails, the invite is kept and nothing is marked dirty.
            if (!org.getRanks().assign(invitee, rankId)) {
                return false;
            }
            invites.remove(invitee, invite);
            dirty.set(true);
            return true;
        }
    }

    // ---- Membership ----

    /** Kick a member. The target must rank strictly below the actor; the owner outranks all. */
    public KickStatus kickMember(UUID orgId, UUID actor, UUID target) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(target, "target");
        synchronized (writeLock) {
            Organization org = orgs.get(orgId);
            if (org == null || !org.isMember(actor)) {
                return KickStatus.NOT_IN_ORG;
            }
            if (!org.isMember(target)) {
                return KickStatus.TARGET_NOT_MEMBER;
            }
            // The self check comes before the owner check, so an owner kicking themselves gets
            // CANNOT_KICK_SELF.
            if (actor.equals(target)) {
                return KickStatus.CANNOT_KICK_SELF;
            }
            if (org.isOwner(target)) {
                return KickStatus.CANNOT_KICK_OWNER;
            }
            if (!org.isOwner(actor)) {
                // A non-owner needs MANAGE_RANKS and a strictly higher level. For example, actor
                // 50 and target 50 gives NO_PERMISSION, while actor 60 and target 50 passes. The
                // owner skips both checks.
                if (!org.hasPermission(actor, "MANAGE_RANKS") || org.getLevelOf(target) >= org.getLevelOf(actor)) {
                    return KickStatus.NO_PERMISSION;
                }
            }
            // Removing the rank ends membership, because a non-owner is a member only through an
            // assigned rank.
            org.getRanks().unassign(target);
            dirty.set(true);
            return KickStatus.OK;
        }
    }

    /** Result of a {@link #leave} attempt. */
    public record LeaveOutcome(Type type, Organization org) {
        public enum Type { LEFT, TRANSFERRED, DISBANDED, NOT_IN_ORG }
    }

    /**
     * Leave the given organization. If the player owns it, a sole-member org is disbanded,
     * otherwise ownership is handed off to the highest-ranked member. Failing that, the player
     * gives up the rank they hold in it.
     */
    public LeaveOutcome leave(UUID player, UUID orgId) {
        Objects.requireNonNull(player, "player");
        synchronized (writeLock) {
            Organization owned = null;
            for (Organization org : orgs.values()) {
                // The owner path is taken only when the org exists and this player owns it. A null
                // or unknown orgId falls through to NOT_IN_ORG.
                if (org.getId().equals(orgId) && org.isOwner(player)) {
                    owned = org;
                    break;
                }
            }
            if (owned != null) {
                // memberCount includes the owner, so a count above 1 means at least one ranked
                // member exists.
                if (owned.memberCount() > 1) {
                    UUID successor = owned.getRanks().highestMember();
                    if (successor == null) {
                        // disbandOrg re-enters the lock already held here.
                        disbandOrg(owned.getId());
                        return new LeaveOutcome(LeaveOutcome.Type.DISBANDED, owned);
                    }
                    // The successor gives up their rank and takes the owner field. Overwriting
                    // that field is what removes the leaving player's ownership.
                    owned.getRanks().unassign(successor);
                    owned.setOwner(successor);
                    dirty.set(true);
                    return new LeaveOutcome(LeaveOutcome.Type.TRANSFERRED, owned);
                }
                disbandOrg(owned.getId());
                return new LeaveOutcome(LeaveOutcome.Type.DISBANDED, owned);
            }
            for (Organization org : orgs.values()) {
                // unassign returns true only when the player held a rank in this org.
                if (org.getId().equals(orgId) && org.getRanks().unassign(player)) {
                    dirty.set(true);
                    return new LeaveOutcome(LeaveOutcome.Type.LEFT, org);
                }
            }
            return new LeaveOutcome(LeaveOutcome.Type.NOT_IN_ORG, null);
        }
    }

    // ---- Claims ----

    /** The organization claiming a chunk, or null if unclaimed. */
    public UUID getOrgAt(ChunkKey chunk) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return chunk == null ? null : claims.get(chunk);
    }

    /**
     * A linear scan over every claim. orgId must be non-null.
     */
    public int countClaims(UUID orgId) {
        int count = 0;
        for (UUID id : claims.values()) {
            if (orgId.equals(id)) {
                count++;
            }
        }
        return count;
    }

    /** Maximum chunk claims an organization may hold: {@code memberCount * claimsPerMember}, at least 1. */
    public int claimLimit(Organization org) {
        // For example, 3 members at 5 claims each gives a limit of 15.
        return Math.max(1, org.memberCount() * claimsPerMember);
    }

    /**
     * Claim a chunk for an organization.
     *
     * <p>Requires membership, the {@code CLAIM} permission, and an unclaimed chunk within the
     * org's sphere: international orgs need wilderness; national/government orgs need land that
     * the org's home nation owns. Within-limit in every case.
     */
    public ClaimStatus claim(UUID player, UUID orgId, ChunkKey chunk, TerritoryManager territory) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(chunk, "chunk");
        synchronized (writeLock) {
            Organization org = orgs.get(orgId);
            if (org == null || !org.isMember(player)) {
                return ClaimStatus.NOT_MEMBER;
            }
            if (!org.hasPermission(player, "CLAIM")) {
                return ClaimStatus.NO_PERMISSION;
            }
            // The duplicate check runs before any territory lookup.
            if (claims.containsKey(chunk)) {
                return ClaimStatus.ALREADY_CLAIMED;
            }
            // A null territory leaves nationClaim null. International orgs then pass, and
            // nation-scoped orgs get NATION_LAND_ONLY.
            Claim nationClaim = territory == null ? null : territory.getClaim(chunk);
            if (org.getScope() == Organization.Scope.INTERNATIONAL) {
                if (nationClaim != null) {
                    return ClaimStatus.WILDERNESS_ONLY;
                }
            } else if (nationClaim == null || !nationClaim.ownedBy(org.getHomeNation())) {
                return ClaimStatus.NATION_LAND_ONLY;
            }
            // With a limit of 15, an org holding 14 may claim one more. At 15, the check 16 > 15
            // gives LIMIT_REACHED.
            if (countClaims(orgId) + 1 > claimLimit(org)) {
                return ClaimStatus.LIMIT_REACHED;
            }
            claims.put(chunk, orgId);
            dirty.set(true);
            return ClaimStatus.OK;
        }
    }

    /** Release a chunk the organization owns. */
    public UnclaimStatus unclaim(UUID player, UUID orgId, ChunkKey chunk) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(chunk, "chunk");
        synchronized (writeLock) {
            Organization org = orgs.get(orgId);
            if (org == null || !org.isMember(player)) {
                return UnclaimStatus.NOT_MEMBER;
            }
            if (!org.hasPermission(player, "CLAIM")) {
                return UnclaimStatus.NO_PERMISSION;
            }
            // Any member with CLAIM may release any chunk the org holds. NOT_CLAIMED is reported
            // before NOT_OWNER.
            UUID owner = claims.get(chunk);
            if (owner == null) {
                return UnclaimStatus.NOT_CLAIMED;
            }
            if (!owner.equals(orgId)) {
                return UnclaimStatus.NOT_OWNER;
            }
            claims.remove(chunk);
            dirty.set(true);
            return UnclaimStatus.OK;
        }
    }

    /** Disband every organization whose home nation is the given one. */
    public void clearNation(UUID nationId, TerritoryManager territory) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            // Ids are gathered first and then disbanded one by one, so each org's claims and
            // invites are released through disbandOrg.
            List<UUID> doomed = new ArrayList<>();
            for (Organization org : orgs.values()) {
                if (nationId.equals(org.getHomeNation())) {
                    doomed.add(org.getId());
                }
            }
            for (UUID orgId : doomed) {
                disbandOrg(orgId);
            }
        }
    }

    /** Purge expired invites. Returns the number removed. */
    public int purgeExpiredInvites() {
        long now = System.currentTimeMillis();
        int removed = 0;
        // Runs without the lock over a copied entry list. The conditional remove counts only the
        // invites this call actually deleted, so a replaced invite is neither removed nor counted.
        for (Map.Entry<UUID, OrgInvite> entry : new ArrayList<>(invites.entrySet())) {
            if (entry.getValue().isExpired(now) && invites.remove(entry.getKey(), entry.getValue())) {
                removed++;
            }
        }
        return removed;
    }

    // ---- Persistence snapshots ----

    /** A copy of every organization plus the claim index, for saving. */
    public record OrgSnapshot(List<Organization> orgs, Map<ChunkKey, UUID> claims) {
    }

    public OrgSnapshot snapshot() {
        synchronized (writeLock) {
            List<Organization> copies = new ArrayList<>(orgs.size());
            for (Organization org : orgs.values()) {
                // Each org is deep-copied through its copy constructor, so later edits to the live
                // orgs do not reach the saved data.
                copies.add(new Organization(org));
            }
            // The flag is cleared inside the lock. Any locked change therefore lands either before
            // the copy or after it, and in the second case sets the flag again.
            dirty.set(false);
            return new OrgSnapshot(copies, Map.copyOf(claims));
        }
    }

    /** Rebuild everything from snapshot data. Claims whose owning org is missing are dropped. */
    public void restore(List<Organization> loadedOrgs, Map<ChunkKey, UUID> loadedClaims) {
        synchronized (writeLock) {
            // All four maps are emptied, so pending invites never outlive a restore.
            orgs.clear();
            orgNames.clear();
            claims.clear();
            invites.clear();
            if (loadedOrgs != null) {
                for (Organization org : loadedOrgs) {
                    orgs.put(org.getId(), org);
                    // Loaded orgs are stored as given, without copying. If two share a normalized
                    // name, the name maps to the later one.
                    orgNames.put(TerritoryManager.normalizeName(org.getName()), org.getId());
                }
            }
            if (loadedClaims != null) {
                for (Map.Entry<ChunkKey, UUID> entry : loadedClaims.entrySet()) {
                    // A claim is kept only if its org was loaded.
                    if (orgs.containsKey(entry.getValue())) {
                        claims.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // The state now matches what was loaded, so there is nothing new to save.
            dirty.set(false);
        }
    }
}
