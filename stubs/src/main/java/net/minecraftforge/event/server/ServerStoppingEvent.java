// Stand-in for net.minecraftforge.event.server.ServerStoppingEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
