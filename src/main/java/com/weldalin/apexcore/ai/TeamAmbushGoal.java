package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.integration.SoundAttractIntegrator;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.TeamEnemyQueryCache;
import com.weldalin.apexcore.perf.TeamTickBudget;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.BattlefieldAnchorResolver;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.training.TrainingIsolation;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Squad-member goal that runs the AMBUSH order as a cycle of AMBUSH (hold cover), ATTACK (engage)
 * and RETREAT (return to cover). Cover, phase and soft-yield state live on the instance and
 * survive a stop and restart; they are cleared only when the team order is no longer AMBUSH.
 */
public class TeamAmbushGoal extends Goal {
	private final Mob mob;
	private LivingEntity leader;
	private Vec3 coverPos;
	/**
	 * Integer.MIN_VALUE marks "no score yet"; reused cover is given the configured quality
	 * threshold instead.
	 */
	private int coverScore = Integer.MIN_VALUE;
	private TeamOrders.ThreatInfo threatAtStart;
	private int ticksInPosition = 0;
	private int ticksSinceLastEval = 0;
	private long lastEnemyCheckTick = 0;
	private LivingEntity cachedNearbyEnemy = null;
	private long lastCoverReevaluationTick = 0;

	// Guerrilla phase tracking
	private enum GuerrillaPhase {
		AMBUSH, ATTACK, RETREAT
	}

	// Attack sub-phase for ranged units to peek/shoot/return-to-cover
	private enum AttackSubphase {
		PEEK, SHOOT
	}

	private GuerrillaPhase currentPhase = GuerrillaPhase.AMBUSH;
	private LivingEntity currentTarget;
	private int attackTicksRemaining = 0;
	private int retreatTicksRemaining = 0;
	private Vec3 retreatTarget;
	private int retreatTargetScore = Integer.MIN_VALUE;
	// Retry / stop timing for ranged peeks
	private long peekStopTick = 0L; // tick when current shoot window should end
	private AttackSubphase attackSubphase = null;
	private Vec3 peekTargetPos = null;
	private long peekRetryUntilTick = 0L; // end-of-window for continuous retry attempts
	private int engageLostGraceTicksRemaining = 0;
	private Vec3 fireZone = null;

	// Diagnostics and behavior loop control
	private Vec3 lastLoggedCover = null;
	private boolean settledLogged = false;
	private Vec3 coverAnchorFireZone = null; // store the fireZone used at current cover calculation
	/**
	 * World tick before which both the start and continue checks return false, leaving the mob to
	 * other goals. Each engagement and each unseen hit opens a window.
	 */
	private long softYieldUntilTick = 0; // when to allow natural targeting after ambush interrupt

	public TeamAmbushGoal(Mob mob) {
		this.mob = mob;
		// An empty flag set is registered, so this goal reserves no control and does not exclude
		// other goals.
		this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
	}

	@Override
	public boolean m_6767_() {
		return true;
	}

	/**
	 * Compute a simple peek position from current cover toward the target.
	 * Returns a Vec3 roughly 1-2 blocks outside cover in the direction of the
	 * target. Caller should verify reachability and LOS before using.
	 */
	private Vec3 computePeekPosition(LivingEntity target) {
		// Without cover the mob's own position is the base.
		Vec3 base = coverPos != null ? coverPos : mob.m_20182_();
		Vec3 dir = target.m_20182_().m_82546_(base);
		// Guard against a zero vector before normalizing when base and target coincide.
		if (dir.m_82556_() < 1e-6) {
			dir = new Vec3(1, 0, 0);
		}
		// flatten
		dir = new Vec3(dir.f_82479_, 0, dir.f_82481_);
		// Checked again after flattening, because a target straight above or below leaves a zero
		// horizontal vector.
		if (dir.m_82556_() < 1e-6) {
			dir = new Vec3(1, 0, 0);
		}
		dir = dir.m_82541_();

		// perpendicular axis in XZ plane
		Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82541_();

		// Try a small pattern of candidates (forward and lateral) and return the first
		// that has LOS; otherwise choose the candidate with the longest unobstructed sightline.
		double[] forwards = new double[] { 0.8, 1.2, 1.6, 2.0 };
		double[] laterals = new double[] { -1.5, -1.2, -0.8, 0.0, 0.8, 1.2, 1.5 };
		Vec3 best = null;
		double bestVisible = -1.0;
		Vec3 targetEye = target.m_146892_();
		for (double f : forwards) {
			for (double l : laterals) {
				Vec3 cand = base.m_82549_(dir.m_82490_(f)).m_82549_(right.m_82490_(l));
				Vec3 start = new Vec3(cand.f_82479_, cand.f_82480_ + mob.m_20192_(), cand.f_82481_);
				var hr = mob.m_9236_().m_45547_(
						new ClipContext(start, targetEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
				// A null or missed ray means nothing blocks the sightline, so the first such
				// candidate wins.
				if (hr == null || hr.m_6662_() == HitResult.Type.MISS) {
					return cand; // found clear LOS
				}
				// Distance to the first blocking hit; the longest partial sightline is kept.
				// bestVisible starts at -1, so the first hit always replaces it and the result is
				// never null.
				double dist = start.m_82554_(hr.m_82450_());
				if (dist > bestVisible) {
					bestVisible = dist;
					best = cand;
				}
			}
		}
		// Fallback: return the candidate with furthest visible sightline
		return best;
	}

	@Override
	public boolean m_8036_() {
		// Always block ambush when downed or during reviving operations
		try {
			// Each external check is wrapped so that a throwing integration leaves the decision to
			// the later checks instead of aborting the AI tick.
			if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
				return false;
			}
		} catch (Throwable ignored) {
		}
		try {
			if (mob.m_19880_().contains("tm_reviving_lock")) {
				return false;
			}
		} catch (Throwable ignored) {
		}
		try {
			if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) {
				return false;
			}
		} catch (Throwable ignored) {
		}
		if (!TeamConfig.COMMON.ordersEnabled.get()) {
			return false;
		}
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		if (teamId <= 0) {
			return false; // Not a team member
		}
		// Leaders never execute ambush; they command it.
		if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) {
			return false;
		}
		if (TeamOrders.getOrder(teamId) != TeamOrders.Order.AMBUSH) {
			return false;
		}
		if (!com.weldalin.apexcore.ai.ReactionController.canReactToDirective(mob, TeamOrders.Order.AMBUSH)) {
			return false;
		}
		// The leader is looked up before the soft-yield checks, so the start step anchors cover on
		// a current leader.
		this.leader = TeamManager.getLeaderEntity(teamId);
		// Stay out while the soft-yield window is still active
		if (mob.m_9236_() != null && mob.m_9236_().m_46467_() < softYieldUntilTick) {
			return false;
		}
		// Yield to natural targeting while a valid target is present or a ranged weapon is charging
		if (mob.m_9236_() != null) {
			LivingEntity vTarget = mob.m_5448_();
			boolean hasValidTarget = vTarget != null && vTarget.m_6084_() && isValidThreat(vTarget, teamId);
			boolean isChargingBow = mob.m_6117_() && isRangedCombatant();
			// Reaching here means no window is open, so a new one of guerrillaShootDurationMax
			// ticks begins: at tick 1000 with a max of 60 the goal yields until 1060.
			if (hasValidTarget || isChargingBow) {
				long now = mob.m_9236_().m_46467_();
				long dur = TeamConfig.COMMON.guerrillaShootDurationMax.get();
				if (now >= softYieldUntilTick) {
					softYieldUntilTick = now + dur;
					if (TeamConfig.COMMON.debug.get()) {
						ApexCoreMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD (pre-start): target/charging detected, yielding until {}",
							mob.m_7755_().getString(), softYieldUntilTick);
					}
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public void m_8056_() {
		// Entering ambush: purge invalid targets (armor stands, suppression dummies,
		// zombie enemies)
		try {
			// The purge runs first because mob.m_5448_() is also handed to the anchor resolver
			// below.
			LivingEntity cur = mob.m_5448_();
			if (cur != null) {
				boolean isStand = cur instanceof ArmorStand
						|| SuppressionDummyUtil.isSuppressionDummy(cur);
				int et = TeamManager.getTeamId(cur.m_20148_());
				int mt = TeamManager.getTeamId(mob.m_20148_());
				// Zombie-team ids are encoded as -(team + 1), so a member of team 3 checks for -4.
				// This only applies when the mob's own team is positive.
				boolean isZombieTeam = (mt > 0 && et == -(mt + 1));
				if (isStand || isZombieTeam) {
					mob.m_6710_(null);
					mob.m_21561_(false);
				}
			}
		} catch (Throwable ignored) {
		}
		// Reset cached state
		cachedNearbyEnemy = null;
		currentTarget = null;
		retreatTarget = null;
		// Clear any stale attack subphase/peek plan at tactic start
		attackSubphase = null;
		peekTargetPos = null;
		peekStopTick = 0L;
		peekRetryUntilTick = 0L;
		engageLostGraceTicksRemaining = 0;
		// Determine fire zone
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		TeamOrders.ThreatInfo last = TeamOrders.getLastThreat(teamId);
		// Prefer the zone where actual contact occurred if memory active
		Vec3 memoryAnchor = BattlefieldAnchorResolver.resolveAnchor(teamId, mob.m_9236_(),
				mob.m_9236_() != null ? mob.m_9236_().m_46467_() : 0L, last, mob.m_5448_());
		// If a suppression/alt-fire zone was set, use it; else memory anchor; else last
		// threat; else projection
		Vec3 zone = TeamSuppressionGoal.getFireZoneForTeam(teamId);
		if (zone == null) {
			Vec3 anchorPos0 = leader != null && leader.m_6084_() ? leader.m_20182_() : mob.m_20182_();
			Vec3 look = leader != null && leader.m_6084_() ? leader.m_20154_() : mob.m_20154_();
			zone = memoryAnchor != null ? memoryAnchor
					: (last != null ? last.pos : anchorPos0.m_82549_(look.m_82490_(16.0)));
			TeamSuppressionGoal.setFireZoneForTeam(teamId, zone);
		}
		// Prefer dynamic scent anchor when tracking is enabled; act as a tweak on top
		// of other memory
		if (mob.m_9236_() instanceof ServerLevel slv) {
			// Only do this when the unit is tracking
			if (mob.getPersistentData().m_128471_("tm_tracking_scent")) {
				LivingEntity tgt = mob.m_5448_();
				if (tgt == null && last != null && last.entityUuid != null) {
					Entity maybe = slv.m_8791_(last.entityUuid);
					if (maybe instanceof LivingEntity le && le.m_6084_())
						tgt = le;
				}
				if (tgt != null && tgt.m_6084_()) {
					double minStrength = TeamConfig.COMMON.trackingScentMinStrength.get();
					// A negative configured strength falls back to 10.0.
					if (minStrength < 0)
						minStrength = 10.0;
					var dyn = SoundAttractIntegrator.getDynamicScentAnchor(slv, tgt,
							new ChunkPos(mob.m_20183_()), minStrength, 100, 2.0);
					if (dyn != null)
						zone = dyn;
				}
			}
		}
		// fireZone is never null past this point, and the fallback cover math below relies on
		// that.
		this.fireZone = zone;
		this.threatAtStart = last;
		Vec3 anchorPos = leader != null && leader.m_6084_() ? leader.m_20182_() : mob.m_20182_();

		// Cover kept from an earlier run skips the search and is reused; the stop step keeps it
		// while the order is still AMBUSH.
		if (coverPos == null) {
			double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
			int minH = TeamConfig.COMMON.ambushMinBlockingHeight.get();
			int samples = TeamConfig.COMMON.ambushMaxSamples.get();
			Optional<TacticalCoverPlanner.CoverPlan> plan = TacticalCoverPlanner.findTeamCover(mob, teamId,
					TacticalCoverPlanner.Mode.AMBUSH, anchorPos, fireZone, radius, minH, samples);
			if (plan.isPresent()) {
				coverPos = plan.get().position();
				coverScore = plan.get().score();
			} else {
				// Fallback: synthesize a location roughly 6-12 blocks away from anchor on a
				// random ring, nudged along the axis perpendicular to the threat
				Vec3 lp = anchorPos;
				Vec3 toThreat = fireZone.m_82546_(lp);
				if (toThreat.m_82556_() < 1e-4)
					toThreat = new Vec3(1, 0, 0);
				toThreat = toThreat.m_82541_();
				// perpendicular axis
				Vec3 right = new Vec3(-toThreat.f_82481_, 0, toThreat.f_82479_).m_82541_();
				// bias slightly toward a different side using entity id parity
				double angle = (mob.m_217043_().m_188500_() * Math.PI * 2.0);
				// baseR spans 6 to 12 blocks at a random angle around the anchor. The point is
				// then shifted 1.2 blocks to the right for even entity ids and to the left for odd
				// ones.
				double baseR = 6.0 + mob.m_217043_().m_188500_() * 6.0;
				Vec3 ring = new Vec3(Math.cos(angle) * baseR, 0, Math.sin(angle) * baseR);
				coverPos = lp.m_82549_(ring).m_82549_(right.m_82490_(((mob.m_19879_() & 1) == 0) ? 1.2 : -1.2));
				// The synthesized spot has no planner score, so it is credited exactly the quality
				// threshold.
				coverScore = TeamConfig.COMMON.ambushCoverQualityThreshold.get();
			}
			// Snap coverPos to a reachable position via navigation
			coverPos = snapCoverToReachable(coverPos, anchorPos);
			if (TeamConfig.COMMON.debug.get()) {
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - AMBUSH START (team={}) fireZone=({}, {}, {})",
						mob.m_7755_().getString(), teamId, (int) fireZone.f_82479_, (int) fireZone.f_82480_,
						(int) fireZone.f_82481_);
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - COVER ACQUIRED at ({}, {}, {})", mob.m_7755_().getString(),
						(int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
			}
			// Initialize last logged cover to the first chosen position
			lastLoggedCover = coverPos;
			settledLogged = false;
		} else {
			// Reusing previous cover; make sure a score is set
			if (TeamConfig.COMMON.debug.get()) {
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - AMBUSH START (team={}) fireZone=({}, {}, {})",
						mob.m_7755_().getString(), teamId, (int) fireZone.f_82479_, (int) fireZone.f_82480_, (int)fireZone.f_82481_);
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - COVER REUSED at ({}, {}, {})",
						mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
			}
			if (coverScore == Integer.MIN_VALUE) coverScore = TeamConfig.COMMON.ambushCoverQualityThreshold.get();
		}
		if (coverPos != null) {
			// Begin cautious approach to cover
			TacticalCoverPlanner.moveToCover(mob, coverPos, 1.05D);
		}
	}

	@Override
	public boolean m_8045_() {
		// Stop immediately if downed or reviving lock is active
		try {
			if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
				return false;
			}
		} catch (Throwable ignored) {
		}
		try {
			if (mob.m_19880_().contains("tm_reviving_lock")) {
				return false;
			}
		} catch (Throwable ignored) {
		}
		try {
			if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) {
				return false;
			}
		} catch (Throwable ignored) {
		}
		// Maintain while AMBUSH is active for this team
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		if (teamId <= 0) {
			return false;
		}
		if (!mob.m_6084_()) {
			return false;
		}
		// Leaders should not run this tactical goal.
		if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) {
			return false;
		}
		if (TeamOrders.getOrder(teamId) != TeamOrders.Order.AMBUSH) {
			return false;
		}
		if (fireZone == null) {
			return false;
		}
		// If hurt by an unseen attacker, report the threat, fall back to cover and
		// stop the ambush
		LivingEntity lastAttacker = mob.m_21188_();
		// Only hits from attackers this mob cannot see trigger the interrupt; visible attackers
		// are handled by the natural-target yield below.
		if (lastAttacker != null && lastAttacker.m_6084_() && !DetectionUtil.isSeenBy(mob, lastAttacker)) {
			int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
			// The same team, an allied team or the leader counts as friendly fire and is ignored.
			// Team 0 skips the alliance lookup.
			boolean friendly = attackerTeam == teamId
					|| (attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam))
					|| lastAttacker == leader;
			if (!friendly) {
				// Under reaction cooldown the goal stops without reporting the threat or entering
				// RETREAT.
				if (!com.weldalin.apexcore.ai.ReactionController.canReactToEnemy(mob, lastAttacker)) {
					return false;
				}
				TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(),
						mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
				// Clear existing suppression state and the current target
				TeamSuppressionGoal.clearSuppressionForTeam(teamId);
				com.weldalin.apexcore.ai.ReactionController.resetEnemy(mob);
				mob.m_6710_(null);
				// New state: brief RETREAT back to cover
				currentPhase = GuerrillaPhase.RETREAT;
				retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
				retreatTarget = coverPos;
				// Set soft-yield window so we don't immediately restart ambush
				if (mob.m_9236_() != null) {
					softYieldUntilTick = mob.m_9236_().m_46467_() + TeamConfig.COMMON.guerrillaHideDuration.get();
				}
				// mark ambush as interrupted
				try {
					// Persistent flag that is not read by this class.
					mob.getPersistentData().m_128379_("tm_ambush_interrupted", true);
				} catch (Throwable ignored) {
				}
				return false;
			}
		}
		// Because ATTACK entry opens a window, this check stops the goal on the tick after it
		// enters ATTACK and hands the shooting window to vanilla targeting.
		if (mob.m_9236_() != null && mob.m_9236_().m_46467_() < softYieldUntilTick) {
			return false;
		}
		// Yield to natural targeting while a valid target is present or a ranged weapon is charging
		if (mob.m_9236_() != null && currentPhase != GuerrillaPhase.RETREAT) {
			LivingEntity vTarget = mob.m_5448_();
			boolean hasValidTarget = vTarget != null && vTarget.m_6084_() && isValidThreat(vTarget, teamId);
			boolean isChargingBow = mob.m_6117_() && isRangedCombatant();
			if (hasValidTarget || isChargingBow) {
				long t = mob.m_9236_().m_46467_();
				long dur = TeamConfig.COMMON.guerrillaShootDurationMax.get();
				if (t >= softYieldUntilTick) {
					// Begin a soft-yield window so vanilla AI can shoot uninterrupted.
					softYieldUntilTick = t + dur;
					if (TeamConfig.COMMON.debug.get()) {
						ApexCoreMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD (hold): target/charging detected, yielding until {}",
								mob.m_7755_().getString(), softYieldUntilTick);
					}
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public void m_8037_() {
		// A retreat that ends with a null target also leaves coverPos null; every phase is then
		// skipped until a restart searches for cover again.
		if (coverPos == null) {
			// No cover available; rely on other goals
			return;
		}

		switch (currentPhase) {
			case AMBUSH -> tickAmbushPhase();
			case ATTACK -> tickAttackPhase();
			case RETREAT -> tickRetreatPhase();
		}
	}

	/**
	 * AMBUSH phase: Wait at cover, check for enemies within detection range
	 */
	private void tickAmbushPhase() {
		// Check if an enemy is nearby (cached every 10 ticks for performance)
		long currentTick = mob.m_9236_().m_46467_();
		LivingEntity enemy = null;

		// The full scan runs at most once per 10 ticks. Between scans the cached enemy is
		// rechecked only for being alive and within range.
		if (currentTick - lastEnemyCheckTick >= 10) {
			enemy = findNearbyEnemy();
			cachedNearbyEnemy = enemy;
			lastEnemyCheckTick = currentTick;
		} else {
			// Use cached result
			enemy = cachedNearbyEnemy;
			// Re-validate cached enemy is still alive and in range
			if (enemy != null && (!enemy.m_6084_()
					|| mob.m_20280_(enemy) > TeamConfig.COMMON.ambushDetectionRange.get()
							* TeamConfig.COMMON.ambushDetectionRange.get())) {
				cachedNearbyEnemy = null;
				enemy = null;
			}
		}

		// Always check if hurt by an enemy (overrides cache)
		LivingEntity hurtBy = mob.m_21188_();
		if (hurtBy != null && hurtBy.m_6084_()) {
			int teamId = TeamManager.getTeamId(mob.m_20148_());
			if (isValidThreat(hurtBy, teamId)) {
				enemy = hurtBy;
			}
		}

		// Adopt explicit vanilla target if present
		if (enemy == null) {
			LivingEntity vTarget = mob.m_5448_();
			if (vTarget != null && vTarget.m_6084_()) {
				int teamId2 = TeamManager.getTeamId(mob.m_20148_());
				if (isValidThreat(vTarget, teamId2)) {
					enemy = vTarget;
					if (TeamConfig.COMMON.debug.get()) {
						ApexCoreMod.LOGGER.info("[Guerrilla] {} - AMBUSH adopting vanilla target {}", mob.m_7755_().getString(), vTarget.m_7755_().getString());
					}
				}
			}
		}

		// If we found an enemy or were damaged by one, transition to ATTACK (respect reaction cooldown)
		if (enemy != null) {
			// This return also skips settling and cover re-evaluation for the tick.
			if (!com.weldalin.apexcore.ai.ReactionController.canReactToEnemy(mob, enemy)) {
				// Hold in AMBUSH state at cover until cooldown ends
				return;
			}
			currentTarget = enemy;
			currentPhase = GuerrillaPhase.ATTACK;

			// Choose a randomized shooting duration based on configured min/max
			int min = TeamConfig.COMMON.guerrillaShootDurationMin.get();
			int max = TeamConfig.COMMON.guerrillaShootDurationMax.get();
			// An inverted config collapses to min, so min 60 and max 20 give exactly 60. Otherwise
			// min 40 and max 100 give a span of 61 and a duration of 40 to 100 inclusive.
			if (max < min) max = min;
			int span = Math.max(1, (max - min + 1));
			attackTicksRemaining = min + mob.m_217043_().m_188503_(span);
			// Reset grace timer on phase entry
			engageLostGraceTicksRemaining = TeamConfig.COMMON.guerrillaEngageLostTargetGraceTicks.get();

			// Set natural vanilla target so ranged AI can use bow-hold and charge behavior
			mob.m_6710_(currentTarget);
			mob.m_21561_(true); // Aggro the target

			// Only pause navigation when we have clear line-of-sight; otherwise keep moving.
			boolean hasLos = false;
			try {
				hasLos = DetectionUtil.hasSmartLineOfSight(mob, currentTarget);
			} catch (Throwable ignored) {
				hasLos = false;
			}
			if (hasLos) {
				mob.m_21573_().m_26573_();
			}

			// Engage window starts now: begin soft-yield for the duration of the shooting window
			if (mob.m_9236_() != null) {
				// This window makes the continue check fail on the next tick, so the goal stops
				// and vanilla targeting runs for the whole shooting window.
				softYieldUntilTick = mob.m_9236_().m_46467_() + attackTicksRemaining;
			}

			if (TeamConfig.COMMON.debug.get()) {
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - AMBUSH → ATTACK: Detected enemy {} at dist {}",
						mob.m_7755_().getString(), enemy.m_7755_().getString(), (int) mob.m_20270_(enemy));
				ApexCoreMod.LOGGER.debug("[Guerrilla] {} - ATTACK: {} LoS; {} navigation",
						mob.m_7755_().getString(), hasLos ? "has" : "no", hasLos ? "stopping" : "allowing");
				if (mob.m_9236_() != null) {
					ApexCoreMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD until tick {} ({} ticks)",
							mob.m_7755_().getString(), softYieldUntilTick, attackTicksRemaining);
				}
			}
			return;
		}

		// If no enemy found, re-evaluate cover and settle
		boolean atCover = isAtCover();
		if (atCover) {
			// ticksInPosition counts only while the mob is at cover; leaving cover resets it along
			// with the settle log.
			ticksInPosition++;
			// Stop all movement and keep a stable posture
			mob.m_21573_().m_26573_();
			Vec3 lookPos = fireZone != null ? fireZone : (threatAtStart != null ? threatAtStart.pos : coverPos);
			// Maintain a gentle look toward expected threat
			mob.m_21563_().m_24946_(lookPos.f_82479_, lookPos.f_82480_ + 1.0, lookPos.f_82481_);
			if (TeamConfig.COMMON.debug.get() && !settledLogged && ticksInPosition >= 10) {
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - SETTLED at cover ({}, {}, {})", mob.m_7755_().getString(),
						(int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
				settledLogged = true;
			}
			// Re-evaluate cover every 100 ticks
			ticksSinceLastEval++;
			// ticksSinceLastEval counts only ticks spent at cover, and the world-tick check
			// prevents two re-evaluations within 100 game ticks.
			int reeval = 100;
			if (ticksSinceLastEval >= reeval) {
				if (currentTick - lastCoverReevaluationTick >= (reeval)) {
					reevaluateCover();
					lastCoverReevaluationTick = currentTick;
				}
				ticksSinceLastEval = 0;
			}
		} else {
			ticksInPosition = 0;
			settledLogged = false;
			// If we lost cover during AMBUSH, re-path once navigation is idle
			if (mob.m_21573_().m_26571_()) {
				TacticalCoverPlanner.moveToCover(mob, coverPos, 1.05D);
			}
		}
	}

	/**
	 * ATTACK phase: engage the current target; on losing it (after a grace
	 * period) transition to RETREAT
	 */
	private void tickAttackPhase() {
		// Validate target still exists
		if (currentTarget == null || !currentTarget.m_6084_()) {
			// If we lost our guerrilla target, but vanilla AI still has a valid target,
			// adopt that instead of immediately ending ATTACK.
			LivingEntity vTarget = mob.m_5448_();
			if (vTarget != null && vTarget.m_6084_() && isValidThreat(vTarget, TeamManager.getTeamId(mob.m_20148_()))) {
				currentTarget = vTarget;
			} else {
				// Respect engage grace period before exiting ATTACK
				if (engageLostGraceTicksRemaining <= 0) {
					currentPhase = GuerrillaPhase.RETREAT;
					retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
					retreatTarget = coverPos; // Default cover position
					mob.m_6710_(null);
					mob.m_21561_(false);
					// Clear subphase when switching to RETREAT
					attackSubphase = null;
					peekTargetPos = null;
					peekStopTick = 0L;
					if (TeamConfig.COMMON.debug.get()) {
						ApexCoreMod.LOGGER.info("[Guerrilla] {} - ATTACK → RETREAT: Target {} defeated or timeout",
								mob.m_7755_().getString(), (vTarget != null ? vTarget.m_7755_().getString()
										: (currentTarget != null ? currentTarget.m_7755_().getString() : "unknown")));
					}
					return;
				} else {
					engageLostGraceTicksRemaining--;
				}
			}
		}

		boolean isRanged = isRangedCombatant();

		// Keep looking at the target
		mob.m_21563_().m_24946_(currentTarget.m_20185_(), currentTarget.m_20188_(), currentTarget.m_20189_());

		if (!isRanged) {
			double distToEnemy2 = mob.m_20280_(currentTarget);
			double hold = TeamConfig.COMMON.guerrillaMeleeHoldDistance.get();
			// The hold distance is compared squared, so a hold distance of 6 means 36.
			if (distToEnemy2 > hold * hold) {
				// Beyond hold distance: stop navigation
				mob.m_21573_().m_26573_();
			} else {
				// Within hold distance: close in on the target
				try {
					Vec3 p = currentTarget.m_20182_();
					NavLimiter.maybeMoveTo(mob, p.f_82479_, p.f_82480_, p.f_82481_, 1.2);
				} catch (Throwable ignored) {
				}
			}
		} else {
			// Make sure vanilla AI is aware of the target so bow-hold/charge applies
			mob.m_6710_(currentTarget);
			mob.m_21561_(true);
			// Prepare the retreat back to cover
			currentPhase = GuerrillaPhase.RETREAT;
			retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
			retreatTarget = coverPos; // Default cover position
			mob.m_6710_(null);
			mob.m_21561_(false);
			// Clear subphase
			attackSubphase = null;
			peekTargetPos = null;
			peekStopTick = 0L;
			if (TeamConfig.COMMON.debug.get()) {
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - ATTACK → RETREAT: Target {} defeated or timeout",
						mob.m_7755_().getString(),
						(currentTarget != null ? currentTarget.m_7755_().getString() : "unknown"));
			}
		}
	}

	private boolean isRangedCombatant() {
		// Checks run cheapest first: mob type, held item class, use animation, then registry name.
		if (mob instanceof RangedAttackMob)
			return true;
		if (mob instanceof Pillager)
			return true;
		ItemStack main = mob.m_21205_();
		if (main == null || main.m_41619_())
			return false;
		if (main.m_41720_() instanceof ProjectileWeaponItem)
			return true;
		// UseAnim-based detection (BOW/CROSSBOW) for modded items
		var anim = main.m_41780_();
		if (anim == UseAnim.BOW || anim == UseAnim.CROSSBOW)
			return true;
		// Heuristic: registry path hints for gun mods
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(main.m_41720_());
		if (key != null) {
			String path = key.m_135815_().toLowerCase(Locale.ROOT);
			if (path.matches(".*gun(?![a-z]).*") || path.contains("firearm") || path.contains("rifle") || path.contains("pistol")
					|| path.contains("musket") || path.contains("shotgun")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * RETREAT phase: Return to a new cover position
	 */
	private void tickRetreatPhase() {
		// Whichever comes first, the timer running out or the mob reaching the target, returns to
		// AMBUSH with the retreat target as the new cover.
		if (retreatTicksRemaining <= 0 || (retreatTarget != null && mob.m_20238_(retreatTarget) < 4.0)) {
			// Reached new cover or timeout, transition back to AMBUSH
			coverPos = retreatTarget;
			currentPhase = GuerrillaPhase.AMBUSH;
			ticksInPosition = 0;
			currentTarget = null;

			if (TeamConfig.COMMON.debug.get()) {
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - RETREAT → AMBUSH: Reached new ambush position",
						mob.m_7755_().getString());
			}
			return;
		}

		// Navigate to retreat target
		if (retreatTarget != null) {
			double distToRetreat = mob.m_20238_(retreatTarget);

			if (distToRetreat > 4.0) {
				// Still moving toward retreat position
				TacticalCoverPlanner.moveToCover(mob, retreatTarget, 1.3D);
			} else {
				// Arrived at retreat position, stop
				mob.m_21573_().m_26573_();
			}

			// Logs once every 20 ticks of the countdown.
			if (TeamConfig.COMMON.debug.get() && retreatTicksRemaining % 20 == 0) {
				ApexCoreMod.LOGGER.debug("[Guerrilla] {} - RETREATING: Moving to new cover ({} ticks left)",
						mob.m_7755_().getString(), retreatTicksRemaining);
			}
		}

		// The counter runs down even with no retreat target, so the timeout always ends the phase.
		retreatTicksRemaining--;
	}

	private LivingEntity findNearbyEnemy() {
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		double range = TeamConfig.COMMON.ambushDetectionRange.get();
		// Per-team tick budget enforcement
		try {
			// The budget is consumed before any query. When it is spent the method reports no
			// enemy, and the caller caches that result for 10 ticks.
			if (mob.m_9236_() instanceof ServerLevel slb && !TeamTickBudget.tryConsume(slb, teamId)) {
				return null;
			}
		} catch (Throwable ignored) {}

		boolean useEnemyCache = false;
		try {
			useEnemyCache = TeamConfig.COMMON.perfEnabled.get()
					&& TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
		} catch (Throwable ignored) {}

		// The box grows by range on every side, so the search is a cube, not a sphere: range 24
		// around a 0.6-wide mob spans 48.6 blocks.
		AABB searchBox = mob.m_20191_().m_82400_(range);

		// Path 1: Precomputed enemy list
		if (useEnemyCache && mob.m_9236_() instanceof ServerLevel sl) {
			List<LivingEntity> candidates =
					TeamEnemyQueryCache.getEnemies(sl, teamId, mob.m_20182_(), range, 16, 512);
			// Cached candidates are rechecked here against this mob's box, threat rules and sight.
			if (candidates.isEmpty()) return null;
			LivingEntity candidateMatch = null;
			double candidateBestDist = Double.MAX_VALUE;
			for (LivingEntity e : candidates) {
				if (e == null || !e.m_6084_() || e == mob || e == leader) continue;
				if (!e.m_20191_().m_82381_(searchBox)) continue;
				if (!isValidThreat(e, teamId)) continue;
				if (!DetectionUtil.isSeenBy(mob, e)) continue;
				double d = mob.m_20280_(e);
				if (d < candidateBestDist) { candidateBestDist = d; candidateMatch = e; }
			}
			return candidateMatch;
		}

		// Path 2: Per-tick entity cache (avoids full AABB scan)
		boolean useTickCache = false;
		try {
			useTickCache = TeamConfig.COMMON.perfEnabled.get()
					&& TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
		} catch (Throwable ignored) {}

		List<LivingEntity> nearbyEntities;
		if (useTickCache && mob.m_9236_() instanceof ServerLevel sl) {
			nearbyEntities = TickEntityQueryCache.getLiving(sl, mob.m_20182_(), range, 16, 512);
		} else {
			// Without the tick cache, threat and sight are filtered inside the query, which is why
			// the loop below repeats the box and sight checks only for the tick-cache list.
			nearbyEntities = mob.m_9236_().m_6443_(LivingEntity.class, searchBox, e -> {
				if (e == mob || e == leader || !e.m_6084_())
					return false;
				if (!isValidThreat(e, teamId))
					return false;
				return DetectionUtil.isSeenBy(mob, e);
			});
		}
		if (nearbyEntities.isEmpty())
			return null;
		LivingEntity best = null;
		double bestDist = Double.MAX_VALUE;
		for (LivingEntity e : nearbyEntities) {
			if (e == null || !e.m_6084_() || e == mob || e == leader)
				continue;
			if (useTickCache && !e.m_20191_().m_82381_(searchBox))
				continue;
			if (!isValidThreat(e, teamId))
				continue;
			if (useTickCache && !DetectionUtil.isSeenBy(mob, e))
				continue;
			double d = mob.m_20280_(e);
			if (d < bestDist) {
				bestDist = d;
				best = e;
			}
		}
		return best;
	}

	private void findNewCoverPosition() {
		// Without a leader no retreat target is chosen, and retreatTarget keeps its value.
		if (leader == null)
			return;

		// First, try the normal planner but bias to fire zone hemisphere
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		TeamOrders.ThreatInfo current = TeamOrders.getLastThreat(teamId);
		if (current != null) {
			double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
			int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
			int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
			Vec3 newCover = TacticalCoverPlanner
					.findTeamCover(mob, teamId, TacticalCoverPlanner.Mode.AMBUSH, leader.m_20182_(), fireZone, radius,
							minH, samples)
					.map(TacticalCoverPlanner.CoverPlan::position).orElse(null);
			if (newCover != null) {
				// Encourage minor left/right variance
				Vec3 threatDir = current.pos.m_82546_(leader.m_20182_());
				if (threatDir.m_82556_() > 1.0E-4) {
					threatDir = threatDir.m_82541_();
					Vec3 right = new Vec3(-threatDir.f_82481_, 0, threatDir.f_82479_).m_82541_();
					// Apply a small, deterministic lateral offset using a simple hash based on mob
					// id and team
					int mobTeamId = TeamManager.getTeamId(mob.m_20148_());
					// Deterministic lateral jitter: mob id 7 on team 2 gives seed 9752415161,
					// which is odd, so the sign is +1. Bits 1 to 4 give 12, so the offset is 0.7 +
					// 12/16 = 1.45 blocks. The magnitude ranges from 0.7 to 1.6375.
					long seed = (long) mob.m_19879_() * 1103515245L + (long) mobTeamId * 1013904223L;
					double sign = ((seed & 1) == 0) ? -1.0 : 1.0;
					double mag = 0.7 + (((seed >>> 1) & 0xF) / 16.0);
					newCover = newCover.m_82549_(right.m_82490_(sign * mag));
				}
			}
			// A planned cover is accepted only if it lies more than 8 blocks from the current
			// cover; otherwise the random ring around the leader is used.
			if (newCover != null && newCover.m_82554_(coverPos) > 8.0) {
				retreatTarget = newCover;
				return;
			}
		}

		// Fallback: random position around the leader
		Vec3 leaderPos = leader.m_20182_();
		double angle = Math.toRadians(mob.m_217043_().m_188500_() * 360.0); // Random angle
		// The angle covers 0 to 360 degrees and the distance 8 to 16 blocks around the leader, at
		// the leader's height.
		double distance = 8.0 + mob.m_217043_().m_188500_() * 8.0; // 8-16 blocks away

		retreatTarget = leaderPos.m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
	}

	/**
	 * Re-evaluate cover position to keep ambush cover dynamic
	 */
	private void reevaluateCover() {
		int teamId = TeamManager.getTeamId(mob.m_20148_());

		// Find best cover (hemisphere-aware via fireZone)
		if (fireZone != null) {
			double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
			int minH = TeamConfig.COMMON.ambushMinBlockingHeight.get();
			int samples = TeamConfig.COMMON.ambushMaxSamples.get();
			Vec3 anchorPos = leader != null && leader.m_6084_() ? leader.m_20182_() : mob.m_20182_();
			Vec3 newCover = TacticalCoverPlanner
					.findTeamCover(mob, teamId, TacticalCoverPlanner.Mode.AMBUSH, anchorPos, fireZone, radius, minH,
							samples)
					.map(TacticalCoverPlanner.CoverPlan::position).orElse(null);

			// Only update if new cover is significantly different
			if (newCover != null && newCover.m_82554_(coverPos) > 5.0) {
				coverPos = snapCoverToReachable(newCover, anchorPos);
				ticksInPosition = 0; // Reset settle timer
				if (TeamConfig.COMMON.debug.get()) {
					ApexCoreMod.LOGGER.info("[Guerrilla] {} - COVER UPDATED to ({}, {}, {})",
							mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_,
							(int) coverPos.f_82481_);
				}
				// Reset settle log cadence for the new location
				lastLoggedCover = coverPos;
				settledLogged = false;
			}
		}
	}

	/**
	 * Check if mob is at cover position
	 */
	private boolean isAtCover() {
		if (coverPos == null)
			return false;
		double dx = mob.m_20185_() - coverPos.f_82479_;
		double dz = mob.m_20189_() - coverPos.f_82481_;
		double horiz2 = dx * dx + dz * dz;
		double dy = Math.abs(mob.m_20186_() - coverPos.f_82480_);
		// Consider reached if within ~1.5 blocks horizontally and within 2 blocks
		// vertically
		return horiz2 <= (1.5 * 1.5) && dy <= 2.0;
	}

	/**
	 * Snap the desired cover position to the nearest reachable position using
	 * pathfinding. If navigation cannot reach the desired point, try neighbor tiles
	 * including a small vertical band and pick the first with an existing path.
	 * Final fallback is anchorPos + a ring offset.
	 */
	private Vec3 snapCoverToReachable(Vec3 desired, Vec3 anchor) {
		if (desired == null)
			return null;
		PathNavigation nav = mob.m_21573_();
		// First, try direct path to desired (throttled using shared scheduler)
		Path p = null;
		// Each path attempt is gated by the shared scheduler; when its budget is spent no path is
		// built and the search falls through.
		if (PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
			p = nav.m_26524_(desired.f_82479_, desired.f_82480_, desired.f_82481_, 0);
		}
		if (p != null) {
			Node end = p.m_77395_();
			if (end != null) {
				// Node coordinates are block corners; +0.5 centres the point in the block
				// horizontally.
				Vec3 reached = new Vec3(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5);
				if (TeamConfig.COMMON.debug.get() && desired.m_82557_(reached) > 1.0) {
					ApexCoreMod.LOGGER.info(
							"[Guerrilla] {} - COVER SNAP to reachable ({}, {}, {}) from ({}, {}, {})",
							mob.m_7755_().getString(), (int) reached.f_82479_, (int) reached.f_82480_,
							(int) reached.f_82481_,
							(int) desired.f_82479_, (int) desired.f_82480_, (int) desired.f_82481_);
				}
				return reached;
			}
		}
		// Try neighbor search
		BlockPos center = new BlockPos((int) Math.floor(desired.f_82479_), (int) Math.floor(desired.f_82480_),
				(int) Math.floor(desired.f_82481_));
		// This allows up to 4 x 5 x 5 = 100 neighbour attempts, each gated. The first path with an
		// end node wins, starting from the lowest dy.
		for (int dy = -1; dy <= 2; dy++) {
			for (int dx = -2; dx <= 2; dx++) {
				for (int dz = -2; dz <= 2; dz++) {
					BlockPos bp = center.m_7918_(dx, dy, dz);
					Path test = null;
					if (PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
						test = nav.m_26524_(bp.m_123341_(), bp.m_123342_(), bp.m_123343_(), 0);
					}
					if (test != null && test.m_77395_() != null) {
						BlockPos snap = new BlockPos(test.m_77395_().f_77271_, test.m_77395_().f_77272_,
								test.m_77395_().f_77273_);
						Vec3 reached = new Vec3(snap.m_123341_() + 0.5, snap.m_123342_(), snap.m_123343_() + 0.5);
						if (TeamConfig.COMMON.debug.get()) {
							ApexCoreMod.LOGGER.info("[Guerrilla] {} - COVER NEARBY reachable at ({}, {}, {})",
									mob.m_7755_().getString(), (int) reached.f_82479_, (int) reached.f_82480_,
									(int) reached.f_82481_);
						}
						return reached;
					}
				}
			}
		}
		// Fallback: place at a ring around anchor to avoid soft-lock
		if (anchor != null) {
			double angle = Math.toRadians(mob.m_217043_().m_188500_() * 360.0);
			double dist = 6.0 + mob.m_217043_().m_188500_() * 6.0;
			Vec3 candidate = anchor.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
			if (TeamConfig.COMMON.debug.get()) {
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - COVER FALLBACK near anchor to ({}, {}, {})",
						mob.m_7755_().getString(), (int) candidate.f_82479_, (int) candidate.f_82480_,
						(int) candidate.f_82481_);
			}
			return candidate;
		}
		// Reached only when the anchor is null.
		return desired;
	}

	private boolean isValidThreat(LivingEntity entity, int teamId) {
		// Training arena isolation: never engage entities across arena boundaries
		if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, entity))
			return false;
		if (entity instanceof Player player && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(player))
			return false;

		int targetTeam = TeamManager.getTeamId(entity.m_20148_());

		// Same team ally — never a threat
		if (targetTeam == teamId)
			return false;

		// Any nonzero id, including negative zombie-team ids, is treated as a team here.
		if (targetTeam != 0) {
			// Allies are not threats unless secretly hostile
			if (AllianceManager.isAllied(teamId, targetTeam)) {
				if (!AllianceManager.isSecretHostile(teamId, targetTeam)) {
					return false; // ally — do not attack
				}
			}
			return true; // other team + not allied → always a threat
		}

		// Team 0 is unaffiliated; such entities are threats only when passive targeting is
		// allowed.
		if (TeamConfig.COMMON.preventPassiveTargeting.get()) {
			if (TeamConfig.COMMON.debug.get()) {
				ApexCoreMod.LOGGER.debug(
						"[Guerrilla] {} ignoring non-team entity {} (prevent_passive_targeting=true)",
						mob.m_7755_().getString(), entity.m_7755_().getString());
			}
			return false;
		}
		return true; // non-team entity — a threat when passive targeting is allowed
	}

	@Override
	public void m_8041_() {
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		boolean orderStillAmbush = TeamOrders.getOrder(teamId) == TeamOrders.Order.AMBUSH;
		// While the order is still AMBUSH, cover, phase and fire zone are kept so that a restart
		// reuses them.
		if (!orderStillAmbush) {
			// Clear movement and reset state
			mob.m_21573_().m_26573_();
			if (TeamConfig.COMMON.debug.get()) {
				ApexCoreMod.LOGGER.info("[Guerrilla] {} - AMBUSH STOP (team={}) clearing fireZone",
						mob.m_7755_().getString(), teamId);
			}
			coverPos = null;
			threatAtStart = null;
			leader = null;
			ticksInPosition = 0;
			ticksSinceLastEval = 0;
			currentPhase = GuerrillaPhase.AMBUSH;
			currentTarget = null;
			attackTicksRemaining = 0;
			retreatTicksRemaining = 0;
			retreatTarget = null;
			// This also clears the shared team fire zone, so the next AMBUSH start derives a new
			// one.
			TeamSuppressionGoal.clearSuppressionForTeam(teamId);
			fireZone = null;
			coverAnchorFireZone = null;
			lastLoggedCover = null;
			settledLogged = false;
			softYieldUntilTick = 0;
		}
	}
}
