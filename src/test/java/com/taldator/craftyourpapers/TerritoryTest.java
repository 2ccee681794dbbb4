/*
 * Drives the plug-in's territory commands as scripted players and checks the chat, action-bar and
 * event text they produce. It covers founding and disbanding nations, membership, ranks,
 * provinces, claims, flags and banners, and the protection of claimed land. Each test gets a fresh
 * host in its own temporary folder with Avalon already set up. A few tests restart the host or
 * read the saved data file to check what persists.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerritoryTest {

    @TempDir
    Path dir;
    /**
     * Recreated for each test, so nothing carries over between them.
     */
    Host host;

    /** Alice leads Avalon (capital chunk 0,0) with Bob and Carol; Eve is an outsider; Olga is op. */
    @BeforeEach
    void avalon() throws Exception {
        host = new Host(dir);
        host.run("join Alice", "join Bob", "join Carol", "join Eve", "join Olga op",
                "Alice: /cyp nation create Avalon",
                "Alice: /cyp nation invite Bob", "Bob: /cyp nation accept",
                "Alice: /cyp nation invite Carol", "Carol: /cyp nation accept");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void createRefusesBadNamesAndCapitalsTooClose() {
        host.expect("Invalid nation name", "Eve: /cyp nation create x");
        // Block 40, 40 lies in chunk 2, 2, closer than 8 chunks to the capital at 0, 0. Block 300,
        // 300 is chunk 18, 18 (300 / 16 rounded down), which is far enough.
        host.expect("Too close to another capital (minimum 8 chunks).", "tp Eve 40 64 40", "Eve: /cyp nation create Evil");
        String made = host.run("tp Eve 300 64 300", "Eve: /cyp nation create Evil");
        assertTrue(made.contains("Nation Evil founded with its capital at chunk 18, 18."), made);
    }

    @Test
    void infoAndListShowTheNation() {
        String info = host.run("Eve: /cyp nation info Avalon");
        assertTrue(info.contains("Leader: Alice") && info.contains("Members: 3"), info);
        // No claim command has run, so the one claim counted is the capital chunk.
        host.expect("Avalon: 3 members, 1 claims", "Eve: /cyp nation list");
    }

    @Test
    void inviteCanBeAcceptedOrDenied() {
        host.expect("[Eve] [CYP] Alice invites you to join Avalon.", "Alice: /cyp nation invite Eve");
        host.expect("The invitation was declined.", "Eve: /cyp nation deny");
        // A declined invitation is gone, so a later accept finds nothing.
        host.expect("You have no pending invitation.", "Eve: /cyp nation accept");
        host.run("Alice: /cyp nation invite Eve");
        host.expect("[Eve] [CYP] You joined Avalon.", "Eve: /cyp nation accept");
    }

    @Test
    void membersArePromotedDemotedKickedAndTheLeaderHandsOver() {
        host.expect("Bob was promoted.", "Alice: /cyp nation promote Bob");
        host.expect("Bob was demoted.", "Alice: /cyp nation demote Bob");
        host.expect("[Carol] [CYP] You were kicked from your nation.", "Alice: /cyp nation kick Carol");
        host.expect("Leadership transferred to Bob.", "Alice: /cyp nation transfer Bob");
        // Carol has been kicked, so when leader Bob leaves, Alice is the only member and takes
        // over. Once she leaves too, the nation can no longer be found by name.
        host.expect("Alice now leads the nation.", "Bob: /cyp nation leave");
        host.run("Alice: /cyp nation leave");
        assertNull(host.plugin().getTerritoryManager().getNationByName("Avalon"));
    }

    @Test
    void disbandAsksTwiceAndAnOpMayNameANation() {
        // The first disband only asks for confirmation, and repeating it carries it out.
        host.expect("Repeat the command within 30 seconds", "Alice: /cyp nation disband");
        host.expect("Nation Avalon was disbanded.", "Alice: /cyp nation disband");
        host.run("tp Eve 300 64 300", "Eve: /cyp nation create Evil");
        // Olga is op, so she can disband a nation she does not belong to by naming it, and its
        // leader Eve is told.
        host.expect("[Eve] [CYP] Nation Evil was disbanded.", "Olga: /cyp nation disband Evil");
    }

    @Test
    void capitalColourAndMobSpawnFlagAreSet() {
        // Block x 20 is chunk 1, 0; once it is claimed, the capital can move there.
        host.run("walk Alice 20 2", "Alice: /cyp claim");
        host.expect("Capital moved to chunk 1, 0.", "Alice: /cyp nation setcapital");
        host.expect("Nation colour set to RED.", "Alice: /cyp nation color RED");
        host.expect("Unknown colour: PLAID.", "Alice: /cyp nation color PLAID");
        // The list is expected to start with RED, BLUE.
        host.expect("Colours: RED, BLUE", "Alice: /cyp nation colors");
        host.expect("Hostile mob spawning: allow.", "Alice: /cyp nation flag mobspawn allow");
    }

    @Test
    void provincesAreCreatedListedAndDeleted() {
        host.expect("Province North created.", "Alice: /cyp province create North");
        // The province name after claim assigns the new chunk 1, 0 to North, which gives it one
        // claim.
        host.run("walk Alice 20 2", "Alice: /cyp claim North");
        host.expect("North: 1 claims", "Alice: /cyp province list");
        host.expect("Nation: Avalon", "Alice: /cyp province info North");
        host.expect("Province North deleted.", "Alice: /cyp province delete North");
        host.expect("No province named North.", "Alice: /cyp province info North");
    }

    @Test
    void claimsFollowAdjacencyMembershipAndOwnership() {
        // Block x 50 is chunk 3, 0, two chunks away from the capital, so it is not next to
        // Avalon's land. Chunk 1, 0 at x 20 is.
        host.expect("You can only claim chunks next to your land.", "walk Alice 50 2", "Alice: /cyp claim");
        host.expect("Claimed chunk 1, 0.", "walk Alice 20 2", "Alice: /cyp claim");
        host.expect("This chunk is already claimed.", "Alice: /cyp claim");
        // With Bob and Carol kicked, Alice is alone. Chunk 2, 0 at x 36 borders the claimed chunk
        // 1, 0, so the refusal comes from the member count, not from adjacency.
        host.run("Alice: /cyp nation kick Bob", "Alice: /cyp nation kick Carol", "walk Alice 36 2");
        host.expect("Your nation needs 2 more members to claim more land.", "Alice: /cyp claim");
        host.expect("You are not in a nation.", "walk Eve 20 2", "Eve: /cyp claim");
    }

    @Test
    void unclaimReleasesButKeepsTheCapital() {
        host.run("walk Alice 20 2", "Alice: /cyp claim");
        // Block 2, 2 lies in the capital chunk 0, 0.
        host.expect("You cannot unclaim your capital.", "walk Alice 2 2", "Alice: /cyp unclaim");
        host.expect("Chunk released.", "walk Alice 20 2", "Alice: /cyp unclaim");
        // Unclaiming the same chunk a second time finds it already free.
        host.expect("This chunk is not claimed.", "Alice: /cyp unclaim");
    }

    @Test
    void mapAndCapitalDescribeTheLand() {
        String map = host.run("walk Alice 20 2", "Alice: /cyp map");
        // The row shows the capital C in the fourth cell and X in the fifth, matching Alice
        // standing one chunk east of it at chunk 1, 0.
        assertTrue(map.contains("[Alice] [-][-][-][C][X][-][-][-][-]"), map);
        host.expect("Capital of Avalon: world chunk 0, 0", "Alice: /cyp capital");
    }

    @Test
    void ranksAreManagedAndAGrantedPermissionWorks() {
        // Bob's starting rank cannot invite. Giving INVITE to a new rank and then setting him to
        // it lets him invite at the end.
        host.expect("Your rank does not allow that.", "Bob: /cyp nation invite Eve");
        host.expect("Rank Herald created at level 30.", "Alice: /cyp rank create Herald 30");
        host.expect("Rank Herald may now INVITE.", "Alice: /cyp rank allow Herald INVITE");
        host.expect("Bob now holds the rank Herald.", "Alice: /cyp rank set Bob Herald");
        host.expect("Herald (level 30): 1", "Alice: /cyp rank list");
        host.expect("Permissions: INVITE", "Alice: /cyp rank info Herald");
        // The full permission list is expected to contain INVITE followed by CLAIM.
        host.expect("INVITE, CLAIM", "Alice: /cyp rank perms");
        host.expect("Invited Eve to Avalon.", "Bob: /cyp nation invite Eve");
        host.expect("may no longer INVITE", "Alice: /cyp rank deny Herald INVITE");
        host.expect("Rank Herald deleted.", "Alice: /cyp rank delete Herald");
    }

    @Test
    void rankFlagAndNationEditsAreWrittenByTheAutosave() throws Exception {
        // The edits land between two tick runs. The later run of 12001 ticks is expected to reach
        // an autosave that writes nations.yml, which is read straight from disk below.
        host.run("tick 1", "Alice: /cyp rank create Herald 30", "Alice: /cyp rank allow Member MANAGE_RANKS",
                "Alice: /cyp nation flag mobspawn allow", "hold Alice RED_BANNER", "Alice: /cyp flag set",
                "Olga: /cyp admin money Avalon 1000", "Alice: /cyp faith found Sun", "tick 12001");
        String saved = Files.readString(host.data("data/nations.yml").toPath());
        // Each substring checks one edit: the new rank, the granted permission, allowed mob
        // spawning stored as deny-hostile false, the flag banner, and a devotion of 100 after
        // founding the faith.
        assertTrue(saved.contains("Herald") && saved.contains("MANAGE_RANKS") && saved.contains("deny-hostile: false")
                && saved.contains("banner:") && saved.contains("devotion: 100"), saved);
    }

    @Test
    void deletedRanksStayDeletedAndTheirHoldersFallToTheLowestRemaining() throws Exception {
        // Deleting Officer and then Member leaves Herald as the lowest rank remaining, so Bob and
        // Carol fall to it: 2 holders.
        host.run("Alice: /cyp rank create Herald 30", "Alice: /cyp rank delete Officer");
        host.expect("Rank Member deleted.", "Alice: /cyp rank delete Member");
        host.expect("Herald (level 30): 2", "Alice: /cyp rank list");
        // After the restart, newcomer Eve also lands in Herald, making 3. The deleted ranks have
        // not come back from the saved data.
        host.restart();
        host.run("join Alice", "join Eve", "Alice: /cyp nation invite Eve", "Eve: /cyp nation accept");
        String list = host.run("Alice: /cyp rank list");
        assertTrue(list.contains("Herald (level 30): 3") && !list.contains("Officer") && !list.contains("Member"), list);
    }

    @Test
    void rankTabCompletesThePermissionAfterTheRankName() {
        var cyp = host.server.server().getPluginManager().getCommand("cyp");
        var alice = host.server.sender("Alice");
        // With a rank name in the third argument, the fourth is completed as a permission. With
        // 'INV' in the third position, where a rank name belongs, nothing is offered.
        assertEquals(List.of("INVITE"), cyp.tabComplete(alice, "cyp", new String[] {"rank", "allow", "Officer", "INV"}));
        assertEquals(List.of(), cyp.tabComplete(alice, "cyp", new String[] {"rank", "allow", "INV"}));
    }

    @Test
    void flagsNeedABannerAndSurviveARestart() throws Exception {
        // A stone is refused because it is not a banner.
        host.expect("Hold a banner in your main hand.", "hold Alice STONE", "Alice: /cyp flag set");
        host.run("hold Alice RED_BANNER", "Alice: /cyp flag set", "Alice: /cyp flag armyset");
        // The restart checks that both banners were saved and read back.
        host.restart();
        host.run("join Alice");
        String info = host.run("Alice: /cyp flag info");
        assertTrue(info.contains("Flag: set") && info.contains("Army banner: set"), info);
        // With an empty hand, giving the flags is expected to put the red banner in inventory slot
        // 0.
        host.run("hold Alice AIR", "Alice: /cyp flag give", "Alice: /cyp flag armygive");
        assertEquals(Material.RED_BANNER, host.server.player("Alice").getInventory().getItem(0).getType());
        host.run("Alice: /cyp flag clear", "Alice: /cyp flag armyclear");
        host.expect("Flag: not set", "Alice: /cyp flag info");
    }

    @Test
    void outsidersCannotEditLandButMembersCan() {
        // Block 3, 63, 3 lies in the capital chunk 0, 0.
        host.expect("[Eve] [CYP] This land belongs to Avalon.", "break Eve 3 63 3");
        host.expect("BlockPlaceEvent cancelled", "place Eve 3 64 3 STONE");
        host.expect("PlayerInteractEvent cancelled", "use Eve 3 63 3");
        host.expect("PlayerBucketEmptyEvent cancelled", "bucket Eve empty 3 64 3");
        // Bob is a member, so his break goes through and the block becomes air.
        assertFalse(host.run("break Bob 3 63 3").contains("cancelled"));
        assertEquals(Material.AIR, host.server.world().getBlockAt(3, 63, 3).getType());
    }

    @Test
    void explosionsSpareClaimedChunksAndMembersCannotHitEachOther() {
        // x 15 is the last block of claimed chunk 0 and keeps its grass, while x 16, in unclaimed
        // chunk 1, is blown away.
        host.run("explode 15 63 3");
        assertEquals(Material.GRASS_BLOCK, host.server.world().getBlockAt(15, 63, 3).getType());
        assertEquals(Material.AIR, host.server.world().getBlockAt(16, 63, 3).getType());
        host.expect("You cannot attack a member of your own nation.", "hit Alice Bob");
        // Eve is not in Avalon, so her hit on Bob goes through.
        host.expect("Eve hit Bob", "hit Eve Bob");
    }

    @Test
    void walkingShowsWhoseLandItIs() {
        // Block 100, 100 is chunk 6, 6, which is wilderness. Block 4, 4 lies in chunk 0, 0.
        host.expect("[Eve action bar] [CYP] Wilderness", "walk Eve 100 100");
        host.expect("[Eve action bar] [CYP] Avalon", "walk Eve 4 4");
        // Alice walks away first and then teleports back into chunk 0, 0, where the bar names the
        // capital.
        host.expect("[Alice action bar] [CYP] Avalon (capital)", "walk Alice 100 100", "tp Alice 4 64 4");
    }

    @Test
    void theMobSpawnFlagDecidesHostileSpawns() {
        host.run("Alice: /cyp nation flag mobspawn deny");
        // With spawning denied, a natural zombie is cancelled but a cow still spawns, so the flag
        // tells hostile mobs apart from passive ones.
        host.expect("CreatureSpawnEvent cancelled", "spawn ZOMBIE 5 64 5 NATURAL");
        host.expect("spawned COW", "spawn COW 5 64 5 NATURAL");
        host.run("Alice: /cyp nation flag mobspawn allow");
        host.expect("spawned ZOMBIE", "spawn ZOMBIE 5 64 5 NATURAL");
    }
}
