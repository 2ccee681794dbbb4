/*
 * Writes organizations and chunk claims into one YAML document and reads them back, turning each
 * stored key into a UUID, rank, member or chunk entry. save builds a fresh YamlConfiguration from
 * the in-memory data, copies the current file to orgs.yml.bak, then overwrites it. load reads the
 * file once and hands the same document to loadOrgs and loadClaims. Orgs live under "orgs.<uuid>"
 * with nested ranks and a members map of player UUID to rank id, while claims are a flat list of
 * maps with world, x, z and org. A parse failure is logged and skips only the org, member or claim
 * being read.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.orgs.Organization;
import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.territory.ChunkKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists organizations (ranks, permissions, members, flag banner) and their
 * territory claims to {@code data/orgs.yml}. Each save keeps one {@code .bak}
 * copy of the previous file. Entries that fail to parse are logged and skipped
 * so one bad record cannot prevent loading the rest.
 */
public final class YamlOrgStore {

    /**
     * Points at orgs.yml inside a "data" subfolder of the given folder; the backup is written
     * beside it as orgs.yml.bak.
     */
    private final File file;
    private final Logger logger;

    public YamlOrgStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dir = new File(dataFolder, "data");
        // A failed mkdirs is only logged, so the constructor never fails because of it.
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning("Could not create data folder: " + dir);
        }
        this.file = new File(dir, "orgs.yml");
    }

    /** Result of a load: the organizations and the per-chunk org-claim map. */
    public record LoadedOrgs(List<Organization> orgs, Map<ChunkKey, UUID> claims) {}

    /** Loads organizations and org claims; returns empty collections when absent. */
    public LoadedOrgs load() {
        // A missing file counts as a fresh start; List.of and Map.of are immutable, so callers
        // must copy them before adding entries.
        if (!file.exists()) {
            return new LoadedOrgs(List.of(), Map.of());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new LoadedOrgs(loadOrgs(yaml), loadClaims(yaml));
    }

    /** Saves all organizations and org claims. Save errors are logged, not thrown. */
    public void save(List<Organization> orgs, Map<ChunkKey, UUID> claims) {
        // A new document is built on each call, so orgs or claims removed in memory simply
        // disappear from the file; nothing from the old file is merged in.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Organization org : orgs) {
            // The org id string is the section key, and loadOrgs parses it back with
            // UUID.fromString, so an org whose key is not a UUID is skipped on load.
            String k = "orgs." + org.getId();
            yaml.set(k + ".name", org.getName());
            yaml.set(k + ".scope", org.getScope().name());
            // home and flag are written only when set; on load a missing home becomes null and a
            // missing flag comes back as null from getString.
            if (org.getHomeNation() != null) {
                yaml.set(k + ".home", org.getHomeNation().toString());
            }
            yaml.set(k + ".owner", org.getOwner().toString());
            yaml.set(k + ".createdAt", org.getCreatedAt());
            if (org.getFlagBanner() != null) {
                yaml.set(k + ".flag", org.getFlagBanner());
            }
            for (Rank rank : org.getRanks().getRanks()) {
                String rk = k + ".ranks." + rank.getId();
                yaml.set(rk + ".name", rank.getName());
                yaml.set(rk + ".level", rank.getLevel());
                // Permissions are written as a list; loadOrgs rebuilds them into a LinkedHashSet,
                // so their order survives and duplicates collapse.
                yaml.set(rk + ".perms", new ArrayList<>(rank.getPermissions()));
            }
            // Members become a string-keyed map of player UUID to rank id, e.g. {"<player uuid>":
            // "member"}; if the owner appears here, loadOrgs skips that entry.
            Map<String, String> mem = new LinkedHashMap<>();
            for (Map.Entry<UUID, String> e : org.getRanks().getMembers().entrySet()) {
                mem.put(e.getKey().toString(), e.getValue());
            }
            yaml.set(k + ".members", mem);
        }
        // Each claim becomes one map, e.g. world W, x 3, z -7, org O turns into {world: W, x: 3,
        // z: -7, org: O}.
        List<Map<String, Object>> rawClaims = new ArrayList<>(claims.size());
        for (Map.Entry<ChunkKey, UUID> e : claims.entrySet()) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("world", e.getKey().worldId().toString());
            c.put("x", e.getKey().x());
            c.put("z", e.getKey().z());
            c.put("org", e.getValue().toString());
            rawClaims.add(c);
        }
        yaml.set("claims", rawClaims);
        try {
            // The previous file is copied before writing, so the last good save stays one step
            // back; REPLACE_EXISTING overwrites the older backup, so only one generation is kept.
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            logger.log(Level.SEVERE, "Could not save orgs.yml", ex);
        }
    }

    /**
     * Rebuilds each org in file order; an IllegalArgumentException from a bad UUID or a
     * NullPointerException from a missing name, owner or section drops that whole org.
     */
    private List<Organization> loadOrgs(YamlConfiguration yaml) {
        List<Organization> out = new ArrayList<>();
        ConfigurationSection sec = yaml.getConfigurationSection("orgs");
        if (sec == null) {
            return out;
        }
        for (String key : sec.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                ConfigurationSection os = Objects.requireNonNull(sec.getConfigurationSection(key));
                String name = Objects.requireNonNull(os.getString("name"));
                // Scope falls back to INTERNATIONAL both when the key is missing and when
                // Scope.parse returns null for an unknown value.
                Organization.Scope scope = Organization.Scope.parse(os.getString("scope", "INTERNATIONAL"));
                if (scope == null) {
                    scope = Organization.Scope.INTERNATIONAL;
                }
                String homeRaw = os.getString("home");
                UUID home = homeRaw == null ? null : UUID.fromString(homeRaw);
                UUID owner = UUID.fromString(Objects.requireNonNull(os.getString("owner")));
                Organization org = new Organization(id, name, scope, home, owner,
                        os.getLong("createdAt", System.currentTimeMillis()));
                org.setFlagBanner(os.getString("flag"));
                // The constructor may already have created ranks (getRank is checked below), so
                // stored ranks overwrite matching ones in place and restoreRank adds the others.
                ConfigurationSection rsec = os.getConfigurationSection("ranks");
                if (rsec != null) {
                    for (String rid : rsec.getKeys(false)) {
                        ConfigurationSection rs = rsec.getConfigurationSection(rid);
                        if (rs == null) {
                            continue;
                        }
                        // A missing name defaults to the rank id and a missing level defaults to
                        // 10.
                        String rname = rs.getString("name", rid);
                        int level = rs.getInt("level", 10);
                        Set<String> perms = new LinkedHashSet<>(rs.getStringList("perms"));
                        // The organization may already hold this rank; prefer disk values.
                        Rank existing = org.getRanks().getRank(rid);
                        if (existing != null) {
                            existing.setName(rname);
                            existing.setLevel(level);
                            // Revoking from a copy keeps the loop off a set that revoke changes;
                            // granting the stored perms afterwards leaves the rank with exactly
                            // the permissions on disk.
                            for (String p : new ArrayList<>(existing.getPermissions())) {
                                existing.revoke(p);
                            }
                            for (String p : perms) {
                                existing.grant(p);
                            }
                        } else {
                            org.getRanks().restoreRank(new Rank(rid, rname, level, perms));
                        }
                    }
                    // A default rank that the file no longer holds was deleted before the save.
                    for (Rank rank : org.getRanks().getRanks()) {
                        // Runs only when a ranks section exists, so a file with no ranks section
                        // keeps every rank the constructor created.
                        if (!rsec.getKeys(false).contains(rank.getId())) {
                            org.getRanks().deleteRank(rank.getId(), null);
                        }
                    }
                }
                // Members are read after ranks, so the rank check below sees the final rank set,
                // including any deletions made above.
                ConfigurationSection msec = os.getConfigurationSection("members");
                if (msec != null) {
                    for (String mk : msec.getKeys(false)) {
                        try {
                            UUID m = UUID.fromString(mk);
                            // Any stored entry for the owner is ignored and never passed to
                            // assign.
                            if (m.equals(owner)) {
                                continue;
                            }
                            String rid = msec.getString(mk, "member");
                            // A missing value defaults to "member", and a rank id that no longer
                            // exists, e.g. one deleted above, also falls back to "member".
                            if (org.getRanks().getRank(rid) == null) {
                                rid = "member";
                            }
                            org.getRanks().assign(m, rid);
                        } catch (IllegalArgumentException ex) {
                            logger.log(Level.WARNING, "Skipping corrupt org member: " + mk, ex);
                        }
                    }
                }
                out.add(org);
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(Level.WARNING, "Skipping corrupt organization: " + key, ex);
            }
        }
        return out;
    }

    /**
     * Reads the "claims" list; a missing or non-string world or org, or a missing or non-numeric x
     * or z, throws and skips only that claim, and x and z accept any Number, narrowed with
     * intValue.
     */
    private Map<ChunkKey, UUID> loadClaims(YamlConfiguration yaml) {
        Map<ChunkKey, UUID> out = new LinkedHashMap<>();
        for (Map<?, ?> c : yaml.getMapList("claims")) {
            try {
                UUID world = UUID.fromString(Objects.requireNonNull((String) c.get("world")));
                int x = ((Number) Objects.requireNonNull(c.get("x"))).intValue();
                int z = ((Number) Objects.requireNonNull(c.get("z"))).intValue();
                UUID org = UUID.fromString(Objects.requireNonNull((String) c.get("org")));
                out.put(new ChunkKey(world, x, z), org);
            } catch (IllegalArgumentException | NullPointerException | ClassCastException ex) {
                logger.log(Level.WARNING, "Skipping corrupt org claim: " + c, ex);
            }
        }
        return out;
    }
}
