// Stand-in for the Paper/Bukkit API: what plugin.yml declares: name, version, main class, commands and permissions.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {

    private final YamlConfiguration yaml;

    public PluginDescriptionFile(Reader reader) {
        this.yaml = YamlConfiguration.loadConfiguration(reader);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.yaml = new YamlConfiguration();
        yaml.set("name", name);
        yaml.set("version", version);
        yaml.set("main", main);
    }

    public String getName() { return yaml.getString("name"); }

    public String getVersion() { return yaml.getString("version"); }

    public String getMain() { return yaml.getString("main"); }

    /** Command name to its plugin.yml section. */
    public Map<String, ConfigurationSection> getCommands() { return sections("commands"); }

    /** Permission name to its plugin.yml section. */
    public Map<String, ConfigurationSection> getPermissions() { return sections("permissions"); }

    private Map<String, ConfigurationSection> sections(String path) {
        Map<String, ConfigurationSection> out = new LinkedHashMap<>();
        ConfigurationSection root = yaml.getConfigurationSection(path);
        if (root != null) {
            for (String key : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(key);
                out.put(key, s != null ? s : root.createSection(key));
            }
        }
        return out;
    }
}
