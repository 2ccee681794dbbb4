// Stand-in for the Paper/Bukkit API: the vehicle exit event.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class VehicleExitEvent extends CancellableEvent {

    private final Entity vehicle;
    private final LivingEntity exited;

    public VehicleExitEvent(Entity vehicle, LivingEntity exited) {
        this.vehicle = vehicle;
        this.exited = exited;
    }

    public Entity getVehicle() { return vehicle; }

    public LivingEntity getExited() { return exited; }
}
