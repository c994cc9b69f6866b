/*
 * Runs git pull and push as background tasks, returns an id at once, and lets callers poll that id
 * for the outcome. submit stores a TaskRecord in tasks and queues the work on one worker thread,
 * so tasks run one at a time in submission order. While a git process runs, it is registered in
 * running under the same id. cancel flags the record, kills any registered process and marks a
 * still-running record canceled. Finished records are pruned lazily on the next submit.
 */
package com.mivelor.server.service;

import jakarta.annotation.PreDestroy;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 异步 Git 任务：提交后立即返回 taskId，任务在单线程 worker 中串行执行，
 * 客户端定时轮询 {@link #status(String)} 获取结果。
 */
@Service
public class GitTaskService {

    private static final Logger log = LoggerFactory.getLogger(GitTaskService.class);

    /**
     * Finished records older than this (30 minutes) are dropped by prune; records that never
     * finished are kept.
     */
    private static final long TASK_TTL_MS = 30 * 60_000L;
    /**
     * Checked after pruning, and it counts queued, running and finished-but-unexpired records
     * alike.
     */
    private static final int MAX_TASKS = 200;

    private final GitService gitService;
    private final ExecutorService executor;

    public record TaskStatus(String taskId, String state, int exitCode,
                             String stdout, String stderr) {
        /** completed / failed / canceled：客户端不必继续轮询 */
        public boolean isTerminal() {
            // "running" is the only non-terminal state a record ever holds.
            return "completed".equals(state) || "failed".equals(state)
                    || "canceled".equals(state);
        }
    }

    /** 含状态机字段的任务记录。 */
    private static final class TaskRecord {
        final String taskId;
        final String kind;
        final long createdAt;
        /**
         * The fields are volatile because the worker thread writes them while request threads read
         * them through status and cancel.
         */
        volatile String state;
        volatile int exitCode;
        volatile String stdout;
        volatile String stderr;
        /**
         * Stays 0 until done or canceled runs, which keeps prune from removing an unfinished
         * record.
         */
        volatile long finishedAt;
        volatile boolean cancelRequested;

        TaskRecord(String taskId, String kind) {
            this.taskId = taskId;
            this.kind = kind;
            this.createdAt = System.currentTimeMillis();
            this.state = "running";
            this.exitCode = -1;
            this.stdout = "";
            this.stderr = "";
        }

        TaskRecord done(int code, String out, String err) {
            this.exitCode = code;
            this.stdout = out;
            this.stderr = err;
            // Any non-zero exit code, including the -1 used for exceptions, becomes "failed".
            this.state = code == 0 ? "completed" : "failed";
            this.finishedAt = System.currentTimeMillis();
            return this;
        }

        TaskRecord canceled() {
            this.state = "canceled";
            this.finishedAt = System.currentTimeMillis();
            return this;
        }

        TaskStatus toStatus() {
            return new TaskStatus(taskId, state, exitCode, stdout, stderr);
        }
    }

    private final Map<String, TaskRecord> tasks = new ConcurrentHashMap<>();
    /** taskId -> 正在执行的 git 进程 */
    private final Map<String, Process> running = new ConcurrentHashMap<>();

    public GitTaskService(GitService gitService) {
        this.gitService = gitService;
        // The worker is a daemon thread, so a queued or running task does not keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "git-task-worker");
            t.setDaemon(true);
            return t;
        });
    }

    /** 提交任务，立即返回 taskId。超过上限时抛出 IllegalStateException。 */
    public String submit(String kind, Path root) {
        prune();
        if (tasks.size() >= MAX_TASKS) {
            throw new IllegalStateException("进行中的 Git 任务过多，请稍后重试");
        }
        final String id = "git-" + UUID.randomUUID();
        // A queued task already reports "running", because the constructor sets that state before
        // the worker picks it up.
        TaskRecord rec = new TaskRecord(id, kind);
        tasks.put(id, rec);
        executor.submit(() -> {
            // Covers a cancel that arrived while the task was still queued, so no git process is
            // started.
            if (rec.cancelRequested) {
                tasks.computeIfPresent(id, (k, old) -> old.canceled());
                return;
            }
            try {
                GitService.GitResult r = switch (kind) {
                    // The callback registers the started process so that cancel can find and kill
                    // it while this call is still blocking.
                    case "pull" -> gitService.pull(root, p -> running.put(id, p));
                    case "push" -> gitService.push(root, false, p -> running.put(id, p));
                    case "push-upstream" -> gitService.push(root, true, p -> running.put(id, p));
                    default -> throw new IllegalArgumentException("unknown git task kind: " + kind);
                };
                // After a cancel during the run, the result of the killed process is discarded and
                // the record stays canceled.
                if (rec.cancelRequested) {
                    tasks.computeIfPresent(id, (k, old) -> old.canceled());
                } else {
                    tasks.computeIfPresent(id, (k, old) -> old.done(r.exitCode(), r.stdout(), r.stderr()));
                }
            } catch (Exception e) {
                if (rec.cancelRequested) {
                    tasks.computeIfPresent(id, (k, old) -> old.canceled());
                } else {
                    tasks.computeIfPresent(id, (k, old) -> old.done(-1, "", e.getMessage()));
                }
            } finally {
                running.remove(id);
            }
        });
        return id;
    }

    public TaskStatus status(String taskId) {
        TaskRecord rec = tasks.get(taskId);
        return rec == null ? null : rec.toStatus();
    }

    /** 取消 running 任务，并结束其 git 进程。 */
    public boolean cancel(String taskId) {
        TaskRecord rec = tasks.get(taskId);
        // Unknown or already-pruned ids report false.
        if (rec == null) return false;
        rec.cancelRequested = true;
        Process p = running.remove(taskId);
        if (p != null) {
            GitService.destroyTree(p);
        }
        // Returns true only when this call moves the record out of "running"; a finished task
        // keeps its state and yields false.
        if ("running".equals(rec.state)) {
            tasks.computeIfPresent(taskId, (k, old) -> old.canceled());
            log.info("git task canceled: {}", taskId);
            return true;
        }
        return false;
    }

    private void prune() {
        long cutoff = System.currentTimeMillis() - TASK_TTL_MS;
        tasks.entrySet().removeIf(e -> {
            TaskRecord r = e.getValue();
            return r.finishedAt > 0 && r.finishedAt < cutoff;
        });
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts the worker and drops queued tasks, then kills every process still registered.
        executor.shutdownNow();
        running.values().forEach(GitService::destroyTree);
    }
}
