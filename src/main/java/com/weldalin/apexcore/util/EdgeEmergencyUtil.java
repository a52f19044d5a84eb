package com.weldalin.apexcore.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Flag on an EDGE lookout that was attacked. TeamCombatEvents stores the attacker's position,
 * name and team (tm_edge_emergency_x/y/z/name, tm_edge_emg_team) and then marks the emergency;
 * EdgeReportThreatGoal reports it to the leader and clears it.
 */
public final class EdgeEmergencyUtil {
    private static final String TAG_EMERGENCY = "tm_edge_emg";
    private static final String TAG_TEAM = "tm_edge_emg_team";

    private EdgeEmergencyUtil() {}

    public static void markEmergency(LivingEntity victim) {
        if (victim == null) return;
        NbtKeys.persistent(victim).m_128379_(TAG_EMERGENCY, true);
    }

    public static boolean hasEmergency(Mob mob) {
        return mob != null && NbtKeys.persistent(mob).m_128471_(TAG_EMERGENCY);
    }

    /** The goal removes the position keys itself; the flag and the attacker team go here. */
    public static void clearEmergency(Mob mob) {
        if (mob == null) return;
        NbtKeys.persistent(mob).m_128473_(TAG_EMERGENCY);
        NbtKeys.persistent(mob).m_128473_(TAG_TEAM);
    }
}
