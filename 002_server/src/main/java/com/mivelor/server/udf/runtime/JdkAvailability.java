package com.mivelor.server.udf.runtime;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.springframework.stereotype.Service;

/**
 * Probes whether the host has a JDK (in addition to a JRE) available; result is cached for 5 min.
 *
 * <p>Cache can be dropped explicitly by {@link #invalidate()}.
 */
@Service
public class JdkAvailability {

    private static final Duration CACHE_TTL = Duration.ofMinutes(5);

    private final Supplier<JavaCompiler> compilerSupplier;
    private final Clock clock;
    private final AtomicReference<Cached> cache = new AtomicReference<>();
    private final List<Runnable> invalidationListeners = new CopyOnWriteArrayList<>();

    public JdkAvailability() {
        this(ToolProvider::getSystemJavaCompiler, Clock.systemUTC());
    }

    /** Constructor with injectable compiler lookup and clock. */
    public JdkAvailability(Supplier<JavaCompiler> compilerSupplier, Clock clock) {
        this.compilerSupplier = compilerSupplier;
        this.clock = clock;
    }

    public JdkAvailabilitySnapshot probe() {
        Cached c = cache.get();
        long now = clock.millis();
        // Results are reused within 5 minutes of the probe, e.g. a probe at t=0 serves cached
        // answers until t=299999 ms.
        if (c != null && now - c.ts < CACHE_TTL.toMillis()) return c.snap;

        // Concurrent callers on an expired cache may each probe; the last one to set the cache
        // wins, which is harmless because the probes are idempotent.
        JavaCompiler compiler = compilerSupplier.get();
        // A non-null system compiler is taken as proof of a JDK; the version and home reported are
        // those of the running JVM.
        JdkAvailabilitySnapshot snap = compiler != null
                ? JdkAvailabilitySnapshot.ok(
                        System.getProperty("java.version"),
                        System.getProperty("java.home"))
                : JdkAvailabilitySnapshot.missing();
        cache.set(new Cached(snap, now));
        return snap;
    }

    /** Drop cache so the next probe() re-checks. Notifies listeners. */
    public void invalidate() {
        cache.set(null);
        // Listeners run synchronously on the calling thread, after the cache is cleared.
        invalidationListeners.forEach(Runnable::run);
    }

    /** Register a callback run after every {@link #invalidate()}. */
    public void onInvalidate(Runnable listener) {
        // The copy-on-write list lets listeners be registered while invalidate is iterating.
        invalidationListeners.add(listener);
    }

    private record Cached(JdkAvailabilitySnapshot snap, long ts) {}
}
