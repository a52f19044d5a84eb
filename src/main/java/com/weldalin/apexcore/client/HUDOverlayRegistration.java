/*
 * Subscribes on the client mod bus and registers one GUI overlay whose per-frame render delegates
 * to TeamManagementHUD. It then flags TeamManagementHUD that an overlay exists.
 */
package com.weldalin.apexcore.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge overlay registration for APExcore HUD modules.
 */
@Mod.EventBusSubscriber(modid = "apexcore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HUDOverlayRegistration {

    private HUDOverlayRegistration() {
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // registerAboveAll places the team HUD above all other GUI overlays. Only the graphics
        // context is passed through.
        event.registerAboveAll("apexcore_hud", (ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int width, int height) -> {
            TeamManagementHUD.renderHUDDirect(guiGraphics);
        });

        // Tell TeamManagementHUD that an overlay is registered.
        TeamManagementHUD.markOverlayRegistered();
    }
}
