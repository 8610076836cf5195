// Stand-in for NeoForge, the mod loader, which no registry here serves.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    IModFileInfo getOwningFile();
}
