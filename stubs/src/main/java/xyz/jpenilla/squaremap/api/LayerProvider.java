// Stand-in for the squaremap API: a layer of markers.
package xyz.jpenilla.squaremap.api;

import java.util.Collection;

import xyz.jpenilla.squaremap.api.marker.Marker;

public interface LayerProvider {
    String getLabel();

    Collection<Marker> getMarkers();
}
