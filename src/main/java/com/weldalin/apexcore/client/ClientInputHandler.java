package com.weldalin.apexcore.client;

import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SIssueOrder;
import com.weldalin.apexcore.network.msg.C2SLookoutOrder;
import com.weldalin.apexcore.orders.TeamOrders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns the Keybinds presses into the order packets the server handles, team cycling and the
 * overlay toggles. The server checks leadership and targets; the client only addresses the team.
 */
@Mod.EventBusSubscriber(modid = "apexcore", value = Dist.CLIENT)
public final class ClientInputHandler {

    // Far enough to mark a point at render distance; a ray that hits nothing uses its end point.
    private static final double LOOKOUT_REACH = 128.0D;

    /** Last order key pressed per addressed team, shown by ClientTeamDisplayUtil without a synced order. */
    private static final Map<Integer, String> LAST_COMMAND = new ConcurrentHashMap<>();

    private ClientInputHandler() {
    }

    /** Key mappings are registered on the mod bus, the presses are read on the Forge bus below. */
    @Mod.EventBusSubscriber(modid = "apexcore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {

        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            Keybinds.register(event);
        }
    }

    public static String getLastCommand(int teamId) {
        return LAST_COMMAND.get(teamId);
    }

    /** Leaving a world drops what its server sent, so the next world starts from an empty roster and HUD. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientState.clear();
        ClientTacticalAtlasView.clear();
        LAST_COMMAND.clear();
        TeamInfoOverlay.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Mappings are null until registration ran; without a player there is no one to send as.
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null || Keybinds.ONSLAUGHT == null) return;

        // Each consumed click is one press, so two quick presses send two orders.
        while (Keybinds.ONSLAUGHT.m_90859_()) issue(mc, TeamOrders.Order.ONSLAUGHT);
        while (Keybinds.RETREAT.m_90859_()) issue(mc, TeamOrders.Order.RETREAT);
        while (Keybinds.AMBUSH.m_90859_()) issue(mc, TeamOrders.Order.AMBUSH);
        while (Keybinds.PINCER.m_90859_()) issue(mc, TeamOrders.Order.PINCER);
        while (Keybinds.MARCH.m_90859_()) issue(mc, TeamOrders.Order.MARCH);
        while (Keybinds.SUPPRESSION.m_90859_()) issue(mc, TeamOrders.Order.SUPPRESSION);
        while (Keybinds.LOOKOUT.m_90859_()) lookout(mc);
        while (Keybinds.CYCLE_TEAM.m_90859_()) {
            int id = TeamSelector.cycle();
            mc.f_91074_.m_5661_(Component.m_237113_(id > 0 ? "Commanding " + teamLabel(id) : "No team to command"), true);
        }
        while (Keybinds.TOGGLE_OVERHEAD_INFO.m_90859_()) {
            mc.f_91074_.m_5661_(Component.m_237113_("Overhead info " + (TeamInfoOverlay.toggle() ? "on" : "off")), true);
        }
        while (Keybinds.TOGGLE_TEAM_HUD.m_90859_()) {
            mc.f_91074_.m_5661_(Component.m_237113_("Team HUD " + (TeamManagementHUD.toggle() ? "on" : "off")), true);
        }
    }

    private static void issue(Minecraft mc, TeamOrders.Order order) {
        int target = targetTeamId(mc.f_91074_);
        NetworkHandler.sendToServer(new C2SIssueOrder(order.ordinal(), target));
        remember(mc.f_91074_, target, order.name());
    }

    /** The lookout point is the first block the crosshair ray hits. */
    private static void lookout(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        Vec3 from = player.m_146892_();
        Vec3 to = from.m_82549_(player.m_20154_().m_82490_(LOOKOUT_REACH));
        BlockHitResult hit = mc.f_91073_.m_45547_(
            new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 p = (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : to;
        int target = targetTeamId(player);
        NetworkHandler.sendToServer(new C2SLookoutOrder(p.f_82479_, p.f_82480_, p.f_82481_, target));
        remember(player, target, "LOOKOUT");
    }

    /** 0 addresses the sender's own team (the server's default path); another selected team is sent by id. */
    private static int targetTeamId(LocalPlayer player) {
        int selected = TeamSelector.getSelectedTeamId();
        return selected > 0 && selected != ClientTeamView.teamId(player.m_20148_()) ? selected : 0;
    }

    private static void remember(LocalPlayer player, int target, String command) {
        int teamId = target > 0 ? target : ClientTeamView.teamId(player.m_20148_());
        if (teamId > 0) LAST_COMMAND.put(teamId, command);
    }

    private static String teamLabel(int teamId) {
        var sync = ClientState.get();
        if (sync != null) {
            for (var t : sync.teams) {
                if (t.id == teamId && t.name != null && !t.name.isEmpty()) return t.name + " (#" + teamId + ")";
            }
        }
        return "team #" + teamId;
    }
}
