// Stand-in for net.minecraftforge.client.gui.overlay.IGuiOverlay (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.client.gui.overlay;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.GuiGraphics;

public interface IGuiOverlay {
  void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) ;
}
