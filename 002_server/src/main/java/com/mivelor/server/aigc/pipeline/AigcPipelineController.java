/*
 * Exposes the one-click generation pipeline over HTTP. Each handler reads path, query or body
 * values, hands them to AigcPipelineService, and returns an ApiResponse instead of throwing. Task
 * views come from toView, which loads the task's items to add done and total counts, so every
 * endpoint that returns tasks also runs one item query per task. The state-changing POSTs share
 * act, which returns IllegalArgumentException and IllegalStateException messages unchanged and
 * logs any other failure with a prefix. Events are read in two ways: as the latest batch inside
 * the detail view, or incrementally by cursor.
 */
package com.mivelor.server.aigc.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.ApiResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
 * AIGC 一鍵生成流水線 - REST 入口。
 *
 * <p>路徑統一前綴 {@code /api/v1/aigc/pipeline/tasks}：
 * <ul>
 *   <li>POST   /                       創建</li>
 *   <li>GET    /                       查詢（支持 active=true）</li>
 *   <li>GET    /{taskId}               單任務詳情（含 items + 最近事件）</li>
 *   <li>GET    /{taskId}/events        增量事件拉取（since=eventId）</li>
 *   <li>POST   /{taskId}/pause         暫停</li>
 *   <li>POST   /{taskId}/resume        繼續</li>
 *   <li>POST   /{taskId}/cancel        取消</li>
 *   <li>POST   /{taskId}/retry-item    單子項重試</li>
 *   <li>DELETE /{taskId}               刪除</li>
 * </ul>
 *
 * <p>返回體沿用 ApiResponse 包裝。
 */
@RestController
@RequestMapping("/api/v1/aigc/pipeline/tasks")
public class AigcPipelineController {

    private static final Logger log = LoggerFactory.getLogger(AigcPipelineController.class);

    private final AigcPipelineService service;
    /**
     * Used only to turn the request's config object back into a JSON string before it reaches the
     * service.
     */
    private final ObjectMapper mapper;

    public AigcPipelineController(AigcPipelineService service, ObjectMapper mapper) {
        this.service = service;
        this.mapper = mapper;
    }

    /** 創建一鍵生成任務。命中已存在進行中任務時標記 existing=true。 */
    @PostMapping
    public ApiResponse<Map<String, Object>> create(@RequestBody Map<String, Object> body) {
        try {
            String projectId = str(body.get("projectId"));
            Object cfgObj = body.get("config");
            // A missing config stays null rather than becoming the JSON text null; a nested value
            // is serialized as given, e.g. {"config":{"a":1}} becomes the string {"a":1}.
            String configJson = cfgObj == null ? null : mapper.writeValueAsString(cfgObj);
            AigcPipelineService.CreateResult r = service.createTask(projectId, configJson);
            Map<String, Object> view = toView(r.task());
            // existing is true when the service returned an already active task instead of
            // creating one; it is put into the view so the client can tell the two cases apart,
            // and it also picks the success message.
            view.put("existing", r.existing());
            return ApiResponse.ok(view, r.existing()
                    ? "已存在进行中的生成任务，已为你跳转" : "一键生成已启动");
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Validation and state errors from the service are returned with their own message;
            // every other failure is logged with its stack trace and its message is prefixed.
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            log.error("[AigcPipeline] 创建任务失败", e);
            return ApiResponse.error("创建任务失败: " + e.getMessage());
        }
    }

    /** 列表：active=true 只返回進行中，否則按 projectId 取最近 limit 條。 */
    @GetMapping
    public ApiResponse<Map<String, Object>> list(
            @RequestParam(value = "projectId", required = false) String projectId,
            @RequestParam(value = "active", required = false) Boolean activeOnly,
            @RequestParam(value = "limit", defaultValue = "20") int limit) {
        // With active=true, both projectId and limit are ignored and all active tasks come back;
        // otherwise projectId, which may be null, and limit (default 20) go to findRecent.
        var tasks = Boolean.TRUE.equals(activeOnly)
                ? service.findActive()
                : service.findRecent(projectId, limit);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tasks", tasks.stream().map(this::toView).toList());
        return ApiResponse.ok(body);
    }

    /** 單任務詳情：含 task + items + 最近 200 條事件。 */
    @GetMapping("/{taskId}")
    public ApiResponse<Map<String, Object>> get(@PathVariable String taskId,
                                                @RequestParam(value = "withItems", defaultValue = "true") boolean withItems,
                                                @RequestParam(value = "withEvents", defaultValue = "true") boolean withEvents) {
        AigcPipelineTask t = service.findById(taskId).orElse(null);
        if (t == null) return ApiResponse.error("任务不存在: " + taskId);
        Map<String, Object> body = toView(t);
        // withItems and withEvents both default to true; passing false for either gives a lighter
        // payload.
        if (withItems) {
            body.put("items", service.findItems(taskId).stream().map(this::toItemView).toList());
        }
        if (withEvents) {
            // Only the 200 newest events are included, oldest first; older ones must be fetched
            // through the events endpoint.
            body.put("events", service.findRecentEvents(taskId, 200).stream().map(this::toEventView).toList());
        }
        return ApiResponse.ok(body);
    }

    /** 增量事件：since=eventId 拉之後新增。 */
    @GetMapping("/{taskId}/events")
    public ApiResponse<Map<String, Object>> events(@PathVariable String taskId,
                                                   @RequestParam(value = "since", defaultValue = "0") long since,
                                                   @RequestParam(value = "limit", defaultValue = "100") int limit) {
        AigcPipelineTask t = service.findById(taskId).orElse(null);
        if (t == null) return ApiResponse.error("任务不存在: " + taskId);
        Map<String, Object> body = new LinkedHashMap<>();
        // Status, phase and progress are repeated here so that a poller can follow a task with
        // this endpoint alone.
        body.put("status", t.status().name());
        body.put("currentPhase", t.currentPhase());
        body.put("overallProgressPct", t.overallProgressPct());
        // since is exclusive, so passing the largest eventId already received returns only newer
        // events; the default 0 starts from the beginning, and at most limit (default 100) events
        // are returned.
        body.put("events", service.findEvents(taskId, since, limit).stream().map(this::toEventView).toList());
        return ApiResponse.ok(body);
    }

    @PostMapping("/{taskId}/pause")
    public ApiResponse<Map<String, Object>> pause(@PathVariable String taskId) {
        return act(() -> service.pause(taskId), "已请求暂停");
    }

    @PostMapping("/{taskId}/resume")
    public ApiResponse<Map<String, Object>> resume(@PathVariable String taskId) {
        return act(() -> service.resume(taskId), "已继续");
    }

    @PostMapping("/{taskId}/cancel")
    public ApiResponse<Map<String, Object>> cancel(@PathVariable String taskId) {
        return act(() -> service.cancel(taskId), "已请求取消");
    }

    /** 單子項重試：body = { itemId: 123 }。 */
    @PostMapping("/{taskId}/retry-item")
    public ApiResponse<Map<String, Object>> retryItem(@PathVariable String taskId,
                                                     @RequestBody Map<String, Object> body) {
        Object itemIdObj = body.get("itemId");
        // itemId must arrive as a JSON number; a string such as "123" is rejected, and a fraction
        // such as 12.7 is truncated to 12 by longValue.
        if (!(itemIdObj instanceof Number n)) return ApiResponse.error("itemId is required");
        return act(() -> service.retryItem(taskId, n.longValue()), "已重新排队");
    }

    @DeleteMapping("/{taskId}")
    public ApiResponse<Map<String, Object>> delete(@PathVariable String taskId) {
        try {
            boolean deleted = service.delete(taskId);
            // A task that does not exist still gives a success response, with deleted=false and a
            // not-found message.
            return ApiResponse.ok(Map.of("taskId", taskId, "deleted", deleted),
                    deleted ? "任务已删除" : "任务不存在");
        } catch (IllegalStateException e) {
            // Only IllegalStateException keeps its bare message here; IllegalArgumentException
            // falls into the generic branch and is logged and prefixed.
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            log.error("[AigcPipeline] delete 失败 taskId={}", taskId, e);
            return ApiResponse.error("delete 失败: " + e.getMessage());
        }
    }

    /**
     * Shared wrapper for pause, resume, cancel and retry: the callable returns the updated task,
     * which is rendered with toView and paired with okMsg.
     */
    private ApiResponse<Map<String, Object>> act(Callable<AigcPipelineTask> action, String okMsg) {
        try {
            return ApiResponse.ok(toView(action.call()), okMsg);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            log.error("[AigcPipeline] 操作失败", e);
            return ApiResponse.error("操作失败: " + e.getMessage());
        }
    }

    // ==================== 視圖轉換 ====================

    private Map<String, Object> toView(AigcPipelineTask t) {
        // Items are read again on every call so that the counts reflect the current state of each
        // item.
        var items = service.findItems(t.taskId());
        int done = 0;
        for (var it : items) {
            // SUCCEEDED and SKIPPED both count as done, while FAILED, PENDING and RUNNING do not;
            // with 5 items of which 2 succeeded, 1 was skipped and 1 failed, doneCount is 3 and
            // totalCount is 5.
            if (AigcPipelineItem.SUCCEEDED.equals(it.status()) || AigcPipelineItem.SKIPPED.equals(it.status())) done++;
        }
        // LinkedHashMap keeps insertion order, which fixes the field order of the JSON response.
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("taskId", t.taskId());
        v.put("projectId", t.projectId());
        v.put("status", t.status().name());
        v.put("currentPhase", t.currentPhase());
        v.put("overallProgressPct", t.overallProgressPct());
        v.put("doneCount", done);
        v.put("totalCount", items.size());
        v.put("errorMessage", t.errorMessage());
        v.put("errorCode", t.errorCode());
        v.put("createdAt", t.createdAt());
        v.put("updatedAt", t.updatedAt());
        v.put("startedAt", t.startedAt());
        v.put("finishedAt", t.finishedAt());
        return v;
    }

    private Map<String, Object> toItemView(AigcPipelineItem it) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("itemId", it.itemId());
        v.put("type", it.type());
        v.put("refId", it.refId());
        v.put("status", it.status());
        v.put("attempt", it.attempt());
        v.put("maxRetries", it.maxRetries());
        v.put("resultPath", it.resultPath());
        v.put("errorMessage", it.errorMessage());
        v.put("startedAt", it.startedAt());
        v.put("finishedAt", it.finishedAt());
        return v;
    }

    private Map<String, Object> toEventView(AigcPipelineEvent e) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("eventId", e.eventId());
        v.put("eventType", e.eventType());
        v.put("itemId", e.itemId());
        v.put("message", e.message());
        // The payload is passed on as its stored JSON string, so clients receive a string value
        // and must parse it themselves.
        v.put("payload", e.payloadJson());
        v.put("createdAt", e.createdAt());
        return v;
    }

    /**
     * Keeps null as null instead of turning it into "null"; non-string values, such as a numeric
     * projectId, become their text form.
     */
    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    private List<Map<String, Object>> emptyList() { return new ArrayList<>(); }
}
