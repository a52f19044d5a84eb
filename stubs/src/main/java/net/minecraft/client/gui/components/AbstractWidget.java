// Stand-in for net.minecraft.client.gui.components.AbstractWidget (Minecraft API, not the real one): the common part of
// Button and EditBox (bounds, message, focus, click), which the mod reaches through those two.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    protected Component message;
    public boolean active = true, visible = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int m_252754_() { return x; } // getX
    public int m_252907_() { return y; } // getY
    public Component m_6035_() { return message; } // getMessage
    public boolean m_93696_() { return focused; } // isFocused
    public void m_93692_(boolean focused) { this.focused = focused; } // setFocused

    // isMouseOver
    public boolean m_5953_(double mx, double my) {
        return visible && active && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    // mouseClicked: a left click inside the widget is handled by onClick.
    public boolean m_6375_(double mx, double my, int button) {
        if (button != 0 || !m_5953_(mx, my)) return false;
        m_5716_(mx, my);
        return true;
    }

    protected void m_5716_(double mx, double my) {} // onClick
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; } // keyPressed
    public boolean m_5534_(char c, int modifiers) { return false; } // charTyped

    // render: only visible widgets draw.
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        if (visible) renderWidget(g, mx, my);
    }

    protected abstract void renderWidget(GuiGraphics g, int mx, int my);

    protected String text() { return message == null ? "" : message.getString(); }
}
