package com.taldator.craftyourpapers.economy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Pure parameters of the nation economy (no Bukkit dependency, fully
 * testable headless).
 *
 * <p>Maps each ore to its value in units, and holds how inflation rises
 * when depositing and how it decays over time. Also the cost of founding
 * and of claiming.
 *
 * <p>The ore keys are normalized in uppercase English (for example
 * {@code IRON_INGOT}); {@link #ORE_ALIASES} accepts short lowercase
 * aliases ({@code iron -> IRON_INGOT}).
 */
public final class EconomySettings {

    /** Alias in minuscula -> clave normalizada de moneda. */
    public static final Map<String, String> ORE_ALIASES;

    static {
        // LinkedHashMap keeps insertion order, which decides which alias displayName returns
        // first.
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put("iron", "IRON_INGOT");
        aliases.put("gold", "GOLD_INGOT");
        aliases.put("diamond", "DIAMOND");
        aliases.put("emerald", "EMERALD");
        ORE_ALIASES = Collections.unmodifiableMap(aliases);
    }

    private final Map<String, Long> oreValues;
    private final long foundCostIron;
    private final long claimCostBase;
    /** Inflation added by unit of value deposited (0.00001 = 0.001%). */
    private final double inflationPerUnit;
    /** Cadence of the inflation decay. */
    private final long decayMinutes;
    /** Inflation discounted each time the decay is applied. */
    private final double decayAmount;
    /** Allows depositing/withdrawing physical ORES. */
    private final boolean physicalAllowed;
    /** Allows operations in virtual units. */
    private final boolean virtualAllowed;
    /**
     * If inflation is enabled. If {@code false} it is a fiat economy:
     * depositing does not raise prices.
     */
    private final boolean inflationEnabled;

    /**
     * @param oreValues      value in units by normalized ore key
     * @param foundCostIron  iron cost of founding
     * @param claimCostBase  base iron cost of a claim
     * @param inflationPerUnit inflation per unit deposited (&gt;= 0)
     * @param decayMinutes   cadence of decay (&gt;= 0)
     * @param decayAmount    inflation discounted on each decay (&gt;= 0)
     * @param physicalAllowed physical ORES allowed
     * @param virtualAllowed  virtual unit operations allowed
     * @param inflationEnabled if the inflation system is enabled
     */
    public EconomySettings(Map<String, Long> oreValues, long foundCostIron, long claimCostBase,
                           double inflationPerUnit, long decayMinutes, double decayAmount,
                           boolean physicalAllowed, boolean virtualAllowed, boolean inflationEnabled) {
        Map<String, Long> values = new LinkedHashMap<>();
        if (oreValues != null) {
            for (Map.Entry<String, Long> entry : oreValues.entrySet()) {
                // Null and non-positive values are dropped, so valueOf returns either null or a
                // positive value. Keys are uppercased with Locale.ROOT to match valueOf.
                if (entry.getValue() != null && entry.getValue() > 0) {
                    values.put(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
                }
            }
        }
        // IRON_INGOT stays valid at 1 unit unless the configuration gives it another positive
        // value.
        values.putIfAbsent("IRON_INGOT", 1L);   // hierro siempre canjeable
        this.oreValues = Collections.unmodifiableMap(values);
        // Negative costs and inflation parameters are clamped to 0. Callers never see negative
        // values.
        this.foundCostIron = Math.max(0, foundCostIron);
        this.claimCostBase = Math.max(0, claimCostBase);
        this.inflationPerUnit = Math.max(0, inflationPerUnit);
        this.decayMinutes = Math.max(0, decayMinutes);
        this.decayAmount = Math.max(0, decayAmount);
        this.physicalAllowed = physicalAllowed;
        this.virtualAllowed = virtualAllowed;
        this.inflationEnabled = inflationEnabled;
    }

    /** Default settings. */
    public static EconomySettings defaults() {
        Map<String, Long> values = new LinkedHashMap<>();
        values.put("IRON_INGOT", 1L);
        values.put("GOLD_INGOT", 9L);
        values.put("DIAMOND", 64L);
        values.put("EMERALD", 32L);
        // Defaults: founding and claims are free, 0.00001 inflation per unit, and decay of 0.005
        // every 60 minutes. One DIAMOND (64 units) adds 0.00064.
        return new EconomySettings(values, 0, 0, 0.00001, 60, 0.005, true, true, true);
    }

    /**
     * Unit value of an ore by key (case-insensitive). {@code null} if
     * the ore is not a valid currency.
     */
    public Long valueOf(String oreKey) {
        // Locale.ROOT keeps the case mapping independent of the system locale.
        return oreKey == null ? null : oreValues.get(oreKey.toUpperCase(Locale.ROOT));
    }

    public Map<String, Long> getOreValues() {
        return oreValues;
    }

    /**
     * Resolves an ore input (alias or canonical key) to its normalized key.
     * May return {@code null} if it is unknown.
     */
    public static String resolveOre(String raw) {
        if (raw == null) {
            return null;
        }
        // A canonical key is accepted only if some alias maps to it. For example, " Gold " and
        // "gold_ingot" both resolve to GOLD_INGOT. Keys present only in oreValues resolve to null.
        String upper = raw.trim().toUpperCase(Locale.ROOT);
        if (ORE_ALIASES.containsValue(upper)) {
            return upper;
        }
        return ORE_ALIASES.get(raw.trim().toLowerCase(Locale.ROOT));
    }

    /** Friendly display name of an ore (reverse alias when possible). */
    public static String displayName(String oreKey) {
        if (oreKey == null) {
            return "?";
        }
        for (Map.Entry<String, String> entry : ORE_ALIASES.entrySet()) {
            // Returns the first alias whose target matches. Keys without an alias fall back to
            // their lowercase form.
            if (entry.getValue().equals(oreKey)) {
                return entry.getKey();
            }
        }
        return oreKey.toLowerCase(Locale.ROOT);
    }

    public long getFoundCostIron() {
        return foundCostIron;
    }

    public long getClaimCostBase() {
        return claimCostBase;
    }

    public double getInflationPerUnit() {
        return inflationPerUnit;
    }

    public long getDecayMinutes() {
        return decayMinutes;
    }

    public double getDecayAmount() {
        return decayAmount;
    }

    public boolean isPhysicalAllowed() {
        return physicalAllowed;
    }

    public boolean isVirtualAllowed() {
        return virtualAllowed;
    }

    /** false = fiat economy: deposits raise no inflation and inflation reads as zero. */
    public boolean isInflationEnabled() {
        return inflationEnabled;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EconomySettings that)) {
            return false;
        }
        // Double.compare gives an exact comparison of the two double fields. Map equality compares
        // entries regardless of order.
        return Objects.equals(oreValues, that.oreValues)
                && foundCostIron == that.foundCostIron
                && claimCostBase == that.claimCostBase
                && Double.compare(inflationPerUnit, that.inflationPerUnit) == 0
                && decayMinutes == that.decayMinutes
                && Double.compare(decayAmount, that.decayAmount) == 0
                && physicalAllowed == that.physicalAllowed
                && virtualAllowed == that.virtualAllowed
                && inflationEnabled == that.inflationEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(oreValues, foundCostIron, claimCostBase,
                inflationPerUnit, decayMinutes, decayAmount,
                physicalAllowed, virtualAllowed, inflationEnabled);
    }
}
