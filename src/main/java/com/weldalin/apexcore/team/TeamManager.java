package com.weldalin.apexcore.team;

import com.mojang.logging.LogUtils;
import com.weldalin.apexcore.ai.OffscreenAiUtil;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.downed.ReviveManager;
import com.weldalin.apexcore.events.TaczShotEventHandler;
import com.weldalin.apexcore.integration.SoundAttractIntegrator;
import com.weldalin.apexcore.nav.NavRegionBuildScheduler;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CControllableTeams;
import com.weldalin.apexcore.network.msg.S2CSyncTeamState;
import com.weldalin.apexcore.network.msg.S2CTeamDeltaState;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;
import com.weldalin.apexcore.training.TrainingArenaManager;
import com.weldalin.apexcore.training.TrainingIsolation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Central team registry: entity UUID -> team id (0 = none) and role, and per team its name, leader,
 * members, EDGE members and dumb flag. Team id and role are mirrored into the entity's persistent
 * data (tm_team_id, tm_role) and read back when it joins a level; the rosters, names and leaders
 * persist in the overworld SavedData "tm_teams". Registered on the Forge bus by ApexCoreMod, its
 * handlers also drive the server-wide ticks and lifecycle clears that nothing else calls.
 */
public final class TeamManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String NBT_TEAM_ID = "tm_team_id";
    public static final String NBT_ROLE = "tm_role";
    private static final String DATA_NAME = "tm_teams";

    public enum AssignResult { OK, MOVED_TEAM, TEAM_FULL, INVALID }

    /** One team. Read by SoundAttractIntegrator.pushOurMappingIntoSA; changed only here. */
    public static final class TeamInfo {
        public final int id;
        public String name;
        public UUID leader;
        public final Set<UUID> members = new LinkedHashSet<>();
        public final Set<UUID> edges = new LinkedHashSet<>();
        public boolean isDumbTeam;

        TeamInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Roster entry as S2CSyncTeamState/S2CTeamDeltaState send it. */
    public static final class MemberInfo {
        public UUID uuid;
        public String name = "";
        public int nameColor = 0xFFFFFF;
        public double hp;
        public double maxHp;
        public boolean downed;
        public int downedHp;
        public int downedMaxHp;
        public double speed;
        public int armor;
        public String heldItem = "";
        public TeamRole role = TeamRole.MEMBER;
        public double x;
        public double y;
        public double z;
        public String dimensionId = "";
    }

    public static final class TeamSnapshot {
        public final int id;
        public final String name;
        public final List<MemberInfo> members;

        public TeamSnapshot(int id, String name, List<MemberInfo> members) {
            this.id = id;
            this.name = name;
            this.members = members;
        }
    }

    public static final class TeamState {
        public final List<TeamSnapshot> teams;

        public TeamState(List<TeamSnapshot> teams) {
            this.teams = teams;
        }
    }

    /**
     * Members have an entry in ROLE_OF as well; an id with only a TEAM_OF entry is a raw mapping from
     * setTeamId (suppression dummies use -(teamId + 1)), which is neither a member nor saved.
     */
    private static final Map<UUID, Integer> TEAM_OF = new ConcurrentHashMap<>();
    private static final Map<UUID, TeamRole> ROLE_OF = new ConcurrentHashMap<>();
    /** Last known names, so members that are not loaded still show in the roster. */
    private static final Map<UUID, String> NAME_OF = new ConcurrentHashMap<>();
    private static final Map<Integer, TeamInfo> TEAMS = new ConcurrentHashMap<>();
    /** Teams whose delta goes out at the end of the server tick, so bursts of changes send once. */
    private static final Set<Integer> PENDING_DELTA = ConcurrentHashMap.newKeySet();
    /** Players owed their roster; sent at tick end, once the joining player's connection is up. */
    private static final Set<UUID> PENDING_PLAYERS = ConcurrentHashMap.newKeySet();
    /** The controllable teams each player was last sent; leadership and alliances change them. */
    private static final Map<UUID, List<Integer>> SENT_CONTROLLABLE = new ConcurrentHashMap<>();
    private static volatile boolean saMappingDirty;
    /** The server whose saved data fills the maps; a new server (or a restart) reloads. */
    private static volatile MinecraftServer loadedFor;
    private static TeamsSaved saved;

    private TeamManager() {}

    /* ---------- Lookups ---------- */

    public static int getTeamId(UUID entityId) {
        if (entityId == null) return 0;
        ensureLoaded();
        Integer id = TEAM_OF.get(entityId);
        return id == null ? 0 : id;
    }

    /** Non-members read as MEMBER, as TeamRole.fromString does for unknown tags. */
    public static TeamRole getRole(UUID entityId) {
        if (entityId == null) return TeamRole.MEMBER;
        ensureLoaded();
        return ROLE_OF.getOrDefault(entityId, TeamRole.MEMBER);
    }

    public static boolean teamExists(int teamId) {
        ensureLoaded();
        return TEAMS.containsKey(teamId);
    }

    public static int getTeamSize(int teamId) {
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        return t == null ? 0 : t.members.size();
    }

    public static boolean isDumbTeam(int teamId) {
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        return t != null && t.isDumbTeam;
    }

    public static UUID getLeaderUUID(int teamId) {
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        return t == null ? null : t.leader;
    }

    /** Null when the team has no leader or the leader is not loaded. */
    public static LivingEntity getLeaderEntity(int teamId) {
        return findLiving(getLeaderUUID(teamId));
    }

    /** Loaded members only; the member list is copied so the action may change the team. */
    public static void forEachMemberEntity(int teamId, Consumer<LivingEntity> action) {
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        if (t == null || action == null) return;
        for (UUID id : new ArrayList<>(t.members)) {
            LivingEntity e = findLiving(id);
            if (e != null) action.accept(e);
        }
    }

    /**
     * Same rules as the targeting code, at team level: never the team itself or its own dummies,
     * allies only when this team is secretly hostile to them, nothing across a training arena's
     * isolation, and, with preventPassiveTargeting on, a teamless entity only in self-defence (it
     * last hurt one of the members).
     */
    public static boolean isValidEnemyForTeam(int teamId, LivingEntity candidate) {
        if (teamId <= 0 || candidate == null || !candidate.m_6084_()) return false;
        if (candidate instanceof Player p && (p.m_5833_() || p.m_7500_())) return false;
        int other = getTeamId(candidate.m_20148_());
        if (other == teamId || other < 0) return false;
        if (other > 0 && AllianceManager.isAllied(teamId, other) && !AllianceManager.isSecretHostile(teamId, other)) return false;
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;
        List<LivingEntity> loaded = new ArrayList<>();
        for (UUID id : new ArrayList<>(t.members)) {
            LivingEntity e = findLiving(id);
            if (e != null) loaded.add(e);
        }
        UUID candidateArena = TrainingIsolation.getArenaId(candidate);
        UUID teamArena = loaded.isEmpty() ? null : TrainingIsolation.getArenaId(loaded.get(0));
        if (!Objects.equals(candidateArena, teamArena)) return false;
        if (other == 0 && preventPassiveTargeting()) {
            for (LivingEntity member : loaded) {
                if (member.m_21188_() == candidate) return true;
            }
            return false;
        }
        return true;
    }

    /* ---------- Membership ---------- */

    /**
     * The first member of a team becomes its LEADER, later ones MEMBER. A player actor needs op
     * rights or the leadership of both the old and the new team (a new team is free to create).
     */
    public static AssignResult assignToTeam(ServerPlayer actor, LivingEntity entity, int teamId, String teamName) {
        if (entity == null || teamId <= 0 || !entity.m_6084_()) return AssignResult.INVALID;
        if (entity.m_9236_() == null || entity.m_9236_().m_5776_()) return AssignResult.INVALID;
        ensureLoaded();
        UUID id = entity.m_20148_();
        int oldTeam = ROLE_OF.containsKey(id) ? getTeamId(id) : 0;
        if (!canManage(actor, teamId) || (oldTeam > 0 && !canManage(actor, oldTeam))) return AssignResult.INVALID;
        NAME_OF.put(id, entity.m_7755_().getString());
        if (oldTeam == teamId) {
            refresh(entity);
            return AssignResult.OK;
        }
        if (oldTeam > 0) removeMember(id);
        TeamInfo team = TEAMS.computeIfAbsent(teamId, k -> new TeamInfo(k,
                teamName == null || teamName.isBlank() ? "Team " + k : teamName.trim()));
        TeamRole role = team.leader == null ? TeamRole.LEADER : TeamRole.MEMBER;
        team.members.add(id);
        if (role == TeamRole.LEADER) team.leader = id;
        TEAM_OF.put(id, teamId);
        ROLE_OF.put(id, role);
        changed(teamId);
        refresh(entity);
        return oldTeam > 0 ? AssignResult.MOVED_TEAM : AssignResult.OK;
    }

    /** Leaves the team (kept even when empty: see removeEmptyTeam) and clears the entity's mirror. */
    public static void unassign(LivingEntity entity) {
        if (entity == null) return;
        ensureLoaded();
        UUID id = entity.m_20148_();
        // Shadow diagnostics see a member leave mid-lifecycle (StrongpointTacticsGameTests).
        if (ROLE_OF.containsKey(id) && ShadowExecutionObserver.enabled())
            ShadowExecutionObserver.observeLifecycle(getTeamId(id), id, ShadowExecutionObserver.Kind.LIFECYCLE_MISMATCH, "team-unassign");
        if (ROLE_OF.containsKey(id)) removeMember(id);
        else TEAM_OF.remove(id);
        CompoundTag tag = entity.getPersistentData();
        tag.m_128473_(NBT_TEAM_ID);
        tag.m_128473_(NBT_ROLE);
        tag.m_128473_("sat:role");
        if (entity instanceof ServerPlayer) PENDING_PLAYERS.add(id);
    }

    public static void removeEmptyTeam(int teamId) {
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        if (t == null || !t.members.isEmpty()) return;
        TEAMS.remove(teamId);
        changed(teamId);
    }

    /** Raw mapping without membership (suppression dummies, tests); 0 removes it. */
    public static void setTeamId(UUID entityId, int teamId) {
        if (entityId == null) return;
        ensureLoaded();
        if (ROLE_OF.containsKey(entityId)) {
            removeMember(entityId);
            LivingEntity e = findLiving(entityId);
            if (e != null) {
                CompoundTag tag = e.getPersistentData();
                tag.m_128473_(NBT_TEAM_ID);
                tag.m_128473_(NBT_ROLE);
            }
        }
        if (teamId == 0) TEAM_OF.remove(entityId);
        else TEAM_OF.put(entityId, teamId);
    }

    /** Actor null = server. A new LEADER demotes the old one to MEMBER. False when refused. */
    public static boolean changeRole(ServerPlayer actor, UUID memberId, int teamId, TeamRole role) {
        if (memberId == null || role == null || teamId <= 0) return false;
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        if (t == null || !ROLE_OF.containsKey(memberId) || getTeamId(memberId) != teamId) return false;
        if (!canManage(actor, teamId)) return false;
        if (ROLE_OF.get(memberId) == role) return true;
        if (role == TeamRole.LEADER) {
            UUID previous = t.leader;
            t.leader = memberId;
            if (previous != null && !previous.equals(memberId)) {
                ROLE_OF.put(previous, TeamRole.MEMBER);
                refresh(findLiving(previous));
            }
        } else if (memberId.equals(t.leader)) {
            t.leader = null;
        }
        ROLE_OF.put(memberId, role);
        if (role == TeamRole.EDGE) t.edges.add(memberId);
        else t.edges.remove(memberId);
        if (t.leader == null) promoteLeader(t, memberId);
        changed(teamId);
        refresh(findLiving(memberId));
        return true;
    }

    /** Only the leader (or op / server) renames; blank names are ignored. False when refused. */
    public static boolean renameTeam(ServerPlayer actor, int teamId, String name) {
        if (name == null || name.isBlank()) return false;
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        if (t == null || !canManage(actor, teamId)) return false;
        t.name = name.trim();
        changed(teamId);
        return true;
    }

    /**
     * Keeps the EDGE layer at its size: every EDGE whose entity is dead or gone becomes MEMBER, and
     * for each one a living mob MEMBER is promoted to EDGE.
     */
    public static void repairEdges(int teamId) {
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return;
        int lost = 0;
        for (UUID edge : new ArrayList<>(t.edges)) {
            LivingEntity e = findLiving(edge);
            if (e != null && e.m_6084_()) continue;
            if (e == null && t.members.contains(edge)) continue; // unloaded, not lost
            t.edges.remove(edge);
            if (ROLE_OF.containsKey(edge)) ROLE_OF.put(edge, TeamRole.MEMBER);
            lost++;
        }
        for (UUID id : new ArrayList<>(t.members)) {
            if (lost <= 0) break;
            if (ROLE_OF.get(id) != TeamRole.MEMBER) continue;
            LivingEntity e = findLiving(id);
            if (!(e instanceof Mob) || !e.m_6084_() || DownedManager.isDowned(e)) continue;
            ROLE_OF.put(id, TeamRole.EDGE);
            t.edges.add(id);
            refresh(e);
            lost--;
        }
        changed(teamId);
    }

    /* ---------- Entities ---------- */

    /**
     * Restores membership from tm_team_id/tm_role when the registry does not know the entity,
     * re-mirrors and re-installs the role goals, registers downed state, and sends a joining player
     * the roster.
     */
    public static void onEntityJoin(LivingEntity entity) {
        if (entity == null || entity.m_9236_() == null || entity.m_9236_().m_5776_()) return;
        ensureLoaded();
        UUID id = entity.m_20148_();
        CompoundTag tag = entity.getPersistentData();
        if (!TEAM_OF.containsKey(id) && tag.m_128441_(NBT_TEAM_ID) && tag.m_128451_(NBT_TEAM_ID) > 0) {
            int teamId = tag.m_128451_(NBT_TEAM_ID);
            TeamRole role = TeamRole.fromString(tag.m_128461_(NBT_ROLE));
            TeamInfo t = TEAMS.computeIfAbsent(teamId, k -> new TeamInfo(k, "Team " + k));
            // A second LEADER (the team already has a live leader) comes back as MEMBER.
            if (role == TeamRole.LEADER && t.leader != null && !t.leader.equals(id)) role = TeamRole.MEMBER;
            if (role == TeamRole.LEADER) t.leader = id;
            if (role == TeamRole.EDGE) t.edges.add(id);
            t.members.add(id);
            TEAM_OF.put(id, teamId);
            ROLE_OF.put(id, role);
            changed(teamId);
        }
        if (ROLE_OF.containsKey(id)) {
            NAME_OF.put(id, entity.m_7755_().getString());
            saMappingDirty = true;
            requestDeltaSyncForTeam(getTeamId(id));
            refresh(entity);
        }
        DownedManager.onEntityJoin(entity);
        if (entity instanceof ServerPlayer) PENDING_PLAYERS.add(id);
    }

    /** A respawned player is a new entity without the mirror; team and roster come back from here. */
    public static void onPlayerRespawn(ServerPlayer player) {
        if (player == null) return;
        ensureLoaded();
        if (ROLE_OF.containsKey(player.m_20148_())) {
            mirror(player);
            requestDeltaSyncForTeam(getTeamId(player.m_20148_()));
        }
        PENDING_PLAYERS.add(player.m_20148_());
    }

    /* ---------- Client sync ---------- */

    public static TeamState buildTeamState() {
        ensureLoaded();
        List<TeamSnapshot> out = new ArrayList<>();
        TEAMS.keySet().stream().sorted().forEach(id -> {
            TeamInfo t = TEAMS.get(id);
            if (t != null) out.add(snapshot(t));
        });
        return new TeamState(out);
    }

    /** Empty for an unknown team or 0. */
    public static TeamState buildTeamStateForTeam(int teamId) {
        ensureLoaded();
        TeamInfo t = TEAMS.get(teamId);
        List<TeamSnapshot> out = new ArrayList<>();
        if (t != null) out.add(snapshot(t));
        return new TeamState(out);
    }

    /** Every player's full sync at the end of the tick, each showing only what syncPlayer shows it. */
    public static void broadcastSync() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) for (ServerPlayer sp : server.m_6846_().m_11314_()) PENDING_PLAYERS.add(sp.m_20148_());
    }

    /** Queued; the delta for all requested teams goes out once at the end of the server tick. */
    public static void requestDeltaSyncForTeam(int teamId) {
        if (teamId > 0) PENDING_DELTA.add(teamId);
    }

    private static TeamSnapshot snapshot(TeamInfo t) {
        List<MemberInfo> members = new ArrayList<>();
        for (UUID id : new ArrayList<>(t.members)) members.add(memberInfo(id));
        return new TeamSnapshot(t.id, t.name, members);
    }

    private static MemberInfo memberInfo(UUID id) {
        MemberInfo mi = new MemberInfo();
        mi.uuid = id;
        mi.role = getRole(id);
        mi.name = NAME_OF.getOrDefault(id, "");
        LivingEntity e = findLiving(id);
        if (e == null) return mi;
        mi.name = e.m_7755_().getString();
        mi.hp = e.m_21223_();
        mi.maxHp = e.m_21233_();
        mi.speed = e.m_6113_();
        mi.armor = e.m_21230_();
        ItemStack held = e.m_21205_();
        if (held != null && !held.m_41619_()) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(held.m_41720_());
            mi.heldItem = key == null ? "" : key.toString();
        }
        if (e instanceof Player p) {
            mi.downed = PlayerReviveCompat.isPlayerBleeding(p);
        } else if (DownedManager.isDowned(e)) {
            mi.downed = true;
            mi.downedHp = DownedManager.getDownedHp(e);
            mi.downedMaxHp = DownedManager.getConfiguredDownedHp();
        }
        mi.x = e.m_20185_();
        mi.y = e.m_20186_();
        mi.z = e.m_20189_();
        mi.dimensionId = e.m_9236_().m_46472_().m_135782_().toString();
        return mi;
    }

    /** Ops get every team, other players their own (as C2SRequestTeamState), plus what they command. */
    private static void syncPlayer(ServerPlayer sp) {
        if (NetworkHandler.CHANNEL == null) return;
        boolean admin = isAdmin(sp);
        NetworkHandler.sendTo(sp, new S2CSyncTeamState(admin ? buildTeamState() : buildTeamStateForTeam(getTeamId(sp.m_20148_()))));
        sendControllable(sp, TeamOrders.getControllableTeams(sp));
    }

    private static void sendControllable(ServerPlayer sp, List<Integer> controllable) {
        SENT_CONTROLLABLE.put(sp.m_20148_(), controllable);
        NetworkHandler.sendTo(sp, new S2CControllableTeams(controllable));
    }

    private static void flush(MinecraftServer server) {
        if (saMappingDirty) {
            saMappingDirty = false;
            Map<UUID, TeamRole> roles = new HashMap<>(ROLE_OF);
            for (ServerLevel level : server.m_129785_()) SoundAttractIntegrator.pushOurMappingIntoSA(level, TEAMS, roles);
        }
        if (NetworkHandler.CHANNEL == null) return;
        List<Integer> ids = new ArrayList<>(PENDING_DELTA);
        PENDING_DELTA.removeAll(ids);
        List<TeamSnapshot> upserts = new ArrayList<>();
        List<Integer> removed = new ArrayList<>();
        for (Integer id : ids) {
            TeamInfo t = TEAMS.get(id);
            if (t == null) removed.add(id);
            else upserts.add(snapshot(t));
        }
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (PENDING_PLAYERS.remove(sp.m_20148_())) {
                syncPlayer(sp);
                continue;
            }
            sendDelta(sp, upserts, removed);
            // Leadership or an alliance may have moved, which changes what a player can command.
            List<Integer> controllable = TeamOrders.getControllableTeams(sp);
            if (!controllable.equals(SENT_CONTROLLABLE.get(sp.m_20148_()))) sendControllable(sp, controllable);
        }
        PENDING_PLAYERS.clear();
    }

    /** A player gets the changes to the teams its full sync shows it. */
    private static void sendDelta(ServerPlayer sp, List<TeamSnapshot> upserts, List<Integer> removed) {
        boolean admin = isAdmin(sp);
        int own = getTeamId(sp.m_20148_());
        List<TeamSnapshot> up = upserts.stream().filter(t -> admin || t.id == own).toList();
        List<Integer> gone = removed.stream().filter(id -> admin || id == own).toList();
        if (!up.isEmpty() || !gone.isEmpty()) NetworkHandler.sendTo(sp, new S2CTeamDeltaState(up, gone, true));
    }

    private static boolean isAdmin(ServerPlayer sp) {
        return sp.m_20194_() != null && sp.m_20194_().m_6846_().m_11303_(sp.m_36316_());
    }

    /* ---------- Internals ---------- */

    private static boolean canManage(ServerPlayer actor, int teamId) {
        if (actor == null || actor.m_20310_(2)) return true;
        TeamInfo t = TEAMS.get(teamId);
        return t == null || actor.m_20148_().equals(t.leader);
    }

    /** Removes a member; a lost leader is replaced when autoAssignLeaderAndEdge is on. */
    private static void removeMember(UUID id) {
        Integer teamId = TEAM_OF.remove(id);
        ROLE_OF.remove(id);
        NAME_OF.remove(id);
        if (teamId == null || teamId <= 0) return;
        TeamInfo t = TEAMS.get(teamId);
        if (t != null) {
            t.members.remove(id);
            t.edges.remove(id);
            if (id.equals(t.leader)) {
                t.leader = null;
                promoteLeader(t, id);
            }
        }
        changed(teamId);
    }

    /** Loaded, living non-deserters first, players before mobs; never the excluded id. */
    private static void promoteLeader(TeamInfo t, UUID exclude) {
        if (!autoAssign()) return;
        UUID best = null;
        int bestRank = Integer.MAX_VALUE;
        for (UUID id : t.members) {
            if (id.equals(exclude) || ROLE_OF.get(id) == TeamRole.DESERTER) continue;
            LivingEntity e = findLiving(id);
            int rank = e == null || !e.m_6084_() ? 2 : e instanceof Player ? 0 : 1;
            if (rank < bestRank) {
                best = id;
                bestRank = rank;
            }
        }
        if (best == null) return;
        t.leader = best;
        t.edges.remove(best);
        ROLE_OF.put(best, TeamRole.LEADER);
        refresh(findLiving(best));
    }

    private static void changed(int teamId) {
        saMappingDirty = true;
        requestDeltaSyncForTeam(teamId);
        if (saved != null) saved.m_77762_();
    }

    /** Mirror into persistent data, then the role goals (mobs only). */
    private static void refresh(LivingEntity entity) {
        if (entity == null) return;
        mirror(entity);
        if (entity instanceof Mob && getTeamId(entity.m_20148_()) > 0) {
            SoundAttractIntegrator.ensureGoalsFor(entity, getRole(entity.m_20148_()));
        }
    }

    private static void mirror(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        tag.m_128405_(NBT_TEAM_ID, getTeamId(entity.m_20148_()));
        tag.m_128359_(NBT_ROLE, getRole(entity.m_20148_()).tag);
    }

    private static LivingEntity findLiving(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || id == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) instanceof LivingEntity e) return e;
        }
        return null;
    }

    private static boolean autoAssign() {
        try {
            return TeamConfig.COMMON.autoAssignLeaderAndEdge.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static boolean preventPassiveTargeting() {
        try {
            return TeamConfig.COMMON.preventPassiveTargeting.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /* ---------- Event handlers ---------- */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side.isClient()) return;
        MinecraftServer server = event.getServer();
        DownedManager.tick(server);
        ReviveManager.tick(server);
        TrainingArenaManager.tick(server);
        NavRegionBuildScheduler.tick(server);
        OffscreenAiUtil.tickCleanup(server);
        flush(server);
    }

    /** TacticalCortex.tick asks to be called from the mob's tick; it runs for team mobs only. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().m_5776_() && getTeamId(mob.m_20148_()) > 0) {
            TacticalCortex.tick(mob);
        }
    }

    /** Runs after TeamCombatEvents has read the dead mob's team and repaired edges. Players respawn. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (event.isCanceled() || dead instanceof Player || dead.m_9236_().m_5776_()) return;
        if (ROLE_OF.containsKey(dead.m_20148_())) removeMember(dead.m_20148_());
    }

    /** Raw mappings (suppression dummies) are not saved and go with their entity. */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        UUID id = event.getEntity().m_20148_();
        if (!ROLE_OF.containsKey(id)) TEAM_OF.remove(id);
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        TeamOrders.clearAll();
        ReviveManager.clear();
        TeamGlowHighlighter.clear();
        TaczShotEventHandler.cleanup();
    }

    /** Loading the battlefield memory SavedData fills TeamBattlefieldMemory's shared state. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        TeamBattlefieldMemorySavedData.get(event.getServer());
    }

    /** Nothing else marks the memory changed, so it is marked before each overworld save. */
    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel level && level == level.m_7654_().m_129783_()) {
            TeamBattlefieldMemorySavedData.get(level.m_7654_()).m_77762_();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        TeamBattlefieldMemorySavedData.get(event.getServer()).m_77762_();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MinecraftServer server = event.getServer();
        TeamOrders.clearAll();
        ReviveManager.clear();
        DownedManager.clear();
        TeamGlowHighlighter.clear();
        TaczShotEventHandler.cleanup();
        NavRegionBuildScheduler.clearForServerLifecycle(server, "server stopped");
        TeamBattlefieldMemory.clearAll();
        synchronized (TeamManager.class) {
            clearRegistry();
            loadedFor = null;
        }
    }

    /* ---------- Persistence ---------- */

    private static void clearRegistry() {
        TEAM_OF.clear();
        ROLE_OF.clear();
        NAME_OF.clear();
        TEAMS.clear();
        PENDING_DELTA.clear();
        PENDING_PLAYERS.clear();
        SENT_CONTROLLABLE.clear();
        saved = null;
    }

    private static void ensureLoaded() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server == loadedFor) return;
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) return;
        synchronized (TeamManager.class) {
            if (server == loadedFor) return;
            clearRegistry();
            // Set first, so lookups made while loading do not load again.
            loadedFor = server;
            saved = overworld.m_8895_().m_164861_(TeamsSaved::load, TeamsSaved::new, DATA_NAME);
        }
    }

    /** Writes and reads the static registry (as AllianceManager.AllianceSaved does). */
    public static final class TeamsSaved extends SavedData {
        public static TeamsSaved load(CompoundTag tag) {
            ListTag teams = tag.m_128437_("teams", 10);
            for (int i = 0; i < teams.size(); i++) {
                CompoundTag tt = teams.m_128728_(i);
                TeamInfo t = new TeamInfo(tt.m_128451_("id"), tt.m_128461_("name"));
                if (tt.m_128403_("leader")) t.leader = tt.m_128342_("leader");
                t.isDumbTeam = tt.m_128471_("dumb");
                ListTag members = tt.m_128437_("members", 10);
                for (int j = 0; j < members.size(); j++) {
                    CompoundTag m = members.m_128728_(j);
                    UUID id = m.m_128342_("uuid");
                    TeamRole role = TeamRole.fromString(m.m_128461_("role"));
                    t.members.add(id);
                    if (role == TeamRole.EDGE) t.edges.add(id);
                    TEAM_OF.put(id, t.id);
                    ROLE_OF.put(id, role);
                    NAME_OF.put(id, m.m_128461_("name"));
                }
                TEAMS.put(t.id, t);
            }
            return new TeamsSaved();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag teams = new ListTag();
            for (TeamInfo t : TEAMS.values()) {
                CompoundTag tt = new CompoundTag();
                tt.m_128405_("id", t.id);
                tt.m_128359_("name", t.name);
                if (t.leader != null) tt.m_128362_("leader", t.leader);
                tt.m_128379_("dumb", t.isDumbTeam);
                ListTag members = new ListTag();
                for (UUID id : t.members) {
                    CompoundTag m = new CompoundTag();
                    m.m_128362_("uuid", id);
                    m.m_128359_("role", ROLE_OF.getOrDefault(id, TeamRole.MEMBER).tag);
                    m.m_128359_("name", NAME_OF.getOrDefault(id, ""));
                    members.add(m);
                }
                tt.m_128365_("members", members);
                teams.add(tt);
            }
            tag.m_128365_("teams", teams);
            return tag;
        }
    }
}
