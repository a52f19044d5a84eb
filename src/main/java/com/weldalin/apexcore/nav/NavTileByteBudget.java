/*
 * Tracks bytes reserved for nav tile work against a fixed ceiling, with all state guarded by the
 * instance lock. tryReserve grants or refuses at once, reserve waits up to a timeout for other
 * reservations to close, and each granted Reservation returns its bytes once on close and wakes
 * any waiters.
 */
package com.weldalin.apexcore.nav;

import java.util.concurrent.TimeUnit;

/**
 * Byte budget for nav tile work. Reservations hold their bytes until they
 * are closed.
 */
final class NavTileByteBudget {
    static final long DEFAULT_MAX_BYTES = 128L * 1024L * 1024L;

    private final long maxBytes;
    private long reservedBytes;
    private int reservations;

    NavTileByteBudget() {
        // The ceiling comes from the teammanagement.navTileMaxBytes system property, defaulting to
        // 128 MiB.
        this(Long.getLong("teammanagement.navTileMaxBytes", DEFAULT_MAX_BYTES));
    }

    NavTileByteBudget(long maxBytes) {
        // The ceiling is never below 8 MiB, whatever the argument.
        this.maxBytes = Math.max(8L * 1024L * 1024L, maxBytes);
    }

    synchronized Reservation tryReserve(long requestedBytes) {
        long bytes = normalize(requestedBytes);
        // Comparing against maxBytes - bytes avoids overflow from adding; with an 8 MiB ceiling
        // and 7 MiB held, a 2 MiB request is refused because 7 > 6.
        if (bytes > maxBytes || reservedBytes > maxBytes - bytes) return null;
        reservedBytes += bytes;
        reservations++;
        return new Reservation(this, bytes);
    }

    synchronized Reservation reserve(long requestedBytes, long timeout, TimeUnit unit)
            throws InterruptedException {
        long bytes = normalize(requestedBytes);
        if (bytes > maxBytes) {
            throw new IllegalArgumentException(
                    "Single nav allocation " + bytes + " exceeds byte budget " + maxBytes);
        }
        long deadline = System.nanoTime() + Math.max(1L, unit.toNanos(timeout));
        // Waits in slices of at most 100 ms so the deadline is rechecked even without a release,
        // and returns null once it passes.
        while (reservedBytes > maxBytes - bytes) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) return null;
            long millis = Math.max(1L, Math.min(100L, TimeUnit.NANOSECONDS.toMillis(remaining)));
            wait(millis);
        }
        reservedBytes += bytes;
        reservations++;
        return new Reservation(this, bytes);
    }

    synchronized long reservedBytes() { return reservedBytes; }
    synchronized long maxBytes() { return maxBytes; }
    synchronized int reservations() { return reservations; }

    synchronized String diagnostics() {
        return "navtile-memory reserved=" + reservedBytes + "/" + maxBytes
                + " reservations=" + reservations;
    }

    private synchronized void release(long bytes) {
        reservedBytes = Math.max(0L, reservedBytes - bytes);
        reservations = Math.max(0, reservations - 1);
        notifyAll();
    }

    /**
     * Zero or negative requests count as one byte, so every reservation shows up in the totals.
     */
    private static long normalize(long bytes) {
        return Math.max(1L, bytes);
    }

    static final class Reservation implements AutoCloseable {
        private final NavTileByteBudget owner;
        private final long bytes;
        private boolean closed;

        private Reservation(NavTileByteBudget owner, long bytes) {
            this.owner = owner;
            this.bytes = bytes;
        }

        long bytes() { return bytes; }

        @Override public void close() {
            if (closed) return;
            closed = true;
            owner.release(bytes);
        }
    }
}
