// Stand-in for net.minecraft.util.RandomSource (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.util;

import java.util.Random;

/**
 * Every RandomSource here wraps one java.util.Random, seeded by create(long).
 */
public interface RandomSource {
 int m_188503_(int bound);
 double m_188500_();
 float m_188501_();
 boolean m_188499_();

    static RandomSource create() { return create(new Random().nextLong()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public int m_188503_(int bound) { return r.nextInt(bound); }
            public double m_188500_() { return r.nextDouble(); }
            public float m_188501_() { return r.nextFloat(); }
            public boolean m_188499_() { return r.nextBoolean(); }
        };
    }
}
