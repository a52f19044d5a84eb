/*
 * Flags enemies that seem to be recovering so the team can interrupt them. Each call checks the
 * observer's current target, reports any signal, and stores the target's health so the next call
 * can spot a rise. A per-team timer admits one wider scan per interval. That scan ranks remembered
 * player contacts by distance and lets EnemyRecoveryInterruptPolicy pick one to report. Scan
 * times, health samples and a parsed config snapshot are kept in per-server maps, which clearTeam
 * and clearAll reset.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.EnemyContact;
import com.weldalin.apexcore.team.EnemyRecoveryInterruptPolicy;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

public final class EnemyRecoveryAwareness {
    /**
     * reported is true if the current target or the scan's winner was reported. The count includes
     * candidates whose evaluation threw, and it is 0 when no scan was admitted.
     */
    public record ObservationResult(boolean reported, boolean nearbyScanAdmitted, int nearbyCandidatesEvaluated) {}
    private record HealthSample(UUID target, float health) {}
    /**
     * The raw id lists are kept so config() can detect a change without reparsing.
     */
    private record ConfigSnapshot(List<String> healing, List<String> shielding, Set<ResourceLocation> healingIds, Set<ResourceLocation> shieldingIds, String healingObjective, String shieldingObjective) {}
    /**
     * The earliest tick at which each team's next nearby scan may run.
     */
    private static final Map<MinecraftServer, Map<Integer, Long>> NEXT_SCAN = new HashMap<>();
    /**
     * Keyed by the observing mob's UUID, holding one sample per observer.
     */
    private static final Map<MinecraftServer, Map<UUID, HealthSample>> HEALTH = new HashMap<>();
    private static final Map<MinecraftServer, ConfigSnapshot> CONFIG = new HashMap<>();

    private EnemyRecoveryAwareness() {}

    /**
     * Every early exit returns (false, false, 0); one call can report both the current target and
     * a scan winner.
     */
    public static ObservationResult observe(Mob observer, int teamId, long now) {
        if (!(observer.m_9236_() instanceof ServerLevel level) || observer.m_20194_() == null || teamId <= 0) return new ObservationResult(false, false, 0);
        // Turning the feature off wipes the team's scan time, the server's health samples and the
        // team's recovery interrupt.
        if (!enabled()) { clearTeam(observer.m_20194_(), teamId); TeamOrders.clearRecoveryInterrupt(teamId, now); return new ObservationResult(false, false, 0); }
        TeamRole role = TeamManager.getRole(observer.m_20148_());
        if (role != TeamRole.MEMBER && role != TeamRole.EDGE) return new ObservationResult(false, false, 0);

        ConfigSnapshot config = config(observer.m_20194_());
        Set<UUID> helpers = PlayerReviveCompat.recoveryHelperSnapshot(observer.m_20194_(), now);
        boolean reported = false;
        LivingEntity current = observer.m_5448_();
        // The current target must be in this level, alive, not the observer and not a suppression
        // dummy. It must also be a valid enemy for the team and seen by the observer.
        if (validCurrent(level, observer, teamId, current)) {

            EnemyRecoveryInterruptPolicy.CandidateFacts facts = facts(observer, current, true, config, helpers);
            if (facts.signal() != TeamOrders.ThreatSignal.NONE) { report(teamId, current, now, facts); reported = true; }
            // The sample is stored after facts() ran, so the rise check compares against the
            // previous call's reading.
            remember(observer.m_20194_(), observer.m_20148_(), current);
        }
        // A successful admit books the next slot, even if no candidate then qualifies.
        boolean admitted = admit(observer.m_20194_(), teamId, now);
        int evaluated = 0;
        if (admitted) {
            List<LivingEntity> ordered = new ArrayList<>();
            // Contacts older than the stealth grace period are skipped. With a grace of 100 at
            // tick 1000, a contact updated at 900 is kept and one updated at 899 is not.
            long maxAge = SoundAttractHelper.getStealthGracePeriodTicks();
            for (EnemyContact contact : TeamBattlefieldMemory.snapshot(teamId, level.m_46472_().m_135782_().toString(), now).contacts())
                if (contact.targetUuid() != null && now - contact.lastUpdatedTick() <= maxAge) {
                    LivingEntity candidate = find(level, contact.targetUuid());
                    // Memory candidates must be live ServerPlayers; the current target is excluded
                    // because it was handled above.
                    if (candidate != current && validMemoryPlayer(teamId, candidate)) ordered.add(candidate);
                }
            // Nearest first, with the UUID string breaking ties so the order stays stable between
            // calls.
            ordered.sort(Comparator.<LivingEntity>comparingDouble(observer::m_20280_).thenComparing(e -> e.m_20148_().toString()));
            EnemyRecoveryInterruptPolicy.CandidateFacts best = null;
            for (LivingEntity candidate : ordered) {
                if (evaluated >= 32) break;
                evaluated++;
                try {
                    EnemyRecoveryInterruptPolicy.CandidateFacts candidateFacts = facts(observer, candidate, false, config, helpers);
                    // Ranking between candidates lives in the policy's choose; candidates with no
                    // signal never reach it.
                    if (candidateFacts.signal() != TeamOrders.ThreatSignal.NONE) best = EnemyRecoveryInterruptPolicy.choose(best, List.of(candidateFacts));
                } catch (Throwable ignored) {}
            }
            // The winner is looked up again by UUID, and nothing is reported if it has left the
            // level.
            if (best != null) { LivingEntity entity = find(level, best.uuid()); if (entity != null) { report(teamId, entity, now, best); reported = true; } }
        }
        return new ObservationResult(reported, admitted, evaluated);
    }

    private static boolean enabled() { return safeBool(() -> TeamConfig.COMMON.enemyRecoveryInterruptEnabled.get(), true); }
    private static LivingEntity find(ServerLevel level, UUID uuid) { return uuid == null ? null : level.m_8791_(uuid) instanceof LivingEntity living ? living : null; }
    private static boolean validCurrent(ServerLevel level, Mob observer, int teamId, LivingEntity candidate) { return candidate != null && candidate.m_9236_() == level && candidate.m_6084_() && candidate != observer && !SuppressionDummyUtil.isSuppressionDummy(candidate) && TeamManager.isValidEnemyForTeam(teamId, candidate) && DetectionUtil.isSeenBy(observer, candidate); }
    private static boolean validMemoryPlayer(int teamId, LivingEntity candidate) { return candidate instanceof ServerPlayer player && player.m_6084_() && TeamManager.isValidEnemyForTeam(teamId, player); }
    private static boolean tagged(LivingEntity e) { return e.m_19880_().contains("tm_reviving") || e.m_19880_().contains("tm_reviving_lock"); }

    /**
     * revive comes from the reviving tags or the helper snapshot. healing and shielding come from
     * either hand holding a configured item. A kind of item that is not held gets UNKNOWN and a
     * count of -1.
     */
    private static EnemyRecoveryInterruptPolicy.CandidateFacts facts(Mob observer, LivingEntity candidate, boolean current, ConfigSnapshot config, Set<UUID> helpers) {
        ItemStack main = candidate.m_21205_(), off = candidate.m_21206_();
        boolean healing = matches(main, config.healingIds) || matches(off, config.healingIds);
        boolean shielding = matches(main, config.shieldingIds) || matches(off, config.shieldingIds);
        boolean revive = tagged(candidate) || helpers.contains(candidate.m_20148_());
        // No samples exist for this server until the first remembered target
        Map<UUID, HealthSample> samples = HEALTH.get(observer.m_20194_());
        HealthSample previous = samples == null ? null : samples.get(observer.m_20148_());
        float health = candidate.m_21223_();
        // A rise needs the current target, this observer's sample on the same UUID, and a gain
        // above 0.5. For example, 10.0 then 10.6 counts, but 10.0 then 10.5 does not. Memory
        // candidates never rise.
        boolean rise = current && previous != null && previous.target().equals(candidate.m_20148_()) && health > previous.health() + 0.5F;
        // Low means at most 30% of max health: 6 of 20 is low, 6.5 of 20 is not. A max health of
        // zero is never low.
        boolean low = candidate.m_21233_() > 0.0F && health / candidate.m_21233_() <= 0.30F;
        EnemyRecoveryInterruptPolicy.ResourceFacts resources = new EnemyRecoveryInterruptPolicy.ResourceFacts(
                healing ? score(candidate, config.healingObjective) : EnemyRecoveryInterruptPolicy.ResourceState.UNKNOWN,
                shielding ? score(candidate, config.shieldingObjective) : EnemyRecoveryInterruptPolicy.ResourceState.UNKNOWN,
                healing ? scoreValue(candidate, config.healingObjective) : -1,
                shielding ? scoreValue(candidate, config.shieldingObjective) : -1);
        return new EnemyRecoveryInterruptPolicy.CandidateFacts(candidate.m_20148_(), revive, healing, shielding, rise, low, current, observer.m_20280_(candidate), resources);
    }
    private static boolean matches(ItemStack stack, Set<ResourceLocation> ids) { return !stack.m_41619_() && ids.contains(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())); }
    /**
     * The Integer.MIN_VALUE sentinel from scoreValue becomes UNKNOWN.
     */
    private static EnemyRecoveryInterruptPolicy.ResourceState score(LivingEntity entity, String name) { int value = scoreValue(entity, name); return value == Integer.MIN_VALUE ? EnemyRecoveryInterruptPolicy.ResourceState.UNKNOWN : EnemyRecoveryInterruptPolicy.resourceState(true, value); }
    /**
     * Returns Integer.MIN_VALUE when the level is not a ServerLevel, the name is null or blank,
     * the objective is missing, or the entity has no score on it.
     */
    private static int scoreValue(LivingEntity entity, String name) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || name == null || name.isBlank()) return Integer.MIN_VALUE;
        Scoreboard board = level.m_6188_(); Objective objective = board.m_83477_(name);
        if (objective == null) return Integer.MIN_VALUE;
        String holder = entity.m_6302_();
        if (!board.m_83461_(holder, objective)) return Integer.MIN_VALUE;
        return board.m_83471_(holder, objective).m_83400_();
    }

    /**
     * The memory expiry comes from the policy, using the configured base, stocked and revive
     * lengths. These fall back to 40, 80 and 100 when the config cannot be read.
     */
    private static void report(int teamId, LivingEntity entity, long now, EnemyRecoveryInterruptPolicy.CandidateFacts facts) {
        int base = safeInt(() -> TeamConfig.COMMON.enemyRecoveryBaseMemoryTicks.get(), 40);
        int stocked = safeInt(() -> TeamConfig.COMMON.enemyRecoveryStockedMemoryTicks.get(), 80);
        int revive = safeInt(() -> TeamConfig.COMMON.enemyRecoveryReviveMemoryTicks.get(), 100);
        TeamOrders.ThreatSignal signal = facts.signal();
        long expires = EnemyRecoveryInterruptPolicy.expiry(now, signal, facts.resources(), base, stocked, revive);
        TeamOrders.Order suggestion = safeBool(() -> TeamConfig.COMMON.onslaughtDirectiveEnabled.get(), true) ? TeamOrders.Order.ONSLAUGHT : TeamOrders.Order.NONE;
        TeamOrders.reportThreat(teamId, entity.m_20182_(), entity.m_7755_().getString(), now, entity.m_20148_(), suggestion, signal, expires, facts.resources().observedResourceCount());
    }
    /**
     * The first call always passes because the default is Long.MIN_VALUE. With an interval of 20,
     * a scan at 100 sets the next slot to 120, so 110 is refused and 120 is admitted.
     */
    private static boolean admit(MinecraftServer server, int teamId, long now) { Map<Integer, Long> map = NEXT_SCAN.computeIfAbsent(server, s -> new HashMap<>()); long next = map.getOrDefault(teamId, Long.MIN_VALUE); if (now < next) return false; int interval = SoundAttractHelper.getStealthCheckIntervalTicks(); map.put(teamId, now + interval); return true; }
    /**
     * Overwrites the observer's single sample, so switching targets drops the old reading.
     */
    private static void remember(MinecraftServer server, UUID analyst, LivingEntity target) { HEALTH.computeIfAbsent(server, s -> new HashMap<>()).put(analyst, new HealthSample(target.m_20148_(), target.m_21223_())); }
    /**
     * Only the two item-id lists are compared; objective names are read only when the snapshot is
     * rebuilt. Entries that fail to parse are dropped from the sets but stay in the lists.
     */
    private static ConfigSnapshot config(MinecraftServer server) { List<String> healing = new ArrayList<>(safeList(() -> (List) TeamConfig.COMMON.enemyRecoveryHealingItemIds.get(), List.of())), shielding = new ArrayList<>(safeList(() -> (List) TeamConfig.COMMON.enemyRecoveryShieldingItemIds.get(), List.of())); ConfigSnapshot old = CONFIG.get(server); if (old != null && old.healing.equals(healing) && old.shielding.equals(shielding)) return old; Set<ResourceLocation> h = new HashSet<>(), s = new HashSet<>(); for (String e : healing) { ResourceLocation id = ResourceLocation.m_135820_(e); if (id != null) h.add(id); } for (String e : shielding) { ResourceLocation id = ResourceLocation.m_135820_(e); if (id != null) s.add(id); } ConfigSnapshot result = new ConfigSnapshot(List.copyOf(healing), List.copyOf(shielding), Set.copyOf(h), Set.copyOf(s), safeString(() -> TeamConfig.COMMON.enemyRecoveryHealingScoreboardObjective.get(), ""), safeString(() -> TeamConfig.COMMON.enemyRecoveryShieldingScoreboardObjective.get(), "")); CONFIG.put(server, result); return result; }
    /**
     * Removes this team's scan time but every health sample on the server, since samples are keyed
     * by observer, not by team.
     */
    public static void clearTeam(MinecraftServer server, int teamId) { if (server == null) return; Map<Integer, Long> scans = NEXT_SCAN.get(server); if (scans != null) scans.remove(teamId); HEALTH.remove(server); }

    public static void clearAll() { NEXT_SCAN.clear(); HEALTH.clear(); CONFIG.clear(); PlayerReviveCompat.clearRecoveryHelperSnapshot(); }
    /**
     * Any throw or null from the supplier gives the fallback, and the same holds for the three
     * helpers below.
     */
    private static boolean safeBool(Supplier<Boolean> supplier, boolean fallback) { try { Boolean value = supplier.get(); return value != null ? value : fallback; } catch (Throwable ignored) { return fallback; } }
    private static int safeInt(Supplier<Integer> supplier, int fallback) { try { Integer value = supplier.get(); return value != null ? value : fallback; } catch (Throwable ignored) { return fallback; } }
    private static String safeString(Supplier<String> supplier, String fallback) { try { String value = supplier.get(); return value != null ? value : fallback; } catch (Throwable ignored) { return fallback; } }
    private static <T> List<T> safeList(Supplier<List<T>> supplier, List<T> fallback) { try { List<T> value = supplier.get(); return value != null ? value : fallback; } catch (Throwable ignored) { return fallback; } }
}
