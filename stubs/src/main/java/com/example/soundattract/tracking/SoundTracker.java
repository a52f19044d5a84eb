// Stand-in for com.example.soundattract.tracking.SoundTracker (Sound Attract mod, not the real one): recent sounds per
// level, which LookAtSoundGoal reaches by reflection (findNearestSound, fields pos/range/weight) and the attraction goals use.
package com.example.soundattract.tracking;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SoundTracker {
    private static final Map<Level, List<SoundRecord>> SOUNDS = new WeakHashMap<>();

    public static class SoundRecord {
        public final BlockPos pos;
        public final double range;
        public final double weight;
        final long expiresAt;

        SoundRecord(BlockPos pos, double range, double weight, long expiresAt) {
            this.pos = pos; this.range = range; this.weight = weight; this.expiresAt = expiresAt;
        }
    }

    // A sound heard within range blocks of pos until lifetimeTicks have passed; weight 0..1 is its loudness.
    public static synchronized void addSound(Level level, BlockPos pos, double range, double weight, int lifetimeTicks) {
        SOUNDS.computeIfAbsent(level, l -> new ArrayList<>()).add(new SoundRecord(pos, range, weight, level.m_46467_() + lifetimeTicks));
    }

    // The nearest live sound whose range reaches the mob's position, or null.
    public static synchronized SoundRecord findNearestSound(Mob mob, Level level, BlockPos mobPos, Vec3 eyePos) {
        List<SoundRecord> list = SOUNDS.get(level);
        if (list == null) return null;
        long now = level.m_46467_();
        list.removeIf(s -> s.expiresAt <= now);
        SoundRecord best = null;
        double bestSq = Double.MAX_VALUE;
        for (SoundRecord s : list) {
            double d = mobPos.m_123331_(s.pos);
            if (d <= s.range * s.range && d < bestSq) { best = s; bestSq = d; }
        }
        return best;
    }
}
