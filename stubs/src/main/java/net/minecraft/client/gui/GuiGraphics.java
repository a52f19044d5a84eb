// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client.gui;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class GuiGraphics {
 public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return 0; }
 public void m_280137_(Font font, String text, int x, int y, int color) {}
 public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
}
