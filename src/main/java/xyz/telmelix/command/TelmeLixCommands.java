/*
 * Provides operator-only admin commands to build a manifest of local mod jars and config files, to
 * check this install against the remote manifest, and to reload settings. generatemanifest hashes
 * each file through SyncEngine, tags jars with a mod ID looked up in ModList, and writes
 * manifest.json to the game directory. check fetches the remote manifest and computes a SyncPlan
 * on its own thread, so the network wait does not hold up the command. generatemanifest and check
 * read the shared SyncConfig instance, which reload replaces.
 */
package xyz.telmelix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.model.SyncFileEntry;
import xyz.telmelix.model.SyncManifest;
import xyz.telmelix.sync.SyncEngine;
import xyz.telmelix.sync.SyncPlan;

/**
 * Holds only static handlers. generatemanifest returns 1 on success and 0 on failure, while check
 * and reload always return 1.
 */
public final class TelmeLixCommands {

    /**
     * Both roots get the same subtree, so /telmelix and /sync are interchangeable, and both
     * need permission level 2.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildRootCommand("telmelix"));
        dispatcher.register(buildRootCommand("sync"));
    }

    /**
     * Called once per root name, so each root gets its own identical node tree. None of the three
     * subcommands takes arguments.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRootCommand(String name) {
        return Commands.literal(name)
                .requires(source -> source.hasPermission(2)) // Requires ops for admin commands
                .then(Commands.literal("generatemanifest").executes(TelmeLixCommands::generateManifest))
                .then(Commands.literal("check").executes(TelmeLixCommands::checkSync))
                .then(Commands.literal("reload").executes(TelmeLixCommands::reloadConfig));
    }

    /**
     * Runs on the calling thread, so every jar and config file is hashed before the command
     * returns. An exception from walking, hashing or writing propagates out of the forEach lambdas
     * into the outer catch and is reported with result 0.
     */
    private static int generateManifest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        Path modsDir = FMLPaths.MODSDIR.get();
        Path configDir = FMLPaths.CONFIGDIR.get();

        source.sendSuccess(() -> Component.literal("Scanning mods and config files to generate manifest.json...")
                .withStyle(ChatFormatting.YELLOW), false);

        try {
            SyncManifest manifest = new SyncManifest();
            manifest.serverName = "Demo Server";
            // Copied from whichever config instance is current, so a reload before this run
            // changes the URL written into the manifest.
            manifest.baseUrl = SyncConfig.getInstance().baseUrl;

            List<SyncFileEntry> files = new ArrayList<>();

            // 1. Scan mods directory for top-level .jar files
            if (Files.exists(modsDir)) {
                // Depth 1 limits the walk to the directory and its direct children, so jars in
                // subfolders are not listed.
                try (Stream<Path> stream = Files.walk(modsDir, 1)) {
                    stream.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".jar"))
                            .forEach(jarFile -> {
                                String relPath = "mods/" + jarFile.getFileName().toString();
                                String hash = SyncEngine.computeSha256(jarFile);
                                // If the size cannot be read it stays 0, so the scan goes on.
                                long size = 0L;
                                try { size = Files.size(jarFile); } catch (Throwable ignored) {}

                                // Look up the mod ID via ModList by matching the jar file name
                                String modId = "";
                                // Linear search over every loaded mod for each jar. The first mod
                                // whose owning file name matches, ignoring case, wins. A jar with
                                // no match keeps an empty mod ID.
                                for (IModInfo modInfo : ModList.get().getMods()) {
                                    // Errors from one mod's metadata are swallowed so the search
                                    // moves on to the next mod.
                                    try {
                                        if (modInfo.getOwningFile() != null && modInfo.getOwningFile().getFile() != null &&
                                            jarFile.getFileName().toString().equalsIgnoreCase(modInfo.getOwningFile().getFile().getFileName())) {
                                            modId = modInfo.getModId();
                                            break;
                                        }
                                    } catch (Throwable ignored) {}
                                }
                                
                                files.add(new SyncFileEntry(relPath, modId, hash, size, "MOD", null));
                            });
                }
            }

            // 2. Scan config directory (excluding our own sync configs)
            if (Files.exists(configDir)) {
                // The config directory itself is depth 0, so files up to five levels below it are
                // included.
                try (Stream<Path> stream = Files.walk(configDir, 5)) {
                    stream.filter(Files::isRegularFile)
                            .forEach(configFile -> {
                                // Separators are normalized to forward slashes. For example, a
                                // file a\b.toml found under the config directory on Windows
                                // becomes config/a/b.toml.
                                String relPath = "config/" + configDir.relativize(configFile).toString().replace('\\', '/');
                                // This is a substring test on the whole relative path. Any file
                                // whose path contains either word anywhere is skipped, including
                                // this mod's own telmelix/sync_config.json.
                                if (relPath.contains("telmelix") || relPath.contains("player_states")) return;
                                
                                String hash = SyncEngine.computeSha256(configFile);
                                long size = 0L;
                                try { size = Files.size(configFile); } catch (Throwable ignored) {}
                                files.add(new SyncFileEntry(relPath, "", hash, size, "CONFIG", null));
                            });
                }
            }

            manifest.files = files;

            // Save manifest to game directory root
            Path outputPath = FMLPaths.GAMEDIR.get().resolve("manifest.json");
            // Replaces any manifest.json already in the game directory.
            Files.writeString(outputPath, manifest.toJson());

            // The true flag sends this result to other operators as well, unlike the earlier
            // scanning notice.
            source.sendSuccess(() -> Component.literal("✔ Generated manifest.json with " + files.size() + 
                " files! Saved to: " + outputPath.toAbsolutePath())
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), true);
            return 1;
        } catch (Throwable t) {
            source.sendFailure(Component.literal("✖ Failed to generate manifest: " + t.getMessage()));
            return 0;
        }
    }

    /**
     * Returns 1 as soon as the thread is started. The outcome arrives later as a chat message, and
     * fetch or planning errors are sent as a failure instead of being thrown.
     */
    private static int checkSync(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.sendSuccess(() -> Component.literal("Checking sync status with " + 
                SyncConfig.getInstance().manifestUrl + "...")
                .withStyle(ChatFormatting.YELLOW), false);

        // Perform network sync check in background
        new Thread(() -> {
            try {
                SyncConfig config = SyncConfig.getInstance();
                SyncManifest manifest = SyncEngine.fetchRemoteManifest(config);
                // The plan's needsSync flag chooses between the summary warning and the up-to-date
                // message.
                SyncPlan plan = SyncEngine.computePlan(config, manifest);

                if (plan.needsSync()) {
                    source.sendSuccess(() -> Component.literal("⚠ Sync Needed: " + plan.formatSummary())
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
                } else {
                    source.sendSuccess(() -> Component.literal("✔ Up-to-date! All files match remote VPS manifest.")
                            .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);
                }
            } catch (Throwable t) {
                source.sendFailure(Component.literal("✖ Sync check failed: " + t.getMessage()));
            }
        }, "TelmeLix-Check").start();

        return 1;
    }

    /**
     * If the file cannot be parsed, load keeps the current instance and writes it back to disk.
     * This still reports success either way.
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        SyncConfig.load();
        ctx.getSource().sendSuccess(() -> Component.literal("✔ Reloaded TelmeLix config.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }
}
