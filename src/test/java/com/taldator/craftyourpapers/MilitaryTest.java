/*
 * Covers guards, divisions, patrols, occupation, looting and combat by typing console lines, then
 * reading the replies, the world's pillager entities and the military manager. Each test gets a
 * fresh server and data folder. Guards are passed to commands through Host.guard, the first eight
 * characters of the guard's id. attackBobland declares war, puts three guards in division Red and
 * gives them an attack order; several tests then run a tick batch so the occupation exists.
 * Restart tests stop the server and boot a new one on the same folder, so later checks read back
 * saved state.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Pillager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MilitaryTest {

    @TempDir
    Path dir;
    Host host;

    /** Avalon (Alice, with Carol and Dave) at 0,0 with money; Bobland (Bob) at chunk 18,18; Olga is op. */
    @BeforeEach
    void nations() throws Exception {
        host = new Host(dir);
        host.run("join Alice", "join Bob", "join Carol", "join Dave", "join Olga op",
                "Alice: /cyp nation create Avalon", "Olga: /cyp admin join Avalon Carol", "Olga: /cyp admin join Avalon Dave",
                "Olga: /cyp admin money Avalon 5000", "tp Bob 300 64 300", "Bob: /cyp nation create Bobland");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * Finds a guard's body among the world's pillagers by the end of its custom name, such as
     * "#1". It returns null when none matches, and assertNotNull relies on that.
     */
    private Pillager body(String name) {
        for (Pillager p : host.server.world().getEntitiesByClass(Pillager.class)) {
            if (p.getCustomName().endsWith(name)) return p;
        }
        return null;
    }

    /** Olga spawns three level-10 guards in division Red under an attack order on Bobland's capital. */
    private void attackBobland() {
        host.run("Olga: /cyp admin war Avalon Bobland", "Olga: /cyp admin guard Avalon 3 10");
        // Bob's capital at 300,300 lies in chunk 18,18 (300 / 16 rounds down to 18), and Alice
        // gives the order from 292,292 in that same chunk. Alice is then sent back to 0,0 and Bob
        // to 600,600 before 40 ticks run.
        host.run("Alice: /cyp division create Red", "Alice: /cyp division add Red " + host.guard("#1"), "Alice: /cyp division add Red " + host.guard("#2"),
                "Alice: /cyp division add Red " + host.guard("#3"), "tp Alice 292 64 292", "Alice: /cyp division order Red attack Bobland",
                "tp Alice 0 64 0", "tp Bob 600 64 600", "tick 40");
    }

    @Test
    void guardsAreRecruitedFromInhabitantsAndCommanded() {
        // Recruiting needs a registered villager near Alice, so the command refuses before one
        // exists.
        host.expect("No registered villager nearby wants to serve.", "Alice: /cyp guard recruit");
        // The villager is spawned with a bed beside it before registering, so the next recruit has
        // a candidate.
        host.run("spawn VILLAGER 3 64 3", "setblock 4 64 4 RED_BED", "Alice: /cyp inhabitant register");
        host.expect("Guard #1 recruited.", "Alice: /cyp guard recruit");
        assertNotNull(body("#1"));
        host.expect("#1 level 0 TROOPER - ready", "Alice: /cyp guard list");
        host.expect("Loyalty: 70, service: volunteer", "Alice: /cyp guard info " + host.guard("#1"));
        // "zz" is not the id prefix of any guard, so the lookup reports no guard.
        host.expect("No guard zz.", "Alice: /cyp guard info zz");
        host.run("hold Alice IRON_SWORD");
        // Equip takes the item Alice holds; the assertion below reads the body's own equipment,
        // not the guard record.
        host.expect("Guard #1 equipped with your gear.", "Alice: /cyp guard equip " + host.guard("#1"));
        assertEquals("IRON_SWORD", body("#1").getEquipment().getItemInMainHand().getType().name());
        host.expect("Guard #1 gave back your gear.", "Alice: /cyp guard unequip " + host.guard("#1"));
        // A freshly recruited level-0 guard cannot be promoted yet.
        host.expect("#1 needs more training first.", "Alice: /cyp guard promote " + host.guard("#1"));
        host.expect("Guard #1 is forced into service.", "Alice: /cyp guard force " + host.guard("#1"));
        host.expect("Guard #1 started LIGHT training.", "Alice: /cyp guard train " + host.guard("#1") + " light");
        // A second training order while one is running is refused, whatever its intensity.
        host.expect("#1 is already training.", "Alice: /cyp guard train " + host.guard("#1") + " normal");
        // With the body removed first, muster must still work for a guard that has no entity in
        // the world.
        body("#1").remove();
        host.expect("Guard #1 mustered at your capital.", "Alice: /cyp guard muster " + host.guard("#1"));
        host.expect("Guard #1 dismissed.", "Alice: /cyp guard dismiss " + host.guard("#1"));
        // Dismissing the only guard leaves no pillager in the world.
        assertEquals(0, host.server.world().getEntitiesByClass(Pillager.class).size());
    }

    @Test
    void divisionsTakeGuardsCommandersAndOrders() {
        // The op spawns two level-12 guards, high enough for the promote below to succeed where
        // level 0 failed.
        host.run("Olga: /cyp admin guard Avalon 2 12");
        host.expect("Division Red created.", "Alice: /cyp division create Red");
        host.expect("Guard #1 added to division Red.", "Alice: /cyp division add Red " + host.guard("#1"));
        host.run("Alice: /cyp division add Red " + host.guard("#2"), "Alice: /cyp guard promote " + host.guard("#1"));
        host.expect("Sergeant #1 now leads division Red.", "Alice: /cyp division commander Red " + host.guard("#1"));
        // Only a sergeant may lead a division, though a player member such as Carol can also be
        // named commander.
        host.expect("#2 is not a sergeant.", "Alice: /cyp division commander Red " + host.guard("#2"));
        host.expect("Division Red is now commanded by Carol.", "Alice: /cyp division commander Red Carol");
        host.expect("Division Red ordered: GARRISON.", "Alice: /cyp division order Red garrison");
        // An attack order needs a war, and no war exists between the two nations in this test.
        host.expect("You are not at war with Bobland.", "Alice: /cyp division order Red attack Bobland");
        host.run("Alice: /cyp province create Home");
        host.expect("Division Red ordered: DEFEND.", "Alice: /cyp division order Red defend Home");
        // Two points are added, the second after walking to 10,10, before the patrol is given as
        // the order.
        host.run("Alice: /cyp patrol create Loop", "Alice: /cyp patrol add Loop", "walk Alice 10 10", "Alice: /cyp patrol add Loop");
        host.expect("Division Red ordered: PATROL.", "Alice: /cyp division order Red patrol Loop");
        String info = host.run("Alice: /cyp division info Red");
        // Strength 2/2 counts both added guards; the commander is Carol, the last one set.
        assertTrue(info.contains("Commander: Carol") && info.contains("Strength: 2/2") && info.contains("Order: PATROL"), info);
        host.expect("Red: 2 guards, order PATROL", "Alice: /cyp division list");
        host.expect("Guard #2 removed from division Red.", "Alice: /cyp division remove Red " + host.guard("#2"));
        // Looting depends on where Alice stands, and at 0,0 she is on Avalon's own land.
        host.expect("You must stand on enemy land to loot.", "Alice: /cyp division loot burn");
        host.expect("Division Red deleted.", "Alice: /cyp division delete Red");
    }

    /** Guard #1's id is made to start with 2 and #2's with 1, so a reference by number also matches the other's id. */
    @Test
    void aGuardBearingTheNameWinsOverAnIdPrefix() throws Exception {
        host.run("Olga: /cyp admin guard Avalon 2 10", "Alice: /cyp division create Red");
        // The id prefixes are taken before closing because the file rewrite below needs them.
        String one = host.guard("#1"), two = host.guard("#2");
        host.close();
        Path saved = host.data("data/military.yml").toPath();
        // Each replace rewrites every occurrence of an eight-character prefix in the saved file,
        // so all references to that id change together.
        Files.writeString(saved, Files.readString(saved).replace(one, "2" + one.substring(1)).replace(two, "1" + two.substring(1)));
        // A new Host on the same folder reads the edited file; players must join again because the
        // new server starts with nobody online.
        host = new Host(dir);
        host.run("join Alice", "join Olga op");
        // Each lookup by number must give the guard named so, and the same must hold for division
        // add and admin loyalty below.
        host.expect("Guard #1", "Alice: /cyp guard info #1");
        host.expect("Guard #2", "Alice: /cyp guard info #2");
        host.expect("Guard #1 added to division Red.", "Alice: /cyp division add Red #1");
        host.expect("Guard #2 added to division Red.", "Alice: /cyp division add Red #2");
        host.expect("guard(s) of #1 set to 35.", "Olga: /cyp admin loyalty #1 35");
        host.expect("guard(s) of #2 set to 35.", "Olga: /cyp admin loyalty #2 35");
    }

    @Test
    void patrolsCollectPoints() {
        host.expect("Patrol Loop created.", "Alice: /cyp patrol create Loop");
        host.expect("Point added to Loop (1 points).", "Alice: /cyp patrol add Loop");
        host.run("walk Alice 10 10", "Alice: /cyp patrol add Loop");
        // Undo drops only the second of the two points.
        host.expect("Last point removed from Loop (1 points).", "Alice: /cyp patrol undo Loop");
        host.expect("Points: 1", "Alice: /cyp patrol info Loop");
        host.expect("Loop: 1 points", "Alice: /cyp patrol list");
        host.expect("Patrol Loop deleted.", "Alice: /cyp patrol delete Loop");
        host.expect("No patrols.", "Alice: /cyp patrol list");
    }

    @Test
    void directEditsOnGuardsDivisionsAndPatrolsSurviveARestart() throws Exception {
        host.run("Olga: /cyp admin guard Avalon 2 12");
        // The long tick run after setting #2's loyalty to 35 lets time pass, and after the restart
        // at least one guard must be warned.
        host.run("Alice: /cyp division create Red", "Alice: /cyp division add Red " + host.guard("#1"),
                "Alice: /cyp patrol create Loop", "tick 1",
                "Alice: /cyp patrol add Loop", "Alice: /cyp guard promote " + host.guard("#1"), "Alice: /cyp guard force " + host.guard("#2"),
                "Alice: /cyp division commander Red Carol", "Olga: /cyp admin loyalty " + host.guard("#2") + " 35", "tick 12000");
        // Everything asserted after this point was read back by a new server from the same data
        // folder.
        host.restart();
        host.run("join Alice", "join Carol");
        host.expect("Points: 1", "Alice: /cyp patrol info Loop");
        // Level 12 comes from the admin spawn, and SERGEANT from the promote before the restart.
        host.expect("#1 level 12 SERGEANT", "Alice: /cyp guard list");
        host.expect("service: conscript", "Alice: /cyp guard info " + host.guard("#2"));
        host.expect("Commander: Carol", "Alice: /cyp division info Red");
        // anyMatch over all guards: the test requires some warned guard without naming which one.
        assertTrue(host.plugin().getMilitary().allGuards().stream().anyMatch(g -> g.isWarned()));
    }

    @Test
    void guardsAtWarOccupyEnemyLandUntilPeaceFreesIt() {
        attackBobland();
        // 600 ticks after attackBobland give the guards time to take chunk 18,18, Bob's capital
        // chunk.
        String war = host.run("tick 600");
        assertTrue(war.contains("[Bob] [CYP] Chunk 18, 18 was occupied by Avalon!")
                && war.contains("[Alice] [CYP] Your troops occupied chunk 18, 18 of Bobland."), war);
        host.expect("occupied chunks: 1", "Bob: /cyp diplo info");
        // Peace proposed by Bob and accepted by Alice frees the occupied chunk.
        host.run("Bob: /cyp diplo peace Avalon", "Alice: /cyp diplo accept Bobland");
        host.expect("occupied chunks: 0", "Bob: /cyp diplo info");
    }

    @Test
    void aLiberatedChunkAndAnOccupationPushedBelowFullKeepTheirStateAfterARestart() throws Exception {
        // Olga claims chunk 19,18 (310 / 16 rounds down to 19) for Bobland, occupies it fully and
        // liberates it, then occupies capital chunk 18,18 at 100 and lowers that to 92; the count
        // of 1 must hold after the restart.
        host.run("Olga: /cyp admin war Avalon Bobland", "tp Olga 310 64 300", "Olga: /cyp admin forceclaim Bobland",
                "Olga: /cyp admin occupy Bobland Avalon 100", "Olga: /cyp admin liberate", "tp Olga 300 64 300",
                "Olga: /cyp admin occupy Bobland Avalon 100", "Olga: /cyp admin occupy Bobland Avalon 92");
        host.expect("occupied chunks: 1", "Bob: /cyp diplo info");
        host.restart();
        host.run("join Bob");
        host.expect("occupied chunks: 1", "Bob: /cyp diplo info");
    }

    @Test
    void lootOnOccupiedLandStartsACooldownThatSurvivesARestart() throws Exception {
        // Bobland gets 1000 units so that the robbery has money to take.
        host.run("Olga: /cyp admin money Bobland 1000");
        attackBobland();
        // 296,296 lies in occupied chunk 18,18, and looting acts on the chunk Alice stands in.
        host.run("tick 600", "tp Alice 296 64 296");
        host.expect("[Bob] [CYP] Avalon looted your land and stole 100 units!", "Alice: /cyp division loot rob");
        host.restart();
        host.run("join Alice", "tp Alice 296 64 296");
        // The same chunk refuses a second robbery after the restart, so the cooldown was saved.
        host.expect("That chunk was looted recently.", "Alice: /cyp division loot rob");
    }

    @Test
    void guardsTargetPlayersAtWarButNeverShootTheirOwn() {
        attackBobland();
        // Bob is moved next to the guards at 298,298, and 20 ticks let #1 pick him as its target.
        host.run("tp Bob 298 64 298", "tick 20");
        assertEquals(host.server.player("Bob"), body("#1").getTarget());
        // hit names the attacker by the first eight characters of the body's entity id; hitting
        // Carol, an Avalon member, must come back cancelled.
        String own = host.run("tp Carol 298 64 298", "hit " + body("#1").getUniqueId().toString().substring(0, 8) + " Carol");
        assertTrue(own.contains("EntityDamageByEntityEvent cancelled"), own);
        // The same guard's hit on Bob, the enemy, must not be cancelled.
        assertFalse(host.run("hit " + body("#1").getUniqueId().toString().substring(0, 8) + " Bob").contains("cancelled"));
    }

    @Test
    void nobodyRestsOrRespawnsOnTheirOwnOccupiedLand() {
        // Bob sleeps at his capital before the attack, so without the occupation rule he would
        // respawn there at 300.5.
        host.run("sleep Bob 300 64 300", "tp Bob 600 64 600");
        attackBobland();
        host.run("tick 600", "tp Bob 300 64 300");
        host.expect("You cannot rest on occupied land.", "sleep Bob 300 64 300");
        String respawn = host.run("die Bob", "respawn Bob");
        // The reply must name the occupied home and must not show a respawn at the old spot.
        assertTrue(respawn.contains("Your home is occupied; you respawned elsewhere.") && !respawn.contains("respawned at 300.5"), respawn);
    }
}
