package com.taldator.craftyourpapers.military;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit-aware half of the military layer. Spawns the Pillager body that backs
 * a {@link Guard}, tags it through the persistent data container, and moves
 * gear between player and entity.
 */
public final class GuardService {

    public static final String GUARD_TAG = "cyp_guard";

    private final Plugin plugin;

    public GuardService(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Keys are rebuilt on each call. The same plugin and name give equal keys, so the lookups
     * match.
     */
    private NamespacedKey idKey() { return new NamespacedKey(plugin, "cyp_guard_id"); }
    private NamespacedKey nationKey() { return new NamespacedKey(plugin, "cyp_guard_nation"); }

    public boolean isGuard(LivingEntity entity) {
        // Only a valid entity carrying the id key counts. The scoreboard tag is not consulted.
        return entity != null
                && entity.isValid()
                && entity.getPersistentDataContainer().has(idKey(), PersistentDataType.STRING);
    }

    public UUID guardIdOf(LivingEntity entity) {
        if (entity == null) return null;
        String raw = entity.getPersistentDataContainer().get(idKey(), PersistentDataType.STRING);
        if (raw == null) return null;
        // A stored id that is not a UUID yields null instead of throwing.
        try { return UUID.fromString(raw); } catch (IllegalArgumentException ex) { return null; }
    }

    /**
     * Spawn the Pillager body for {@code guard} at {@code at}. The entity is
     * tagged for lookups, flagged persistent so it survives unload, and named
     * with the nation tag plus the guard's name. Returns null if the location
     * has no world.
     */
    public Pillager spawnBody(Guard guard, Location at, String nationTag) {
        Objects.requireNonNull(guard, "guard");
        Objects.requireNonNull(at, "at");
        if (at.getWorld() == null) return null;
        // The tagging and persistence run in the spawn callback, so they are in place before the
        // entity is added to the world.
        Pillager pillager = at.getWorld().spawn(at, Pillager.class, mob -> {
            mob.setCanPickupItems(false);
            mob.setRemoveWhenFarAway(false);
            mob.setPersistent(true);
            mob.setCustomName(nationTag + " " + guard.getName());
            mob.setCustomNameVisible(false);
            mob.getPersistentDataContainer().set(idKey(), PersistentDataType.STRING, guard.getId().toString());
            mob.getPersistentDataContainer().set(nationKey(), PersistentDataType.STRING, guard.getNationId().toString());
            mob.addScoreboardTag(GUARD_TAG);
        });
        zeroDrops(pillager);
        var equipment = pillager.getEquipment();
        if (equipment != null) {
            // Empties whatever held item spawning gave the body. Arms come only from
            // equipFromPlayer.
            equipment.setItemInMainHand(new ItemStack(Material.AIR));
            zeroDrops(pillager);
        }
        applyLevel(pillager, guard.getLevel(), guard.getRole() == Guard.Role.SERGEANT);
        return pillager;
    }

    /**
     * Returns the (still-loaded) Pillager backing {@code entityId}, or null if
     * the chunk is unloaded or the body is gone (killed, despawned, etc).
     */
    public Pillager findBody(UUID entityId) {
        if (entityId == null) return null;
        for (World world : plugin.getServer().getWorlds()) {
            Entity entity = world.getEntity(entityId);
            if (entity instanceof Pillager pillager && pillager.isValid()) return pillager;
        }
        return null;
    }

    /** Scale max health, movement speed, and attack damage by the guard's level. */
    public void applyLevel(Pillager pillager, int level, boolean sergeant) {
        Objects.requireNonNull(pillager, "pillager");
        // Level is clamped to 0..30. A level-10 sergeant gets 24+20+8 = 52 health, speed 0.35+0.03
        // = 0.38, and 3+5+2 = 10 attack. At level 30 the speed bonus is 0.09, so the 0.10 cap is
        // never hit.
        int clamped = Math.max(0, Math.min(30, level));
        AttributeInstance health = pillager.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (health != null) {
            double base = 24.0 + (clamped * 2.0) + (sergeant ? 8.0 : 0.0);
            health.setBaseValue(base);
            // Current health drops to the new maximum if it was above it. Raising the level does
            // not heal.
            pillager.setHealth(Math.min(pillager.getHealth(), base));
            // Restores a body at zero health to full so it is not left dead.
            if (pillager.getHealth() <= 0) pillager.setHealth(base);
        }
        AttributeInstance speed = pillager.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(0.35 + Math.min(0.10, clamped * 0.003));
        AttributeInstance attack = pillager.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (attack != null) attack.setBaseValue(3.0 + clamped * 0.5 + (sergeant ? 2.0 : 0.0));
    }

    /**
     * Move the player's armor into the mob's equipment, clearing the player's
     * armor slots, and swap main-hand items if the player holds something.
     */
    public void equipFromPlayer(Pillager pillager, Player player) {
        Objects.requireNonNull(pillager, "pillager");
        Objects.requireNonNull(player, "player");
        var equipment = pillager.getEquipment();
        var inventory = player.getInventory();
        // Returns before touching the player, so no armor is lost when the mob has no equipment.
        if (equipment == null) return;
        ItemStack[] armor = inventory.getArmorContents();
        // Cloned so the mob and the player never hold the same stack instances.
        ItemStack[] cloned = new ItemStack[armor.length];
        for (int i = 0; i < armor.length; i++) {
            cloned[i] = armor[i] == null ? null : armor[i].clone();
        }
        equipment.setArmorContents(cloned);
        inventory.setArmorContents(new ItemStack[armor.length]);
        ItemStack mainHand = inventory.getItemInMainHand().clone();
        // An empty player hand leaves the mob's held item alone.
        if (!mainHand.getType().isAir()) {
            // The mob takes the player's held item; whatever it held goes to the player's main hand.
            ItemStack mobHand = equipment.getItemInMainHand().clone();
            equipment.setItemInMainHand(mainHand);
            inventory.setItemInMainHand(mobHand);
        }
        // Keeps the player's gear from dropping if the body dies.
        zeroDrops(pillager);
    }

    /**
     * Give the mob's armor and any non-crossbow main-hand item back to the
     * player, re-arming the mob with a crossbow. Items that don't fit in the
     * player's inventory drop at the player's feet.
     */
    public void unequipToPlayer(Pillager pillager, Player player) {
        Objects.requireNonNull(pillager, "pillager");
        Objects.requireNonNull(player, "player");
        var equipment = pillager.getEquipment();
        if (equipment == null) return;
        // Each armor piece goes back to the player. Whatever does not fit drops at the player's
        // feet.
        for (ItemStack piece : equipment.getArmorContents()) {
            if (piece == null || piece.getType().isAir()) continue;
            dropLeftover(player, piece);
        }
        equipment.setArmorContents(new ItemStack[4]);
        ItemStack main = equipment.getItemInMainHand();
        // A held crossbow stays on the mob. Any other item goes to the player and is replaced by a
        // crossbow. An empty hand stays empty.
        if (main != null && !main.getType().isAir() && main.getType() != Material.CROSSBOW) {
            dropLeftover(player, main);
            equipment.setItemInMainHand(new ItemStack(Material.CROSSBOW));
        }
        zeroDrops(pillager);
    }

    private static void dropLeftover(Player player, ItemStack stack) {
        // addItem returns the stacks that did not fit. The map is empty when everything fits.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
        for (ItemStack dropped : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), dropped);
        }
    }

    /**
     * Lock every equipment slot's drop chance at zero so the Pillager's body
     * never spills armor or held items on death.
     */
    public static void zeroDrops(Pillager pillager) {
        var equipment = pillager.getEquipment();
        if (equipment == null) return;
        equipment.setHelmetDropChance(0.0f);
        equipment.setChestplateDropChance(0.0f);
        equipment.setLeggingsDropChance(0.0f);
        equipment.setBootsDropChance(0.0f);
        equipment.setItemInMainHandDropChance(0.0f);
        equipment.setItemInOffHandDropChance(0.0f);
    }

    /**
     * Detach the entity from the guard system: strip the guard tags and name,
     * and stop persisting it so it may despawn when far away.
     */
    public void releaseToWild(Pillager pillager) {
        Objects.requireNonNull(pillager, "pillager");
        // The drop chances and equipment are left as they are.
        pillager.getPersistentDataContainer().remove(idKey());
        pillager.getPersistentDataContainer().remove(nationKey());
        pillager.removeScoreboardTag(GUARD_TAG);
        pillager.setCustomNameVisible(false);
        pillager.setCustomName(null);
        pillager.setRemoveWhenFarAway(true);
        pillager.setPersistent(false);
    }

    public void retag(Pillager pillager, UUID nationId, String nationTag) {
        Objects.requireNonNull(pillager, "pillager");
        Objects.requireNonNull(nationId, "nationId");
        // Only the nation key changes. The guard id and scoreboard tag stay, so the entity still
        // counts as a guard.
        pillager.getPersistentDataContainer().set(nationKey(), PersistentDataType.STRING, nationId.toString());
        pillager.setCustomName(nationTag);
    }
}
