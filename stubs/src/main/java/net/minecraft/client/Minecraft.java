// Stand-in for net.minecraft.client.Minecraft (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
 public static Minecraft m_91087_() { return null; }
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Options f_91066_;
 public void m_91152_(Screen s) {}
 public boolean m_18695_() { return false; }
 public void execute(Runnable r) {}
}
