// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client.gui.screens;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
 public Screen(Component title) {}
 protected void m_7856_() {}
 public void m_86600_() {}
 public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
 public void m_280273_(GuiGraphics g) {}
 public boolean m_6375_(double mouseX, double mouseY, int button) { return false; }
 public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }
 public boolean m_7043_() { return false; }
 public void m_7379_() {}
 protected <T> T m_142416_(T widget) { return null; }
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    protected Screen() {}
}
