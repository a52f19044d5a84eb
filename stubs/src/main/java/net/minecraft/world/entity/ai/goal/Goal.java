// Stand-in for net.minecraft.world.entity.ai.goal.Goal (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * Goal base: continuing rechecks m_8036_; start, stop and tick do nothing.
 */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

 protected Goal() {}
 public abstract boolean m_8036_();
 public boolean m_8045_() { return m_8036_(); }
 public void m_8056_() {}
 public void m_8041_() {}
 public void m_8037_() {}
 public boolean m_6767_() { return true; }
 public boolean m_183429_() { return false; }
 public void m_7021_(EnumSet<Goal.Flag> flags) { this.flags.clear(); this.flags.addAll(flags); }
    public EnumSet<Flag> m_7684_() { return flags; } // getFlags()
    public enum Flag {
        MOVE, LOOK, JUMP, TARGET;
    }
}
