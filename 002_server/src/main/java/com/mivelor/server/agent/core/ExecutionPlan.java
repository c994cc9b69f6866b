/*
 * Holds a multi-step plan and its progress: a goal, an ordered list of PlanStep entries, a cursor
 * into that list and a status string, plus optional template, timing and execution-need data. The
 * navigation methods move the cursor and derive completion and a percentage from it. The editing
 * methods skip, insert and reorder steps in place and refresh updatedAt. toMap and fromMap convert
 * to and from a plain map of strings, numbers, lists and maps, and deepCopy is built on that round
 * trip, so a copy keeps only what both of them handle.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.ExecutionNeed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 执行计划数据模型
 */
public class ExecutionPlan {

    private String id;
    private String goal;
    private List<PlanStep> steps;
    private Map<String, Object> templateMatch;
    /**
     * Index of the current step in steps. It may equal steps.size(), which isComplete treats as
     * finished.
     */
    private int currentStepIndex = 0;
    /**
     * Starting status until a caller or fromMap sets another value.
     */
    private String status = "planning";
    private long createdAt = System.currentTimeMillis();
    private long updatedAt = System.currentTimeMillis();
    /**
     * Written by toMap, but fromMap does not read it back.
     */
    private Map<String, Object> timings;
    private boolean degraded;  // 是否降级
    private ExecutionNeed executionNeed;  // 执行策略需求

    // ─── Getters / Setters ───

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getGoal() { return goal; }
    public void setGoal(String goal) { this.goal = goal; }

    public List<PlanStep> getSteps() { return steps; }
    public void setSteps(List<PlanStep> steps) { this.steps = steps; }

    public Map<String, Object> getTemplateMatch() { return templateMatch; }
    public void setTemplateMatch(Map<String, Object> templateMatch) { this.templateMatch = templateMatch; }

    public int getCurrentStepIndex() { return currentStepIndex; }
    public void setCurrentStepIndex(int currentStepIndex) { this.currentStepIndex = currentStepIndex; }

    public String getStatus() { return status; }
    /**
     * Of the setters, only this one refreshes updatedAt; the editing methods below also refresh
     * it.
     */
    public void setStatus(String status) {
        this.status = status;
        this.updatedAt = System.currentTimeMillis();
    }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    public boolean isDegraded() { return degraded; }
    public void setDegraded(boolean degraded) { this.degraded = degraded; }

    public ExecutionNeed getExecutionNeed() { return executionNeed; }
    public void setExecutionNeed(ExecutionNeed executionNeed) { this.executionNeed = executionNeed; }

    public Map<String, Object> getTimings() { return timings; }
    public void setTimings(Map<String, Object> timings) { this.timings = timings; }

    // ─── 执行状态导航方法 ───

    /**
     * 获取当前步骤
     */
    public PlanStep getCurrentStep() {
        // Returns null when there are no steps or the cursor has run past the last step.
        if (steps != null && currentStepIndex < steps.size()) {
            return steps.get(currentStepIndex);
        }
        return null;
    }

    /**
     * 推进到下一步（已在最后一步时不变）
     */
    public void advanceStep() {
        // The cursor stops at the last index, so advanceStep alone never makes a non-empty plan
        // complete; reaching steps.size() takes setCurrentStepIndex or fromMap.
        if (steps != null && currentStepIndex < steps.size() - 1) {
            currentStepIndex++;
            this.updatedAt = System.currentTimeMillis();
        }
    }

    public boolean isComplete() {
        // A plan with no steps counts as complete.
        if (steps == null || steps.isEmpty()) return true;
        return currentStepIndex >= steps.size();
    }

    public int getProgress() {
        if (steps == null || steps.isEmpty()) return 0;
        // Integer division rounds down: cursor 2 of 5 steps gives 40, and cursor 1 of 3 gives 33.
        return currentStepIndex * 100 / steps.size();
    }

    /**
     * 计划中是否存在 pending 或 running 的步骤。
     */
    public boolean hasExecutableSteps() {
        if (steps == null || steps.isEmpty()) return false;
        // Checks each step's own status rather than the cursor, so a pending step before the
        // cursor still counts.
        return steps.stream().anyMatch(step -> "pending".equals(step.getStatus())
                || "running".equals(step.getStatus()));
    }

    public int getStepCount() {
        return steps != null ? steps.size() : 0;
    }

    /**
     * 序列化为 Map
     */
    public Map<String, Object> toMap() {
        return toMap(true);
    }

    /**
     * With includeStepResults false, each step's result, which may be large, is left out; error
     * and every other field are kept.
     */
    public Map<String, Object> toMap(boolean includeStepResults) {
        // A HashMap, so the key order in the output is not fixed.
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("goal", goal);
        map.put("status", status);
        // progress is derived and written for readers only; fromMap does not read it back.
        map.put("progress", getProgress());
        map.put("currentStepIndex", currentStepIndex);
        map.put("createdAt", createdAt);
        map.put("updatedAt", updatedAt);

        if (templateMatch != null && !templateMatch.isEmpty()) {
            // Copied into a new map so that later changes to the plan's map do not show in the
            // output. The values themselves are shared.
            map.put("templateMatch", new LinkedHashMap<>(templateMatch));
        }
        if (executionNeed != null) {
            // Stored as the enum constant name; fromMap passes it back through
            // ExecutionNeed.fromPlannerDeclaration.
            map.put("executionNeed", executionNeed.name());
        }

        List<Map<String, Object>> stepsList = new ArrayList<>();
        if (steps != null) {
            for (PlanStep step : steps) {
                // Optional step fields are written only when set, non-empty or non-default, so an
                // absent key means the default. args is put as the same map object, not a copy,
                // and startedAtMs is never written.
                Map<String, Object> stepMap = new HashMap<>();
                stepMap.put("id", step.getId());
                stepMap.put("description", step.getDescription());
                stepMap.put("tool", step.getTool());
                stepMap.put("args", step.getArgs());
                stepMap.put("status", step.getStatus());
                if (includeStepResults && step.getResult() != null) {
                    stepMap.put("result", step.getResult());
                }
                if (step.getError() != null) {
                    stepMap.put("error", step.getError());
                }
                if (step.getRetryCount() > 0) {
                    stepMap.put("retryCount", step.getRetryCount());
                }
                if (step.getSkipReason() != null) {
                    stepMap.put("skipReason", step.getSkipReason());
                }
                if (step.getCheckId() != null) {
                    stepMap.put("checkId", step.getCheckId());
                }
                if (step.getHypothesisId() != null) {
                    stepMap.put("hypothesisId", step.getHypothesisId());
                }
                if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
                    stepMap.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
                }
                if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
                    stepMap.put("outputs", new ArrayList<>(step.getOutputs()));
                }
                if (step.getParallelGroup() != null) {
                    stepMap.put("parallelGroup", step.getParallelGroup());
                }
                // Written only when true; fromMap treats a missing key as false.
                if (step.isAsync()) {
                    stepMap.put("async", true);
                }
                if (step.getDependsOn() != null && !step.getDependsOn().isEmpty()) {
                    stepMap.put("dependsOn", new ArrayList<>(step.getDependsOn()));
                }
                if (step.getInstanceId() != null) {
                    stepMap.put("instanceId", step.getInstanceId());
                }
                if (step.getAsyncFutureId() != null) {
                    stepMap.put("asyncFutureId", step.getAsyncFutureId());
                }
                if (step.getAsyncStatus() != null) {
                    stepMap.put("asyncStatus", step.getAsyncStatus());
                }
                stepsList.add(stepMap);
            }
        }
        map.put("steps", stepsList);

        if (timings != null && !timings.isEmpty()) {
            map.put("timings", new LinkedHashMap<>(timings));
        }
        return map;
    }

    /**
     * Returns null for null or empty input. id, goal, status, description and tool are cast
     * directly, so a value of another type raises ClassCastException. Numeric fields accept any
     * Number and are narrowed to int or long. degraded and timings are not read.
     */
    public static ExecutionPlan fromMap(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        ExecutionPlan plan = new ExecutionPlan();
        plan.setId((String) map.get("id"));
        plan.setGoal((String) map.get("goal"));
        // getOrDefault applies the default only when the key is absent, so an explicit null status
        // stays null. setStatus also stamps updatedAt with the current time, which the persisted
        // updatedAt read below overwrites, so this call must stay before that read.
        plan.setStatus((String) map.getOrDefault("status", "planning"));
        Object currentStepIndex = map.get("currentStepIndex");
        if (currentStepIndex instanceof Number) {
            plan.setCurrentStepIndex(((Number) currentStepIndex).intValue());
        }
        Object createdAt = map.get("createdAt");
        if (createdAt instanceof Number) {
            plan.setCreatedAt(((Number) createdAt).longValue());
        }
        Object updatedAt = map.get("updatedAt");
        if (updatedAt instanceof Number) {
            plan.setUpdatedAt(((Number) updatedAt).longValue());
        }
        // The persisted map object is used as is, through an unchecked cast, so its key types are
        // not checked and no copy is made.
        if (map.get("templateMatch") instanceof Map<?, ?> matchMap) {
            plan.setTemplateMatch((Map<String, Object>) matchMap);
        }
        // Called even when the key is missing, in which case it receives null.
        plan.setExecutionNeed(ExecutionNeed.fromPlannerDeclaration(map.get("executionNeed")));
        List<PlanStep> restoredSteps = new ArrayList<>();
        Object stepsObj = map.get("steps");
        if (stepsObj instanceof List<?> stepList) {
            // Items that are not maps are skipped without error.
            for (Object item : stepList) {
                if (item instanceof Map<?, ?> itemMap) {
                    Map<String, Object> stepMap = (Map<String, Object>) itemMap;
                    PlanStep step = new PlanStep();
                    step.setId((String) stepMap.get("id"));
                    step.setDescription((String) stepMap.get("description"));
                    // Canonicalize the persisted tool name.
                    step.setTool(PlanStepSynchronizer.normalizePlanTool((String) stepMap.get("tool")));
                    if (stepMap.get("args") instanceof Map<?, ?> argsMap) {
                        step.setArgs((Map<String, Object>) argsMap);
                    }
                    // The same rule as the plan status: "pending" is the default only when the key
                    // is absent.
                    step.setStatus((String) stepMap.getOrDefault("status", "pending"));
                    step.setResult(stepMap.get("result"));
                    Object errorObj = stepMap.get("error");
                    // Non-string errors are kept as their String.valueOf text.
                    step.setError(errorObj != null ? String.valueOf(errorObj) : null);
                    Object skipReasonObj = stepMap.get("skipReason");
                    if (skipReasonObj != null) {
                        step.setSkipReason(String.valueOf(skipReasonObj));
                    }
                    Object retryCount = stepMap.get("retryCount");
                    if (retryCount instanceof Number) {
                        step.setRetryCount(((Number) retryCount).intValue());
                    }
                    if (stepMap.get("checkId") != null) {
                        step.setCheckId(String.valueOf(stepMap.get("checkId")));
                    }
                    if (stepMap.get("hypothesisId") != null) {
                        step.setHypothesisId(String.valueOf(stepMap.get("hypothesisId")));
                    }
                    if (stepMap.get("acceptanceCriteria") instanceof List<?> acceptance) {
                        // Elements are turned into strings, and Stream.toList yields an
                        // unmodifiable list, so callers must replace these lists rather than edit
                        // them.
                        step.setAcceptanceCriteria(acceptance.stream().map(String::valueOf).toList());
                    }
                    if (stepMap.get("outputs") instanceof List<?> outputs) {
                        step.setOutputs(outputs.stream().map(String::valueOf).toList());
                    }
                    if (stepMap.get("parallelGroup") != null) {
                        step.setParallelGroup(String.valueOf(stepMap.get("parallelGroup")));
                    }
                    // Only a real Boolean true sets async; a string "true" is ignored.
                    if (Boolean.TRUE.equals(stepMap.get("async"))) {
                        step.setAsync(true);
                    }
                    if (stepMap.get("dependsOn") instanceof List<?> dependsOnValues) {
                        step.setDependsOn(dependsOnValues.stream().map(String::valueOf).toList());
                    }
                    if (stepMap.get("instanceId") != null) {
                        step.setInstanceId(String.valueOf(stepMap.get("instanceId")));
                    }
                    if (stepMap.get("asyncFutureId") != null) {
                        step.setAsyncFutureId(String.valueOf(stepMap.get("asyncFutureId")));
                    }
                    if (stepMap.get("asyncStatus") != null) {
                        step.setAsyncStatus(String.valueOf(stepMap.get("asyncStatus")));
                    }
                    restoredSteps.add(step);
                }
            }
        }
        // Even without a steps entry the plan gets an empty ArrayList, so steps is never null
        // after fromMap.
        plan.setSteps(restoredSteps);
        return plan;
    }

    // ─── 内部类 ───

    /**
     * 计划步骤
     */
    public static class PlanStep {
        private String id;
        private String description;
        private String tool;
        private Map<String, Object> args;
        /**
         * New steps start as pending, which is the state skipStep, reorderPendingSteps and
         * hasExecutableSteps look for.
         */
        private String status = "pending";
        private Object result;
        private String error;
        private String skipReason;
        /**
         * toMap writes retryCount only when it is above zero.
         */
        private int retryCount = 0;
        /** 该步骤要验证的检查项 ID */
        private String checkId;
        /** 该步骤要验证的假设 ID */
        private String hypothesisId;
        /** 并行组 ID：相同 parallelGroup 的步骤可并行执行 */
        private String parallelGroup;
        /** 自定义验收标准 */
        private List<String> acceptanceCriteria;
        /** 自定义产物/输出 */
        private List<String> outputs;
        /** 本轮执行开始时间（毫秒） */
        private long startedAtMs;

        // ── 计划级异步编排字段 ──
        /** 是否异步提交 */
        private boolean async;
        /** 依赖的步骤 id */
        private List<String> dependsOn;
        /** 该步对应候选实体的枚举实例键 */
        private String instanceId;
        /** 异步提交后绑定的 futureId */
        private String asyncFutureId;
        /** 异步状态 */
        private String asyncStatus;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getTool() { return tool; }
        public void setTool(String tool) { this.tool = tool; }
        public Map<String, Object> getArgs() { return args; }
        public void setArgs(Map<String, Object> args) { this.args = args; }
        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
        public Object getResult() { return result; }
        public void setResult(Object result) { this.result = result; }
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
        public String getSkipReason() { return skipReason; }
        public void setSkipReason(String skipReason) { this.skipReason = skipReason; }
        public int getRetryCount() { return retryCount; }
        public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
        public String getCheckId() { return checkId; }
        public void setCheckId(String checkId) { this.checkId = checkId; }
        public String getHypothesisId() { return hypothesisId; }
        public void setHypothesisId(String hypothesisId) { this.hypothesisId = hypothesisId; }
        public List<String> getAcceptanceCriteria() { return acceptanceCriteria; }
        public void setAcceptanceCriteria(List<String> acceptanceCriteria) { this.acceptanceCriteria = acceptanceCriteria; }
        public List<String> getOutputs() { return outputs; }
        public void setOutputs(List<String> outputs) { this.outputs = outputs; }
        public long getStartedAtMs() { return startedAtMs; }
        public void setStartedAtMs(long startedAtMs) { this.startedAtMs = startedAtMs; }
        public String getParallelGroup() { return parallelGroup; }
        public void setParallelGroup(String parallelGroup) { this.parallelGroup = parallelGroup; }
        public boolean isAsync() { return async; }
        public void setAsync(boolean async) { this.async = async; }
        public List<String> getDependsOn() { return dependsOn; }
        public void setDependsOn(List<String> dependsOn) { this.dependsOn = dependsOn; }
        public String getInstanceId() { return instanceId; }
        public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
        public String getAsyncFutureId() { return asyncFutureId; }
        public void setAsyncFutureId(String asyncFutureId) { this.asyncFutureId = asyncFutureId; }
        public String getAsyncStatus() { return asyncStatus; }
        public void setAsyncStatus(String asyncStatus) { this.asyncStatus = asyncStatus; }
    }

    // ═══ 可修改计划方法 ═══

    /**
     * 跳过指定步骤（仅 pending 步骤可跳过）
     */
    public boolean skipStep(String stepId) {
        // stepId must be non-null, since it is the receiver of equals. Only the first step with a
        // matching id is examined; if that step is not pending, the method returns false without
        // looking further.
        if (steps == null) return false;
        for (PlanStep step : steps) {
            if (stepId.equals(step.getId())) {
                if (!"pending".equals(step.getStatus())) return false;
                step.setStatus("skipped");
                updatedAt = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    /**
     * 在指定步骤后插入新步骤（未找到时插入到开头）
     */
    public PlanStep insertStep(String afterStepId, String description, String tool, Map<String, Object> args) {
        if (steps == null) steps = new ArrayList<>();
        PlanStep newStep = new PlanStep();
        // The id comes from the current millisecond clock.
        newStep.setId("step-" + System.currentTimeMillis());
        newStep.setDescription(description);
        newStep.setTool(tool);
        newStep.setArgs(args);
        newStep.setStatus("pending");

        // Stays 0 when afterStepId is null or not found, so the new step goes first.
        int insertIdx = 0;
        if (afterStepId != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (afterStepId.equals(steps.get(i).getId())) {
                    insertIdx = i + 1;
                    break;
                }
            }
        }
        steps.add(insertIdx, newStep);
        // Keeps the cursor on the same step when the insert lands before it. Example: with steps
        // [a,b,c] and cursor 2 (c), inserting after a puts the new step at index 1 and moves the
        // cursor to 3, still c. Inserting after the step just before the cursor makes insertIdx
        // equal to the cursor, which is not bumped, so the new step becomes the current one.
        if (insertIdx < currentStepIndex) {
            currentStepIndex++;
        }
        updatedAt = System.currentTimeMillis();
        return newStep;
    }

    /**
     * 重排 <b>仅待执行 (status=pending)</b> 的步骤。
     *
     * <p>非 pending 步骤按原相对顺序排在最前；随后是 {@code orderedPendingIds} 中列出的 pending 步骤
     * （不属于 pending 集合的 id 忽略），其余 pending 步骤按原有相对顺序追加到末尾。</p>
     */
    public boolean reorderPendingSteps(List<String> orderedPendingIds) {
        // Returns false only for a missing step list or id list; otherwise it reorders and returns
        // true, even when nothing moves. A step with a null status counts as non-pending.
        if (steps == null || orderedPendingIds == null) return false;

        // 非 pending 步骤保持原相对顺序，排在最前
        List<PlanStep> anchored = steps.stream()
                .filter(step -> !"pending".equals(step.getStatus()))
                .collect(Collectors.toList());

        // pending 步骤按原相对顺序收集
        Map<String, PlanStep> pendingMap = new LinkedHashMap<>();
        for (PlanStep s : steps) {
            if ("pending".equals(s.getStatus())) pendingMap.put(s.getId(), s);
        }
        // Example: steps [a done, b pending, c running, d pending, e pending] with ids [e, x, b]
        // give [a, c, e, b, d]. a and c keep their places at the front, x is not pending and is
        // ignored, and d is appended.
        List<PlanStep> reordered = new ArrayList<>(anchored);
        for (String id : orderedPendingIds) {
            // remove makes each pending step placeable only once, so a repeated id in the payload
            // is ignored after its first use.
            PlanStep s = pendingMap.remove(id);
            if (s != null) {
                reordered.add(s);
            }
        }
        // 未在载荷中出现的 pending 步骤补到末尾，不丢步骤
        reordered.addAll(pendingMap.values());

        // Clears and refills the same list object, so anyone holding the list sees the new order,
        // and the list must be mutable. currentStepIndex is left unchanged.
        steps.clear();
        steps.addAll(reordered);
        updatedAt = System.currentTimeMillis();
        return true;
    }

    /**
     * 深拷贝
     */
    public ExecutionPlan deepCopy() {
        // Round-trips through toMap(true) and fromMap. The step list, the string lists and
        // templateMatch get new containers, but each step's args map and result are the same
        // objects as in the original. Tool names are normalized again. degraded, timings and
        // startedAtMs are not carried over, so the copy has false, null and 0.
        return ExecutionPlan.fromMap(this.toMap());
    }
}
