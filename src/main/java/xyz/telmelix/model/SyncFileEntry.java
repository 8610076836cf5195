package xyz.telmelix.model;

/**
 * Model mapping a single file entry in the remote manifest.
 */
public record SyncFileEntry(
        String path,
        String modId,
        String sha256,
        long size,
        String type,
        String downloadUrl
) {

    public boolean isMod() {
        // Either the type field or a "mods/" prefix marks a mod. The prefix check is
        // case-sensitive.
        return "MOD".equalsIgnoreCase(type) || (path != null && path.startsWith("mods/"));
    }

    public boolean isConfig() {
        return "CONFIG".equalsIgnoreCase(type) || (path != null && path.startsWith("config/"));
    }
}
