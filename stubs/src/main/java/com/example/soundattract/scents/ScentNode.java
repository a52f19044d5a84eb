// Stand-in for com.example.soundattract.scents.ScentNode (Sound Attract mod, not the real one): one point of an
// entity's scent trail, read by ApexCore through reflection.
package com.example.soundattract.scents;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public class ScentNode {
    private final UUID entityId;
    private final BlockPos blockPos;
    private final double strength;
    private final long timestamp;

    ScentNode(UUID entityId, BlockPos blockPos, double strength, long timestamp) {
        this.entityId = entityId; this.blockPos = blockPos; this.strength = strength; this.timestamp = timestamp;
    }

    public UUID getEntityId() { return entityId; }
    public BlockPos getBlockPos() { return blockPos; }
    public double getStrength() { return strength; }
    public long getTimestamp() { return timestamp; } // level game time when laid
}
