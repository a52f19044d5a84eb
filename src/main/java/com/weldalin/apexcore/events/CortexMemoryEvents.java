/*
 * Drops the per-mob entries that six Cortex-side stores keep for a Mob once it leaves a level,
 * passing the mob's m_20148_() UUID as the shared key to each store. The handler does nothing
 * while the level's m_5776_() is true.
 */
package com.weldalin.apexcore.events;

import com.weldalin.apexcore.ai.MovementAbilityGoal;
import com.weldalin.apexcore.cortex.CortexSensors;
import com.weldalin.apexcore.cortex.CortexTacticalState;
import com.weldalin.apexcore.cortex.IntentCortexMemory;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.cortex.close.CloseCombatEncounterMemory;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes mob-scoped Cortex caches when an entity leaves the world.
 */
@Mod.EventBusSubscriber(modid = "apexcore")
public class CortexMemoryEvents {

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // Entities that are not Mob instances never reach the clears, so any entries keyed by
        // their UUIDs stay in place.
        if (event.getEntity() instanceof Mob mob) {
            var uuid = mob.m_20148_();
            TacticalCortex.forget(uuid);
            CloseCombatEncounterMemory.clear(uuid);
            IntentCortexMemory.clear(uuid);
            CortexSensors.clearCache(uuid);
            CortexTacticalState.clear(uuid);
            MovementAbilityGoal.clearCooldowns(uuid);
        }
    }
}
