/*
 * Builds a one-line text summary of Quantified's statistics for apexcore. It returns null both
 * when no statistics exist and when any call throws, so callers must handle null. The rates and
 * the throttle factor are formatted with Locale.ROOT to two places, so 0.5 prints as "0.50"
 * whatever the default locale is.
 */
package com.weldalin.apexcore.perf;

import java.util.Locale;

import org.admany.quantified.api.QuantifiedAPI;
import org.admany.quantified.api.interfaces.ModStatistics;

public final class PerfDebug {
    private PerfDebug() {}

    public static String getQuantifiedStatsLine() {
        try {
            ModStatistics stats = QuantifiedAPI.getModStatistics("apexcore");
            if (stats == null) {
                return null;
            }
            return "Quantified: type=quantified"
                    + " submitted=" + stats.getTotalTasksSubmitted()
                    + " completed=" + stats.getTasksCompleted()
                    + " failed=" + stats.getTasksFailed()
                    + " queue=" + stats.getCurrentQueueDepth()
                    + " throttled=" + stats.isThrottled()
                    + " throttle=" + String.format(Locale.ROOT, "%.2f", stats.getThrottleFactor())
                    + " cacheHitRate=" + String.format(Locale.ROOT, "%.2f", stats.getCacheHitRate())
                    + " cacheSize=" + stats.getCacheSize() + "/" + stats.getCacheMaxSize()
                    + " cacheEvictions=" + stats.getCacheEvictions()
                    + " fallbackRate=" + String.format(Locale.ROOT, "%.2f", stats.getCPUFallbackRate());
        } catch (Throwable t) {
            return null;
        }
    }
}
