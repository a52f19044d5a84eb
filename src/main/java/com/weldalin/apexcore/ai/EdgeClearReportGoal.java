/*
 * Sends a team's EDGE-role mob back to its player leader to deliver the text "Clear." while it is
 * scouting and not fighting. m_8036_ requires three config flags, a positive team id, a
 * ServerPlayer leader, no attack target, a running goal of a class looked up by name, and an
 * elapsed per-mob cooldown. It stores the leader in a field that the other methods use. m_8056_
 * reports at once when already within the arrival radius; otherwise m_8056_ and each m_8037_ path
 * toward the leader until it comes within range. sendClear stamps the report tick into the mob's
 * persistent data, and that stamp drives the cooldown.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class EdgeClearReportGoal extends Goal {
    private final Mob mob;
    private ServerPlayer leader;
    /**
     * Set in m_8056_ and cleared in m_8041_; because m_8045_ returns false once it is cleared,
     * calling m_8041_ from within m_8056_ or m_8037_ ends the goal.
     */
    private boolean active;

    public EdgeClearReportGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Gate by feature flags
        if (!safeBool(() -> TeamConfig.COMMON.realLeaderMode.get(), true)) return false;
        // Each flag falls back to true when its read throws or returns null.
        if (!safeBool(() -> TeamConfig.COMMON.edgeReportEnabled.get(), true)) return false;
        if (!safeBool(() -> TeamConfig.COMMON.edgeScoutToSound.get(), true)) return false;

        UUID id = this.mob.m_20148_();
        // Only Edge role
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;
        int teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;
        // Need leader present
        LivingEntity leaderEntity = TeamManager.getLeaderEntity(teamId);
        if (!(leaderEntity instanceof ServerPlayer lp)) return false;
        // The leader is stored before the remaining checks run, so a rejected call can leave it
        // set; m_8056_ relies on this assignment.
        this.leader = lp;
        // Not engaged
        if (this.mob.m_5448_() != null) return false;
        // Only report while the sound-attraction scouting goal is running
        boolean scouting = this.mob.f_21345_.m_148105_().stream().anyMatch(wg -> {
            // Any goal whose class cannot be loaded or matched counts as not scouting, so without
            // that class the goal never starts.
            try {
                return wg.m_7620_() && Class.forName("com.example.soundattract.ai.AttractionGoal").isInstance(wg.m_26015_());
            } catch (Throwable t) { return false; }
        });
        if (!scouting) return false;
        // Respect cooldown between reports if configured
        long now = this.mob.m_9236_().m_46467_();
        long cooldown = safeInt(() -> TeamConfig.COMMON.edgeReportCooldownTicks.get(), 0);
        long prev = this.mob.getPersistentData().m_128454_("tm_edge_last_report");
        // A cooldown of 0 or less disables the check. For example, with a cooldown of 200 and a
        // last report at tick 1000, tick 1150 is refused and tick 1200 is allowed.
        if (cooldown > 0 && now - prev < cooldown) return false;
        return true;
    }

    @Override
    public void m_8056_() {
        active = true;
        // If already close, send immediately
        double arrive = safeDouble(() -> TeamConfig.COMMON.edgeReportArrivalRadius.get(), 6.0D);
        if (this.mob.m_20270_(leader) <= arrive) {
            sendClear();
            // m_8041_ is called directly to clear active and the leader, so the arrival report is
            // sent only once.
            m_8041_();
            return;
        }
        // Begin walking toward leader
        try {
            var p = leader.m_20182_();
            com.weldalin.apexcore.ai.NavLimiter.maybeMoveTo(this.mob, p.f_82479_, p.f_82480_, p.f_82481_, 1.2D);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean m_8045_() {
        if (!active) return false;
        // The goal also stops once the leader field is cleared or m_213877_ reports true for the
        // leader.
        if (leader == null || leader.m_213877_()) return false;
        // Arrival is left to tick(), which reports and ends the goal; stopping here at the radius
        // would end it silently one tick before.
        return this.mob.m_5448_() == null; // stop if engaged
    }

    @Override
    public void m_8037_() {
        // After m_8041_ has cleared the leader, this tick does nothing.
        if (leader == null) return;
        // Head-track leader
        this.mob.m_21563_().m_148051_(leader);
        // Move toward leader
        try {
            var p = leader.m_20182_();
            com.weldalin.apexcore.ai.NavLimiter.maybeMoveTo(this.mob, p.f_82479_, p.f_82480_, p.f_82481_, 1.2D);
        } catch (Throwable ignored) {}
        // Arrival check
        double arrive = safeDouble(() -> TeamConfig.COMMON.edgeReportArrivalRadius.get(), 6.0D);
        // The same radius as in m_8056_, read again each tick so that config changes take effect
        // mid-walk.
        if (this.mob.m_20270_(leader) <= arrive) {
            sendClear();
            m_8041_();
        }
    }

    private void sendClear() {
        // No report and no cooldown stamp are made if the leader is gone, so the cooldown only
        // starts after a delivered message.
        if (leader == null || leader.m_213877_()) return;
        // Ensure text is exactly "Clear."
        leader.m_5661_(Component.m_237113_("Clear."), true);
        long now = this.mob.m_9236_().m_46467_();
        this.mob.getPersistentData().m_128356_("tm_edge_last_report", now);
    }

    @Override
    public void m_8041_() {
        active = false;
        // Stop any navigation toward leader
        this.mob.m_21573_().m_26573_();
        leader = null;
    }

    /**
     * Returns the default when the supplier returns null or throws anything.
     */
    private static boolean safeBool(Supplier<Boolean> supplier, boolean def) {
        try { Boolean r = supplier.get(); return r != null ? r.booleanValue() : def; } catch (Throwable ignored) { return def; }
    }
    private static int safeInt(Supplier<Integer> supplier, int def) {
        try { Integer r = supplier.get(); return r != null ? r.intValue() : def; } catch (Throwable ignored) { return def; }
    }
    private static double safeDouble(Supplier<Double> supplier, double def) {
        try { Double r = supplier.get(); return r != null ? r.doubleValue() : def; } catch (Throwable ignored) { return def; }
    }
}
