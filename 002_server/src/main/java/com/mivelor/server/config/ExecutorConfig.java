package com.mivelor.server.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/** The thread pools that services inject by name or run their @Async methods on; all threads are daemons. */
@Configuration
@EnableAsync
public class ExecutorConfig {

    /** Polls running query instances (status once a second, timeouts). */
    @Bean(destroyMethod = "shutdownNow")
    public ScheduledExecutorService queryPollingExecutor() {
        // Four threads are shared by all pollers. More polls than that wait their turn.
        return Executors.newScheduledThreadPool(4, daemon("query-polling"));
    }

    /** Loads catalog pages (projects, schemas, tables) in the background. */
    @Bean(destroyMethod = "shutdownNow")
    public ExecutorService catalogExecutor() {
        // Eight threads at most. Further page loads queue without bound.
        return Executors.newFixedThreadPool(8, daemon("catalog"));
    }

    /** Runs file imports; two at a time, the rest wait in line. */
    @Bean(destroyMethod = "shutdownNow")
    public ExecutorService importTaskExecutor() {
        return Executors.newFixedThreadPool(2, daemon("import-task"));
    }

    /** Runs agent requests, each on its own thread. */
    @Bean(destroyMethod = "shutdownNow")
    public ExecutorService agentRequestExecutor() {
        // Cached pool: there is no thread limit, and threads idle for 60 seconds are reclaimed.
        return Executors.newCachedThreadPool(daemon("agent-request"));
    }

    /** Sends keep-alive comments on open SSE streams. */
    @Bean(destroyMethod = "shutdownNow")
    public ScheduledExecutorService sseHeartbeatExecutor() {
        return Executors.newScheduledThreadPool(2, daemon("sse-heartbeat"));
    }

    /** Archives Citywalk travel recordings, each polling until its artifacts are ready. */
    @Bean(destroyMethod = "shutdownNow")
    public ExecutorService citywalkArtifactExecutor() {
        // Each job holds its thread while it polls, so a third recording waits until one of the
        // two finishes.
        return Executors.newFixedThreadPool(2, daemon("citywalk-artifact"));
    }

    /** Fires user-scheduled tasks and dashboard refreshes. */
    @Bean
    public TaskScheduler userScheduledTaskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("user-scheduled-");
        scheduler.setDaemon(true);
        return scheduler;
    }

    private static ThreadFactory daemon(String name) {
        // Each pool has its own counter, so threads are named e.g. "catalog-1", "catalog-2".
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
