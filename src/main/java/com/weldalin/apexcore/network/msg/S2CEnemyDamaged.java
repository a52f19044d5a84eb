/*
 * Tells a team member's client that the team damaged an entity, identified by UUID. The client
 * overlay is then notified on the main thread, stamped with the local world's game time.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.client.TeamInfoOverlay;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C：通知队伍成员对某生物造成了伤害。
 */
public class S2CEnemyDamaged {

    /** 被伤害的实体 UUID */
    public final UUID entityUuid;
    /** 服务端的游戏时间（tick） */
    public final long gameTime;

    public S2CEnemyDamaged(UUID entityUuid, long gameTime) {
        this.entityUuid = entityUuid;
        this.gameTime = gameTime;
    }

    public static void encode(S2CEnemyDamaged msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.entityUuid);
        buf.writeLong(msg.gameTime);
    }

    public static S2CEnemyDamaged decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the UUID is read before the long, matching
        // encode.
        return new S2CEnemyDamaged(buf.m_130259_(), buf.readLong());
    }

    public static void handle(S2CEnemyDamaged msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CEnemyDamaged msg) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client world loaded, the notification is dropped rather than recorded.
        if (mc.f_91073_ == null) return;
        TeamInfoOverlay.onTeamMemberDamagedEnemy(msg.entityUuid, mc.f_91073_.m_46467_());
    }
}
