// Stand-in for net.minecraftforge.event.server.ServerStartedEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
