/*
 * Replaces the sendToClient call inside PingWheel's ServerCore.onPingLocation, so each relayed
 * ping packet goes through PingWheelPacketBridge with a flag saying whether mob pings go out as
 * coordinates only. The mixin is @Pseudo with require = 0, so it is skipped rather than failing
 * when the PingWheel target is absent.
 */
package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.compat.pingwheel.PingWheelPacketBridge;
import com.weldalin.apexcore.config.TeamConfig;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "nx.pingwheel.common.core.ServerCore", remap = false)
public class PingWheelServerCoreMixin {

  @Redirect(
      method = "onPingLocation(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/server/level/ServerPlayer;Lnx/pingwheel/common/network/PingLocationC2SPacket;)V",
      at = @At(
          value = "INVOKE",
          target = "Lnx/pingwheel/common/platform/IPlatformNetworkService;sendToClient(Lnx/pingwheel/common/network/IPacket;Lnet/minecraft/server/level/ServerPlayer;)V",
          remap = false
      ),
      require = 0
  )
  private static void tm_coordinateOnlyMobPing(
      @Coerce Object networkService,
      @Coerce Object packet,
      ServerPlayer recipient
  ) {
    boolean coordinateOnly = false;
    // Any failure reading the config leaves coordinateOnly false, and the packet is still
    // forwarded with the flag off.
    try {
      coordinateOnly = TeamConfig.COMMON.enablePingWheelIntegration.get()
          && TeamConfig.COMMON.pingWheelCoordinateOnlyMobPings.get();
    } catch (Throwable ignored) {}

    PingWheelPacketBridge.forwardLocationPacket(networkService, packet, recipient, coordinateOnly);
  }
}
