/*
 * Each client tick, while the use key is held, sends the id of the downed entity the player is
 * aiming at. The server side queues each message to ReviveManager on the main thread, and the
 * server works out revive progress from how regularly the messages arrive.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.ReviveManager;
import com.weldalin.apexcore.network.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server revive step: the player holds the use key on a downed teammate. One message
 * goes out per client tick; ReviveManager restarts the progress after a gap of more than 6 ticks
 * and checks team, range, line of sight and claims itself.
 */
@Mod.EventBusSubscriber(modid = "apexcore", value = Dist.CLIENT)
public class C2SReviveDowned {
    public final int targetEntityId;

    public C2SReviveDowned(int targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public static void encode(C2SReviveDowned msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.targetEntityId);
    }

    /**
     * Reads the id with the call paired to the one encode uses; changing one side alone breaks the
     * message.
     */
    public static C2SReviveDowned decode(FriendlyByteBuf buf) {
        return new C2SReviveDowned(buf.m_130242_());
    }

    public static void handle(C2SReviveDowned msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) { ctx.setPacketHandled(true); return; }
        ctx.enqueueWork(() -> ReviveManager.handleReviveTick(sender, msg.targetEntityId));
        ctx.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase sends, so at most one message goes out per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        sendWhileUsingOnDowned();
    }

    @OnlyIn(Dist.CLIENT)
    private static void sendWhileUsingOnDowned() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_ == null) return;
        if (mc.f_91066_.f_92095_ == null || !mc.f_91066_.f_92095_.m_90857_()) return;
        LivingEntity target = lookedAtDowned(mc.f_91074_);
        if (target != null) NetworkHandler.sendToServer(new C2SReviveDowned(target.m_19879_()));
    }

    /**
     * The crawling (downed pose) entity within revive range nearest to the crosshair line, within
     * about 25 degrees of it.
     */
    private static LivingEntity lookedAtDowned(Player player) {
        // This default is kept when the config value cannot be read.
        double range = 3.5;
        try { range = TeamConfig.COMMON.downedReviveRange.get(); } catch (Throwable ignored) {}
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        // A cosine threshold: cos 25.8° ≈ 0.9, so only targets inside that cone count. With a unit
        // look vector along +z, a target 3 ahead and 1 sideways gives 3/√10 ≈ 0.949 and is
        // accepted; 2 sideways gives 3/√13 ≈ 0.832 and is rejected.
        double bestDot = 0.9;
        // Candidates come from the player's box grown by range: living entities other than the
        // player, in the SWIMMING pose.
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                e -> e != player && e.m_6084_() && e.m_20089_() == Pose.SWIMMING)) {
            // The vector from the eye to the middle of the target's height.
            Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(eye);
            double len = to.m_82553_();
            // Drops zero-length vectors, which would divide by zero below, and targets whose
            // middle is farther than range plus one, which the box's corners can still reach.
            if (len < 1.0e-6 || len > range + 1.0) continue;
            double dot = to.m_82526_(look) / len;
            if (dot > bestDot) { bestDot = dot; best = e; }
        }
        return best;
    }
}
