/*
 * Parses and runs the organization subcommands under /cyp org, and offers their tab completion.
 * handleOrg lowercases the first argument and hands off to one private handler per subcommand.
 * Most handlers require a player, resolve the organization by name, check membership and the
 * needed rank permission, and then pass the change to OrgManager, or to the economy manager for
 * bank and the org's rank table for rank. After a successful change the handler asks the plugin to
 * save the affected data asynchronously, then reports back through message keys. Outcome enums
 * from the manager map onto message keys, and a default branch covers the remaining cases.
 */
package com.taldator.craftyourpapers.command.org;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.command.economy.EconomyCommands;
import com.taldator.craftyourpapers.command.rank.RankCommands;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.economy.EconomySettings;
import com.taldator.craftyourpapers.orgs.OrgManager;
import com.taldator.craftyourpapers.orgs.Organization;
import com.taldator.craftyourpapers.orgs.Organization.Scope;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.FlagItems;
import com.taldator.craftyourpapers.util.Messages;
import com.taldator.craftyourpapers.util.Messages.Placeholder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

public final class OrgCommands {

    /**
     * Subcommand names offered for the first tab-completion argument. They match the cases in
     * handleOrg, so a new subcommand must be added in both places.
     */
    private static final List<String> SUBS = List.of(
            "create", "info", "list", "invite", "accept", "deny", "kick", "leave",
            "claim", "unclaim", "disband", "flag", "rank", "bank");

    /**
     * Plugin handle that gives access to messages, config, the economy and payroll modules, and
     * the async save methods.
     */
    private final CraftYourPapersPlugin plugin;
    /**
     * Territory data used to look up nations by player or id. It is also passed into OrgManager
     * for joins and claims that depend on nation land.
     */
    private final TerritoryManager territory;
    /**
     * Owner of all organization state: orgs, invites, claims and membership changes.
     */
    private final OrgManager orgs;

    /**
     * Each dependency is checked for null up front, so a wiring mistake fails when the object is
     * built rather than later on the first command.
     */
    public OrgCommands(CraftYourPapersPlugin plugin, TerritoryManager territory, OrgManager orgs) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.orgs = Objects.requireNonNull(orgs, "orgs");
    }

    /** {@code /cyp org <sub> ...} dispatcher. */
    public boolean handleOrg(CommandSender sender, String[] args) {
        // A bare /cyp org with no subcommand shows the help text instead of an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Subcommand matching is case-insensitive under the root locale, so "CLAIM" and "claim"
        // both reach the same handler.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> create(sender, args);
            case "info" -> info(sender, args);
            case "list" -> list(sender, args);
            case "invite" -> invite(sender, args);
            case "accept" -> accept(sender, args);
            case "deny" -> deny(sender);
            case "kick" -> kick(sender, args);
            case "leave" -> leave(sender, args);
            case "claim" -> claim(sender, args);
            case "unclaim" -> unclaim(sender);
            case "disband" -> disband(sender, args);
            case "flag" -> flag(sender, args);
            case "rank" -> rank(sender, args);
            case "bank" -> bank(sender, args);
            // Unknown subcommands are reported here, which is why the method returns true on every
            // path and the server never prints its own usage line.
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * Prints fixed help lines straight to the sender, without going through message keys, so these
     * lines cannot be translated.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Messages.color("&6/cyp org create <name> <international|national|government>"));
        sender.sendMessage(Messages.color("&6/cyp org info [name] &8- &7/org list [mine|all]"));
        sender.sendMessage(Messages.color("&6/cyp org invite <org> <player> &8- &7/org accept <org>"));
        sender.sendMessage(Messages.color("&6/cyp org kick|leave|disband &8- &7manage"));
        sender.sendMessage(Messages.color("&6/cyp org claim <org> &8- &7claim this chunk &8/ &6/cyp org unclaim"));
        sender.sendMessage(Messages.color("&6/cyp org flag <set|give|clear> <org> &8- &7banner"));
        sender.sendMessage(Messages.color("&6/cyp org rank <org> <list|create|delete|allow|deny|set> ..."));
        sender.sendMessage(Messages.color("&6/cyp org bank <balance|deposit|withdraw> <org> [...]"));
    }

    // --- lifecycle ------------------------------------------------------------------------

    private void create(CommandSender sender, String[] args) {
        // Creation needs a player, a name in args[1] and a scope in args[2], for example "/cyp org
        // create Traders national".
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 3) {
            sender.sendMessage(Messages.color(
                    "&cUsage: /cyp org create <name> <international|national|government>"));
            return;
        }

        // Scope.parse returns null for text it does not recognise, and that is reported as a bad
        // scope before any nation lookup.
        Scope scope = Scope.parse(args[2]);
        if (scope == null) {
            messages.send(sender, "org-bad-scope");
            return;
        }
        // International orgs keep a null home nation. National and government orgs are tied to the
        // creator's nation id, which is set below once the permission checks pass.
        UUID home = null;
        if (scope != Scope.INTERNATIONAL) {
            Nation nation = territory.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                messages.send(sender, "nation-not-in");
                return;
            }
            // A government needs the nation leader or an admin; a national org needs the
            // CLAIM permission in the nation.
            if (scope == Scope.GOVERNMENT
                    && !nation.isLeader(player.getUniqueId())
                    && !player.hasPermission("cyp.admin")) {
                messages.send(sender, "nation-not-leader");
                return;
            }
            if (scope == Scope.NATIONAL
                    && !nation.hasPermission(player.getUniqueId(), "CLAIM")) {
                messages.send(sender, "nation-no-permission");
                return;
            }
            home = nation.getId();
        }

        // Name validity and uniqueness are decided by OrgManager. Only on OK are the orgs saved
        // and a success message sent.
        switch (orgs.createOrg(player.getUniqueId(), args[1], scope, home)) {
            case OK -> {
                plugin.saveOrgsAsync();
                messages.send(sender, "org-created", Placeholder.of("name", args[1]));
            }
            case INVALID_NAME -> messages.send(sender, "nation-invalid-name");
            case NAME_TAKEN -> messages.send(sender, "org-name-taken", Placeholder.of("name", args[1]));
            // Any other creation outcome from the manager is reported with the bad-scope message.
            default -> messages.send(sender, "org-bad-scope");
        }
    }

    private void info(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        // With a name argument the org is looked up by name; without one, a player sees the first
        // org they belong to, and console gets no org.
        Organization org = args.length >= 2 ? orgs.getByName(args[1]) : firstOrgOf(sender);
        if (org == null) {
            if (args.length >= 2) {
                messages.send(sender, "org-not-found", Placeholder.of("name", args[1]));
            } else {
                messages.send(sender, "org-no-org");
            }
            return;
        }
        // The header is prefixed and the detail lines are only colored. Claims are shown as the
        // current count against OrgManager's limit for this org.
        sender.sendMessage(messages.prefixed("org-info-header", Placeholder.of("name", org.getName())));
        sender.sendMessage(Messages.color(messages.get("org-info-scope",
                Placeholder.of("scope", org.getScope().name()))));
        sender.sendMessage(Messages.color(messages.get("org-info-owner",
                Placeholder.of("owner", displayName(org.getOwner())))));
        sender.sendMessage(Messages.color(messages.get("org-info-members",
                Placeholder.of("count", String.valueOf(org.memberCount())))));
        sender.sendMessage(Messages.color(messages.get("org-info-claims",
                Placeholder.of("count", String.valueOf(orgs.countClaims(org.getId()))),
                Placeholder.of("limit", String.valueOf(orgs.claimLimit(org))))));
        // The home-nation line appears only for orgs that have a home nation. If that nation no
        // longer resolves, "?" is shown in place of its name.
        if (org.getHomeNation() != null) {
            Nation home = territory.getNation(org.getHomeNation());
            sender.sendMessage(Messages.color(messages.get("org-info-home",
                    Placeholder.of("nation", home == null ? "?" : home.getName()))));
        }
    }

    private void list(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        List<Organization> list;
        // "all" lists every org for anyone. A player with any other or no second argument sees
        // only their own orgs. Console always gets every org.
        if (args.length >= 2 && args[1].equalsIgnoreCase("all")) {
            list = orgs.getAll();
        } else if (sender instanceof Player player) {
            list = orgs.orgsOf(player.getUniqueId());
        } else {
            list = orgs.getAll();
        }
        if (list.isEmpty()) {
            messages.send(sender, "org-list-empty");
            return;
        }
        sender.sendMessage(Messages.color(messages.get("org-list-header")));
        for (Organization org : list) {
            sender.sendMessage(Messages.color(messages.get("org-list-line",
                    Placeholder.of("name", org.getName()),
                    Placeholder.of("scope", org.getScope().name()),
                    Placeholder.of("members", String.valueOf(org.memberCount())))));
        }
    }

    /**
     * Picks the first entry of OrgManager's list of the player's orgs, so which org "info" shows
     * depends on that list's order. Non-players get null.
     */
    private Organization firstOrgOf(CommandSender sender) {
        if (sender instanceof Player player) {
            List<Organization> mine = orgs.orgsOf(player.getUniqueId());
            return mine.isEmpty() ? null : mine.get(0);
        }
        return null;
    }

    private void invite(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org invite <org> <player>"));
            return;
        }
        // A non-member gets the same not-found reply as for a missing org, so the command does not
        // reveal which org names exist.
        Organization org = orgs.getByName(args[1]);
        if (org == null || !org.isMember(player.getUniqueId())) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[1]));
            return;
        }
        if (!org.hasPermission(player.getUniqueId(), "INVITE")) {
            messages.send(sender, "nation-no-permission");
            return;
        }
        // The invitee must be online, because the lookup is by exact name among connected players.
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            messages.send(sender, "nation-player-not-found", Placeholder.of("target", args[2]));
            return;
        }
        if (org.isMember(target.getUniqueId())) {
            messages.send(sender, "org-already-member", Placeholder.of("target", target.getName()));
            return;
        }
        // The invite expiry comes from the plugin config in minutes. The inviter is recorded
        // alongside the target and org.
        orgs.invite(target.getUniqueId(), org.getId(), player.getUniqueId(),
                plugin.getPluginConfig().getInviteExpireMinutes());
        messages.send(sender, "org-invite-sent",
                Placeholder.of("target", target.getName()), Placeholder.of("org", org.getName()));
        plugin.getMessages().send(target, "org-invite-received",
                Placeholder.of("inviter", player.getName()), Placeholder.of("org", org.getName()));
    }

    /**
     * Accepting needs the org name, and it must match the org of the player's pending invite. An
     * invite for a different org is treated as no invite.
     */
    private void accept(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org accept <org>"));
            return;
        }
        Organization org = orgs.getByName(args[1]);
        if (org == null) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[1]));
            return;
        }
        // Only one pending invite per player is read here. The name check below guards against
        // joining an org other than the one named.
        OrgManager.OrgInvite invite = orgs.getInvite(player.getUniqueId());
        if (invite == null || !invite.orgId().equals(org.getId())) {
            messages.send(sender, "org-no-invite");
            return;
        }
        // The territory manager is passed in so OrgManager can apply its join rules. On failure
        // the invite is left in place and only a denial message is sent.
        if (orgs.acceptInvite(player.getUniqueId(), territory)) {
            orgs.denyInvite(player.getUniqueId()); // consume
            plugin.saveOrgsAsync();
            messages.send(sender, "org-joined", Placeholder.of("org", org.getName()));
        } else {
            messages.send(sender, "org-join-denied");
        }
    }

    /**
     * Declining takes no org argument. It removes whatever invite the player has, and reports
     * no-invite when there was none.
     */
    private void deny(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (orgs.denyInvite(player.getUniqueId())) {
            messages.send(sender, "nation-invite-denied");
        } else {
            messages.send(sender, "org-no-invite");
        }
    }

    /**
     * The kicker must be a member. Kick rights, self-kick and owner protection are decided by
     * OrgManager.kickMember.
     */
    private void kick(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org kick <org> <player>"));
            return;
        }
        Organization org = orgs.getByName(args[1]);
        if (org == null || !org.isMember(player.getUniqueId())) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[1]));
            return;
        }
        // The target is resolved by name as an offline player, so players who are not online can
        // be kicked. Names the server has never seen still produce a UUID, which then fails the
        // membership check inside kickMember.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
        switch (orgs.kickMember(org.getId(), player.getUniqueId(), target.getUniqueId())) {
            case OK -> {
                plugin.saveOrgsAsync();
                messages.send(sender, "org-kicked",
                        Placeholder.of("target", nameOf(target)), Placeholder.of("org", org.getName()));
            }
            case TARGET_NOT_MEMBER -> messages.send(sender, "org-target-not-member",
                    Placeholder.of("target", args[2]));
            case CANNOT_KICK_SELF -> messages.send(sender, "cannot-target-self");
            case CANNOT_KICK_OWNER -> messages.send(sender, "org-cannot-kick-owner");
            // Every other kick outcome is shown as a missing-permission message.
            default -> messages.send(sender, "nation-no-permission");
        }
    }

    /**
     * Leaving needs the org name because a player can be in several orgs at once.
     */
    private void leave(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org leave <org>"));
            return;
        }
        Organization org = orgs.getByName(args[1]);
        if (org == null || !org.isMember(player.getUniqueId())) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[1]));
            return;
        }
        // The outcome tells whether the player simply left, handed ownership on, or was the last
        // member, in which case the org was disbanded.
        OrgManager.LeaveOutcome outcome = orgs.leave(player.getUniqueId(), org.getId());
        // The save is requested before the outcome is inspected, so it runs for every result,
        // including the default branch.
        plugin.saveOrgsAsync();
        switch (outcome.type()) {
            case LEFT -> messages.send(sender, "org-left", Placeholder.of("org", org.getName()));
            case TRANSFERRED -> messages.send(sender, "org-left-owner", Placeholder.of("org", org.getName()));
            case DISBANDED -> messages.send(sender, "org-disbanded", Placeholder.of("org", org.getName()));
            default -> messages.send(sender, "org-no-org");
        }
    }

    /**
     * Only the owner or a holder of cyp.admin may disband. Membership is not checked, so an admin
     * can disband any org.
     */
    private void disband(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org disband <org>"));
            return;
        }
        Organization org = orgs.getByName(args[1]);
        if (org == null) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[1]));
            return;
        }
        if (!org.isOwner(player.getUniqueId()) && !player.hasPermission("cyp.admin")) {
            messages.send(sender, "nation-not-leader");
            return;
        }
        // After the org is removed, any payroll that names this org as payer is cleared, and only
        // if the payroll module is loaded.
        orgs.disbandOrg(org.getId());
        if (plugin.getPayrolls() != null) {
            plugin.getPayrolls().clearPayer(org.getId()); // never pay out of a dead org
            plugin.savePayrollAsync();
        }
        plugin.saveOrgsAsync();
        messages.send(sender, "org-disbanded", Placeholder.of("org", org.getName()));
    }

    // --- land -----------------------------------------------------------------------------

    private void claim(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org claim <org>"));
            return;
        }
        Organization org = orgs.getByName(args[1]);
        if (org == null || !org.isMember(player.getUniqueId())) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[1]));
            return;
        }
        // The claim targets the chunk the player is standing in. Whether it must be wilderness or
        // nation land, and the claim cap, are checked by OrgManager.
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        // The territory manager is passed in so OrgManager can see nation ownership of the chunk,
        // which the WILDERNESS_ONLY and NATION_LAND_ONLY outcomes depend on.
        switch (orgs.claim(player.getUniqueId(), org.getId(), chunk, territory)) {
            case OK -> {
                plugin.saveOrgsAsync();
                messages.send(sender, "org-claimed",
                        Placeholder.of("x", String.valueOf(chunk.x())),
                        Placeholder.of("z", String.valueOf(chunk.z())),
                        Placeholder.of("org", org.getName()));
            }
            case NO_PERMISSION -> messages.send(sender, "nation-no-permission");
            case ALREADY_CLAIMED -> messages.send(sender, "claim-already");
            case WILDERNESS_ONLY -> messages.send(sender, "org-wilderness-only");
            case NATION_LAND_ONLY -> messages.send(sender, "org-nation-land-only");
            case LIMIT_REACHED -> messages.send(sender, "org-claim-limit",
                    Placeholder.of("limit", String.valueOf(orgs.claimLimit(org))));
            default -> messages.send(sender, "org-no-org");
        }
    }

    /**
     * Unclaim takes no org name. The org is found from the owner of the chunk under the player.
     */
    private void unclaim(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        ChunkKey chunk = ChunkKey.of(player.getLocation());
        UUID orgId = orgs.getOrgAt(chunk);
        if (orgId == null) {
            messages.send(sender, "org-not-org-land");
            return;
        }
        // The recorded org id may no longer resolve to an org. That case is reported like land
        // owned by others.
        Organization org = orgs.getOrg(orgId);
        if (org == null || !org.isMember(player.getUniqueId())) {
            messages.send(sender, "unclaim-foreign");
            return;
        }
        // Membership has been checked above. The permission to unclaim and the final ownership
        // check are done in OrgManager.unclaim.
        switch (orgs.unclaim(player.getUniqueId(), orgId, chunk)) {
            case OK -> {
                plugin.saveOrgsAsync();
                messages.send(sender, "unclaim-success");
            }
            case NO_PERMISSION -> messages.send(sender, "nation-no-permission");
            case NOT_OWNER -> messages.send(sender, "unclaim-foreign");
            default -> messages.send(sender, "unclaim-not-claimed");
        }
    }

    // --- flag -----------------------------------------------------------------------------

    private void flag(CommandSender sender, String[] args) {
        // Unlike the other org subcommands, flag takes the action in args[1] and the org name in
        // args[2].
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        // Argument shape: <set|give|clear> <org>.
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org flag <set|give|clear> <org>"));
            return;
        }
        Organization org = orgs.getByName(args[2]);
        if (org == null || !org.isMember(player.getUniqueId())) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[2]));
            return;
        }
        // The owner may always manage the flag, even without the MANAGE_FLAGS rank permission.
        if (!org.hasPermission(player.getUniqueId(), "MANAGE_FLAGS")
                && !org.isOwner(player.getUniqueId())) {
            messages.send(sender, "nation-no-permission");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "set" -> {
                // FlagItems.toBase64 returns null when the held item is rejected, which is
                // reported as not a banner. Otherwise the encoded item is stored on the org.
                ItemStack held = player.getInventory().getItemInMainHand();
                String blob = FlagItems.toBase64(held);
                if (blob == null) {
                    messages.send(sender, "flag-not-banner");
                    return;
                }
                org.setFlagBanner(blob);
                // The org is changed directly rather than through a manager method, so the manager
                // is marked dirty before the save is requested.
                orgs.markDirty();
                plugin.saveOrgsAsync();
                messages.send(sender, "org-flag-set", Placeholder.of("org", org.getName()));
            }
            case "give" -> {
                // An org with no stored banner, or one that cannot be decoded, gets the no-flag
                // message. Otherwise a copy is handed out, with overflow dropped at the player's
                // feet.
                ItemStack banner = FlagItems.fromBase64(org.getFlagBanner());
                if (banner == null) {
                    messages.send(sender, "org-flag-none", Placeholder.of("org", org.getName()));
                    return;
                }
                giveOrDrop(player, banner);
                messages.send(sender, "org-flag-given", Placeholder.of("org", org.getName()));
            }
            case "clear" -> {
                // Clearing sets the stored banner to null, after which "give" reports that the org
                // has no flag.
                org.setFlagBanner(null);
                orgs.markDirty();
                plugin.saveOrgsAsync();
                messages.send(sender, "org-flag-cleared", Placeholder.of("org", org.getName()));
            }
            default -> messages.send(sender, "unknown-subcommand");
        }
    }

    // --- rank -----------------------------------------------------------------------------

    /**
     * {@code /cyp org rank <org> <list|create|delete|allow|deny|set> ...} — manages the
     * org's own ranks and their holders.
     */
    private void rank(CommandSender sender, String[] args) {
        // Org ranks are stored in the org's own rank table, separate from nation ranks, and reuse
        // the nation permission names.
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org rank <org> "
                    + "<list|create|delete|allow|deny|set> ..."));
            return;
        }
        Organization org = orgs.getByName(args[1]);
        if (org == null || !org.isMember(player.getUniqueId())) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[1]));
            return;
        }
        // Listing needs only membership. Every other operation below needs the owner or
        // MANAGE_RANKS.
        String op = args[2].toLowerCase(Locale.ROOT);
        if (op.equals("list")) {
            sender.sendMessage(messages.prefixed("org-rank-list", Placeholder.of("org", org.getName())));
            for (Rank rank : org.getRanks().getRanks()) {
                sender.sendMessage(Messages.color(messages.get("rank-list-line",
                        Placeholder.of("name", rank.getName()),
                        Placeholder.of("level", String.valueOf(rank.getLevel())),
                        Placeholder.of("holders", String.valueOf(countHolders(org, rank.getId()))))));
            }
            return;
        }
        if (!org.isOwner(player.getUniqueId()) && !org.hasPermission(player.getUniqueId(),
                "MANAGE_RANKS")) {
            messages.send(sender, "rank-no-permission");
            return;
        }
        // tail holds the arguments after the operation. For example, "rank Traders create Clerk
        // 20" gives tail ["Clerk", "20"].
        String[] tail = Arrays.copyOfRange(args, 3, args.length);
        switch (op) {
            case "create" -> {
                if (tail.length < 1 || !TerritoryManager.isValidName(tail[0])) {
                    messages.send(sender, "nation-invalid-name");
                    return;
                }
                // The default level is 10 when none is given. A non-numeric level is rejected, and
                // numeric ones are clamped to 1..99, so 150 becomes 99 and 0 becomes 1.
                int level = 10;
                if (tail.length >= 2) {
                    try {
                        level = Integer.parseInt(tail[1]);
                    } catch (NumberFormatException e) {
                        messages.send(sender, "rank-bad-level");
                        return;
                    }
                }
                // createRank returns null when the name is already in use, which is reported as
                // taken.
                Rank rank = org.getRanks().createRank(tail[0], Math.min(99, Math.max(1, level)));
                if (rank == null) {
                    messages.send(sender, "rank-name-taken", Placeholder.of("name", tail[0]));
                    return;
                }
                orgs.markDirty();
                plugin.saveOrgsAsync();
                messages.send(sender, "rank-created",
                        Placeholder.of("name", rank.getName()), Placeholder.of("level", String.valueOf(rank.getLevel())));
            }
            case "delete" -> {
                // Missing arguments for delete, allow/deny and set end the command silently,
                // without a usage line.
                if (tail.length < 1) return;
                Rank rank = org.getRanks().getRankByName(tail[0]);
                if (rank == null) {
                    messages.send(sender, "rank-not-found", Placeholder.of("name", tail[0]));
                    return;
                }
                // The rank table may refuse the deletion, and that is reported as cannot-delete.
                if (org.getRanks().deleteRank(rank.getId(), "member")) {
                    orgs.markDirty();
                    plugin.saveOrgsAsync();
                    messages.send(sender, "rank-deleted", Placeholder.of("name", rank.getName()));
                } else {
                    messages.send(sender, "rank-cannot-delete");
                }
            }
            case "allow", "deny" -> {
                if (tail.length < 2) return;
                Rank rank = org.getRanks().getRankByName(tail[0]);
                // Both the rank and the permission are resolved before either is checked. A
                // missing rank is reported first.
                NationPermission perm = RankCommands.parsePermission(tail[1]);
                if (rank == null) {
                    messages.send(sender, "rank-not-found", Placeholder.of("name", tail[0]));
                    return;
                }
                if (perm == null) {
                    messages.send(sender, "rank-unknown-perm", Placeholder.of("perm", tail[1]));
                    return;
                }
                // Granting and revoking store the enum's name on the rank, the same string form
                // used by the org.hasPermission checks in this class.
                if (op.equals("allow")) {
                    rank.grant(perm.name());
                } else {
                    rank.revoke(perm.name());
                }
                orgs.markDirty();
                plugin.saveOrgsAsync();
                messages.send(sender, op.equals("allow") ? "rank-allowed" : "rank-denied",
                        Placeholder.of("perm", perm.name()), Placeholder.of("name", rank.getName()));
            }
            case "set" -> {
                if (tail.length < 2) return;
                // The target must be a current member and must not be the owner. Both failures
                // share the not-member message.
                OfflinePlayer target = Bukkit.getOfflinePlayer(tail[0]);
                Rank rank = org.getRanks().getRankByName(tail[1]);
                if (rank == null) {
                    messages.send(sender, "rank-not-found", Placeholder.of("name", tail[1]));
                    return;
                }
                if (!org.isMember(target.getUniqueId()) || org.isOwner(target.getUniqueId())) {
                    messages.send(sender, "org-target-not-member", Placeholder.of("target", tail[0]));
                    return;
                }
                org.getRanks().assign(target.getUniqueId(), rank.getId());
                orgs.markDirty();
                plugin.saveOrgsAsync();
                messages.send(sender, "rank-assigned",
                        Placeholder.of("target", nameOf(target)), Placeholder.of("name", rank.getName()));
            }
            default -> messages.send(sender, "unknown-subcommand");
        }
    }

    /**
     * Counts the members whose rank id in the rank table equals rankId. Members mapped to other
     * ranks are not counted.
     */
    private static long countHolders(Organization org, String rankId) {
        return org.getRanks().getMembers().values().stream().filter(rankId::equals).count();
    }

    // --- bank -----------------------------------------------------------------------------

    /**
     * {@code /cyp org bank <balance|deposit|withdraw> <org> ...} — the org's own bank.
     * Any member may view the balance; deposits and withdrawals need the owner or
     * MANAGE_RANKS.
     */
    private void bank(CommandSender sender, String[] args) {
        // Like flag, bank takes the action in args[1] and the org name in args[2]. The amount
        // arguments follow at args[3] and args[4].
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp org bank <balance|deposit|withdraw> <org> [...]"));
            return;
        }
        Organization org = orgs.getByName(args[2]);
        if (org == null || !org.isMember(player.getUniqueId())) {
            messages.send(sender, "org-not-found", Placeholder.of("name", args[2]));
            return;
        }
        // Without the economy module every bank action, including balance, reports the module as
        // disabled.
        EconomyManager economy = plugin.getEconomyManager();
        if (economy == null) {
            messages.send(sender, "module-disabled", Placeholder.of("module", "economy"));
            return;
        }
        // The balance is a single figure for the org id, shown in the economy's units.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "balance" -> sender.sendMessage(messages.prefixed("org-bank-balance",
                    Placeholder.of("org", org.getName()),
                    Placeholder.of("units", String.valueOf(economy.balanceOf(org.getId())))));
            case "deposit", "withdraw" -> {
                // Moving money in either direction needs the owner or the MANAGE_RANKS permission,
                // which the class comment also states.
                boolean executive = org.isOwner(player.getUniqueId())
                        || org.hasPermission(player.getUniqueId(), "MANAGE_RANKS");
                if (!executive) {
                    messages.send(sender, "nation-no-permission");
                    return;
                }
                if (args.length < 4) {
                    sender.sendMessage(Messages.color("&cUsage: /cyp org bank " + args[1]
                            + " <org> <ore|all> <amount|all>"));
                    return;
                }
                if (args[1].equalsIgnoreCase("deposit")) {
                    orgDeposit(player, org, args, messages, economy);
                } else {
                    orgWithdraw(player, org, args, messages, economy);
                }
            }
            default -> messages.send(sender, "unknown-subcommand");
        }
    }

    private void orgDeposit(Player player, Organization org, String[] args,
                            Messages messages, EconomyManager economy) {
        // Maps ore key to item count to take from the player. It is filled either for every
        // configured ore the player carries, or for one named ore.
        Map<String, Long> toTake = new HashMap<>();
        // "all" scans every ore key with a configured value and counts matching plain items. Ores
        // the player holds none of are skipped, and an empty result means nothing to deposit.
        if (args[3].equalsIgnoreCase("all")) {
            for (String oreKey : economy.getSettings().getOreValues().keySet()) {
                long have = EconomyCommands.countPlain(player, EconomyCommands.materialOf(oreKey));
                if (have > 0) toTake.put(oreKey, have);
            }
            if (toTake.isEmpty()) {
                messages.send(player, "bank-no-items");
                return;
            }
        } else {
            // A single-ore deposit needs a resolvable ore name with a configured value, followed
            // by a count or "all".
            String oreKey = EconomySettings.resolveOre(args[3]);
            if (oreKey == null || economy.getSettings().valueOf(oreKey) == null) {
                messages.send(player, "bank-unknown-ore", Placeholder.of("ore", args[3]));
                return;
            }
            if (args.length < 5) {
                player.sendMessage(Messages.color("&cUsage: /cyp org bank deposit <org> <ore> <amount|all>"));
                return;
            }
            long have = EconomyCommands.countPlain(player, EconomyCommands.materialOf(oreKey));
            // "all" takes every matching item. A number goes through parseCount, so with 10 items
            // held, "12", "0" or "abc" all become -1 and are rejected.
            long want = args[4].equalsIgnoreCase("all") ? have : parseCount(args[4], have);
            if (want <= 0 || want > have) {
                messages.send(player, "bank-no-items");
                return;
            }
            toTake.put(oreKey, want);
        }
        // Items are removed from the inventory before each deposit call. Any negative deposit
        // result adds zero to the total reported to the player.
        long total = 0;
        for (Map.Entry<String, Long> entry : toTake.entrySet()) {
            EconomyCommands.takePlain(player, EconomyCommands.materialOf(entry.getKey()), entry.getValue());
            total += Math.max(0, economy.deposit(org.getId(), entry.getKey(), entry.getValue()));
        }
        plugin.saveEconomyAsync();
        messages.send(player, "org-bank-deposited", Placeholder.of("units", String.valueOf(total)),
                Placeholder.of("org", org.getName()));
    }

    /**
     * Withdrawals need an ore name and a numeric amount. "all" is not accepted here, unlike
     * deposits.
     */
    private void orgWithdraw(Player player, Organization org, String[] args,
                             Messages messages, EconomyManager economy) {
        if (args.length < 5) {
            player.sendMessage(Messages.color("&cUsage: /cyp org bank withdraw <org> <ore> <amount>"));
            return;
        }
        String oreKey = EconomySettings.resolveOre(args[3]);
        if (oreKey == null || economy.getSettings().valueOf(oreKey) == null) {
            messages.send(player, "bank-unknown-ore", Placeholder.of("ore", args[3]));
            return;
        }
        long want;
        try {
            want = java.lang.Long.parseLong(args[4]);
        } catch (NumberFormatException e) {
            messages.send(player, "bank-bad-amount");
            return;
        }
        // Each withdrawal is limited to 1 through 2304 items. This also keeps the later int cast
        // of the amount in range.
        if (want <= 0 || want > 2304) {
            messages.send(player, "bank-bad-amount");
            return;
        }
        // Any status other than OK is reported as insufficient funds, together with the org's
        // current balance. In that case nothing has been given to the player.
        if (economy.withdraw(org.getId(), oreKey, want)
                != EconomyManager.WithdrawStatus.OK) {
            messages.send(player, "bank-insufficient",
                    Placeholder.of("balance", String.valueOf(economy.balanceOf(org.getId()))));
            return;
        }
        // The economy save is requested once the bank has been debited and before the items are
        // handed over.
        plugin.saveEconomyAsync();
        ItemStack stack = new ItemStack(
                EconomyCommands.materialOf(oreKey), (int) want);
        // Whatever does not fit in the inventory is dropped at the player's feet.
        HashMap<Integer, ItemStack> leftover =
                player.getInventory().addItem(stack);
        // Counts the items that did not fit. For example, withdrawing 100 with room for 60 drops
        // 40 and reports 60 received and 40 dropped.
        int dropped = 0;
        for (ItemStack drop : leftover.values()) {
            dropped += drop.getAmount();
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
        if (dropped > 0) {
            messages.send(player, "bank-withdrew-dropped",
                    Placeholder.of("count", String.valueOf(want - dropped)),
                    Placeholder.of("ore", EconomySettings.displayName(oreKey)),
                    Placeholder.of("dropped", String.valueOf(dropped)));
        } else {
            messages.send(player, "bank-withdrew", Placeholder.of("count", String.valueOf(want)),
                    Placeholder.of("ore", EconomySettings.displayName(oreKey)));
        }
    }

    /**
     * Returns the parsed count when it lies in 1..max. Otherwise it returns -1, which callers
     * reject through their want <= 0 check.
     */
    private static long parseCount(String raw, long max) {
        try {
            long value = java.lang.Long.parseLong(raw);
            return value <= 0 || value > max ? -1 : value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // --- tab completion -------------------------------------------------------------------

    public List<String> tabComplete(String[] args) {
        // The first argument completes against SUBS. The second completes against all org names,
        // except for create and list, whose second argument is not an org name.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], SUBS, out);
        }
        if (args.length == 2 && !(args[0].equalsIgnoreCase("create")
                || args[0].equalsIgnoreCase("list"))) {
            List<String> names = new ArrayList<>();
            for (Organization org : orgs.getAll()) {
                names.add(org.getName());
            }
            return StringUtil.copyPartialMatches(args[1], names, out);
        }
        return out;
    }

    // --- helpers --------------------------------------------------------------------------

    private Player requirePlayer(CommandSender sender) {
        // Returns the sender as a player. Otherwise it sends the player-only message and returns
        // null, and every caller returns at once on null.
        if (sender instanceof Player player) {
            return player;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    /** Hands the player the stack, dropping whatever no longer fits at their feet. */
    public static void giveOrDrop(Player player, ItemStack stack) {
        // addItem returns the stacks that did not fit. Each of them is dropped at the player's
        // location, so no item is lost.
        HashMap<Integer, ItemStack> leftover =
                player.getInventory().addItem(stack);
        for (ItemStack drop : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
    }

    /**
     * Resolves a UUID to a readable name through the server's offline-player lookup.
     */
    static String displayName(UUID player) {
        return nameOf(Bukkit.getOfflinePlayer(player));
    }

    private static String nameOf(OfflinePlayer player) {
        String name = player.getName();
        // When the server has no stored name, the first eight characters of the UUID string are
        // shown instead.
        return name == null ? player.getUniqueId().toString().substring(0, 8) : name;
    }
}
