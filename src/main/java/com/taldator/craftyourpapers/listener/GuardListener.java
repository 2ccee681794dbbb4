package com.taldator.craftyourpapers.listener;

import com.taldator.craftyourpapers.military.Guard;
import com.taldator.craftyourpapers.military.GuardService;
import com.taldator.craftyourpapers.military.MilitaryEngine;
import com.taldator.craftyourpapers.military.MilitaryManager;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;

/**
 * Modera el combate de las guardias ({@link Guard}, leales a una nación):
 * sus disparos y golpes no hieren a los jugadores que su nación protege.
 *
 * Invariante: cancela solo con víctima PROTEGIDA por la nación de la guardia.
 */
public final class GuardListener implements Listener {

    private final GuardService guardService;
    private final MilitaryManager military;
    private final MilitaryEngine engine;

    public GuardListener(GuardService guardService, MilitaryManager military, MilitaryEngine engine) {
        this.guardService = Objects.requireNonNull(guardService, "guardService");
        this.military = Objects.requireNonNull(military, "military");
        this.engine = Objects.requireNonNull(engine, "engine");
    }

    /** La guardia no “entra en combate” con jugadores protegidos por su nación. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        // An event with no target, such as a mob dropping its target, is ignored.
        if (!(event.getEntity() instanceof LivingEntity mercenary) || event.getTarget() == null) {
            return;
        }
        if (guardService.guardIdOf(mercenary) != null) {
            // Any entity recognised as a guard has every target event cancelled, whether the
            // target is a player or another entity.
            event.setCancelled(true); // una entidad-guardia nunca fija objetivo por este evento
            return;
        }
        if (!(event.getTarget() instanceof Player victim)) {
            return;
        }
        Guard guard = guardOf(mercenary);
        if (guard == null) {
            return;
        }
        if (engine.isProtected(guard.getNationId(), victim)) {
            event.setCancelled(true);
        }
    }

    /**
     * Anula el daño (directo o por proyectil) de una guardia a un jugador
     * protegido por su nación.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardBolt(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Entity raw = event.getDamager();
        LivingEntity shooter = null;
        // The attacker is either the living damager itself or the living shooter of a projectile.
        // Damage from other sources, such as block-fired projectiles, is left untouched.
        if (raw instanceof LivingEntity living) {
            shooter = living;
        } else if (raw instanceof Projectile projectile
                && projectile.getShooter() instanceof LivingEntity source) {
            shooter = source;
        }
        if (shooter == null) {
            return;
        }
        Guard guard = guardOf(shooter);
        // Damage is cancelled only for victims protected by the guard's nation. Hits on any other
        // player go through.
        if (guard != null && engine.isProtected(guard.getNationId(), victim)) {
            event.setCancelled(true); // fuego amigo nulo
        }
    }

    /** Entidad viva -{@literal >} su Guard, o null. */
    private Guard guardOf(LivingEntity entity) {
        UUID guardId = guardService.guardIdOf(entity);
        // An entity can carry a guard id that has no record in the military manager. It is then
        // treated as a non-guard.
        return guardId == null ? null : military.getGuard(guardId);
    }
}
