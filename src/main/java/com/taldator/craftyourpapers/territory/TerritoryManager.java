/*
 * Keeps the territorial map in memory: nations, provinces, one claim per chunk, and the indexes
 * that find nations by name, provinces by name within a nation, and the nation of each player.
 * Query methods read the concurrent maps directly without locking. Every method that changes the
 * maps does so inside writeLock: it checks its preconditions in a fixed order, returns the status
 * of the first one that fails, then updates all related maps and sets the dirty flag. snapshot()
 * copies the state under the same lock and clears the flag. restore() rebuilds every table and
 * index from loaded lists and drops provinces and claims whose nation is missing.
 */
package com.taldator.craftyourpapers.territory;

import com.taldator.craftyourpapers.politics.Government;
import com.taldator.craftyourpapers.politics.NationPermission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Autoridad central del mapa. Mantiene tres tablas indexadas: naciones, provincias y claims (un
 * chunk por fila). Las operaciones de escritura se serializan con un cerrojo intrínseco; snapshot()
 * entrega una copia consistente.
 */
public final class TerritoryManager {

    /** Nombres de nación, provincia: alfanuméricos + guion bajo, 3–16 caracteres. */
    public static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /** Paleta de colores asignables a las naciones. */
    public static final List<String> COLOR_PALETTE = List.of(
            "RED", "BLUE", "GREEN", "YELLOW", "LIGHT_PURPLE", "AQUA", "GOLD",
            "DARK_GREEN", "DARK_AQUA", "DARK_PURPLE", "DARK_RED", "DARK_BLUE",
            "GRAY", "WHITE", "DARK_GRAY");

    /**
     * Primary nation table keyed by nation id; nationNames and playerNation must change with it,
     * so every insert or removal here goes through writeLock together with those indexes.
     */
    private final Map<UUID, Nation> nations = new ConcurrentHashMap<>();
    /**
     * Keyed by normalizeName(name), so names that differ only in case collide: "Rome" and "ROME"
     * both map to "rome", and the second creation gets NAME_TAKEN.
     */
    private final Map<String, UUID> nationNames = new ConcurrentHashMap<>();
    private final Map<UUID, Province> provinces = new ConcurrentHashMap<>();
    /** Indexado por nationId + ":" + nombre-normalizado (nombres de provincia son únicos por nación). */
    private final Map<String, UUID> provinceNames = new ConcurrentHashMap<>();
    /**
     * Keyed by the same ChunkKey the claim holds, so a chunk has at most one owner; replacing a
     * claim means putting a new Claim under that key.
     */
    private final Map<ChunkKey, Claim> claims = new ConcurrentHashMap<>();
    /** Nación de cada jugador. */
    private final Map<UUID, UUID> playerNation = new ConcurrentHashMap<>();

    /**
     * Serializes compound check-then-write sequences such as "name is free, then insert".
     * ConcurrentHashMap only makes single operations atomic. Readers do not take this lock, so
     * they may see one map already updated and another not yet.
     */
    private final Object writeLock = new Object();
    /**
     * Set by each successful change and cleared only by snapshot() and restore(), so isDirty()
     * tells whether the live state differs from the last captured or loaded copy.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Volatile so a settings swap from any thread is seen by the next read; methods that need two
     * values read the field once into a local to use a single settings object.
     */
    private volatile TerritorySettings settings = TerritorySettings.defaults();

    /**
     * Replaces the whole settings object without the lock. New limits apply only to later checks;
     * claims already beyond a lowered limit are kept.
     */
    public void updateSettings(TerritorySettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public TerritorySettings getSettings() {
        return settings;
    }

    public boolean isDirty() {
        return dirty.get();
    }

    /** Marks a change made straight on a nation (ranks, flags, faith, ideology), so the next save writes it. */
    public void markDirty() {
        dirty.set(true);
    }

    // ---- Consultas (thread-safe) ----

    public static boolean isValidName(String name) {
        // matches() requires the whole string to fit, so "ab" (too short) and "new rome" (space)
        // fail, "New_Rome" passes, and null is rejected before the matcher.
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    public static String normalizeName(String name) {
        // Locale.ROOT keeps lowercasing independent of the server locale, so index keys do not
        // shift with language settings; null is not accepted, and every caller checks for null or
        // validates the name first.
        return name.toLowerCase(Locale.ROOT);
    }

    /** Clave compuesta para el índice de provincia-por-nación. */
    private static String provinceKey(UUID nationId, String name) {
        // Example: nation id followed by ":north" for the name "North". The id prefix is what
        // disbandNation matches to drop all of a nation's province names.
        return nationId + ":" + normalizeName(name);
    }

    public Claim getClaim(ChunkKey chunk) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key; the same
        // guard appears in the other lookups.
        return chunk == null ? null : claims.get(chunk);
    }

    public Nation getNation(UUID nationId) {
        return nationId == null ? null : nations.get(nationId);
    }

    public Nation getNationByName(String name) {
        if (name == null) {
            return null;
        }
        // Two unlocked lookups: if a disband runs between them, the result is null even though the
        // name was found.
        UUID id = nationNames.get(normalizeName(name));
        return id == null ? null : nations.get(id);
    }

    public Nation getPlayerNation(UUID player) {
        if (player == null) {
            return null;
        }
        // playerNation holds only the id; the Nation itself is read from the primary table, so a
        // stale id yields null rather than a removed nation.
        UUID nationId = playerNation.get(player);
        return nationId == null ? null : nations.get(nationId);
    }

    public Province getProvince(UUID provinceId) {
        return provinceId == null ? null : provinces.get(provinceId);
    }

    /** Copia de todas las naciones, ordenada por nombre. */
    public List<Nation> getAllNations() {
        // Sorting a fresh list leaves the map untouched; names are compared ignoring case,
        // matching how they are indexed.
        List<Nation> list = new ArrayList<>(nations.values());
        list.sort(Comparator.comparing(Nation::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /** Copia de todos los claims. */
    public List<Claim> allClaims() {
        // The copy reflects the map at iteration time; because it is taken without the lock, it
        // may include part of a concurrent change.
        return new ArrayList<>(claims.values());
    }

    public List<Province> getProvincesOfNation(UUID nationId) {
        List<Province> list = new ArrayList<>();
        if (nationId == null) {
            return list;
        }
        // Linear scan over every province of every nation; cost grows with the total number of
        // provinces.
        for (Province province : provinces.values()) {
            if (nationId.equals(province.getNationId())) {
                list.add(province);
            }
        }
        list.sort(Comparator.comparing(Province::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /** Todos los claims pertenecientes al estado con el ID dado. */
    public List<Claim> getClaimsOfNation(UUID nationId) {
        List<Claim> list = new ArrayList<>();
        if (nationId == null) {
            return list;
        }
        for (Claim claim : claims.values()) {
            if (claim.ownedBy(nationId)) {
                list.add(claim);
            }
        }
        return list;
    }

    public int countClaimsOfNation(UUID nationId) {
        if (nationId == null) {
            return 0;
        }
        // Full scan of all claims on each call; claim() and unclaim() call this on every attempt,
        // so their cost grows with the size of the map.
        int count = 0;
        for (Claim claim : claims.values()) {
            if (claim.ownedBy(nationId)) {
                count++;
            }
        }
        return count;
    }

    /** Chunks que puede reclamar un estado por número de jugadores (floor). */
    public int powerLimit(Nation nation) {
        Objects.requireNonNull(nation, "nation");
        // Read once so numerator and denominator come from the same settings object even if
        // updateSettings runs concurrently.
        TerritorySettings current = settings;
        // Example: 3 members, powerPerPlayer 10, powerPerClaim 4 gives 30 / 4 = 7 chunks after
        // truncation.
        return (int) Math.floor(nation.memberCount() * current.powerPerPlayer() / current.powerPerClaim());
    }

    /** Límite efectivo (al menos 1; se congela en 1 hasta que los miembros son suficientes). */
    public int effectiveLimit(Nation nation) {
        Objects.requireNonNull(nation, "nation");
        // Example: with minMembersToFound 3, a two-member nation is capped at 1 whatever its
        // power; at 3 members the power limit applies, raised to 1 if it rounds down to 0.
        if (nation.memberCount() < settings.minMembersToFound()) {
            return 1; // se congela hasta que los miembros alcanzan el mínimo
        }
        return Math.max(1, powerLimit(nation));
    }

    // ---- Naciones ----

    /**
     * Crea una nación con su capital en {@code capital}. El chunk debe estar libre y el fundador
     * no puede pertenecer ya a otra nación.
     */
    public NationCreateStatus createNation(UUID founder, String name, ChunkKey capital) {
        Objects.requireNonNull(founder, "founder");
        Objects.requireNonNull(capital, "capital");
        // The checks below run in a fixed order and the first failure wins: a founder already in a
        // nation gets ALREADY_IN_NATION even if the name is also invalid.
        synchronized (writeLock) {
            if (playerNation.containsKey(founder)) {
                return NationCreateStatus.ALREADY_IN_NATION;
            }
            if (!isValidName(name)) {
                return NationCreateStatus.INVALID_NAME;
            }
            if (nationNames.containsKey(normalizeName(name))) {
                return NationCreateStatus.NAME_TAKEN;
            }
            if (claims.containsKey(capital)) {
                return NationCreateStatus.CHUNK_CLAIMED;
            }
            // Distancia mínima respecto a las capitales de las demás naciones
            if (isCapitalTooClose(capital, null)) {
                return NationCreateStatus.CAPITAL_TOO_CLOSE;
            }
            Nation nation = new Nation(
                    UUID.randomUUID(), name, founder, capital, System.currentTimeMillis());
            // Picks a palette entry from the hash of the normalized name, so the same name always
            // gets the same colour regardless of case. With 15 colours, different nations can
            // share one.
            nation.setColor(COLOR_PALETTE.get(Math.abs(normalizeName(name).hashCode()) % COLOR_PALETTE.size()));
            // All four maps are filled under the lock; unlocked readers may briefly see the nation
            // before its name index, member link or capital claim.
            nations.put(nation.getId(), nation);
            nationNames.put(normalizeName(name), nation.getId());
            playerNation.put(founder, nation.getId());
            // The founding claim has no province.
            claims.put(capital, new Claim(capital, nation.getId(), null));
            dirty.set(true);
            return NationCreateStatus.OK;
        }
    }

    /**
     * Disuelve una nación: libera todos sus claims y desasigna a todos sus miembros. Devuelve la
     * nación eliminada, o null si no existe.
     */
    public Nation disbandNation(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            // Removing from the primary table first makes a repeated call return null and leave
            // the other tables alone.
            Nation nation = nations.remove(nationId);
            if (nation == null) {
                return null;
            }
            nationNames.remove(normalizeName(nation.getName()));
            for (UUID member : nation.getAllMemberIds()) {
                // The two-argument remove unlinks a player only if they still point to this
                // nation, so a member already registered elsewhere keeps that link.
                playerNation.remove(member, nationId);
            }
            provinces.values().removeIf(p -> nationId.equals(p.getNationId()));
            // Province-name keys start with the nation id; a UUID string always has the same
            // length, so this prefix cannot match another nation's keys.
            provinceNames.entrySet().removeIf(e -> e.getKey().startsWith(nationId.toString()));
            // removeIf on the values view removes the matching entries from the map itself.
            claims.values().removeIf(c -> nationId.equals(c.nationId()));
            dirty.set(true);
            return nation;
        }
    }

    /**
     * El líder se va: se nombra sucesor automáticamente (prioridad por rango). Si no hay miembros,
     * la nación se disuelve (retornando DISBANDED).
     */
    public LeaveStatus leaveNation(UUID player) {
        Objects.requireNonNull(player, "player");
        synchronized (writeLock) {
            UUID nationId = playerNation.get(player);
            Nation nation = nationId == null ? null : nations.get(nationId);
            if (nation == null) {
                return LeaveStatus.NOT_IN_NATION;
            }
            // The leader is handled apart because the nation must never be left without one.
            boolean wasLeader = nation.getLeader().equals(player);
            if (wasLeader) {
                // A leader who is the only member takes the nation with them. disbandNation
                // re-enters writeLock, which is allowed because intrinsic locks are reentrant.
                if (nation.memberCount() <= 1) {
                    disbandNation(nationId);
                    return LeaveStatus.DISBANDED;
                }
                // Successor is chosen by the rank table; with no eligible member the nation is
                // disbanded instead of being left leaderless.
                UUID successor = nation.getRanks().highestMember();
                if (successor == null) {
                    disbandNation(nationId);
                    return LeaveStatus.DISBANDED;
                }
                // Leadership moves before the old leader is removed, so the nation always has a
                // member as leader.
                nation.transferLeadership(successor);
                nation.removeMember(player);
                playerNation.remove(player, nationId);
                dirty.set(true);
                return LeaveStatus.PROMOTED_AND_LEFT;
            }
            nation.removeMember(player);
            playerNation.remove(player, nationId);
            dirty.set(true);
            // Checked after removal: a nation whose last member leaves is disbanded so no empty
            // nation remains.
            if (nation.memberCount() == 0) {
                disbandNation(nationId);
                return LeaveStatus.DISBANDED;
            }
            return LeaveStatus.LEFT;
        }
    }

    /** Expulsa a un miembro (KICK_MEMBER; ignorado para el líder). */
    public KickStatus kickMember(UUID actor, UUID target) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(target, "target");
        synchronized (writeLock) {
            UUID nationId = playerNation.get(actor);
            Nation nation = nationId == null ? null : nations.get(nationId);
            if (nation == null) {
                return KickStatus.NOT_IN_NATION;
            }
            // The target must belong to the actor's nation both in the player index and in the
            // nation's own member list; either mismatch gives TARGET_NOT_MEMBER.
            if (!nationId.equals(playerNation.get(target))) {
                return KickStatus.TARGET_NOT_MEMBER;
            }
            if (!nation.isMember(target)) {
                return KickStatus.TARGET_NOT_MEMBER;
            }
            // Checked after membership, so kicking oneself reports CANNOT_KICK_SELF and not a
            // permission error.
            if (actor.equals(target)) {
                return KickStatus.CANNOT_KICK_SELF;
            }
            // The leader may kick anyone; others need KICK_MEMBER and a strictly higher level than
            // the target. Example: actor level 3 can kick level 2 but not level 3.
            if (!nation.getLeader().equals(actor)) {
                if (!nation.hasPermission(actor, NationPermission.KICK_MEMBER)) {
                    return KickStatus.NO_PERMISSION;
                }
                if (nation.getLevelOf(target) >= nation.getLevelOf(actor)) {
                    return KickStatus.NO_PERMISSION; // cannot kick an equal or higher rank
                }
            }
            nation.removeMember(target);
            playerNation.remove(target, nationId);
            dirty.set(true);
            // If the kick empties the nation it is disbanded, yet the result is still OK.
            if (nation.memberCount() == 0) {
                disbandNation(nationId);
            }
            return KickStatus.OK;
        }
    }

    /** Añade a un miembro (aceptación de invitación). */
    public boolean addMember(UUID nationId, UUID player) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(player, "player");
        synchronized (writeLock) {
            Nation nation = nations.get(nationId);
            // A player already linked to any nation is refused, so one player belongs to at most
            // one nation.
            if (nation == null || playerNation.containsKey(player)) {
                return false;
            }
            // The nation may refuse the member; playerNation is written only after it accepts,
            // keeping the two in step.
            if (!nation.addMember(player)) {
                return false;
            }
            playerNation.put(player, nationId);
            dirty.set(true);
            return true;
        }
    }

    // ---- Rangos / Líder ----

    /** Asigna un rango existente a un miembro que no sea el líder. */
    public boolean assignRank(UUID nationId, UUID target, String rankId) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(rankId, "rankId");
        synchronized (writeLock) {
            Nation nation = nations.get(nationId);
            // The leader's position is outside the rank table, so it cannot be given a rank here.
            if (nation == null || nation.getLeader().equals(target)) {
                return false;
            }
            // Only ranks already defined in the nation's rank table can be assigned.
            if (!nation.isMember(target) || nation.getRanks().getRank(rankId) == null) {
                return false;
            }
            nation.getRanks().assign(target, rankId);
            dirty.set(true);
            return true;
        }
    }

    /** Traspasa el liderazgo de forma explícita (solo dueño). */
    public boolean transferLeadership(UUID actor, UUID target) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(target, "target");
        synchronized (writeLock) {
            UUID nationId = playerNation.get(actor);
            Nation nation = nationId == null ? null : nations.get(nationId);
            // Only the current leader of the actor's own nation may hand over leadership, and only
            // to another member.
            if (nation == null || !nation.getLeader().equals(actor)) {
                return false;
            }
            if (!nation.isMember(target) || actor.equals(target)) {
                return false;
            }
            nation.transferLeadership(target);
            dirty.set(true);
            return true;
        }
    }

    // ---- Capital ----

    /** Mueve la capital a un chunk reclamado (CAPITAL_MOVE). Requiere distancia mínima. */
    public boolean setCapital(UUID actor, ChunkKey chunk) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(chunk, "chunk");
        synchronized (writeLock) {
            UUID nationId = playerNation.get(actor);
            Nation nation = nationId == null ? null : nations.get(nationId);
            // Needs CAPITAL_MOVE, and the target chunk must be a claim of the actor's own nation.
            if (nation == null || !nation.hasPermission(actor, NationPermission.CAPITAL_MOVE)) {
                return false;
            }
            Claim claim = claims.get(chunk);
            if (claim == null || !claim.ownedBy(nationId)) {
                return false;
            }
            // The mover's own nation is ignored, so its old capital does not block the move.
            if (isCapitalTooClose(chunk, nationId)) {
                return false; // si la nueva capital quedaría muy cerca para otra nación
            }
            nation.setCapital(chunk);
            dirty.set(true);
            return true;
        }
    }

    /**
     * Si otra nación tiene su capital a menos de la distancia mínima configurada.
     *
     * @param ignoreNation nación a excluir
     */
    private boolean isCapitalTooClose(ChunkKey capital, UUID ignoreNation) {
        // A minimum of zero or less turns the distance rule off.
        int min = settings.minCapitalDistanceChunks();
        if (min <= 0) {
            return false;
        }
        for (Nation other : nations.values()) {
            if (ignoreNation != null && ignoreNation.equals(other.getId())) {
                continue;
            }
            int distance = capital.distanceTo(other.getCapital()); // negativa: no comparable
            // Example: with a minimum of 10, a capital 7 chunks away blocks, while exactly 10 is
            // allowed.
            if (distance >= 0 && distance < min) {
                return true;
            }
        }
        return false;
    }

    // ---- Chunk Claims ----

    /**
     * Reclama un chunk libre para la nación del jugador, de forma opcional bajo una provincia.
     */
    public ClaimStatus claim(UUID player, ChunkKey chunk, UUID provinceId) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(chunk, "chunk");
        synchronized (writeLock) {
            UUID nationId = playerNation.get(player);
            Nation nation = nationId == null ? null : nations.get(nationId);
            if (nation == null) {
                return ClaimStatus.NOT_IN_NATION;
            }
            // Order decides the reported status: a fallen nation gets FALLEN before permission or
            // chunk checks run.
            if (nation.isFallen()) {
                return ClaimStatus.FALLEN;
            }
            if (!nation.hasPermission(player, NationPermission.CLAIM)) {
                return ClaimStatus.NO_PERMISSION;
            }
            if (claims.containsKey(chunk)) {
                return ClaimStatus.ALREADY_CLAIMED;
            }
            if (provinceId != null) {
                // A maxDepth below 2 means nations have no province level, so claims naming a
                // province are refused.
                if (settings.maxDepth() < 2) {
                    return ClaimStatus.PROVINCES_DISABLED;
                }
                Province province = provinces.get(provinceId);
                if (province == null) {
                    return ClaimStatus.PROVINCE_NOT_FOUND;
                }
                if (!province.getNationId().equals(nationId)) {
                    return ClaimStatus.PROVINCE_OTHER_NATION;
                }
            }
            int owned = countClaimsOfNation(nationId);
            // A nation below the member minimum keeps only its first claim; this check comes
            // before the limit check so the player sees NEED_MEMBERS and not POWER_LIMIT.
            if (nation.memberCount() < settings.minMembersToFound() && owned >= 1) {
                return ClaimStatus.NEED_MEMBERS; // solo se puede reclamar el chunk inicial
            }
            // Example: 7 claims with a limit of 7 gives 8 > 7 and POWER_LIMIT.
            if (owned + 1 > effectiveLimit(nation)) {
                return ClaimStatus.POWER_LIMIT;
            }
            // Adjacency is waived when the nation owns nothing, so a nation that lost every claim
            // can start again anywhere.
            if (settings.requireAdjacent() && owned > 0 && !hasAdjacentOwnClaim(chunk, nationId)) {
                return ClaimStatus.NOT_ADJACENT;
            }
            claims.put(chunk, new Claim(chunk, nationId, provinceId));
            dirty.set(true);
            return ClaimStatus.OK;
        }
    }

    private boolean hasAdjacentOwnClaim(ChunkKey chunk, UUID nationId) {
        // Linear scan of all claims for one owned chunk next to the target.
        for (Claim claim : claims.values()) {
            if (claim.ownedBy(nationId) && chunk.isAdjacentTo(claim.chunk())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reclamación sin restricción. Sobrescribe chunks ajenos, si los hay.
     */
    public boolean forceClaim(UUID nationId, ChunkKey chunk) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(chunk, "chunk");
        // Skips fallen, permission, limit and adjacency checks; only the nation must exist. A
        // replaced claim loses its province link and its former owner.
        synchronized (writeLock) {
            if (!nations.containsKey(nationId)) {
                return false;
            }
            claims.put(chunk, new Claim(chunk, nationId, null));
            dirty.set(true);
            return true;
        }
    }

    /** Libera un chunk (UNCLAIM; capital protegida hasta que sea el último claim). */
    public UnclaimStatus unclaim(UUID player, ChunkKey chunk) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(chunk, "chunk");
        synchronized (writeLock) {
            UUID nationId = playerNation.get(player);
            Nation nation = nationId == null ? null : nations.get(nationId);
            if (nation == null) {
                return UnclaimStatus.NOT_IN_NATION;
            }
            if (!nation.hasPermission(player, NationPermission.UNCLAIM)) {
                return UnclaimStatus.NO_PERMISSION;
            }
            Claim claim = claims.get(chunk);
            if (claim == null) {
                return UnclaimStatus.NOT_CLAIMED;
            }
            if (!claim.ownedBy(nationId)) {
                return UnclaimStatus.NOT_OWNER;
            }
            // The capital can be released only when it is the last claim: with 1 claim it goes,
            // with 2 or more it is refused.
            if (chunk.equals(nation.getCapital()) && countClaimsOfNation(nationId) > 1) {
                return UnclaimStatus.CAPITAL_PROTECTED;
            }
            claims.remove(chunk);
            // Si la capital de una provincia desaparece, transfiera la capital de la provincia a la capital de la nación.
            for (Province province : provinces.values()) {
                if (nationId.equals(province.getNationId()) && chunk.equals(province.getCapital())) {
                    province.setCapital(nation.getCapital());
                }
            }
            dirty.set(true);
            return UnclaimStatus.OK;
        }
    }

    // ---- Provincias ----

    /** Crea una provincia con capital en un chunk propio (PROVINCE_MANAGE). */
    public ProvinceCreateStatus createProvince(UUID player, String name, ChunkKey capitalChunk) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(capitalChunk, "capitalChunk");
        synchronized (writeLock) {
            // Checked first, so with provinces off even a player outside any nation gets DISABLED.
            if (settings.maxDepth() < 2) {
                return ProvinceCreateStatus.DISABLED;
            }
            UUID nationId = playerNation.get(player);
            Nation nation = nationId == null ? null : nations.get(nationId);
            if (nation == null) {
                return ProvinceCreateStatus.NOT_IN_NATION;
            }
            if (!nation.hasPermission(player, NationPermission.PROVINCE_MANAGE)) {
                return ProvinceCreateStatus.NO_PERMISSION;
            }
            if (!isValidName(name)) {
                return ProvinceCreateStatus.INVALID_NAME;
            }
            // Names are unique only within one nation; two nations may each have a province called
            // "North".
            if (provinceNames.containsKey(provinceKey(nationId, name))) {
                return ProvinceCreateStatus.NAME_TAKEN;
            }
            // Builds and sorts the whole list only to count it.
            if (getProvincesOfNation(nationId).size() >= settings.maxProvincesPerNation()) {
                return ProvinceCreateStatus.LIMIT_REACHED;
            }
            // The capital must be an own claim, but its claim keeps whatever province link it had;
            // creating a province attaches no claims.
            Claim claim = claims.get(capitalChunk);
            if (claim == null || !claim.ownedBy(nationId)) {
                return ProvinceCreateStatus.NOT_OWNED_CHUNK;
            }
            Province province = new Province(UUID.randomUUID(), nationId, name, capitalChunk);
            provinces.put(province.getId(), province);
            provinceNames.put(provinceKey(nationId, name), province.getId());
            dirty.set(true);
            return ProvinceCreateStatus.OK;
        }
    }

    /** Provincia por nombre dentro de una nación, o null. */
    public Province getProvinceOfNation(UUID nationId, String name) {
        if (nationId == null || name == null) {
            return null;
        }
        // Uses the same normalized key as creation, so the lookup ignores case.
        UUID id = provinceNames.get(provinceKey(nationId, name));
        return id == null ? null : provinces.get(id);
    }

    /**
     * Traspasa la provincia a otra nación; los claims vinculados cambian de dueño. Rechaza si la
     * capital de la nación de origen es un claim de la provincia.
     */
    public boolean transferProvince(UUID provinceId, UUID toNationId) {
        Objects.requireNonNull(provinceId, "provinceId");
        Objects.requireNonNull(toNationId, "toNationId");
        synchronized (writeLock) {
            Province province = provinces.get(provinceId);
            Nation toNation = nations.get(toNationId);
            if (province == null || toNation == null) {
                return false;
            }
            UUID fromNationId = province.getNationId();
            Nation fromNation = nations.get(fromNationId);
            if (fromNation == null || fromNationId.equals(toNationId)) {
                return false;
            }
            // Refuses if the origin nation's capital chunk is linked to this province, so the
            // capital never changes hands this way.
            for (Claim claim : claims.values()) {
                if (provinceId.equals(claim.provinceId()) && claim.chunk().equals(fromNation.getCapital())) {
                    return false; // la capital de la nación de origen está en la provincia
                }
            }
            // The index is keyed by owning nation, so the entry is removed under the old key and
            // added under the new one.
            provinceNames.remove(provinceKey(fromNationId, province.getName()));
            province.setNationId(toNationId);
            provinceNames.put(provinceKey(toNationId, province.getName()), provinceId);
            // Los claims vinculados pasan a la nación destino (Claim es inmutable: se reemplaza).
            for (Map.Entry<ChunkKey, Claim> entry : claims.entrySet()) {
                Claim existing = entry.getValue();
                if (provinceId.equals(existing.provinceId())) {
                    entry.setValue(new Claim(existing.chunk(), toNationId, provinceId));
                }
            }
            dirty.set(true);
            return true;
        }
    }

    /** Elimina una provincia (los claims pasan a ser directos). PROVINCE_MANAGE. */
    public boolean deleteProvince(UUID player, UUID provinceId) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(provinceId, "provinceId");
        synchronized (writeLock) {
            UUID nationId = playerNation.get(player);
            Nation nation = nationId == null ? null : nations.get(nationId);
            Province province = provinces.get(provinceId);
            // The province must belong to the actor's own nation.
            if (nation == null || province == null || !province.getNationId().equals(nationId)) {
                return false;
            }
            if (!nation.hasPermission(player, NationPermission.PROVINCE_MANAGE)) {
                return false;
            }
            provinces.remove(provinceId);
            provinceNames.remove(provinceKey(nationId, province.getName()));
            // Claims of the deleted province stay with the nation but lose their province link.
            for (Map.Entry<ChunkKey, Claim> entry : claims.entrySet()) {
                Claim claim = entry.getValue();
                if (provinceId.equals(claim.provinceId())) {
                    entry.setValue(new Claim(claim.chunk(), claim.nationId(), null));
                }
            }
            dirty.set(true);
            return true;
        }
    }

    /**
     * Libera un claim de la nación (nunca la capital) y devuelve su chunk, o null si no hay ninguno.
     */
    public ChunkKey systemUnclaim(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            Nation nation = nations.get(nationId);
            if (nation == null) {
                return null;
            }
            // Takes the first non-capital claim met while iterating; ConcurrentHashMap's order is
            // unspecified, so which chunk is freed cannot be predicted.
            ChunkKey victim = null;
            for (Claim claim : claims.values()) {
                if (claim.ownedBy(nationId) && !claim.chunk().equals(nation.getCapital())) {
                    victim = claim.chunk();
                    break;
                }
            }
            // Null when the nation has no claim other than its capital.
            if (victim == null) {
                return null;
            }
            claims.remove(victim);
            // Same province-capital fallback as unclaim(), so no province keeps a capital in a
            // freed chunk.
            for (Province province : provinces.values()) {
                if (nationId.equals(province.getNationId()) && victim.equals(province.getCapital())) {
                    province.setCapital(nation.getCapital());
                }
            }
            dirty.set(true);
            return victim;
        }
    }

    // ---- Gobierno ----

    /**
     * Fija el gobierno sin validaciones adicionales.
     */
    public boolean setGovernment(UUID nationId, Government government) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(government, "government");
        synchronized (writeLock) {
            // No permission or actor check; the caller must decide who may change the government.
            Nation nation = nations.get(nationId);
            if (nation == null) {
                return false;
            }
            nation.setGovernment(government);
            dirty.set(true);
            return true;
        }
    }

    /**
     * Fija el color de la nación sin validarlo.
     */
    public boolean setNationColor(UUID nationId, String color) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(color, "color");
        synchronized (writeLock) {
            Nation nation = nations.get(nationId);
            if (nation == null) {
                return false;
            }
            // The value is not checked against COLOR_PALETTE.
            nation.setColor(color);
            dirty.set(true);
            return true;
        }
    }

    /** Fija el líder de la nación sin restricción de actor; debe ser miembro. */
    public boolean forceSetLeader(UUID nationId, UUID newLeader) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(newLeader, "newLeader");
        synchronized (writeLock) {
            Nation nation = nations.get(nationId);
            // A non-member is refused; naming the current leader again returns true without
            // marking a change.
            if (nation == null || !nation.isMember(newLeader)) {
                return false;
            }
            if (!nation.getLeader().equals(newLeader)) {
                nation.transferLeadership(newLeader);
                dirty.set(true);
            }
            return true;
        }
    }

    // ---- Persistencia ----

    /**
     * Captura una copia consistente de naciones, provincias y claims y limpia la marca de cambios.
     */
    public TerritorySnapshot snapshot() {
        // Held for the whole copy so the three lists describe one state that no write can
        // interleave with.
        synchronized (writeLock) {
            List<Nation> nationCopies = new ArrayList<>(nations.size());
            for (Nation nation : nations.values()) {
                // Each Nation and Province is copied into a new object, so the live ones can keep
                // changing while the snapshot is written out.
                nationCopies.add(new Nation(nation));
            }
            List<Province> provinceCopies = new ArrayList<>(provinces.size());
            for (Province province : provinces.values()) {
                provinceCopies.add(new Province(province));
            }
            List<Claim> claimCopies = new ArrayList<>(claims.values()); // Claim es inmutable
            // Cleared under the lock; any change after this point sets the flag again, so it waits
            // for the next snapshot.
            dirty.set(false);
            return new TerritorySnapshot(nationCopies, provinceCopies, claimCopies);
        }
    }

    /**
     * Restaura todas las tablas desde el almacenamiento (inicio o recarga). Recrea los índices; limpia
     * las referencias a entidades inexistentes (p. ej. provincias en naciones disueltas).
     */
    public void restore(List<Nation> loadedNations, List<Province> loadedProvinces,
                        List<Claim> loadedClaims) {
        Objects.requireNonNull(loadedNations, "loadedNations");
        Objects.requireNonNull(loadedProvinces, "loadedProvinces");
        Objects.requireNonNull(loadedClaims, "loadedClaims");
        synchronized (writeLock) {
            // Every table is emptied first; unlocked readers may see an empty map until loading
            // finishes.
            nations.clear();
            nationNames.clear();
            provinces.clear();
            provinceNames.clear();
            claims.clear();
            playerNation.clear();
            // Nations are loaded first so the province and claim loops can detect orphans; a
            // player listed in two nations ends up linked to the later one.
            for (Nation nation : loadedNations) {
                nations.put(nation.getId(), nation);
                nationNames.put(normalizeName(nation.getName()), nation.getId());
                for (UUID member : nation.getAllMemberIds()) {
                    playerNation.put(member, nation.getId());
                }
            }
            for (Province province : loadedProvinces) {
                if (!nations.containsKey(province.getNationId())) {
                    continue; // descarte de provincia huérfana
                }
                provinces.put(province.getId(), province);
                provinceNames.put(provinceKey(province.getNationId(), province.getName()), province.getId());
            }
            // A chunk listed twice keeps the later claim.
            for (Claim claim : loadedClaims) {
                if (!nations.containsKey(claim.nationId())) {
                    continue; // claim huérfano
                }
                claims.put(claim.chunk(), claim);
            }
            // The maps now match storage, so there is nothing to save yet.
            dirty.set(false);
        }
    }

    /** Copia del estado territorial para persistir. */
    public record TerritorySnapshot(List<Nation> nations, List<Province> provinces,
                                    List<Claim> claims) {
    }

    // ---- Enums de estado ----

    public enum NationCreateStatus {
        /**
         * Returned by createNation; the values follow the order of its checks, ALREADY_IN_NATION
         * first.
         */
        OK, ALREADY_IN_NATION, INVALID_NAME, NAME_TAKEN, CHUNK_CLAIMED, CAPITAL_TOO_CLOSE
    }

    /**
     * Returned by claim(); the order of its checks, not of these values, decides which one is
     * reported.
     */
    public enum ClaimStatus {
        OK, NOT_IN_NATION, NO_PERMISSION, ALREADY_CLAIMED, NOT_ADJACENT,
        POWER_LIMIT, NEED_MEMBERS, PROVINCE_NOT_FOUND, PROVINCE_OTHER_NATION,
        PROVINCES_DISABLED, FALLEN
    }

    /**
     * Returned by unclaim(); CAPITAL_PROTECTED means the capital is not yet the nation's last
     * claim.
     */
    public enum UnclaimStatus {
        OK, NOT_IN_NATION, NO_PERMISSION, NOT_CLAIMED, NOT_OWNER, CAPITAL_PROTECTED
    }

    /**
     * Returned by createProvince(); DISABLED when maxDepth is below 2.
     */
    public enum ProvinceCreateStatus {
        OK, DISABLED, NOT_IN_NATION, NO_PERMISSION, INVALID_NAME, NAME_TAKEN,
        NOT_OWNED_CHUNK, LIMIT_REACHED
    }

    /**
     * PROMOTED_AND_LEFT means a leader left after leadership passed to a successor; DISBANDED
     * means the leave removed the nation.
     */
    public enum LeaveStatus {
        LEFT, PROMOTED_AND_LEFT, DISBANDED, NOT_IN_NATION
    }

    /**
     * OK is also returned when the kick empties the nation and it is disbanded.
     */
    public enum KickStatus {
        OK, NOT_IN_NATION, TARGET_NOT_MEMBER, NO_PERMISSION, CANNOT_KICK_SELF
    }
}
