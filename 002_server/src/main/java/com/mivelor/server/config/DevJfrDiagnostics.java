/*
 * When maxquery.dev.jfr-dump-enabled is true, writes the first JFR recording the flight recorder
 * reports to one configured file. It writes once at startup and then repeatedly on a fixed delay.
 * Failures never propagate; only the first one is logged.
 */
package com.mivelor.server.config;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically dump the first running JFR recording to a fixed file while the server is alive,
 * so one analyzable JFR artifact stays on disk.
 */
@Component
@ConditionalOnProperty(prefix = "maxquery.dev", name = "jfr-dump-enabled", havingValue = "true")
public class DevJfrDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(DevJfrDiagnostics.class);

    private final Path dumpFile;
    /**
     * Flipped once by the first failure, so a repeatedly failing dump logs a single warning for
     * the component's lifetime.
     */
    private final AtomicBoolean warned = new AtomicBoolean();

    /**
     * The default path is relative, so it resolves against the process working directory.
     */
    public DevJfrDiagnostics(@Value("${maxquery.dev.jfr-file:../logs/jvm/recording.jfr}") String dumpFile) {
        this.dumpFile = Path.of(dumpFile);
    }

    @PostConstruct
    void initialize() {
        // Gives an immediate dump at startup, because the scheduled run first fires only after one
        // interval, 30000 ms by default.
        dumpNow();
    }

    @Scheduled(
            fixedDelayString = "${maxquery.dev.jfr-dump-interval-ms:30000}",
            initialDelayString = "${maxquery.dev.jfr-dump-interval-ms:30000}")
    public void dumpNow() {
        // Without JFR in this JVM the method returns before touching the disk.
        if (!FlightRecorder.isAvailable()) {
            return;
        }
        try {
            Path parent = dumpFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Returns after dumping the first recording in the list; with no recordings, nothing
            // is written.
            for (Recording recording : FlightRecorder.getFlightRecorder().getRecordings()) {
                recording.dump(dumpFile);
                return;
            }
        } catch (Exception e) {
            if (warned.compareAndSet(false, true)) {
                log.warn("Periodic JFR dump failed (subsequent failures suppressed): {}", e.toString());
            }
        }
    }
}
