// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft;

public enum ChatFormatting {
    YELLOW, GOLD, GREEN, BOLD
}
