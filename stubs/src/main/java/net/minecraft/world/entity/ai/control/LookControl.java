// Stand-in for net.minecraft.world.entity.ai.control.LookControl (Minecraft/Forge/mod API, not the real one): called members only.
// Turns the head (yaw up to yMaxRotSpeed, pitch up to xMaxRotAngle a tick) toward the wanted point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected boolean hasWanted;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }
 /**
  * Always aims at the eye height; vanilla does this only for living entities and aims other
  * entities at the middle of their box.
  */
 public void m_24960_(Entity e, float yMax, float xMax) { m_24950_(e.m_20185_(), e.m_20188_(), e.m_20189_(), yMax, xMax); }
 public void m_148051_(Entity e) { m_24960_(e, 10.0F, 40.0F); }
 /**
  * The 10 and 40 degree limits are fixed here, where vanilla asks the mob for its head turn speed
  * and pitch limit.
  */
 public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10.0F, 40.0F); }
 public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        wantedX = x; wantedY = y; wantedZ = z;
        yMaxRotSpeed = yMax; xMaxRotAngle = xMax;
        hasWanted = true;
    }
 public void m_24964_(Vec3 v) { m_24946_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public void tickStandIn() {
        if (!hasWanted) { mob.m_5616_(rotateTowards(mob.m_6080_(), mob.f_20883_, 10.0F)); return; }
        hasWanted = false;
        double dx = wantedX - mob.m_20185_(), dy = wantedY - mob.m_20188_(), dz = wantedZ - mob.m_20189_();
        if (dx * dx + dz * dz < 1e-10 && dy * dy < 1e-10) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mob.m_5616_(rotateTowards(mob.m_6080_(), yaw, yMaxRotSpeed));
        mob.m_146926_(rotateTowards(mob.m_146909_(), pitch, xMaxRotAngle));
    }
    public static float rotateTowards(float from, float to, float maxStep) {
        float d = ((to - from) % 360 + 540) % 360 - 180;
        return from + Math.max(-maxStep, Math.min(maxStep, d));
    }
}
