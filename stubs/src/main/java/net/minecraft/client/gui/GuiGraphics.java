// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft API, not the real one): called members only.
// Draws into a java.awt image at GUI coordinates times the GUI scale, so screens and overlays can be saved as PNG.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class GuiGraphics {
    private final Graphics2D g;
    private final int width, height;

    public GuiGraphics(BufferedImage image, int guiScale) {
        width = image.getWidth() / guiScale;
        height = image.getHeight() / guiScale;
        g = image.createGraphics();
        g.scale(guiScale, guiScale);
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    // drawString(Font, String, x, y, color, shadow): returns the x after the text. As in the game, a color
    // with no alpha bits is drawn opaque, and the shadow is the color at a quarter brightness, 1 px down-right.
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        g.setFont(font.awt);
        if (shadow) {
            g.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            g.drawString(text, x + 1, y + 8);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 7);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    // drawCenteredString(Font, String, x, y, color): centered on x, with shadow.
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    // fill(x1, y1, x2, y2, argb): the corners may come in any order; the far edges are exclusive.
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        int minX = Math.min(x1, x2), minY = Math.min(y1, y2);
        g.setColor(new Color(color, true));
        g.fillRect(minX, minY, Math.max(x1, x2) - minX, Math.max(y1, y2) - minY);
    }

    // renderOutline(x, y, width, height, color): a 1 px frame inside the box.
    public void m_280637_(int x, int y, int width, int height, int color) {
        m_280509_(x, y, x + width, y + 1, color);
        m_280509_(x, y + height - 1, x + width, y + height, color);
        m_280509_(x, y + 1, x + 1, y + height - 1, color);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int m_280182_() { return width; } // guiWidth
    public int m_280206_() { return height; } // guiHeight

    public void dispose() { g.dispose(); }
}
