/*
 * Persists economy state in economy.yml under a "data" subfolder. Each part has its own top-level
 * section keyed by UUID: balances, per-nation and per-group inflation, economic groups with their
 * members, missed tax counts, and wallets. load hands each section to a small parser that logs and
 * skips entries it cannot parse. One loadBalances parser serves both balances and wallets. save
 * rebuilds the whole file from its six arguments, copies the previous file to .bak, and then
 * writes. Write failures are logged.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.economy.EconomicGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists economic state: balances and inflation, economic
 * groups, missed tax counts and wallets, in
 * {@code data/economy.yml} with a {@code .bak} backup on every write.
 */
public final class YamlEconomyStore {

    private final File file;
    private final Logger logger;

    public YamlEconomyStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dataDir = new File(dataFolder, "data");
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            // A failure is only logged, so construction never throws for it.
            logger.warning("Could not create data folder: " + dataDir);
        }
        this.file = new File(dataDir, "economy.yml");
    }

    /** Everything the economy manager needs to rebuild its state. */
    public record LoadedEconomy(
            java.util.Map<UUID, Long> balances,
            java.util.Map<UUID, Double> nationInflation,
            java.util.Map<UUID, Double> groupInflation,
            List<EconomicGroup> groups,
            java.util.Map<UUID, Integer> taxMissed,
            java.util.Map<UUID, Long> wallets
    ) {}

    public LoadedEconomy load() {
        if (!file.exists()) {
            // These empties are immutable, unlike the mutable maps and lists the parsers return.
            return new LoadedEconomy(java.util.Map.of(), java.util.Map.of(),
                    java.util.Map.of(), List.of(), java.util.Map.of(), java.util.Map.of());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new LoadedEconomy(
                loadBalances(yaml),
                loadDoubleMap(yaml, "inflation.nations"),
                loadDoubleMap(yaml, "inflation.groups"),
                loadGroups(yaml),
                loadTaxMissed(yaml),
                loadBalances(yaml, "wallets")
        );
    }

    public void save(java.util.Map<UUID, Long> balances,
                     java.util.Map<UUID, Double> nationInflation,
                     java.util.Map<UUID, Double> groupInflation,
                     List<EconomicGroup> groups,
                     java.util.Map<UUID, Integer> taxMissed,
                     java.util.Map<UUID, Long> wallets) {
        YamlConfiguration yaml = new YamlConfiguration();

        for (java.util.Map.Entry<UUID, Long> entry : balances.entrySet()) {
            // Balances and wallets are stored as longs and inflation values as doubles. The
            // loaders read them back with getLong and getDouble.
            yaml.set("balances." + entry.getKey(), entry.getValue());
        }
        for (java.util.Map.Entry<UUID, Double> entry : nationInflation.entrySet()) {
            yaml.set("inflation.nations." + entry.getKey(), entry.getValue());
        }
        for (java.util.Map.Entry<UUID, Double> entry : groupInflation.entrySet()) {
            yaml.set("inflation.groups." + entry.getKey(), entry.getValue());
        }
        for (EconomicGroup group : groups) {
            // Each group sits under its own id. The founder is written as a UUID string and the
            // members as a list of UUID strings, which loadGroups parses back.
            String base = "groups." + group.getId();
            yaml.set(base + ".name", group.getName());
            yaml.set(base + ".founder", group.getFounderNation().toString());
            List<String> members = new ArrayList<>();
            for (UUID memberId : group.getMembers()) members.add(memberId.toString());
            yaml.set(base + ".members", members);
        }
        for (java.util.Map.Entry<UUID, Integer> entry : taxMissed.entrySet()) {
            // Counts are written exactly as given, including zero. Zero and negative counts are
            // then dropped on load.
            yaml.set("tax-missed." + entry.getKey(), entry.getValue());
        }
        for (java.util.Map.Entry<UUID, Long> entry : wallets.entrySet()) {
            yaml.set("wallets." + entry.getKey(), entry.getValue());
        }

        try {
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            logger.log(java.util.logging.Level.SEVERE, "Could not save economy.yml", ex);
        }
    }

    private java.util.Map<UUID, Integer> loadTaxMissed(YamlConfiguration yaml) {
        java.util.Map<UUID, Integer> result = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("tax-missed");
        if (section == null) return result;
        for (String key : section.getKeys(false)) {
            try {
                // A value that is not a number reads as the default 0. Together with the missed >
                // 0 check, this means only positive counts survive: a count of 3 is kept, while 0,
                // -1 or text are dropped without a log entry.
                int missed = section.getInt(key, 0);
                // The key is parsed only after the count check, so a non-UUID key with a zero
                // count is ignored silently rather than logged.
                if (missed > 0) result.put(UUID.fromString(key), missed);
            } catch (IllegalArgumentException ex) {
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt tax entry: " + key, ex);
            }
        }
        return result;
    }

    private java.util.Map<UUID, Long> loadBalances(YamlConfiguration yaml) {
        // This overload reads the "balances" section. The two-argument form is reused for
        // "wallets".
        return loadBalances(yaml, "balances");
    }

    private java.util.Map<UUID, Long> loadBalances(YamlConfiguration yaml, String path) {
        java.util.Map<UUID, Long> result = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) return result;
        for (String key : section.getKeys(false)) {
            try {
                // getLong without a default gives 0 for a value that is not a number, so such an
                // entry loads as a zero balance instead of being skipped. Only a non-UUID key is
                // dropped.
                result.put(UUID.fromString(key), section.getLong(key));
            } catch (IllegalArgumentException ex) {
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt balance: " + key, ex);
            }
        }
        return result;
    }

    private java.util.Map<UUID, Double> loadDoubleMap(YamlConfiguration yaml, String path) {
        java.util.Map<UUID, Double> result = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) return result;
        for (String key : section.getKeys(false)) {
            try {
                // As with balances, a value that is not a number reads as 0.0 instead of being
                // skipped.
                result.put(UUID.fromString(key), section.getDouble(key));
            } catch (IllegalArgumentException ex) {
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt inflation entry: " + key, ex);
            }
        }
        return result;
    }

    private List<EconomicGroup> loadGroups(YamlConfiguration yaml) {
        List<EconomicGroup> result = new ArrayList<>();
        ConfigurationSection section = yaml.getConfigurationSection("groups");
        if (section == null) return result;
        for (String key : section.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                // A group key whose value is not a section, or that lacks a name or founder,
                // throws NullPointerException and the group is skipped.
                ConfigurationSection groupSection = Objects.requireNonNull(section.getConfigurationSection(key));
                String name = Objects.requireNonNull(groupSection.getString("name"));
                UUID founder = UUID.fromString(Objects.requireNonNull(groupSection.getString("founder")));
                EconomicGroup group = new EconomicGroup(id, name, founder);
                // The loop runs inside the same try block, so one malformed member id drops the
                // whole group, not just that member.
                for (String memberId : groupSection.getStringList("members")) {
                    group.addMember(UUID.fromString(memberId));
                }
                result.add(group);
            } catch (IllegalArgumentException | NullPointerException ex) {
                // Groups after a skipped one still load.
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt economic group: " + key, ex);
            }
        }
        return result;
    }
}
