package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.downed.DownedManager;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Turns a team mob toward whoever just hurt it when the attacker is outside its view, so the
 * perception checks (and the targeting goals after them) can pick the attacker up. Claims no
 * flags, like LookAtSoundGoal, so it runs alongside the movement goals.
 */
public class LookAtLastAttackerGoal extends Goal {
    /** Only hits within this many ticks count. */
    static final int RECENT_HURT_TICKS = 60;
    /** Degrees turned per tick; a half turn takes about five ticks. */
    static final float TURN_PER_TICK = 40.0f;
    /** Facing within this many degrees counts as turned. */
    static final float FACED_DEGREES = 10.0f;
    private static final int MAX_TICKS = 40;

    private final Mob mob;
    private LivingEntity attacker;
    private int ticks;

    public LookAtLastAttackerGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity a = mob.m_21188_();
        if (a == null || !a.m_6084_() || a.m_9236_() != mob.m_9236_()) return false;
        if (mob.f_19797_ - mob.m_21213_() > RECENT_HURT_TICKS) return false;
        if (DownedManager.isDowned(mob)) return false;
        // A mob already fighting someone else keeps its focus.
        LivingEntity target = mob.m_5448_();
        if (target != null && target != a && target.m_6084_()) return false;
        if (DetectionUtil.isTargetInFov(mob, a) && yawError(a) <= FACED_DEGREES) return false;
        attacker = a;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return attacker != null && attacker.m_6084_() && ticks < MAX_TICKS && yawError(attacker) > FACED_DEGREES;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
    }

    /** Turning is rate-limited per tick, so it must tick every tick to turn at full speed. */
    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (attacker == null) return;
        ticks++;
        mob.m_21563_().m_24960_(attacker, TURN_PER_TICK, TURN_PER_TICK);
        float current = mob.m_146908_();
        float delta = wrapDegrees(wantedYaw(attacker) - current);
        float yaw = current + Math.max(-TURN_PER_TICK, Math.min(TURN_PER_TICK, delta));
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);
    }

    @Override
    public void m_8041_() {
        attacker = null;
    }

    private float yawError(LivingEntity a) {
        return Math.abs(wrapDegrees(wantedYaw(a) - mob.m_146908_()));
    }

    /** Minecraft yaw 0 faces +Z; atan2 measures from +X, hence the -90. */
    private float wantedYaw(LivingEntity a) {
        double dx = a.m_20185_() - mob.m_20185_();
        double dz = a.m_20189_() - mob.m_20189_();
        return (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
    }

    static float wrapDegrees(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }
}
