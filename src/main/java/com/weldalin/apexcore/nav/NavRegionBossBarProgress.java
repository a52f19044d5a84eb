/*
 * Shows build-job progress as server boss bars held in a static map keyed by region id. attach
 * creates a bar for a job, passes the owner to it, and replaces any bar already held for that
 * region. tick refreshes the title, progress and color of each attached job and removes bars whose
 * job has stayed terminal for TERMINAL_GRACE_TICKS calls. clear removes every bar.
 */
package com.weldalin.apexcore.nav;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/** Transient owner-local boss bars for active and recently finished nav-region jobs. */
public final class NavRegionBossBarProgress {
    /**
     * This is 600 consecutive tick calls in a terminal state before a bar is removed.
     */
    private static final int TERMINAL_GRACE_TICKS = 20 * 30;
    private static final Map<UUID, Entry> BARS = new LinkedHashMap<>();

    private NavRegionBossBarProgress() {
    }

    public static void attach(NavRegionBuildJob job, ServerPlayer owner) {
        if (job == null || owner == null) {
            return;
        }
        ServerBossEvent bar = new ServerBossEvent(
                title(job),
                BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarOverlay.PROGRESS
        );
        bar.m_6543_(owner);
        bar.m_142711_(job.progress().ratio());
        // A second job for the same region takes over the slot, and the displaced bar is passed to
        // m_7706_.
        Entry previous = BARS.put(job.region().id(), new Entry(bar));
        if (previous != null) {
            previous.bar.m_7706_();
        }
    }

    public static void tick(Collection<NavRegionBuildJob> jobs) {
        if (jobs == null || jobs.isEmpty()) {
            return;
        }
        for (NavRegionBuildJob job : jobs) {
            // Jobs with no attached bar are ignored.
            Entry entry = BARS.get(job.region().id());
            if (entry == null) {
                continue;
            }
            entry.bar.m_6456_(title(job));
            entry.bar.m_142711_(job.progress().ratio());
            if (job.state() == NavRegionBuildJob.State.COMPLETE) {
                entry.bar.m_6451_(BossEvent.BossBarColor.GREEN);
                entry.terminalTicks++;
            } else if (job.state() == NavRegionBuildJob.State.PARTIAL) {
                entry.bar.m_6451_(BossEvent.BossBarColor.YELLOW);
                entry.terminalTicks++;
            } else if (job.state() == NavRegionBuildJob.State.FAILED
                    || job.state() == NavRegionBuildJob.State.CANCELLED) {
                entry.bar.m_6451_(BossEvent.BossBarColor.RED);
                entry.terminalTicks++;
            } else {
                entry.bar.m_6451_(BossEvent.BossBarColor.BLUE);
                // A non-terminal state resets the grace count, so only consecutive terminal calls
                // count.
                entry.terminalTicks = 0;
            }
        }
        // A bar whose job is missing from the jobs collection keeps its count and is not removed
        // here. Because an empty collection returns early, no bar is removed at all in that case.
        Iterator<Map.Entry<UUID, Entry>> it = BARS.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = it.next().getValue();
            if (entry.terminalTicks >= TERMINAL_GRACE_TICKS) {
                entry.bar.m_7706_();
                it.remove();
            }
        }
    }

    public static void clear() {
        for (Entry entry : BARS.values()) {
            entry.bar.m_7706_();
        }
        BARS.clear();
    }

    private static Component title(NavRegionBuildJob job) {
        String message = job.message();
        // For example, a 120-character message becomes its first 93 characters plus "...", 96 in
        // total.
        if (message.length() > 96) {
            message = message.substring(0, 93) + "...";
        }
        return Component.m_237113_("Nav region: " + job.region().name()
                + " [" + job.progress().summary() + "] " + message);
    }

    private static final class Entry {
        private final ServerBossEvent bar;
        private int terminalTicks;

        private Entry(ServerBossEvent bar) {
            this.bar = bar;
        }
    }
}
