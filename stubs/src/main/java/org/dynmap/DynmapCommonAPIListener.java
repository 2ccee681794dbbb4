// Stand-in for the dynmap API: told when the dynmap API comes up or goes down.
package org.dynmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DynmapCommonAPIListener {

    private static final List<DynmapCommonAPIListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static DynmapCommonAPI live;

    public abstract void apiEnabled(DynmapCommonAPI api);

    public void apiDisabled(DynmapCommonAPI api) {
    }

    /** Registers a listener; it hears at once of an API already up. */
    public static void register(DynmapCommonAPIListener listener) {
        LISTENERS.add(listener);
        if (live != null) listener.apiEnabled(live);
    }

    /** Called by the dynmap plug-in as it enables (api) or disables (null). */
    public static void apiChanged(DynmapCommonAPI api) {
        DynmapCommonAPI before = live;
        live = api;
        for (DynmapCommonAPIListener listener : LISTENERS) {
            if (api != null) listener.apiEnabled(api); else if (before != null) listener.apiDisabled(before);
        }
    }
}
