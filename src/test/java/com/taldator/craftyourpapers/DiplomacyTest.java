/*
 * Exercises diplomacy, treaties and survey maps between Avalon, Bobland and Carolia. A fresh Host
 * builds these nations before each test and is closed after it, and Olga is op for admin
 * shortcuts. The tests cover pact offers and answers, vassal offers, the two-step war declaration,
 * war demands, and recognition in REALISTIC mode. They also cover treaties from draft to
 * execution, reparations that block signing until funds suffice, and a party that left before a
 * restart.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.taldator.craftyourpapers.territory.ChunkKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiplomacyTest {

    @TempDir
    Path dir;
    Host host;

    /** Avalon (Alice, Dave), Bobland (Bob) and Carolia (Carol) lie far apart; Olga is op. */
    @BeforeEach
    void nations() throws Exception {
        // Each test gets its own Host on its own temporary directory, so nations and saved data do
        // not carry over between tests.
        host = new Host(dir);
        // Bob and Carol found their nations at 300, 300 and -300, -300, apart from Avalon's land.
        host.run("join Alice", "join Bob", "join Carol", "join Dave", "join Olga op",
                "Alice: /cyp nation create Avalon", "Alice: /cyp nation invite Dave", "Dave: /cyp nation accept",
                "tp Bob 300 64 300", "Bob: /cyp nation create Bobland",
                "tp Carol -300 64 -300", "Carol: /cyp nation create Carolia");
    }

    @AfterEach
    void stop() {
        // Runs even when a test fails, so the host is always closed.
        host.close();
    }

    @Test
    void pactsAreProposedAcceptedDeclinedAndBroken() {
        // An unknown pact type is refused before any offer is sent.
        host.expect("Unknown pact type. Use ally, nap or trade.", "Alice: /cyp diplo propose marriage Bobland");
        host.expect("[Bob] [CYP] Avalon offers you alliance.", "Alice: /cyp diplo propose ally Bobland");
        host.expect("From Avalon: alliance", "Bob: /cyp diplo offers");
        host.expect("[Alice] [CYP] Alliance formed with Bobland.", "Bob: /cyp diplo accept Avalon");
        host.expect("Allies: Bobland", "Carol: /cyp diplo info Avalon");
        host.expect("[Bob] [CYP] Avalon broke its pact with you.", "Alice: /cyp diplo break Bobland");
        // The trade offer to Carolia is made only so that Carol can decline it.
        host.run("Alice: /cyp diplo propose trade Carolia");
        host.expect("[Alice] [CYP] Carolia declined your offer.", "Carol: /cyp diplo decline Avalon");
    }

    @Test
    void aVassalOfferMakesTheOffererAVassal() {
        // Carol makes the offer, so once Alice accepts, Carolia is the vassal and Avalon the
        // overlord, as the two info lines confirm.
        host.expect("[Alice] [CYP] Carolia offers you vassalage.", "Carol: /cyp diplo offer vassal Avalon");
        host.expect("[Carol] [CYP] Vassal link formed with Avalon.", "Alice: /cyp diplo accept Carolia");
        host.expect("Vassal of Avalon", "Carol: /cyp diplo info");
        host.expect("Vassals: Carolia", "Alice: /cyp diplo info");
    }

    @Test
    void warIsConfirmedOrRequestedAndEndsInPeaceOrSurrender() {
        host.expect("Repeat the command to declare war on Bobland.", "Carol: /cyp diplo war Bobland");
        // The first war command only asks for confirmation; repeating it declares war.
        host.expect("[Bob] [CYP] Carolia is now at war with you!", "Carol: /cyp diplo war Bobland");
        host.run("Bob: /cyp diplo peace Carolia");
        // Bob proposes peace, and it takes effect when Carol accepts.
        host.expect("[Bob] [CYP] Peace made with Carolia.", "Carol: /cyp diplo accept Bobland");
        // When Avalon moves against Bobland, the result is a demand that Bob must accept, unlike
        // Carolia's direct declaration above.
        String request = host.run("Alice: /cyp diplo war Bobland");
        assertTrue(request.contains("[Bob] [CYP] Avalon demands that you accept war."), request);
        host.expect("[Bob] [CYP] War declared with Avalon!", "Bob: /cyp diplo accept Avalon");
        host.expect("[Alice] [CYP] Bobland has surrendered to you!", "Bob: /cyp diplo surrender Avalon");
        // Surrender ends the war, so Avalon lists no wars afterwards.
        host.expect("At war: none", "Alice: /cyp diplo info");
    }

    @Test
    void recognitionNeedsRealisticModeAndAcknowledgement() {
        // In the starting mode the command is refused; switching the server to REALISTIC lets the
        // same command through.
        host.expect("The espionage module is disabled.", "Alice: /cyp diplo ack Bobland");
        host.run("Olga: /cyp admin mode REALISTIC");
        host.expect("[Bob] [CYP] Avalon acknowledges your nation.", "Alice: /cyp diplo ack Bobland");
        // Both sides have now acknowledged each other, and only then does recognition succeed.
        host.run("Bob: /cyp diplo ack Avalon");
        host.expect("[Bob] [CYP] Avalon has recognized your nation.", "Alice: /cyp diplo recognize Bobland");
    }

    @Test
    void theLastSignatureExecutesATreaty() {
        // Eve and Fred join Bobland, Bobland gets 500 units to pay reparations, and the two
        // nations are put at war.
        host.run("join Eve", "join Fred", "Olga: /cyp admin join Bobland Eve", "Olga: /cyp admin join Bobland Fred",
                "Olga: /cyp admin money Bobland 500", "Olga: /cyp admin war Avalon Bobland",
                "walk Bob 310 300");
        host.expect("Province East created.", "Bob: /cyp claim", "Bob: /cyp province create East");
        // Block 330, 300 is chunk 20, 18 (330 >> 4 = 20, 300 >> 4 = 18), the chunk checked below
        // as ceded.
        host.expect("Claimed chunk 20, 18 for province East.", "walk Bob 330 300", "Bob: /cyp claim East");
        host.run("Alice: /cyp treaty create Peace");
        host.expect("Bobland added to Peace.", "Alice: /cyp treaty adddefeated Peace Bobland");
        // Carolia is added and then removed again, which exercises rmparty.
        host.run("Alice: /cyp treaty adddefeated Peace Carolia");
        host.expect("Carolia removed from Peace.", "Alice: /cyp treaty rmparty Peace Carolia");
        host.expect("Term added to Peace", "Alice: /cyp treaty addterm Peace cede East Avalon");
        host.run("Alice: /cyp treaty addterm Peace reparations Bobland Avalon 100",
                "Alice: /cyp treaty addterm Peace vassal Bobland Avalon",
                "Alice: /cyp treaty addterm Peace liberate Avalon Bobland");
        // Four terms exist at this point. Removing term 4 drops the liberate term and leaves cede,
        // reparations and vassal, so the vassal term becomes number 3.
        host.expect("Term removed from Peace.", "Alice: /cyp treaty rmterm Peace 4");
        host.expect("3. Bobland kneels to Avalon", "Bob: /cyp treaty terms Peace");
        host.expect("Terms: 3", "Bob: /cyp treaty info Peace");
        host.expect("Peace [DRAFT]", "Bob: /cyp treaty list");
        host.expect("[Bob] [CYP] Treaty Peace is open for signatures.", "Alice: /cyp treaty open Peace");
        host.run("Alice: /cyp treaty sign Peace");
        // Bob's is the last signature needed, so all three terms execute within this one command's
        // output.
        String executed = host.run("Bob: /cyp treaty sign Peace");
        assertTrue(executed.contains("East was ceded to Avalon.") && executed.contains("Bobland paid 100 units to Avalon.")
                && executed.contains("Bobland is now a vassal of Avalon."), executed);
        var territory = host.plugin().getTerritoryManager();
        // Chunk 20, 18 belonged to province East, so after the cession its claim names Avalon.
        var ceded = territory.getClaim(new ChunkKey(host.server.world().getUID(), 20, 18));
        assertEquals("Avalon", territory.getNation(ceded.nationId()).getName());
        // Executing the treaty also ends the war.
        host.expect("At war: none", "Alice: /cyp diplo info");
    }

    @Test
    void aTreatyWaitsUntilTheDefeatedCanPayAllItsReparations() {
        host.run("Olga: /cyp admin money Bobland 500", "Olga: /cyp admin war Avalon Bobland", "Olga: /cyp admin war Carolia Bobland",
                "Alice: /cyp treaty create Peace", "Alice: /cyp treaty addvictor Peace Carolia", "Alice: /cyp treaty adddefeated Peace Bobland",
                "Alice: /cyp treaty addterm Peace reparations Bobland Avalon 300", "Alice: /cyp treaty addterm Peace reparations Bobland Carolia 300",
                "Alice: /cyp treaty open Peace", "Alice: /cyp treaty sign Peace", "Carol: /cyp treaty sign Peace");
        // Bobland holds 500 units but owes 300 to each of two victors, 600 in all, so its
        // signature is refused.
        host.expect("A defeated nation cannot pay the reparations of Peace yet.", "Bob: /cyp treaty sign Peace");
        // The extra 100 brings Bobland to 600, exactly both reparations, so the repeated signature
        // executes the treaty.
        host.run("Olga: /cyp admin money Bobland 100");
        String executed = host.run("Bob: /cyp treaty sign Peace");
        assertTrue(executed.contains("Bobland paid 300 units to Avalon.") && executed.contains("Bobland paid 300 units to Carolia."), executed);
    }

    @Test
    void aDisbandedPartyStaysOutOfATreatyAfterARestart() throws Exception {
        // Carol, Carolia's only member, signs and then leaves; one tick follows each of these
        // steps before the restart.
        host.run("Olga: /cyp admin war Avalon Bobland", "Olga: /cyp admin war Carolia Bobland", "Alice: /cyp treaty create Peace",
                "Alice: /cyp treaty addvictor Peace Carolia", "Alice: /cyp treaty adddefeated Peace Bobland",
                "Alice: /cyp treaty addterm Peace vassal Bobland Avalon", "Alice: /cyp treaty open Peace",
                "Carol: /cyp treaty sign Peace", "tick 1", "Carol: /cyp nation leave", "tick 1");
        host.restart();
        host.run("join Alice");
        // The newline right after "Avalon ✗" shows that no other victor follows, so Carolia stayed
        // out of the treaty after reloading.
        host.expect("Victors: Avalon ✗\n[Alice] Defeated", "Alice: /cyp treaty info Peace");
    }

    @Test
    void aDraftTreatyIsCancelled() {
        host.run("Olga: /cyp admin war Avalon Bobland", "Alice: /cyp treaty create Truce",
                "Alice: /cyp treaty addvictor Truce Carolia");
        // Avalon, the creator, and the added Carolia both appear as victors.
        host.expect("Victors: Avalon ✗, Carolia ✗", "Alice: /cyp treaty info Truce");
        host.expect("Treaty Truce cancelled.", "Alice: /cyp treaty cancel Truce");
        host.expect("No treaties.", "Alice: /cyp treaty list");
    }

    @Test
    void surveyMapsChartForeignLandAndAreCopiedAndRegistered() {
        host.run("Olga: /cyp admin mode REALISTIC", "Alice: /cyp survey kit",
                "Olga: /cyp admin recognize Avalon Bobland", "Olga: /cyp admin recognize Carolia Bobland");
        // Walking into Bobland's land at 300, 300 attunes Alice's map to Bobland.
        host.expect("[Alice] [CYP] This map is attuned to Bobland.", "walk Alice 300 300");
        host.expect("- Bobland (1)", "Alice: /cyp survey info");
        host.run("give Alice PAPER 1");
        host.expect("Survey map copied.", "Alice: /cyp survey copy");
        // Cloning leaves Alice's stack untouched, and setting the amount to 1 hands Carol a single
        // map.
        var map = host.server.player("Alice").getInventory().getItemInMainHand().clone();
        map.setAmount(1);
        host.server.player("Carol").getInventory().setItemInMainHand(map);
        // Carol registers the one Bobland chunk that Alice charted, and her own survey info then
        // lists it.
        host.expect("Registered 1 chunks of Bobland.", "Carol: /cyp survey register");
        host.expect("- Bobland (1)", "Carol: /cyp survey info");
    }
}
