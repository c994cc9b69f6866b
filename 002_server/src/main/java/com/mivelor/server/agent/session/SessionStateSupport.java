/*
 * Static helpers turn loosely typed session event maps into normalized session state: defensive
 * copies, step ids, status labels, result metadata, diagnostics, profile and contract summaries,
 * and a rebuilt ExecutionPlan. Inputs are String-keyed maps whose values may be maps, lists,
 * numbers, strings or typed objects. The helpers read them through shared fallback chains:
 * firstNonBlankString, firstPresentInteger and firstNonNull return the first usable candidate, and
 * copyTaskTypeField writes only the first non-null one. No state is shared between calls except an
 * immutable mapper used to convert source edit receipts, so the methods can be called in any
 * order.
 */
package com.mivelor.server.agent.session;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.coding.SourceEditReceipt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SessionStateSupport {

    /**
     * Used only to convert a map-shaped sourceEdit into a SourceEditReceipt; convertValue reports
     * a failed conversion as IllegalArgumentException, which extractExecutionResultMeta catches.
     */
    private static final ObjectMapper SOURCE_EDIT_MAPPER = new ObjectMapper();

    /**
     * Private so the class is only used through its static methods.
     */
    private SessionStateSupport() {
    }

    /**
     * Recursively rebuilds maps as LinkedHashMap, keeping iteration order, and lists as ArrayList.
     * Every map key becomes its String.valueOf form, so a key of 1 becomes "1" and a null key
     * becomes "null". Any other value, including sets, arrays and records, is returned as the same
     * reference rather than copied.
     */
    public static Object deepCopyObject(Object value) {
        if (value instanceof Map<?, ?> mapValue) {
            Map<String, Object> copy = new LinkedHashMap<>();
            mapValue.forEach((key, item) -> copy.put(String.valueOf(key), deepCopyObject(item)));
            return copy;
        }
        if (value instanceof List<?> listValue) {
            List<Object> copy = new ArrayList<>();
            listValue.forEach(item -> copy.add(deepCopyObject(item)));
            return copy;
        }
        return value;
    }

    /**
     * The cast holds because a Map input always comes back from deepCopyObject as a new
     * LinkedHashMap; a null source returns null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> castDeepCopyMap(Map<String, Object> source) {
        return (Map<String, Object>) deepCopyObject(source);
    }

    /**
     * Copies one level of named maps, each deeply, keeping entry order. A null source gives an
     * empty map and a null inner map becomes an empty map, so callers never see null values.
     */
    public static Map<String, Map<String, Object>> deepCopyOrderedMap(Map<String, Map<String, Object>> source) {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        for (Map.Entry<String, Map<String, Object>> entry : source.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() != null
                    ? castDeepCopyMap(entry.getValue())
                    : new LinkedHashMap<>());
        }
        return copy;
    }

    /**
     * Skips null or blank values, so an existing entry under the key is never overwritten with an
     * empty string.
     */
    public static void putIfPresent(Map<String, Object> target, String key, String value) {
        if (target == null || key == null || value == null || value.isBlank()) {
            return;
        }
        target.put(key, value);
    }

    /**
     * Unlike the other put helpers this does not check target for null, so it throws if target is
     * null and firstPresentInteger finds a value.
     */
    public static void copyNumberIfPresent(Map<String, Object> target, String key, Object... candidates) {
        Integer value = firstPresentInteger(candidates);
        if (value != null) {
            target.put(key, value);
        }
    }

    /**
     * Despite the name this is a general first-non-null copy: it stops at the first non-null
     * candidate and stores a deep copy. When every candidate is null the target is left untouched,
     * which keeps any earlier value.
     */
    public static void copyTaskTypeField(Map<String, Object> target, String key, Object... candidates) {
        if (target == null || key == null || candidates == null) {
            return;
        }
        for (Object candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            target.put(key, deepCopyObject(candidate));
            return;
        }
    }

    /**
     * Accepts a Number, truncated by intValue, so 3.9 gives 3, or a String that parses as a whole
     * int. Other types, and strings such as "3.5" or " 7" with a space, are skipped. Example:
     * ("abc", null, "12") gives 12.
     */
    public static Integer firstPresentInteger(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate instanceof Number number) {
                return number.intValue();
            }
            if (candidate instanceof String stringValue) {
                try {
                    return Integer.parseInt(stringValue);
                } catch (NumberFormatException ignored) {
                    // continue
                }
            }
        }
        return null;
    }

    /**
     * Uses String.valueOf, so a non-string candidate such as 42 becomes "42". The literal text
     * "null" is treated as absent, the same as blank. The returned string is not trimmed.
     */
    public static String firstNonBlankString(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            String stringValue = String.valueOf(candidate);
            if (!"null".equals(stringValue) && !stringValue.isBlank()) {
                return stringValue;
            }
        }
        return null;
    }

    /**
     * Builds a stable id in priority order: an explicit stepId first, then combinations of tool
     * call id and plan step index, then the loop step index, and finally the caller's fallback.
     * Example: {toolCallId: "t1", completedPlanStepIndex: "2"} gives "step-2-t1"; {iteration: 5}
     * gives "step-index-5"; an empty map with fallbackIndex 3 gives "step-3". data must not be
     * null.
     */
    public static String buildExecutionStepId(Map<String, Object> data, int fallbackIndex) {
        String explicit = firstNonBlankString(data.get("stepId"));
        if (explicit != null) {
            return explicit;
        }
        String toolCallId = firstNonBlankString(data.get("toolCallId"), data.get("id"));
        Integer planStepIndex = firstPresentInteger(
                data.get("planStepIndex"),
                data.get("startedPlanStepIndex"),
                data.get("completedPlanStepIndex"));
        Integer stepIndex = firstPresentInteger(data.get("stepIndex"), data.get("iteration"));
        if (toolCallId != null && planStepIndex != null) {
            return "step-" + planStepIndex + "-" + toolCallId;
        }
        if (toolCallId != null) {
            return "step-" + toolCallId;
        }
        if (planStepIndex != null) {
            return "plan-step-" + planStepIndex;
        }
        if (stepIndex != null) {
            return "step-index-" + stepIndex;
        }
        return "step-" + fallbackIndex;
    }

    /**
     * Null or blank counts as placeholder text. Otherwise trailing full-width and ASCII
     * punctuation is stripped and the text is lower-cased before an exact match against a small
     * set of generic completion words, so "Done!" matches but "Done with report" does not.
     */
    public static boolean isPlaceholderNarrativeText(String value) {
        if (value == null || value.isBlank()) {
            return true;
        }
        String normalized = value.trim()
                .replaceAll("[。！!？?]+$", "")
                .toLowerCase(Locale.ROOT);
        return Set.of("执行成功", "执行完成", "任务完成", "已完成", "完成", "success", "completed", "done")
                .contains(normalized);
    }

    /**
     * The match is case-sensitive and has no trim, so "Completed" or "failed " fall to "pending",
     * as does any unknown status.
     */
    public static String normalizeExecutionViewStepStatus(String status) {
        if (status == null || status.isBlank()) {
            return "pending";
        }
        return switch (status) {
            case "success", "done", "completed" -> "completed";
            case "error", "failed" -> "failed";
            case "blocked" -> "blocked";
            case "in_progress", "running" -> "running";
            case "skipped", "skipped_not_applicable" -> "skipped";
            default -> "pending";
        };
    }

    /**
     * A session is terminal when either field holds a finished state, compared case-insensitively.
     * "timeout" is checked only on status, not on run state. session must not be null.
     */
    public static boolean isTerminalSession(Session session) {
        return "completed".equalsIgnoreCase(session.getRunState())
                || "failed".equalsIgnoreCase(session.getRunState())
                || "cancelled".equalsIgnoreCase(session.getRunState())
                || "stopped_early".equalsIgnoreCase(session.getRunState())
                || "completed".equalsIgnoreCase(session.getStatus())
                || "failed".equalsIgnoreCase(session.getStatus())
                || "stopped_early".equalsIgnoreCase(session.getStatus())
                || "cancelled".equalsIgnoreCase(session.getStatus())
                || "timeout".equalsIgnoreCase(session.getStatus());
    }

    /**
     * Returns an empty map when neither field has text; nextAction accepts both camelCase and
     * snake_case keys.
     */
    public static Map<String, Object> buildStepThoughtPayload(Map<String, Object> data) {
        Map<String, Object> thought = new LinkedHashMap<>();
        putIfPresent(thought, "reasoning", firstNonBlankString(data.get("reasoning")));
        putIfPresent(thought, "nextAction", firstNonBlankString(data.get("nextAction"), data.get("next_action")));
        return thought;
    }

    /**
     * Flattens result details from three layers into one map. For most fields display.payload wins
     * over rawResult, and rawResult wins over the top-level data. Non-map layers are replaced by
     * empty maps, so lookups on them just return null. A key is added only when a usable value
     * exists.
     */
    public static Map<String, Object> extractExecutionResultMeta(Map<String, Object> data) {
        Map<String, Object> meta = new LinkedHashMap<>();
        Map<String, Object> rawResult = data.get("rawResult") instanceof Map<?, ?> rawMap
                ? (Map<String, Object>) rawMap
                : Collections.emptyMap();
        Map<String, Object> display = data.get("display") instanceof Map<?, ?> displayMap
                ? (Map<String, Object>) displayMap
                : Collections.emptyMap();
        Map<String, Object> payload = display.get("payload") instanceof Map<?, ?> payloadMap
                ? (Map<String, Object>) payloadMap
                : Collections.emptyMap();

        copyTaskTypeField(meta, "instanceId",
                payload.get("instanceId"), rawResult.get("instanceId"), data.get("instanceId"));

        copyTaskTypeField(meta, "logviewUrl",
                payload.get("logviewUrl"), rawResult.get("logviewUrl"), data.get("logviewUrl"));
        copyTaskTypeField(meta, "sql",
                payload.get("sql"), rawResult.get("sql"), data.get("sql"));

        // Here rawResult is checked before payload, which is the reverse of the fields above.
        Object sourceEdit = firstNonNull(rawResult.get("sourceEdit"),
                firstNonNull(payload.get("sourceEdit"), data.get("sourceEdit")));
        // Only receipts or maps are considered. A receipt that is too large, or any line with null
        // text, is dropped entirely rather than shortened.
        if (sourceEdit instanceof SourceEditReceipt || sourceEdit instanceof Map<?, ?>) {
            try {
                SourceEditReceipt receipt = sourceEdit instanceof SourceEditReceipt saved
                        ? saved : SOURCE_EDIT_MAPPER.convertValue(sourceEdit, SourceEditReceipt.class);
                // Size limits: at most 200 hunks, a target path of at most 4,096 characters, and a
                // language label of at most 80. Both of these strings must be present.
                boolean bounded = receipt.hunks().size() <= 200
                        && receipt.target() != null && receipt.target().length() <= 4_096
                        && receipt.language() != null && receipt.language().length() <= 80;
                int lines = 0;
                int characters = 0;
                // Line and character counts add up across all hunks. Example: three hunks of 80
                // lines each pass after the second hunk at 160 lines, then fail at 240, so the
                // edit is omitted.
                for (SourceEditReceipt.Hunk hunk : receipt.hunks()) {
                    if (!bounded) {
                        break;
                    }
                    lines += hunk.lines().size();
                    for (SourceEditReceipt.Line line : hunk.lines()) {
                        if (line.text() == null) {
                            bounded = false;
                            break;
                        }
                        characters += line.text().length();
                        // Leaving the inner loop early is enough, because the check after it sees
                        // characters above 24,000 and clears bounded.
                        if (characters > 24_000) {
                            break;
                        }
                    }
                    bounded = bounded && lines <= 200 && characters <= 24_000;
                }
                if (bounded) {
                    // The original value is copied, not the converted receipt, so a map input
                    // stays a map in the metadata.
                    meta.put("sourceEdit", deepCopyObject(sourceEdit));
                }
            } catch (IllegalArgumentException ignored) {
                // Not convertible to a receipt; leave it out of the meta.
            }
        }

        Integer rowCount = firstPresentInteger(payload.get("rowCount"), rawResult.get("rowCount"), data.get("rowCount"));
        if (rowCount != null) {
            meta.put("rowCount", rowCount);
        }
        // Only a literal Boolean true is recorded; "true" as a string or a false value adds
        // nothing.
        Object truncated = firstNonNull(payload.get("truncated"), firstNonNull(rawResult.get("truncated"), data.get("truncated")));
        if (Boolean.TRUE.equals(truncated)) {
            meta.put("truncated", true);
        }
        Object totalRowCount = firstNonNull(payload.get("totalRowCount"), firstNonNull(rawResult.get("totalRowCount"), data.get("totalRowCount")));
        // Unlike rowCount, a numeric string here is ignored, since only Number values are
        // accepted.
        if (totalRowCount instanceof Number totalNum) {
            meta.put("totalRowCount", totalNum.longValue());
        }
        // Error fields prefer the top-level data over rawResult, which is the opposite of the
        // result fields above.
        copyTaskTypeField(meta, "errorCode", data.get("errorCode"), rawResult.get("errorCode"));
        copyTaskTypeField(meta, "errorType", data.get("errorType"), rawResult.get("errorType"));
        copyTaskTypeField(meta, "errorMessage", data.get("errorMessage"), rawResult.get("errorMessage"));
        copyTaskTypeField(meta, "sqlFixSuggestion", data.get("sqlFixSuggestion"), rawResult.get("sqlFixSuggestion"));
        if (Boolean.TRUE.equals(data.get("guardBlocked"))) {
            meta.put("guardBlocked", true);
        }
        copyTaskTypeField(meta, "guardType", data.get("guardType"), rawResult.get("guardType"));
        // rawResult names this field "reason", while the metadata stores it as errorReason.
        copyTaskTypeField(meta, "errorReason", data.get("errorReason"), rawResult.get("reason"));
        // Carry over pending plan steps when present
        Object pending = firstNonNull(data.get("pendingPlanSteps"), rawResult.get("pendingPlanSteps"));
        // The list and map are stored as the same references, not deep-copied, and empty ones are
        // left out.
        if (pending instanceof List<?> pl && !pl.isEmpty()) {
            meta.put("pendingPlanSteps", pl);
        }
        Object next = firstNonNull(data.get("nextPendingStep"), rawResult.get("nextPendingStep"));
        if (next instanceof Map<?, ?> nm && !nm.isEmpty()) {
            meta.put("nextPendingStep", nm);
        }
        // The name is read only from rawResult and is recorded only when a non-blank dashboard id
        // was found.
        Object dashboardId = firstNonNull(rawResult.get("dashboardId"), data.get("dashboardId"));
        if (dashboardId instanceof String dashId && !dashId.isBlank()) {
            meta.put("dashboardId", dashId);
            Object dashboardName = rawResult.get("name");
            if (dashboardName instanceof String dashName && !dashName.isBlank()) {
                meta.put("dashboardName", dashName);
            }
        }
        return meta;
    }

    /**
     * Used in nested form to build three-level fallbacks, for example firstNonNull(a,
     * firstNonNull(b, c)).
     */
    private static Object firstNonNull(Object preferred, Object fallback) {
        return preferred != null ? preferred : fallback;
    }

    /**
     * Missing type or summary yields an immutable empty map, so callers must not write to the
     * result. The id joins type with the millisecond timestamp, for example
     * "sql_error-1700000000000", and a blank severity becomes "info".
     */
    public static Map<String, Object> buildExecutionDiagnostic(String type, String summary, String severity, Map<String, Object> details) {
        if (type == null || type.isBlank() || summary == null || summary.isBlank()) {
            return Collections.emptyMap();
        }
        long timestamp = System.currentTimeMillis();
        Map<String, Object> diagnostic = new LinkedHashMap<>();
        diagnostic.put("id", type + "-" + timestamp);
        diagnostic.put("type", type);
        diagnostic.put("summary", summary);
        diagnostic.put("severity", firstNonBlankString(severity, "info"));
        diagnostic.put("timestamp", timestamp);
        if (details != null && !details.isEmpty()) {
            diagnostic.put("details", deepCopyObject(details));
        }
        return diagnostic;
    }

    /**
     * Copies a fixed set of profile keys into target, each only when non-null, so values already
     * in target survive when the profile lacks that key. Reasoning keys come from the nested
     * attributes map. For the downgrade reason, the top-level profile key downgradeReason is the
     * fallback.
     */
    @SuppressWarnings("unchecked")
    public static void mergeTaskTypeProfile(Map<String, Object> target, Map<String, Object> profile) {
        if (target == null || profile == null || profile.isEmpty()) {
            return;
        }
        copyTaskTypeField(target, "primaryIntent", profile.get("primaryIntent"));
        copyTaskTypeField(target, "secondaryIntents", profile.get("secondaryIntents"));
        copyTaskTypeField(target, "workflow", profile.get("workflow"));
        copyTaskTypeField(target, "dataAccessMode", profile.get("dataAccessMode"));
        copyTaskTypeField(target, "deliverables", profile.get("deliverables"));
        copyTaskTypeField(target, "completionPolicy", profile.get("completionPolicy"));
        copyTaskTypeField(target, "evidenceRequirement", profile.get("evidenceRequirement"));
        copyTaskTypeField(target, "mutationRisk", profile.get("mutationRisk"));
        copyTaskTypeField(target, "loopBudget", profile.get("loopBudget"));
        copyTaskTypeField(target, "confidence", profile.get("confidence"));
        copyTaskTypeField(target, "profileVersion", profile.get("profileVersion"));
        copyTaskTypeField(target, "refinementCount", profile.get("refinementCount"));
        copyTaskTypeField(target, "refinementReason", profile.get("refinementReason"));
        copyTaskTypeField(target, "reasoningDepth", profile.get("reasoningDepth"));
        Map<String, Object> attributes = profile.get("attributes") instanceof Map<?, ?> attributeMap
                ? (Map<String, Object>) attributeMap
                : Collections.emptyMap();
        copyTaskTypeField(target, "reasoningAutoDepth", attributes.get("reasoningAutoDepth"));
        copyTaskTypeField(target, "reasoningProfile", attributes.get("reasoningProfile"));
        copyTaskTypeField(target, "reasoningCapability", attributes.get("reasoningCapability"));
        copyTaskTypeField(target, "reasoningExecutionMode", attributes.get("reasoningExecutionMode"));
        copyTaskTypeField(target, "reasoningDowngraded", attributes.get("reasoningDowngraded"));
        copyTaskTypeField(target, "reasoningDowngradeReason",
                attributes.get("reasoningDowngradeReason"), profile.get("downgradeReason"));
    }

    /**
     * Keeps only the listed contract keys, deep-copied. allowPartialCompletion is copied only when
     * it is a real Boolean. A null or empty contract gives an immutable empty map.
     */
    public static Map<String, Object> buildContractSummary(Map<String, Object> contract) {
        if (contract == null || contract.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        copyTaskTypeField(summary, "requiredDeliverables", contract.get("requiredDeliverables"));
        copyTaskTypeField(summary, "optionalDeliverables", contract.get("optionalDeliverables"));
        copyTaskTypeField(summary, "forbiddenDeliverables", contract.get("forbiddenDeliverables"));
        copyTaskTypeField(summary, "requiredEvidence", contract.get("requiredEvidence"));
        copyTaskTypeField(summary, "allowedTools", contract.get("allowedTools"));
        copyTaskTypeField(summary, "finishPreconditions", contract.get("finishPreconditions"));
        copyTaskTypeField(summary, "stopConditions", contract.get("stopConditions"));
        if (contract.get("allowPartialCompletion") instanceof Boolean allowPartialCompletion) {
            summary.put("allowPartialCompletion", allowPartialCompletion);
        }
        return summary;
    }

    /**
     * Returns null rather than an empty list for a non-collection, an empty collection, or one
     * whose items are all null or blank. Items are converted with String.valueOf and trimmed, so
     * [" a ", null, ""] gives ["a"].
     */
    public static List<String> toStringList(Object value) {
        if (!(value instanceof Collection<?> collection) || collection.isEmpty()) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (Object item : collection) {
            if (item == null) {
                continue;
            }
            String stringValue = String.valueOf(item).trim();
            if (!stringValue.isEmpty()) {
                items.add(stringValue);
            }
        }
        return items.isEmpty() ? null : items;
    }

    /**
     * Known deliverable codes map to localized display labels, and unknown codes pass through
     * unchanged. The results are joined with " + ", so [REPORT, X] gives the report label, then "
     * + X". A null element would throw in the switch.
     */
    public static String formatDeliverableLabels(List<String> deliverables) {
        if (deliverables == null || deliverables.isEmpty()) {
            return "";
        }
        List<String> labels = new ArrayList<>();
        for (String deliverable : deliverables) {
            labels.add(switch (deliverable) {
                case "ANSWER" -> "回答";
                case "REPORT" -> "分析报告";
                case "CHART" -> "可视化图表";
                case "SQL" -> "SQL";
                case "TABLE" -> "表格";
                case "EVIDENCE_SET" -> "证据集";
                case "QUALITY_SCORECARD" -> "质量评分卡";
                case "ANOMALY_LIST" -> "异常列表";
                case "MINING_FINDINGS" -> "挖掘发现";
                default -> deliverable;
            });
        }
        return String.join(" + ", labels);
    }

    /**
     * Canonicalizes each domain, drops null and blank results, and removes duplicates while
     * keeping first-seen order. An all-empty result becomes null. A non-empty result is
     * unmodifiable.
     */
    public static List<String> canonicalizeSelectedDomains(List<String> selectedDomains) {
        if (selectedDomains == null) {
            return null;
        }
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String domain : selectedDomains) {
            String canonical = canonicalizeSelectedDomain(domain);
            if (canonical != null && !canonical.isBlank()) {
                normalized.add(canonical);
            }
        }
        return normalized.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(normalized));
    }

    /**
     * Trims, lower-cases and turns hyphens into underscores, so " Foo-Bar " becomes "foo_bar". One
     * specific alias is then redirected to information_schema.
     */
    public static String canonicalizeSelectedDomain(String domain) {
        if (domain == null) {
            return null;
        }
        String normalized = domain.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if ("maxcompute_ops".equals(normalized)) {
            return "information_schema";
        }
        return normalized;
    }

    /**
     * Rebuilds a plan from its map form. String fields are cast directly, so a non-string id,
     * goal, status or step field throws ClassCastException. getOrDefault supplies "planning" only
     * when the key is absent, so an explicit null status stays null. Numeric fields are set only
     * when they hold Numbers, which leaves the plan's defaults otherwise.
     */
    @SuppressWarnings("unchecked")
    public static ExecutionPlan executionPlanFromMap(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        ExecutionPlan plan = new ExecutionPlan();
        plan.setId((String) map.get("id"));
        plan.setGoal((String) map.get("goal"));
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
        plan.setExecutionNeed(ExecutionNeed.fromPlannerDeclaration(map.get("executionNeed")));

        List<ExecutionPlan.PlanStep> planSteps = new ArrayList<>();
        Object stepsObj = map.get("steps");
        // Entries in steps that are not maps are skipped, so step order in the plan follows only
        // the valid entries. A missing steps list produces an empty list, not null.
        if (stepsObj instanceof List) {
            for (Object item : (List<?>) stepsObj) {
                if (!(item instanceof Map<?, ?> itemMap)) {
                    continue;
                }
                Map<String, Object> stepMap = (Map<String, Object>) itemMap;
                ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
                step.setId((String) stepMap.get("id"));
                step.setDescription((String) stepMap.get("description"));
                // The tool name passes through PlanStepSynchronizer's normalization before it is
                // stored.
                step.setTool(PlanStepSynchronizer.normalizePlanTool((String) stepMap.get("tool")));
                if (stepMap.get("args") instanceof Map) {
                    // The args map is stored as the same reference, not copied, so later edits to
                    // it show up in the source map.
                    step.setArgs((Map<String, Object>) stepMap.get("args"));
                }
                step.setStatus((String) stepMap.getOrDefault("status", "pending"));
                step.setResult(stepMap.get("result"));
                Object errorObj = stepMap.get("error");
                // Any error value is kept as its toString form, so a structured error object
                // becomes plain text.
                step.setError(errorObj != null ? errorObj.toString() : null);
                Object retryCount = stepMap.get("retryCount");
                if (retryCount instanceof Number) {
                    step.setRetryCount(((Number) retryCount).intValue());
                }
                planSteps.add(step);
            }
        }
        plan.setSteps(planSteps);
        return plan;
    }

}
