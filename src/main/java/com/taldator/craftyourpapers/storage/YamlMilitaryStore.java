/*
 * Saves the military state to data/military.yml and reads it back as one LoadedMilitary bundle:
 * guards, divisions, patrol paths, occupations, training sessions and a serial counter. save
 * builds the whole file again from the given lists, copies the old file to military.yml.bak and
 * writes. load hands each top-level section to its own loader, and each loader logs and skips
 * entries it cannot parse. Some values are packed into delimited strings: a division order as five
 * semicolon fields, a patrol point as four comma fields, and an occupation's chunk as world_x_z in
 * its section key. Those parsers have to stay in step with the writers in save.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.military.Division;
import com.taldator.craftyourpapers.military.Guard;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.military.PatrolPath;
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

public final class YamlMilitaryStore {

    private final File file;
    private final Logger logger;

    /**
     * If mkdirs fails, the constructor only logs a warning and still builds.
     */
    public YamlMilitaryStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dir = new File(dataFolder, "data");
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning("Could not create data folder: " + dir);
        }
        this.file = new File(dir, "military.yml");
    }

    /**
     * serial is stored as a single integer at the file's root and is returned unchanged.
     */
    public record LoadedMilitary(List<Guard> guards, List<Division> divisions, List<PatrolPath> patrols,
                                 List<Occupation> occupations,
                                 List<MilitaryManager.TrainingSession> trainings,
                                 int serial) {}

    /**
     * With no file, load returns immutable empty lists and serial 0. When the file exists, each
     * list comes from a loader as a mutable ArrayList.
     */
    public LoadedMilitary load() {
        if (!file.exists()) {
            return new LoadedMilitary(List.of(), List.of(), List.of(), List.of(), List.of(), 0);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new LoadedMilitary(
                loadGuards(yaml),
                loadDivisions(yaml),
                loadPatrols(yaml),
                loadOccupations(yaml),
                loadTraining(yaml),
                yaml.getInt("serial", 0));
    }

    public void save(List<Guard> guards, List<Division> divisions, List<PatrolPath> patrols,
                     List<Occupation> occupations, List<MilitaryManager.TrainingSession> training,
                     int serial) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("serial", serial);

        // Optional fields (division, entity, post) are written only when non-null, and the forced
        // and warned flags only when true, so the loader's defaults fill them in when they are
        // absent.
        for (Guard g : guards) {
            String base = "guards." + g.getId();
            yaml.set(base + ".nation", g.getNationId().toString());
            if (g.getDivisionId() != null) yaml.set(base + ".division", g.getDivisionId().toString());
            if (g.getEntityId() != null) yaml.set(base + ".entity", g.getEntityId().toString());
            yaml.set(base + ".name", g.getName());
            yaml.set(base + ".level", g.getLevel());
            // The enum constant name is stored so that Role.valueOf in loadGuards can read it
            // back.
            yaml.set(base + ".role", g.getRole().name());
            yaml.set(base + ".loyalty", g.getLoyalty());
            if (g.isForced()) yaml.set(base + ".forced", true);
            if (g.isWarned()) yaml.set(base + ".warned", true);
            if (g.getPost() != null) writeChunk(yaml, base + ".post", g.getPost());
        }
        for (Division d : divisions) {
            String base = "divisions." + d.getId();
            yaml.set(base + ".nation", d.getNationId().toString());
            yaml.set(base + ".name", d.getName());
            if (d.getCommanderPlayer() != null) yaml.set(base + ".commander", d.getCommanderPlayer().toString());
            if (d.getSergeantGuard() != null) yaml.set(base + ".sergeant", d.getSergeantGuard().toString());
            // Members are stored as a list of UUID strings and read back one by one with
            // getStringList.
            List<String> members = new ArrayList<>();
            for (UUID id : d.getGuards()) members.add(id.toString());
            yaml.set(base + ".guards", members);
            Division.Order o = d.getOrder();
            // The format is TYPE;patrol;province;target;world,x,z, with an empty field for each
            // null. For example, a PATROL order for patrol P with no rally becomes "PATROL;P;;;",
            // which is still five fields after parseOrder's split.
            yaml.set(base + ".order", o.type().name() + ";"
                    + orEmpty(o.patrolId()) + ";" + orEmpty(o.provinceId()) + ";"
                    + orEmpty(o.targetNation()) + ";"
                    + (o.rally() == null ? "" : o.rally().worldId() + "," + o.rally().x() + "," + o.rally().z()));
            yaml.set(base + ".patrol-index", d.getPatrolIndex());
        }
        for (PatrolPath p : patrols) {
            String base = "patrols." + p.getId();
            yaml.set(base + ".nation", p.getNationId().toString());
            yaml.set(base + ".name", p.getName());
            List<String> points = new ArrayList<>();
            for (PatrolPath.Point pt : p.getPoints()) {
                // Each point becomes "world,x,y,z"; loadPatrols splits it with a limit of 4.
                points.add(pt.world() + "," + pt.x() + "," + pt.y() + "," + pt.z());
            }
            yaml.set(base + ".points", points);
        }
        for (Occupation o : occupations) {
            // The chunk is folded into the key, for example world W at chunk (-3, 7) becomes
            // "W_-3_7". UUIDs hold no underscores, so split("_", 3) recovers the three parts,
            // minus signs included.
            String base = "occupations." + o.getChunk().worldId() + "_"
                    + o.getChunk().x() + "_" + o.getChunk().z();
            yaml.set(base + ".owner", o.getOwnerNation().toString());
            yaml.set(base + ".occupier", o.getOccupierNation().toString());
            yaml.set(base + ".progress", o.getProgress());
            // since is written only while the chunk is occupied, and looted only when positive;
            // loadOccupations depends on since being present to restore the occupied state.
            if (o.isOccupied()) yaml.set(base + ".since", o.getOccupiedSince());
            if (o.getLootedAt() > 0) yaml.set(base + ".looted", o.getLootedAt());
        }
        // Sessions are keyed only by their position in the list (0, 1, 2, ...); loadTraining
        // ignores the key.
        int ti = 0;
        for (MilitaryManager.TrainingSession s : training) {
            String base = "training." + (ti++);
            yaml.set(base + ".guard", s.guardId().toString());
            yaml.set(base + ".intensity", s.intensity().name());
            yaml.set(base + ".ends", s.endsAt());
        }

        try {
            // The backup is replaced on each save, and any failure is logged at SEVERE, not
            // thrown.
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException e) {
            logger.log(Level.SEVERE, "Could not save military.yml", e);
        }
    }

    /**
     * A null becomes an empty field, which parseOrder treats as blank.
     */
    private static String orEmpty(UUID id) { return id == null ? "" : id.toString(); }

    private static void writeChunk(YamlConfiguration yaml, String base, ChunkKey key) {
        yaml.set(base + ".world", key.worldId().toString());
        yaml.set(base + ".x", key.x());
        yaml.set(base + ".z", key.z());
    }

    /**
     * Returns null instead of throwing when the section is absent or the world is missing or
     * malformed, so a bad post leaves the guard without a post and keeps the guard.
     */
    private static ChunkKey readChunk(ConfigurationSection s) {
        if (s == null) return null;
        try {
            UUID world = UUID.fromString(Objects.requireNonNull(s.getString("world")));
            return new ChunkKey(world, s.getInt("x"), s.getInt("z"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * When a field is absent the defaults are name "#?", level 0, loyalty 70, not forced, not
     * warned and role TROOPER. A malformed nation, division or entity UUID drops the whole guard.
     */
    private List<Guard> loadGuards(YamlConfiguration yaml) {
        List<Guard> out = new ArrayList<>();
        ConfigurationSection root = yaml.getConfigurationSection("guards");
        if (root == null) return out;
        for (String key : root.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                ConfigurationSection s = Objects.requireNonNull(root.getConfigurationSection(key));
                UUID nation = UUID.fromString(Objects.requireNonNull(s.getString("nation")));
                Guard g = new Guard(id, nation, s.getString("name", "#?"));
                String div = s.getString("division");
                if (div != null) g.setDivisionId(UUID.fromString(div));
                String ent = s.getString("entity");
                if (ent != null) g.setEntityId(UUID.fromString(ent));
                g.setLevel(s.getInt("level", 0));
                g.setLoyalty(s.getInt("loyalty", 70));
                g.setForced(s.getBoolean("forced", false));
                g.setWarned(s.getBoolean("warned", false));
                // An unknown role name falls back to TROOPER here instead of reaching the outer
                // catch and dropping the guard.
                try {
                    g.setRole(Guard.Role.valueOf(s.getString("role", "TROOPER")));
                } catch (IllegalArgumentException e) {
                    g.setRole(Guard.Role.TROOPER);
                }
                ChunkKey post = readChunk(s.getConfigurationSection("post"));
                if (post != null) g.setPost(post);
                out.add(g);
            } catch (IllegalArgumentException | NullPointerException e) {
                logger.log(Level.WARNING, "Skipping corrupt guard: " + key, e);
            }
        }
        return out;
    }

    /**
     * A division needs a UUID key and a nation. Commander, sergeant, members and order are
     * optional, but a malformed commander or sergeant UUID drops the whole division.
     */
    private List<Division> loadDivisions(YamlConfiguration yaml) {
        List<Division> out = new ArrayList<>();
        ConfigurationSection root = yaml.getConfigurationSection("divisions");
        if (root == null) return out;
        for (String key : root.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                ConfigurationSection s = Objects.requireNonNull(root.getConfigurationSection(key));
                UUID nation = UUID.fromString(Objects.requireNonNull(s.getString("nation")));
                Division d = new Division(id, nation, Objects.requireNonNull(s.getString("name", "Division")));
                String cmd = s.getString("commander");
                if (cmd != null) d.setCommanderPlayer(UUID.fromString(cmd));
                String sgt = s.getString("sergeant");
                if (sgt != null) d.setSergeantGuard(UUID.fromString(sgt));
                // A bad member id is skipped on its own, so one corrupt entry does not lose the
                // division.
                for (String gid : s.getStringList("guards")) {
                    try {
                        d.addGuard(UUID.fromString(gid));
                    } catch (IllegalArgumentException e) {
                        logger.log(Level.WARNING, "Skipping corrupt division member: " + gid, e);
                    }
                }
                // A missing order reads as "GARRISON;;;;", which parseOrder turns into a garrison
                // with no rally.
                d.setOrder(parseOrder(s.getString("order", "GARRISON;;;;")));
                d.setPatrolIndex(s.getInt("patrol-index", 0));
                out.add(d);
            } catch (IllegalArgumentException | NullPointerException e) {
                logger.log(Level.WARNING, "Skipping corrupt division: " + key, e);
            }
        }
        return out;
    }

    /**
     * The limit of -1 keeps trailing empty fields. An unknown type becomes garrison(null), and so
     * does a PATROL, DEFEND or ATTACK whose id field is blank or malformed. For example,
     * "ATTACK;;;T;W,4,-2" gives attack(T, chunk W 4,-2), while "DEFEND;;;;" gives garrison(null).
     */
    private static Division.Order parseOrder(String raw) {
        String[] p = (raw == null ? "" : raw).split(";", -1);
        Division.OrderType type;
        try {
            type = Division.OrderType.valueOf(p.length > 0 && !p[0].isBlank() ? p[0] : "GARRISON");
        } catch (IllegalArgumentException e) {
            return Division.Order.garrison(null);
        }
        try {
            return switch (type) {
                case GARRISON -> Division.Order.garrison(parseRally(p));
                case PATROL -> p.length > 1 && !p[1].isBlank()
                        ? Division.Order.patrol(UUID.fromString(p[1])) : Division.Order.garrison(null);
                case DEFEND -> p.length > 2 && !p[2].isBlank()
                        ? Division.Order.defend(UUID.fromString(p[2])) : Division.Order.garrison(null);
                case ATTACK -> p.length > 3 && !p[3].isBlank()
                        ? Division.Order.attack(UUID.fromString(p[3]), parseRally(p)) : Division.Order.garrison(null);
            };
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return Division.Order.garrison(null);
        }
    }

    /**
     * The rally sits in the fifth field as "world,x,z". A blank or malformed value gives null, so
     * the order is kept without a rally. NumberFormatException is caught because it is an
     * IllegalArgumentException.
     */
    private static ChunkKey parseRally(String[] parts) {
        try {
            if (parts.length <= 4 || parts[4].isBlank()) return null;
            String[] c = parts[4].split(",", 3);
            return new ChunkKey(UUID.fromString(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Points are added in list order, so the waypoint sequence survives a round trip. A bad
     * waypoint is logged and skipped, and the patrol is kept.
     */
    private List<PatrolPath> loadPatrols(YamlConfiguration yaml) {
        List<PatrolPath> out = new ArrayList<>();
        ConfigurationSection root = yaml.getConfigurationSection("patrols");
        if (root == null) return out;
        for (String key : root.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                ConfigurationSection s = Objects.requireNonNull(root.getConfigurationSection(key));
                UUID nation = UUID.fromString(Objects.requireNonNull(s.getString("nation")));
                PatrolPath p = new PatrolPath(id, nation, Objects.requireNonNull(s.getString("name", "Patrol")));
                for (String raw : s.getStringList("points")) {
                    try {
                        String[] c = raw.split(",", 4);
                        p.addPoint(new PatrolPath.Point(UUID.fromString(c[0]),
                                Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3])));
                    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                        logger.log(Level.WARNING, "Skipping corrupt waypoint: " + raw, e);
                    }
                }
                out.add(p);
            } catch (IllegalArgumentException | NullPointerException e) {
                logger.log(Level.WARNING, "Skipping corrupt patrol: " + key, e);
            }
        }
        return out;
    }

    /**
     * The chunk comes from the section key, not from a field. Owner and occupier are required, and
     * a key with fewer than three parts throws ArrayIndexOutOfBoundsException, which is caught
     * below.
     */
    private List<Occupation> loadOccupations(YamlConfiguration yaml) {
        List<Occupation> out = new ArrayList<>();
        ConfigurationSection root = yaml.getConfigurationSection("occupations");
        if (root == null) return out;
        for (String key : root.getKeys(false)) {
            try {
                ConfigurationSection s = Objects.requireNonNull(root.getConfigurationSection(key));
                String[] c = key.split("_", 3);
                ChunkKey chunk = new ChunkKey(UUID.fromString(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
                UUID owner = UUID.fromString(Objects.requireNonNull(s.getString("owner")));
                UUID occupier = UUID.fromString(Objects.requireNonNull(s.getString("occupier")));
                Occupation o = new Occupation(chunk, owner, occupier);
                // A chunk saved with since was occupied, and stays so below 100% until it falls to 0%.
                if (s.contains("since")) o.setProgress(100.0);
                o.setProgress(s.getDouble("progress", 0.0));
                // If the chunk is occupied but since is missing, the load time is used as the
                // start of the occupation.
                if (o.isOccupied()) o.setOccupiedSince(s.getLong("since", System.currentTimeMillis()));
                // An absent looted value gives 0, the same value save leaves out.
                o.setLootedAt(s.getLong("looted", 0));
                out.add(o);
            } catch (IllegalArgumentException | NullPointerException | ArrayIndexOutOfBoundsException e) {
                logger.log(Level.WARNING, "Skipping corrupt occupation: " + key, e);
            }
        }
        return out;
    }

    /**
     * A session needs a guard UUID. An intensity that parse cannot read becomes LIGHT, and a
     * missing end time reads as 0.
     */
    private List<MilitaryManager.TrainingSession> loadTraining(YamlConfiguration yaml) {
        List<MilitaryManager.TrainingSession> out = new ArrayList<>();
        ConfigurationSection root = yaml.getConfigurationSection("training");
        if (root == null) return out;
        for (String key : root.getKeys(false)) {
            try {
                ConfigurationSection s = Objects.requireNonNull(root.getConfigurationSection(key));
                UUID guard = UUID.fromString(Objects.requireNonNull(s.getString("guard")));
                MilitaryManager.TrainIntensity intensity =
                        MilitaryManager.TrainIntensity.parse(s.getString("intensity", "LIGHT"));
                if (intensity == null) intensity = MilitaryManager.TrainIntensity.LIGHT;
                out.add(new MilitaryManager.TrainingSession(guard, intensity, s.getLong("ends", 0)));
            } catch (IllegalArgumentException | NullPointerException e) {
                logger.log(Level.WARNING, "Skipping corrupt training: " + key, e);
            }
        }
        return out;
    }
}
