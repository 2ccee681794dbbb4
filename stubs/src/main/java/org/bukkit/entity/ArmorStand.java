// Stand-in for the Paper/Bukkit API: an armour stand, used as an invisible seat.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {

    private boolean visible = true;

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }

    public void setMarker(boolean marker) { }

    public void setBasePlate(boolean basePlate) { }

    public void setArms(boolean arms) { }
}
