package com.weldalin.apexcore.integration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/**
 * Soft link to the Battery Shield mod. That mod keeps an entity's shield in its persistent data
 * under battery_shield:value / battery_shield:max (read by CortexSensors); training mobs start
 * with a full shield of the arena's amount.
 */
public final class BatteryShieldIntegration {
    private static final String MOD_ID = "battery_shield";

    private BatteryShieldIntegration() {}

    public static boolean isAvailable() {
        try {
            return ModList.get().isLoaded(MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Without the mod nothing would drain the shield, so nothing is written then. */
    public static void applyShield(LivingEntity entity, int amount) {
        if (entity == null || amount <= 0 || !isAvailable()) return;
        CompoundTag tag = entity.getPersistentData();
        tag.m_128350_(MOD_ID + ":max", amount);
        tag.m_128350_(MOD_ID + ":value", amount);
    }
}
