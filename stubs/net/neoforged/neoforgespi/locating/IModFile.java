// Stand-in for NeoForge, the mod loader, which no registry here serves.
package net.neoforged.neoforgespi.locating;

public interface IModFile {
    String getFileName();
}
