package com.weldalin.apexcore.team;

import net.minecraft.world.phys.Vec3;

/** Immutable fight opportunity observed between two hostile teams. */
public record FightOpportunity(int observingTeamId, int firstHostileTeamId,
                               int secondHostileTeamId, Vec3 center, int estimatedSurvivors,
                               int estimatedWeakOrDowned, long lastCombatTick, double score) {}
