// Stand-in for the dynmap API: what the dynmap plug-in offers other plug-ins.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

public interface DynmapCommonAPI {
    boolean markerAPIInitialized();

    MarkerAPI getMarkerAPI();
}
