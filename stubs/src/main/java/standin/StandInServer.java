// Stand-in for the Paper server: the start. It makes the server and one flat world, reads
// plugin.yml, creates the plug-in's main class with the data folder run/plugins/CraftYourPapers/,
// enables it, then runs typed console lines until "stop", ticking 20 times a second between them.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Villager;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {

    /** The mob types a real server counts as hostile (Enemy); any other type spawns as a passive animal. */
    private static final Set<String> HOSTILE = Set.of("ZOMBIE", "HUSK", "DROWNED", "ZOMBIE_VILLAGER",
            "SKELETON", "STRAY", "BOGGED", "WITHER_SKELETON", "CREEPER", "SPIDER", "CAVE_SPIDER", "ENDERMAN",
            "ENDERMITE", "SILVERFISH", "WITCH", "SLIME", "MAGMA_CUBE", "PHANTOM", "BLAZE", "GHAST", "GUARDIAN",
            "ELDER_GUARDIAN", "SHULKER", "VINDICATOR", "EVOKER", "VEX", "RAVAGER", "ILLUSIONER", "PIGLIN",
            "PIGLIN_BRUTE", "ZOMBIFIED_PIGLIN", "HOGLIN", "ZOGLIN", "WARDEN", "BREEZE", "CREAKING", "WITHER");

    private final Server server;
    private final World world = new World("world");
    private final File dataFolder;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, WebmapPlugin> webmaps = new LinkedHashMap<>();
    private JavaPlugin plugin;

    public StandInServer(File dataFolder, Consumer<String> output) {
        this.dataFolder = dataFolder;
        this.server = new Server(output);
        server.addWorld(world);
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(new File("run/plugins/CraftYourPapers"), System.out::println);
        host.start();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (java.io.IOException ignored) {
                // standard input closed
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = input.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null && line.trim().equals("stop")) break;
            if (line != null) host.line(line);
            if (System.nanoTime() >= nextTick) {
                host.tick(1);
                nextTick += 50_000_000L;
            }
        }
        host.stop();
        System.exit(0);
    }

    public Server server() { return server; }

    public World world() { return world; }

    public JavaPlugin plugin() { return plugin; }

    public Player player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** Reads plugin.yml, creates the main class, hands it the data folder and enables it. */
    public void start() throws ReflectiveOperationException {
        InputStream yml = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml");
        if (yml == null) throw new IllegalStateException("plugin.yml is not on the class path");
        PluginDescriptionFile description = new PluginDescriptionFile(new InputStreamReader(yml, StandardCharsets.UTF_8));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getLogger(description.getName());
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    for (String t : trace.toString().split("\\R")) server.print(t);
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        dataFolder.mkdirs();
        try {
            if (clock().isFile()) world.setFullTime(Long.parseLong(Files.readString(clock().toPath()).trim()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        plugin.init(server, description, dataFolder, logger);
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Disables the plug-in (its shutdown saves) and stops the scheduler. */
    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getScheduler().awaitAsync();
        server.getScheduler().shutdown();
        try {
            clock().getParentFile().mkdirs();
            Files.writeString(clock().toPath(), Long.toString(world.getFullTime()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The world's full time, kept in the world folder beside plugins/ as a real server keeps it. */
    private File clock() { return new File(dataFolder.getAbsoluteFile().getParentFile().getParentFile(), "world/fulltime"); }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            world.setFullTime(world.getFullTime() + 1);
            server.getScheduler().tick();
        }
    }

    /** Runs one console line (see the README), then waits for the async work it started. */
    public void line(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        server.print("> " + line);
        try {
            run(line);
        } catch (RuntimeException e) {
            server.print("[host] cannot run '" + line + "': " + e);
        }
        // Paper has no such wait: its async tasks run beside the main thread, so a console command
        // there returns before they finish.
        server.getScheduler().awaitAsync();
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            server.getPluginManager().dispatch(server.getConsoleSender(), line.substring(1));
            return;
        }
        int colon = line.indexOf(": /");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            server.getPluginManager().dispatch(online(line.substring(0, colon)), line.substring(colon + 3));
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> {
                Player p = online(a[1]);
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                p.setOnline(false);
                server.setOnline(p, false);
                world.removeEntity(p);
            }
            case "op" -> known(a[1]).setOp(true);
            case "tp" -> online(a[1]).teleport(at(a, 2));
            case "walk" -> {
                Player p = online(a[1]);
                int x = Integer.parseInt(a[2]);
                int z = Integer.parseInt(a[3]);
                p.move(new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5));
            }
            case "give" -> online(a[1]).getInventory().addItem(stack(a, 2));
            case "hold" -> online(a[1]).getInventory().setItemInMainHand(stack(a, 2));
            case "inv" -> {
                ItemStack[] contents = online(a[1]).getInventory().getContents();
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i] != null) server.print("[inv " + a[1] + "] " + i + ": " + contents[i]);
                }
            }
            case "setblock" -> block(a, 1).setType(Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
            case "break" -> {
                Block b = block(a, 2);
                // The block just turns to air with no item drop, where a real server may drop
                // items depending on the tool and game mode.
                if (!fire(new BlockBreakEvent(b, online(a[1])))) b.setType(Material.AIR);
            }
            case "place" -> {
                Block b = block(a, 2);
                Material before = b.getType();
                b.setType(Material.valueOf(a[5].toUpperCase(Locale.ROOT)));
                if (fire(new BlockPlaceEvent(b, online(a[1])))) b.setType(before);
            }
            case "use" -> fire(new PlayerInteractEvent(online(a[1]), Action.RIGHT_CLICK_BLOCK, block(a, 2)));
            case "bucket" -> bucket(online(a[1]), a[2], block(a, 3));
            case "explode" -> explode(block(a, 1));
            case "spawn" -> spawn(a);
            case "entities" -> {
                for (Entity e : world.getEntities()) {
                    Location l = e.getLocation();
                    server.print("[entity] " + e.getUniqueId().toString().substring(0, 8) + " " + e.getTypeName()
                            + (e.getCustomName() != null ? " \"" + e.getCustomName() + "\"" : "")
                            + String.format(" %.1f %.1f %.1f", l.getX(), l.getY(), l.getZ())
                            + (e.getScoreboardTags().isEmpty() ? "" : " " + e.getScoreboardTags()));
                }
            }
            case "interact" -> interact(online(a[1]), entity(a[2]));
            case "breed" -> breed(entity(a[1]));
            case "hit" -> hit(target(a[1]), target(a[2]));
            case "sleep" -> {
                Player p = online(a[1]);
                Block bed = block(a, 2);
                if (!fire(new PlayerBedEnterEvent(p, bed))) {
                    // Nothing advances the time here; on a real server the night is skipped once
                    // enough players sleep.
                    p.setBedSpawnLocation(bed.getLocation().add(0.5, 1, 0.5));
                    server.print("[world] " + p.getName() + " sleeps; spawn point set");
                }
            }
            case "die" -> {
                Player p = online(a[1]);
                p.setHealth(0);
                // Only the event fires: the inventory stays and nothing drops, where a real death
                // without keepInventory spills the items.
                fire(new PlayerDeathEvent(p));
            }
            case "respawn" -> respawn(online(a[1]));
            case "chat" -> {
                Player p = online(a[1]);
                // The event fires on the console thread and the host formats and sends the line
                // itself; Paper fires AsyncPlayerChatEvent off the main thread for player chat.
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(p, line.split("\\s+", 3)[2]);
                if (!fire(chat)) {
                    String text = String.format(chat.getFormat(), p.getDisplayName(), chat.getMessage());
                    for (Player to : server.getOnlinePlayers()) to.sendMessage(text);
                }
            }
            case "tick" -> tick(Integer.parseInt(a[1]));
            case "load" -> load(a[1]);
            case "markers" -> webmaps.values().forEach(w -> w.describe().forEach(server::print));
            default -> server.print("[host] unknown line: " + line);
        }
    }

    /** Fires an event; true when a listener cancelled it (then the host prints so). */
    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        boolean cancelled = event instanceof Cancellable c && c.isCancelled();
        if (cancelled) server.print("[world] " + event.getClass().getSimpleName() + " cancelled");
        return cancelled;
    }

    public Player join(String name, boolean op) {
        Player p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(name));
        if (op) p.setOp(true);
        if (p.isOnline()) return p;
        // Health resets to 20 on every join, and players live only in memory for this run, whereas
        // a real server loads saved health and position from player data.
        p.setHealth(20);
        if (p.getLocation() == null) p.teleport(world.getSpawnLocation());
        p.setOnline(true);
        server.setOnline(p, true);
        world.addEntity(p);
        fire(new PlayerJoinEvent(p));
        return p;
    }

    private Player known(String name) {
        Player p = player(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " has joined");
        return p;
    }

    private Player online(String name) {
        Player p = known(name);
        if (!p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private Location at(String[] a, int from) {
        return new Location(world, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private Block block(String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static ItemStack stack(String[] a, int from) {
        return new ItemStack(Material.valueOf(a[from].toUpperCase(Locale.ROOT)), a.length > from + 1 ? Integer.parseInt(a[from + 1]) : 1);
    }

    private Entity entity(String prefix) {
        for (Entity e : world.getEntities()) if (e.getUniqueId().toString().startsWith(prefix)) return e;
        throw new IllegalArgumentException("no entity " + prefix);
    }

    private Entity target(String ref) {
        Player p = player(ref);
        return p != null ? p : entity(ref);
    }

    private void bucket(Player p, String how, Block b) {
        if (how.equals("empty")) {
            if (fire(new PlayerBucketEmptyEvent(p, b))) return;
            // The held item stays as it is; in survival a real server turns a full bucket empty
            // here, and an empty one full on fill.
            b.setType(p.getInventory().getItemInMainHand().getType() == Material.LAVA_BUCKET ? Material.LAVA : Material.WATER);
        } else if (!fire(new PlayerBucketFillEvent(p, b))) {
            // Any block is cleared, liquid or not; a real bucket fills only from a liquid source
            // or another bucketable block.
            b.setType(Material.AIR);
        }
    }

    /** Blocks within two of the centre break unless a listener spares them. */
    private void explode(Block center) {
        // A fixed 5×5×5 cube in which every non-air block is listed; a real explosion's block list
        // depends on its power, its rays and each block's blast resistance.
        List<Block> blocks = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block b = center.getRelative(dx, dy, dz);
                    if (!b.getType().isAir()) blocks.add(b);
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(null, center.getLocation(), blocks);
        if (fire(event)) return;
        event.blockList().forEach(b -> b.setType(Material.AIR));
        server.print("[world] explosion broke " + event.blockList().size() + " blocks");
    }

    private void spawn(String[] a) {
        String type = a[1].toUpperCase(Locale.ROOT);
        LivingEntity e = switch (type) {
            case "VILLAGER" -> {
                Villager v = new Villager();
                // Every spawned villager gets this one trade; a real villager's trades come from
                // its profession and level.
                MerchantRecipe bread = new MerchantRecipe(new ItemStack(Material.BREAD, 6), 12);
                bread.addIngredient(new ItemStack(Material.EMERALD, 10));
                v.setRecipes(List.of(bread));
                yield v;
            }
            case "PILLAGER" -> new Pillager();
            case "ARMOR_STAND" -> new ArmorStand();
            default -> HOSTILE.contains(type) ? new Monster(type) : new Animals(type);
        };
        e.teleport(at(a, 2));
        CreatureSpawnEvent.SpawnReason reason = a.length > 5
                ? CreatureSpawnEvent.SpawnReason.valueOf(a[5].toUpperCase(Locale.ROOT)) : CreatureSpawnEvent.SpawnReason.NATURAL;
        if (fire(new CreatureSpawnEvent(e, reason))) return;
        world.addEntity(e);
        server.print("[world] spawned " + type + " " + e.getUniqueId().toString().substring(0, 8));
    }

    private void interact(Player p, Entity e) {
        if (fire(new PlayerInteractEntityEvent(p, e))) return;
        if (e instanceof Villager v) {
            for (MerchantRecipe r : v.getRecipes()) {
                server.print("[" + p.getName() + " trade] " + r.getIngredients() + " -> " + r.getResult());
            }
        }
    }

    private void breed(Entity parent) {
        // One parent is enough and no feeding or love mode is checked; a real breed needs two
        // parents of one kind in love mode.
        if (!(parent instanceof Mob mother)) throw new IllegalArgumentException("only mobs breed");
        Mob child;
        try {
            child = mother instanceof Animals animal ? new Animals(animal.getTypeName())
                    : mother.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (child instanceof Villager v) v.setBaby();
        child.teleport(mother.getLocation());
        if (fire(new EntityBreedEvent(child))) return;
        world.addEntity(child);
        server.print("[world] born " + child.getTypeName() + " " + child.getUniqueId().toString().substring(0, 8));
    }

    /** A pillager shoots a bolt; anything else strikes directly. */
    private void hit(Entity attacker, Entity victim) {
        Entity damager = attacker;
        if (attacker instanceof Pillager shooter) {
            Projectile bolt = new Projectile();
            bolt.setShooter(shooter);
            bolt.teleport(shooter.getLocation());
            damager = bolt;
        }
        // A player always deals 1.0 here, whatever it holds; a real server works melee damage out
        // from the weapon, enchantments and effects.
        double damage = attacker instanceof Player ? 1.0
                : attacker instanceof LivingEntity l ? l.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue() : 1.0;
        if (fire(new EntityDamageByEntityEvent(damager, victim, damage))) return;
        if (victim instanceof LivingEntity living) {
            living.setHealth(living.getHealth() - damage);
            server.print("[world] " + attacker.getName() + " hit " + victim.getName() + ", health " + living.getHealth());
            if (living.getHealth() <= 0) {
                // Other living entities are removed with no EntityDeathEvent and no drops, both of
                // which a real server fires and makes on death.
                if (living instanceof Player p) fire(new PlayerDeathEvent(p)); else living.remove();
            }
        }
    }

    private void respawn(Player p) {
        Location bed = p.getBedSpawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(p, bed != null ? bed : world.getSpawnLocation(), bed != null);
        fire(event);
        p.setHealth(20);
        p.move(event.getRespawnLocation());
        Location l = p.getLocation();
        server.print(String.format("[world] %s respawned at %.1f %.1f %.1f", p.getName(), l.getX(), l.getY(), l.getZ()));
    }

    private void load(String name) {
        WebmapPlugin map = WebmapPlugin.create(server, name);
        webmaps.put(name, map);
        server.getPluginManager().addPlugin(map);
        map.setEnabled(true);
        server.getPluginManager().enablePlugin(map);
    }

    /** For tests: the sender a player's command line runs as. */
    public CommandSender sender(String name) {
        return name.equals("console") ? server.getConsoleSender() : online(name);
    }
}
