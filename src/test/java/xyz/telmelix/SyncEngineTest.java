/*
 * Checks SyncEngine against real files in a temporary game directory. One test covers
 * computePlan's download and delete rules, with the registry seeded to cover each delete case. The
 * other covers downloadFile against the loopback host: a checksum mismatch removes the file, and
 * an HTTP error throws.
 */
package xyz.telmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.managed.ManagedRegistry;
import xyz.telmelix.model.SyncFileEntry;
import xyz.telmelix.model.SyncManifest;
import xyz.telmelix.sync.SyncEngine;
import xyz.telmelix.sync.SyncPlan;

class SyncEngineTest {

    @TempDir
    Path gameDir;

    /**
     * Creates any missing parent directories and returns the path, so the result can be hashed
     * directly.
     */
    private Path write(String path, String content) throws IOException {
        Path file = gameDir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private static SyncFileEntry entry(String path, String sha256) {
        // The fixed size 3 matches the three bytes "abc" served in the download test.
        return new SyncFileEntry(path, "", sha256, 3, "MOD", null);
    }

    @Test
    void planDownloadsMissingOrChangedAndDeletesOnlyDroppedManagedFiles() throws Exception {
        // computePlan resolves paths under FMLPaths.GAMEDIR, so it is pointed at the temp
        // directory before any file is written.
        FMLPaths.setGameDir(gameDir);
        // Upper-casing the hash checks that computePlan compares hashes ignoring case, so same.jar
        // still counts as unchanged.
        String same = SyncEngine.computeSha256(write("mods/same.jar", "same")).toUpperCase();
        write("mods/changed.jar", "old");
        write("mods/dropped.jar", "dropped");
        // Never recorded in the registry, so it must stay out of the delete list although the
        // manifest omits it.
        write("mods/own.jar", "the player's own");
        ManagedRegistry registry = ManagedRegistry.getInstance();
        registry.load();
        registry.recordSynced("mods/same.jar", "", same);
        registry.recordSynced("mods/dropped.jar", "", "");
        // Recorded but never written, so the Files.exists check keeps it out of the delete list.
        registry.recordSynced("mods/gone.jar", "", "");
        SyncManifest manifest = new SyncManifest();
        // changed.jar's local hash differs from "abc", and new.jar is missing locally; both must
        // download.
        manifest.files = List.of(entry("mods/same.jar", same), entry("mods/changed.jar", "abc"), entry("mods/new.jar", "abc"));

        SyncPlan plan = SyncEngine.computePlan(SyncConfig.getInstance(), manifest);

        // Downloads keep manifest order.
        assertEquals(List.of(manifest.files.get(1), manifest.files.get(2)), plan.filesToDownload());
        // Only dropped.jar is managed, unlisted and present.
        assertEquals(List.of("mods/dropped.jar"), plan.relativePathsToDelete());
    }

    @Test
    void downloadRemovesAFileWithTheWrongChecksumAndFailsOnHttpErrors(@TempDir Path serverDir) throws Exception {
        Files.createDirectories(serverDir.resolve("mods"));
        Files.writeString(serverDir.resolve("mods/a.jar"), "abc");
        HttpServer server = TestSupport.serve(serverDir);
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Path target = gameDir.resolve("staging/mods/a.jar");
        try {
            // The served bytes "abc" cannot hash to "00", so downloadFile deletes the file and
            // throws.
            IOException mismatch = assertThrows(IOException.class, () -> SyncEngine.downloadFile(
                    entry("mods/a.jar", "00"), baseUrl, target, (read, total, overall, speed) -> { }, 0L));
            assertEquals("Checksum mismatch for mods/a.jar", mismatch.getMessage());
            assertFalse(Files.exists(target));

            // The 404 check comes before any file is opened, so the failed request leaves nothing
            // at target.
            assertThrows(IOException.class, () -> SyncEngine.downloadFile(
                    entry("mods/missing.jar", null), baseUrl, target, (read, total, overall, speed) -> { }, 0L));
            assertFalse(Files.exists(target));
        } finally {
            server.stop(0);
        }
    }
}
