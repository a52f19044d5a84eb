// Stand-in for net.minecraft.client.gui.Font (Minecraft API, not the real one): called members only.
// Text is measured and drawn with java.awt's default sans-serif font, sized to the game's 9 px line.
package net.minecraft.client.gui;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class Font {
    public final int f_92710_ = 9; // lineHeight
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private final java.awt.FontMetrics metrics;

    public Font() {
        java.awt.Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        metrics = g.getFontMetrics(awt);
        g.dispose();
    }

    // width(String)
    public int m_92895_(String text) {
        return text == null ? 0 : (int) Math.ceil(metrics.getStringBounds(text, null).getWidth());
    }
}
