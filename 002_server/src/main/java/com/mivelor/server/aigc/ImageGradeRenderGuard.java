/*
 * Throttles image renders with two process-wide fair semaphores: one allows four renders at a
 * time, and the other holds a 1 GiB memory budget split into 16 MiB units. acquire estimates
 * memory from the pixel count, takes a concurrency slot and then the needed units, and returns a
 * Permit whose close gives both back. snapshot reads current usage from the same two semaphores.
 */
package com.mivelor.server.aigc;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bounds rendering by the number of concurrent renders and by an estimate of
 * retained bytes, reserved in fixed-size units.
 */
final class ImageGradeRenderGuard {
    private static final long UNIT_BYTES = 16L * 1024L * 1024L;
    private static final long MAX_LIVE_BYTES = 1024L * 1024L * 1024L;
    /**
     * 1 GiB divided by 16 MiB gives 64 units in total.
     */
    private static final int MAX_UNITS = Math.toIntExact(MAX_LIVE_BYTES / UNIT_BYTES);
    private static final int MAX_CONCURRENT = 4;
    private static final Duration ACQUIRE_TIMEOUT = Duration.ofSeconds(60);
    /**
     * A fair semaphore serves waiters in arrival order, so a request for many units is not
     * overtaken indefinitely by later small ones.
     */
    private static final Semaphore LIVE = new Semaphore(MAX_UNITS, true);
    private static final Semaphore CONCURRENT = new Semaphore(MAX_CONCURRENT, true);

    private ImageGradeRenderGuard() { }

    static long estimatedLiveBytes(long pixels) {
        // Zero, negative or over-limit pixel counts fail before any permit is touched.
        if (pixels <= 0L || pixels > ImageGradeRenderEngine.MAX_SOURCE_PIXELS) {
            throw new IllegalArgumentException("image_pixels_budget");
        }
        // Estimated at 20 bytes per source pixel, at least one unit.
        return Math.max(UNIT_BYTES, pixels * 20L);
    }

    static Permit acquire(long pixels) throws InterruptedException {
        return acquire(pixels, ACQUIRE_TIMEOUT);
    }

    static Permit acquire(long pixels, Duration timeout) throws InterruptedException {
        long bytes = estimatedLiveBytes(pixels);
        // The estimate is rounded up to whole units and capped at MAX_UNITS, so one render always
        // fits an empty budget. For example, 12,000,000 pixels estimate 240,000,000 bytes, which
        // is 15 units, and 40,000,000 pixels estimate 800,000,000 bytes, which is 48 units.
        int units = Math.max(1, (int) Math.min(MAX_UNITS,
                (bytes + UNIT_BYTES - 1L) / UNIT_BYTES));
        boolean concurrencyAcquired = false;
        boolean acquired = false;
        try {
            // The slot is taken first, so at most four callers ever wait on live units. Each wait
            // may use the full timeout, so a call can block for up to twice that.
            concurrencyAcquired = CONCURRENT.tryAcquire(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (!concurrencyAcquired) {
                throw new IllegalArgumentException("image_render_capacity: concurrent render limit");
            }
            acquired = LIVE.tryAcquire(units, timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (!acquired) {
                throw new IllegalArgumentException(
                        "image_render_capacity: full-resolution live-memory budget");
            }
            return new Permit(units);
        } catch (InterruptedException | RuntimeException e) {
            if (acquired) {
                LIVE.release(units);
            }
            if (concurrencyAcquired) {
                CONCURRENT.release();
            }
            throw e;
        }
    }

    static Snapshot snapshot() {
        // In-use counts are computed as the maximum minus the available permits. The two
        // semaphores are read separately, so the pair may not reflect a single instant.
        return new Snapshot(MAX_CONCURRENT - CONCURRENT.availablePermits(),
                MAX_UNITS - LIVE.availablePermits());
    }

    record Snapshot(int activeRenders, int reservedUnits) { }

    static final class Permit implements AutoCloseable {
        private final int units;
        private final AtomicBoolean closed = new AtomicBoolean();

        private Permit(int units) {
            this.units = units;
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent, so a second close, for example from
            // try-with-resources after an explicit close, releases nothing.
            if (closed.compareAndSet(false, true)) {
                LIVE.release(units);
                CONCURRENT.release();
            }
        }
    }
}
