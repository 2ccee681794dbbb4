package com.taldator.craftyourpapers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** Starts the stand-in server with the plug-in on a data folder and types console lines into it. */
final class Host implements AutoCloseable {

    private final Path dir;
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    StandInServer server;

    Host(Path dir) throws ReflectiveOperationException {
        this.dir = dir;
        boot();
    }

    /** Starts on a config.yml that is the bundled one with the given YAML appended. */
    Host(Path dir, String extraConfig) throws ReflectiveOperationException, IOException {
        this.dir = dir;
        Path config = dir.resolve("plugins/CraftYourPapers/config.yml");
        Files.createDirectories(config.getParent());
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.writeString(config, new String(bundled.readAllBytes(), StandardCharsets.UTF_8) + extraConfig);
        }
        boot();
    }

    private void boot() throws ReflectiveOperationException {
        server = new StandInServer(new File(dir.toFile(), "plugins/CraftYourPapers"), out::add);
        server.start();
    }

    CraftYourPapersPlugin plugin() { return (CraftYourPapersPlugin) server.plugin(); }

    File data(String path) { return new File(dir.toFile(), "plugins/CraftYourPapers/" + path); }

    /** Runs the lines and returns everything printed while they ran, one string. */
    String run(String... lines) {
        int from = out.size();
        for (String line : lines) server.line(line);
        synchronized (out) {
            return String.join("\n", out.subList(from, out.size()));
        }
    }

    /** Runs the lines and fails unless what they printed contains the expected text. */
    void expect(String expected, String... lines) {
        String printed = run(lines);
        if (!printed.contains(expected)) {
            throw new AssertionError("expected \"" + expected + "\" in:\n" + printed);
        }
    }

    /** The first eight characters of the named guard's id: a reference that picks no other guard. */
    String guard(String name) {
        return plugin().getMilitary().allGuards().stream().filter(g -> g.getName().equals(name))
                .findFirst().orElseThrow().getId().toString().substring(0, 8);
    }

    /** Everything printed since the start. */
    String log() {
        synchronized (out) {
            return String.join("\n", out);
        }
    }

    /** Stops the server and starts a new one on the same data folder. */
    void restart() throws ReflectiveOperationException {
        server.stop();
        boot();
    }

    @Override
    public void close() {
        server.stop();
    }
}
