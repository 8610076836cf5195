// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * A chat text. Styles only colour the text in the game, so the stand-in keeps the plain string.
 */
public class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component withStyle(ChatFormatting... formats) {
        return this;
    }

    public String getString() {
        return text;
    }
}
