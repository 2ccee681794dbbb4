/*
 * Routes player commands for nations, provinces, land claims, the chunk map and the capital to the
 * TerritoryManager, then turns each result into localized messages and the follow-up work: async
 * saves, web map dirty marks, identity refreshes and member broadcasts. handleNation and
 * handleProvince pick a private handler from the lowercased first argument. handleClaim,
 * handleUnclaim, handleMap and handleCapital work on the chunk the player stands in, or on the
 * player's own nation. Optional subsystems such as economy, politics, faith, recognition,
 * diplomacy and identity are checked for null and skipped when absent. The only mutable state here
 * is the per-player disband confirmation timestamp, which makes disbanding a two-step command.
 * tabComplete offers the same subcommand words and the same name sources that the handlers accept.
 */
package com.taldator.craftyourpapers.command.territory;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.command.economy.EconomyCommands;
import com.taldator.craftyourpapers.config.GameMode;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.faith.FaithManager;
import com.taldator.craftyourpapers.map.LandVisibility;
import com.taldator.craftyourpapers.map.MapService;
import com.taldator.craftyourpapers.politics.Government;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.politics.PendingAction;
import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.recognition.RecognitionManager;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.InviteService;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.Province;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;
import com.taldator.craftyourpapers.util.Messages.Placeholder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * One instance serves every sender. Apart from the disband confirmation map, all state lives in
 * the injected plugin, territory manager and invite service, so handlers can run in any order.
 */
public final class TerritoryCommands {

    /**
     * First-argument completions for /cyp nation. Keep this in step with the switch in
     * handleNation: a word listed here but missing from the switch would be offered and then
     * answered with unknown-subcommand.
     */
    private static final List<String> NATION_SUBS = List.of(
            "create", "disband", "info", "list", "invite", "accept", "deny",
            "kick", "promote", "demote", "transfer", "leave", "setcapital", "flag",
            "color", "colors");
    /**
     * First-argument completions for /cyp province. It mirrors the four cases handled in
     * handleProvince.
     */
    private static final List<String> PROVINCE_SUBS = List.of("create", "delete", "info", "list");

    /** window in which a second {@code /cyp nation disband} confirms the destruction */
    private static final long DISBAND_CONFIRM_MILLIS = 30_000L;
    /**
     * Nations shown per page in nationList. With 17 nations this gives 3 pages of 8, 8 and 1.
     */
    private static final int LIST_PAGE_SIZE = 8;

    /**
     * Source of messages, config, optional subsystems and the save and web-map hooks that run
     * after each change.
     */
    private final CraftYourPapersPlugin plugin;
    /**
     * Owns nations, provinces and claims. Every rule about who may do what is decided there and
     * comes back as a status value or a boolean.
     */
    private final TerritoryManager manager;
    /**
     * Holds pending nation invites keyed by the invited player's UUID. invite writes them, and
     * accept and deny read or remove them.
     */
    private final InviteService invites;

    /** player -&gt; time of the first disband request (two-step confirmation) */
    private final Map<UUID, Long> disbandConfirms = new ConcurrentHashMap<>();

    /**
     * Each dependency is checked at construction, so a missing one fails at startup with a
     * NullPointerException naming it, not later inside a command.
     */
    public TerritoryCommands(CraftYourPapersPlugin plugin, TerritoryManager manager, InviteService invites) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.manager = Objects.requireNonNull(manager, "manager");
        this.invites = Objects.requireNonNull(invites, "invites");
    }

    // -----------------------------------------------------------------------
    // nation
    // -----------------------------------------------------------------------

    public boolean handleNation(CommandSender sender, String label, String[] args) {
        // Always returns true, so the platform never prints the command's usage line. Every error
        // is reported through the message file instead.
        Messages messages = plugin.getMessages();
        // A bare /cyp nation shows the help text, not an error.
        if (args.length == 0) {
            sendNationHelp(sender, label);
            return true;
        }
        // Lowercasing with Locale.ROOT makes "CREATE" match "create" whatever the server's default
        // locale is. Each handler gets the full args array, so args[0] is the subcommand and
        // args[1] its first parameter.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> createNation(sender, args);
            case "disband" -> disbandNation(sender, args);
            case "info" -> nationInfo(sender, args);
            case "list" -> nationList(sender, args);
            case "invite" -> invite(sender, args);
            case "accept" -> acceptInvite(sender);
            case "deny" -> denyInvite(sender);
            case "kick" -> kick(sender, args);
            case "promote" -> changeRank(sender, args, true);
            case "demote" -> changeRank(sender, args, false);
            case "transfer" -> transfer(sender, args);
            case "leave" -> leave(sender);
            case "setcapital" -> setCapital(sender);
            case "flag" -> nationFlag(sender, args);
            case "color" -> nationColor(sender, args);
            case "colors" -> nationColors(sender);
            default -> messages.send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * Checks run in a fixed order: console rejection, name present, realistic-mode map in hand,
     * iron on hand, then the manager's own rules. Iron is taken only after the manager reports OK,
     * so a refused founding costs nothing.
     */
    private void createNation(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp nation create <name>"));
            return;
        }
        String name = args[1];
        // The chunk the founder is standing in becomes the capital and is reported back as its x
        // and z.
        ChunkKey capital = ChunkKey.of(player.getLocation());
        // Only in realistic mode with maps required: paper, an empty map or a filled map must be
        // in either hand.
        if (needsCharter(player) && !holdingMap(player)) {
            messages.send(sender, "realistic-need-map");
            return;
        }
        // With no economy manager the founding fee is treated as zero and the iron check below is
        // skipped.
        long foundCost = plugin.getEconomyManager() == null ? 0L
                : plugin.getEconomyManager().getSettings().getFoundCostIron();
        // Compares plain iron ingots carried against the fee. With a fee of 64 and 40 ingots held,
        // founding is refused with the cost in the message.
        if (foundCost > 0 && EconomyCommands.countPlain(player, Material.IRON_INGOT) < foundCost) {
            messages.send(sender, "found-insufficient", Placeholder.of("cost", String.valueOf(foundCost)));
            return;
        }
        switch (manager.createNation(player.getUniqueId(), name, capital)) {
            // Success path. Pay, apply the default government, save, mark the web map and refresh
            // the founder's identity, then confirm with the capital coordinates.
            case OK -> {
                if (foundCost > 0) {
                    // The fee is deducted here, after the nation exists, never before.
                    EconomyCommands.takePlain(player, Material.IRON_INGOT, foundCost);
                }
                // A new nation starts under the configured default government.
                if (plugin.getPoliticsEngine() != null) {
                    // The founder's new nation is looked up again by player so its id can receive
                    // the politics engine's configured default government.
                    manager.setGovernment(manager.getPlayerNation(player.getUniqueId()).getId(),
                            plugin.getPoliticsEngine().getSettings().defaultGovernment());
                }
                // The save is queued once the government is set, so the saved state already
                // includes it.
                plugin.saveTerritoryAsync();
                Nation founded = manager.getPlayerNation(player.getUniqueId());
                if (founded != null) {
                    plugin.markWebmapDirty(founded.getId());
                }
                if (plugin.getIdentity() != null) {
                    plugin.getIdentity().refresh(player);
                }
                messages.send(sender, "nation-created", Placeholder.of("name", name),
                        Placeholder.of("x", String.valueOf(capital.x())), Placeholder.of("z", String.valueOf(capital.z())));
            }
            // The player already belongs to a nation. Its name is looked up for the message, with
            // "?" if that lookup finds nothing.
            case ALREADY_IN_NATION -> {
                Nation current = manager.getPlayerNation(player.getUniqueId());
                messages.send(sender, "nation-already-in",
                        Placeholder.of("name", current == null ? "?" : current.getName()));
            }
            case INVALID_NAME -> messages.send(sender, "nation-invalid-name");
            case NAME_TAKEN -> messages.send(sender, "nation-name-taken", Placeholder.of("name", name));
            case CHUNK_CLAIMED -> messages.send(sender, "claim-already");
            // The message quotes the configured minimum capital distance in chunks.
            case CAPITAL_TOO_CLOSE -> messages.send(sender, "capital-too-close",
                    Placeholder.of("min", String.valueOf(manager.getSettings().minCapitalDistanceChunks())));
        }
    }

    /**
     * The admin branch runs only when a nation name is given and the sender has cyp.admin. Every
     * other call goes through disbandOwn with its vote or confirmation step.
     */
    private void disbandNation(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        // explicit target = admin path
        if (args.length >= 2 && sender.hasPermission("cyp.admin")) {
            // Looks the argument up as a nation name. An unknown name does not produce a not-found
            // message here.
            Nation target = manager.getNationByName(args[1]);
            // A player admin who names no existing nation falls back to disbanding their own
            // nation.
            if (target == null && sender instanceof Player player) {
                disbandOwn(player);
                return;
            }
            // An unknown name from the console, or a name matching the admin's own nation, also
            // goes through the own-nation flow. For the console, requirePlayer then answers
            // player-only.
            if (target == null || (sender instanceof Player player
                    && target.equals(manager.getPlayerNation(player.getUniqueId())))) {
                // unknown name or the admin's own nation: fall through to the own-nation flow
                Player player = requirePlayer(sender);
                if (player == null) {
                    return;
                }
                disbandOwn(player);
                return;
            }
            // A foreign nation named by an admin is dissolved at once, with no confirmation and no
            // vote. Cleanup runs in the same order as the own-nation path: manager, per-nation
            // plugin data, web map, identity, then save.
            manager.disbandNation(target.getId());
            plugin.clearNationData(target.getId());
            plugin.markWebmapDirty(target.getId());
            refreshIdentity(target);
            plugin.saveTerritoryAsync();
            messages.send(sender, "nation-disbanded", Placeholder.of("name", target.getName()));
            // Members are notified from the target object fetched before the disband. The admin
            // gets the same message key separately.
            broadcast(target, "nation-disbanded", Placeholder.of("name", target.getName()));
            return;
        }
        // No name given, or no admin permission: the sender can only act on their own nation.
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        disbandOwn(player);
    }

    /**
     * Only the leader or a cyp.admin holder gets past the checks. What happens next depends on the
     * government and on how recently this player asked.
     */
    private void disbandOwn(Player player) {
        Messages messages = plugin.getMessages();
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(player, "nation-not-in");
            return;
        }
        if (!nation.getLeader().equals(player.getUniqueId()) && !player.hasPermission("cyp.admin")) {
            messages.send(player, "nation-not-leader");
            return;
        }
        // governments that require votes for major acts put the disband to a binding vote
        if (nation.getGovernment().requiresVoteForMajorActs()
                && plugin.getPluginConfig().isModuleEnabled("politics")
                && plugin.getPoliticsCommands() != null) {
            plugin.getPoliticsCommands().openBindingVote(player, nation,
                    "Disband nation " + nation.getName(),
                    PendingAction.disband(), "nation-disband-vote-opened");
            return;
        }
        // Two-step confirmation. The first call stores a timestamp. A second call within 30
        // seconds proceeds. Asked at 0 ms and again at 20000 ms, 20000 is not above 30000, so the
        // nation is disbanded. Asked again at 45000 ms instead, the window restarts and the player
        // is asked to confirm again.
        long now = System.currentTimeMillis();
        Long asked = disbandConfirms.get(player.getUniqueId());
        if (asked == null || now - asked > DISBAND_CONFIRM_MILLIS) {
            disbandConfirms.put(player.getUniqueId(), now);
            messages.send(player, "nation-disband-confirm");
            return;
        }
        // The entry is cleared before disbanding, so a later disband command starts a fresh
        // confirmation.
        disbandConfirms.remove(player.getUniqueId());
        manager.disbandNation(nation.getId());
        plugin.clearNationData(nation.getId());
        plugin.markWebmapDirty(nation.getId());
        refreshIdentity(nation);
        plugin.saveTerritoryAsync();
        messages.send(player, "nation-disbanded", Placeholder.of("name", nation.getName()));
    }

    /**
     * With a name it shows that nation, subject to recognition. Without one it shows the caller's
     * own nation, which requires a player.
     */
    private void nationInfo(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation;
        if (args.length >= 2) {
            nation = manager.getNationByName(args[1]);
            if (nation == null) {
                messages.send(sender, "nation-not-found", Placeholder.of("name", args[1]));
                return;
            }
            // recognition: another nation's details stay hidden until it is
            // recognized by yours; admins see all
            if (sender instanceof Player viewer
                    && !viewer.hasPermission("cyp.admin")
                    && plugin.getPluginConfig().isRecognitionActive()
                    && plugin.getRecognition() != null) {
                Nation own = manager.getPlayerNation(viewer.getUniqueId());
                if (own != null && !own.getId().equals(nation.getId())
                        && !plugin.getRecognition().isRecognized(own.getId(), nation.getId())) {
                    messages.send(sender, "nation-unknown");
                    return;
                }
            }
        } else {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Messages.color("&cUsage: /cyp nation info <name>"));
                return;
            }
            nation = manager.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                messages.send(sender, "nation-not-in");
                return;
            }
        }
        // Claims in use against the manager's effective limit, shown as "used/limit".
        int used = manager.countClaimsOfNation(nation.getId());
        int limit = manager.effectiveLimit(nation);
        List<Province> provinces = manager.getProvincesOfNation(nation.getId());
        // Provinces are listed by name joined with commas, or the localized "none" when there are
        // none.
        String provinceList = provinces.isEmpty() ? messages.get("none")
                : String.join(", ", provinces.stream().map(Province::getName).toList());

        sender.sendMessage(messages.prefixed("nation-info-header", Placeholder.of("name", nation.getName())));
        sender.sendMessage(Messages.color(messages.get("nation-info-government",
                Placeholder.of("government", nation.getGovernment().name()))));
        sender.sendMessage(Messages.color(messages.get("nation-info-ideology",
                Placeholder.of("ideology", nation.getIdeology().name()))));
        // The faith line appears only when the nation has a faith and the faith subsystem exists.
        // A faith id that no longer resolves shows as "?".
        if (nation.getFaithId() != null && plugin.getFaith() != null) {
            FaithManager.Faith faith = plugin.getFaith().getFaith(nation.getFaithId());
            sender.sendMessage(Messages.color(messages.get("nation-info-faith",
                    Placeholder.of("faith", faith == null ? "?" : faith.getName()),
                    Placeholder.of("devotion", String.valueOf(nation.getDevotion())))));
        }
        // The stored color is shown only when its name is a ChatColor constant. valueOf throws
        // IllegalArgumentException for anything else, and the line is then left out.
        try {
            // The placeholder puts the color code in front of the name, so the color name is drawn
            // in its own color.
            ChatColor color = ChatColor.valueOf(nation.getColor());
            sender.sendMessage(Messages.color(messages.get("nation-info-color",
                    Placeholder.of("color", color + nation.getColor()))));
        } catch (IllegalArgumentException ignored) { }
        sender.sendMessage(Messages.color(messages.get("nation-info-leader",
                Placeholder.of("leader", displayName(nation.getLeader())))));
        sender.sendMessage(Messages.color(messages.get("nation-info-members",
                Placeholder.of("count", String.valueOf(nation.memberCount())))));
        sender.sendMessage(Messages.color(messages.get("nation-info-claims",
                Placeholder.of("used", String.valueOf(used)), Placeholder.of("limit", String.valueOf(limit)))));
        // Bank balance and inflation appear only when an economy manager exists. Inflation is
        // formatted as a percentage by the economy commands.
        if (plugin.getEconomyManager() != null) {
            sender.sendMessage(Messages.color(messages.get("nation-info-bank",
                    Placeholder.of("balance", String.valueOf(plugin.getEconomyManager().balanceOf(nation.getId()))),
                    Placeholder.of("inflation", EconomyCommands.formatPercent(plugin.getEconomyManager().inflationOf(nation.getId()))))));
        }
        // worldName falls back to the first 8 characters of the world UUID when that world is not
        // loaded.
        sender.sendMessage(Messages.color(messages.get("nation-info-capital",
                Placeholder.of("x", String.valueOf(nation.getCapital().x())),
                Placeholder.of("z", String.valueOf(nation.getCapital().z())),
                Placeholder.of("world", worldName(nation.getCapital())))));
        sender.sendMessage(Messages.color(messages.get("nation-info-provinces", Placeholder.of("list", provinceList))));
        // Creation time is printed as an ISO local date in the server's default time zone.
        sender.sendMessage(Messages.color(messages.get("nation-info-created",
                Placeholder.of("date", formatDate(nation.getCreatedAt())))));
    }

    /**
     * Lists nations eight per page, optionally filtered by recognition. An invalid or out-of-range
     * page is rejected, not clamped.
     */
    private void nationList(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        List<Nation> all = manager.getAllNations();
        // recognition: the census only lists recognized nations
        // (your own is always included; admins see everything)
        if (sender instanceof Player viewer
                && !viewer.hasPermission("cyp.admin")
                && plugin.getPluginConfig().isRecognitionActive()
                && plugin.getRecognition() != null) {
            // Only players who belong to a nation are filtered. Players without one, admins and
            // the console see every nation.
            Nation own = manager.getPlayerNation(viewer.getUniqueId());
            if (own != null) {
                UUID ownId = own.getId();
                // Keeps the viewer's own nation and every nation it recognizes, and drops the rest
                // before page counts are computed.
                all.removeIf(candidate -> !candidate.getId().equals(ownId)
                        && !plugin.getRecognition().isRecognized(ownId, candidate.getId()));
            }
        }
        // Handled before paging, so an empty census never shows "page 1 of 1".
        if (all.isEmpty()) {
            messages.send(sender, "nation-list-empty");
            return;
        }
        // Ceiling division. 17 nations give (17 + 7) / 8 = 3 pages. Math.max keeps the count at
        // least 1.
        int pages = Math.max(1, (all.size() + LIST_PAGE_SIZE - 1) / LIST_PAGE_SIZE);
        int page = 1;
        // Defaults to page 1. A non-numeric argument such as "two" answers nation-page-invalid.
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                messages.send(sender, "nation-page-invalid");
                return;
            }
        }
        // Page 0, negative pages and pages past the end give the same invalid-page message.
        if (page < 1 || page > pages) {
            messages.send(sender, "nation-page-invalid");
            return;
        }
        sender.sendMessage(messages.prefixed("nation-list-header",
                Placeholder.of("page", String.valueOf(page)), Placeholder.of("pages", String.valueOf(pages))));
        // Slices the page from the list. For page 3 of 17 that is indices 16 up to min(17, 24) =
        // 17, which is one nation. Claims are counted separately for each listed nation.
        for (Nation nation : all.subList((page - 1) * LIST_PAGE_SIZE, Math.min(all.size(), page * LIST_PAGE_SIZE))) {
            sender.sendMessage(Messages.color(messages.get("nation-list-line",
                    Placeholder.of("name", nation.getName()),
                    Placeholder.of("members", String.valueOf(nation.memberCount())),
                    Placeholder.of("claims", String.valueOf(manager.countClaimsOfNation(nation.getId()))))));
        }
    }

    /**
     * The inviter must be a player in a nation with the INVITE permission. The target must be
     * online and not in any nation.
     */
    private void invite(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player inviter = requirePlayer(sender);
        if (inviter == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp nation invite <player>"));
            return;
        }
        Nation nation = manager.getPlayerNation(inviter.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        if (!nation.hasPermission(inviter.getUniqueId(), NationPermission.INVITE)) {
            messages.send(sender, "nation-no-permission");
            return;
        }
        // getPlayerExact only finds online players, so offline names answer
        // nation-player-not-found.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "nation-player-not-found", Placeholder.of("target", args[1]));
            return;
        }
        // Players already in a nation cannot be invited. They have to leave first.
        if (manager.getPlayerNation(target.getUniqueId()) != null) {
            messages.send(sender, "nation-target-in-nation", Placeholder.of("target", target.getName()));
            return;
        }
        // The invite is stored under the target's UUID with the configured expiry in minutes.
        // acceptInvite and denyInvite read it back the same way.
        invites.invite(target.getUniqueId(), nation.getId(), inviter.getUniqueId(),
                plugin.getPluginConfig().getInviteExpireMinutes());
        messages.send(sender, "nation-invite-sent", Placeholder.of("target", target.getName()),
                Placeholder.of("nation", nation.getName()));
        plugin.getMessages().send(target, "nation-invite-received",
                Placeholder.of("inviter", inviter.getName()), Placeholder.of("nation", nation.getName()));
    }

    /**
     * Joins the nation named in the pending invite. The invite is consumed only on success or when
     * its nation no longer exists.
     */
    private void acceptInvite(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        InviteService.Invite invite = invites.get(player.getUniqueId());
        if (invite == null) {
            messages.send(sender, "nation-no-invite");
            return;
        }
        // The inviting nation has been disbanded since then. The stale invite is consumed and
        // reported as if there were none.
        Nation nation = manager.getNation(invite.nationId());
        if (nation == null) {
            invites.consume(player.getUniqueId());
            messages.send(sender, "nation-no-invite");
            return;
        }
        // A false result from addMember is reported as already being in that nation. The invite is
        // left in place.
        if (!manager.addMember(nation.getId(), player.getUniqueId())) {
            messages.send(sender, "nation-already-in", Placeholder.of("name", nation.getName()));
            return;
        }
        // Consumed only after the member was added, so a failed join keeps the invite.
        invites.consume(player.getUniqueId());
        plugin.saveTerritoryAsync();
        messages.send(sender, "nation-joined", Placeholder.of("nation", nation.getName()));
        // The whole nation's identity is refreshed, and the join notice goes to every online
        // member, the new one included.
        refreshIdentity(nation);
        broadcast(nation, "nation-member-joined", Placeholder.of("player", player.getName()),
                Placeholder.of("nation", nation.getName()));
    }

    /**
     * invites.deny returns false when nothing is pending, and that case gets the no-invite
     * message.
     */
    private void denyInvite(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!invites.deny(player.getUniqueId())) {
            messages.send(sender, "nation-no-invite");
            return;
        }
        messages.send(sender, "nation-invite-denied");
    }

    /**
     * The target is resolved by name as an offline player, so members who are not online can also
     * be kicked. All rules about permission, membership and self-kick are decided by kickMember.
     */
    private void kick(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player actor = requirePlayer(sender);
        if (actor == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp nation kick <player>"));
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (target.getUniqueId() == null) {
            messages.send(sender, "nation-player-not-found", Placeholder.of("target", args[1]));
            return;
        }
        // Each KickResult value maps to one message. Only OK saves and refreshes.
        switch (manager.kickMember(actor.getUniqueId(), target.getUniqueId())) {
            case OK -> {
                plugin.saveTerritoryAsync();
                // The kicker's nation is refreshed, since the kicked player is no longer in it.
                refreshIdentity(manager.getPlayerNation(actor.getUniqueId()));
                messages.send(sender, "nation-kicked", Placeholder.of("target", nameOf(target)));
                // The kicked player is told only when online, because getPlayer is only available
                // for online players.
                if (target.isOnline()) {
                    plugin.getMessages().send(Objects.requireNonNull(target.getPlayer()), "nation-kick-notify");
                }
            }
            case NOT_IN_NATION -> messages.send(sender, "nation-not-in");
            case TARGET_NOT_MEMBER -> messages.send(sender, "nation-kick-no-member", Placeholder.of("target", args[1]));
            case NO_PERMISSION -> messages.send(sender, "nation-no-permission");
            case CANNOT_KICK_SELF -> messages.send(sender, "cannot-target-self");
        }
    }

    /**
     * Leader-only. Promote jumps the target straight to the highest-level rank and demote to the
     * lowest-level rank, whatever rank they hold now. With ranks at levels 1, 5 and 10, promote
     * assigns the level-10 rank and demote the level-1 rank.
     */
    private void changeRank(CommandSender sender, String[] args, boolean promote) {
        Messages messages = plugin.getMessages();
        Player actor = requirePlayer(sender);
        if (actor == null) {
            return;
        }
        if (args.length < 2) {
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        Nation nation = manager.getPlayerNation(actor.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        if (!nation.getLeader().equals(actor.getUniqueId())) {
            messages.send(sender, "nation-not-leader");
            return;
        }
        // Non-members and the leader themself are both answered with the not-a-member message.
        if (!nation.isMember(target.getUniqueId()) || actor.getUniqueId().equals(target.getUniqueId())) {
            messages.send(sender, "nation-kick-no-member", Placeholder.of("target", args[1]));
            return;
        }
        String rankId = promote ? seniorFallback(nation) : baseFallback(nation);
        // rankId is null only when the nation has no ranks. That case and a false from assignRank
        // share one failure message.
        if (rankId == null || !manager.assignRank(nation.getId(), target.getUniqueId(), rankId)) {
            messages.send(sender, "cannot-target-self");
            return;
        }
        plugin.saveTerritoryAsync();
        refreshIdentity(nation);
        messages.send(sender, promote ? "nation-promoted" : "nation-demoted",
                Placeholder.of("target", nameOf(target)));
    }

    /** highest level rank — a conventional "most senior" role */
    static String seniorFallback(Nation nation) {
        // Picks the id of the rank with the highest level, or null when there are no ranks. On
        // equal levels Stream.max keeps the first rank in iteration order.
        return nation.getRanks().getRanks().stream()
                .max(Comparator.comparingInt(Rank::getLevel))
                .map(Rank::getId)
                .orElse(null);
    }

    /** lowest level rank — a conventional base role */
    static String baseFallback(Nation nation) {
        // Picks the id of the rank with the lowest level, or null when there are no ranks. On
        // equal levels Stream.min keeps the first rank in iteration order.
        return nation.getRanks().getRanks().stream()
                .min(Comparator.comparingInt(Rank::getLevel))
                .map(Rank::getId)
                .orElse(null);
    }

    /**
     * Hands leadership to the named player, who may be offline. Democracies are refused before the
     * manager is asked.
     */
    private void transfer(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player actor = requirePlayer(sender);
        if (actor == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp nation transfer <player>"));
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // democracies can't hand over leadership freely
        Nation own = manager.getPlayerNation(actor.getUniqueId());
        // Only DEMOCRACY blocks a transfer here. Actors without a nation pass this check and are
        // refused by transferLeadership.
        if (own != null && own.getGovernment() == Government.DEMOCRACY) {
            messages.send(sender, "democracy-no-transfer");
            return;
        }
        // Every false from transferLeadership is reported as not being the leader.
        if (!manager.transferLeadership(actor.getUniqueId(), target.getUniqueId())) {
            messages.send(sender, "nation-not-leader");
            return;
        }
        plugin.saveTerritoryAsync();
        // refreshIdentity ignores a null nation, so the null own case needs no guard here.
        refreshIdentity(own);
        messages.send(sender, "nation-transferred", Placeholder.of("target", nameOf(target)));
    }

    /**
     * The nation is captured before leaving so its name and id stay available for messages and
     * cleanup afterwards.
     */
    private void leave(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        Nation before = manager.getPlayerNation(player.getUniqueId());
        // a democracy's leader can't leave while other members remain;
        // single-member nations and admins fall through
        if (before != null && before.getGovernment() == Government.DEMOCRACY
                && before.getLeader().equals(player.getUniqueId())
                && before.memberCount() > 1
                && !player.hasPermission("cyp.admin")) {
            messages.send(sender, "democracy-leader-stuck");
            return;
        }
        // leaveNation reports one of four outcomes, and each needs different cleanup.
        switch (manager.leaveNation(player.getUniqueId())) {
            case NOT_IN_NATION -> messages.send(sender, "nation-not-in");
            // Plain departure. Only the leaving player's own identity is refreshed.
            case LEFT -> {
                plugin.saveTerritoryAsync();
                if (plugin.getIdentity() != null) {
                    plugin.getIdentity().refresh(player);
                }
                messages.send(sender, "nation-left",
                        Placeholder.of("name", before == null ? "?" : before.getName()));
            }
            // The leader left and someone else took over. The nation is fetched again so the new
            // leader's name can be shown.
            case PROMOTED_AND_LEFT -> {
                plugin.saveTerritoryAsync();
                Nation after = before == null ? null : manager.getNation(before.getId());
                refreshIdentity(after);
                String successor = after == null ? "?" : displayName(after.getLeader());
                messages.send(sender, "nation-promoted-left",
                        Placeholder.of("successor", successor));
            }
            // The last member left and the nation dissolved. This needs the same data, web map and
            // identity cleanup as an explicit disband.
            case DISBANDED -> {
                plugin.saveTerritoryAsync();
                if (before != null) {
                    plugin.clearNationData(before.getId());
                    plugin.markWebmapDirty(before.getId());
                    refreshIdentity(before);
                }
                messages.send(sender, "nation-disbanded",
                        Placeholder.of("name", before == null ? "?" : before.getName()));
            }
        }
    }

    /**
     * The capital can only move to a chunk the player's own nation already owns, and only for
     * holders of CAPITAL_MOVE.
     */
    private void setCapital(CommandSender sender) {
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
        if (!nation.hasPermission(player.getUniqueId(), NationPermission.CAPITAL_MOVE)) {
            messages.send(sender, "nation-no-permission");
            return;
        }
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        // The current chunk must be claimed by this nation. Wilderness and foreign land give
        // nation-must-own.
        Claim claim = manager.getClaim(chunk);
        if (claim == null || !claim.ownedBy(nation.getId())) {
            messages.send(sender, "nation-must-own");
            return;
        }
        // Any false from setCapital is reported as the capital-distance rule, quoting the
        // configured minimum.
        if (!manager.setCapital(player.getUniqueId(), chunk)) {
            messages.send(sender, "capital-too-close",
                    Placeholder.of("min", String.valueOf(manager.getSettings().minCapitalDistanceChunks())));
            return;
        }
        plugin.saveTerritoryAsync();
        plugin.markWebmapDirty(nation.getId());
        messages.send(sender, "nation-setcapital",
                Placeholder.of("x", String.valueOf(chunk.x())), Placeholder.of("z", String.valueOf(chunk.z())));
    }

    /**
     * label is the alias the sender typed, and it is echoed in the last help line.
     */
    private void sendNationHelp(CommandSender sender, String label) {
        sender.sendMessage(Messages.color("&6/cyp nation create <name> &8- &7Found a nation."));
        sender.sendMessage(Messages.color("&6/cyp nation info [name] &8- &7Show nation details."));
        sender.sendMessage(Messages.color("&6/cyp nation list [page] &8- &7List nations."));
        sender.sendMessage(Messages.color("&6/cyp nation invite <player> &8- &7Invite a player."));
        sender.sendMessage(Messages.color("&6/cyp nation accept/deny &8- &7Answer an invite."));
        sender.sendMessage(Messages.color("&6/cyp nation kick/promote/demote/transfer/leave &8- &7Manage members."));
        sender.sendMessage(Messages.color("&6/cyp nation setcapital &8- &7Move the capital."));
        sender.sendMessage(Messages.color("&6/cyp nation disband &8- &7Disband (asks confirm)."));
        sender.sendMessage(Messages.color("&6/cyp nation flag mobspawn <allow|deny|default> &8- &7Hostile mobs."));
        sender.sendMessage(Messages.color("&6/cyp nation color <color> &8- &7Primary color. &8/ &6colors &8- &7palette."));
        sender.sendMessage(Messages.color("&7Alias: /" + label + " nation ..."));
    }

    /**
     * {@code /cyp nation flag mobspawn <allow|deny|default>} — per-nation override
     * of hostile-mob spawning on owned land. {@code default} clears the override.
     */
    private void nationFlag(CommandSender sender, String[] args) {
        // Sets or clears the per-nation override for hostile mob spawning. Bad arguments print
        // usage and, for nation members, the current state.
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        // Only the mobspawn flag exists. Any other flag name, or a missing value, shows usage.
        if (args.length < 3 || !args[1].equalsIgnoreCase("mobspawn")) {
            sender.sendMessage(Messages.color("&cUsage: /cyp nation flag mobspawn <allow|deny|default>"));
            Nation current = manager.getPlayerNation(player.getUniqueId());
            if (current != null) {
                messages.send(sender, "flag-mobspawn-state",
                        Placeholder.of("state", describeMobspawn(current)));
            }
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        if (!nation.hasPermission(player.getUniqueId(), NationPermission.MANAGE_FLAGS)) {
            messages.send(sender, "nation-no-permission");
            return;
        }
        // Three states: allow stores false, deny stores true, default stores null so the server
        // config decides.
        switch (args[2].toLowerCase(Locale.ROOT)) {
            case "allow" -> nation.getFlags().setDenyHostile(false);
            case "deny" -> nation.getFlags().setDenyHostile(true);
            case "default" -> nation.getFlags().setDenyHostile(null);
            default -> {
                sender.sendMessage(Messages.color("&cUsage: /cyp nation flag mobspawn <allow|deny|default>"));
                return;
            }
        }
        // The flag is changed on the Nation object directly, so the manager is marked dirty before
        // the save is queued.
        manager.markDirty();
        plugin.saveTerritoryAsync();
        messages.send(sender, "flag-mobspawn-state", Placeholder.of("state", describeMobspawn(nation)));
    }

    /**
     * Turns the three states into text. A null override shows the config fallback, for example
     * "default (deny)" when hostile spawning is blocked globally.
     */
    private String describeMobspawn(Nation nation) {
        Boolean flag = nation.getFlags().getDenyHostile();
        if (flag == null) {
            return "default (" + (plugin.getPluginConfig().isBlockHostileSpawn() ? "deny" : "allow") + ")";
        }
        return flag ? "deny" : "allow";
    }

    /** {@code /cyp nation color <color>} — set the nation's primary color. */
    private void nationColor(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp nation color <color>"));
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        // same permission gate as the flags
        if (!nation.hasPermission(player.getUniqueId(), NationPermission.MANAGE_FLAGS)) {
            messages.send(sender, "nation-no-permission");
            return;
        }
        // Input is trimmed and uppercased before the palette lookup, so " red" becomes "RED". The
        // error message echoes the raw argument.
        String color = args[1].trim().toUpperCase(Locale.ROOT);
        if (!TerritoryManager.COLOR_PALETTE.contains(color)) {
            messages.send(sender, "color-unknown", Placeholder.of("color", args[1]));
            return;
        }
        // After the color changes the map and identity displays are refreshed, because both show
        // the nation color.
        manager.setNationColor(nation.getId(), color);
        plugin.saveTerritoryAsync();
        plugin.markWebmapDirty(nation.getId());
        if (plugin.getIdentity() != null) {
            plugin.getIdentity().refreshNation(nation.getId());
        }
        messages.send(sender, "color-set", Placeholder.of("color", color));
    }

    /** {@code /cyp nation colors} — list the palette. */
    private void nationColors(CommandSender sender) {
        // Prints every palette entry joined with commas. These are the values nationColor accepts.
        sender.sendMessage(Messages.color(plugin.getMessages().get("color-palette",
                Placeholder.of("list", String.join(", ", TerritoryManager.COLOR_PALETTE)))));
    }

    // -----------------------------------------------------------------------
    // province
    // -----------------------------------------------------------------------

    public boolean handleProvince(CommandSender sender, String label, String[] args) {
        // A bare /cyp province prints its help. Like handleNation it always returns true.
        Messages messages = plugin.getMessages();
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp province create <name> &8- &7Found a province here."));
            sender.sendMessage(Messages.color("&6/cyp province info <name> &8- &7Show province details."));
            sender.sendMessage(Messages.color("&6/cyp province list &8- &7List your provinces."));
            sender.sendMessage(Messages.color("&6/cyp province delete <name> &8- &7Delete (land stays)."));
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> createProvince(sender, args);
            case "delete" -> deleteProvince(sender, args);
            case "info" -> provinceInfo(sender, args);
            case "list" -> provinceList(sender, args);
            default -> messages.send(sender, "unknown-subcommand");
        }
        return true;
    }

    private void createProvince(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp province create <name>"));
            return;
        }
        // The province is founded at the player's current chunk. Every rule check happens in
        // createProvince and comes back as one status.
        switch (manager.createProvince(player.getUniqueId(), args[1], ChunkKey.of(player.getLocation()))) {
            case OK -> {
                plugin.saveTerritoryAsync();
                Nation homed = manager.getPlayerNation(player.getUniqueId());
                if (homed != null) {
                    plugin.markWebmapDirty(homed.getId());
                }
                messages.send(sender, "province-created", Placeholder.of("name", args[1]));
            }
            case DISABLED -> messages.send(sender, "province-disabled");
            case NOT_IN_NATION -> messages.send(sender, "nation-not-in");
            case NO_PERMISSION -> messages.send(sender, "nation-no-permission");
            case INVALID_NAME -> messages.send(sender, "nation-invalid-name");
            case NAME_TAKEN -> messages.send(sender, "province-name-taken", Placeholder.of("name", args[1]));
            case NOT_OWNED_CHUNK -> messages.send(sender, "province-must-own");
            // The limit message quotes the configured maximum number of provinces per nation.
            case LIMIT_REACHED -> messages.send(sender, "province-limit",
                    Placeholder.of("max", String.valueOf(manager.getSettings().maxProvincesPerNation())));
        }
    }

    private void deleteProvince(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp province delete <name>"));
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        // Only the player's own nation is searched, so another nation's province name answers not
        // found.
        Province province = manager.getProvinceOfNation(nation.getId(), args[1]);
        if (province == null) {
            messages.send(sender, "province-not-found", Placeholder.of("name", args[1]));
            return;
        }
        // Any false from deleteProvince is reported as missing permission.
        if (!manager.deleteProvince(player.getUniqueId(), province.getId())) {
            messages.send(sender, "nation-no-permission");
            return;
        }
        plugin.saveTerritoryAsync();
        plugin.markWebmapDirty(nation.getId());
        messages.send(sender, "province-deleted", Placeholder.of("name", province.getName()));
    }

    private void provinceInfo(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp province info <name>"));
            return;
        }
        // Player senders search their own nation first. Holders of cyp.admin, including the
        // console, fall back to every nation and take the first match in getAllNations order.
        Nation context = sender instanceof Player player ? manager.getPlayerNation(player.getUniqueId()) : null;
        Province province = context == null ? null : manager.getProvinceOfNation(context.getId(), args[1]);
        if (province == null && sender.hasPermission("cyp.admin")) {
            for (Nation nation : manager.getAllNations()) {
                province = manager.getProvinceOfNation(nation.getId(), args[1]);
                if (province != null) {
                    break;
                }
            }
        }
        if (province == null) {
            messages.send(sender, "province-not-found", Placeholder.of("name", args[1]));
            return;
        }
        Nation nation = manager.getNation(province.getNationId());
        // Claims in the province are counted by scanning the owning nation's claims for a matching
        // province id.
        int claims = 0;
        for (Claim claim : manager.getClaimsOfNation(province.getNationId())) {
            if (province.getId().equals(claim.provinceId())) {
                claims++;
            }
        }
        sender.sendMessage(messages.prefixed("province-info-header", Placeholder.of("name", province.getName())));
        sender.sendMessage(Messages.color(messages.get("province-info-nation",
                Placeholder.of("nation", nation == null ? "?" : nation.getName()))));
        sender.sendMessage(Messages.color(messages.get("province-info-capital",
                Placeholder.of("x", String.valueOf(province.getCapital().x())),
                Placeholder.of("z", String.valueOf(province.getCapital().z())))));
        sender.sendMessage(Messages.color(messages.get("province-info-claims",
                Placeholder.of("count", String.valueOf(claims)))));
    }

    private void provinceList(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        // Console senders get player-only. Players must belong to a nation.
        if (!(sender instanceof Player player)) {
            if (args.length >= 1 && args[0].equalsIgnoreCase("list")) {
                messages.send(sender, "player-only");
            }
            return;
        }
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        List<Province> provinces = manager.getProvincesOfNation(nation.getId());
        if (provinces.isEmpty()) {
            messages.send(sender, "province-list-empty");
            return;
        }
        sender.sendMessage(messages.prefixed("province-list-header", Placeholder.of("nation", nation.getName())));
        // Claims are counted by scanning all the nation's claims once for each province.
        for (Province province : provinces) {
            int claims = 0;
            for (Claim claim : manager.getClaimsOfNation(nation.getId())) {
                if (province.getId().equals(claim.provinceId())) {
                    claims++;
                }
            }
            sender.sendMessage(Messages.color(messages.get("province-list-line",
                    Placeholder.of("name", province.getName()), Placeholder.of("claims", String.valueOf(claims)))));
        }
    }

    // -----------------------------------------------------------------------
    // claim / unclaim / map / capital
    // -----------------------------------------------------------------------

    public boolean handleClaim(CommandSender sender, String[] args) {
        // Order of work: console rejection, realistic-mode map check, optional province lookup,
        // charge, claim attempt, then a refund when the claim is refused.
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // Realistic mode may require holding a map item to claim
        if (needsCharter(player) && !holdingMap(player)) {
            messages.send(sender, "realistic-need-map");
            return true;
        }
        UUID provinceId = null;
        String provinceName = null;
        // Naming a province requires a nation and a province of that nation, and both are checked
        // before any money moves.
        if (args.length >= 1) {
            provinceName = args[0];
            Nation nation = manager.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                messages.send(sender, "nation-not-in");
                return true;
            }
            Province province = manager.getProvinceOfNation(nation.getId(), provinceName);
            if (province == null) {
                messages.send(sender, "claim-province-not-found", Placeholder.of("name", provinceName));
                return true;
            }
            provinceId = province.getId();
        }
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        // claim pricing: debit the dynamic price up front and refund it if the claim is denied
        EconomyManager economy = plugin.getEconomyManager();
        // The paying nation is looked up only when an economy exists. A player without a nation is
        // not charged and is refused by the claim itself.
        Nation payer = economy == null ? null : manager.getPlayerNation(player.getUniqueId());
        long claimPrice = 0L;
        // Pricing applies only when the configured base claim cost is positive. The base is scaled
        // by the economy's price function for that nation.
        if (economy != null && payer != null && economy.getSettings().getClaimCostBase() > 0) {
            claimPrice = economy.price(economy.getSettings().getClaimCostBase(), payer.getId());
            if (payer.getIdeology().name().equals("IMPERIALIST")) {
                // Imperialist nations pay 75%, rounded up. A price of 10 becomes ceil(7.5) = 8.
                claimPrice = (long) Math.ceil(claimPrice * 0.75D); // Imperialist discount
            }
            // When the charge fails the claim is never attempted, and the message shows both the
            // price and the current balance.
            if (!economy.charge(payer.getId(), claimPrice)) {
                messages.send(sender, "claim-insufficient-funds",
                        Placeholder.of("price", String.valueOf(claimPrice)),
                        Placeholder.of("balance", String.valueOf(economy.balanceOf(payer.getId()))));
                return true;
            }
        }
        long charged = claimPrice;
        Nation chargedNation = payer;
        // The price is debited before the claim, and any status other than OK refunds exactly the
        // amount charged to the same nation.
        TerritoryManager.ClaimStatus claimStatus = manager.claim(player.getUniqueId(), chunk, provinceId);
        if (claimStatus != TerritoryManager.ClaimStatus.OK && charged > 0 && economy != null && chargedNation != null) {
            economy.refund(chargedNation.getId(), charged);
        }
        switch (claimStatus) {
            case OK: {
                plugin.saveTerritoryAsync();
                if (chargedNation != null) {
                    plugin.markWebmapDirty(chargedNation.getId());
                }
                if (economy != null) {
                    // Economy state is saved on success, since the treasury changed.
                    plugin.saveEconomyAsync();
                }
                if (charged > 0) {
                    messages.send(sender, "claim-charged", Placeholder.of("price", String.valueOf(charged)));
                }
                if (provinceName == null) {
                    messages.send(sender, "claim-success", Placeholder.of("x", String.valueOf(chunk.x())),
                            Placeholder.of("z", String.valueOf(chunk.z())));
                } else {
                    messages.send(sender, "claim-success-province", Placeholder.of("x", String.valueOf(chunk.x())),
                            Placeholder.of("z", String.valueOf(chunk.z())), Placeholder.of("province", provinceName));
                }
                break;
            }
            case NOT_IN_NATION:
                messages.send(sender, "nation-not-in");
                break;
            case FALLEN:
                messages.send(sender, "claim-fallen");
                break;
            case NO_PERMISSION:
                messages.send(sender, "nation-no-permission");
                break;
            case ALREADY_CLAIMED:
                messages.send(sender, "claim-already");
                break;
            case NOT_ADJACENT:
                messages.send(sender, "claim-adjacent");
                break;
            case POWER_LIMIT: {
                // Shows the current claim count and the effective limit, or 0/0 when the player
                // has no nation.
                Nation nation = manager.getPlayerNation(player.getUniqueId());
                int used = nation == null ? 0 : manager.countClaimsOfNation(nation.getId());
                int limit = nation == null ? 0 : manager.effectiveLimit(nation);
                messages.send(sender, "claim-power", Placeholder.of("used", String.valueOf(used)),
                        Placeholder.of("limit", String.valueOf(limit)));
                break;
            }
            case NEED_MEMBERS: {
                Nation nation = manager.getPlayerNation(player.getUniqueId());
                // Members still needed, floored at 0. With a minimum of 3 and 1 member it reports
                // 2. Without a nation it reports the full minimum.
                int need = nation == null
                        ? manager.getSettings().minMembersToFound()
                        : Math.max(0, manager.getSettings().minMembersToFound() - nation.memberCount());
                messages.send(sender, "claim-members", Placeholder.of("need", String.valueOf(need)));
                break;
            }
            case PROVINCE_NOT_FOUND:
                messages.send(sender, "claim-province-not-found",
                        Placeholder.of("name", provinceName == null ? "?" : provinceName));
                break;
            // A province owned by another nation is answered with the same not-found message.
            case PROVINCE_OTHER_NATION:
                messages.send(sender, "claim-province-not-found",
                        Placeholder.of("name", provinceName == null ? "?" : provinceName));
                break;
            case PROVINCES_DISABLED:
                messages.send(sender, "province-disabled");
                break;
        }
        return true;
    }

    public boolean handleUnclaim(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // Always the chunk the player stands in. unclaim decides ownership, permission and capital
        // protection.
        switch (manager.unclaim(player.getUniqueId(), ChunkKey.of(player.getLocation()))) {
            case OK -> {
                plugin.saveTerritoryAsync();
                // The nation is looked up again after unclaiming, to mark its web map dirty.
                Nation unclaimed = manager.getPlayerNation(player.getUniqueId());
                if (unclaimed != null) {
                    plugin.markWebmapDirty(unclaimed.getId());
                }
                messages.send(sender, "unclaim-success");
            }
            case NOT_IN_NATION -> messages.send(sender, "nation-not-in");
            case NO_PERMISSION -> messages.send(sender, "nation-no-permission");
            case NOT_CLAIMED -> messages.send(sender, "unclaim-not-claimed");
            case NOT_OWNER -> messages.send(sender, "unclaim-foreign");
            case CAPITAL_PROTECTED -> messages.send(sender, "unclaim-capital");
        }
        return true;
    }

    public boolean handleMap(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // The header names the owner of the player's current chunk, or shows the localized
        // wilderness text when it is unclaimed.
        ChunkKey center = ChunkKey.of(player.getLocation());
        Claim here = manager.getClaim(center);
        String title;
        if (here == null) {
            title = messages.get("wilderness");
        } else {
            Nation owner = manager.getNation(here.nationId());
            title = owner == null ? "?" : owner.getName();
        }
        sender.sendMessage(messages.prefixed("map-header", Placeholder.of("name", title)));
        // diplomatic relation lookup for the map cells; null without a diplomacy manager
        BiFunction<UUID, UUID, RelationType> relations = plugin.getDiplomacyManager() == null
                ? null
                : (viewer, owner) -> plugin.getDiplomacyManager().getRelation(viewer, owner);
        // recognition fog: only when the feature is active; otherwise the map shows everything
        LandVisibility visibility = null;
        if (plugin.getPluginConfig().isRecognitionActive() && plugin.getRecognition() != null) {
            RecognitionManager recognition = plugin.getRecognition();
            // Unrecognized owners are hidden entirely. Recognized owners show as shadow until this
            // viewer knows the chunk, and as shown after that.
            visibility = (viewer, subject, chunk) -> {
                if (!recognition.isRecognized(viewer, subject)) {
                    return LandVisibility.Kind.HIDDEN;
                }
                return recognition.isChunkKnown(viewer, subject, chunk)
                        ? LandVisibility.Kind.SHOWN
                        : LandVisibility.Kind.SHADOW;
            };
        }
        // Renders a grid around the player, with the radius from config. Each returned row is sent
        // as one chat line.
        for (String row : MapService.render(manager, plugin.getPluginConfig().getGameMode(),
                player.getUniqueId(), center, plugin.getPluginConfig().getMapRadius(), relations, visibility)) {
            sender.sendMessage(row);
        }
        sender.sendMessage(Messages.color(messages.get("map-legend")));
        // The fog legend appears only when recognition fog is active and the game mode is
        // REALISTIC.
        if (visibility != null
                && plugin.getPluginConfig().getGameMode() == GameMode.REALISTIC) {
            sender.sendMessage(Messages.color(messages.get("map-legend-fog")));
        }
        return true;
    }

    public boolean handleCapital(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // Shows only the caller's own nation's capital. Other nations' capitals are not available
        // here.
        Nation nation = manager.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return true;
        }
        sender.sendMessage(messages.prefixed("capital-info", Placeholder.of("nation", nation.getName()),
                Placeholder.of("x", String.valueOf(nation.getCapital().x())),
                Placeholder.of("z", String.valueOf(nation.getCapital().z())),
                Placeholder.of("world", worldName(nation.getCapital()))));
        return true;
    }

    // -----------------------------------------------------------------------
    // tab completion
    // -----------------------------------------------------------------------

    public List<String> tabComplete(CommandSender sender, String root, String[] args) {
        // copyPartialMatches adds every candidate that starts with the typed token, ignoring case,
        // to out and returns it. Unmatched positions return out empty.
        List<String> out = new ArrayList<>();
        if (root.equalsIgnoreCase("nation")) {
            if (args.length == 1) {
                return StringUtil.copyPartialMatches(args[0], NATION_SUBS, out);
            }
            if (args.length == 2) {
                String sub = args[0].toLowerCase(Locale.ROOT);
                // Commands that take a player suggest online names only, even though kick,
                // promote, demote and transfer also resolve offline names.
                if (sub.equals("kick") || sub.equals("promote") || sub.equals("demote")
                        || sub.equals("transfer") || sub.equals("invite")) {
                    List<String> names = new ArrayList<>();
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        names.add(online.getName());
                    }
                    return StringUtil.copyPartialMatches(args[1], names, out);
                }
                // info and disband suggest every nation name known to the manager.
                if (sub.equals("info") || sub.equals("disband")) {
                    List<String> names = new ArrayList<>();
                    for (Nation nation : manager.getAllNations()) {
                        names.add(nation.getName());
                    }
                    return StringUtil.copyPartialMatches(args[1], names, out);
                }
                if (sub.equals("flag")) {
                    return StringUtil.copyPartialMatches(args[1], List.of("mobspawn"), out);
                }
                if (sub.equals("color")) {
                    return StringUtil.copyPartialMatches(args[1], new ArrayList<>(TerritoryManager.COLOR_PALETTE), out);
                }
            }
            // Only flag takes a third argument, completing the three mobspawn values.
            if (args.length == 3 && args[0].equalsIgnoreCase("flag")) {
                return StringUtil.copyPartialMatches(args[2], List.of("allow", "deny", "default"), out);
            }
            return out;
        }
        if (root.equalsIgnoreCase("province")) {
            if (args.length == 1) {
                return StringUtil.copyPartialMatches(args[0], PROVINCE_SUBS, out);
            }
            // Province names come from the sender's own nation, and only info and delete get them.
            // create expects a new name.
            if (args.length == 2 && sender instanceof Player player) {
                Nation nation = manager.getPlayerNation(player.getUniqueId());
                if (nation != null) {
                    List<String> names = new ArrayList<>();
                    for (Province province : manager.getProvincesOfNation(nation.getId())) {
                        names.add(province.getName());
                    }
                    String sub = args[0].toLowerCase(Locale.ROOT);
                    if (sub.equals("info") || sub.equals("delete")) {
                        return StringUtil.copyPartialMatches(args[1], names, out);
                    }
                }
            }
            return out;
        }
        // The optional argument of /cyp claim is a province name, completed from the player's own
        // nation.
        if (root.equalsIgnoreCase("claim") && args.length == 1 && sender instanceof Player player) {
            Nation nation = manager.getPlayerNation(player.getUniqueId());
            if (nation != null) {
                List<String> names = new ArrayList<>();
                for (Province province : manager.getProvincesOfNation(nation.getId())) {
                    names.add(province.getName());
                }
                return StringUtil.copyPartialMatches(args[0], names, out);
            }
        }
        return out;
    }

    // -----------------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------------

    private Player requirePlayer(CommandSender sender) {
        // Returns the sender as a player, or sends player-only and returns null. Every caller
        // stops at null.
        if (sender instanceof Player player) {
            return player;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    private void refreshIdentity(Nation nation) {
        // Does nothing when the nation is null or the identity subsystem is missing, so callers
        // can pass values that might be null.
        if (nation != null && plugin.getIdentity() != null) {
            plugin.getIdentity().refreshNation(nation.getId());
        }
    }

    // ---- Realistic mode: founding and claiming need a map item in hand
    private boolean needsCharter(Player player) {
        // True only in REALISTIC mode with the maps-required option on. Founding and claiming then
        // demand a map item in hand.
        return plugin.getPluginConfig().getGameMode() == GameMode.REALISTIC
                && plugin.getPluginConfig().isRealisticMapsRequired();
    }

    private static boolean holdingMap(Player player) {
        // Either hand counts.
        return isMapMaterial(player.getInventory().getItemInMainHand().getType())
                || isMapMaterial(player.getInventory().getItemInOffHand().getType());
    }

    private static boolean isMapMaterial(Material material) {
        // Paper, an empty map and a filled map all count as a map for this purpose.
        return material == Material.PAPER || material == Material.MAP || material == Material.FILLED_MAP;
    }

    private void broadcast(Nation nation, String key, Messages.Placeholder... placeholders) {
        // Sends to every member the platform currently sees as online. Offline members get nothing
        // and are not queued.
        for (UUID member : nation.getAllMemberIds()) {
            Player online = Bukkit.getPlayer(member);
            if (online != null && online.isOnline()) {
                plugin.getMessages().send(online, key, placeholders);
            }
        }
    }

    /**
     * Resolves a UUID to a name through the offline-player cache, using nameOf's fallback.
     */
    private static String displayName(UUID player) {
        return nameOf(Bukkit.getOfflinePlayer(player));
    }

    private static String nameOf(OfflinePlayer player) {
        String name = player.getName();
        // When the platform knows no name, the first 8 characters of the UUID string, its first
        // hex group, are shown instead.
        return name == null ? player.getUniqueId().toString().substring(0, 8) : name;
    }

    private static String worldName(ChunkKey chunk) {
        // An unloaded or unknown world is shown as the first 8 characters of its UUID.
        World world = Bukkit.getWorld(chunk.worldId());
        return world == null ? chunk.worldId().toString().substring(0, 8) : world.getName();
    }

    private static String formatDate(long millis) {
        // Formats epoch milliseconds as an ISO yyyy-MM-dd date in the server's default zone, so
        // the same instant can print as different days on servers in different zones.
        return DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis));
    }
}
