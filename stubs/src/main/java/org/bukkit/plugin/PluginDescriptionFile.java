// Stand-in for the Paper/Bukkit API: what plugin.yml declares: name, version, main class, commands
// and permissions (names taken whole, dots included).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Reader reader) {
        this.yaml = new Yaml().load(reader);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.yaml = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() { return String.valueOf(yaml.get("name")); }

    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    /** Command name to its plugin.yml entries (description, usage, permission, aliases). */
    public Map<String, Map<String, Object>> getCommands() { return entries("commands"); }

    /** Permission name to its plugin.yml entries (description, default). */
    public Map<String, Map<String, Object>> getPermissions() { return entries("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> entries(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> all) {
            all.forEach((name, value) -> out.put(String.valueOf(name),
                    value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
        return out;
    }

    /** A list entry of a command, such as its aliases. */
    static List<String> list(Object value) {
        return value instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }
}
