/*
 * Each test boots its own server and drives organization commands as console lines, mostly
 * checking replies. Eve belongs to no nation, which the membership test uses to show who may join
 * which org. Membership is tracked per org, so leaving or being kicked names the org it applies
 * to. The restart test checks that ranks, permissions and flags are read back from the data
 * folder.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrgTest {

    @TempDir
    Path dir;
    Host host;

    /** Alice leads Avalon with Bob and owns the national Guild and the international Club. */
    @BeforeEach
    void orgs() throws Exception {
        host = new Host(dir);
        host.run("join Alice", "join Bob", "join Eve", "Alice: /cyp nation create Avalon",
                "Alice: /cyp nation invite Bob", "Bob: /cyp nation accept",
                "Alice: /cyp org create Guild national", "Alice: /cyp org create Club international");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void organizationsAreCreatedListedAndDisbanded() {
        // An unknown scope word is rejected with the three accepted scopes listed.
        host.expect("Scope must be international, national or government.", "Alice: /cyp org create Bad sideways");
        String info = host.run("Alice: /cyp org info Guild");
        assertTrue(info.contains("Scope: NATIONAL") && info.contains("Home nation: Avalon"), info);
        // Eve belongs to neither org and can still list all; Guild shows 1 member because only its
        // owner Alice is in it.
        host.expect("Guild (NATIONAL): 1 members", "Eve: /cyp org list all");
        host.expect("Organization Club disbanded.", "Alice: /cyp org disband Club");
        host.expect("No organization named Club.", "Alice: /cyp org info Club");
    }

    @Test
    void membersAreInvitedAcceptDenyAreKickedAndLeaveTheOrgTheyName() {
        // The invitation reaches Bob as a message addressed to him.
        host.expect("[Bob] [CYP] Alice invites you to Guild.", "Alice: /cyp org invite Guild Bob");
        host.expect("You joined Guild.", "Bob: /cyp org accept Guild");
        host.run("Alice: /cyp org invite Club Bob", "Bob: /cyp org accept Club", "Alice: /cyp org invite Club Eve");
        host.expect("The invitation was declined.", "Eve: /cyp org deny Club");
        // Bob joined Guild, but Eve, who is in no nation, is refused when she accepts.
        host.expect("You cannot join that organization", "Alice: /cyp org invite Guild Eve", "Eve: /cyp org accept Guild");
        // Leaving names Club, so Bob stays in Guild: Guild then has Alice and Bob, and Club only
        // Alice.
        host.expect("You left Club.", "Bob: /cyp org leave Club");
        host.expect("Members: 2", "Alice: /cyp org info Guild");
        host.expect("Members: 1", "Alice: /cyp org info Club");
        // Bob rejoins Club and this time leaves Guild, so Guild drops back to one member and Club
        // keeps him for the kick.
        host.run("Alice: /cyp org invite Club Bob", "Bob: /cyp org accept Club", "Bob: /cyp org leave Guild");
        host.expect("Members: 1", "Alice: /cyp org info Guild");
        host.expect("Bob was kicked from Club.", "Alice: /cyp org kick Club Bob");
    }

    @Test
    void anOrgClaimKeepsOutsidersAndIsReleased() {
        // Alice stands at 0,0, so the claim covers chunk 0, 0.
        host.expect("Guild claimed chunk 0, 0.", "Alice: /cyp org claim Guild");
        // Eve's break at 2,63,2 falls inside the claimed chunk and is refused with the owner's
        // name.
        host.expect("[Eve] [CYP] This land belongs to Guild.", "break Eve 2 63 2");
        host.expect("Chunk released.", "Alice: /cyp org unclaim");
    }

    @Test
    void ranksAndFlagsOfAnOrgSurviveARestart() throws Exception {
        host.run("Alice: /cyp org invite Guild Bob", "Bob: /cyp org accept Guild", "tick 1");
        host.expect("Rank Clerk created at level 20.", "Alice: /cyp org rank Guild create Clerk 20");
        host.expect("Rank Clerk may now INVITE.", "Alice: /cyp org rank Guild allow Clerk INVITE");
        host.expect("Bob now holds the rank Clerk.", "Alice: /cyp org rank Guild set Bob Clerk");
        host.expect("Flag of Guild set.", "hold Alice BLUE_BANNER", "Alice: /cyp org flag set Guild");
        // Manager is deleted here, so the list after the restart must not show it.
        host.run("Alice: /cyp org rank Guild delete Manager");
        host.restart();
        host.run("join Alice", "join Bob", "join Eve");
        String list = host.run("Alice: /cyp org rank Guild list");
        assertTrue(list.contains("Clerk (level 20): 1") && !list.contains("Manager"), list);
        host.expect("You received the flag of Guild.", "Alice: /cyp org flag give Guild");
        // After the restart, Bob's INVITE right as Clerk still lets him invite.
        host.expect("[Eve] [CYP] Bob invites you to Guild.", "Bob: /cyp org invite Guild Eve");
        host.run("Alice: /cyp org rank Guild deny Clerk INVITE", "Alice: /cyp org flag clear Guild");
        host.expect("Rank Clerk deleted.", "Alice: /cyp org rank Guild delete Clerk");
        // Once the flag is cleared, giving it out is refused.
        host.expect("Guild has no flag.", "Alice: /cyp org flag give Guild");
    }

    @Test
    void theOrgBankTakesAndGivesOre() {
        // Five iron ingots deposit as 5 units; withdrawing 2 leaves the 3 the balance shows.
        host.expect("Deposited 5 units into Guild.", "give Alice IRON_INGOT 5", "Alice: /cyp org bank deposit Guild iron 5");
        host.expect("Withdrew 2 iron.", "Alice: /cyp org bank withdraw Guild iron 2");
        host.expect("Guild treasury: 3 units", "Alice: /cyp org bank balance Guild");
    }
}
