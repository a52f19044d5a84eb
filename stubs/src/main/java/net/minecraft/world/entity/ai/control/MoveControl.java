// Stand-in for net.minecraft.world.entity.ai.control.MoveControl (Minecraft/Forge/mod API, not the real one): called members only.
// Walks toward the wanted position (turning up to 90 degrees a tick, jumping onto higher blocks) or strafes.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected float strafeForwards, strafeRight;
    private int operation; // 0 wait, 1 move to, 2 strafe

    public MoveControl(Mob mob) { this.mob = mob; }
 public void m_24988_(float forward, float strafe) {
        operation = 2;
        strafeForwards = forward;
        strafeRight = strafe;
        speedModifier = 0.25;
    }
 public void m_6849_(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z;
        speedModifier = speed;
        if (operation != 3) operation = 1;
    }
    public void tickStandIn() {
        float speed = (float) (speedModifier * mob.m_21051_(Attributes.f_22279_).m_22135_());
        if (operation == 2) {
            mob.m_7910_(speed);
            mob.f_20902_ = strafeForwards;
            mob.f_20900_ = strafeRight;
            operation = 0;
        } else if (operation == 1) {
            operation = 0;
            double dx = wantedX - mob.m_20185_(), dy = wantedY - mob.m_20186_(), dz = wantedZ - mob.m_20189_();
            if (dx * dx + dy * dy + dz * dz < 2.5e-7) { mob.f_20902_ = 0; return; }
            mob.m_146922_(LookControl.rotateTowards(mob.m_146908_(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, 90.0F));
            mob.m_7910_(speed);
            mob.f_20902_ = speed;
            mob.f_20900_ = 0;
            // The step height is fixed at 0.6 and the reach at 1 block; vanilla uses the mob's own
            // step height and width, also jumps for taller block shapes, and waits to land.
            if (dy > 0.6 && dx * dx + dz * dz < 1.0) mob.m_21569_().m_24901_();
        } else {
            mob.f_20902_ = 0;
            mob.f_20900_ = 0;
        }
    }
}
