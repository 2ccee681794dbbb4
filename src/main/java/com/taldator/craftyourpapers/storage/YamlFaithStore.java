/*
 * Stores faiths and their temples in faiths.yml under a "data" subfolder. Faiths sit under
 * faiths.<id> with a name, founder and creation time. Temples sit under temples.<nationId> as a
 * list of small maps, each holding a world UUID and chunk x and z. load rebuilds faiths through
 * FaithManager.rebuild and turns each temple back into a Temple with the nation id taken from its
 * section key, logging and skipping bad entries. save rewrites the whole file from its arguments
 * after copying the previous one to .bak.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.faith.FaithManager;
import com.taldator.craftyourpapers.territory.ChunkKey;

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
 * Persists faiths and their temples to {@code data/faiths.yml}, copying
 * the previous file to a {@code .bak} backup on every write.
 */
public final class YamlFaithStore {

    private final File file;
    private final Logger logger;

    public YamlFaithStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dataDir = new File(dataFolder, "data");
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            // A failure is only logged, so construction never throws for it.
            logger.warning("Could not create data folder: " + dataDir);
        }
        this.file = new File(dataDir, "faiths.yml");
    }

    /** Everything needed to rebuild the faith manager. */
    public record LoadedFaith(
            List<FaithManager.Faith> faiths,
            java.util.Map<UUID, List<FaithManager.Temple>> temples
    ) {}

    public LoadedFaith load() {
        if (!file.exists()) {
            // These empties are immutable, unlike the mutable collections the parsers return.
            return new LoadedFaith(List.of(), java.util.Map.of());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new LoadedFaith(loadFaiths(yaml), loadTemples(yaml));
    }

    public void save(List<FaithManager.Faith> faiths, java.util.Map<UUID, List<FaithManager.Temple>> temples) {
        YamlConfiguration yaml = new YamlConfiguration();

        for (FaithManager.Faith faith : faiths) {
            String base = "faiths." + faith.getId();
            yaml.set(base + ".name", faith.getName());
            yaml.set(base + ".founder", faith.getFounderNation().toString());
            // The creation time is stored as a long and read back with getLong.
            yaml.set(base + ".created", faith.getCreatedAt());
        }

        for (java.util.Map.Entry<UUID, List<FaithManager.Temple>> entry : temples.entrySet()) {
            // Temples have no id of their own, so each nation's temples are stored as a list of
            // maps. The nation id is not repeated inside each entry, because loadTemples restores
            // it from the section key.
            List<java.util.Map<String, Object>> raw = new ArrayList<>();
            for (FaithManager.Temple temple : entry.getValue()) {
                java.util.Map<String, Object> point = new LinkedHashMap<>();
                // The chunk key is flattened into three fields. For example, a temple in chunk (3,
                // -7) is written as world = the world's UUID string, x = 3, z = -7.
                point.put("world", temple.chunk().worldId().toString());
                point.put("x", temple.chunk().x());
                point.put("z", temple.chunk().z());
                raw.add(point);
            }
            // A nation with an empty temple list is written as an empty list and loads back as
            // that nation with no temples.
            yaml.set("temples." + entry.getKey(), raw);
        }

        try {
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            logger.log(java.util.logging.Level.SEVERE, "Could not save faiths.yml", ex);
        }
    }

    private List<FaithManager.Faith> loadFaiths(YamlConfiguration yaml) {
        List<FaithManager.Faith> result = new ArrayList<>();
        ConfigurationSection section = yaml.getConfigurationSection("faiths");
        if (section == null) return result;
        for (String key : section.getKeys(false)) {
            try {
                ConfigurationSection faithSection = Objects.requireNonNull(section.getConfigurationSection(key));
                // The faith is rebuilt from its parts: the section key as its id, the stored name,
                // the founder UUID and the creation time.
                result.add(FaithManager.rebuild(
                        UUID.fromString(key),
                        Objects.requireNonNull(faithSection.getString("name")),
                        UUID.fromString(Objects.requireNonNull(faithSection.getString("founder"))),
                        faithSection.getLong("created", System.currentTimeMillis())
                ));
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt faith: " + key, ex);
            }
        }
        return result;
    }

    private java.util.Map<UUID, List<FaithManager.Temple>> loadTemples(YamlConfiguration yaml) {
        java.util.Map<UUID, List<FaithManager.Temple>> result = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("temples");
        if (section == null) return result;
        for (String nationKey : section.getKeys(false)) {
            try {
                UUID nationId = UUID.fromString(nationKey);
                List<FaithManager.Temple> list = new ArrayList<>();
                for (java.util.Map<?, ?> raw : section.getMapList(nationKey)) {
                    try {
                        // A world value that is not a String throws ClassCastException, and a
                        // missing value throws NullPointerException; both are caught by the inner
                        // handler.
                        UUID world = UUID.fromString(Objects.requireNonNull((String) raw.get("world")));
                        // Casting to Number accepts any numeric YAML type. intValue truncates
                        // fractional values, so an x of 3.9 becomes 3.
                        int x = ((Number) Objects.requireNonNull(raw.get("x"))).intValue();
                        int z = ((Number) Objects.requireNonNull(raw.get("z"))).intValue();
                        list.add(new FaithManager.Temple(nationId, new ChunkKey(world, x, z)));
                    } catch (IllegalArgumentException | NullPointerException | ClassCastException ex) {
                        // Only this temple entry is dropped, and the nation's other temples are
                        // kept.
                        logger.log(java.util.logging.Level.WARNING, "Skipping corrupt temple: " + raw, ex);
                    }
                }
                // The nation is kept even when every one of its temple entries failed, leaving an
                // empty list.
                result.put(nationId, list);
            } catch (IllegalArgumentException | NullPointerException ex) {
                // This catch fires when the nation key is not a UUID. All temples under that key
                // are skipped.
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt temple nation: " + nationKey, ex);
            }
        }
        return result;
    }
}
