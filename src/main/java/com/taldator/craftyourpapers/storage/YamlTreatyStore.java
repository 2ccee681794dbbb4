/*
 * Maps treaties to and from a YAML file at data/treaties.yml under the given data folder. load
 * walks each child of the "treaties" section, keyed by treaty uuid. It rebuilds the uuid sets
 * through uuidSet and the terms through parseTerm, then passes every field to
 * TreatyManager.rebuild. save writes the same layout back with uuidList and position-numbered term
 * keys, after copying any existing file to a .bak sibling. Malformed treaties, terms and list
 * entries are skipped with a warning, and save failures are logged rather than thrown.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.treaty.TreatyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists treaties to a single YAML file. A {@code treaties.yml.bak} is written
 * before each overwrite, and corrupt rows are skipped with a warning instead of
 * failing the whole load.
 */
public final class YamlTreatyStore {

    /**
     * Fixed at construction; every load and save reads or writes this one path.
     */
    private final File file;
    private final Logger logger;

    public YamlTreatyStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dir = new File(dataFolder, "data");
        // A directory that cannot be created is only logged; construction goes on with the same
        // target path.
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning("Could not create data folder: " + dir);
        }
        this.file = new File(dir, "treaties.yml");
    }

    public List<TreatyManager.Treaty> load() {
        List<TreatyManager.Treaty> out = new ArrayList<>();
        // A missing file or a missing "treaties" section gives an empty list, as on a first start.
        if (!file.exists()) {
            return out;
        }
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = y.getConfigurationSection("treaties");
        if (root == null) {
            return out;
        }
        // getKeys(false) yields only direct children, so each key is one treaty's uuid.
        for (String key : root.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                // A key whose value is not a section becomes a NullPointerException here. The
                // catch below handles it like a bad uuid, so only this treaty is skipped.
                ConfigurationSection sec = Objects.requireNonNull(root.getConfigurationSection(key));
                String name = Objects.requireNonNull(sec.getString("name"));
                UUID author = UUID.fromString(Objects.requireNonNull(sec.getString("author")));
                boolean diktat = sec.getBoolean("diktat", false);
                TreatyManager.State state;
                try {
                    // An unknown state name falls back to DRAFT instead of dropping the whole
                    // treaty.
                    state = TreatyManager.State.valueOf(sec.getString("state", "DRAFT"));
                } catch (IllegalArgumentException e) {
                    state = TreatyManager.State.DRAFT;
                }
                Set<UUID> victors = uuidSet(sec.getStringList("victors"));
                Set<UUID> defeated = uuidSet(sec.getStringList("defeated"));
                Set<UUID> signatures = uuidSet(sec.getStringList("signatures"));
                List<TreatyManager.Term> terms = new ArrayList<>();
                ConfigurationSection termsSection = sec.getConfigurationSection("terms");
                if (termsSection != null) {
                    for (String tk : termsSection.getKeys(false)) {
                        // Corrupt terms come back null and are left out, so the treaty still loads
                        // with its remaining terms.
                        TreatyManager.Term term = parseTerm(termsSection.getConfigurationSection(tk));
                        if (term != null) {
                            terms.add(term);
                        }
                    }
                }
                // A missing created-at takes the time of this load.
                out.add(TreatyManager.rebuild(id, name, author, diktat,
                        sec.getLong("created-at", System.currentTimeMillis()), state,
                        victors, defeated, terms, signatures));
            } catch (IllegalArgumentException | NullPointerException ex) {
                // Corrupt row: skip it, don't fail the load.
                logger.log(Level.WARNING, "Skipping corrupt treaty: " + key, ex);
            }
        }
        return out;
    }

    /**
     * Unparseable strings are dropped silently. The LinkedHashSet keeps list order and collapses
     * duplicates, so ["x", "x"] with a valid uuid x yields one entry.
     */
    private static Set<UUID> uuidSet(List<String> raw) {
        Set<UUID> out = new LinkedHashSet<>();
        for (String s : raw) {
            try {
                out.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // bad entry: skipped
            }
        }
        return out;
    }

    /**
     * Reads the keys save writes: province and to for a cession, from and to for the other types.
     * A missing reparations amount reads as 0.
     */
    private TreatyManager.Term parseTerm(ConfigurationSection t) {
        if (t == null) {
            return null;
        }
        try {
            TreatyManager.TermType type = TreatyManager.TermType.valueOf(
                    Objects.requireNonNull(t.getString("type")));
            return switch (type) {
                case CEDE_PROVINCE -> TreatyManager.Term.cede(
                        UUID.fromString(Objects.requireNonNull(t.getString("province"))),
                        UUID.fromString(Objects.requireNonNull(t.getString("to"))));
                case REPARATIONS -> TreatyManager.Term.reparations(
                        UUID.fromString(Objects.requireNonNull(t.getString("from"))),
                        UUID.fromString(Objects.requireNonNull(t.getString("to"))),
                        t.getLong("amount", 0));
                case VASSALIZE -> TreatyManager.Term.vassalize(
                        UUID.fromString(Objects.requireNonNull(t.getString("from"))),
                        UUID.fromString(Objects.requireNonNull(t.getString("to"))));
                case LIBERATE -> TreatyManager.Term.liberate(
                        UUID.fromString(Objects.requireNonNull(t.getString("from"))),
                        UUID.fromString(Objects.requireNonNull(t.getString("to"))));
            };
        } catch (IllegalArgumentException | NullPointerException ex) {
            logger.log(Level.WARNING, "Skipping corrupt term", ex);
            return null;
        }
    }

    /**
     * Rebuilds the file from only the given list, so any treaty not passed in is gone after this
     * call.
     */
    public void save(List<TreatyManager.Treaty> treaties) {
        YamlConfiguration y = new YamlConfiguration();
        for (TreatyManager.Treaty t : treaties) {
            String base = "treaties." + t.getId();
            y.set(base + ".name", t.getName());
            y.set(base + ".author", t.getAuthor().toString());
            y.set(base + ".diktat", t.isDiktat());
            y.set(base + ".state", t.getState().name());
            y.set(base + ".created-at", t.getCreatedAt());
            y.set(base + ".victors", uuidList(t.getVictors()));
            y.set(base + ".defeated", uuidList(t.getDefeated()));
            y.set(base + ".signatures", uuidList(t.getSignatures()));
            // Terms are keyed 0, 1, 2 and so on by their position in getTerms.
            int i = 0;
            for (TreatyManager.Term term : t.getTerms()) {
                String tk = base + ".terms." + (i++);
                y.set(tk + ".type", term.type().name());
                if (term.provinceId() != null) {
                    y.set(tk + ".province", term.provinceId().toString());
                }
                if (term.from() != null) {
                    y.set(tk + ".from", term.from().toString());
                }
                if (term.to() != null) {
                    y.set(tk + ".to", term.to().toString());
                }
                // The amount is written only when positive. A saved amount of 0 or -5 is left out
                // and reads back as 0 through the load default.
                if (term.amount() > 0) {
                    y.set(tk + ".amount", term.amount());
                }
            }
        }
        try {
            // The copy runs before the write, so the .bak holds the previous contents even if the
            // save that follows fails.
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            y.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            // The caller is not told of the failure; the in-memory treaties stay as they were, and
            // the file may be stale.
            logger.log(Level.SEVERE, "Could not save treaties.yml", ex);
        }
    }

    private static List<String> uuidList(Set<UUID> ids) {
        List<String> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            out.add(id.toString());
        }
        return out;
    }
}
