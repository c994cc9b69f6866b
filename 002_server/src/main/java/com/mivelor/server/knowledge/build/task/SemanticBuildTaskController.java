/*
 * Exposes build tasks over REST by turning JSON requests into BuildTaskService calls and service
 * results into map-based views, and reports business failures through ApiResponse.error instead of
 * HTTP error statuses. Create, resume, delete and restart pass IllegalStateException messages
 * through unchanged; cancel, and every other unexpected exception, is logged with its stack trace
 * and returned with a prefixed message. Reads build an ordered summary with toView. The
 * single-task read adds parsed JSON columns via toViewFull, where a parse failure is logged and
 * leaves that key null. The injected ObjectMapper both serializes resume documents and parses
 * stored JSON.
 */
package com.mivelor.server.knowledge.build.task;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.ApiResponse;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 语义数据库构建任务（BuildTask）REST API。
 *
 * <p>API 端点：
 * <ul>
 *   <li>POST   /api/v1/semantic/build/tasks              创建任务</li>
 *   <li>GET    /api/v1/semantic/build/tasks              列出 active / recent</li>
 *   <li>GET    /api/v1/semantic/build/tasks/{taskId}     查单条 + events + stageRuns</li>
 *   <li>GET    /api/v1/semantic/build/tasks/{taskId}/events  增量事件拉取</li>
 *   <li>POST   /api/v1/semantic/build/tasks/{taskId}/resume  前端交互推进</li>
 *   <li>POST   /api/v1/semantic/build/tasks/{taskId}/cancel  取消</li>
 *   <li>DELETE /api/v1/semantic/build/tasks/{taskId}     删除</li>
 *   <li>POST   /api/v1/semantic/build/tasks/{taskId}/restart 基于原参数重建</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/semantic/build/tasks")
public class SemanticBuildTaskController {

    private static final Logger log = LoggerFactory.getLogger(SemanticBuildTaskController.class);

    private final BuildTaskService taskService;
    private final ObjectMapper mapper;

    public SemanticBuildTaskController(BuildTaskService taskService, ObjectMapper mapper) {
        this.taskService = taskService;
        this.mapper = mapper;
    }

    // ── 创建 ─────────────────────────────────────────────────────

    @PostMapping
    public ApiResponse<Map<String, Object>> create(@Valid @RequestBody CreateTaskRequest req) {
        try {
            // @Valid runs before this body, so domain already matches its pattern ("sales_v2"
            // passes, "_sales" fails) and selectedTables is non-empty. A null samplingMode becomes
            // "light". A null enhanceScope becomes an empty immutable set; otherwise a
            // LinkedHashSet keeps first-seen order and drops duplicates, so ["a","b","a"] becomes
            // {a, b}. originSessionId is always null for tasks created here.
            BuildTaskService.BuildTaskRequest internal = new BuildTaskService.BuildTaskRequest(
                    req.domain(),
                    req.name(),
                    req.description(),
                    req.connectionId(),
                    req.project(),
                    req.selectedTables(),
                    req.samplingMode() == null ? "light" : req.samplingMode(),
                    req.enhanceScope() == null ? Set.of()
                            : new LinkedHashSet<>(req.enhanceScope()),
                    req.miningWindowDays(),
                    null // originSessionId
            );
            // createTask can hand back an existing task instead of a new one; the "existing" flag
            // and the message tell the client which happened.
            var result = taskService.createTask(internal);
            Map<String, Object> view = toView(result.task());
            view.put("existing", result.isExisting());
            return ApiResponse.ok(view,
                    result.isExisting() ? "已存在进行中的任务，已为你跳转" : "任务已创建");
        } catch (IllegalStateException e) {
            // IllegalStateException messages reach the caller unchanged and are not logged; any
            // other exception is logged with its stack trace.
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            log.error("[BuildTaskController] 创建任务失败", e);
            return ApiResponse.error("创建任务失败: " + e.getMessage());
        }
    }

    // ── 列表 ─────────────────────────────────────────────────────

    @GetMapping
    public ApiResponse<Map<String, Object>> list(
            @RequestParam(value = "active", required = false) Boolean activeOnly,
            @RequestParam(value = "limit", defaultValue = "20") int limit) {
        // Boolean.TRUE.equals treats an absent active parameter as false. With active=true, limit
        // is ignored and findActive decides the result; otherwise findRecent(limit) is used.
        List<BuildTask> tasks = Boolean.TRUE.equals(activeOnly)
                ? taskService.findActive()
                : taskService.findRecent(limit);
        Map<String, Object> body = new LinkedHashMap<>();
        // These are summaries only: toView leaves out the wait payload, the mining signals and the
        // snapshot.
        body.put("tasks", tasks.stream().map(this::toView).toList());
        return ApiResponse.ok(body);
    }

    // ── 单条 + events ───────────────────────────────────────────

    @GetMapping("/{taskId}")
    public ApiResponse<Map<String, Object>> get(
            @PathVariable String taskId,
            @RequestParam(value = "withEvents", defaultValue = "true") boolean withEvents,
            @RequestParam(value = "withStageRuns", defaultValue = "true") boolean withStageRuns) {
        var maybe = taskService.findById(taskId);
        // An unknown id comes back as an ApiResponse error, not as a 404 status.
        if (maybe.isEmpty()) return ApiResponse.error("任务不存在: " + taskId);
        BuildTask t = maybe.get();
        Map<String, Object> body = toViewFull(t);
        if (withEvents) {
            // Events are fetched with since fixed at 0 and a cap of 200; the events endpoint takes
            // its own since and limit.
            body.put("events", taskService.findEvents(taskId, 0L, 200));
        }
        if (withStageRuns) {
            body.put("stageRuns", taskService.findStageRuns(taskId));
        }
        return ApiResponse.ok(body);
    }

    // ── 增量事件拉取（轮询）────────────────────────────────────

    @GetMapping("/{taskId}/events")
    public ApiResponse<Map<String, Object>> events(
            @PathVariable String taskId,
            @RequestParam(value = "since", defaultValue = "0") long since,
            @RequestParam(value = "limit", defaultValue = "100") int limit) {
        // Used for polling: it returns only progress and wait fields plus the events after since,
        // up to limit, and parses none of the JSON columns, so repeated calls stay light. An
        // unknown id yields an error response, as in get.
        var maybe = taskService.findById(taskId);
        if (maybe.isEmpty()) return ApiResponse.error("任务不存在: " + taskId);
        BuildTask t = maybe.get();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", t.status().name());
        body.put("currentStage", t.currentStage());
        body.put("stageProgressPct", t.stageProgressPct());
        body.put("overallProgressPct", t.overallProgressPct());
        body.put("waitReason", t.waitReason());
        body.put("waitSeq", t.waitSeq());
        body.put("events", taskService.findEvents(taskId, since, limit));
        return ApiResponse.ok(body);
    }

    // ── Resume（前端交互推进）──────────────────────────────────

    @PostMapping("/{taskId}/resume")
    public ApiResponse<Map<String, Object>> resume(
            @PathVariable String taskId,
            @Valid @RequestBody ResumeRequest req) {
        try {
            // Unlike create, a null enhanceScope stays null here instead of becoming an empty set;
            // a non-null one is deduplicated in order. finalDocs is written back to a JSON string
            // with the shared mapper. If that fails, the JsonProcessingException falls to the
            // generic catch and is logged.
            BuildTaskService.ResumePayload payload = new BuildTaskService.ResumePayload(
                    req.expectedWaitSeq(),
                    req.finalTables(),
                    req.pickedJoinFingerprints(),
                    req.pickedMetricFingerprints(),
                    req.pickedVerifiedQueryFingerprints(),
                    req.enhanceScope() == null ? null : new LinkedHashSet(req.enhanceScope()),
                    req.finalDocs() == null ? null : mapper.writeValueAsString(req.finalDocs())
            );
            BuildTask t = taskService.resume(taskId, payload);
            return ApiResponse.ok(toView(t), "任务已推进");
        } catch (IllegalStateException e) {
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            log.error("[BuildTaskController] resume 失败 taskId={}", taskId, e);
            return ApiResponse.error("resume 失败: " + e.getMessage());
        }
    }

    // ── Cancel ──────────────────────────────────────────────────

    @PostMapping("/{taskId}/cancel")
    public ApiResponse<Map<String, Object>> cancel(@PathVariable String taskId) {
        try {
            // Every failure, including IllegalStateException, takes the logged branch here, so its
            // message always arrives prefixed.
            BuildTask t = taskService.cancel(taskId);
            return ApiResponse.ok(toView(t), "任务已请求取消");
        } catch (Exception e) {
            log.error("[BuildTaskController] cancel 失败 taskId={}", taskId, e);
            return ApiResponse.error("cancel 失败: " + e.getMessage());
        }
    }

    // ── Delete ──

    @DeleteMapping("/{taskId}")
    public ApiResponse<Map<String, Object>> delete(@PathVariable String taskId) {
        try {
            taskService.delete(taskId);
            // The response body is built from the path id alone. IllegalStateException and
            // IllegalArgumentException messages pass through without logging.
            return ApiResponse.ok(Map.of("taskId", taskId, "deleted", true),
                    "任务已删除");
        } catch (IllegalStateException | IllegalArgumentException e) {
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            log.error("[BuildTaskController] delete 失败 taskId={}", taskId, e);
            return ApiResponse.error("delete 失败: " + e.getMessage());
        }
    }

    // ── Restart（基于原任务参数创建新任务）──

    @PostMapping("/{taskId}/restart")
    public ApiResponse<Map<String, Object>> restart(@PathVariable String taskId) {
        try {
            BuildTask t = taskService.restart(taskId);
            // The view is of whatever task restart returns.
            return ApiResponse.ok(toView(t), "已基于原任务参数创建新任务");
        } catch (IllegalStateException e) {
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            log.error("[BuildTaskController] restart 失败 taskId={}", taskId, e);
            return ApiResponse.error("restart 失败: " + e.getMessage());
        }
    }

    // ── 序列化 ──────────────────────────────────────────────────

    private Map<String, Object> toView(BuildTask t) {
        // LinkedHashMap keeps insertion order in the JSON and, unlike Map.of, accepts null values.
        // Unset fields such as finishedAt or errorCode therefore appear as explicit nulls. status
        // is sent as the enum constant's name.
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("taskId", t.taskId());
        v.put("domain", t.domain());
        // 任务名：从 requestJson 抽取（BuildTask 实体本身不存第一等 name 字段）
        v.put("name", extractNameFromRequestJson(t.requestJson()));
        v.put("status", t.status().name());
        v.put("currentStage", t.currentStage());
        v.put("stageProgressPct", t.stageProgressPct());
        v.put("overallProgressPct", t.overallProgressPct());
        v.put("waitReason", t.waitReason());
        v.put("waitSeq", t.waitSeq());
        v.put("errorMessage", t.errorMessage());
        v.put("errorCode", t.errorCode());
        v.put("createdAt", t.createdAt());
        v.put("updatedAt", t.updatedAt());
        v.put("startedAt", t.startedAt());
        v.put("finishedAt", t.finishedAt());
        v.put("originSessionId", t.originSessionId());
        return v;
    }

    /** 从 BuildTask.requestJson 顶层 "name" 字段提取任务名；解析失败返回 null。 */
    @SuppressWarnings("unchecked")
    private String extractNameFromRequestJson(String requestJson) {
        // Null or blank input returns null without parsing. Any parse failure also returns null,
        // including JSON whose top level is an array or scalar and so cannot become a map; a bad
        // stored request never breaks a view. A non-string name such as 42 becomes "42".
        if (requestJson == null || requestJson.isBlank()) return null;
        try {
            Map<String, Object> req = mapper.readValue(requestJson, new TypeReference<Map<String, Object>>() {});
            Object name = req.get("name");
            return name == null ? null : name.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> toViewFull(BuildTask t) {
        Map<String, Object> v = toView(t);
        // Each JSON column is parsed on its own, and its key is added only when the column is
        // non-null. An absent key means nothing was stored; a key holding null means the stored
        // JSON failed to parse, which is logged at warn with the exception text only.
        if (t.waitPayloadJson() != null) {
            try {
                v.put("waitPayload", mapper.readValue(t.waitPayloadJson(),
                        new TypeReference<Map<String, Object>>() {}));
            } catch (Exception e) {
                log.warn("[BuildTaskView] waitPayload 反序列化失败 taskId={} err={}",
                        t.taskId(), e.toString());
                v.put("waitPayload", null);
            }
        }
        if (t.miningSignalsJson() != null) {
            try {
                // Parsed into the MiningSignals record rather than a plain map, so unknown
                // properties are skipped and the view exposes only the record's components,
                // without isDegraded or isEmpty.
                v.put("miningSignals", mapper.readValue(t.miningSignalsJson(), MiningSignals.class));
            } catch (Exception e) {
                log.warn("[BuildTaskView] miningSignals 反序列化失败 taskId={} err={}",
                        t.taskId(), e.toString());
                v.put("miningSignals", null);
            }
        }
        if (t.snapshotJson() != null) {
            try {
                v.put("snapshot", mapper.readValue(t.snapshotJson(),
                        new TypeReference<Map<String, Object>>() {}));
            } catch (Exception e) {
                log.warn("[BuildTaskView] snapshot 反序列化失败 taskId={} err={}",
                        t.taskId(), e.toString());
                v.put("snapshot", null);
            }
        }
        return v;
    }

    // ── 请求/响应 DTO ───────────────────────────────────────────

    /**
     * 阶段化构建 - 创建请求。
     */
    public record CreateTaskRequest(
            @NotBlank @Pattern(regexp = "^[a-z0-9][a-z0-9_-]{0,63}$",
                    message = "domain 仅允许 [a-z0-9_-]，长度 1-64，必须以字母或数字开头")
            String domain,
            String name,
            String description,
            String connectionId,
            String project,
            @NotEmpty List<String> selectedTables,
            String samplingMode,
            List<String> enhanceScope,
            Integer miningWindowDays
    ) {}

    public record ResumeRequest(
            long expectedWaitSeq,
            List<String> finalTables,
            List<String> pickedJoinFingerprints,
            List<String> pickedMetricFingerprints,
            List<String> pickedVerifiedQueryFingerprints,
            List<String> enhanceScope,
            Map<String, Object> finalDocs
    ) {}
}
