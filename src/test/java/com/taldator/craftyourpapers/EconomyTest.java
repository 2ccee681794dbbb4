package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyTest {

    @TempDir
    Path dir;
    Host host;

    /** Alice leads Avalon with Bob; Olga (op) leads Olgaland far away; Eve has no nation. */
    @BeforeEach
    void avalon() throws Exception {
        host = new Host(dir);
        host.run("join Alice", "join Bob", "join Eve", "join Olga op", "Alice: /cyp nation create Avalon",
                "Alice: /cyp nation invite Bob", "Bob: /cyp nation accept",
                "tp Olga 300 64 300", "Olga: /cyp nation create Olgaland");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    private int count(String player, Material type) {
        int n = 0;
        for (var stack : host.server.player(player).getInventory().getContents()) {
            if (stack != null && stack.getType() == type) n += stack.getAmount();
        }
        return n;
    }

    /** The id prefix the console printed for the entity it just spawned or bred. */
    private static String idOf(String output) {
        return output.replaceAll("(?s).*(?:spawned|born) \\w+ (\\w+).*", "$1");
    }

    @Test
    void theBankTakesAndGivesIngotsAndDepositsRaiseInflation() {
        host.run("give Alice IRON_INGOT 20", "give Alice DIAMOND 64");
        assertTrue(host.run("Alice: /cyp bank deposit iron 10").contains("Deposited 10 iron worth 10 units."));
        assertEquals(10, count("Alice", Material.IRON_INGOT));
        assertTrue(host.run("Alice: /cyp bank deposit ruby 3").contains("Unknown ore: ruby."));
        assertTrue(host.run("Alice: /cyp bank withdraw iron lots").contains("That is not a valid amount."));
        host.run("Alice: /cyp bank deposit all all");
        String balance = host.run("Alice: /cyp bank balance");
        assertTrue(balance.contains("Balance: 4116 units") && balance.contains("Inflation: 4.1%"), balance);
        assertTrue(host.run("Alice: /cyp bank withdraw diamond 2").contains("Withdrew 2 diamond."));
        assertEquals(2, count("Alice", Material.DIAMOND));
        assertTrue(host.run("Alice: /cyp bank grant Bob 5").contains("[Bob] [CYP] Your nation Avalon granted you 5 units."));
        assertTrue(host.run("Alice: /cyp bank transfer Olgaland 5").contains("no pact with Olgaland"));
        host.run("Olga: /cyp admin ally Avalon Olgaland");
        assertTrue(host.run("Alice: /cyp bank transfer Olgaland 5").contains("[Olga] [CYP] Avalon sent your treasury 5 units."));
        assertEquals(3978, host.plugin().getEconomyManager().balanceOf(host.plugin().getTerritoryManager().getNationByName("Avalon").getId()));
    }

    @Test
    void walletsPayDepositAndWithdraw() {
        host.run("Olga: /cyp admin money Avalon 50", "Alice: /cyp bank grant Bob 5");
        assertTrue(host.run("Bob: /cyp wallet").contains("Wallet: 5 units"));
        assertTrue(host.run("Bob: /cyp wallet pay Alice 2").contains("[Alice] [CYP] Bob paid you 2 units."));
        assertTrue(host.run("Bob: /cyp wallet pay Alice 9").contains("Not enough in your wallet (balance 3)."));
        host.run("give Bob IRON_INGOT 3");
        assertTrue(host.run("Bob: /cyp wallet deposit iron 3").contains("Deposited 3 units into your wallet."));
        assertTrue(host.run("Bob: /cyp wallet withdraw iron 5").contains("Withdrew 5 iron."));
        assertEquals(5, count("Bob", Material.IRON_INGOT));
        assertTrue(host.run("Bob: /cyp wallet").contains("Wallet: 1 units"));
    }

    @Test
    void economicBlocsAreFormedAndDissolved() {
        assertTrue(host.run("Alice: /cyp economy group create Bloc").contains("Economic bloc Bloc created."));
        assertTrue(host.run("Alice: /cyp economy group add Olgaland").contains("Olgaland joined the bloc Bloc."));
        assertTrue(host.run("Olga: /cyp economy group info").contains("Members: Avalon, Olgaland"));
        assertTrue(host.run("Eve: /cyp economy group list").contains("Bloc: 2"));
        assertTrue(host.run("Alice: /cyp economy group kick Olgaland").contains("Olgaland was removed from Bloc."));
        host.run("Alice: /cyp economy group add Olgaland");
        assertTrue(host.run("Olga: /cyp economy group leave").contains("Your nation left Bloc."));
        assertTrue(host.run("Alice: /cyp economy group disband").contains("Economic bloc Bloc disbanded."));
    }

    @Test
    void payrollsPayWalletsOncePerGameDay() {
        host.run("Olga: /cyp admin money Avalon 100");
        String created = host.run("Alice: /cyp payroll create member 10 1 Wages");
        String id = created.replaceAll("(?s).*Payroll #(\\w+) created.*", "$1");
        assertTrue(host.run("Alice: /cyp payroll note " + id + " Daily").contains("Note set on payroll #" + id + "."));
        assertTrue(host.run("Alice: /cyp payroll list").contains("Member: 10 units every 1 day(s) Daily"));
        assertTrue(host.run("Alice: /cyp payroll paynow " + id).contains("[Bob] [CYP] Avalon paid you 10 units."));
        assertTrue(host.run("tick 30000").contains("[Bob] [CYP] Avalon paid you 10 units."));
        assertTrue(host.run("Bob: /cyp wallet").contains("Wallet: 20 units"));
        assertTrue(host.run("Alice: /cyp payroll remove " + id).contains("Payroll #" + id + " removed."));
        assertTrue(host.run("Alice: /cyp payroll list").contains("Avalon has no payrolls."));
    }

    @Test
    void villagersBecomeInhabitantsAndLoseTheirHomeWhenTheBedBreaks() {
        host.run("spawn VILLAGER 3 64 3");
        assertTrue(host.run("Alice: /cyp inhabitant register").contains("There is no free bed near that villager."));
        host.run("setblock 4 64 4 RED_BED");
        assertTrue(host.run("Alice: /cyp inhabitant register").contains("The villager is now an inhabitant of your nation."));
        host.run("tick 1200", "break Alice 4 64 4", "tick 1200");
        assertTrue(host.run("Alice: /cyp inhabitant list").contains("Inhabitants: 1 (1 homeless)"));
    }

    @Test
    void anInhabitantRegisteredJustBeforeTheTimerSurvivesARestart() throws Exception {
        host.run("spawn VILLAGER 3 64 3", "setblock 4 64 4 RED_BED", "tick 1199", "Alice: /cyp inhabitant register", "tick 1");
        host.restart();
        host.run("join Alice");
        assertTrue(host.run("Alice: /cyp inhabitant list").contains("Inhabitants: 1 (0 homeless)"));
    }

    @Test
    void anInhabitantIsReleased() {
        host.run("spawn VILLAGER 3 64 3", "setblock 4 64 4 RED_BED", "Alice: /cyp inhabitant register");
        assertTrue(host.run("Eve: /cyp inhabitant release").contains("You are not in a nation."));
        assertTrue(host.run("Alice: /cyp inhabitant release").contains("The villager was released."));
        assertTrue(host.run("Alice: /cyp inhabitant list").contains("Your nation has no inhabitants."));
    }

    @Test
    void onlyMembersTradeWithInhabitantsAtInflatedPrices() {
        String villager = idOf(host.run("spawn VILLAGER 3 64 3", "setblock 4 64 4 RED_BED"));
        host.run("Alice: /cyp inhabitant register", "give Alice DIAMOND 64", "Alice: /cyp bank deposit all all");
        assertTrue(host.run("interact Eve " + villager).contains("[Eve] [CYP] You may not trade with inhabitants of Avalon."));
        String trade = host.run("interact Bob " + villager);
        assertTrue(trade.contains("[Bob trade] [EMERALD x 11] -> BREAD x 6"), trade);
    }

    @Test
    void breedingStopsAtTheFamilyLimit() {
        String mother = idOf(host.run("spawn VILLAGER 3 64 3"));
        assertFalse(host.run("breed " + mother).contains("cancelled"));
        assertFalse(host.run("breed " + mother).contains("cancelled"));
        assertTrue(host.run("breed " + mother).contains("EntityBreedEvent cancelled"));
    }
}
