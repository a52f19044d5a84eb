// Stand-in for net.minecraft.world.entity.ai.goal.Goal (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.goal;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public abstract class Goal {
 public boolean m_8036_() { return false; }
 public boolean m_8045_() { return false; }
 public void m_8056_() {}
 public void m_8041_() {}
 public void m_8037_() {}
 public boolean m_6767_() { return false; }
 public boolean m_183429_() { return false; }
 public void m_7021_(EnumSet<Goal.Flag> flags) {}
 protected Goal() {}
    public enum Flag {
        MOVE, LOOK, JUMP, TARGET;
    }
}
