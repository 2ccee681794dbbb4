/*
 * Runs one slow test of the tribute timer. With a one-minute period set through extra config,
 * Carolia, holding 150 units, becomes Avalon's vassal. After real time and game ticks pass, both
 * leaders see the 100-unit tribute.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tribute that comes due after a minute of real time, on the plug-in's own timer. */
class DiplomacyTimersTest {

    @Test
    void theTributeTimerChargesTheVassalAndPaysTheOverlord(@TempDir Path dir) throws Exception {
        // The second argument is YAML config text that sets the tribute period to one minute.
        try (Host host = new Host(dir, "diplomacy:\n  tribute-period-minutes: 1\n")) {
            host.run("join Alice", "join Carol", "join Olga op", "Alice: /cyp nation create Avalon",
                    "tp Carol -300 64 -300", "Carol: /cyp nation create Carolia", "Olga: /cyp admin money Carolia 150",
                    "Carol: /cyp diplo offer vassal Avalon", "Alice: /cyp diplo accept Carolia");
            // Sixty-one seconds clears the one-minute period with a second to spare.
            Thread.sleep(61_000);
            String paid = host.run("tick 6000");
            assertTrue(paid.contains("[Carol] [CYP] Tribute paid: 100 units.")
                    && paid.contains("[Alice] [CYP] Tribute received: 100 units."), paid);
            // Avalon received no other money, so its balance equals the single 100-unit tribute.
            host.expect("Balance: 100 units", "Alice: /cyp bank balance");
        }
    }
}
