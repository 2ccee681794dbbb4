// Stand-in for the BlueMap API: the running BlueMap instance, its worlds, and who hears when it comes and goes.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BlueMapAPI {

    private static final List<Consumer<BlueMapAPI>> ON_ENABLE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BlueMapAPI>> ON_DISABLE = new CopyOnWriteArrayList<>();
    private static BlueMapAPI instance;

    private final List<BlueMapWorld> worlds = new ArrayList<>();

    public static Optional<BlueMapAPI> getInstance() { return Optional.ofNullable(instance); }

    /** Hears of each enable; at once when BlueMap is already up. */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ON_ENABLE.add(listener);
        if (instance != null) listener.accept(instance);
    }

    public static void onDisable(Consumer<BlueMapAPI> listener) { ON_DISABLE.add(listener); }

    /** Called by the BlueMap plug-in as it enables (api) or disables (null). */
    public static void setInstance(BlueMapAPI api) {
        BlueMapAPI before = instance;
        instance = api;
        if (api != null) ON_ENABLE.forEach(l -> l.accept(api)); else if (before != null) ON_DISABLE.forEach(l -> l.accept(before));
    }

    public void addWorld(BlueMapWorld world) { worlds.add(world); }

    public Collection<BlueMapWorld> getWorlds() { return new ArrayList<>(worlds); }

    /** A world by its UUID (or its id). */
    public Optional<BlueMapWorld> getWorld(Object world) {
        for (BlueMapWorld w : worlds) if (w.getUid().equals(world) || w.getId().equals(world)) return Optional.of(w);
        return Optional.empty();
    }
}
