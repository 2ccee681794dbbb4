/*
 * Tests the economy in a fresh Host per test. Avalon is led by Alice with Bob as a member, op Olga
 * leads Olgaland, and Eve has no nation. The tests cover the national bank and its inflation,
 * wallets, economic blocs, and payrolls on the game-day clock and across restarts. They also cover
 * villagers registered as inhabitants tied to a bed, member-only trading and a breeding limit. Two
 * helpers count inventory items and read an entity id from console output.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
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
        // Sums the amounts over every slot, so split stacks are counted in full; empty slots are
        // null and skipped.
        for (var stack : host.server.player(player).getInventory().getContents()) {
            if (stack != null && stack.getType() == type) n += stack.getAmount();
        }
        return n;
    }

    /** The id prefix the console printed for the entity it just spawned or bred. */
    private static String idOf(String output) {
        // The greedy leading (?s).* skips to the last "spawned" or "born" in the output, even
        // across lines, and captures the second word after it. Without a match, replaceAll returns
        // the whole output unchanged.
        return output.replaceAll("(?s).*(?:spawned|born) \\w+ (\\w+).*", "$1");
    }

    @Test
    void theBankTakesAndGivesIngotsAndDepositsRaiseInflation() {
        host.run("give Alice IRON_INGOT 20", "give Alice DIAMOND 64");
        // Iron is worth 1 unit per ingot here: 10 ingots give 10 units.
        host.expect("Deposited 10 iron worth 10 units.", "Alice: /cyp bank deposit iron 10");
        assertEquals(10, count("Alice", Material.IRON_INGOT));
        host.expect("Unknown ore: ruby.", "Alice: /cyp bank deposit ruby 3");
        // A non-numeric amount is rejected with the invalid-amount message.
        host.expect("That is not a valid amount.", "Alice: /cyp bank withdraw iron lots");
        host.run("Alice: /cyp bank deposit all all");
        String balance = host.run("Alice: /cyp bank balance");
        assertTrue(balance.contains("Balance: 4116 units") && balance.contains("Inflation: 4.1%"), balance);
        host.expect("Withdrew 2 diamond.", "Alice: /cyp bank withdraw diamond 2");
        assertEquals(2, count("Alice", Material.DIAMOND));
        host.expect("[Bob] [CYP] Your nation Avalon granted you 5 units.", "Alice: /cyp bank grant Bob 5");
        host.expect("no pact with Olgaland", "Alice: /cyp bank transfer Olgaland 5");
        host.run("Olga: /cyp admin ally Avalon Olgaland");
        // Transfers need a pact: the first attempt is refused, and the same transfer goes through
        // once an admin sets an alliance.
        host.expect("[Olga] [CYP] Avalon sent your treasury 5 units.", "Alice: /cyp bank transfer Olgaland 5");
        // The 4116 balance is 20 for the iron plus 4096 for 64 diamonds, 64 units each.
        // Withdrawing 2 diamonds (128), granting 5 and transferring 5 leaves 3978.
        assertEquals(3978, host.plugin().getEconomyManager().balanceOf(host.plugin().getTerritoryManager().getNationByName("Avalon").getId()));
    }

    @Test
    void walletsPayDepositAndWithdraw() {
        // Avalon needs money before it can grant 5 units to Bob's wallet.
        host.run("Olga: /cyp admin money Avalon 50", "Alice: /cyp bank grant Bob 5");
        host.expect("Wallet: 5 units", "Bob: /cyp wallet");
        host.expect("[Alice] [CYP] Bob paid you 2 units.", "Bob: /cyp wallet pay Alice 2");
        // After paying 2, Bob holds 3, so paying 9 fails and reports that balance.
        host.expect("Not enough in your wallet (balance 3).", "Bob: /cyp wallet pay Alice 9");
        host.run("give Bob IRON_INGOT 3");
        host.expect("Deposited 3 units into your wallet.", "Bob: /cyp wallet deposit iron 3");
        host.expect("Withdrew 5 iron.", "Bob: /cyp wallet withdraw iron 5");
        assertEquals(5, count("Bob", Material.IRON_INGOT));
        // The iron deposit raises the wallet to 3 + 3 = 6, and withdrawing 5 iron leaves 1 unit.
        host.expect("Wallet: 1 units", "Bob: /cyp wallet");
    }

    @Test
    void economicBlocsAreFormedAndDissolved() {
        host.expect("Economic bloc Bloc created.", "Alice: /cyp economy group create Bloc");
        host.expect("Olgaland joined the bloc Bloc.", "Alice: /cyp economy group add Olgaland");
        host.expect("Members: Avalon, Olgaland", "Olga: /cyp economy group info");
        host.expect("Bloc: 2", "Eve: /cyp economy group list");
        host.expect("Olgaland was removed from Bloc.", "Alice: /cyp economy group kick Olgaland");
        host.run("Alice: /cyp economy group add Olgaland");
        host.expect("Your nation left Bloc.", "Olga: /cyp economy group leave");
        host.expect("Economic bloc Bloc disbanded.", "Alice: /cyp economy group disband");
    }

    @Test
    void payrollsPayWalletsOncePerGameDay() throws Exception {
        host.run("Olga: /cyp admin money Avalon 100");
        String created = host.run("Alice: /cyp payroll create member 10 1 Wages");
        // The payroll id is cut out of the creation message and reused in the later commands.
        String id = created.replaceAll("(?s).*Payroll #(\\w+) created.*", "$1");
        host.expect("Note set on payroll #" + id + ".", "Alice: /cyp payroll note " + id + " Daily");
        host.expect("Member: 10 units every 1 day(s) Daily", "Alice: /cyp payroll list");
        host.expect("[Bob] [CYP] Avalon paid you 10 units.", "Alice: /cyp payroll paynow " + id);
        // paynow pays once at once, and 30000 ticks, more than one 24000-tick game day, bring the
        // next payment.
        host.expect("[Bob] [CYP] Avalon paid you 10 units.", "tick 30000");
        host.restart();
        host.run("join Alice", "join Bob");
        // The schedule survives the restart: another day of ticks pays the third 10 units, so the
        // wallet holds 30.
        host.expect("[Bob] [CYP] Avalon paid you 10 units.", "tick 24000");
        host.expect("Wallet: 30 units", "Bob: /cyp wallet");
        host.expect("Payroll #" + id + " removed.", "Alice: /cyp payroll remove " + id);
        host.expect("Avalon has no payrolls.", "Alice: /cyp payroll list");
        host.run("Alice: /cyp org create Knights national");
        // The same command can also pay members of an organisation rather than the nation.
        host.expect("Payroll #", "Alice: /cyp payroll create org Knights Member 5 1");
        host.expect("Member: 5 units every 1 day(s)", "Alice: /cyp payroll list org Knights");
    }

    @Test
    void villagersBecomeInhabitantsAndLoseTheirHomeWhenTheBedBreaks() {
        host.run("spawn VILLAGER 3 64 3");
        host.expect("There is no free bed near that villager.", "Alice: /cyp inhabitant register");
        host.run("setblock 4 64 4 RED_BED");
        // Registration succeeds only once a bed has been placed at 4, 64, 4 next to the villager.
        host.expect("The villager is now an inhabitant of your nation.", "Alice: /cyp inhabitant register");
        // The bed is broken between two runs of 1200 ticks, leaving the inhabitant registered but
        // homeless.
        host.run("tick 1200", "break Alice 4 64 4", "tick 1200");
        host.expect("Inhabitants: 1 (1 homeless)", "Alice: /cyp inhabitant list");
    }

    @Test
    void anInhabitantRegisteredJustBeforeTheTimerSurvivesARestart() throws Exception {
        // Registering on the tick just before 1200 ticks have passed puts the registration right
        // before that point. After the restart the inhabitant must still be counted and still
        // housed.
        host.run("spawn VILLAGER 3 64 3", "setblock 4 64 4 RED_BED", "tick 1199", "Alice: /cyp inhabitant register", "tick 1");
        host.restart();
        host.run("join Alice");
        host.expect("Inhabitants: 1 (0 homeless)", "Alice: /cyp inhabitant list");
    }

    @Test
    void anInhabitantIsReleased() {
        host.run("spawn VILLAGER 3 64 3", "setblock 4 64 4 RED_BED", "Alice: /cyp inhabitant register");
        // Eve has no nation, so release is refused before any villager is considered.
        host.expect("You are not in a nation.", "Eve: /cyp inhabitant release");
        host.expect("The villager was released.", "Alice: /cyp inhabitant release");
        host.expect("Your nation has no inhabitants.", "Alice: /cyp inhabitant list");
    }

    @Test
    void onlyMembersTradeWithInhabitantsAtInflatedPrices() {
        String villager = idOf(host.run("spawn VILLAGER 3 64 3", "setblock 4 64 4 RED_BED"));
        // Depositing the diamonds raises Avalon's inflation before the trades are checked.
        host.run("Alice: /cyp inhabitant register", "give Alice DIAMOND 64", "Alice: /cyp bank deposit all all");
        // Eve is outside Avalon and is refused; Bob, a member, sees the trade at 11 emeralds.
        host.expect("[Eve] [CYP] You may not trade with inhabitants of Avalon.", "interact Eve " + villager);
        String trade = host.run("interact Bob " + villager);
        assertTrue(trade.contains("[Bob trade] [EMERALD x 11] -> BREAD x 6"), trade);
        // A level-up adds a trade; the first keeps its price.
        Villager levelled = host.server.world().getEntitiesByClass(Villager.class).iterator().next();
        List<MerchantRecipe> recipes = levelled.getRecipes();
        // The added wheat recipe is written back through setRecipes before Bob trades again.
        recipes.add(new MerchantRecipe(new ItemStack(Material.WHEAT, 20), 12));
        levelled.setRecipes(recipes);
        trade = host.run("interact Bob " + villager);
        assertTrue(trade.contains("[Bob trade] [EMERALD x 11] -> BREAD x 6"), trade);
    }

    @Test
    void breedingStopsAtTheFamilyLimit() {
        String mother = idOf(host.run("spawn VILLAGER 3 64 3"));
        assertFalse(host.run("breed " + mother).contains("cancelled"));
        assertFalse(host.run("breed " + mother).contains("cancelled"));
        // Two breed events pass, and the third from the same mother is cancelled.
        host.expect("EntityBreedEvent cancelled", "breed " + mother);
    }
}
