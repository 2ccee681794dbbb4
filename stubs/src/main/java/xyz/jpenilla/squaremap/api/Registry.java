// Stand-in for the squaremap API: entries registered under keys.
package xyz.jpenilla.squaremap.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class Registry<T> {

    private final Map<Key, T> entries = new LinkedHashMap<>();

    /** @throws IllegalArgumentException when the key is taken */
    public void register(Key key, T value) {
        if (entries.containsKey(key)) throw new IllegalArgumentException("Already registered: " + key.getKey());
        entries.put(key, value);
    }

    public void unregister(Key key) { entries.remove(key); }

    /** @throws IllegalArgumentException when nothing is registered under the key */
    public T get(Key key) {
        T value = entries.get(key);
        if (value == null) throw new IllegalArgumentException("Nothing registered: " + key.getKey());
        return value;
    }

    public Map<Key, T> entries() { return entries; }
}
