package com.weldalin.apexcore.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Access to the mod's per-entity NBT.
 */
public final class NbtKeys {
    private NbtKeys() {}

    /**
     * The entity's Forge persistent data itself, not a sub-compound: keys written here (for
     * example tm_downed_force_death) are read back through getPersistentData() elsewhere.
     */
    public static CompoundTag persistent(Entity entity) {
        return entity.getPersistentData();
    }
}
