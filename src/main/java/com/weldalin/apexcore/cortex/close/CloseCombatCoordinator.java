/*
 * Runs one close-combat step per call to tick, in a fixed order: the mob's rolling memory records
 * the observation, is analysed, and the analysis is encoded into an abstract state. That state and
 * analysis are then scored into a decision, which is handed to the tactical state under the mob's
 * id. shouldActivate is a separate gate that tick itself does not call.
 */
package com.weldalin.apexcore.cortex.close;

import com.weldalin.apexcore.cortex.CortexTacticalState;

import net.minecraft.world.entity.Mob;

public final class CloseCombatCoordinator {
	private final double activationRange;
	/**
	 * Used as the sample capacity of each mob's rolling window, so it counts recorded observations
	 * rather than elapsed game ticks.
	 */
	private final int windowTicks;

	public CloseCombatCoordinator(double activationRange, int windowTicks) {
		this.activationRange = activationRange;
		this.windowTicks = windowTicks;
	}

	public boolean shouldActivate(boolean rangedMob, CloseCombatObservation observation) {
		// All three conditions must hold; a distance exactly equal to the activation range still
		// activates.
		return rangedMob && observation.playerVisible() && observation.targetDistance() <= activationRange;
	}

	public void tick(Mob mob, CloseCombatObservation observation) {
		// The memory is keyed by the UUID from m_20148_, so repeated ticks for the same mob keep
		// adding to one window.
		CloseCombatEncounterMemory memory = CloseCombatEncounterMemory.getOrCreate(mob.m_20148_(), windowTicks);
		memory.record(observation, 0.0, 0.0, false);
		CloseCombatEncounterAnalysis analysis = memory.analyze();
		CloseCombatAbstractState state = CloseCombatStateEncoder.encode(analysis);
		CloseCombatDecision decision = CloseCombatDecisionScorer.choose(state, analysis);
		CortexTacticalState.applyCloseCombatDecision(mob.m_20148_(), decision);
	}
}
