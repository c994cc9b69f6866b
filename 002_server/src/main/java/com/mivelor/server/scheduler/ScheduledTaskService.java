/*
 * Keeps scheduled tasks in memory, schedules them on a Spring TaskScheduler, and saves them as one
 * JSON list under the workspace. The create, update, toggle and delete methods change the task
 * map, replace or cancel the task's schedule, and request a debounced save. At startup the
 * registry file is read back and enabled tasks are scheduled again. When a schedule fires,
 * triggerExecution sets a per-task flag and starts the run through doExecute and
 * ScheduledTaskExecutor; the flag stays set until the executor calls onExecutionCompleted. Manual
 * runs go through doExecute directly and skip the flag.
 */
package com.mivelor.server.scheduler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.workspace.WorkspaceService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * 定时任务服务 — 管理 ScheduledTask 的 CRUD、调度注册与持久化。
 * <p>
 * 支持 cron 表达式和一次性延迟触发。
 * 注册表持久化到 {@code {workspace}/scheduled-tasks/registry.json}。
 * </p>
 */
@Component
public class ScheduledTaskService {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskService.class);

    private static final String REGISTRY_RELATIVE_PATH = "scheduled-tasks/registry.json";

    /**
     * Holds every task by ID; both scheduling and persistence read from this map.
     */
    private final ConcurrentHashMap<String, ScheduledTask> tasks = new ConcurrentHashMap<>();
    /**
     * Holds at most one active schedule per task ID, because registerScheduleInternal cancels the
     * old one before it stores a new one.
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    /**
     * Per-task overlap flags: each is created on the task's first trigger and removed when the
     * task is deleted.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> executionLocks = new ConcurrentHashMap<>();

    private final TaskScheduler userTaskScheduler;
    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper;

    public ScheduledTaskService(
            @Qualifier("userScheduledTaskScheduler") TaskScheduler userTaskScheduler,
            WorkspaceService workspaceService,
            ObjectMapper objectMapper) {
        this.userTaskScheduler = userTaskScheduler;
        this.workspaceService = workspaceService;
        this.objectMapper = objectMapper;
    }

    /** 由 ScheduledTaskExecutor 在构造后设置 */
    private ScheduledTaskExecutor executor;

    /**
     * Called from ScheduledTaskExecutor.init; doExecute checks for a null executor, because runs
     * cannot start before this call.
     */
    public void setExecutor(ScheduledTaskExecutor executor) {
        this.executor = executor;
    }

    // ==================== 启动恢复 ====================

    /**
     * 启动时从 registry.json 加载并重新注册所有任务。
     */
    @PostConstruct
    void recoverOnStartup() {
        // Every loaded task goes into the map, but only enabled ones get a schedule; disabled
        // tasks stay listed and do not fire.
        log.info("[ScheduledTaskService] Recovering scheduled tasks from workspace...");
        try {
            List<ScheduledTask> loaded = loadRegistry();
            for (ScheduledTask task : loaded) {
                tasks.put(task.getId(), task);
                if (task.isEnabled()) {
                    registerScheduleInternal(task);
                }
            }
            log.info("[ScheduledTaskService] Recovered {} tasks ({} enabled)",
                loaded.size(), loaded.stream().filter(ScheduledTask::isEnabled).count());
        } catch (Exception e) {
            // If loading fails, the unreadable file is copied aside with a millisecond timestamp
            // suffix, because a later save writes only the tasks in memory to registry.json.
            log.warn("[ScheduledTaskService] Failed to recover tasks (non-fatal): {}", e.getMessage());
            try {
                Path registryPath = workspaceService.getWorkspaceRootPath().resolve(REGISTRY_RELATIVE_PATH);
                if (Files.exists(registryPath)) {
                    Path backup = registryPath.resolveSibling("registry.json.unreadable-" + System.currentTimeMillis());
                    Files.copy(registryPath, backup);
                    log.warn("[ScheduledTaskService] Kept a copy of the unreadable registry at {}", backup);
                }
            } catch (Exception copyError) {
                log.warn("[ScheduledTaskService] Could not copy unreadable registry: {}", copyError.getMessage());
            }
        }
    }

    @PreDestroy
    void shutdown() {
        // cancel(false) stops future firings but does not interrupt a trigger that is already
        // running.
        futures.values().forEach(f -> f.cancel(false));
        futures.clear();
    }

    // ==================== CRUD ====================

    public ScheduledTask createTask(String name, String prompt, ScheduleConfig schedule,
                                     String connectionId, String projectName,
                                     List<String> semanticDomains, String mode,
                                     List<String> skills) {
        String id = ScheduledTask.generateId();
        ScheduledTask task = new ScheduledTask(id, name, prompt, schedule);
        task.setConnectionId(connectionId);
        task.setProjectName(projectName);
        task.setSemanticDomains(semanticDomains);
        task.setMode(mode);
        task.setSkills(skills);
        // nextFireTime is only stored on the task; actual firing times come from the cron trigger
        // or the one-off delay registered next.
        task.setNextFireTime(schedule.computeNextFireTime(System.currentTimeMillis()));

        tasks.put(id, task);
        registerScheduleInternal(task);
        persistAsync();

        log.info("[ScheduledTaskService] Created task: id={}, name={}, cron={}",
            id, name, schedule.toCronExpression());
        return task;
    }

    public ScheduledTask updateTask(String id, String name, String prompt, ScheduleConfig schedule,
                                     String connectionId, String projectName,
                                     List<String> semanticDomains, String mode,
                                     List<String> skills, long expectedVersion) {
        ScheduledTask task = tasks.get(id);
        if (task == null) {
            throw new IllegalArgumentException("Task not found: " + id);
        }
        // Optimistic check: if two editors both read version 4, the first update succeeds and
        // makes it 5, and the second gets IllegalStateException.
        if (task.getVersion() != expectedVersion) {
            throw new IllegalStateException(
                "Version conflict: expected " + expectedVersion + " but was " + task.getVersion());
        }

        task.setName(name);
        task.setPrompt(prompt);
        task.setSchedule(schedule);
        task.setConnectionId(connectionId);
        task.setProjectName(projectName);
        task.setSemanticDomains(semanticDomains);
        task.setMode(mode);
        task.setSkills(skills);
        task.setNextFireTime(schedule.computeNextFireTime(System.currentTimeMillis()));
        task.touch();
        task.incrementVersion();

        // Re-registering replaces the old schedule, so a changed cron or delay applies from now
        // on.
        registerScheduleInternal(task);
        persistAsync();

        log.info("[ScheduledTaskService] Updated task: id={}", id);
        return task;
    }

    public void deleteTask(String id) {
        ScheduledTask removed = tasks.remove(id);
        if (removed == null) {
            return;
        }
        cancelScheduleInternal(id);
        // Dropping the flag is harmless for a run still in progress: when it reports back,
        // onExecutionCompleted finds neither a flag nor a task and does nothing.
        executionLocks.remove(id);
        persistAsync();
        log.info("[ScheduledTaskService] Deleted task: id={}", id);
    }

    public ScheduledTask toggleEnabled(String id, boolean enabled) {
        ScheduledTask task = tasks.get(id);
        if (task == null) {
            throw new IllegalArgumentException("Task not found: " + id);
        }
        task.setEnabled(enabled);
        task.touch();
        task.incrementVersion();
        if (enabled) {
            task.setNextFireTime(
                task.getSchedule().computeNextFireTime(System.currentTimeMillis()));
            registerScheduleInternal(task);
        } else {
            // When the task is disabled, 0 stands for "no upcoming firing".
            task.setNextFireTime(0);
            cancelScheduleInternal(id);
        }
        persistAsync();
        log.info("[ScheduledTaskService] Toggle task: id={}, enabled={}", id, enabled);
        return task;
    }

    public ScheduledTask getTask(String id) {
        return tasks.get(id);
    }

    public List<ScheduledTask> listTasks() {
        List<ScheduledTask> result = new ArrayList<>(tasks.values());
        // Newest tasks come first, ordered by creation time.
        result.sort(Comparator.comparingLong(ScheduledTask::getCreatedAt).reversed());
        return result;
    }

    /**
     * 手动触发执行（不受 enabled 状态限制）。
     */
    public String manualRun(String id) {
        ScheduledTask task = tasks.get(id);
        if (task == null) {
            throw new IllegalArgumentException("Task not found: " + id);
        }
        // Skips both the enabled check and the overlap flag but still needs an executor permit; a
        // rejected or failed launch returns null rather than throwing.
        return doExecute(id, "manual");
    }

    // ==================== 调度执行 ====================

    /** 由 user-scheduler 调用；使用防重叠锁，上一次执行仍在运行时跳过 */
    void triggerExecution(String taskId) {
        // compareAndSet lets only one trigger per task hold the flag; a trigger that overlaps a
        // run still in progress is logged and skipped.
        AtomicBoolean lock = executionLocks.computeIfAbsent(taskId, k -> new AtomicBoolean(false));
        if (!lock.compareAndSet(false, true)) {
            log.info("[ScheduledTaskService] task={} skipped: previous execution still running", taskId);
            return;
        }
        boolean submitted = false;
        try {
            // The flag stays set after a successful submission and is cleared in
            // onExecutionCompleted, so a slow agent run makes the next scheduled trigger skip.
            submitted = doExecute(taskId, "scheduled") != null;
        } finally {
            // doExecute returns null when there is no executor, when the launch is rejected, or
            // when it fails; the flag is then cleared here, because no completion callback will
            // come.
            if (!submitted) {
                lock.set(false);
            }
            // 执行完成后更新 nextFireTime
            ScheduledTask task = tasks.get(taskId);
            // The next fire time is recomputed from the current time after every trigger, but only
            // for enabled tasks.
            if (task != null && task.isEnabled()) {
                task.setNextFireTime(task.getSchedule().computeNextFireTime(System.currentTimeMillis()));
                persistAsync();
            }
        }
    }

    private String doExecute(String taskId, String triggerType) {
        if (executor == null) {
            log.warn("[ScheduledTaskService] Executor not available, cannot execute task={}", taskId);
            return null;
        }
        try {
            // Records the new session and marks the task "running"; onExecutionCompleted later
            // replaces this with "completed" or "failed".
            String sessionId = executor.execute(taskId, triggerType);
            ScheduledTask task = tasks.get(taskId);
            if (task != null) {
                task.setLastExecutionSessionId(sessionId);
                task.setLastExecutionAt(System.currentTimeMillis());
                task.setLastExecutionStatus("running");
                persistAsync();
            }
            return sessionId;
        } catch (Exception e) {
            // Any exception from the launch ends here, including the executor's
            // RejectedExecutionException when all permits are taken; it is recorded as failed, and
            // the method returns null.
            log.error("[ScheduledTaskService] Execution failed for task={}: {}", taskId, e.getMessage(), e);
            ScheduledTask task = tasks.get(taskId);
            if (task != null) {
                task.setLastExecutionAt(System.currentTimeMillis());
                task.setLastExecutionStatus("failed");
                persistAsync();
            }
            return null;
        }
    }

    /** 执行完成后由 executor 回调 */
    public void onExecutionCompleted(String taskId, String status) {
        // Clearing this flag is what lets the next scheduled trigger of the task run.
        AtomicBoolean lock = executionLocks.get(taskId);
        if (lock != null) {
            lock.set(false);
        }
        ScheduledTask task = tasks.get(taskId);
        if (task != null) {
            task.setLastExecutionStatus(status);
            persistAsync();
        }
    }

    // ==================== 内部调度注册 ====================

    private void registerScheduleInternal(ScheduledTask task) {
        // Cancelling first means that disabling a task and changing its schedule both leave it
        // with no more than one active schedule.
        cancelScheduleInternal(task.getId());
        if (!task.isEnabled()) {
            return;
        }

        try {
            // cron 表达式
            String cron = task.getSchedule().toCronExpression();
            // A "once" schedule with no cron expression gets a single delayed run, any other
            // schedule with a cron expression gets a repeating trigger, and any other case is not
            // scheduled.
            if (cron == null && "once".equals(task.getSchedule().type())) {
                // 一次性延迟：使用 Spring 的单次调度，到点后自动触发并禁用
                int delayMinutes = task.getSchedule().parseDelayMinutes();
                // The delay counts from registration: with 30 minutes it fires 1800 s later, and
                // each update, re-enable or restart starts the count again.
                Instant fireAt = Instant.now().plusSeconds(delayMinutes * 60L);
                // After the run is triggered, the task is disabled and saved, so recoverOnStartup
                // will not schedule it again.
                ScheduledFuture<?> future = userTaskScheduler.schedule(() -> {
                    triggerExecution(task.getId());
                    // 一次性任务执行后禁用
                    task.setEnabled(false);
                    persistAsync();
                }, fireAt);
                futures.put(task.getId(), future);
            } else if (cron != null) {
                // CronTrigger uses Spring's cron syntax; if the expression is invalid it throws,
                // and the catch below leaves the task without a schedule.
                ScheduledFuture<?> future = userTaskScheduler.schedule(
                    () -> triggerExecution(task.getId()),
                    new CronTrigger(cron));
                futures.put(task.getId(), future);
            }
        } catch (Exception e) {
            // A registration failure is only logged: the task stays in the map and is saved, but
            // it never fires.
            log.error("[ScheduledTaskService] Failed to register schedule for task={}: {}",
                task.getId(), e.getMessage());
        }
    }

    private void cancelScheduleInternal(String taskId) {
        ScheduledFuture<?> future = futures.remove(taskId);
        if (future != null) {
            // cancel(false) stops later firings without interrupting a trigger already running on
            // the scheduler.
            future.cancel(false);
        }
    }

    // ==================== 持久化 ====================

    // Debounced persist: coalesces rapid writes into at most one disk write per 200 ms.
    private volatile long lastPersistRequestMs = 0;
    private final AtomicBoolean persistScheduled =
        new AtomicBoolean(false);
    private static final long PERSIST_DEBOUNCE_MS = 200L;

    /**
     * For example, a request at t=0 schedules a flush for t=200. Another request at t=150 makes
     * the flush sleep 150 ms, so the write happens at about t=350. A request made within the last
     * 200 ms of the write schedules another flush.
     */
    private void persistAsync() {
        // Debounced: schedule a flush 200 ms from now; if called again before it fires,
        // the existing flush covers the new write too (the flush reads the live map at that time).
        lastPersistRequestMs = System.currentTimeMillis();
        // Only one flush is pending at any time; later requests just move lastPersistRequestMs
        // forward.
        if (persistScheduled.compareAndSet(false, true)) {
            userTaskScheduler.schedule(() -> {
                try {
                    long elapsed = System.currentTimeMillis() - lastPersistRequestMs;
                    if (elapsed < PERSIST_DEBOUNCE_MS) {
                        Thread.sleep(PERSIST_DEBOUNCE_MS - elapsed);
                    }
                    persistRegistry();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    log.warn("[ScheduledTaskService] Persist failed: {}", e.getMessage());
                } finally {
                    // The flag is cleared before the re-check, so that this recursive call can
                    // schedule the next flush.
                    persistScheduled.set(false);
                    if (System.currentTimeMillis() - lastPersistRequestMs < PERSIST_DEBOUNCE_MS) {
                        persistAsync();
                    }
                }
            }, Instant.now().plusMillis(PERSIST_DEBOUNCE_MS));
        }
    }

    private void persistRegistry() throws IOException {
        List<Map<String, Object>> taskMaps = new ArrayList<>();
        // Each save writes a full snapshot of the current map, in the map's iteration order rather
        // than in any defined order.
        for (ScheduledTask task : tasks.values()) {
            taskMaps.add(task.toMap());
        }

        String json = objectMapper.writerWithDefaultPrettyPrinter()
            .writeValueAsString(taskMaps);

        Path registryPath = workspaceService.getWorkspaceRootPath().resolve(REGISTRY_RELATIVE_PATH);
        // The whole JSON list replaces registry.json in a single write call.
        SafeFileIo.atomicWriteStringDurable(registryPath, json);
        log.debug("[ScheduledTaskService] Persisted {} tasks to {}", taskMaps.size(), registryPath);
    }

    private List<ScheduledTask> loadRegistry() throws IOException {
        Path registryPath = workspaceService.getWorkspaceRootPath().resolve(REGISTRY_RELATIVE_PATH);
        // If the file is missing, as on a first start, there are simply no tasks, and this is not
        // treated as an error.
        if (!Files.exists(registryPath)) {
            return Collections.emptyList();
        }

        String json = Files.readString(registryPath);
        List<Map<String, Object>> taskMaps = objectMapper.readValue(json,
            new TypeReference<List<Map<String, Object>>>() {});

        List<ScheduledTask> result = new ArrayList<>();
        for (Map<String, Object> map : taskMaps) {
            ScheduledTask task = ScheduledTask.fromMap(map);
            // Entries that fromMap returns as null, or that have no ID, are skipped without a log
            // entry.
            if (task != null && task.getId() != null) {
                result.add(task);
            }
        }
        return result;
    }
}
