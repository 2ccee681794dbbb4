/*
 * One setup feeds both tests. Because the lifecycle is per class, it runs once: it builds three
 * nations, gives two of them deposits, has two sign an accepted trade pact, waits out a real
 * minute, and keeps what one tick batch prints. The tests only read that kept output or ask the
 * live host, so they depend on the state setup leaves.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Inflation decay and trade dividends that come due after a minute of real time, on the plug-in's own timers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EconomyTimersTest {

    Host host;
    String resolved;

    @BeforeAll
    void aMinuteLater(@TempDir Path dir) throws Exception {
        // The appended YAML sets both the inflation-decay and dividend periods to one minute,
        // which is what makes the sleep below long enough.
        host = new Host(dir, "economy:\n  inflation-decay-minutes: 1\ntrade:\n  dividend-minutes: 1\n");
        host.run("join Alice", "join Olga", "join Eve", "Alice: /cyp nation create Avalon",
                "tp Olga 300 64 300", "Olga: /cyp nation create Olgaland",
                "tp Eve -300 64 -300", "Eve: /cyp nation create Lonely",
                "give Alice DIAMOND 64", "Alice: /cyp bank deposit all all",
                "give Eve DIAMOND 64", "Eve: /cyp bank deposit all all",
                "Alice: /cyp diplo propose trade Olgaland", "Olga: /cyp diplo accept Avalon");
        // Wall-clock time past one minute, so both periods have elapsed before the tick batch
        // runs.
        Thread.sleep(61_000);
        resolved = host.run("tick 6000");
    }

    @AfterAll
    void stop() {
        host.close();
    }

    @Test
    void inflationDecays() {
        host.expect("Inflation: 3.6%", "Alice: /cyp bank balance");
    }

    @Test
    void tradePartnersEarnDividends() {
        assertTrue(resolved.contains("[Alice] [CYP] Trade dividend: 81 units."), resolved);
        // Eve's nation Lonely has a deposit but no trade partner, so no line addressed to her may
        // appear.
        assertFalse(resolved.contains("[Eve]"), resolved);
    }
}
