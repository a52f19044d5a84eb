// Stand-in for com.example.soundattract.event.StealthDetectionEvents (Sound Attract mod, not the real one): called members only.
package com.example.soundattract.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class StealthDetectionEvents {
    static final double BASE_RANGE = 24.0, SNEAK_FACTOR = 0.5, SPRINT_FACTOR = 1.5, SENSE_RANGE = 2.0;

    // A mob notices a player within its stealth range that it can see in its field of view, or one right beside it.
    public static boolean canMobDetectPlayer(Mob mob, Player player) {
        if (player.m_5833_() || player.m_7500_()) return false;
        double dist = mob.m_20270_(player);
        if (dist <= SENSE_RANGE) return true;
        return dist <= getRealisticStealthDetectionRange(player, mob, mob.m_9236_()) && FovEvents.isTargetInFov(mob, player, true);
    }

    // Crouching halves the range, sprinting makes it half again as long.
    public static double getRealisticStealthDetectionRange(LivingEntity target, Mob mob, Level level) {
        double range = BASE_RANGE;
        if (target.m_20089_() == Pose.CROUCHING) range *= SNEAK_FACTOR;
        if (target.m_20142_()) range *= SPRINT_FACTOR;
        return range;
    }
}
