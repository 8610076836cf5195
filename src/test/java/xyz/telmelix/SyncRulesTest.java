/*
 * Covers two plain rules: host matching in SyncConfig ignores port, case and surrounding spaces,
 * and ManagedRegistry normalises paths and persists changes across load.
 */
package xyz.telmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.managed.ManagedRegistry;

class SyncRulesTest {

    @Test
    void matchesServerIgnoresPortAndCase() {
        SyncConfig config = new SyncConfig();
        // One entry carries a port, so matching must drop the port on the configured side as well
        // as on the input.
        config.serverHostnames = List.of("Play.Example", "other.example:25570");

        assertTrue(config.matchesServer("play.example:25565"));
        assertTrue(config.matchesServer(" OTHER.example "));
        // A bare suffix does not match; the whole host is compared.
        assertFalse(config.matchesServer("example"));
        // Null input is rejected without an exception.
        assertFalse(config.matchesServer(null));
    }

    @Test
    void registryNormalisesPathsAndPersistsChanges(@TempDir Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        ManagedRegistry registry = ManagedRegistry.getInstance();
        registry.load();

        // Backslashes, the leading separator and the trailing space all normalise to "mods/a.jar".
        registry.recordSynced("\\mods\\a.jar ", null, "ab12");
        registry.recordSynced("config/b.toml", "b", "cd34");
        // The leading slash is normalised away, so this removes config/b.toml.
        registry.remove("/config/b.toml");
        // Rereading from disk shows both the record and the removal were saved.
        registry.load();

        assertEquals(List.of("mods/a.jar"), List.copyOf(registry.getAll().keySet()));
        ManagedRegistry.ManagedEntry entry = registry.getEntry("//mods/a.jar");
        // The null passed at record time comes back as an empty modId, since concatenating a null
        // would print "null".
        assertEquals("mods/a.jar|ab12|", entry.path() + "|" + entry.sha256() + "|" + entry.modId());
    }
}
