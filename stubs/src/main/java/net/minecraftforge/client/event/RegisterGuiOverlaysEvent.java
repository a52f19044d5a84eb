// Stand-in for net.minecraftforge.client.event.RegisterGuiOverlaysEvent (Forge API, not the real one): called members only.
// Posted on the mod bus by Minecraft.postRegistrationEvents; overlays are kept in drawing order.
package net.minecraftforge.client.event;

import java.util.Map;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
    private final Map<String, IGuiOverlay> overlays;

    public RegisterGuiOverlaysEvent(Map<String, IGuiOverlay> overlays) { this.overlays = overlays; }

    // Adds the overlay after all others, so it draws last.
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        if (overlays.containsKey(id)) throw new IllegalStateException("Overlay already registered: " + id);
        overlays.put(id, overlay);
    }
}
