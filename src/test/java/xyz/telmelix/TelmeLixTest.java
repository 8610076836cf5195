/*
 * Checks that Main.start writes the default config as pretty-printed Gson JSON, that both the
 * telmelix and sync roots run reload, and that a config file holding JSON null is replaced with
 * the defaults.
 */
package xyz.telmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.telmelix.config.SyncConfig;

class TelmeLixTest {

    @Test
    void startWritesDefaultConfigAndRegistersBothRoots(@TempDir Path gameDir) throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = Main.start(gameDir);

        Path config = gameDir.resolve("config/telmelix/sync_config.json");
        // Expected text is the pretty-printed Gson form of a default SyncConfig, so the file must
        // match it byte for byte.
        String defaults = new GsonBuilder().setPrettyPrinting().create().toJson(new SyncConfig());
        assertEquals(defaults, Files.readString(config));
        // A JSON null body makes the file hold no config object.
        Files.writeString(config, "null");
        List<String> chat = new ArrayList<>();
        CommandSourceStack operator = new CommandSourceStack(2, message -> chat.add(message.getString()));
        assertEquals(1, dispatcher.execute("telmelix reload", operator));
        assertEquals(1, dispatcher.execute("sync reload", operator));
        // Both roots run the same reload and report the same line.
        assertEquals(List.of("✔ Reloaded TelmeLix config.", "✔ Reloaded TelmeLix config."), chat);
        // The null file has been rewritten with the defaults.
        assertEquals(defaults, Files.readString(config));
        // The defaults are in effect again: the default host list matches play.host.example.
        assertTrue(SyncConfig.getInstance().matchesServer("play.host.example"));
    }
}
