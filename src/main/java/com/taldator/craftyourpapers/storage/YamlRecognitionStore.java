/*
 * Persists nation-recognition data to one YAML file under the data directory: recognized pair
 * strings, pending acknowledgments, and a chunk set for each subject/observer nation pair. load
 * parses the whole file into a LoadedRecognition. save rebuilds the file from scratch from the
 * three collections passed in, so anything not passed is dropped from disk, and it first copies
 * the previous file to a .bak sibling. Corrupt entries are logged and skipped on load, and save
 * failures are logged instead of thrown.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.recognition.RecognitionManager;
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
 * YAML store in {@code data/recognition.yml}: the recognized pairs, their
 * pending acknowledgments, and the surveyed chunk set of each
 * {@code (subject, observer)} nation pair.
 */
public final class YamlRecognitionStore {
  private final File file;
  private final Logger logger;

  /**
   * Only resolves the file path and makes sure the data directory exists; failing to create it is
   * logged, not thrown.
   */
  public YamlRecognitionStore(File dataFolder, Logger logger) {
    Objects.requireNonNull(dataFolder, "dataFolder");
    this.logger = Objects.requireNonNull(logger, "logger");
    File dir = new File(dataFolder, "data");
    if (!dir.exists() && !dir.mkdirs()) {
      logger.warning("Could not create data folder: " + dir);
    }
    this.file = new File(dir, "recognition.yml");
  }

  /**
   * Acks are keyed as granter + ">" + grantee; surveyed maps each subject nation to each observer
   * nation to that pair's chunk set.
   */
  public record LoadedRecognition(Set<String> pairs, Map<String, RecognitionManager.Ack> acks,
      Map<UUID, Map<UUID, Set<ChunkKey>>> surveyed) {
  }

  public LoadedRecognition load() {
    if (!file.exists()) {
      // A missing file yields empty unmodifiable collections from Set.of and Map.of, unlike the
      // mutable ones built when the file exists.
      return new LoadedRecognition(Set.of(), Map.of(), Map.of());
    }
    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
    return new LoadedRecognition(new LinkedHashSet<>(yaml.getStringList("recognized")),
        loadAcks(yaml), loadSurveyed(yaml));
  }

  public void save(Set<String> pairs, Map<String, RecognitionManager.Ack> acks,
      Map<UUID, Map<UUID, Set<ChunkKey>>> surveyed) {
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.set("recognized", new ArrayList<>(pairs));
    for (Map.Entry<String, RecognitionManager.Ack> e : acks.entrySet()) {
      // The section name is only a label, because load rebuilds each map key from the stored
      // granter and grantee; key "A>B" is written as acks.A_B and reloads as "A>B".
      String base = "acks." + e.getKey().replace(">", "_").replace(":", "_");
      yaml.set(base + ".granter", e.getValue().granter().toString());
      yaml.set(base + ".grantee", e.getValue().grantee().toString());
      yaml.set(base + ".expires-at", e.getValue().expiresAt());
    }
    for (Map.Entry<UUID, Map<UUID, Set<ChunkKey>>> subject : surveyed.entrySet()) {
      for (Map.Entry<UUID, Set<ChunkKey>> observer : subject.getValue().entrySet()) {
        List<Map<String, Object>> chunks = new ArrayList<>();
        for (ChunkKey chunk : observer.getValue()) {
          Map<String, Object> raw = new LinkedHashMap<>();
          raw.put("world", chunk.worldId().toString());
          raw.put("x", chunk.x());
          raw.put("z", chunk.z());
          chunks.add(raw);
        }
        // Stored at surveyed.<subject>.<observer> as a list of world/x/z maps, which loadSurveyed
        // reads back with getMapList.
        yaml.set("surveyed." + subject.getKey() + "." + observer.getKey(), chunks);
      }
    }
    try {
      // The previous file is copied to recognition.yml.bak, replacing any older backup, before it
      // is overwritten.
      if (file.exists()) {
        Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      }
      yaml.save(file);
    } catch (IOException | IllegalArgumentException ex) {
      logger.log(Level.SEVERE, "Could not save recognition.yml", ex);
    }
  }

  private Map<String, RecognitionManager.Ack> loadAcks(YamlConfiguration yaml) {
    Map<String, RecognitionManager.Ack> result = new LinkedHashMap<>();
    ConfigurationSection root = yaml.getConfigurationSection("acks");
    if (root == null) {
      return result;
    }
    // A missing section or a missing or non-UUID granter or grantee skips only that ack; a missing
    // expires-at defaults to the current time at load.
    for (String key : root.getKeys(false)) {
      try {
        ConfigurationSection s = Objects.requireNonNull(root.getConfigurationSection(key));
        UUID granter = UUID.fromString(Objects.requireNonNull(s.getString("granter")));
        UUID grantee = UUID.fromString(Objects.requireNonNull(s.getString("grantee")));
        result.put(granter + ">" + grantee,
            new RecognitionManager.Ack(granter, grantee,
                s.getLong("expires-at", System.currentTimeMillis())));
      } catch (IllegalArgumentException | NullPointerException ex) {
        logger.log(Level.WARNING, "Skipping corrupt ack: " + key, ex);
      }
    }
    return result;
  }

  private Map<UUID, Map<UUID, Set<ChunkKey>>> loadSurveyed(YamlConfiguration yaml) {
    Map<UUID, Map<UUID, Set<ChunkKey>>> result = new LinkedHashMap<>();
    ConfigurationSection root = yaml.getConfigurationSection("surveyed");
    if (root == null) {
      return result;
    }
    // A non-UUID subject or observer key, or a missing subject section, throws into the outer
    // catch and drops the subject's whole entry, all its observers included.
    for (String subjectKey : root.getKeys(false)) {
      try {
        UUID subject = UUID.fromString(subjectKey);
        ConfigurationSection subjectSection =
            Objects.requireNonNull(root.getConfigurationSection(subjectKey));
        Map<UUID, Set<ChunkKey>> byObserver = new LinkedHashMap<>();
        for (String observerKey : subjectSection.getKeys(false)) {
          UUID observer = UUID.fromString(observerKey);
          Set<ChunkKey> chunks = new LinkedHashSet<>();
          for (Map<?, ?> raw : subjectSection.getMapList(observerKey)) {
            try {
              // Errors here drop only this chunk: a world that is missing, not a string or not a
              // UUID, or an x or z that is missing or non-numeric; a fractional number is
              // truncated by intValue.
              UUID world = UUID.fromString(Objects.requireNonNull((String) raw.get("world")));
              int x = ((Number) Objects.requireNonNull(raw.get("x"))).intValue();
              int z = ((Number) Objects.requireNonNull(raw.get("z"))).intValue();
              chunks.add(new ChunkKey(world, x, z));
            } catch (IllegalArgumentException | NullPointerException | ClassCastException ex) {
              logger.log(Level.WARNING, "Skipping corrupt chart: " + raw, ex);
            }
          }
          // The observer is kept with an empty set even if every one of its chunks was corrupt.
          byObserver.put(observer, chunks);
        }
        result.put(subject, byObserver);
      } catch (IllegalArgumentException | NullPointerException ex) {
        logger.log(Level.WARNING, "Skipping corrupt surveyed nation: " + subjectKey, ex);
      }
    }
    return result;
  }
}
