/*
 * Syncs whether an entity is sliding to the client: the entity id and a flag go out, and the
 * client looks the entity up in its level. If found, it sets the entity's visual sliding state
 * through ITmEntityMixin.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.util.ITmEntityMixin;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CSyncSlideState {
    public final int entityId;
    public final boolean isSliding;

    public S2CSyncSlideState(int entityId, boolean isSliding) {
        this.entityId = entityId;
        this.isSliding = isSliding;
    }

    public static void encode(S2CSyncSlideState msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.isSliding);
    }

    public static S2CSyncSlideState decode(FriendlyByteBuf buf) {
        // Reads id then flag, the same order encode writes them.
        int id = buf.m_130242_();
        boolean sliding = buf.readBoolean();
        return new S2CSyncSlideState(id, sliding);
    }

    public static void handle(S2CSyncSlideState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CSyncSlideState msg) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client level loaded, the message is ignored.
        if (mc.f_91073_ != null) {
            // An unknown id gives null, which fails the instanceof check below, so the flag is
            // dropped.
            Entity e = mc.f_91073_.m_6815_(msg.entityId);
            // Entities that do not implement ITmEntityMixin are skipped.
            if (e instanceof ITmEntityMixin mixin) {
                mixin.tm_setVisualSliding(msg.isSliding);
            }
        }
    }
}
