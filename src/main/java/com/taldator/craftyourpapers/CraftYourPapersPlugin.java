/*
 * Starts and stops a Paper plugin made of optional modules, each with a manager, usually a YAML
 * store, plus its commands and listeners, and exposes them to the rest of the plugin through
 * getters. onEnable reads the configuration and then enables the modules in a fixed order. Nearly
 * every module returns early while territoryManager is null, and later modules receive references
 * to managers built earlier. Persistent state is restored from each store at startup and written
 * back by the save methods. Those are called from scheduled ticks, from the periodic autosave and
 * from onDisable. Scheduled ticks also resolve politics, collect tributes and taxes, decay
 * inflation, raise devotion, pay dividends, look after inhabitants and run payroll and guard
 * loyalty.
 */
package com.taldator.craftyourpapers;

import com.taldator.craftyourpapers.command.CypCommand;
import com.taldator.craftyourpapers.command.flag.FlagCommands;
import com.taldator.craftyourpapers.command.rank.RankCommands;
import com.taldator.craftyourpapers.command.territory.TerritoryCommands;
import com.taldator.craftyourpapers.config.GameMode;
import com.taldator.craftyourpapers.config.PluginConfig;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.listener.ProtectionListener;
import com.taldator.craftyourpapers.listener.TerritoryTitleListener;
import com.taldator.craftyourpapers.storage.TerritoryStore;
import com.taldator.craftyourpapers.storage.YamlTerritoryStore;
import com.taldator.craftyourpapers.territory.InviteService;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.territory.TerritorySettings;
import com.taldator.craftyourpapers.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * CraftYourPapers — sistema nacional configurable para Minecraft Paper.
 *
 * <p>Expone el estado y orquesta los módulos: cada uno se activa por
 * configuración y aporta un gestor, sus comandos y sus listeners.</p>
 */
public final class CraftYourPapersPlugin extends JavaPlugin {

    /**
     * Both are replaced wholesale by reloadPlugin, so a reference taken before a reload keeps the
     * old values; code that needs current settings, such as the visibility lambda installed in
     * enableRecognition, reads the field at each call.
     */
    private PluginConfig pluginConfig;
    private Messages messages;

    // Módulo territorio.
    private TerritoryManager territoryManager;
    /**
     * Stays null when the territory module is off; each save method reads its manager and store
     * into locals and returns early when either is null, so calling them for a disabled module is
     * harmless.
     */
    private TerritoryStore territoryStore;
    private InviteService inviteService;
    private TerritoryCommands territoryCommands;
    private RankCommands rankCommands;
    private FlagCommands flagCommands;

    // Módulo política.
    private com.taldator.craftyourpapers.politics.PoliticsEngine politicsEngine;
    private com.taldator.craftyourpapers.storage.YamlPoliticsStore politicsStore;
    private com.taldator.craftyourpapers.command.politics.PoliticsCommands politicsCommands;

    // Módulo economía.
    private com.taldator.craftyourpapers.economy.EconomyManager economyManager;
    private com.taldator.craftyourpapers.storage.YamlEconomyStore economyStore;
    private com.taldator.craftyourpapers.command.economy.EconomyCommands economyCommands;
    /**
     * Start of the current inflation decay period in epoch milliseconds, volatile because
     * maybeDecayInflation runs on an asynchronous scheduler thread. It is set when the plugin
     * object is created, so the first decay happens at least one full decay interval after
     * construction rather than on the first timer run.
     */
    private volatile long lastInflationDecay = System.currentTimeMillis();

    // Módulo diplomacia.
    private com.taldator.craftyourpapers.diplomacy.DiplomacyManager diplomacyManager;
    private com.taldator.craftyourpapers.storage.YamlDiplomacyStore diplomacyStore;
    private com.taldator.craftyourpapers.command.diplo.DiplomacyCommands diplomacyCommands;

    // Listeners de territorio.
    private ProtectionListener protectionListener;
    private TerritoryTitleListener titleListener;

    // Organizaciones no-estatales.
    private com.taldator.craftyourpapers.orgs.OrgManager orgManager;
    private com.taldator.craftyourpapers.storage.YamlOrgStore orgStore;
    private com.taldator.craftyourpapers.command.org.OrgCommands orgCommands;

    // Asientos (/sit).
    private com.taldator.craftyourpapers.sit.SitService sitService;

    // Libros.
    private com.taldator.craftyourpapers.books.BookManager bookManager;
    private com.taldator.craftyourpapers.storage.YamlBookStore bookStore;
    private com.taldator.craftyourpapers.command.book.BookCommands bookCommands;

    // Identidad: equipos y títulos de jugador.
    private com.taldator.craftyourpapers.identity.IdentityService identity;
    private com.taldator.craftyourpapers.storage.YamlPlayerStore playerStore;
    private com.taldator.craftyourpapers.command.title.TitleCommands titleCommands;

    // Recaudación de impuestos.
    private volatile long lastTaxCycle = System.currentTimeMillis();

    // Reconocimiento mutuo y exploración.
    private com.taldator.craftyourpapers.recognition.RecognitionManager recognition;
    private com.taldator.craftyourpapers.storage.YamlRecognitionStore recognitionStore;
    private com.taldator.craftyourpapers.command.survey.SurveyCommands surveyCommands;

    // Ejército: guardias, divisiones, patrullas y ocupación.
    private com.taldator.craftyourpapers.military.MilitaryManager militaryManager;
    private com.taldator.craftyourpapers.storage.YamlMilitaryStore militaryStore;
    private com.taldator.craftyourpapers.military.GuardService guardService;
    private com.taldator.craftyourpapers.military.MilitaryEngine militaryEngine;
    private com.taldator.craftyourpapers.command.guard.GuardCommands guardCommands;
    private com.taldator.craftyourpapers.command.guard.DivisionCommands divisionCommands;
    private com.taldator.craftyourpapers.command.guard.PatrolCommands patrolCommands;

    // Tratados.
    private com.taldator.craftyourpapers.treaty.TreatyManager treatyManager;
    private com.taldator.craftyourpapers.storage.YamlTreatyStore treatyStore;
    private com.taldator.craftyourpapers.command.treaty.TreatyCommands treatyCommands;

    // Comandos de administración.
    private com.taldator.craftyourpapers.command.admin.AdminCommands adminCommands;

    // Religión e ideología.
    private com.taldator.craftyourpapers.faith.FaithManager faithManager;
    private com.taldator.craftyourpapers.storage.YamlFaithStore faithStore;
    private com.taldator.craftyourpapers.command.faith.FaithCommands faithCommands;
    private com.taldator.craftyourpapers.command.ideology.IdeologyCommands ideologyCommands;
    /**
     * Start of the current hourly devotion period used by faithTradeTick; like the other
     * timestamps it starts at construction time, so devotion is first granted about an hour after
     * the plugin object is created.
     */
    private volatile long lastFaithTradeCycle = System.currentTimeMillis();
    /**
     * Start of the current trade dividend period, kept apart from the devotion timestamp so the
     * two cycles can run at different rhythms inside the same faithTradeTick timer.
     */
    private volatile long lastDividendCycle = System.currentTimeMillis();

    // Sistema de habitantes asignados a camas.
    private com.taldator.craftyourpapers.inhabitants.InhabitantManager inhabitantManager;
    private com.taldator.craftyourpapers.storage.YamlInhabitantStore inhabitantStore;
    private com.taldator.craftyourpapers.command.inhabitant.InhabitantCommands inhabitantCommands;

    // Pagadores: salarios automáticos de rangos y nóminas de guardia.
    private com.taldator.craftyourpapers.labor.PayrollManager payrollManager;
    private com.taldator.craftyourpapers.storage.YamlPayrollStore payrollStore;
    private com.taldator.craftyourpapers.command.payroll.PayrollCommands payrollCommands;
    /**
     * Last game day on which decayUncovered ran; -1 is a sentinel that no real day matches,
     * because payrollTick skips negative days, so the first payroll pass after startup always
     * applies the daily loyalty decay.
     */
    private volatile long lastLoyaltyDay = -1L;

    // Webmaps.
    private com.taldator.craftyourpapers.map.web.WebmapManager webmaps;

    /** Punto de entrada del servidor. */
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, so the values read by
        // PluginConfig below come from the administrator's file when it exists.
        saveDefaultConfig();
        // Must run before saveLangFiles: saveResource would otherwise write the bundled
        // lang/en.yml first, the non-empty check in migrateLegacyMessages would then see an
        // existing English file and the legacy messages would never be carried over.
        migrateLegacyMessages();
        saveLangFiles();
        // If PluginConfig or Messages throws IllegalStateException the plugin disables itself and
        // returns before any module is built, so every manager field stays null and the null
        // checks in onDisable skip all saving.
        try {
            pluginConfig = new PluginConfig(this);
            messages = new Messages(this, pluginConfig.getLang());
        } catch (IllegalStateException e) {
            getLogger().log(Level.SEVERE, "Invalid configuration, disabling plugin", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Territory goes first because almost every later enable method returns early when
        // territoryManager is null; the order of the rest also matters, since diplomacy must exist
        // before military and treaties are enabled, and economy and military before faith installs
        // its ideology hooks.
        enableTerritory();
        enablePolitics();
        enableEconomy();
        enableDiplomacy();
        // Enabled after diplomacy so militaryEngine can be handed the diplomacy manager; treaties
        // follow military so TreatyCommands receives the economy and military managers when those
        // modules are on.
        enableMilitary();
        enableTreaties();
        // Runs after economy and military because it installs the ideology-based inflation
        // multiplier on the economy manager and the ideology provider on the military manager;
        // those hooks are skipped if the managers do not exist yet.
        enableFaith();
        enableInhabitants();
        // Payroll refuses to start without the economy manager; organizations are enabled later,
        // but runPayrollRule reads orgManager at call time, so organization payrolls still resolve
        // their payer once enableOrgs has run.
        enablePayroll();
        enableWebmaps();
        enableOrgs();
        enableBooks();
        enableIdentity();
        enableRecognition();
        enableSit();
        // Built last, after all module fields are assigned or left null, so the admin commands see
        // the final set of enabled modules through the plugin's getters.
        adminCommands = new com.taldator.craftyourpapers.command.admin.AdminCommands(this);

        // One CypCommand instance serves as both executor and tab completer; requireNonNull throws
        // a NullPointerException with the given text when plugin.yml does not declare the command,
        // which aborts the rest of onEnable.
        CypCommand cyp = new CypCommand(this);
        Objects.requireNonNull(getCommand("cyp"), "'cyp' must be declared in plugin.yml")
                .setExecutor(cyp);
        Objects.requireNonNull(getCommand("cyp")).setTabCompleter(cyp);

        GameMode mode = pluginConfig.getGameMode();
        getLogger().info(() -> "CraftYourPapers v" + getDescription().getVersion()
                + " by sample_dev enabled in " + mode + " mode.");
        // With debug on, the list of enabled modules is logged lazily through a Supplier, so the
        // string is only built when the INFO level is actually logged.
        if (pluginConfig.isDebug()) {
            getLogger().info(() -> "Enabled modules: " + pluginConfig.getEnabledModules());
        }
    }

    /** Guarda el estado persistente de todos los módulos al apagar. */
    @Override
    public void onDisable() {
        // On shutdown the territory snapshot is written without consulting the dirty flag, unlike
        // the autosave path which calls saveTerritory(false); a RuntimeException is logged so the
        // remaining modules still get their chance to save.
        if (territoryManager != null && territoryStore != null) {
            try {
                TerritoryManager.TerritorySnapshot snapshot = territoryManager.snapshot();
                territoryStore.save(snapshot.nations(), snapshot.provinces(), snapshot.claims());
                getLogger().info("Territory data saved.");
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "Could not save territory data", e);
            }
        }
        // The remaining modules go through their save methods, which return quietly for modules
        // never enabled; organizations, books, identity, military, treaties, faith, inhabitants
        // and payroll additionally skip the write when their manager reports no changes.
        savePolitics();
        saveEconomy();
        saveDiplomacy();
        saveMilitary();
        saveTreaties();
        saveFaiths();
        saveInhabitants();
        savePayroll();
        // LinkageError is caught alongside RuntimeException so a class-loading failure inside the
        // webmap integration only logs a warning and does not stop the organization, book,
        // identity and recognition saves that follow.
        if (webmaps != null) {
            try { webmaps.stop(); } catch (RuntimeException | LinkageError e) {
                getLogger().log(Level.WARNING, "Could not detach webmaps", e);
            }
        }
        saveOrgs();
        saveBooks();
        saveIdentity();
        saveRecognition();
        // Team release runs after saveIdentity has written the player titles; its failure is only
        // logged as a warning because nothing else depends on it at this point.
        if (identity != null) {
            try { identity.releaseAll(); } catch (RuntimeException e) {
                getLogger().log(Level.WARNING, "Could not release identity teams", e);
            }
        }
        getLogger().info("CraftYourPapers disabled.");
    }

    /**
     * Guarda los idiomas incluidos en el .jar dentro de
     * {plugins}/CraftYourPapers/lang/, sin sobrescribir los que ya existan.
     */
    private void saveLangFiles() {
        // A failure to create the lang folder is only logged; the loop below still tries each
        // bundled language, and any resource that cannot be written is reported by its own log
        // line.
        java.io.File dir = getDataFolder().toPath().resolve("lang").toFile();
        if (!dir.exists() && !dir.mkdirs()) {
            getLogger().warning("Could not create lang folder: " + dir);
        }
        // saveResource with replace=false leaves existing files untouched, so edits made by
        // administrators to a language file survive restarts; a language listed in
        // Messages.KNOWN_LANGS but absent from the jar raises IllegalArgumentException, which is
        // logged and the loop moves on.
        for (String code : Messages.KNOWN_LANGS) {
            try {
                saveResource("lang/" + code + ".yml", false);
            } catch (IllegalArgumentException e) {
                getLogger().warning("Missing bundled language: " + code);
            }
        }
    }

    /**
     * Copia el viejo {@code messages.yml} a {@code lang/en.yml} cuando
     * el idioma inglés aún no existe o está vacío. El original se conserva.
     */
    private void migrateLegacyMessages() {
        // Both paths are resolved under the plugin data folder; the legacy file sits at its root
        // and the English file under lang/.
        java.io.File legacy = getDataFolder().toPath().resolve("messages.yml").toFile();
        java.io.File english = getDataFolder().toPath().resolve("lang").resolve("en.yml").toFile();
        if (!legacy.exists()) {
            return; // instalación nueva o ya migrada
        }
        // An English file that exists but has zero length counts as missing, which is why the copy
        // below uses REPLACE_EXISTING: without it Files.copy would fail on the empty file.
        if (english.exists() && english.length() > 0) {
            return; // la traducción inglesa ya existe
        }
        try {
            java.io.File parent = english.getParentFile();
            // The lang folder may not exist yet on a first run because this method is called
            // before saveLangFiles; if it cannot be created the migration is abandoned with a
            // warning.
            if (!parent.exists() && !parent.mkdirs()) {
                getLogger().warning("Could not create lang folder: " + parent);
                return;
            }
            // The legacy file is copied, not moved, so it stays in place; on later starts the
            // method returns early at the length check once en.yml holds content.
            java.nio.file.Files.copy(legacy.toPath(), english.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            getLogger().info("Migrated messages.yml to lang/en.yml.");
        } catch (IOException e) {
            // Only the exception message is logged, without the stack trace, and startup continues
            // with whatever lang/en.yml saveLangFiles provides.
            getLogger().warning("Could not migrate messages.yml: " + e.getMessage());
        }
    }

    /** Recarga la configuración en caliente. */
    public void reloadPlugin() {
        // Re-reads config.yml from disk and swaps in fresh PluginConfig and Messages objects, then
        // pushes new settings into the managers that already exist. No module is created or torn
        // down and no timer is re-registered, so a module disabled at startup stays absent and
        // tick periods read from pluginConfig pick up the new values on their next run.
        reloadConfig();
        pluginConfig = new PluginConfig(this);
        messages = new Messages(this, pluginConfig.getLang());
        if (territoryManager != null) {
            territoryManager.updateSettings(readTerritorySettings());
        }
        if (politicsEngine != null) {
            politicsEngine.updateSettings(readPoliticsSettings());
        }
        if (economyManager != null) {
            economyManager.updateSettings(readEconomySettings());
        }
        if (militaryManager != null) {
            militaryManager.updateSettings(readMilitarySettings());
        }
        if (orgManager != null) {
            // Organizations have no settings object; only the claims-per-member limit is refreshed
            // here.
            orgManager.setClaimsPerMember(pluginConfig.getOrgClaimsPerMember());
        }
    }

    // ------------------------------------------------------------------
    // Módulo territorio
    // ------------------------------------------------------------------

    private void enableTerritory() {
        // Either the "territory" or the "provinces" flag turns the module on; with both off every
        // module that depends on territoryManager will also skip itself later.
        if (!pluginConfig.isModuleEnabled("territory")
                && !pluginConfig.isModuleEnabled("provinces")) {
            getLogger().info("Territory module disabled, skipping.");
            return;
        }
        // Settings are applied before restore so any rule the manager enforces while restoring
        // uses the configured values rather than defaults.
        territoryManager = new TerritoryManager();
        territoryManager.updateSettings(readTerritorySettings());

        territoryStore = new YamlTerritoryStore(getDataFolder(), getLogger());
        try {
            // A RuntimeException while loading is logged and the manager keeps whatever state
            // restore reached, starting empty if the load itself failed.
            TerritoryStore.LoadedData data = territoryStore.load();
            territoryManager.restore(data.nations(), data.provinces(), data.claims());
            getLogger().info(() -> "Loaded " + data.nations().size() + " nations, "
                    + data.provinces().size() + " provinces, " + data.claims().size()
                    + " claims.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load territory data, starting empty", e);
        }

        // The invite service, the three command handlers and both listeners share the same
        // TerritoryManager instance, so a change made through one is seen by the others
        // immediately.
        inviteService = new InviteService();
        territoryCommands = new TerritoryCommands(this, territoryManager, inviteService);
        rankCommands = new RankCommands(this, territoryManager);
        flagCommands = new FlagCommands(this, territoryManager);
        protectionListener = new ProtectionListener(this, territoryManager);
        titleListener = new TerritoryTitleListener(this, territoryManager);
        // ProtectionListener and TerritoryTitleListener are kept in fields because later enable
        // methods inject the diplomacy, organization, military and visibility hooks into them; the
        // mob spawn listener needs no later wiring and is not stored.
        getServer().getPluginManager().registerEvents(protectionListener, this);
        getServer().getPluginManager().registerEvents(titleListener, this);
        getServer().getPluginManager().registerEvents(
                new com.taldator.craftyourpapers.listener.MobSpawnListener(this, territoryManager),
                this);

        // The autosave interval is converted from minutes to server ticks at 20 ticks per second,
        // so 5 minutes gives 5 × 60 × 20 = 6000 ticks; a value of zero or below disables autosave.
        // It is only scheduled here, which is enough because the other persistent modules require
        // territory.
        long autosave = pluginConfig.getAutosaveMinutes();
        if (autosave > 0) {
            long ticks = autosave * 60L * 20L;
            getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
                // Runs off the main thread; territory is saved only when dirty, the other modules
                // follow their own save rules, and the same pass purges expired organization
                // invites and recognition acknowledgements.
                saveTerritory(false);
                savePolitics();
                saveEconomy();
                saveDiplomacy();
                saveMilitary();
                saveTreaties();
                saveFaiths();
                saveInhabitants();
                savePayroll();
                saveOrgs();
                saveBooks();
                saveIdentity();
                saveRecognition();
                if (orgManager != null) orgManager.purgeExpiredInvites();
                if (recognition != null) {
                    recognition.purgeExpiredAcks(System.currentTimeMillis());
                }
            }, ticks, ticks);
        }
        // Expired territory invites are purged every 6000 ticks, about five minutes, independently
        // of the autosave setting.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> inviteService.purgeExpired(), 6000L, 6000L);
    }

    private TerritorySettings readTerritorySettings() {
        // Builds a settings value from the current pluginConfig; it is called at enable time and
        // again from reloadPlugin, so it must read the field rather than a captured copy.
        PluginConfig config = pluginConfig;
        return new TerritorySettings(
                config.getMaxDepth(),
                config.getMinMembersToFound(),
                config.getPowerPerPlayer(),
                config.getPowerPerClaim(),
                config.getMinCapitalDistance(),
                config.isRequireAdjacent(),
                config.getMaxProvincesPerNation());
    }

    /**
     * Persiste el estado territorial. Con {@code force=false} omite el guardado
     * si no ha habido mutaciones. Síncrono; para no bloquear el hilo principal,
     * usar {@link #saveTerritoryAsync()}.
     */
    public void saveTerritory(boolean force) {
        // The fields are read once into locals so the null check and the later calls use the same
        // references; this method is reached from the main thread, the async autosave and
        // saveTerritoryAsync.
        TerritoryManager manager = territoryManager;
        TerritoryStore store = territoryStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            // The dirty check sits inside the try block so an exception thrown while checking is
            // logged like a failed save instead of escaping to the scheduler.
            if (!force && !manager.isDirty()) {
                return;
            }
            TerritoryManager.TerritorySnapshot snapshot = manager.snapshot();
            store.save(snapshot.nations(), snapshot.provinces(), snapshot.claims());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save territory data", e);
        }
    }

    /**
     * Programa un guardado del territorio (solo si hubo cambios) fuera del
     * hilo principal.
     */
    public void saveTerritoryAsync() {
        // Returns without scheduling anything when territory is off; the scheduled task calls
        // saveTerritory(false), so nothing is written unless the manager reports changes.
        if (territoryManager == null) {
            return;
        }
        getServer().getScheduler().runTaskAsynchronously(this, () -> saveTerritory(false));
    }

    // ------------------------------------------------------------------
    // Módulo política
    // ------------------------------------------------------------------

    private void enablePolitics() {
        // Either "politics" or "revolution" enables the engine; books, further down, look only at
        // the "politics" flag.
        if (!pluginConfig.isModuleEnabled("politics")
                && !pluginConfig.isModuleEnabled("revolution")) {
            getLogger().info("Politics module disabled, skipping.");
            return;
        }
        if (territoryManager == null) {
            getLogger().warning("Politics needs the territory module; enable 'territory' to use it.");
            return;
        }
        politicsEngine = new com.taldator.craftyourpapers.politics.PoliticsEngine(territoryManager);
        // Settings are installed before restore, as with territory, so restored referendums,
        // elections and revolutions are handled under the configured durations and cooldowns.
        politicsEngine.updateSettings(readPoliticsSettings());

        politicsStore = new com.taldator.craftyourpapers.storage.YamlPoliticsStore(
                getDataFolder(), getLogger());
        try {
            com.taldator.craftyourpapers.storage.YamlPoliticsStore.LoadedPolitics data = politicsStore.load();
            // nextId is restored together with the records, which keeps newly created referendums
            // from reusing an identifier already present in the loaded data.
            politicsEngine.restore(data.nextId(), data.referendums(), data.elections(),
                    data.revolutions(), data.cooldowns());
            getLogger().info(() -> "Loaded " + data.referendums().size() + " referendums, "
                    + data.elections().size() + " elections, " + data.revolutions().size()
                    + " revolutions.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load politics data, starting empty", e);
        }

        // The commands object is created before the sweep timer because resolvePolitics returns
        // early while politicsCommands is null; the sweep runs on the main thread every 1200
        // ticks, one minute, starting one minute after enable.
        politicsCommands = new com.taldator.craftyourpapers.command.politics.PoliticsCommands(
                this, territoryManager, politicsEngine);

        // Resuelve periódicamente consultas, elecciones y revoluciones vencidas.
        getServer().getScheduler().runTaskTimer(this, this::resolvePolitics, 1200L, 1200L);
    }

    private com.taldator.craftyourpapers.politics.PoliticsSettings readPoliticsSettings() {
        PluginConfig config = pluginConfig;
        // Whether revolutions are active is computed by PluginConfig and passed as the last
        // settings field, so the engine itself never consults the module flags.
        boolean revolutionOn = config.isRevolutionActive();
        return new com.taldator.craftyourpapers.politics.PoliticsSettings(
                config.getDefaultGovernment(),
                config.getReferendumMinutes(),
                config.getElectionMinutes(),
                config.getRevolutionMinutes(),
                config.getQuorumPercent(),
                config.getRevolutionPercent(),
                config.getRevolutionMinMembers(),
                config.getGovChangeCooldownHours(),
                config.getElectionCooldownHours(),
                config.getRevolutionCooldownHours(),
                revolutionOn);
    }

    /** Barrido periódico: resuelve consultas, cierra elecciones y aplica rebeliones. */
    public void resolvePolitics() {
        // Reads both fields into locals and does nothing when either is null, which is the case
        // whenever the politics module was skipped.
        com.taldator.craftyourpapers.politics.PoliticsEngine engine = politicsEngine;
        com.taldator.craftyourpapers.command.politics.PoliticsCommands commands = politicsCommands;
        if (engine == null || commands == null) {
            return;
        }
        try {
            // A single sweep at the current time returns everything that matured since the
            // previous run; each list is then handed to the command layer, which applies the
            // outcome and notifies players.
            com.taldator.craftyourpapers.politics.PoliticsEngine.SweepOutcome outcome =
                    engine.sweep(System.currentTimeMillis());
            for (com.taldator.craftyourpapers.politics.Referendum passed : outcome.passed()) {
                // A passed referendum carrying a TREATY action goes to applyTreatyVote and skips
                // applyReferendum; failed treaty referendums are not special-cased and go through
                // applyReferendum(false) like any other.
                if (passed.getAction() != null
                        && passed.getAction().getType()
                        == com.taldator.craftyourpapers.politics.PendingAction.Type.TREATY) {
                    // Ratificación de tratado: al aprobarse se envía la oferta diplomática.
                    applyTreatyVote(passed);
                    continue;
                }
                commands.applyReferendum(passed, true);
            }
            for (com.taldator.craftyourpapers.politics.Referendum failed : outcome.failed()) {
                commands.applyReferendum(failed, false);
            }
            for (com.taldator.craftyourpapers.politics.PoliticsEngine.SweepOutcome.ResolvedElection re
                    : outcome.elections()) {
                commands.applyElection(re.election(), re.winner());
            }
            for (com.taldator.craftyourpapers.politics.Revolution won : outcome.wonRevolutions()) {
                // The nation is looked up by id at resolution time, so the revolution outcome is
                // applied to the nation's current state.
                commands.applyRevolutionWin(territoryManager.getNation(won.getNationId()), won);
            }
            for (com.taldator.craftyourpapers.politics.Revolution expired : outcome.expiredRevolutions()) {
                commands.announceRevolutionExpired(expired);
            }
            // The politics store is written only when the sweep resolved at least one item; a
            // minute with nothing to resolve costs no disk write.
            if (!outcome.passed().isEmpty() || !outcome.failed().isEmpty()
                    || !outcome.elections().isEmpty() || !outcome.wonRevolutions().isEmpty()
                    || !outcome.expiredRevolutions().isEmpty()) {
                savePolitics();
            }
        } catch (RuntimeException e) {
            // A failure is logged and swallowed; the timer keeps running and the next sweep
            // retries with the engine's state at that moment.
            getLogger().log(Level.SEVERE, "Could not resolve politics sweep", e);
        }
    }

    /** Guarda el estado de política de forma síncrona. */
    public void savePolitics() {
        // Unlike several other modules, the politics save has no dirty check, so every call writes
        // a full snapshot.
        com.taldator.craftyourpapers.politics.PoliticsEngine engine = politicsEngine;
        com.taldator.craftyourpapers.storage.YamlPoliticsStore store = politicsStore;
        if (engine == null || store == null) {
            return;
        }
        try {
            com.taldator.craftyourpapers.politics.PoliticsEngine.PoliticsSnapshot snapshot =
                    engine.snapshot();
            store.save(snapshot.nextId(), snapshot.referendums(), snapshot.elections(),
                    snapshot.revolutions(), snapshot.cooldowns());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save politics data", e);
        }
    }

    /** Programa un guardado asíncrono del estado de política. */
    public void savePoliticsAsync() {
        // Skips scheduling when politics is off, so callers can invoke it unconditionally after a
        // mutation.
        if (politicsEngine == null) {
            return;
        }
        getServer().getScheduler().runTaskAsynchronously(this, this::savePolitics);
    }

    // ------------------------------------------------------------------
    // Módulo economía
    // ------------------------------------------------------------------

    private void enableEconomy() {
        // Either "economy" or "trade" enables the module; taxes, tributes, dividends and payroll
        // all return early when economyManager stays null.
        if (!pluginConfig.isModuleEnabled("economy") && !pluginConfig.isModuleEnabled("trade")) {
            getLogger().info("Economy module disabled, skipping.");
            return;
        }
        if (territoryManager == null) {
            getLogger().warning("Economy needs the territory module; enable 'territory' to use it.");
            return;
        }
        economyManager = new com.taldator.craftyourpapers.economy.EconomyManager();
        // Settings are applied before restore, mirroring territory and politics.
        economyManager.updateSettings(readEconomySettings());

        economyStore = new com.taldator.craftyourpapers.storage.YamlEconomyStore(
                getDataFolder(), getLogger());
        try {
            com.taldator.craftyourpapers.storage.YamlEconomyStore.LoadedEconomy data = economyStore.load();
            // Treasury balances, both inflation tables, economic groups, missed-tax counters and
            // player wallets are restored together from one load result.
            economyManager.restore(data.balances(), data.nationInflation(), data.groupInflation(),
                    data.groups(), data.taxMissed(), data.wallets());
            getLogger().info(() -> "Loaded " + data.balances().size() + " treasuries, "
                    + data.groups().size() + " economic groups.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load economy data, starting empty", e);
        }

        // The decay timer runs asynchronously every 6000 ticks, about five minutes, but
        // maybeDecayInflation decides on its own whether a full decay interval has passed.
        economyCommands = new com.taldator.craftyourpapers.command.economy.EconomyCommands(
                this, territoryManager, economyManager);

        // La inflación decae despacio con el tiempo.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                this::maybeDecayInflation, 6000L, 6000L);
    }

    private com.taldator.craftyourpapers.economy.EconomySettings readEconomySettings() {
        // Snapshot of the economy values from the current configuration, used at enable time and
        // by reloadPlugin.
        PluginConfig config = pluginConfig;
        return new com.taldator.craftyourpapers.economy.EconomySettings(
                config.getOreValues(),
                config.getFoundCostIron(),
                config.getClaimCostBase(),
                config.getInflationPerUnit(),
                config.getInflationDecayMinutes(),
                config.getInflationDecayAmount(),
                config.isPhysicalAllowed(),
                config.isVirtualAllowed(),
                config.isInflationActive());
    }

    /** Decae la inflación si ha transcurrido un periodo y guarda la economía. */
    private void maybeDecayInflation() {
        // With a decay interval of 30 minutes the threshold is 30 × 60000 = 1,800,000 ms; because
        // this check runs every five minutes, the real gap between decays can reach about 35
        // minutes, and an interval of zero or below disables decay.
        com.taldator.craftyourpapers.economy.EconomyManager manager = economyManager;
        if (manager == null) return;
        try {
            long interval = manager.getSettings().getDecayMinutes();
            if (interval <= 0) return;
            long now = System.currentTimeMillis();
            if (now - lastInflationDecay < interval * 60_000L) return;
            // The timestamp is stamped before decay runs, so if decay throws, the next attempt
            // waits a whole interval instead of retrying on every timer pass.
            lastInflationDecay = now;
            manager.decay();
            saveEconomy();
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not decay inflation", e);
        }
    }

    /** Guarda el estado de economía de forma síncrona. */
    public void saveEconomy() {
        // No dirty check: every call writes the full economy snapshot, which is why the callers
        // only invoke it after a change.
        com.taldator.craftyourpapers.economy.EconomyManager manager = economyManager;
        com.taldator.craftyourpapers.storage.YamlEconomyStore store = economyStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            com.taldator.craftyourpapers.economy.EconomyManager.EconomySnapshot snapshot = manager.snapshot();
            store.save(snapshot.balances(), snapshot.nationInflation(), snapshot.groupInflation(),
                    snapshot.groups(), snapshot.taxMissed(), snapshot.wallets());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save economy data", e);
        }
    }

    /** Programa un guardado asíncrono del estado económico. */
    public void saveEconomyAsync() {
        // Returns without scheduling when the economy module is off.
        if (economyManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveEconomy);
    }

    // ------------------------------------------------------------------
    // Módulo diplomacia
    // ------------------------------------------------------------------

    private void enableDiplomacy() {
        // Either "diplomacy" or "vassalage" enables the manager; treaties look only at "diplomacy"
        // and vassal offers additionally need "vassalage".
        if (!pluginConfig.isModuleEnabled("diplomacy") && !pluginConfig.isModuleEnabled("vassalage")) {
            getLogger().info("Diplomacy module disabled, skipping.");
            return;
        }
        if (territoryManager == null) {
            getLogger().warning("Diplomacy needs the territory module; enable 'territory' to use it.");
            return;
        }
        // This manager takes no settings object; tribute amounts, periods and offer expiry are
        // read from pluginConfig at each use.
        diplomacyManager = new com.taldator.craftyourpapers.diplomacy.DiplomacyManager();

        diplomacyStore = new com.taldator.craftyourpapers.storage.YamlDiplomacyStore(
                getDataFolder(), getLogger());
        try {
            com.taldator.craftyourpapers.storage.YamlDiplomacyStore.LoadedDiplomacy data = diplomacyStore.load();
            diplomacyManager.restore(data.relations(), data.offers(), data.vassalages());
            getLogger().info(() -> "Loaded " + data.relations().size() + " relations, "
                    + data.offers().size() + " offers, " + data.vassalages().size() + " vassalages.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load diplomacy data, starting empty", e);
        }

        // Tributes are collected on the main thread every 12000 ticks, ten minutes, starting after
        // 6000 ticks, once the commands and the listener wiring below are in place.
        diplomacyCommands = new com.taldator.craftyourpapers.command.diplo.DiplomacyCommands(
                this, territoryManager, diplomacyManager);

        // Los listeners de territorio consultan la diplomacia.
        if (protectionListener != null) {
            // The listeners were created in enableTerritory before this manager existed, so the
            // diplomacy manager is injected afterwards rather than passed to their constructors.
            protectionListener.setDiplomacyManager(diplomacyManager);
        }
        if (titleListener != null) {
            titleListener.setDiplomacyManager(diplomacyManager);
        }

        // Los vasallos pagan tributo periódicamente.
        getServer().getScheduler().runTaskTimer(this, this::collectTributes, 6000L, 12000L);
    }

    /**
     * Aplica el resultado de un referéndum de tratado. La acción lleva
     * {@code TIPO:uuid-de-la-otra-parte}; al aprobarse, se envía la oferta a
     * la otra parte y se anuncia a los miembros de ambas naciones.
     */
    void applyTreatyVote(com.taldator.craftyourpapers.politics.Referendum referendum) {
        // Nothing happens when diplomacy is off or the referendum has no action; a passed treaty
        // referendum in that case simply produces no offer.
        com.taldator.craftyourpapers.diplomacy.DiplomacyManager diplo = diplomacyManager;
        if (diplo == null || referendum.getAction() == null) {
            return;
        }
        // The parameter is expected as TYPE:uuid; split with a limit of 2 keeps any further colons
        // in the second part, and a value without a colon yields a single part and is ignored.
        String[] parts = referendum.getAction().getParam().split(":", 2);
        if (parts.length != 2) {
            return;
        }
        com.taldator.craftyourpapers.diplomacy.DiplomacyManager.OfferType type;
        UUID otherId;
        try {
            // valueOf is case-sensitive and both valueOf and UUID.fromString throw
            // IllegalArgumentException on malformed input, which ends the method silently.
            type = com.taldator.craftyourpapers.diplomacy.DiplomacyManager.OfferType.valueOf(parts[0]);
            otherId = UUID.fromString(parts[1]);
        } catch (IllegalArgumentException e) {
            return;
        }
        Nation proposer = territoryManager.getNation(referendum.getNationId());
        Nation other = territoryManager.getNation(otherId);
        // Either nation may have disappeared between the vote being opened and its resolution; in
        // that case no offer is made and nobody is notified.
        if (proposer == null || other == null) {
            return;
        }
        // A vassal offer needs the "vassalage" flag even when diplomacy runs under "diplomacy";
        // the proposer's members are told the module is disabled.
        if (type == com.taldator.craftyourpapers.diplomacy.DiplomacyManager.OfferType.VASSAL
                && !pluginConfig.isModuleEnabled("vassalage")) {
            broadcastNation(proposer.getId(), "module-disabled",
                    Messages.Placeholder.of("module", "vassalage"));
            return;
        }
        // La oferta caduca tras offer-expire-minutes (mínimo un minuto).
        long expires = System.currentTimeMillis()
                + Math.max(1, pluginConfig.getOfferExpireMinutes()) * 60_000L;
        // The expiry is clamped to at least one minute: an offer-expire-minutes of 0 gives max(1,
        // 0) = 1, so the offer lasts now + 60,000 ms.
        com.taldator.craftyourpapers.diplomacy.DiplomacyManager.OfferStatus status =
                diplo.makeOffer(proposer.getId(), other.getId(), type, expires);
        // Any status other than OK leaves diplomacy unchanged, and the proposing nation receives a
        // generic conflict message without the specific status.
        if (status != com.taldator.craftyourpapers.diplomacy.DiplomacyManager.OfferStatus.OK) {
            broadcastNation(proposer.getId(), "diplo-conflict");
            return;
        }
        // The accepted offer is persisted before the announcements go out.
        saveDiplomacy();
        // The offer type is lower-cased with Locale.ROOT, so VASSAL becomes "vassal" regardless of
        // the server's default locale.
        broadcastNation(proposer.getId(), "diplo-offer-sent",
                Messages.Placeholder.of(
                        "type", type.name().toLowerCase(java.util.Locale.ROOT)),
                Messages.Placeholder.of("nation", other.getName()));
        broadcastNation(other.getId(), "diplo-offer-received",
                Messages.Placeholder.of(
                        "type", type.name().toLowerCase(java.util.Locale.ROOT)),
                Messages.Placeholder.of("nation", proposer.getName()));
    }

    /**
     * Cobra el tributo a cada vasallo. Las ofertas caducadas se retiran en la
     * misma pasada. Un impago contabiliza; al alcanzar el máximo de impagos la
     * relación se rompe y se avisa a ambos.
     */
    void collectTributes() {
        // Requires both the diplomacy and economy managers plus the tribute setting; with any of
        // them missing neither tributes nor expired offers are processed on this tick.
        com.taldator.craftyourpapers.diplomacy.DiplomacyManager diplo = diplomacyManager;
        com.taldator.craftyourpapers.economy.EconomyManager economy = economyManager;
        if (diplo == null || economy == null) {
            return;
        }
        if (!pluginConfig.isTributeActive()) {
            return;
        }
        try {
            long tribute = pluginConfig.getTributeUnits();
            long period = pluginConfig.getTributePeriodMinutes();
            int maxMissed = pluginConfig.getTributeMaxMissed();
            // Expired offers are swept first, and a non-zero count already marks the tick as
            // changed so the diplomacy file is written even when no tribute falls due.
            boolean changed = diplo.sweepOffers(System.currentTimeMillis()) > 0;
            // The diplomacy manager decides which vassals are due, from the current time, the
            // configured period and the miss limit; every returned event marks the tick as
            // changed.
            for (com.taldator.craftyourpapers.diplomacy.DiplomacyManager.TributeEvent event
                    : diplo.collectTributes(System.currentTimeMillis(), tribute, period, maxMissed)) {
                changed = true;
                // Los imperialistas sacan un 25 % más a sus vasallos.
                long due = event.amount();
                Nation overlord =
                        territoryManager.getNation(event.overlord());
                // Imperialist overlords raise the amount due, rounded up: 10 becomes ceil(12.5) =
                // 13 and 7 becomes ceil(8.75) = 9. The ideology is compared by enum name.
                if (overlord != null && overlord.getIdeology().name().equals("IMPERIALIST")) {
                    due = (long) Math.ceil(due * 1.25);
                }
                // charge reports whether the vassal's treasury covered the amount; only then is
                // the same amount credited to the overlord through refund and the payment time
                // recorded.
                if (economy.charge(event.vassal(), due)) {
                    economy.refund(event.overlord(), due);
                    diplo.confirmTributePaid(event.vassal(), System.currentTimeMillis());
                    broadcastNation(event.vassal(), "tribute-paid",
                            Messages.Placeholder.of(
                                    "amount", String.valueOf(due)));
                    broadcastNation(event.overlord(), "tribute-received",
                            Messages.Placeholder.of(
                                    "amount", String.valueOf(due)));
                } else {
                    // confirmTributeMissed returns true when this miss reaches the limit and the
                    // vassalage is released; otherwise the miss is only counted and both sides get
                    // a missed-payment notice.
                    boolean released = diplo.confirmTributeMissed(
                            event.vassal(), System.currentTimeMillis(), maxMissed);
                    if (released) {
                        broadcastNation(event.vassal(), "tribute-released");
                        broadcastNation(event.overlord(), "tribute-released-overlord");
                    } else {
                        broadcastNation(event.vassal(), "tribute-missed",
                                Messages.Placeholder.of(
                                        "amount", String.valueOf(due)));
                        broadcastNation(event.overlord(), "tribute-missed-overlord");
                    }
                }
            }
            if (changed) {
                // Un impago cuenta y un impago agotado libera: ambos persisten.
                saveDiplomacy();
                saveEconomy();
            }
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not collect tributes", e);
        }
    }

    /** Guarda el estado de diplomacia de forma síncrona. */
    public void saveDiplomacy() {
        // Writes relations, offers and vassalages on every call; there is no dirty check for
        // diplomacy.
        com.taldator.craftyourpapers.diplomacy.DiplomacyManager diplo = diplomacyManager;
        com.taldator.craftyourpapers.storage.YamlDiplomacyStore store = diplomacyStore;
        if (diplo == null || store == null) {
            return;
        }
        try {
            com.taldator.craftyourpapers.diplomacy.DiplomacyManager.DiplomacySnapshot snapshot = diplo.snapshot();
            store.save(snapshot.relations(), snapshot.offers(), snapshot.vassalages());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save diplomacy data", e);
        }
    }

    /** Programa un guardado asíncrono del estado diplomático. */
    public void saveDiplomacyAsync() {
        // Returns without scheduling when the diplomacy module is off.
        if (diplomacyManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveDiplomacy);
    }

    /** Avisa a los miembros online de una nación. */
    public void broadcastNation(UUID nationId, String key,
            Messages.Placeholder... placeholders) {
        // Nothing is sent when territory is off or the nation id is unknown; only members
        // currently online receive the message, and the same placeholders are used for each of
        // them.
        Nation nation =
                territoryManager == null ? null : territoryManager.getNation(nationId);
        if (nation == null) return;
        for (UUID member : nation.getAllMemberIds()) {
            Player player = getServer().getPlayer(member);
            if (player != null && player.isOnline()) {
                messages.send(player, key, placeholders);
            }
        }
    }

    // ------------------------------------------------------------------
    // Módulo organizaciones
    // ------------------------------------------------------------------

    /** Arranca las organizaciones. Requiere el módulo de territorio. */
    private void enableOrgs() {
        // Organizations depend only on their own flag and territory; payroll rules paid by
        // organizations stay EMPTY until this manager exists.
        if (!pluginConfig.isModuleEnabled("organizations")) {
            getLogger().info("Organizations module disabled, skipping.");
            return;
        }
        if (territoryManager == null) {
            getLogger().warning("Organizations need the territory module; enable 'territory' to use them.");
            return;
        }
        orgManager = new com.taldator.craftyourpapers.orgs.OrgManager();
        // The claims-per-member limit is set before restore and refreshed by reloadPlugin.
        orgManager.setClaimsPerMember(pluginConfig.getOrgClaimsPerMember());

        orgStore = new com.taldator.craftyourpapers.storage.YamlOrgStore(getDataFolder(), getLogger());
        try {
            com.taldator.craftyourpapers.storage.YamlOrgStore.LoadedOrgs data = orgStore.load();
            // A failed load is logged and the organization manager keeps whatever state restore
            // reached, starting empty if the load itself failed.
            orgManager.restore(data.orgs(), data.claims());
            getLogger().info(() -> "Loaded " + data.orgs().size() + " organizations, "
                    + data.claims().size() + " org claims.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load org data, starting empty", e);
        }

        orgCommands = new com.taldator.craftyourpapers.command.org.OrgCommands(this, territoryManager, orgManager);
        // Lets the protection listener take organization claims into account; the injection
        // happens here because the listener was built in enableTerritory.
        if (protectionListener != null) {
            protectionListener.setOrgManager(orgManager);
        }
    }

    /** Guarda el estado de organizaciones (solo si hubo cambios). */
    public void saveOrgs() {
        // Saves only when the manager reports changes; the dirty check sits inside the try so
        // failures are logged.
        com.taldator.craftyourpapers.orgs.OrgManager manager = orgManager;
        com.taldator.craftyourpapers.storage.YamlOrgStore store = orgStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            if (!manager.isDirty()) {
                return;
            }
            com.taldator.craftyourpapers.orgs.OrgManager.OrgSnapshot snapshot = manager.snapshot();
            store.save(snapshot.orgs(), snapshot.claims());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save org data", e);
        }
    }

    /** Programa un guardado asíncrono del estado de organizaciones. */
    public void saveOrgsAsync() {
        // Returns without scheduling when organizations are off.
        if (orgManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveOrgs);
    }

    // ------------------------------------------------------------------
    // Módulo asientos (/sit)
    // ------------------------------------------------------------------

    /** Siempre activo: no depende de otros módulos. */
    private void enableSit() {
        // Seats need no configuration flag and no territory; the service acts as an event listener
        // and backs the sit command, and requireNonNull aborts enable if plugin.yml lacks "sit".
        sitService = new com.taldator.craftyourpapers.sit.SitService(this);
        getServer().getPluginManager().registerEvents(sitService, this);
        Objects.requireNonNull(getCommand("sit"), "'sit' must be declared in plugin.yml")
                .setExecutor(new com.taldator.craftyourpapers.command.sit.SitCommand(this, sitService));
        // Limpia asientos fantasma que hayan quedado de una sesión previa.
        getServer().getScheduler().runTask(this, sitService::sweepGhostSeats);
    }

    // ------------------------------------------------------------------
    // Módulo libros
    // ------------------------------------------------------------------

    /**
     * Arranca los libros. Va ligado al módulo {@code politics} y requiere
     * el módulo de territorio.
     */
    private void enableBooks() {
        // Books look only at the "politics" flag, so a server that enables politics solely through
        // "revolution" runs the politics engine without books.
        if (!pluginConfig.isModuleEnabled("politics")) {
            getLogger().info("Books disabled with the politics module, skipping.");
            return;
        }
        if (territoryManager == null) {
            getLogger().warning("Books need the territory module; enable 'territory' to use them.");
            return;
        }
        bookManager = new com.taldator.craftyourpapers.books.BookManager();
        bookStore = new com.taldator.craftyourpapers.storage.YamlBookStore(getDataFolder(), getLogger());
        try {
            // Whatever the store loads is handed to restore in one call; a RuntimeException leaves
            // the book manager empty.
            bookManager.restore(bookStore.load());
            getLogger().info("Books loaded.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load book data, starting empty", e);
        }
        bookCommands = new com.taldator.craftyourpapers.command.book.BookCommands(this, territoryManager, bookManager);
    }

    /** Guarda los libros (solo si hubo cambios). */
    public void saveBooks() {
        // Writes only when the book manager reports changes.
        com.taldator.craftyourpapers.books.BookManager manager = bookManager;
        com.taldator.craftyourpapers.storage.YamlBookStore store = bookStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            if (!manager.isDirty()) {
                return;
            }
            store.save(manager.snapshot().books());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save book data", e);
        }
    }

    /** Programa un guardado asíncrono de los libros. */
    public void saveBooksAsync() {
        if (bookManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveBooks);
    }

    // ------------------------------------------------------------------
    // Módulo identidad (equipos, títulos, impuestos)
    // ------------------------------------------------------------------

    /**
     * Arranca la identidad de los jugadores y la recaudación de impuestos.
     * Requiere territorio.
     */
    private void enableIdentity() {
        // Identity has no module flag: it runs whenever territory exists, and it also carries the
        // tax timer, so taxes depend on this method being reached.
        if (territoryManager == null) {
            return;
        }
        // The service is both the title backend and a registered listener, which is why it is
        // registered for events right after its commands are created.
        identity = new com.taldator.craftyourpapers.identity.IdentityService(this, territoryManager);

        playerStore = new com.taldator.craftyourpapers.storage.YamlPlayerStore(getDataFolder(), getLogger());
        try {
            identity.restore(playerStore.load());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load player titles, starting empty", e);
        }

        // Besides the team refresh every minute, the tax timer is registered here on the main
        // thread every 12000 ticks after a 6000-tick delay, while collectTaxes applies the
        // configured tax period itself.
        titleCommands = new com.taldator.craftyourpapers.command.title.TitleCommands(this, identity);
        getServer().getPluginManager().registerEvents(identity, this);

        // Barrido periódico de equipos por si algo se desalineó.
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The lambda rechecks the field because the timer outlives the call that set it; a
            // failed refresh is logged as a warning and the timer keeps running.
            try { if (identity != null) identity.refreshAll(); }
            catch (RuntimeException e) { getLogger().log(Level.WARNING, "Identity sweep failed", e); }
        }, 1200L, 1200L);

        // Recaudación de impuestos.
        getServer().getScheduler().runTaskTimer(this, this::collectTaxes, 6000L, 12000L);
    }

    /**
     * Cobra el impuesto por parcela a cada nación cuando vence el periodo.
     * Un impago suma al contador; con la reposesión activa y el máximo de
     * impagos alcanzado se libera una parcela. El pago limpia el contador.
     */
    void collectTaxes() {
        // Needs the economy manager, territory and the tax setting; if any is missing the tax
        // clock is not advanced either.
        com.taldator.craftyourpapers.economy.EconomyManager economy = economyManager;
        if (economy == null || territoryManager == null) {
            return;
        }
        if (!pluginConfig.isTaxActive()) {
            return;
        }
        try {
            long period = pluginConfig.getTaxPeriodMinutes();
            long now = System.currentTimeMillis();
            // With a 60-minute period the threshold is 3,600,000 ms; since the timer fires every
            // ten minutes, collection can run up to about ten minutes late, and a period of zero
            // or below makes every timer pass collect.
            if (now - lastTaxCycle < period * 60_000L) {
                return;
            }
            // The cycle is stamped before any charge so a failure part-way through does not cause
            // an immediate second collection on the next timer pass.
            lastTaxCycle = now;
            long rate = pluginConfig.getTaxPerClaim();
            boolean repossess = pluginConfig.isTaxRepossess();
            int maxMissed = pluginConfig.getTaxMaxMissed();
            boolean changed = false;
            // The economy manager computes each nation's bill from its claims and the per-claim
            // rate; every returned event marks the cycle as changed.
            for (com.taldator.craftyourpapers.economy.EconomyManager.TaxEvent event
                    : economy.collectTaxes(territoryManager, rate)) {
                changed = true;
                // A successful charge clears the nation's missed-tax counter through
                // confirmTaxPaid.
                if (economy.charge(event.nationId(), event.due())) {
                    economy.confirmTaxPaid(event.nationId());
                    broadcastNation(event.nationId(), "tax-paid",
                            Messages.Placeholder.of(
                                    "due", String.valueOf(event.due())));
                } else {
                    // With a miss limit of 3 and repossession on, the third consecutive miss frees
                    // one claim and resets the counter, so the next repossession needs three more
                    // misses; with repossession off the counter keeps growing.
                    int missed = economy.confirmTaxMissed(event.nationId());
                    if (repossess && missed >= maxMissed) {
                        com.taldator.craftyourpapers.territory.ChunkKey freed =
                                territoryManager.systemUnclaim(event.nationId());
                        economy.clearTaxMissed(event.nationId());
                        if (freed != null) {
                            broadcastNation(event.nationId(), "tax-unclaimed",
                                    Messages.Placeholder.of(
                                            "x", String.valueOf(freed.x())),
                                    Messages.Placeholder.of(
                                            "z", String.valueOf(freed.z())));
                        } else {
                            // No quedaba parcela que liberar: solo se avisa del impago.
                            broadcastNation(event.nationId(), "tax-missed",
                                    Messages.Placeholder.of(
                                            "due", String.valueOf(event.due())),
                                    Messages.Placeholder.of(
                                            "missed", String.valueOf(missed)));
                        }
                    } else {
                        broadcastNation(event.nationId(), "tax-missed",
                                Messages.Placeholder.of(
                                        "due", String.valueOf(event.due())),
                                Messages.Placeholder.of(
                                        "missed", String.valueOf(missed)));
                    }
                }
            }
            // Both stores are written because repossession changes territory; saveTerritory(false)
            // still skips the write when no claim was freed and territory is otherwise clean.
            if (changed) {
                saveEconomy();
                saveTerritory(false);
            }
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not collect taxes", e);
        }
    }

    /** Guarda los títulos de los jugadores (solo si hubo cambios). */
    public void saveIdentity() {
        // Writes player titles only when the identity service reports changes.
        com.taldator.craftyourpapers.identity.IdentityService service = identity;
        com.taldator.craftyourpapers.storage.YamlPlayerStore store = playerStore;
        if (service == null || store == null) {
            return;
        }
        try {
            if (!service.isDirty()) {
                return;
            }
            store.save(service.snapshot());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save player titles", e);
        }
    }

    /** Programa un guardado asíncrono de la identidad. */
    public void saveIdentityAsync() {
        if (identity == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveIdentity);
    }

    // ------------------------------------------------------------------
    // Módulo reconocimiento mutuo
    // ------------------------------------------------------------------

    /** Arranca el reconocimiento y la exploración. Requiere territorio. */
    private void enableRecognition() {
        // Recognition has no module flag; whether it affects visibility is decided per call
        // through isRecognitionActive.
        if (territoryManager == null) {
            return;
        }
        recognition = new com.taldator.craftyourpapers.recognition.RecognitionManager();

        recognitionStore = new com.taldator.craftyourpapers.storage.YamlRecognitionStore(
                getDataFolder(), getLogger());
        try {
            com.taldator.craftyourpapers.storage.YamlRecognitionStore.LoadedRecognition data =
                    recognitionStore.load();
            // Recognised pairs, pending acknowledgements and surveyed chunks are restored together
            // from one load result.
            recognition.restore(data.pairs(), data.acks(), data.surveyed());
            getLogger().info(() -> "Loaded " + data.pairs().size() + " recognitions.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load recognition data, starting empty", e);
        }

        surveyCommands = new com.taldator.craftyourpapers.command.survey.SurveyCommands(
                this, territoryManager, recognition);
        // The survey listener shares the same recognition manager as the survey commands, so both
        // work on one set of known chunks.
        getServer().getPluginManager().registerEvents(
                new com.taldator.craftyourpapers.listener.SurveyListener(this, territoryManager, recognition),
                this);

        // La visibilidad de las tierras depende del reconocimiento; con el
        // reconocimiento desactivado todo se muestra.
        if (titleListener != null) {
            // The config is consulted on each call, so switching recognition off takes effect
            // after reloadPlugin without re-installing the lambda. A viewer who has not recognised
            // the subject gets HIDDEN; otherwise a known chunk is SHOWN and an unknown one SHADOW.
            titleListener.setLandVisibility((viewer, subject, chunk) -> {
                if (!pluginConfig.isRecognitionActive()) {
                    return com.taldator.craftyourpapers.map.LandVisibility.Kind.SHOWN;
                }
                if (!recognition.isRecognized(viewer, subject)) {
                    return com.taldator.craftyourpapers.map.LandVisibility.Kind.HIDDEN;
                }
                return recognition.isChunkKnown(viewer, subject, chunk)
                        ? com.taldator.craftyourpapers.map.LandVisibility.Kind.SHOWN
                        : com.taldator.craftyourpapers.map.LandVisibility.Kind.SHADOW;
            });
        }
    }

    /** Guarda el estado de reconocimiento. */
    public void saveRecognition() {
        // No dirty check: every call writes pairs, acknowledgements and surveyed chunks.
        com.taldator.craftyourpapers.recognition.RecognitionManager manager = recognition;
        com.taldator.craftyourpapers.storage.YamlRecognitionStore store = recognitionStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            com.taldator.craftyourpapers.recognition.RecognitionManager.RecognitionSnapshot snapshot =
                    manager.snapshot();
            store.save(snapshot.recognizedPairs(), snapshot.acks(), snapshot.surveyed());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save recognition data", e);
        }
    }

    /** Programa un guardado asíncrono del reconocimiento. */
    public void saveRecognitionAsync() {
        // Returns without scheduling when recognition was never created.
        if (recognition == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveRecognition);
    }

    // ------------------------------------------------------------------
    // Módulo ejército
    // ------------------------------------------------------------------

    /**
     * Arranca el sistema militar: guardias, divisiones, patrullas y
     * ocupación. Requiere territorio; la diplomacia se enlaza si está activa.
     */
    private void enableMilitary() {
        // Either "military" or "guards" enables the module.
        if (!pluginConfig.isModuleEnabled("military")
                && !pluginConfig.isModuleEnabled("guards")) {
            getLogger().info("Military module disabled, skipping.");
            return;
        }
        if (territoryManager == null) {
            getLogger().warning("Military needs the territory module; enable 'territory' to use it.");
            return;
        }
        militaryManager = new com.taldator.craftyourpapers.military.MilitaryManager(territoryManager);
        // Settings are installed before restore; the restored serial keeps newly created military
        // records from clashing with loaded ones.
        militaryManager.updateSettings(readMilitarySettings());

        militaryStore = new com.taldator.craftyourpapers.storage.YamlMilitaryStore(
                getDataFolder(), getLogger());
        try {
            com.taldator.craftyourpapers.storage.YamlMilitaryStore.LoadedMilitary data =
                    militaryStore.load();
            militaryManager.restore(data.guards(), data.divisions(), data.patrols(),
                    data.occupations(), data.trainings(), data.serial());
            getLogger().info(() -> "Loaded " + data.guards().size() + " guards, "
                    + data.divisions().size() + " divisions, "
                    + data.occupations().size() + " occupations.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load military data, starting empty", e);
        }

        // The engine is built after the guard service because it takes it as a dependency; the
        // diplomacy manager is only attached when diplomacy was enabled earlier in onEnable.
        guardService = new com.taldator.craftyourpapers.military.GuardService(this);
        militaryEngine = new com.taldator.craftyourpapers.military.MilitaryEngine(
                this, territoryManager, militaryManager, guardService);
        if (diplomacyManager != null) {
            militaryEngine.setDiplomacyManager(diplomacyManager);
        }
        // The guard, division and patrol commands share the same manager, and the guard and
        // division commands also share the engine, so state changed by one is visible to the
        // others.
        guardCommands = new com.taldator.craftyourpapers.command.guard.GuardCommands(
                this, territoryManager, militaryManager, guardService, militaryEngine);
        divisionCommands = new com.taldator.craftyourpapers.command.guard.DivisionCommands(
                this, territoryManager, militaryManager, militaryEngine);
        patrolCommands = new com.taldator.craftyourpapers.command.guard.PatrolCommands(
                this, territoryManager, militaryManager);

        // The engine is itself an event listener; the guard and occupation listeners are
        // registered alongside it.
        getServer().getPluginManager().registerEvents(militaryEngine, this);
        getServer().getPluginManager().registerEvents(
                new com.taldator.craftyourpapers.listener.GuardListener(
                        guardService, militaryManager, militaryEngine), this);
        getServer().getPluginManager().registerEvents(
                new com.taldator.craftyourpapers.listener.OccupationListener(
                        this, territoryManager, militaryManager), this);
        // The military manager is injected into both territory listeners after the fact, as with
        // diplomacy and organizations.
        if (protectionListener != null) {
            protectionListener.setMilitaryManager(militaryManager);
        }
        if (titleListener != null) {
            titleListener.setMilitaryManager(militaryManager);
        }

        // The engine is started only after commands, listeners and diplomacy are wired.
        militaryEngine.start();
    }

    private com.taldator.craftyourpapers.military.MilitarySettings readMilitarySettings() {
        // Snapshot of the military values from the current configuration, used at enable time and
        // by reloadPlugin.
        PluginConfig config = pluginConfig;
        return new com.taldator.craftyourpapers.military.MilitarySettings(
                config.getGuardsPerMember(),
                config.getGuardLeashBlocks(),
                config.getGuardEngageRange(),
                config.getTrainMinutesLight(),
                config.getTrainMinutesNormal(),
                config.getTrainMinutesIntense(),
                config.getDeathRiskNormal(),
                config.getDeathRiskIntense(),
                config.getOccupyBaseRate(),
                config.getLootRobPercent(),
                config.getLootCooldownHours(),
                config.getFallMinutes(),
                config.getFallMinGuards());
    }

    /** Libera las ocupaciones entre la pareja; guarda si hubo cambios. */
    public void liberateWarPair(UUID a, UUID b) {
        // Does nothing when military is off; an asynchronous save is scheduled only when
        // liberatePair reports at least one occupation released.
        if (militaryManager == null) return;
        try {
            if (militaryManager.liberatePair(a, b) > 0) {
                saveMilitaryAsync();
            }
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not liberate war pair", e);
        }
    }

    /** Guarda el estado militar (solo si hubo cambios). */
    public void saveMilitary() {
        // Writes only when the military manager reports changes, which is why loyaltyConsequences
        // calls markDirty after changing a guard's warned flag directly.
        com.taldator.craftyourpapers.military.MilitaryManager manager = militaryManager;
        com.taldator.craftyourpapers.storage.YamlMilitaryStore store = militaryStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            if (!manager.isDirty()) {
                return;
            }
            com.taldator.craftyourpapers.military.MilitaryManager.MilitarySnapshot snapshot =
                    manager.snapshot();
            store.save(snapshot.guards(), snapshot.divisions(), snapshot.patrols(),
                    snapshot.occupations(), snapshot.trainings(), snapshot.serial());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save military data", e);
        }
    }

    /** Programa un guardado asíncrono del estado militar. */
    public void saveMilitaryAsync() {
        // Returns without scheduling when military is off.
        if (militaryManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveMilitary);
    }

    // ------------------------------------------------------------------
    // Módulo tratados
    // ------------------------------------------------------------------

    /**
     * Arranca los tratados. Va ligado al módulo {@code diplomacy} y necesita
     * territorio y diplomacia activos; sin ellos se avisa y se salta.
     */
    private void enableTreaties() {
        // Treaties look only at the "diplomacy" flag and return silently when it is off, so a
        // server using only "vassalage" has diplomacy without treaties.
        if (!pluginConfig.isModuleEnabled("diplomacy")) return;
        if (territoryManager == null || diplomacyManager == null) {
            getLogger().warning("Treaties need territory and diplomacy.");
            return;
        }
        treatyManager = new com.taldator.craftyourpapers.treaty.TreatyManager();
        treatyStore = new com.taldator.craftyourpapers.storage.YamlTreatyStore(
                getDataFolder(), getLogger());
        try {
            treatyManager.restore(treatyStore.load());
            getLogger().info("Treaties loaded.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load treaty data, starting empty", e);
        }
        // The economy and military managers are passed as they are and may be null when those
        // modules were skipped.
        treatyCommands = new com.taldator.craftyourpapers.command.treaty.TreatyCommands(
                this, territoryManager, diplomacyManager,
                economyManager, militaryManager, treatyManager);
    }

    /** Guarda el estado de los tratados (solo si hubo cambios). */
    public void saveTreaties() {
        // Writes only when the treaty manager reports changes.
        com.taldator.craftyourpapers.treaty.TreatyManager manager = treatyManager;
        com.taldator.craftyourpapers.storage.YamlTreatyStore store = treatyStore;
        if (manager == null || store == null) return;
        try {
            if (!manager.isDirty()) return;
            store.save(manager.snapshot().treaties());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save treaty data", e);
        }
    }

    /** Programa un guardado asíncrono de los tratados. */
    public void saveTreatiesAsync() {
        if (treatyManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveTreaties);
    }

    // ------------------------------------------------------------------
    // Ideología y religión
    // ------------------------------------------------------------------

    /**
     * Arranca ideología y religión. Requiere territorio. La religión se apaga
     * a voluntad conservando la ideología. La ideología influye en la
     * inflación (vía EconomyManager), en el ejército (vía MilitaryManager) y
     * en la devoción y los dividendos (vía tick).
     */
    private void enableFaith() {
        // Needs territory; ideology lives on Nation, so it works whether or not religion is
        // enabled.
        if (territoryManager == null) {
            return;
        }
        // Ideology commands exist whenever territory does. The devotion and dividend timer
        // registered at the end of this method also runs regardless of the religion flag.
        ideologyCommands = new com.taldator.craftyourpapers.command.ideology.IdeologyCommands(
                this, territoryManager);
        // The faith manager, its store and commands exist only with the "religion" flag;
        // tickDevotion is skipped while faithManager is null.
        if (pluginConfig.isModuleEnabled("religion")) {
            faithManager = new com.taldator.craftyourpapers.faith.FaithManager();
            faithManager.setMaxTemples(pluginConfig.getFaithMaxTemples());
            faithStore = new com.taldator.craftyourpapers.storage.YamlFaithStore(
                    getDataFolder(), getLogger());
            try {
                com.taldator.craftyourpapers.storage.YamlFaithStore.LoadedFaith data = faithStore.load();
                faithManager.restore(data.faiths(), data.temples());
                getLogger().info(() -> "Loaded " + data.faiths().size() + " faiths.");
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "Could not load faith data, starting empty", e);
            }
            faithCommands = new com.taldator.craftyourpapers.command.faith.FaithCommands(
                    this, territoryManager, faithManager);
        } else {
            getLogger().info("Religion disabled, skipping (ideology stays).");
        }
        // La ideología ajusta la inflación de cada nación.
        if (economyManager != null) {
            // Multiplier per nation: isolationist gives 0.0, which removes inflation, mercantilist
            // 0.5, which halves it, and any other ideology or an unknown nation id 1.0.
            economyManager.setInflationMultiplier(nationId -> {
                Nation faithNation =
                        territoryManager.getNation(nationId);
                if (faithNation == null) return 1.0;
                return switch (faithNation.getIdeology()) {
                    case ISOLATIONIST -> 0.0;
                    case MERCANTILIST -> 0.5;
                    default -> 1.0;
                };
            });
        }
        // El ejército consulta la ideología de cada nación; sin nación, "NONE".
        if (militaryManager != null) {
            // The provider reports the ideology's enum name, or "NONE" when the id matches no
            // nation.
            militaryManager.setIdeologyProvider(nationId -> {
                Nation faithNation =
                        territoryManager.getNation(nationId);
                return faithNation == null ? "NONE" : faithNation.getIdeology().name();
            });
        }

        // Devoción y dividendos de comercio.
        getServer().getScheduler().runTaskTimer(this, this::faithTradeTick, 6000L, 12000L);
    }

    /** Tick único: devoción horaria + dividendos por ciclo, cada uno a su ritmo. */
    void faithTradeTick() {
        // Runs every ten minutes; devotion is due once 3,600,000 ms have passed, and dividends
        // once the configured minutes have passed, for example 30 minutes gives 1,800,000 ms. Each
        // timestamp is stamped before its work runs, so a failure waits a full period before
        // retrying.
        try {
            long now = System.currentTimeMillis();
            // Devoción: una vez por hora.
            boolean devotionDue = now - lastFaithTradeCycle >= 3_600_000L;
            // Dividendos del comercio: ciclo propio (trade dividend-minutes).
            boolean dividendDue = now - lastDividendCycle >= pluginConfig.getTradeDividendMinutes() * 60_000L;
            if (!devotionDue && !dividendDue) {
                return;
            }
            if (devotionDue) {
                lastFaithTradeCycle = now;
            }
            if (dividendDue) {
                lastDividendCycle = now;
            }
            // Devotion needs the faith manager, so it stops when religion is off; dividends run
            // without religion, and payDividends checks its own dependencies.
            if (devotionDue && faithManager != null && territoryManager != null) {
                tickDevotion();
            }
            if (dividendDue) {
                payDividends();
            }
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not tick faith and trade", e);
        }
    }

    private void tickDevotion() {
        // Devotion is granted directly on the Nation objects held by the territory manager.
        boolean changed = false;
        int base = pluginConfig.getFaithDevotionPerCycle();
        for (Nation nation : territoryManager.getAllNations()) {
            // Nations without a faith or already at 100 or more are skipped.
            if (nation.getFaithId() == null || nation.getDevotion() >= 100) {
                continue;
            }
            // +2 si tiene templo; los teocráticos, el doble.
            int gain = base + (faithManager.templesOf(nation.getId()).isEmpty() ? 0 : 2);
            // With a base of 1, a nation with a temple gains 1 + 2 = 3 and a theocratic one
            // doubles that to 6; without a temple a theocratic nation gains 2.
            if (nation.getIdeology().name().equals("THEOCRATIC")) {
                gain *= 2;
            }
            // A base of zero or below yields no gain, unless a temple lifts it above zero, and
            // such nations are left untouched.
            if (gain > 0) {
                nation.setDevotion(nation.getDevotion() + gain);
                changed = true;
            }
        }
        if (changed) {
            // Marked dirty explicitly so the dirty check in saveTerritory(false) sees the devotion
            // changes made directly on the Nation objects.
            territoryManager.markDirty();
            saveTerritory(false);
        }
    }

    /** Dividendo del comercio: % del tesoro a los reinos con socios comerciales. */
    private void payDividends() {
        // Needs economy, diplomacy and territory; without diplomacy no nation can have a trade
        // partner.
        com.taldator.craftyourpapers.economy.EconomyManager economy = economyManager;
        com.taldator.craftyourpapers.diplomacy.DiplomacyManager diplo = diplomacyManager;
        if (economy == null || diplo == null || territoryManager == null) {
            return;
        }
        double percent = pluginConfig.getTradeDividendPercent();
        long cap = pluginConfig.getTradeDividendCap();
        // A percentage of zero or below turns dividends off before any nation is scanned.
        if (percent <= 0) {
            return;
        }
        boolean paid = false;
        for (Nation nation : territoryManager.getAllNations()) {
            // Socio comercial = relación trade con algún otro reino.
            boolean trades = false;
            // Each nation is compared with every other nation and the search stops at the first
            // TRADE relation found, so the cost grows with the square of the number of nations.
            for (Nation other : territoryManager.getAllNations()) {
                if (!other.getId().equals(nation.getId())
                        && diplo.getRelation(nation.getId(), other.getId()) == RelationType.TRADE) {
                    trades = true;
                    break;
                }
            }
            if (!trades) {
                continue;
            }
            // The dividend is a floored share of the treasury capped by the setting: a balance of
            // 1000 at 5 % gives 50, and with a cap of 40 the income is 40.
            long income = Math.min(cap, (long) Math.floor(
                    economy.balanceOf(nation.getId()) * percent / 100.0));
            // Los mercantilistas cobran el doble de dividendos, con el doble de tope.
            if (nation.getIdeology().name().equals("MERCANTILIST")) {
                // Mercantilists get the already capped amount doubled, limited by twice the cap:
                // from 40 with a cap of 40 the result is min(80, 80) = 80.
                income = Math.min(cap * 2, income * 2);
            }
            // An income of zero or below, for example from an empty treasury, pays nothing; refund
            // is used to credit the treasury.
            if (income > 0) {
                economy.refund(nation.getId(), income);
                paid = true;
                broadcastNation(nation.getId(), "trade-dividend",
                        Messages.Placeholder.of(
                                "amount", String.valueOf(income)));
            }
        }
        // The economy is saved once at the end, and only if at least one nation received a
        // dividend.
        if (paid) {
            saveEconomy();
        }
    }

    /** Guarda el estado de la religión (solo si hubo cambios). */
    public void saveFaiths() {
        // Writes only when the faith manager reports changes.
        com.taldator.craftyourpapers.faith.FaithManager manager = faithManager;
        com.taldator.craftyourpapers.storage.YamlFaithStore store = faithStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            if (!manager.isDirty()) {
                return;
            }
            com.taldator.craftyourpapers.faith.FaithManager.FaithSnapshot snapshot = manager.snapshot();
            store.save(snapshot.faiths(), snapshot.temples());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save faith data", e);
        }
    }

    /** Programa un guardado asíncrono de la religión. */
    public void saveFaithsAsync() {
        // Returns without scheduling when religion is off.
        if (faithManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveFaiths);
    }

    /** Milisegundos que faltan para poder cambiar la ideología de {@code nationId}. */
    public long getIdeologyCooldown(UUID nationId, long now) {
        // With a 24-hour cooldown and a change made one hour ago the result is 24 × 3,600,000 −
        // 3,600,000 = 82,800,000 ms; once the cooldown has passed, or for an unknown nation, the
        // result is 0.
        Nation nation =
                territoryManager == null ? null : territoryManager.getNation(nationId);
        if (nation == null) return 0L;
        long wait = pluginConfig.getIdeologyCooldownHours() * 3_600_000L;
        return Math.max(0L, nation.getIdeologyChangedAt() + wait - now);
    }

    /** Anota en la nación el momento del último cambio de ideología. */
    public void stampIdeologyChange(UUID nationId, long now) {
        // Does nothing when territory is off or the nation id is unknown; the timestamp is written
        // on the Nation object that getIdeologyCooldown reads.
        Nation nation =
                territoryManager == null ? null : territoryManager.getNation(nationId);
        if (nation != null) {
            nation.setIdeologyChangedAt(now);
        }
    }

    // ------------------------------------------------------------------
    // Habitantes y camas
    // ------------------------------------------------------------------

    /**
     * Arranca los habitantes. Requiere territorio; el comercio usa la
     * economía y la diplomacia si están activas.
     */
    private void enableInhabitants() {
        // Inhabitants have their own flag; with territory off they are skipped with a warning.
        if (!pluginConfig.isModuleEnabled("inhabitants")) {
            getLogger().info("Inhabitants module disabled, skipping.");
            return;
        }
        if (territoryManager == null) {
            getLogger().warning("Inhabitants need the territory module.");
            return;
        }
        inhabitantManager = new com.taldator.craftyourpapers.inhabitants.InhabitantManager();
        inhabitantStore = new com.taldator.craftyourpapers.storage.YamlInhabitantStore(
                getDataFolder(), getLogger());
        try {
            // The store's loaded data is handed to restore in one call; a RuntimeException leaves
            // the manager empty.
            inhabitantManager.restore(inhabitantStore.load());
            getLogger().info("Inhabitants loaded.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load inhabitant data, starting empty", e);
        }
        // The inhabitant tick is registered on the main thread every 1200 ticks, one minute, once
        // the commands and the trade listener are in place.
        inhabitantCommands = new com.taldator.craftyourpapers.command.inhabitant.InhabitantCommands(
                this, territoryManager, inhabitantManager);

        // The trade listener receives the economy and diplomacy managers as they are, and either
        // may be null when its module was skipped.
        com.taldator.craftyourpapers.listener.TradeListener trade =
                new com.taldator.craftyourpapers.listener.TradeListener(this, territoryManager, inhabitantManager);
        trade.setEconomyManager(economyManager);
        trade.setDiplomacyManager(diplomacyManager);
        getServer().getPluginManager().registerEvents(trade, this);

        // Tick periódico: estado de las camas, retirada de los sin casa y
        // control de la correa.
        getServer().getScheduler().runTaskTimer(this, this::inhabitantTick, 1200L, 1200L);
    }

    /**
     * Tick de habitantes cuya cama esté en un chunk cargado: marca sin casa a
     * quien perdió la cama, lo retira tras {@code homeless-expire-minutes},
     * lo rehabilita si la cama vuelve y devuelve a su cama a quien se aleja
     * más de la correa fuera de su provincia.
     */
    void inhabitantTick() {
        // Needs the inhabitant manager and territory; nothing is saved unless a registration
        // changed during the pass.
        com.taldator.craftyourpapers.inhabitants.InhabitantManager manager = inhabitantManager;
        if (manager == null || territoryManager == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            // With 30 minutes, a homeless inhabitant is removed after 1,800,000 ms; zero or below
            // disables removal.
            long expire = pluginConfig.getHomelessExpireMinutes() * 60_000L;
            int leash = pluginConfig.getInhabitantLeashBlocks();
            boolean changed = false;

            for (com.taldator.craftyourpapers.inhabitants.InhabitantManager.Inhabitant inh
                    : manager.all()) {
                org.bukkit.World world = getServer().getWorld(inh.homeChunk().worldId());
                // Only inhabitants whose bed lies in a loaded chunk are processed; the shift by 4
                // turns a block coordinate into a chunk coordinate, so 17 maps to 1 and -1 to -1.
                if (world == null || !world.isChunkLoaded(inh.bedX() >> 4, inh.bedZ() >> 4)) {
                    continue;
                }
                org.bukkit.block.Block bed = world.getBlockAt(inh.bedX(), inh.bedY(), inh.bedZ());
                // Any block tagged as a bed counts, whatever its colour.
                boolean bedded = org.bukkit.Tag.BEDS.isTagged(bed.getType());

                // The first tick that finds no bed registers the homeless form stamped with now
                // and moves on, so expiry is measured from that tick.
                if (!bedded && !inh.isHomeless()) {
                    manager.register(inh.homeless(now));
                    changed = true;
                    continue;
                }
                // An already homeless inhabitant is removed only once the expiry has passed; until
                // then it stays registered and is checked again each minute.
                if (!bedded && expire > 0 && now - inh.homelessSince() > expire) {
                    manager.unregister(inh.villagerId());
                    changed = true;
                    continue;
                }
                // A bed found again for a homeless inhabitant restores the housed form at the same
                // coordinates and home chunk.
                if (bedded && inh.isHomeless()) {
                    manager.register(inh.housed(inh.bedX(), inh.bedY(), inh.bedZ(), inh.homeChunk()));
                    changed = true;
                    continue;
                }
                // Correa: fuera de su provincia y lejos de su cama, vuelve.
                if (bedded) {
                    // The leash is only enforced for a villager entity that is currently loaded
                    // and alive.
                    org.bukkit.entity.Entity entity = getServer().getEntity(inh.villagerId());
                    if (!(entity instanceof Villager villager) || villager.isDead()) {
                        continue;
                    }
                    com.taldator.craftyourpapers.territory.Claim claim =
                            territoryManager.getClaim(com.taldator.craftyourpapers.territory.ChunkKey
                                    .of(villager.getLocation()));
                    // Home means standing in a claim of the inhabitant's nation and the same
                    // province; Objects.equals treats two null province ids as equal.
                    boolean home = claim != null && claim.nationId().equals(inh.nationId())
                            && Objects.equals(claim.provinceId(), inh.provinceId());
                    // Squared distances avoid a square root: a leash of 32 compares against 1024,
                    // and the cast to long keeps leash × leash from overflowing int.
                    if (!home && villager.getLocation().distanceSquared(bed.getLocation())
                            > (long) leash * leash) {
                        // The offset centres the villager on the bed block and lifts it one block
                        // up.
                        villager.teleport(bed.getLocation().add(0.5, 1, 0.5));
                    }
                }
            }
            if (changed) {
                saveInhabitants();
            }
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not tick inhabitants", e);
        }
    }

    /** Guarda los habitantes registrados (solo si hubo cambios). */
    public void saveInhabitants() {
        // Writes only when the inhabitant manager reports changes.
        com.taldator.craftyourpapers.inhabitants.InhabitantManager manager = inhabitantManager;
        com.taldator.craftyourpapers.storage.YamlInhabitantStore store = inhabitantStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            if (!manager.isDirty()) {
                return;
            }
            store.save(manager.snapshot().inhabitants());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save inhabitant data", e);
        }
    }

    /** Programa un guardado asíncrono de los habitantes. */
    public void saveInhabitantsAsync() {
        if (inhabitantManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::saveInhabitants);
    }

    // ------------------------------------------------- pagadores y nóminas

    /**
     * Arranca los pagadores. Necesita territorio y economía: las nóminas se
     * pagan desde la tesorería y se cuentan por días del juego.
     */
    private void enablePayroll() {
        // Payroll has no module flag and needs territory and economy; the rules are paid from
        // treasuries and counted in game days.
        if (territoryManager == null || economyManager == null) {
            getLogger().warning("Payroll needs territory and economy.");
            return;
        }
        payrollManager = new com.taldator.craftyourpapers.labor.PayrollManager();
        payrollStore = new com.taldator.craftyourpapers.storage.YamlPayrollStore(
                getDataFolder(), getLogger());
        try {
            payrollManager.restore(payrollStore.load());
            getLogger().info("Payroll loaded.");
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not load payroll data, starting empty", e);
        }
        // The payroll tick runs on the main thread every 12000 ticks, ten minutes, after an
        // initial 6000-tick delay.
        payrollCommands = new com.taldator.craftyourpapers.command.payroll.PayrollCommands(
                this, territoryManager, payrollManager);
        // Barrido cada 10 minutos.
        getServer().getScheduler().runTaskTimer(this, this::payrollTick, 6000L, 12000L);
    }

    /** Día actual del juego, medido en el primer mundo normal (o el primero si no hay). */
    public long currentDay() {
        // Returns -1 when no world is loaded, which payrollTick treats as a reason to skip the
        // pass.
        java.util.List<org.bukkit.World> worlds = getServer().getWorlds();
        if (worlds.isEmpty()) return -1L;
        org.bukkit.World world = worlds.get(0);
        // The first world with the NORMAL environment wins; if none exists, the first world in the
        // server list is used.
        for (org.bukkit.World candidate : worlds) {
            if (candidate.getEnvironment() == org.bukkit.World.Environment.NORMAL) {
                world = candidate;
                break;
            }
        }
        // A Minecraft day lasts 24000 ticks, so a full time of 50000 gives day 2.
        return world.getFullTime() / 24_000L;
    }

    /** Resultado de una nómina al cumplirse. */
    public enum PayResult { PAID, MISSED, EMPTY }

    /**
     * Liquida una nómina para su día: el total = unidades × nº de
     * beneficiarios (los miembros con el rango, sin contar al líder o dueño,
     * o la guardia del pagador). Sin saldo para todo, la nómina se salta
     * entera y la guardia pierde lealtad.
     */
    public PayResult runPayrollRule(com.taldator.craftyourpapers.labor.PayrollManager.Rule rule, long day) {
        // The GUARDS target is checked before the payer kind, so any rule aimed at guards pays the
        // guards that militaryManager lists for the payer id. Otherwise the earners are nation
        // members or organization members holding the rule's rank, excluding the leader or owner.
        Objects.requireNonNull(rule, "rule");
        // Beneficiarios: los miembros del pagador con ese rango, o la guardia
        // del reino si el objetivo es GUARDS.
        java.util.List<UUID> earners = new ArrayList<>();
        java.util.List<UUID> earnerGuards = new ArrayList<>();
        if (rule.target() == com.taldator.craftyourpapers.labor.PayrollManager.TargetKind.GUARDS) {
            // Without the military module a guard rule returns EMPTY without marking the day, so
            // it remains due.
            if (militaryManager == null) return PayResult.EMPTY;
            for (com.taldator.craftyourpapers.military.Guard guard
                    : militaryManager.guardsOf(rule.payerId())) {
                earnerGuards.add(guard.getId());
            }
        } else if (rule.payerKind() == com.taldator.craftyourpapers.labor.PayrollManager.PayerKind.NATION) {
            Nation nation = territoryManager.getNation(rule.payerId());
            if (nation == null) return PayResult.EMPTY;
            for (UUID member : nation.getAllMemberIds()) {
                // Leaders are never earners; a member without a rank maps to an empty string,
                // which matches a rule only if its rank id is empty.
                if (!nation.isLeader(member) && rule.rankId().equals(rankIdOf(nation, member))) {
                    earners.add(member);
                }
            }
        } else {
            com.taldator.craftyourpapers.orgs.OrgManager orgs = orgManager;
            com.taldator.craftyourpapers.orgs.Organization org = orgs == null ? null
                    : orgs.getOrg(rule.payerId());
            // An organization payer that no longer exists, or any organization rule while
            // organizations are off, returns EMPTY without advancing the day.
            if (org == null) return PayResult.EMPTY;
            for (UUID member : org.getAllMemberIds()) {
                if (!org.isOwner(member)
                        && rule.rankId().equals(org.getRanks().getMembers().get(member))) {
                    earners.add(member);
                }
            }
        }
        if (earners.isEmpty() && earnerGuards.isEmpty()) {
            // A rule with no earners still advances its day, so it is not retried until its next
            // due day.
            payrollManager.markPaid(rule.id(), day); // nada que cobrar: se corre el día
            return PayResult.EMPTY;
        }
        // The total covers every earner at the rule amount: 5 units for 3 members and 2 guards is
        // 5 × 5 = 25.
        long total = rule.amount() * (earners.size() + earnerGuards.size());
        // The whole payroll is skipped when the treasury cannot cover it; with a balance of 24
        // against a total of 25 nobody is paid.
        if (economyManager.balanceOf(rule.payerId()) < total) {
            // Sin saldo: no cobra nadie y la guardia pierde lealtad.
            for (UUID guardId : earnerGuards) {
                com.taldator.craftyourpapers.military.Guard guardia = militaryManager.getGuard(guardId);
                if (guardia != null) {
                    // Each guard on an unpaid payroll loses the configured loyalty; ranked members
                    // receive only the broadcast.
                    militaryManager.addLoyalty(guardId, -pluginConfig.getLoyaltyMissedLoss());
                }
            }
            // The rule is identified in the message by the first eight characters of its UUID
            // string.
            broadcastPayer(rule.payerId(), "payroll-missed",
                    Messages.Placeholder.of(
                            "id", rule.id().toString().substring(0, 8)),
                    Messages.Placeholder.of("total", String.valueOf(total)));
            payrollManager.markPaid(rule.id(), day); // se salta entera y se corre el día
            saveEconomy();
            saveMilitary();
            return PayResult.MISSED;
        }
        // Charged once for the full total after the balance check; each earner is then credited
        // the per-head amount in their wallet.
        economyManager.charge(rule.payerId(), total);
        String payerName = payerName(rule);
        for (UUID earner : earners) {
            economyManager.creditWallet(earner, rule.amount());
            Player online = getServer().getPlayer(earner);
            if (online != null && online.isOnline()) {
                // Only earners currently online are notified; offline players still receive the
                // credit.
                messages.send(online, "wallet-received",
                        Messages.Placeholder.of(
                                "units", String.valueOf(rule.amount())),
                        Messages.Placeholder.of("from", payerName));
            }
        }
        // Pagada en hora: la lealtad sube y se limpia el aviso si supera el umbral.
        for (UUID guardId : earnerGuards) {
            com.taldator.craftyourpapers.military.Guard guardia = militaryManager.getGuard(guardId);
            if (guardia == null) {
                continue;
            }
            // addLoyalty returns the new loyalty; reaching the warning threshold clears the warned
            // flag so a later drop can trigger the ultimatum again.
            int lealtad = militaryManager.addLoyalty(guardId, pluginConfig.getLoyaltyPaidGain());
            if (lealtad >= pluginConfig.getLoyaltyWarnBelow()) {
                guardia.setWarned(false); // recuperó la confianza
            }
        }
        // The day is marked paid and both economy and military are saved, since the charge and the
        // loyalty changes touch both.
        payrollManager.markPaid(rule.id(), day);
        saveEconomy();
        saveMilitary(); // pudo mover la lealtad de la guardia
        return PayResult.PAID;
    }

    private String rankIdOf(Nation nation, UUID member) {
        // An empty string stands for no rank, so it never equals a non-empty rank id in
        // runPayrollRule.
        com.taldator.craftyourpapers.ranks.Rank rank = nation.getRankOf(member);
        return rank == null ? "" : rank.getId();
    }

    private String payerName(com.taldator.craftyourpapers.labor.PayrollManager.Rule rule) {
        // Returns "?" when the payer nation or organization cannot be found, or when organizations
        // are off.
        if (rule.payerKind() == com.taldator.craftyourpapers.labor.PayrollManager.PayerKind.NATION) {
            Nation nation = territoryManager.getNation(rule.payerId());
            return nation == null ? "?" : nation.getName();
        }
        com.taldator.craftyourpapers.orgs.OrgManager orgs = orgManager;
        com.taldator.craftyourpapers.orgs.Organization org = orgs == null ? null : orgs.getOrg(rule.payerId());
        return org == null ? "?" : org.getName();
    }

    /** Avisa a los miembros en línea de un pagador, sea nación u organización. */
    private void broadcastPayer(UUID payerId, String key,
                                Messages.Placeholder... placeholders) {
        // An organization id is tried first; if none matches, the id is treated as a nation and
        // broadcastNation does the rest.
        com.taldator.craftyourpapers.orgs.OrgManager orgs = orgManager;
        if (orgs != null && orgs.getOrg(payerId) != null) {
            for (UUID member : orgs.getOrg(payerId).getAllMemberIds()) {
                Player player = getServer().getPlayer(member);
                if (player != null && player.isOnline()) {
                    messages.send(player, key, placeholders);
                }
            }
            return;
        }
        broadcastNation(payerId, key, placeholders);
    }

    /**
     * Tick de nóminas y lealtad. Liquida las nóminas vencidas del día de
     * juego; una vez por día nuevo penaliza la lealtad de la guardia sin
     * nómina, y en cada pasada aplica las consecuencias de lealtad baja.
     */
    void payrollTick() {
        // Needs payroll, territory and economy; a failure anywhere in the pass is logged and the
        // next timer run starts fresh.
        if (payrollManager == null || territoryManager == null || economyManager == null) {
            return;
        }
        try {
            long day = currentDay();
            // A negative day means no world is loaded, and no rules are settled.
            if (day < 0) {
                return;
            }
            // The payroll manager decides which rules are due for the current game day; each is
            // settled on its own, so one MISSED rule does not stop the others.
            for (com.taldator.craftyourpapers.labor.PayrollManager.Rule rule
                    : payrollManager.dueRules(day)) {
                runPayrollRule(rule, day);
            }
            // The daily loyalty decay runs once per game day, on the first pass that sees a new
            // day.
            if (day != lastLoyaltyDay) {
                lastLoyaltyDay = day;
                decayUncovered(day);
            }
            // Loyalty consequences run on every pass, so a guard that falls below a threshold is
            // handled within about ten minutes.
            loyaltyConsequences();
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not tick payroll", e);
        }
    }

    /**
     * Penaliza la lealtad de las guardias cuyo reino no paga ninguna nómina
     * de guardia: la desconfianza se acumula día a día.
     */
    private void decayUncovered(long day) {
        // Without the military module there are no guards to penalise.
        if (militaryManager == null) {
            return;
        }
        // Only rules that pay guards from a nation count as coverage; a guard rule whose payer is
        // an organization does not protect any nation's guards.
        java.util.Set<UUID> covered = new java.util.HashSet<>();
        for (com.taldator.craftyourpapers.labor.PayrollManager.Rule rule : payrollManager.allRules()) {
            if (rule.target()
                    == com.taldator.craftyourpapers.labor.PayrollManager.TargetKind.GUARDS
                    && rule.payerKind()
                    == com.taldator.craftyourpapers.labor.PayrollManager.PayerKind.NATION) {
                covered.add(rule.payerId());
            }
        }
        boolean changed = false;
        // Every guard of a nation without such a rule loses the configured loyalty once per game
        // day, so distrust builds up day after day.
        for (com.taldator.craftyourpapers.military.Guard guardia : militaryManager.allGuards()) {
            if (!covered.contains(guardia.getNationId())) {
                militaryManager.addLoyalty(guardia.getId(), -pluginConfig.getLoyaltyMissedLoss());
                changed = true;
            }
        }
        if (changed) {
            saveMilitary();
        }
    }

    /**
     * Consecuencias de la lealtad: por debajo de {@code warn-below} se avisa
     * una vez a la nación; por debajo de {@code desert-below} el guardia
     * deserta o se rebela.
     */
    private void loyaltyConsequences() {
        if (militaryManager == null) {
            return;
        }
        // The desertion test comes first, so a guard below both thresholds goes straight to
        // desertion and never receives the ultimatum.
        int warnBelow = pluginConfig.getLoyaltyWarnBelow();
        int desertBelow = pluginConfig.getLoyaltyDesertBelow();
        // One Random instance is created per pass and shared by every desertion roll in it.
        java.util.Random random = new java.util.Random();
        // Copia: la deserción modifica la lista de guardias.
        for (com.taldator.craftyourpapers.military.Guard guardia
                : new ArrayList<>(militaryManager.allGuards())) {
            // A guard dismissed earlier in this pass (a rebellion takes its whole division) is
            // skipped.
            if (militaryManager.getGuard(guardia.getId()) == null) {
                continue;
            }
            int loyalty = guardia.getLoyalty();
            if (loyalty < desertBelow) {
                processDesertion(guardia, random);
            } else if (loyalty < warnBelow && !guardia.isWarned()) {
                guardia.setWarned(true);
                // The flag is set directly on the guard, so the manager is marked dirty by hand
                // before saveMilitary, which would otherwise skip the write.
                militaryManager.markDirty();
                saveMilitary();
                broadcastNation(guardia.getNationId(), "guard-ultimatum",
                        Messages.Placeholder.of(
                                "name", guardia.getName()),
                        Messages.Placeholder.of(
                                "loyalty", String.valueOf(loyalty)));
            }
        }
    }

    /** Deserción según la naturaleza del contrato. */
    private void processDesertion(com.taldator.craftyourpapers.military.Guard guardia,
                                  java.util.Random random) {
        UUID home = guardia.getNationId();
        // A voluntary guard always quits: its body is released, the guard is dismissed and its
        // former nation is told.
        if (!guardia.isForced()) {
            // Voluntario: se marcha.
            turnHostile(guardia);
            militaryManager.dismiss(guardia.getId());
            saveMilitary();
            broadcastNation(home, "guard-quit",
                    Messages.Placeholder.of("name", guardia.getName()));
            return;
        }
        // Forzado: según el azar deserta al enemigo, se rebela o se queda.
        double roll = random.nextDouble();
        // A single roll decides the outcome: with a desert chance of 0.3 and a rebel chance of
        // 0.2, a roll of 0.1 defects, 0.4 rebels and 0.6 stays.
        double desertChance = pluginConfig.getDesertChance();
        double rebelChance = pluginConfig.getRebelChance();
        if (roll < desertChance) {
            UUID enemy = strongestEnemy(home);
            if (enemy != null) {
                defect(guardia, home, enemy);
                return;
            }
            // Sin enemigo al que pasarse, se rebela.
        }
        // A roll meant for defection with no eligible enemy falls through here and, being below
        // desertChance, is also below the combined threshold, so the guard rebels instead.
        if (roll < desertChance + rebelChance) {
            rebel(guardia);
        }
    }

    /** El reino en guerra con {@code home} con más poder militar que aún acepte guardias. */
    private UUID strongestEnemy(UUID home) {
        // Without diplomacy or military there is no enemy, which makes a forced guard rebel rather
        // than defect.
        if (diplomacyManager == null || militaryManager == null) {
            return null;
        }
        UUID best = null;
        // The sentinel of -1 lets an enemy with zero might still be chosen.
        int bestMight = -1;
        for (Nation nation : territoryManager.getAllNations()) {
            if (nation.getId().equals(home)
                    || diplomacyManager.getRelation(home, nation.getId())
                    != RelationType.WAR) {
                continue;
            }
            // An enemy already at its guard cap is skipped, so defection never pushes a nation
            // over its cap.
            if (militaryManager.countGuards(nation.getId())
                    >= militaryManager.cap(nation.getId())) {
                continue; // el cupo no se viola ni por deserción
            }
            int might = militaryManager.might(nation.getId());
            // Strictly greater might is needed to replace the current best, so among equals the
            // first nation in iteration order wins.
            if (might > bestMight) {
                bestMight = might;
                best = nation.getId();
            }
        }
        return best;
    }

    /** Se pasa al enemigo: cambia de nación y su cuerpo se re-etiqueta. */
    private void defect(com.taldator.craftyourpapers.military.Guard guardia, UUID home, UUID enemy) {
        // The body is looked up before the guard changes nation and is unassigned.
        org.bukkit.entity.Pillager body = militaryEngine == null
                ? null : militaryEngine.bodyOf(guardia);
        militaryManager.unassignGuard(guardia.getId());
        guardia.setNationId(enemy);
        Nation enemyNation = territoryManager.getNation(enemy);
        if (enemyNation != null) {
            guardia.setPost(enemyNation.getCapital());
        }
        // The defector starts at loyalty 50 with no pending warning in its new nation, and its
        // post moves to the enemy capital when that nation exists.
        guardia.setLoyalty(50);
        guardia.setWarned(false);
        // The body is re-tagged for the new owner with the enemy's colour, nation name and guard
        // name.
        if (body != null && guardService != null && enemyNation != null) {
            guardService.retag(body, enemy, com.taldator.craftyourpapers.identity.IdentityService
                    .colorOf(enemyNation) + enemyNation.getName() + " " + guardia.getName());
        }
        saveMilitary();
        broadcastNation(home, "guard-deserted",
                Messages.Placeholder.of("name", guardia.getName()),
                Messages.Placeholder.of(
                        "nation", enemyNation == null ? "?" : enemyNation.getName()));
        broadcastNation(enemy, "guard-deserted-in",
                Messages.Placeholder.of("name", guardia.getName()));
    }

    /** Se rebela: con su división entera si la tiene. */
    private void rebel(com.taldator.craftyourpapers.military.Guard guardia) {
        UUID home = guardia.getNationId();
        java.util.List<com.taldator.craftyourpapers.military.Guard> squad = new ArrayList<>();
        // A guard in a division takes with it every division member that still exists and belongs
        // to the same nation.
        if (guardia.getDivisionId() != null
                && militaryManager.getDivision(guardia.getDivisionId()) != null) {
            for (UUID memberId : militaryManager.getDivision(guardia.getDivisionId()).getGuards()) {
                com.taldator.craftyourpapers.military.Guard member = militaryManager.getGuard(memberId);
                if (member != null && member.getNationId().equals(home)) {
                    squad.add(member);
                }
            }
        }
        // Without a division, or with no matching members, the rebel goes alone.
        if (squad.isEmpty()) {
            squad.add(guardia);
        }
        // The broadcast uses the division name only when more than one guard rebels; a lone rebel
        // is named by itself.
        String label = squad.size() > 1 && guardia.getDivisionId() != null
                ? militaryManager.getDivision(guardia.getDivisionId()).getName()
                : guardia.getName();
        // Each rebel's body is released before the guard is dismissed, so turnHostile can still
        // find it.
        for (com.taldator.craftyourpapers.military.Guard rebel : squad) {
            turnHostile(rebel);
            militaryManager.dismiss(rebel.getId());
        }
        saveMilitary();
        broadcastNation(home, "guard-rebellion",
                Messages.Placeholder.of("name", label));
    }

    /** Libera el cuerpo del guardia y olvida el vínculo con él. */
    private void turnHostile(com.taldator.craftyourpapers.military.Guard guardia) {
        // Without the military engine no body can be found, and the guard record is left to the
        // caller.
        if (militaryEngine != null) {
            org.bukkit.entity.Pillager body = militaryEngine.bodyOf(guardia);
            if (body != null && guardService != null) {
                guardService.releaseToWild(body);
            }
            // The engine's link to the body is dropped even when no body was found.
            militaryEngine.forgetBody(guardia.getId());
        }
    }

    /** Guarda las nóminas (solo si hubo cambios). */
    public void savePayroll() {
        // Writes only when the payroll manager reports changes.
        com.taldator.craftyourpapers.labor.PayrollManager manager = payrollManager;
        com.taldator.craftyourpapers.storage.YamlPayrollStore store = payrollStore;
        if (manager == null || store == null) {
            return;
        }
        try {
            if (!manager.isDirty()) {
                return;
            }
            store.save(manager.snapshot().rules());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not save payroll data", e);
        }
    }

    /** Programa un guardado asíncrono de las nóminas. */
    public void savePayrollAsync() {
        // Returns without scheduling when payroll is off.
        if (payrollManager == null) return;
        getServer().getScheduler().runTaskAsynchronously(this, this::savePayroll);
    }

    // ------------------------------------------------------------------
    // Webmap
    // ------------------------------------------------------------------

    /** Arranca el webmap. Requiere territorio. */
    private void enableWebmaps() {
        // The webmap needs territory; the military manager is passed as it is and may be null.
        if (territoryManager == null) {
            return;
        }
        webmaps = new com.taldator.craftyourpapers.map.web.WebmapManager(
                this, territoryManager, militaryManager);
        // Started at enable time and stopped in onDisable.
        webmaps.start();
    }

    /** El gestor de webmap, o {@code null} si no se habilitó (territorio apagado). */
    public com.taldator.craftyourpapers.map.web.WebmapManager getWebmaps() {
        // Callers must handle null when territory is off.
        return webmaps;
    }

    /**
     * Marca naciones del webmap para repintar. Sin gestor no hace nada.
     *
     * @param nationIds reinos afectados por la mutación (puede venir vacío)
     */
    public void markWebmapDirty(UUID... nationIds) {
        // Does nothing without a webmap manager or when the array itself is null; an empty array
        // marks nothing.
        com.taldator.craftyourpapers.map.web.WebmapManager manager = webmaps;
        if (manager == null || nationIds == null) {
            return;
        }
        for (UUID nationId : nationIds) {
            manager.markDirty(nationId);
        }
    }

    /**
     * Limpia el rastro de la nación en los subsistemas y programa su
     * guardado.
     */
    public void clearNationData(UUID nationId) {
        // Each enabled subsystem drops its data about the nation. Invites and politics are only
        // cleared here, while the other subsystems also schedule an asynchronous save of their
        // stores.
        if (inviteService != null) {
            inviteService.clearNation(nationId);
        }
        if (politicsEngine != null) {
            politicsEngine.clearNation(nationId);
        }
        if (economyManager != null) {
            economyManager.clearNation(nationId);
            saveEconomyAsync();
        }
        if (diplomacyManager != null) {
            diplomacyManager.clearNation(nationId);
            saveDiplomacyAsync();
        }
        if (treatyManager != null) {
            treatyManager.clearNation(nationId);
            saveTreatiesAsync();
        }
        if (faithManager != null) {
            faithManager.clearNation(nationId);
            saveFaithsAsync();
        }
        if (inhabitantManager != null) {
            inhabitantManager.clearNation(nationId);
            saveInhabitantsAsync();
        }
        if (militaryManager != null) {
            militaryManager.clearNation(nationId);
            saveMilitaryAsync();
        }
        if (payrollManager != null) {
            payrollManager.clearPayer(nationId);
            savePayrollAsync();
        }
        if (orgManager != null) {
            // Organizations receive the territory manager too when clearing the nation.
            orgManager.clearNation(nationId, territoryManager);
            saveOrgsAsync();
        }
        if (recognition != null) {
            recognition.clearNation(nationId);
            saveRecognitionAsync();
        }
        if (bookManager != null) {
            bookManager.clearNation(nationId);
            saveBooksAsync();
        }
    }

    // ------------------------------------------------------------------
    // Accesores
    // ------------------------------------------------------------------

    public PluginConfig getPluginConfig() { return pluginConfig; }
    /**
     * The getters return the fields as they are, so any module that was skipped at startup yields
     * null and callers must check before use.
     */
    public Messages getMessages() { return messages; }
    public TerritoryManager getTerritoryManager() { return territoryManager; }
    public TerritoryCommands getTerritoryCommands() { return territoryCommands; }
    public RankCommands getRankCommands() { return rankCommands; }
    public FlagCommands getFlagCommands() { return flagCommands; }
    public InviteService getInviteService() { return inviteService; }
    public com.taldator.craftyourpapers.politics.PoliticsEngine getPoliticsEngine() { return politicsEngine; }
    public com.taldator.craftyourpapers.command.politics.PoliticsCommands getPoliticsCommands() { return politicsCommands; }
    public com.taldator.craftyourpapers.economy.EconomyManager getEconomyManager() { return economyManager; }
    public com.taldator.craftyourpapers.command.economy.EconomyCommands getEconomyCommands() { return economyCommands; }
    public com.taldator.craftyourpapers.diplomacy.DiplomacyManager getDiplomacyManager() { return diplomacyManager; }
    public com.taldator.craftyourpapers.command.diplo.DiplomacyCommands getDiplomacyCommands() { return diplomacyCommands; }
    public com.taldator.craftyourpapers.orgs.OrgManager getOrgManager() { return orgManager; }
    public com.taldator.craftyourpapers.command.org.OrgCommands getOrgCommands() { return orgCommands; }
    public com.taldator.craftyourpapers.recognition.RecognitionManager getRecognition() { return recognition; }
    public com.taldator.craftyourpapers.command.survey.SurveyCommands getSurveyCommands() { return surveyCommands; }
    public com.taldator.craftyourpapers.military.MilitaryManager getMilitary() { return militaryManager; }
    public com.taldator.craftyourpapers.military.MilitaryEngine getMilitaryEngine() { return militaryEngine; }
    public com.taldator.craftyourpapers.command.guard.GuardCommands getGuardCommands() { return guardCommands; }
    public com.taldator.craftyourpapers.command.guard.DivisionCommands getDivisionCommands() { return divisionCommands; }
    public com.taldator.craftyourpapers.command.guard.PatrolCommands getPatrolCommands() { return patrolCommands; }
    public com.taldator.craftyourpapers.treaty.TreatyManager getTreatyManager() { return treatyManager; }
    public com.taldator.craftyourpapers.command.treaty.TreatyCommands getTreatyCommands() { return treatyCommands; }
    public com.taldator.craftyourpapers.command.admin.AdminCommands getAdminCommands() { return adminCommands; }
    public com.taldator.craftyourpapers.military.GuardService getGuardService() { return guardService; }
    public com.taldator.craftyourpapers.faith.FaithManager getFaith() { return faithManager; }
    public com.taldator.craftyourpapers.inhabitants.InhabitantManager getInhabitants() { return inhabitantManager; }
    public com.taldator.craftyourpapers.command.inhabitant.InhabitantCommands getInhabitantCommands() { return inhabitantCommands; }
    public com.taldator.craftyourpapers.command.faith.FaithCommands getFaithCommands() { return faithCommands; }
    public com.taldator.craftyourpapers.command.ideology.IdeologyCommands getIdeologyCommands() { return ideologyCommands; }
    public com.taldator.craftyourpapers.labor.PayrollManager getPayrolls() { return payrollManager; }
    public com.taldator.craftyourpapers.command.payroll.PayrollCommands getPayrollCommands() { return payrollCommands; }
    public com.taldator.craftyourpapers.identity.IdentityService getIdentity() { return identity; }
    public com.taldator.craftyourpapers.command.title.TitleCommands getTitleCommands() { return titleCommands; }
    public com.taldator.craftyourpapers.books.BookManager getBookManager() { return bookManager; }
    public com.taldator.craftyourpapers.command.book.BookCommands getBookCommands() { return bookCommands; }
}
