// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client.gui.components;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox {
 public EditBox(Font font, int x, int y, int w, int h, Component msg) {}
 public void m_94144_(String v) {}
 public String m_94155_() { return null; }
 public void m_94199_(int max) {}
 public int m_252754_() { return 0; }
 public int m_252907_() { return 0; }
    protected EditBox() {}
}
