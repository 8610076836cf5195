/*
 * Hooks the start of every client connection attempt. When the target host matches the configured
 * server, the connection is cancelled and a background task fetches the remote manifest and
 * computes a sync plan. Back on the client thread, either the original connection is restarted
 * with the same arguments or TelmeLixScreen is opened with the plan. A static one-shot flag lets
 * that restarted call pass through the hook without being intercepted again.
 */
package xyz.telmelix.mixin.client;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.gui.TelmeLixScreen;
import xyz.telmelix.model.SyncManifest;
import xyz.telmelix.sync.SyncEngine;
import xyz.telmelix.sync.SyncPlan;

@Mixin(ConnectScreen.class)
public abstract class ConnectScreenMixin {

    @Unique
    private static final Logger telmelix$LOGGER = LogManager.getLogger(ConnectScreenMixin.class);

    /**
     * Set just before startConnecting is called again and cleared on the next entry into the hook,
     * so exactly one later connection attempt skips the check.
     */
    @Unique
    private static boolean telmelix$bypassingSync = false;

    /**
     * Intercepts connection attempts.
     * If the server matches the configured server, the connection is cancelled, the sync plan is computed
     * in the background, and the TelmeLixScreen is shown when files are out of sync.
     */
    @Inject(
            method = "startConnecting(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/multiplayer/resolver/ServerAddress;Lnet/minecraft/client/multiplayer/ServerData;ZLnet/minecraft/client/multiplayer/TransferState;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void telmelix$onStartConnecting(
            Screen parent,
            Minecraft minecraft,
            ServerAddress serverAddress,
            @Nullable ServerData serverData,
            boolean isQuickPlay,
            @Nullable TransferState transferState,
            CallbackInfo ci) {
        
        // The call re-issued from the completion lambda lands here; resetting the flag first means
        // the next manual connection is checked again.
        if (telmelix$bypassingSync) {
            telmelix$bypassingSync = false;
            return;
        }

        // Prefers the parsed address host and falls back to the server entry's ip string; both may
        // be null.
        String host = serverAddress != null ? serverAddress.getHost() : (serverData != null ? serverData.ip : null);
        SyncConfig config = SyncConfig.getInstance();

        if (config.matchesServer(host)) {
            telmelix$LOGGER.info("TelmeLix: Detected connection to Example Network ('{}'). Intercepting to verify files...", host);
            // Cancelling at HEAD stops the vanilla connect logic from running; the lambdas capture
            // the same arguments for the later retry.
            ci.cancel();

            // Run network manifest polling and hash calculations in background executor
            CompletableFuture.supplyAsync(() -> {
                // With no executor given, supplyAsync runs on the common ForkJoin pool; any
                // failure is logged and turned into a null plan.
                try {
                    SyncManifest manifest = SyncEngine.fetchRemoteManifest(config);
                    return SyncEngine.computePlan(config, manifest);
                } catch (Throwable t) {
                    telmelix$LOGGER.error("TelmeLix: Error checking remote sync manifest", t);
                    return null;
                }
            }).thenAcceptAsync(plan -> {
                // A null plan means the check failed, and it is handled like an up-to-date result,
                // so a fetch or hashing error does not block joining.
                if (plan == null || !plan.needsSync()) {
                    // Nothing to sync (or the check failed): proceed with the connection.
                    telmelix$LOGGER.info("TelmeLix: All files are up-to-date! Proceeding with normal connection.");
                    // Must be set before the call so the hook lets this one attempt through.
                    telmelix$bypassingSync = true;
                    ConnectScreen.startConnecting(parent, minecraft, serverAddress, serverData, isQuickPlay, transferState);
                } else {
                    // Files need update: open the sync screen.
                    telmelix$LOGGER.info("TelmeLix: Files out of sync! ({}). Opening download screen...", plan.formatSummary());
                    // Hands the original parent screen, the plan and the config to TelmeLixScreen;
                    // no connection is started on this branch.
                    minecraft.setScreen(new TelmeLixScreen(parent, plan, config));
                }
            }, minecraft); // Run completion lambda on the main thread
        }
    }
}
