/*
 * Captures a resumable snapshot of an agent run: session, goal, step index, the finished steps,
 * free-form plan and context maps, and session state such as mode, run state, pending
 * confirmations, checklist, scope contract, tool state, query snapshots and a message sequence
 * number. Instances come from the constructors, from one finished step via fromStep, or from live
 * session state via fromSessionState. merge folds another checkpoint into this one. toMap flattens
 * everything, using stepToMap for each AgentStep, and fromMap rebuilds an instance through
 * mapToStep, so the keys written by one side must match the keys read by the other.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.dto.AgentThought;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task Checkpoint
 *
 * 保存任务执行中的中间状态，支持中断后恢复执行。
 */
public class Checkpoint implements Serializable {

    /**
     * Java serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 检查点 ID
     */
    private String id;

    /**
     * 所属会话 ID
     */
    private String sessionId;

    /**
     * 任务目标描述
     */
    private String goal;

    /**
     * 当前步骤索引
     */
    private int stepIndex;

    /**
     * 已完成的步骤
     */
    private List<AgentStep> completedSteps = new ArrayList<>();

    /**
     * 计划快照
     */
    private Map<String, Object> planSnapshot = new HashMap<>();

    /**
     * 上下文数据快照
     */
    private Map<String, Object> contextData = new HashMap<>();

    /**
     * 创建时间
     */
    private long timestamp;

    /**
     * 检查点状态
     */
    private CheckpointStatus status;

    /**
     * 该检查点对应的消息序号
     */
    private Long messageSequenceId;

    /**
     * Stored as given; fromSessionState sets it, and toMap and fromMap carry it under the key
     * "mode".
     */
    private String mode;

    private String runState;

    /**
     * Kept non-null: the initializer and the setter both supply an empty list in place of null, as
     * for pendingConfirmations, checklistSnapshot and queryResultSnapshots.
     */
    private List<String> pendingConfirmationIds = new ArrayList<>();

    private List<Map<String, Object>> pendingConfirmations = new ArrayList<>();

    private List<Map<String, Object>> checklistSnapshot = new ArrayList<>();

    /**
     * Unlike the lists above, this may be null: the setter stores null as given, and
     * fromSessionState leaves it unset when no scope contract is passed.
     */
    private Map<String, Object> scopeContractSnapshot;

    /**
     * May be null; fromSessionState stores the caller's map itself rather than a copy, so later
     * changes the caller makes show up here.
     */
    private Map<String, Object> currentToolState;

    /**
     * 查询结果快照
     */
    private List<Map<String, Object>> queryResultSnapshots = new ArrayList<>();

    /**
     * 异步查询状态快照
     */
    private Map<String, Object> asyncQuerySnapshot;

    /**
     * 检查点状态
     */
    public enum CheckpointStatus {
        /** 已创建 */
        CREATED,
        /** 已保存 */
        SAVED,
        /** 已恢复 */
        RESTORED,
        /** 已过期 */
        EXPIRED
    }

    /**
     * Stamps the creation time and CREATED status but leaves id, sessionId and goal null; fromMap
     * starts here and then overwrites the timestamp and, when present, the status.
     */
    public Checkpoint() {
        this.timestamp = System.currentTimeMillis();
        this.status = CheckpointStatus.CREATED;
    }

    /**
     * Takes its id from generateId, so the id depends on the session, the step and the current
     * clock.
     */
    public Checkpoint(String sessionId, String goal, int stepIndex) {
        this();
        this.id = generateId(sessionId, stepIndex);
        this.sessionId = sessionId;
        this.goal = goal;
        this.stepIndex = stepIndex;
    }

    /**
     * 生成检查点 ID
     */
    public static String generateId(String sessionId, int stepIndex) {
        // Example: session "s1" at step 3 gives "s1-checkpoint-3-" followed by the current epoch
        // milliseconds; a null session is concatenated as the text "null".
        return sessionId + "-checkpoint-" + stepIndex + "-" + System.currentTimeMillis();
    }

    /**
     * 从步骤创建检查点
     */
    public static Checkpoint fromStep(String sessionId, String goal, int stepIndex,
                                      AgentStep step) {
        // The step must be non-null: it is added to completedSteps and then dereferenced for its
        // thought, action and observation, whose key parts are copied into contextData under the
        // "last..." keys.
        Checkpoint checkpoint = new Checkpoint(sessionId, goal, stepIndex);
        checkpoint.getCompletedSteps().add(step);
        if (step.getThought() != null) {
            // Written even when the content is null; HashMap accepts null values, so the key then
            // exists with a null value.
            checkpoint.getContextData().put("lastThought", step.getThought().getContent());
        }
        if (step.getAction() != null) {
            checkpoint.getContextData().put("lastAction", step.getAction().getTool());
            checkpoint.getContextData().put("lastActionArgs", step.getAction().getArgs());
        }
        if (step.getObservation() != null) {
            checkpoint.getContextData().put("lastObservationSuccess",
                step.getObservation().isSuccess());
            // Only the result is skipped when null; the success flag is recorded whenever an
            // observation exists.
            if (step.getObservation().getResult() != null) {
                checkpoint.getContextData().put("lastObservationResult",
                    step.getObservation().getResult());
            }
        }
        return checkpoint;
    }

    /**
     * Copies each incoming list and the scope contract map into new containers, so later additions
     * or removals by the caller do not change the snapshot; the elements, including nested maps,
     * stay shared. A null argument leaves the field at its default, which is an empty list, or
     * null for the scope contract.
     */
    public static Checkpoint fromSessionState(String sessionId, String goal, int stepIndex,
                                              String mode, String runState,
                                              List<String> pendingConfirmationIds,
                                              List<Map<String, Object>> pendingConfirmations,
                                              List<Map<String, Object>> checklist,
                                              Map<String, Object> scopeContract,
                                              Map<String, Object> currentToolState) {
        Checkpoint checkpoint = new Checkpoint(sessionId, goal, stepIndex);
        checkpoint.setMode(mode);
        checkpoint.setRunState(runState);
        if (pendingConfirmationIds != null) {
            checkpoint.setPendingConfirmationIds(new ArrayList<>(pendingConfirmationIds));
        }
        if (pendingConfirmations != null) {
            checkpoint.setPendingConfirmations(new ArrayList<>(pendingConfirmations));
        }
        if (checklist != null) {
            checkpoint.setChecklistSnapshot(new ArrayList<>(checklist));
        }
        if (scopeContract != null) {
            checkpoint.setScopeContractSnapshot(new HashMap<>(scopeContract));
        }
        // Stored by reference and not copied, unlike the arguments above.
        checkpoint.setCurrentToolState(currentToolState);
        return checkpoint;
    }

    /**
     * 合并检查点
     */
    public void merge(Checkpoint other) {
        // A null checkpoint is ignored and nothing changes.
        if (other == null) {
            return;
        }
        // Steps are appended with no duplicate check, so merging the same checkpoint twice lists
        // its steps twice; context keys from other overwrite equal keys here.
        this.completedSteps.addAll(other.getCompletedSteps());
        this.contextData.putAll(other.getContextData());
        // Keeps the furthest step reached: merging a checkpoint at step 5 into one at step 3
        // leaves 5, and the reverse also leaves 5. Id, status and the session-state snapshots are
        // not touched.
        this.stepIndex = Math.max(this.stepIndex, other.getStepIndex());
        // Reset to now, so after a merge the timestamp reflects the merge rather than creation.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 转换为 Map（用于序列化）
     */
    public Map<String, Object> toMap() {
        // Status must be non-null because its name is taken below. Lists and maps other than the
        // steps are put in by reference, so changing nested collections of the returned map
        // changes this checkpoint too.
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("sessionId", sessionId);
        map.put("goal", goal);
        map.put("stepIndex", stepIndex);
        map.put("timestamp", timestamp);
        map.put("status", status.name());

        // 序列化步骤
        List<Map<String, Object>> stepsData = new ArrayList<>();
        // Each step is converted through stepToMap so that fromMap can rebuild it with mapToStep.
        for (AgentStep step : completedSteps) {
            stepsData.add(stepToMap(step));
        }
        map.put("completedSteps", stepsData);

        map.put("planSnapshot", planSnapshot);
        map.put("contextData", contextData);
        map.put("mode", mode);
        map.put("runState", runState);
        map.put("pendingConfirmationIds", pendingConfirmationIds);
        map.put("pendingConfirmations", pendingConfirmations);
        map.put("checklistSnapshot", checklistSnapshot);
        map.put("scopeContractSnapshot", scopeContractSnapshot);
        map.put("currentToolState", currentToolState);
        // Empty query and async snapshots are left out; fromMap then keeps an empty list for the
        // former and null for the latter, so an empty async snapshot comes back as null.
        if (queryResultSnapshots != null && !queryResultSnapshots.isEmpty()) {
            map.put("queryResultSnapshots", queryResultSnapshots);
        }
        if (asyncQuerySnapshot != null && !asyncQuerySnapshot.isEmpty()) {
            map.put("asyncQuerySnapshot", asyncQuerySnapshot);
        }
        // May be null; fromMap accepts any Number here and ignores other values.
        map.put("messageSequenceId", messageSequenceId);

        return map;
    }

    /**
     * 从 Map 创建检查点
     */
    @SuppressWarnings("unchecked")
    public static Checkpoint fromMap(Map<String, Object> map) {
        // 必填字段缺失或损坏时直接抛 IAE
        Object rawId = map.get("id");
        Object rawSessionId = map.get("sessionId");
        Object rawTimestamp = map.get("timestamp");
        // id and sessionId only need to be present, while timestamp must be a Number because a
        // JSON reader may hand back Integer or Long; anything else fails with
        // IllegalArgumentException listing the keys found.
        if (rawId == null || rawSessionId == null || !(rawTimestamp instanceof Number)) {
            throw new IllegalArgumentException(
                    "checkpoint 必填字段缺失或损坏（需 id/sessionId/timestamp），实际 keys=" + map.keySet());
        }
        Checkpoint checkpoint = new Checkpoint();
        // A non-String id or sessionId still throws ClassCastException here, since the check above
        // only tests presence.
        checkpoint.setId((String) rawId);
        checkpoint.setSessionId((String) rawSessionId);
        checkpoint.setGoal((String) map.get("goal"));
        // stepIndex must be an Integer: a missing value fails when unboxed into the int setter,
        // and a Long fails the cast.
        checkpoint.setStepIndex((Integer) map.get("stepIndex"));
        checkpoint.setTimestamp(((Number) rawTimestamp).longValue());

        // With no status key the CREATED status from the constructor stays; a name that is not a
        // CheckpointStatus constant makes valueOf throw IllegalArgumentException.
        String statusStr = (String) map.get("status");
        if (statusStr != null) {
            checkpoint.setStatus(CheckpointStatus.valueOf(statusStr));
        }

        // 反序列化步骤
        List<Map<String, Object>> stepsData = (List<Map<String, Object>>) map.get("completedSteps");
        // Steps are rebuilt in list order, preserving the order toMap wrote them in.
        if (stepsData != null) {
            for (Map<String, Object> stepData : stepsData) {
                checkpoint.getCompletedSteps().add(mapToStep(stepData));
            }
        }

        // Maps and lists from the input are adopted as they are, not copied, so the checkpoint
        // shares them with the caller's map.
        Map<String, Object> planSnapshot = (Map<String, Object>) map.get("planSnapshot");
        if (planSnapshot != null) {
            checkpoint.setPlanSnapshot(planSnapshot);
        }

        Map<String, Object> contextData = (Map<String, Object>) map.get("contextData");
        if (contextData != null) {
            checkpoint.setContextData(contextData);
        }
        checkpoint.setMode((String) map.get("mode"));
        checkpoint.setRunState((String) map.get("runState"));
        List<String> pendingConfirmationIds = (List<String>) map.get("pendingConfirmationIds");
        if (pendingConfirmationIds != null) {
            checkpoint.setPendingConfirmationIds(pendingConfirmationIds);
        }
        List<Map<String, Object>> pendingConfirmations = (List<Map<String, Object>>) map.get("pendingConfirmations");
        if (pendingConfirmations != null) {
            checkpoint.setPendingConfirmations(pendingConfirmations);
        }
        List<Map<String, Object>> checklistSnapshot = (List<Map<String, Object>>) map.get("checklistSnapshot");
        if (checklistSnapshot != null) {
            checkpoint.setChecklistSnapshot(checklistSnapshot);
        }
        Map<String, Object> scopeContractSnapshot = (Map<String, Object>) map.get("scopeContractSnapshot");
        if (scopeContractSnapshot != null) {
            checkpoint.setScopeContractSnapshot(scopeContractSnapshot);
        }
        Map<String, Object> currentToolState = (Map<String, Object>) map.get("currentToolState");
        if (currentToolState != null) {
            checkpoint.setCurrentToolState(currentToolState);
        }
        List<Map<String, Object>> queryResultSnapshots = (List<Map<String, Object>>) map.get("queryResultSnapshots");
        if (queryResultSnapshots != null) {
            checkpoint.setQueryResultSnapshots(queryResultSnapshots);
        }
        Map<String, Object> asyncQuerySnapshot = (Map<String, Object>) map.get("asyncQuerySnapshot");
        if (asyncQuerySnapshot != null) {
            checkpoint.setAsyncQuerySnapshot(asyncQuerySnapshot);
        }
        Object seqRaw = map.get("messageSequenceId");
        // Any Number subtype is accepted and widened to long; a missing or non-numeric value
        // leaves the sequence id null.
        if (seqRaw instanceof Number n) {
            checkpoint.setMessageSequenceId(n.longValue());
        }
        return checkpoint;
    }

    /**
     * Counterpart of mapToStep: the key names written here are the ones mapToStep reads, so
     * renaming one side breaks restoring. Only content and reasoning of a thought, and tool and
     * args of an action, are kept.
     */
    private Map<String, Object> stepToMap(AgentStep step) {
        Map<String, Object> map = new HashMap<>();
        map.put("iteration", step.getIteration());

        if (step.getThought() != null) {
            Map<String, Object> thoughtMap = new HashMap<>();
            thoughtMap.put("content", step.getThought().getContent());
            thoughtMap.put("reasoning", step.getThought().getReasoning());
            map.put("thought", thoughtMap);
        }

        if (step.getAction() != null) {
            Map<String, Object> actionMap = new HashMap<>();
            actionMap.put("tool", step.getAction().getTool());
            actionMap.put("args", step.getAction().getArgs());
            map.put("action", actionMap);
        }

        if (step.getObservation() != null) {
            Map<String, Object> obsMap = new HashMap<>();
            obsMap.put("success", step.getObservation().isSuccess());
            obsMap.put("result", step.getObservation().getResult());
            obsMap.put("error", step.getObservation().getError());
            obsMap.put("duration", step.getObservation().getDuration());
            map.put("observation", obsMap);
        }

        return map;
    }

    @SuppressWarnings("unchecked")
    private static AgentStep mapToStep(Map<String, Object> map) {
        AgentStep step = new AgentStep();
        // Expects an Integer, as stepToMap writes it; a Long in the map fails the cast.
        step.setIteration((Integer) map.get("iteration"));

        Map<String, Object> thoughtMap = (Map<String, Object>) map.get("thought");
        if (thoughtMap != null) {
            AgentThought thought = new AgentThought();
            thought.setContent((String) thoughtMap.get("content"));
            thought.setReasoning((String) thoughtMap.get("reasoning"));
            step.setThought(thought);
        }

        Map<String, Object> actionMap = (Map<String, Object>) map.get("action");
        if (actionMap != null) {
            AgentAction action = new AgentAction();
            action.setTool((String) actionMap.get("tool"));
            action.setArgs((Map<String, Object>) actionMap.get("args"));
            step.setAction(action);
        }

        Map<String, Object> obsMap = (Map<String, Object>) map.get("observation");
        if (obsMap != null) {
            // A missing or false success flag is treated as a failure below.
            Boolean success = (Boolean) obsMap.get("success");
            // Read as a Number, since a generic JSON reader may give back an Integer for small values.
            Object rawDuration = obsMap.get("duration");
            // A missing duration stays null here and becomes 0 when the observation is built.
            Long duration = rawDuration != null ? Long.valueOf(((Number) rawDuration).longValue()) : null;
            String errorStr = null;
            Object errorObj = obsMap.get("error");
            if (errorObj != null) {
                // toString turns any non-string error value into text.
                errorStr = errorObj.toString();
            }

            AgentObservation observation;
            // Only one side of the observation survives a round trip: a successful step keeps its
            // result and drops any error, and a failed one keeps its error and drops any result.
            if (Boolean.TRUE.equals(success)) {
                observation = AgentObservation.success(obsMap.get("result"),
                    duration != null ? duration : 0);
            } else {
                observation = AgentObservation.failure(errorStr, duration != null ? duration : 0);
            }
            step.setObservation(observation);
        }

        return step;
    }

    // --- Getters / Setters ---

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    /**
     * Returns the live list; fromStep and fromMap add steps through it.
     */
    public List<AgentStep> getCompletedSteps() {
        return completedSteps;
    }

    /**
     * No null guard here, unlike the list setters further down, yet merge and toMap iterate this
     * list.
     */
    public void setCompletedSteps(List<AgentStep> completedSteps) {
        this.completedSteps = completedSteps;
    }

    public Map<String, Object> getPlanSnapshot() {
        return planSnapshot;
    }

    /**
     * Stored as given; toMap passes it through unchanged.
     */
    public void setPlanSnapshot(Map<String, Object> planSnapshot) {
        this.planSnapshot = planSnapshot;
    }

    public Map<String, Object> getContextData() {
        return contextData;
    }

    /**
     * Stored as given; merge calls putAll with another checkpoint's map, so a null map there
     * throws NullPointerException.
     */
    public void setContextData(Map<String, Object> contextData) {
        this.contextData = contextData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public CheckpointStatus getStatus() {
        return status;
    }

    /**
     * toMap takes the status name, so a null status set here makes toMap throw
     * NullPointerException.
     */
    public void setStatus(CheckpointStatus status) {
        this.status = status;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getRunState() {
        return runState;
    }

    public void setRunState(String runState) {
        this.runState = runState;
    }

    public List<String> getPendingConfirmationIds() {
        return pendingConfirmationIds;
    }

    public void setPendingConfirmationIds(List<String> pendingConfirmationIds) {
        // Null is replaced by an empty list, which keeps the getter non-null.
        this.pendingConfirmationIds = pendingConfirmationIds != null ? pendingConfirmationIds : new ArrayList<>();
    }

    public List<Map<String, Object>> getPendingConfirmations() {
        return pendingConfirmations;
    }

    public void setPendingConfirmations(List<Map<String, Object>> pendingConfirmations) {
        this.pendingConfirmations = pendingConfirmations != null ? pendingConfirmations : new ArrayList<>();
    }

    public List<Map<String, Object>> getChecklistSnapshot() {
        return checklistSnapshot;
    }

    public void setChecklistSnapshot(List<Map<String, Object>> checklistSnapshot) {
        this.checklistSnapshot = checklistSnapshot != null ? checklistSnapshot : new ArrayList<>();
    }

    public Map<String, Object> getScopeContractSnapshot() {
        return scopeContractSnapshot;
    }

    /**
     * Null is not replaced, so getScopeContractSnapshot may return null.
     */
    public void setScopeContractSnapshot(Map<String, Object> scopeContractSnapshot) {
        this.scopeContractSnapshot = scopeContractSnapshot;
    }

    public Map<String, Object> getCurrentToolState() {
        return currentToolState;
    }

    public void setCurrentToolState(Map<String, Object> currentToolState) {
        this.currentToolState = currentToolState;
    }

    public List<Map<String, Object>> getQueryResultSnapshots() {
        return queryResultSnapshots;
    }

    public void setQueryResultSnapshots(List<Map<String, Object>> queryResultSnapshots) {
        this.queryResultSnapshots = queryResultSnapshots != null ? queryResultSnapshots : new ArrayList<>();
    }

    public Map<String, Object> getAsyncQuerySnapshot() {
        return asyncQuerySnapshot;
    }

    /**
     * Null is allowed; toMap writes this only when it is non-null and non-empty.
     */
    public void setAsyncQuerySnapshot(Map<String, Object> asyncQuerySnapshot) {
        this.asyncQuerySnapshot = asyncQuerySnapshot;
    }

    public Long getMessageSequenceId() {
        return messageSequenceId;
    }

    /**
     * Boxed so that a checkpoint with no sequence number holds null.
     */
    public void setMessageSequenceId(Long messageSequenceId) {
        this.messageSequenceId = messageSequenceId;
    }
}
