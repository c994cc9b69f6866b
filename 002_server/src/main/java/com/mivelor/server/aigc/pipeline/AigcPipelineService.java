/*
 * Runs a project's one-click generation as a persisted task made of item rows, with an event log,
 * in three phases: image assets, segment videos or music, then a final composite. createTask turns
 * the project JSON into items and calls schedule, which submits runPipeline to the shared
 * executor. runPipeline takes the PENDING items of each phase through runItemWithRetry and
 * executeItem, which call the generation services and write results back into the project JSON
 * under a per-project lock. pause, resume and cancel change the task status through
 * version-checked updates, and the worker picks these up between items and while polling video
 * jobs. The running and scheduleGen maps are shared by scheduling, heartbeat, cancel and shutdown,
 * and archive data travels per thread in archiveTL.
 */
package com.mivelor.server.aigc.pipeline;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.aigc.AigcGenerationService;
import com.mivelor.server.aigc.AigcProjectService;
import com.mivelor.server.aigc.MusicGenService;
import com.mivelor.server.aigc.archive.AigcArchiveService;
import com.mivelor.server.aigc.archive.ArchiveContext;
import com.mivelor.server.imagegen.VideoGenService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 一键生成编排器。
 * <p>
 * 职责：
 * <ol>
 *   <li><b>入队</b>：建任务 + 展开生成单元（幂等：同项目已有活跃任务直接返回）</li>
 *   <li><b>调度</b>：三阶段顺序执行，资产阶段有界并行，片段阶段串行</li>
 *   <li><b>执行</b>：逐 item 调用 {@link AigcGenerationService}，结果写回项目</li>
 *   <li><b>控制</b>：CAS 状态机（PENDING→RUNNING→PAUSE_REQUESTED/CANCEL_REQUESTED→终态）</li>
 *   <li><b>恢复</b>：启动时心跳过期任务标记 INTERRUPTED；resume 重入队</li>
 * </ol>
 * 项目 JSON 读-改-写统一在 {@link #writeBack} 的 per-projectId synchronized 块内完成，
 * 供并发 item 写回（CAS 只保护任务表，不保护项目 JSON）。
 */
@Service
@DependsOn("databaseConfig")
public class AigcPipelineService {

    private static final Logger log = LoggerFactory.getLogger(AigcPipelineService.class);
    /** 心跳间隔：5 秒 */
    private static final long HEARTBEAT_INTERVAL_MS = 5_000L;
    /** 心跳过期阈值：30 秒无心跳算中断 */
    private static final long HEARTBEAT_TIMEOUT_MS = 30_000L;
    /** CAS 重试上限 */
    private static final int CAS_RETRY_LIMIT = 5;
    /** 视频轮询上限：15 分钟 */
    private static final long VIDEO_MAX_WAIT_MS = 900_000L;
    /**
     * Poll step for the video loops: with the 15-minute limit above, a job is polled at most about
     * 180 times, and the first poll comes 5 seconds after submit.
     */
    private static final long VIDEO_POLL_INTERVAL_MS = 5_000L;
    /** estimatedDuration 超过此秒数才走续帧 */
    private static final int CONTINUATION_THRESHOLD_SECONDS = 15;

    /** "AUTO" 策略的哨兵值：projectCap=0 表示不截断，由模型上限裁决。 */
    private static final int DURATION_AUTO = 0;
    /** 历史遗留的 AUTO 哨兵值（15）：遗留值一律当 AUTO。 */
    private static final int LEGACY_AUTO_CAP_SENTINEL = 15;
    /** 片段与项目都未给出时长时的兜底时长。 */
    private static final int FALLBACK_DURATION_SECONDS = 15;

    private final AigcPipelineRepository repo;
    private final AigcGenerationService generationService;
    private final AigcProjectService projectService;
    private final MusicGenService musicGenService;
    private final ObjectMapper mapper;
    /**
     * One pool runs both the runPipeline worker and the asset items that runAssetsParallel submits
     * from inside that worker.
     */
    private final ExecutorService executor;
    private final AigcArchiveService archiveService;
    /** 执行线程本地的归档上下文构建器：initArchiveCtx 建立，executeItem 沿途补充，archiveOutcome 终态投递。 */
    private final ThreadLocal<ArchiveContext.Builder> archiveTL = new ThreadLocal<>();

    /** taskId → 当前排程的 Future。 */
    private final Map<String, Future<?>> running = new ConcurrentHashMap<>();
    /** taskId → 最新一次排程的代际号，防旧代 worker 收尾时清掉新代的登记。 */
    private final Map<String, Long> scheduleGen = new ConcurrentHashMap<>();
    /**
     * Counter shared by all tasks, so every schedule call gets a generation number that no earlier
     * call used.
     */
    private final AtomicLong scheduleSeq = new AtomicLong();
    /** projectId → 写锁：串行化同一项目的 JSON 读-改-写 */
    private final Map<String, Object> projectLocks = new ConcurrentHashMap<>();

    /**
     * The executor is chosen by bean qualifier, and every dependency is kept for the service's
     * lifetime.
     */
    public AigcPipelineService(AigcPipelineRepository repo,
                               AigcGenerationService generationService,
                               AigcProjectService projectService,
                               MusicGenService musicGenService,
                               ObjectMapper mapper,
                               @Qualifier("importTaskExecutor") ExecutorService executor,
                               AigcArchiveService archiveService) {
        this.repo = repo;
        this.generationService = generationService;
        this.projectService = projectService;
        this.musicGenService = musicGenService;
        this.mapper = mapper;
        this.executor = executor;
        this.archiveService = archiveService;
    }

    // ══════════════════════════════════════════════════════════════
    // 生命周期
    // ══════════════════════════════════════════════════════════════

    /**
     * 启动时一次性扫描：心跳过期的 RUNNING 任务标记为 INTERRUPTED（不自动恢复）。
     */
    @PostConstruct
    public void onStartup() {
        // The cutoff is 30 seconds before now, for example now=100000 gives 70000; the repository
        // call judges rows against it and returns how many it changed.
        long cutoff = System.currentTimeMillis() - HEARTBEAT_TIMEOUT_MS;
        int interrupted = repo.markStaleRunningInterrupted(cutoff);
        if (interrupted > 0) {
            log.warn("[AigcPipeline] 启动时发现 {} 个心跳过期任务，已标记为 INTERRUPTED", interrupted);
        }
    }

    /**
     * 关闭时取消并清理 running future 引用；executor 不在此 shutdown。
     */
    @PreDestroy
    public void onShutdown() {
        // 任务行保持原状态，下次启动由 onStartup() 心跳过期扫描标记 INTERRUPTED，用户可 resume。
        running.forEach((id, f) -> { try { f.cancel(true); } catch (Exception ignored) { } });
        // Clearing the map stops heartbeat from refreshing these tasks, so their heartbeats age
        // past the timeout before the next start.
        running.clear();
    }

    /**
     * 定时心跳（5 秒）。
     */
    @Scheduled(fixedRate = HEARTBEAT_INTERVAL_MS)
    public void heartbeat() {
        // Only tasks with a worker registered in this process get a heartbeat; a failed write for
        // one task is logged at debug level and the loop moves on to the rest.
        for (String taskId : running.keySet()) {
            try { repo.updateHeartbeat(taskId); } catch (Exception e) {
                log.debug("[AigcPipeline] heartbeat 写失败: taskId={}, {}", taskId, e.getMessage());
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 服务层 API
    // ══════════════════════════════════════════════════════════════

    /** 一键生成配置（configJson 解析结果）。 */
    public record PipelineConfig(int parallelism, boolean skipFrames, Integer duration, String resolution,
                                 boolean autoContinuation, String failPolicy, boolean useKeyframe,
                                 boolean skipPortraits, boolean skipEnvironments, boolean regenerateAll) {
        /** failPolicy 不是 "skip" 时，item 失败即暂停任务。 */
        public boolean pauseOnFail() {
            // Any value other than "skip", in any letter case, pauses, and that includes the
            // "pause" default that parseConfig fills in and a null policy.
            return !"skip".equalsIgnoreCase(failPolicy);
        }
    }

    /** 创建任务的结果：existing=true 表示复用了已有的活跃任务（幂等）。 */
    public record CreateResult(AigcPipelineTask task, boolean existing) {}

    /** 项目级读-改-写的变更（在 writeBack 的项目锁内调用）。 */
    private interface ProjectMutator { void apply(Map<String, Object> project); }

    /**
     * 创建任务（入队）。幂等：同 projectId 已有活跃任务时返回现任务 + {@code existing=true}。
     * 展开生成单元并 schedule 执行。
     *
     * @throws IllegalArgumentException  project 不存在
     * @throws IllegalStateException     project 没有可生成的片段
     */
    public CreateResult createTask(String projectId, String configJson) throws Exception {
        // A blank id is rejected before any repository or project lookup.
        if (projectId == null || projectId.isBlank()) throw new IllegalArgumentException("projectId is required");

        // 幂等：已有活跃任务直接返回
        Optional<AigcPipelineTask> existing = repo.findActiveByProject(projectId);
        // The existing task is returned as is, and the configJson of this call is neither parsed
        // nor stored.
        if (existing.isPresent()) return new CreateResult(existing.get(), true);

        Map<String, Object> project = projectService.get(projectId);
        if (project == null) throw new IllegalArgumentException("项目不存在: " + projectId);

        // The project type picks which list becomes the work units: "audio" uses audioSegments,
        // and every other type uses segments.
        boolean isAudio = "audio".equals(str(project.get("type")));
        List<Map<String, Object>> units = asMapList(project.get(isAudio ? "audioSegments" : "segments"));
        if (units.isEmpty()) {
            throw new IllegalStateException(isAudio ? "项目还没有音乐片段，请先导入文本" : "项目还没有场景片段，请先导入文本");
        }

        // Malformed JSON does not throw here, because toMap falls back to an empty map and every
        // option takes its default.
        PipelineConfig cfg = parseConfig(configJson);

        long now = System.currentTimeMillis();
        // The id is "apln_" followed by the first 16 hex characters of a random UUID with its
        // dashes removed, 21 characters in all, and the task starts PENDING with created and
        // updated times both set to now.
        AigcPipelineTask t = new AigcPipelineTask(
                "apln_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16),
                projectId, AigcPipelineStatus.PENDING, null, 0, configJson,
                null, null, 0, null, now, now, null, null);
        // Items are built only after this insert succeeds, so a caller that loses a concurrent
        // create race never adds items under the winner's task.
        try {
            repo.insert(t);
        } catch (DuplicateKeyException e) {
            // 并发创建竞态：回读并发赢家返回 existing=true
            Optional<AigcPipelineTask> raced = repo.findActiveByProject(projectId);
            if (raced.isPresent()) return new CreateResult(raced.get(), true);
            // A duplicate key with no active task visible afterwards is reported as a conflict and
            // not retried.
            throw new IllegalStateException("该项目已存在进行中的生成任务", e);
        }

        // Items must exist before schedule, because the worker reads the PENDING items of each
        // phase as soon as it starts.
        buildItems(t.taskId(), project, cfg);
        repo.appendEvent(t.taskId(), "TASK_CREATED", null, "一键生成创建：" + units.size() + " 个片段", configJson);
        schedule(t.taskId());

        // The row is read again because schedule has already moved it from PENDING to RUNNING and
        // changed its version.
        return new CreateResult(repo.findById(t.taskId()).orElseThrow(), false);
    }

    public Optional<AigcPipelineTask> findById(String taskId) { return repo.findById(taskId); }

    public List<AigcPipelineTask> findRecent(String projectId, int limit) {
        // A null projectId lists recent tasks across all projects.
        return projectId == null ? repo.findRecent(limit) : repo.findRecentByProject(projectId, limit);
    }

    public List<AigcPipelineTask> findActive() { return repo.findActiveAll(); }

    public List<AigcPipelineItem> findItems(String taskId) { return repo.findItems(taskId); }

    public List<AigcPipelineEvent> findEvents(String taskId, long since, int limit) {
        return repo.findEventsSince(taskId, since, limit);
    }

    /** 最近 limit 条事件。 */
    public List<AigcPipelineEvent> findRecentEvents(String taskId, int limit) {
        return repo.findRecentEvents(taskId, limit);
    }

    /** 请求暂停。 */
    public AigcPipelineTask pause(String taskId) {
        // The status changes only if the task is RUNNING or PENDING; the worker later turns
        // PAUSE_REQUESTED into PAUSED at its next stop check. The event below is appended whether
        // or not the status changed.
        casTransition(taskId, "status = ?", AigcPipelineStatus.PAUSE_REQUESTED.name(),
                st -> st == AigcPipelineStatus.RUNNING || st == AigcPipelineStatus.PENDING);
        repo.appendEvent(taskId, "PAUSE_REQUESTED", null, "用户请求暂停", null);
        return repo.findById(taskId).orElseThrow();
    }

    /** 重新提交任务（从边界继续）。 */
    public AigcPipelineTask resume(String taskId) {
        // An unknown id gives IllegalArgumentException, while a known task in any state except
        // PAUSED or INTERRUPTED gives IllegalStateException.
        AigcPipelineTask t = repo.findById(taskId).orElseThrow(() -> new IllegalArgumentException("任务不存在: " + taskId));
        if (t.status() != AigcPipelineStatus.PAUSED && t.status() != AigcPipelineStatus.INTERRUPTED) {
            throw new IllegalStateException("仅 PAUSED/INTERRUPTED 可继续，当前: " + t.status());
        }
        // A single version-checked update from the version just read goes straight to RUNNING, so
        // schedule takes its RUNNING path and keeps the original started_at; it also clears the
        // error fields set by pauseDueToFailure and failTask.
        boolean ok = repo.casUpdate(taskId, t.version(),
                "status = ?, error_message = NULL, error_code = NULL, finished_at = NULL",
                AigcPipelineStatus.RUNNING.name());
        if (!ok) throw new IllegalStateException("CAS 失败，任务已被其他动作推进");
        repo.appendEvent(taskId, "RESUMED", null, "用户继续生成", null);
        // A fresh worker with a new generation starts; it skips items already marked done, which
        // is how the run continues from where it stopped.
        schedule(taskId);
        return repo.findById(taskId).orElseThrow();
    }

    /**
     * 请求取消：CAS → CANCEL_REQUESTED，并 cancel 当前 worker future。
     */
    public AigcPipelineTask cancel(String taskId) {
        AigcPipelineTask first = repo.findById(taskId).orElseThrow(() -> new IllegalArgumentException("任务不存在: " + taskId));
        // A task that has already reached a terminal state is returned unchanged, and no event is
        // written.
        if (first.status().isTerminal()) return first;

        // 乐观并发重试：取消可能与执行线程的状态/进度更新抢同一 version，
        // 循环内每次重读 latest.version()，检测到状态已是 CANCEL_REQUESTED 即视为达成。
        AigcPipelineTask latest = first;
        boolean ok = false;
        // Each failed update re-reads the row, so a worker writing progress or status at the same
        // moment only costs one of the five attempts.
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            if (latest.status().isTerminal()) return latest;
            if (latest.status() == AigcPipelineStatus.CANCEL_REQUESTED) { ok = true; break; }
            ok = repo.casUpdate(latest.taskId(), latest.version(), "status = ?",
                    AigcPipelineStatus.CANCEL_REQUESTED.name());
            if (ok) break;
            latest = repo.findById(taskId).orElseThrow();
        }
        // If all five attempts lose the race, the current row is returned without touching the
        // worker's future or writing an event.
        if (!ok) return repo.findById(taskId).orElseThrow();
        repo.appendEvent(taskId, "CANCEL_REQUESTED", null, "用户取消", null);

        // Removing the Future first keeps the heartbeat from refreshing a task being cancelled.
        // cancel(true) interrupts a running worker. The row is finalized here in every case: a
        // worker still queued in the executor never runs, and with no local worker (never
        // scheduled, or already exited) nothing else would move CANCEL_REQUESTED to CANCELLED.
        Future<?> f = running.remove(taskId);
        // A null here means no worker is registered in this process, for example after a restart
        // or after the worker has already finished its cleanup.
        if (f != null) {
            try { f.cancel(true); } catch (Exception ignored) {}
        }
        // This moves CANCEL_REQUESTED to CANCELLED with finished_at; if the worker reaches a
        // terminal state first, the terminal check inside returns without overwriting it.
        finalizeCancellation(taskId);
        return repo.findById(taskId).orElseThrow();
    }

    /** 单 item 重试（仅失败/跳过的 item 可重试）。 */
    public AigcPipelineTask retryItem(String taskId, long itemId) {
        // Both lookups must succeed; the item's own task id is not compared with taskId.
        AigcPipelineTask t = repo.findById(taskId).orElseThrow(() -> new IllegalArgumentException("任务不存在: " + taskId));
        AigcPipelineItem it = repo.findItem(itemId).orElseThrow(() -> new IllegalArgumentException("item 不存在: " + itemId));
        // Only FAILED or SKIPPED items qualify, so a running or finished item cannot be reset this
        // way.
        if (!"FAILED".equals(it.status()) && !"SKIPPED".equals(it.status())) {
            throw new IllegalStateException("仅失败/跳过的 item 可重试，当前: " + it.status());
        }
        // The reset item runs only when a later run of runPipeline reaches its phase, because each
        // phase builds its list of pending items once when the phase starts.
        repo.resetItemToPending(itemId);
        repo.appendEvent(taskId, "ITEM_RETRY_QUEUED", itemId, "重新排队 item " + itemId, null);
        // 单 item 重试不重启整条 pipeline：该 item 重置为 PENDING，等待下次执行时被捡起
        return t;
    }

    /** 删除（仅终态）。 */
    public boolean delete(String taskId) {
        // A missing task returns false, while a task that is not in a terminal state throws.
        AigcPipelineTask t = repo.findById(taskId).orElse(null);
        if (t == null) return false;
        if (!t.status().isTerminal()) throw new IllegalStateException("仅终态任务可删除，当前: " + t.status());
        return repo.deleteTaskCascade(taskId);
    }

    /**
     * 删项目时级联清理该项目下的全部管线任务（非终态先取消，再删）。
     */
    public void deleteByProject(String projectId) {
        // Up to 10000 of the project's tasks are loaded, and this one list drives both loops
        // below.
        List<AigcPipelineTask> tasks = repo.findRecentByProject(projectId, 10000);
        if (tasks.isEmpty()) return;
        // 第一阶段：还在活跃态的任务先取消，避免删掉还在跑的任务
        for (AigcPipelineTask t : tasks) {
            if (!t.status().isTerminal()) {
                // A cancel that fails is only logged, and the second loop still deletes that task.
                try { cancel(t.taskId()); }
                catch (Exception e) { log.warn("[AIGC] cancel task {} during project delete failed: {}", t.taskId(), e.getMessage()); }
            }
        }
        // 第二阶段：全部取消后逐个删除
        for (AigcPipelineTask t : tasks) {
            repo.deleteTaskCascade(t.taskId());
        }
        // The logged count is the number of tasks loaded, not the number of deletes that
        // succeeded.
        log.info("[AIGC] project {} deleted: cleaned {} pipeline task(s)", projectId, tasks.size());
    }

    // ══════════════════════════════════════════════════════════════
    // 调度与执行
    // ══════════════════════════════════════════════════════════════

    /** 启动（或重启）任务的异步执行。 */
    private void schedule(String taskId) {
        // Only PENDING and RUNNING tasks get a worker; any other status logs a warning and returns
        // without submitting.
        AigcPipelineTask t = repo.findById(taskId).orElseThrow();
        if (t.status() == AigcPipelineStatus.PENDING) {
            // The update keeps an existing started_at through COALESCE and otherwise stores
            // SQLite's current epoch seconds times 1000; its result is not checked.
            repo.casUpdate(taskId, t.version(),
                    "status = ?, started_at = COALESCE(started_at, strftime('%s','now')*1000)",
                    AigcPipelineStatus.RUNNING.name());
        } else if (t.status() != AigcPipelineStatus.RUNNING) {
            log.warn("[AigcPipeline] schedule 跳过 taskId={}, status={}", taskId, t.status());
            return;
        }
        // The generation is stored before submit, so the worker's finally block always finds a
        // value to compare against.
        long gen = scheduleSeq.incrementAndGet();
        scheduleGen.put(taskId, gen);
        // The future is registered after submit, and both heartbeat and cancel look for it in
        // running.
        Future<?> f = executor.submit(() -> runPipeline(taskId, gen));
        running.put(taskId, f);
        // 初次心跳，避免待启动任务超过心跳窗口被误判 INTERRUPTED
        repo.updateHeartbeat(taskId);
    }

    /** 主泳道：assets(人像、环境并行) → segments(串行) → compose。 */
    private void runPipeline(String taskId, long gen) {
        // The whole body runs on an executor thread; every way out ends in the finally block,
        // which removes the registration.
        try {
            AigcPipelineTask t = repo.findById(taskId).orElse(null);
            // A task that was deleted or finished before this worker started ends here without
            // writing anything.
            if (t == null || t.status().isTerminal()) return;
            // The config is taken from the task row, so a resumed task runs with the options it
            // was created with.
            PipelineConfig cfg = parseConfig(t.configJson());

            // Phase assets（人像、环境并行）
            if (!setPhase(taskId, AigcPipelinePhase.ASSETS)) return;
            // Only PENDING items are selected, so items adopted as done at creation, or finished
            // in an earlier run, are not run again.
            List<AigcPipelineItem> assets = pendingByTypes(taskId, "portrait", "environment");
            String assetOutcome = runAssetsParallel(taskId, assets, cfg);
            // One asset item returning STOP ends the run; SKIP results still allow the segment
            // phase to start.
            if ("STOP".equals(assetOutcome)) return; // paused/cancelled
            // Phase segments（keyframe → video → frames，或音乐片段）
            if (!setPhase(taskId, AigcPipelinePhase.SEGMENTS)) return;
            // Items run one at a time in the order findItems returns them; the type list only
            // filters and does not reorder.
            for (AigcPipelineItem it : pendingByTypes(taskId, "keyframe", "video-final", "extract-frames", "music")) {
                String oc = runItemWithRetry(taskId, it, cfg);
                if ("STOP".equals(oc)) return;
                // Progress is recomputed after every item, including skipped ones, because SKIPPED
                // counts as done.
                updatePhaseProgress(taskId, AigcPipelinePhase.SEGMENTS);
            }
            // Phase compose（视频 concat 或音频按片段顺序合并）
            if (!setPhase(taskId, AigcPipelinePhase.COMPOSE)) return;
            for (AigcPipelineItem it : pendingByTypes(taskId, "compose", "compose-audio")) {
                String oc = runItemWithRetry(taskId, it, cfg);
                if ("STOP".equals(oc)) return;
            }

            // The task completes even when some items were skipped or failed under the "skip"
            // policy.
            complete(taskId);
        } catch (InterruptedException ie) {
            // The interrupt flag is set again so the pool thread still shows it was interrupted.
            Thread.currentThread().interrupt();
            // 仅在已请求取消时落 CANCELLED；关闭时的中断保持原状态，由 onStartup 标记 INTERRUPTED
            if (isCancelRequested(taskId)) finalizeCancellation(taskId);
        } catch (Exception e) {
            // Exceptions that escape the item runner fail the task, and failTask turns this into
            // CANCELLED if a cancel was already requested.
            log.error("[AigcPipeline] 执行失败 taskId={}: {}", taskId, e.getMessage(), e);
            failTask(taskId, e.getMessage());
        } finally {
            // 仅当本代仍是最新排程时才清理登记，防旧代 worker 清掉 resume 后新代的登记
            if (scheduleGen.getOrDefault(taskId, -1L) == gen) {
                running.remove(taskId);
                scheduleGen.remove(taskId, gen);
            }
        }
    }

    /** 资产阶段并行执行（信号量限流 parallelism）；返回 "OK" 或 "STOP"。 */
    private String runAssetsParallel(String taskId, List<AigcPipelineItem> items, PipelineConfig cfg)
            throws Exception {
        if (items.isEmpty()) return "OK";
        // The semaphore caps items in flight at parallelism, never less than 1. With parallelism 4
        // and ten assets, the fifth acquire blocks this thread until some item releases in its
        // finally block.
        java.util.concurrent.Semaphore sem = new java.util.concurrent.Semaphore(Math.max(1, cfg.parallelism()));
        List<Future<String>> futures = new ArrayList<>();
        for (AigcPipelineItem it : items) {
            sem.acquire();
            futures.add(executor.submit(() -> {
                try { return runItemWithRetry(taskId, it, cfg); }
                finally { sem.release(); }
            }));
        }
        boolean stop = false;
        for (Future<String> f : futures) {
            // Every future is waited for even after one returns STOP, so the phase ends only when
            // all submitted assets have finished.
            try { if ("STOP".equals(f.get())) stop = true; }
            catch (InterruptedException ie) { throw ie; }
            catch (Exception e) { log.warn("[AigcPipeline] asset item 执行异常 taskId={}: {}", taskId, e.getMessage()); stop = true; }
        }
        // Asset progress is written once, after all futures have completed.
        updatePhaseProgress(taskId, AigcPipelinePhase.ASSETS);
        return stop ? "STOP" : "OK";
    }

    /**
     * 参数错误：同一参数重试必复现，跳过重试直接失败。
     * 瞬态错误不命中 → 仍走指数退避。
     */
    static boolean isDeterministicFailure(Throwable e) {
        // The loop walks the cause chain and stops at a cause that points to itself; a match on
        // any message in the chain makes the failure count as deterministic.
        for (Throwable t = e; t != null && t != t.getCause(); t = t.getCause()) {
            String m = t.getMessage();
            if (m != null && (m.contains("InvalidParameter") || m.contains("Error validating image")
                    || m.contains("InvalidApiKey") || m.contains("Model not exist")
                    || m.contains("MODEL_NO_CONTINUATION"))) return true;
        }
        return false;
    }

    /** 指数退避：基数 × 3^(attempt-1)，封顶 60s。video-final 用 10s 基数，其余 3s。 */
    private static long backoffMs(String type, int attempt) {
        // Example: other types wait 3 s, 9 s, 27 s, then 60 s from the cap at 81 s; video-final
        // waits 10 s, 30 s, then 60 s from the cap at 90 s.
        long base = "video-final".equals(type) ? 10_000L : 3_000L;
        long ms = base;
        for (int i = 1; i < attempt; i++) ms *= 3;
        return Math.min(ms, 60_000);
    }

    /**
     * 单 item 执行 + 重试（指数退避 + 错误摘要）。
     *
     * @return "OK" | "STOP"（pause/cancel）| "SKIP"（跳过，或失败且策略不暂停）
     */
    private String runItemWithRetry(String taskId, AigcPipelineItem item, PipelineConfig cfg)
            throws InterruptedException {
        // There are maxRetries+1 attempts: 4 for portraits, environments and keyframes (3
        // retries), 3 for video-final and music, and 1 for frames and compose.
        int maxRetries = item.maxRetries();
        for (int attempt = 1; attempt <= maxRetries + 1; attempt++) {
            // The stop check runs before every attempt, so a pause or cancel requested during a
            // backoff sleep takes effect before the next call.
            String stop = checkStopBetweenItems(taskId);
            if (stop != null) return "STOP";

            // The item row records the attempt number before the work starts, so it is visible
            // while the item is still running.
            repo.markItemRunning(item.itemId(), attempt);
            repo.appendEvent(taskId, "ITEM_START", item.itemId(),
                    item.type() + (item.refId() != null ? ":" + item.refId() : "") + " (第 " + attempt + " 次)", null);
            long startedAt = System.currentTimeMillis();
            // Pool threads are reused, so this also clears anything left by an earlier task that
            // ran on the same thread.
            archiveTL.remove(); // 清残留，防上一 item 的 builder 串入本 item

            try {
                // On success the item row and the archive both get the returned local path.
                String resultPath = executeItem(taskId, item);
                repo.markItemSucceeded(item.itemId(), resultPath);
                repo.appendEvent(taskId, "ITEM_DONE", item.itemId(),
                        item.type() + " 完成", resultPath);
                archiveOutcome(item, attempt, startedAt, resultPath, "SUCCEEDED", null);
                return "OK";
            } catch (SkipItemSignal skip) {
                // A skip is final: it uses no retries and does not pause the task, whatever the
                // fail policy says.
                repo.markItemSkipped(item.itemId());
                repo.appendEvent(taskId, "ITEM_SKIPPED", item.itemId(),
                        item.type() + " 跳过: " + trunc(skip.getMessage()), null);
                return "SKIP";
            } catch (InterruptedException ie) {
                // An interrupt, or the InterruptedException thrown by a video poll on cancel,
                // skips the retry logic and reaches runPipeline.
                throw ie;
            } catch (Exception e) {
                boolean deterministic = isDeterministicFailure(e);
                // A transient failure with retries left is logged, the thread sleeps through the
                // backoff, and the loop moves to the next attempt.
                if (attempt <= maxRetries && !deterministic) {
                    long backoff = backoffMs(item.type(), attempt);
                    repo.appendEvent(taskId, "ITEM_RETRY", item.itemId(),
                            "失败将重试(" + attempt + "/" + maxRetries + "): " + trunc(e.getMessage()), null);
                    // A cancel(true) interrupts this sleep, and the resulting InterruptedException
                    // leaves the loop at once.
                    Thread.sleep(backoff);
                    continue;
                }
                // This event is written only when retries were left, because a parameter error on
                // the last attempt is no different from an ordinary final failure.
                if (deterministic && attempt <= maxRetries) {
                    // 参数错误同参重试必复现：不再消耗剩余重试名额，直接失败
                    repo.appendEvent(taskId, "ITEM_NO_RETRY", item.itemId(),
                            "参数错误，不重试: " + trunc(e.getMessage()), null);
                }
                // The item failure is recorded before the task is paused, so retryItem can see the
                // item as FAILED.
                repo.markItemFailed(item.itemId(), trunc(e.getMessage()));
                repo.appendEvent(taskId, "ITEM_FAILED", item.itemId(),
                        item.type() + " 失败: " + trunc(e.getMessage()), null);
                archiveOutcome(item, attempt, startedAt, null, "FAILED", e.getMessage());
                // Under the default "pause" policy the task moves to PAUSED and the worker stops;
                // under "skip" the pipeline moves on.
                if (cfg.pauseOnFail()) {
                    pauseDueToFailure(taskId, item, trunc(e.getMessage()));
                    return "STOP";
                }
                return "SKIP"; // failPolicy=skip 跳过继续
            } finally {
                // The context is removed on every path, including skip and interrupt, so the
                // builder never outlives its attempt.
                archiveTL.remove();
            }
        }
        // The last attempt always returns inside the loop, so this line only meets Java's rule
        // that a value must be returned.
        return "SKIP";
    }

    /** 执行单个 item，按 type 分发到 {@link AigcGenerationService}。返回本地路径。 */
    private String executeItem(String taskId, AigcPipelineItem item) throws Exception {
        // The task, project and config are read fresh on every attempt, so edits made to the
        // project between retries are used.
        AigcPipelineTask t = repo.findById(taskId).orElseThrow();
        String projectId = t.projectId();
        Map<String, Object> project = projectService.get(projectId);
        if (project == null) throw new IllegalStateException("项目已不存在");
        Map<String, Object> settings = asMap(project.get("settings"));
        PipelineConfig cfg = parseConfig(t.configJson());
        // This must run before any enrichArchive call in the switch, because those calls do
        // nothing while the ThreadLocal is empty.
        initArchiveCtx(t, item, project); // 可归档阶段建立 ThreadLocal builder，后续用 enrichArchive 补充

        switch (item.type()) {
            case "portrait" -> {
                // A missing character throws IllegalStateException, which goes through the normal
                // retry path.
                Map<String, Object> ch = findById(asMapList(project.get("characters")), item.refId());
                if (ch == null) throw new IllegalStateException("人物不存在: " + item.refId());
                String cdesc = str(ch.get("description"));
                // With a non-blank description the prompt is name + "，" + description, for example
                // "Hero，tall"; otherwise the stored prompt is used, then the bare name.
                String prompt = !isBlank(cdesc) ? str(ch.get("name")) + "，" + cdesc
                        : firstNonBlank(str(ch.get("prompt")), str(ch.get("name")));
                // This default size applies when settings have no portraitSize.
                String size = firstNonBlank(str(settings.get("portraitSize")), "1728*2368");
                enrichArchive(ctx -> ctx.prompt(prompt).resolution(size).version(item.type() + ":" + item.refId(), null));
                // The output goes under characters/<refId>.png inside the project, and "sanitize"
                // is passed to the generator as given.
                AigcGenerationService.GenImageResult portraitRes = generationService.generateImage(projectId, "characters/" + item.refId() + ".png", prompt, null, size, "sanitize");
                enrichArchive(ctx -> ctx.extraPutAllJson(portraitRes.provenanceJson()));
                String path = portraitRes.localPath();
                // The write-back looks the character up again in the latest project JSON, so a
                // character deleted meanwhile is left alone.
                writeBack(projectId, p -> setInList(asMapList(p.get("characters")), item.refId(), "portraitPath", path));
                return path;
            }
            case "environment" -> {
                Map<String, Object> en = findById(asMapList(project.get("environments")), item.refId());
                if (en == null) throw new IllegalStateException("环境不存在: " + item.refId());
                String edesc = str(en.get("description"));
                String prompt = !isBlank(edesc) ? str(en.get("name")) + "，" + edesc
                        : firstNonBlank(str(en.get("prompt")), str(en.get("name")));
                String size = firstNonBlank(str(settings.get("sceneSize")), "1920*1080");
                enrichArchive(ctx -> ctx.prompt(prompt).resolution(size).version(item.type() + ":" + item.refId(), null));
                AigcGenerationService.GenImageResult envRes = generationService.generateImage(projectId, "environments/" + item.refId() + ".png", prompt, null, size, "sanitize");
                enrichArchive(ctx -> ctx.extraPutAllJson(envRes.provenanceJson()));
                String path = envRes.localPath();
                // The write-back sets imagePath, the field that collectRefPaths and collectR2vRefs
                // read for environments.
                writeBack(projectId, p -> setInList(asMapList(p.get("environments")), item.refId(), "imagePath", path));
                return path;
            }
            case "keyframe" -> {
                Map<String, Object> seg = findById(asMapList(project.get("segments")), item.refId());
                if (seg == null) throw new IllegalStateException("片段不存在: " + item.refId());
                // References are character portraits, then environment images, then the previous
                // segment's last frame, with no limit on their number.
                List<String> refPaths = collectRefPaths(project, seg);
                String prompt = firstNonBlank(str(seg.get("prompt")), str(seg.get("text")));
                String size = firstNonBlank(str(settings.get("sceneSize")), "1920*1080");
                // The archive reference carries the segment's index, which becomes 0 if it is
                // missing or not a number.
                enrichArchive(ctx -> ctx.prompt(prompt).resolution(size).ref("segment", item.refId(), (long) asInt(seg.get("index"), 0)).version(item.type() + ":" + item.refId(), null));
                AigcGenerationService.GenImageResult keyframeRes = generationService.generateImage(projectId, "segments/" + item.refId() + "/keyframe.png", prompt, refPaths, size, "sanitize");
                enrichArchive(ctx -> ctx.extraPutAllJson(keyframeRes.provenanceJson()));
                String path = keyframeRes.localPath();
                // Both fields are set in one write, so a segment never holds a keyframe path
                // without the image-ready status.
                writeBack(projectId, p -> setInList(asMapList(p.get("segments")), item.refId(),
                        Map.of("keyFramePath", path, "status", "image-ready")));
                return path;
            }
            case "video-final" -> {
                Map<String, Object> seg = findById(asMapList(project.get("segments")), item.refId());
                if (seg == null) throw new IllegalStateException("片段不存在: " + item.refId());
                // The instruction is videoPrompt or else text, then the project mood anchor, then
                // the spoken dialogue, joined with "。".
                String instruction = appendSpokenAudio(appendMoodAnchor(
                        firstNonBlank(str(seg.get("videoPrompt")), str(seg.get("text"))), settings), seg);
                // A duration in the task config takes priority; otherwise settings.finalDuration
                // is used, and negative values or 15 count as automatic (0).
                int cap = cfg.duration() != null ? cfg.duration() : normalizeAutoCap(asInt(settings.get("finalDuration"), DURATION_AUTO));
                // durationOverride wins over estimatedDuration, and 0 means the segment asks for
                // no length of its own.
                int estimated = asInt(seg.get("durationOverride"), asInt(seg.get("estimatedDuration"), 0));
                // Example: cap 8, estimated 3, model limit 10 gives 5, the floor; cap 0, estimated
                // 12, model limit 10 gives 10.
                int duration = clampSegmentDuration(cap, estimated,
                        generationService.videoDurationCapSeconds(cfg.useKeyframe() ? "i2v" : "r2v"));
                // Resolution comes from the task config, then settings.videoResolution, then
                // "1080P".
                String resolution = firstNonBlank(cfg.resolution(), str(settings.get("videoResolution")), "1080P");
                // Only a numeric seed is passed on; anything else means no seed.
                Integer seed = settings.get("seed") instanceof Number n ? n.intValue() : null;
                enrichArchive(ctx -> ctx.prompt(instruction).resolution(resolution).durationSec((double) duration).ref("segment", item.refId(), (long) asInt(seg.get("index"), 0)));

                if (!cfg.useKeyframe()) {
                    // R2V：以角色/环境参考图与上段尾帧生成视频；无参考图时降级 T2V
                    List<AigcGenerationService.R2vRef> refs = collectR2vRefs(project, seg, generationService.maxReferenceImages());
                    String ratio = ratioFromSize(str(settings.get("sceneSize")));
                    // The duration is clamped again to the limit of whichever mode actually runs,
                    // because T2V and R2V can allow different lengths.
                    int r2vDuration = Math.min(duration, generationService.videoDurationCapSeconds(refs.isEmpty() ? "t2v" : "r2v"));
                    String path;
                    if (refs.isEmpty()) {
                        repo.appendEvent(taskId, "ITEM_FALLBACK", item.itemId(),
                                "无参考图，自动降级文生视频(T2V)", null);
                        // T2V 无图可依，风格词写进 prompt 前缀
                        enrichVideoParams(seed, "t2v", "single");
                        path = runTextVideo(projectId, taskId, prefixStyleForT2v(instruction, settings), r2vDuration, resolution, ratio, seed);
                    } else {
                        enrichVideoParams(seed, "r2v", "single");
                        path = runReferenceVideo(projectId, taskId, refs, instruction, r2vDuration, resolution, ratio, seed);
                    }
                    // Both the R2V and T2V results are stored as a single video version without
                    // parts.
                    writeBackSegmentVideo(projectId, item.refId(), path, resolution, null);
                    return path;
                }

                // An edited image takes priority over the generated keyframe as the start image.
                String imagePath = firstNonBlank(str(seg.get("editedImagePath")), str(seg.get("keyFramePath")));
                if (imagePath == null) {
                    // 无关键帧不失败——降级纯文生视频(T2V)
                    String ratio = ratioFromSize(str(settings.get("sceneSize")));
                    repo.appendEvent(taskId, "ITEM_FALLBACK", item.itemId(),
                            "无关键帧，自动降级文生视频(T2V)", null);
                    enrichVideoParams(seed, "t2v", "single");
                    String path = runTextVideo(projectId, taskId, prefixStyleForT2v(instruction, settings),
                            Math.min(duration, generationService.videoDurationCapSeconds("t2v")), resolution, ratio, seed);
                    writeBackSegmentVideo(projectId, item.refId(), path, resolution, null);
                    return path;
                }

                // The continuation chain needs all four conditions and compares the raw estimate,
                // not the clamped duration: estimated 20 with strategy "continuation" qualifies,
                // while estimated 15 does not.
                boolean continuation = cfg.autoContinuation() && generationService.continuationSupported()
                        && "continuation".equals(str(seg.get("videoStrategy"))) && estimated > CONTINUATION_THRESHOLD_SECONDS;

                if (continuation) {
                    enrichVideoParams(seed, "i2v", "continuation");
                    // 续帧链可在取消时中断
                    AigcGenerationService.ContinuationResult cr =
                            generationService.generateVideoWithContinuation(projectId, item.refId(), imagePath,
                                    instruction, estimated, resolution, () -> isCancelRequested(taskId));
                    // 续帧多段：合并成片写入 finalVideoPath，各段路径记入 videoParts
                    writeBackSegmentVideo(projectId, item.refId(), cr.finalPath(), resolution, cr.parts());
                    return cr.finalPath();
                } else {
                    enrichVideoParams(seed, "i2v", "single");
                    String path = runVideoFinal(projectId, taskId, imagePath, instruction, duration, resolution, seed);
                    writeBackSegmentVideo(projectId, item.refId(), path, resolution, null);
                    return path;
                }
            }
            case "extract-frames" -> {
                Map<String, Object> seg = findById(asMapList(project.get("segments")), item.refId());
                if (seg == null) throw new IllegalStateException("片段不存在: " + item.refId());
                String video = str(seg.get("finalVideoPath"));
                // The segment comes from the project read at the start of this attempt, which
                // already includes a finalVideoPath written by this run's video-final item.
                if (isBlank(video)) throw new SkipItemSignal("片段无最终视频，跳过抽帧");
                Map<String, String> frames = generationService.extractFrames(projectId, item.refId(), video);
                writeBack(projectId, p -> {
                    List<Map<String, Object>> segs = asMapList(p.get("segments"));
                    // The frame paths and the status change are written in one patch to the latest
                    // project JSON.
                    setInList(segs, item.refId(), Map.of(
                            "firstFramePath", frames.get("firstFramePath"),
                            "lastFramePath", frames.get("lastFramePath"),
                            "status", "confirmed"));
                    // The next segment is found by position in the stored list, not by its index
                    // field.
                    int idx = indexOfId(segs, item.refId());
                    if (idx >= 0 && idx + 1 < segs.size()) {
                        segs.get(idx + 1).put("prevSegmentLastFrame", frames.get("lastFramePath"));
                    }
                });
                return frames.get("lastFramePath");
            }
            case "compose" -> {
                List<Map<String, Object>> segs = asMapList(project.get("segments"));
                // asMapList returns a new list, so sorting it here does not reorder the project's
                // own segments.
                segs.sort((a, b) -> Integer.compare(asInt(a.get("index"), 0), asInt(b.get("index"), 0)));
                List<String> videos = new ArrayList<>();
                for (Map<String, Object> s : segs) {
                    String v = str(s.get("finalVideoPath"));
                    if (v != null && !v.isBlank()) videos.add(v);
                }
                // With no segment video at all, compose fails; its single attempt means it either
                // pauses the task or is left failed.
                if (videos.isEmpty()) throw new IllegalStateException("没有可拼接的片段视频");
                String path = generationService.compose(projectId, videos);
                // The composite path is stored at project level, and writeBackSegmentVideo removes
                // it whenever a segment gets a new video.
                writeBack(projectId, p -> p.put("finalVideoPath", path));
                return path;
            }
            case "music" -> {
                Map<String, Object> seg = findById(asMapList(project.get("audioSegments")), item.refId());
                if (seg == null) throw new IllegalStateException("音乐片段不存在: " + item.refId());
                Map<String, Object> audioSettings = asMap(project.get("audioSettings"));
                String format = firstNonBlank(str(audioSettings.get("format")), "mp3");
                // Only a literal Boolean true marks a segment instrumental, and instrumental
                // segments send no lyrics.
                boolean instrumental = Boolean.TRUE.equals(seg.get("isInstrumental"));
                // Voice comes from the segment, then the project default in audioSettings, then
                // "female".
                String gender = firstNonBlank(str(seg.get("gender")), str(audioSettings.get("defaultGender")), "female");
                String prompt = str(seg.get("prompt"));
                String lyrics = instrumental ? null : str(seg.get("lyrics"));
                int segIndex = asInt(seg.get("index"), 0);
                enrichArchive(ctx -> ctx.prompt(prompt).ref("audio-segment", item.refId(), (long) segIndex).paramsJson(toJson(mapOf("gender", gender, "format", format, "instrumental", instrumental))));

                MusicGenService.MusicResult r = musicGenService.generateMusic(projectId, item.refId(), prompt, lyrics, instrumental, gender, format);
                // 生成新版本并设为活动版本
                String versionId = "ver-" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                String outLyrics = firstNonBlank(r.lyrics(), lyrics);
                enrichArchive(ctx -> ctx.version(versionId, null).durationSec(r.duration()).extraPut("lyrics", outLyrics == null ? "" : outLyrics).extraPutAllJson(r.provenanceJson()));
                writeBack(projectId, p -> {
                    p.remove("finalAudioPath"); // 整轨快照随新版本失效，下次合并重算
                    Map<String, Object> s1 = findById(asMapList(p.get("audioSegments")), item.refId());
                    // If the segment was removed during generation nothing is stored, but the file
                    // path is still returned as the item result.
                    if (s1 == null) return;
                    List<Map<String, Object>> versions = asMapList(s1.get("audioVersions"));
                    Map<String, Object> v = new java.util.LinkedHashMap<>();
                    v.put("id", versionId);
                    v.put("createdAt", System.currentTimeMillis());
                    v.put("localPath", r.localPath());
                    v.put("duration", r.duration());
                    v.put("lyrics", outLyrics == null ? "" : outLyrics);
                    v.put("prompt", prompt == null ? "" : prompt);
                    v.put("isInstrumental", instrumental);
                    v.put("gender", gender);
                    v.put("format", format);
                    // Audio metadata is stored only when the generator reports a positive value.
                    if (r.sampleRate() > 0) v.put("sampleRate", r.sampleRate());
                    if (r.channels() > 0) v.put("channels", r.channels());
                    if (r.bitrateKbps() > 0) v.put("bitrateKbps", r.bitrateKbps());
                    versions.add(v);
                    // The list is stored back because asMapList returns a copy, so adding to it
                    // alone would not change the segment.
                    s1.put("audioVersions", versions);
                    s1.put("activeVersionId", versionId);
                    s1.put("status", "generated");
                });
                return r.localPath();
            }
            case "compose-audio" -> {
                List<Map<String, Object>> segs = asMapList(project.get("audioSegments"));
                segs.sort((a, b) -> Integer.compare(asInt(a.get("index"), 0), asInt(b.get("index"), 0)));
                List<String> paths = new ArrayList<>();
                for (Map<String, Object> s : segs) {
                    // Segments with no active version are left out of the merge instead of failing
                    // it.
                    String p = activeAudioVersionPath(s);
                    if (p != null && !p.isBlank()) paths.add(p);
                }
                // The merged audio is built from the active versions only, in index order.
                if (paths.isEmpty()) throw new IllegalStateException("没有可拼接的音频");
                String path = generationService.concatAudio(projectId, paths);
                writeBack(projectId, p -> p.put("finalAudioPath", path));
                return path;
            }
            // An unknown type throws like any other failure and so goes through the retry logic.
            default -> throw new IllegalStateException("未知 item 类型: " + item.type());
        }
    }

    /** 单段视频：submit + 协作式轮询（15 分钟上限）。duration 由调用方按模型上限裁好。 */
    private String runVideoFinal(String projectId, String taskId, String keyframe, String instruction,
                                 int duration, String resolution, Integer seed) throws Exception {
        // A submit without success or without a job id fails at once, and the submit error text is
        // used when there is one.
        VideoGenService.SubmitResult sr =
                generationService.submitVideo(projectId, keyframe, instruction, duration, resolution, seed);
        if (!sr.success || sr.taskId == null) {
            throw new IllegalStateException(sr.error != null ? sr.error : "视频提交失败");
        }
        long start = System.currentTimeMillis();
        // The loop is bounded by wall time; the cancel check comes before each 5-second sleep, so
        // a cancel is noticed within about one interval.
        while (System.currentTimeMillis() - start < VIDEO_MAX_WAIT_MS) {
            if (isCancelRequested(taskId)) {
                // InterruptedException is used so runItemWithRetry passes it on without retrying
                // and runPipeline finalizes the cancellation.
                throw new InterruptedException("cancelled during video poll");
            }
            Thread.sleep(VIDEO_POLL_INTERVAL_MS);
            VideoGenService.VideoStatus vs = generationService.pollVideo(sr.taskId);
            // A SUCCEEDED status with no local path is treated as still running, so polling
            // continues.
            if ("SUCCEEDED".equals(vs.status) && vs.localPath != null) {
                enrichArchive(ctx -> ctx.extraPutAllJson(vs.provenanceJson));
                return vs.localPath;
            }
            if ("FAILED".equals(vs.status)) {
                throw new IllegalStateException(vs.error != null ? vs.error : "视频生成失败");
            }
        }
        // After 15 minutes the item fails with a timeout, which may then be retried under the
        // item's retry budget.
        throw new IllegalStateException("视频生成超时");
    }

    /** 进入新阶段；检测到暂停/取消时返回 false。 */
    private boolean setPhase(String taskId, AigcPipelinePhase phase) {
        // A pause or cancel found here is settled by checkStopBetweenItems, and the phase does not
        // start.
        String stop = checkStopBetweenItems(taskId);
        if (stop != null) return false;
        AigcPipelineTask t = repo.findById(taskId).orElse(null);
        if (t == null) return false;
        // The phase code and the overall progress at 0% into the phase are written with a
        // version-checked update against the row just read.
        repo.casUpdate(taskId, t.version(),
                "current_phase = ?, overall_progress_pct = ?",
                phase.code(), AigcPipelinePhase.overallProgress(phase, 0));
        repo.appendEvent(taskId, "PHASE_START", null, "进入阶段 " + phase.code(), null);
        return true;
    }

    /** 按 itemType→Phase 分组统计进度。 */
    private void updatePhaseProgress(String taskId, AigcPipelinePhase phase) {
        // Example: 3 of 4 segment-phase items SUCCEEDED or SKIPPED gives inner 75, which
        // overallProgress maps to the overall percentage.
        List<AigcPipelineItem> items = repo.findItems(taskId);
        int phaseTotal = 0, phaseDone = 0;
        for (AigcPipelineItem it : items) {
            AigcPipelinePhase p = phaseOf(it.type());
            if (p != phase) continue;
            phaseTotal++;
            if ("SUCCEEDED".equals(it.status()) || "SKIPPED".equals(it.status())) phaseDone++;
        }
        // A phase with no items counts as 100% complete.
        int inner = phaseTotal == 0 ? 100 : (phaseDone * 100 / phaseTotal);
        int overall = AigcPipelinePhase.overallProgress(phase, inner);
        AigcPipelineTask t = repo.findById(taskId).orElse(null);
        if (t == null) return;
        // Unlike the phase figure, done and total count items across all phases, and FAILED items
        // are not counted as done.
        int done = 0, total = items.size();
        for (AigcPipelineItem it : items) {
            if ("SUCCEEDED".equals(it.status()) || "SKIPPED".equals(it.status())) done++;
        }
        // One version-checked attempt only; if it loses a race, the PROGRESS event below is still
        // written.
        repo.casUpdate(taskId, t.version(), "overall_progress_pct = ?", overall);
        // PROGRESS：done/total + 总进度百分比
        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("done", done);
        payload.put("total", total);
        payload.put("overallPct", overall);
        repo.appendEvent(taskId, "PROGRESS", null, done + "/" + total, toJson(payload));
    }

    private void complete(String taskId) {
        // Up to five attempts, each starting from a fresh read; a task that reaches a terminal
        // state in between is left as it is.
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            AigcPipelineTask t = repo.findById(taskId).orElse(null);
            if (t == null || t.status().isTerminal()) return;
            if (repo.casUpdate(taskId, t.version(),
                    "status = ?, overall_progress_pct = 100, finished_at = strftime('%s','now')*1000",
                    AigcPipelineStatus.COMPLETED.name())) {
                repo.appendEvent(taskId, "COMPLETED", null, "一键生成完成", null);
                return;
            }
            // CAS 冲突：重读，若已进终态则在循环顶部返回，不覆盖终态
        }
    }

    /**
     * failTask follows the same read-and-retry pattern as complete.
     */
    private void failTask(String taskId, String message) {
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            AigcPipelineTask t = repo.findById(taskId).orElse(null);
            if (t == null || t.status().isTerminal()) return;
            // Without this branch a failure after a cancel request would be stored as FAILED
            // instead of CANCELLED.
            if (t.status() == AigcPipelineStatus.CANCEL_REQUESTED) {
                // 已请求取消：异常路径也落到取消终态，否则任务悬空
                finalizeCancellation(taskId);
                return;
            }
            if (repo.casUpdate(taskId, t.version(),
                    "status = ?, error_message = ?, error_code = 'PIPELINE_FAILED', finished_at = strftime('%s','now')*1000",
                    AigcPipelineStatus.FAILED.name(), trunc(message))) {
                repo.appendEvent(taskId, "FAILED", null, "管线失败: " + trunc(message), null);
                return;
            }
            // CAS 冲突：重读，若已进终态则在循环顶部返回，不覆盖终态
        }
    }

    /**
     * 单 item 失败后暂停：只进 PAUSED，不置 FAILED，用户可重试 item 后 resume。
     */
    private void pauseDueToFailure(String taskId, AigcPipelineItem item, String err) {
        // Example: item video-final with refId seg1 and error "timeout" gives "video-final:seg1
        // 失败已暂停：timeout".
        String reason = item.type() + (item.refId() == null ? "" : ":" + item.refId()) + " 失败已暂停" + (isBlank(err) ? "" : "：" + err);
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            AigcPipelineTask t = repo.findById(taskId).orElse(null);
            if (t == null || t.status().isTerminal()) return;
            // finished_at stays unset, since PAUSED is not terminal and resume must be possible.
            if (repo.casUpdate(taskId, t.version(),
                    "status = ?, error_message = ?, error_code = 'ITEM_FAILED'",
                    AigcPipelineStatus.PAUSED.name(), reason)) {
                repo.appendEvent(taskId, "PAUSED", item.itemId(), reason, null);
                return;
            }
            // CAS 冲突（如被取消落终态）：循环顶部重读跟随
        }
    }

    /**
     * This is reached from cancel, from the worker's stop checks, from the interrupt handler and
     * from failTask; the terminal check means only the first caller to succeed writes CANCELLED.
     */
    private void finalizeCancellation(String taskId) {
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            AigcPipelineTask t = repo.findById(taskId).orElse(null);
            if (t == null || t.status().isTerminal()) return;
            if (repo.casUpdate(taskId, t.version(), "status = ?, finished_at = strftime('%s','now')*1000",
                    AigcPipelineStatus.CANCELLED.name())) {
                repo.appendEvent(taskId, "CANCELLED", null, "任务已取消", null);
                return;
            }
            // CAS 冲突：若被并发落成其他终态，重读后在终态检查处返回
        }
    }

    /**
     * item 间协作式停止检查。
     *
     * @return "CANCEL" / "PAUSE" / null（继续执行）
     */
    private String checkStopBetweenItems(String taskId) {
        // A missing task row counts as cancelled, so a worker whose task was deleted stops.
        AigcPipelineTask t = repo.findById(taskId).orElse(null);
        if (t == null) return "CANCEL";
        if (t.status() == AigcPipelineStatus.CANCEL_REQUESTED) {
            finalizeCancellation(taskId);
            return "CANCEL";
        }
        if (t.status() == AigcPipelineStatus.PAUSE_REQUESTED) {
            // PAUSE_REQUESTED→PAUSED（无 finished_at）
            repo.casUpdate(taskId, t.version(), "status = ?", AigcPipelineStatus.PAUSED.name());
            repo.appendEvent(taskId, "PAUSED", null, "已暂停", null);
            return "PAUSE";
        }
        // Any other terminal status also stops the worker, reported as CANCEL.
        if (t.status().isTerminal()) return "CANCEL";
        return null;
    }

    /**
     * A missing or terminal task counts as a cancel, so poll loops and continuation chains also
     * stop once the task has ended.
     */
    private boolean isCancelRequested(String taskId) {
        AigcPipelineTask t = repo.findById(taskId).orElse(null);
        return t == null || t.status() == AigcPipelineStatus.CANCEL_REQUESTED || t.status().isTerminal();
    }

    /** 乐观并发 CAS：读最新 → update + version+1，失败重读重试。 */
    private void casTransition(String taskId, String setSql, String newStatus,
                               Predicate<AigcPipelineStatus> allow) {
        // A missing task, or a status that allow rejects, ends the loop without an update and
        // without any error.
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            AigcPipelineTask t = repo.findById(taskId).orElse(null);
            if (t == null || !allow.test(t.status())) return;
            if (repo.casUpdate(taskId, t.version(), setSql, newStatus)) return;
            // CAS 冲突：重读后由 allow 判定是否继续
        }
    }

    // ══════════════════════════════════════════════════════════════
    // item 展开
    // ══════════════════════════════════════════════════════════════

    /**
     * 展开生成单元。已有产物的单元直接建为 done，其余建 PENDING，天然跳过已完成部分。
     */
    private void buildItems(String taskId, Map<String, Object> project, PipelineConfig cfg) {
        // Audio projects get only music and compose-audio items; the portrait, environment and
        // video options do not apply to them.
        if ("audio".equals(str(project.get("type")))) {
            buildAudioItems(taskId, project, cfg);
            return;
        }
        // 人像 / 环境：已有图片则采纳为 done
        if (!cfg.skipPortraits()) {
            for (Map<String, Object> ch : asMapList(project.get("characters"))) {
                // Image items get 3 retries; a character that already has a portraitPath is
                // inserted as done with that path.
                insertUnit(taskId, "portrait", str(ch.get("id")), 3, str(ch.get("portraitPath")));
            }
        }
        if (!cfg.skipEnvironments()) {
            for (Map<String, Object> en : asMapList(project.get("environments"))) {
                insertUnit(taskId, "environment", str(en.get("id")), 3, str(en.get("imagePath")));
            }
        }
        // 片段：useKeyframe 决定是否先生成关键帧再生视频
        List<Map<String, Object>> segs = new ArrayList<>(asMapList(project.get("segments")));
        // The sort works on a copy; segments without a numeric index sort as 0.
        segs.sort((a, b) -> Integer.compare(asInt(a.get("index"), 0), asInt(b.get("index"), 0)));
        for (Map<String, Object> seg : segs) {
            String segId = str(seg.get("id"));
            if (cfg.useKeyframe()) {
                // 已有关键帧 → 直接采纳（done，不重生成）；否则入队生成
                insertUnit(taskId, "keyframe", segId, 3,
                        firstNonBlank(str(seg.get("keyFramePath")), str(seg.get("editedImagePath"))));
            }
            // regenerateAll 不采纳已有视频，强制整段重新生成
            String existingVideo = cfg.regenerateAll() ? null : str(seg.get("finalVideoPath"));
            // Video items get 2 retries; without regenerateAll an existing finalVideoPath is
            // adopted as done.
            insertUnit(taskId, "video-final", segId, 2, existingVideo);
            if (!cfg.skipFrames()) {
                // Existing frames are judged by lastFramePath alone.
                String existingFrames = cfg.regenerateAll() ? null : str(seg.get("lastFramePath"));
                insertUnit(taskId, "extract-frames", segId, 0, existingFrames);
            }
        }
        // One compose item is always added last with 0 retries and is always PENDING, so every run
        // that reaches the compose phase builds the composite again.
        repo.insertItem(taskId, "compose", null, null, 0);
    }

    /** 采纳已有产物为 done，否则建 PENDING。 */
    private void insertUnit(String taskId, String type, String refId, int maxRetries, String existingPath) {
        // A blank or null path means the unit still has to be generated.
        if (isBlank(existingPath)) repo.insertItem(taskId, type, refId, null, maxRetries);
        else repo.insertDoneItem(taskId, type, refId, maxRetries, existingPath);
    }

    /** 音频项目：每个片段建 music item（有活动版本即 done，不重生成），末尾一个 compose-audio。 */
    private void buildAudioItems(String taskId, Map<String, Object> project, PipelineConfig cfg) {
        List<Map<String, Object>> segs = new ArrayList<>(asMapList(project.get("audioSegments")));
        segs.sort((a, b) -> Integer.compare(asInt(a.get("index"), 0), asInt(b.get("index"), 0)));
        for (Map<String, Object> seg : segs) {
            // regenerateAll 不采纳已有版本，强制生成新版本（旧版本保留）
            String existing = cfg.regenerateAll() ? null : activeAudioVersionPath(seg);
            // Music items get 2 retries; without regenerateAll a segment with an active version is
            // adopted as done.
            insertUnit(taskId, "music", str(seg.get("id")), 2, existing);
        }
        // Like compose, the single compose-audio item is always PENDING.
        repo.insertItem(taskId, "compose-audio", null, null, 0);
    }

    /** 活动音频版本的本地路径，无则 null（该片段无音）。 */
    public static String activeAudioVersionPath(Map<String, Object> seg) {
        // No active version id, or no version with that id, gives null.
        String activeId = str(seg.get("activeVersionId"));
        if (activeId == null) return null;
        for (Map<String, Object> v : asMapList(seg.get("audioVersions"))) {
            if (activeId.equals(str(v.get("id")))) return str(v.get("localPath"));
        }
        return null;
    }

    private List<AigcPipelineItem> pendingByTypes(String taskId, String... types) {
        List<AigcPipelineItem> out = new ArrayList<>();
        for (AigcPipelineItem it : repo.findItems(taskId)) {
            // Items in any state except PENDING are skipped, and the matches keep the order
            // findItems returns.
            if (!"PENDING".equals(it.status())) continue;
            for (String type : types) if (type.equals(it.type())) { out.add(it); break; }
        }
        return out;
    }

    private static AigcPipelinePhase phaseOf(String itemType) {
        // Types not listed here count toward the segment phase.
        return switch (itemType) {
            case "portrait", "environment" -> AigcPipelinePhase.ASSETS;
            case "keyframe", "video-final", "extract-frames", "music" -> AigcPipelinePhase.SEGMENTS;
            case "compose", "compose-audio" -> AigcPipelinePhase.COMPOSE;
            default -> AigcPipelinePhase.SEGMENTS;
        };
    }

    // ══════════════════════════════════════════════════════════════
    // 归档
    // ══════════════════════════════════════════════════════════════
    //
    // 每个 item 在执行线程上建立 ThreadLocal 归档上下文，executeItem 沿途补充，
    // runItemWithRetry 在成功/失败终态时投递。

    /** 当前阶段是否产出归档资产。 */
    private static boolean isArchivableStage(String type) {
        // Frame extraction and both compose types produce no archive entry.
        return switch (type) {
            case "portrait", "environment", "keyframe", "video-final", "music" -> true;
            default -> false;
        };
    }

    /** item.type → 归档 refKind。 */
    private static String refKindOf(String type) {
        return switch (type) {
            case "portrait" -> "character";
            case "environment" -> "environment";
            case "keyframe", "video-final" -> "segment";
            case "music" -> "audio-segment";
            default -> null;
        };
    }

    /** item.type → 归档 artifactKind。 */
    private static String artifactKindOf(String type) {
        return switch (type) {
            case "portrait", "environment", "keyframe" -> "image";
            case "video-final" -> "video";
            case "music" -> "audio";
            default -> null;
        };
    }

    /** 把归档上下文装进 ThreadLocal builder；非归档阶段置 null。 */
    private void initArchiveCtx(AigcPipelineTask t, AigcPipelineItem item, Map<String, Object> project) {
        // Storing null makes every later enrichArchive and archiveOutcome call do nothing for this
        // item.
        if (!isArchivableStage(item.type())) { archiveTL.set(null); return; }
        archiveTL.set(ArchiveContext.builder()
                .source("pipeline")
                .project(t.projectId(), firstNonBlank(str(project.get("type")), "video"), str(project.get("title")))
                .phase(phaseOf(item.type()).code())
                .stage(item.type())
                .taskId(t.taskId())
                .itemId(item.itemId())
                .ref(refKindOf(item.type()), item.refId(), null)
                .artifactKind(artifactKindOf(item.type())));
    }

    /** 仅当 builder 存在（归档阶段）才补充，调用方免 null 分支。 */
    private void enrichArchive(java.util.function.Consumer<ArchiveContext.Builder> fn) {
        ArchiveContext.Builder b = archiveTL.get();
        // The null check lets every caller enrich without checking whether the stage is
        // archivable.
        if (b != null) fn.accept(b);
    }

    /** 视频生成补参（seed/mode/strategy）。 */
    private void enrichVideoParams(Integer seed, String mode, String strategy) {
        // Null seed values are kept in the params map because mapOf allows null values.
        enrichArchive(ctx -> ctx.paramsJson(toJson(mapOf("seed", seed, "mode", mode, "strategy", strategy))));
    }

    /** 终态投递归档：在 ITEM_DONE/ITEM_FAILED 点调用。 */
    private void archiveOutcome(AigcPipelineItem item, int attempt, long startedAt,
                                String resultPath, String status, String errorMessage) {
        // Only final SUCCEEDED and FAILED results are archived; skipped items and attempts that
        // will be retried are not.
        ArchiveContext.Builder b = archiveTL.get();
        if (b == null) return;
        try {
            b.attempt(attempt).startedAt(startedAt).finishedAt(System.currentTimeMillis())
                    .status(status).errorMessage(errorMessage).localPath(resultPath);
            // Any archive error is swallowed here, so archiving can never change an item's result
            // or the task's state.
            archiveService.archive(b.build());
        } catch (Exception e) {
            // 归档失败不影响管线
            log.debug("[AigcPipeline] 归档投递失败(已吞): {}", e.getMessage());
        }
    }

    /** 小型 Map.of 替代（允许 null 值，保持插入顺序）。 */
    private static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        // Pairs are read two at a time and a trailing key with no value is dropped, so
        // mapOf("a",1,"b") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    // ══════════════════════════════════════════════════════════════
    // 项目 JSON 写回
    // ══════════════════════════════════════════════════════════════

    /** 项目级读-改-写：同 projectId 串行，saveWithRetry 最多重试 3 次。 */
    private void writeBack(String projectId, ProjectMutator mutator) throws Exception {
        // computeIfAbsent gives one lock object per projectId for all threads, and entries are
        // never removed.
        Object lock = projectLocks.computeIfAbsent(projectId, k -> new Object());
        synchronized (lock) {
            // The mutator runs on a fresh copy of the project handed over by saveWithRetry, with a
            // retry count of 3, so concurrent asset items cannot overwrite each other's writes.
            projectService.saveWithRetry(projectId, fresh -> { mutator.apply(fresh); return fresh; }, 3);
        }
    }

    /**
     * 视频写回：追加 videoVersions + activeVersionId + finalVideoPath + status，
     * 一次读-改-写落定；续帧段 videoParts 记录各段路径。
     */
    private void writeBackSegmentVideo(String projectId, String refId, String path,
                                       String resolution, List<String> videoParts) throws Exception {
        // The id is created before the write so the archive entry and the JSON version share it.
        String versionId = "ver-" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        enrichArchive(ctx -> ctx.version(versionId, null));
        writeBack(projectId, project -> {
            project.remove("finalVideoPath"); // 合成终片随新版本失效，下次 compose 重新合成
            Map<String, Object> seg = findById(asMapList(project.get("segments")), refId);
            // The composite path is removed before the segment lookup, so it is cleared even when
            // the segment no longer exists.
            if (seg == null) {
                // 片段在执行中被删 → 视频产物成孤儿，留日志不静默
                log.warn("[AigcPipeline] writeBackSegmentVideo: 片段不存在，视频产物成孤儿 projectId={}, refId={}, path={}",
                        projectId, refId, path);
                return;
            }
            List<Map<String, Object>> versions = asMapList(seg.get("videoVersions"));
            Map<String, Object> v = new java.util.LinkedHashMap<>();
            v.put("id", versionId);
            v.put("createdAt", System.currentTimeMillis());
            v.put("localPath", path);
            v.put("source", "pipeline");
            // A blank resolution is left out of the version entry instead of being stored empty.
            if (resolution != null && !resolution.isBlank()) v.put("resolution", resolution);
            // 续帧多段额外记各段路径（仍为一个版本）
            if (videoParts != null && !videoParts.isEmpty()) v.put("videoParts", videoParts);
            versions.add(v);
            // The list is stored back because asMapList returned a copy.
            seg.put("videoVersions", versions);
            seg.put("activeVersionId", versionId);
            seg.put("finalVideoPath", path);
            // Segment-level videoParts is only set for continuation results, so single-shot videos
            // leave any earlier value in place.
            if (videoParts != null && !videoParts.isEmpty()) seg.put("videoParts", videoParts);
            // The status marks the segment as having a final video.
            seg.put("status", "video-final");
        });
    }

    // ══════════════════════════════════════════════════════════════
    // 辅助
    // ══════════════════════════════════════════════════════════════

    private PipelineConfig parseConfig(String json) {
        // Defaults: parallelism 4, failPolicy "pause", autoContinuation true unless it is
        // explicitly false, duration null unless it is a number, and every other flag false unless
        // it is literally true.
        Map<String, Object> m = json == null ? Map.of() : toMap(json);
        return new PipelineConfig(
                asInt(m.get("parallelism"), 4),
                Boolean.TRUE.equals(m.get("skipFrames")),
                m.get("duration") instanceof Number n ? n.intValue() : null,
                str(m.get("resolution")),
                !Boolean.FALSE.equals(m.get("autoContinuation")),
                firstNonBlank(str(m.get("failPolicy")), "pause"),
                Boolean.TRUE.equals(m.get("useKeyframe")),
                Boolean.TRUE.equals(m.get("skipPortraits")),
                Boolean.TRUE.equals(m.get("skipEnvironments")),
                Boolean.TRUE.equals(m.get("regenerateAll")));
    }

    private static List<String> collectRefPaths(Map<String, Object> project, Map<String, Object> seg) {
        // The same lookup order as collectR2vRefs, but only plain paths and with no limit on how
        // many.
        List<String> refs = new ArrayList<>();
        List<Map<String, Object>> chars = asMapList(project.get("characters"));
        List<Map<String, Object>> envs = asMapList(project.get("environments"));
        // Ids are compared as text, so a numeric reference matches a string id.
        for (Object cid : asList(seg.get("characterRefs"))) {
            Map<String, Object> c = findById(chars, String.valueOf(cid));
            if (c != null && !isBlank(str(c.get("portraitPath")))) refs.add(str(c.get("portraitPath")));
        }
        for (Object eid : asList(seg.get("environmentRefs"))) {
            Map<String, Object> e = findById(envs, String.valueOf(eid));
            if (e != null && !isBlank(str(e.get("imagePath")))) refs.add(str(e.get("imagePath")));
        }
        String prev = str(seg.get("prevSegmentLastFrame"));
        if (!isBlank(prev)) refs.add(prev);
        return refs;
    }

    /** R2V 参考清单：角色参考图 → 环境参考图 → 上段尾帧；超出 maxRefs 时截掉尾部。*/
    private static List<AigcGenerationService.R2vRef> collectR2vRefs(Map<String, Object> project,
                                                                     Map<String, Object> seg, int maxRefs) {
        List<AigcGenerationService.R2vRef> refs = new ArrayList<>();
        List<Map<String, Object>> chars = asMapList(project.get("characters"));
        List<Map<String, Object>> envs = asMapList(project.get("environments"));
        for (Object cid : asList(seg.get("characterRefs"))) {
            Map<String, Object> c = findById(chars, String.valueOf(cid));
            // 角色参考带上名字、声线样本与描述
            if (c != null && !isBlank(str(c.get("portraitPath"))))
                refs.add(new AigcGenerationService.R2vRef(str(c.get("portraitPath")), "reference_image",
                        str(c.get("name")), str(c.get("voiceSamplePath")), str(c.get("description"))));
        }
        for (Object eid : asList(seg.get("environmentRefs"))) {
            // 环境参考不带声线样本
            Map<String, Object> e = findById(envs, String.valueOf(eid));
            if (e != null && !isBlank(str(e.get("imagePath"))))
                refs.add(new AigcGenerationService.R2vRef(str(e.get("imagePath")), "reference_image",
                        str(e.get("name")), null, str(e.get("description"))));
        }
        String prev = str(seg.get("prevSegmentLastFrame"));
        if (!isBlank(prev)) refs.add(new AigcGenerationService.R2vRef(prev, "first_frame", null, null, null));
        // Example: maxRefs 3 with two portraits, one environment and a previous frame drops the
        // frame, since the tail is cut.
        if (refs.size() > maxRefs) return new ArrayList<>(refs.subList(0, maxRefs));
        return refs;
    }

    /** 参考生视频提交 + 轮询（语义同 {@link #runVideoFinal}：协作式取消）。 */
    private String runReferenceVideo(String projectId, String taskId, List<AigcGenerationService.R2vRef> refs,
                                     String instruction, int duration, String resolution, String ratio,
                                     Integer seed) throws Exception {
        // R2V follows the same submit, timeout and cancel rules as runVideoFinal, with its own
        // error texts.
        VideoGenService.SubmitResult sr = generationService.submitReferenceVideo(
                projectId, refs, instruction, duration, resolution, ratio, seed);
        if (!sr.success || sr.taskId == null) {
            throw new IllegalStateException(sr.error != null ? sr.error : "R2V 提交失败");
        }
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < VIDEO_MAX_WAIT_MS) {
            if (isCancelRequested(taskId)) {
                throw new InterruptedException("cancelled during video poll");
            }
            Thread.sleep(VIDEO_POLL_INTERVAL_MS);
            VideoGenService.VideoStatus vs = generationService.pollVideo(sr.taskId);
            if ("SUCCEEDED".equals(vs.status) && vs.localPath != null) {
                enrichArchive(ctx -> ctx.extraPutAllJson(vs.provenanceJson));
                return vs.localPath;
            }
            if ("FAILED".equals(vs.status)) {
                throw new IllegalStateException(vs.error != null ? vs.error : "R2V 生成失败");
            }
        }
        throw new IllegalStateException("R2V 生成超时");
    }

    /** 纯文生视频提交 + 轮询（T2V 降级，语义同 runReferenceVideo：协作式取消）。 */
    private String runTextVideo(String projectId, String taskId, String prompt, int duration,
                                String resolution, String ratio, Integer seed) throws Exception {
        // T2V follows the same submit and poll rules, with the style-prefixed prompt that the
        // callers build.
        VideoGenService.SubmitResult sr = generationService.submitTextVideo(
                projectId, prompt, duration, resolution, ratio, seed);
        if (!sr.success || sr.taskId == null) {
            throw new IllegalStateException(sr.error != null ? sr.error : "T2V 提交失败");
        }
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < VIDEO_MAX_WAIT_MS) {
            if (isCancelRequested(taskId)) {
                throw new InterruptedException("cancelled during video poll");
            }
            Thread.sleep(VIDEO_POLL_INTERVAL_MS);
            VideoGenService.VideoStatus vs = generationService.pollVideo(sr.taskId);
            if ("SUCCEEDED".equals(vs.status) && vs.localPath != null) {
                enrichArchive(ctx -> ctx.extraPutAllJson(vs.provenanceJson));
                return vs.localPath;
            }
            if ("FAILED".equals(vs.status)) {
                throw new IllegalStateException(vs.error != null ? vs.error : "T2V 生成失败");
            }
        }
        throw new IllegalStateException("T2V 生成超时");
    }

    /** item 级跳过信号：markItemSkipped，不进重试循环。 */
    private static final class SkipItemSignal extends Exception {
        /**
         * Thrown only from executeItem, and caught before the general Exception handler in
         * runItemWithRetry.
         */
        SkipItemSignal(String message) { super(message); }
    }

    /** "1920*1080"(sceneSize) → 最接近的 ratio 枚举值（16:9/9:16/4:3/3:4/1:1）；解析失败回落 16:9。 */
    private static String ratioFromSize(String size) {
        // Example: "1920*1080" gives 1.78 and so 16:9, while "1728*2368" gives 0.73, closest to
        // 3:4; a null or malformed size ends in the catch block and returns 16:9.
        try {
            String[] wh = size.split("\\*");
            double r = Double.parseDouble(wh[0].trim()) / Double.parseDouble(wh[1].trim());
            String[] cands = {"16:9", "9:16", "1:1", "4:3", "3:4"};
            double[] vals = {16.0 / 9, 9.0 / 16, 1.0, 4.0 / 3, 3.0 / 4};
            int best = 0; double bd = Double.MAX_VALUE;
            // The comparison is strict, so on a tie the earlier candidate in the list wins.
            for (int i = 0; i < vals.length; i++) { double d = Math.abs(vals[i] - r); if (d < bd) { bd = d; best = i; } }
            return cands[best];
        } catch (Exception e) { return "16:9"; }
    }

    private static List<Map<String, Object>> asMapList(Object o) {
        // The list is new but holds the same map objects, so editing a map changes the project,
        // while adding to the list does not.
        if (o instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object e : list) if (e instanceof Map<?, ?>) out.add((Map<String, Object>) e);
            return out;
        }
        // Anything that is not a list gives an empty list that the caller can change.
        return new ArrayList<>();
    }

    private static List<Object> asList(Object o) {
        // This returns a copy, so the caller can change it without touching the project.
        return o instanceof List<?> list ? new ArrayList<>(list) : new ArrayList<>();
    }

    private static Map<String, Object> asMap(Object o) {
        // A value that is not a map gives a new empty map that is not attached to the project, so
        // writes to it are lost.
        return o instanceof Map ? (Map<String, Object>) o : new java.util.LinkedHashMap<>();
    }

    private static Map<String, Object> findById(List<Map<String, Object>> list, String id) {
        // A null id never matches, so lookups for units without a refId give null.
        if (id == null) return null;
        for (Map<String, Object> m : list) if (id.equals(str(m.get("id")))) return m;
        return null;
    }

    private static int indexOfId(List<Map<String, Object>> list, String id) {
        // Ids are compared as text, and the first match wins.
        for (int i = 0; i < list.size(); i++) if (id.equals(str(list.get(i).get("id")))) return i;
        return -1;
    }

    private static void setInList(List<Map<String, Object>> list, String id, String key, Object value) {
        Map<String, Object> m = findById(list, id);
        // A missing id does nothing, which is what the write-backs rely on when a unit was deleted
        // during generation.
        if (m != null) m.put(key, value);
    }

    private static void setInList(List<Map<String, Object>> list, String id, Map<String, Object> patch) {
        Map<String, Object> m = findById(list, id);
        // The patch is copied into the found map, replacing any keys that already exist.
        if (m != null) m.putAll(patch);
    }

    private Map<String, Object> toMap(String json) {
        // Any parse failure gives an empty map, so parseConfig falls back to its defaults.
        try { return mapper.readValue(json, new TypeReference<>() {}); } catch (Exception e) { return new java.util.LinkedHashMap<>(); }
    }

    private String toJson(Object o) {
        // A serialization failure gives null, which is then passed on as the event payload or
        // archive params.
        try { return mapper.writeValueAsString(o); } catch (Exception e) { return null; }
    }

    /**
     * String.valueOf turns numbers and booleans into text, which is what lets ids and flags be
     * compared as strings.
     */
    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    private static String firstNonBlank(String... vals) {
        // Blank strings are skipped like nulls, and all blank inputs give null.
        for (String v : vals) if (v != null && !v.isBlank()) return v;
        return null;
    }

    private static boolean isBlank(String s) { return s == null || s.isBlank(); }

    /**
     * 把项目级氛围锚点（settings.moodAnchor）拼到视频 prompt 末尾，
     * 让每段视频共享同一整片质感基线。
     */
    static String appendMoodAnchor(String base, Map<String, Object> settings) {
        // Example: base "A walk" with anchor " warm " gives "A walk。warm"; a blank base gives just
        // "warm".
        String anchor = str(settings.get("moodAnchor"));
        if (isBlank(anchor)) return base;
        return isBlank(base) ? anchor.trim() : base + "。" + anchor.trim();
    }

    /**
     * T2V（无图降级）专用：风格词 stylePrompt 前缀拼进 instruction。
     * T2V 无图可依，风格词不进 prompt 就不生效。
     */
    static String prefixStyleForT2v(String base, Map<String, Object> settings) {
        // The style goes in front and is trimmed; a blank base gives the style alone.
        String style = str(settings.get("stylePrompt"));
        if (isBlank(style)) return base;
        return isBlank(base) ? style.trim() : style.trim() + "。" + base;
    }

    /**
     * 把 dialogue 口播文本追加进 instruction，让视频模型按文本合成人声。
     * 格式 `台词：角色（情绪）：「话」；角色：「话」`，全角括号/分号分隔，文本原样透传。
     * 无 dialogue / 全无台词 → 原样返回。
     */
    private static String appendSpokenAudio(String base, Map<String, Object> seg) {
        // Example: [{speaker:A, emotion:calm, line:Hi}, {line:Go}] gives
        // "台词：A（calm）：「Hi」；角色：「Go」".
        StringBuilder d = new StringBuilder();
        for (Map<String, Object> ln : asMapList(seg.get("dialogue"))) {
            String line = str(ln.get("line"));
            // Lines with blank text are dropped, so they add no speaker either.
            if (isBlank(line)) continue;
            String who = firstNonBlank(str(ln.get("speaker")), "角色");
            String emo = str(ln.get("emotion"));
            if (d.length() > 0) d.append("；");
            d.append(who);
            if (!isBlank(emo)) d.append("（").append(emo.trim()).append("）");
            d.append("：「").append(line.trim()).append("」");
        }
        StringBuilder spoken = new StringBuilder();
        if (d.length() > 0) spoken.append("台词：").append(d);
        if (spoken.length() == 0) return base;
        // The dialogue block goes after the base, joined with "。", or stands alone if the base is
        // blank.
        return isBlank(base) ? spoken.toString() : base + "。" + spoken;
    }

    private static int asInt(Object o, int def) {
        // Numbers are cut to int by intValue, numeric strings are parsed, and null or other text
        // gives the default.
        if (o instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(o)); } catch (Exception e) { return def; }
    }

    /** 负值与历史遗留的哨兵值（15=auto）一律当"自动"，别让历史设置锁死短时长。 */
    private static int normalizeAutoCap(int cap) {
        // Example: -1 and 15 both become 0 (automatic), while 10 stays 10.
        return (cap < 0 || cap == LEGACY_AUTO_CAP_SENTINEL) ? DURATION_AUTO : cap;
    }

    /**
     * 单段视频时长 clamp 公式。
     * 取值顺序：片段时长 → 项目上限 → 兜底 15；结果不低于 5 秒，不超过项目上限与模型上限。
     */
    static int clampSegmentDuration(int projectCap, int segDuration, int modelMax) {
        // Example: (15, 20, 12) gives cap 0 and upper 12, so 12; (8, 0, 10) wants 8 and gives 8;
        // (0, 0, 10) wants 15 and gives 10. If the cap or model limit is below 5, that upper bound
        // wins over the 5-second floor.
        int cap = normalizeAutoCap(projectCap);
        int upper = cap > 0 ? Math.min(cap, modelMax) : modelMax;
        int wanted = segDuration > 0 ? segDuration : (cap > 0 ? cap : FALLBACK_DURATION_SECONDS);
        return Math.min(upper, Math.max(5, wanted));
    }

    private static String trunc(String s) {
        if (s == null) return null;
        // Messages are cut to the first 300 characters, and null stays null.
        return s.length() > 300 ? s.substring(0, 300) : s;
    }
}
