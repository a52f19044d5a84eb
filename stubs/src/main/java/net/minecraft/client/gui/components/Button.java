// Stand-in for net.minecraft.client.gui.components.Button (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client.gui.components;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;

public class Button {
 public static Button.Builder m_253074_(Component msg, Button.OnPress onPress) { return null; }
    public static class Builder {
 public Button.Builder m_252987_(int x, int y, int w, int h) { return null; }
 public Button m_253136_() { return null; }
    }
    public interface OnPress {
   void m_93750_(Button b) ;
    }
}
