package com.weldalin.apexcore.client;

import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SRequestTeamState;
import com.weldalin.apexcore.network.msg.S2CSyncTeamState;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Prefers server-synced team state when available, falling back to TeamManager.
 */
public final class ClientTeamView {

    // Throttle requests so we don't spam the server when team data is temporarily missing.
    private static long lastSyncRequestTick = 0L;

    private ClientTeamView() {
    }

    /**
     * uuid must not be null because it is the receiver of equals. The first team listing the uuid
     * wins.
     */
    public static int teamId(UUID uuid) {
        // Prefer server snapshot when present.
        S2CSyncTeamState sync = ClientState.get();
        if (sync != null) {
            for (S2CSyncTeamState.Team t : sync.teams) {
                for (S2CSyncTeamState.Member m : t.members) {
                    if (uuid.equals(m.uuid)) {
                        return t.id;
                    }
                }
            }
        }

        // Fallback to local TeamManager (may be empty client-side).
        return TeamManager.getTeamId(uuid);
    }

    public static TeamRole role(UUID uuid) {
        // Prefer server snapshot when present.
        S2CSyncTeamState.Member member = member(uuid);
        if (member != null) {
            return ClientTeamDisplayUtil.parseRole(member.role);
        }

        return TeamManager.getRole(uuid);
    }

    /**
     * Only the matching team is searched, taking its first member whose role parses as LEADER.
     * With no leader found, this falls through to TeamManager.
     */
    public static UUID leaderUuid(int teamId) {
        // Prefer server snapshot when present.
        S2CSyncTeamState sync = ClientState.get();
        if (sync != null) {
            for (S2CSyncTeamState.Team t : sync.teams) {
                if (t.id != teamId) {
                    continue;
                }
                for (S2CSyncTeamState.Member m : t.members) {
                    if (ClientTeamDisplayUtil.parseRole(m.role) == TeamRole.LEADER) {
                        return m.uuid;
                    }
                }
            }
        }

        // Fallback to local TeamManager (may be empty client-side).
        return TeamManager.getLeaderUUID(teamId);
    }

    public static String memberName(UUID uuid) {
        // Prefer server snapshot when present.
        S2CSyncTeamState.Member member = member(uuid);
        if (member != null) {
            // A known member with a null name gives an empty string, not the local fallback.
            return (member.name != null) ? member.name : "";
        }

        // Best-effort local fallback: if the player is loaded on the client, use their profile name.
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91073_ == null) {
                return "";
            }
            Player p = mc.f_91073_.m_46003_(uuid);
            if (p == null) {
                return "";
            }
            return p.m_7755_().getString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static int nameColor(UUID uuid) {
        // Synced name color, or 0 when the member is unknown.
        S2CSyncTeamState.Member m = member(uuid);
        return (m != null) ? m.nameColor : 0;
    }

    /**
     * Linear scan over every team and member on each call; the first match wins.
     */
    public static S2CSyncTeamState.Member member(UUID uuid) {
        S2CSyncTeamState sync = ClientState.get();
        if (sync == null) {
            return null;
        }
        for (S2CSyncTeamState.Team t : sync.teams) {
            for (S2CSyncTeamState.Member m : t.members) {
                if (uuid.equals(m.uuid)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * If we have no server snapshot, request one at most once every couple seconds.
     */
    public static void requestSyncIfMissing(long currentTime) {
        // Once any snapshot exists, even one with no teams, no more requests are sent.
        if (ClientState.get() != null) {
            return;
        }

        // 40 ticks ~= 2 seconds.
        if (currentTime >= lastSyncRequestTick && currentTime - lastSyncRequestTick <= 40L) {
            return;
        }

        requestSyncNow(currentTime);
    }

    /**
     * Send a request immediately and update the throttle.
     */
    public static void requestSyncNow(long currentTime) {
        NetworkHandler.sendToServer(new C2SRequestTeamState());
        lastSyncRequestTick = currentTime;
    }

    /**
     * Send a request immediately using the current client level time.
     */
    public static void requestSyncNow() {
        Minecraft mc = Minecraft.m_91087_();
        // Falls back to 0 when the client is not ready, which resets the throttle to its start
        // value.
        long currentTime = 0L;
        if (mc != null && mc.f_91073_ != null) {
            currentTime = mc.f_91073_.m_46467_();
        }
        requestSyncNow(currentTime);
    }
}
