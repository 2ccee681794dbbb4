package com.taldator.craftyourpapers.sit;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Cosmetic chair: an invisible marker armor stand is spawned at the player's feet
 * and the player mounts it as a passenger.
 *
 * Live seats are kept in memory. Every seat is tagged {@value #SEAT_TAG} and
 * stamped with its owner in a PersistentDataContainer; {@link #sweepGhostSeats()}
 * removes every tagged seat found in the loaded worlds.
 */
public final class SitService implements Listener {

    public static final String SEAT_TAG = "cyp_seat";

    private final Map<UUID, ArmorStand> seats = new ConcurrentHashMap<>();
    private final Plugin plugin;

    public SitService(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Removes every seat this plugin owns: a world scan for the tag plus the
     * in-memory map.
     */
    public void sweepGhostSeats() {
        for (World world : plugin.getServer().getWorlds())
            for (Entity e :
                    world.getEntitiesByClasses(ArmorStand.class))
                if (e.getScoreboardTags().contains(SEAT_TAG))
                    e.remove();
        seats.clear();
    }

    public boolean isSeated(UUID player) {
        ArmorStand seat = seats.get(player);
        return seat != null && seat.isValid();
    }

    /** Sits the player, or stands them up if already sitting. Returns true if now seated. */
    public boolean toggle(Player player) {
        Objects.requireNonNull(player, "player");
        if (isSeated(player.getUniqueId())) { stand(player.getUniqueId()); return false; }
        if (player.isInsideVehicle() || player.isDead() || !player.isOnline()) return false;

        // Place the seat slightly below the player's feet, facing the player's yaw.
        Location feet = player.getLocation();
        Location seatLoc = new Location(feet.getWorld(), feet.getX(), feet.getY() - 0.45,
                feet.getZ(), feet.getYaw(), 0f);
        ArmorStand seat = feet.getWorld().spawn(seatLoc, ArmorStand.class, s -> {
            s.setVisible(false);
            s.setMarker(true);
            s.setGravity(false);
            s.setInvulnerable(true);
            s.setBasePlate(false);
            s.setArms(false);
            s.setPersistent(false);
            s.setCanPickupItems(false);
            s.addScoreboardTag(SEAT_TAG); // lets sweepGhostSeats() find it later
            // Stamp the owner's id on the seat.
            s.getPersistentDataContainer().set(ownerKey(),
                    PersistentDataType.STRING,
                    player.getUniqueId().toString());
        });
        if (!seat.addPassenger(player)) { seat.remove(); return false; }
        seats.put(player.getUniqueId(), seat);
        return true;
    }

    /** Removes the player's seat entity, if any. */
    public void stand(UUID player) {
        ArmorStand seat = seats.remove(player);
        if (seat != null && seat.isValid()) seat.remove();
    }

    private NamespacedKey ownerKey() {
        return new NamespacedKey(plugin, "seat_owner");
    }

    // ---------- Cleanup ----------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        ArmorStand tracked = seats.get(p.getUniqueId());
        if (tracked != null && tracked.equals(event.getDismounted())) stand(p.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        stand(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        stand(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        stand(event.getEntity().getUniqueId());
    }
}
