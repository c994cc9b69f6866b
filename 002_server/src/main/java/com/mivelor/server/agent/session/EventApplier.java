/*
 * Turns agent execution events into a Session's execution view, a map of plain maps and lists
 * holding taskType, steps, toolCalls, diagnostics and summary fields. applyExecutionEvent is the
 * entry point: it copies the event payload, syncs session metadata and the plan projection into
 * the view, hands the event to one apply or diagnostic method by type, and then syncs again so the
 * view reflects what the handler changed. Steps and tool calls are found through a chain of
 * lookups (step id, tool call id, plan index, step index, active step, tool name) and are created
 * when none matches. Diagnostics are upserted by id or type, and debug entries are capped.
 * applyCompleteEvent asserts that the caller holds the session's stateLock, and no method here
 * takes a lock of its own while mutating the shared view.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.event.ToolResultBlockSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventApplier {

    private static final Logger log = LoggerFactory.getLogger(EventApplier.class);

    /**
     * Receives the session id and the message text for each assistant_message event with non-blank
     * content. The execution view keeps no copy of that text.
     */
    private final BiConsumer<String, String> messageSink;

    /**
     * Limit on debug-severity diagnostics per session. In this class only the observability
     * fallback creates debug entries, and eviction runs only after such an entry is added.
     */
    private static final int DEBUG_DIAGNOSTIC_CAP = 100;

    public EventApplier(BiConsumer<String, String> messageSink) {
        this.messageSink = messageSink;
    }

    /**
     * Returns without effect for a null session or a blank type. Handlers get a shallow
     * LinkedHashMap copy of rawData, or an empty map when it is null, so they never receive a null
     * payload. Nested maps inside it are still shared with the caller.
     */
    void applyExecutionEvent(Session s, String type, Map<String, Object> rawData) {
        if (s == null || type == null || type.isBlank()) return;

        Map<String, Object> data = rawData != null ? new LinkedHashMap<>(rawData) : new LinkedHashMap<>();
        // Syncing before dispatch gives handlers current mode, runState and plan-derived steps, so
        // plan steps can be found by plan index.
        syncExecutionViewMetadata(s);
        syncExecutionViewPlanProjection(s);

        // Some event names share a handler: tool_call with action, and tool_result with
        // observation. Three types update state and then record a diagnostic. Unknown types become
        // debug diagnostics instead of being dropped.
        switch (type) {
            case "task_type_changed" -> {
                applyTaskTypeChangedEvent(s, data);
                appendTaskTypeChangedDiagnostic(s, data);
            }
            case "task_contract_built" -> applyTaskContractBuiltEvent(s, data);
            case "progress_updated" -> applyProgressUpdatedEvent(s, data);
            case "stagnation_detected" -> applyStagnationDetectedEvent(s, data);
            case "thought" -> applyThoughtEvent(s, data);
            case "step_start" -> applyStepStartEvent(s, data);
            case "tool_call", "action" -> applyToolCallEvent(s, data);
            case "tool_result", "observation" -> applyToolResultEvent(s, data);
            case "step_complete" -> applyStepCompleteEvent(s, data);
            case "finish_deferred" -> {
                applyFinishDeferredEvent(s, data);
                appendFinishDeferredDiagnostic(s, data);
            }
            case "completion_guard_blocked" -> {
                applyCompletionGuardBlockedEvent(s, data);
                appendCompletionGuardBlockedDiagnostic(s, data);
            }

            case "query_status" -> applyQueryStatusEvent(s, data);
            case "plan_step_auto_skipped" -> appendPlanStepAutoSkippedDiagnostic(s, data);
            case "plan_step_order_blocked" -> appendPlanStepOrderBlockedDiagnostic(s, data);

            case "unexpected_tool_blocked" -> appendUnexpectedToolBlockedDiagnostic(s, data);
            case "complete" -> applyCompleteEvent(s, data);
            case "error" -> applyErrorEvent(s, data);
            case "assistant_message" -> {
                // An assistant message clears currentThought, so the view stops showing the
                // reasoning that came before it. The text is then forwarded to messageSink under
                // the session id.
                String msg = SessionStateSupport.firstNonBlankString(data.get("content"));
                if (msg != null && !msg.isBlank()) {
                    s.ensureExecutionView().put("currentThought", null);
                    messageSink.accept(s.getId(), msg);
                }
            }
            default -> appendObservabilityFallbackDiagnostic(s, type, data);
        }

        // The second sync picks up what the handler changed. For example, after applyCompleteEvent
        // sets a terminal status, it fills completedAt and terminalAt, and it promotes a running
        // step when activeStepId was cleared.
        syncExecutionViewMetadata(s);
        syncExecutionViewPlanProjection(s);
    }

    /**
     * Builds a new taskType map and puts it in place of the old one instead of merging. Fields
     * such as contractSummary, missingDeliverables or stagnationStatus survive only when this
     * event carries them again. The type comes from taskType or value, and when neither gives one
     * nothing changes.
     */
    void applyTaskTypeChangedEvent(Session s, Map<String, Object> data) {
        String taskType = SessionStateSupport.firstNonBlankString(data.get("taskType"), data.get("value"));
        if (taskType == null) return;

        Map<String, Object> persisted = new LinkedHashMap<>();
        persisted.put("value", taskType);
        SessionStateSupport.putIfPresent(persisted, "source", SessionStateSupport.firstNonBlankString(data.get("source")));
        SessionStateSupport.putIfPresent(persisted, "reason", SessionStateSupport.firstNonBlankString(data.get("reason")));
        SessionStateSupport.putIfPresent(persisted, "routeCategory", SessionStateSupport.firstNonBlankString(data.get("routeCategory")));
        SessionStateSupport.putIfPresent(persisted, "directSkillName", SessionStateSupport.firstNonBlankString(data.get("directSkillName")));
        // A flag is stored only when the payload holds a real Boolean. A string such as "true" is
        // ignored.
        if (data.get("simpleQueryFastPath") instanceof Boolean simpleQueryFastPath) {
            persisted.put("simpleQueryFastPath", simpleQueryFastPath);
        }
        if (data.get("directSkillRoute") instanceof Boolean directSkillRoute) {
            persisted.put("directSkillRoute", directSkillRoute);
        }
        persisted.put("updatedAt", System.currentTimeMillis());
        // A profile that is missing or not a map becomes an empty map, so the profile lookups
        // below never fail. For each field the event's own value is passed before the profile
        // value.
        Map<String, Object> profile = data.get("profile") instanceof Map<?, ?> profileMap
                ? (Map<String, Object>) profileMap
                : Collections.emptyMap();
        SessionStateSupport.copyTaskTypeField(persisted, "primaryIntent", data.get("primaryIntent"), profile.get("primaryIntent"));
        SessionStateSupport.copyTaskTypeField(persisted, "secondaryIntents", data.get("secondaryIntents"), profile.get("secondaryIntents"));
        SessionStateSupport.copyTaskTypeField(persisted, "workflow", data.get("workflow"), profile.get("workflow"));
        SessionStateSupport.copyTaskTypeField(persisted, "dataAccessMode", data.get("dataAccessMode"), profile.get("dataAccessMode"));
        SessionStateSupport.copyTaskTypeField(persisted, "deliverables", data.get("deliverables"), profile.get("deliverables"));
        SessionStateSupport.copyTaskTypeField(persisted, "completionPolicy", data.get("completionPolicy"), profile.get("completionPolicy"));
        SessionStateSupport.copyTaskTypeField(persisted, "evidenceRequirement", data.get("evidenceRequirement"), profile.get("evidenceRequirement"));
        SessionStateSupport.copyTaskTypeField(persisted, "mutationRisk", data.get("mutationRisk"), profile.get("mutationRisk"));
        SessionStateSupport.copyTaskTypeField(persisted, "loopBudget", data.get("loopBudget"), profile.get("loopBudget"));
        SessionStateSupport.copyTaskTypeField(persisted, "confidence", data.get("confidence"), profile.get("confidence"));
        SessionStateSupport.copyTaskTypeField(persisted, "profileVersion", data.get("profileVersion"), profile.get("profileVersion"));
        SessionStateSupport.copyTaskTypeField(persisted, "refinementCount", data.get("refinementCount"), profile.get("refinementCount"));
        SessionStateSupport.copyTaskTypeField(persisted, "refinementReason", data.get("refinementReason"), profile.get("refinementReason"));
        // These four fields take only the event's own value and have no profile fallback.
        SessionStateSupport.copyTaskTypeField(persisted, "contractSummary", data.get("contractSummary"));
        SessionStateSupport.copyTaskTypeField(persisted, "missingDeliverables", data.get("missingDeliverables"));
        SessionStateSupport.copyTaskTypeField(persisted, "missingEvidence", data.get("missingEvidence"));
        SessionStateSupport.copyTaskTypeField(persisted, "stagnationStatus", data.get("stagnationStatus"));
        // reasoningDepth falls back to profile itself. The other reasoning fields fall back to
        // profile.attributes, a map nested inside profile, which is empty when absent or not a
        // map.
        Map<String, Object> attributes = profile.get("attributes") instanceof Map<?, ?> attributeMap
                ? (Map<String, Object>) attributeMap
                : Collections.emptyMap();
        SessionStateSupport.copyTaskTypeField(persisted, "reasoningDepth", data.get("reasoningDepth"), profile.get("reasoningDepth"));
        SessionStateSupport.copyTaskTypeField(persisted, "reasoningAutoDepth", data.get("reasoningAutoDepth"), attributes.get("reasoningAutoDepth"));
        SessionStateSupport.copyTaskTypeField(persisted, "reasoningProfile", data.get("reasoningProfile"), attributes.get("reasoningProfile"));
        SessionStateSupport.copyTaskTypeField(persisted, "reasoningCapability", data.get("reasoningCapability"), attributes.get("reasoningCapability"));
        SessionStateSupport.copyTaskTypeField(persisted, "reasoningExecutionMode", data.get("reasoningExecutionMode"), attributes.get("reasoningExecutionMode"));
        SessionStateSupport.copyTaskTypeField(persisted, "reasoningDowngraded", data.get("reasoningDowngraded"), attributes.get("reasoningDowngraded"));
        SessionStateSupport.copyTaskTypeField(persisted, "reasoningDowngradeReason", data.get("reasoningDowngradeReason"),
                attributes.get("reasoningDowngradeReason"));
        // Puts the new map over the old one. A reference obtained earlier through
        // getOrCreateExecutionTaskType now points to a map that is no longer in the view.
        s.ensureExecutionView().put("taskType", persisted);
    }

    /**
     * Merges the profile and a contract summary into taskType, then replaces the
     * task_contract_built diagnostic. taskType is created only when profile or contract is
     * non-empty. With both empty and no existing taskType, the method returns before writing any
     * diagnostic.
     */
    void applyTaskContractBuiltEvent(Session s, Map<String, Object> data) {
        if (s == null || data == null) return;

        Map<String, Object> profile = data.get("profile") instanceof Map<?, ?> profileMap
                ? (Map<String, Object>) profileMap
                : Collections.emptyMap();
        Map<String, Object> contract = data.get("contract") instanceof Map<?, ?> contractMap
                ? (Map<String, Object>) contractMap
                : Collections.emptyMap();

        Map<String, Object> taskType = getOrCreateExecutionTaskType(s, !profile.isEmpty() || !contract.isEmpty());
        if (taskType == null) return;

        SessionStateSupport.mergeTaskTypeProfile(taskType, profile);
        // An empty summary removes the earlier contractSummary. A contract rebuilt without content
        // therefore also clears the required list that applyProgressUpdatedEvent compares against.
        Map<String, Object> contractSummary = SessionStateSupport.buildContractSummary(contract);
        if (!contractSummary.isEmpty()) {
            taskType.put("contractSummary", contractSummary);
        } else {
            taskType.remove("contractSummary");
        }

        taskType.put("updatedAt", System.currentTimeMillis());

        // Each present part becomes a labelled fragment, with the " + " separators from
        // formatDeliverableLabels swapped for the Chinese enumeration comma. Fragments are joined
        // with the full-width semicolon after the base text. With no parts, only the base text
        // remains.
        List<String> requiredDeliverables = SessionStateSupport.toStringList(contractSummary.get("requiredDeliverables"));
        List<String> forbiddenDeliverables = SessionStateSupport.toStringList(contractSummary.get("forbiddenDeliverables"));
        String requiredEvidence = SessionStateSupport.firstNonBlankString(contractSummary.get("requiredEvidence"));
        List<String> summaryParts = new ArrayList<>();
        if (requiredDeliverables != null && !requiredDeliverables.isEmpty()) {
            summaryParts.add("必须交付 " + SessionStateSupport.formatDeliverableLabels(requiredDeliverables).replace(" + ", "、"));
        }
        if (forbiddenDeliverables != null && !forbiddenDeliverables.isEmpty()) {
            summaryParts.add("禁止额外交付 " + SessionStateSupport.formatDeliverableLabels(forbiddenDeliverables).replace(" + ", "、"));
        }
        if (requiredEvidence != null) {
            summaryParts.add("证据要求 " + requiredEvidence);
        }
        Map<String, Object> details = new LinkedHashMap<>();
        if (!contractSummary.isEmpty()) {
            details.putAll(contractSummary);
        }
        // Passing true removes every earlier task_contract_built diagnostic, so only the latest
        // contract appears. The details hold the full contract summary.
        upsertExecutionDiagnostic(s, SessionStateSupport.buildExecutionDiagnostic(
                "task_contract_built",
                summaryParts.isEmpty() ? "完成合同已建立" : "完成合同已建立：" + String.join("；", summaryParts),
                "info",
                details
        ), true);
    }

    /**
     * Recomputes missingDeliverables as the contract's required list minus acquiredDeliverables,
     * and clears stagnation when noProgressTurns is 0. It then merges the counters into the
     * session's progress snapshot and replaces the progress_updated diagnostic. Without a taskType
     * only the snapshot and the diagnostic are updated.
     */
    void applyProgressUpdatedEvent(Session s, Map<String, Object> data) {
        if (s == null || data == null) return;

        Map<String, Object> taskType = getOrCreateExecutionTaskType(s, false);
        if (taskType != null) {
            Map<String, Object> contractSummary = taskType.get("contractSummary") instanceof Map<?, ?> contractMap
                    ? (Map<String, Object>) contractMap
                    : Collections.emptyMap();
            List<String> requiredDeliverables = SessionStateSupport.toStringList(contractSummary.get("requiredDeliverables"));
            List<String> acquiredDeliverables = SessionStateSupport.toStringList(data.get("acquiredDeliverables"));
            // The missing list is recomputed only when both lists exist, and it keeps the order of
            // the required list. Required [report, chart] with acquired [chart] stores [report].
            // Acquired [chart, report] removes the key.
            if (requiredDeliverables != null && acquiredDeliverables != null) {
                List<String> missingDeliverables = requiredDeliverables.stream()
                        .filter(deliverable -> !acquiredDeliverables.contains(deliverable))
                        .toList();
                if (!missingDeliverables.isEmpty()) {
                    taskType.put("missingDeliverables", new ArrayList<>(missingDeliverables));
                } else {
                    taskType.remove("missingDeliverables");
                }
            }
            // A count of zero means the run moved forward again, so the earlier stagnation status
            // is dropped. A positive or absent count leaves it in place.
            Integer noProgressTurns = SessionStateSupport.firstPresentInteger(data.get("noProgressTurns"));
            if (noProgressTurns != null && noProgressTurns == 0) {
                taskType.remove("stagnationStatus");
            }
            taskType.put("updatedAt", System.currentTimeMillis());
        }

        // Starts from a copy of the previous snapshot, so fields missing from this event keep
        // their earlier values. The stored snapshot is replaced rather than changed in place, and
        // an empty result is stored as null.
        Map<String, Object> snapshot = s.getLatestProgressSnapshot() != null
                ? new LinkedHashMap<>(s.getLatestProgressSnapshot())
                : new LinkedHashMap<>();
        SessionStateSupport.copyTaskTypeField(snapshot, "completedSteps", data.get("completedSteps"));
        SessionStateSupport.copyTaskTypeField(snapshot, "totalSteps", data.get("totalSteps"));
        SessionStateSupport.copyTaskTypeField(snapshot, "acquiredDeliverables", data.get("acquiredDeliverables"));
        SessionStateSupport.copyTaskTypeField(snapshot, "evidenceCount", data.get("evidenceCount"));
        SessionStateSupport.copyTaskTypeField(snapshot, "noProgressTurns", data.get("noProgressTurns"));
        SessionStateSupport.copyTaskTypeField(snapshot, "phase", data.get("phase"));
        s.setLatestProgressSnapshot(snapshot.isEmpty() ? null : snapshot);

        // The summary is built from this event's values only, not from the merged snapshot.
        // completedSteps 2, totalSteps 5 and evidenceCount 3 give a plan progress part reading 2/5
        // and an evidence part counting 3. Progress parts are joined with the full-width comma.
        Integer completedSteps = SessionStateSupport.firstPresentInteger(data.get("completedSteps"));
        Integer totalSteps = SessionStateSupport.firstPresentInteger(data.get("totalSteps"));
        List<String> acquiredDeliverables = SessionStateSupport.toStringList(data.get("acquiredDeliverables"));
        Integer evidenceCount = SessionStateSupport.firstPresentInteger(data.get("evidenceCount"));
        Integer noProgressTurns = SessionStateSupport.firstPresentInteger(data.get("noProgressTurns"));
        String phase = SessionStateSupport.firstNonBlankString(data.get("phase"));
        List<String> summaryParts = new ArrayList<>();
        if (completedSteps != null && totalSteps != null) {
            summaryParts.add("计划进度 " + completedSteps + "/" + totalSteps);
        }
        if (acquiredDeliverables != null && !acquiredDeliverables.isEmpty()) {
            summaryParts.add("已获得 " + acquiredDeliverables.size() + " 类交付物");
        }
        if (evidenceCount != null) {
            summaryParts.add("证据 " + evidenceCount + " 条");
        }
        Map<String, Object> details = new LinkedHashMap<>();
        SessionStateSupport.copyTaskTypeField(details, "completedSteps", completedSteps);
        SessionStateSupport.copyTaskTypeField(details, "totalSteps", totalSteps);
        if (acquiredDeliverables != null && !acquiredDeliverables.isEmpty()) {
            details.put("acquiredDeliverables", new ArrayList<>(acquiredDeliverables));
        }
        SessionStateSupport.copyTaskTypeField(details, "evidenceCount", evidenceCount);
        SessionStateSupport.copyTaskTypeField(details, "noProgressTurns", noProgressTurns);
        SessionStateSupport.putIfPresent(details, "phase", phase);
        // Severity is warning whenever noProgressTurns is positive, for example 2 turns without
        // progress. It is info for 0 or when the count is absent.
        upsertExecutionDiagnostic(s, SessionStateSupport.buildExecutionDiagnostic(
                "progress_updated",
                summaryParts.isEmpty() ? "进展已更新" : "进展已更新：" + String.join("，", summaryParts),
                (noProgressTurns != null && noProgressTurns > 0) ? "warning" : "info",
                details
        ), true);
    }

    /**
     * Writes the stagnation status only into an existing taskType. Without one the method returns
     * before adding any diagnostic.
     */
    void applyStagnationDetectedEvent(Session s, Map<String, Object> data) {
        if (s == null || data == null) return;

        Map<String, Object> taskType = getOrCreateExecutionTaskType(s, false);
        if (taskType == null) return;

        String action = SessionStateSupport.firstNonBlankString(data.get("action"));
        String reason = SessionStateSupport.firstNonBlankString(data.get("reason"));
        // With both values the status reads "action: reason"; for example, replan and stale data
        // give "replan: stale data". With only one of them, that one stands alone, and with
        // neither the status is left unchanged.
        String stagnationStatus = action != null && reason != null
                ? action + ": " + reason
                : SessionStateSupport.firstNonBlankString(action, reason);
        if (stagnationStatus != null) {
            taskType.put("stagnationStatus", stagnationStatus);
            taskType.put("updatedAt", System.currentTimeMillis());
        }

        Map<String, Object> details = new LinkedHashMap<>();
        SessionStateSupport.putIfPresent(details, "action", action);
        SessionStateSupport.putIfPresent(details, "reason", reason);
        // The event's suggestedActions list is stored under the key suggestedNextActions, the same
        // key the completion guard diagnostic uses.
        List<String> suggestedActions = SessionStateSupport.toStringList(data.get("suggestedActions"));
        if (suggestedActions != null && !suggestedActions.isEmpty()) {
            details.put("suggestedNextActions", new ArrayList<>(suggestedActions));
        }
        upsertExecutionDiagnostic(s, SessionStateSupport.buildExecutionDiagnostic(
                "stagnation_detected",
                action != null ? "检测到停滞：" + action : "检测到停滞",
                "warning",
                details
        ), true);
    }

    /**
     * Builds the task_type_changed diagnostic from the same payload that applyTaskTypeChangedEvent
     * stored. Deliverables come from the event, or from profile when the event's list is null.
     */
    void appendTaskTypeChangedDiagnostic(Session s, Map<String, Object> data) {
        String taskType = SessionStateSupport.firstNonBlankString(data.get("taskType"), data.get("value"));
        if (taskType == null) return;

        List<String> deliverables = SessionStateSupport.toStringList(data.get("deliverables"));
        if (deliverables == null && data.get("profile") instanceof Map<?, ?> profileMap) {
            deliverables = SessionStateSupport.toStringList(profileMap.get("deliverables"));
        }
        boolean directSkillRoute = Boolean.TRUE.equals(data.get("directSkillRoute"));
        boolean simpleQueryFastPath = Boolean.TRUE.equals(data.get("simpleQueryFastPath"));
        // The direct-skill badge takes priority over the fast-path badge. A direct route without a
        // skill name shows unknown, and with neither flag true the badge is empty.
        String routeBadge = directSkillRoute
                ? "（Direct Skill: " + SessionStateSupport.firstNonBlankString(data.get("directSkillName"), "unknown") + "）"
                : (simpleQueryFastPath ? "（Fast Path）" : "");
        String deliverableSummary = (deliverables != null && !deliverables.isEmpty())
                ? "，预期产出：" + SessionStateSupport.formatDeliverableLabels(deliverables)
                : "";
        Map<String, Object> details = new LinkedHashMap<>();
        SessionStateSupport.putIfPresent(details, "taskType", taskType);
        SessionStateSupport.putIfPresent(details, "source", SessionStateSupport.firstNonBlankString(data.get("source")));
        SessionStateSupport.putIfPresent(details, "routeCategory", SessionStateSupport.firstNonBlankString(data.get("routeCategory")));
        SessionStateSupport.putIfPresent(details, "reason", SessionStateSupport.firstNonBlankString(data.get("reason")));
        if (data.get("simpleQueryFastPath") instanceof Boolean simple) {
            details.put("simpleQueryFastPath", simple);
        }
        if (data.get("directSkillRoute") instanceof Boolean direct) {
            details.put("directSkillRoute", direct);
        }
        SessionStateSupport.putIfPresent(details, "directSkillName", SessionStateSupport.firstNonBlankString(data.get("directSkillName")));
        if (deliverables != null && !deliverables.isEmpty()) {
            details.put("deliverables", new ArrayList<>(deliverables));
        }
        Map<String, Object> diagnostic = SessionStateSupport.buildExecutionDiagnostic(
                "task_type_changed",
                "任务类型已锁定为 Type " + taskType + routeBadge + deliverableSummary,
                "info",
                details
        );
        // Only events whose source is plan_reconciler replace earlier task_type_changed
        // diagnostics. Other sources append, so the timeline keeps each change of type unless two
        // diagnostics share an id.
        upsertExecutionDiagnostic(s, diagnostic, "plan_reconciler".equals(SessionStateSupport.firstNonBlankString(data.get("source"))));
    }

    /**
     * Appends without replacing, so each deferral stays on the timeline. Only values of the
     * expected kind are copied, and nested maps go through deepCopyObject.
     */
    void appendFinishDeferredDiagnostic(Session s, Map<String, Object> data) {
        Map<String, Object> details = new LinkedHashMap<>();
        if (data.get("toolExecutionSuccess") instanceof Boolean toolExecutionSuccess) {
            details.put("toolExecutionSuccess", toolExecutionSuccess);
        }
        if (data.get("deferred") instanceof Boolean deferred) {
            details.put("deferred", deferred);
        }
        if (data.get("deliverableStatus") instanceof Map<?, ?> deliverableStatus) {
            details.put("deliverableStatus", SessionStateSupport.deepCopyObject(deliverableStatus));
        }
        if (data.get("taskProfile") instanceof Map<?, ?> taskProfile) {
            details.put("taskProfile", SessionStateSupport.deepCopyObject(taskProfile));
        }
        upsertExecutionDiagnostic(s, SessionStateSupport.buildExecutionDiagnostic(
                "finish_deferred",
                "最终收口已延后，等待完成条件校验",
                "info",
                details
        ), false);
    }

    /**
     * Appends a warning diagnostic, then mirrors the missing lists into taskType. A list that is
     * present but empty removes the taskType key. An absent list leaves the key untouched.
     */
    void appendCompletionGuardBlockedDiagnostic(Session s, Map<String, Object> data) {
        List<String> missingDeliverables = SessionStateSupport.toStringList(data.get("missingDeliverables"));
        List<String> missingEvidence = SessionStateSupport.toStringList(data.get("missingEvidence"));
        Map<String, Object> details = new LinkedHashMap<>();
        SessionStateSupport.putIfPresent(details, "reason", SessionStateSupport.firstNonBlankString(data.get("reason")));
        SessionStateSupport.copyTaskTypeField(details, "attempts", data.get("attempts"));
        if (missingDeliverables != null && !missingDeliverables.isEmpty()) {
            details.put("missingDeliverables", new ArrayList<>(missingDeliverables));
        }
        if (missingEvidence != null && !missingEvidence.isEmpty()) {
            details.put("missingEvidence", new ArrayList<>(missingEvidence));
        }
        SessionStateSupport.putIfPresent(details, "blockCode", SessionStateSupport.firstNonBlankString(data.get("blockCode")));
        List<String> suggestedNextActions = SessionStateSupport.toStringList(data.get("suggestedNextActions"));
        if (suggestedNextActions != null && !suggestedNextActions.isEmpty()) {
            details.put("suggestedNextActions", new ArrayList<>(suggestedNextActions));
        }
        // attempts 3 adds a suffix counting three finish attempts. When firstPresentInteger gives
        // nothing, there is no suffix.
        String attempts = SessionStateSupport.firstPresentInteger(data.get("attempts")) != null
                ? "（已尝试 finish " + SessionStateSupport.firstPresentInteger(data.get("attempts")) + " 次）"
                : "";
        upsertExecutionDiagnostic(s, SessionStateSupport.buildExecutionDiagnostic(
                "completion_guard_blocked",
                "完成条件未满足" + attempts,
                "warning",
                details
        ), false);
        // taskType is only read here, never created. Without one, the missing lists live only in
        // the diagnostic.
        Map<String, Object> taskType = getOrCreateExecutionTaskType(s, false);
        if (taskType != null) {
            if (missingDeliverables != null) {
                if (!missingDeliverables.isEmpty()) {
                    taskType.put("missingDeliverables", new ArrayList<>(missingDeliverables));
                } else {
                    taskType.remove("missingDeliverables");
                }
            }
            if (missingEvidence != null) {
                if (!missingEvidence.isEmpty()) {
                    taskType.put("missingEvidence", new ArrayList<>(missingEvidence));
                } else {
                    taskType.remove("missingEvidence");
                }
            }
            taskType.put("updatedAt", System.currentTimeMillis());
        }
    }

    /**
     * planStepIndex is shown plus one, so index 0 reads as step 1. The details keep the unshifted
     * index. The tool name falls back to unknown.
     */
    void appendPlanStepAutoSkippedDiagnostic(Session s, Map<String, Object> data) {
        Integer planStepIndex = SessionStateSupport.firstPresentInteger(data.get("planStepIndex"));
        String tool = SessionStateSupport.firstNonBlankString(data.get("tool"), "unknown");
        String summary = planStepIndex != null
                ? "已自动跳过步骤 " + (planStepIndex + 1) + "：" + tool
                : "已自动跳过步骤：" + tool;
        Map<String, Object> details = new LinkedHashMap<>();
        SessionStateSupport.copyTaskTypeField(details, "planStepIndex", planStepIndex);
        SessionStateSupport.putIfPresent(details, "tool", tool);
        SessionStateSupport.putIfPresent(details, "reason", SessionStateSupport.firstNonBlankString(data.get("reason")));
        upsertExecutionDiagnostic(s, SessionStateSupport.buildExecutionDiagnostic(
                "plan_step_auto_skipped",
                summary,
                "info",
                details
        ), false);
    }

    /**
     * The summary names the expected step's description first, then its index, then a general
     * message. Unlike the auto-skip summary, the index is shown exactly as given, without adding
     * one.
     */
    void appendPlanStepOrderBlockedDiagnostic(Session s, Map<String, Object> data) {
        Integer expectedPlanStepIndex = SessionStateSupport.firstPresentInteger(data.get("expectedPlanStepIndex"));
        String expectedDescription = SessionStateSupport.firstNonBlankString(data.get("expectedDescription"));
        String summary = expectedDescription != null
                ? "未执行：需先完成「" + expectedDescription + "」"
                : expectedPlanStepIndex != null
                ? "未执行：需先完成步骤 " + expectedPlanStepIndex
                : "未执行：计划顺序受阻";
        Map<String, Object> details = new LinkedHashMap<>();
        SessionStateSupport.putIfPresent(details, "tool", SessionStateSupport.firstNonBlankString(data.get("tool")));
        // Both indexes are copied from the raw event values, not from the parsed Integer used for
        // the summary.
        SessionStateSupport.copyTaskTypeField(details, "requestedPlanStepIndex", data.get("requestedPlanStepIndex"));
        SessionStateSupport.copyTaskTypeField(details, "expectedPlanStepIndex", data.get("expectedPlanStepIndex"));
        SessionStateSupport.putIfPresent(details, "expectedDescription", expectedDescription);
        SessionStateSupport.putIfPresent(details, "requestedDescription", SessionStateSupport.firstNonBlankString(data.get("requestedDescription")));
        SessionStateSupport.putIfPresent(details, "reason", SessionStateSupport.firstNonBlankString(data.get("reason")));
        upsertExecutionDiagnostic(s, SessionStateSupport.buildExecutionDiagnostic(
                "plan_step_order_blocked",
                summary,
                "warning",
                details
        ), false);
    }

    /**
     * The event's reason, when present, becomes the summary. Otherwise the summary is a fixed
     * message naming the tool, or unknown.
     */
    void appendUnexpectedToolBlockedDiagnostic(Session s, Map<String, Object> data) {
        String tool = SessionStateSupport.firstNonBlankString(data.get("tool"), "unknown");
        String summary = SessionStateSupport.firstNonBlankString(data.get("reason"), "无需重复调用 " + tool + "。");
        Map<String, Object> details = new LinkedHashMap<>();
        SessionStateSupport.putIfPresent(details, "tool", tool);
        SessionStateSupport.putIfPresent(details, "expectedTool", SessionStateSupport.firstNonBlankString(data.get("expectedTool")));
        SessionStateSupport.putIfPresent(details, "expectedDescription", SessionStateSupport.firstNonBlankString(data.get("expectedDescription")));
        SessionStateSupport.putIfPresent(details, "reason", SessionStateSupport.firstNonBlankString(data.get("reason")));
        upsertExecutionDiagnostic(s, SessionStateSupport.buildExecutionDiagnostic(
                "unexpected_tool_blocked",
                summary,
                "warning",
                details
        ), false);
    }

    /**
     * Delegates to SessionStateSupport. applyStepStartEvent stores the result as the step's
     * thought only when it is non-empty.
     */
    Map<String, Object> buildStepThoughtPayload(Map<String, Object> data) {
        return SessionStateSupport.buildStepThoughtPayload(data);
    }

    /**
     * Delegates to SessionStateSupport. applyToolResultEvent treats an empty result as a signal to
     * remove any stored resultMeta.
     */
    Map<String, Object> extractExecutionResultMeta(Map<String, Object> data) {
        return SessionStateSupport.extractExecutionResultMeta(data);
    }

    /**
     * Returns the live taskType map inside the view, so callers change view state directly. A
     * value under taskType that is not a map counts as absent, and with createIfMissing it is
     * overwritten by a new empty map.
     */
    Map<String, Object> getOrCreateExecutionTaskType(Session s, boolean createIfMissing) {
        if (s == null) return null;
        Map<String, Object> view = s.ensureExecutionView();
        if (view.get("taskType") instanceof Map<?, ?> existing) {
            return (Map<String, Object>) existing;
        }
        if (!createIfMissing) return null;
        Map<String, Object> created = new LinkedHashMap<>();
        view.put("taskType", created);
        return created;
    }

    List<Map<String, Object>> getExecutionViewDiagnostics(Session s) {
        return getExecutionViewList(s.ensureExecutionView(), "diagnostics");
    }

    /**
     * Unknown event types become debug diagnostics. Their details are a shallow copy of the whole
     * payload, and their summary is a fixed prefix plus the type. Each one is appended rather than
     * replaced, so repeated events build up until eviction trims them.
     */
    void appendObservabilityFallbackDiagnostic(Session s, String type, Map<String, Object> data) {
        if (s == null || type == null || type.isBlank()) return;
        Map<String, Object> details = data != null && !data.isEmpty()
                ? new LinkedHashMap<>(data)
                : new LinkedHashMap<>();
        Map<String, Object> diagnostic = SessionStateSupport.buildExecutionDiagnostic(
                type,
                "[观测事件] " + type,
                "debug",
                details
        );
        // When buildExecutionDiagnostic returns an empty map, nothing is stored and eviction is
        // skipped.
        if (diagnostic.isEmpty()) {
            return;
        }
        upsertExecutionDiagnostic(s, diagnostic, false);

        evictOldestDebugDiagnosticsIfNeeded(s);
    }

    /** Drops the oldest debug-level diagnostics once there are more than the cap. */
    private void evictOldestDebugDiagnosticsIfNeeded(Session s) {
        List<Map<String, Object>> diagnostics = getExecutionViewDiagnostics(s);
        // When the total is at most the cap, the debug entries cannot exceed it, so the stream
        // count is skipped.
        if (diagnostics.size() <= DEBUG_DIAGNOSTIC_CAP) return;
        long debugCount = diagnostics.stream()
                .filter(d -> "debug".equals(d.get("severity")))
                .count();
        if (debugCount <= DEBUG_DIAGNOSTIC_CAP) return;
        // Walks the list from oldest to newest and removes debug entries until exactly the cap
        // remains. With 103 debug entries among 120, the first 3 debug entries go and every
        // non-debug entry stays.
        long toEvict = debugCount - DEBUG_DIAGNOSTIC_CAP;
        Iterator<Map<String, Object>> it = diagnostics.iterator();
        while (it.hasNext() && toEvict > 0) {
            Map<String, Object> d = it.next();
            if ("debug".equals(d.get("severity"))) {
                it.remove();
                toEvict--;
            }
        }
    }

    /**
     * Removes any entry with the same id and, with replaceExistingType, every entry of the same
     * type, then appends a copy at the end. An upserted diagnostic therefore always moves to the
     * newest position. A diagnostic without an id or type removes only what the other rule
     * matches.
     */
    void upsertExecutionDiagnostic(Session s, Map<String, Object> diagnostic, boolean replaceExistingType) {
        if (s == null || diagnostic == null || diagnostic.isEmpty()) return;
        List<Map<String, Object>> diagnostics = getExecutionViewDiagnostics(s);
        String diagnosticId = SessionStateSupport.firstNonBlankString(diagnostic.get("id"));
        String diagnosticType = SessionStateSupport.firstNonBlankString(diagnostic.get("type"));
        diagnostics.removeIf(existing -> existing != null && (
                (diagnosticId != null && diagnosticId.equals(existing.get("id")))
                        || (replaceExistingType && diagnosticType != null && diagnosticType.equals(existing.get("type")))
        ));
        // The turn id is stamped onto the copy, so the caller's map stays unchanged. A diagnostic
        // that already names a turn keeps it.
        Map<String, Object> copy = (Map<String, Object>) SessionStateSupport.deepCopyObject(diagnostic);
        if (s.getCurrentTurnId() != null && copy.get("turnId") == null) {
            copy.put("turnId", s.getCurrentTurnId());
        }
        diagnostics.add(copy);
    }

    /**
     * Only the latest thought is kept. content is tried before thought, and an event with neither
     * leaves the current thought as it is.
     */
    void applyThoughtEvent(Session s, Map<String, Object> data) {
        String thought = SessionStateSupport.firstNonBlankString(data.get("content"), data.get("thought"));
        if (thought == null || thought.isBlank()) return;
        s.ensureExecutionView().put("currentThought", thought);
    }

    /**
     * Reuses the step found by the completion lookup or the running active step, or else creates
     * one. It then marks the step running with a fresh startedAt and makes it active. The view's
     * own startedAt is set once, at the first step start.
     */
    void applyStepStartEvent(Session s, Map<String, Object> data) {
        Map<String, Object> step = getOrCreateStep(s, data, true);
        if (step == null) return;

        String tool = SessionStateSupport.firstNonBlankString(data.get("tool"));
        // description falls back to title.
        SessionStateSupport.putIfPresent(step, "description",
                SessionStateSupport.firstNonBlankString(data.get("description"), data.get("title")));
        SessionStateSupport.putIfPresent(step, "tool", tool);
        if (data.get("args") instanceof Map<?, ?> args) {
            step.put("args", SessionStateSupport.deepCopyObject(args));
        }

        SessionStateSupport.putIfPresent(step, "thoughtSummary", SessionStateSupport.firstNonBlankString(data.get("thought"), data.get("content")));
        SessionStateSupport.putIfPresent(step, "actionSummary", SessionStateSupport.firstNonBlankString(data.get("nextAction"), data.get("next_action")));

        Map<String, Object> thoughtPayload = buildStepThoughtPayload(data);
        if (!thoughtPayload.isEmpty()) step.put("thought", thoughtPayload);

        // stepIndex falls back to iteration, and planStepIndex to startedPlanStepIndex.
        SessionStateSupport.copyNumberIfPresent(step, "stepIndex", data.get("stepIndex"), data.get("iteration"));
        SessionStateSupport.copyNumberIfPresent(step, "planStepIndex", data.get("planStepIndex"), data.get("startedPlanStepIndex"));
        SessionStateSupport.putIfPresent(step, "toolCallId", SessionStateSupport.firstNonBlankString(data.get("toolCallId"), data.get("id")));
        step.put("status", "running");
        step.put("startedAt", System.currentTimeMillis());

        if ("finish".equals(tool)) {
            // A restarted finish step starts clean of earlier guard/deferral state.
            step.remove("guardReason");
            step.remove("deferred");
        }

        Map<String, Object> view = s.ensureExecutionView();
        view.put("activeStepId", step.get("id"));
        if (!view.containsKey("startedAt")) {
            view.put("startedAt", System.currentTimeMillis());
        }
    }

    void applyToolCallEvent(Session s, Map<String, Object> data) {
        String toolCallId = SessionStateSupport.firstNonBlankString(data.get("toolCallId"), data.get("id"));
        String tool = SessionStateSupport.firstNonBlankString(data.get("tool"), data.get("name"));
        Map<String, Object> step = getOrCreateStep(s, data, true);
        // Read before this event overwrites the step's toolCallId, so it still holds the call the
        // step belonged to beforehand. The detail migration at the end depends on it.
        String previousStepToolCallId = step != null ? SessionStateSupport.firstNonBlankString(step.get("toolCallId")) : null;

        if (step != null) {
            SessionStateSupport.putIfPresent(step, "tool", tool);
            // The step keeps its own description when the event brings none.
            SessionStateSupport.putIfPresent(step, "description",
                    SessionStateSupport.firstNonBlankString(data.get("description"), (String) step.get("description")));
            SessionStateSupport.putIfPresent(step, "toolCallId", toolCallId);
            if (data.get("args") instanceof Map<?, ?> args) {
                step.put("args", SessionStateSupport.deepCopyObject(args));
            }
            SessionStateSupport.copyNumberIfPresent(step, "planStepIndex", data.get("planStepIndex"));
            SessionStateSupport.putIfPresent(step, "planStepId", SessionStateSupport.firstNonBlankString(data.get("planStepId")));
            // A step that is already completed, failed or blocked keeps its status. Only a new or
            // pending step moves to running.
            if (step.get("status") == null || "pending".equals(step.get("status"))) {
                step.put("status", "running");
            }
            s.ensureExecutionView().put("activeStepId", step.get("id"));
        }

        // Without an id no tool call record is created or updated. The step changes above still
        // apply.
        if (toolCallId == null || toolCallId.isBlank()) return;
        List<Map<String, Object>> toolCalls = getExecutionViewToolCalls(s);
        Map<String, Object> toolCall = findToolCall(toolCalls, toolCallId);
        if (toolCall == null) {
            toolCall = new LinkedHashMap<>();
            toolCall.put("id", toolCallId);
            if (s.getCurrentTurnId() != null) {
                toolCall.put("turnId", s.getCurrentTurnId());
            }
            toolCalls.add(toolCall);
        }
        // Every call event restarts its record: status goes back to running and startedAt is
        // reset, even for an id seen before.
        toolCall.put("status", "running");
        toolCall.put("startedAt", System.currentTimeMillis());
        SessionStateSupport.putIfPresent(toolCall, "tool", tool);
        SessionStateSupport.putIfPresent(toolCall, "description", SessionStateSupport.firstNonBlankString(data.get("description")));
        if (data.get("args") instanceof Map<?, ?> args) {
            toolCall.put("args", SessionStateSupport.deepCopyObject(args));
        }
        SessionStateSupport.copyNumberIfPresent(toolCall, "stepIndex", data.get("stepIndex"), data.get("iteration"));
        SessionStateSupport.copyNumberIfPresent(toolCall, "planStepIndex", data.get("planStepIndex"));
        SessionStateSupport.putIfPresent(toolCall, "planStepId", SessionStateSupport.firstNonBlankString(data.get("planStepId")));
        // This stepId link is what findStepForToolResult, findStepForQueryStatus and
        // shouldKeepToolCallDisplay follow from a call to its step.
        if (step != null) {
            toolCall.put("stepId", step.get("id"));
        }

        // The step now belongs to a new tool call; move its earlier result details to the previous one.
        if (step != null && previousStepToolCallId != null && toolCallId != null
                && !Objects.equals(previousStepToolCallId, toolCallId)) {
            migrateStepDetailToToolCall(step, toolCalls, previousStepToolCallId);
        }
    }

    /**
     * Marks the matching tool call finished and decides where the result detail lives. It goes on
     * the tool call when the call has no step or its step owns several calls, and on the step
     * otherwise. Completion metadata is copied onto the view first. A finish result gets a
     * canonical summary written to both records.
     */
    void applyToolResultEvent(Session s, Map<String, Object> data) {
        String toolCallId = SessionStateSupport.firstNonBlankString(data.get("toolCallId"), data.get("id"));
        String tool = SessionStateSupport.firstNonBlankString(data.get("tool"), data.get("name"));
        // success defaults to true; only an explicit Boolean false counts as failure, so a missing
        // flag or a string flag means success. An interception overrides both and gives status
        // blocked.
        boolean success = !Boolean.FALSE.equals(data.get("success"));
        boolean isBlocked = ToolResultBlockSemantics.isInterception(data);

        applyCompletionMetadata(s.ensureExecutionView(), data);

        String resultSummary = SessionStateSupport.firstNonBlankString(
                data.get("summary"),
                data.get("result"),
                data.get("message"),
                data.get("error"),
                data.get("errorMessage")
        );
        Map<String, Object> resultMeta = extractExecutionResultMeta(data);

        List<Map<String, Object>> toolCalls = getExecutionViewToolCalls(s);
        // A result for an unknown id still creates a record, so a result that arrives without an
        // earlier call event is kept. Without any id there is no record.
        Map<String, Object> toolCall = toolCallId != null ? findToolCall(toolCalls, toolCallId) : null;
        if (toolCall == null && toolCallId != null) {
            toolCall = new LinkedHashMap<>();
            toolCall.put("id", toolCallId);
            if (s.getCurrentTurnId() != null) {
                toolCall.put("turnId", s.getCurrentTurnId());
            }
            toolCalls.add(toolCall);
        }
        if (toolCall != null) {
            SessionStateSupport.putIfPresent(toolCall, "tool", tool);
            SessionStateSupport.copyNumberIfPresent(toolCall, "planStepIndex", data.get("planStepIndex"));
            SessionStateSupport.putIfPresent(toolCall, "planStepId", SessionStateSupport.firstNonBlankString(data.get("planStepId")));
            toolCall.put("status", isBlocked ? "blocked" : (success ? "success" : "error"));
            toolCall.put("completedAt", System.currentTimeMillis());
            SessionStateSupport.putIfPresent(toolCall, "resultSummary", resultSummary);
            SessionStateSupport.putIfPresent(toolCall, "error", SessionStateSupport.firstNonBlankString(data.get("error"), data.get("errorMessage")));
            // resultMeta is replaced or removed on each result, so a value from an earlier result
            // never lingers.
            if (!resultMeta.isEmpty()) {
                toolCall.put("resultMeta", resultMeta);
            } else {
                toolCall.remove("resultMeta");
            }
        }

        // The step is looked up through the call's stepId first, so this lookup has to come after
        // the record update above.
        Map<String, Object> step = findStepForToolResult(s, data, toolCall);
        boolean keepToolCallDisplay = shouldKeepToolCallDisplay(toolCalls, toolCall, step);
        if (toolCall != null) {
            if (keepToolCallDisplay && data.get("display") instanceof Map<?, ?> display) {
                toolCall.put("displayPayload", SessionStateSupport.deepCopyObject(display));
            } else {
                toolCall.remove("displayPayload");
            }
            // rawResult is removed from the tool call on every result. In this method only steps
            // store it.
            toolCall.remove("rawResult");
        }

        if (step != null) {
            if (toolCallId != null) {
                step.put("toolCallId", toolCallId);
            }
            if (tool != null) {
                step.put("tool", tool);
            }
            SessionStateSupport.copyNumberIfPresent(step, "planStepIndex", data.get("planStepIndex"));
            SessionStateSupport.putIfPresent(step, "planStepId", SessionStateSupport.firstNonBlankString(data.get("planStepId")));
            // When several calls share the step, the step's detail fields are cleared so the
            // results are not shown twice. Otherwise each field is set or removed to match this
            // result exactly.
            if (keepToolCallDisplay) {
                clearStepDetailedResult(step);
            } else {
                if (resultSummary != null) step.put("resultSummary", resultSummary);
                else step.remove("resultSummary");

                if (data.get("display") instanceof Map<?, ?> display) {
                    step.put("displayPayload", SessionStateSupport.deepCopyObject(display));
                } else {
                    step.remove("displayPayload");
                }

                if (data.get("rawResult") instanceof Map<?, ?> rawResult) {
                    step.put("rawResult", SessionStateSupport.deepCopyObject(rawResult));
                    // The deferred remediation fields are lifted from rawResult to the step's top
                    // level. They are removed when rawResult lacks them or is absent.
                    Object remediationAction = rawResult.get("deferred_remediation_action");
                    Object remediationReason = rawResult.get("deferred_remediation_reason");
                    if (remediationAction != null) {
                        step.put("deferredRemediationAction", remediationAction);
                    } else {
                        step.remove("deferredRemediationAction");
                    }
                    if (remediationReason != null) {
                        step.put("deferredRemediationReason", remediationReason);
                    } else {
                        step.remove("deferredRemediationReason");
                    }
                } else {
                    step.remove("rawResult");
                    step.remove("deferredRemediationAction");
                    step.remove("deferredRemediationReason");
                }

                if (!resultMeta.isEmpty()) step.put("resultMeta", resultMeta);
                else step.remove("resultMeta");

                // error is kept only on a failed result; a successful result clears any earlier
                // error.
                String error = SessionStateSupport.firstNonBlankString(data.get("error"), data.get("errorMessage"));
                if (!success && error != null) step.put("error", error);
                else step.remove("error");
            }

            if (isBlocked) {
                step.put("status", "blocked");
            } else {
                // A step outside the plan that wraps only this tool call finishes with the tool result.
                String stepPlanStepId = SessionStateSupport.firstNonBlankString(step.get("planStepId"));
                // A step with id step-abc and no planStepId that receives the result of call abc
                // counts as its own single-call step, and it closes as completed or failed. Plan
                // steps stay open until step_complete.
                boolean offPlanSingleToolStep = stepPlanStepId == null
                        && toolCallId != null
                        && (toolCallId.equals(step.get("toolCallId")) || ("step-" + toolCallId).equals(step.get("id")));
                if (offPlanSingleToolStep) {
                    Object existingStatus = step.get("status");
                    // Terminal statuses such as blocked or skipped are not overwritten here.
                    if (existingStatus == null || "running".equals(existingStatus) || "pending".equals(existingStatus) || "streaming".equals(existingStatus)) {
                        step.put("status", success ? "completed" : "failed");
                        step.put("completedAt", System.currentTimeMillis());
                    }
                }
            }
        }

        // For finish, a canonical summary from the result replaces args.summary and resultSummary
        // on both the step and the call, so every display shows the final text. A null step or
        // call is skipped.
        if ("finish".equals(tool)) {
            String canonicalFinishSummary = extractCanonicalFinishSummary(data);
            if (canonicalFinishSummary != null && !canonicalFinishSummary.isBlank()) {
                overwriteFinishArgsSummary(step, canonicalFinishSummary);
                overwriteFinishArgsSummary(toolCall, canonicalFinishSummary);
                if (step != null) {
                    step.put("resultSummary", canonicalFinishSummary);
                }
                if (toolCall != null) {
                    toolCall.put("resultSummary", canonicalFinishSummary);
                }
            }
        }
    }

    /**
     * Finds the step through the completion lookup, or else lets getOrCreateStep create a new one,
     * since preferActiveStep is false. It sets the terminal status, copies the summary fields, and
     * clears activeStepId when it pointed at this step.
     */
    void applyStepCompleteEvent(Session s, Map<String, Object> data) {
        Map<String, Object> step = findStepForCompletion(s, data);
        if (step == null) {
            step = getOrCreateStep(s, data, false);
        }
        if (step == null) return;

        applyCompletionMetadata(s.ensureExecutionView(), data);

        boolean success = !Boolean.FALSE.equals(data.get("success"));
        boolean isBlocked = ToolResultBlockSemantics.isInterception(data);
        String status;
        if (isBlocked) {
            status = "blocked";
        } else {
            status = success ? "completed" : "failed";
        }
        // A step blocked by a tool result stays blocked when step_complete reports success. A
        // running step with success false becomes failed.
        String existingStatus = (String) step.get("status");
        if ("blocked".equals(existingStatus) && !isBlocked) {
            // Keep an earlier block instead of overwriting it with completed/failed.
            step.put("status", existingStatus);
        } else {
            step.put("status", status);
        }
        step.put("completedAt", System.currentTimeMillis());
        SessionStateSupport.putIfPresent(step, "tool", SessionStateSupport.firstNonBlankString(data.get("tool")));
        SessionStateSupport.copyNumberIfPresent(step, "stepIndex", data.get("stepIndex"), data.get("iteration"));
        // planStepIndex candidates are passed as completedPlanStepIndex, then
        // startedPlanStepIndex, then planStepIndex.
        SessionStateSupport.copyNumberIfPresent(step, "planStepIndex", data.get("completedPlanStepIndex"), data.get("startedPlanStepIndex"), data.get("planStepIndex"));
        // resultSummary falls back to reason and then to error.
        SessionStateSupport.putIfPresent(step, "resultSummary", SessionStateSupport.firstNonBlankString(data.get("summary"), data.get("reason"), data.get("error")));
        SessionStateSupport.putIfPresent(step, "error", SessionStateSupport.firstNonBlankString(data.get("error")));

        // activeStepId is cleared only when it points at this step. The sync that follows then
        // promotes the first running step, if there is one.
        Object activeStepId = s.ensureExecutionView().get("activeStepId");
        if (Objects.equals(activeStepId, step.get("id"))) {
            s.ensureExecutionView().put("activeStepId", null);
        }
    }

    /**
     * Marks the step as a deferred finish: it stays running, gets a completedAt stamp, and keeps
     * any existing non-blank summary. It is made active again, so the completion events that
     * follow resolve to it through the active-step lookup.
     */
    void applyFinishDeferredEvent(Session s, Map<String, Object> data) {
        Map<String, Object> step = findStepForCompletion(s, data);
        if (step == null) {
            step = getOrCreateStep(s, data, true);
        }
        if (step == null) return;

        step.put("tool", "finish");
        step.put("status", "running");
        step.put("deferred", true);
        step.put("completedAt", System.currentTimeMillis());
        if (!(step.get("resultSummary") instanceof String existingSummary) || existingSummary.isBlank()) {
            step.put("resultSummary", "结果已生成，正在校验完成条件。");
        }
        s.ensureExecutionView().put("activeStepId", step.get("id"));
    }

    /**
     * Falls back to the most recent finish step, and without one nothing changes. The reason
     * becomes both resultSummary and guardReason. applyStepStartEvent clears guardReason when
     * finish restarts, and applyCompleteEvent clears it on success.
     */
    void applyCompletionGuardBlockedEvent(Session s, Map<String, Object> data) {
        Map<String, Object> step = findStepForCompletion(s, data);
        if (step == null) {
            step = findLastStepByTool(s, "finish");
        }
        if (step == null) return;
        String reason = SessionStateSupport.firstNonBlankString(data.get("reason"));
        step.put("status", "blocked");
        SessionStateSupport.putIfPresent(step, "resultSummary", reason);
        if (reason != null) step.put("guardReason", reason);
    }

    void applyCompleteEvent(Session s, Map<String, Object> data) {
        // Sets the session status and run state, switches to review mode on success, and picks one
        // final summary from several candidates. The finalSummary stored in the view here is what
        // summarizeSessionTerminalState returns first during the sync that follows.
        assert s.stateLock.isHeldByCurrentThread() : "applyCompleteEvent must be called within mutateSession lock";
        boolean success = !Boolean.FALSE.equals(data.get("success"));
        s.setStatus(success ? "completed" : "failed");
        s.setRunState(success ? "completed" : "failed");

        // completedTurnId is recorded only for a successful run that has a non-blank string
        // turnId.
        Object tid = data.get("turnId");
        if (success && tid instanceof String tidStr && !tidStr.isBlank()) {
            s.setCompletedTurnId(tidStr);
        }

        if (success) {
            s.setMode("review");
        }

        applyCompletionMetadata(s.ensureExecutionView(), data);

        Map<String, Object> finishStep = findLastStepByTool(s, "finish");
        String canonicalFinishSummary = extractCanonicalFinishSummary(finishStep);
        // Candidates in order: the event's own answer, the finish step's canonical result, the
        // session result, the finish args summary, the finish step's summary or guard reason, and
        // the existing terminal summary. The first that is not a placeholder wins; otherwise the
        // first non-blank one does.
        String finalSummary = selectPreferredNarrativeText(
                SessionStateSupport.firstNonBlankString(data.get("finalAnswer"), data.get("summary"), data.get("result")),
                canonicalFinishSummary,
                s.getResult() instanceof String resultText ? resultText : null,
                finishStep != null && finishStep.get("args") instanceof Map<?, ?> args
                        ? SessionStateSupport.firstNonBlankString(args.get("summary"))
                        : null,
                finishStep != null ? SessionStateSupport.firstNonBlankString(finishStep.get("resultSummary"), finishStep.get("guardReason")) : null,
                summarizeSessionTerminalState(s)
        );
        if (finalSummary != null && !finalSummary.isBlank()) {
            s.ensureExecutionView().put("finalSummary", finalSummary);
            // Only a successful run rewrites the finish step. A failed run leaves its guardReason
            // and deferred flag visible.
            if (finishStep != null && success) {
                finishStep.put("resultSummary", finalSummary);
                finishStep.remove("guardReason");
                finishStep.put("deferred", false);
            }
        }
        s.ensureExecutionView().put("currentThought", null);

        // The snapshot is rebuilt from a copy with the terminal state and the final summary as
        // both summary and message. A failure adds the error, which falls back to the session's
        // own error. Completion metadata is copied onto it as well.
        Map<String, Object> progress = s.getLatestProgressSnapshot() != null
                ? new LinkedHashMap<>(s.getLatestProgressSnapshot())
                : new LinkedHashMap<>();
        progress.put("state", success ? "completed" : "failed");
        if (finalSummary != null && !finalSummary.isBlank()) {
            progress.put("summary", finalSummary);
            progress.put("message", finalSummary);
        }
        String error = SessionStateSupport.firstNonBlankString(data.get("error"), s.getError());
        if (!success && error != null && !error.isBlank()) {
            progress.put("error", error);
        }
        applyCompletionMetadata(progress, data);
        s.setLatestProgressSnapshot(progress);
    }

    /**
     * Replaces args with a new map that carries the summary, leaving the previous args map
     * unmodified. A null container, a blank summary or args that are not a map leave everything as
     * it is.
     */
    void overwriteFinishArgsSummary(Map<String, Object> container, String summary) {
        if (container == null || summary == null || summary.isBlank()) {
            return;
        }
        if (container.get("args") instanceof Map<?, ?> argsMap) {
            Map<String, Object> updatedArgs = new LinkedHashMap<>((Map<String, Object>) argsMap);
            updatedArgs.put("summary", summary);
            container.put("args", updatedArgs);
        }
    }

    /**
     * Prefers finalAnswer, summary and result inside rawResult, then the same keys at the top
     * level. The method reads tool_result payloads as well as step maps, because steps store
     * rawResult too.
     */
    String extractCanonicalFinishSummary(Map<String, Object> source) {
        if (source == null) {
            return null;
        }
        if (source.get("rawResult") instanceof Map<?, ?> rawResult) {
            String canonical = SessionStateSupport.firstNonBlankString(
                    rawResult.get("finalAnswer"),
                    rawResult.get("summary"),
                    rawResult.get("result")
            );
            if (canonical != null && !canonical.isBlank()) {
                return canonical;
            }
        }
        return SessionStateSupport.firstNonBlankString(
                source.get("finalAnswer"),
                source.get("summary"),
                source.get("result")
        );
    }

    /**
     * Stores the error text as finalSummary without changing session status. A non-terminal sync
     * sets finalSummary to null, so the text stays only while the session is terminal.
     */
    void applyErrorEvent(Session s, Map<String, Object> data) {
        String error = SessionStateSupport.firstNonBlankString(data.get("error"), data.get("message"));
        if (error != null && !error.isBlank()) {
            s.ensureExecutionView().put("finalSummary", error);
        }

        s.ensureExecutionView().put("currentThought", null);
    }

    /**
     * Attaches query identifiers to the resultMeta of the matching step and tool call, and mirrors
     * them at view level. A step is created only when the event has some stable identity, so an
     * anonymous status update never adds an orphan step.
     */
    void applyQueryStatusEvent(Session s, Map<String, Object> data) {
        Map<String, Object> view = s.ensureExecutionView();
        String instanceId = SessionStateSupport.firstNonBlankString(data.get("instanceId"));
        String logviewUrl = SessionStateSupport.firstNonBlankString(data.get("logviewUrl"));
        String connectionId = SessionStateSupport.firstNonBlankString(data.get("connectionId"));
        String queryStatus = SessionStateSupport.firstNonBlankString(data.get("status"));
        String message = SessionStateSupport.firstNonBlankString(data.get("message"));

        Map<String, Object> meta = new LinkedHashMap<>();
        SessionStateSupport.putIfPresent(meta, "instanceId", instanceId);
        SessionStateSupport.putIfPresent(meta, "logviewUrl", logviewUrl);
        SessionStateSupport.putIfPresent(meta, "connectionId", connectionId);
        SessionStateSupport.putIfPresent(meta, "queryStatus", queryStatus);

        Map<String, Object> step = findStepForQueryStatus(s, data);
        if (step == null && hasStableQueryStatusStepIdentity(data)) {
            step = getOrCreateStep(s, data, false);
        }
        if (step != null) {
            mergeResultMeta(step, meta);
            // A status message replaces the summary only while the step is not terminal, so a late
            // update does not overwrite a finished result.
            if (message != null && !isTerminalStepStatus(step.get("status"))) {
                step.put("resultSummary", message);
            }
            if (step.get("status") == null || "pending".equals(step.get("status"))) {
                step.put("status", "running");
            }
        }

        // A known call without a stepId is linked to the matched step. A new call is created
        // already linked to it.
        String toolCallId = SessionStateSupport.firstNonBlankString(data.get("toolCallId"), data.get("id"));
        Map<String, Object> toolCall = null;
        if (toolCallId != null) {
            List<Map<String, Object>> toolCalls = getExecutionViewToolCalls(s);
            toolCall = findToolCall(toolCalls, toolCallId);
            if (toolCall == null) {
                toolCall = new LinkedHashMap<>();
                toolCall.put("id", toolCallId);
                if (s.getCurrentTurnId() != null) {
                    toolCall.put("turnId", s.getCurrentTurnId());
                }
                if (step != null && step.get("id") != null) {
                    toolCall.put("stepId", step.get("id"));
                }
                toolCalls.add(toolCall);
            } else if (step != null && toolCall.get("stepId") == null && step.get("id") != null) {
                toolCall.put("stepId", step.get("id"));
            }
        }
        if (toolCall != null) {
            mergeResultMeta(toolCall, meta);
            // Here only success and error count as final, so a blocked call still takes the
            // message.
            if (message != null && !("success".equals(toolCall.get("status")) || "error".equals(toolCall.get("status")))) {
                toolCall.put("resultSummary", message);
            }
            if (toolCall.get("status") == null) {
                toolCall.put("status", "running");
            }
        }

        // View-level fields keep the latest values when present. Fields missing from this event
        // keep their previous values.
        SessionStateSupport.putIfPresent(view, "queryInstanceId", instanceId);
        SessionStateSupport.putIfPresent(view, "queryLogviewUrl", logviewUrl);
        SessionStateSupport.putIfPresent(view, "queryConnectionId", connectionId);
        SessionStateSupport.putIfPresent(view, "queryStatus", queryStatus);
    }

    /**
     * For each of five keys, the event's top-level value wins over the one in rawResult. A key
     * absent from both leaves the target's existing value in place rather than clearing it.
     */
    void applyCompletionMetadata(Map<String, Object> target, Map<String, Object> data) {
        if (target == null || data == null) return;
        Map<String, Object> rawResult = data.get("rawResult") instanceof Map<?, ?> raw
                ? (Map<String, Object>) raw
                : Collections.emptyMap();
        copyCompletionMetadataField(target, "completionMode", data.get("completionMode"), rawResult.get("completionMode"));
        copyCompletionMetadataField(target, "finalizationReason", data.get("finalizationReason"), rawResult.get("finalizationReason"));
        copyCompletionMetadataField(target, "completionWarnings", data.get("completionWarnings"), rawResult.get("completionWarnings"));
        copyCompletionMetadataField(target, "missingDeliverables", data.get("missingDeliverables"), rawResult.get("missingDeliverables"));
        copyCompletionMetadataField(target, "missingEvidence", data.get("missingEvidence"), rawResult.get("missingEvidence"));
    }

    /**
     * Stores the first non-null candidate through deepCopyObject. A blank string counts as
     * present. With every candidate null the target is untouched.
     */
    void copyCompletionMetadataField(Map<String, Object> target, String key, Object... candidates) {
        if (target == null || key == null || candidates == null) return;
        for (Object candidate : candidates) {
            if (candidate == null) continue;
            target.put(key, SessionStateSupport.deepCopyObject(candidate));
            return;
        }
    }

    void clearCompletionMetadata(Map<String, Object> target) {
        if (target == null) return;
        target.remove("completionMode");
        target.remove("finalizationReason");
        target.remove("completionWarnings");
        target.remove("missingDeliverables");
        target.remove("missingEvidence");
    }

    /**
     * Copies session fields into the view and keeps terminal data consistent. While the session is
     * terminal, finalSummary is refreshed and terminalAt and completedAt are set once. Otherwise
     * terminalAt, finalSummary and completedAt are cleared, so a resumed session loses its old
     * completion data.
     */
    void syncExecutionViewMetadata(Session s) {
        Map<String, Object> view = s.ensureExecutionView();
        view.put("currentMode", s.getMode());
        view.put("runState", s.getRunState());
        view.put("planApprovalStatus", s.getPlanApprovalStatus());
        if (SessionStateSupport.isTerminalSession(s)) {
            // summarizeSessionTerminalState returns the view's own finalSummary first, so an
            // existing summary is kept and a summary is only filled in when missing.
            String finalSummary = summarizeSessionTerminalState(s);
            if (finalSummary != null && !finalSummary.isBlank()) {
                view.put("finalSummary", finalSummary);
            }
            if (s.getTerminalAt() == null) {
                s.setTerminalAt(System.currentTimeMillis());
            }
            if (!view.containsKey("completedAt")) {
                view.put("completedAt", s.getTerminalAt());
            }
        } else {
            s.setTerminalAt(null);
            view.put("finalSummary", null);
            view.remove("completedAt");
        }

        // When no step is active, the first running step in list order becomes active.
        if (view.get("activeStepId") == null) {
            Map<String, Object> runningStep = getExecutionViewSteps(s).stream()
                    .filter(step -> "running".equals(step.get("status")))
                    .findFirst()
                    .orElse(null);
            if (runningStep != null) {
                view.put("activeStepId", runningStep.get("id"));
            }
        }
        view.put("semanticEnabled", s.getSemanticEnabled());
        view.put("semanticPath", s.getSemanticPath());
        view.put("selectedDomains", s.getSelectedDomains());
        view.put("matchedDomain", s.getMatchedDomain());
        view.put("matchedScenario", s.getMatchedScenario());
    }

    /**
     * Projects the first plan available (current, then approved, then draft) onto the steps list.
     * Each plan step is matched by index or id, or created with the plan's id or
     * plan-step-<index>. Without a plan or with no steps it does nothing.
     */
    void syncExecutionViewPlanProjection(Session s) {
        ExecutionPlan plan = s.getPlan() != null
                ? s.getPlan()
                : (s.getApprovedPlan() != null ? s.getApprovedPlan() : s.getDraftPlan());
        if (plan == null || plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return;
        }

        List<Map<String, Object>> executionSteps = getExecutionViewSteps(s);
        for (int index = 0; index < plan.getSteps().size(); index++) {
            ExecutionPlan.PlanStep planStep = plan.getSteps().get(index);
            Map<String, Object> step = findStepByPlanIndexOrPlanId(executionSteps, index, planStep.getId());
            if (step == null) {
                step = new LinkedHashMap<>();
                step.put("id", SessionStateSupport.firstNonBlankString(planStep.getId(), "plan-step-" + index));
                step.put("stepIndex", index);
                step.put("planStepIndex", index);
                executionSteps.add(step);
            }
            stampCurrentTurnIdIfMissing(s, step);

            SessionStateSupport.putIfPresent(step, "planStepId", planStep.getId());
            SessionStateSupport.putIfPresent(step, "description", planStep.getDescription());
            SessionStateSupport.putIfPresent(step, "tool", planStep.getTool());
            String existingStatus = SessionStateSupport.firstNonBlankString(step.get("status"));
            String planStatus = SessionStateSupport.normalizeExecutionViewStepStatus(planStep.getStatus());
            // The plan status wins when the step has none or is pending, and whenever the plan
            // says running, completed, failed or skipped. With plan status pending and a blocked
            // step, the step keeps blocked.
            if (existingStatus == null
                    || "pending".equals(existingStatus)
                    || "running".equals(planStatus)
                    || "completed".equals(planStatus)
                    || "failed".equals(planStatus)
                    || "skipped".equals(planStatus)) {
                step.put("status", planStatus);
            }
        }
    }

    List<Map<String, Object>> getExecutionViewSteps(Session s) {
        return getExecutionViewList(s.ensureExecutionView(), "steps");
    }

    List<Map<String, Object>> getExecutionViewToolCalls(Session s) {
        return getExecutionViewList(s.ensureExecutionView(), "toolCalls");
    }

    /**
     * Returns the live list stored in the view. It creates and stores an empty one when the key is
     * missing or holds something other than a list, so callers' additions land in the view.
     */
    List<Map<String, Object>> getExecutionViewList(Map<String, Object> view, String key) {
        Object existing = view.get(key);
        if (existing instanceof List<?> list) {
            return (List<Map<String, Object>>) list;
        }
        List<Map<String, Object>> created = new ArrayList<>();
        view.put(key, created);
        return created;
    }

    /**
     * Lookup order: findStepForCompletion; then, with preferActiveStep, the active step but only
     * if it is running; otherwise a new pending step appended to the list. The new id comes from
     * buildExecutionStepId, which gets the current step count.
     */
    Map<String, Object> getOrCreateStep(Session s, Map<String, Object> data, boolean preferActiveStep) {
        List<Map<String, Object>> steps = getExecutionViewSteps(s);
        Map<String, Object> existing = findStepForCompletion(s, data);
        if (existing != null) {
            stampCurrentTurnIdIfMissing(s, existing);
            return existing;
        }
        if (preferActiveStep && s.ensureExecutionView().get("activeStepId") instanceof String activeStepId) {
            existing = findStepById(steps, activeStepId);
            if (existing != null && "running".equals(existing.get("status"))) {
                stampCurrentTurnIdIfMissing(s, existing);
                return existing;
            }
        }

        Map<String, Object> created = new LinkedHashMap<>();
        String stepId = SessionStateSupport.buildExecutionStepId(data, steps.size());
        created.put("id", stepId);
        created.put("status", "pending");
        stampCurrentTurnIdIfMissing(s, created);
        SessionStateSupport.copyNumberIfPresent(created, "stepIndex", data.get("stepIndex"), data.get("iteration"));
        SessionStateSupport.copyNumberIfPresent(created, "planStepIndex", data.get("planStepIndex"), data.get("startedPlanStepIndex"), data.get("completedPlanStepIndex"));
        SessionStateSupport.putIfPresent(created, "description", SessionStateSupport.firstNonBlankString(data.get("description")));
        SessionStateSupport.putIfPresent(created, "tool", SessionStateSupport.firstNonBlankString(data.get("tool")));
        SessionStateSupport.putIfPresent(created, "toolCallId", SessionStateSupport.firstNonBlankString(data.get("toolCallId"), data.get("id")));
        steps.add(created);
        return created;
    }

    /**
     * Leaves an existing turnId untouched, so a step or diagnostic keeps the turn it was first
     * seen in.
     */
    private void stampCurrentTurnIdIfMissing(Session session, Map<String, Object> target) {
        if (session == null || target == null || target.get("turnId") != null) {
            return;
        }
        String currentTurnId = session.getCurrentTurnId();
        if (currentTurnId != null && !currentTurnId.isBlank()) {
            target.put("turnId", currentTurnId);
        }
    }

    /**
     * The call's recorded stepId is tried before the payload identifiers, because a step's own
     * toolCallId changes when a later call takes it over.
     */
    Map<String, Object> findStepForToolResult(Session s, Map<String, Object> data, Map<String, Object> toolCall) {
        List<Map<String, Object>> steps = getExecutionViewSteps(s);
        if (toolCall != null && toolCall.get("stepId") instanceof String stepId) {
            Map<String, Object> byId = findStepById(steps, stepId);
            if (byId != null) return byId;
        }
        return findStepForCompletion(s, data);
    }

    /**
     * Tries identifiers from most to least specific: stepId, tool call id (toolCallId or id), plan
     * index with plan id, step index or iteration, the active step, and finally the last step that
     * used the named tool. The first match wins, so an unknown stepId still falls through to the
     * later keys.
     */
    Map<String, Object> findStepForCompletion(Session s, Map<String, Object> data) {
        List<Map<String, Object>> steps = getExecutionViewSteps(s);
        String stepId = SessionStateSupport.firstNonBlankString(data.get("stepId"));
        if (stepId != null) {
            Map<String, Object> byId = findStepById(steps, stepId);
            if (byId != null) return byId;
        }

        String toolCallId = SessionStateSupport.firstNonBlankString(data.get("toolCallId"), data.get("id"));
        if (toolCallId != null) {
            for (Map<String, Object> step : steps) {
                if (toolCallId.equals(step.get("toolCallId"))) return step;
            }
        }

        Integer planStepIndex = SessionStateSupport.firstPresentInteger(
                data.get("planStepIndex"), data.get("startedPlanStepIndex"), data.get("completedPlanStepIndex")
        );
        if (planStepIndex != null) {
            Map<String, Object> byPlanIndex = findStepByPlanIndexOrPlanId(steps, planStepIndex, SessionStateSupport.firstNonBlankString(data.get("planStepId")));
            if (byPlanIndex != null) return byPlanIndex;
        }

        Integer stepIndex = SessionStateSupport.firstPresentInteger(data.get("stepIndex"), data.get("iteration"));
        if (stepIndex != null) {
            for (Map<String, Object> step : steps) {
                if (Objects.equals(SessionStateSupport.firstPresentInteger(step.get("stepIndex")), stepIndex)) return step;
            }
        }

        Object activeStepId = s.ensureExecutionView().get("activeStepId");
        if (activeStepId instanceof String activeId) {
            Map<String, Object> byActiveId = findStepById(steps, activeId);
            if (byActiveId != null) return byActiveId;
        }

        String tool = SessionStateSupport.firstNonBlankString(data.get("tool"));
        if (tool != null) {
            return findLastStepByTool(s, tool);
        }
        return null;
    }

    /**
     * Works like findStepForCompletion but has no active-step or tool-name fallback, and a stepId
     * ends the search even when it matches nothing. It also follows a tool call's stepId link.
     */
    Map<String, Object> findStepForQueryStatus(Session s, Map<String, Object> data) {
        List<Map<String, Object>> steps = getExecutionViewSteps(s);

        String stepId = SessionStateSupport.firstNonBlankString(data.get("stepId"));
        if (stepId != null) {
            return findStepById(steps, stepId);
        }

        String toolCallId = SessionStateSupport.firstNonBlankString(data.get("toolCallId"), data.get("id"));
        if (toolCallId != null) {
            for (Map<String, Object> step : steps) {
                if (toolCallId.equals(step.get("toolCallId"))) return step;
            }
            Map<String, Object> toolCall = findToolCall(getExecutionViewToolCalls(s), toolCallId);
            if (toolCall != null && toolCall.get("stepId") instanceof String toolStepId) {
                Map<String, Object> byToolStepId = findStepById(steps, toolStepId);
                if (byToolStepId != null) return byToolStepId;
            }
        }

        Integer planStepIndex = SessionStateSupport.firstPresentInteger(
                data.get("planStepIndex"), data.get("startedPlanStepIndex"), data.get("completedPlanStepIndex")
        );
        if (planStepIndex != null) {
            Map<String, Object> byPlanIndex = findStepByPlanIndexOrPlanId(steps, planStepIndex, SessionStateSupport.firstNonBlankString(data.get("planStepId")));
            if (byPlanIndex != null) return byPlanIndex;
        }

        Integer stepIndex = SessionStateSupport.firstPresentInteger(data.get("stepIndex"), data.get("iteration"));
        if (stepIndex != null) {
            for (Map<String, Object> step : steps) {
                if (Objects.equals(SessionStateSupport.firstPresentInteger(step.get("stepIndex")), stepIndex)) return step;
            }
        }

        return null;
    }

    /**
     * True when any key a step could be found by is present. The plan step id alone also counts,
     * even though findStepForQueryStatus only uses it together with a plan index.
     */
    boolean hasStableQueryStatusStepIdentity(Map<String, Object> data) {
        return SessionStateSupport.firstNonBlankString(
                data.get("stepId"),
                data.get("toolCallId"),
                data.get("id"),
                data.get("planStepId")
        ) != null
        || SessionStateSupport.firstPresentInteger(
                data.get("planStepIndex"),
                data.get("startedPlanStepIndex"),
                data.get("completedPlanStepIndex"),
                data.get("stepIndex"),
                data.get("iteration")
        ) != null;
    }

    /**
     * Searches from the end, so the most recent step that used the tool wins.
     */
    Map<String, Object> findLastStepByTool(Session s, String tool) {
        if (tool == null || tool.isBlank()) return null;
        List<Map<String, Object>> steps = getExecutionViewSteps(s);
        for (int index = steps.size() - 1; index >= 0; index--) {
            Map<String, Object> step = steps.get(index);
            if (tool.equals(step.get("tool"))) return step;
        }
        return null;
    }

    Map<String, Object> findStepById(List<Map<String, Object>> steps, String stepId) {
        if (stepId == null || stepId.isBlank()) return null;
        for (Map<String, Object> step : steps) {
            if (stepId.equals(step.get("id"))) return step;
        }
        return null;
    }

    /**
     * A step matches on plan index, on planStepId, or on its id equalling the plan id; the first
     * step meeting any rule wins. A step created by the plan projection with id p1 is found by
     * plan id p1 even before it has a planStepId.
     */
    Map<String, Object> findStepByPlanIndexOrPlanId(List<Map<String, Object>> steps, Integer planStepIndex, String planStepId) {
        for (Map<String, Object> step : steps) {
            if (planStepIndex != null && Objects.equals(SessionStateSupport.firstPresentInteger(step.get("planStepIndex")), planStepIndex)) return step;
            if (planStepId != null && planStepId.equals(step.get("planStepId"))) return step;
            if (planStepId != null && planStepId.equals(step.get("id"))) return step;
        }
        return null;
    }

    Map<String, Object> findToolCall(List<Map<String, Object>> toolCalls, String toolCallId) {
        if (toolCallId == null || toolCallId.isBlank()) return null;
        for (Map<String, Object> toolCall : toolCalls) {
            if (toolCallId.equals(toolCall.get("id"))) return toolCall;
        }
        return null;
    }

    /**
     * Builds a new map from the existing resultMeta plus every non-null, non-blank field, so
     * earlier identifiers stay when a later update leaves them out. An empty result leaves the
     * target untouched.
     */
    void mergeResultMeta(Map<String, Object> target, Map<String, Object> metaFields) {
        if (target == null || metaFields == null || metaFields.isEmpty()) return;
        Map<String, Object> resultMeta = target.get("resultMeta") instanceof Map<?, ?> existing
                ? new LinkedHashMap<>((Map<String, Object>) existing)
                : new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : metaFields.entrySet()) {
            if (entry.getValue() == null) continue;
            if (entry.getValue() instanceof String value && value.isBlank()) continue;
            resultMeta.put(entry.getKey(), SessionStateSupport.deepCopyObject(entry.getValue()));
        }
        if (!resultMeta.isEmpty()) {
            target.put("resultMeta", resultMeta);
        }
    }

    /**
     * pending, running, streaming, a blank value or anything that is not a string count as
     * non-terminal.
     */
    boolean isTerminalStepStatus(Object status) {
        if (!(status instanceof String stringStatus) || stringStatus.isBlank()) {
            return false;
        }
        return Set.of("completed", "failed", "skipped", "blocked").contains(stringStatus);
    }

    /** True when the display belongs on the tool call: no owning step, or the step has several tool calls. */
    boolean shouldKeepToolCallDisplay(List<Map<String, Object>> toolCalls, Map<String, Object> toolCall, Map<String, Object> step) {
        if (toolCall == null) return false;
        if (step == null) return true;
        String stepId = SessionStateSupport.firstNonBlankString(step.get("id"));
        if (stepId == null) return true;
        // Counts the calls linked to the step and returns as soon as it reaches two. Step s1 with
        // calls c1 and c2 keeps the display on the calls. A single call leaves it on the step.
        int matchedToolCalls = 0;
        for (Map<String, Object> candidate : toolCalls) {
            if (Objects.equals(stepId, candidate.get("stepId"))) {
                matchedToolCalls++;
                if (matchedToolCalls > 1) return true;
            }
        }
        return false;
    }

    /**
     * Fills the previous call's missing detail fields from the step, then clears them from the
     * step. A value already on the call is never overwritten. If the previous call is unknown, the
     * step detail is simply cleared.
     */
    void migrateStepDetailToToolCall(Map<String, Object> step, List<Map<String, Object>> toolCalls, String targetToolCallId) {
        if (step == null || toolCalls == null || targetToolCallId == null || targetToolCallId.isBlank()) return;

        Map<String, Object> targetToolCall = findToolCall(toolCalls, targetToolCallId);
        if (targetToolCall == null) {
            clearStepDetailedResult(step);
            return;
        }

        copyStepDetailFieldIfMissing(step, targetToolCall, "displayPayload");
        copyStepDetailFieldIfMissing(step, targetToolCall, "resultSummary");
        copyStepDetailFieldIfMissing(step, targetToolCall, "error");
        copyStepDetailFieldIfMissing(step, targetToolCall, "resultMeta");
        clearStepDetailedResult(step);
    }

    void copyStepDetailFieldIfMissing(Map<String, Object> step, Map<String, Object> toolCall, String key) {
        if (step == null || toolCall == null || key == null) return;
        if (toolCall.get(key) == null && step.get(key) != null) {
            toolCall.put(key, SessionStateSupport.deepCopyObject(step.get(key)));
        }
    }

    /**
     * Status, tool and id fields stay; only result detail fields are removed.
     */
    void clearStepDetailedResult(Map<String, Object> step) {
        if (step == null) return;
        step.remove("resultSummary");
        step.remove("displayPayload");
        step.remove("rawResult");
        step.remove("resultMeta");
        step.remove("error");
    }

    boolean isTerminalSession(Session s) {
        return SessionStateSupport.isTerminalSession(s);
    }

    /**
     * Fallback chain: the view's finalSummary; the snapshot's summary, message or error; a
     * non-blank string result; then the session error. It returns null when none is present.
     */
    String summarizeSessionTerminalState(Session session) {
        if (session == null) return null;
        if (session.getExecutionView() != null) {
            String existing = SessionStateSupport.firstNonBlankString(session.getExecutionView().get("finalSummary"));
            if (existing != null) return existing;
        }
        if (session.getLatestProgressSnapshot() instanceof Map<?, ?> progress) {
            String summary = SessionStateSupport.firstNonBlankString(
                    progress.get("summary"),
                    progress.get("message"),
                    progress.get("error")
            );
            if (summary != null) return summary;
        }
        if (session.getResult() instanceof String resultText && !resultText.isBlank()) {
            return resultText;
        }
        if (session.getError() != null && !session.getError().isBlank()) {
            return session.getError();
        }
        return null;
    }

    /** Returns the first non-placeholder candidate, else the first non-blank one. */
    String selectPreferredNarrativeText(String... candidates) {
        if (candidates == null) return null;
        String firstFallback = null;
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) continue;
            // Candidates are trimmed before checking and returning. With a placeholder first and a
            // real answer third, the trimmed third is returned. When every candidate is a
            // placeholder, the first one comes back.
            String normalized = candidate.trim();
            if (firstFallback == null) {
                firstFallback = normalized;
            }
            if (!SessionStateSupport.isPlaceholderNarrativeText(normalized)) {
                return normalized;
            }
        }
        return firstFallback;
    }
}
