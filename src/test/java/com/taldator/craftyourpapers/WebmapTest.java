/*
 * Loads each supported webmap plug-in into a host and checks the marker text it holds. It covers
 * nation areas and capitals in the nation's colour, repaints after claims, the occupied layer, and
 * the config switches. Each host is opened with try-with-resources, so it closes even when an
 * assertion fails.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class WebmapTest {

    @TempDir
    Path dir;

    /**
     * Runs once for each webmap name; the name followed by a space is expected in its marker text.
     */
    @ParameterizedTest
    @ValueSource(strings = {"dynmap", "squaremap", "BlueMap"})
    void aNationShowsAsAreaAndCapitalInItsColour(String webmap) throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice", "Alice: /cyp nation create Avalon", "load " + webmap);
            String markers = host.run("markers");
            assertTrue(markers.contains(webmap + " ") && markers.contains("cyp-nations"), markers);
            // No colour command runs, so #55FFFF is the colour the new nation is given.
            assertTrue(markers.contains("#55FFFF") && markers.contains("cyp-capitals"), markers);
        }
    }

    @Test
    void aClaimOrUnclaimRepaintsOnTheNextRefreshAndRealisticHidesTheCapital() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice op", "Alice: /cyp nation create Avalon", "load squaremap", "walk Alice 20 2",
                    "Alice: /cyp admin forceclaim");
            // Before any refresh, the forced claim of chunk 1, 0 is not drawn. After 600 ticks,
            // the area runs from block 0, 0 to 32, 16, covering chunks 0 and 1.
            assertFalse(host.run("markers").contains("(32,16)"));
            host.run("tick 600");
            host.expect("rect (0,0)-(32,16)", "markers");
            // After the next refresh the unclaim shrinks the area back to chunk 0 (0 to 16), and
            // REALISTIC mode drops the capitals layer.
            host.run("Alice: /cyp unclaim", "Alice: /cyp admin mode REALISTIC", "tick 600");
            String markers = host.run("markers");
            assertTrue(markers.contains("rect (0,0)-(16,16)") && !markers.contains("cyp-capitals"), markers);
        }
    }

    @Test
    void anOccupiedChunkShowsInTheOccupiedLayer() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice op", "join Bob", "tp Bob 200 64 200", "Bob: /cyp nation create Bobland",
                    "Alice: /cyp nation create Avalon", "load dynmap", "Alice: /cyp admin occupy Avalon Bobland 100",
                    "tick 600");
            // cypocc-0 is labelled with the two nations in the order the occupy command named
            // them.
            host.expect("set cyp-occupied cypocc-0 \"Avalon <- Bobland\"", "markers");
            // A repaint of another nation keeps the occupations it is not part of.
            host.run("join Carl", "tp Carl -200 64 -200", "Carl: /cyp nation create Carolia", "tick 600");
            host.expect("set cyp-occupied cypocc-0 \"Avalon <- Bobland\"", "markers");
        }
    }

    @Test
    void anEndedOccupationLeavesTheOccupiedLayerOnARebuildOrARepaint() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice op", "join Bob", "tp Bob 200 64 200", "Bob: /cyp nation create Bobland",
                    "Alice: /cyp nation create Avalon", "load squaremap", "load BlueMap",
                    "Alice: /cyp admin occupy Avalon Bobland 100", "tick 600");
            // With squaremap and BlueMap both loaded, squaremap shows the occupation after the
            // refresh.
            host.expect("squaremap world layer cyp-occupied cypocc-0", "markers");
            // Liberating and then loading dynmap forces a rebuild, and no occupation marker is
            // expected on any map. The second round checks the same after an ordinary 600-tick
            // repaint.
            host.run("Alice: /cyp admin liberate", "load dynmap");
            assertFalse(host.run("markers").contains("cypocc"));
            host.run("Alice: /cyp admin occupy Avalon Bobland 100", "tick 600");
            host.expect("BlueMap world set cyp-occupied cypocc-0", "markers");
            host.run("Alice: /cyp admin liberate", "tick 600");
            assertFalse(host.run("markers").contains("cypocc"));
        }
    }

    @Test
    void aWebmapSwitchedOnLaterGetsTheWholeMap() throws Exception {
        try (Host host = new Host(dir, "webmap:\n  squaremap: false\n")) {
            // squaremap is loaded but switched off in config, so two refreshes draw nothing for
            // it. Turning it on in the file and reloading is expected to draw the whole map, not
            // just later changes.
            host.run("join Alice op", "Alice: /cyp nation create Avalon", "load squaremap", "tick 600", "tick 600");
            Path config = host.data("config.yml").toPath();
            Files.writeString(config, Files.readString(config).replace("squaremap: false", "squaremap: true"));
            host.run("Alice: /cyp reload", "tick 600");
            host.expect("squaremap world layer cyp-nations", "markers");
        }
    }

    @Test
    void aDisabledWebmapDrawsNothing() throws Exception {
        try (Host host = new Host(dir)) {
            // After the reload with webmaps disabled, the markers command prints only its own
            // echo.
            Files.writeString(host.data("config.yml").toPath(), "webmap:\n  enabled: false\n", StandardOpenOption.APPEND);
            host.run("join Alice op", "Alice: /cyp reload", "Alice: /cyp nation create Avalon", "load BlueMap", "tick 600");
            assertEquals("> markers", host.run("markers"));
        }
    }
}
