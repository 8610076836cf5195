/*
 * Shared fixtures for the client, command and engine tests. They provide a loopback HTTP server
 * that serves a directory, a sync config pointing at it, a manifest writer that hashes the served
 * files, and a loop that ticks the client until a frame meets a condition. serve must run before
 * writeConfig, because the port is only known once the server is bound. writeManifest must follow
 * the writes of the files it lists.
 */
package xyz.telmelix;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

import xyz.telmelix.model.SyncFileEntry;
import xyz.telmelix.model.SyncManifest;
import xyz.telmelix.sync.SyncEngine;

/** A static HTTP host on loopback, the sync config that points at it, and a client loop to pump. */
final class TestSupport {

    static HttpServer serve(Path root) throws IOException {
        // Port 0 lets the system choose a free port, so parallel or repeated runs don't clash.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash of the request path and resolves the rest under root.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 sends no body; a 404, or an empty file served with 200, takes that
            // branch.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static void writeConfig(Path gameDir, HttpServer server) throws IOException {
        // Uses the numeric loopback address, which matches the address the server was bound to.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Path config = gameDir.resolve("config/telmelix/sync_config.json");
        Files.createDirectories(config.getParent());
        // Only the manifest URL, base URL and host list are written.
        Files.writeString(config, "{\"manifestUrl\": \"" + base + "/manifest.json\", \"baseUrl\": \"" + base
                + "\", \"serverHostnames\": [\"play.example\"]}");
    }

    /** Writes serverDir/manifest.json listing these files of serverDir, with their hashes. */
    static void writeManifest(Path serverDir, String... paths) throws IOException {
        SyncManifest manifest = new SyncManifest();
        List<SyncFileEntry> files = new ArrayList<>();
        for (String path : paths) {
            Path file = serverDir.resolve(path);
            // Every entry is typed MOD with an empty second argument; its size and hash come from
            // the file as it is now.
            files.add(new SyncFileEntry(path, "", SyncEngine.computeSha256(file), Files.size(file), "MOD", null));
        }
        manifest.files = files;
        Files.writeString(serverDir.resolve("manifest.json"), manifest.toJson());
    }

    /** Runs the client loop until the condition holds on a frame; returns that frame. */
    static List<String> pumpUntil(Predicate<List<String>> condition) throws InterruptedException {
        // 500 frames with a 20 ms sleep give at least ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            List<String> frame = Minecraft.getInstance().runTick();
            if (condition.test(frame)) {
                return frame;
            }
            Thread.sleep(20);
        }
        // fail always throws; the return only satisfies the method's return type.
        return fail("client never reached the expected state");
    }
}
