/*
 * Keeps reactions in a concurrent map keyed by stimulus id, so a later put for the same stimulus
 * replaces the earlier one. Resolving never removes an entry; it swaps in a copy with the new
 * status. expire moves PENDING entries that are past their window to EXPIRED, and only clear or
 * clearMember delete entries.
 */
package com.weldalin.apexcore.team.reaction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PendingReactionRegistry {
	private final Map<UUID, PendingReaction> pending = new ConcurrentHashMap<>();

	public PendingReaction put(PendingReaction reaction) {
		return pending.put(reaction.stimulusId(), reaction);
	}
	public PendingReaction get(UUID stimulusId) {
		return stimulusId == null ? null : pending.get(stimulusId);
	}
	/**
	 * Returns null for a null id, a null status, a PENDING status or an unknown stimulus;
	 * otherwise it returns the replacement record.
	 */
	public PendingReaction resolve(UUID stimulusId, PendingReaction.Status status) {
		if (stimulusId == null || status == null || status == PendingReaction.Status.PENDING) return null;
		return pending.computeIfPresent(stimulusId, (ignored, current) -> new PendingReaction(
				current.stimulusId(), current.memberId(), current.candidateTargetId(),
				current.observedPosition(), current.observedTick(), current.readyTick(), current.expiresTick(),
				current.source(), current.arenaId(), current.episodeGeneration(), status));
	}
	public int expire(long gameTime) {
		int expired = 0;
		for (PendingReaction reaction : pending.values()) {
			// The test is strictly after expiresTick, which matches readyAt's inclusive end: an
			// entry expiring at 120 is swept at tick 121, not at 120.
			if (reaction.status() == PendingReaction.Status.PENDING && gameTime > reaction.expiresTick()) {
				resolve(reaction.stimulusId(), PendingReaction.Status.EXPIRED);
				expired++;
			}
		}
		return expired;
	}
	public void clear() { pending.clear(); }
	public void clearMember(UUID memberId) {
		if (memberId != null) pending.values().removeIf(reaction -> memberId.equals(reaction.memberId()));
	}
	public int size() { return pending.size(); }
}
