package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        assertTrue(host.run("Eve: /cyp nation create x").contains("Invalid nation name"));
        assertTrue(host.run("tp Eve 40 64 40", "Eve: /cyp nation create Evil").contains("Too close to another capital (minimum 8 chunks)."));
        String made = host.run("tp Eve 300 64 300", "Eve: /cyp nation create Evil");
        assertTrue(made.contains("Nation Evil founded with its capital at chunk 18, 18."), made);
    }

    @Test
    void infoAndListShowTheNation() {
        String info = host.run("Eve: /cyp nation info Avalon");
        assertTrue(info.contains("Leader: Alice") && info.contains("Members: 3"), info);
        assertTrue(host.run("Eve: /cyp nation list").contains("Avalon: 3 members, 1 claims"));
    }

    @Test
    void inviteCanBeAcceptedOrDenied() {
        assertTrue(host.run("Alice: /cyp nation invite Eve").contains("[Eve] [CYP] Alice invites you to join Avalon."));
        assertTrue(host.run("Eve: /cyp nation deny").contains("The invitation was declined."));
        assertTrue(host.run("Eve: /cyp nation accept").contains("You have no pending invitation."));
        host.run("Alice: /cyp nation invite Eve");
        assertTrue(host.run("Eve: /cyp nation accept").contains("[Eve] [CYP] You joined Avalon."));
    }

    @Test
    void membersArePromotedDemotedKickedAndTheLeaderHandsOver() {
        assertTrue(host.run("Alice: /cyp nation promote Bob").contains("Bob was promoted."));
        assertTrue(host.run("Alice: /cyp nation demote Bob").contains("Bob was demoted."));
        assertTrue(host.run("Alice: /cyp nation kick Carol").contains("[Carol] [CYP] You were kicked from your nation."));
        assertTrue(host.run("Alice: /cyp nation transfer Bob").contains("Leadership transferred to Bob."));
        assertTrue(host.run("Bob: /cyp nation leave").contains("Alice now leads the nation."));
        host.run("Alice: /cyp nation leave");
        assertNull(host.plugin().getTerritoryManager().getNationByName("Avalon"));
    }

    @Test
    void disbandAsksTwiceAndAnOpMayNameANation() {
        assertTrue(host.run("Alice: /cyp nation disband").contains("Repeat the command within 30 seconds"));
        assertTrue(host.run("Alice: /cyp nation disband").contains("Nation Avalon was disbanded."));
        host.run("tp Eve 300 64 300", "Eve: /cyp nation create Evil");
        assertTrue(host.run("Olga: /cyp nation disband Evil").contains("[Eve] [CYP] Nation Evil was disbanded."));
    }

    @Test
    void capitalColourAndMobSpawnFlagAreSet() {
        host.run("walk Alice 20 2", "Alice: /cyp claim");
        assertTrue(host.run("Alice: /cyp nation setcapital").contains("Capital moved to chunk 1, 0."));
        assertTrue(host.run("Alice: /cyp nation color RED").contains("Nation colour set to RED."));
        assertTrue(host.run("Alice: /cyp nation color PLAID").contains("Unknown colour: PLAID."));
        assertTrue(host.run("Alice: /cyp nation colors").contains("Colours: RED, BLUE"));
        assertTrue(host.run("Alice: /cyp nation flag mobspawn allow").contains("Hostile mob spawning: allow."));
    }

    @Test
    void provincesAreCreatedListedAndDeleted() {
        assertTrue(host.run("Alice: /cyp province create North").contains("Province North created."));
        host.run("walk Alice 20 2", "Alice: /cyp claim North");
        assertTrue(host.run("Alice: /cyp province list").contains("North: 1 claims"));
        assertTrue(host.run("Alice: /cyp province info North").contains("Nation: Avalon"));
        assertTrue(host.run("Alice: /cyp province delete North").contains("Province North deleted."));
        assertTrue(host.run("Alice: /cyp province info North").contains("No province named North."));
    }

    @Test
    void claimsFollowAdjacencyMembershipAndOwnership() {
        assertTrue(host.run("walk Alice 50 2", "Alice: /cyp claim").contains("You can only claim chunks next to your land."));
        assertTrue(host.run("walk Alice 20 2", "Alice: /cyp claim").contains("Claimed chunk 1, 0."));
        assertTrue(host.run("Alice: /cyp claim").contains("This chunk is already claimed."));
        host.run("Alice: /cyp nation kick Bob", "Alice: /cyp nation kick Carol", "walk Alice 36 2");
        assertTrue(host.run("Alice: /cyp claim").contains("Your nation needs 2 members to claim more land."));
        assertTrue(host.run("walk Eve 20 2", "Eve: /cyp claim").contains("You are not in a nation."));
    }

    @Test
    void unclaimReleasesButKeepsTheCapital() {
        host.run("walk Alice 20 2", "Alice: /cyp claim");
        assertTrue(host.run("walk Alice 2 2", "Alice: /cyp unclaim").contains("You cannot unclaim your capital."));
        assertTrue(host.run("walk Alice 20 2", "Alice: /cyp unclaim").contains("Chunk released."));
        assertTrue(host.run("Alice: /cyp unclaim").contains("This chunk is not claimed."));
    }

    @Test
    void mapAndCapitalDescribeTheLand() {
        String map = host.run("walk Alice 20 2", "Alice: /cyp map");
        assertTrue(map.contains("[Alice] [-][-][-][C][X][-][-][-][-]"), map);
        assertTrue(host.run("Alice: /cyp capital").contains("Capital of Avalon: world chunk 0, 0"));
    }

    @Test
    void ranksAreManagedAndAGrantedPermissionWorks() {
        assertTrue(host.run("Bob: /cyp nation invite Eve").contains("Your rank does not allow that."));
        assertTrue(host.run("Alice: /cyp rank create Herald 30").contains("Rank Herald created at level 30."));
        assertTrue(host.run("Alice: /cyp rank allow Herald INVITE").contains("Rank Herald may now INVITE."));
        assertTrue(host.run("Alice: /cyp rank set Bob Herald").contains("Bob now holds the rank Herald."));
        assertTrue(host.run("Alice: /cyp rank list").contains("Herald (level 30): 1"));
        assertTrue(host.run("Alice: /cyp rank info Herald").contains("Permissions: INVITE"));
        assertTrue(host.run("Alice: /cyp rank perms").contains("INVITE, CLAIM"));
        assertTrue(host.run("Bob: /cyp nation invite Eve").contains("Invited Eve to Avalon."));
        assertTrue(host.run("Alice: /cyp rank deny Herald INVITE").contains("may no longer INVITE"));
        assertTrue(host.run("Alice: /cyp rank delete Herald").contains("Rank Herald deleted."));
    }

    @Test
    void rankTabCompletesThePermissionAfterTheRankName() {
        var cyp = host.server.server().getPluginManager().getCommand("cyp");
        var alice = host.server.sender("Alice");
        assertEquals(List.of("INVITE"), cyp.tabComplete(alice, "cyp", new String[] {"rank", "allow", "Officer", "INV"}));
        assertEquals(List.of(), cyp.tabComplete(alice, "cyp", new String[] {"rank", "allow", "INV"}));
    }

    @Test
    void flagsNeedABannerAndSurviveARestart() throws Exception {
        assertTrue(host.run("hold Alice STONE", "Alice: /cyp flag set").contains("Hold a banner in your main hand."));
        host.run("hold Alice RED_BANNER", "Alice: /cyp flag set", "Alice: /cyp flag armyset");
        host.restart();
        host.run("join Alice");
        String info = host.run("Alice: /cyp flag info");
        assertTrue(info.contains("Flag: set") && info.contains("Army banner: set"), info);
        host.run("hold Alice AIR", "Alice: /cyp flag give", "Alice: /cyp flag armygive");
        assertEquals(Material.RED_BANNER, host.server.player("Alice").getInventory().getItem(0).getType());
        host.run("Alice: /cyp flag clear", "Alice: /cyp flag armyclear");
        assertTrue(host.run("Alice: /cyp flag info").contains("Flag: not set"));
    }

    @Test
    void outsidersCannotEditLandButMembersCan() {
        assertTrue(host.run("break Eve 3 63 3").contains("[Eve] [CYP] This land belongs to Avalon."));
        assertTrue(host.run("place Eve 3 64 3 STONE").contains("BlockPlaceEvent cancelled"));
        assertTrue(host.run("use Eve 3 63 3").contains("PlayerInteractEvent cancelled"));
        assertTrue(host.run("bucket Eve empty 3 64 3").contains("PlayerBucketEmptyEvent cancelled"));
        assertFalse(host.run("break Bob 3 63 3").contains("cancelled"));
        assertEquals(Material.AIR, host.server.world().getBlockAt(3, 63, 3).getType());
    }

    @Test
    void explosionsSpareClaimedChunksAndMembersCannotHitEachOther() {
        host.run("explode 15 63 3");
        assertEquals(Material.GRASS_BLOCK, host.server.world().getBlockAt(15, 63, 3).getType());
        assertEquals(Material.AIR, host.server.world().getBlockAt(16, 63, 3).getType());
        assertTrue(host.run("hit Alice Bob").contains("You cannot attack a member of your own nation."));
        assertTrue(host.run("hit Eve Bob").contains("Eve hit Bob"));
    }

    @Test
    void walkingShowsWhoseLandItIs() {
        assertTrue(host.run("walk Eve 100 100").contains("[Eve action bar] [CYP] Wilderness"));
        assertTrue(host.run("walk Eve 4 4").contains("[Eve action bar] [CYP] Avalon"));
        assertTrue(host.run("walk Alice 100 100", "tp Alice 4 64 4").contains("[Alice action bar] [CYP] Avalon (capital)"));
    }

    @Test
    void theMobSpawnFlagDecidesHostileSpawns() {
        host.run("Alice: /cyp nation flag mobspawn deny");
        assertTrue(host.run("spawn ZOMBIE 5 64 5 NATURAL").contains("CreatureSpawnEvent cancelled"));
        host.run("Alice: /cyp nation flag mobspawn allow");
        assertTrue(host.run("spawn ZOMBIE 5 64 5 NATURAL").contains("spawned ZOMBIE"));
    }
}
