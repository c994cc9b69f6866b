/*
 * Exposes REST endpoints under /api/v1/coding/jobs that delegate to CodingJobService and wrap each
 * result in an ApiResponse built from insertion-ordered maps. Reads (the list, one job's detail
 * and incremental events) pass CodingJob and CodingJobEvent records through toView and
 * toEventView, which keeps the JSON keys fixed. Writes (cancel, resume and confirm) turn a false
 * or rejected service result into an error response that carries a reason. The controller keeps no
 * state of its own beyond the injected service.
 */
package com.mivelor.server.coding.job;

import com.mivelor.server.dto.ApiResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 后台编码作业的查询、取消、续接与确认 API。
 */
@RestController
@RequestMapping("/api/v1/coding/jobs")
public class CodingJobController {

    /**
     * Sole collaborator: every endpoint reads or changes jobs only through this service.
     */
    private final CodingJobService service;

    public CodingJobController(CodingJobService service) {
        this.service = service;
    }

    /** 列出作业：activeOnly=true 只列活跃作业；否则按父会话或全局列最近 limit 条。 */
    @GetMapping
    public ApiResponse<Map<String, Object>> list(
            @RequestParam(value = "parentSessionId", required = false) String parentSessionId,
            @RequestParam(value = "active", required = false) Boolean activeOnly,
            @RequestParam(value = "limit", defaultValue = "20") int limit) {
        // Branch order sets the priority. active=true wins and ignores both parentSessionId and
        // limit. A blank parentSessionId counts as absent, so such a request falls back to the
        // global list capped by limit (20 by default).
        List<CodingJob> jobs;
        if (Boolean.TRUE.equals(activeOnly)) {
            jobs = service.listActive();
        } else if (parentSessionId != null && !parentSessionId.isBlank()) {
            jobs = service.listRecentByParent(parentSessionId, limit);
        } else {
            jobs = service.listRecent(limit);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("jobs", jobs.stream().map(this::toView).toList());
        return ApiResponse.ok(body);
    }

    /** 单个作业详情 + 最近事件。 */
    @GetMapping("/{jobId}")
    public ApiResponse<Map<String, Object>> get(@PathVariable String jobId,
                                                @RequestParam(value = "withEvents", defaultValue = "true") boolean withEvents) {
        // An unknown id is reported through ApiResponse.error rather than by throwing.
        CodingJob j = service.getJob(jobId).orElse(null);
        if (j == null) {
            return ApiResponse.error("job 不存在: " + jobId);
        }
        Map<String, Object> body = toView(j);
        if (withEvents) {
            // Events are capped at the 200 most recent. toView returns a mutable LinkedHashMap,
            // which is why events can be added to it here.
            body.put("events", service.getRecentEvents(jobId, 200).stream().map(this::toEventView).toList());
        }
        return ApiResponse.ok(body);
    }

    /**
     * 补拉事件：只返回 since 之后的新事件 + 当前状态/进度快照。
     */
    @GetMapping("/{jobId}/events")
    public ApiResponse<Map<String, Object>> events(@PathVariable String jobId,
                                                   @RequestParam(value = "since", defaultValue = "0") long since,
                                                   @RequestParam(value = "limit", defaultValue = "200") int limit) {
        // The job is read before its events, so the status and progress snapshot can predate
        // events appended between the two calls.
        CodingJob j = service.getJob(jobId).orElse(null);
        if (j == null) {
            return ApiResponse.error("job 不存在: " + jobId);
        }
        // since defaults to 0, which asks for events from the start; clients pass back the newest
        // eventId they already hold.
        List<CodingJobEvent> events = service.getEventsSince(jobId, since, limit);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", j.status().name());
        body.put("progressPct", j.progressPct());
        // terminal lets a polling client stop once the job has reached a final status.
        body.put("terminal", j.status().isTerminal());
        body.put("events", events.stream().map(this::toEventView).toList());
        return ApiResponse.ok(body);
    }

    @PostMapping("/{jobId}/cancel")
    public ApiResponse<Map<String, Object>> cancel(@PathVariable String jobId) {
        // false is surfaced as "job not found". true only means cancellation was requested, not
        // that the job has already stopped.
        boolean ok = service.cancel(jobId);
        if (!ok) {
            return ApiResponse.error("job 不存在: " + jobId);
        }
        return ApiResponse.ok(Map.of("jobId", jobId, "cancelled", true), "已请求取消");
    }

    /**
     * 续接作业；被拒绝时返回拒绝原因。
     */
    @PostMapping("/{jobId}/resume")
    public ApiResponse<Map<String, Object>> resume(@PathVariable String jobId) {
        // Only an accepted handle carries jobId and status, because rejected handles leave both
        // null; that is why they are read only after this check.
        CodingJobHandle h = service.resume(jobId);
        if (!h.accepted()) {
            return ApiResponse.error(h.rejectReason());
        }
        return ApiResponse.ok(Map.of(
                        "jobId", h.jobId(),
                        "status", h.status().name(),
                        "resumed", true),
                "已续接");
    }

    /**
     * 用户批准/拒绝作业中待决议的确认，按 confirmToken 关联到对应的确认。
     */
    @PostMapping("/{jobId}/confirm")
    public ApiResponse<Map<String, Object>> confirm(@PathVariable String jobId,
                                                    @RequestBody(required = false) Map<String, Object> body) {
        // approved and remember are true only for a JSON boolean true: {"approved":"true"} arrives
        // as a String, fails Boolean.TRUE.equals, and is treated as a rejection.
        boolean approved = body != null && Boolean.TRUE.equals(body.get("approved"));
        // reason and confirmToken are stringified with String.valueOf, so a numeric token such as
        // 42 becomes "42".
        String reason = body != null && body.get("reason") != null ? String.valueOf(body.get("reason")) : null;
        String confirmToken = body != null && body.get("confirmToken") != null
                ? String.valueOf(body.get("confirmToken")) : null;
        // The token is checked before the service is called, so a missing or blank token never
        // reaches resolveConfirmation.
        if (confirmToken == null || confirmToken.isBlank()) {
            // 没有有效令牌就拒绝。
            return ApiResponse.error("缺少 confirmToken——请刷新作业详情后重试: " + jobId);
        }
        boolean remember = body != null && Boolean.TRUE.equals(body.get("remember"));
        // A false result collapses every non-matching case into one error response.
        boolean resolved = service.resolveConfirmation(jobId, approved, reason, confirmToken, remember);
        if (!resolved) {
            return ApiResponse.error("没有待决议的确认（已超时、已决议或作业已结束）: " + jobId);
        }
        return ApiResponse.ok(Map.of("jobId", jobId, "approved", approved),
                approved ? "已批准" : "已拒绝");
    }

    /**
     * Builds the public job view. version and heartbeatAt are left out, and insertion order fixes
     * the JSON key order.
     */
    private Map<String, Object> toView(CodingJob j) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("jobId", j.jobId());
        v.put("parentSessionId", j.parentSessionId());
        v.put("childSessionId", j.childSessionId());
        v.put("kind", j.kind());
        v.put("goal", j.goal());
        v.put("status", j.status().name());
        v.put("progressPct", j.progressPct());
        v.put("parentToolCallId", j.parentToolCallId());
        v.put("connectionId", j.connectionId());
        v.put("project", j.project());
        v.put("artifactPath", j.artifactPath());
        v.put("resultSummary", j.resultSummary());
        v.put("errorMessage", j.errorMessage());
        v.put("errorCode", j.errorCode());
        v.put("createdAt", j.createdAt());
        v.put("updatedAt", j.updatedAt());
        v.put("startedAt", j.startedAt());
        v.put("finishedAt", j.finishedAt());
        return v;
    }

    /**
     * payloadJson is exposed under the key payload as the stored string, not as parsed JSON.
     */
    private Map<String, Object> toEventView(CodingJobEvent e) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("eventId", e.eventId());
        v.put("eventType", e.eventType());
        v.put("message", e.message());
        v.put("payload", e.payloadJson());
        v.put("createdAt", e.createdAt());
        return v;
    }
}
