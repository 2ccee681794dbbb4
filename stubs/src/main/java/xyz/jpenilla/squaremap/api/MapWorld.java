// Stand-in for the squaremap API: one rendered world and its layers.
package xyz.jpenilla.squaremap.api;

public class MapWorld {

    private final WorldIdentifier identifier;
    private final Registry<LayerProvider> layers = new Registry<>();

    MapWorld(WorldIdentifier identifier) {
        this.identifier = identifier;
    }

    public WorldIdentifier identifier() { return identifier; }

    public Registry<LayerProvider> layerRegistry() { return layers; }
}
