package xyz.telmelix.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.managed.ManagedRegistry;
import xyz.telmelix.model.SyncFileEntry;
import xyz.telmelix.model.SyncManifest;

/**
 * Hashing, manifest fetching, plan computation and downloads. Every call blocks, so callers run
 * them off the game thread.
 */
public final class SyncEngine {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Called after every chunk read. totalOverall is the plan-wide byte count: the base passed to
     * downloadFile plus the bytes of this file read so far.
     */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(long bytesRead, long fileTotal, long totalOverall, long bytesPerSecond);
    }

    /**
     * Lowercase hex SHA-256 of the file. A read failure is unchecked, because this runs inside
     * stream lambdas.
     */
    public static String computeSha256(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not hash " + file, e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SyncManifest fetchRemoteManifest(SyncConfig config) throws IOException, InterruptedException {
        HttpResponse<String> response = HTTP.send(request(config.manifestUrl), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2 || response.body().isBlank()) {
            throw new IOException("No manifest at " + config.manifestUrl + " (HTTP " + response.statusCode() + ")");
        }
        return SyncManifest.fromJson(response.body());
    }

    /**
     * A manifest entry is downloaded when its file is missing under the game directory or its
     * SHA-256 differs, case ignored. A file is deleted only when the registry records it as
     * server-managed, the manifest no longer lists it, and it still exists. The player's own
     * files are never listed.
     */
    public static SyncPlan computePlan(SyncConfig config, SyncManifest manifest) {
        Path gameDir = FMLPaths.GAMEDIR.get();
        List<SyncFileEntry> toDownload = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        for (SyncFileEntry entry : manifest.files) {
            String path = ManagedRegistry.normalizePath(entry.path());
            listed.add(path);
            Path local = gameDir.resolve(path);
            if (!Files.isRegularFile(local) || !computeSha256(local).equalsIgnoreCase(entry.sha256())) {
                toDownload.add(entry);
            }
        }
        List<String> toDelete = new ArrayList<>();
        for (String managed : ManagedRegistry.getInstance().getAll().keySet()) {
            if (!listed.contains(managed) && Files.exists(gameDir.resolve(managed))) {
                toDelete.add(managed);
            }
        }
        return new SyncPlan(toDownload, toDelete);
    }

    /**
     * Fetches entry.downloadUrl() when set, else baseUrl + "/" + path, into target. An interrupt
     * stops it between chunks. A file whose SHA-256 differs from the entry's is removed again.
     */
    public static void downloadFile(SyncFileEntry entry, String baseUrl, Path target, ProgressListener listener,
                                    long baseBytes) throws IOException, InterruptedException {
        String url = entry.downloadUrl() != null && !entry.downloadUrl().isBlank()
                ? entry.downloadUrl() : baseUrl + "/" + entry.path();
        HttpResponse<InputStream> response = HTTP.send(request(url), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode() + " downloading " + url);
            }
            Files.createDirectories(target.getParent());
            long started = System.nanoTime();
            long read = 0L;
            byte[] buffer = new byte[8192];
            try (OutputStream out = Files.newOutputStream(target)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Download of " + entry.path() + " cancelled");
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    double seconds = Math.max(1, System.nanoTime() - started) / 1e9;
                    listener.onProgress(read, entry.size(), baseBytes + read, (long) (read / seconds));
                }
            }
        }
        if (entry.sha256() != null && !entry.sha256().isBlank()
                && !computeSha256(target).equalsIgnoreCase(entry.sha256())) {
            Files.deleteIfExists(target);
            throw new IOException("Checksum mismatch for " + entry.path());
        }
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build();
    }
}
