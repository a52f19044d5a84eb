/*
 * Routes each incoming weapon snapshot to ClientTaczBlockedShootResyncBridge. When the configured
 * fault profile is enabled, it also drops, delays, duplicates or swaps adjacent snapshots.
 * dispatch reads the profile and then, under LOCK, advances a response counter, draws loss
 * decisions from a seeded Random, and either holds one message for pairing or passes it to
 * scheduleCopies, which calls deliver once or twice. A held message is released either by the next
 * dispatch, in reversed order, or by a timed flushPending call, and pendingToken makes stale
 * timers do nothing. reset clears the counter and any held message.
 */
package com.weldalin.apexcore.compat.tacz;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.msg.S2CTaczWeaponSnapshot;

import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClientTaczSnapshotFaultInjector {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    private static final Object LOCK = new Object();

    /**
     * Counts every snapshot that enters the fault path, dropped ones included, so drops shift
     * which later sequences hit duplicateEvery.
     */
    private static long responseSequence;
    /**
     * Bumped whenever the held message is consumed or discarded, so a timer armed for an earlier
     * hold finds a different value and returns.
     */
    private static long pendingToken;
    private static S2CTaczWeaponSnapshot pendingForReverse;
    /**
     * Starts at Integer.MIN_VALUE so the first enabled dispatch rebuilds random from the
     * configured seed, unless that seed is itself Integer.MIN_VALUE, in which case Random(1L)
     * stays in use.
     */
    private static int randomSeed = Integer.MIN_VALUE;
    private static Random random = new Random(1L);
    private static boolean loggedEnabled;

    private ClientTaczSnapshotFaultInjector() {
    }

    public static void dispatch(S2CTaczWeaponSnapshot msg) {
        // With injection off, the snapshot is delivered at once, with no counting, locking or
        // logging.
        FaultProfile profile = profile();
        if (!profile.enabled()) {
            deliver(msg, 0L);
            return;
        }
        logProfileOnce(profile);
        synchronized (LOCK) {
            responseSequence++;
            resetRandomIfNeeded(profile.seed());
            // Example: with lossPercent 25, nextInt(100) results 0 to 24 drop the message, about
            // one in four, and the sequence number is still used up.
            if (profile.lossPercent() > 0 && random.nextInt(100) < profile.lossPercent()) {
                LOGGER.warn(
                        "[client] tacz_snapshot_fault_drop sequence={} requestId={} generation={} revision={}",
                        responseSequence, msg.requestId, msg.operationKey.generation(), msg.serverRevision);
                return;
            }
            if (profile.reverseAdjacent()) {
                if (pendingForReverse == null) {
                    pendingForReverse = msg;
                    long token = ++pendingToken;
                    // The hold lasts at least 50 ms even when delayMs is 0, so a lone message is
                    // flushed by the timer if no partner arrives.
                    long pairHoldMs = Math.max(50L, profile.delayMs());
                    CompletableFuture.delayedExecutor(pairHoldMs, TimeUnit.MILLISECONDS)
                            .execute(() -> flushPending(token, profile));
                    return;
                }
                // A second arrival completes the pair: bumping pendingToken disarms the timer, and
                // the newer message is delivered at delayMs while the held one goes 1 ms later, so
                // they apply in reverse order. The held one is checked for duplication as sequence
                // minus one.
                S2CTaczWeaponSnapshot first = pendingForReverse;
                pendingForReverse = null;
                pendingToken++;
                scheduleCopies(msg, responseSequence, profile, profile.delayMs());
                scheduleCopies(first, responseSequence - 1L, profile, profile.delayMs() + 1L);
                return;
            }
            scheduleCopies(msg, responseSequence, profile, profile.delayMs());
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            responseSequence = 0L;
            pendingToken++;
            pendingForReverse = null;
            loggedEnabled = false;
        }
    }

    private static void flushPending(long token, FaultProfile profile) {
        synchronized (LOCK) {
            // Returns without action if the hold was already consumed by a partner, cleared by
            // reset, or replaced by a newer hold.
            if (token != pendingToken || pendingForReverse == null) {
                return;
            }
            S2CTaczWeaponSnapshot pending = pendingForReverse;
            pendingForReverse = null;
            pendingToken++;
            // Delivered with no further delay because the hold time has already passed; the
            // current counter is used, which may have moved on if dropped messages arrived during
            // the hold.
            scheduleCopies(pending, responseSequence, profile, 0L);
        }
    }

    private static void scheduleCopies(S2CTaczWeaponSnapshot msg, long sequence, FaultProfile profile, long delayMs) {
        deliver(msg, delayMs);
        // Example: duplicateEvery 3 sends sequences 3, 6 and 9 a second time, 1 ms after the first
        // copy; zero or a negative value turns duplication off.
        if (profile.duplicateEvery() > 0 && sequence % profile.duplicateEvery() == 0L) {
            deliver(msg, delayMs + 1L);
            LOGGER.warn(
                    "[client] tacz_snapshot_fault_duplicate sequence={} requestId={} generation={} revision={}",
                    sequence, msg.requestId, msg.operationKey.generation(), msg.serverRevision);
        }
    }

    private static void deliver(S2CTaczWeaponSnapshot msg, long delayMs) {
        // The Minecraft instance is looked up when the delivery runs, not when it is scheduled,
        // and a null instance discards the snapshot.
        Runnable delivery = () -> {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null) {
                return;
            }
            Runnable apply = () -> ClientTaczBlockedShootResyncBridge.handleAuthoritativeSnapshot(msg);
            // When m_18695_ reports true the snapshot is applied inline; otherwise it is queued
            // through minecraft.execute.
            if (minecraft.m_18695_()) {
                apply.run();
            } else {
                minecraft.execute(apply);
            }
        };
        if (delayMs <= 0L) {
            delivery.run();
        } else {
            CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(delivery);
        }
    }

    private static void resetRandomIfNeeded(int seed) {
        if (randomSeed == seed) {
            return;
        }
        randomSeed = seed;
        random = new Random(seed);
    }

    /**
     * Any failure while reading the config yields DISABLED, so snapshots pass straight through.
     */
    private static FaultProfile profile() {
        try {
            return new FaultProfile(
                    TeamConfig.COMMON.taczSnapshotFaultInjectionEnabled.get(),
                    TeamConfig.COMMON.taczSnapshotFaultDelayMs.get(),
                    TeamConfig.COMMON.taczSnapshotFaultDuplicateEvery.get(),
                    TeamConfig.COMMON.taczSnapshotFaultReverseAdjacent.get(),
                    TeamConfig.COMMON.taczSnapshotFaultLossPercent.get(),
                    TeamConfig.COMMON.taczSnapshotFaultSeed.get());
        } catch (Throwable ignored) {
            return FaultProfile.DISABLED;
        }
    }

    private static void logProfileOnce(FaultProfile profile) {
        // Logs the profile once, until reset clears the flag.
        if (loggedEnabled) {
            return;
        }
        loggedEnabled = true;
        LOGGER.warn(
                "[client] TaCZ snapshot fault injection enabled delayMs={} duplicateEvery={} reverseAdjacent={} lossPercent={} seed={}",
                profile.delayMs(), profile.duplicateEvery(), profile.reverseAdjacent(), profile.lossPercent(), profile.seed());
    }

    private record FaultProfile(
            boolean enabled,
            int delayMs,
            int duplicateEvery,
            boolean reverseAdjacent,
            int lossPercent,
            int seed) {
        private static final FaultProfile DISABLED = new FaultProfile(false, 0, 0, false, 0, 1);
    }
}
