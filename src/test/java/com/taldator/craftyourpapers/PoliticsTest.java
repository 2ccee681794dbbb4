/*
 * Each test boots a fresh server in which Avalon already has four members. It checks politics,
 * revolution, book, title and chat commands by their replies, by nation and book state read from
 * the plug-in, and by a player's inventory and scoreboard team. Several actions need the same
 * command twice, with the second run confirming. The book test restarts the server to show that a
 * written page and its author are read back.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoliticsTest {

    @TempDir
    Path dir;
    Host host;

    /** Alice leads Avalon with Bob, Carol and Dave. */
    @BeforeEach
    void avalon() throws Exception {
        host = new Host(dir);
        host.run("join Alice", "join Bob", "join Carol", "join Dave", "Alice: /cyp nation create Avalon");
        // Each member is invited and accepts in turn, so Alice founds Avalon with three more
        // members.
        for (String member : new String[] {"Bob", "Carol", "Dave"}) {
            host.run("Alice: /cyp nation invite " + member, member + ": /cyp nation accept");
        }
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void infoShowsGovernmentAndLeader() {
        String info = host.run("Bob: /cyp politics info");
        assertTrue(info.contains("Government: ABSOLUTE") && info.contains("Leader: Alice"), info);
    }

    @Test
    void aNationFoundedAfterTheStartGetsTheConfiguredGovernment() throws Exception {
        host.close();
        // The first server is closed and a second is started on the same folder with DEMOCRACY
        // configured as the default, and only nations founded after that are checked.
        host = new Host(dir, "politics:\n  default-government: DEMOCRACY\n");
        // Evia is founded by a player and Olgaland by the admin found command; both must get the
        // configured government.
        host.run("join Eve", "join Olga op", "tp Eve 300 64 300", "Eve: /cyp nation create Evia",
                "tp Olga -300 64 -300", "Olga: /cyp admin found Olgaland");
        host.expect("Government: DEMOCRACY", "Eve: /cyp politics info");
        host.expect("Government: DEMOCRACY", "Olga: /cyp politics info");
    }

    @Test
    void anAbsoluteLeaderConfirmsAGovernmentChange() {
        // MONARCHY is not one of the accepted governments.
        host.expect("Unknown government.", "Alice: /cyp politics government MONARCHY");
        host.expect("Repeat the command to confirm", "Alice: /cyp politics government COUNCIL");
        // The change is broadcast, so Dave, an ordinary member, is told.
        host.expect("[Dave] [CYP] The government is now COUNCIL.", "Alice: /cyp politics government COUNCIL");
        // Under COUNCIL, a change to DEMOCRACY is no longer applied directly but opens vote #1.
        String vote = host.run("Alice: /cyp politics government DEMOCRACY");
        assertTrue(vote.contains("A vote #1 was opened on the change of government."), vote);
    }

    @Test
    void proposalsAreVotedAndListed() {
        // Bob's rank may not propose, while Alice's may.
        host.expect("Your rank does not allow that.", "Bob: /cyp politics propose Build a wall?");
        host.expect("[Carol] [CYP] New vote #1: Build a wall?", "Alice: /cyp politics propose Build a wall?");
        host.expect("Your vote (NO) on #1 was counted.", "Carol: /cyp politics vote 1 no");
        // Only Carol voted, so the yes 1 in the tally comes from Alice's proposal.
        host.expect("#1 Build a wall? - yes 1, no 1", "Dave: /cyp politics votes");
    }

    @Test
    void electionsTakeCandidatesAndBallots() {
        // Run twice: the first run asks for confirmation and the second switches Avalon to
        // DEMOCRACY.
        host.run("Alice: /cyp politics government DEMOCRACY", "Alice: /cyp politics government DEMOCRACY");
        host.expect("Election #1 called.", "Bob: /cyp politics election call");
        host.expect("You are a candidate in election #1.", "Bob: /cyp politics election join");
        host.expect("Your vote for Bob was counted.", "Carol: /cyp politics election vote Bob");
        // A vote for a member who never stood is refused and not counted, so Ballots stays at 1.
        host.expect("Dave is not a candidate.", "Carol: /cyp politics election vote Dave");
        String info = host.run("Dave: /cyp politics election info");
        assertTrue(info.contains("Candidates: Bob") && info.contains("Ballots: 1"), info);
    }

    @Test
    void aRevolutionWithEnoughSupportCrownsItsInitiator() {
        String started = host.run("Bob: /cyp revolution start");
        // Bob counts as the first supporter, so Carol and Dave complete the three.
        assertTrue(started.contains("Bob started a revolution! It needs 3 supporters"), started);
        host.expect("Support: 1/3", "Bob: /cyp revolution info");
        host.run("Carol: /cyp revolution support");
        host.expect("The revolution won! Bob now leads Avalon.", "Dave: /cyp revolution support");
        // Leadership is checked on the nation object as well as in the reply.
        assertTrue(host.plugin().getTerritoryManager().getNationByName("Avalon").isLeader(host.server.player("Bob").getUniqueId()));
    }

    @Test
    void theLeaderCancelsARevolution() {
        host.run("Bob: /cyp revolution start");
        // The leader's cancellation is announced to Bob, who started the revolution.
        host.expect("[Bob] [CYP] The revolution was cancelled.", "Alice: /cyp revolution cancel");
        host.expect("There is no revolution under way.", "Bob: /cyp revolution info");
    }

    @Test
    void booksAreWrittenReadGivenRemovedAndKeepTheirPages() throws Exception {
        host.expect("Book type must be law, political or labor.", "Alice: /cyp book create treaty Nope");
        String created = host.run("Alice: /cyp book create law Constitution", "tick 1");
        // The regex keeps the word after "Book #" anywhere in the reply, with (?s) letting .*
        // cross line breaks; for example, "Book #abc ..." yields abc.
        String id = created.replaceAll("(?s).*Book #(\\w+) .*", "$1");
        host.expect("Page 1 written in \"Constitution\".", "Alice: /cyp book write " + id + " All are equal.");
        // The page is written before the restart, so the list and read afterwards show it was
        // saved.
        host.restart();
        host.run("join Alice", "join Bob");
        host.expect("[LAW] Constitution (1 pages)", "Bob: /cyp book list");
        host.expect("[Bob] All are equal.", "Bob: /cyp book read " + id + " 1");
        host.run("Bob: /cyp book give " + id);
        // give puts the book in slot 0 of Bob's inventory, and its first page must hold the
        // written text.
        BookMeta meta = (BookMeta) host.server.player("Bob").getInventory().getItem(0).getItemMeta();
        assertEquals("All are equal.", meta.getPages().get(0));
        var avalon = host.plugin().getTerritoryManager().getNationByName("Avalon").getId();
        // The author stays Alice, the writer, even though Bob read the book and received a copy.
        assertEquals("Alice", host.plugin().getBookManager().get(avalon, id).getAuthor());
        host.expect("Book #" + id + " removed.", "Alice: /cyp book remove " + id);
        host.expect("Your nation has no books.", "Bob: /cyp book list");
        // Removing the book from the nation leaves the copy already given to Bob in his inventory.
        assertEquals(Material.WRITTEN_BOOK, host.server.player("Bob").getInventory().getItem(0).getType());
    }

    @Test
    void titlesTeamsAndChatCarryTheNation() {
        host.expect("Title shown set to CROWN.", "Alice: /cyp title crown");
        // With the CROWN title, Alice's chat line carries the nation tag, the crown mark and the
        // title, and it reaches Bob.
        host.expect("[Bob] [Avalon] Alice ♛ Crown: hello", "chat Alice hello");
        // Bob quits and rejoins so his team is set again on join, and a tick runs before the team
        // is read.
        host.run("Alice: /cyp title none", "quit Bob", "join Bob", "tick 1");
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Bob");
        // The team prefix is the nation tag behind the §b formatting code.
        assertEquals("§b[Avalon] ", team.getPrefix());
        // With the title set to none, chat shows only the nation tag before Alice's name.
        host.expect("[Bob] [Avalon] Alice: hi", "chat Alice hi");
    }
}
