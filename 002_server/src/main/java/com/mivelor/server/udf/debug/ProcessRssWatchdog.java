/*
 * Polls a process's VmRSS on one shared daemon thread, every 500 ms after a 200 ms delay, and once
 * it exceeds limitBytes × factor stops polling, runs the callback and force-kills the process.
 * Watching ends silently when the status file or its VmRSS line can't be read, as happens once the
 * process has exited.
 */
package com.mivelor.server.udf.debug;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

/**
 * Watches a debug process's resident memory and kills it once it passes {@code limitBytes * factor}.
 * Reads VmRSS from /proc; where there is no /proc the process is not watched.
 */
@Component
public class ProcessRssWatchdog {

    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "udf-rss-watchdog");
        t.setDaemon(true);
        return t;
    });

    public void attach(long pid, long limitBytes, double factor, Runnable onExceeded) {
        // A limit of 512 MiB with factor 1.5 gives a ceiling of 768 MiB.
        long ceiling = (long) (limitBytes * factor);
        Path status = Path.of("/proc", Long.toString(pid), "status");
        // The task reaches its own future through this holder, filled when scheduleAtFixedRate
        // returns, so it can cancel itself.
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        self.set(poller.scheduleAtFixedRate(() -> {
            Long rss = readRssBytes(status);
            if (rss == null) {
                self.get().cancel(false);
            } else if (rss > ceiling) {
                self.get().cancel(false);
                // The callback runs before the kill is sent.
                onExceeded.run();
                ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
            }
        }, 200, 500, TimeUnit.MILLISECONDS));
    }

    private static Long readRssBytes(Path status) {
        try {
            for (String line : Files.readAllLines(status)) {
                if (line.startsWith("VmRSS:")) {
                    // "VmRSS:   12345 kB" keeps only its digits, 12345, times 1024 = 12,641,280
                    // bytes.
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
            return null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
