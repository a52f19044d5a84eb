// Stand-in for net.minecraft.world.entity.ai.control.JumpControl (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) { this.mob = mob; }
 public void m_24901_() { jump = true; }
    public void tickStandIn() { mob.m_6862_(jump); jump = false; }
}
