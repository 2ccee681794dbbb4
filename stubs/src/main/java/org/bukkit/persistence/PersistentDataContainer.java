// Stand-in for the Paper/Bukkit API: typed values stored on an entity or item under plug-in keys.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {

    private final HashMap<NamespacedKey, Object> values = new HashMap<>();

    /**
     * The value is stored as given here, with int arrays copied, and the type is not used to
     * convert it; the server stores the primitive form that the type produces.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value instanceof int[] array ? array.clone() : value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    public void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer other) || other.values.size() != values.size()) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object mine = e.getValue();
            Object theirs = other.values.get(e.getKey());
            if (mine instanceof int[] a ? !(theirs instanceof int[] b && java.util.Arrays.equals(a, b))
                    : !mine.equals(theirs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() { return values.keySet().hashCode(); }

    /** A copy with its own map. */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
