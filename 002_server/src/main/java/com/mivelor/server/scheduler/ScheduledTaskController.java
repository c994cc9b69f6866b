/*
 * Exposes scheduled tasks over REST: request bodies arrive as loose maps and are checked and
 * converted into arguments and a ScheduleConfig. These are passed to ScheduledTaskService, whose
 * tasks are returned as maps with an added scheduleDescription. Execution history comes from
 * SessionManager instead, as the sessions that carry a scheduledTaskId. An
 * IllegalArgumentException leaving a handler becomes 400 through handleBadRequest, while update,
 * toggle and run catch the service's own IllegalArgumentException and answer 404.
 */
package com.mivelor.server.scheduler;

import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 定时任务REST API
 *
 * <hr><b>端点</b>
 *
 * | 方法 | 路径 | 说明 |
 * |------|------|------|
 * | GET | `/api/scheduled-tasks` | 列出所有任务 |
 * | POST | `/api/scheduled-tasks` | 创建任务 |
 * | PUT | `/api/scheduled-tasks/{id}` | 更新任务 |
 * | DELETE | `/api/scheduled-tasks/{id}` | 删除任务 |
 * | POST | `/api/scheduled-tasks/{id}/toggle` | 启用/禁用 |
 * | POST | `/api/scheduled-tasks/{id}/run` | 立即手动执行 |
 * | GET | `/api/scheduled-tasks/executions` | 执行记录列表 |
 */
@RestController
@RequestMapping("/api/scheduled-tasks")
public class ScheduledTaskController {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskController.class);

    private final ScheduledTaskService service;
    private final SessionManager sessionManager;

    public ScheduledTaskController(ScheduledTaskService service, SessionManager sessionManager) {
        this.service = service;
        this.sessionManager = sessionManager;
    }

    @GetMapping
    public ResponseEntity<List<Map<String, Object>>> listTasks() {
        List<Map<String, Object>> result = service.listTasks().stream()
                .map(this::toApiPayload)
                .collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    @PostMapping
    public ResponseEntity<Map<String, Object>> createTask(@RequestBody Map<String, Object> body) {
        // A missing or blank name or prompt throws before the service is called, and
        // handleBadRequest turns that into 400 naming the field.
        String name = getRequiredString(body, "name");
        String prompt = getRequiredString(body, "prompt");
        ScheduleConfig schedule = parseSchedule(body.get("schedule"));
        // These casts expect a String or nothing; mode instead falls back to null for any
        // non-String value.
        String connectionId = (String) body.get("connectionId");
        String projectName = (String) body.get("projectName");
        List<String> semanticDomains = parseStringList(body.get("semanticDomains"));
        String mode = body.get("mode") instanceof String m ? m : null;
        List<String> skills = parseStringList(body.get("skills"));

        ScheduledTask task = service.createTask(name, prompt, schedule,
                connectionId, projectName, semanticDomains, mode, skills);
        return ResponseEntity.ok(toApiPayload(task));
    }

    @PutMapping("/{id}")
    public ResponseEntity<Map<String, Object>> updateTask(@PathVariable String id,
                                                          @RequestBody Map<String, Object> body) {
        // These checks run outside the try below, so a missing field still reaches
        // handleBadRequest as 400 instead of being caught as 404.
        String name = getRequiredString(body, "name");
        String prompt = getRequiredString(body, "prompt");
        ScheduleConfig schedule = parseSchedule(body.get("schedule"));
        String connectionId = (String) body.get("connectionId");
        String projectName = (String) body.get("projectName");
        List<String> semanticDomains = parseStringList(body.get("semanticDomains"));
        String mode = body.get("mode") instanceof String m ? m : null;
        List<String> skills = parseStringList(body.get("skills"));
        // An absent or non-numeric version is sent as 0.
        long version = body.get("version") instanceof Number n ? n.longValue() : 0L;

        try {
            ScheduledTask task = service.updateTask(id, name, prompt, schedule,
                    connectionId, projectName, semanticDomains, mode, skills, version);
            return ResponseEntity.ok(toApiPayload(task));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(409).body(Map.of("error", e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.notFound().build();
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteTask(@PathVariable String id) {
        // Answers 204 whenever deleteTask returns normally.
        service.deleteTask(id);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/toggle")
    public ResponseEntity<Map<String, Object>> toggleTask(@PathVariable String id,
                                                          @RequestBody Map<String, Object> body) {
        // Anything but a JSON boolean, including the string "false" or a missing field, enables
        // the task.
        boolean enabled = body.get("enabled") instanceof Boolean b ? b : true;
        try {
            ScheduledTask task = service.toggleEnabled(id, enabled);
            return ResponseEntity.ok(Map.of("enabled", task.isEnabled(),
                    "nextFireTime", task.getNextFireTime(),
                    "version", task.getVersion()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.notFound().build();
        }
    }

    @PostMapping("/{id}/run")
    public ResponseEntity<Map<String, Object>> manualRun(@PathVariable String id) {
        try {
            String sessionId = service.manualRun(id);
            // A null session id from the service is reported as 503. A RejectedExecutionException
            // from manualRun becomes 429.
            if (sessionId == null) {
                return ResponseEntity.status(503).body(Map.of("error", "Execution failed"));
            }
            return ResponseEntity.ok(Map.of("sessionId", sessionId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.notFound().build();
        } catch (RejectedExecutionException e) {
            return ResponseEntity.status(429).body(Map.of("error", "Too many concurrent executions"));
        }
    }

    @GetMapping("/executions")
    public ResponseEntity<List<Map<String, Object>>> listExecutions(
            @RequestParam(required = false) String taskId) {
        List<Session> sessions = sessionManager.listSessions();
        // Filtering happens before limit, so the result is the 100 most recently created matching
        // sessions, newest first. Without taskId every scheduled session counts.
        List<Map<String, Object>> records = sessions.stream()
                .filter(s -> s.getScheduledTaskId() != null)
                .filter(s -> taskId == null || taskId.equals(s.getScheduledTaskId()))
                .sorted(Comparator.comparingLong(Session::getCreatedAt).reversed())
                .limit(100)
                .map(this::toExecutionRecord)
                .collect(Collectors.toList());
        return ResponseEntity.ok(records);
    }

    // ----------------------------------------------------------------
    //  Helpers
    // ----------------------------------------------------------------

    private Map<String, Object> toApiPayload(ScheduledTask task) {
        Map<String, Object> payload = task.toMap();
        // The description is added only when the task has a schedule.
        if (task.getSchedule() != null) {
            payload.put("scheduleDescription", task.getSchedule().toHumanReadable());
        }
        return payload;
    }

    private Map<String, Object> toExecutionRecord(Session s) {
        // LinkedHashMap keeps the field order and, unlike Map.of, accepts null values such as a
        // missing title.
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("sessionId", s.getId());
        record.put("scheduledTaskId", s.getScheduledTaskId());
        record.put("triggerType", s.getTriggerType());
        record.put("title", s.getTitle());
        record.put("status", s.getStatus());
        record.put("runState", s.getRunState());
        record.put("createdAt", s.getCreatedAt());
        record.put("updatedAt", s.getUpdatedAt());
        // Duration is reported only for these end states, as the gap between creation and last
        // update; for example, 5_000 to 65_000 gives 60_000 ms.
        if ("completed".equals(s.getStatus()) || "failed".equals(s.getStatus())
                || "stopped_early".equals(s.getStatus())) {
            record.put("durationMs", s.getUpdatedAt() - s.getCreatedAt());
        }
        return record;
    }

    /**
     * 从请求体解析调度配置
     */
    @SuppressWarnings("unchecked")
    private ScheduleConfig parseSchedule(Object scheduleObj) {
        // A missing or non-map schedule gets the same daily 09:00 default that fromMap uses for
        // null. Map keys are not checked to be strings, and fromMap only reads them by name.
        if (scheduleObj instanceof Map<?, ?> m) {
            return ScheduleConfig.fromMap((Map<String, Object>) m);
        }
        return new ScheduleConfig("daily", "09:00", null, null, null, null);
    }

    /**
     * 从请求体解析字符串列表字段，非列表时返回 null
     */
    private List<String> parseStringList(Object obj) {
        if (obj instanceof List<?> list) {
            // Non-string items, nulls included, are dropped, so ["a", 1, null] gives ["a"], and
            // the result is unmodifiable. A non-list value is passed on as null.
            return list.stream()
                    .filter(item -> item instanceof String)
                    .map(item -> (String) item)
                    .toList();
        }
        return null;
    }

    /**
     * 从请求体提取必填字符串，缺失时抛出异常
     */
    private String getRequiredString(Map<String, Object> body, String key) {
        Object value = body.get(key);
        // The value is returned untrimmed; only an empty or all-whitespace string is rejected.
        if (value instanceof String s && !s.isBlank()) {
            return s;
        }
        throw new IllegalArgumentException("Missing required field: " + key);
    }

    /**
     * Catches any IllegalArgumentException escaping a handler in this controller, for example from
     * getRequiredString, and answers 400 with its message.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> handleBadRequest(IllegalArgumentException e) {
        return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
    }
}
