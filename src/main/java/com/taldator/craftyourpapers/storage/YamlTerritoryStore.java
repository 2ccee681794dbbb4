/*
 * Persists nations, provinces and claims to three separate YAML files under the data directory,
 * implementing TerritoryStore's load and save. load reads each file independently and returns the
 * parsed lists. save rebuilds each file from scratch from the given lists, so an entity missing
 * from a list disappears from its file. Each file is backed up to a .bak sibling before it is
 * overwritten, and a failure on one file is logged without stopping the other two. On load,
 * corrupt entries are logged and skipped one by one, and absent optional fields fall back to
 * defaults.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.politics.Government;
import com.taldator.craftyourpapers.politics.Ideology;
import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.ranks.RankSet;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.Province;
import com.taldator.craftyourpapers.territory.TerritoryManager;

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
 * YAML-backed {@link TerritoryStore} persisting nations, provinces and claims
 * to three files in the {@code data} directory of the plugin data folder
 * ({@code nations.yml}, {@code provinces.yml}, {@code claims.yml}).
 */
public final class YamlTerritoryStore implements TerritoryStore {
  private final File nationsFile;
  private final File provincesFile;
  private final File claimsFile;
  private final Logger logger;

  /**
   * Only resolves the three paths and makes sure the data directory exists; failing to create it
   * is logged, not thrown.
   */
  public YamlTerritoryStore(File dataFolder, Logger logger) {
    Objects.requireNonNull(dataFolder, "dataFolder");
    this.logger = Objects.requireNonNull(logger, "logger");
    File dir = new File(dataFolder, "data");
    if (!dir.exists() && !dir.mkdirs()) {
      logger.warning("Could not create data folder: " + dir);
    }
    this.nationsFile = new File(dir, "nations.yml");
    this.provincesFile = new File(dir, "provinces.yml");
    this.claimsFile = new File(dir, "claims.yml");
  }

  @Override
  public TerritoryStore.LoadedData load() {
    // A missing file contributes an empty list, because loadFile returns an empty config for it.
    return new TerritoryStore.LoadedData(loadNations(), loadProvinces(), loadClaims());
  }

  @Override
  public void save(List<Nation> nations, List<Province> provinces, List<Claim> claims) {
    // The three writes are independent: a failed one is logged and the remaining files are still
    // written, so after a partial failure the files can hold different generations of data.
    saveNations(nations);
    saveProvinces(provinces);
    saveClaims(claims);
  }

  // --- nations ---

  private List<Nation> loadNations() {
    List<Nation> result = new ArrayList<>();
    YamlConfiguration yaml = loadFile(nationsFile);
    ConfigurationSection root = yaml.getConfigurationSection("nations");
    if (root == null) {
      return result;
    }
    // Each top-level key must be a nation UUID. A non-UUID key, or a missing name, leader or
    // readable capital, throws into the catch below and drops only that nation, while a key that
    // is not a section is skipped silently.
    for (String key : root.getKeys(false)) {
      try {
        UUID id = UUID.fromString(key);
        ConfigurationSection s = root.getConfigurationSection(key);
        if (s == null) {
          continue;
        }
        String name = s.getString("name");
        UUID leader = UUID.fromString(Objects.requireNonNull(s.getString("leader")));
        ChunkKey capital = readChunk(s.getConfigurationSection("capital"));
        // A missing createdAt defaults to the current time at load.
        long createdAt = s.getLong("createdAt", System.currentTimeMillis());
        if (name == null || capital == null) {
          throw new IllegalArgumentException("missing name or capital");
        }
        Nation nation = new Nation(id, name, leader, capital, createdAt);
        nation.setGovernment(Government.parse(s.getString("government", "ABSOLUTE")));
        String color = s.getString("color", "GOLD");
        // A stored color outside COLOR_PALETTE, or a missing one, falls back to GOLD.
        nation.setColor(TerritoryManager.COLOR_PALETTE.contains(color) ? color : "GOLD");
        nation.setIdeology(Ideology.parse(s.getString("ideology", "NONE")));
        nation.setIdeologyChangedAt(s.getLong("ideology-at", 0));
        String faithRaw = s.getString("faith");
        // A non-UUID faith is logged and skipped without dropping the nation; devotion is read
        // only after the faith id parsed, and defaults to 0.
        if (faithRaw != null) {
          try {
            nation.setFaithId(UUID.fromString(faithRaw));
            nation.setDevotion(s.getInt("devotion", 0));
          } catch (IllegalArgumentException ex) {
            logger.log(Level.WARNING, "Skipping corrupt faith: " + faithRaw, ex);
          }
        }
        nation.setFallen(s.getBoolean("fallen", false));
        // Ranks are restored before members so that a member's stored rank id can be looked up
        // against the nation's stored ranks, custom ones included.
        loadRanks(nation, s);
        ConfigurationSection members = s.getConfigurationSection("members");
        if (members != null) {
          for (String memberKey : members.getKeys(false)) {
            try {
              UUID memberId = UUID.fromString(memberKey);
              if (memberId.equals(leader)) {
                continue; // the leader is passed to the constructor
              }
              String stored = members.getString(memberKey, "member");
              // A stored value that names an existing rank is used as is; any other value is
              // passed through RankSet.migrateRole to get the rank id to assign.
              String rankId = nation.getRanks().getRank(stored) != null ? stored
                  : RankSet.migrateRole(stored);
              // When assign returns false, the member is still kept as a plain member instead of
              // being lost.
              if (!nation.getRanks().assign(memberId, rankId)) {
                nation.addMember(memberId); // rank could not be assigned: plain member
              }
            } catch (IllegalArgumentException ex) {
              // An IllegalArgumentException here skips only this member, and the nation is still
              // loaded.
              logger.log(Level.WARNING, "Skipping corrupt member: " + memberKey, ex);
            }
          }
        }
        loadFlags(nation, s);
        result.add(nation);
      } catch (IllegalArgumentException | NullPointerException ex) {
        logger.log(Level.WARNING, "Skipping corrupt nation entry: " + key, ex);
      }
    }
    return result;
  }

  /** Loads a nation's ranks, overwriting ranks that already exist with the stored values. */
  private void loadRanks(Nation nation, ConfigurationSection s) {
    ConfigurationSection ranks = s.getConfigurationSection("ranks");
    // Without a ranks section nothing changes, so the nation keeps the ranks its constructor
    // created.
    if (ranks == null) {
      return;
    }
    for (String rankId : ranks.getKeys(false)) {
      ConfigurationSection r = ranks.getConfigurationSection(rankId);
      if (r == null) {
        continue;
      }
      try {
        // The name is required; level defaults to 10 and perms to an empty set when absent.
        String name = Objects.requireNonNull(r.getString("name"));
        int level = r.getInt("level", 10);
        Set<String> perms = new LinkedHashSet<>(r.getStringList("perms"));
        Rank existing = nation.getRanks().getRank(rankId);
        if (existing != null) {
          existing.setName(name);
          existing.setLevel(level);
          // The permissions are copied before revoking so the loop does not iterate the set it
          // removes from; afterwards the rank holds exactly the stored perms.
          for (String perm : new ArrayList<>(existing.getPermissions())) {
            existing.revoke(perm);
          }
          for (String perm : perms) {
            existing.grant(perm);
          }
        } else {
          // A stored rank id that the nation does not have yet is built from the stored fields and
          // added through restoreRank.
          Rank created = new Rank(rankId, name, level, perms);
          nation.getRanks().restoreRank(created);
        }
      } catch (IllegalArgumentException | NullPointerException ex) {
        // A rank skipped here still appears among the file's keys, so the deletion pass below
        // keeps an existing rank with that id, with its constructor values.
        logger.log(Level.WARNING, "Skipping corrupt rank: " + rankId, ex);
      }
    }
    // A default rank that the file no longer holds was deleted before the save.
    for (Rank rank : nation.getRanks().getRanks()) {
      if (!ranks.getKeys(false).contains(rank.getId())) {
        // Example: if the constructor created ranks a, b and c and the file lists only a and b,
        // then c is deleted here, with null as deleteRank's second argument.
        nation.getRanks().deleteRank(rank.getId(), null);
      }
    }
  }

  /** Loads a nation's flag states, overriding the constructor's defaults. */
  private void loadFlags(Nation nation, ConfigurationSection s) {
    ConfigurationSection flags = s.getConfigurationSection("flags");
    if (flags == null) {
      return;
    }
    // deny-hostile is set only when present, so an absent key keeps the constructor's value;
    // banner and army are set unconditionally, so an absent key passes null.
    if (flags.contains("deny-hostile")) {
      nation.getFlags().setDenyHostile(flags.getBoolean("deny-hostile"));
    }
    nation.getFlags().setFlagBanner(flags.getString("banner"));
    nation.getFlags().setArmyBanner(flags.getString("army"));
  }

  private void saveNations(List<Nation> nations) {
    YamlConfiguration yaml = new YamlConfiguration();
    for (Nation nation : nations) {
      // Each nation is keyed by its UUID under nations, which is the key layout loadNations
      // parses.
      String b = "nations." + nation.getId();
      yaml.set(b + ".name", nation.getName());
      yaml.set(b + ".leader", nation.getLeader().toString());
      yaml.set(b + ".government", nation.getGovernment().name());
      yaml.set(b + ".color", nation.getColor());
      yaml.set(b + ".ideology", nation.getIdeology().name());
      yaml.set(b + ".ideology-at", nation.getIdeologyChangedAt());
      // Faith and devotion are written together and only when a faith is set, matching load, which
      // reads devotion only after a valid faith.
      if (nation.getFaithId() != null) {
        yaml.set(b + ".faith", nation.getFaithId().toString());
        yaml.set(b + ".devotion", nation.getDevotion());
      }
      // fallen is written only when true, since load defaults it to false.
      if (nation.isFallen()) {
        yaml.set(b + ".fallen", true);
      }
      writeChunk(yaml, b + ".capital", nation.getCapital());
      yaml.set(b + ".createdAt", nation.getCreatedAt());
      // Every current rank is written, defaults included; a default deleted in play is absent from
      // the file, so loadRanks deletes it again on the next load.
      for (Rank rank : nation.getRanks().getRanks()) {
        String r = b + ".ranks." + rank.getId();
        yaml.set(r + ".name", rank.getName());
        yaml.set(r + ".level", rank.getLevel());
        yaml.set(r + ".perms", new ArrayList<>(rank.getPermissions()));
      }
      // Members are stored as member UUID string to rank id; load skips the leader's entry if one
      // is present.
      Map<String, String> members = new LinkedHashMap<>();
      for (Map.Entry<UUID, String> entry : nation.getRanks().getMembers().entrySet()) {
        members.put(entry.getKey().toString(), entry.getValue());
      }
      yaml.set(b + ".members", members);
      // Flags are written only when non-null, so a null value round-trips as an absent key.
      if (nation.getFlags().getDenyHostile() != null) {
        yaml.set(b + ".flags.deny-hostile", nation.getFlags().getDenyHostile());
      }
      if (nation.getFlags().getFlagBanner() != null) {
        yaml.set(b + ".flags.banner", nation.getFlags().getFlagBanner());
      }
      if (nation.getFlags().getArmyBanner() != null) {
        yaml.set(b + ".flags.army", nation.getFlags().getArmyBanner());
      }
    }
    saveFile(yaml, nationsFile);
  }

  // --- provinces ---

  private List<Province> loadProvinces() {
    List<Province> result = new ArrayList<>();
    YamlConfiguration yaml = loadFile(provincesFile);
    ConfigurationSection root = yaml.getConfigurationSection("provinces");
    if (root == null) {
      return result;
    }
    // A non-UUID key, a missing nation or name, or an unreadable capital drops only that province.
    for (String key : root.getKeys(false)) {
      try {
        UUID id = UUID.fromString(key);
        ConfigurationSection s = root.getConfigurationSection(key);
        if (s == null) {
          continue;
        }
        UUID nationId = UUID.fromString(Objects.requireNonNull(s.getString("nation")));
        String name = Objects.requireNonNull(s.getString("name"));
        ChunkKey capital = readChunk(s.getConfigurationSection("capital"));
        if (capital == null) {
          throw new IllegalArgumentException("missing capital");
        }
        result.add(new Province(id, nationId, name, capital));
      } catch (IllegalArgumentException | NullPointerException ex) {
        logger.log(Level.WARNING, "Skipping corrupt province entry: " + key, ex);
      }
    }
    return result;
  }

  private void saveProvinces(List<Province> provinces) {
    YamlConfiguration yaml = new YamlConfiguration();
    for (Province province : provinces) {
      String b = "provinces." + province.getId();
      yaml.set(b + ".nation", province.getNationId().toString());
      yaml.set(b + ".name", province.getName());
      writeChunk(yaml, b + ".capital", province.getCapital());
    }
    saveFile(yaml, provincesFile);
  }

  // --- claims ---

  private List<Claim> loadClaims() {
    List<Claim> result = new ArrayList<>();
    YamlConfiguration yaml = loadFile(claimsFile);
    // Claims are a flat list of maps rather than keyed sections; each entry is parsed on its own.
    List<Map<?, ?>> raw = yaml.getMapList("claims");
    for (Map<?, ?> entry : raw) {
      try {
        UUID world = UUID.fromString(Objects.requireNonNull((String) entry.get("world")));
        int x = ((Number) Objects.requireNonNull(entry.get("x"))).intValue();
        int z = ((Number) Objects.requireNonNull(entry.get("z"))).intValue();
        UUID nation = UUID.fromString(Objects.requireNonNull((String) entry.get("nation")));
        Object p = entry.get("province");
        // An absent province loads as a null provinceId, while a present province that is not a
        // UUID drops the whole claim.
        UUID province = (p == null) ? null : UUID.fromString((String) p);
        result.add(new Claim(new ChunkKey(world, x, z), nation, province));
      } catch (IllegalArgumentException | NullPointerException | ClassCastException ex) {
        logger.log(Level.WARNING, "Skipping corrupt claim entry: " + entry, ex);
      }
    }
    return result;
  }

  private void saveClaims(List<Claim> claims) {
    YamlConfiguration yaml = new YamlConfiguration();
    List<Map<String, Object>> raw = new ArrayList<>(claims.size());
    for (Claim claim : claims) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("world", claim.chunk().worldId().toString());
      entry.put("x", claim.chunk().x());
      entry.put("z", claim.chunk().z());
      entry.put("nation", claim.nationId().toString());
      // The province is omitted when null, and load turns the absent key back into null.
      if (claim.provinceId() != null) {
        entry.put("province", claim.provinceId().toString());
      }
      raw.add(entry);
    }
    yaml.set("claims", raw);
    saveFile(yaml, claimsFile);
  }

  // --- helpers ---

  /** Returns an empty config when the file does not exist yet. */
  private YamlConfiguration loadFile(File file) {
    if (!file.exists()) {
      return new YamlConfiguration();
    }
    return YamlConfiguration.loadConfiguration(file);
  }

  /** Copies the previous version to a .bak file, then writes; logs on failure. */
  private void saveFile(YamlConfiguration yaml, File file) {
    try {
      if (file.exists()) {
        Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      }
      yaml.save(file);
    } catch (IOException | IllegalArgumentException ex) {
      logger.log(Level.SEVERE, "Could not save " + file.getName(), ex);
    }
  }

  /**
   * Returns null instead of throwing when the section is absent or the world is missing or not a
   * UUID, and callers turn that null into their own error; a missing x or z reads as 0.
   */
  private static ChunkKey readChunk(ConfigurationSection s) {
    if (s == null) {
      return null;
    }
    try {
      UUID world = UUID.fromString(Objects.requireNonNull(s.getString("world")));
      return new ChunkKey(world, s.getInt("x"), s.getInt("z"));
    } catch (IllegalArgumentException | NullPointerException ex) {
      return null;
    }
  }

  /**
   * Writes the world/x/z layout that readChunk reads back.
   */
  private static void writeChunk(YamlConfiguration yaml, String b, ChunkKey chunk) {
    yaml.set(b + ".world", chunk.worldId().toString());
    yaml.set(b + ".x", chunk.x());
    yaml.set(b + ".z", chunk.z());
  }
}
