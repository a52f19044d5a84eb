/*
 * Connects the team system to SA, an optional mod, without compile-time links. initReflection
 * looks up SA's classes, fields and methods once and keeps them in static handles, and each later
 * method checks the present flag or the handles it needs, then does nothing or falls back when
 * they are missing. pushOurMappingIntoSA tags each member with its role and then rebuilds SA's
 * per-world leader, follower, edge and deserter tables from our teams. setDeserter edits SA's
 * deserter set for a single mob. ensureGoalsFor gates a mob through quarantine and the
 * participation policy and then installs role-specific goals, each only if absent, so repeated
 * calls are harmless. getDynamicScentAnchor reads SA scent nodes to project where a target is
 * heading, and reflective failures end as null or a no-op instead of an exception.
 */
package com.weldalin.apexcore.integration;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.DownedReviveSupportGoal;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.DeserterQuarantine;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.TeamRole;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Soft integration with Sound Attract (SA). Uses reflection and event-bus observation
 * only — SA source is never modified.
 */
public final class SoundAttractIntegrator {

    // presence flag
    private static boolean present = false;
    // reflection
    private static Class<?> saEventsClass;
    /**
     * Set only when initReflection finds this field on SA's events class. A failed lookup leaves
     * it null and is swallowed without logging, and it does not clear the present flag.
     */
    private static java.lang.reflect.Field fInitialDelayHasPassed;
    /**
     * Lets the missing-SA warning in ensureGoalsFor fire on the first call only; later calls
     * without SA take the fallback path silently.
     */
    private static boolean tm_warnedSaAbsentEnsureGoals = false;
    // MobGroupManager reflection
    private static Class<?> saGroupManagerClass;
    /**
     * Both methods are invoked with a null receiver, so they are static on the group manager.
     * mGetData takes a ResourceLocation built from the level and returns that world's data object,
     * which the pf* field handles below are read from.
     */
    private static Method mPromoteDeserter, mGetData;
    /**
     * Fields of the group manager's nested PerWorldData class, resolved one after another in a
     * single try block, so a failure leaves the later ones null. Callers test each handle they
     * need before reading any of them.
     */
    private static Field pfUuidToLeader, pfLeaders, pfLastEdgeMobMap, pfDeserterUuids;
    // RaidPlanManager reflection
    private static Class<?> saRaidManagerClass;
    /**
     * notifyRaidMessages reads these raid handles and returns at once unless the manager class and
     * all five field handles are non-null.
     */
    private static Field pfRaidData;
    private static Class<?> saRaidPerWorldDataClass;
    private static Field pfLeaderToRaid;
    private static Class<?> saRaidClass;
    private static Field pfRaidTarget, pfRaidTicksRemaining, pfRaidAdvancing;
    // ScentManager reflection (for dynamic anchor to edge)
    private static Class<?> saScentManagerClass;
    private static Class<?> saScentNodeClass;
    /**
     * Read as a static field and cast to a Forge Capability, which _getDynamicScentAnchor passes
     * to the ServerLevel to reach SA's scent manager for that level.
     */
    private static Field fScentManagerInstance;
    /**
     * Called with a ChunkPos, and its result is cast to a List of scent node objects.
     */
    private static Method mGetNodesInArea;
    /**
     * Getters on the scent node class, used in this order. The entity UUID matches the target, the
     * numeric strength filters weak nodes, the long timestamp orders nodes and checks staleness,
     * and the BlockPos feeds the extrapolation.
     */
    private static Method mNodeGetEntityId;
    private static Method mNodeGetStrength;
    private static Method mNodeGetTimestamp;
    private static Method mNodeGetBlockPos;
    // Tracking maps for SA data sync
    private static final ConcurrentHashMap<UUID,UUID> proxyLeaderToPlayerLeader = new ConcurrentHashMap<>();
    /**
     * Holds leader UUIDs that have already received the scheduled message; the set below does the
     * same for the advancing message. A true result from add is the send-once test, and
     * notifyRaidMessages prunes leaders that have left the raid map.
     */
    private static final java.util.Set<UUID> notifiedScheduled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final java.util.Set<UUID> notifiedAdvancing = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Reflection caches to reduce overhead
    private static final java.util.concurrent.ConcurrentHashMap<String, Optional<Class<?>>> tm_goalClassCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Stores one result per goal class for the public (Mob, double) constructor lookup. Like the
     * class-name cache above it, it also keeps empty results, so a failed lookup is never repeated
     * for that class.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Class<?>, Optional<java.lang.reflect.Constructor<?>>> tm_mobSpeedCtorCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Resolve Sound Attract classes/fields/methods via reflection. Marks the integration
     * absent if Sound Attract is missing; optional parts that fail are logged at debug level.
     */
    public static void initReflection() {
        // Only a missing events class counts as SA being absent. Each optional part below sits in
        // its own try so that its failure leaves only its own handles null and does not undo
        // detection.
        try {
            saEventsClass = Class.forName("com.example.soundattract.event.SoundAttractionEvents");
            // Optional initial-delay flag
            try {
                // Failures here are ignored without logging, whereas the groups below log when
                // debug is on.
                fInitialDelayHasPassed = saEventsClass.getDeclaredField("initialDelayHasPassed");
                fInitialDelayHasPassed.setAccessible(true);
            } catch (Throwable ignored) {}

            // MobGroupManager reflection (optional)
            try {
                // If the group manager class fails to load, none of its method or field handles
                // get set, and setDeserter and pushOurMappingIntoSA then return early.
                saGroupManagerClass = Class.forName("com.example.soundattract.ai.MobGroupManager");
                // methods
                try { mPromoteDeserter = saGroupManagerClass.getDeclaredMethod("promoteToDeserter", Class.forName("net.minecraft.world.entity.Mob")); mPromoteDeserter.setAccessible(true); } catch (Throwable ignored) {}
                // The ResourceLocation parameter type matches what setDeserter and
                // pushOurMappingIntoSA pass. If the lookup fails, the table-sync methods do
                // nothing.
                try { mGetData = saGroupManagerClass.getDeclaredMethod("getData", net.minecraft.resources.ResourceLocation.class); mGetData.setAccessible(true); } catch (Throwable t) { if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[TeamManagement] Could not resolve SA MobGroupManager.getData: {}", t.toString()); }
                // inner class PerWorldData
                try {
                    // PerWorldData is found by simple name among the declared nested classes
                    // because this code cannot name the type directly. If no nested class matches,
                    // all four pf* handles stay null.
                    Class<?> perWorldDataCls = null;
                    for (Class<?> inner : saGroupManagerClass.getDeclaredClasses()) {
                        if (inner.getSimpleName().equals("PerWorldData")) { perWorldDataCls = inner; break; }
                    }
                    if (perWorldDataCls != null) {
                        pfUuidToLeader = perWorldDataCls.getDeclaredField("uuidToLeader"); pfUuidToLeader.setAccessible(true);
                        pfLeaders = perWorldDataCls.getDeclaredField("leaders"); pfLeaders.setAccessible(true);
                        pfLastEdgeMobMap = perWorldDataCls.getDeclaredField("lastEdgeMobMap"); pfLastEdgeMobMap.setAccessible(true);
                        pfDeserterUuids = perWorldDataCls.getDeclaredField("deserterUuids"); pfDeserterUuids.setAccessible(true);
                    }
                } catch (Throwable t) { if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[TeamManagement] Could not access SA MobGroupManager.PerWorldData fields: {}", t.toString()); }
            } catch (Throwable t) { if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[TeamManagement] Could not resolve SA MobGroupManager or its methods: {}", t.toString()); }

            // ScentManager reflection (optional)
            try {
                // Both classes must load and all five members must resolve in order. The first
                // failure stops the block and leaves the later handles null.
                saScentManagerClass = Class.forName("com.example.soundattract.scents.ScentManager");
                saScentNodeClass = Class.forName("com.example.soundattract.scents.ScentNode");
                // static INSTANCE capability singleton
                fScentManagerInstance = saScentManagerClass.getDeclaredField("INSTANCE"); fScentManagerInstance.setAccessible(true);
                mGetNodesInArea = saScentManagerClass.getDeclaredMethod("getNodesInArea", ChunkPos.class); mGetNodesInArea.setAccessible(true);

                mNodeGetEntityId = saScentNodeClass.getDeclaredMethod("getEntityId"); mNodeGetEntityId.setAccessible(true);
                mNodeGetStrength = saScentNodeClass.getDeclaredMethod("getStrength"); mNodeGetStrength.setAccessible(true);
                mNodeGetTimestamp = saScentNodeClass.getDeclaredMethod("getTimestamp"); mNodeGetTimestamp.setAccessible(true);
                mNodeGetBlockPos = saScentNodeClass.getDeclaredMethod("getBlockPos"); mNodeGetBlockPos.setAccessible(true);
            } catch (Throwable t) { if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[TeamManagement] Could not resolve SA ScentManager or ScentNode: {}", t.toString()); }

            // Reached whenever the events class loaded, even if every optional block above failed,
            // so present alone does not mean that a given handle is usable.
            present = true;
            if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.info("[TeamManagement] Detected Sound Attract; integration enabled.");
        } catch (ClassNotFoundException e) {
            present = false;
            // Logged at warn no matter what the debug setting is, because ensureGoalsFor then runs
            // its SA-free fallback path for every call.
            ApexCoreMod.LOGGER.warn("[TeamManagement] Sound Attract not found. Running with fallback integration.");
        }
    }

    // ---- Deserter replacement ----
    public static void setDeserter(ServerLevel level, Mob mob, boolean deserter) {
        // Adds the mob's UUID to SA's deserter set for this level when deserter is true and
        // removes it otherwise. It returns quietly when SA, either handle or the set itself is
        // missing.
        if (!present) return;
        if (level == null || mob == null) return;
        try {
            if (mGetData == null || pfDeserterUuids == null) return;
            // The receiver is null because getData is static. The argument is the ResourceLocation
            // taken from the level, so each dimension has its own data.
            Object perWorldData = mGetData.invoke(null, level.m_46472_().m_135782_());
            @SuppressWarnings("unchecked")
            Set<java.util.UUID> deserterUuids = (Set<java.util.UUID>) pfDeserterUuids.get(perWorldData);
            if (deserterUuids == null) return;
            // The set is edited in place inside SA's live data, so no write-back is needed. Adding
            // an existing UUID or removing an absent one changes nothing.
            if (deserter) deserterUuids.add(mob.m_20148_()); else deserterUuids.remove(mob.m_20148_());
        } catch (Throwable ignored) { /* SA internals may have changed */ }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (!present) return;
    }

    @SubscribeEvent
    public static void onLevelTick(net.minecraftforge.event.TickEvent.LevelTickEvent event) {
        if (!present) return;
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel)) return;
    }

    /**
     * For each raid leader that is a proxy for a player, this sends that player one message when
     * the raid is scheduled and another when it starts advancing. It returns without effect if any
     * raid handle, the data map, this world's entry or the leader map is missing.
     */
    @SuppressWarnings("unchecked")
    private static void notifyRaidMessages(ServerLevel level) throws Exception {
        if (saRaidManagerClass == null || pfRaidData == null || pfLeaderToRaid == null || pfRaidTarget == null || pfRaidTicksRemaining == null || pfRaidAdvancing == null) return;
        // The raid data map is read as a static field and keyed by the same per-world
        // ResourceLocation as the group manager data.
        Map<ResourceLocation, Object> data = (Map<ResourceLocation, Object>) pfRaidData.get(null);
        if (data == null) return;
        Object perWorldData = data.get(level.m_46472_().m_135782_());
        if (perWorldData == null) return;
        Map<Mob, Object> leaderToRaid = (Map<Mob, Object>) pfLeaderToRaid.get(perWorldData);
        if (leaderToRaid == null) return;

        // Collects every leader seen in this pass, including those that get no message, so that
        // the notified sets can be pruned after the loop.
        Set<UUID> currentLeaders = new HashSet<>();
        for (Map.Entry<Mob, Object> e : leaderToRaid.entrySet()) {
            Mob leader = e.getKey();
            if (leader == null) continue;
            currentLeaders.add(leader.m_20148_());
            Object raid = e.getValue();
            if (raid == null) continue;
            BlockPos target = (BlockPos) pfRaidTarget.get(raid);
            int ticksRemaining = (int) pfRaidTicksRemaining.get(raid);
            boolean advancing = (boolean) pfRaidAdvancing.get(raid);

            // Only leaders recorded by pushOurMappingIntoSA as proxies for a player have anyone to
            // notify, so raids led by ordinary mobs are skipped after being counted as current.
            UUID playerLeader = proxyLeaderToPlayerLeader.get(leader.m_20148_());
            if (playerLeader == null) continue;
            MinecraftServer server = level.m_7654_();
            ServerPlayer sp = null;
            // Scans the online player list to match the UUID. If the player is offline, the entry
            // is skipped, but the leader stays current so that its notified flags survive.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (p.m_20148_().equals(playerLeader)) { sp = p; break; }
            }
            if (sp == null) continue;

            // Scheduled message when scheduled and not advancing
            if (ticksRemaining > 0 && !advancing) {
                // A scheduled raid that is not yet advancing notifies once per leader. The seconds
                // use integer division by 20 ticks, so 59 ticks shows as 2s, and the max clamps
                // any negative value to 0.
                if (notifiedScheduled.add(leader.m_20148_())) {
                    int secs = Math.max(0, ticksRemaining / 20);
                    sp.m_5661_(Component.m_237113_(String.format("[Raid] Scheduled at %d %d %d in %ds", target.m_123341_(), target.m_123342_(), target.m_123343_(), secs)).m_130940_(ChatFormatting.GRAY), true);
                }
            }
            // Advancing message, once per leader
            if (advancing) {
                // A raid first seen already advancing gets only this message. One seen while
                // scheduled gets both, the GO message arriving once the advancing flag turns true.
                if (notifiedAdvancing.add(leader.m_20148_())) {
                    sp.m_5661_(Component.m_237113_(String.format("[Raid] GO to %d %d %d", target.m_123341_(), target.m_123342_(), target.m_123343_())).m_130940_(ChatFormatting.GOLD), true);
                }
            }
        }
        // Dropping leaders that are no longer in the raid map means a leader whose raid ended gets
        // notified again for its next raid.
        notifiedScheduled.removeIf(u -> !currentLeaders.contains(u));
        notifiedAdvancing.removeIf(u -> !currentLeaders.contains(u));
    }

    /**
     * Replaces SA's per-world leader tables with our team layout instead of merging with them.
     * teams maps a team id to TeamInfo and memberRole gives each member's role, and an empty or
     * null role map ends the call before anything changes.
     */
    public static void pushOurMappingIntoSA(ServerLevel level,
                                            Map<Integer, com.weldalin.apexcore.team.TeamManager.TeamInfo> teams,
                                            Map<UUID, TeamRole> memberRole) {
        // Guard against null/empty inputs
        if (memberRole == null || memberRole.isEmpty()) return;

        // Keep sat:role tags on entities in sync
        proxyLeaderToPlayerLeader.clear();
        // Role tags are written before the SA check, so they stay in sync even without SA.
        // Entities not found in this level or not living are skipped, and a null role is written
        // as MEMBER's tag.
        for (Map.Entry<UUID, TeamRole> e : memberRole.entrySet()) {
            var ent = level.m_8791_(e.getKey());
            if (ent instanceof net.minecraft.world.entity.LivingEntity le) {
                try {
                    String tagRole = e.getValue() == null ? TeamRole.MEMBER.tag : e.getValue().tag;
                    net.minecraft.nbt.CompoundTag tag = le.getPersistentData();
                    tag.m_128359_("sat:role", tagRole);
                } catch (Throwable ignored) {}
            }
        }

        // If SA internals are not available, we're done (we've already synced roles)
        try {
            // From here on, any missing handle or reflective exception ends the rebuild silently.
            // The three tables are cleared before being refilled, so an exception partway leaves
            // SA holding only the teams processed so far.
            if (!present) return;
            if (mGetData == null || pfUuidToLeader == null || pfLeaders == null || pfLastEdgeMobMap == null || pfDeserterUuids == null) return;

            Object perWorldData = mGetData.invoke(null, level.m_46472_().m_135782_());
            @SuppressWarnings("unchecked") Map<UUID, Mob> uuidToLeader = (Map<UUID, Mob>) pfUuidToLeader.get(perWorldData);
            @SuppressWarnings("unchecked") List<WeakReference<Mob>> leaders = (List<WeakReference<Mob>>) pfLeaders.get(perWorldData);
            @SuppressWarnings("unchecked") Map<Mob, Set<Mob>> lastEdgeMobMap = (Map<Mob, Set<Mob>>) pfLastEdgeMobMap.get(perWorldData);
            @SuppressWarnings("unchecked") Set<UUID> deserterUuids = (Set<UUID>) pfDeserterUuids.get(perWorldData);

            // The deserter set is not cleared. Earlier entries persist and are only added to or
            // trimmed by the loops below.
            if (uuidToLeader != null) uuidToLeader.clear();
            if (leaders != null) leaders.clear();
            if (lastEdgeMobMap != null) lastEdgeMobMap.clear();

            // Populate from teams
            for (var t : teams.values()) {
                // A team with no leader UUID contributes nothing, not even deserter entries for
                // its members.
                if (t.leader == null) continue;

                // Filter members by role (only simulate ACTIVE team members)
                List<Mob> eligibleMembers = new ArrayList<>();
                // Only members loaded in this level as Mobs are checked. A member with no role
                // entry counts as MEMBER, and one the policy rejects goes into SA's deserter set.
                // For example, a rejected member ends up in deserterUuids and is never mapped in
                // uuidToLeader.
                for (UUID memberId : t.members) {
                    var memberEntity = level.m_8791_(memberId);
                    if (memberEntity instanceof Mob memberMob) {
                        TeamRole role = memberRole.getOrDefault(memberId, TeamRole.MEMBER);
                        if (TeamParticipationPolicy.canUseTeamSystems(role, t.isDumbTeam)) {
                            eligibleMembers.add(memberMob);
                        } else {
                            deserterUuids.add(memberId);
                        }
                    }
                }

                // Dumb team barred from group intelligence
                if (t.isDumbTeam) continue;

                // Reached only for teams that are not dumb; dumb teams have already recorded their
                // ineligible members as deserters above.
                var leaderEntityRaw = level.m_8791_(t.leader);
                Mob leaderMob = null;
                UUID playerLeaderUuid = null;

                // A mob leader is tested as if its team were not dumb. If it fails, it is marked a
                // deserter and the whole team is skipped, so its members get no leader mapping in
                // this pass.
                if (leaderEntityRaw instanceof Mob lm) {
                    TeamRole leaderRole = memberRole.getOrDefault(lm.m_20148_(), TeamRole.MEMBER);
                    if (!TeamParticipationPolicy.canUseTeamSystems(leaderRole, false)) {
                        deserterUuids.add(lm.m_20148_());
                        continue;
                    }
                    leaderMob = lm;
                } else if (leaderEntityRaw instanceof net.minecraft.world.entity.player.Player pl) {
                    // A player cannot go into SA's Mob tables, so a proxy mob is chosen: the first
                    // eligible member listed in edges, else the first eligible member, else none.
                    // For example, eligible [A, B] with only B an edge picks B.
                    playerLeaderUuid = pl.m_20148_();
                    leaderMob = eligibleMembers.stream()
                            .filter(candidate -> t.edges.contains(candidate.m_20148_()))
                            .findFirst()
                            .orElseGet(() -> eligibleMembers.stream().findFirst().orElse(null));

                    // Store proxy leader if we selected one
                    if (leaderMob != null) {
                        // Lets notifyRaidMessages route raid messages for this proxy to the real
                        // player.
                        proxyLeaderToPlayerLeader.put(leaderMob.m_20148_(), playerLeaderUuid);
                    }
                }

                // Stops for a player-led team with no eligible loaded members, and for a leader
                // that is not loaded or is neither a Mob nor a Player.
                if (leaderMob == null) continue;

                // check if leader already present
                boolean alreadyLeader = false;
                // Compares by identity against the weak references. Since the list was cleared
                // above, this only catches a mob already added earlier in the same pass, so one
                // mob never appears twice.
                for (WeakReference<Mob> ref : leaders) {
                    Mob m = ref.get();
                    if (m == leaderMob) { alreadyLeader = true; break; }
                }
                if (!alreadyLeader) leaders.add(new WeakReference<>(leaderMob));

                // Map eligible members to leader
                for (Mob memberMob : eligibleMembers) {
                    // Map.put means a mob listed in two teams ends up mapped to whichever of those
                    // teams is processed later.
                    uuidToLeader.put(memberMob.m_20148_(), leaderMob);
                    // Remove from deserter set if they're now eligible
                    deserterUuids.remove(memberMob.m_20148_());
                }

                // lastEdgeMobMap: edges -> leaderMob (only for eligible members)
                Set<Mob> edges = new HashSet<>();
                // Only eligible members listed in edges count, so an ineligible edge is dropped.
                // The set can be empty, and an empty set is still stored for the leader.
                for (Mob memberMob : eligibleMembers) {
                    if (t.edges.contains(memberMob.m_20148_())) {
                        edges.add(memberMob);
                    }
                }
                lastEdgeMobMap.put(leaderMob, edges);
            }

        } catch (Throwable ignored) { /* SA internals may have changed */ }
    }

    /**
     * Ensure the team goals for the given role exist on the entity.
     */
    public static void ensureGoalsFor(LivingEntity entity, TeamRole role) {
        // If Sound Attract is not available, still attach the basic fallback goals.
        if (!present) {
            // The warning logs once per run; the flag is never reset, so later calls without SA
            // stay silent.
            if (!tm_warnedSaAbsentEnsureGoals) {
                tm_warnedSaAbsentEnsureGoals = true;
                ApexCoreMod.LOGGER.warn(
                        "[TeamManagement] ensureGoalsFor called but Sound Attract not present for {}",
                        entity.m_7755_().getString());
            }
            // The SA-free path keeps the same quarantine and policy gates as the main path below,
            // then adds only goals that do not depend on SA classes or SA config.
            if (entity instanceof Mob mob) {
                try {
                    // Deserters are quarantined and get no goals, and any goals they already have
                    // are not touched here.
                    if (role == TeamRole.DESERTER) {
                        DeserterQuarantine.apply(mob);
                        return;
                    }
                    // A team id of zero or less means the mob has no team, so nothing changes, not
                    // even its quarantine state.
                    int teamId = TeamManager.getTeamId(mob.m_20148_());
                    if (teamId <= 0) return;
                    if (!TeamParticipationPolicy.canUseTeamSystems(role, TeamManager.isDumbTeam(teamId))) {
                        DeserterQuarantine.apply(mob);
                        return;
                    }
                    // Lifting quarantine once the mob passes the policy lets a former deserter act
                    // normally again before goals are added back.
                    DeserterQuarantine.restore(mob);
                    // only mobs with AI get the fallback goals
                    if (!mob.m_21525_()) {
                        // Add look-at-last-attacker fallback behavior (non-aggressive look)
                        boolean hasLookAttacker = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.LookAtLastAttackerGoal.class);
                        // Each goal below is added only when no instance of its class is found, so
                        // repeated calls never stack duplicates in the selector.
                        if (!hasLookAttacker) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.LookAtLastAttackerGoal(mob));

                        // Ensure downed crawl cover goal exists (high priority)
                        boolean hasDownedCrawl = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.DownedCrawlToCoverGoal.class);
                        if (!hasDownedCrawl) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.DownedCrawlToCoverGoal(mob));

                        // Ensure downed revive goal exists (highest priority)
                        boolean hasRevive = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.DownedReviveAllyGoal.class);
                        // Only the first revive goal found is checked. If its priority is anything
                        // but -1, it is removed and a fresh one added at -1; at -1 it stays. For
                        // example, one found at 0 is replaced, while one at -1 is left alone.
                        if (hasRevive) {
                            // If present but wrong priority, remove and re-add at -1
                            try {
                                net.minecraft.world.entity.ai.goal.Goal rem = null;
                                int prio = Integer.MAX_VALUE;
                                for (WrappedGoal w : mob.f_21345_.m_148105_()) {
                                    net.minecraft.world.entity.ai.goal.Goal g = w.m_26015_();
                                    if (g instanceof com.weldalin.apexcore.ai.DownedReviveAllyGoal) {
                                        rem = g;
                                        prio = w.m_26012_();
                                        break;
                                    }
                                }
                                if (rem != null && prio != -1) {
                                    mob.f_21345_.m_25363_(rem);
                                    mob.f_21345_.m_25352_(-1, new com.weldalin.apexcore.ai.DownedReviveAllyGoal(mob));
                                }
                            } catch (Throwable ignored) {}
                        } else {
                            mob.f_21345_.m_25352_(-1, new com.weldalin.apexcore.ai.DownedReviveAllyGoal(mob));
                        }

                        // Keeps DownedReviveSupportGoal at priority 1 and moves it there if it
                        // sits elsewhere.
                        tm_ensureReviveSupportGoal(mob);

                        // Adds MovementAbilityGoal at priority 1 only if none exists.
                        tm_ensureMovementAbilityGoal(mob);
                        return;
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            }
            // A living entity that is not a Mob has no goal selector to change.
            return;
        }
        // The main SA path applies the same quarantine, team id and policy gates as the fallback
        // before anything SA-specific.
        if (!(entity instanceof Mob mob)) return;
        // If the mob was quarantined as a deserter, enforce that restriction here and do not add team goals.
        if (role == TeamRole.DESERTER) {
            DeserterQuarantine.apply(mob);
            return;
        }
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;
        if (!TeamParticipationPolicy.canUseTeamSystems(role, TeamManager.isDumbTeam(teamId))) {
            DeserterQuarantine.apply(mob);
            return;
        }
        DeserterQuarantine.restore(mob);
        // This check comes after restore, so such a mob still leaves quarantine even though it
        // gets no goals.
        if (mob.m_21525_()) return;

        try {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[TeamManagement] Adding goals for {} (role: {})",
                    entity.m_7755_().getString(), role);
            }
        } catch (Throwable ignored) {}

        // An uncaught exception anywhere in this block goes to the catch at the end. Goals added
        // before the failure stay on the mob.
        try {
            // Config values (best-effort)
            double speed = getSaMobMoveSpeed();
            // False if unreadable, which makes plain members receive SA's attraction goal below.
            boolean smartEdge = isSaEdgeSmart();

            // Add fallback look behavior for all team mobs (non-aggressive look)
            boolean hasLookAttacker = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.LookAtLastAttackerGoal.class);
            if (!hasLookAttacker) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.LookAtLastAttackerGoal(mob));

            // Ensure downed crawl cover goal exists (high priority)
            boolean hasDownedCrawl = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.DownedCrawlToCoverGoal.class);
            if (!hasDownedCrawl) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.DownedCrawlToCoverGoal(mob));

            // Ensure downed revive goal exists (highest priority)
            boolean hasRevive = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.DownedReviveAllyGoal.class);
            if (hasRevive) {
                try {
                    net.minecraft.world.entity.ai.goal.Goal rem = null;
                    int prio = Integer.MAX_VALUE;
                    for (WrappedGoal w : mob.f_21345_.m_148105_()) {
                        net.minecraft.world.entity.ai.goal.Goal g = w.m_26015_();
                        if (g instanceof com.weldalin.apexcore.ai.DownedReviveAllyGoal) {
                            rem = g;
                            prio = w.m_26012_();
                            break;
                        }
                    }
                    if (rem != null && prio != -1) {
                        mob.f_21345_.m_25363_(rem);
                        mob.f_21345_.m_25352_(-1, new com.weldalin.apexcore.ai.DownedReviveAllyGoal(mob));
                    }
                } catch (Throwable ignored) {}
            } else {
                mob.f_21345_.m_25352_(-1, new com.weldalin.apexcore.ai.DownedReviveAllyGoal(mob));
            }

            tm_ensureReviveSupportGoal(mob);

            tm_ensureMovementAbilityGoal(mob);

            // Add Apex Core world border nudge goal (escapes border)
            boolean hasBorderNudge = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.WorldBorderNudgeGoal.class);
            // The border nudge goal exists only on the SA path and is not part of the fallback
            // goals above.
            if (!hasBorderNudge) {
                double borderBaseSpeed = 1.0; // Default speed for border nudge
                mob.f_21345_.m_25352_(1, new com.weldalin.apexcore.ai.WorldBorderNudgeGoal(mob, borderBaseSpeed));
            }

            // helper to add reflection-based goals: (className, priority)
            java.util.function.BiConsumer<String,Integer> addGoal = (className, priority) -> {
                // The helper does nothing if the class does not load, an instance is already
                // present, no public (Mob, double) constructor exists, or construction throws.
                // speed is captured from the value read above.
                try {
                    // Use cached resolve to avoid repeated Class.forName lookups
                    Optional<Class<?>> oc = com.weldalin.apexcore.integration.SoundAttractIntegrator.tm_resolveGoalClass(className);
                    if (oc.isEmpty()) return;
                    Class<?> clazz = oc.get();
                    boolean exists = tm_hasGoal(mob.f_21345_, clazz);
                    if (exists) return;
                    try {
                        Optional<java.lang.reflect.Constructor<?>> ctorOpt = com.weldalin.apexcore.integration.SoundAttractIntegrator.tm_resolveMobSpeedCtor(clazz);
                        if (ctorOpt.isEmpty()) return;
                        // speed is boxed for the double parameter. A result that is not a Goal is
                        // dropped without being added.
                        Object goal = ctorOpt.get().newInstance(mob, speed);
                        if (goal instanceof net.minecraft.world.entity.ai.goal.Goal g) mob.f_21345_.m_25352_(priority, g);
                    } catch (Throwable ignored2) {}
                } catch (Throwable ignored) {}
            };

            // DESERTER safeguard: restrict deserters to self-fleeing behavior only
            if (role == TeamRole.DESERTER) {
                // Remove team-level goals if they exist (previous roles or actions)
                try {
                    java.util.List<net.minecraft.world.entity.ai.goal.Goal> toRemove = new java.util.ArrayList<>();
                    for (var w : mob.f_21345_.m_148105_()) {
                        net.minecraft.world.entity.ai.goal.Goal g = w.m_26015_();
                        if (g instanceof com.weldalin.apexcore.ai.TeamSuppressionGoal || g instanceof com.weldalin.apexcore.ai.TeamRetreatGoal ||
                            g instanceof com.weldalin.apexcore.ai.TeamOnslaughtGoal || g instanceof com.weldalin.apexcore.ai.TeamAmbushGoal ||
                            g instanceof com.weldalin.apexcore.ai.TeamContainGoal || g instanceof com.weldalin.apexcore.ai.TeamPincerGoal ||
                            g instanceof com.weldalin.apexcore.ai.TeamMarchGoal || g instanceof com.weldalin.apexcore.ai.TeamLookoutGoal ||
                            g instanceof com.weldalin.apexcore.ai.TeamRegroupGoal || g instanceof com.weldalin.apexcore.ai.TeamFearSuppressionGoal ||
                            g instanceof com.weldalin.apexcore.ai.MobLeaderDirectiveGoal ||
                            g instanceof com.weldalin.apexcore.ai.EdgeReportThreatGoal || g instanceof com.weldalin.apexcore.ai.EdgeClearReportGoal ||
                            g instanceof com.weldalin.apexcore.ai.FallbackFleeUnseenAttackerGoal) {
                            toRemove.add(g);
                        }
                    }
                    for (net.minecraft.world.entity.ai.goal.Goal g : toRemove) mob.f_21345_.m_25363_(g);
                } catch (Throwable ignored) {}

                // Also remove any enemy-targeting goals from the targeting selector (deserters should not hunt)
                try {
                    java.util.List<net.minecraft.world.entity.ai.goal.Goal> toRemoveT = new java.util.ArrayList<>();
                    for (var w : mob.f_21346_.m_148105_()) {
                        net.minecraft.world.entity.ai.goal.Goal g = w.m_26015_();
                        if (g instanceof com.weldalin.apexcore.ai.TeamEnemyTargetGoal) {
                            toRemoveT.add(g);
                        }
                    }
                    for (net.minecraft.world.entity.ai.goal.Goal g : toRemoveT) mob.f_21346_.m_25363_(g);
                } catch (Throwable ignored) {}

                boolean disable = false;
                try { disable = TeamConfig.COMMON.deserterDisableTeamGoals.get(); } catch (Throwable ignored) {}
                if (disable) return; // Do not add any goals when disabling is enabled

                boolean soundAttractFleeInstalled = false;
                // Try to install SA flee goal if present (prefer SA behavior)
                try {
                    String cn = "com.example.soundattract.ai.FleeFromUnseenAttackerGoal";
                    Optional<Class<?>> oc = tm_resolveGoalClass(cn);
                    if (oc.isPresent()) {
                        Class<?> clazz = oc.get();
                        boolean exists = tm_hasGoal(mob.f_21345_, clazz);
                        if (!exists) {
                            // read SA flee speed config
                            double fleeSpeed = Double.valueOf(com.weldalin.apexcore.config.TeamConfig.COMMON.saFleeFromUnseenSpeed.get());
                            Optional<java.lang.reflect.Constructor<?>> ctorOpt = tm_resolveMobSpeedCtor(clazz);
                            if (ctorOpt.isPresent()) {
                                Object goal = ctorOpt.get().newInstance(mob, fleeSpeed);
                                if (goal instanceof net.minecraft.world.entity.ai.goal.Goal g) {
                                    mob.f_21345_.m_25352_(2, g);
                                    soundAttractFleeInstalled = true;
                                }
                            }
                        } else {
                            soundAttractFleeInstalled = true;
                        }
                    }
                } catch (Throwable ignored) {}

                // If SoundAttract flee isn't present or didn't exist, install our fallback deserter-only flee
                boolean hasFallbackFlee = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.FallbackFleeUnseenAttackerGoal.class);
                if (!soundAttractFleeInstalled && !hasFallbackFlee) {
                    double fbSpeed = Double.valueOf(com.weldalin.apexcore.config.TeamConfig.COMMON.fallbackFleeSpeed.get());
                    mob.f_21345_.m_25352_(2, new com.weldalin.apexcore.ai.FallbackFleeUnseenAttackerGoal(mob, fbSpeed));
                }

                return; // do not add other team-level goals for deserters
            }

            // Leaders get SA's leader attraction goal at 6, plus, with orders on, suppression at
            // 0, the directive at 3 and triangulation at 6. Their retreat, onslaught, ambush and
            // other orders goals are added by the non-EDGE block near the end.
            if (role == TeamRole.LEADER) {
                // Sound Attract leader goal (reflective)
                addGoal.accept("com.example.soundattract.ai.LeaderAttractionGoal", 6);
                if (com.weldalin.apexcore.config.TeamConfig.COMMON.ordersEnabled.get()) {
                    boolean hasSuppressionLeader = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamSuppressionGoal.class);
                    if (!hasSuppressionLeader) {
                        mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamSuppressionGoal(mob));
                        if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                            ApexCoreMod.LOGGER.info("[TeamManagement] Added Suppression goal to LEADER {} (priority 0)",
                                entity.m_7755_().getString());
                        }
                    }

                    // Mob Leader Directive (leaders only)
                    boolean hasMobLeaderDirective = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.MobLeaderDirectiveGoal.class);
                    if (!hasMobLeaderDirective) {
                        mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.MobLeaderDirectiveGoal(mob));
                    }

                    // Triangulation of the last known point
                    boolean hasTriang = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamTriangulationGoal.class);
                    if (!hasTriang) {
                        mob.f_21345_.m_25352_(6, new com.weldalin.apexcore.ai.TeamTriangulationGoal(mob));
                    }
                }
            } else if (role == TeamRole.EDGE) {
                // Edge mobs still follow the leader/player
                if (com.weldalin.apexcore.config.TeamConfig.COMMON.realLeaderMode.get()) {
                    // With realLeaderMode on, edges follow the leader, and their extra goals
                    // depend on whether the team leader entity is a player.
                    addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                    // If the leader is not loaded, getLeaderEntity's result is not a Player, so
                    // the edge takes the relay branch meant for mob-led teams.
                    LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
                    boolean leaderIsPlayer = leaderEnt instanceof net.minecraft.world.entity.player.Player;
                    if (leaderIsPlayer) {
                        // Remove follower edge relay goal when the leader is a player
                        try {
                            // A relay goal left by an earlier call for a mob-led team is removed,
                            // the first instance only, since a player cannot take relayed reports.
                            Optional<Class<?>> oc = tm_resolveGoalClass("com.example.soundattract.ai.FollowerEdgeRelayGoal");
                            if (oc.isPresent()) {
                                Class<?> clazz = oc.get();
                                net.minecraft.world.entity.ai.goal.Goal rem = null;
                                for (var w : mob.f_21345_.m_148105_()) {
                                    net.minecraft.world.entity.ai.goal.Goal g = w.m_26015_();
                                    if (clazz.isInstance(g)) { rem = g; break; }
                                }
                                if (rem != null) mob.f_21345_.m_25363_(rem);
                            }
                        } catch (Throwable ignored) {}
                        // Add edge report threat goal
                        if (com.weldalin.apexcore.config.TeamConfig.COMMON.edgeReportEnabled.get()) {
                            boolean existsER = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.EdgeReportThreatGoal.class);
                            // Added at priority 0 only when edge reporting is enabled in config,
                            // and an existing instance is kept even if the option is later turned
                            // off.
                            if (!existsER) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.EdgeReportThreatGoal(mob));
                        }
                        // Actively direct edge teammates toward the last heard sound source.
                        if (com.weldalin.apexcore.config.TeamConfig.COMMON.edgeScoutToSound.get()) {
                            // Re-enable SoundAttract attraction so edges will chase sound pings
                            addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                            // Report "clear" to the edge team after investigating.
                            boolean existsClear = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.EdgeClearReportGoal.class);
                            // Added at 5 next to SA's attraction goal at 4, which is added just
                            // above only when edge scouting is enabled.
                            if (!existsClear) mob.f_21345_.m_25352_(5, new com.weldalin.apexcore.ai.EdgeClearReportGoal(mob));
                        }
                    } else {
                        // Mob leader: relay through the follower edge goal
                        addGoal.accept("com.example.soundattract.ai.FollowerEdgeRelayGoal", 1);
                        // If enabled, scouts can still investigate sound pings.
                        if (com.weldalin.apexcore.config.TeamConfig.COMMON.edgeScoutToSound.get()) {
                            // Mob-led edges get the same optional attraction goal, but no report
                            // or clear goals.
                            addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                        }
                    }
                    // Edge-specific: fear suppression goal, high priority
                    boolean hasFearSuppressEdge = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamFearSuppressionGoal.class);
                    // Edges get fear suppression here, and with orders on they also get retreat,
                    // lookout and suppression at 0, onslaught and melee finish at 2, and ambush,
                    // contain, pincer and march at 3. Lookout goes to edges only.
                    if (!hasFearSuppressEdge) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamFearSuppressionGoal(mob));
                    // Orders/coordination goals
                    if (com.weldalin.apexcore.config.TeamConfig.COMMON.ordersEnabled.get()) {
                        boolean hasRetreat = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamRetreatGoal.class);
                        if (!hasRetreat) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamRetreatGoal(mob));
                        boolean hasLookout = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamLookoutGoal.class);
                        if (!hasLookout) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamLookoutGoal(mob));
                        boolean hasOnslaught = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamOnslaughtGoal.class);
                        if (!hasOnslaught) mob.f_21345_.m_25352_(2, new com.weldalin.apexcore.ai.TeamOnslaughtGoal(mob));
                        boolean hasAmbush = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamAmbushGoal.class);
                        if (!hasAmbush) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamAmbushGoal(mob));
                        if (!tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamContainGoal.class)) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamContainGoal(mob));
                        boolean hasPincer = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamPincerGoal.class);
                        if (!hasPincer) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamPincerGoal(mob));
                        // Add melee finish goal (priority 2)
                        boolean hasMeleeFinish = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamMeleeFinishGoal.class);
                        if (!hasMeleeFinish) mob.f_21345_.m_25352_(2, new com.weldalin.apexcore.ai.TeamMeleeFinishGoal(mob));
                        // Add march behavior
                        boolean hasMarch = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamMarchGoal.class);
                        if (!hasMarch) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamMarchGoal(mob));
                        // Add suppression behavior for enemy engagement
                        boolean hasSuppression = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamSuppressionGoal.class);
                        if (!hasSuppression) {
                            mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamSuppressionGoal(mob));
                            if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                                ApexCoreMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 0)",
                                    entity.m_7755_().getString());
                            }
                            // Debug: dump the goal priorities of this mob
                            if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                                // In debug mode this dumps every goal the mob now holds with its
                                // priority, and only on the call that first added suppression.
                                Set<WrappedGoal> goals = mob.f_21345_.m_148105_();
                                ApexCoreMod.LOGGER.info("[TeamManagement] {} goal priorities:",
                                    entity.m_7755_().getString());
                                for (WrappedGoal wg : goals) {
                                    ApexCoreMod.LOGGER.info("[TeamManagement]   Priority {}: {}",
                                        wg.m_26012_(), wg.m_26015_().getClass().getSimpleName());
                                }
                            }
                        }
                    }
                    // Regroup goal
                    if (com.weldalin.apexcore.config.TeamConfig.COMMON.regroupEnabled.get()) {
                        boolean hasRegroup = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamRegroupGoal.class);
                        if (!hasRegroup) {
                            // EDGE handles regroup here because the closing block for all roles
                            // but EDGE skips it.
                            double speedCov = Double.valueOf(com.weldalin.apexcore.config.TeamConfig.COMMON.coverageSupportSpeed.get());
                            mob.f_21345_.m_25352_(5, new com.weldalin.apexcore.ai.TeamRegroupGoal(mob, speedCov));
                        }
                    }
                } else {
                    // When realLeaderMode == false, attach follower goals only
                    addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                    // With realLeaderMode off, edges get only the two follower goals from this
                    // branch, and the shared goals after the branch still apply to them.
                    addGoal.accept("com.example.soundattract.ai.FollowerEdgeRelayGoal", 1);
                }
            } else {
                // Non-leader, non-edge
                addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                // With smart-edge behavior off, plain members also chase sounds through SA
                // attraction at 4. With it on, an attraction goal already on the mob is removed
                // instead, the first instance only.
                if (!smartEdge) addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                else {
                    try {
                        // Conflict guard / cleanup: remove reflectively-added attraction goal if present
                        Optional<Class<?>> oc = tm_resolveGoalClass("com.example.soundattract.ai.AttractionGoal");
                        if (oc.isPresent()) {
                            Class<?> clazz = oc.get();
                            net.minecraft.world.entity.ai.goal.Goal rem = null;
                            for (var w : mob.f_21345_.m_148105_()) {
                                net.minecraft.world.entity.ai.goal.Goal g = w.m_26015_();
                                if (clazz.isInstance(g)) { rem = g; break; }
                            }
                            if (rem != null) mob.f_21345_.m_25363_(rem);
                        }
                    } catch (Throwable ignored) {}
                }
                // Add team-level orders goals for non-leader members (EDGE handled above)
                // Fear-based falling-back behavior for all non-deserter members (high priority)
                boolean hasFearSuppressMember = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamFearSuppressionGoal.class);
                // Members get their orders goals here at member priorities, so the later non-EDGE
                // block finds them present and adds only regroup. For example, onslaught stays at
                // 2 and is not re-added at 3.
                if (!hasFearSuppressMember) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamFearSuppressionGoal(mob));
                if (com.weldalin.apexcore.config.TeamConfig.COMMON.ordersEnabled.get()) {
                    boolean hasRetreat = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamRetreatGoal.class);
                    if (!hasRetreat) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamRetreatGoal(mob));
                    boolean hasOnslaught = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamOnslaughtGoal.class);
                    if (!hasOnslaught) mob.f_21345_.m_25352_(2, new com.weldalin.apexcore.ai.TeamOnslaughtGoal(mob));
                    boolean hasAmbush = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamAmbushGoal.class);
                    if (!hasAmbush) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamAmbushGoal(mob));
                    if (!tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamContainGoal.class)) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamContainGoal(mob));
                    boolean hasPincer = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamPincerGoal.class);
                    if (!hasPincer) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamPincerGoal(mob));
                    // Add melee finish goal (priority 2)
                    boolean hasMeleeFinish = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamMeleeFinishGoal.class);
                    if (!hasMeleeFinish) mob.f_21345_.m_25352_(2, new com.weldalin.apexcore.ai.TeamMeleeFinishGoal(mob));
                    // Add march behavior
                    boolean hasMarch = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamMarchGoal.class);
                    if (!hasMarch) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamMarchGoal(mob));
                    // Add suppression behavior for all team members
                    boolean hasSuppression = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamSuppressionGoal.class);
                    if (!hasSuppression) {
                        mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamSuppressionGoal(mob));
                        if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                            ApexCoreMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 0)",
                                entity.m_7755_().getString());
                        }
                    }
                    // Add tactical analysis goal with fallback priority (7) for all team members
                    boolean hasAnalysis = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamTacticalAnalysisGoal.class);
                    // Plain members are the only role that gets this goal; leaders and edges never
                    // receive it.
                    if (!hasAnalysis) mob.f_21345_.m_25352_(7, new com.weldalin.apexcore.ai.TeamTacticalAnalysisGoal(mob));
                }
            }

            // Conflict guard: Remove SoundAttract's FleeFromUnseenAttackerGoal if present
            try {
                String cn = "com.example.soundattract.ai.FleeFromUnseenAttackerGoal";
                Optional<Class<?>> oc = tm_resolveGoalClass(cn);
                // Removes every instance, not just the first, for all roles that reach this point,
                // so the fallback flee goal added next is the only flee-from-unseen-attacker
                // behavior left.
                if (oc.isPresent()) tm_removeGoals(mob.f_21345_, oc.get());
            } catch (Throwable ignored) {}

            // Fallback flee system: Install our FallbackFleeUnseenAttackerGoal (always available)
            boolean hasFallbackFlee = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.FallbackFleeUnseenAttackerGoal.class);
            if (!hasFallbackFlee) {
                // The speed comes from our own config, not SA's, and is read only when the goal is
                // actually added.
                double fbSpeed = Double.valueOf(com.weldalin.apexcore.config.TeamConfig.COMMON.fallbackFleeSpeed.get());
                mob.f_21345_.m_25352_(2, new com.weldalin.apexcore.ai.FallbackFleeUnseenAttackerGoal(mob, fbSpeed));
            }

            // Always add team enemy targeting goal for all team members (including leaders)
            boolean hasEnemyTargetGoal = tm_hasGoal(mob.f_21346_, com.weldalin.apexcore.ai.TeamEnemyTargetGoal.class);
            // Goes into the mob's second goal selector, which the deserter quarantine above also
            // strips, at priority 2 for every role.
            if (!hasEnemyTargetGoal) {
                mob.f_21346_.m_25352_(2, new com.weldalin.apexcore.ai.TeamEnemyTargetGoal(mob));
            }

            // Add team focus target goal for all team members (when enabled)
            try {
                // Skipped while the ping system is off in config, and an existing instance is kept
                // if the option is later turned off.
                boolean hasFocus = tm_hasGoal(mob.f_21346_, com.weldalin.apexcore.ai.TeamFocusTargetGoal.class);
                if (!hasFocus && com.weldalin.apexcore.config.TeamConfig.COMMON.enableTeamPingSystem.get()) {
                    mob.f_21346_.m_25352_(1, new com.weldalin.apexcore.ai.TeamFocusTargetGoal(mob));
                }
            } catch (Throwable ignored) {}

            // Add fear-based suppression goal for all team members (including leaders)
            boolean hasFearSuppress = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamFearSuppressionGoal.class);
            // The leader branch adds no fear suppression, so this is where leaders get it; edges
            // and members already have it from their branches.
            if (!hasFearSuppress) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamFearSuppressionGoal(mob));

            // For non-EDGE roles, add regroup and orders goals
            if (role != TeamRole.EDGE) {
                // Regroup goal
                if (com.weldalin.apexcore.config.TeamConfig.COMMON.regroupEnabled.get()) {
                    // Leaders and members reach here; members usually already have regroup,
                    // because nothing earlier in their path adds it.
                    boolean hasRegroup = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamRegroupGoal.class);
                    if (!hasRegroup) {
                        double covSpeed = Double.valueOf(com.weldalin.apexcore.config.TeamConfig.COMMON.coverageSupportSpeed.get());
                        mob.f_21345_.m_25352_(5, new com.weldalin.apexcore.ai.TeamRegroupGoal(mob, covSpeed));
                    }
                }
                // Orders goals
                if (com.weldalin.apexcore.config.TeamConfig.COMMON.ordersEnabled.get()) {
                    // For leaders these orders goals are first added here. The priorities differ
                    // from the member branch: onslaught and melee finish at 3, ambush, contain and
                    // pincer at 4, and march at 6.
                    boolean hasRetreat = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamRetreatGoal.class);
                    if (!hasRetreat) mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamRetreatGoal(mob));
                    boolean hasOnslaught = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamOnslaughtGoal.class);
                    if (!hasOnslaught) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamOnslaughtGoal(mob));
                    boolean hasAmbush = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamAmbushGoal.class);
                    if (!hasAmbush) mob.f_21345_.m_25352_(4, new com.weldalin.apexcore.ai.TeamAmbushGoal(mob));
                    if (!tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamContainGoal.class)) mob.f_21345_.m_25352_(4, new com.weldalin.apexcore.ai.TeamContainGoal(mob));
                    boolean hasPincer = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamPincerGoal.class);
                    if (!hasPincer) mob.f_21345_.m_25352_(4, new com.weldalin.apexcore.ai.TeamPincerGoal(mob));
                    // Add melee finish goal (priority 3 for non-EDGE roles)
                    boolean hasMeleeFinish = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamMeleeFinishGoal.class);
                    if (!hasMeleeFinish) mob.f_21345_.m_25352_(3, new com.weldalin.apexcore.ai.TeamMeleeFinishGoal(mob));
                    // Add march behavior at lower priority for non-edge roles
                    boolean hasMarch = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamMarchGoal.class);
                    if (!hasMarch) mob.f_21345_.m_25352_(6, new com.weldalin.apexcore.ai.TeamMarchGoal(mob));
                    // Add suppression behavior for all team members
                    boolean hasSuppression = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.TeamSuppressionGoal.class);
                    if (!hasSuppression) {
                        mob.f_21345_.m_25352_(0, new com.weldalin.apexcore.ai.TeamSuppressionGoal(mob));
                        if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                            ApexCoreMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 0)",
                                entity.m_7755_().getString());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Logged at error even with debug off; the full stack trace prints only in debug mode.
            ApexCoreMod.LOGGER.error("[TeamManagement] CRITICAL: Failed to add goals for {} (role: {}). Mob will be unresponsive! Error: {}",
                entity.m_7755_().getString(), role, t.toString());
            if (TeamConfig.COMMON.debug.get()) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Check if a selector already contains a goal that is an instance of the provided class.
     */
    private static boolean tm_hasGoal(GoalSelector selector, Class<?> clazz) {
        // Uses an instance-of test, so a subclass of clazz also counts. Null inputs or an
        // exception while iterating report false, which leads callers to add the goal.
        if (selector == null || clazz == null) return false;
        try {
            for (var w : selector.m_148105_()) {
                if (clazz.isInstance(w.m_26015_())) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The first DownedReviveSupportGoal found is kept if it already sits at priority 1; otherwise
     * it is removed and a fresh one added at 1. If none is found, one is added.
     */
    private static void tm_ensureReviveSupportGoal(Mob mob) {
        if (mob == null) return;
        try {
            Goal existing = null;
            int priority = Integer.MAX_VALUE;
            for (var wrapped : mob.f_21345_.m_148105_()) {
                Goal goal = wrapped.m_26015_();
                if (goal instanceof DownedReviveSupportGoal) {
                    existing = goal;
                    priority = wrapped.m_26012_();
                    break;
                }
            }
            // Returning here keeps an already correct goal instance and its state instead of
            // rebuilding it.
            if (existing != null && priority == 1) return;
            if (existing != null) {
                mob.f_21345_.m_25363_(existing);
            }
            mob.f_21345_.m_25352_(1, new DownedReviveSupportGoal(mob));
        } catch (Throwable ignored) {
        }
    }

    private static void tm_ensureMovementAbilityGoal(Mob mob) {
        if (mob == null) return;
        try {
            // Unlike the revive goals, an existing movement goal is kept at whatever priority it
            // already has.
            if (tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.MovementAbilityGoal.class)) return;
            mob.f_21345_.m_25352_(1, new com.weldalin.apexcore.ai.MovementAbilityGoal(mob));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Remove any goals in the selector that are instances of the provided class.
     */
    private static void tm_removeGoals(GoalSelector selector, Class<?> clazz) {
        // Goals are collected first and removed afterwards, so the selector's set is not changed
        // while being iterated.
        if (selector == null || clazz == null) return;
        try {
            List<net.minecraft.world.entity.ai.goal.Goal> remove = new ArrayList<>();
            for (var w : selector.m_148105_()) {
                net.minecraft.world.entity.ai.goal.Goal goal = w.m_26015_();
                if (clazz.isInstance(goal)) remove.add(goal);
            }
            for (net.minecraft.world.entity.ai.goal.Goal goal : remove) selector.m_25363_(goal);
        } catch (Throwable ignored) {}
    }

    // ---- Performance caches ----
    private static Optional<Class<?>> tm_resolveGoalClass(String className) {
        try {
            // Failed loads are cached as empty too, so a missing SA goal class costs one
            // Class.forName per run and not one per mob.
            return tm_goalClassCache.computeIfAbsent(className, cn -> {
                try { return Optional.of(Class.forName(cn)); } catch (Throwable t) { return Optional.empty(); }
            });
        } catch (Throwable t) { return Optional.empty(); }
    }

    private static Optional<java.lang.reflect.Constructor<?>> tm_resolveMobSpeedCtor(Class<?> clazz) {
        try {
            return tm_mobSpeedCtorCache.computeIfAbsent(clazz, c -> {
                try {
                    // getConstructor only finds public constructors with exactly (Mob, double). A
                    // goal class with any other signature is cached as empty, and addGoal then
                    // never adds it.
                    java.lang.reflect.Constructor<?> ctor = c.getConstructor(net.minecraft.world.entity.Mob.class, double.class);
                    try { ctor.setAccessible(true); } catch (Throwable ignored) {}
                    return Optional.of(ctor);
                } catch (Throwable t) { return Optional.empty(); }
            });
        } catch (Throwable t) { return Optional.empty(); }
    }

    // ---- Reflection fallbacks for SA config ----
    private static double getSaMobMoveSpeed() {
        // Reads the static COMMON object of SA's config, its mobMoveSpeed holder and that holder's
        // get(). A missing piece or a result that is not a number gives 1.15. Nothing is cached,
        // so the lookup repeats on every ensureGoalsFor call.
        try {
            Class<?> cfg = Class.forName("com.example.soundattract.config.SoundAttractConfig");
            Field fCommon = cfg.getDeclaredField("COMMON");
            Object common = fCommon.get(null);
            // getDeclaredField on the runtime class of COMMON requires the field to be declared on
            // that exact class; a field inherited from a superclass is not found, and the default
            // is used.
            Field fSpeed = common.getClass().getDeclaredField("mobMoveSpeed");
            Object dv = fSpeed.get(common); // DoubleValue
            Method mGet = dv.getClass().getMethod("get");
            Object res = mGet.invoke(dv);
            if (!(res instanceof Number n)) return 1.15;
            return n.doubleValue();
        } catch (Throwable t) {
            return 1.15;
        }
    }

    /**
     * Same reflective walk as the move-speed reader for edgeMobSmartBehavior; any failure or a
     * result that is not a Boolean gives false.
     */
    private static boolean isSaEdgeSmart() {
        try {
            Class<?> cfg = Class.forName("com.example.soundattract.config.SoundAttractConfig");
            Field fCommon = cfg.getDeclaredField("COMMON");
            Object common = fCommon.get(null);
            Field fFlag = common.getClass().getDeclaredField("edgeMobSmartBehavior");
            Object dv = fFlag.get(common); // BooleanValue
            Method mGet = dv.getClass().getMethod("get");
            Object res = mGet.invoke(dv);
            if (!(res instanceof Boolean b)) return false;
            return b;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- Reactive goal addition on world join ----
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!present) return;
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (mob.m_21525_()) return;
        // Only apply to mobs that are part of TeamManagement (avoid affecting unrelated vanilla mobs)
        boolean isTeamMob = false;
        // A mob counts as a team mob if its persistent data has tm_team_id or TeamManager reports
        // a positive team id. Any exception leaves it treated as an ordinary mob.
        try {
            var t = mob.getPersistentData();
            isTeamMob = t.m_128441_("tm_team_id") || TeamManager.getTeamId(mob.m_20148_()) > 0;
        } catch (Throwable ignored) {}
        if (!isTeamMob) return;
        // Mirror tm_role into sat:role
        var tag = mob.getPersistentData();
        // Copies tm_role into sat:role when it exists, so the tag matches from the moment the mob
        // joins, before pushOurMappingIntoSA next runs.
        if (tag.m_128441_("tm_role")) {
            tag.m_128359_("sat:role", tag.m_128461_("tm_role"));
        }
        // Ensure the sound-look goal is present for team mobs
        try {
            // Joining adds only the look-at-sound goal, at priority 8 and only when enabled in
            // config; role goals come from ensureGoalsFor.
            if (com.weldalin.apexcore.config.TeamConfig.COMMON.lookAtSoundEnabled.get()) {
                boolean exists = tm_hasGoal(mob.f_21345_, com.weldalin.apexcore.ai.LookAtSoundGoal.class);
                if (!exists) mob.f_21345_.m_25352_(8, new com.weldalin.apexcore.ai.LookAtSoundGoal(mob));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Get a dynamic anchor point derived from Sound Attract scent nodes for the given entity near the provided chunk.
     * Uses simple linear extrapolation between the two most recent readings. Returns null if unavailable.
     */
    public static Vec3 getDynamicScentAnchor(net.minecraft.server.level.ServerLevel sl, LivingEntity enemyTarget, ChunkPos pos, double minStrength, int staleTicks, double lookaheadSecs) {
        // Returns null when SA is absent, its scent handles are missing, no usable node exists or
        // the newest node is stale, so callers must handle null. Any exception also becomes null.
        if (!present) return null;
        try {
            return _getDynamicScentAnchor(sl, enemyTarget, pos, minStrength, staleTicks, lookaheadSecs);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Vec3 _getDynamicScentAnchor(net.minecraft.server.level.ServerLevel sl, LivingEntity enemyTarget, ChunkPos pos, double minStrength, int staleTicks, double lookaheadSecs) {
        // The entity, strength, timestamp and block-position getters are not checked here; if any
        // is null, invoking it throws and the catch returns null.
        if (saScentManagerClass == null || fScentManagerInstance == null || mGetNodesInArea == null) return null;
        try {
            // Get capability instance
            net.minecraftforge.common.capabilities.Capability<?> cap = (net.minecraftforge.common.capabilities.Capability<?>) fScentManagerInstance.get(null);
            List<Object> rawNodes = new ArrayList<>();
            var lazy = sl.getCapability(cap);
            // If the level does not expose this capability, the lambda never runs, rawNodes stays
            // empty and the result is null.
            lazy.ifPresent(manager -> {
                try {
                    @SuppressWarnings("unchecked")
                    List<Object> areaNodes = (List<Object>) mGetNodesInArea.invoke(manager, pos);
                    if (areaNodes == null) return;
                    for (Object node : areaNodes) {
                        if (node == null) continue;
                        java.util.UUID entId = (java.util.UUID) mNodeGetEntityId.invoke(node);
                        double str = ((Number) mNodeGetStrength.invoke(node)).doubleValue();
                        // Keeps nodes that belong to enemyTarget with strength at least
                        // minStrength; with minStrength 0.5, a node at 0.5 is kept and one at 0.49
                        // dropped. An exception partway keeps the nodes gathered so far.
                        if (enemyTarget.m_20148_().equals(entId) && str >= minStrength) {
                            rawNodes.add(node);
                        }
                    }
                } catch (Throwable ignored) {}
            });

            if (rawNodes.isEmpty()) return null;
            // sort by timestamp ascending (needs long values)
            rawNodes.sort((a,b) -> {
                // Sorted oldest first so that the last two entries are the newest readings. A pair
                // whose timestamps cannot be read compares as equal.
                try {
                    long ta = (long) mNodeGetTimestamp.invoke(a);
                    long tb = (long) mNodeGetTimestamp.invoke(b);
                    return Long.compare(ta, tb);
                } catch (Throwable t) { return 0; }
            });

            Object newest = rawNodes.get(rawNodes.size()-1);
            long newestTime = (long) mNodeGetTimestamp.invoke(newest);
            // The level's time value minus the newest timestamp must not exceed staleTicks. For
            // example, time 1000, newest 940 and staleTicks 40 give 60, which is over the limit,
            // so null.
            if (sl.m_46467_() - newestTime > staleTicks) return null;

            // If we have at least two samples, compute simple linear extrapolation
            if (rawNodes.size() >= 2) {
                // Velocity is in blocks per second at 20 ticks per second. A previous reading at
                // (0,64,0), tick 100, and the newest at (4,64,2), tick 140, give 2 s and v =
                // (2,0,1); with lookaheadSecs 1.5 the anchor is (7,64,3.5).
                Object previous = rawNodes.get(rawNodes.size()-2);
                long dtTicks = newestTime - (long) mNodeGetTimestamp.invoke(previous);
                // Equal timestamps give a gap of 0, which would divide by zero, so extrapolation
                // is skipped and the newest position is used instead.
                if (dtTicks > 0) {
                    BlockPos nPos = (BlockPos) mNodeGetBlockPos.invoke(newest);
                    BlockPos pPos = (BlockPos) mNodeGetBlockPos.invoke(previous);
                    double dtSeconds = dtTicks / 20.0;
                    double vx = (nPos.m_123341_() - pPos.m_123341_()) / dtSeconds;
                    double vy = (nPos.m_123342_() - pPos.m_123342_()) / dtSeconds;
                    double vz = (nPos.m_123343_() - pPos.m_123343_()) / dtSeconds;
                    return new Vec3(nPos.m_123341_() + vx * lookaheadSecs, nPos.m_123342_() + vy * lookaheadSecs, nPos.m_123343_() + vz * lookaheadSecs);
                }
            }

            // Fallback: return newest position as anchor
            BlockPos bp = (BlockPos) mNodeGetBlockPos.invoke(newest);
            // Block coordinates are used as they stand, which puts the anchor on the block's
            // corner and not its centre, as in the extrapolated case.
            return new Vec3(bp.m_123341_(), bp.m_123342_(), bp.m_123343_());
        } catch (Throwable t) {
            return null;
        }
    }
}
