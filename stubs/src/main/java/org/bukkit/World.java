// Stand-in for the Paper/Bukkit API: a flat world whose blocks live in a map (ground below y 64)
// and which holds its entities and its clock.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    public static final int GROUND = 63;

    private final UUID uid;
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private long fullTime;

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public UUID getUID() { return uid; }

    public String getName() { return name; }

    /**
     * Every world reports NORMAL here, whereas Bukkit reports the real dimension.
     */
    public Environment getEnvironment() { return Environment.NORMAL; }

    public int getMinHeight() { return -64; }

    public int getMaxHeight() { return 320; }

    public long getFullTime() { return fullTime; }

    public void setFullTime(long time) { this.fullTime = time; }

    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND + 1, 0.5); }

    /**
     * Every chunk counts as loaded here, whereas Bukkit reports whether it actually is loaded.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) {
        Material placed = blocks.get(List.of(x, y, z));
        if (placed != null) return placed;
        return y > GROUND || y < getMinHeight() ? Material.AIR : y == GROUND ? Material.GRASS_BLOCK : Material.DIRT;
    }

    public void setType(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getType(x, y, z).isAir()) return y;
        }
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    /** Creates an entity of the given class here; the callback runs before it joins the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> before) {
        T entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        entity.teleport(location.clone());
        if (before != null) before.accept(entity);
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    public void addEntity(Entity entity) { entities.put(entity.getUniqueId(), entity); }

    public void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public Collection<Entity> getEntitiesByClasses(Class<?>... types) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            for (Class<?> type : types) if (type.isInstance(e)) { out.add(e); break; }
        }
        return out;
    }

    /** No item entity is simulated: the drop is printed. */
    public void dropItemNaturally(Location location, ItemStack item) {
        // Returns nothing, whereas Bukkit returns the spawned Item entity.
        Bukkit.getServer().print(String.format("[world] %s dropped at %.1f %.1f %.1f", item, location.getX(), location.getY(), location.getZ()));
    }
}
