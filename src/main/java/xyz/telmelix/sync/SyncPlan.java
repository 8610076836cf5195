package xyz.telmelix.sync;

import java.util.List;
import java.util.Locale;

import xyz.telmelix.model.SyncFileEntry;

/**
 * What a client must change to match the server: the manifest entries to download, and the
 * server-managed files the manifest no longer lists.
 */
public record SyncPlan(List<SyncFileEntry> filesToDownload, List<String> relativePathsToDelete) {

    public long totalDownloadBytes() {
        return filesToDownload.stream().mapToLong(SyncFileEntry::size).sum();
    }

    public boolean needsSync() {
        return !filesToDownload.isEmpty() || !relativePathsToDelete.isEmpty();
    }

    public String formatSummary() {
        return filesToDownload.size() + " file(s) to download (" + formatBytes(totalDownloadBytes()) + "), "
                + relativePathsToDelete.size() + " to delete";
    }

    /**
     * Below 1024 bytes the count is shown as it is, for example "512 B". Larger sizes get one
     * decimal in the largest unit that keeps the value at 1 or more, for example "1.5 MB".
     */
    public static String formatBytes(long bytes) {
        String[] units = {"KB", "MB", "GB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit < 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
