/*
 * Keeps a process-wide map from normalized relative paths to metadata about files installed by
 * sync, and persists it as pretty-printed JSON in a hidden file in the game directory. load()
 * replaces the in-memory map with the file's contents. Every mutation (recordSynced, and remove
 * when an entry existed) rewrites the whole file through save(). Every lookup and mutation first
 * passes its path through normalizePath, so keys written with backslashes or leading slashes match
 * the same entry.
 */
package xyz.telmelix.managed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persistent JSON registry tracking server-managed files.
 */
public final class ManagedRegistry {

    private static final Logger LOGGER = LogManager.getLogger(ManagedRegistry.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Eagerly created singleton; callers reach the shared map only through getInstance().
     */
    private static final ManagedRegistry INSTANCE = new ManagedRegistry();

    /**
     * Metadata record for a sync-managed file.
     */
    public record ManagedEntry(String path, String modId, String sha256, long timestamp) {}

    /**
     * A concurrent map lets lookups from other threads run while entries are added; keys are
     * always the normalized path, which is also stored in the entry's path field.
     */
    private final Map<String, ManagedEntry> managedFiles = new ConcurrentHashMap<>();

    public static ManagedRegistry getInstance() {
        return INSTANCE;
    }

    public static Path getRegistryPath() {
        return FMLPaths.GAMEDIR.get().resolve(".mumdaly_managed.json");
    }

    /**
     * Loads the registry database from disk.
     */
    public void load() {
        // Cleared before reading, so a missing or unparsable file leaves the registry empty
        // instead of keeping stale entries; read errors are only logged.
        managedFiles.clear();
        Path path = getRegistryPath();
        if (!Files.exists(path)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            Map<String, ManagedEntry> loaded = GSON.fromJson(reader, new TypeToken<Map<String, ManagedEntry>>() {}.getType());
            // A document holding JSON null deserializes to null, hence the check.
            if (loaded != null) {
                managedFiles.putAll(loaded);
            }
            LOGGER.info("TelmeLix: Loaded {} tracked server-managed files.", managedFiles.size());
        } catch (Throwable t) {
            LOGGER.error("TelmeLix: Failed to load managed files registry", t);
        }
    }

    /**
     * Saves the current in-memory map to the JSON file on disk.
     */
    public synchronized void save() {
        // Synchronized so two saves never interleave writes to the file. The whole map is
        // serialized on each call, and failures are logged rather than thrown, so callers cannot
        // tell whether the write succeeded.
        Path path = getRegistryPath();
        try {
            // Falls back to Path.of("") when the path has no parent directory to create.
            Files.createDirectories(path.getParent() != null ? path.getParent() : Path.of(""));
            try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                GSON.toJson(managedFiles, writer);
            }
        } catch (Throwable t) {
            LOGGER.error("TelmeLix: Failed to save managed files registry", t);
        }
    }

    public boolean isManaged(String relativePath) {
        String normalized = normalizePath(relativePath);
        return managedFiles.containsKey(normalized);
    }

    public ManagedEntry getEntry(String relativePath) {
        String normalized = normalizePath(relativePath);
        return managedFiles.get(normalized);
    }

    public void recordSynced(String relativePath, String modId, String sha256) {
        String normalized = normalizePath(relativePath);
        // A null modId or hash becomes an empty string, and the timestamp is the wall-clock time
        // of recording in milliseconds; an existing entry for the same path is replaced.
        managedFiles.put(normalized, new ManagedEntry(
                normalized, 
                modId != null ? modId : "", 
                sha256 != null ? sha256 : "", 
                System.currentTimeMillis()
        ));
        // Each record triggers a full rewrite of the registry file.
        save();
    }

    public void remove(String relativePath) {
        String normalized = normalizePath(relativePath);
        // Writes to disk only when an entry actually existed.
        if (managedFiles.remove(normalized) != null) {
            save();
        }
    }

    /**
     * Returns all managed entries whose mod ID matches the given one, ignoring case.
     */
    public List<ManagedEntry> getManagedEntriesForModId(String modId) {
        // A null or blank ID returns an immutable empty list, so entries stored with an empty
        // modId are never matched here.
        if (modId == null || modId.isBlank()) {
            return Collections.emptyList();
        }
        // The result is a fresh list, so callers may modify it without touching the registry.
        List<ManagedEntry> result = new ArrayList<>();
        for (ManagedEntry entry : managedFiles.values()) {
            if (modId.equalsIgnoreCase(entry.modId())) {
                result.add(entry);
            }
        }
        return result;
    }

    public Map<String, ManagedEntry> getAll() {
        // A read-only view, not a copy: it reflects later changes to the map.
        return Collections.unmodifiableMap(managedFiles);
    }

    /**
     * Converts backslashes to slashes, strips leading slashes, then trims; for example \mods\a.jar
     * becomes /mods/a.jar and then mods/a.jar. Null maps to the empty string.
     */
    public static String normalizePath(String path) {
        if (path == null) return "";
        return path.replace('\\', '/').replaceAll("^/+", "").trim();
    }
}
