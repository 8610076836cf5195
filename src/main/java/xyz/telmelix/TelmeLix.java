/*
 * Mod entry point that loads the saved sync settings, then the managed-files registry, and hooks
 * the admin command tree onto the game event bus. Command registration is deferred to the event,
 * so the commands are attached whenever the server builds its dispatcher.
 */
package xyz.telmelix;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import xyz.telmelix.command.TelmeLixCommands;
import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.managed.ManagedRegistry;

/**
 * TelmeLix - Minecraft NeoForge 1.21.1 server-client synchronizer mod.
 * Synchronizes client with server mods and configs.
 */
@Mod("telmelix")
public final class TelmeLix {
    public static final String MOD_ID = "telmelix";
    public static final Logger LOGGER = LogManager.getLogger(TelmeLix.class);

    /**
     * NeoForge supplies the mod event bus here, but nothing below uses it. The command listener
     * goes on the global NeoForge bus instead.
     */
    public TelmeLix(IEventBus modEventBus) {
        LOGGER.info("TelmeLix v1.0.0 initializing on NeoForge 1.21.1...");

        // 1. Load persistent config
        SyncConfig.load();

        // 2. Initialize managed files registry
        ManagedRegistry.getInstance().load();

        // 3. Register Commands
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
    }

    /**
     * Only forwards the event's dispatcher so both command roots are added to it.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        TelmeLixCommands.register(event.getDispatcher());
    }
}
