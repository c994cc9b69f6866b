/*
 * Runs a domain's knowledge build as a stored task that moves through four stages, MINING, DRAFT,
 * ENHANCE and PUBLISH, each run on a background executor. Every stage reloads the task row, does
 * its work, and then either fails the task or parks it in WAITING_USER with a wait reason and a
 * payload; resume maps that reason to the next stage and schedules it. Stage runners, resume and
 * cancel change status through version-checked repository updates that are retried a few times, so
 * they can race without overwriting one another. The in-memory running map is shared by
 * scheduling, heartbeat, cancel, shutdown and the enhance stage, and holds a task from scheduling
 * until its stage returns. DRAFT merges mined query-history evidence into the drafted docs, and
 * PUBLISH validates them, writes the domain's canonical files, compiles them and restores the
 * earlier files if compilation fails.
 */
package com.mivelor.server.knowledge.build.task;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.knowledge.PlaybookCheckRegistry;
import com.mivelor.server.knowledge.SemanticBuildService;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.build.rule.CanonicalDocValidator;
import com.mivelor.server.knowledge.build.rule.LlmEnhancementOrchestrator;
import com.mivelor.server.workspace.WorkspaceService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 构建任务生命周期服务
 * <p>
 * 职责：
 * <ul>
 *   <li>创建任务（含 domain 级互斥，活跃任务存在直接复用）</li>
 *   <li>resume 恢复（CAS 推进 + 异步触发下一阶段）</li>
 *   <li>cancel 取消（状态推到 CANCEL_REQUESTED + 取消底层 future）</li>
 *   <li>stage runner（4 阶段独立执行 + 心跳 + 事件写入）</li>
 * </ul>
 * <p>
 * 异步执行模式：
 *   createTask/resume 后立刻返回，后台线程池逐阶段执行，
 *   每阶段写 stage_run + task_event。
 */
@Service
@DependsOn("databaseConfig")
public class BuildTaskService {

    private static final Logger log = LoggerFactory.getLogger(BuildTaskService.class);

    /** 心跳间隔（毫秒） */
    private static final long HEARTBEAT_INTERVAL_MS = 5000L;
    /** 心跳判定僵死阈值（毫秒） */
    private static final long HEARTBEAT_TIMEOUT_MS = 30_000L;
    /** CAS 重试上限——防并发死循环 */
    private static final int CAS_RETRY_LIMIT = 5;

    /** domain 校验正则 */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$");

    /**
     * The task row in the repository is the source of truth: each stage and helper rereads it by
     * id instead of trusting a copy kept in memory, because cancel and resume may change it from
     * other threads at any time.
     */
    private final BuildTaskRepository repo;
    private final SemanticBuildService buildService;
    private final LlmEnhancementOrchestrator enhancementOrchestrator;
    private final SemanticKnowledgeService knowledgeService;
    private final WorkspaceService workspaceService;
    private final QueryHistoryMiner miner;
    private final ObjectMapper mapper;
    /**
     * Stages run on this executor through scheduleStage; onShutdown cancels the futures it handed
     * out but does not shut the executor down.
     */
    private final ExecutorService executor;
    /** 公共文档有效性校验器 — runPublish 写盘前强制过检 */
    private final CanonicalDocValidator docValidator;

    /** 已运行中任务的 Future 追踪，用于 cancel/shutdown */
    private final Map<String, RunningTask> running = new ConcurrentHashMap<>();

    /**
     * Only stores collaborators; recovery of tasks left over from an earlier run waits for
     * onStartup, after the bean is fully built.
     */
    public BuildTaskService(BuildTaskRepository repo,
                              SemanticBuildService buildService,
                              LlmEnhancementOrchestrator enhancementOrchestrator,
                              SemanticKnowledgeService knowledgeService,
                              WorkspaceService workspaceService,
                              QueryHistoryMiner miner,
                              ObjectMapper mapper,
                              @Qualifier("importTaskExecutor") ExecutorService executor,
                              CanonicalDocValidator docValidator) {
        this.repo = repo;
        this.buildService = buildService;
        this.enhancementOrchestrator = enhancementOrchestrator;
        this.knowledgeService = knowledgeService;
        this.workspaceService = workspaceService;
        this.miner = miner;
        this.mapper = mapper;
        this.executor = executor;
        this.docValidator = docValidator;
    }

    // ── 启动恢复 ──

    @PostConstruct
    public void onStartup() {
        // A task whose last heartbeat is older than now minus 30 seconds is treated as orphaned;
        // starting at 1_000_000 ms gives a cutoff of 970_000 ms. The running map is still empty at
        // startup, so no row can be owned by a live runner of this process, and both sweeps below
        // use the same cutoff.
        long cutoff = System.currentTimeMillis() - HEARTBEAT_TIMEOUT_MS;
        int interrupted = repo.markStaleRunningInterrupted(cutoff);
        if (interrupted > 0) {
            log.warn("[BuildTask] 启动时发现 {} 个心跳过期任务，已标记为 INTERRUPTED", interrupted);
        }
        // 启动时若有被取消过但 finalize 没跑完的任务，一并推到 CANCELLED
        int cancelled = repo.markStaleCancelRequestedToCancelled(cutoff);
        if (cancelled > 0) {
            log.warn("[BuildTask] 启动时发现 {} 个卡住的 CANCEL_REQUESTED 任务，已推到 CANCELLED", cancelled);
        }
    }

    /**
     * Runs on context shutdown. It interrupts each tracked future and cancels its enhance context,
     * ignoring errors so one bad entry does not stop the rest. Task rows are left untouched, so a
     * task still RUNNING stops getting heartbeats and falls behind the cutoff that onStartup uses
     * on the next start.
     */
    @PreDestroy
    public void onShutdown() {
        // 关闭时主动取消所有运行/等待中的 future，避免 JVM 退出挂死
        running.forEach((id, rt) -> {
            try {
                rt.future.cancel(true);
                if (rt.enhanceContext != null) rt.enhanceContext.cancel();
            } catch (Exception ignored) {}
        });
        // Clearing the map also stops heartbeat() from writing for these tasks if the scheduler
        // fires once more during shutdown.
        running.clear();
    }

    // ── 心跳（每 5s 写一次所有运行中任务的 last_heartbeat） ──

    @Scheduled(fixedRate = HEARTBEAT_INTERVAL_MS)
    public void heartbeat() {
        // Iterates the live key set of the concurrent map, so tasks added or removed during the
        // loop may or may not get a beat this round. Placeholder entries whose future is not set
        // yet are included. A failed write is logged at debug level and the loop moves on, so one
        // broken row does not block the heartbeats of the others.
        for (String taskId : running.keySet()) {
            try {
                repo.updateHeartbeat(taskId);
            } catch (Exception e) {
                log.debug("[BuildTask] heartbeat 写失败: taskId={}, {}", taskId, e.getMessage());
            }
        }
    }

    // ── 创建任务 ──

    /** 创建结果——区分新建与复用 */
    public record CreateTaskResult(BuildTask task, boolean isExisting) {}

    /**
     * 创建构建任务
     * <p>
     * 流程：校验 domain → 检查活跃任务（存在则复用） → 写入 task → 异步触发 MINING。
     */
    public CreateTaskResult createTask(BuildTaskRequest req) {
        // Null is rejected before matching to avoid a NullPointerException. Examples: "sales_v2"
        // and "9x" pass; "Sales" fails on the upper-case letter, "_sales" fails because the first
        // character must be a letter or digit, and a 65-character name exceeds 1 plus at most 63.
        if (req.domain() == null || !DOMAIN_PATTERN.matcher(req.domain()).matches()) {
            throw new IllegalArgumentException("非法 domain: 仅允许 [a-z0-9_-]，长度 1-64，必须以字母或数字开头");
        }

        // 活跃唯一查：同一 domain 已有进行中的任务直接复用
        Optional<BuildTask> existing = repo.findActiveByDomain(req.domain());
        // Reuse returns the active task unchanged with isExisting true; the new request's tables,
        // scope and other fields are ignored, not merged into it.
        if (existing.isPresent()) {
            return new CreateTaskResult(existing.get(), true);
        }

        // The id is "btsk_" plus the first 16 hex digits of a random UUID with its dashes removed,
        // 21 characters in total.
        String taskId = "btsk_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        long now = System.currentTimeMillis();
        String requestJson;
        try {
            // The serialized request is stored on the row, and each stage deserializes it back
            // into BuildTaskRequest while restart rebuilds a task from it, so any field added to
            // the record must survive a Jackson round trip.
            requestJson = mapper.writeValueAsString(req);
        } catch (Exception e) {
            throw new IllegalArgumentException("请求序列化失败: " + e.getMessage(), e);
        }

        // New rows start PENDING with version 0 and no snapshot, mining signals or wait payload;
        // the positional arguments follow BuildTask's constructor order, with the less obvious
        // ones labelled inline.
        BuildTask t = new BuildTask(
                taskId, req.domain(), BuildTaskStatus.PENDING,
                null, 0, 0, null, null, 0L,
                requestJson, /* waitPayload */ null, /* snap */ null, /* mining */ null,
                /* err */ null, /* dsn */ req.connectionId(),
                /* project */ req.project(), /* version */ 0L,
                /* lastHb */ null, /* created */ now, /* updated */ now,
                /* started */ null, /* finished */ null,
                req.originSessionId()
        );
        // INSERT 唯一冲突兜底（并发场景——前一请求在 SELECT 与 INSERT 之间被另一线程抢先）
        try {
            // When the reread finds no active task for the domain, the duplicate cannot be
            // reported as reuse, so the caller gets IllegalStateException with the duplicate as
            // its cause.
            repo.insert(t);
        } catch (org.springframework.dao.DuplicateKeyException e) {
            // 二次读取后返回复用语义
            Optional<BuildTask> raced = repo.findActiveByDomain(req.domain());
            if (raced.isPresent()) {
                return new CreateTaskResult(raced.get(), true);
            }
            throw new IllegalStateException("该 domain 已存在进行中的构建任务", e);
        }
        // selectedTables must be non-null here, because its size goes into the event text; the
        // whole request JSON is attached as the event payload.
        repo.appendEvent(taskId, "TASK_CREATED", null,
                "任务创建：domain=" + req.domain() + ", tables=" + req.selectedTables().size(),
                requestJson);

        // scheduleStage performs the PENDING to RUNNING move and submits MINING; the row is
        // reloaded afterwards so the returned task shows that change, or still shows PENDING if
        // that update lost a race.
        scheduleStage(taskId, BuildStage.MINING);
        return new CreateTaskResult(repo.findById(taskId).orElseThrow(), false);
    }

    /**
     * These readers pass straight through to the repository, with no status checks or filtering of
     * their own.
     */
    public Optional<BuildTask> findById(String taskId) { return repo.findById(taskId); }
    public List<BuildTask> findRecent(int limit) { return repo.findRecent(limit); }
    public List<BuildTask> findActive() { return repo.findActiveAll(); }
    public List<BuildTaskEvent> findEvents(String taskId, long sinceEventId, int limit) {
        return repo.findEventsSince(taskId, sinceEventId, limit);
    }
    /** 取最近 limit 条事件 */
    public List<BuildTaskEvent> findRecentEvents(String taskId, int limit) {
        return repo.findRecentEvents(taskId, limit);
    }
    public List<BuildStageRun> findStageRuns(String taskId) { return repo.findStageRuns(taskId); }

    // ── Resume ──

    /**
     * 恢复 WAITING_USER 状态的任务，触发下一阶段
     *
     * @param payload 其中 expectedWaitSeq 为幂等键：客户端必须携带最近一次读到的 wait_seq
     */
    public BuildTask resume(String taskId, ResumePayload payload) {
        // Resume is accepted only from WAITING_USER and only with the wait_seq the client last
        // read; both checks use a fresh read, and the version-checked update below covers the gap
        // between that read and the write.
        BuildTask t = repo.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("任务不存在: " + taskId));
        if (t.status() != BuildTaskStatus.WAITING_USER) {
            throw new IllegalStateException("任务非 WAITING_USER 状态，无法 resume，当前: " + t.status());
        }
        // waitForUser adds one to wait_seq each time a stage pauses, and the update below adds one
        // again on resume. Example: MINING pauses with wait_seq 1; a client resuming with 1
        // succeeds and moves it to 2, and a second client still holding 1 is refused here.
        if (payload.expectedWaitSeq() != t.waitSeq()) {
            throw new IllegalStateException("wait_seq 不匹配（任务可能已被其他客户端推进）");
        }

        String waitReason = t.waitReason();
        String snapshotJson = t.snapshotJson();
        BuildStage nextStage;
        // confirm_tables leads to DRAFT, start_enhance to ENHANCE, and skip_enhance and
        // final_review to PUBLISH. A null reason becomes the empty string, so the switch reaches
        // the default branch and throws instead of failing on null.
        switch (waitReason == null ? "" : waitReason) {
            case "confirm_tables" -> nextStage = BuildStage.DRAFT;
            case "start_enhance"  -> {
                // 未重发 finalTables 时沿用 DRAFT 阶段确定的有效表集合
                if (payload.finalTables() == null) {
                    // extractFinalTables reads the current wait payload, which at this pause is
                    // DRAFT's payload holding its finalTables, so ENHANCE receives the same table
                    // list; it yields null when that payload has no non-empty finalTables. The
                    // client's other fields are copied unchanged.
                    payload = new ResumePayload(payload.expectedWaitSeq(), extractFinalTables(t, null),
                            payload.pickedJoinFingerprints(), payload.pickedMetricFingerprints(),
                            payload.pickedVerifiedQueryFingerprints(), payload.enhanceScope(),
                            payload.finalDocsJson());
                }
                nextStage = BuildStage.ENHANCE;
            }
            case "skip_enhance"   -> nextStage = BuildStage.PUBLISH;
            case "final_review"   -> {
                // 若客户端携带 finalDocsJson，用它作为发布的最终快照
                if (payload.finalDocsJson() != null) snapshotJson = payload.finalDocsJson();
                nextStage = BuildStage.PUBLISH;
            }
            default -> throw new IllegalStateException("未知 wait_reason: " + waitReason);
        }

        String payloadJsonForEvent;
        // The resume payload becomes the new wait_payload_json, which is where the next stage's
        // extract helpers look for finalTables, picked fingerprints and enhanceScope. If
        // serialization fails, the column is written as null and those helpers fall back to their
        // defaults.
        try { payloadJsonForEvent = mapper.writeValueAsString(payload); }
        catch (Exception e) { payloadJsonForEvent = null; }

        // Version and wait_seq are checked in one update, and a false result is reported as the
        // task having been moved by another action. It sets RUNNING directly, which lets
        // scheduleStage skip its PENDING branch, and it resets stage progress, clears the wait
        // reason and bumps wait_seq.
        boolean ok = repo.casUpdateWithWaitSeq(taskId, t.version(), t.waitSeq(),
                "status = ?, current_stage = ?, stage_progress_pct = 0, "
                        + "wait_reason = NULL, wait_seq = wait_seq + 1, snapshot_json = ?, wait_payload_json = ?",
                BuildTaskStatus.RUNNING.name(), nextStage.code(),
                snapshotJson, payloadJsonForEvent);
        if (!ok) {
            throw new IllegalStateException("CAS 更新失败，任务已被其他动作推进");
        }
        // The event is written only after the update succeeded, so a refused resume leaves no
        // RESUMED entry.
        repo.appendEvent(taskId, "RESUMED", nextStage.code(),
                "用户 resume → " + nextStage.code(), payloadJsonForEvent);

        // Scheduling comes after the new status is stored; scheduleStage rereads the row and skips
        // the stage if a cancel landed in between.
        scheduleStage(taskId, nextStage);
        return repo.findById(taskId).orElseThrow();
    }

    // ── Cancel（幂等、两阶段） ──

    public BuildTask cancel(String taskId) {
        // Cancel is idempotent: a terminal task is returned unchanged, and a task already in
        // CANCEL_REQUESTED goes straight on to the future cancellation and finalization below.
        BuildTask t = repo.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("任务不存在: " + taskId));
        if (t.status().isTerminal()) return t;

        // Phase 1：推到 CANCEL_REQUESTED（CAS，让 runner 在下一个检查点自行 finalize）
        BuildTask latest = t;
        boolean ok = false;
        // Up to five attempts, each first rechecking the latest row and returning it if another
        // actor already made it terminal. A false update result is handled as a lost race and the
        // row is reread before the next try; for example, a stage's progress write that bumps the
        // version between the read and this update is followed by a retry with the new version.
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            if (latest.status().isTerminal()) return latest;
            if (latest.status() == BuildTaskStatus.CANCEL_REQUESTED) { ok = true; break; }
            ok = repo.casUpdate(latest.taskId(), latest.version(), "status = ?",
                    BuildTaskStatus.CANCEL_REQUESTED.name());
            if (ok) break;
            // CAS 失败意味着 version 被别人推进；reload 后用新 version 重试
            latest = repo.findById(taskId).orElseThrow();
        }
        // After five lost races the caller gets the current row with no event written and no
        // future touched, and may call cancel again.
        if (!ok) {
            // 多次重试仍失败——返回最新状态给调用方，让上层重试
            log.warn("[BuildTask] cancel CAS 重试 {} 次仍失败 taskId={}", CAS_RETRY_LIMIT, taskId);
            return repo.findById(taskId).orElseThrow();
        }
        // This event is appended on every call that gets this far, including a repeat cancel of a
        // task already in CANCEL_REQUESTED, and before the task is actually terminal.
        repo.appendEvent(taskId, "CANCELLED", latest.currentStage(), "用户取消", null);

        // 取消底层 future；runner 检测到 cancelled 后会走 finalizeCancellation 写终态
        RunningTask rt = running.remove(taskId);
        if (rt != null) {
            try {
                if (rt.enhanceContext != null) rt.enhanceContext.cancel();
                if (rt.future != null) rt.future.cancel(true);
            } catch (Exception e) {
                log.debug("[BuildTask] 取消 future 失败 taskId={}: {}", taskId, e.getMessage());
            }
        }

        // Phase 2：兜底——若没有 future（任务其实卡在 WAITING_USER 或已被前一请求取消过）
        //          直接把状态推到终态 CANCELLED，避免任务永久挂在 CANCEL_REQUESTED
        if (rt == null || (rt.future != null && rt.future.isCancelled())) {
            // Runs when no runner is tracked, for example a task in WAITING_USER, or when its
            // future was cancelled, possibly before the stage ever started. Each pass
            // rereads and stops as soon as the status is no longer CANCEL_REQUESTED.
            for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
                BuildTask cur = repo.findById(taskId).orElse(null);
                if (cur == null || cur.status() != BuildTaskStatus.CANCEL_REQUESTED) break;
                // finished_at uses SQLite's strftime('%s','now') times 1000, which is epoch
                // milliseconds with whole-second precision. If the runner's own
                // finalizeCancellation wins, the next reread no longer sees CANCEL_REQUESTED and
                // the loop stops. When the removed entry was a placeholder with no future yet,
                // this block is skipped and runStage's entry check or a later checkpoint finalizes
                // the cancel.
                if (repo.casUpdate(taskId, cur.version(),
                        "status = ?, finished_at = strftime('%s','now')*1000",
                        BuildTaskStatus.CANCELLED.name())) break;
            }
        }
        return repo.findById(taskId).orElseThrow();
    }

    /**
     * 删除任务及其附屬數據。
     * <p>
     * 僅允許刪除終態任務——
     * 避免誤刪正在執行的構建（用戶應先取消再刪除）。
     */
    public void delete(String taskId) {
        // Only terminal tasks can be deleted, and that rule is checked on a fresh read.
        BuildTask t = repo.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("任务不存在: " + taskId));
        if (!t.status().isTerminal()) {
            throw new IllegalStateException("活跃任务不可直接删除（当前状态 " + t.status()
                    + "），请先取消（POST /cancel）后再删除");
        }
        // 移除可能残留在 running map 的记录
        running.remove(taskId);
        // A false result from deleteTaskCascade is reported as the task having already been
        // deleted by another client.
        boolean deleted = repo.deleteTaskCascade(taskId);
        if (!deleted) {
            throw new IllegalStateException("删除失败：任务可能已被其他客户端删除");
        }
        log.info("[BuildTask] deleted taskId={} status={}", taskId, t.status());
    }

    /**
     * 重启 INTERRUPTED/FAILED 任务：
     * 用原始请求重新创建（同 domain），原任务保留作历史
     */
    public BuildTask restart(String taskId) {
        // Only INTERRUPTED and FAILED tasks can restart; CANCELLED and COMPLETED ones are refused,
        // and the old row is kept as history.
        BuildTask t = repo.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("任务不存在: " + taskId));
        if (t.status() != BuildTaskStatus.INTERRUPTED && t.status() != BuildTaskStatus.FAILED) {
            throw new IllegalStateException("仅 INTERRUPTED/FAILED 任务可 restart");
        }
        BuildTaskRequest req;
        try {
            // The stored request JSON is the sole input for the new task; if it cannot be read
            // back, the failure is reported as IllegalStateException with the cause.
            req = mapper.readValue(t.requestJson(), BuildTaskRequest.class);
        } catch (Exception e) {
            throw new IllegalStateException("原始请求反序列化失败: " + e.getMessage(), e);
        }
        // Goes through createTask, so the domain rule applies again and, if another task for the
        // domain is already active, that task is returned instead of a new one; a new task starts
        // again from MINING.
        return createTask(req).task();
    }

    // ── Stage Runner（异步执行） ──

    private void scheduleStage(String taskId, BuildStage stage) {
        // Status is reread so a stage is not started for a task that was cancelled, paused or
        // finished in the meantime; only PENDING and RUNNING may go on.
        BuildTask t = repo.findById(taskId).orElseThrow();
        if (t.status() != BuildTaskStatus.RUNNING && t.status() != BuildTaskStatus.PENDING) {
            // 终态不再执行阶段；WAITING_USER / CANCEL_REQUESTED 也跳过
            log.warn("[BuildTask] scheduleStage 跳过 taskId={}, 当前 status={}", taskId, t.status());
            return;
        }
        // PENDING → RUNNING（带 CAS——避免与 cancel 并发覆盖）
        if (t.status() == BuildTaskStatus.PENDING) {
            // PENDING becomes RUNNING, with the stage and started_at set in the same
            // version-checked update, and COALESCE keeps any earlier started_at. If the update
            // loses, nothing is submitted and the task keeps whatever status the winner wrote.
            boolean ok = repo.casUpdate(taskId, t.version(),
                    "status = ?, current_stage = ?, started_at = COALESCE(started_at, strftime('%s','now')*1000)",
                    BuildTaskStatus.RUNNING.name(), stage.code());
            if (!ok) {
                log.warn("[BuildTask] scheduleStage CAS PENDING→RUNNING 失败 taskId={}", taskId);
                return;
            }
        }
        // 先把 running map 占位（即使 future 还没创建好，cancel 也能看到目标）
        running.put(taskId, new RunningTask(null, null));
        // The placeholder put just before this lets cancel find and remove the task while submit
        // is still in progress. computeIfPresent, not put, records the real future: if the stage
        // has already finished and its finally block removed the entry, the entry is not recreated
        // and no stale future lingers.
        try {
            Future<?> f = executor.submit(() -> runStage(taskId, stage));
            // 重新注册真正的 future
            running.computeIfPresent(taskId, (k, cur) -> new RunningTask(f, cur.enhanceContext));
            // 立即写一次心跳，防刚启动就被 startup recovery 判为僵尸
            repo.updateHeartbeat(taskId);
        } catch (RuntimeException submitFail) {
            // submit 失败（线程池拒绝/shutdown）——清理 running map 占位，避免泄漏
            running.remove(taskId);
            // A rejected submit removes the placeholder and rethrows the exception to the caller.
            throw submitFail;
        }
    }

    /**
     * 阶段执行入口（异步）
     * <p>
     * 各阶段的输入均从 task 表中持久化的数据重建。
     */
    private void runStage(String taskId, BuildStage stage) {
        // The row is reloaded because the stage may start well after scheduling; a missing row
        // means the task was deleted, and nothing runs.
        BuildTask t = repo.findById(taskId).orElse(null);
        if (t == null) return;
        // 进入 runner 时检测 cancel：避免取消后的 follow-up stage 仍执行
        if (t.status() == BuildTaskStatus.CANCEL_REQUESTED || t.status() == BuildTaskStatus.CANCELLED) {
            finalizeCancellation(taskId);
            return;
        }
        // The attempt number is the count of earlier runs of this stage for the task plus one: a
        // first DRAFT run is attempt 1, and a DRAFT run after one earlier DRAFT run is attempt 2.
        int attempt = repo.countAttempts(taskId, stage.code()) + 1;
        long stageRunId = repo.startStageRun(taskId, stage.code(), attempt);
        repo.appendEvent(taskId, "STAGE_START", stage.code(),
                "开始阶段 " + stage.code() + " (第 " + attempt + " 次尝试)", null);

        try {
            // Each stage method ends by pausing for the user, completing, or throwing.
            // CancellationException from a checkpoint and InterruptedException from an interrupted
            // future both end as CANCELLED, while any other exception marks the stage run FAILED
            // and hands off to failTask.
            switch (stage) {
                case MINING  -> runMining(t, stageRunId);
                case DRAFT   -> runDraft(t, stageRunId);
                case ENHANCE -> runEnhance(t, stageRunId);
                case PUBLISH -> runPublish(t, stageRunId);
                default -> { /* 其他阶段不在这里执行 */ }
            }
        } catch (InterruptedException ie) {
            // Catching the exception cleared the interrupt flag, so it is set again for any code
            // that runs later on this thread.
            Thread.currentThread().interrupt();
            repo.finishStageRun(stageRunId, "CANCELLED", "线程中断", null);
            finalizeCancellation(taskId);
        } catch (CancellationException ce) {
            // future 被 cancel 或阶段检查点发现已取消 → finalizeCancellation 写 CANCELLED，不走 failTask
            repo.finishStageRun(stageRunId, "CANCELLED", "任务取消", null);
            finalizeCancellation(taskId);
        } catch (Exception e) {
            log.error("[BuildTask] 阶段 {} 失败 taskId={}: {}", stage.code(), taskId, e.getMessage(), e);
            repo.finishStageRun(stageRunId, "FAILED", e.getMessage(), null);
            failTask(taskId, stage, e.getMessage());
        } finally {
            // 阶段退出后即移除——无论等待用户或失败都不再需要 future
            running.remove(taskId);
        }
    }

    /** 把任务推到终态 CANCELLED（已是终态则不动）并记录事件 */
    private void finalizeCancellation(String taskId) {
        // The first pass uses the row just loaded and later passes reread it. A terminal row,
        // including one that cancel's second phase has already made CANCELLED, ends the method
        // before any event is written.
        BuildTask t = repo.findById(taskId).orElse(null);
        if (t == null) return;
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            BuildTask latest = (retry == 0) ? t : repo.findById(taskId).orElse(null);
            if (latest == null || latest.status().isTerminal()) return;
            if (repo.casUpdate(taskId, latest.version(),
                    "status = ?, finished_at = strftime('%s','now')*1000",
                    BuildTaskStatus.CANCELLED.name())) {
                break;
            }
        }
        // The event names the stage recorded on the first read.
        repo.appendEvent(taskId, "CANCELLED", t.currentStage(), "任务已取消", null);
    }

    /**
     * This yields to cancellation: a task found in CANCEL_REQUESTED is finalized as CANCELLED
     * instead of FAILED. The error code is built from the stage code, so a stage whose code is
     * draft gets STAGE_DRAFT_FAILED, and the FAILED event is written only after the update
     * succeeds.
     */
    private void failTask(String taskId, BuildStage stage, String message) {
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            BuildTask latest = repo.findById(taskId).orElse(null);
            if (latest == null || latest.status().isTerminal()) return;
            // 若被 cancel 抢先，改走取消终态
            if (latest.status() == BuildTaskStatus.CANCEL_REQUESTED) {
                finalizeCancellation(taskId);
                return;
            }
            if (repo.casUpdate(taskId, latest.version(),
                    "status = ?, error_message = ?, error_code = ?, finished_at = strftime('%s','now')*1000",
                    BuildTaskStatus.FAILED.name(), message,
                    "STAGE_" + stage.code().toUpperCase() + "_FAILED")) {
                repo.appendEvent(taskId, "FAILED", stage.code(), "阶段失败: " + message, null);
                return;
            }
        }
        // After five lost races the task status is left unchanged and only a warning is logged.
        log.warn("[BuildTask] failTask CAS 重试多次仍失败 taskId={}", taskId);
    }

    private void waitForUser(BuildTask t, BuildStage stage, String waitReason,
                              String waitPayloadJson, String snapshotJson, String miningSignalsJson) {
        // Overall progress is computed as if the stage were 100 percent done, so a paused task
        // shows the full share of its stage.
        int overall = BuildStage.overallProgress(stage, 100);
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            BuildTask latest = repo.findById(t.taskId()).orElse(null);
            if (latest == null) return;
            // A pause does not override a cancel request or a terminal status; the method just
            // returns.
            if (latest.status() == BuildTaskStatus.CANCEL_REQUESTED || latest.status().isTerminal()) return;
            // COALESCE keeps the stored snapshot or mining signals when null is passed: MINING
            // passes only mining signals and DRAFT only a snapshot, so the signals written by
            // MINING stay available to DRAFT, ENHANCE and PUBLISH. wait_payload_json is
            // overwritten even with null. The wait_seq written here is the value clients must send
            // to resume.
            boolean ok = repo.casUpdate(latest.taskId(), latest.version(),
                    "status = ?, current_stage = ?, stage_progress_pct = 100, "
                            + "overall_progress_pct = ?, wait_reason = ?, wait_payload_json = ?, "
                            + "wait_seq = wait_seq + 1, "
                            + "snapshot_json = COALESCE(?, snapshot_json), "
                            + "mining_signals_json = COALESCE(?, mining_signals_json)",
                    BuildTaskStatus.WAITING_USER.name(), stage.code(),
                    overall, waitReason, waitPayloadJson,
                    snapshotJson, miningSignalsJson);
            if (ok) {
                repo.appendEvent(t.taskId(), "WAITING_USER", stage.code(),
                        "等待用户操作: " + waitReason, waitPayloadJson);
                return;
            }
        }
        log.warn("[BuildTask] waitForUser 重试多次 CAS 失败 taskId={}", t.taskId());
    }

    /**
     * Progress writes do not look at the status, and the event is appended whenever a message is
     * given, even if all five updates lost.
     */
    private void updateStageProgress(String taskId, BuildStage stage, int innerPct, String message) {
        int overall = BuildStage.overallProgress(stage, innerPct);
        // 进度更新不强求一定成功（CAS 偶尔 retry 即可）
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            BuildTask latest = repo.findById(taskId).orElse(null);
            if (latest == null) return;
            boolean ok = repo.casUpdate(taskId, latest.version(),
                    "stage_progress_pct = ?, overall_progress_pct = ?", innerPct, overall);
            if (ok) break;
        }
        if (message != null) {
            repo.appendEvent(taskId, "STAGE_PROGRESS", stage.code(), message, null);
        }
    }

    /** 检查点：每个长动作之间调一次，cancel 立即生效 */
    private boolean checkCancelled(String taskId) {
        // A missing row counts as cancelled, so a stage whose task was deleted stops at its next
        // checkpoint.
        BuildTask t = repo.findById(taskId).orElse(null);
        return t == null || t.status() == BuildTaskStatus.CANCEL_REQUESTED
                || t.status() == BuildTaskStatus.CANCELLED;
    }

    // ── 阶段实现 ──

    private void runMining(BuildTask t, long stageRunId) throws Exception {
        // The request is read again from the row, because runStage passes only the row and not the
        // original request object.
        BuildTaskRequest req = mapper.readValue(t.requestJson(), BuildTaskRequest.class);
        updateStageProgress(t.taskId(), BuildStage.MINING, 10, "调用 INFORMATION_SCHEMA.TASKS_HISTORY 共现挖掘");
        // miningWindowDays：用户可指定，未指定默认 7 天
        MiningSignals signals = miner.mine(req.connectionId(), req.project(), req.selectedTables(),
                req.miningWindowDays() != null ? req.miningWindowDays() : 7);
        // Checkpoint after the long mining call: a cancel that arrived during mining ends the
        // stage before any signals are stored.
        if (checkCancelled(t.taskId())) throw new CancellationException();

        // This JSON is stored as mining_signals_json, where DRAFT and the later helpers read
        // candidates and evidence.
        String signalsJson = mapper.writeValueAsString(signals);
        // 面向用户的进度文案
        int rTables = signals.relatedTables() == null ? 0 : signals.relatedTables().size();
        // Null candidate lists count as zero in both the summary text and the stats payload.
        int joinCands = signals.joinCandidates() == null ? 0 : signals.joinCandidates().size();
        int metricCands = signals.metricCandidates() == null ? 0 : signals.metricCandidates().size();
        String summary;
        // A degraded run reports its reason and scan count instead of parse and candidate counts;
        // the stage still succeeds and pauses for table confirmation.
        if (signals.isDegraded()) {
            summary = String.format("挖掘降级: %s（扫描 %d 条历史 SQL）",
                    signals.degradeReason(), signals.totalSqlScanned());
        } else {
            summary = String.format("挖掘完成: 扫描 %d 条历史 SQL · AST 解析 %d 成功/%d 失败 · 候选 R=%d J=%d M=%d",
                    signals.totalSqlScanned(), signals.parsableSqlCount(), signals.unparsableSqlCount(),
                    rTables, joinCands, metricCands);
        }
        // 结构化 stats 落入事件 payload
        Map<String, Object> miningStats = new LinkedHashMap<>();
        miningStats.put("totalSqlScanned", signals.totalSqlScanned());
        miningStats.put("parsableSqlCount", signals.parsableSqlCount());
        miningStats.put("unparsableSqlCount", signals.unparsableSqlCount());
        miningStats.put("relatedTables", rTables);
        miningStats.put("joinCandidates", joinCands);
        miningStats.put("metricCandidates", metricCands);
        miningStats.put("degradeReason", signals.degradeReason());
        // STAGE_PROGRESS 事件 payload：summary 给 description，stats 给前端结构化消费
        repo.appendEvent(t.taskId(), "STAGE_PROGRESS", "mining", summary,
                mapper.writeValueAsString(miningStats));
        // stage_run 存简洁摘要
        repo.finishStageRun(stageRunId, "SUCCEEDED", null, summary);

        // MINING 阶段 payload 含 seedTables（用户初始选的表）
        Map<String, Object> payload = new LinkedHashMap<>();
        // The pause payload repeats the wait reason and carries the seed tables and the full
        // signals so the client can offer candidates to pick; the signals are also passed on their
        // own so they land in their own column.
        payload.put("waitReason", "confirm_tables");
        payload.put("seedTables", req.selectedTables());
        payload.put("miningSignals", signals);
        String payloadJson = mapper.writeValueAsString(payload);
        waitForUser(t, BuildStage.MINING, "confirm_tables", payloadJson, /* snapshot */ null, signalsJson);
    }

    private void runDraft(BuildTask t, long stageRunId) throws Exception {
        BuildTaskRequest req = mapper.readValue(t.requestJson(), BuildTaskRequest.class);
        // 从 confirm_tables resume payload 拿用户最终选定的表；
        // 为空则兜底用用户原 selectedTables，再并入 picked 候选引用到的表
        List<String> userSelected = extractFinalTables(t, req.selectedTables());
        // userSelected is the confirmed list only, while finalTables adds tables referenced by
        // picked candidates. Example: confirmed [orders, users] plus a picked join between users
        // and dw.addr gives finalTables [orders, users, addr], and addr is reported as auto-added.
        List<String> finalTables = resolveEffectiveTables(t, req.selectedTables());

        // 告知用户哪些表是自动补出来的
        Set<String> autoAdded = new LinkedHashSet<>(finalTables);
        // Removing the user's tables from a copy of the final list leaves just the auto-added
        // ones, in final-list order.
        userSelected.forEach(autoAdded::remove); // 剩下的就是自动补出来的
        if (!autoAdded.isEmpty()) {
            log.info("[BuildTask] taskId={} auto-added {} tables from picked candidates: {}",
                    t.taskId(), autoAdded.size(), autoAdded);
            repo.appendEvent(t.taskId(), "STAGE_PROGRESS", BuildStage.DRAFT.code(),
                    "自动补表（来自 picked join/metric 引用）: " + String.join(", ", autoAdded), null);
        }

        updateStageProgress(t.taskId(), BuildStage.DRAFT, 10, "扫描元数据 + 轻量采样");
        // samplingMode defaults to light when the request has none.
        SemanticBuildService.DraftRequest draftReq = new SemanticBuildService.DraftRequest(
                req.domain(), req.name(), req.description(),
                req.connectionId(), req.project(), finalTables,
                req.samplingMode() == null ? "light" : req.samplingMode()
        );
        SemanticBuildService.DraftResponse draft = buildService.draft(draftReq);
        // Checkpoint after drafting: a cancel during the draft call stops the stage before any
        // snapshot is written.
        if (checkCancelled(t.taskId())) throw new CancellationException();

        // 把挖掘证据嵌进 entities.entities[].miningEvidence
        Map<String, Object> docs = enrichEntitiesWithMiningEvidence(draft.docs(), t.miningSignalsJson());
        // joins/metrics 也补 miningEvidence
        docs = enrichJoinsAndMetricsWithMiningEvidence(docs, t);
        // verified-queries 从 miner 候选自动填充（用户挑过的优先）
        docs = enrichVerifiedQueriesFromMining(docs, t);
        // Enrichment runs in a fixed order: entities, then joins and metrics, which also add
        // joinCandidates and metricCandidates to the docs, then verified queries. Each step
        // changes docs in place and returns it even when it fails, so the snapshot holds whatever
        // enrichment managed to add.
        String snapshotJson = mapper.writeValueAsString(docs);
        // Counts missing from the draft response show as zero through safeCount.
        repo.finishStageRun(stageRunId, "SUCCEEDED", null,
                "草稿生成: terms=" + safeCount(draft.counts(), "terms")
                        + " entities=" + safeCount(draft.counts(), "entities")
                        + " metrics=" + safeCount(draft.counts(), "metrics"));

        // finalTables goes into the pause payload so a start_enhance resume can carry it forward
        // when the client does not resend a table list.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("waitReason", "start_enhance");
        payload.put("finalTables", finalTables);
        payload.put("buildId", draft.buildId());
        payload.put("counts", draft.counts());
        payload.put("warnings", draft.warnings());
        payload.put("samplingSummary", draft.samplingSummary());
        String payloadJson = mapper.writeValueAsString(payload);
        waitForUser(t, BuildStage.DRAFT, "start_enhance", payloadJson, snapshotJson, null);
    }

    private void runEnhance(BuildTask t, long stageRunId) throws Exception {
        BuildTaskRequest req = mapper.readValue(t.requestJson(), BuildTaskRequest.class);
        // 从 start_enhance resume payload 拿用户挑的 enhance scope
        Set<String> enhanceScope = extractEnhanceScope(t, req.enhanceScope());
        // extractEnhanceScope reads the resume payload written at start_enhance and falls back to
        // the request's scope when that payload has no enhanceScope list. A null or empty scope
        // skips the LLM entirely: the stage run succeeds and the task pauses at final_review, with
        // the DRAFT snapshot kept by COALESCE and no pause payload.
        if (enhanceScope == null || enhanceScope.isEmpty()) {
            // 无 enhance 维度——直接进入 final_review
            repo.finishStageRun(stageRunId, "SUCCEEDED", null, "跳过 enhance");
            waitForUser(t, BuildStage.ENHANCE, "final_review", null, null, null);
            return;
        }

        updateStageProgress(t.taskId(), BuildStage.ENHANCE, 5, "启动 LLM 增强");
        // DRAFT 阶段写入的 snapshot（草稿 + 证据）；增强结果写盘前再把 miningEvidence 合并回去
        Map<String, Object> currentDocs = mapper.readValue(t.snapshotJson(), new TypeReference<>() {});
        // 交给 LLM 的 docs 不带 miningEvidence
        Map<String, Object> docsForLlm = stripMiningEvidence(currentDocs);
        // scope 名统一小写
        Set<String> scopeSet = new LinkedHashSet<>();
        // Lower-casing merges scopes that differ only in case, so "Terms" and "terms" become one
        // scope and count once in totalScopes.
        for (String s : enhanceScope) scopeSet.add(s.toLowerCase());

        // The context gets the effective table set recomputed from the current wait payload, plus
        // two empty maps.
        LlmEnhancementOrchestrator.EnhancementContext ctx = new LlmEnhancementOrchestrator.EnhancementContext(
                t.taskId(), req.domain(), req.connectionId(), req.project(),
                scopeSet, resolveEffectiveTables(t, req.selectedTables()),
                Map.of(), /* selectedColumns */ Map.of()
        );
        // 注册到 running map，便于 cancel 能取消
        running.computeIfPresent(t.taskId(), (k, prev) -> new RunningTask(prev.future, ctx));

        // The final result arrives through onComplete, and it is read right after streamEnhance
        // returns; a missing result fails the stage as an ordinary error rather than as a
        // cancellation.
        AtomicReference<LlmEnhancementOrchestrator.EnhancementResult> resultRef = new AtomicReference<>();
        int totalScopes = scopeSet.size();
        // The counter is atomic so the count stays right if callbacks arrive on a thread other
        // than this one.
        AtomicInteger completedScopes = new AtomicInteger(0);
        enhancementOrchestrator.streamEnhance(ctx, docsForLlm, new LlmEnhancementOrchestrator.StreamEnhancementCallback() {
            // The start, batch, response and error callbacks only append STAGE_PROGRESS events;
            // within this stage the snapshot and progress change only in onScopeComplete and after
            // the final result.
            @Override public void onScopeStart(String scope) {
                repo.appendEvent(t.taskId(), "STAGE_PROGRESS", "enhance",
                        "开始增强 " + scope, null);
            }
            @Override public void onBatchStart(String scope, int idx, int total, int itemCount) {
                repo.appendEvent(t.taskId(), "STAGE_PROGRESS", "enhance",
                        scope + " 批次 " + idx + "/" + total + "（" + itemCount + " 项）", null);
            }
            @Override public void onLlmResponse(String scope, String summary) {
                repo.appendEvent(t.taskId(), "STAGE_PROGRESS", "enhance",
                        scope + " · " + summary, null);
            }
            @Override public void onScopeComplete(LlmEnhancementOrchestrator.ScopeEnhanceResult sr) {
                // 增量 snapshot 写入：每完成一个 scope 就把合并了 miningEvidence 的 docs 快照写库，
                // 取消后仍能看到部分产物；写失败仅日志，不阻断后续 scope
                try {
                    // Evidence is merged from the pre-LLM snapshot so a partial snapshot has the
                    // same shape as a final one, and the write is attempted only while the task is
                    // still RUNNING, so a cancel or pause status is not written over by a partial
                    // result.
                    Map<String, Object> partialMerged = mergeMiningEvidence(sr.docs(), currentDocs);
                    String partialJson = mapper.writeValueAsString(partialMerged);
                    for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
                        BuildTask latest = repo.findById(t.taskId()).orElse(null);
                        if (latest == null || latest.status() != BuildTaskStatus.RUNNING) break;
                        boolean ok = repo.casUpdate(latest.taskId(), latest.version(),
                                "snapshot_json = ?", partialJson);
                        if (ok) break;
                    }
                } catch (Exception e) {
                    log.debug("[BuildTask] 增量 snapshot 写入失败（不阻断 enhance）: {}", e.getMessage());
                }
                // 每完成一个 scope 推进一档进度
                int done = completedScopes.incrementAndGet();
                // Scope progress is capped at 95 so that only the final pause reaches 100. With
                // three scopes, innerPct after one, two and three scopes is 31, 63 and 95, since
                // 95 times 1 divided by 3 rounds down to 31.
                int innerPct = totalScopes > 0 ? Math.min(95, (done * 95) / totalScopes) : 95;
                // 人话化状态
                String state;
                // The label tries enhanced, skipped and fallback in that order and shows anything
                // else as cancelled; a skipped scope shows its warning when it has one.
                if (sr.enhanced()) state = "已增强";
                else if (sr.skipped()) state = sr.warning() != null ? sr.warning() : "已跳过（无候选）";
                else if (sr.fallback()) state = "回退到模板";
                else state = "已取消";
                updateStageProgress(t.taskId(), BuildStage.ENHANCE, innerPct,
                        sr.scope() + " 完成: " + state);
            }
            @Override public void onComplete(LlmEnhancementOrchestrator.EnhancementResult er) {
                resultRef.set(er);
            }
            @Override public void onError(String scope, Exception error) {
                repo.appendEvent(t.taskId(), "STAGE_PROGRESS", "enhance",
                        (scope != null ? scope + " · " : "") + "错误: " + error.getMessage(), null);
            }
        });

        LlmEnhancementOrchestrator.EnhancementResult result = resultRef.get();
        if (result == null) throw new IllegalStateException("streamEnhance 未返回结果（可能已取消）");
        // Checkpoint after the LLM work; it runs after the result check, so a cancel that left no
        // result ends through failTask, which yields to a pending cancel instead of marking the
        // task FAILED.
        if (checkCancelled(t.taskId())) throw new CancellationException();

        // 把原始快照里的 miningEvidence 合并回增强后的 docs
        Map<String, Object> mergedDocs = mergeMiningEvidence(result.docs(), currentDocs);
        String snapshotJson = mapper.writeValueAsString(mergedDocs);
        repo.finishStageRun(stageRunId, "SUCCEEDED", null,
                "enhance 完成: enhanced=" + result.enhancedScopes()
                        + " fallback=" + result.fallbackScopes()
                        + " skipped=" + result.skippedScopes());

        // The enhanced, fallback and skipped scope lists go into the pause payload for final
        // review, alongside the validator warnings.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("waitReason", "final_review");
        payload.put("enhancedScopes", result.enhancedScopes());
        payload.put("fallbackScopes", result.fallbackScopes());
        payload.put("skippedScopes", result.skippedScopes());
        payload.put("warnings", result.warnings());
        String payloadJson = mapper.writeValueAsString(payload);
        waitForUser(t, BuildStage.ENHANCE, "final_review", payloadJson, snapshotJson, null);
    }

    private void runPublish(BuildTask t, long stageRunId) throws Exception {
        // The snapshot is whatever the last pause stored, or what a final_review resume replaced
        // it with.
        Map<String, Object> finalDocs = mapper.readValue(t.snapshotJson(), new TypeReference<>() {});

        // pack.status：有增强维度标 enhanced，否则 published
        Object packObj = finalDocs.get("pack");
        // pack is rebuilt as a copy with string keys before status is set: enhanced when the docs
        // carry a non-empty enhancedScopes collection at the top level, otherwise published. A
        // missing or non-map pack is left alone.
        if (packObj instanceof Map<?, ?> packMap) {
            Map<String, Object> pack = new LinkedHashMap<>();
            packMap.forEach((k, v) -> pack.put(String.valueOf(k), v));
            boolean hasEnhancedScopes = finalDocs.get("enhancedScopes") instanceof Collection<?> sc && !sc.isEmpty();
            pack.put("status", hasEnhancedScopes ? "enhanced" : "published");
            finalDocs.put("pack", pack);
        }

        // 发布文档有效性强校验
        CanonicalDocValidator.ValidationResult publishValidation = docValidator.validatePublishable(finalDocs);
        // A failed validation records its errors and warnings as the stage run output and throws
        // before anything is written to the workspace; runStage then handles it as an ordinary
        // failure.
        if (!publishValidation.valid()) {
            String errMsg = "发布校验失败: " + String.join("; ", publishValidation.errors());
            String outputJson = mapper.writeValueAsString(Map.of(
                    "errors", publishValidation.errors(),
                    "warnings", publishValidation.warnings()));
            repo.finishStageRun(stageRunId, "FAILED", errMsg, outputJson);
            throw new RuntimeException(errMsg);
        }
        // Agent readiness 警告分类（不阻塞 publish）
        int readinessCount = publishValidation.readinessWarningCount();
        // Readiness is derived from the count of readiness warnings only, and the warning event is
        // written only when there is at least one warning of any kind; neither blocks publishing.
        String agentReadiness = CanonicalDocValidator.classifyAgentReadiness(readinessCount);
        if (!publishValidation.warnings().isEmpty()) {
            // 把分类结果写到独立事件
            repo.appendEvent(t.taskId(), "STAGE_WARNING", BuildStage.PUBLISH.code(),
                    "Agent 就绪度=" + agentReadiness + "（readiness=" + readinessCount
                            + ", 总 warnings=" + publishValidation.warnings().size() + "）: "
                            + String.join("; ", publishValidation.warnings()), null);
        }

        // 把 agent_readiness 标注写进 pack.json（前端可读）
        Object packObjReady = finalDocs.get("pack");
        // The readiness label and both warning counts are added to a fresh copy of pack so they
        // are written into pack.json below.
        if (packObjReady instanceof Map<?, ?> packMap) {
            Map<String, Object> pack = new LinkedHashMap<>();
            packMap.forEach((k, v) -> pack.put(String.valueOf(k), v));
            pack.put("agentReadiness", agentReadiness);
            pack.put("publishWarningCount", publishValidation.warnings().size());
            pack.put("readinessWarningCount", readinessCount);
            finalDocs.put("pack", pack);
        }

        updateStageProgress(t.taskId(), BuildStage.PUBLISH, 30, "写入 canonical 文件");
        // 缺 checks 文档时从 playbooks 合成
        ensureChecksDocShape(t.domain(), finalDocs);
        // writeCanonicalFiles fills this map with each file's content from before it was
        // overwritten, null for files that did not exist, and the compile-failure rollback relies
        // on nothing else.
        Map<String, String> previousFiles = new LinkedHashMap<>();
        // Because ensureChecksDocShape has just put a checks entry into the docs, checks.json is
        // written on every publish that gets this far.
        List<String> writtenFiles = writeCanonicalFiles(t.domain(), finalDocs, previousFiles);
        if (checkCancelled(t.taskId())) throw new CancellationException();

        updateStageProgress(t.taskId(), BuildStage.PUBLISH, 70, "编译运行时索引");
        SemanticKnowledgeService.CompileResult compileResult = knowledgeService.compile(t.domain(), false);
        // The same output summary is stored on the stage run whether compilation succeeds or
        // fails, and on success it is also attached to the completion event.
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("writtenFiles", writtenFiles);
        output.put("compiled", compileResult.compiled());
        output.put("runtimeIndexPath", compileResult.runtimeIndexPath());
        output.put("warnings", compileResult.warnings());
        output.put("errors", compileResult.errors());
        String outputSummary = mapper.writeValueAsString(output);

        if (!compileResult.compiled()) {
            // 编译失败视为整体失败——已写文件恢复为上一次发布的内容（新文件删除），避免半成品留在 workspace
            cleanupCanonicalFiles(t.domain(), writtenFiles, previousFiles);
            String errMsg = "编译失败: " + String.join("; ",
                    compileResult.errors() != null ? compileResult.errors() : List.of("(no detail)"));
            repo.finishStageRun(stageRunId, "FAILED", errMsg, outputSummary);
            throw new RuntimeException(errMsg);
        }
        repo.finishStageRun(stageRunId, "SUCCEEDED", null, outputSummary);
        // 发布完成——带 RUNNING 不变量校验，防止 cancel 抢先后误把任务推到 COMPLETED
        boolean completed = false;
        // Completion moves only a task that is still RUNNING: a terminal row is left alone,
        // CANCEL_REQUESTED is finalized as cancelled, and casUpdateIfStatusIn adds a status
        // condition on top of the version check so a cancel slipping in after the reread is not
        // overwritten.
        for (int retry = 0; retry < CAS_RETRY_LIMIT; retry++) {
            BuildTask cur = repo.findById(t.taskId()).orElseThrow();
            if (cur.status().isTerminal()) return;
            if (cur.status() == BuildTaskStatus.CANCEL_REQUESTED) {
                finalizeCancellation(t.taskId());
                return;
            }
            if (repo.casUpdateIfStatusIn(t.taskId(), cur.version(),
                    List.of(BuildTaskStatus.RUNNING),
                    "status = ?, current_stage = ?, stage_progress_pct = 100, "
                            + "overall_progress_pct = 100, finished_at = strftime('%s','now')*1000",
                    BuildTaskStatus.COMPLETED.name(), BuildStage.PUBLISH.code())) {
                completed = true;
                break;
            }
        }
        // After five lost races the task is left as it is with a warning, and no completion event
        // is written.
        if (!completed) {
            log.warn("[BuildTask] runPublish 完成 CAS 多次失败 taskId={}", t.taskId());
            return;
        }
        repo.appendEvent(t.taskId(), "STAGE_COMPLETE", BuildStage.PUBLISH.code(),
                "构建完成", outputSummary);
    }

    // ── Canonical 文件写入 + 清理 ──

    /** Writes the docs' canonical files, keeping each file's earlier content (null if new) in previous. */
    private List<String> writeCanonicalFiles(String domain, Map<String, Object> docs, Map<String, String> previous) throws Exception {
        List<String> written = new ArrayList<>();
        String domainPath = "knowledge/semantic/domains/" + domain;
        // Each pair maps a docs key to its file name, and the list order is the write order. Docs
        // with keys pack, terms and checks produce pack.json, terms.json and checks.json in that
        // order; other keys such as joinCandidates are not written.
        String[][] mappings = {
                {"pack",            "pack.json"},
                {"terms",           "terms.json"},
                {"entities",        "entities.json"},
                {"metrics",         "metrics.json"},
                {"joins",           "joins.json"},
                {"verifiedQueries", "verified-queries.json"},
                {"playbooks",       "playbooks.json"},
                {"checks",          "checks.json"},
                {"causalTemplates", "causal-templates.json"}
        };
        for (String[] m : mappings) {
            if (docs.containsKey(m[0])) {
                Object v = docs.get(m[0]);
                // A string value is written verbatim; any other value is pretty-printed by
                // Jackson.
                String json = (v instanceof String s) ? s : mapper.writerWithDefaultPrettyPrinter().writeValueAsString(v);
                // The earlier content is read just before each write so cleanupCanonicalFiles can
                // restore it; an exception from reading or writing any file ends the loop and
                // propagates to runPublish.
                previous.put(m[1], workspaceService.readFile(domainPath + "/" + m[1]));
                workspaceService.writeFile(domainPath + "/" + m[1], json);
                written.add(m[1]);
            }
        }
        return written;
    }

    /**
     * 编译失败时撤回已写入的 canonical 文件——原有文件写回上一次发布的内容，新文件删除，
     * 避免半成品堆积在 workspace
     * <p>
     * 同时清理可能残留的 .compile_ok 标志。
     */
    private void cleanupCanonicalFiles(String domain, List<String> writtenFiles, Map<String, String> previousFiles) {
        // With nothing written there is nothing to undo.
        if (writtenFiles == null || writtenFiles.isEmpty()) return;
        String domainPath = "knowledge/semantic/domains/" + domain;
        for (String f : writtenFiles) {
            try {
                // Non-null earlier content is written back, while null means the file was new and
                // it is deleted; a failure on one file is logged and the remaining files are still
                // processed.
                if (previousFiles.get(f) != null) workspaceService.writeFile(domainPath + "/" + f, previousFiles.get(f));
                else workspaceService.deleteFile(domainPath + "/" + f);
            } catch (Exception e) {
                log.warn("[BuildTask] cleanupCanonicalFiles restore failed: {}/{} err={}",
                        domainPath, f, e.getMessage());
            }
        }
        // 清 .compile_ok 防御性（万一 knowledgeService.compile 已写入）
        try {
            // The marker is deleted whether or not compile wrote it, and any error is ignored.
            workspaceService.deleteFile(domainPath + "/.compile_ok");
        } catch (Exception ignored) {}
        log.info("[BuildTask] Cleaned up {} canonical files for failed compile domain={}",
                writtenFiles.size(), domain);
    }

    /**
     * 确保 docs 含 checks 文档。
     * <ul>
     *   <li>docs 已含 checks Map → 不动</li>
     *   <li>否则 → 遍历 playbooks.scenarios[].checks，把每个 check ID 经
     *       PlaybookCheckRegistry 反查取 step/criteria/outputs，合成完整 checks.json</li>
     * </ul>
     */
    static void ensureChecksDocShape(String domain, Map<String, Object> docs) {
        // Only a Map counts as an existing checks doc; a missing entry or one of another shape,
        // such as a list or a string, is replaced by a synthesized doc.
        Object existingChecks = docs.get("checks");
        if (existingChecks instanceof Map) return;
        docs.put("checks", synthesizeChecksDoc(domain, docs));
    }

    /**
     * 从 playbooks 收集所有 base check ID（含冒号时取冒号前的部分），用 PlaybookCheckRegistry
     * 取出 step 描述 → build checks.json。
     */
    static Map<String, Object> synthesizeChecksDoc(String domain, Map<String, Object> docs) {
        // Check ids are gathered across all scenarios in first-seen order and cut to the part
        // before the first colon. Example: ["row_count:orders", "null_rate", "row_count:users"]
        // gives {row_count, null_rate}. Null entries, non-map scenarios, non-list checks and ids
        // that are empty after trimming are skipped.
        java.util.LinkedHashSet<String> baseCheckIds = new java.util.LinkedHashSet<>();
        Object playbooksDoc = docs.get("playbooks");
        if (playbooksDoc instanceof Map<?, ?> pmap) {
            Object scenarios = pmap.get("scenarios");
            if (scenarios instanceof List<?> list) {
                for (Object scenarioObj : list) {
                    if (!(scenarioObj instanceof Map<?, ?> smap)) continue;
                    Object checks = smap.get("checks");
                    if (!(checks instanceof List<?> checkList)) continue;
                    for (Object c : checkList) {
                        if (c == null) continue;
                        String cid = c.toString().trim();
                        // 取 base 部分
                        int i = cid.indexOf(':');
                        if (i >= 0) cid = cid.substring(0, i);
                        if (!cid.isEmpty()) baseCheckIds.add(cid);
                    }
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (String cid : baseCheckIds) {
            // Ids the registry does not know are dropped, so playbooks naming only unknown checks
            // give a doc with an empty checks list; null criteria and outputs become empty lists.
            PlaybookCheckRegistry.CheckDefinition def = PlaybookCheckRegistry.get(cid);
            if (def == null) continue; // 未注册的 ID 跳过，这里只填能填的
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("id", def.id());
            e.put("title", def.title());
            e.put("stepDescription", def.stepDescription());
            e.put("acceptanceCriteria", def.acceptanceCriteria() != null ? def.acceptanceCriteria() : List.of());
            e.put("outputs", def.outputs() != null ? def.outputs() : List.of());
            out.add(e);
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("checks", out);
        return doc;
    }

    /**
     * A missing, blank or unreadable payload, or one whose finalTables is absent, not a list or
     * empty, gives defaultTables. Elements are converted with String.valueOf, so a null entry
     * becomes the text "null".
     */
    private List<String> extractFinalTables(BuildTask t, List<String> defaultTables) {
        if (t.waitPayloadJson() == null || t.waitPayloadJson().isBlank()) return defaultTables;
        try {
            Map<String, Object> p = mapper.readValue(t.waitPayloadJson(), new TypeReference<>() {});
            Object ft = p.get("finalTables");
            if (!(ft instanceof List<?> list) || list.isEmpty()) return defaultTables;
            List<String> result = new ArrayList<>();
            for (Object o : list) result.add(String.valueOf(o));
            return result;
        } catch (Exception e) {
            log.debug("[BuildTask] extractFinalTables 解析失败: {}", e.getMessage());
            return defaultTables;
        }
    }

    /**
     * 从用户 picked 的 joins / metrics / verified-query fingerprint 反查 miner 候选 → 抽出被引用的所有表名（unprefixed）。
     * <p>
     * 用于把"用户挑过的候选中涉及到的表"自动补进 DRAFT 表集合，
     * 保证 joins 文档里被引用的两端表都有 entity。
     */
    private Set<String> collectTablesReferencedByPicked(BuildTask t) {
        // Unlike filterByPicked, a null picked list adds nothing here: tables are added only for
        // fingerprints the user explicitly picked. Names are stored without schema prefix, in
        // first-seen order.
        Set<String> tables = new LinkedHashSet<>();
        if (t.miningSignalsJson() == null || t.miningSignalsJson().isBlank()) return tables;
        try {
            MiningSignals signals = mapper.readValue(t.miningSignalsJson(), MiningSignals.class);
            List<String> pickedJoinFps = extractPickedFingerprints(t, "pickedJoinFingerprints");
            List<String> pickedMetricFps = extractPickedFingerprints(t, "pickedMetricFingerprints");
            List<String> pickedVqFps = extractPickedFingerprints(t, "pickedVerifiedQueryFingerprints");

            if (pickedJoinFps != null && !pickedJoinFps.isEmpty() && signals.joinCandidates() != null) {
                Set<String> jSet = new java.util.HashSet<>(pickedJoinFps);
                for (MiningSignals.JoinCandidate c : signals.joinCandidates()) {
                    if (jSet.contains(c.fingerprint())) {
                        addStrippedTable(tables, c.leftTable());
                        addStrippedTable(tables, c.rightTable());
                    }
                }
            }
            if (pickedMetricFps != null && !pickedMetricFps.isEmpty() && signals.metricCandidates() != null) {
                Set<String> mSet = new java.util.HashSet<>(pickedMetricFps);
                for (MiningSignals.MetricCandidate c : signals.metricCandidates()) {
                    if (mSet.contains(c.fingerprint())) {
                        addStrippedTable(tables, c.tableHint());
                    }
                }
            }
            // verified-queries 引用的表也一并补进
            if (pickedVqFps != null && !pickedVqFps.isEmpty() && signals.verifiedQueryCandidates() != null) {
                Set<String> vSet = new java.util.HashSet<>(pickedVqFps);
                for (MiningSignals.VerifiedQueryCandidate c : signals.verifiedQueryCandidates()) {
                    if (vSet.contains(c.fingerprint()) && c.involvedTables() != null) {
                        for (String tn : c.involvedTables()) addStrippedTable(tables, tn);
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way returns the tables collected up to that point.
            log.debug("[BuildTask] collectTablesReferencedByPicked 失败: {}", e.getMessage());
        }
        return tables;
    }

    /** 去 schema 前缀（dwd_order 形式直接保留；order.dw.dwd_order → dwd_order）落集合 */
    private static void addStrippedTable(Set<String> sink, String table) {
        // Keeps the part after the last dot, so order.dw.dwd_order becomes dwd_order; a trailing
        // dot, as in "dw.", leaves the name unchanged, and null or blank names are ignored.
        if (table == null) return;
        String s = table.trim();
        if (s.isBlank()) return;
        int dot = s.lastIndexOf('.');
        if (dot >= 0 && dot < s.length() - 1) s = s.substring(dot + 1);
        sink.add(s);
    }

    /**
     * 有效表集合：confirm_tables resume payload 的 finalTables（为空则用 defaultTables）
     * ∪ 用户挑过的候选引用到的表（同 collectTablesReferencedByPicked）。
     */
    List<String> resolveEffectiveTables(BuildTask t, List<String> defaultTables) {
        // Confirmed tables come first and referenced ones are appended without duplicates, keeping
        // order. Example: final [orders, users] and referenced {users, addr} give [orders, users,
        // addr]. With nothing referenced, the final list itself is returned rather than a copy.
        List<String> finalTables = extractFinalTables(t, defaultTables);
        Set<String> referencedByPicked = collectTablesReferencedByPicked(t);
        if (referencedByPicked.isEmpty()) return finalTables;
        LinkedHashSet<String> merged = new LinkedHashSet<>(finalTables);
        merged.addAll(referencedByPicked);
        return new ArrayList<>(merged);
    }

    private List<String> extractPickedFingerprints(BuildTask t, String fieldName) {
        // Three results are kept apart: null when the payload, the key or a list value is absent
        // or unreadable, meaning no filter; an empty list when the user cleared the choice; and
        // the picked fingerprints otherwise. Null elements are dropped.
        if (t.waitPayloadJson() == null || t.waitPayloadJson().isBlank()) return null;
        try {
            Map<String, Object> p = mapper.readValue(t.waitPayloadJson(), new TypeReference<>() {});
            // 区分"键不存在"（null = 不走过滤）和"键存在但值为 []"（空列表 = 全清空）
            if (!p.containsKey(fieldName)) return null;
            Object v = p.get(fieldName);
            if (v == null) return null;
            if (!(v instanceof List<?> list)) return null;
            List<String> result = new ArrayList<>();
            for (Object o : list) if (o != null) result.add(String.valueOf(o));
            return result;
        } catch (Exception e) {
            log.debug("[BuildTask] extractPickedFingerprints({}) 解析失败: {}", fieldName, e.getMessage());
            return null;
        }
    }

    private Set<String> extractEnhanceScope(BuildTask t, Set<String> defaultScope) {
        // Only a JSON list replaces the default; an empty list gives an empty scope, which makes
        // runEnhance skip the LLM.
        if (t.waitPayloadJson() == null || t.waitPayloadJson().isBlank()) return defaultScope;
        try {
            Map<String, Object> p = mapper.readValue(t.waitPayloadJson(), new TypeReference<>() {});
            Object es = p.get("enhanceScope");
            if (!(es instanceof List<?> list)) return defaultScope;
            Set<String> result = new LinkedHashSet<>();
            for (Object o : list) result.add(String.valueOf(o));
            return result;
        } catch (Exception e) {
            log.debug("[BuildTask] extractEnhanceScope 解析失败: {}", e.getMessage());
            return defaultScope;
        }
    }

    /**
     * 把 miningSignals 的 relatedTables[] 里挖到的证据合并进 entities.entities[]。
     * 匹配键：entity.table == signals.relatedTables[].tableName（精确匹配）。
     * 未命中的 entity 不注入。
     */
    private Map<String, Object> enrichEntitiesWithMiningEvidence(Map<String, Object> docs, String miningSignalsJson) {
        // Candidates are indexed by exact table name, so a later candidate with the same name
        // replaces an earlier one, and an entity's table must match character for character,
        // including any schema prefix.
        if (miningSignalsJson == null || miningSignalsJson.isBlank()) return docs;
        Map<String, MiningSignals.RelatedTableCandidate> byTable = new HashMap<>();
        try {
            MiningSignals signals = mapper.readValue(miningSignalsJson, MiningSignals.class);
            if (signals.relatedTables() != null) {
                for (MiningSignals.RelatedTableCandidate c : signals.relatedTables()) {
                    byTable.put(c.tableName(), c);
                }
            }
        } catch (Exception e) {
            log.debug("[BuildTask] miningSignals 反序列化失败: {}", e.getMessage());
            return docs;
        }
        if (byTable.isEmpty()) return docs;

        Object entitiesDoc = docs.get("entities");
        if (!(entitiesDoc instanceof Map<?, ?> emap)) return docs;
        Object items = emap.get("entities");
        if (!(items instanceof List<?> list)) return docs;
        // Matching entities are changed in place inside the draft docs and the same docs object is
        // returned; entities without a matching candidate are left untouched.
        for (Object o : list) {
            if (!(o instanceof Map<?, ?> entMap)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> ent = (Map<String, Object>) entMap;
            Object table = ent.get("table");
            if (table == null) continue;
            MiningSignals.RelatedTableCandidate cand = byTable.get(String.valueOf(table));
            if (cand == null) continue;
            Map<String, Object> evidence = new LinkedHashMap<>();
            evidence.put("source", "tasks_history");
            evidence.put("support", cand.support());
            evidence.put("authors", cand.authors());
            evidence.put("distinctDays", cand.distinctDays());
            evidence.put("jaccard", cand.jaccard());
            evidence.put("confidence", cand.confidence());
            evidence.put("sampleInstIds", cand.sampleInstIds() != null ? cand.sampleInstIds() : List.of());
            ent.put("miningEvidence", evidence);
            ent.put("miningEvidenceState", "mined");
        }
        return docs;
    }

    /**
     * joins/metrics 增强：把 miningSignals.joinCandidates[] / metricCandidates[] 的证据回填到
     * 已有的 joins.joins[] / metrics.metrics[] 条目；用户 picked 但未命中的候选作为新条目注入
     * （缺少拼装所需字段的候选跳过）。
     */
    private Map<String, Object> enrichJoinsAndMetricsWithMiningEvidence(Map<String, Object> docs, BuildTask t) {
        // Joins and metrics share one pass: candidates are filtered by the picked lists, matched
        // against existing doc entries to refresh their evidence, and picked ones that matched
        // nothing are injected as new entries.
        if (t.miningSignalsJson() == null || t.miningSignalsJson().isBlank()) return docs;
        try {
            MiningSignals signals = mapper.readValue(t.miningSignalsJson(), MiningSignals.class);
            List<String> pickedJoinFps = extractPickedFingerprints(t, "pickedJoinFingerprints");
            List<String> pickedMetricFps = extractPickedFingerprints(t, "pickedMetricFingerprints");
            List<MiningSignals.JoinCandidate> activeJoins = filterByPicked(
                    signals.joinCandidates(), pickedJoinFps, MiningSignals.JoinCandidate::fingerprint);
            List<MiningSignals.MetricCandidate> activeMetrics = filterByPicked(
                    signals.metricCandidates(), pickedMetricFps, MiningSignals.MetricCandidate::fingerprint);

            // ── 把本次任务的有效候选写进 docs.joinCandidates / docs.metricCandidates ──
            if (!activeJoins.isEmpty()) docs.put("joinCandidates", activeJoins);
            // The filtered candidates are stored on the docs as joinCandidates and
            // metricCandidates; neither key is in the canonical file list, so they live only in
            // the snapshot.
            if (!activeMetrics.isEmpty()) docs.put("metricCandidates", activeMetrics);

            // ── 已命中刷证据 ── 仅在 docs.joins 已存在时执行
            Set<String> matchedJoinFps = new java.util.HashSet<>();
            Object joinsDoc = docs.get("joins");
            if (joinsDoc instanceof Map<?, ?> jdoc) {
                Object items = jdoc.get("joins");
                if (items instanceof List<?> joinsList) {
                    for (Object item : joinsList) {
                        if (!(item instanceof Map<?, ?> jm)) continue;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> joinObj = (Map<String, Object>) jm;
                        // Source and target are lower-cased before matching; each doc join takes
                        // the first candidate whose left and right tables match, and one candidate
                        // may match several doc joins.
                        String src = String.valueOf(joinObj.getOrDefault("source", "")).toLowerCase();
                        String tgt = String.valueOf(joinObj.getOrDefault("target", "")).toLowerCase();
                        for (MiningSignals.JoinCandidate c : activeJoins) {
                            if (matchTableNames(c.leftTable(), src) && matchTableNames(c.rightTable(), tgt)) {
                                joinObj.put("miningEvidence", buildJoinEvidence(c));
                                joinObj.put("miningEvidenceState", "mined");
                                matchedJoinFps.add(c.fingerprint());
                                break;
                            }
                        }
                    }
                }
            }
            Set<String> matchedMetricFps = new java.util.HashSet<>();
            Object metricsDoc = docs.get("metrics");
            if (metricsDoc instanceof Map<?, ?> mdoc) {
                Object items = mdoc.get("metrics");
                if (items instanceof List<?> metricsList) {
                    for (Object item : metricsList) {
                        if (!(item instanceof Map<?, ?> mm)) continue;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> metricObj = (Map<String, Object>) mm;
                        // A metric matches when its lower-cased table contains the candidate's
                        // tableHint in lower case and its lower-cased expression contains the
                        // candidate's aggregateFunction text as given; the first such candidate
                        // wins.
                        String tableField = String.valueOf(metricObj.getOrDefault("table", "")).toLowerCase();
                        String exprField = String.valueOf(metricObj.getOrDefault("expression", "")).toLowerCase();
                        for (MiningSignals.MetricCandidate c : activeMetrics) {
                            boolean tableMatch = c.tableHint() != null && tableField.contains(c.tableHint().toLowerCase());
                            boolean fnMatch = exprField.contains(c.aggregateFunction());
                            if (tableMatch && fnMatch) {
                                metricObj.put("miningEvidence", buildMetricEvidence(c));
                                metricObj.put("miningEvidenceState", "mined");
                                matchedMetricFps.add(c.fingerprint());
                                break;
                            }
                        }
                    }
                }
            }

            // ── 未命中的 picked join/metric 兜底注入 ──
            // 即使 docs.joins/metrics 为空也注入；picked 列表为 null 或空时不注入
            if (pickedJoinFps != null && !pickedJoinFps.isEmpty()) {
                injectUnmatchedJoins(docs, activeJoins, matchedJoinFps);
            }
            if (pickedMetricFps != null && !pickedMetricFps.isEmpty()) {
                // picked metric 兜底表名——从用户原 selectedTables 里挑
                List<String> selectedTables = extractSelectedTablesFromTask(t);
                injectUnmatchedMetrics(docs, activeMetrics, matchedMetricFps, selectedTables);
            }
        } catch (Exception e) {
            // A failure in any step is only logged, and changes made before it stay in the docs.
            log.debug("[BuildTask] enrichJoinsAndMetricsWithMiningEvidence 失败: {}", e.getMessage());
        }
        return docs;
    }

    /**
     * 当用户 picked verified-query fingerprints 时，只用 picked 的 VQ 候选填充 verifiedQueries；
     * 未做 VQ 决策时回退到 join/metric 候选自动生成。
     */
    private Map<String, Object> enrichVerifiedQueriesFromMining(Map<String, Object> docs, BuildTask t) {
        // An explicit pick list, even an empty one, switches to the picked-query path; queries are
        // generated from join and metric candidates only when no decision was made.
        if (t.miningSignalsJson() == null || t.miningSignalsJson().isBlank()) return docs;
        try {
            MiningSignals signals = mapper.readValue(t.miningSignalsJson(), MiningSignals.class);
            List<String> pickedVqFps = extractPickedFingerprints(t, "pickedVerifiedQueryFingerprints");
            if (pickedVqFps != null) {
                // 用户明确挑选过 VQ：只用 picked VQ
                return enrichFromPickedVerifiedQueries(docs, signals, pickedVqFps, t);
            }
            // pickedVqFps == null：用户没做 VQ 决策 → 自动从 join/metric 候选填充 VQ
            List<String> pickedJoinFps = extractPickedFingerprints(t, "pickedJoinFingerprints");
            List<String> pickedMetricFps = extractPickedFingerprints(t, "pickedMetricFingerprints");
            List<MiningSignals.JoinCandidate> activeJoins = filterByPicked(
                    signals.joinCandidates(), pickedJoinFps, MiningSignals.JoinCandidate::fingerprint);
            List<MiningSignals.MetricCandidate> activeMetrics = filterByPicked(
                    signals.metricCandidates(), pickedMetricFps, MiningSignals.MetricCandidate::fingerprint);

            // 既有 verifiedQueries（draft 若产出过）—— 不存在则构造
            Object existing = docs.get("verifiedQueries");
            Map<String, Object> vqDoc;
            List<Map<String, Object>> queries;
            // The existing document is copied shallowly: the map and the list are new, but the
            // query maps inside are the same objects as in the draft docs.
            if (existing instanceof Map<?, ?> existMap) {
                vqDoc = new LinkedHashMap<>((Map<String, Object>) existMap);
                Object q = vqDoc.get("queries");
                queries = new ArrayList<>();
                if (q instanceof List<?> rawList) {
                    for (Object item : rawList) if (item instanceof Map<?, ?> qm) queries.add((Map<String, Object>) qm);
                }
            } else {
                vqDoc = new LinkedHashMap<>();
                vqDoc.put("schemaVersion", 1);
                vqDoc.put("domain", t.domain());
                queries = new ArrayList<>();
            }
            // 上限截断——避免 verified-queries 文件过大
            int maxQueries = 20;

            // 维护 seen-SQL 指纹集合，同一条 SQL 不再产生重复 verified query
            Set<String> sqlFps = new java.util.HashSet<>();
            // In this path sqlFps starts empty, so SQL dedup compares mined samples only with each
            // other and not with queries the draft already had; existing ids still reserve their
            // names.
            Set<String> existingIds = new java.util.HashSet<>();
            for (Map<String, Object> q : queries) {
                Object id = q.get("id");
                if (id != null) existingIds.add(id.toString());
            }

            // JOIN 候选 → verified query（每个 join 1 条，sql 取样本第一条）
            for (MiningSignals.JoinCandidate c : activeJoins) {
                // The cap of 20 includes existing queries, so a draft with 18 queries gets at most
                // two mined ones, and joins are added before metrics, so joins can use up the
                // room.
                if (queries.size() >= maxQueries) break;
                String sql = pickFirstSampleSql(c.sampleOperationTexts());
                if (sql == null) continue;
                String fp = sqlFingerprint(sql);
                if (!sqlFps.add(fp)) continue; // 已有相同 SQL → 跳过
                Map<String, Object> q = new LinkedHashMap<>();
                // A fingerprint "ab-12cd34ef56" is shortened to "ab12cd34", giving
                // vq_mined_join_ab12cd34, or vq_mined_join_ab12cd34_2 if that id is taken.
                String id = uniqueVqId("vq_mined_join_" + safeShort(c.fingerprint()), existingIds);
                q.put("id", id);
                q.put("name", "JOIN " + c.leftTable() + " ⇄ " + c.rightTable() + "（历史样本）");
                q.put("description", "来自 INFORMATION_SCHEMA.TASKS_HISTORY 的真实 SQL，与 JOIN 候选共现 " + c.support() + " 次");
                q.put("sql", sql);
                q.put("source", "mined_from_history");
                q.put("relatedJoinFingerprint", c.fingerprint());
                q.put("status", "draft");
                // High, medium and any other confidence map to 0.9, 0.75 and 0.5 through
                // confidenceToScore.
                q.put("confidence", confidenceToScore(c.confidence()));
                q.put("evidence", List.of("mined_from_history"));
                queries.add(q);
                existingIds.add(id);
            }

            // METRIC 候选独立 id 前缀，sql 取样本第一条
            for (MiningSignals.MetricCandidate c : activeMetrics) {
                if (queries.size() >= maxQueries) break;
                String sql = pickFirstSampleSql(c.sampleOperationTexts());
                if (sql == null) continue;
                String fp = sqlFingerprint(sql);
                if (!sqlFps.add(fp)) continue;
                Map<String, Object> q = new LinkedHashMap<>();
                String id = uniqueVqId("vq_mined_metric_" + safeShort(c.fingerprint()), existingIds);
                q.put("id", id);
                // The name falls back from displayExpression to alias and then to metric_ plus the
                // short fingerprint.
                String displayExpr = c.displayExpression();
                if (displayExpr == null || displayExpr.isBlank()) {
                    displayExpr = c.alias() != null && !c.alias().isBlank()
                            ? c.alias()
                            : "metric_" + safeShort(c.fingerprint());
                }
                String agg = c.aggregateFunction();
                // The aggregate is shown in upper case using the root locale, or as "?" when
                // missing.
                String aggUpper = (agg != null && !agg.isBlank())
                        ? agg.toUpperCase(java.util.Locale.ROOT)
                        : "?";
                q.put("name", displayExpr + "（历史样本）");
                q.put("description", "来自 INFORMATION_SCHEMA.TASKS_HISTORY 的真实 SQL，含 " + aggUpper + " 聚合");
                q.put("sql", sql);
                q.put("source", "mined_from_history");
                q.put("relatedMetricFingerprint", c.fingerprint());
                q.put("status", "draft");
                q.put("confidence", confidenceToScore(c.confidence()));
                q.put("evidence", List.of("mined_from_history"));
                queries.add(q);
                existingIds.add(id);
            }

            vqDoc.put("queries", queries);
            vqDoc.remove("note"); // 旧的占位标注一并清掉
            docs.put("verifiedQueries", vqDoc);
            log.debug("[BuildTask] verifiedQueries enriched from mining: total={} (joinSrc={}, metricSrc={})",
                    queries.size(), activeJoins.size(), activeMetrics.size());
        } catch (Exception e) {
            log.debug("[BuildTask] enrichVerifiedQueriesFromMining 失败: {}", e.getMessage());
        }
        return docs;
    }

    /**
     * 用户 picked VQ 后的生成路径：
     * 保留 draft 阶段已存在的 verified query，再追加用户选过的 VQ 候选，
     * 按 SQL 指纹去重。未 pick 任何 VQ 时只保留已有内容。
     */
    private Map<String, Object> enrichFromPickedVerifiedQueries(Map<String, Object> docs,
                                                                  MiningSignals signals,
                                                                  List<String> pickedFps,
                                                                  BuildTask t) {
        // 保留 draft 阶段已存在的 verifiedQueries 文档
        Object existing = docs.get("verifiedQueries");
        Map<String, Object> vqDoc;
        List<Map<String, Object>> queries;
        if (existing instanceof Map<?, ?> existMap) {
            vqDoc = new LinkedHashMap<>((Map<String, Object>) existMap);
            Object q = vqDoc.get("queries");
            queries = new ArrayList<>();
            if (q instanceof List<?> rawList) {
                for (Object item : rawList) if (item instanceof Map<?, ?> qm) queries.add((Map<String, Object>) qm);
            }
        } else {
            vqDoc = new LinkedHashMap<>();
            vqDoc.put("schemaVersion", 1);
            vqDoc.put("domain", t.domain());
            queries = new ArrayList<>();
        }

        // 用户没挑任何 VQ：保留 draft 草稿
        if (pickedFps.isEmpty()) {
            // With an empty pick the draft's queries are kept and nothing is added, but the note
            // field is still removed and the document is put back into the docs.
            vqDoc.put("queries", queries);
            vqDoc.remove("note");
            docs.put("verifiedQueries", vqDoc);
            return docs;
        }
        Set<String> pickedSet = new java.util.HashSet<>(pickedFps);
        // 从 signals 里找出 picked 的 VQ 候选
        List<MiningSignals.VerifiedQueryCandidate> activeVqs = new ArrayList<>();
        // Picked candidates keep the order of the signals list, not the order of the picked
        // fingerprints, and fingerprints with no candidate are ignored.
        if (signals.verifiedQueryCandidates() != null) {
            for (MiningSignals.VerifiedQueryCandidate c : signals.verifiedQueryCandidates()) {
                if (pickedSet.contains(c.fingerprint())) activeVqs.add(c);
            }
        }

        // seen-set（按 SQL 指纹去重——压空白 + 截 512 字符）
        Set<String> sqlFps = new java.util.HashSet<>();
        Set<String> existingIds = new java.util.HashSet<>();
        // Here existing SQL is seeded into the dedup set, so a picked query equal to a draft query
        // after normalisation is skipped.
        for (Map<String, Object> q : queries) {
            Object id = q.get("id");
            if (id != null) existingIds.add(id.toString());
            Object existingSql = q.get("sql");
            if (existingSql instanceof String s && !s.isBlank()) sqlFps.add(sqlFingerprint(s));
        }
        int maxQueries = 20;
        // The same cap of 20 applies, counting existing queries.
        for (MiningSignals.VerifiedQueryCandidate c : activeVqs) {
            if (queries.size() >= maxQueries) break;
            String sql = c.sqlText();
            if (sql == null || sql.isBlank()) continue;
            String fp = sqlFingerprint(sql);
            if (!sqlFps.add(fp)) continue;  // 已与已有 SQL 重复，跳过

            Map<String, Object> q = new LinkedHashMap<>();
            // Ids use the vq_picked_ prefix and are made unique against both existing and newly
            // added ids.
            String id = uniqueVqId("vq_picked_" + safeShort(c.fingerprint()), existingIds);
            q.put("id", id);
            String name = previewSqlForName(sql);
            q.put("name", name);
            q.put("description", "用户从 INFORMATION_SCHEMA.TASKS_HISTORY 钦定的真实 SQL"
                    + "（运行 " + c.totalRuns() + " 次，作者 " + c.authors()
                    + "，覆盖 " + c.distinctDays() + " 天）");
            q.put("sql", sql);
            q.put("source", "user_picked_from_history");
            q.put("relatedTables", c.involvedTables());
            q.put("sampleInstId", c.sampleInstId());
            q.put("status", "draft");
            q.put("confidence", confidenceToScore(c.confidence()));
            q.put("evidence", List.of("user_picked_from_history"));
            queries.add(q);
            existingIds.add(id);  // 并入 existingIds 防止下一个 user-pick 撞到刚生成的 id
        }

        vqDoc.put("queries", queries);
        vqDoc.remove("note");
        docs.put("verifiedQueries", vqDoc);
        log.info("[BuildTask] verifiedQueries enriched from picked VQ: total={} (pickedFps={}, matched={})",
                queries.size(), pickedFps.size(), activeVqs.size());
        return docs;
    }

    /** 取 SQL 前 60 字作为 verified query name 预览 */
    private static String previewSqlForName(String sql) {
        // Runs of whitespace collapse to one space; names longer than 60 characters keep the first
        // 60 and get "...", so the longest name is 63 characters.
        if (sql == null) return "verified_query";
        String s = sql.replaceAll("\\s+", " ").trim();
        if (s.length() > 60) s = s.substring(0, 60) + "...";
        return s;
    }

    /** 取候选第一条 SQL 作为 verified query 的 sql（候选没样本就跳过） */
    private static String pickFirstSampleSql(List<String> samples) {
        // Returns the first sample that is neither null nor blank, or null when the list is null
        // or holds no such sample.
        if (samples == null) return null;
        for (String s : samples) {
            if (s != null && !s.isBlank()) return s;
        }
        return null;
    }

    /**
     * SQL 指纹：压缩空白 + 转小写后取前 512 字符。
     * 用于去重——同一段 SQL 只写一次。
     */
    private static String sqlFingerprint(String sql) {
        // Example: "SELECT  a\n  FROM t " becomes "select a from t". Two queries that differ only
        // after the first 512 normalised characters share a fingerprint.
        String normalized = sql.trim().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("\\s+", " ");
        return normalized.length() > 512 ? normalized.substring(0, 512) : normalized;
    }

    /** confidence 字符串映射到 0-1 数字（high=0.9, medium=0.75, 其他=0.5） */
    private static double confidenceToScore(String conf) {
        if ("high".equalsIgnoreCase(conf)) return 0.9;
        if ("medium".equalsIgnoreCase(conf)) return 0.75;
        return 0.5;
    }

    /** fingerprint 取前 8 字符当 id 后缀（去除非法字符） */
    private static String safeShort(String fp) {
        // Non-alphanumeric characters are removed before the cut to 8; a null fingerprint gives
        // "x", and one made only of symbols gives an empty suffix.
        if (fp == null) return "x";
        String clean = fp.replaceAll("[^a-zA-Z0-9]", "");
        return clean.length() > 8 ? clean.substring(0, 8) : clean;
    }

    /**
     * 生成唯一 verified query id：base 已存在 → base_2 / base_3 ...
     */
    private static String uniqueVqId(String base, Set<String> existingIds) {
        // Tries base, then base_2, base_3 and so on until a free id appears; the loop ends because
        // the set is finite, and callers add the result to the set themselves.
        if (!existingIds.contains(base)) return base;
        for (int i = 2; ; i++) {
            String candidate = base + "_" + i;
            if (!existingIds.contains(candidate)) return candidate;
        }
    }

    /**
     * 通用 picked 过滤。null 表示用户没做决策 → 全量；空列表表示用户显式清空 → 不注入。
     */
    static <T> List<T> filterByPicked(List<T> all, List<String> picked, java.util.function.Function<T, String> fp) {
        // The output keeps the order of all. When picked is null the input list itself is
        // returned, not a copy.
        if (all == null || all.isEmpty()) return List.of();
        if (picked == null) return all;       // null = 用户没决策 → 全量
        if (picked.isEmpty()) return List.of(); // 用户显式不挑 → 不注入
        Set<String> pickedSet = new java.util.HashSet<>(picked);
        List<T> out = new ArrayList<>();
        for (T item : all) {
            if (pickedSet.contains(fp.apply(item))) out.add(item);
        }
        return out;
    }

    /**
     * Join evidence adds both join columns to the fields it shares with metric evidence, and null
     * sample ids become an empty list.
     */
    private static Map<String, Object> buildJoinEvidence(MiningSignals.JoinCandidate c) {
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("source", "tasks_history");
        ev.put("support", c.support());
        ev.put("authors", c.authors());
        ev.put("distinctDays", c.distinctDays());
        ev.put("confidence", c.confidence());
        ev.put("sampleInstIds", c.sampleInstIds() != null ? c.sampleInstIds() : List.of());
        ev.put("leftColumn", c.leftColumn());
        ev.put("rightColumn", c.rightColumn());
        return ev;
    }

    /**
     * Metric evidence carries displayExpression where join evidence has the two columns.
     */
    private static Map<String, Object> buildMetricEvidence(MiningSignals.MetricCandidate c) {
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("source", "tasks_history");
        ev.put("support", c.support());
        ev.put("authors", c.authors());
        ev.put("distinctDays", c.distinctDays());
        ev.put("confidence", c.confidence());
        ev.put("sampleInstIds", c.sampleInstIds() != null ? c.sampleInstIds() : List.of());
        ev.put("displayExpression", c.displayExpression());
        return ev;
    }

    /**
     * 把用户 picked 但未命中已有 joins 的 join 候选注入 docs.joins.joins[]。
     * docs 没有 joins 文档时新建；缺少表名或列名的候选跳过，避免空 condition。
     */
    @SuppressWarnings("unchecked")
    static void injectUnmatchedJoins(Map<String, Object> docs,
                                       List<MiningSignals.JoinCandidate> activeJoins,
                                       Set<String> matchedFps) {
        // An existing joins map is changed in place while its list is copied and put back
        // afterwards; when the docs have no joins map, a new container with only a joins list is
        // created.
        if (activeJoins.isEmpty()) return;
        Object joinsDoc = docs.get("joins");
        Map<String, Object> joinsMap;
        List<Object> joinsList;
        if (joinsDoc instanceof Map<?, ?> existing) {
            joinsMap = (Map<String, Object>) existing;
            Object listObj = joinsMap.get("joins");
            joinsList = listObj instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
        } else {
            // docs 无 joins 文档 → 新建 container
            joinsMap = new LinkedHashMap<>();
            joinsList = new ArrayList<>();
        }
        for (MiningSignals.JoinCandidate c : activeJoins) {
            if (matchedFps.contains(c.fingerprint())) continue;
            // 缺关键列时拼不出合法 condition，宁可不注入也不要写空字符串
            if (c.leftTable() == null || c.rightTable() == null
                    || c.leftColumn() == null || c.rightColumn() == null) continue;
            Map<String, Object> joinObj = new LinkedHashMap<>();
            // Ids combine the fingerprint's hash code with the list size at that moment; the
            // growing size keeps two injections from one call apart, and a negative hash code
            // shows as a minus sign.
            joinObj.put("id", "join_picked_" + c.fingerprint().hashCode() + "_" + joinsList.size());
            joinObj.put("source", c.leftTable());
            joinObj.put("target", c.rightTable());
            // Left orders.user_id and right users.id give the condition "orders.user_id =
            // users.id" and one on pair with source user_id and target id. The join type is
            // lower-cased and defaults to inner.
            joinObj.put("condition", c.leftTable() + "." + c.leftColumn() + " = " + c.rightTable() + "." + c.rightColumn());
            joinObj.put("type", c.joinType() != null ? c.joinType().toLowerCase(java.util.Locale.ROOT) : "inner");
            List<Map<String, Object>> on = new ArrayList<>();
            Map<String, Object> onPair = new LinkedHashMap<>();
            onPair.put("source", c.leftColumn());
            onPair.put("target", c.rightColumn());
            on.add(onPair);
            joinObj.put("on", on);
            joinObj.put("origin", "user_picked_from_history");
            joinObj.put("miningEvidence", buildJoinEvidence(c));
            joinObj.put("miningEvidenceState", "mined");
            joinsList.add(joinObj);
        }
        // 把可能新建/更新的 joinsMap 写回 docs.joins
        joinsMap.put("joins", joinsList);
        docs.put("joins", joinsMap);
    }

    /**
     * 与 injectUnmatchedJoins 对称——用户 picked 但未命中已有 metrics 的 metric 候选注入
     * docs.metrics.metrics[]；缺 displayExpression 的候选跳过。
     * metric.table 由 tableHint 匹配 selectedTables 解析，匹配不到用兜底表。
     *
     * @param selectedTables 用户原始选定的表清单
     */
    @SuppressWarnings("unchecked")
    static void injectUnmatchedMetrics(Map<String, Object> docs,
                                         List<MiningSignals.MetricCandidate> activeMetrics,
                                         Set<String> matchedFps,
                                         List<String> selectedTables) {
        // Container handling matches injectUnmatchedJoins; candidates without a displayExpression
        // are skipped.
        if (activeMetrics.isEmpty()) return;
        Object metricsDoc = docs.get("metrics");
        Map<String, Object> metricsMap;
        List<Object> metricsList;
        if (metricsDoc instanceof Map<?, ?> existing) {
            metricsMap = (Map<String, Object>) existing;
            Object listObj = metricsMap.get("metrics");
            metricsList = listObj instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
        } else {
            metricsMap = new LinkedHashMap<>();
            metricsList = new ArrayList<>();
        }
        // 兜底表——selectedTables 里 dwd_/dws_ 开头的优先，否则第一张
        String fallbackTable = pickFallbackFactTable(selectedTables);
        for (MiningSignals.MetricCandidate c : activeMetrics) {
            if (matchedFps.contains(c.fingerprint())) continue;
            if (c.displayExpression() == null || c.displayExpression().isBlank()) continue;
            Map<String, Object> metricObj = new LinkedHashMap<>();
            // The name prefers the alias, else metric_ plus up to 8 characters of the fingerprint;
            // the id uses up to 12 characters, and with a null fingerprint the name is metric_x
            // and the id becomes metric_picked_x followed by the list size.
            String name = c.alias() != null && !c.alias().isBlank() ? c.alias()
                    : "metric_" + (c.fingerprint() != null ? c.fingerprint().substring(0, Math.min(8, c.fingerprint().length())) : "x");
            String fpShort = c.fingerprint() != null ? c.fingerprint().substring(0, Math.min(12, c.fingerprint().length())) : "x" + metricsList.size();
            metricObj.put("id", "metric_picked_" + fpShort);
            metricObj.put("name", name);
            metricObj.put("expression", c.displayExpression());
            // candidate 自带 tableHint 优先，没有就用 fallback
            String resolvedTable = resolveMetricTable(c.tableHint(), selectedTables, fallbackTable);
            // table is set only when a non-blank name was resolved, so an injected metric can have
            // no table.
            if (resolvedTable != null && !resolvedTable.isBlank()) metricObj.put("table", resolvedTable);
            if (c.aggregateFunction() != null) metricObj.put("aggregateFunction", c.aggregateFunction());
            metricObj.put("origin", "user_picked_from_history");
            metricObj.put("miningEvidence", buildMetricEvidence(c));
            metricObj.put("miningEvidenceState", "mined");
            metricsList.add(metricObj);
        }
        metricsMap.put("metrics", metricsList);
        docs.put("metrics", metricsMap);
    }

    /** 从 BuildTask.requestJson 中取用户原始 selectedTables */
    @SuppressWarnings("unchecked")
    private List<String> extractSelectedTablesFromTask(BuildTask t) {
        // selectedTables is read from the raw JSON map rather than through the record; null
        // entries are dropped and any failure gives an empty list.
        if (t == null || t.requestJson() == null || t.requestJson().isBlank()) return List.of();
        try {
            Map<String, Object> req = mapper.readValue(t.requestJson(), new TypeReference<Map<String, Object>>() {});
            Object st = req.get("selectedTables");
            if (st instanceof List<?> list) {
                List<String> out = new ArrayList<>();
                for (Object o : list) if (o != null) out.add(o.toString());
                return out;
            }
        } catch (Exception e) {
            log.debug("[BuildTask] extractSelectedTablesFromTask 失败: {}", e.getMessage());
        }
        return List.of();
    }

    /** 兜底事实表：dwd_/dws_ 开头优先，否则取列表第一张 */
    static String pickFallbackFactTable(List<String> selectedTables) {
        // Example: [dim_user, dws_sales] gives dws_sales and [a, b] gives a. The prefix test
        // ignores case, while the returned name keeps its own case.
        if (selectedTables == null || selectedTables.isEmpty()) return null;
        for (String t : selectedTables) {
            if (t == null) continue;
            String low = t.toLowerCase();
            if (low.startsWith("dwd_") || low.startsWith("dws_")) return t;
        }
        return selectedTables.get(0);
    }

    /** 候选 hint 解析到 selectedTables 中的某张表（相等或以 "." 分隔的后缀匹配）。
     *  无 hint 返回 fallbackTable；selectedTables 为空时保留原 hint；匹配不到返回 fallbackTable（可能为 null） */
    static String resolveMetricTable(String hint, List<String> selectedTables, String fallbackTable) {
        // Comparison ignores case and returns the selected name as listed. Hint dwd_order with
        // selected [dw.dwd_order] gives dw.dwd_order, and hint dw.dwd_order with selected
        // [dwd_order] gives dwd_order.
        if (hint == null || hint.isBlank()) return fallbackTable; // null 是可接受的（调用方 skip）
        if (selectedTables == null || selectedTables.isEmpty()) return hint; // 无候选也保留原 hint 而非 null
        String hintLow = hint.toLowerCase();
        for (String t : selectedTables) {
            if (t == null) continue;
            String low = t.toLowerCase();
            if (low.equals(hintLow) || low.endsWith("." + hintLow) || hintLow.endsWith("." + low)) return t;
        }
        return fallbackTable;
    }

    /** miner 候选 leftTable 可能是 schema 前缀（dw.dwd_order），doc 里只到 dwd_order——按后缀比较 */
    private boolean matchTableNames(String mined, String docTable) {
        // The mined name is cut to its last segment and looked for as a substring of the doc
        // table, so dw.dwd_order matches both dwd_order and dwd_order_detail; the full-name
        // comparison ignores case, the substring test does not.
        if (mined == null || docTable == null) return false;
        String minedShort = mined.contains(".") ? mined.substring(mined.lastIndexOf('.') + 1) : mined;
        return docTable.contains(minedShort) || mined.equalsIgnoreCase(docTable);
    }

    /** LLM 增强前在深拷贝上剥离 entities 的 miningEvidence */
    private Map<String, Object> stripMiningEvidence(Map<String, Object> docs) {
        // The JSON round trip makes a deep copy, so the currentDocs kept for merging still has its
        // evidence. Only entity evidence is stripped, and joins and metrics keep theirs; if the
        // copy fails, the original docs are returned with evidence intact.
        try {
            Map<String, Object> copy = mapper.readValue(mapper.writeValueAsString(docs), new TypeReference<>() {});
            Object entitiesDoc = copy.get("entities");
            if (entitiesDoc instanceof Map<?, ?> emap) {
                Object items = emap.get("entities");
                if (items instanceof List<?> list) {
                    for (Object o : list) {
                        if (o instanceof Map<?, ?> ent) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> entMap = (Map<String, Object>) ent;
                            entMap.remove("miningEvidence");
                            entMap.remove("miningEvidenceState");
                        }
                    }
                }
            }
            return copy;
        } catch (Exception e) {
            return docs;
        }
    }

    /** 把原始快照中 entities 的 miningEvidence 按 entity id 合并回增强后的 docs */
    private Map<String, Object> mergeMiningEvidence(Map<String, Object> enhancedDocs, Map<String, Object> originalDocs) {
        // Evidence is keyed by entity id as text, and entities lacking an id or miningEvidence add
        // nothing. The enhanced docs are changed in place, and enhanced entities with no id or an
        // id absent from the original get no evidence.
        Map<String, Map<String, Object>> evidenceByEntityId = new HashMap<>();
        Object origEntities = ((Map<?, ?>) originalDocs.getOrDefault("entities", Map.of())).get("entities");
        if (origEntities instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> em)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> e = (Map<String, Object>) em;
                Object id = e.get("id");
                if (id == null || !e.containsKey("miningEvidence")) continue;
                Map<String, Object> ev = new LinkedHashMap<>();
                ev.put("miningEvidence", e.get("miningEvidence"));
                ev.put("miningEvidenceState", e.getOrDefault("miningEvidenceState", "mined"));
                evidenceByEntityId.put(String.valueOf(id), ev);
            }
        }
        Object enhEntities = ((Map<?, ?>) enhancedDocs.getOrDefault("entities", Map.of())).get("entities");
        if (enhEntities instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> em)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> e = (Map<String, Object>) em;
                Object id = e.get("id");
                Map<String, Object> ev = id == null ? null : evidenceByEntityId.get(String.valueOf(id));
                if (ev != null) {
                    e.put("miningEvidence", ev.get("miningEvidence"));
                    e.put("miningEvidenceState", ev.get("miningEvidenceState"));
                }
            }
        }
        return enhancedDocs;
    }

    /**
     * A null map or a missing key counts as zero.
     */
    private int safeCount(Map<String, Integer> counts, String key) {
        if (counts == null) return 0;
        Integer v = counts.get(key);
        return v == null ? 0 : v;
    }

    // ── 请求/响应 DTO ──

    /**
     * 构建任务请求（创建任务时的全部输入）
     *
     * @param domain            目标 domain 标识（[a-z0-9_-]，1-64）
     * @param name              业务展示名
     * @param description       描述
     * @param connectionId      数据库连接 ID
     * @param project           项目标识
     * @param selectedTables    用户选定的表清单
     * @param samplingMode      采样模式（null=light）
     * @param enhanceScope      enhance 阶段维度集合（null 或空=跳过增强）
     * @param miningWindowDays  挖掘窗口天数（null=7 天）
     * @param originSessionId   原始会话 ID
     */
    public record BuildTaskRequest(
            String domain,
            String name,
            String description,
            String connectionId,
            String project,
            List<String> selectedTables,
            String samplingMode,
            Set<String> enhanceScope,
            Integer miningWindowDays,
            String originSessionId
    ) {}

    /**
     * resume 请求（恢复已挂起任务）
     *
     * @param expectedWaitSeq         幂等键——客户端必须持有最近一次拿到的 wait_seq
     * @param finalTables             confirm_tables 阶段选定的表（null=沿用初始）
     * @param pickedJoinFingerprints  用户在 UI 勾选的 join fingerprint
     * @param pickedMetricFingerprints 用户在 UI 勾选的 metric fingerprint
     * @param pickedVerifiedQueryFingerprints 用户在 UI 勾选的 verifiedQuery fingerprint
     *                                (null=用 join/metric 生成 vq;空列表=用户显式不挑;非空=只用 picked VQ)
     * @param enhanceScope            进入 enhance 阶段前用户选定的维度集合（null=沿用）
     * @param finalDocsJson           final_review 阶段用户编辑后的最终文档（null=沿用快照）
     */
    public record ResumePayload(
            long expectedWaitSeq,
            List<String> finalTables,
            List<String> pickedJoinFingerprints,
            List<String> pickedMetricFingerprints,
            List<String> pickedVerifiedQueryFingerprints,
            Set<String> enhanceScope,
            String finalDocsJson
    ) {
        // ── 便捷构造器 ──
        public ResumePayload(long expectedWaitSeq, List<String> finalTables,
                              Set<String> enhanceScope, String finalDocsJson) {
            // This form leaves all three picked lists null, which downstream means no decision:
            // every join and metric candidate can supply evidence, and verified queries are
            // generated from them.
            this(expectedWaitSeq, finalTables, null, null, null, enhanceScope, finalDocsJson);
        }
        public ResumePayload(long expectedWaitSeq, List<String> finalTables,
                              List<String> pickedJoinFingerprints,
                              List<String> pickedMetricFingerprints,
                              Set<String> enhanceScope, String finalDocsJson) {
            // This form leaves only the verified-query picks null, so verified queries are still
            // generated from the filtered join and metric candidates.
            this(expectedWaitSeq, finalTables, pickedJoinFingerprints, pickedMetricFingerprints,
                    null, enhanceScope, finalDocsJson);
        }
    }

    /** runner 内部状态——跟踪 future + enhance ctx（cancel 时取消用） */
    private record RunningTask(Future<?> future, LlmEnhancementOrchestrator.EnhancementContext enhanceContext) {}
}
