/*
 * Keeps the mod's sync settings in one shared instance, stored as pretty-printed JSON at
 * telmelix/sync_config.json under the config directory. load swaps in an instance read from disk.
 * When the file is missing or unreadable, load writes the instance already in memory back out
 * through save, which is how the first run creates a file of defaults. matchesServer tests a host
 * against the configured hostnames, ignoring case, surrounding spaces and any port.
 */
package xyz.telmelix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SyncConfig {
    private static final Logger LOGGER = LogManager.getLogger(SyncConfig.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Neither final nor volatile. Because load replaces the object, anyone holding an earlier
     * getInstance result keeps the old settings.
     */
    private static SyncConfig INSTANCE = new SyncConfig();

    // Persisted fields
    public String manifestUrl = "https://sync.host.example/manifest.json";
    public String baseUrl = "https://sync.host.example";
    public List<String> serverHostnames = new ArrayList<>(List.of(
            "play.host.example",
            "host.example"
    ));
    public boolean autoRestart = true;
    public boolean backupDeletedFiles = true;

    public static SyncConfig getInstance() {
        return INSTANCE;
    }

    public static Path getConfigPath() {
        // Resolved against the config directory on every call rather than cached.
        return FMLPaths.CONFIGDIR.get().resolve("telmelix/sync_config.json");
    }

    public static void load() {
        Path path = getConfigPath();
        if (Files.exists(path)) {
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                // Gson builds the object through the no-arg constructor, so keys missing from the
                // file keep their field defaults. An empty file or a JSON null gives no object, and
                // is treated as unreadable.
                INSTANCE = Objects.requireNonNull(GSON.fromJson(reader, SyncConfig.class), "Config file is empty");
                LOGGER.info("TelmeLix: Loaded configuration from '{}'", path);
            } catch (Throwable t) {
                LOGGER.error("TelmeLix: Failed to load config, creating default", t);
                // INSTANCE is left unchanged on failure, so this overwrites the unreadable file
                // with whatever settings were already held.
                save();
            }
        } else {
            save(); // Save default config file
        }
    }

    public static void save() {
        Path path = getConfigPath();
        try {
            // Creates the telmelix folder first; without it the writer would fail on the first
            // run.
            Files.createDirectories(path.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                GSON.toJson(INSTANCE, writer);
            }
        } catch (Throwable t) {
            // Save errors are only logged, so the in-memory settings stay in effect even if the
            // file could not be written.
            LOGGER.error("TelmeLix: Failed to save config", t);
        }
    }

    /**
     * Cuts at the first colon on both sides. For example, "Abc:25565" against a configured "abc"
     * reduces both to "abc" and matches. A null host never matches.
     */
    public boolean matchesServer(String hostOrIp) {
        if (hostOrIp == null) return false;
        
        // Strip port from hostOrIp
        String target = hostOrIp.toLowerCase().trim();
        if (target.contains(":")) {
            target = target.substring(0, target.indexOf(':'));
        }

        for (String server : serverHostnames) {
            String cleanServer = server.toLowerCase().trim();
            if (cleanServer.contains(":")) {
                cleanServer = cleanServer.substring(0, cleanServer.indexOf(':'));
            }
            if (target.equalsIgnoreCase(cleanServer)) {
                return true;
            }
        }
        return false;
    }
}
