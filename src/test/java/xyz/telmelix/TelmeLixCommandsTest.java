/*
 * Runs the mod's commands through the dispatcher that Main.start returns. The source puts every
 * message into a queue, so a test can read chat that the check thread sends later. The tests cover
 * the permission level and output of generatemanifest, the three check outcomes against the
 * loopback host under both the telmelix and sync roots, and reload picking up an edited config.
 */
package xyz.telmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.model.SyncManifest;
import xyz.telmelix.sync.SyncEngine;

class TelmeLixCommandsTest {

    @TempDir
    Path gameDir;

    /**
     * A concurrent queue, because check results are sent from a background thread.
     */
    private final BlockingQueue<String> chat = new LinkedBlockingQueue<>();
    private CommandDispatcher<CommandSourceStack> dispatcher;

    @BeforeEach
    void start() throws Exception {
        dispatcher = Main.start(gameDir);
    }

    private int run(String command) {
        // Level 2 meets the commands' requirement; the level 1 source used in the manifest test
        // does not.
        return dispatcher.execute(command, new CommandSourceStack(2, message -> chat.add(message.getString())));
    }

    /** Waits for the chat line the check thread sends back, skipping the ones before it. */
    private String awaitChat(String expectedStart) throws InterruptedException {
        // Each poll waits up to ten seconds, and the lines it skips are consumed, so later calls
        // only see newer chat.
        for (String line; (line = chat.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(expectedStart)) {
                return line;
            }
        }
        throw new AssertionError("no chat line starting with " + expectedStart);
    }

    @Test
    void generateManifestListsTopLevelJarsAndConfigFiles() throws Exception {
        Path jar = gameDir.resolve("mods/alpha-1.0.jar");
        Files.createDirectories(gameDir.resolve("mods/extra"));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Gives the jar a mods.toml declaring modId alpha, which the manifest entry is
            // expected to report.
            out.putNextEntry(new JarEntry("META-INF/neoforge.mods.toml"));
            out.write("[[mods]]\nmodId=\"alpha\"\n".getBytes());
        }
        // A jar one level down in mods must not be listed; only top-level jars are.
        Files.writeString(gameDir.resolve("mods/extra/nested.jar"), "nested");
        Files.createDirectories(gameDir.resolve("config/alpha"));
        // The config file is nested but still listed; "difficulty=hard" is 15 bytes, matching the
        // expected size.
        Files.writeString(gameDir.resolve("config/alpha/common.toml"), "difficulty=hard");

        // Level 1 fails the requirement, so the dispatcher reports an unknown command and nothing
        // is written.
        assertThrows(IllegalArgumentException.class, () -> dispatcher.execute("telmelix generatemanifest",
                new CommandSourceStack(1, message -> chat.add(message.getString()))));
        assertFalse(Files.exists(gameDir.resolve("manifest.json")));

        assertEquals(1, run("telmelix generatemanifest"));
        SyncManifest manifest = SyncManifest.fromJson(Files.readString(gameDir.resolve("manifest.json")));
        // Entries are sorted by path because manifest order is not part of the contract. The
        // config entry has an empty modId and type CONFIG; the jar's modId comes from its
        // mods.toml.
        assertEquals(List.of(
                "config/alpha/common.toml||CONFIG|15|" + SyncEngine.computeSha256(gameDir.resolve("config/alpha/common.toml")),
                "mods/alpha-1.0.jar|alpha|MOD|" + Files.size(jar) + "|" + SyncEngine.computeSha256(jar)),
                manifest.files.stream().sorted(Comparator.comparing(entry -> entry.path()))
                        .map(e -> String.join("|", e.path(), e.modId(), e.type(), String.valueOf(e.size()), e.sha256()))
                        .collect(Collectors.toList()));
    }

    @Test
    void checkReportsNeededUpToDateAndFailure(@TempDir Path serverDir) throws Exception {
        Files.createDirectories(serverDir.resolve("config"));
        Files.writeString(serverDir.resolve("config/server.toml"), "motd=hello");
        // "motd=hello" is 10 bytes, below 1024, so formatBytes shows it as "10 B".
        TestSupport.writeManifest(serverDir, "config/server.toml");
        HttpServer server = TestSupport.serve(serverDir);
        TestSupport.writeConfig(gameDir, server);
        // Main.start ran in setup before this config existed, so a reload is needed to load it.
        run("telmelix reload");

        run("telmelix check");
        assertEquals("⚠ Sync Needed: 1 file(s) to download (10 B), 0 to delete", awaitChat("⚠"));

        Files.createDirectories(gameDir.resolve("config"));
        // Same bytes as the served file, so the check finds nothing; the sync root runs the same
        // command.
        Files.writeString(gameDir.resolve("config/server.toml"), "motd=hello");
        run("sync check");
        assertTrue(awaitChat("✔").startsWith("✔ Up-to-date!"));

        // With the host stopped, fetching the manifest fails and check reports the failure.
        server.stop(0);
        run("telmelix check");
        awaitChat("✖ Sync check failed");
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        // Only two fields are set, and both differ from the defaults, so the assertions show the
        // file was read.
        Files.writeString(SyncConfig.getConfigPath(), "{\"baseUrl\": \"http://127.0.0.1:8000\", \"autoRestart\": false}");

        run("telmelix reload");

        assertEquals("http://127.0.0.1:8000", SyncConfig.getInstance().baseUrl);
        assertFalse(SyncConfig.getInstance().autoRestart);
    }
}
