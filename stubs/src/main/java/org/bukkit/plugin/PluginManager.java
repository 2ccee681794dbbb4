// Stand-in for the Paper/Bukkit API: holds the plug-ins, their commands and permissions, and dispatches events to
// @EventHandler methods by priority, honouring ignoreCancelled.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler spec, Plugin plugin) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Adds a plug-in with the commands and permissions its description declares. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> s = e.getValue();
            PluginCommand command = new PluginCommand(e.getKey(), (String) s.get("usage"), (String) s.get("permission"),
                    PluginDescriptionFile.list(s.get("aliases")), plugin);
            commands.put(e.getKey().toLowerCase(Locale.ROOT), command);
            for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getPermissions().entrySet()) {
            permissionDefaults.put(e.getKey(), String.valueOf(e.getValue().getOrDefault("default", "op")));
        }
    }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** What a player who is not an op has: permissions whose plugin.yml default is true. */
    public boolean isDefaultPermission(String permission) {
        String def = permissionDefaults.get(permission);
        return "true".equalsIgnoreCase(def) || "not op".equalsIgnoreCase(def);
    }

    /** Runs "name arg arg ..." for the sender, as typing a slash command does. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java) java.setEnabled(true);
        // The event fires here even when the plug-in was already enabled; the server fires it only
        // when it actually enables the plug-in.
        callEvent(new PluginEnableEvent(plugin));
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin java) java.setEnabled(false);
        // Only event handlers are dropped here, and scheduled tasks keep running; the server also
        // cancels the plug-in's tasks when it disables it.
        handlers.removeIf(h -> h.plugin == plugin);
        callEvent(new PluginDisableEvent(plugin));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, and a plug-in that is not yet enabled is accepted;
        // Bukkit also scans declared private methods and throws for a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            // A wrongly shaped handler is skipped silently here, where Bukkit logs an invalid
            // signature.
            if (spec == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            handlers.add(new Handler(listener, method, spec, plugin));
        }
        handlers.sort(Comparator.comparing(h -> h.spec.priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
