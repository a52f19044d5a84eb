// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft API, not the real one): called members only.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_; // title
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.f_96539_ = title; }

    // init(Minecraft, width, height): called by Minecraft.setScreen; the widgets are rebuilt by init().
    public void m_6575_(Minecraft mc, int width, int height) {
        this.f_96541_ = mc;
        this.f_96547_ = mc.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        widgets.clear();
        focused = null;
        m_7856_();
    }

    protected void m_7856_() {} // init
    public void m_86600_() {} // tick

    // render: draws the widgets.
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : widgets) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // renderBackground: darkens what is behind the screen in a level, otherwise a plain dark backdrop.
    public void m_280273_(GuiGraphics g) {
        boolean inLevel = f_96541_ != null && f_96541_.f_91073_ != null;
        g.m_280509_(0, 0, f_96543_, f_96544_, inLevel ? 0xC8101010 : 0xFF2B2118);
    }

    // mouseClicked: the first widget that takes the click gets the focus.
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : new ArrayList<>(widgets)) {
            if (w.m_6375_(mouseX, mouseY, button)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }

    // mouseScrolled: no widget here scrolls.
    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    // keyPressed: Escape closes the screen; other keys go to the focused widget.
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    // charTyped
    public boolean m_5534_(char c, int modifiers) { return focused != null && focused.m_5534_(c, modifiers); }

    public boolean m_6913_() { return true; } // shouldCloseOnEsc
    public boolean m_7043_() { return true; } // isPauseScreen

    public void m_7379_() { // onClose
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    // addRenderableWidget
    protected <T> T m_142416_(T widget) {
        if (widget instanceof AbstractWidget w) widgets.add(w);
        return widget;
    }

    private void setFocused(AbstractWidget w) {
        if (focused != null && focused != w) focused.m_93692_(false);
        focused = w;
        w.m_93692_(true);
    }
}
