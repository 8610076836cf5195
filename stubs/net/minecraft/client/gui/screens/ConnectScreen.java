// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft.client.gui.screens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The screen shown while joining a game server. No game server exists here, so it only reports
 * the address it connects to.
 */
public class ConnectScreen extends Screen {
    private static final Logger LOGGER = LogManager.getLogger(ConnectScreen.class);
    private static final List<BiConsumer<Object[], CallbackInfo>> HEAD_INJECTIONS = new CopyOnWriteArrayList<>();

    private final ServerAddress address;

    private ConnectScreen(ServerAddress address) {
        super(Component.literal("Connecting"));
        this.address = address;
    }

    /** Adds a handler run at the head of startConnecting with its arguments, as Mixin weaves one. */
    public static void injectAtHead(BiConsumer<Object[], CallbackInfo> handler) {
        HEAD_INJECTIONS.add(handler);
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress serverAddress,
                                       ServerData serverData, boolean isQuickPlay, TransferState transferState) {
        for (BiConsumer<Object[], CallbackInfo> handler : HEAD_INJECTIONS) {
            CallbackInfo ci = new CallbackInfo("startConnecting", true);
            handler.accept(new Object[] {parent, minecraft, serverAddress, serverData, isQuickPlay, transferState}, ci);
            if (ci.isCancelled()) {
                return;
            }
        }
        LOGGER.info("Connecting to {}", serverAddress);
        minecraft.setScreen(new ConnectScreen(serverAddress));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, "Connecting to " + address + " (no game server runs here)", width / 2, 70, 0xFFFFFFFF);
    }
}
