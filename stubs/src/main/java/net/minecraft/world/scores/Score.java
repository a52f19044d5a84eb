// Stand-in for net.minecraft.world.scores.Score (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.scores;

public class Score {
    private int value;

 public int m_83400_() { return value; }
}
