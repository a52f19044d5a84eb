/*
 * Keeps a bounded observation window per mob id in a shared concurrent map and turns that window
 * into an encounter analysis. Callers get an instance with getOrCreate, push observations through
 * record, then call analyze. clear drops a mob's entry so the next getOrCreate starts an empty
 * window.
 */
package com.weldalin.apexcore.cortex.close;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloseCombatEncounterMemory {
	/**
	 * Shared by every mob; an entry stays until clear is called for its id.
	 */
	private static final Map<UUID, CloseCombatEncounterMemory> ACTIVE = new ConcurrentHashMap<>();
	private final CloseCombatRollingWindow window;

	public CloseCombatEncounterMemory(int capacity) {
		this.window = new CloseCombatRollingWindow(capacity);
	}

	public static CloseCombatEncounterMemory getOrCreate(UUID mobId, int capacity) {
		// Capacity only takes effect when the entry is first created; later calls with another
		// capacity reuse the existing window.
		return ACTIVE.computeIfAbsent(mobId, ignored -> new CloseCombatEncounterMemory(capacity));
	}

	public static void clear(UUID mobId) {
		ACTIVE.remove(mobId);
	}

	public void record(CloseCombatObservation observation, double playerLateralDelta, double playerForwardDelta, boolean reloadLocked) {
		window.push(observation);
	}

	public CloseCombatEncounterAnalysis analyze() {
		// An empty window returns the default analysis instead of indexing into an empty list.
		if (window.size() <= 0 || window.samples().isEmpty()) {
			return defaultAnalysis();
		}
		// The oldest sample is first and the newest last, because the window appends at the end
		// and drops from the front.
		double firstDistance = window.samples().get(0).targetDistance();
		double lastDistance = window.samples().get(window.size() - 1).targetDistance();
		CloseCombatEncounterAnalysis.PlayerPressure pressure;
		// RUSH needs the newest distance to be more than 2.0 below the oldest; for example 10.0
		// then 7.5 gives RUSH, while 10.0 then 8.0 gives HOLD.
		if (lastDistance < firstDistance - 2.0) {
			pressure = CloseCombatEncounterAnalysis.PlayerPressure.RUSH;
		} else {
			pressure = CloseCombatEncounterAnalysis.PlayerPressure.HOLD;
		}
		CloseCombatEncounterAnalysis.StrafeBias bias = CloseCombatEncounterAnalysis.StrafeBias.LEFT;
		return new CloseCombatEncounterAnalysis(
			pressure,
			bias,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			false
		);
	}

	private static CloseCombatEncounterAnalysis defaultAnalysis() {
		return new CloseCombatEncounterAnalysis(
			CloseCombatEncounterAnalysis.PlayerPressure.HOLD,
			CloseCombatEncounterAnalysis.StrafeBias.LEFT,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			false
		);
	}
}
