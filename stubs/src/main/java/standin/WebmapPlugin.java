// Stand-in for the dynmap, squaremap and BlueMap plug-ins: enabling one brings its API up over the
// server's worlds, with its markers held in memory; describe() lists them for the console.
package standin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.MarkerAPI;
import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;

public class WebmapPlugin implements Plugin {

    private final Server server;
    private final PluginDescriptionFile description;
    private boolean enabled;
    private Squaremap squaremap;
    private BlueMapAPI bluemap;

    WebmapPlugin(Server server, String name) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, "stand-in", name);
    }

    /** The plug-in for a name: dynmap, squaremap or BlueMap. */
    static WebmapPlugin create(Server server, String name) {
        return switch (name) {
            case "dynmap" -> new Dynmap(server);
            case "squaremap", "BlueMap" -> new WebmapPlugin(server, name);
            default -> throw new IllegalArgumentException("No such webmap: " + name);
        };
    }

    /** Brings the API up (true) or down (false); the host fires the plug-in events around it. */
    void setEnabled(boolean on) {
        enabled = on;
        switch (getName()) {
            case "squaremap" -> {
                squaremap = on ? new Squaremap() : null;
                if (on) for (World w : server.getWorlds()) squaremap.addWorld(BukkitAdapter.worldIdentifier(w));
                SquaremapProvider.set(squaremap);
            }
            case "BlueMap" -> {
                bluemap = on ? new BlueMapAPI() : null;
                if (on) for (World w : server.getWorlds()) bluemap.addWorld(new BlueMapWorld(w.getUID(), w.getName()));
                BlueMapAPI.setInstance(bluemap);
            }
            default -> { }
        }
    }

    /** What the plug-in currently holds, one line a marker. */
    List<String> describe() {
        List<String> out = new ArrayList<>();
        if (squaremap != null) {
            for (MapWorld world : squaremap.mapWorlds()) {
                world.layerRegistry().entries().forEach((key, layer) -> {
                    if (layer instanceof SimpleLayerProvider simple) {
                        simple.registeredMarkers().forEach((id, marker) ->
                                out.add("squaremap " + world.identifier().value() + " layer " + key.getKey() + " " + id.getKey() + " " + marker));
                    }
                });
            }
        }
        if (bluemap != null) {
            for (BlueMapWorld world : bluemap.getWorlds()) {
                for (BlueMapMap map : world.getMaps()) {
                    map.getMarkerSets().forEach((setId, set) -> set.getMarkers().forEach((id, marker) ->
                            out.add("BlueMap " + map.getId() + " set " + setId + " " + id + " " + marker)));
                }
            }
        }
        return out;
    }

    @Override public String getName() { return description.getName(); }

    @Override public Server getServer() { return server; }

    /**
     * Gives null, where a JavaPlugin returns its loaded config.yml, or an empty configuration when
     * there is none.
     */
    @Override public FileConfiguration getConfig() { return null; }

    /**
     * Null here; a JavaPlugin's data folder is a File under plugins/ named after the plug-in.
     */
    @Override public File getDataFolder() { return null; }

    @Override public Logger getLogger() { return Logger.getLogger(getName()); }

    /**
     * Null for any path here; a JavaPlugin looks the path up inside its jar and gives null only
     * when it is absent.
     */
    @Override public InputStream getResource(String path) { return null; }

    @Override public PluginDescriptionFile getDescription() { return description; }

    @Override public boolean isEnabled() { return enabled; }

    /** The dynmap plug-in, which is itself the dynmap API. */
    static final class Dynmap extends WebmapPlugin implements DynmapCommonAPI {

        private MarkerAPI markers;

        Dynmap(Server server) {
            super(server, "dynmap");
        }

        @Override
        void setEnabled(boolean on) {
            super.setEnabled(on);
            markers = on ? new MarkerAPI() : null;
            DynmapCommonAPIListener.apiChanged(on ? this : null);
        }

        @Override public boolean markerAPIInitialized() { return markers != null; }

        @Override public MarkerAPI getMarkerAPI() { return markers; }

        @Override
        List<String> describe() {
            List<String> out = new ArrayList<>();
            if (markers != null) {
                markers.getMarkerSets().forEach(set -> set.getMarkers().values().forEach(marker ->
                        out.add("dynmap set " + set.getMarkerSetID() + " " + marker)));
            }
            return out;
        }
    }
}
