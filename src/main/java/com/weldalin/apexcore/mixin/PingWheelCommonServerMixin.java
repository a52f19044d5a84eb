package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamPingManager;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * PingWheel compatibility.
 *
 * <p>Routes PingWheel ping locations on the server side into TeamPingManager.</p>
 *
 * <p>Packet fields are read reflectively, so the packet class is not referenced
 * directly.</p>
 */
@Pseudo
@Mixin(targets = "nx.pingwheel.common.CommonServer", remap = false)
public class PingWheelCommonServerMixin {

  /**
   * With require = 0 the game still loads without PingWheel, and this handler simply never runs.
   */
  @Inject(
      method = "onPingLocationPacket(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/server/level/ServerPlayer;Lnx/pingwheel/common/network/PingLocationC2SPacket;)V",
      at = @At("HEAD"),
      require = 0
  )
  private void tm_onPingLocationPacket(MinecraftServer server, ServerPlayer player, @Coerce Object packet, CallbackInfo ci) {
    // Any failure while reading config turns the integration off for this packet instead of
    // breaking PingWheel's handling.
    try {
      if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return;
      if (!TeamConfig.COMMON.enablePingWheelIntegration.get()) return;
    } catch (Throwable ignored) {
      return;
    }

    if (server == null || player == null || packet == null) return;

    UUID entityId;
    Vec3 pingPosition;
    int pingDimension;
    LivingEntity target;

    try {
      // Access packet fields:
      // - entity: UUID
      // - pos: Vec3
      // - dimension: int
      Method mEntity = packet.getClass().getMethod("entity");
      Object v = mEntity.invoke(packet);
      // Only pings that carry a UUID entity are routed, and location-only pings end here.
      if (!(v instanceof UUID u)) return;
      entityId = u;

      Object position = packet.getClass().getMethod("pos").invoke(packet);
      Object dimension = packet.getClass().getMethod("dimension").invoke(packet);

      if (position instanceof Vec3 pos && dimension instanceof Integer dim) {
        pingPosition = pos;
        pingDimension = dim;
      } else {
        return;
      }
      target = null; // will resolve below
    } catch (Throwable ignored) {
      return;
    }

    try {
      // The packet's int dimension is compared against a hash code taken from the player's level,
      // so a ping from another dimension is dropped.
      ServerLevel level = player.m_284548_();
      // Ignore the ping if its dimension doesn't match the player's current dimension.
      if (level.m_46472_().m_135782_().hashCode() != pingDimension) {
        return;
      }
      // Resolve the pinged UUID to a living entity within 3 blocks of the ping position.
      Entity entity = level.m_8791_(entityId);
      if (entity instanceof LivingEntity living && living.m_6084_()) {
        // Entities farther than this margin from the ping position are dropped, so a UUID alone
        // never selects a target.
        if (living.m_20191_().m_82400_(3.0).m_82390_(pingPosition)) {
          target = living;
        }
      }
    } catch (Throwable ignored) {
      // A failed lookup is treated the same as no target.
      target = null;
    }

    if (target == null) return;

    // Route into ApexCore ping system.
    try {
      // The injection does not cancel, so PingWheel's own handler still runs after this whether
      // routing succeeds or throws.
      TeamPingManager.playerPing(player, target);
    } catch (Throwable ignored) {
    }
  }
}
