package com.weldalin.apexcore.ai.gap;

import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Carries out requested gap jumps. A request waits for the mob to stand on ground, launches it
 * with the speed that carries it to the landing cell, steers it in the air and ends on landing.
 * Movement goals poll isJumpRequested and leave the mob alone meanwhile.
 */
@Mod.EventBusSubscriber(modid = "apexcore")
public final class GapJumpManager {
    static final int MAX_WAIT_TICKS = 20;
    static final int MAX_AIR_TICKS = 40;
    /** Vanilla jump impulse; each extra block of rise adds 0.1. */
    static final double BASE_JUMP = 0.42;
    private static final double GRAVITY = 0.08;
    private static final double AIR_DRAG = 0.98;

    private static final class Jump {
        final GapJumpContext ctx;
        int ticks;
        boolean launched;
        boolean leftGround;
        Vec3 horizontal = Vec3.f_82478_;

        Jump(GapJumpContext ctx) { this.ctx = ctx; }
    }

    private static final Map<Mob, Jump> JUMPS = Collections.synchronizedMap(new WeakHashMap<>());

    private GapJumpManager() {}

    /** Live team members that may use combat movement, standing on their own feet out of water. */
    public static boolean isGapCapableTeamMob(Mob mob) {
        if (mob == null || !mob.m_6084_() || mob.m_9236_() == null) return false;
        if (mob.m_20159_() || mob.m_20069_()) return false;
        if (DownedManager.isDowned(mob)) return false;
        return TeamParticipationPolicy.canUseCombatMovement(mob);
    }

    public static boolean isJumpRequested(Mob mob) {
        return mob != null && JUMPS.containsKey(mob);
    }

    /** Ignored while another jump for the mob is pending or the mob cannot jump gaps. */
    public static void requestGapJump(Mob mob, GapJumpContext context) {
        if (context == null || context.landing() == null || isJumpRequested(mob) || !isGapCapableTeamMob(mob)) return;
        JUMPS.put(mob, new Jump(context));
    }

    public static void abortJump(Mob mob) {
        if (mob != null) JUMPS.remove(mob);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (!(e instanceof Mob mob)) return;
        Jump jump = JUMPS.get(mob);
        if (jump == null) return;
        if (!mob.m_6084_() || mob.m_213877_() || DownedManager.isDowned(mob)) {
            JUMPS.remove(mob);
            return;
        }
        jump.ticks++;
        if (!jump.launched) {
            if (mob.m_20096_()) launch(mob, jump);
            else if (jump.ticks > MAX_WAIT_TICKS) JUMPS.remove(mob);
            return;
        }
        boolean onGround = mob.m_20096_();
        if (!onGround) jump.leftGround = true;
        if ((jump.leftGround && onGround) || jump.ticks > MAX_AIR_TICKS) {
            JUMPS.remove(mob);
            // A wall landing sits under a wall: go on up it.
            if (jump.ctx.kind() == GapJumpContext.Kind.WALL) StrategicClimbManager.requestClimb(mob);
            return;
        }
        // Air steering: keep the launch speed toward the landing against air drag.
        Vec3 v = mob.m_20184_();
        mob.m_20334_(jump.horizontal.f_82479_, v.f_82480_, jump.horizontal.f_82481_);
    }

    private static void launch(Mob mob, Jump jump) {
        Vec3 landing = Vec3.m_82539_(jump.ctx.landing());
        Vec3 pos = mob.m_20182_();
        double dx = landing.f_82479_ - pos.f_82479_, dz = landing.f_82481_ - pos.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double rise = Math.max(0.0, landing.f_82480_ - pos.f_82480_);
        double vy = BASE_JUMP + 0.1 * Math.ceil(rise);
        double speed = Math.max(0.15, Math.min(0.6, dist / airTicks(vy, rise)));
        jump.horizontal = dist < 1.0e-6 ? Vec3.f_82478_ : new Vec3(dx / dist * speed, 0.0, dz / dist * speed);
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_20334_(jump.horizontal.f_82479_, vy, jump.horizontal.f_82481_);
        mob.f_19812_ = true;
        jump.launched = true;
        jump.ticks = 0;
    }

    /** Ticks until a jump with vertical speed vy comes back down to the given rise. */
    static int airTicks(double vy, double rise) {
        double y = 0.0, v = vy;
        for (int t = 1; t <= MAX_AIR_TICKS; t++) {
            y += v;
            v = (v - GRAVITY) * AIR_DRAG;
            if (v < 0.0 && y <= rise) return t;
        }
        return MAX_AIR_TICKS;
    }
}
