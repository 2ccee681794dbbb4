/*
 * Routes the /cyp politics and /cyp revolution subcommands to handlers, which check that the
 * sender is a player in a nation, call the PoliticsEngine and report the result through message
 * keys. Changes to leader, government or nation existence go through the TerritoryManager and are
 * followed by a territory save. The public apply and announce methods take the outcome of a
 * referendum, election or revolution and look the nation up again before acting on it. The only
 * state the handler holds itself is govConfirms, which backs the two-step confirmation of a direct
 * government change.
 */
package com.taldator.craftyourpapers.command.politics;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.politics.Election;
import com.taldator.craftyourpapers.politics.Government;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.politics.PendingAction;
import com.taldator.craftyourpapers.politics.PoliticsEngine;
import com.taldator.craftyourpapers.politics.PoliticsService;
import com.taldator.craftyourpapers.politics.Referendum;
import com.taldator.craftyourpapers.politics.Revolution;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * The politics command tree: {@code /cyp politics ...} and {@code /cyp revolution ...}, plus the
 * binding-vote machinery and the application of referendum, election and revolution results.
 * Engine mutators are followed by {@code plugin.savePoliticsAsync()}.
 */
public final class PoliticsCommands {

    /**
     * Tab-completion candidates that mirror the switch cases in handlePolitics, election and
     * handleRevolution, so a new subcommand needs an entry here as well as a case there.
     */
    private static final List<String> POLITICS_SUBS = List.of("info", "government", "propose", "vote", "votes", "election");
    private static final List<String> ELECTION_SUBS = List.of("call", "join", "vote", "info");
    private static final List<String> REVOLUTION_SUBS = List.of("start", "support", "info", "cancel");

    /** How long a {@code /cyp politics government} change may be re-confirmed (two-step). */
    private static final long GOV_CONFIRM_MILLIS = 30_000L;

    /**
     * One unconfirmed direct government change: the requested target and the epoch-millisecond
     * time of the first request, checked against GOV_CONFIRM_MILLIS.
     */
    private record PendingGovChange(Government target, long askedAt) {
    }

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager manager;
    private final PoliticsEngine engine;
    /**
     * Keyed by player UUID, so each player has at most one pending change and a new request
     * replaces the old one. An entry is removed only when a confirmation succeeds; an expired
     * entry stays until the player's next request overwrites it.
     */
    private final Map<UUID, PendingGovChange> govConfirms = new ConcurrentHashMap<>();

    /**
     * Each dependency is checked eagerly, so a missing one fails at construction with a
     * NullPointerException naming the argument, not later inside a command.
     */
    public PoliticsCommands(CraftYourPapersPlugin plugin, TerritoryManager manager, PoliticsEngine engine) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.manager = Objects.requireNonNull(manager, "manager");
        this.engine = Objects.requireNonNull(engine, "engine");
    }

    // ── /cyp politics ───────────────────────────────────────────────────────────────────────

    public boolean handlePolitics(CommandSender sender, String label, String[] args) {
        // A bare /cyp politics shows the help. The method returns true on every path, and an
        // unknown subcommand gets its own message instead.
        if (args.length == 0) {
            sendPoliticsHelp(sender);
            return true;
        }
        // Locale.ROOT keeps the match independent of the server locale, so "INFO" lowercases to
        // "info" on a Turkish-locale JVM too.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "info" -> politicsInfo(sender);
            case "government" -> government(sender, args);
            case "propose" -> propose(sender, args);
            case "vote" -> vote(sender, args);
            case "votes" -> votes(sender);
            case "election" -> election(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * ownNation has already told the sender why it returned null (not a player, or not in a
     * nation), so a null here only needs an early return. Four lines follow: the header, the
     * government name, the leader's display name and the government's description text.
     */
    private void politicsInfo(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Nation nation = ownNation(sender);
        if (nation == null) {
            return;
        }
        sender.sendMessage(messages.prefixed("politics-info-header", Messages.Placeholder.of("nation", nation.getName())));
        sender.sendMessage(Messages.color(messages.get("politics-info-government",
                Messages.Placeholder.of("government", nation.getGovernment().name()))));
        sender.sendMessage(Messages.color(messages.get("politics-info-leader",
                Messages.Placeholder.of("leader", displayName(nation.getLeader())))));
        sender.sendMessage(Messages.color(messages.get(govDescKey(nation.getGovernment()))));
    }

    /**
     * The switch expression has no default, so adding a Government constant fails compilation here
     * until it is given a description key.
     */
    private static String govDescKey(Government government) {
        return switch (government) {
            case ABSOLUTE -> "gov-absolute-desc";
            case COUNCIL -> "gov-council-desc";
            case DEMOCRACY -> "gov-democracy-desc";
        };
    }

    /**
     * Order matters: player and argument check, nation lookup, name validation, same-government
     * check, then the permission decision. A REFERENDUM decision opens a binding vote, and any
     * decision other than DENIED or REFERENDUM falls through to the direct change, which is gated
     * by cooldown and confirmation.
     */
    private void government(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        // A console sender has already been told "player-only" by requirePlayer, so the usage line
        // goes only to players who left out the type.
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp politics government <ABSOLUTE|COUNCIL|DEMOCRACY>"));
            }
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        Government target = Government.parse(args[1]);
        // Government.parse runs first, but acceptance rests only on isNamedGovernment, so the
        // input must be one of the three names exactly, ignoring case and surrounding spaces,
        // whatever parse would make of other text.
        if (!isNamedGovernment(args[1])) {
            messages.send(sender, "politics-government-invalid");
            return;
        }
        if (target == nation.getGovernment()) {
            messages.send(sender, "politics-government-same");
            return;
        }
        // The decision depends on the current government and on whether the player is leader; the
        // player's level is not considered for this permission.
        PoliticsService.Decision decision = PoliticsService.decide(nation.getGovernment(),
                nation.isLeader(player.getUniqueId()), NationPermission.GOVERNMENT_CHANGE);
        if (decision == PoliticsService.Decision.DENIED) {
            messages.send(sender, "nation-not-leader");
            return;
        }
        if (decision == PoliticsService.Decision.REFERENDUM) {
            // The question shown to voters is built from the enum name, for example "Change
            // government to DEMOCRACY", and the PendingAction carries the target that
            // applyReferendum executes if the vote passes.
            openBindingVote(player, nation, "Change government to " + target.name(),
                    PendingAction.governmentChange(target), "politics-government-vote-opened");
            return;
        }
        // Direct change, gated by the government-change cooldown + a brief re-confirmation.
        long now = System.currentTimeMillis();
        // The cooldown is checked before the confirmation map, so a request made during cooldown
        // neither records a pending change nor consumes an earlier one.
        long cooldownLeft = engine.govChangeCooldownLeft(nation.getId(), now);
        if (cooldownLeft > 0) {
            messages.send(sender, "politics-government-cooldown",
                    Messages.Placeholder.of("time", formatDuration(cooldownLeft)));
            return;
        }
        PendingGovChange pending = govConfirms.get(player.getUniqueId());
        // Worked case: a request for COUNCIL at t=0 stores (COUNCIL, 0). Repeating it at t=20000
        // gives 20000 <= 30000, so it applies. Repeating it at t=31000 re-prompts and restarts the
        // window at 31000, and asking for DEMOCRACY in between replaces the pending COUNCIL.
        if (pending != null && pending.target() == target && now - pending.askedAt() <= GOV_CONFIRM_MILLIS) {
            govConfirms.remove(player.getUniqueId());
            // The same now is passed on, so the cooldown stamp matches the time used for the
            // cooldown check above.
            applyGovernmentChange(nation, target, now);
        } else {
            govConfirms.put(player.getUniqueId(), new PendingGovChange(target, now));
            messages.send(sender, "politics-government-confirm");
        }
    }

    /**
     * Null is rejected outright. " council " is accepted after trimming and uppercasing, while an
     * abbreviation such as "dem" is not.
     */
    private static boolean isNamedGovernment(String raw) {
        if (raw == null) {
            return false;
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        return normalized.equals("ABSOLUTE") || normalized.equals("COUNCIL") || normalized.equals("DEMOCRACY");
    }

    /**
     * Proposals are open votes without an action. The permission check also passes the seniority
     * flag that PoliticsService.senior derives from the player's level in the nation.
     */
    private void propose(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp politics propose <question>"));
            }
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        if (!PoliticsService.can(nation.getGovernment(), nation.isLeader(player.getUniqueId()),
                PoliticsService.senior(nation.getLevelOf(player.getUniqueId())), NationPermission.PROPOSE)) {
            messages.send(sender, "nation-no-permission");
            return;
        }
        // The words after "propose" are rejoined with single spaces. A 150-character question
        // keeps only its first 120 characters, and the announcement uses that same truncated text.
        String question = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (question.length() > 120) {
            question = question.substring(0, 120);
        }
        // Passing null as the action makes this a non-binding referendum; applyReferendum only
        // announces such a result when it passes. A null return is reported as not being in a
        // nation.
        Referendum referendum = engine.openReferendum(nation.getId(), player.getUniqueId(), question, null, System.currentTimeMillis());
        if (referendum == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        plugin.savePoliticsAsync();
        messages.send(sender, "politics-propose-opened", Messages.Placeholder.of("id", String.valueOf(referendum.getId())));
        broadcast(nation.getId(), "politics-propose-announce",
                Messages.Placeholder.of("id", String.valueOf(referendum.getId())),
                Messages.Placeholder.of("question", question));
    }

    /**
     * Needs both an id and a choice; plugin.resolvePolitics() runs before the id is parsed, so it
     * runs even when the id turns out to be invalid.
     */
    private void vote(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null || args.length < 3) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp politics vote <id> <yes|no>"));
            }
            return;
        }
        plugin.resolvePolitics();
        int id;
        // A non-numeric id such as "abc" gets the same "closed" message as an unknown or finished
        // vote instead of a usage line.
        try {
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException ex) {
            messages.send(sender, "politics-vote-closed");
            return;
        }
        // "yes", "y", "no" and "n" are accepted in any case; anything else, such as "maybe",
        // prints the usage and casts nothing.
        boolean yes = args[2].equalsIgnoreCase("yes") || args[2].equalsIgnoreCase("y");
        if (!yes && !args[2].equalsIgnoreCase("no") && !args[2].equalsIgnoreCase("n")) {
            sender.sendMessage(Messages.color("&cUsage: /cyp politics vote <id> <yes|no>"));
            return;
        }
        PoliticsEngine.VoteStatus status = engine.castVote(id, player.getUniqueId(), yes, System.currentTimeMillis());
        // Only COUNTED triggers a save; any status not listed is ignored without a message.
        switch (status) {
            case COUNTED -> {
                plugin.savePoliticsAsync();
                messages.send(sender, "politics-vote-counted", Messages.Placeholder.of("id", String.valueOf(id)),
                        Messages.Placeholder.of("choice", yes ? "YES" : "NO"));
            }
            case NOT_MEMBER -> messages.send(sender, "nation-not-in");
            case NOT_FOUND, CLOSED -> messages.send(sender, "politics-vote-closed");
            default -> { }
        }
    }

    private void votes(CommandSender sender) {
        Messages messages = plugin.getMessages();
        plugin.resolvePolitics();
        Nation nation = ownNation(sender);
        if (nation == null) {
            return;
        }
        // Only this nation's open referendums are listed, each with its id, current yes and no
        // tallies, and question.
        List<Referendum> open = engine.openReferendums(nation.getId());
        if (open.isEmpty()) {
            messages.send(sender, "politics-votes-empty");
            return;
        }
        sender.sendMessage(messages.prefixed("politics-votes-header", Messages.Placeholder.of("nation", nation.getName())));
        for (Referendum referendum : open) {
            sender.sendMessage(Messages.color(messages.get("politics-votes-line",
                    Messages.Placeholder.of("id", String.valueOf(referendum.getId())),
                    Messages.Placeholder.of("yes", String.valueOf(referendum.yesCount())),
                    Messages.Placeholder.of("no", String.valueOf(referendum.noCount())),
                    Messages.Placeholder.of("question", referendum.getQuestion()))));
        }
    }

    /**
     * args[0] is "election", so the election subcommand is args[1] and electionVote reads the
     * candidate name from args[2].
     */
    private void election(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&6/cyp politics election call &8- &7Open an election."));
            sender.sendMessage(Messages.color("&6/cyp politics election join &8- &7Run as candidate."));
            sender.sendMessage(Messages.color("&6/cyp politics election vote <name> &8- &7Vote."));
            sender.sendMessage(Messages.color("&6/cyp politics election info &8- &7Show the open election."));
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "call" -> electionCall(sender);
            case "join" -> electionJoin(sender);
            case "vote" -> electionVote(sender, args);
            case "info" -> electionInfo(sender);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
    }

    /**
     * Permission, the single-active-election rule and the cooldown are all enforced by the engine.
     * Only OK saves and announces the call to every online member; the other statuses reply to the
     * caller alone.
     */
    private void electionCall(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        PoliticsEngine.ElectionOpenResult result = engine.openElection(nation.getId(), player.getUniqueId(), System.currentTimeMillis());
        switch (result.status()) {
            case OK -> {
                plugin.savePoliticsAsync();
                broadcast(nation.getId(), "politics-election-called",
                        Messages.Placeholder.of("id", String.valueOf(result.election().getId())));
            }
            case ACTIVE_EXISTS -> messages.send(sender, "politics-election-active");
            case COOLDOWN -> messages.send(sender, "politics-election-cooldown",
                    Messages.Placeholder.of("time", formatDuration(result.cooldownLeftMillis())));
            case NOT_MEMBER -> messages.send(sender, "nation-not-in");
            case NO_PERMISSION -> messages.send(sender, "nation-no-permission");
        }
    }

    /**
     * The active election is resolved here first. The engine can still answer NOT_FOUND or CLOSED,
     * and both get the same "no election" reply as a missing election.
     */
    private void electionJoin(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        Election election = engine.activeElection(nation.getId(), System.currentTimeMillis());
        if (election == null) {
            messages.send(sender, "politics-election-no-election");
            return;
        }
        switch (engine.registerCandidacy(election.getId(), player.getUniqueId(), System.currentTimeMillis())) {
            case OK -> {
                plugin.savePoliticsAsync();
                messages.send(sender, "politics-election-joined", Messages.Placeholder.of("id", String.valueOf(election.getId())));
            }
            case ALREADY -> messages.send(sender, "politics-election-already");
            case NOT_MEMBER -> messages.send(sender, "nation-not-in");
            case NOT_FOUND, CLOSED -> messages.send(sender, "politics-election-no-election");
        }
    }

    /**
     * The candidate is given by player name. Bukkit.getOfflinePlayer(String) always returns an
     * object, so this method does not check the name itself; whether the UUID is a registered
     * candidate is decided by the engine's NOT_CANDIDATE status.
     */
    private void electionVote(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null || args.length < 3) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp politics election vote <candidate>"));
            }
            return;
        }
        plugin.resolvePolitics();
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        Election election = engine.activeElection(nation.getId(), System.currentTimeMillis());
        if (election == null) {
            messages.send(sender, "politics-election-no-election");
            return;
        }
        OfflinePlayer candidate = Bukkit.getOfflinePlayer(args[2]);
        PoliticsEngine.BallotStatus status = engine.castBallot(election.getId(), player.getUniqueId(), candidate.getUniqueId(), System.currentTimeMillis());
        switch (status) {
            case COUNTED -> {
                plugin.savePoliticsAsync();
                // nameOf is used so a candidate without a cached name is shown by a UUID prefix
                // instead of null.
                messages.send(sender, "politics-election-ballot", Messages.Placeholder.of("candidate", nameOf(candidate)));
            }
            // The rejection echoes the name exactly as typed, because the resolved player may have
            // no name.
            case NOT_CANDIDATE -> messages.send(sender, "politics-election-not-candidate", Messages.Placeholder.of("target", args[2]));
            case NOT_MEMBER -> messages.send(sender, "nation-not-in");
            case NOT_FOUND, CLOSED -> messages.send(sender, "politics-election-no-election");
        }
    }

    private void electionInfo(CommandSender sender) {
        Messages messages = plugin.getMessages();
        plugin.resolvePolitics();
        Nation nation = ownNation(sender);
        if (nation == null) {
            return;
        }
        // The lookup uses the current time, the same way electionJoin and electionVote do.
        Election election = engine.activeElection(nation.getId(), System.currentTimeMillis());
        if (election == null) {
            messages.send(sender, "politics-election-no-election");
            return;
        }
        List<String> names = new ArrayList<>();
        for (UUID candidate : election.getCandidates()) {
            names.add(displayName(candidate));
        }
        sender.sendMessage(messages.prefixed("politics-election-info-header", Messages.Placeholder.of("id", String.valueOf(election.getId()))));
        sender.sendMessage(Messages.color(messages.get("politics-election-info-candidates",
                Messages.Placeholder.of("list", names.isEmpty() ? messages.get("none") : String.join(", ", names)))));
        sender.sendMessage(Messages.color(messages.get("politics-election-info-ballots",
                Messages.Placeholder.of("count", String.valueOf(election.getBallots().size())))));
        sender.sendMessage(Messages.color(messages.get("politics-election-info-ends",
                Messages.Placeholder.of("ends", formatDateTime(election.getExpiresAt())))));
    }

    // ── /cyp revolution ─────────────────────────────────────────────────────────────────────

    public boolean handleRevolution(CommandSender sender, String label, String[] args) {
        // A bare /cyp revolution prints the four subcommands; like handlePolitics, every path
        // returns true.
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp revolution start &8- &7Rise against the crown."));
            sender.sendMessage(Messages.color("&6/cyp revolution support &8- &7Back the open uprising."));
            sender.sendMessage(Messages.color("&6/cyp revolution info &8- &7Show the open uprising."));
            sender.sendMessage(Messages.color("&6/cyp revolution cancel &8- &7Crush it (leader)."));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "start" -> revolutionStart(sender);
            case "support" -> revolutionSupport(sender);
            case "info" -> revolutionInfo(sender);
            case "cancel" -> revolutionCancel(sender);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * The engine decides every rule: whether revolutions are enabled, membership, leader
     * exclusion, minimum size, one active revolution and cooldown. This method only turns the
     * status into messages, a save and, on WON, the takeover.
     */
    private void revolutionStart(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        long now = System.currentTimeMillis();
        PoliticsEngine.RevolutionStartResult result = engine.startRevolution(nation.getId(), player.getUniqueId(), now);
        switch (result.status()) {
            case OK -> {
                plugin.savePoliticsAsync();
                // The support needed is recomputed from the current member count at each report,
                // so "need" can change between messages if membership changes.
                int need = engine.getSettings().supportNeededFor(nation.memberCount());
                broadcast(nation.getId(), "revolution-started",
                        Messages.Placeholder.of("initiator", player.getName()),
                        Messages.Placeholder.of("need", String.valueOf(need)));
            }
            // A WON result skips the "started" broadcast and goes straight to applyRevolutionWin,
            // which does its own saves.
            case WON -> applyRevolutionWin(nation, result.revolution());
            case DISABLED -> messages.send(sender, "revolution-disabled");
            case NOT_MEMBER -> messages.send(sender, "nation-not-in");
            case IS_LEADER -> messages.send(sender, "revolution-is-leader");
            case TOO_SMALL -> messages.send(sender, "revolution-too-small",
                    Messages.Placeholder.of("min", String.valueOf(engine.getSettings().revolutionMinMembers())));
            case ACTIVE_EXISTS -> messages.send(sender, "revolution-active");
            case COOLDOWN -> messages.send(sender, "revolution-cooldown",
                    Messages.Placeholder.of("time", formatDuration(result.cooldownLeftMillis())));
        }
    }

    /**
     * Same status-to-message pattern as revolutionStart, for adding the caller's support to the
     * open revolution.
     */
    private void revolutionSupport(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        PoliticsEngine.RevolutionSupportResult result = engine.supportRevolution(nation.getId(), player.getUniqueId(), System.currentTimeMillis());
        switch (result.status()) {
            case COUNTED -> {
                plugin.savePoliticsAsync();
                // The revolution is read again after the vote so the broadcast shows the updated
                // support count; if it is gone, the count shows 0.
                Revolution revolution = engine.getRevolution(nation.getId());
                int need = engine.getSettings().supportNeededFor(nation.memberCount());
                int count = revolution == null ? 0 : revolution.supportCount();
                broadcast(nation.getId(), "revolution-supported",
                        Messages.Placeholder.of("player", player.getName()),
                        Messages.Placeholder.of("count", String.valueOf(count)),
                        Messages.Placeholder.of("need", String.valueOf(need)));
            }
            case WON -> {
                // The nation is fetched again by id, and both it and the result's revolution must
                // be non-null before the win is applied.
                Nation live = manager.getNation(nation.getId());
                if (live != null && result.revolution() != null) {
                    applyRevolutionWin(live, result.revolution());
                }
            }
            case ALREADY -> messages.send(sender, "revolution-already");
            case NOT_MEMBER -> messages.send(sender, "nation-not-in");
            case IS_LEADER -> messages.send(sender, "revolution-leader-cannot");
            case NO_ACTIVE -> messages.send(sender, "revolution-no-active");
        }
    }

    /**
     * The expiry check uses the current time, so a revolution past its end time is reported as
     * absent even if it is still stored. Unlike the vote-listing commands, this path does not call
     * resolvePolitics first.
     */
    private void revolutionInfo(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Nation nation = ownNation(sender);
        if (nation == null) {
            return;
        }
        Revolution revolution = engine.getRevolution(nation.getId());
        if (revolution == null || revolution.isExpired(System.currentTimeMillis())) {
            messages.send(sender, "revolution-no-active");
            return;
        }
        int need = engine.getSettings().supportNeededFor(nation.memberCount());
        sender.sendMessage(messages.prefixed("revolution-info-header", Messages.Placeholder.of("nation", nation.getName())));
        sender.sendMessage(Messages.color(messages.get("revolution-info-initiator",
                Messages.Placeholder.of("initiator", displayName(revolution.getInitiator())))));
        sender.sendMessage(Messages.color(messages.get("revolution-info-support",
                Messages.Placeholder.of("count", String.valueOf(revolution.supportCount())),
                Messages.Placeholder.of("need", String.valueOf(need)))));
        sender.sendMessage(Messages.color(messages.get("revolution-info-ends",
                Messages.Placeholder.of("ends", formatDateTime(revolution.getExpiresAt())))));
    }

    /**
     * Admins with cyp.admin may cancel as well as the leader, but only within their own nation,
     * because the nation comes from the caller's membership.
     */
    private void revolutionCancel(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        boolean leader = nation.getLeader().equals(player.getUniqueId());
        if (!leader && !player.hasPermission("cyp.admin")) {
            messages.send(sender, "nation-not-leader");
            return;
        }
        // A false result from the engine is reported as "no active revolution", and nothing is
        // saved.
        if (engine.cancelRevolution(nation.getId(), System.currentTimeMillis())) {
            plugin.savePoliticsAsync();
            broadcast(nation.getId(), "revolution-cancelled");
        } else {
            messages.send(sender, "revolution-no-active");
        }
    }

    // ── shared behaviour ────────────────────────────────────────────────────────────────────

    /** Opens a binding referendum carrying {@code action}, unless an identical one is already open. */
    public void openBindingVote(Player actor, Nation nation, String question, PendingAction action, String openedMessageKey) {
        // Duplicate check: an open binding referendum with the same action type and an equal
        // parameter blocks a new one, so two requests to switch to DEMOCRACY share the first
        // vote's id. Non-binding proposals never block.
        Messages messages = plugin.getMessages();
        for (Referendum open : engine.openReferendums(nation.getId())) {
            if (open.isBinding()
                    && open.getAction().getType() == action.getType()
                    && open.getAction().getParam().equals(action.getParam())) {
                messages.send(actor, "politics-already-voting", Messages.Placeholder.of("id", String.valueOf(open.getId())));
                return;
            }
        }
        // The question and action go to the engine together; a null referendum is reported as not
        // being in a nation.
        Referendum referendum = engine.openReferendum(nation.getId(), actor.getUniqueId(), question, action, System.currentTimeMillis());
        if (referendum == null) {
            messages.send(actor, "nation-not-in");
            return;
        }
        plugin.savePoliticsAsync();
        messages.send(actor, openedMessageKey, Messages.Placeholder.of("id", String.valueOf(referendum.getId())));
        // The announcement reuses the proposal key, so members see binding and non-binding votes
        // announced the same way.
        broadcast(nation.getId(), "politics-propose-announce",
                Messages.Placeholder.of("id", String.valueOf(referendum.getId())),
                Messages.Placeholder.of("question", question));
    }

    /** Applies a referendum result: executes the binding action or announces. */
    public void applyReferendum(Referendum referendum, boolean passed) {
        // Called with an already decided result. A dissolved nation yields nothing; a failed vote
        // and a passed vote without an action are announced only; a passed vote with an action
        // executes it.
        Messages messages = plugin.getMessages();
        Nation nation = manager.getNation(referendum.getNationId());
        if (nation == null) {
            return; // the nation no longer exists.
        }
        if (!passed) {
            broadcast(nation.getId(), "politics-ref-failed",
                    Messages.Placeholder.of("id", String.valueOf(referendum.getId())),
                    Messages.Placeholder.of("question", referendum.getQuestion()));
            return;
        }
        if (referendum.getAction() == null) {
            broadcast(nation.getId(), "politics-ref-passed",
                    Messages.Placeholder.of("id", String.valueOf(referendum.getId())),
                    Messages.Placeholder.of("question", referendum.getQuestion()));
            return;
        }
        switch (referendum.getAction().getType()) {
            case DISBAND -> {
                // The broadcast must come before disbandByVote because broadcast reaches members
                // by looking the nation up in the manager.
                broadcast(nation.getId(), "politics-ref-passed",
                        Messages.Placeholder.of("id", String.valueOf(referendum.getId())),
                        Messages.Placeholder.of("question", referendum.getQuestion()));
                disbandByVote(nation);
            }
            case GOVERNMENT_CHANGE -> {
                // No "passed" broadcast here; applyGovernmentChange announces the new government,
                // and a null target leaves the referendum without effect or message.
                Government target = referendum.getAction().targetGovernment();
                if (target != null) {
                    // The referendum path skipped the cooldown check in government(), but applying
                    // it still stamps a fresh cooldown.
                    applyGovernmentChange(nation, target, System.currentTimeMillis());
                }
            }
            // Other action types are accepted without effect or announcement.
            default -> { }
        }
    }

    /** Applies an election result: installs the winner or announces that there is none. */
    public void applyElection(Election election, Optional<UUID> winner) {
        // The winner must still be a member when the result is applied; an empty result or a
        // departed winner gives the same "no winner" broadcast.
        Nation nation = manager.getNation(election.getNationId());
        if (nation == null) {
            return;
        }
        if (winner.isEmpty() || !nation.isMember(winner.get())) {
            broadcast(nation.getId(), "politics-election-no-winner",
                    Messages.Placeholder.of("id", String.valueOf(election.getId())));
            return;
        }
        // Saving, the identity refresh and the winner broadcast all depend on forceSetLeader
        // reporting success; on false, nothing further happens.
        if (manager.forceSetLeader(nation.getId(), winner.get())) {
            plugin.saveTerritoryAsync();
            if (plugin.getIdentity() != null) {
                plugin.getIdentity().refreshNation(nation.getId());
            }
            broadcast(nation.getId(), "politics-election-winner",
                    Messages.Placeholder.of("winner", displayName(winner.get())),
                    Messages.Placeholder.of("nation", nation.getName()));
        }
    }

    /** Applies a successful revolution: name the initiator leader and switch to ABSOLUTE. */
    public void applyRevolutionWin(Nation nation, Revolution revolution) {
        if (nation == null) {
            return;
        }
        // The nation is fetched again by id instead of trusting the passed object, which may be
        // out of date by the time the win is applied.
        Nation current = manager.getNation(nation.getId());
        if (current == null || !current.isMember(revolution.getInitiator())) {
            return; // nation dissolved or the initiator left in the meantime.
        }
        // The initiator becomes leader and the government becomes ABSOLUTE. Both stores are saved,
        // because these changes sit in the territory manager while the revolution lives in the
        // politics engine.
        manager.forceSetLeader(current.getId(), revolution.getInitiator());
        manager.setGovernment(current.getId(), Government.ABSOLUTE);
        plugin.saveTerritoryAsync();
        plugin.savePoliticsAsync();
        if (plugin.getIdentity() != null) {
            plugin.getIdentity().refreshNation(current.getId());
        }
        broadcast(current.getId(), "revolution-won",
                Messages.Placeholder.of("winner", displayName(revolution.getInitiator())),
                Messages.Placeholder.of("nation", current.getName()));
    }

    public void announceRevolutionExpired(Revolution revolution) {
        // Only announces; a nation that no longer exists gets no message.
        Nation nation = manager.getNation(revolution.getNationId());
        if (nation == null) {
            return;
        }
        broadcast(nation.getId(), "revolution-expired", Messages.Placeholder.of("nation", nation.getName()));
    }

    /** Sets the government and stamps the government-change cooldown. */
    private void applyGovernmentChange(Nation nation, Government target, long now) {
        // Everything after setGovernment, including the cooldown stamp, the saves, the webmap
        // refresh and the broadcast, runs only when setGovernment returns true.
        if (manager.setGovernment(nation.getId(), target)) {
            engine.stampGovChange(nation.getId(), now);
            plugin.saveTerritoryAsync();
            plugin.savePoliticsAsync();
            plugin.markWebmapDirty(nation.getId());
            broadcast(nation.getId(), "politics-government-changed", Messages.Placeholder.of("government", target.name()));
        }
    }

    /** Disbands a nation dissolved by a passing referendum. */
    private void disbandByVote(Nation nation) {
        // The notice goes to every online player, not just members, and uses the name from the
        // Nation object passed in, since the nation has been removed from the manager by then.
        manager.disbandNation(nation.getId());
        plugin.clearNationData(nation.getId());
        plugin.saveTerritoryAsync();
        plugin.savePoliticsAsync();
        Messages messages = plugin.getMessages();
        for (Player online : Bukkit.getOnlinePlayers()) {
            messages.send(online, "nation-disbanded", Messages.Placeholder.of("name", nation.getName()));
        }
    }

    // ── tab completion ──────────────────────────────────────────────────────────────────────

    public List<String> tabComplete(CommandSender sender, String[] args) {
        // args starts after "politics". copyPartialMatches does a case-insensitive prefix match
        // and adds the matches to out, so "g" offers "government". Returns an empty list for
        // positions with no suggestions.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], POLITICS_SUBS, out);
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("government")) {
                // The suggestions are uppercase, but the ignore-case match still lets "dem"
                // complete to "DEMOCRACY".
                return StringUtil.copyPartialMatches(args[1], List.of("ABSOLUTE", "COUNCIL", "DEMOCRACY"), out);
            }
            if (args[0].equalsIgnoreCase("election")) {
                return StringUtil.copyPartialMatches(args[1], ELECTION_SUBS, out);
            }
            if (args[0].equalsIgnoreCase("vote")) {
                // Matching against an empty list always yields nothing, so referendum ids are
                // never suggested.
                return StringUtil.copyPartialMatches(args[1], List.of(), out);
            }
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("vote")) {
            return StringUtil.copyPartialMatches(args[2], List.of("yes", "no"), out);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("election") && args[1].equalsIgnoreCase("vote")) {
            // Election ballots suggest online player names, whether or not they are registered
            // candidates.
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                names.add(online.getName());
            }
            return StringUtil.copyPartialMatches(args[2], names, out);
        }
        return out;
    }

    /**
     * Only the first argument after "revolution" is completed; the subcommands take no further
     * arguments.
     */
    public List<String> revolutionTabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], REVOLUTION_SUBS, out);
        }
        return out;
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────

    private void sendPoliticsHelp(CommandSender sender) {
        sender.sendMessage(Messages.color("&6/cyp politics info &8- &7Government and ruler."));
        sender.sendMessage(Messages.color("&6/cyp politics government <type> &8- &7ABSOLUTE, COUNCIL or DEMOCRACY."));
        sender.sendMessage(Messages.color("&6/cyp politics propose <text> &8- &7Open a referendum."));
        sender.sendMessage(Messages.color("&6/cyp politics vote <id> <yes|no> &8- &7Vote."));
        sender.sendMessage(Messages.color("&6/cyp politics votes &8- &7List open votes."));
        sender.sendMessage(Messages.color("&6/cyp politics election call/join/vote/info &8- &7Elections."));
    }

    /**
     * Sends the reason for failure ("player-only" or "nation-not-in") itself, so callers only
     * return on null.
     */
    private Nation ownNation(CommandSender sender) {
        if (sender instanceof Player player) {
            Nation nation = manager.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                plugin.getMessages().send(sender, "nation-not-in");
                return null;
            }
            return nation;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    /**
     * Sends "player-only" for non-player senders; callers treat null as already handled.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    /** Sends {@code key} to every online member of {@code nationId}. */
    private void broadcast(UUID nationId, String key, Messages.Placeholder... placeholders) {
        // Members are resolved by the nation's id at send time; a nation that no longer exists,
        // and members who are offline, get nothing.
        Nation nation = manager.getNation(nationId);
        if (nation == null) {
            return;
        }
        for (UUID member : nation.getAllMemberIds()) {
            Player online = Bukkit.getPlayer(member);
            if (online != null && online.isOnline()) {
                plugin.getMessages().send(online, key, placeholders);
            }
        }
    }

    /**
     * Resolves by UUID through Bukkit, then applies nameOf's fallback.
     */
    public static String displayName(UUID player) {
        return nameOf(Bukkit.getOfflinePlayer(player));
    }

    private static String nameOf(OfflinePlayer player) {
        String name = player.getName();
        // When Bukkit has no name for the player, the first eight characters of the UUID string,
        // the group before the first hyphen, are shown instead.
        return name != null ? name : player.getUniqueId().toString().substring(0, 8);
    }

    /**
     * Whole minutes only, seconds dropped: 5,400,000 ms gives 90 minutes, which becomes "1h 30m";
     * 3,600,000 gives "1h 0m"; 45,000 gives "<1m"; zero or negative gives "0m".
     */
    public static String formatDuration(long millis) {
        if (millis <= 0) {
            return "0m";
        }
        long minutes = millis / 60_000;
        long hours = minutes / 60;
        minutes %= 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m";
        }
        return "<1m";
    }

    /**
     * Formats epoch milliseconds in the server's default time zone, to the minute, creating a new
     * formatter on every call.
     */
    private static String formatDateTime(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(millis));
    }
}
