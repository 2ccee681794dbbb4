package com.taldator.craftyourpapers.economy;

import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Runtime nation economy: treasury balances, accumulated inflation and
 * economic groups. Pure and headless.
 *
 * <h3>Invariants</h3>
 * <ul>
 *   <li>Balances are integer in "iron units" ({@code >= 0}).</li>
 *   <li>Inflation per nation ({@code >= 0}); virtual price = ceil(base * (1 + infl)).</li>
 *   <li>An economic group shares and decays its inflation as a whole.</li>
 *   <li>Mutations are serialized by an internal lock:
 *       a concurrent {@link #decay()} never overwrites a bump.</li>
 * </ul>
 *
 * <p>The maps are {@link ConcurrentHashMap}s; compound mutations are
 * guarded by {@link #writeLock}.
 */
public final class EconomyManager {

    /** Result of withdrawing ores from a treasury. */
    public enum WithdrawStatus { OK, INSUFFICIENT_FUNDS, UNKNOWN_ORE, NO_BANK }

    /** Result of managing an economic group. */
    public enum GroupStatus {
        OK, NAME_TAKEN, INVALID_NAME, NOT_IN_NATION, NO_PERMISSION,
        ALREADY_IN_GROUP, GROUP_NOT_FOUND, TARGET_IN_GROUP, TARGET_NOT_MEMBER,
        CANNOT_REMOVE_FOUNDER, NOT_IN_GROUP
    }

    // ----- Persistent state -----

    /** nationId -&gt; balance in units. */
    private final Map<UUID, Long> balances = new ConcurrentHashMap<>();
    /** nationId -&gt; accumulated inflation (only meaningful if the nation has no group). */
    private final Map<UUID, Double> nationInflation = new ConcurrentHashMap<>();
    /** groupId -&gt; accumulated inflation shared by the group. */
    private final Map<UUID, Double> groupInflation = new ConcurrentHashMap<>();

    private final Map<UUID, EconomicGroup> groups = new ConcurrentHashMap<>();
    /** Lowercase name -&gt; groupId, for uniqueness and lookup. */
    private final Map<String, UUID> groupNames = new ConcurrentHashMap<>();
    /** nationId -&gt; groupId. A nation belongs to 0 or 1 group. */
    private final Map<UUID, UUID> nationGroup = new ConcurrentHashMap<>();

    /** Consecutive tax collection misses per nation. */
    private final Map<UUID, Integer> taxMissed = new ConcurrentHashMap<>();

    /** player -&gt; personal wallet in units. */
    private final Map<UUID, Long> wallets = new ConcurrentHashMap<>();

    /** Serializes mutations, including the bulk inflation decay. */
    private final Object writeLock = new Object();

    /** Inflation multiplier per nation. */
    private volatile Function<UUID, Double> inflationMult = nationId -> 1.0;

    /**
     * Volatile so a settings object swapped in by updateSettings is seen by every thread without
     * taking writeLock.
     */
    private volatile EconomySettings settings = EconomySettings.defaults();

    // ----- Settings -----

    public void updateSettings(EconomySettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public void setInflationMultiplier(Function<UUID, Double> multiplier) {
        this.inflationMult = Objects.requireNonNull(multiplier, "multiplier");
    }

    public EconomySettings getSettings() {
        return settings;
    }

    // ----- Treasuries -----

    public long balanceOf(UUID nationId) {
        // A null or unknown nation reads as a zero balance, never as an error.
        return nationId == null ? 0L : balances.getOrDefault(nationId, 0L);
    }

    /**
     * Deposit ORES in the treasury and return the credited units, or -1 if
     * the ore is unknown or the amount is invalid. Depositing also raises
     * inflation a bit.
     */
    public long deposit(UUID nationId, String oreKey, long count) {
        Objects.requireNonNull(nationId, "nationId");
        Long value = settings.valueOf(oreKey);
        if (value == null || count <= 0) {
            return -1;
        }
        // Settings keep only positive ore values, so units is positive here. For example, 3
        // GOLD_INGOT at value 9 credits 27 units.
        long units = count * value;
        synchronized (writeLock) {
            // Credit and bump run under the same lock, so decay() cannot run between them and
            // overwrite the new inflation.
            balances.merge(nationId, units, Long::sum);
            bumpInflation(nationId, units);
        }
        return units;
    }

    /**
     * Withdraws ORES from the treasury. If the balance is too low it fails
     * atomically ({@link WithdrawStatus#INSUFFICIENT_FUNDS}); an unknown ore
     * or a non-positive amount gives {@link WithdrawStatus#UNKNOWN_ORE}.
     * Withdrawing does NOT raise inflation.
     */
    public WithdrawStatus withdraw(UUID nationId, String oreKey, long count) {
        Objects.requireNonNull(nationId, "nationId");
        Long value = settings.valueOf(oreKey);
        if (value == null) {
            return WithdrawStatus.UNKNOWN_ORE;
        }
        // A non-positive count is also reported as UNKNOWN_ORE; there is no separate status for
        // it.
        if (count <= 0) {
            return WithdrawStatus.UNKNOWN_ORE;
        }
        long cost = count * value;
        synchronized (writeLock) {
            // Read, check and write happen under the lock, so two concurrent withdrawals cannot
            // both pass the check against the same balance.
            long balance = balances.getOrDefault(nationId, 0L);
            if (balance < cost) {
                return WithdrawStatus.INSUFFICIENT_FUNDS;
            }
            balances.put(nationId, balance - cost);
            return WithdrawStatus.OK;
        }
    }

    /**
     * Debits units from the treasury. Atomic: returns {@code false} and
     * changes nothing if there are no sufficient funds. Non-positive
     * amounts succeed without changing anything.
     */
    public boolean charge(UUID nationId, long units) {
        Objects.requireNonNull(nationId, "nationId");
        // A zero or negative amount counts as paid and leaves the balance untouched.
        if (units <= 0) {
            return true;
        }
        synchronized (writeLock) {
            long balance = balances.getOrDefault(nationId, 0L);
            if (balance < units) {
                return false;
            }
            balances.put(nationId, balance - units);
            return true;
        }
    }

    /**
     * Re-credits units that have already been debited. Raises no inflation.
     */
    public void refund(UUID nationId, long units) {
        Objects.requireNonNull(nationId, "nationId");
        if (units <= 0) {
            return;
        }
        synchronized (writeLock) {
            // Unlike deposit, this does not call bumpInflation.
            balances.merge(nationId, units, Long::sum);
        }
    }

    // ----- Personal wallet -----

    /** Personal wallet balance in units of a player. */
    public long walletOf(UUID player) {
        return player == null ? 0L : wallets.getOrDefault(player, 0L);
    }

    /**
     * Credits the wallet. Positive amounts only; the income is fiat and
     * does not raise inflation.
     */
    public void creditWallet(UUID player, long units) {
        Objects.requireNonNull(player, "player");
        if (units <= 0) {
            return;
        }
        synchronized (writeLock) {
            wallets.merge(player, units, Long::sum);
        }
    }

    /**
     * Personal wallet deposit: converts ores into units for the wallet.
     * Returns the units credited, or -1 if the ore is unknown or the amount
     * is invalid. Raises no inflation.
     */
    public long walletDeposit(UUID player, String oreKey, long count) {
        Objects.requireNonNull(player, "player");
        Long value = settings.valueOf(oreKey);
        if (value == null || count <= 0) {
            return -1;
        }
        long units = count * value;
        synchronized (writeLock) {
            wallets.merge(player, units, Long::sum);
        }
        return units;
    }

    /**
     * Withdraws ORES from the personal wallet atomically. Returns the
     * status; nothing changes unless it is {@link WithdrawStatus#OK}.
     */
    public WithdrawStatus walletWithdraw(UUID player, String oreKey, long count) {
        Objects.requireNonNull(player, "player");
        Long value = settings.valueOf(oreKey);
        if (value == null || count <= 0) {
            return WithdrawStatus.UNKNOWN_ORE;
        }
        long cost = count * value;
        synchronized (writeLock) {
            long balance = wallets.getOrDefault(player, 0L);
            if (balance < cost) {
                return WithdrawStatus.INSUFFICIENT_FUNDS;
            }
            wallets.put(player, balance - cost);
            return WithdrawStatus.OK;
        }
    }

    /**
     * Transfers units between personal wallets. Returns {@code false} if
     * the amount is not positive, the players are the same, or there are
     * no sufficient funds.
     */
    public boolean walletPay(UUID from, UUID to, long units) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // Paying yourself is rejected rather than treated as a no-op success.
        if (units <= 0 || from.equals(to)) {
            return false;
        }
        synchronized (writeLock) {
            long balance = wallets.getOrDefault(from, 0L);
            if (balance < units) {
                return false;
            }
            // Debit and credit share one locked block, so other locked mutations never see only
            // half of the transfer.
            wallets.put(from, balance - units);
            wallets.merge(to, units, Long::sum);
            return true;
        }
    }

    /**
     * Moves units from a treasury to a player's wallet. Raises no
     * inflation.
     */
    public boolean treasuryToWallet(UUID treasury, UUID player, long units) {
        Objects.requireNonNull(treasury, "treasury");
        Objects.requireNonNull(player, "player");
        if (units <= 0) {
            return false;
        }
        synchronized (writeLock) {
            long balance = balances.getOrDefault(treasury, 0L);
            if (balance < units) {
                return false;
            }
            balances.put(treasury, balance - units);
            wallets.merge(player, units, Long::sum);
            return true;
        }
    }

    // ----- Inflation and prices -----

    /**
     * Effective inflation of a nation: that of its economic group if it
     * has one (shared), or its own otherwise. Always {@code >= 0}.
     */
    public double inflationOf(UUID nationId) {
        // With inflation disabled this reads as 0. Stored values are kept in the maps, so they
        // apply again if inflation is re-enabled.
        if (nationId == null || !settings.isInflationEnabled()) {
            return 0;
        }
        // While a nation is in a group, its own nationInflation entry is ignored.
        UUID groupId = nationGroup.get(nationId);
        if (groupId != null) {
            return groupInflation.getOrDefault(groupId, 0.0);
        }
        return nationInflation.getOrDefault(nationId, 0.0);
    }

    /** Virtual price: {@code ceil(base * (1 + inflation))}. */
    public long price(long base, UUID nationId) {
        if (base <= 0) {
            return 0;
        }
        // Worked example: base 100 at inflation 0.005 gives 100.5, which rounds up to 101. The
        // 1e-9 offset lets a product that lands a hair above an integer (such as
        // 107.00000000000001) round to 107, not 108. At zero inflation the result is exactly base.
        return (long) Math.ceil(base * (1.0 + Math.max(0.0, inflationOf(nationId))) - 1e-9);
    }

    /**
     * Raises the inflation of a nation proportional to the deposited
     * units. The result is applied to the group (if it exists) or to the
     * nation. If the multiplier throws, it is neutralised as 1:1.
     *
     * <p>If inflation is disabled, it is a fiat economy: nothing is raised
     * (prices never rise).
     */
    private void bumpInflation(UUID nationId, long units) {
        if (!settings.isInflationEnabled()) {
            return;
        }
        double mult;
        try {
            Double m = inflationMult.apply(nationId);
            // A null multiplier counts as 1. A negative one is clamped to 0, which makes the bump
            // 0 and skips it.
            mult = m == null ? 1.0 : Math.max(0, m);
        } catch (RuntimeException ex) {
            mult = 1.0;
        }
        // With the defaults (0.00001 per unit, multiplier 1), depositing 640 units adds 0.0064, so
        // prices become x1.0064.
        double bump = units * settings.getInflationPerUnit() * mult;
        // Zero bumps are skipped, so no zero entries are stored. An absent key means no inflation.
        if (bump <= 0) {
            return;
        }
        UUID groupId = nationGroup.get(nationId);
        if (groupId != null) {
            groupInflation.merge(groupId, bump, Double::sum);
        } else {
            nationInflation.merge(nationId, bump, Double::sum);
        }
    }

    /**
     * Slow decay of inflation (market recovery). Groups decay as a whole.
     */
    public void decay() {
        // The decay setting is read before taking the lock. With a non-positive amount, nothing is
        // touched.
        double amount = settings.getDecayAmount();
        if (amount <= 0) {
            return;
        }
        synchronized (writeLock) {
            // Values are clamped at zero and then zero entries are dropped. For example, at 0.005
            // per run, 0.0064 becomes 0.0014, and the next run removes it.
            nationInflation.replaceAll((id, v) -> Math.max(0, v - amount));
            nationInflation.values().removeIf(v -> v <= 0);
            groupInflation.replaceAll((id, v) -> Math.max(0, v - amount));
            groupInflation.values().removeIf(v -> v <= 0);
        }
    }

    // ----- Economic groups -----

    public EconomicGroup getGroup(UUID groupId) {
        return groupId == null ? null : groups.get(groupId);
    }

    /** Group by name (case-insensitive). May return null. */
    public EconomicGroup getGroupByName(String name) {
        if (name == null) {
            return null;
        }
        // Keys are lowercased with Locale.ROOT, exactly as createGroup and restore store them.
        UUID id = groupNames.get(name.toLowerCase(Locale.ROOT));
        return id == null ? null : groups.get(id);
    }

    public EconomicGroup getNationGroup(UUID nationId) {
        UUID groupId = nationId == null ? null : nationGroup.get(nationId);
        return groupId == null ? null : groups.get(groupId);
    }

    public List<EconomicGroup> getAllGroups() {
        List<EconomicGroup> list = new ArrayList<>(groups.values());
        // Returns a new list sorted case-insensitively by name. Changing it does not affect the
        // managed groups.
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    /**
     * Creates an economic group of which {@code founderNation} is the
     * first member. Fails if the name is invalid/taken or the nation
     * already belongs to another group.
     */
    public GroupStatus createGroup(UUID founderNation, String groupName) {
        Objects.requireNonNull(founderNation, "founderNation");
        synchronized (writeLock) {
            // All checks and inserts share one locked block, so two creations with the same name
            // cannot both succeed.
            if (!TerritoryManager.isValidName(groupName)) {
                return GroupStatus.INVALID_NAME;
            }
            // Uniqueness ignores case: "Alpha" and "ALPHA" collide. The stored group name keeps
            // its original case.
            if (groupNames.containsKey(groupName.toLowerCase(Locale.ROOT))) {
                return GroupStatus.NAME_TAKEN;
            }
            if (nationGroup.containsKey(founderNation)) {
                return GroupStatus.ALREADY_IN_GROUP;
            }
            EconomicGroup group = new EconomicGroup(UUID.randomUUID(), groupName, founderNation);
            groups.put(group.getId(), group);
            groupNames.put(groupName.toLowerCase(Locale.ROOT), group.getId());
            nationGroup.put(founderNation, group.getId());
            return GroupStatus.OK;
        }
    }

    public GroupStatus addNation(UUID groupId, UUID nationId) {
        Objects.requireNonNull(groupId, "groupId");
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            EconomicGroup group = groups.get(groupId);
            if (group == null) {
                return GroupStatus.GROUP_NOT_FOUND;
            }
            // A nation already in any group, including this one, gets TARGET_IN_GROUP.
            if (nationGroup.containsKey(nationId)) {
                return GroupStatus.TARGET_IN_GROUP;
            }
            // The nation's own accumulated inflation is not merged into the group. It stays stored
            // and keeps decaying, but is ignored while the nation is a member.
            group.addMember(nationId);
            nationGroup.put(nationId, groupId);
            return GroupStatus.OK;
        }
    }

    public GroupStatus removeNation(UUID groupId, UUID nationId) {
        Objects.requireNonNull(groupId, "groupId");
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            EconomicGroup group = groups.get(groupId);
            if (group == null) {
                return GroupStatus.GROUP_NOT_FOUND;
            }
            if (!group.isMember(nationId)) {
                return GroupStatus.TARGET_NOT_MEMBER;
            }
            // El fundador es intocable mientras conserve miembros.
            if (group.getFounderNation().equals(nationId) && group.size() > 1) {
                return GroupStatus.CANNOT_REMOVE_FOUNDER;
            }
            // The founder gets here only when it is the last member. Its leaving empties the
            // group, which is then dissolved.
            group.removeMember(nationId);
            // The two-argument remove only clears the mapping while it still points at this group.
            nationGroup.remove(nationId, groupId);
            if (group.size() == 0) {   // los vacíos se autodisuelven
                // disbandGroup takes writeLock again. Java intrinsic locks are reentrant, so this
                // does not block.
                disbandGroup(groupId);
            }
            return GroupStatus.OK;
        }
    }

    /** Disbands the group and releases its members. Returns false if missing. */
    public boolean disbandGroup(UUID groupId) {
        Objects.requireNonNull(groupId, "groupId");
        synchronized (writeLock) {
            // Removing from groups first makes a second disband of the same id return false.
            EconomicGroup group = groups.remove(groupId);
            if (group == null) {
                return false;
            }
            groupNames.remove(group.getName().toLowerCase(Locale.ROOT));
            for (UUID member : group.getMembers()) {
                // Released members fall back to their own nationInflation in inflationOf.
                nationGroup.remove(member, groupId);
            }
            // The shared inflation is discarded, not handed out to the released members.
            groupInflation.remove(groupId);
            return true;
        }
    }

    /**
     * Clears all the economic state of a disbanded nation: treasury,
     * inflation, tax misses and group membership.
     */
    public void clearNation(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            balances.remove(nationId);
            nationInflation.remove(nationId);
            taxMissed.remove(nationId);
            // Unlike removeNation, the founder rule does not apply here. A cleared founder leaves
            // the group even when other members remain.
            UUID groupId = nationGroup.remove(nationId);
            if (groupId != null) {
                EconomicGroup group = groups.get(groupId);
                if (group != null) {
                    group.removeMember(nationId);
                    if (group.size() == 0) {
                        // Same cleanup as disbandGroup, done inline, and only once the group is
                        // empty.
                        groups.remove(groupId);
                        groupNames.remove(group.getName().toLowerCase(Locale.ROOT));
                        groupInflation.remove(groupId);
                    }
                }
            }
        }
    }

    // ----- Collection -----

    /** Event of a collection: of whom and how much is due. */
    public record TaxEvent(UUID nationId, long due, int taxableClaims) { }

    /**
     * Computes the collection due per nation: {@code ratePerClaim * max(0,
     * claims - 1)} adjusted by the nation's inflation.
     * Nations without taxable claims are not counted. It does NOT remove
     * units; it only reads claims and inflation.
     */
    public List<TaxEvent> collectTaxes(TerritoryManager territory, long ratePerClaim) {
        List<TaxEvent> events = new ArrayList<>();
        if (territory == null || ratePerClaim <= 0) {
            return events;
        }
        List<Nation> nations = territory.getAllNations();
        // Sorted by id so the event order is deterministic between runs.
        nations.sort((a, b) -> a.getId().compareTo(b.getId())); // orden estable
        for (Nation nation : nations) {
            // The first claim is free. For example, 4 claims at rate 10 give 3 taxable claims and
            // a base of 30. At inflation 0.05 that is 31.5, so 32 is due.
            int taxable = Math.max(0, territory.countClaimsOfNation(nation.getId()) - 1);
            if (taxable <= 0) {
                continue;
            }
            // Goes through price(), so grouped nations are taxed with their group's shared
            // inflation.
            long due = price(ratePerClaim * taxable, nation.getId());
            if (due > 0) {
                events.add(new TaxEvent(nation.getId(), due, taxable));
            }
        }
        return events;
    }

    // ----- Deuda fiscal -----

    /** Registra un impago consecutivo; devuelve el contador actualizado. */
    public int confirmTaxMissed(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            // Read-increment-write is under the lock, so concurrent misses are all counted.
            int missed = taxMissed.getOrDefault(nationId, 0) + 1;
            taxMissed.put(nationId, missed);
            return missed;
        }
    }

    /** Perdona la deuda fiscal (cobro cumplido). */
    public void confirmTaxPaid(UUID nationId) {
        if (nationId != null) {
            taxMissed.remove(nationId);
        }
    }

    /** Borra el contador de impagos de la nación. */
    public void clearTaxMissed(UUID nationId) {
        if (nationId != null) {
            taxMissed.remove(nationId);
        }
    }

    public int taxMissedOf(UUID nationId) {
        return nationId == null ? 0 : taxMissed.getOrDefault(nationId, 0);
    }

    // ----- Persistencia -----

    /**
     * Snapshot coherente (deep copy) for persistence.
     */
    public EconomySnapshot snapshot() {
        // Taken under the lock, so every map and group is captured at one consistent point. Groups
        // are copied because their member sets change later.
        synchronized (writeLock) {
            List<EconomicGroup> groupCopies = new ArrayList<>(groups.size());
            for (EconomicGroup group : groups.values()) {
                groupCopies.add(new EconomicGroup(group));
            }
            return new EconomySnapshot(
                    Map.copyOf(balances),
                    Map.copyOf(nationInflation),
                    Map.copyOf(groupInflation),
                    groupCopies,
                    Map.copyOf(taxMissed),
                    Map.copyOf(wallets));
        }
    }

    /**
     * Restaura el estado desde un snapshot. El índice nombre→grupo y el
     * mapa nación→grupo se reconstruyen a partir de los grupos cargados.
     */
    public void restore(Map<UUID, Long> loadedBalances,
                        Map<UUID, Double> loadedNationInflation,
                        Map<UUID, Double> loadedGroupInflation,
                        List<EconomicGroup> loadedGroups,
                        Map<UUID, Integer> loadedTaxMissed,
                        Map<UUID, Long> loadedWallets) {
        synchronized (writeLock) {
            // Everything is cleared first, so no state from before the restore survives next to
            // the loaded data.
            balances.clear();
            nationInflation.clear();
            groupInflation.clear();
            groups.clear();
            groupNames.clear();
            nationGroup.clear();
            taxMissed.clear();
            wallets.clear();
            if (loadedBalances != null) {
                // Balances are loaded as given. The maps below drop null and non-positive values,
                // since an absent key means zero.
                balances.putAll(loadedBalances);
            }
            if (loadedNationInflation != null) {
                for (Map.Entry<UUID, Double> e : loadedNationInflation.entrySet()) {
                    if (e.getValue() != null && e.getValue() > 0) {
                        nationInflation.put(e.getKey(), e.getValue());
                    }
                }
            }
            if (loadedGroupInflation != null) {
                for (Map.Entry<UUID, Double> e : loadedGroupInflation.entrySet()) {
                    if (e.getValue() != null && e.getValue() > 0) {
                        groupInflation.put(e.getKey(), e.getValue());
                    }
                }
            }
            if (loadedGroups != null) {
                for (EconomicGroup group : loadedGroups) {
                    // Loaded group objects are stored directly, so the live state holds those same
                    // instances.
                    groups.put(group.getId(), group);
                    groupNames.put(group.getName().toLowerCase(Locale.ROOT), group.getId());
                    for (UUID member : group.getMembers()) {
                        // If a nation is listed in several groups, the last group processed wins
                        // in nationGroup.
                        nationGroup.put(member, group.getId());
                    }
                }
            }
            if (loadedTaxMissed != null) {
                for (Map.Entry<UUID, Integer> e : loadedTaxMissed.entrySet()) {
                    if (e.getValue() != null && e.getValue() > 0) {
                        taxMissed.put(e.getKey(), e.getValue());
                    }
                }
            }
            if (loadedWallets != null) {
                for (Map.Entry<UUID, Long> e : loadedWallets.entrySet()) {
                    if (e.getValue() != null && e.getValue() > 0) {
                        wallets.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
    }

    /** Copia inmutable de la economía para persistir. */
    public record EconomySnapshot(Map<UUID, Long> balances,
                                  Map<UUID, Double> nationInflation,
                                  Map<UUID, Double> groupInflation,
                                  List<EconomicGroup> groups,
                                  Map<UUID, Integer> taxMissed,
                                  Map<UUID, Long> wallets) { }
}
