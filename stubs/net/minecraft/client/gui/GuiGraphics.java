// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the text drawn in one frame, one line per y position and formatting codes removed.
 * Shapes draw nothing.
 */
public class GuiGraphics {
    private final Map<Integer, String> lines = new TreeMap<>();

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x, y, color, false);
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        lines.merge(y, text.replaceAll("§.", ""), (left, right) -> left + "   " + right);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public List<String> lines() {
        return new ArrayList<>(lines.values());
    }
}
