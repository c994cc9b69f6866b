package com.mivelor.server.scheduler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 用户定时任务：按 {@link ScheduleConfig} 触发，把 prompt 交给 agent 执行。
 * 以 {@link #toMap()} / {@link #fromMap(Map)} 持久化到 registry.json。
 */
public class ScheduledTask {

    private String id;
    private String name;
    private String prompt;
    private ScheduleConfig schedule;
    private String connectionId;
    private String projectName;
    private List<String> semanticDomains;
    private String mode;
    private List<String> skills;
    /**
     * New tasks start enabled. fromMap keeps that unless the stored value is false.
     */
    private boolean enabled = true;
    private long nextFireTime;
    private long version;
    private long createdAt;
    private long updatedAt;
    private String lastExecutionSessionId;
    private long lastExecutionAt;
    private String lastExecutionStatus;

    /**
     * createdAt and updatedAt start at the same instant. fromMap overwrites both with stored
     * values when they are present.
     */
    public ScheduledTask(String id, String name, String prompt, ScheduleConfig schedule) {
        this.id = id;
        this.name = name;
        this.prompt = prompt;
        this.schedule = schedule;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = createdAt;
    }

    public static String generateId() {
        // This keeps the first 12 hex digits of a random UUID with its dashes removed, so the id
        // is "task_" plus 12 characters, 17 in all.
        return "task_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public void touch() {
        updatedAt = System.currentTimeMillis();
    }

    public void incrementVersion() {
        version++;
    }

    /**
     * The keys match those read by fromMap. Null fields stay as entries, and the schedule is
     * nested as its own map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("prompt", prompt);
        map.put("schedule", schedule != null ? schedule.toMap() : null);
        map.put("connectionId", connectionId);
        map.put("projectName", projectName);
        map.put("semanticDomains", semanticDomains);
        map.put("mode", mode);
        map.put("skills", skills);
        map.put("enabled", enabled);
        map.put("nextFireTime", nextFireTime);
        map.put("version", version);
        map.put("createdAt", createdAt);
        map.put("updatedAt", updatedAt);
        map.put("lastExecutionSessionId", lastExecutionSessionId);
        map.put("lastExecutionAt", lastExecutionAt);
        map.put("lastExecutionStatus", lastExecutionStatus);
        return map;
    }

    /** Returns null for an entry that is not a task (no id or prompt). */
    @SuppressWarnings("unchecked")
    public static ScheduledTask fromMap(Map<String, Object> map) {
        // An entry without a String id or prompt yields null rather than an exception, so callers
        // must skip nulls.
        if (map == null || !(map.get("id") instanceof String id) || !(map.get("prompt") instanceof String prompt)) {
            return null;
        }
        ScheduledTask task = new ScheduledTask(id, (String) map.get("name"), prompt,
                ScheduleConfig.fromMap(map.get("schedule") instanceof Map<?, ?> m ? (Map<String, Object>) m : null));
        // The plain String casts throw ClassCastException when a stored value has another type.
        // Non-list values for the two lists fall back to null instead.
        task.connectionId = (String) map.get("connectionId");
        task.projectName = (String) map.get("projectName");
        // The list is taken as stored, without a copy and without checking its element types.
        task.semanticDomains = map.get("semanticDomains") instanceof List<?> l ? (List<String>) l : null;
        task.mode = (String) map.get("mode");
        task.skills = map.get("skills") instanceof List<?> l ? (List<String>) l : null;
        // Only an explicit false disables the task; a missing or non-boolean value leaves it
        // enabled.
        task.enabled = !Boolean.FALSE.equals(map.get("enabled"));
        task.nextFireTime = longOf(map.get("nextFireTime"), 0L);
        task.version = longOf(map.get("version"), 0L);
        // A missing createdAt keeps the construction time. A missing updatedAt then falls back to
        // that createdAt.
        task.createdAt = longOf(map.get("createdAt"), task.createdAt);
        task.updatedAt = longOf(map.get("updatedAt"), task.createdAt);
        task.lastExecutionSessionId = (String) map.get("lastExecutionSessionId");
        task.lastExecutionAt = longOf(map.get("lastExecutionAt"), 0L);
        task.lastExecutionStatus = (String) map.get("lastExecutionStatus");
        return task;
    }

    private static long longOf(Object value, long fallback) {
        // Any Number is accepted, since a parsed JSON value may be an Integer, Long or Double. A
        // double such as 1.9 becomes 1.
        return value instanceof Number n ? n.longValue() : fallback;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPrompt() { return prompt; }
    public void setPrompt(String prompt) { this.prompt = prompt; }
    public ScheduleConfig getSchedule() { return schedule; }
    public void setSchedule(ScheduleConfig schedule) { this.schedule = schedule; }
    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
    public String getProjectName() { return projectName; }
    public void setProjectName(String projectName) { this.projectName = projectName; }
    public List<String> getSemanticDomains() { return semanticDomains; }
    public void setSemanticDomains(List<String> semanticDomains) { this.semanticDomains = semanticDomains; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public List<String> getSkills() { return skills; }
    public void setSkills(List<String> skills) { this.skills = skills; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public long getNextFireTime() { return nextFireTime; }
    public void setNextFireTime(long nextFireTime) { this.nextFireTime = nextFireTime; }
    public long getVersion() { return version; }
    public long getCreatedAt() { return createdAt; }
    public void setLastExecutionSessionId(String lastExecutionSessionId) { this.lastExecutionSessionId = lastExecutionSessionId; }
    public void setLastExecutionAt(long lastExecutionAt) { this.lastExecutionAt = lastExecutionAt; }
    public void setLastExecutionStatus(String lastExecutionStatus) { this.lastExecutionStatus = lastExecutionStatus; }
}
