package com.taldator.craftyourpapers.listener;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.Province;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Rechaza descansar y redirige la aparición (respawn) de los miembros de una
 * nación en su propio terreno ocupado, sin cambiar el punto de spawn guardado.
 *
 * El chunk de la cama es el referente: si está ocupado
 * (Occupation.isOccupied) y la ocupación es de tierra de la nación del
 * jugador -{@literal >} cancela el sueño y, en el respawn por cama, lo envía a
 * un refugio (capital de provincia propia libre, capital de la nación libre
 * o, si no, el spawn del mundo).
 *
 * Invariante: todo lo demás —otras naciones, terreno libre— queda intacto.
 */
public final class OccupationListener implements Listener {

    private final TerritoryManager territory;
    private final MilitaryManager military;
    private final CraftYourPapersPlugin plugin;

    public OccupationListener(CraftYourPapersPlugin plugin, TerritoryManager territory, MilitaryManager military) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.military = Objects.requireNonNull(military, "military");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBedEnter(PlayerBedEnterEvent event) {
        Player player = event.getPlayer();
        // Players without a nation are never affected.
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            return;
        }
        // The bed's chunk decides this, not the player's position. Sleep is refused only when that
        // chunk is occupied and its owner nation is the player's own. Occupied land of other
        // nations, and unoccupied land, are left alone.
        Occupation occupation = military.getOccupation(ChunkKey.of(event.getBed().getLocation()));
        if (occupation != null && occupation.isOccupied() && occupation.getOwnerNation().equals(nation.getId())) {
            event.setCancelled(true);
            plugin.getMessages().send(player, "occupation-no-rest");
        }
    }

    /**
     * The respawn event cannot be cancelled, so this handler only replaces the respawn location
     * and never blocks the respawn.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        if (!event.isBedSpawn()) {
            return;
        }
        Player player = event.getPlayer();
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            return;
        }
        Location bed = event.getRespawnLocation();
        // Without a world, no chunk key can be built for the bed, so the respawn is left
        // unchanged.
        if (bed.getWorld() == null) {
            return;
        }
        Occupation occupation = military.getOccupation(ChunkKey.of(bed));
        if (occupation != null && occupation.isOccupied() && occupation.getOwnerNation().equals(nation.getId())) {
            Location refuge = refuge(nation, bed.getWorld());
            if (refuge != null) {
                event.setRespawnLocation(refuge);
                plugin.getMessages().send(player, "occupation-displaced");
            }
        }
    }

    /**
     * Refugio: la capital de una provincia PROPIA que no esté ocupada; si no,
     * el centro del chunk capital de la nación si no está ocupado; como último
     * recurso, el spawn del mundo dado.
     */
    private Location refuge(Nation nation, World world) {
        for (Province province : territory.getProvincesOfNation(nation.getId())) {
            ChunkKey capital = province.getCapital();
            Claim claim = territory.getClaim(capital);
            // A province capital is only a refuge while the nation still claims it. A capital
            // chunk lost to another owner is skipped.
            if (claim == null || !claim.ownedBy(nation.getId())) {
                continue;
            }
            Occupation occupation = military.getOccupation(capital);
            // An occupied capital is skipped whoever the occupier is, not only when the occupier
            // is an enemy of this nation.
            if (occupation != null && occupation.isOccupied()) {
                continue;
            }
            Location safe = centerOf(capital);
            // A null result means the capital's world is not loaded, so the search moves on to the
            // next candidate.
            if (safe != null) {
                return safe;
            }
        }
        // Capital de la nación.
        ChunkKey capital = nation.getCapital();
        // Unlike province capitals, the nation capital is checked only for occupation, not for a
        // claim.
        Occupation capitalOccupation = military.getOccupation(capital);
        if (capitalOccupation == null || !capitalOccupation.isOccupied()) {
            Location safe = centerOf(capital);
            if (safe != null) {
                return safe;
            }
        }
        // The last resort is the spawn of the bed's world, which may differ from the world of the
        // capitals.
        return world.getSpawnLocation();
    }

    /** Punto seguro de un chunk (centro, encima del terreno), o null. */
    private static Location centerOf(ChunkKey chunk) {
        World world = Bukkit.getWorld(chunk.worldId());
        if (world == null) {
            return null;
        }
        // Chunk to block centre: chunk x 3 gives block 56, and chunk x -1 gives -8. The +0.5 below
        // then places the player in the middle of that block, e.g. 56.5.
        int x = chunk.x() * 16 + 8;
        int z = chunk.z() * 16 + 8;
        // One block above the highest block, so the player lands on the surface and not inside it.
        int y = world.getHighestBlockYAt(x, z) + 1;
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    /** ¿La cama de este miembro está en terreno ocupado de su nación? */
    public boolean isBedDenied(Player player, Block bed) {
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            return false;
        }
        Occupation occupation = military.getOccupation(ChunkKey.of(bed.getLocation()));
        // Same rule as onBedEnter, usable outside an event.
        return occupation != null && occupation.isOccupied() && occupation.getOwnerNation().equals(nation.getId());
    }
}
