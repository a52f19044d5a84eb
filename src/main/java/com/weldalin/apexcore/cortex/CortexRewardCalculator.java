package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.player.DemoRewardShaper;
import com.weldalin.apexcore.cortex.terrain.StrategicPositionType;
import com.weldalin.apexcore.cortex.terrain.TerrainAction;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.training.TrainingArenaManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class CortexRewardCalculator {
	/**
	 * Wraps the states in a snapshot with no combat bonuses, a STAY terrain action and wasRandom
	 * false. Returns 0 if either state is null.
	 */
	public static double calculate(Mob mob, CortexSensors.State oldState, 
			CortexSensors.State newState, TacticalCortex.CortexAction action) {

		if (oldState == null || newState == null) return 0.0;

		boolean reviveWasValid = false;
		boolean reviveTargetChanged = false;
		String scenarioId = null;
		try {
			// A revive counts as valid only if the ally named in oldState is still found and is
			// now downed or alive again.
			if (action == TacticalCortex.CortexAction.REVIVE_ALLY && mob != null && mob.m_9236_() instanceof ServerLevel serverLevel) {
				if (oldState.downedAllyId != null) {
					Entity allyEntity = serverLevel.m_8791_(oldState.downedAllyId);
					if (allyEntity instanceof LivingEntity ally) {
						boolean isDownedNow = DownedManager.isDowned(ally);
						boolean isDeadNow = !ally.m_6084_();

						if (isDownedNow || !isDeadNow) {
							reviveWasValid = true;
						}
					}
				}
			}

			// This sits in the same try block, so if the revive check throws, scenarioId stays
			// null.
			scenarioId = TrainingArenaManager.getScenarioIdForEntity(mob);
		} catch (Throwable ignored) {}

		RewardSnapshot snapshot = new RewardSnapshot(oldState, newState, action, TerrainAction.STAY, 0.0, 0.0, reviveWasValid, false, scenarioId);
		return calculate(snapshot);
	}

	/**
	 * Rewards moving to and holding strategic positions, and penalizes leaving them
	 * or standing exposed in the open.
	 */
	private static double calculateTerrainRewards(CortexSensors.State oldState, CortexSensors.State newState, TacticalCortex.CortexAction action) {
		if (oldState == null || newState == null) return 0.0;
		double reward = 0.0;

// 1. Bonus for moving to a better strategic position type
		if (oldState.strategicPositionType != newState.strategicPositionType) {
			// Paid only on a change of type, so staying in a SNIPER_NEST earns nothing here. For
			// example, PILLAR_COVER to SNIPER_NEST gives +3.0.
			reward += switch (newState.strategicPositionType) {
				case SNIPER_NEST -> 3.0;      // Best defensive position
				case TUNNEL -> 2.0;           // Safe retreat spot
				case PILLAR_COVER -> 1.5;     // Good defensive position
				case CORRIDOR -> 1.0;         // Advantageous choke point
				default -> 0.0;
			};
		}

// 2. Bonus for holding position at strategic defensive spots
		if (newState.strategicPositionType == StrategicPositionType.SNIPER_NEST &&
				action == TacticalCortex.CortexAction.HOLD_POSITION && newState.hasAmmo) {
			reward += 0.4; // Good to hold at sniper nest
		}

// 3. Bonus for holding in a tunnel when low health
		if (newState.strategicPositionType == StrategicPositionType.TUNNEL &&
				action == TacticalCortex.CortexAction.HOLD_POSITION && newState.healthPercent < 0.5) {
			reward += 0.3; // Good to hold at tunnel when hurt
		}

// 4. Penalty for leaving a good defensive position by rushing
		boolean wasInGoodPosition = isGoodDefensivePosition(oldState.strategicPositionType);
		boolean nowInGoodPosition = isGoodDefensivePosition(newState.strategicPositionType);
		// Only RUSH or AGGRESSIVE is penalised. Moving between two good positions is not.
		if (wasInGoodPosition && !nowInGoodPosition &&
				(action == TacticalCortex.CortexAction.RUSH || action == TacticalCortex.CortexAction.AGGRESSIVE)) {
			reward -= 1.0; // Don't leave good defensive position
		}

// 5. Penalty for ending up in open field when enemy can see us
		if (newState.strategicPositionType == StrategicPositionType.OPEN_FIELD &&
				newState.enemyLookingAtMe) {
			reward -= 0.2; // Open field is dangerous
		}

		return reward;
	}

	private static boolean isGoodDefensivePosition(StrategicPositionType type) {
		return type == StrategicPositionType.SNIPER_NEST ||
				type == StrategicPositionType.TUNNEL ||
				type == StrategicPositionType.PILLAR_COVER;
	}

	/**
	 * Any failure reading a config value returns the fallback, so a missing config never breaks
	 * the calculation.
	 */
	private static double safeGet(ConfigGetter getter, double fallback) {
		try {
			return getter.get();
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	@FunctionalInterface
	private interface ConfigGetter {
		double get();
	}

	public static double calculate(RewardSnapshot snapshot) {
		if (snapshot == null || snapshot.oldState() == null || snapshot.newState() == null || snapshot.action() == null) {
			return 0.0;
		}

		CortexSensors.State oldState = snapshot.oldState();
		CortexSensors.State newState = snapshot.newState();
		TacticalCortex.CortexAction action = snapshot.action();

		double reward = 0.0;

// 0. Combat Results (damage dealt and evasion)
		reward += snapshot.damageDealtBonus();
		reward += snapshot.evasionBonus();

// 1. Positioning & Spatial
		double rHighGround = safeGet(() -> TeamConfig.COMMON.cortexRewardHighGround.get(), 2.0);
		double pEnemyLooking = safeGet(() -> TeamConfig.COMMON.cortexPenaltyEnemyLooking.get(), -0.5);

		// These are edge-triggered: paid once on the change, not on every step the condition
		// holds.
		if (newState.hasHighGround && !oldState.hasHighGround) reward += rHighGround;
		if (newState.enemyLookingAtMe && !oldState.enemyLookingAtMe) reward += pEnemyLooking;

// 2. Combat Tactics
		double rShieldBreak = safeGet(() -> TeamConfig.COMMON.cortexRewardShieldBreak.get(), 25.0);
		double pHealthMult = safeGet(() -> TeamConfig.COMMON.cortexPenaltyHealthLostMult.get(), 100.0);
		double rReviveSuccess = safeGet(() -> TeamConfig.COMMON.cortexRewardReviveSuccess.get(), 15.0);
		double rReviveProgress = safeGet(() -> TeamConfig.COMMON.cortexRewardReviveProgress.get(), 2.0);
		double pReviveFalse = safeGet(() -> TeamConfig.COMMON.cortexPenaltyReviveFalse.get(), -5.0);

		if (oldState.enemyShielded && !newState.enemyShielded) reward += rShieldBreak;

// Enemy reload window bonus
		if (oldState.enemyReloading && (action == TacticalCortex.CortexAction.RUSH || action == TacticalCortex.CortexAction.AGGRESSIVE || action == TacticalCortex.CortexAction.CLOSE_RANGE || action == TacticalCortex.CortexAction.FLANK)) {
			double bias = safeGet(() -> TeamConfig.COMMON.cortexEnemyReloadRushBias.get(), 0.5);
			reward += bias;
		}

		if (newState.healthPercent < oldState.healthPercent) {
			// For example, health 0.8 to 0.6 with a multiplier of 100 gives a penalty of 20. While
			// chasing a scent with enclosure 2, the penalty is multiplied by 2.0, giving 40.
			double baseLoss = (oldState.healthPercent - newState.healthPercent);

// Increased penalty for narrow spaces (chokepoint scaling)
			double penalty = baseLoss * pHealthMult;
			if (oldState.isChasingScent) {
				double chokepointMultiplier = 1.0 + (oldState.enclosureLevel * 0.5);
				penalty *= chokepointMultiplier;
			}
			reward -= penalty;
		}

// Shield lost penalty
		if (newState.shieldPercent < oldState.shieldPercent) {
			// Shield loss is subtracted unscaled.
			double shieldLost = (oldState.shieldPercent - newState.shieldPercent);
			reward -= shieldLost;
		}

		if (action == TacticalCortex.CortexAction.REVIVE_ALLY) {
			// A negative distance fails the check. A valid target within 8 blocks pays progress if
			// the same ally is still downed. It pays success if the ally id changed or cleared.
			if (snapshot.reviveWasValid() && oldState.downedAllyDistance >= 0 && oldState.downedAllyDistance <= 8.0) {
// Bonus for being close to a valid fallen ally
				if (newState.downedAllyId != null && newState.downedAllyId.equals(oldState.downedAllyId)) {
// Smaller bonus for defending/progress
					reward += rReviveProgress;
				} else {
// Big bonus when the ally target changes (implies revive complete or target switch)
					reward += rReviveSuccess;
				}
			} else {
// Apply penalty if we click revive on a valid downed ally that's far away, or no one, or someone alive
				reward += pReviveFalse;
			}
		}

// 3. Weapon Preference
		double rWeaponMatch = safeGet(() -> TeamConfig.COMMON.cortexRewardWeaponMatch.get(), 50.0);
		double pWeaponMismatch = safeGet(() -> TeamConfig.COMMON.cortexPenaltyWeaponMismatch.get(), -20.0);

		// The weapon type and optimal range come from oldState, but the enemy distance comes from
		// newState.
		if (oldState.weaponType != null && !"unknown".equals(oldState.weaponType)) {
			double enemyDist = newState.enemyDistance;
			if (action == TacticalCortex.CortexAction.CLOSE_RANGE) {
				if ("shotgun".equals(oldState.weaponType) || "smg".equals(oldState.weaponType) || "pistol".equals(oldState.weaponType)) {
					if (enemyDist > 0 && enemyDist <= oldState.optimalRangeMax) reward += rWeaponMatch;
				} else if ("sniper".equals(oldState.weaponType)) {
					reward += pWeaponMismatch;
				}
			}
			if (action == TacticalCortex.CortexAction.LONG_RANGE) {
				if ("sniper".equals(oldState.weaponType) || "rifle".equals(oldState.weaponType) || "mg".equals(oldState.weaponType)) {
					if (enemyDist >= oldState.optimalRangeMin) reward += rWeaponMatch;
				} else if ("shotgun".equals(oldState.weaponType)) {
					reward += pWeaponMismatch;
				}
			}
			if (action == TacticalCortex.CortexAction.MEDIUM_RANGE) {
				if ("rifle".equals(oldState.weaponType) || "mg".equals(oldState.weaponType)) {
					double mid = (oldState.optimalRangeMin + oldState.optimalRangeMax) / 2.0;
					// For example, with a range of 20 to 60 the midpoint is 40. Only distances
					// strictly between 30 and 50 earn the match reward.
					if (Math.abs(enemyDist - mid) < 10.0) reward += rWeaponMatch;
				}
			}
		}

// 4. Range Fallback
		double rRangeFallback = safeGet(() -> TeamConfig.COMMON.cortexRewardRangeFallback.get(), 1.0);
		double floorClip = safeGet(() -> TeamConfig.COMMON.cortexRewardFloorClip.get(), -50.0);

		switch (action) {
			case CLOSE_RANGE:
				// For example, an optimal max of 30 gives a close threshold of 18. A max of zero
				// or below uses 8.
				double maxClose = newState.optimalRangeMax > 0 ? newState.optimalRangeMax * 0.6 : 8.0;
				if (newState.enemyDistance < maxClose && newState.enemyDistance > 0) {
					if (oldState.enemyDistance > newState.enemyDistance) reward += rRangeFallback;
				}
				break;
			case LONG_RANGE:
				// For example, an optimal max of 30 gives 24. A max of zero or below uses 20.
				double minLong = newState.optimalRangeMax > 0 ? newState.optimalRangeMax * 0.8 : 20.0;
				if (newState.enemyDistance > minLong) {
					if (oldState.enemyDistance < newState.enemyDistance) reward += rRangeFallback;
				}
				break;
		}

// 5. Floor Clipping
		if (reward < floorClip) {
			reward = floorClip; // Floor clip on major pitfalls
		}

// 6. Time Pressure (small penalty for holding position)
		double pTimePressure = safeGet(() -> TeamConfig.COMMON.cortexPenaltyTimePressure.get(), -0.05);
		if (action == TacticalCortex.CortexAction.HOLD_POSITION) {
			reward += pTimePressure;
		}

		reward += calculateTerrainRewards(oldState, newState, action);
		// A failing demo shaper adds nothing instead of aborting the reward.
		try {
			reward += DemoRewardShaper.getBonus(snapshot.scenarioId(), newState, action);
		} catch (Throwable ignored) {}

		return reward;
	}
	public record RewardSnapshot(CortexSensors.State oldState, CortexSensors.State newState,
								 TacticalCortex.CortexAction action, TerrainAction terrainAction,
								 double damageDealtBonus, double evasionBonus,
								 boolean reviveWasValid, boolean wasRandom,
								 String scenarioId) {}
}
