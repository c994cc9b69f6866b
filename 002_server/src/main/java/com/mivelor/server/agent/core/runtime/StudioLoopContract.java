/*
 * Holds the agent loop's threshold constants together with static predicates and signature
 * builders used to spot stalls. These cover batches that only wait on live child jobs, batches
 * fully blocked by guards, and replication-pending waits. They also cover plan progress or tool
 * results that stay unchanged from one iteration to the next. Several thresholds read JVM system
 * properties once, at class initialization, so an override must be set before the class loads. The
 * signature methods turn state into strings that compare equal when nothing meaningful changed.
 */
package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Studio loop 的统一契约：阈值常量与 stuck 检测辅助方法。
 */
public final class StudioLoopContract {

    private StudioLoopContract() {
    }

    public static final int MAX_REMINDER_RETRIES = 3;
    public static final int MAX_EMPTY_CONTENT_RETRIES = 2;
    public static final int MAX_TURNS = 50;

    public static final int LOOP_DETECT_THRESHOLD = 3;
    /**
     * Integer.getInteger falls back to the default when the property is absent or not a valid
     * integer; for example, -Dagent.noProgressStopThreshold=8 raises the stop threshold from 5 to
     * 8.
     */
    public static final int NO_PROGRESS_WARN_THRESHOLD = Integer.getInteger("agent.noProgressWarnThreshold", 3);
    public static final int NO_PROGRESS_STOP_THRESHOLD = Integer.getInteger("agent.noProgressStopThreshold", 5);

    /** Extra non-progressing iterations tolerated before counting toward {@link #NO_PROGRESS_STOP_THRESHOLD}. */
    public static final int NO_PROGRESS_VARIED_ARGS_SLACK =
            Integer.getInteger("agent.noProgressVariedArgsSlack", 3);

    /** Repeated tool-call frequency warning threshold. */
    public static final int TOOL_FREQ_WARN_THRESHOLD =
            Integer.getInteger("agent.toolFreqWarnThreshold", 20);

    /** Loop-context key flagging that the last tool batch failed entirely. */
    public static final String CTX_KEY_LAST_BATCH_ALL_FAILED = "__lastBatchAllFailed";

    /**
     * Requires every non-finish use to be either a code call with action inspectJob or a
     * dataImport call with action poll_progress; any other tool or action returns false at once.
     */
    static boolean isLiveChildWaitBatch(List<ContentBlock.ToolUse> uses, AgentContext context) {
        if (context == null || uses == null || uses.isEmpty()) return false;
        List<String> codingIds = new ArrayList<>();
        List<String> importIds = new ArrayList<>();
        for (ContentBlock.ToolUse use : uses) {
            if ("finish".equals(use.name())) continue;
            Map<String, Object> input = use.input();
            if ("code".equals(use.name())) {
                // For inspectJob the jobId inside params is optional and is simply not collected
                // when missing, whereas poll_progress without a taskId fails the whole batch.
                if (input == null || !"inspectJob".equals(String.valueOf(input.get("action")))) return false;
                Object paramsValue = input.get("params");
                Map<?, ?> params = paramsValue instanceof Map<?, ?> map ? map : null;
                Object id = params != null ? params.get("jobId") : null;
                if (id != null && !String.valueOf(id).isBlank()) {
                    codingIds.add(String.valueOf(id));
                }
                continue;
            }
            if ("dataImport".equals(use.name())) {
                if (input == null || !"poll_progress".equals(String.valueOf(input.get("action")))) return false;
                Object id = input.get("taskId");
                if (id == null || String.valueOf(id).isBlank()) return false;
                importIds.add(String.valueOf(id));
                continue;
            }
            return false;
        }
        // When ids of a kind are present but the context has no probe for that kind, the batch is
        // not treated as a live wait; this also keeps the test calls below from running on a null
        // probe.
        if (!codingIds.isEmpty() && context.getLiveCodingJobProbe() == null) {
            return false;
        }
        if (!importIds.isEmpty() && context.getLiveImportTaskProbe() == null) {
            return false;
        }
        // Empty id lists short-circuit to true, so a batch of only finish calls, or only
        // inspectJob calls without a jobId, returns true without consulting any probe.
        boolean codingLive = codingIds.isEmpty()
                || context.getLiveCodingJobProbe().test(context.getSessionId(), codingIds);
        boolean importLive = importIds.isEmpty()
                || context.getLiveImportTaskProbe().test(context.getSessionId(), importIds);
        return codingLive && importLive;
    }

    /**
     * Plan-progress signature for no-progress detection: the focused step index, the step count and
     * each step's status (+ asyncStatus suffix). Returns {@code null} when there is no plan or it has
     * no steps.
     */
    static String planProgressSignature(AgentContext context) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan == null) {
            return null;
        }
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        if (steps == null || steps.isEmpty()) {
            return null;
        }
        // For example, current index 1 and two steps whose statuses print as a and b, where the
        // second step has async status w, give "1|2|a|b@w". A null status prints as "-".
        StringBuilder signature = new StringBuilder(steps.size() * 12);
        signature.append(plan.getCurrentStepIndex()).append('|').append(steps.size());
        for (ExecutionPlan.PlanStep step : steps) {
            signature.append('|').append(step.getStatus() == null ? "-" : step.getStatus());
            if (step.getAsyncStatus() != null) {
                signature.append('@').append(step.getAsyncStatus());
            }
        }
        return signature.toString();
    }

    /**
     * 把一批 {@link AgentLoopProtocol.ToolExecution} 的结果内容折叠成一个稳定签名。
     *
     * <ul>
     *   <li>守卫阻断的结果只取其 guardType；
     *   <li>错误结果的 map 丢弃耗时字段（{@code duration}/{@code durationMs}），executeCommand 另丢弃
     *       命令输出类字段，并只保留 error/message 的首行；
     *   <li>map 按 key 排序，各部分排序后再哈希，保证签名确定。</li>
     * </ul>
     * 返回 {@code null} 表示本批无可哈希结果（全是 finish）。
     */
    static String toolBatchResultHash(List<AgentLoopProtocol.ToolExecution> executions) {
        if (executions == null || executions.isEmpty()) return null;
        List<String> parts = new ArrayList<>(executions.size());
        for (AgentLoopProtocol.ToolExecution result : executions) {
            // finish executions are skipped entirely, so a batch of only finish results hashes to
            // null.
            if ("finish".equals(result.toolName())) continue;
            String guard = guardBlockedType(result);
            Object payload = result.result();
            // Only error results with a Map payload are normalized; other results contribute their
            // String.valueOf form unchanged.
            if (result.isError() && payload instanceof Map<?, ?> raw) {
                // Copying into a TreeMap keyed by strings sorts the keys, so the map's string form
                // does not depend on the original insertion order.
                Map<String, Object> progressResult = new TreeMap<>();
                raw.forEach((key, value) -> progressResult.put(String.valueOf(key), value));
                // Dropping the timing fields stops otherwise identical failures from looking
                // different just because they took different amounts of time.
                progressResult.keySet().removeAll(List.of("duration", "durationMs"));
                if ("executeCommand".equals(result.toolName())) {
                    progressResult.keySet().removeAll(List.of(
                            "command", "code",
                            "outputFile", "stdout", "stderr",
                            "truncated", "completed", "action"));
                    // For executeCommand only the stripped first line of error and message is
                    // kept, and the key is removed when that line is empty.
                    stabilizeErrorCore(progressResult, "error");
                    stabilizeErrorCore(progressResult, "message");
                }
                payload = progressResult;
            }
            // A guard-blocked result is reduced to its tool name and guard type whatever else its
            // payload holds, so repeated blocks by the same guard produce the same part.
            parts.add(guard != null
                    ? result.toolName() + "#guard:" + guard
                    : result.toolName() + "#" + (payload == null ? "" : String.valueOf(payload)));
        }
        if (parts.isEmpty()) return null;
        // Sorting the parts makes the hash independent of the order of executions within the
        // batch. The signature is the hex form of String.hashCode over the parts joined with "|".
        Collections.sort(parts);
        return Integer.toHexString(String.join("|", parts).hashCode());
    }

    private static void stabilizeErrorCore(Map<String, Object> result, String key) {
        if (!(result.get(key) instanceof String message)) return;
        int newline = message.indexOf('\n');
        String core = (newline >= 0 ? message.substring(0, newline) : message).strip();
        if (core.isEmpty()) {
            result.remove(key);
        } else {
            result.put(key, core);
        }
    }

    /**
     * Returns the guardType of a Map result flagged guardBlocked, "unknown" when the flag is set
     * but no type is given, and null for everything else.
     */
    private static String guardBlockedType(AgentLoopProtocol.ToolExecution result) {
        if (result == null || !(result.result() instanceof Map<?, ?> map)) {
            return null;
        }
        if (!Boolean.TRUE.equals(map.get("guardBlocked"))) {
            return null;
        }
        Object type = map.get("guardType");
        return type == null ? "unknown" : String.valueOf(type);
    }

    /**
     * True only when at least one non-finish result exists and every such result's text starts
     * with the not-ready marker. A null result becomes empty text and fails the check.
     */
    static boolean isReplicationPendingBatch(List<AgentLoopProtocol.ToolExecution> executions) {
        if (executions == null || executions.isEmpty()) return false;
        boolean any = false;
        for (AgentLoopProtocol.ToolExecution result : executions) {
            if ("finish".equals(result.toolName())) continue;
            Object v = result.result();
            String text = v instanceof String s ? s : (v == null ? "" : String.valueOf(v));
            if (!text.startsWith("⚠ NOT READY —")) return false;
            any = true;
        }
        return any;
    }

    /**
     * Requires the context value aigcReplicationPending to be Boolean.TRUE and every non-finish
     * use to be an aigc readSlides call. A batch of only finish uses returns true here, unlike the
     * result-side check above, which needs at least one non-finish entry.
     */
    static boolean isReplicationPendingWait(List<ContentBlock.ToolUse> uses, AgentContext ctx) {
        if (ctx == null || uses == null || uses.isEmpty()) return false;
        if (!Boolean.TRUE.equals(ctx.get("aigcReplicationPending"))) return false;
        for (ContentBlock.ToolUse use : uses) {
            if ("finish".equals(use.name())) continue;
            if (!"aigc".equals(use.name())) return false;
            Map<String, Object> input = use.input();
            if (input == null || !"readSlides".equals(String.valueOf(input.get("action")))) return false;
        }
        return true;
    }

    /**
     * True only when at least one non-finish result exists and every such result is guard blocked,
     * so an all-finish batch returns false.
     */
    static boolean isGuardBlockedBatch(List<AgentLoopProtocol.ToolExecution> executions) {
        if (executions == null || executions.isEmpty()) return false;
        boolean any = false;
        for (AgentLoopProtocol.ToolExecution result : executions) {
            if ("finish".equals(result.toolName())) continue;
            if (guardBlockedType(result) == null) return false;
            any = true;
        }
        return any;
    }

}
