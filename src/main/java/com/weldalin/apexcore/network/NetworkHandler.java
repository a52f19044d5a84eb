/*
 * Sets up the mod's single Forge SimpleChannel and provides the send helpers. init() creates the
 * channel under apexcore:main and registers every client-to-server and server-to-client message
 * with a sequential id, and each message class supplies its own encode, decode and handle. After
 * that, sendTo reaches one player, sendToServer goes from the client, and broadcastToAll and
 * broadcastSync reach every connected player. init() must run before any send helper, because they
 * all use CHANNEL.
 */
package com.weldalin.apexcore.network;

import com.weldalin.apexcore.network.msg.C2SChangeRole;
import com.weldalin.apexcore.network.msg.C2SCreateNavRegion;
import com.weldalin.apexcore.network.msg.C2SHyperslideCrawlKeyState;
import com.weldalin.apexcore.network.msg.C2SIssueOrder;
import com.weldalin.apexcore.network.msg.C2SLookoutOrder;
import com.weldalin.apexcore.network.msg.C2SRenameTeam;
import com.weldalin.apexcore.network.msg.C2SRequestNavAtlas;
import com.weldalin.apexcore.network.msg.C2SRequestTeamState;
import com.weldalin.apexcore.network.msg.C2SReviveDowned;
import com.weldalin.apexcore.network.msg.C2STaczShootDiagnosticRequest;
import com.weldalin.apexcore.network.msg.C2STaczShootIntent;
import com.weldalin.apexcore.network.msg.C2STaczWeaponSnapshotRequest;
import com.weldalin.apexcore.network.msg.S2CControllableTeams;
import com.weldalin.apexcore.network.msg.S2CDownedCoverPos;
import com.weldalin.apexcore.network.msg.S2CEnemyDamaged;
import com.weldalin.apexcore.network.msg.S2CNavAtlasSnapshot;
import com.weldalin.apexcore.network.msg.S2COpenNavMapScreen;
import com.weldalin.apexcore.network.msg.S2COpenTeamScreen;
import com.weldalin.apexcore.network.msg.S2CReviveProgress;
import com.weldalin.apexcore.network.msg.S2CShowOrderHud;
import com.weldalin.apexcore.network.msg.S2CSyncSlideState;
import com.weldalin.apexcore.network.msg.S2CSyncTeamState;
import com.weldalin.apexcore.network.msg.S2CTaczWeaponSnapshot;
import com.weldalin.apexcore.network.msg.S2CTeamDeltaState;
import com.weldalin.apexcore.team.TeamManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class NetworkHandler {
    /**
     * Both sides must report exactly this string, because the two predicates below reject any peer
     * whose version differs. Bump it whenever a message's wire layout or the registration order
     * changes.
     */
    private static final String PROTOCOL = "16";
    /**
     * Stays null until init() runs, is written once there, and is read by every send helper.
     */
    public static SimpleChannel CHANNEL;

    public static void init() {
        // The first lambda supplies the local version. The second and third accept the remote
        // version on the client side and the server side only when it equals PROTOCOL.
        CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("apexcore", "main"),
            () -> PROTOCOL,
            s -> PROTOCOL.equals(s),
            s -> PROTOCOL.equals(s)
        );

        // Each message's id is its position in the list below, counted from 0: S2CSyncTeamState
        // gets 0, S2CTeamDeltaState gets 1, and S2CNavAtlasSnapshot, the 24th entry, gets 23. Both
        // sides run this same code, so ids line up only while the order is identical. Append new
        // messages at the end, because inserting one shifts every later id.
        int id = 0;
        CHANNEL.registerMessage(id++, S2CSyncTeamState.class, S2CSyncTeamState::encode, S2CSyncTeamState::decode, S2CSyncTeamState::handle);
        CHANNEL.registerMessage(id++, S2CTeamDeltaState.class, S2CTeamDeltaState::encode, S2CTeamDeltaState::decode, S2CTeamDeltaState::handle);
        CHANNEL.registerMessage(id++, C2SRequestTeamState.class, C2SRequestTeamState::encode, C2SRequestTeamState::decode, C2SRequestTeamState::handle);
        CHANNEL.registerMessage(id++, C2SChangeRole.class, C2SChangeRole::encode, C2SChangeRole::decode, C2SChangeRole::handle);
        CHANNEL.registerMessage(id++, S2COpenTeamScreen.class, S2COpenTeamScreen::encode, S2COpenTeamScreen::decode, S2COpenTeamScreen::handle);
        CHANNEL.registerMessage(id++, C2SRenameTeam.class, C2SRenameTeam::encode, C2SRenameTeam::decode, C2SRenameTeam::handle);
        CHANNEL.registerMessage(id++, C2SIssueOrder.class, C2SIssueOrder::encode, C2SIssueOrder::decode, C2SIssueOrder::handle);
        CHANNEL.registerMessage(id++, S2CShowOrderHud.class, S2CShowOrderHud::encode, S2CShowOrderHud::decode, S2CShowOrderHud::handle);
        CHANNEL.registerMessage(id++, C2SLookoutOrder.class, C2SLookoutOrder::encode, C2SLookoutOrder::decode, C2SLookoutOrder::handle);
        CHANNEL.registerMessage(id++, S2CControllableTeams.class, S2CControllableTeams::encode, S2CControllableTeams::decode, S2CControllableTeams::handle);
        CHANNEL.registerMessage(id++, C2SReviveDowned.class, C2SReviveDowned::encode, C2SReviveDowned::decode, C2SReviveDowned::handle);
        CHANNEL.registerMessage(id++, S2CReviveProgress.class, S2CReviveProgress::encode, S2CReviveProgress::decode, S2CReviveProgress::handle);
        CHANNEL.registerMessage(id++, S2CDownedCoverPos.class, S2CDownedCoverPos::encode, S2CDownedCoverPos::decode, S2CDownedCoverPos::handle);
        CHANNEL.registerMessage(id++, S2CSyncSlideState.class, S2CSyncSlideState::encode, S2CSyncSlideState::decode, S2CSyncSlideState::handle);
        CHANNEL.registerMessage(id++, S2CEnemyDamaged.class, S2CEnemyDamaged::encode, S2CEnemyDamaged::decode, S2CEnemyDamaged::handle);
        CHANNEL.registerMessage(id++, S2COpenNavMapScreen.class, S2COpenNavMapScreen::encode, S2COpenNavMapScreen::decode, S2COpenNavMapScreen::handle);
        CHANNEL.registerMessage(id++, C2SCreateNavRegion.class, C2SCreateNavRegion::encode, C2SCreateNavRegion::decode, C2SCreateNavRegion::handle);
        CHANNEL.registerMessage(id++, C2SHyperslideCrawlKeyState.class, C2SHyperslideCrawlKeyState::encode, C2SHyperslideCrawlKeyState::decode, C2SHyperslideCrawlKeyState::handle);
        CHANNEL.registerMessage(id++, C2STaczShootIntent.class, C2STaczShootIntent::encode, C2STaczShootIntent::decode, C2STaczShootIntent::handle);
        CHANNEL.registerMessage(id++, C2STaczShootDiagnosticRequest.class, C2STaczShootDiagnosticRequest::encode, C2STaczShootDiagnosticRequest::decode, C2STaczShootDiagnosticRequest::handle);
        CHANNEL.registerMessage(id++, C2STaczWeaponSnapshotRequest.class, C2STaczWeaponSnapshotRequest::encode, C2STaczWeaponSnapshotRequest::decode, C2STaczWeaponSnapshotRequest::handle);
        CHANNEL.registerMessage(id++, S2CTaczWeaponSnapshot.class, S2CTaczWeaponSnapshot::encode, S2CTaczWeaponSnapshot::decode, S2CTaczWeaponSnapshot::handle);
        CHANNEL.registerMessage(id++, C2SRequestNavAtlas.class, C2SRequestNavAtlas::encode, C2SRequestNavAtlas::decode, C2SRequestNavAtlas::handle);
        CHANNEL.registerMessage(id++, S2CNavAtlasSnapshot.class, S2CNavAtlasSnapshot::encode, S2CNavAtlasSnapshot::decode, S2CNavAtlasSnapshot::handle);
    }

    public static void sendTo(ServerPlayer player, Object msg) {
        // Delivers only to the given player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToServer(Object msg) {
        // Client-side path that sends the message over the local connection to the server.
        CHANNEL.sendToServer(msg);
    }

    public static void broadcastToAll(Object msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // When no server is running there is no one to broadcast to, so the message is silently
        // dropped.
        if (server == null) return;
        // ALL targets every player connected to this server.
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }

    public static void broadcastSync(TeamManager.TeamState state) {
        // Sends the whole team state, not a delta, to every connected player.
        broadcastToAll(new S2CSyncTeamState(state));
    }
}
