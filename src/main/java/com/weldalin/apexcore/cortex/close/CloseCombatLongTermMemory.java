/*
 * Keeps a shared table of learned action values keyed by abstract-state key. Each value is updated
 * as an exponential moving average and queried for the highest-valued action. The table is saved
 * to and loaded from NBT as a list of state tags, each holding a compound that maps action names
 * to values.
 */
package com.weldalin.apexcore.cortex.close;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class CloseCombatLongTermMemory {
	private static final Map<String, EnumMap<CloseCombatAction, Double>> TABLE = new ConcurrentHashMap<>();

	private CloseCombatLongTermMemory() {}

	public static void update(CloseCombatAbstractState state, CloseCombatAction action, double reward, double alpha) {
		EnumMap<CloseCombatAction, Double> row = TABLE.computeIfAbsent(state.stableKey(), key -> new EnumMap<>(CloseCombatAction.class));
		// The first reward for an action is stored as is; after that the value moves alpha of the
		// way toward the new reward, e.g. old 10.0, reward 20.0, alpha 0.1 gives 11.0.
		row.merge(action, reward, (oldValue, newValue) -> oldValue + alpha * (newValue - oldValue));
	}

	public static CloseCombatAction getBestAction(CloseCombatAbstractState state) {
		EnumMap<CloseCombatAction, Double> row = TABLE.get(state.stableKey());
		// Unknown or empty states fall back to a fixed action, so callers always get a non-null
		// result.
		if (row == null || row.isEmpty()) {
			return CloseCombatAction.HOLD_TRACK;
		}
		// On equal values the action declared earlier in the enum wins, since EnumMap iterates in
		// declaration order and Stream.max keeps the first of equal elements.
		return row.entrySet().stream()
			.max(Map.Entry.comparingByValue())
			.orElseThrow()
			.getKey();
	}

	public static int getStateCount() {
		return TABLE.size();
	}

	public static void clear() {
		TABLE.clear();
	}

	public static ListTag saveNbt() {
		ListTag states = new ListTag();
		for (Map.Entry<String, EnumMap<CloseCombatAction, Double>> entry : TABLE.entrySet()) {
			CompoundTag stateTag = new CompoundTag();
			stateTag.m_128359_("stateKey", entry.getKey());
			CompoundTag actionsTag = new CompoundTag();
			for (Map.Entry<CloseCombatAction, Double> actionEntry : entry.getValue().entrySet()) {
				actionsTag.m_128347_(actionEntry.getKey().name(), actionEntry.getValue());
			}
			stateTag.m_128365_("actions", actionsTag);
			states.add(stateTag);
		}
		return states;
	}

	public static void loadNbt(ListTag states) {
		// Loading replaces the whole table rather than merging into it.
		TABLE.clear();
		for (int i = 0; i < states.size(); i++) {
			CompoundTag stateTag = states.m_128728_(i);
			String stateKey = stateTag.m_128461_("stateKey");
			CompoundTag actionsTag = stateTag.m_128469_("actions");
			EnumMap<CloseCombatAction, Double> row = new EnumMap<>(CloseCombatAction.class);
			for (String actionName : actionsTag.m_128431_()) {
				try {
					// Names that match no CloseCombatAction constant are skipped, so the rest of
					// the row still loads.
					row.put(CloseCombatAction.valueOf(actionName), actionsTag.m_128459_(actionName));
				} catch (IllegalArgumentException ignored) {}
			}
			TABLE.put(stateKey, row);
		}
	}
}
