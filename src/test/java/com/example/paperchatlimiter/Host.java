/*
 * Starts the stub server on a temporary folder, writing the given config first so the plugin reads
 * it when it enables, and loads the compiled plugin classes. Everything the server prints is
 * collected in one buffer. run feeds console lines, ticks once, then returns and clears what piled
 * up since the last call.
 */
package com.example.paperchatlimiter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;

/**
 * The tests' host: the Paper stand-in from stubs/ on a folder, with the plugin loaded from
 * target/classes as the server loads a jar from plugins/.
 */
final class Host {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final Server server;
    final PaperChatLimiter plugin;

    /** config, when not null, is written as plugins/PaperChatLimiter/config.yml before the start. */
    Host(Path dir, String config) throws Exception {
        if (config != null) {
            Path file = dir.resolve("plugins/PaperChatLimiter/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = new Server(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        // The plugin comes from target/classes, so the tests need the compiled plugin and its
        // plugin.yml there; the cast holds only while that plugin.yml names PaperChatLimiter as
        // its main class.
        plugin = (PaperChatLimiter) server.loadPlugin(new File("target/classes"));
    }

    /** Runs console lines and one tick for the commands the plugin defers; returns what was printed. */
    String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        server.tick();
        String text = printed.toString(StandardCharsets.UTF_8);
        // Clearing the buffer makes each run return only the output of its own lines.
        printed.reset();
        return text;
    }

    static void assertPrinted(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
        }
    }
}
