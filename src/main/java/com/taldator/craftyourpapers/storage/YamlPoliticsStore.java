/*
 * Snapshots in-progress politics state into one YAML file and rebuilds it: open referendums and
 * unresolved elections keyed by numeric id, revolutions keyed by nation, and per-nation cooldown
 * timestamps. save filters out closed referendums and resolved elections, writes the id counter,
 * copies the old file to politics.yml.bak and overwrites it. load reads the document once and
 * passes it to one private loader per section, and each loader skips a corrupt entry on its own.
 * Restored objects are filled through their own methods (castVote, addCandidate, ballot,
 * addSupporter) rather than set directly.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.politics.Election;
import com.taldator.craftyourpapers.politics.Government;
import com.taldator.craftyourpapers.politics.PendingAction;
import com.taldator.craftyourpapers.politics.PoliticsEngine;
import com.taldator.craftyourpapers.politics.Referendum;
import com.taldator.craftyourpapers.politics.Revolution;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists open referendums, unresolved elections, revolutions and reform
 * cooldowns to {@code data/politics.yml}. Each save keeps one {@code .bak}
 * copy of the previous file. Elections keep only their voter-to-candidate
 * map; ballots for unknown candidates are dropped on load.
 */
public final class YamlPoliticsStore {

    /**
     * Points at politics.yml inside a "data" subfolder; the backup sits beside it as
     * politics.yml.bak.
     */
    private final File file;
    private final Logger logger;

    public YamlPoliticsStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dir = new File(dataFolder, "data");
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning("Could not create data folder: " + dir);
        }
        this.file = new File(dir, "politics.yml");
    }

    /** Result of a load. */
    public record LoadedPolitics(int nextId,
                                 List<Referendum> referendums,
                                 List<Election> elections,
                                 List<Revolution> revolutions,
                                 Map<UUID, PoliticsEngine.Cooldowns> cooldowns) {}

    /** Loads politics state; returns empty defaults when the file is absent. */
    public LoadedPolitics load() {
        if (!file.exists()) {
            // The id counter starts at 1 and the collections are immutable and empty.
            return new LoadedPolitics(1, List.of(), List.of(), List.of(), Map.of());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new LoadedPolitics(
                Math.max(1, yaml.getInt("next-id", 1)),
                loadReferendums(yaml),
                loadElections(yaml),
                loadRevolutions(yaml),
                loadCooldowns(yaml));
    }

    /** Saves all politics state. Save errors are logged, not thrown. */
    public void save(int nextId, List<Referendum> referendums, List<Election> elections,
                     List<Revolution> revolutions, Map<UUID, PoliticsEngine.Cooldowns> cooldowns) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("next-id", nextId);

        for (Referendum r : referendums) {
            // Referendums in any state other than OPEN are left out, so they are not restored on
            // load.
            if (r.getState() != Referendum.State.OPEN) {
                continue;
            }
            String k = "referendums." + r.getId();
            yaml.set(k + ".nation", r.getNationId().toString());
            yaml.set(k + ".creator", r.getCreator().toString());
            yaml.set(k + ".question", r.getQuestion());
            if (r.getAction() != null) {
                // The action is stored as "TYPE;param"; parseAction splits only at the first ';',
                // so a param that itself contains ';' comes back intact.
                yaml.set(k + ".action", r.getAction().getType().name() + ";" + r.getAction().getParam());
            }
            Map<String, Boolean> votes = new LinkedHashMap<>();
            for (Map.Entry<UUID, Boolean> v : r.getVotes().entrySet()) {
                votes.put(v.getKey().toString(), v.getValue());
            }
            // Votes are stored as a map of voter UUID string to true or false.
            yaml.set(k + ".votes", votes);
            yaml.set(k + ".expires-at", r.getExpiresAt());
        }

        for (Election e : elections) {
            // Resolved elections are left out and so are not restored on load.
            if (e.isResolved()) {
                continue;
            }
            String k = "elections." + e.getId();
            yaml.set(k + ".nation", e.getNationId().toString());
            yaml.set(k + ".caller", e.getCaller().toString());
            yaml.set(k + ".expires-at", e.getExpiresAt());
            List<String> cands = new ArrayList<>();
            for (UUID c : e.getCandidates()) {
                cands.add(c.toString());
            }
            yaml.set(k + ".candidates", cands);
            // Ballots map a voter UUID to a candidate UUID; on load a ballot whose candidate is
            // not in the candidate list is dropped.
            Map<String, String> ballots = new LinkedHashMap<>();
            for (Map.Entry<UUID, UUID> b : e.getBallots().entrySet()) {
                ballots.put(b.getKey().toString(), b.getValue().toString());
            }
            yaml.set(k + ".ballots", ballots);
        }

        for (Revolution r : revolutions) {
            // Keyed by nation id, so two revolutions for the same nation write the same keys and
            // the later one overwrites the earlier.
            String k = "revolutions." + r.getNationId();
            yaml.set(k + ".initiator", r.getInitiator().toString());
            List<String> supp = new ArrayList<>();
            for (UUID s : r.getSupporters()) {
                supp.add(s.toString());
            }
            yaml.set(k + ".supporters", supp);
            yaml.set(k + ".started-at", r.getStartedAt());
            yaml.set(k + ".expires-at", r.getExpiresAt());
        }

        for (Map.Entry<UUID, PoliticsEngine.Cooldowns> c : cooldowns.entrySet()) {
            String k = "cooldowns." + c.getKey();
            // Each nation keeps three timestamps, one each for government change, election and
            // revolution.
            yaml.set(k + ".government", c.getValue().govChangeAt());
            yaml.set(k + ".election", c.getValue().electionAt());
            yaml.set(k + ".revolution", c.getValue().revolutionAt());
        }

        try {
            // The old file is copied to politics.yml.bak before writing, replacing any earlier
            // backup; errors are logged and swallowed.
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            logger.log(Level.SEVERE, "Could not save politics.yml", ex);
        }
    }

    private List<Referendum> loadReferendums(YamlConfiguration yaml) {
        List<Referendum> out = new ArrayList<>();
        ConfigurationSection sec = yaml.getConfigurationSection("referendums");
        if (sec == null) {
            return out;
        }
        for (String key : sec.getKeys(false)) {
            try {
                // A non-numeric key throws NumberFormatException, a subclass of
                // IllegalArgumentException, so that referendum is skipped.
                int id = Integer.parseInt(key);
                ConfigurationSection os = Objects.requireNonNull(sec.getConfigurationSection(key));
                UUID nation = UUID.fromString(Objects.requireNonNull(os.getString("nation")));
                UUID creator = UUID.fromString(Objects.requireNonNull(os.getString("creator")));
                String question = Objects.requireNonNull(os.getString("question"));
                // An unparseable action becomes null, and the referendum still loads without an
                // action.
                PendingAction action = parseAction(os.getString("action"));
                Referendum ref = new Referendum(id, nation, creator, question, action,
                        os.getLong("expires-at", System.currentTimeMillis()));
                ConfigurationSection votes = os.getConfigurationSection("votes");
                if (votes != null) {
                    for (String vk : votes.getKeys(false)) {
                        // A bad voter UUID throws out of this loop and drops the whole referendum,
                        // not just the vote; a missing value reads as false.
                        ref.castVote(UUID.fromString(vk), votes.getBoolean(vk));
                    }
                }
                out.add(ref);
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(Level.WARNING, "Skipping corrupt referendum: " + key, ex);
            }
        }
        return out;
    }

    /**
     * Returns null for null or blank input or an unknown type name. DISBAND ignores any param,
     * TREATY uses the param or "", and any other type goes to governmentChange with
     * Government.parse of the param, or of null when there is no ';'.
     */
    private static PendingAction parseAction(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String[] parts = raw.split(";", 2);
        try {
            PendingAction.Type type = PendingAction.Type.valueOf(parts[0]);
            if (type == PendingAction.Type.DISBAND) {
                return PendingAction.disband();
            }
            if (type == PendingAction.Type.TREATY) {
                return PendingAction.treaty(parts.length > 1 ? parts[1] : "");
            }
            return PendingAction.governmentChange(
                    Government.parse(parts.length > 1 ? parts[1] : null));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private List<Election> loadElections(YamlConfiguration yaml) {
        List<Election> out = new ArrayList<>();
        ConfigurationSection sec = yaml.getConfigurationSection("elections");
        if (sec == null) {
            return out;
        }
        for (String key : sec.getKeys(false)) {
            try {
                int id = Integer.parseInt(key);
                ConfigurationSection os = Objects.requireNonNull(sec.getConfigurationSection(key));
                UUID nation = UUID.fromString(Objects.requireNonNull(os.getString("nation")));
                UUID caller = UUID.fromString(Objects.requireNonNull(os.getString("caller")));
                // A missing expires-at takes the load time, and a non-numeric key or a missing
                // nation or caller drops the election.
                Election el = new Election(id, nation, caller,
                        os.getLong("expires-at", System.currentTimeMillis()));
                // Candidates are added before ballots so that the membership check below sees the
                // full list.
                for (String c : os.getStringList("candidates")) {
                    el.addCandidate(UUID.fromString(c));
                }
                ConfigurationSection ballots = os.getConfigurationSection("ballots");
                if (ballots != null) {
                    for (String vk : ballots.getKeys(false)) {
                        // A missing candidate value throws NullPointerException and drops the
                        // whole election, while a candidate that is not in the list silently drops
                        // only that ballot.
                        UUID candidate = UUID.fromString(Objects.requireNonNull(ballots.getString(vk)));
                        if (el.getCandidates().contains(candidate)) {
                            el.ballot(UUID.fromString(vk), candidate);
                        }
                    }
                }
                out.add(el);
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(Level.WARNING, "Skipping corrupt election: " + key, ex);
            }
        }
        return out;
    }

    private List<Revolution> loadRevolutions(YamlConfiguration yaml) {
        List<Revolution> out = new ArrayList<>();
        ConfigurationSection sec = yaml.getConfigurationSection("revolutions");
        if (sec == null) {
            return out;
        }
        for (String key : sec.getKeys(false)) {
            try {
                UUID nation = UUID.fromString(key);
                ConfigurationSection os = Objects.requireNonNull(sec.getConfigurationSection(key));
                UUID initiator = UUID.fromString(Objects.requireNonNull(os.getString("initiator")));
                // A missing started-at or expires-at takes the load time.
                Revolution rev = new Revolution(nation, initiator,
                        os.getLong("started-at", System.currentTimeMillis()),
                        os.getLong("expires-at", System.currentTimeMillis()));
                // A malformed supporter UUID drops the whole revolution, not just that supporter.
                for (String s : os.getStringList("supporters")) {
                    rev.addSupporter(UUID.fromString(s));
                }
                out.add(rev);
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(Level.WARNING, "Skipping corrupt revolution: " + key, ex);
            }
        }
        return out;
    }

    private Map<UUID, PoliticsEngine.Cooldowns> loadCooldowns(YamlConfiguration yaml) {
        Map<UUID, PoliticsEngine.Cooldowns> out = new LinkedHashMap<>();
        ConfigurationSection sec = yaml.getConfigurationSection("cooldowns");
        if (sec == null) {
            return out;
        }
        for (String key : sec.getKeys(false)) {
            try {
                UUID nation = UUID.fromString(key);
                ConfigurationSection os = Objects.requireNonNull(sec.getConfigurationSection(key));
                // A missing timestamp defaults to 0, and a key that is not a UUID skips only that
                // nation's cooldowns.
                out.put(nation, new PoliticsEngine.Cooldowns(
                        os.getLong("government", 0L),
                        os.getLong("election", 0L),
                        os.getLong("revolution", 0L)));
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(Level.WARNING, "Skipping corrupt cooldown: " + key, ex);
            }
        }
        return out;
    }
}
