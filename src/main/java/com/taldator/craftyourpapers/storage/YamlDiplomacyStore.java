/*
 * Stores diplomacy state in diplomacy.yml under a "data" subfolder: relations keyed by
 * caller-supplied string keys, pending offers, and vassalages keyed by vassal id. load returns the
 * three collections in a LoadedDiplomacy record. Each section has its own parser, which logs and
 * skips any entry that fails to parse. save rebuilds the whole file from its arguments, copies the
 * previous file to .bak, and then writes. Write failures are logged.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists diplomatic relations, pending offers and vassal chains to
 * {@code data/diplomacy.yml} with a {@code .bak} backup on every write.
 */
public final class YamlDiplomacyStore {

    private final File file;
    private final Logger logger;

    public YamlDiplomacyStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dataDir = new File(dataFolder, "data");
        // A failure is only logged, so construction never throws for it.
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            logger.warning("Could not create data folder: " + dataDir);
        }
        this.file = new File(dataDir, "diplomacy.yml");
    }

    /** Everything needed to rebuild the diplomacy manager. */
    public record LoadedDiplomacy(
            Map<String, RelationType> relations,
            List<DiplomacyManager.Offer> offers,
            List<DiplomacyManager.Vassalage> vassalages
    ) {}

    public LoadedDiplomacy load() {
        if (!file.exists()) {
            // These empties are immutable, while the parsers below return a mutable LinkedHashMap
            // or ArrayList, so callers should not rely on being able to modify the result.
            return new LoadedDiplomacy(Map.of(), List.of(), List.of());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new LoadedDiplomacy(loadRelations(yaml), loadOffers(yaml), loadVassals(yaml));
    }

    public void save(Map<String, RelationType> relations,
                     List<DiplomacyManager.Offer> offers,
                     List<DiplomacyManager.Vassalage> vassalages) {
        YamlConfiguration yaml = new YamlConfiguration();

        for (Map.Entry<String, RelationType> entry : relations.entrySet()) {
            // The relation key is written as-is as a path segment and comes back unchanged from
            // loadRelations.
            yaml.set("relations." + entry.getKey(), entry.getValue().name());
        }

        // Offers have no natural key, so they are stored by position as offers.0, offers.1, and so
        // on. loadOffers iterates the keys and does not depend on those numbers.
        int offerIndex = 0;
        for (DiplomacyManager.Offer offer : offers) {
            String base = "offers." + (offerIndex++);
            yaml.set(base + ".from", offer.from().toString());
            yaml.set(base + ".to", offer.to().toString());
            yaml.set(base + ".type", offer.type().name());
            yaml.set(base + ".expires-at", offer.expiresAt());
        }

        for (DiplomacyManager.Vassalage vassalage : vassalages) {
            // Vassalages are keyed by vassal id, and set overwrites a path, so two entries for the
            // same vassal leave only the one written last.
            String base = "vassals." + vassalage.vassal();
            yaml.set(base + ".overlord", vassalage.overlord().toString());
            yaml.set(base + ".last-paid", vassalage.lastPaidAt());
            yaml.set(base + ".missed", vassalage.missed());
        }

        try {
            if (file.exists()) {
                // The previous file is kept as diplomacy.yml.bak, and each save replaces the old
                // backup.
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            logger.log(java.util.logging.Level.SEVERE, "Could not save diplomacy.yml", ex);
        }
    }

    private Map<String, RelationType> loadRelations(YamlConfiguration yaml) {
        Map<String, RelationType> result = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("relations");
        if (section == null) return result;
        for (String pair : section.getKeys(false)) {
            try {
                RelationType type = RelationType.valueOf(
                        Objects.requireNonNull(section.getString(pair)));
                // NEUTRAL entries are dropped, so the loaded map holds only non-neutral relations.
                if (type != RelationType.NEUTRAL) {
                    result.put(pair, type);
                }
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt relation: " + pair, ex);
            }
        }
        return result;
    }

    private List<DiplomacyManager.Offer> loadOffers(YamlConfiguration yaml) {
        List<DiplomacyManager.Offer> result = new ArrayList<>();
        ConfigurationSection section = yaml.getConfigurationSection("offers");
        if (section == null) return result;
        for (String key : section.getKeys(false)) {
            try {
                // An offers.N entry that is not a section is skipped through the
                // NullPointerException.
                ConfigurationSection offerSection = Objects.requireNonNull(section.getConfigurationSection(key));
                result.add(new DiplomacyManager.Offer(
                        UUID.fromString(Objects.requireNonNull(offerSection.getString("from"))),
                        UUID.fromString(Objects.requireNonNull(offerSection.getString("to"))),
                        DiplomacyManager.OfferType.valueOf(Objects.requireNonNull(offerSection.getString("type"))),
                        offerSection.getLong("expires-at", System.currentTimeMillis())
                ));
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt offer: " + key, ex);
            }
        }
        return result;
    }

    private List<DiplomacyManager.Vassalage> loadVassals(YamlConfiguration yaml) {
        List<DiplomacyManager.Vassalage> result = new ArrayList<>();
        ConfigurationSection section = yaml.getConfigurationSection("vassals");
        if (section == null) return result;
        for (String key : section.getKeys(false)) {
            try {
                // The section key itself is the vassal id. A key that is not a UUID skips the
                // entry.
                UUID vassal = UUID.fromString(key);
                ConfigurationSection vassalSection = Objects.requireNonNull(section.getConfigurationSection(key));
                result.add(new DiplomacyManager.Vassalage(
                        vassal,
                        UUID.fromString(Objects.requireNonNull(vassalSection.getString("overlord"))),
                        vassalSection.getLong("last-paid", System.currentTimeMillis()),
                        vassalSection.getInt("missed", 0)
                ));
            } catch (IllegalArgumentException | NullPointerException ex) {
                // Only this vassalage is dropped, and the rest still load.
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt vassalage: " + key, ex);
            }
        }
        return result;
    }
}
