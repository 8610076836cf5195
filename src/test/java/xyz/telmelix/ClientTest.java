/*
 * Drives the client end to end against a loopback HTTP host that serves serverDir. Each test
 * starts the client in a fresh gameDir whose config points at that host and lists play.example. It
 * then connects or opens a screen, and pumps the client loop until the screen or the drawn text
 * reaches the expected state. Setup serves one file, mods/alpha.jar, with a manifest carrying its
 * hash, so a client without those exact bytes needs a sync.
 */
package xyz.telmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.gui.TelmeLixScreen;
import xyz.telmelix.managed.ManagedRegistry;
import xyz.telmelix.model.SyncFileEntry;
import xyz.telmelix.restarter.ClientRestarter;
import xyz.telmelix.sync.SyncPlan;

class ClientTest {

    @TempDir
    Path serverDir;

    @TempDir
    Path gameDir;

    private final Minecraft minecraft = Minecraft.getInstance();
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        Files.createDirectories(serverDir.resolve("mods"));
        // The manifest is written after the file so the hash it records matches the served bytes
        // "alpha v2".
        Files.writeString(serverDir.resolve("mods/alpha.jar"), "alpha v2");
        TestSupport.writeManifest(serverDir, "mods/alpha.jar");
        // The host binds to a free port chosen at start, so writeConfig has to follow serve to
        // learn that port.
        server = TestSupport.serve(serverDir);
        TestSupport.writeConfig(gameDir, server);
        // The config is already on disk, so the client starts pointed at the test host rather than
        // at the default config.
        Main.start(gameDir);
        // Each test's assertions start from no screen; passing null skips the screen's init call.
        minecraft.setScreen(null);
    }

    @AfterEach
    void stopServer() {
        // A zero delay closes the host at once, so a later test gets a new free port.
        server.stop(0);
    }

    private void connect(String address) {
        ConnectScreen.startConnecting(minecraft.screen, minecraft, ServerAddress.parseString(address),
                new ServerData(address), false, null);
    }

    /** Waits until the client has stopped and the restarter script runs, waiting for this process. */
    private void awaitRestart() throws InterruptedException {
        // Both conditions are checked on each frame, up to pumpUntil's frame limit.
        TestSupport.pumpUntil(frame -> !minecraft.isRunning() && Files.exists(gameDir.resolve(".mumdaly_restarter.log")));
    }

    @Test
    void unlistedHostConnectsUntouched() {
        // This host is not in serverHostnames, so the connection is expected to go straight to
        // ConnectScreen with no sync step.
        connect("elsewhere.example");

        assertInstanceOf(ConnectScreen.class, minecraft.screen);
    }

    @Test
    void matchingFilesConnectAndTheNextAttemptIsCheckedAgain() throws Exception {
        Files.createDirectories(gameDir.resolve("mods"));
        // The local copy holds the same bytes as the served file, so its hash matches and the plan
        // is empty.
        Files.writeString(gameDir.resolve("mods/alpha.jar"), "alpha v2");

        // A second attempt shows that the result of the first check is not reused; the files are
        // checked again.
        for (int attempt = 0; attempt < 2; attempt++) {
            minecraft.setScreen(null);
            connect("Play.Example:25565");
            // Right after connect no screen is shown yet: the check has not finished when
            // startConnecting returns.
            assertNull(minecraft.screen);
            // ConnectScreen appears on a later tick, once the check finds nothing to sync.
            TestSupport.pumpUntil(frame -> minecraft.screen instanceof ConnectScreen);
        }
    }

    @Test
    void differingFilesAreDownloadedBehindTheSyncScreenThenTheClientRestarts() throws Exception {
        // The host matches the configured play.example, and gameDir has no mods/alpha.jar, so the
        // plan downloads it.
        connect("play.example");
        assertNull(minecraft.screen);

        // Waits on drawn text rather than the screen type, because the sync screen is shown before
        // the download finishes.
        TestSupport.pumpUntil(frame -> frame.contains("✔ All files downloaded and verified!"));
        assertInstanceOf(TelmeLixScreen.class, minecraft.screen);
        // The download lands in the restarter's staging directory, not in gameDir/mods.
        assertEquals("alpha v2", Files.readString(ClientRestarter.getStagingDir().resolve("mods/alpha.jar")));
        awaitRestart();
        // Checked after the restart step, so the registry reflects the applied sync.
        assertTrue(ManagedRegistry.getInstance().isManaged("mods/alpha.jar"));
    }

    @Test
    void escapeOnTheSyncScreenCancelsTheSync() throws Exception {
        connect("play.example");
        TestSupport.pumpUntil(frame -> frame.contains("✔ All files downloaded and verified!"));

        // keyPressed returns true when the screen handles key 256; the screen is gone right after.
        assertTrue(minecraft.screen.keyPressed(256, 0, 0));

        assertNull(minecraft.screen);
        // Gives any remaining background work two seconds; if the cancel had not stopped the
        // restart, the script would exist by then.
        Thread.sleep(2000);
        assertFalse(Files.exists(gameDir.resolve(".mumdaly_restarter.sh")));
    }

    @Test
    void aFailedDownloadShowsTheFailureAndCancelReturns() throws Exception {
        // An anonymous parent screen; assertSame later checks that Cancel returns this exact
        // instance.
        Screen serverList = new Screen(Component.literal("Multiplayer")) { };
        // serverDir has no mods/missing.jar, so the loopback host answers 404 and the download
        // fails.
        SyncPlan plan = new SyncPlan(List.of(new SyncFileEntry("mods/missing.jar", "", null, 5, "MOD", null)), List.of());
        minecraft.setScreen(new TelmeLixScreen(serverList, plan, SyncConfig.getInstance()));

        TestSupport.pumpUntil(frame -> frame.contains("✖ Synchronization Failed!"));
        assertTrue(minecraft.screen.press("Cancel"));

        // Cancel hands control back to the parent screen passed to the sync screen.
        assertSame(serverList, minecraft.screen);
    }

    @Test
    void applySyncRecordsTheRegistryWritesTheDeleteListAndStopsTheClient() throws Exception {
        ManagedRegistry registry = ManagedRegistry.getInstance();
        // Seeds the registry with a managed file that the plan then drops.
        registry.recordSynced("mods/old.jar", "old", "11");
        // The delete list mixes a managed file with a path that leaves gameDir.
        SyncPlan plan = new SyncPlan(List.of(new SyncFileEntry("mods/new.jar", "new", "22", 3, "MOD", null)),
                List.of("mods/old.jar", "../outside.txt"));

        ClientRestarter.applySyncAndRestart(plan);

        registry.load();
        // Reloaded from disk, only the newly synced file remains managed.
        assertEquals(List.of("mods/new.jar"), List.copyOf(registry.getAll().keySet()));
        // The written delete list keeps mods/old.jar but leaves out ../outside.txt.
        assertEquals(List.of("mods/old.jar"), Files.readAllLines(gameDir.resolve(".mumdaly_delete_list.txt")));
        // The restarter script polls this process's pid with kill -0, so it waits until the client
        // exits.
        assertTrue(Files.readString(gameDir.resolve(".mumdaly_restarter.sh"))
                .contains("kill -0 " + ProcessHandle.current().pid()));
        // No backup of old.jar is made at this point.
        assertFalse(Files.exists(gameDir.resolve(".sync_backup/old.jar")));
        awaitRestart();
    }
}
