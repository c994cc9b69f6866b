/*
 * Starts the Spring Boot server with scheduling enabled and logs how long each startup phase took.
 * Before Spring runs, main clears the JDK's list of disabled proxy-tunneling auth schemes unless
 * the keep flag is set to true. StartupTimingListener records a nanoTime mark for each Spring Boot
 * lifecycle event it receives. When the ready event arrives, it logs one line with the gap between
 * consecutive phases and the total time.
 */
package com.mivelor.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class MaxQueryServerApplication {

    /**
     * When set to true, do NOT reset the JDK tunneling auth scheme disable list.
     */
    static final String KEEP_JDK_TUNNEL_AUTH_DISABLED =
            "maxquery.proxy.keepJdkTunnelAuthDisabled";

    /**
     * Shared by the listener, which is a static nested class.
     */
    private static final Logger log = LoggerFactory.getLogger(MaxQueryServerApplication.class);

    public static void main(String[] args) {
        // Only the exact text "true", in any case, keeps the JDK default. A missing property, or
        // any other value, clears the list. This runs before SpringApplication is built, so the
        // cleared value is in place before any startup code opens a connection.
        if (!Boolean.parseBoolean(System.getProperty(
                KEEP_JDK_TUNNEL_AUTH_DISABLED, "false"))) {
            // Clear JDK's list of disabled tunneling auth schemes.
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }
        SpringApplication app = new SpringApplication(MaxQueryServerApplication.class);
        // Registered on SpringApplication itself rather than as a bean, because the starting and
        // environment-prepared events fire before the context exists and a bean listener would
        // never see them.
        app.addListeners(new StartupTimingListener());
        app.run(args);
    }

    /**
     * Receives every application event but records only the six Boot lifecycle events. Unrelated
     * events fall through all branches and leave the marks unchanged.
     */
    static final class StartupTimingListener implements ApplicationListener<ApplicationEvent> {
        private final Map<String, Long> marks = new LinkedHashMap<>();
        /**
         * Stays 0 until the starting event sets it, and all deltas are measured from this value.
         */
        private long t0;

        @Override
        public void onApplicationEvent(ApplicationEvent event) {
            // System.nanoTime is monotonic, so the differences are elapsed time unaffected by
            // wall-clock changes.
            long now = System.nanoTime();
            if (event instanceof ApplicationStartingEvent) {
                t0 = now; marks.put("starting", now);
            } else if (event instanceof ApplicationEnvironmentPreparedEvent) {
                marks.put("envPrepared", now);
            } else if (event instanceof ApplicationContextInitializedEvent) {
                marks.put("contextInitialized", now);
            } else if (event instanceof ApplicationPreparedEvent) {
                marks.put("prepared", now);
            } else if (event instanceof ApplicationStartedEvent) {
                marks.put("started", now);
            } else if (event instanceof ApplicationReadyEvent) {
                marks.put("ready", now);
                // The table is printed from the ready event because it is the last phase recorded,
                // so every earlier mark is already in place.
                printTable();
            }
        }

        private void printTable() {
            try {
                String[] order = {"starting", "envPrepared", "contextInitialized",
                        "prepared", "started", "ready"};
                StringBuilder sb = new StringBuilder("[StartupProfile] ");
                long prev = t0;
                // Example: if starting is at 0 ns and ready is at 2_500_000_000 ns, the total is
                // 2500 ms.
                long total = (marks.get("ready") - t0) / 1_000_000L;
                for (String k : order) {
                    Long t = marks.get(k);
                    // A phase that never fired is skipped without advancing prev, so its time is
                    // folded into the next phase that did fire.
                    if (t == null) continue;
                    // Integer division truncates each step to whole milliseconds, so a 1.9 ms gap
                    // prints as "+1ms". The steps can sum to slightly less than the total.
                    sb.append(k).append('+').append((t - prev) / 1_000_000L).append("ms ");
                    prev = t;
                }
                sb.append("| total=").append(total).append("ms");
                log.info(sb.toString());
            } catch (Exception e) {
                log.debug("startup timing log failed: {}", e.getMessage());
            }
        }
    }
}
