/*
 * Builds one shared scenario and checks what the plug-in's own timers resolve once their deadlines
 * pass. Avalon proposes and votes on a change of government and holds an election, and both Avalon
 * and a second nation, Rich, end with two claims. The per-class lifecycle lets the slow setup run
 * once, and every test only searches the text it recorded.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Votes, elections and taxes that come due after a minute of real time, through the plug-in's own timers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PoliticsTimersTest {

    Host host;
    /**
     * Output of the single tick run after the wait; each test checks its own lines in it.
     */
    String resolved;

    @BeforeAll
    void aMinuteLater(@TempDir Path dir) throws Exception {
        // Every period is one minute, so one real-time wait brings the referendum, the election
        // and the tax due together.
        host = new Host(dir, "politics:\n  referendum-minutes: 1\n"
                + "  election-minutes: 1\ntax:\n  period-minutes: 1\n");
        // Alice claims block x 20 (chunk 1, 0) and Olga force-claims for Rich at x 320, so each
        // nation holds two claims and owes 1 unit. Only Rich is funded, with 100, and Avalon is
        // expected to miss the payment.
        host.run("join Alice", "join Bob", "join Carol", "join Eve", "join Olga op",
                "Alice: /cyp nation create Avalon",
                "Alice: /cyp nation invite Bob", "Bob: /cyp nation accept",
                "Alice: /cyp nation invite Carol", "Carol: /cyp nation accept",
                "Alice: /cyp politics government COUNCIL", "Alice: /cyp politics government COUNCIL",
                "Alice: /cyp politics government DEMOCRACY",
                "Alice: /cyp politics vote 1 yes", "Bob: /cyp politics vote 1 yes",
                "Alice: /cyp politics election call", "Bob: /cyp politics election join",
                "Bob: /cyp politics election vote Bob", "Carol: /cyp politics election vote Bob",
                "walk Alice 20 2", "Alice: /cyp claim",
                "tp Eve 300 64 300", "Eve: /cyp nation create Rich", "Olga: /cyp admin money Rich 100",
                "tp Olga 320 64 300", "Olga: /cyp admin forceclaim Rich");
        // Sleeps just past the one-minute deadlines, which run on real time.
        Thread.sleep(61_000);
        // The ticks let the scheduled checks run and report what came due.
        resolved = host.run("tick 6000");
    }

    @AfterAll
    void stop() {
        host.close();
    }

    @Test
    void aPassedBindingReferendumChangesTheGovernment() {
        assertTrue(resolved.contains("[Carol] [CYP] The government is now DEMOCRACY."), resolved);
    }

    @Test
    void theElectionNamesTheNewLeader() {
        assertTrue(resolved.contains("[Alice] [CYP] Bob won the election and now leads Avalon!"), resolved);
    }

    @Test
    void taxesAreChargedPerClaimBeyondTheFirstAndANationThatCannotPayIsWarned() {
        assertTrue(resolved.contains("[Eve] [CYP] Tax paid: 1 units."), resolved);
        assertTrue(resolved.contains("[Alice] [CYP] The treasury could not pay 1 units of tax (1 missed)."), resolved);
    }
}
