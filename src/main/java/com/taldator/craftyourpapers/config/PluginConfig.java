/*
 * Reads the plugin's Bukkit configuration into typed, range-clamped values for the rest of the
 * plugin. The constructor reads a handful of settings once, rejects any storage type it does not
 * know, and builds an immutable set of enabled modules filtered against KNOWN_MODULES. Every other
 * getter rereads the held FileConfiguration on each call and clamps the result, so it reflects
 * later changes to that same object, while the cached fields keep their construction-time values.
 * The cached game mode, together with the enabled modules, decides which features the is...Active
 * methods report as on.
 */
package com.taldator.craftyourpapers.config;

import com.taldator.craftyourpapers.politics.Government;
import com.taldator.craftyourpapers.util.Messages;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Strongly Typed wrapper for the plugin's settings.
 */
public final class PluginConfig {

    /**
     * These are the lowercase names a modules.enabled key must match to count as enabled, and
     * iteration follows insertion order.
     */
    public static final Set<String> KNOWN_MODULES;

    static {
        // LinkedHashSet keeps each name at its first insertion position, so the names added again
        // below change neither the contents nor the order.
        Set<String> mods = new LinkedHashSet<>();
        mods.add("territory"); mods.add("provinces"); mods.add("politics"); mods.add("revolution");
        mods.add("economy"); mods.add("inflation"); mods.add("diplomacy"); mods.add("vassalage");
        mods.add("military"); mods.add("guards"); mods.add("ideology"); mods.add("religion");
        mods.add("trade"); mods.add("map"); mods.add("espionage"); mods.add("organizations");
        mods.add("identity");
        mods.add("military"); mods.add("ideology"); mods.add("religion");
        mods.add("inhabitants"); mods.add("labor");
        // The set is wrapped as unmodifiable so callers cannot widen the list of recognised
        // modules.
        KNOWN_MODULES = Collections.unmodifiableSet(mods);
    }

    /**
     * The uncached getters read from this object on each call instead of copying values at
     * construction.
     */
    private final FileConfiguration config;
    private final GameMode gameMode;
    private final Set<String> enabledModules;
    private final boolean debug;
    private final int maxDepth;
    private final int minMembersToFound;
    private final String storageType;

    public PluginConfig(Plugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        this.config = plugin.getConfig();
        // The "ARCADE" default applies only when the key is absent, and GameMode.parse decides the
        // result.
        this.gameMode = GameMode.parse(config.getString("game-mode", "ARCADE"));
        this.debug = config.getBoolean("general.debug", false);
        // The value is clamped to 1..3, so a configured 5 becomes 3 and 0 or a negative becomes 1.
        this.maxDepth = Math.min(3, Math.max(1, config.getInt("territory.max-depth", 3)));
        // Values below 1 are raised to 1, so founding always needs at least one member.
        this.minMembersToFound = Math.max(1, config.getInt("territory.min-members-to-found", 3));
        // Locale.ROOT makes the uppercase conversion independent of the server's default locale,
        // so "sqlite" reliably becomes "SQLITE" before the check below.
        this.storageType = config.getString("storage.type", "YAML").toUpperCase(Locale.ROOT);

        // An unknown backend makes construction throw, so no PluginConfig exists with an
        // unsupported storage type.
        if (!storageType.equals("YAML") && !storageType.equals("SQLITE")) {
            throw new IllegalStateException("storage.type must be YAML or SQLITE, got: " + storageType);
        }

        Set<String> enabled = new LinkedHashSet<>();
        // If this section is missing, the set stays empty and isModuleEnabled returns false for
        // every module.
        ConfigurationSection section = config.getConfigurationSection("modules.enabled");
        if (section != null) {
            // getKeys(false) returns only the direct children of modules.enabled, so nested keys
            // are ignored.
            for (String key : section.getKeys(false)) {
                String normalized = key.toLowerCase(Locale.ROOT);
                // Keys are lowercased before lookup, so "Economy: true" enables "economy". Unknown
                // names and values that are not boolean true are dropped.
                if (KNOWN_MODULES.contains(normalized) && section.getBoolean(key, false)) {
                    enabled.add(normalized);
                }
            }
        }
        this.enabledModules = Collections.unmodifiableSet(enabled);
    }

    public GameMode getGameMode() { return gameMode; }
    /**
     * Unlike the cached fields, this reads the key on every call, and the raw string passes
     * through Messages.sanitize before it reaches callers.
     */
    public String getLang() { return Messages.sanitize(config.getString("lang", "en")); }
    public boolean isDebug() { return debug; }
    public int getMaxDepth() { return maxDepth; }
    public int getMinMembersToFound() { return minMembersToFound; }
    public String getStorageType() { return storageType; }

    public boolean isRequireAdjacent() { return config.getBoolean("territory.require-adjacent-claims", true); }
    /**
     * The radius is clamped to 1..8, so 12 becomes 8 and 0 becomes 1.
     */
    public int getMapRadius() { return Math.min(8, Math.max(1, config.getInt("territory.map-radius", 4))); }
    /**
     * Only negatives are raised, so 0 passes through unchanged.
     */
    public long getAutosaveMinutes() { return Math.max(0, config.getLong("territory.autosave-minutes", 10)); }
    public long getInviteExpireMinutes() { return Math.max(1, config.getLong("territory.invite-expire-minutes", 5)); }
    public int getMaxProvincesPerNation() { return Math.max(1, config.getInt("territory.max-provinces-per-nation", 10)); }

    /**
     * The int 1 is widened to a double floor of 1.0, so 0.5 becomes 1.0.
     */
    public double getPowerPerPlayer() { return Math.max(1, config.getDouble("territory.power-per-player", 10.0)); }
    /**
     * Power per claim has a floor of 0.1, which keeps it positive even when set to 0.
     */
    public double getPowerPerClaim() { return Math.max(0.1, config.getDouble("territory.power-per-claim", 1.0)); }

    public int getMinCapitalDistance() { return Math.max(0, config.getInt("territory.min-distance-between-capitals-chunks", 8)); }

    public boolean isProtectionBlocks() { return config.getBoolean("protection.blocks", true); }
    public boolean isProtectionContainers() { return config.getBoolean("protection.containers", true); }
    public boolean isProtectionBuckets() { return config.getBoolean("protection.buckets", true); }
    public boolean isProtectionExplosions() { return config.getBoolean("protection.explosions", true); }
    public boolean isBlockSameNationPvp() { return config.getBoolean("protection.block-same-nation-pvp", true); }

    public Government getDefaultGovernment() { return Government.parse(config.getString("politics.default-government", "ABSOLUTE")); }
    public long getReferendumMinutes() { return Math.max(1, config.getLong("politics.referendum-minutes", 30)); }
    public long getElectionMinutes() { return Math.max(1, config.getLong("politics.election-minutes", 60)); }
    /**
     * The quorum is clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
     */
    public int getQuorumPercent() { return Math.min(100, Math.max(1, config.getInt("politics.quorum-percent", 50))); }
    public long getGovChangeCooldownHours() { return Math.max(0, config.getLong("politics.government-change-cooldown-hours", 168)); }
    public long getElectionCooldownHours() { return Math.max(0, config.getLong("politics.election-cooldown-hours", 24)); }

    public boolean isRevolutionConfigured() { return config.getBoolean("revolution.enabled", true); }
    /**
     * The support threshold uses the same 1..100 clamp as the quorum.
     */
    public int getRevolutionPercent() { return Math.min(100, Math.max(1, config.getInt("revolution.required-support-percent", 60))); }
    /**
     * The floor here is 2, not 1, so a configured 1 still requires two members.
     */
    public int getRevolutionMinMembers() { return Math.max(2, config.getInt("revolution.min-members", 3)); }
    public long getRevolutionMinutes() { return Math.max(1, config.getLong("revolution.duration-minutes", 1440)); }
    public long getRevolutionCooldownHours() { return Math.max(0, config.getLong("revolution.cooldown-hours", 24)); }

    /**
     * The map starts from four built-in prices, and config entries then replace or add to them.
     * Keys are uppercased, so "diamond: 50" replaces DIAMOND's 64. Entries whose value is zero,
     * negative or not a number read as -1 or below and are skipped, which keeps the built-in
     * price. Each call returns a fresh mutable map.
     */
    public Map<String, Long> getOreValues() {
        Map<String, Long> values = new LinkedHashMap<>();
        values.put("IRON_INGOT", 1L); values.put("GOLD_INGOT", 9L);
        values.put("DIAMOND", 64L); values.put("EMERALD", 32L);
        ConfigurationSection section = config.getConfigurationSection("economy.ore-values");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                long value = section.getLong(key, -1);
                if (value > 0) values.put(key.toUpperCase(Locale.ROOT), value);
            }
        }
        return values;
    }

    public long getFoundCostIron() { return Math.max(0, config.getLong("economy.found-cost-iron", 0)); }
    public long getClaimCostBase() { return Math.max(0, config.getLong("economy.claim-cost-base", 0)); }
    /**
     * The config states the rate per 1000 units, and dividing by 1000 gives a per-unit rate, so
     * the default 0.01 becomes 0.00001.
     */
    public double getInflationPerUnit() { return Math.max(0, config.getDouble("economy.inflation-per-1000-units", 0.01) / 1000.0); }
    public long getInflationDecayMinutes() { return Math.max(0, config.getLong("economy.inflation-decay-minutes", 60)); }
    public double getInflationDecayAmount() { return Math.max(0, config.getDouble("economy.inflation-decay-amount", 0.005)); }
    public boolean isPhysicalAllowed() { return config.getBoolean("economy.allow-physical-payment", true); }
    public boolean isVirtualAllowed() { return config.getBoolean("economy.allow-virtual-bank", true); }

    public long getOfferExpireMinutes() { return Math.max(1, config.getLong("diplomacy.offer-expire-minutes", 60)); }
    /**
     * The ratio has a floor of 1.0, so 0.8 becomes 1.0.
     */
    public double getWarFairRatio() { return Math.max(1.0, config.getDouble("war.fair-ratio", 1.5)); }
    public boolean isWarPermissionWhenStronger() { return config.getBoolean("war.permission-when-stronger", true); }
    public long getTributeUnits() { return Math.max(0, config.getLong("diplomacy.tribute-units", 100)); }
    public long getTributePeriodMinutes() { return Math.max(1, config.getLong("diplomacy.tribute-period-minutes", 1440)); }
    public int getTributeMaxMissed() { return Math.max(1, config.getInt("diplomacy.tribute-max-missed", 3)); }

    public int getOrgClaimsPerMember() { return Math.max(1, config.getInt("orgs.claims-per-member", 5)); }
    public boolean isRealisticMapsRequired() { return config.getBoolean("realistic.require-maps", true); }
    public long getPactRange() { return Math.max(0, config.getLong("realistic.pact-range", 16)); }
    public long getAckHours() { return Math.max(1, config.getLong("realistic.ack-hours", 24)); }

    public int getGuardsPerMember() { return Math.max(1, config.getInt("military.guards-per-member", 2)); }
    /**
     * Leash and engage ranges both have a floor of 8 blocks, so smaller configured values are
     * raised to 8.
     */
    public int getGuardLeashBlocks() { return Math.max(8, config.getInt("military.leash-blocks", 32)); }
    public int getGuardEngageRange() { return Math.max(8, config.getInt("military.engage-range", 24)); }

    public long getTrainMinutesLight() { return Math.max(1, config.getLong("military.training-minutes-light", 5)); }
    public long getTrainMinutesNormal() { return Math.max(1, config.getLong("military.training-minutes-normal", 10)); }
    public long getTrainMinutesIntense() { return Math.max(1, config.getLong("military.training-minutes-intense", 20)); }
    /**
     * Death risks are probabilities, clamped to 0.0..1.0, so 1.5 becomes 1.0.
     */
    public double getDeathRiskNormal() { return Math.min(1.0, Math.max(0.0, config.getDouble("military.death-risk-normal", 0.05))); }
    public double getDeathRiskIntense() { return Math.min(1.0, Math.max(0.0, config.getDouble("military.death-risk-intense", 0.20))); }

    public double getOccupyBaseRate() { return Math.max(0.1, config.getDouble("military.occupy-base-rate", 4.0)); }
    /**
     * The robbery share is clamped to 1..50 percent, so 80 becomes 50.
     */
    public int getLootRobPercent() { return Math.min(50, Math.max(1, config.getInt("military.loot-rob-percent", 10))); }
    public long getLootCooldownHours() { return Math.max(0, config.getLong("military.loot-cooldown-hours", 24)); }
    public long getFallMinutes() { return Math.max(1, config.getLong("military.fall-minutes", 30)); }
    public int getFallMinGuards() { return Math.max(1, config.getInt("military.fall-min-guards", 3)); }

    public long getIdeologyChangeCost() { return Math.max(0, config.getLong("ideology.change-cost", 500)); }
    public long getIdeologyCooldownHours() { return Math.max(0, config.getLong("ideology.change-cooldown-hours", 168)); }
    public int getFaithMaxTemples() { return Math.max(1, config.getInt("faith.max-temples", 3)); }
    public long getFaithTempleCost() { return Math.max(0, config.getLong("faith.temple-cost-base", 100)); }
    public int getFaithDevotionPerCycle() { return Math.max(0, config.getInt("faith.devotion-per-cycle", 2)); }

    /**
     * This percent is a double clamped to 0..100, so fractions such as 2.5 are kept.
     */
    public double getTradeDividendPercent() { return Math.min(100, Math.max(0, config.getDouble("trade.dividend-percent", 2.0))); }
    public long getTradeDividendCap() { return Math.max(0, config.getLong("trade.dividend-cap", 100)); }
    public long getTradeDividendMinutes() { return Math.max(1, config.getLong("trade.dividend-minutes", 1440)); }
    /**
     * SIMPLE mode returns false whatever the config says. Other modes follow
     * inhabitants.restrict-trade, which defaults to true.
     */
    public boolean isTradeRestricted() { return config.getBoolean("inhabitants.restrict-trade", true) && gameMode != GameMode.SIMPLE; }

    public int getMaxChildrenPerFamily() { return Math.max(0, config.getInt("inhabitants.max-children-per-family", 2)); }
    public long getEnlistBonusBase() { return Math.max(0, config.getLong("inhabitants.enlist-bonus-base", 10)); }
    public long getHomelessExpireMinutes() { return Math.max(0, config.getLong("inhabitants.homeless-expire-minutes", 60)); }
    public int getInhabitantLeashBlocks() { return Math.max(8, config.getInt("inhabitants.leash-blocks", 48)); }

    /**
     * The starting loyalty is clamped to 0..100, and the warn and desert thresholds below are
     * clamped to 1..100.
     */
    public int getLoyaltyStart() { return Math.min(100, Math.max(0, config.getInt("labor.loyalty-start", 70))); }
    public int getLoyaltyPaidGain() { return Math.max(0, config.getInt("labor.loyalty-paid-gain", 10)); }
    public int getLoyaltyMissedLoss() { return Math.max(0, config.getInt("labor.loyalty-missed-loss", 15)); }
    public int getLoyaltyIntenseLoss() { return Math.max(0, config.getInt("labor.loyalty-intense-loss", 10)); }
    public int getLoyaltyWarnBelow() { return Math.min(100, Math.max(1, config.getInt("labor.warn-below", 25))); }
    public int getLoyaltyDesertBelow() { return Math.min(100, Math.max(1, config.getInt("labor.desert-below", 10))); }
    public double getDesertChance() { return Math.min(1.0, Math.max(0.0, config.getDouble("labor.desert-chance", 0.25))); }
    public double getRebelChance() { return Math.min(1.0, Math.max(0.0, config.getDouble("labor.rebel-chance", 0.25))); }

    public boolean isWebmapEnabled() { return config.getBoolean("webmap.enabled", true); }
    public boolean isWebmapDynmap() { return config.getBoolean("webmap.dynmap", true); }
    public boolean isWebmapBluemap() { return config.getBoolean("webmap.bluemap", true); }
    public boolean isWebmapSquaremap() { return config.getBoolean("webmap.squaremap", true); }
    /**
     * Refresh has a floor of 10 seconds, so 5 becomes 10.
     */
    public long getWebmapRefreshSeconds() { return Math.max(10, config.getLong("webmap.refresh-seconds", 30)); }
    /**
     * Opacities are clamped to 0.0..1.0.
     */
    public double getWebmapFillOpacity() { return Math.min(1.0, Math.max(0.0, config.getDouble("webmap.fill-opacity", 0.35))); }
    public double getWebmapLineOpacity() { return Math.min(1.0, Math.max(0.0, config.getDouble("webmap.line-opacity", 0.90))); }

    public boolean isBlockHostileSpawn() { return config.getBoolean("protection.block-hostile-spawn", true); }
    /**
     * Entries are uppercased into a new set on each call. A missing or empty list yields
     * {"NATURAL"}, so the result is never empty.
     */
    public Set<String> getHostileSpawnReasons() {
        Set<String> reasons = new LinkedHashSet<>();
        for (String reason : config.getStringList("protection.hostile-spawn-reasons")) {
            reasons.add(reason.toUpperCase(Locale.ROOT));
        }
        if (reasons.isEmpty()) reasons.add("NATURAL");
        return reasons;
    }
    
    /**
     * A null module gives false. Lowercasing the argument matches the lowercase names stored in
     * the constructor, so "ECONOMY" and "economy" give the same answer.
     */
    public boolean isModuleEnabled(String module) {
        return module != null && enabledModules.contains(module.toLowerCase(Locale.ROOT));
    }
    /**
     * This returns the unmodifiable set built in the constructor.
     */
    public Set<String> getEnabledModules() { return enabledModules; }
    /**
     * These two flags depend only on the game mode and read no config keys.
     */
    public boolean isFriendlyFireAllowed() { return gameMode == GameMode.REALISTIC; }
    public boolean isExactBordersVisible() { return gameMode != GameMode.REALISTIC; }

    /**
     * The switch expression covers every GameMode constant. ARCADE and REALISTIC gate inflation on
     * the "economy" module, while CUSTOM gates it on "inflation".
     */
    public boolean isInflationActive() {
        return switch (gameMode) {
            case SIMPLE -> false;
            case ARCADE, REALISTIC -> isModuleEnabled("economy");
            case CUSTOM -> isModuleEnabled("inflation");
        };
    }

    /**
     * Every mode except SIMPLE follows the vassalage module alone.
     */
    public boolean isTributeActive() {
        return switch (gameMode) {
            case SIMPLE -> false;
            case ARCADE, REALISTIC -> isModuleEnabled("vassalage");
            case CUSTOM -> isModuleEnabled("vassalage");
        };
    }

    /**
     * Outside SIMPLE, both the revolution module and revolution.enabled must be true. The latter
     * defaults to true when the key is absent.
     */
    public boolean isRevolutionActive() {
        return switch (gameMode) {
            case SIMPLE -> false;
            case ARCADE, REALISTIC -> isModuleEnabled("revolution") && isRevolutionConfigured();
            case CUSTOM -> isModuleEnabled("revolution") && isRevolutionConfigured();
        };
    }

    /**
     * Only ARCADE and CUSTOM read tax.enabled, and their defaults differ when the key is absent:
     * ARCADE gives true, CUSTOM gives false.
     */
    public boolean isTaxActive() {
        return switch (gameMode) {
            case ARCADE -> config.getBoolean("tax.enabled", true);
            case CUSTOM -> config.getBoolean("tax.enabled", false);
            case SIMPLE, REALISTIC -> false;
        };
    }

    /**
     * The identity module is consulted only in CUSTOM. The other modes fix the answer.
     */
    public boolean isIdentityActive() {
        return switch (gameMode) {
            case SIMPLE, ARCADE -> true;
            case REALISTIC -> false;
            case CUSTOM -> isModuleEnabled("identity");
        };
    }

    /**
     * In CUSTOM, recognition follows the espionage module.
     */
    public boolean isRecognitionActive() {
        return switch (gameMode) {
            case REALISTIC -> true;
            case SIMPLE, ARCADE -> false;
            case CUSTOM -> isModuleEnabled("espionage");
        };
    }

    public long getTaxPerClaim() { return Math.max(0, config.getLong("tax.per-claim", 1)); }
    public long getTaxPeriodMinutes() { return Math.max(1, config.getLong("tax.period-minutes", 1440)); }
    public int getTaxMaxMissed() { return Math.max(1, config.getInt("tax.max-missed", 3)); }
    /**
     * Only "UNCLAIM", in any letter case, gives true. The "WARN" default and every other value
     * give false.
     */
    public boolean isTaxRepossess() { return config.getString("tax.unpaid-action", "WARN").equalsIgnoreCase("UNCLAIM"); }
}
