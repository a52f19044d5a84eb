// Stand-in for net.minecraft.client.gui.components.Button (Minecraft API, not the real one): called members only.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected final Button.OnPress onPress;

    protected Button(int x, int y, int w, int h, Component msg, Button.OnPress onPress) {
        super(x, y, w, h, msg);
        this.onPress = onPress;
    }

    public static Button.Builder m_253074_(Component msg, Button.OnPress onPress) { return new Builder(msg, onPress); }

    public void m_5691_() { onPress.m_93750_(this); } // onPress

    @Override
    protected void m_5716_(double mx, double my) { m_5691_(); }

    // A grey face with a black frame (white when hovered) and the label centered.
    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my) {
        g.m_280509_(x, y, x + width, y + height, m_5953_(mx, my) ? 0xFFFFFFFF : 0xFF000000);
        g.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF6F6F6F : 0xFF2C2C2C);
        // Labels here are centered without clipping, so a label wider than the button spills past
        // its edges; the game's button clips and scrolls such text and applies the widget's alpha.
        g.m_280137_(Minecraft.m_91087_().f_91062_, text(), x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private int x, y, width = 150, height = 20;

        Builder(Component message, Button.OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Button.Builder m_252987_(int x, int y, int w, int h) { // bounds
            this.x = x; this.y = y; this.width = w; this.height = h;
            return this;
        }

        public Button m_253136_() { return new Button(x, y, width, height, message, onPress); } // build
    }

    public interface OnPress {
        void m_93750_(Button b);
    }
}
