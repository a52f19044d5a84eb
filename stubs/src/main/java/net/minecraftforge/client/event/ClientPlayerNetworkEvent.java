// Stand-in for net.minecraftforge.client.event.ClientPlayerNetworkEvent (Forge API, not the real one): only LoggingOut,
// posted on the Forge bus by Minecraft.leave while the client still has its player.
package net.minecraftforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
