/*
 * Each test boots its own server and checks faith and ideology commands, mostly by the reply each
 * console line prints. Avalon is funded through the op's admin money command and Bobland is not,
 * which the cost checks rely on. The devotion test instead reads nation state straight from the
 * territory manager and backdates a private timestamp to force one hourly cycle.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FaithIdeologyTest {

    @TempDir
    Path dir;
    Host host;

    /** Avalon (Alice, rich) and Bobland (Bob, poor). */
    @BeforeEach
    void nations() throws Exception {
        host = new Host(dir);
        host.run("join Alice", "join Bob", "join Olga op", "Alice: /cyp nation create Avalon",
                "tp Bob 300 64 300", "Bob: /cyp nation create Bobland", "Olga: /cyp admin money Avalon 1000");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void faithsAreFoundedAdoptedLeftAndRaiseTemples() {
        host.expect("Your nation adopted the faith Sun.", "Alice: /cyp faith found Sun");
        host.expect("Your nation adopted the faith Sun.", "Bob: /cyp faith adopt Sun");
        host.expect("Followers: 2", "Alice: /cyp faith info");
        host.expect("- Sun", "Bob: /cyp faith list");
        host.expect("A temple was raised here.", "Alice: /cyp faith temple");
        host.expect("This chunk already has a temple.", "Alice: /cyp faith temple");
        host.expect("Chunk 0, 0", "Alice: /cyp faith temples");
        host.expect("Your nation left the faith Sun.", "Bob: /cyp faith leave");
        host.expect("Your nation follows no faith.", "Bob: /cyp faith info");
    }

    @Test
    void devotionRisesEachHourAndMoreWithATemple() throws Exception {
        // Bobland is funded before raising a temple, while Carolia adopts Sun with no temple,
        // giving the with-temple and without-temple cases.
        host.run("join Carol", "tp Carol -300 64 -300", "Carol: /cyp nation create Carolia", "Olga: /cyp admin money Bobland 1000",
                "Alice: /cyp faith found Sun", "Bob: /cyp faith adopt Sun", "Bob: /cyp faith temple", "Carol: /cyp faith adopt Sun");
        var territory = host.plugin().getTerritoryManager();
        // Devotion is read before the cycle, so the assertions compare gains rather than absolute
        // values.
        int bobland = territory.getNationByName("Bobland").getDevotion();
        int carolia = territory.getNationByName("Carolia").getDevotion();
        // The hourly cycle is stamped at enable; an hour is taken off that stamp rather than waited.
        Field last = CraftYourPapersPlugin.class.getDeclaredField("lastFaithTradeCycle");
        // The field is private, so its access has to be opened before it can be read or written.
        last.setAccessible(true);
        last.setLong(host.plugin(), last.getLong(host.plugin()) - 3_600_000L);
        // The tick batch lets the plug-in's scheduled work see the backdated stamp as due and run
        // the cycle once.
        host.run("tick 6000");
        // In that one cycle Bobland, with a temple, gains 4 and Carolia, without one, gains 2.
        assertEquals(bobland + 4, territory.getNationByName("Bobland").getDevotion());
        assertEquals(carolia + 2, territory.getNationByName("Carolia").getDevotion());
    }

    @Test
    void ideologiesAreListedAndSetAfterConfirmationWithCostAndCooldown() {
        host.expect("Current ideology: NONE", "Alice: /cyp ideology info");
        host.expect("MILITARIST - Army first", "Alice: /cyp ideology list");
        host.expect("Unknown ideology: FOO.", "Alice: /cyp ideology set FOO");
        // Bob runs the command twice so that the second, confirming run reaches the cost check,
        // which Bobland fails because it was never given admin money.
        host.expect("Changing ideology costs 500 units.", "Bob: /cyp ideology set MILITARIST", "Bob: /cyp ideology set MILITARIST");
        host.expect("Repeat the command to confirm", "Alice: /cyp ideology set MILITARIST");
        host.expect("Your nation now follows MILITARIST.", "Alice: /cyp ideology set MILITARIST");
        // Avalon was given 1000 units, so paying the 500-unit cost leaves the 500 shown here.
        host.expect("Balance: 500 units", "Alice: /cyp bank balance");
        // The second change comes right after the first, and the cooldown refuses it on the first
        // attempt, without asking for confirmation.
        host.expect("Your nation changed ideology recently", "Alice: /cyp ideology set ISOLATIONIST");
    }
}
