// Stand-in for the Paper/Bukkit API: a section of a configuration tree, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
    }

    /** The section that supplies values missing here (the bundled defaults of a configuration). */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }

    public Object get(String path) {
        Object value = get(path, null);
        if (value == null && defaults != null) return defaults.get(path);
        return value;
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = createSection(head);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection section = new ConfigurationSection();
            for (Map.Entry<?, ?> e : m.entrySet()) section.set(String.valueOf(e.getKey()), e.getValue());
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection head = getConfigurationSection(path.substring(0, dot));
            if (head == null) head = createSection(path.substring(0, dot));
            return head.createSection(path.substring(dot + 1));
        }
        ConfigurationSection section = new ConfigurationSection();
        map.put(path, section);
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults is returned as is, so setting values on it changes
        // the defaults; Bukkit instead creates an empty section at that path.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        // An empty path or a section value gives the default here, whereas Bukkit's get of an
        // empty path returns the section itself and its getString gives the text of any non-null
        // value.
        Object value = path.isEmpty() ? null : get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) { return getLong(path, 0L); }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, 0.0D); }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        // Any non-null, non-map element is kept as text, whereas Bukkit keeps only strings,
        // numbers, booleans and characters.
        if (list != null) for (Object o : list) if (o != null && !(o instanceof Map)) out.add(String.valueOf(o));
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** This section as plain nested maps, the form written to YAML. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? s.toPlain() : e.getValue());
        }
        return out;
    }
}
