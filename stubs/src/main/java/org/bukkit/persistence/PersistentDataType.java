// Stand-in for the Paper/Bukkit API: the type of a persistent data value.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<int[], int[]> INTEGER_ARRAY = () -> int[].class;

    Class<C> getComplexType();
}
