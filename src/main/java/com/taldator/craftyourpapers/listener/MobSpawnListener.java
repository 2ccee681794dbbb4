package com.taldator.craftyourpapers.listener;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.config.PluginConfig;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.entity.Enemy;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Bloqueo de mobs hostiles en territorio reclamado.
 *
 * El filtro es BARATO y FAIL-OPEN: solo actúa sobre Enemy, sobre las causas
 * configuradas y SOLO en chunks reclamados (flag denyHostile de la nación o,
 * si no está definido, el valor por defecto de la config). Cualquier otro
 * caso deja el evento intacto.
 *
 * Rendimiento: cachea la lista de causas por instancia de config
 * (hot-reload la reemplaza).
 */
public final class MobSpawnListener implements Listener {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager manager;

    /** Cache de la lista efectiva de causas, indexada por la config vigente. */
    private volatile PluginConfig cachedConfig;
    /**
     * Replaced on the first hostile spawn, because cachedConfig starts null and differs from any
     * loaded config.
     */
    private volatile Set<String> cachedReasons = Set.of("NATURAL");

    public MobSpawnListener(CraftYourPapersPlugin plugin, TerritoryManager manager) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Solo hostiles (Enemy): salir lo antes posible para el resto.
        if (!(event.getEntity() instanceof Enemy)) {
            return;
        }

        PluginConfig config = plugin.getPluginConfig();
        // This compares references, not contents. The cause list is rebuilt only when a reload
        // installs a new config instance.
        if (config != cachedConfig) {
            cachedConfig = config;
            cachedReasons = config.getHostileSpawnReasons();
        }
        Set<String> reasons = cachedReasons;
        // Only the event's cause is upper-cased. The configured set is matched exactly as the
        // config returns it.
        String reason = event.getSpawnReason().name().toUpperCase(Locale.ROOT);
        // The entry "*" matches every spawn cause.
        if (!reasons.contains(reason) && !reasons.contains("*")) {
            return; // causa no configurada: intacto
        }

        // El chunk se calcula SOLO para spawns que han pasado el filtro de causa.
        Claim claim = manager.getClaim(ChunkKey.of(event.getLocation()));
        if (claim == null) {
            return; // chunk libre: intacto
        }

        Nation nation = manager.getNation(claim.nationId());
        // A missing nation or an unset flag falls back to the global config default.
        Boolean flag = nation == null ? null : nation.getFlags().getDenyHostile();
        boolean deny = flag != null ? flag : plugin.getPluginConfig().isBlockHostileSpawn();

        if (deny) {
            event.setCancelled(true);
        }
    }
}
