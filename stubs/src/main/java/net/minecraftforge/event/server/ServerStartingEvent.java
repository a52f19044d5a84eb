// Stand-in for net.minecraftforge.event.server.ServerStartingEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
