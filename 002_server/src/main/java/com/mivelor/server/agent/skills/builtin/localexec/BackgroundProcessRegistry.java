/*
 * Keeps background commands in memory, keyed by generated task ids, so that later calls can
 * inspect, read from, kill or drop them. start registers a handle from the command executor.
 * status and output read that live handle on every call and work out the state from it. Killing a
 * process never removes its entry: entries leave the map only through reapExited, cleanupSession,
 * reapStale or shutdown. reapStale runs on a single daemon thread that is scheduled when the
 * instance is built.
 */
package com.mivelor.server.agent.skills.builtin.localexec;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 后台命令任务注册表。
 *
 * 生命周期（按 sessionId 关联，启动时登记）：
 *   <pre>
 *     executeCommand(background=true)                       [本 registry.start]
 *       ──► bgTask(status) / bgTask(output) / bgTask(cancel)
 *   </pre>
 *
 * - 启动：{@link #start} 调 LocalCommandExecutor.startDetached() 拿到 BackgroundHandle，登记到内存
 * - 查询：{@link #status} 根据 alive + wasKilled 算出 RUNNING / EXITED / KILLED 三态
 * - 输出：{@link #output} 取 stdout/stderr 尾部各 N 字符（默认 30K），后台任务长跑过程中靠这条拉增量
 * - 取消：{@link #cancel} kill 进程
 * - 清理：{@link #reapExited} 把已退出的任务从注册表移除
 */
@Component
public class BackgroundProcessRegistry {

    private static final Logger log = LoggerFactory.getLogger(BackgroundProcessRegistry.class);

    /** 输出尾部默认截取长度。 */
    private static final int DEFAULT_TAIL_CHARS = 30_000;

    /**
     * 任务存活时长上限：超过此时长的任务由后台回收线程 kill（若仍存活）并从注册表移除。
     */
    private static final long STALE_MAX_AGE_MS = 2L * 60 * 60 * 1000;

    /** 后台回收线程扫描间隔。 */
    private static final long REAP_INTERVAL_MS = 5L * 60 * 1000;

    /**
     * States are never stored; Task.status computes one from the handle on each call, so the same
     * task can move from RUNNING to EXITED or KILLED between two calls.
     */
    public enum Status {
        RUNNING,
        EXITED,
        KILLED
    }

    private final LocalCommandExecutor commandExecutor;

    /**
     * taskId → 任务条目。taskId 形如 "bgtask-{uuid}"。
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    /** 后台回收守护线程：定期清扫超时的后台任务。 */
    private final ScheduledExecutorService reaper =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "bg-proc-reaper");
                // As a daemon thread, a pending sweep does not keep the JVM from exiting.
                t.setDaemon(true);
                return t;
            });

    /**
     * Scheduling starts here, so the first sweep runs five minutes after construction and each
     * later one five minutes after the previous sweep ends (fixed delay, not fixed rate).
     */
    public BackgroundProcessRegistry(LocalCommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
        // 启动后台回收：清扫存活超过 STALE_MAX_AGE_MS 的条目，仍存活的进程先 kill 再移除。
        reaper.scheduleWithFixedDelay(
                () -> {
                    // The catch is required: with scheduleWithFixedDelay, an exception escaping
                    // the task cancels every later run, which would stop stale cleanup for good.
                    try {
                        reapStale(STALE_MAX_AGE_MS);
                    } catch (Exception e) {
                        log.warn("[BackgroundProcessRegistry] reaper error: {}", e.getMessage());
                    }
                },
                REAP_INTERVAL_MS,
                REAP_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * 应用关闭时一次性 kill 残留后台命令并清空注册表，同时关掉后台回收线程。
     */
    @PreDestroy
    void shutdown() {
        // Future sweeps are stopped before the final kill pass; shutdownNow does not wait for a
        // sweep already in progress.
        reaper.shutdownNow();
        int killed = 0;
        // Only handles still alive are counted, so the log reports processes actually killed, not
        // entries cleared.
        for (Task t : tasks.values()) {
            if (t.getHandle().isAlive()) {
                t.getHandle().kill();
                killed++;
            }
        }
        tasks.clear();
        if (killed > 0) {
            log.info(
                    "[BackgroundProcessRegistry] @PreDestroy killed {} running background processes", killed);
        }
    }

    /**
     * 启动一个后台命令任务，登记并返回 taskId。
     *
     * @param sessionId 会话 id；为 null 时登记为 "anonymous"
     * @param command 完整命令行
     * @param workingDir cwd；可为 null
     * @param env 额外环境变量；可为 null
     */
    public String start(
            String sessionId, String command, String workingDir, Map<String, String> env)
            throws IOException {
        // The process is started before an id is made, so if startDetached throws IOException
        // nothing is registered.
        LocalCommandExecutor.BackgroundHandle handle =
                commandExecutor.startDetached(command, workingDir, env);
        String taskId = "bgtask-" + UUID.randomUUID();
        // A null session is stored as "anonymous"; such tasks match reapExited or cleanupSession
        // only when that literal is passed, and the log below still prints the original null.
        tasks.put(taskId, new Task(taskId, sessionId != null ? sessionId : "anonymous", handle));
        log.info(
                "[BackgroundProcessRegistry] started taskId={} sessionId={} command={}",
                taskId,
                sessionId,
                abbreviate(command));
        return taskId;
    }

    /**
     * 查询后台任务状态。返回 status / exitCode（已退出时）/ command / startedAtMs。
     *
     * <p>注意：本方法**不**根据 sessionId 隔离。
     */
    public Map<String, Object> status(String taskId) {
        // A null result tells the caller the id is unknown; BgTaskSkill turns it into a not-found
        // reply.
        Task t = tasks.get(taskId);
        if (t == null) return null;
        LocalCommandExecutor.BackgroundHandle h = t.getHandle();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("taskId", taskId);
        // The enum name is lower-cased, for example KILLED becomes "killed".
        m.put("status", t.status().name().toLowerCase());
        m.put("command", h.getCommand());
        m.put("startedAtMs", h.getStartedAtMs());
        Integer exit = h.exitCode();
        if (exit != null) m.put("exitCode", exit);
        return m;
    }

    /**
     * 取后台任务的 stdout/stderr 尾部。后台任务在跑期间也能调——拉增量看进度，类似 {@code tail -f}。
     */
    public Map<String, Object> output(String taskId, int tailChars) {
        Task t = tasks.get(taskId);
        if (t == null) return null;
        LocalCommandExecutor.BackgroundHandle h = t.getHandle();
        // Any non-positive request falls back to the default: 0 gives 30000 and 500 stays 500.
        // Each stream gets its own tail of that length.
        int tail = tailChars > 0 ? tailChars : DEFAULT_TAIL_CHARS;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("taskId", taskId);
        m.put("status", t.status().name().toLowerCase());
        m.put("stdout", h.stdoutTail(tail));
        m.put("stderr", h.stderrTail(tail));
        Integer exit = h.exitCode();
        if (exit != null) m.put("exitCode", exit);
        return m;
    }

    /**
     * 取消（kill）后台任务。返回是否命中。已退出的任务点 cancel 同样返回 true。
     */
    public boolean cancel(String taskId) {
        Task t = tasks.get(taskId);
        if (t == null) return false;
        // kill is called even on a process that has already exited; the entry stays, and later
        // status calls report KILLED or EXITED as the handle decides.
        t.getHandle().kill();
        log.info("[BackgroundProcessRegistry] cancelled taskId={}", taskId);
        // 不立刻移除——等下一次 reapExited 清理
        return true;
    }

    /**
     * 清理指定 session 下所有已退出的任务。
     */
    public int reapExited(String sessionId) {
        // A null session returns 0 without scanning, so "anonymous" tasks need that literal.
        if (sessionId == null) return 0;
        int reaped = 0;
        // ConcurrentHashMap iterators tolerate removal during the loop; counting only when remove
        // returns non-null keeps a task that another thread already removed from being counted
        // twice.
        for (Task t : tasks.values()) {
            // Everything not RUNNING is removed, so both EXITED and KILLED tasks are reaped.
            if (sessionId.equals(t.getSessionId())
                    && t.status() != Status.RUNNING
                    && tasks.remove(t.getTaskId()) != null) {
                reaped++;
            }
        }
        return reaped;
    }

    /**
     * 清扫超过 maxAgeMs 存活时长的条目——无论已退出还是仍存活。
     * 由后台回收线程定期调用；也可手动触发。
     *
     * <p>仍存活的任务先 {@code kill()}，然后从 registry 移除；返回移除数量。
     */
    public int reapStale(long maxAgeMs) {
        // now is read once per sweep, and age is measured from the handle's start time. With
        // maxAgeMs 7,200,000 and a start at 1,000, a now of 7,201,001 gives an age of 7,200,001,
        // which is removed; an age exactly equal to maxAgeMs is kept.
        long now = nowMs();
        int reaped = 0;
        for (Task t : tasks.values()) {
            if (now - t.getHandle().getStartedAtMs() > maxAgeMs) {
                // The entry is removed before kill, so only the thread that wins the removal kills
                // the process and counts it.
                Task removed = tasks.remove(t.getTaskId());
                if (removed != null) {
                    if (removed.getHandle().isAlive()) removed.getHandle().kill();
                    reaped++;
                }
            }
        }
        if (reaped > 0) {
            log.info("[BackgroundProcessRegistry] reapStale killed/removed {} stale tasks (>{}ms)", reaped, maxAgeMs);
        }
        return reaped;
    }

    /**
     * 当前墙钟时间（毫秒）。包级可见，可被重写以驱动 reapStale。
     */
    long nowMs() {
        return System.currentTimeMillis();
    }

    /** 当前注册表中是否有该 session 的运行中任务。 */
    public boolean hasRunning(String sessionId) {
        // matchesSession makes a null sessionId return false rather than throw.
        return tasks.values().stream().anyMatch(t -> matchesSession(t, sessionId) && t.status() == Status.RUNNING);
    }

    /**
     * 清理指定 session 的所有任务（无论状态），仍存活的进程会被 kill。
     */
    public int cleanupSession(String sessionId) {
        if (sessionId == null) return 0;
        // Ids are collected first and removed afterwards. The returned count is the number
        // matched, which includes any entry another thread removed in between.
        List<String> ids =
                tasks.values().stream()
                        .filter(t -> sessionId.equals(t.getSessionId()))
                        .map(Task::getTaskId)
                        .collect(Collectors.toList());
        for (String id : ids) {
            Task t = tasks.remove(id);
            // Handles that have already exited are dropped without a kill call.
            if (t != null && t.getHandle().isAlive()) {
                t.getHandle().kill();
            }
        }
        if (!ids.isEmpty()) {
            log.info(
                    "[BackgroundProcessRegistry] cleanupSession sessionId={} killed/removed={}",
                    sessionId,
                    ids.size());
        }
        return ids.size();
    }

    /** 当前注册的任务数（含已退出未清理的）。 */
    public int size() {
        return tasks.size();
    }

    private boolean matchesSession(Task t, String sessionId) {
        return sessionId != null && sessionId.equals(t.getSessionId());
    }

    private static String abbreviate(String s) {
        if (s == null) return "";
        // Commands longer than 120 characters are cut for the log; a 200-character command logs
        // its first 120 characters plus "…".
        return s.length() <= 120 ? s : s.substring(0, 120) + "…";
    }

    /**
     * Pairs an id and owning session with a handle; all three are final, and the task's state
     * always comes from the handle.
     */
    public static final class Task {
        private final String taskId;
        private final String sessionId;
        private final LocalCommandExecutor.BackgroundHandle handle;

        Task(String taskId, String sessionId, LocalCommandExecutor.BackgroundHandle handle) {
            this.taskId = taskId;
            this.sessionId = sessionId;
            this.handle = handle;
        }

        public String getTaskId() {
            return taskId;
        }

        public String getSessionId() {
            return sessionId;
        }

        LocalCommandExecutor.BackgroundHandle getHandle() {
            return handle;
        }

        public Status status() {
            if (handle.isAlive()) return Status.RUNNING;
            // 已退出：被 kill 的视为 KILLED；其他情况都算 EXITED
            return handle.wasKilled() ? Status.KILLED : Status.EXITED;
        }
    }
}
