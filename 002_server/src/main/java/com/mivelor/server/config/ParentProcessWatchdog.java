package com.mivelor.server.config;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Shuts the backend down when the parent process that launched it goes away.
 *
 * Armed when {@code maxquery.parent-watchdog-pid} is set to a positive PID;
 * otherwise this does nothing.
 */
@Component
public class ParentProcessWatchdog {

    private static final Logger log = LoggerFactory.getLogger(ParentProcessWatchdog.class);
    private static final long POLL_INTERVAL_MS = 3000;

    private final long parentPid;

    public ParentProcessWatchdog(@Value("${maxquery.parent-watchdog-pid:-1}") long parentPid) {
        this.parentPid = parentPid;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void arm() {
        // The default of -1, and any value of zero or below, leaves the watchdog disarmed.
        if (parentPid <= 0) return;
        Optional<ProcessHandle> parent = ProcessHandle.of(parentPid);
        if (parent.isEmpty()) {
            log.warn("Parent process {} not found at startup; shutting down.", parentPid);
            System.exit(0);
            return;
        }
        // Captured once — re-checked on every poll to tell this parent apart
        // from a different process that later reuses its PID.
        final Instant parentStart = parent.get().info().startInstant().orElse(null);
        // The thread is a daemon so it never keeps the JVM alive during a normal shutdown.
        Thread t = new Thread(() -> watch(parentStart), "parent-watchdog");
        t.setDaemon(true);
        t.start();
        log.info("Parent watchdog armed for PID {}", parentPid);
    }

    private void watch(Instant parentStart) {
        while (true) {
            try {
                // The thread sleeps first, so the first check happens 3000 ms after arming. An
                // interrupt ends the watch without shutting down.
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            Optional<ProcessHandle> p = ProcessHandle.of(parentPid);
            if (p.isEmpty()) {
                log.warn("Parent process {} exited; shutting down backend.", parentPid);
                System.exit(0);
            }
            // Same PID, different start time = the OS recycled it for an
            // unrelated process; our parent is gone.
            if (parentStart != null) {
                Instant nowStart = p.get().info().startInstant().orElse(null);
                // A missing current start time is not treated as a change.
                if (nowStart != null && !nowStart.equals(parentStart)) {
                    log.warn("PID {} was recycled (parent gone); shutting down backend.", parentPid);
                    System.exit(0);
                }
            }
        }
    }
}
