/*
 * Immutable record of a reaction that a team member owes to one stimulus, with its observed, ready
 * and expiry ticks and a lifecycle status.
 */
package com.weldalin.apexcore.team.reaction;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record PendingReaction(UUID stimulusId, UUID memberId, @Nullable UUID candidateTargetId,
		Vec3 observedPosition, long observedTick, long readyTick, long expiresTick, String source,
		@Nullable UUID arenaId, long episodeGeneration, Status status) {
	public enum Status { PENDING, ADMITTED, RESOLVED, EXPIRED, CANCELLED }

	public PendingReaction {
		if (stimulusId == null || memberId == null || observedPosition == null || status == null)
			throw new IllegalArgumentException();
		// Ticks must run observed ≤ ready ≤ expires, and equal values are allowed, so a window of
		// zero length is valid.
		if (readyTick < observedTick || expiresTick < readyTick) throw new IllegalArgumentException("ticks");
		source = source == null ? "" : source;
		if (episodeGeneration < 0) throw new IllegalArgumentException("episodeGeneration");
	}

	public boolean readyAt(long gameTime) {
		// Both ends are inclusive: with ready 100 and expires 120, ticks 100 through 120 qualify,
		// but only while the status is PENDING.
		return status == Status.PENDING && gameTime >= readyTick && gameTime <= expiresTick;
	}
}
