/*
 * One setup feeds three tests. Because the lifecycle is per class, it runs once: it declares war,
 * sends guards #1 to #3 against Bobland's capital, starts light training for #4 and intense
 * training for #5, waits one real minute, and keeps the output of one tick batch. Each test reads
 * that output or counts pillagers in the world.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Pillager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Training and a capital's fall that come due after a minute of real time, on the plug-in's own timers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MilitaryTimersTest {

    Host host;
    String later;

    @BeforeAll
    void aMinuteLater(@TempDir Path dir) throws Exception {
        // Training and fall periods are set to one minute, and death-risk-intense of 1.0 makes
        // #5's death in intense training certain rather than random.
        host = new Host(dir, "military:\n  training-minutes-light: 1\n"
                + "  training-minutes-intense: 1\n  death-risk-intense: 1.0\n  fall-minutes: 1\n");
        host.run("join Alice", "join Bob", "join Olga op", "Alice: /cyp nation create Avalon",
                "Olga: /cyp admin money Avalon 5000", "tp Bob 300 64 300", "Bob: /cyp nation create Bobland",
                "Olga: /cyp admin war Avalon Bobland", "Olga: /cyp admin guard Avalon 5 10");
        host.run("Alice: /cyp division create Red", "Alice: /cyp division add Red " + host.guard("#1"), "Alice: /cyp division add Red " + host.guard("#2"),
                "Alice: /cyp division add Red " + host.guard("#3"), "tp Alice 292 64 292", "Alice: /cyp division order Red attack Bobland",
                "tp Alice 0 64 0", "tp Bob 600 64 600", "tick 600",
                "Alice: /cyp guard train " + host.guard("#4") + " light", "Alice: /cyp guard train " + host.guard("#5") + " intense");
        // Just over sixty seconds, so every one-minute timer has elapsed before the last tick
        // batch.
        Thread.sleep(61_000);
        later = host.run("tick 600");
    }

    @AfterAll
    void stop() {
        host.close();
    }

    @Test
    void trainingCompletesOnTheTrainingTimer() {
        // Level 11 is the admin spawn's level 10 plus the one level light training adds.
        assertTrue(later.contains("[Alice] [CYP] Guard #4 finished training (level 11)."), later);
    }

    @Test
    void aGuardThatDiesInTrainingLeavesNoBodyAndTheNationIsTold() {
        assertTrue(later.contains("[Alice] [CYP] Guard #5 died in training."), later);
        // Five guards were spawned and #5 died leaving no body, so four pillagers remain.
        assertEquals(4, host.server.world().getEntitiesByClass(Pillager.class).size());
    }

    @Test
    void aHeldCapitalFallsAndBothSidesAreTold() {
        assertTrue(later.contains("[Bob] [CYP] Your capital has fallen to the enemy!")
                && later.contains("[Alice] [CYP] The capital of Bobland has fallen!"), later);
    }
}
