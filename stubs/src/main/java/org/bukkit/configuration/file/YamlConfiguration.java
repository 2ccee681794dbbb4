// Stand-in for the Paper/Bukkit API: a configuration tree read and written as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Uses SnakeYAML in block style with a two-space indent; unlike Bukkit's class, it neither reads
 * nor writes comments or headers.
 */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> plain = toPlain();
        return plain.isEmpty() ? "" : yaml().dump(plain);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (root == null) return;
        if (!(root instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a map", null);
        for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** Loads a file; a missing or broken file gives an empty configuration, as the server does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            if (file.exists()) System.err.println("[WARNING] Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            // Prints to standard error, where Bukkit logs a severe entry to the server log.
            System.err.println("[WARNING] Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
