/*
 * Drives the plug-in through a scripted Host. run executes lines such as join, tp or "Player:
 * /command", and expect runs its trailing lines and looks for its first argument in what they
 * print. The admin test walks the admin subcommands in a fixed order, with each step relying on
 * state left by the steps before it. The sit test checks that /sit seats the player on an
 * invisible armor stand. It also checks that standing, teleporting, dismounting and quitting each
 * leave no stand behind.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminSitTest {

    @TempDir
    Path dir;

    @Test
    void adminCheatsWorkForAnOpOnly() throws Exception {
        try (Host host = new Host(dir)) {
            // Olga is op and Bob is not. Carol founds Carolia at -300, -300, giving the war, pact
            // and occupation steps a second nation.
            host.run("join Olga op", "join Bob", "join Carol", "tp Olga 300 64 300", "tp Carol -300 64 -300",
                    "Carol: /cyp nation create Carolia");
            // Bob lacks op, so the first admin command is refused before any admin state exists.
            host.expect("You do not have permission.", "Bob: /cyp admin money Carolia 5");
            host.expect("Nation Olgaland founded with Bob as leader.", "Olga: /cyp admin found Olgaland Bob");
            // Block 310, 300 lies in chunk 19, 18, because 310 >> 4 = 19 and 300 >> 4 = 18, just
            // as ChunkKey.of computes.
            host.expect("Chunk 19, 18 claimed for Olgaland.", "tp Olga 310 64 300", "Olga: /cyp admin forceclaim Olgaland");
            host.expect("Olga joined Olgaland.", "Olga: /cyp admin join Olgaland Olga");
            host.expect("Paid 50 units to the treasury of Olgaland.", "Olga: /cyp admin money Olgaland 50");
            host.expect("Gave 3 iron_ingot to Bob.", "Olga: /cyp admin give Bob iron 3");
            host.expect("Spawned 2 guards of level 5 for Olgaland.", "Olga: /cyp admin guard Olgaland 2 5");
            // The previous step spawned exactly two guards, so the loyalty change reports 2.
            host.expect("Loyalty of 2 guard(s) of Olgaland set to 50.", "Olga: /cyp admin loyalty Olgaland 50");
            host.expect("are now at war", "Olga: /cyp admin war Olgaland Carolia");
            host.expect("are now at peace", "Olga: /cyp admin peace Olgaland Carolia");
            host.expect("Pact ALLIANCE set", "Olga: /cyp admin ally Olgaland Carolia");
            host.expect("Pact NON_AGGRESSION set", "Olga: /cyp admin nap Olgaland Carolia");
            host.expect("of Olgaland occupied by Carolia (100%)", "Olga: /cyp admin occupy Olgaland Carolia 100");
            // Liberate names no nation and frees chunk 19, 18, the chunk Olga still stands in
            // after the forceclaim and the occupation.
            host.expect("Chunk 19, 18 liberated.", "Olga: /cyp admin liberate");
            host.expect("now recognize each other", "Olga: /cyp admin recognize Olgaland Carolia");
            // The faith has to exist before devotion can be set and before Olgaland can leave it.
            host.expect("Faith Moon founded.", "Olga: /cyp admin faith found Olgaland Moon");
            host.expect("Devotion of Olgaland set to 40.", "Olga: /cyp admin devotion Olgaland 40");
            host.expect("Your nation left the faith Moon.", "Olga: /cyp admin faith leave Olgaland");
            host.expect("Configuration reloaded (mode CUSTOM).", "Olga: /cyp admin mode CUSTOM");
            host.expect("All data saved.", "Olga: /cyp admin save");
            // Disband runs last because the earlier steps still name Carolia.
            host.expect("Nation Carolia disbanded.", "Olga: /cyp admin disband Carolia");
        }
    }

    @Test
    void sitSeatsThePlayerUntilSitAgainDismountQuitOrTeleport() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice");
            host.expect("You sit down. Use /sit again to stand up.", "Alice: /sit");
            // Only one armor stand exists at this point, so the first one found is the seat.
            ArmorStand seat = host.server.world().getEntitiesByClass(ArmorStand.class).iterator().next();
            assertTrue(!seat.isVisible() && seat.getPassengers().contains(host.server.player("Alice")));
            host.expect("You are standing.", "Alice: /sit");
            // Alice sits and is then teleported; the zero count below shows the teleport removed
            // the seat.
            host.run("Alice: /sit", "tp Alice 5 64 5");
            assertEquals(0, host.server.world().getEntitiesByClass(ArmorStand.class).size());
            host.run("Alice: /sit");
            // Removing the passenger directly stands in for a dismount that uses no command.
            host.server.world().getEntitiesByClass(ArmorStand.class).iterator().next().removePassenger(host.server.player("Alice"));
            assertEquals(0, host.server.world().getEntitiesByClass(ArmorStand.class).size());
            // A fresh seat is needed before checking that quitting also removes it.
            host.expect("You sit down.", "Alice: /sit");
            host.run("quit Alice");
            assertEquals(0, host.server.world().getEntitiesByClass(ArmorStand.class).size());
        }
    }
}
