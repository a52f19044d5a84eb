// Stand-in for com.example.soundattract.scents.ScentManager (Sound Attract mod, not the real one): the scent trails of
// one level, offered as a level capability (INSTANCE) and queried by chunk area (getNodesInArea) through reflection.
package com.example.soundattract.scents;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;

public class ScentManager {
    // Nodes older than this many ticks have faded.
    static final long LIFETIME_TICKS = 1200;
    public static final Capability<ScentManager> INSTANCE = new Capability<>();
    private static final Map<Level, ScentManager> BY_LEVEL = new WeakHashMap<>();

    static {
        // Every level carries its scent manager as this capability.
        Level.ATTACHED_CAPABILITIES_STANDIN.put(INSTANCE, ScentManager::of);
    }
    private final List<ScentNode> nodes = new ArrayList<>();

    public static synchronized ScentManager of(Level level) { return BY_LEVEL.computeIfAbsent(level, l -> new ScentManager()); }

    public synchronized void addNode(UUID entityId, BlockPos pos, double strength, long gameTime) {
        nodes.removeIf(n -> gameTime - n.getTimestamp() > LIFETIME_TICKS);
        nodes.add(new ScentNode(entityId, pos, strength, gameTime));
    }

    // Nodes in the given chunk and the eight around it.
    public synchronized List<ScentNode> getNodesInArea(ChunkPos center) {
        List<ScentNode> out = new ArrayList<>();
        for (ScentNode n : nodes) {
            if (Math.abs((n.getBlockPos().m_123341_() >> 4) - center.f_45578_) <= 1
                    && Math.abs((n.getBlockPos().m_123343_() >> 4) - center.f_45579_) <= 1) out.add(n);
        }
        return out;
    }
}
