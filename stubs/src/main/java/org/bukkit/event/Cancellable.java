// Stand-in for the Paper/Bukkit API: an event that listeners can cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
