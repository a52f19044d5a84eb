// Stand-in for net.minecraftforge.event.server.ServerStoppedEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
