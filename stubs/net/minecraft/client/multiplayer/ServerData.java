// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft.client.multiplayer;

/** A server list entry. */
public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
