/*
 * Checks the plug-in's general commands through the scripted Host. These cover the startup log,
 * help filtered by op status, the version, mode and module listings, and unknown subcommands. They
 * also cover language switching and its persistence, reload permission, and a nation with its
 * custom rank and claims surviving a restart. One test reads the bundled language YAML files from
 * the classpath and compares each with English, key by key and placeholder by placeholder.
 */
package com.taldator.craftyourpapers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.taldator.craftyourpapers.util.Messages;

class CoreCommandsTest {

    @TempDir
    Path dir;

    @Test
    void startEnablesThePluginWithNoError() throws Exception {
        try (Host host = new Host(dir)) {
            assertTrue(host.log().contains("CraftYourPapers v1.0.0 by sample_dev enabled in ARCADE mode."), host.log());
            // Any logged exception fails the test, even if the enable line was printed.
            assertFalse(host.log().contains("Exception"), host.log());
        }
    }

    @Test
    void helpListsSubcommandsAndAdminLinesOnlyForAdmins() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Bob", "join Olga op");
            String plain = host.run("Bob: /cyp");
            assertTrue(plain.contains("[Bob] /cyp nation <...> - Nations: create, info, invite, claim land."), plain);
            // Bob is not op, so his help must leave out the admin-only reload line.
            assertFalse(plain.contains("/cyp reload"), plain);
            String op = host.run("Olga: /cyp help");
            assertTrue(op.contains("[Olga] /cyp reload - Reload config and messages."), op);
            assertTrue(op.contains("/cyp admin <...>"), op);
        }
    }

    @Test
    void versionModeAndModulesAnswerInEnglish() throws Exception {
        try (Host host = new Host(dir)) {
            host.expect("[console] [CYP] CraftYourPapers v1.0.0, mode ARCADE", "/cyp version");
            host.expect("Game mode: ARCADE - Arcade: quick, forgiving rules.", "/cyp mode");
            String modules = host.run("/cyp modules");
            assertTrue(modules.contains("[console] + territory") && modules.contains("[console] + labor"), modules);
            host.expect("Unknown subcommand. Use /cyp help.", "/cyp foo");
        }
    }

    @Test
    void langShowsSetsAndRejects() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Olga op", "join Bob");
            host.expect("Language: en", "Olga: /cyp lang");
            host.expect("Unknown language: xx.", "Olga: /cyp lang xx");
            host.expect("You do not have permission.", "Bob: /cyp lang es");
            // Once Olga switches to es, Bob also gets Spanish replies without changing anything
            // himself, so the language applies server-wide.
            host.expect("[Olga] [CYP] Idioma cambiado a es.", "Olga: /cyp lang es");
            host.expect("[Bob] [CYP] No tienes permiso.", "Bob: /cyp lang en");
            // The choice is written to config.yml, which is why the version reply is still in
            // Spanish after the restart.
            assertTrue(Files.readString(host.data("config.yml").toPath()).contains("lang: es"));
            host.restart();
            host.expect("[console] [CYP] CraftYourPapers v1.0.0, modo ARCADE", "/cyp version");
        }
    }

    @Test
    void everyBundledLanguageHoldsEveryEnglishKeyWithItsPlaceholders() throws Exception {
        Map<String, Object> english = bundledLang("en");
        // Matches a placeholder written as lowercase letters and hyphens inside braces.
        Pattern placeholder = Pattern.compile("\\{[a-z-]+\\}");
        for (String code : Messages.KNOWN_LANGS) {
            Map<String, Object> lang = bundledLang(code);
            // The key sets must match exactly, so a missing key or an extra key fails, labelled
            // with the language code.
            assertEquals(english.keySet(), lang.keySet(), code);
            for (String key : english.keySet()) {
                // Both lists are sorted before comparing, so a translation may reorder
                // placeholders but must keep each one, repeats included. Every value is cast to
                // String, so a non-string value throws.
                assertEquals(placeholder.matcher((String) english.get(key)).results().map(MatchResult::group).sorted().toList(),
                        placeholder.matcher((String) lang.get(key)).results().map(MatchResult::group).sorted().toList(),
                        code + " " + key);
            }
        }
    }

    private Map<String, Object> bundledLang(String code) throws IOException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("lang/" + code + ".yml")) {
            // A missing resource yields null; asserting here reports its path instead of failing
            // later inside the reader.
            assertNotNull(in, "lang/" + code + ".yml");
            return new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    void reloadIsForAdminsOnly() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Olga op", "join Bob");
            host.expect("Configuration reloaded (mode ARCADE).", "Olga: /cyp reload");
            host.expect("[Bob] [CYP] You do not have permission.", "Bob: /cyp reload");
        }
    }

    @Test
    void aNationSurvivesStopAndStart() throws Exception {
        try (Host host = new Host(dir)) {
            // Avalon gains a custom rank with one permission, and Olga's forceclaim adds a second
            // claim. The restart must preserve both.
            host.run("join Alice", "join Olga op", "Alice: /cyp nation create Avalon", "Alice: /cyp rank create Herald 30",
                    "Alice: /cyp rank allow Herald CLAIM", "walk Olga -20 2", "Olga: /cyp admin forceclaim Avalon");
            host.restart();
            // Alice joins again in the restarted host before she issues commands.
            host.run("join Alice");
            String info = host.run("Alice: /cyp nation info Avalon");
            assertTrue(info.contains("Nation Avalon") && info.contains("Leader: Alice") && info.contains("Claims: 2/"), info);
            // Exactly one nation must load, so the save neither lost Avalon nor duplicated it.
            assertEquals(1, host.plugin().getTerritoryManager().getAllNations().size());
            host.expect("Permissions: CLAIM", "Alice: /cyp rank info Herald");
            host.expect("[+][-][X]", "walk Alice 2 2", "Alice: /cyp map");
        }
    }
}
