/*
 * Keeps the most recent observations up to a fixed capacity, oldest first.
 */
package com.weldalin.apexcore.cortex.close;

import java.util.ArrayDeque;
import java.util.List;

public final class CloseCombatRollingWindow {
	private final int capacity;
	private final ArrayDeque<CloseCombatObservation> samples = new ArrayDeque<>();

	public CloseCombatRollingWindow(int capacity) {
		this.capacity = capacity;
	}

	public void push(CloseCombatObservation observation) {
		samples.addLast(observation);
		// With capacity 0, every pushed sample is removed at once and the window stays empty.
		while (samples.size() > capacity) {
			samples.removeFirst();
		}
	}

	public int size() {
		return samples.size();
	}

	public List<CloseCombatObservation> samples() {
		// Returns an immutable copy, so callers cannot change the window; each call copies again.
		return List.copyOf(samples);
	}
}
