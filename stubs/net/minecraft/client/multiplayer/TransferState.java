// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft.client.multiplayer;

/** What a server hands on when it transfers the player elsewhere; nothing here transfers. */
public final class TransferState {
}
