/*
 * Saves villager inhabitant records to data/inhabitants.yml under the given data folder and reads
 * them back. Each record is a section keyed by the villager's UUID, and load rebuilds the records
 * from those sections. If an entry has a missing or malformed UUID, load logs it, skips it and
 * keeps the rest. Each save first copies the current file to a .bak sibling and then writes the
 * whole file again from the list it is given.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.inhabitants.InhabitantManager;
import com.taldator.craftyourpapers.territory.ChunkKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlInhabitantStore {

    private final File file;
    private final Logger logger;

    /**
     * If mkdirs fails, the constructor only logs a warning and still builds, so the store exists
     * even when the folder could not be made.
     */
    public YamlInhabitantStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dir = new File(dataFolder, "data");
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning("Could not create data folder: " + dir);
        }
        this.file = new File(dir, "inhabitants.yml");
    }

    /**
     * Returns an empty mutable list when the file or its inhabitants section is absent.
     */
    public List<InhabitantManager.Inhabitant> load() {
        List<InhabitantManager.Inhabitant> out = new ArrayList<>();
        if (!file.exists()) return out;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("inhabitants");
        if (root == null) return out;
        for (String key : root.getKeys(false)) {
            try {
                // A key that is not a UUID string throws IllegalArgumentException, which the catch
                // below turns into a skipped entry.
                UUID vid = UUID.fromString(key);
                ConfigurationSection s = Objects.requireNonNull(root.getConfigurationSection(key));
                // Nation and world are required: requireNonNull turns a missing value into a
                // NullPointerException, which the same catch also handles.
                UUID nation = UUID.fromString(Objects.requireNonNull(s.getString("nation")));
                String provStr = s.getString("province");
                // Province is optional and comes back null when absent, matching save, which
                // leaves it out when null.
                UUID province = provStr == null ? null : UUID.fromString(provStr);
                UUID world = UUID.fromString(Objects.requireNonNull(s.getString("world")));
                // Missing chunk or bed coordinates do not throw; getInt gives 0 in their place.
                ChunkKey home = new ChunkKey(world, s.getInt("cx"), s.getInt("cz"));
                out.add(new InhabitantManager.Inhabitant(vid, nation, province, home,
                        s.getInt("bed-x"), s.getInt("bed-y"), s.getInt("bed-z"),
                        s.getLong("homeless-since", 0L)));
            } catch (IllegalArgumentException | NullPointerException e) {
                // Only the bad entry is lost, because the try sits inside the loop.
                logger.log(Level.WARNING, "Skipping corrupt inhabitant: " + key, e);
            }
        }
        return out;
    }

    /**
     * A fresh configuration is built on each call, so any inhabitant not in the list disappears
     * from the file when it is saved.
     */
    public void save(List<InhabitantManager.Inhabitant> inhabitants) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (InhabitantManager.Inhabitant inh : inhabitants) {
            // A UUID string holds hyphens but no dots, so it stays a single path segment under
            // inhabitants.
            String base = "inhabitants." + inh.villagerId();
            yaml.set(base + ".nation", inh.nationId().toString());
            if (inh.provinceId() != null) {
                yaml.set(base + ".province", inh.provinceId().toString());
            }
            yaml.set(base + ".world", inh.homeChunk().worldId().toString());
            yaml.set(base + ".cx", inh.homeChunk().x());
            yaml.set(base + ".cz", inh.homeChunk().z());
            yaml.set(base + ".bed-x", inh.bedX());
            yaml.set(base + ".bed-y", inh.bedY());
            yaml.set(base + ".bed-z", inh.bedZ());
            // homeless-since is written only for homeless inhabitants; when load finds it missing
            // it reads 0.
            if (inh.isHomeless()) {
                yaml.set(base + ".homeless-since", inh.homelessSince());
            }
        }
        try {
            if (file.exists()) {
                // The backup is replaced on each save, so it holds only the file from just before
                // the latest write.
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException e) {
            // Failures are logged and not rethrown, so the caller cannot tell whether the save
            // worked.
            logger.log(Level.SEVERE, "Could not save inhabitants.yml", e);
        }
    }
}
