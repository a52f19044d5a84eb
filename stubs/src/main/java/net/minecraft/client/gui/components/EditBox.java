// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft API, not the real one): called members only.
// A one-line text box: typed characters go to the end, backspace removes the last one.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int w, int h, Component msg) {
        super(x, y, w, h, msg);
        this.font = font;
    }

    public void m_94144_(String v) { value = v.length() > maxLength ? v.substring(0, maxLength) : v; } // setValue
    public String m_94155_() { return value; } // getValue

    public void m_94199_(int max) { // setMaxLength
        maxLength = max;
        if (value.length() > max) value = value.substring(0, max);
    }

    // insertText: as much as still fits.
    public void m_94164_(String text) {
        value = value + text.substring(0, Math.max(0, Math.min(text.length(), maxLength - value.length())));
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Chat-allowed characters only: no control characters and no section sign.
        if (!m_93696_() || c < ' ' || c == 127 || c == '\u00a7') return false;
        m_94164_(String.valueOf(c));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || keyCode != 259 || value.isEmpty()) return false; // 259 = backspace
        value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my) {
        g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.m_280509_(x, y, x + width, y + height, 0xFF000000);
        g.m_280056_(font, value + (m_93696_() ? "_" : ""), x + 4, y + (height - 8) / 2, 0xE0E0E0, true);
    }
}
