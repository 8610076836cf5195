// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Who runs a command: a permission level, and a chat that receives every message sent back.
 */
public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<Component> chat;

    public CommandSourceStack(int permissionLevel, Consumer<Component> chat) {
        this.permissionLevel = permissionLevel;
        this.chat = chat;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        chat.accept(message.get());
    }

    public void sendFailure(Component message) {
        chat.accept(message);
    }
}
