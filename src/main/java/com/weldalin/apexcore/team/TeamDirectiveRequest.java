/*
 * Immutable description of one team directive request: its source, team id, actor, desired order,
 * threat data, target and pincer direction, suggested order, cortex input, tick and a march-only
 * flag. Values are set through Builder, which defaults a null source to WATCHDOG and a null order
 * to NONE and leaves every other field null, 0 or false unless its setter is called; build()
 * copies them into final fields. hasThreat checks the three threat fields in turn.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.cortex.CortexSensors;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.orders.TeamOrders;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class TeamDirectiveRequest {

    public enum Source {
        WATCHDOG,
        MOB_LEADER,
        CORTEX,
        SUGGESTION,
        SAFETY
    }

    public final Source source;
    /**
     * Not validated here; diagnostics ignores requests whose team id is 0 or below.
     */
    public final int teamId;
    @Nullable public final UUID actorUuid;
    @Nullable public final LivingEntity actor;
    public final TeamOrders.Order desiredOrder;
    @Nullable public final TeamOrders.ThreatInfo threat;
    @Nullable public final LivingEntity threatEntity;
    @Nullable public final Vec3 threatPos;
    @Nullable public final UUID targetUuid;
    @Nullable public final Vec3 pincerBaseDir;
    @Nullable public final TeamOrders.Order suggestion;
    @Nullable public final TacticalCortex.CortexAction cortexAction;
    @Nullable public final CortexSensors.State cortexState;
    /**
     * Stays 0 unless the builder's now() is called; diagnostics stores it as the record's tick.
     */
    public final long now;
    public final boolean lowTpsMarchOnly;

    private TeamDirectiveRequest(Builder b) {
        this.source = b.source;
        this.teamId = b.teamId;
        this.actorUuid = b.actorUuid;
        this.actor = b.actor;
        this.desiredOrder = b.desiredOrder;
        this.threat = b.threat;
        this.threatEntity = b.threatEntity;
        this.threatPos = b.threatPos;
        this.targetUuid = b.targetUuid;
        this.pincerBaseDir = b.pincerBaseDir;
        this.suggestion = b.suggestion;
        this.cortexAction = b.cortexAction;
        this.cortexState = b.cortexState;
        this.now = b.now;
        this.lowTpsMarchOnly = b.lowTpsMarchOnly;
    }

    /**
     * True as soon as one threat source applies, checked in this order: a threat entity whose
     * m_6084_() check passes, threat info carrying a position, then a bare position. A set entity
     * that fails its check does not end the search, so such an entity plus a threatPos still gives
     * true.
     */
    public boolean hasThreat() {
        if (threatEntity != null && threatEntity.m_6084_()) return true;
        if (threat != null && threat.pos != null) return true;
        return threatPos != null;
    }

    public static Builder builder(Source source, int teamId, TeamOrders.Order desiredOrder) {
        return new Builder(source, teamId, desiredOrder);
    }

    public static final class Builder {
        private final Source source;
        private final int teamId;
        private final TeamOrders.Order desiredOrder;
        private UUID actorUuid;
        private LivingEntity actor;
        private TeamOrders.ThreatInfo threat;
        private LivingEntity threatEntity;
        private Vec3 threatPos;
        private UUID targetUuid;
        private Vec3 pincerBaseDir;
        private TeamOrders.Order suggestion;
        private TacticalCortex.CortexAction cortexAction;
        private CortexSensors.State cortexState;
        private long now;
        private boolean lowTpsMarchOnly;

        private Builder(Source source, int teamId, TeamOrders.Order desiredOrder) {
            // Null source and order are replaced here, so readers of a built request never see
            // null in these two fields.
            this.source = source == null ? Source.WATCHDOG : source;
            this.teamId = teamId;
            this.desiredOrder = desiredOrder == null ? TeamOrders.Order.NONE : desiredOrder;
        }

        /**
         * Also derives actorUuid from the entity, and actor(null) clears it. Calls overwrite each
         * other: a later actorUuid() wins over the derived UUID, and a later actor() replaces an
         * explicit one.
         */
        public Builder actor(LivingEntity actor) {
            this.actor = actor;
            this.actorUuid = actor == null ? null : actor.m_20148_();
            return this;
        }

        public Builder actorUuid(UUID actorUuid) {
            this.actorUuid = actorUuid;
            return this;
        }

        public Builder threat(TeamOrders.ThreatInfo threat) {
            this.threat = threat;
            return this;
        }

        public Builder threatEntity(LivingEntity threatEntity) {
            this.threatEntity = threatEntity;
            return this;
        }

        public Builder threatPos(Vec3 threatPos) {
            this.threatPos = threatPos;
            return this;
        }

        public Builder targetUuid(UUID targetUuid) {
            this.targetUuid = targetUuid;
            return this;
        }

        public Builder pincerBaseDir(Vec3 pincerBaseDir) {
            this.pincerBaseDir = pincerBaseDir;
            return this;
        }

        public Builder suggestion(TeamOrders.Order suggestion) {
            this.suggestion = suggestion;
            return this;
        }

        /**
         * Action and sensor state are always set together; passing nulls clears both.
         */
        public Builder cortex(TacticalCortex.CortexAction action, CortexSensors.State state) {
            this.cortexAction = action;
            this.cortexState = state;
            return this;
        }

        public Builder now(long now) {
            this.now = now;
            return this;
        }

        public Builder lowTpsMarchOnly(boolean lowTpsMarchOnly) {
            this.lowTpsMarchOnly = lowTpsMarchOnly;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so later setter calls
         * do not change requests already built.
         */
        public TeamDirectiveRequest build() {
            return new TeamDirectiveRequest(this);
        }
    }
}
