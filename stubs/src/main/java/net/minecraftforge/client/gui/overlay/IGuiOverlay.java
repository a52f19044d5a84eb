// Stand-in for net.minecraftforge.client.gui.overlay.IGuiOverlay (Forge API, not the real one): called members only.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height);
}
