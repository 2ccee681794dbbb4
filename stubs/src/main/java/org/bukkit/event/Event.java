// Stand-in for the Paper/Bukkit API: the base of every event, dispatched by the plug-in manager.
package org.bukkit.event;

public abstract class Event {
}
