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
    void anAbsoluteLeaderConfirmsAGovernmentChange() {
        assertTrue(host.run("Alice: /cyp politics government MONARCHY").contains("Unknown government."));
        assertTrue(host.run("Alice: /cyp politics government COUNCIL").contains("Repeat the command to confirm"));
        assertTrue(host.run("Alice: /cyp politics government COUNCIL").contains("[Dave] [CYP] The government is now COUNCIL."));
        String vote = host.run("Alice: /cyp politics government DEMOCRACY");
        assertTrue(vote.contains("A vote #1 was opened on the change of government."), vote);
    }

    @Test
    void proposalsAreVotedAndListed() {
        assertTrue(host.run("Bob: /cyp politics propose Build a wall?").contains("Your rank does not allow that."));
        assertTrue(host.run("Alice: /cyp politics propose Build a wall?").contains("[Carol] [CYP] New vote #1: Build a wall?"));
        assertTrue(host.run("Carol: /cyp politics vote 1 no").contains("Your vote (NO) on #1 was counted."));
        assertTrue(host.run("Dave: /cyp politics votes").contains("#1 Build a wall? - yes 1, no 1"));
    }

    @Test
    void electionsTakeCandidatesAndBallots() {
        host.run("Alice: /cyp politics government DEMOCRACY", "Alice: /cyp politics government DEMOCRACY");
        assertTrue(host.run("Bob: /cyp politics election call").contains("Election #1 called."));
        assertTrue(host.run("Bob: /cyp politics election join").contains("You are a candidate in election #1."));
        assertTrue(host.run("Carol: /cyp politics election vote Bob").contains("Your vote for Bob was counted."));
        assertTrue(host.run("Carol: /cyp politics election vote Dave").contains("Dave is not a candidate."));
        String info = host.run("Dave: /cyp politics election info");
        assertTrue(info.contains("Candidates: Bob") && info.contains("Ballots: 1"), info);
    }

    @Test
    void aRevolutionWithEnoughSupportCrownsItsInitiator() {
        String started = host.run("Bob: /cyp revolution start");
        assertTrue(started.contains("Bob started a revolution! It needs 3 supporters"), started);
        assertTrue(host.run("Bob: /cyp revolution info").contains("Support: 1/3"));
        host.run("Carol: /cyp revolution support");
        assertTrue(host.run("Dave: /cyp revolution support").contains("The revolution won! Bob now leads Avalon."));
        assertTrue(host.plugin().getTerritoryManager().getNationByName("Avalon").isLeader(host.server.player("Bob").getUniqueId()));
    }

    @Test
    void theLeaderCancelsARevolution() {
        host.run("Bob: /cyp revolution start");
        assertTrue(host.run("Alice: /cyp revolution cancel").contains("[Bob] [CYP] The revolution was cancelled."));
        assertTrue(host.run("Bob: /cyp revolution info").contains("There is no revolution under way."));
    }

    @Test
    void booksAreWrittenReadGivenRemovedAndKeepTheirPages() throws Exception {
        assertTrue(host.run("Alice: /cyp book create treaty Nope").contains("Book type must be law, political or labor."));
        String created = host.run("Alice: /cyp book create law Constitution", "tick 1");
        String id = created.replaceAll("(?s).*Book #(\\w+) .*", "$1");
        assertTrue(host.run("Alice: /cyp book write " + id + " All are equal.").contains("Page 1 written in \"Constitution\"."));
        host.restart();
        host.run("join Alice", "join Bob");
        assertTrue(host.run("Bob: /cyp book list").contains("[LAW] Constitution (1 pages)"));
        assertTrue(host.run("Bob: /cyp book read " + id + " 1").contains("[Bob] All are equal."));
        host.run("Bob: /cyp book give " + id);
        BookMeta meta = (BookMeta) host.server.player("Bob").getInventory().getItem(0).getItemMeta();
        assertEquals("All are equal.", meta.getPages().get(0));
        var avalon = host.plugin().getTerritoryManager().getNationByName("Avalon").getId();
        assertEquals("Alice", host.plugin().getBookManager().get(avalon, id).getAuthor());
        assertTrue(host.run("Alice: /cyp book remove " + id).contains("Book #" + id + " removed."));
        assertTrue(host.run("Bob: /cyp book list").contains("Your nation has no books."));
        assertEquals(Material.WRITTEN_BOOK, host.server.player("Bob").getInventory().getItem(0).getType());
    }

    @Test
    void titlesTeamsAndChatCarryTheNation() {
        assertTrue(host.run("Alice: /cyp title crown").contains("Title shown set to CROWN."));
        assertTrue(host.run("chat Alice hello").contains("[Bob] [Avalon] Alice ♛ Crown: hello"));
        host.run("Alice: /cyp title none", "quit Bob", "join Bob", "tick 1");
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Bob");
        assertEquals("§b[Avalon] ", team.getPrefix());
        assertTrue(host.run("chat Alice hi").contains("[Bob] [Avalon] Alice: hi"));
    }
}
