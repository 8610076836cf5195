// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    private ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host" or "host:port"; the port defaults to 25565. */
    public static ServerAddress parseString(String input) {
        int colon = input.indexOf(':');
        return colon < 0 ? new ServerAddress(input, 25565)
                : new ServerAddress(input.substring(0, colon), Integer.parseInt(input.substring(colon + 1)));
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
