/*
 * Holds cross-team alliances, pending invites and one-way secret hostility in static concurrent
 * maps, which are filled from the overworld's "tm_alliances" saved data. They are flagged dirty
 * after changes so AllianceSaved writes them back. Each public API method first calls
 * ensureLoaded, which refills the maps whenever the running server differs from the one last
 * loaded. Leaders, checked against TeamManager's leader UUID, invite, accept, leave, betray or
 * accuse. Joins go through joinSameAlliance, and removals go through leave or
 * leaveAllianceInternal, which also clear that team's hostility. Prestige lives in each player's
 * persistent NBT and gates joining and detection.
 */
package com.weldalin.apexcore.alliance;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * AllianceManager — cross-team alliance system with SavedData persistence.
 *
 * Key points:
 * - Alliances persist across world saves
 * - Betrayal is allowed but detectable by targets only via prestige thresholds
 */
public final class AllianceManager {
  private AllianceManager() {}

  /* ---------- Types ---------- */
  public static final class Alliance {
    public final UUID id;
    /**
     * Team ids in this alliance; each one should also map back to this id in TEAM_TO_ALLIANCE, and
     * every mutation below updates both sides together.
     */
    public final Set<Integer> members = new HashSet<>();
    public Alliance(UUID id) { this.id = id; }
  }

  /* ---------- State / storage ---------- */
  private static final Map<UUID, Alliance> ALLIANCES = new ConcurrentHashMap<>();
  /**
   * Reverse index from team id to alliance id, so a team belongs to at most one alliance and
   * isAllied needs only two lookups.
   */
  private static final Map<Integer, UUID> TEAM_TO_ALLIANCE = new ConcurrentHashMap<>();
  /**
   * Only one pending invite per target team is kept, so a later invite to the same team replaces
   * the earlier inviter.
   */
  private static final Map<Integer, Integer> INVITES = new ConcurrentHashMap<>(); // targetTeamId -> inviterTeamId
  /**
   * Hostility is directed: an entry for A containing B says nothing about B toward A.
   */
  private static final Map<Integer, Set<Integer>> SECRET_HOSTILITY = new ConcurrentHashMap<>(); // attackerTeam -> {victimTeams}
  /**
   * LOADED together with LOADED_SERVER decides whether ensureLoaded may skip reloading.
   */
  private static volatile boolean LOADED = false;
  /** The server whose saved data currently fills the static maps. */
  private static volatile MinecraftServer LOADED_SERVER = null;

  /* ---------- NBT keys ---------- */
  public static final String NBT_PRESTIGE = "tm_prestige";

  /* ---------- Prestige helpers ---------- */
  public static int getPrestige(ServerPlayer player) {
    ensureLoaded();
    CompoundTag tag = player.getPersistentData();
    if (!tag.m_128441_(NBT_PRESTIGE)) {
      // Default initial prestige
      return 100;
    }
    // Stored values are clamped on read, so a negative number in the tag reads as 0.
    return Math.max(0, tag.m_128451_(NBT_PRESTIGE));
  }

  public static void addPrestige(ServerPlayer player, int delta) {
    ensureLoaded();
    int now = getPrestige(player);
    // Clamped at zero: with prestige 15 and delta -20, next is max(0, -5) = 0. The first write
    // also stores the default 100 plus delta explicitly.
    int next = Math.max(0, now + delta);
    player.getPersistentData().m_128405_(NBT_PRESTIGE, next);
  }

  /* ---------- Public API ---------- */

  /** Do two teams belong to the same alliance? */
  public static boolean isAllied(int teamA, int teamB) {
    ensureLoaded();
    // Ids of zero or below count as no team, and a team is never allied with itself.
    if (teamA <= 0 || teamB <= 0 || teamA == teamB) return false;
    UUID a = TEAM_TO_ALLIANCE.get(teamA);
    UUID b = TEAM_TO_ALLIANCE.get(teamB);
    // Two teams without alliances both give null, which still yields false because a must be
    // non-null.
    return a != null && a.equals(b);
  }

  /** Is there a secret/undetected hostility from attackerTeam to victimTeam? */
  public static boolean isSecretHostile(int attackerTeam, int victimTeam) {
    ensureLoaded();
    Set<Integer> set = SECRET_HOSTILITY.get(attackerTeam);
    // Looks up attacker first, so the question is only whether attackerTeam holds hostility toward
    // victimTeam.
    return set != null && set.contains(victimTeam);
  }

  /** Ensures a and b are in the same alliance. Creates one if neither has one. */
  public static void ensureAlliedTeams(int teamA, int teamB) {
    ensureLoaded();
    if (teamA <= 0 || teamB <= 0 || teamA == teamB) return;
    joinSameAlliance(teamA, teamB);
  }

  public static void clearSecretHostilityFor(int teamId) {
    ensureLoaded();
    SECRET_HOSTILITY.remove(teamId);
    // Clears the team both as an attacker key and as a victim inside every other attacker's set;
    // emptied sets stay in the map.
    for (Set<Integer> s : SECRET_HOSTILITY.values()) s.remove(teamId);
    markDirty();
  }

  /* ---------- Invites / membership / betrayal ---------- */

  /** Invite by leader players: e.g., invite(leaderA, leaderB) sends an invite to B's team */
  public static boolean invite(ServerPlayer inviterLeader, ServerPlayer targetLeader) {
    ensureLoaded();
    int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
    int targetTeam  = TeamManager.getTeamId(targetLeader.m_20148_());
    if (inviterTeam <= 0 || targetTeam <= 0) return false;
    if (!isLeader(inviterLeader, inviterTeam)) return false;
    if (!isLeader(targetLeader, targetTeam))  return false;
    // Unlike inviteTeamId, this path does not reject inviting one's own team or an already allied
    // team.
    INVITES.put(targetTeam, inviterTeam);
    markDirty();
    return true;
  }

  /** Invite by team id: inviterLeader (a team leader) invites teamId (another team). */
  public static boolean inviteTeamId(ServerPlayer inviterLeader, int targetTeam) {
    ensureLoaded();
    int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
    if (inviterTeam <= 0 || targetTeam <= 0 || inviterTeam == targetTeam) return false;
    if (!isLeader(inviterLeader, inviterTeam)) return false;
    // Already allied teams get no new invite, which keeps INVITES from holding pointless entries.
    if (isAllied(inviterTeam, targetTeam)) return false;

    LivingEntity targetLeaderEnt = TeamManager.getLeaderEntity(targetTeam);

    // A player-led target must accept later; any other leader, including a missing one, takes the
    // auto-join branch.
    if (targetLeaderEnt instanceof ServerPlayer targetPlayer) {
      // Player team -> notify and require acceptance
      INVITES.put(targetTeam, inviterTeam);
      notifyLeader(targetTeam, "Alliance invite from: " + inviterLeader.m_36316_().getName());
      markDirty();
      return true;
    } else {
      // Non-player leader: join immediately if the inviter has enough prestige
      int inviterPrestige = getPrestige(inviterLeader);
      // Only the inviter's prestige is checked here, since a non-player leader has no prestige
      // tag.
      if (inviterPrestige < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
      joinSameAlliance(inviterTeam, targetTeam);
      notifyLeader(inviterTeam, "Alliance formed with Team " + targetTeam + " (auto-accepted)");
      notifyLeader(targetTeam, "Alliance formed with: " + inviterLeader.m_36316_().getName());
      markDirty();
      return true;
    }
  }

  /** Accept invite (if you were invited by inviterLeader) */
  public static boolean accept(ServerPlayer acceptLeader, ServerPlayer inviterLeader) {
    ensureLoaded();
    int acceptTeam  = TeamManager.getTeamId(acceptLeader.m_20148_());
    int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
    if (acceptTeam <= 0 || inviterTeam <= 0)     return false;
    if (!isLeader(acceptLeader,  acceptTeam))    return false;
    if (!isLeader(inviterLeader, inviterTeam))   return false;

    Integer expectedInviter = INVITES.get(acceptTeam);
    // expectedInviter is unboxed for the comparison; an invite from any other team, or none,
    // rejects the accept.
    if (expectedInviter == null || expectedInviter != inviterTeam) return false;

    int acceptPrestige  = getPrestige(acceptLeader);
    int inviterPrestige = getPrestige(inviterLeader);
    if (acceptPrestige  < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
    // A prestige failure returns before the invite is removed, so the same invite can be accepted
    // later once prestige rises.
    if (inviterPrestige < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;

    // The invite is consumed before joining, so a repeated accept fails at the invite check.
    INVITES.remove(acceptTeam);
    joinSameAlliance(inviterTeam, acceptTeam);
    notifyLeader(inviterTeam, "Alliance joined: " + acceptLeader.m_36316_().getName());
    notifyLeader(acceptTeam,  "Alliance joined with: " + inviterLeader.m_36316_().getName());
    markDirty();
    return true;
  }

  /** Leave alliance as leader */
  public static boolean leave(ServerPlayer leader) {
    ensureLoaded();
    int team = TeamManager.getTeamId(leader.m_20148_());
    if (team <= 0) return false;
    if (!isLeader(leader, team)) return false;
    UUID aId = TEAM_TO_ALLIANCE.get(team);
    if (aId == null) return false;
    Alliance a = ALLIANCES.get(aId);
    if (a == null) return false;

    // Membership and hostility are removed before notifying, so the leaving team is not among
    // those told.
    a.members.remove(team);
    TEAM_TO_ALLIANCE.remove(team);
    clearSecretHostilityFor(team);

    // Iterates a copy of the member set.
    for (Integer other : new HashSet<>(a.members)) {
      if (other != team) notifyLeader(other, "Alliance member left: " + leader.m_36316_().getName());
    }
    // The alliance record is dropped only when no team is left; a single remaining team keeps its
    // alliance.
    if (a.members.isEmpty()) ALLIANCES.remove(aId);
    markDirty();
    return true;
  }

  /** Betray alliance: creates secret hostility toward former allies (applied immediately). */
  public static boolean betray(ServerPlayer leader) {
    ensureLoaded();
    int team = TeamManager.getTeamId(leader.m_20148_());
    if (team <= 0 || !isLeader(leader, team)) return false;

    UUID aId = TEAM_TO_ALLIANCE.get(team);
    if (aId == null) return false;
    Alliance a = ALLIANCES.get(aId);
    if (a == null) return false;

    // Betrayal leaves the team in its alliance, so isAllied still reports true while the hostility
    // toward every current ally stays hidden.
    Set<Integer> set = SECRET_HOSTILITY.computeIfAbsent(team, k -> new HashSet<>());
    for (Integer other : a.members) if (other != team) set.add(other);

    markDirty();
    return true;
  }

  /** A target leader performs an action to detect secret hostility (prestige penalty for the loser). */
  public static boolean betrayDetected(ServerPlayer accuserLeader, ServerPlayer suspectedLeader) {
    ensureLoaded();
    int accuserTeam = TeamManager.getTeamId(accuserLeader.m_20148_());
    int suspectTeam = TeamManager.getTeamId(suspectedLeader.m_20148_());
    if (accuserTeam <= 0 || suspectTeam <= 0) return false;
    if (!isLeader(accuserLeader,  accuserTeam))  return false;
    if (!isLeader(suspectedLeader, suspectTeam)) return false;

    int threshold = TeamConfig.COMMON.alliancePrestigeToDetect.get();
    // An accuser below the threshold gets false and no penalty, and nothing is checked.
    if (getPrestige(accuserLeader) < threshold) return false;   // prestige gate

    // Checks the suspect's hostility toward the accuser only, not toward other allies.
    boolean guilty = isSecretHostile(suspectTeam, accuserTeam);
    if (guilty) {
      // Guilty suspect loses 20, for example 30 becomes 10, or 15 becomes 0 because of the clamp,
      // and is removed from its alliance.
      addPrestige(suspectedLeader, -20); // hefty betrayal hit
      leaveAllianceInternal(suspectTeam);
      clearSecretHostilityFor(suspectTeam);
      markDirty();
    } else {
      // The accuser pays 10 for a wrong guess, yet the method still returns true, which means the
      // accusation was processed, not that it succeeded.
      addPrestige(accuserLeader, -10); // false accusation penalty
    }
    return true;
  }

  /** NPC-side auto detection trigger */
  public static void autoBetrayDetected(int victimTeam, int attackerTeam) {
    ensureLoaded();
    if (victimTeam <= 0 || attackerTeam <= 0) return;
    // Only an attack between current allies breaks anything; the attacker, not the victim, is
    // removed.
    if (!isAllied(victimTeam, attackerTeam)) return;

    // Simple policy: yes, we break
    leaveAllianceInternal(attackerTeam);
    clearSecretHostilityFor(attackerTeam);
    markDirty();
  }

  /* ---------- Internals ---------- */

  private static boolean isLeader(ServerPlayer player, int teamId) {
    UUID leader = TeamManager.getLeaderUUID(teamId);
    // A team without a known leader UUID has no leader, so every leader-gated action fails for it.
    return leader != null && leader.equals(player.m_20148_());
  }

  private static void joinSameAlliance(int teamA, int teamB) {
    ensureLoaded();
    UUID a = TEAM_TO_ALLIANCE.get(teamA);
    UUID b = TEAM_TO_ALLIANCE.get(teamB);
    // Four cases: neither team allied creates a new alliance, one allied pulls the other in, and
    // two different alliances merge.
    if (a == null && b == null) {
      UUID id = UUID.randomUUID();
      Alliance al = new Alliance(id);
      al.members.add(teamA);
      al.members.add(teamB);
      ALLIANCES.put(id, al);
      TEAM_TO_ALLIANCE.put(teamA, id);
      TEAM_TO_ALLIANCE.put(teamB, id);
    } else if (a != null && b == null) {
      ALLIANCES.get(a).members.add(teamB);
      TEAM_TO_ALLIANCE.put(teamB, a);
    } else if (a == null) {
      ALLIANCES.get(b).members.add(teamA);
      TEAM_TO_ALLIANCE.put(teamA, b);
    } else if (!a.equals(b)) {
      Alliance alA = ALLIANCES.get(a);
      // B's record is removed first, then all its teams are re-pointed to A, so afterwards a
      // single alliance id remains for both groups.
      Alliance alB = ALLIANCES.remove(b);
      if (alA != null && alB != null) {
        alA.members.addAll(alB.members);
        for (Integer t : alB.members) TEAM_TO_ALLIANCE.put(t, a);
      }
    }
    markDirty();
  }

  private static void leaveAllianceInternal(int team) {
    ensureLoaded();
    // Removing the index entry first means a team with no alliance returns without touching
    // records or hostility.
    UUID id = TEAM_TO_ALLIANCE.remove(team);
    if (id == null) return;
    Alliance a = ALLIANCES.get(id);
    if (a != null) {
      a.members.remove(team);
      // Removing the last member deletes the alliance record, matching the cleanup in leave.
      if (a.members.isEmpty()) ALLIANCES.remove(id);
    }
    clearSecretHostilityFor(team);
    markDirty();
  }

  private static void notifyLeader(int teamId, String msg) {
    LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
    // Messages reach only player leaders; for other leader kinds the message is dropped.
    if (leaderEnt instanceof ServerPlayer sp) {
      sp.m_5661_(Component.m_237113_(msg), true);
    }
  }

  public static Set<Integer> getAllianceMembers(int teamId) {
    ensureLoaded();
    UUID id = TEAM_TO_ALLIANCE.get(teamId);
    if (id == null) return Collections.emptySet();
    Alliance a = ALLIANCES.get(id);
    if (a == null) return Collections.emptySet();
    // Returns a copy, so callers cannot change membership through the result.
    return new HashSet<>(a.members);
  }

  /* ---------- Persistence (SavedData) ---------- */

  private static void ensureLoaded() {
    MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    if (LOADED && server == LOADED_SERVER) return;
    // Nothing is loaded here, so the next call tries again.
    if (server == null) return; // will retry later
    ServerLevel overworld = server.m_129880_(Level.f_46428_);
    if (overworld == null) return;

    // Maps are cleared before reading so a new server never keeps the previous world's alliances;
    // AllianceSaved.load refills them as a side effect.
    ALLIANCES.clear();
    TEAM_TO_ALLIANCE.clear();
    INVITES.clear();
    SECRET_HOSTILITY.clear();
    overworld.m_8895_().m_164861_(AllianceSaved::load, AllianceSaved::new, "tm_alliances");
    // The server is recorded only after loading, so a failed attempt with no overworld retries on
    // the next call.
    LOADED_SERVER = server;
    LOADED = true;
  }

  private static void markDirty() {
    MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    if (server == null) return;
    ServerLevel overworld = server.m_129880_(Level.f_46428_);
    if (overworld == null) return;
    // Fetches the same named data and flags it so the world save writes the current static maps.
    AllianceSaved data = overworld.m_8895_().m_164861_(
        AllianceSaved::load, AllianceSaved::new, "tm_alliances");
    if (data != null) data.m_77762_();
  }

  public static class AllianceSaved extends SavedData {
    /**
     * Writes straight into the shared static maps and returns an instance with no fields of its
     * own; save reads the statics back.
     */
    public static AllianceSaved load(CompoundTag tag) {
      AllianceSaved d = new AllianceSaved();

      ALLIANCES.clear();
      TEAM_TO_ALLIANCE.clear();
      INVITES.clear();
      SECRET_HOSTILITY.clear();

      // alliances
      ListTag alliances = tag.m_128437_("alliances", 10); // Compound
      for (int i = 0; i < alliances.size(); i++) {
        CompoundTag t = alliances.m_128728_(i);
        UUID id = t.m_128342_("id");
        Alliance a = new Alliance(id);
        int[] members = t.m_128465_("members");
        for (int m : members) a.members.add(m);
        ALLIANCES.put(id, a);
      }

      // team->alliance index
      ListTag index = tag.m_128437_("team_index", 10);
      for (int i = 0; i < index.size(); i++) {
        CompoundTag e = index.m_128728_(i);
        int team = e.m_128451_("team");
        UUID id = e.m_128342_("id");
        TEAM_TO_ALLIANCE.put(team, id);
      }

      // invites
      ListTag invites = tag.m_128437_("invites", 10);
      for (int i = 0; i < invites.size(); i++) {
        CompoundTag e = invites.m_128728_(i);
        INVITES.put(e.m_128451_("target"), e.m_128451_("inviter"));
      }

      // secret hostility
      ListTag secrets = tag.m_128437_("secret", 10);
      for (int i = 0; i < secrets.size(); i++) {
        CompoundTag e = secrets.m_128728_(i);
        int atk = e.m_128451_("attacker");
        // Each attacker's victims are rebuilt into a fresh mutable set so later betrayals can add
        // to it.
        Set<Integer> set = new HashSet<>();
        for (int v : e.m_128465_("targets")) set.add(v);
        SECRET_HOSTILITY.put(atk, set);
      }
      return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
      // alliances
      ListTag alliances = new ListTag();
      for (Map.Entry<UUID, Alliance> e : ALLIANCES.entrySet()) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", e.getKey());
        int[] arr = e.getValue().members.stream().mapToInt(Integer::intValue).toArray();
        t.m_128385_("members", arr);
        alliances.add(t);
      }
      tag.m_128365_("alliances", alliances);

      // team->alliance index
      ListTag index = new ListTag();
      for (Map.Entry<Integer, UUID> e : TEAM_TO_ALLIANCE.entrySet()) {
        CompoundTag c = new CompoundTag();
        c.m_128405_("team", e.getKey());
        c.m_128362_("id", e.getValue());
        index.add(c);
      }
      tag.m_128365_("team_index", index);

      // invites
      ListTag invites = new ListTag();
      for (Map.Entry<Integer, Integer> e : INVITES.entrySet()) {
        CompoundTag c = new CompoundTag();
        c.m_128405_("target", e.getKey());
        c.m_128405_("inviter", e.getValue());
        invites.add(c);
      }
      tag.m_128365_("invites", invites);

      // secret hostility
      ListTag secrets = new ListTag();
      for (Map.Entry<Integer, Set<Integer>> e : SECRET_HOSTILITY.entrySet()) {
        CompoundTag c = new CompoundTag();
        c.m_128405_("attacker", e.getKey());
        int[] arr = e.getValue().stream().mapToInt(Integer::intValue).toArray();
        c.m_128385_("targets", arr);
        secrets.add(c);
      }
      tag.m_128365_("secret", secrets);

      return tag;
    }
  }
}
