// Stand-in for net.minecraft.world.entity.ai.sensing.Sensing (Minecraft/Forge/mod API, not the real one): called members only.
// Line-of-sight answers, cached for the current tick.
package net.minecraft.world.entity.ai.sensing;

import java.util.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final Map<Integer, Boolean> cache = new HashMap<>();

    public Sensing(Mob mob) { this.mob = mob; }
    public void tickStandIn() { cache.clear(); }
 public boolean m_148306_(Entity e) { return cache.computeIfAbsent(e.m_19879_(), id -> mob.m_142582_(e)); }
}
