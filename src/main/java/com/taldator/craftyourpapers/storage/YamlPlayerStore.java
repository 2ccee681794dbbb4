/*
 * Stores each player's title mode under "players.<uuid>.title" as the enum name and reads it back
 * into a map keyed by player UUID. save rebuilds the file from the given map after copying the old
 * file to players.yml.bak, and load skips keys that are not UUIDs.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.identity.IdentityService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists per-player identity preferences (title styling) to
 * {@code data/players.yml}. Each save keeps one {@code .bak} copy of the
 * previous file.
 */
public final class YamlPlayerStore {

    /**
     * Points at players.yml inside a "data" subfolder; the backup sits beside it.
     */
    private final File file;
    private final Logger logger;

    public YamlPlayerStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dir = new File(dataFolder, "data");
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning("Could not create data folder: " + dir);
        }
        this.file = new File(dir, "players.yml");
    }

    /** Loads title modes; empty when the file is absent. */
    public Map<UUID, IdentityService.TitleMode> load() {
        Map<UUID, IdentityService.TitleMode> out = new LinkedHashMap<>();
        // Returns a new mutable map even when the file is missing.
        if (!file.exists()) {
            return out;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = yaml.getConfigurationSection("players");
        if (sec == null) {
            return out;
        }
        for (String key : sec.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                // A missing title is passed to TitleMode.parse as "CROWN"; a key that is not a
                // UUID throws IllegalArgumentException and only that entry is skipped.
                out.put(id, IdentityService.TitleMode.parse(sec.getString(key + ".title", "CROWN")));
            } catch (IllegalArgumentException ex) {
                logger.log(Level.WARNING, "Skipping corrupt player entry: " + key, ex);
            }
        }
        return out;
    }

    /** Saves all title modes. Save errors are logged, not thrown. */
    public void save(Map<UUID, IdentityService.TitleMode> titles) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, IdentityService.TitleMode> e : titles.entrySet()) {
            // Written as name() so load can parse it back; the file ends up holding only the
            // players in the given map.
            yaml.set("players." + e.getKey() + ".title", e.getValue().name());
        }
        try {
            // The old file is copied to players.yml.bak first, overwriting any earlier backup, and
            // errors are logged rather than thrown.
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            logger.log(Level.SEVERE, "Could not save players.yml", ex);
        }
    }
}
