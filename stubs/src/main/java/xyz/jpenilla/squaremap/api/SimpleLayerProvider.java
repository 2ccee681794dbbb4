// Stand-in for the squaremap API: a layer whose markers are kept under keys.
package xyz.jpenilla.squaremap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import xyz.jpenilla.squaremap.api.marker.Marker;

public class SimpleLayerProvider implements LayerProvider {

    private final String label;
    private final int priority;
    private final Map<Key, Marker> markers = new LinkedHashMap<>();

    private SimpleLayerProvider(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }

    public static Builder builder(String label) { return new Builder(label); }

    @Override
    public String getLabel() { return label; }

    public int layerPriority() { return priority; }

    @Override
    public Collection<Marker> getMarkers() { return new ArrayList<>(markers.values()); }

    public void addMarker(Key key, Marker marker) { markers.put(key, marker); }

    public Marker removeMarker(Key key) { return markers.remove(key); }

    public void clearMarkers() { markers.clear(); }

    public Map<Key, Marker> registeredMarkers() { return markers; }

    /** Builds a layer. */
    public static final class Builder {
        private final String label;
        private int priority;

        private Builder(String label) {
            this.label = label;
        }

        /**
         * This stub ignores showControls, defaultHidden and zIndex, which squaremap stores and the
         * built layer reports; only layerPriority reaches the layer.
         */
        public Builder showControls(boolean show) { return this; }

        public Builder defaultHidden(boolean hidden) { return this; }

        public Builder layerPriority(int layerPriority) {
            this.priority = layerPriority;
            return this;
        }

        public Builder zIndex(int zIndex) { return this; }

        public SimpleLayerProvider build() { return new SimpleLayerProvider(label, priority); }
    }
}
