package com.weldalin.apexcore.compat.tacz;

import static com.weldalin.apexcore.compat.tacz.ClientTaczBlockedShootResyncBridge.*;

import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2STaczShootDiagnosticRequest;
import com.weldalin.apexcore.network.msg.C2STaczShootIntent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of ServerTaczShootSprintBridge and ServerTaczShootDiagnosticBridge: while a TaCZ
 * gun fires, the local sprint is dropped and a shoot intent is sent; a shot attempt that looks
 * blocked sends the client's TaCZ state for the server to log beside its own. TaCZ is read
 * through the reflection of ClientTaczBlockedShootResyncBridge.
 */
@Mod.EventBusSubscriber(modid = "apexcore", value = Dist.CLIENT)
public final class ClientTaczShootBridge {

    // Far enough back that the first packet goes out at once; Long.MIN_VALUE would overflow the
    // policies' subtraction.
    private static long lastIntentTick = -9999L;
    private static long lastDiagnosticTick = -9999L;

    private ClientTaczShootBridge() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.f_91066_ == null) return;
        // Without TaCZ the shared lookup has failed once and returns false from then on.
        if (!init()) return;

        try {
            LocalPlayer player = minecraft.f_91074_;
            ItemStack stack = player.m_21205_();
            boolean holdingGun = isTaczGun(stack);
            boolean shootDown = minecraft.f_91066_.f_92096_ != null
                    && minecraft.f_91066_.f_92096_.m_90857_();
            boolean useDown = minecraft.f_91066_.f_92095_ != null
                    && minecraft.f_91066_.f_92095_.m_90857_();
            boolean screenOpen = minecraft.f_91080_ != null;
            long now = minecraft.f_91073_.m_46467_();

            if (TaczShootSprintBridgePolicy.shouldClientCancelSprint(shootDown, useDown, holdingGun,
                    screenOpen)) {
                player.m_6858_(false);
                if (TaczShootSprintBridgePolicy.shouldSendShootIntentPacket(lastIntentTick, now)) {
                    NetworkHandler.sendToServer(new C2STaczShootIntent());
                    lastIntentTick = now;
                }
            }

            if (!holdingGun || !TaczShootDiagnosticPolicy.shouldSendDiagnostic(lastDiagnosticTick, now)) {
                return;
            }
            Object operator = fromLivingEntity.invoke(null, player);
            Object dataHolder = localDataHolder(player);
            if (operator == null || dataHolder == null) return;
            Object reloadState = getSynReloadState.invoke(operator);
            boolean lock = localClientStateLock.getBoolean(dataHolder);
            boolean bolting = localIsBolting.getBoolean(dataHolder);
            boolean reloading = isReloading(reloadState);
            long shootCd = asLong(getSynShootCoolDown.invoke(operator));
            long drawCd = asLong(getSynDrawCoolDown.invoke(operator));
            long meleeCd = asLong(getSynMeleeCoolDown.invoke(operator));
            float sprintTime = asFloat(getSynSprintTime.invoke(operator));
            long shootTimestamp = localClientShootTimestamp.getLong(dataHolder);
            long lockTimestamp = localLockTimestamp.getLong(dataHolder);
            // TaCZ's own shot record and client shoot/draw cooldowns are not read here: a positive
            // shoot timestamp stands for a recorded shot, and the unread values go as -1.
            boolean shootRecorded = shootTimestamp > 0L;
            if (!TaczShootDiagnosticPolicy.shouldCaptureBlockedAttempt(true, shootDown, useDown,
                    screenOpen, lock, shootRecorded, bolting, shootCd, drawCd, meleeCd, reloading,
                    sprintTime, -1L)) return;

            long ms = System.currentTimeMillis();
            NetworkHandler.sendToServer(new C2STaczShootDiagnosticRequest(now,
                    player.m_150109_().f_35977_, shootDown, useDown, lock, shootRecorded, bolting,
                    shootCd, drawCd, meleeCd, reloading, reloadStateTypeName(reloadState),
                    reloadCountdown(reloadState), sprintTime, -1L,
                    lockTimestamp > 0L ? ms - lockTimestamp : -1L,
                    shootRecorded ? ms - shootTimestamp : -1L, -1L, itemId(stack)));
            lastDiagnosticTick = now;
        } catch (Throwable t) {
            // The reflection is shared, so a failure here disables the neighbour's bridge too.
            disableAfterAdapterFailure("shoot", t);
        }
    }
}
