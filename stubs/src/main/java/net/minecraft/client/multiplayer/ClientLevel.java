// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft API, not the real one): the in-process client's
// level. Nothing is replicated: it shares the server level's blocks, entities, time and border, and is client-side.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel(Level serverLevel) {
        super(serverLevel.m_46472_(), true, serverLevel);
    }
}
