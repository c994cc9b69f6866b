/*
 * Watches an SDK agent run step by step and decides when to end it, without executing any tool
 * itself. beforeStep clears the repetition counters when the plan-progress signature changes, and
 * stops the run once elapsed time passes maxSteps × stepTimeoutMs. beforeToolBatch stops on the
 * third identical call batch in a row. afterToolBatch tracks repeated result hashes, repeated
 * non-retryable missing-file failures per path and per-tool call totals, and returns warning text
 * for the next step. Every stop goes through stop, which keeps only the first Finalization, and
 * once it is set both batch hooks return early.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A small guard over SDK {@link RunPolicy} decisions. It does not execute tools: it only observes
 * the tool batches and results and returns a terminal {@link RunPolicy.Finalization} decision.
 */
public final class StudioSdkWatchdog {
    /**
     * Shared Jackson mapper used by the static helpers to parse tool-call arguments and
     * JSON-tagged tool outputs.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final AgentContext context;
    private final Consumer<Map<String, Object>> events;
    private final long startMs = System.currentTimeMillis();
    private final long wallBudgetMs;
    private String planSignature;
    private String lastToolSignature;
    /**
     * Number of consecutive batches whose signature equalled lastToolSignature; reaching 3 stops
     * the run in beforeToolBatch.
     */
    private int identicalBatches;
    private String lastResultHash;
    private String lastResultArgs;
    /**
     * Consecutive batches that returned the same result hash, restarting at 1 when the hash
     * changes; compared against the warn and stop thresholds in afterToolBatch.
     */
    private int noProgressStreak;
    /**
     * Set when a repeated result came back for different arguments on a batch that was not
     * guard-blocked; it stays set until the result hash changes, so it adds the varied-args slack
     * to the stop threshold.
     */
    private boolean variedArgs;
    private final Map<String, Integer> frequencies = new HashMap<>();
    /**
     * Per resolved path, the number of batches with a non-retryable FILE_NOT_FOUND failure; only a
     * successful fileOps on that path clears it, and beforeStep leaves it untouched.
     */
    private final Map<String, Integer> missingFileFailures = new HashMap<>();
    private final Set<String> frequencyWarnings = new HashSet<>();
    /**
     * First stop decision; stop never replaces it once it is non-null.
     */
    private RunPolicy.Finalization finalization;

    public StudioSdkWatchdog(AgentContext context, int maxSteps, long stepTimeoutMs,
                             Consumer<Map<String, Object>> events) {
        this.context = context;
        this.events = events;
        // Budget is steps times the per-step timeout, e.g. 20 × 30000 ms = 600000 ms, which the
        // stop text shows as 600 seconds; a zero or negative product disables the check in
        // beforeStep.
        this.wallBudgetMs = (long) maxSteps * stepTimeoutMs;
        this.planSignature = StudioLoopContract.planProgressSignature(context);
    }

    void beforeStep() {
        String current = StudioLoopContract.planProgressSignature(context);
        // A null signature never triggers a reset, but it is still stored below, so the next
        // non-null signature counts as a change and resets the counters.
        if (current != null && !current.equals(planSignature)) {
            lastToolSignature = null;
            identicalBatches = 0;
            lastResultHash = null;
            lastResultArgs = null;
            noProgressStreak = 0;
            variedArgs = false;
            frequencies.clear();
            frequencyWarnings.clear();
        }
        planSignature = current;
        // Elapsed time is measured from construction of this watchdog, not from the current step.
        if (wallBudgetMs > 0 && System.currentTimeMillis() - startMs > wallBudgetMs) {
            stop("wall_clock_exhausted",
                    "[time limit] 本次任务已达到最大执行时长(" + (wallBudgetMs / 1000L) + " 秒)",
                    "graceful_wrap_up", Map.of("terminationCode", "wall_clock_exhausted"));
        }
    }

    public RunPolicy.Finalization finalization() {
        return finalization;
    }

    /**
     * Checked before a tool batch is dispatched. The third consecutive identical tool-batch signature
     * stops the run before it is dispatched.
     */
    RunPolicy.Finalization beforeToolBatch(Message candidate) {
        if (finalization != null) return finalization;
        List<ContentBlock.ToolUse> calls = calls(candidate);
        String signature = signature(calls);
        // A batch with no calls, or only finish calls, breaks any run of identical batches.
        if (signature == null) {
            lastToolSignature = null;
            identicalBatches = 0;
            return null;
        }
        if (signature.equals(lastToolSignature)) {
            // A repeat that is only a status probe resets the counter fully, so the next identical
            // batch starts again at 1 instead of continuing the streak.
            if (StudioLoopContract.isLiveChildWaitBatch(calls, context)
                    || StudioLoopContract.isReplicationPendingWait(calls, context)) {
                // Waiting on a live child or pending replication is a status probe, not a repeated action.
                lastToolSignature = null;
                identicalBatches = 0;
            } else {
                identicalBatches++;
            }
        } else {
            lastToolSignature = signature;
            identicalBatches = 1;
        }
        // Trace: batches A, A, A give counts 1, 2, 3, so the third identical batch is stopped
        // before dispatch and the new non-null finalization is returned.
        if (identicalBatches >= 3) {
            emit("loop_detected", Map.of("repeatCount", identicalBatches));
            stop("loop_detected",
                    "[loop] 检测到你连续 " + identicalBatches + " 次发起完全相同的工具调用且没有新进展",
                    "graceful_wrap_up", Map.of("terminationCode", "loop_detected"));
        }
        return finalization;
    }

    /**
     * Runs after one SDK tool batch has returned. Returns warning feedback for the next step, or null;
     * a stop is exposed through {@link #finalization()}.
     */
    String afterToolBatch(Message assistant, List<MessagePart.ToolResultPart> results) {
        if (finalization != null) return null;
        List<ContentBlock.ToolUse> calls = calls(assistant);
        List<AgentLoopProtocol.ToolExecution> executions = new ArrayList<>();
        // Rebuilds Studio executions from SDK results; resultValue parses JSON-tagged outputs back
        // into objects so the hash and file checks see structured values.
        for (MessagePart.ToolResultPart result : results) {
            executions.add(new AgentLoopProtocol.ToolExecution(result.callID(), result.name(), resultValue(result),
                    result.isError()));
        }
        String fileWarning = trackMissingFiles(executions);
        // A missing-file stop ends processing here and still returns any feedback collected for
        // other paths.
        if (finalization != null) return fileWarning;
        String warning = null;
        String resultHash = StudioLoopContract.toolBatchResultHash(executions);
        // Returns null directly, so this batch updates neither the no-progress counters nor the
        // tool frequencies.
        if (resultHash != null && StudioLoopContract.isReplicationPendingBatch(executions)) {
            // Polling a pending replication does not count toward the no-progress budget.
            return warning;
        }
        if (resultHash != null) {
            String args = signature(calls);
            boolean guarded = StudioLoopContract.isGuardBlockedBatch(executions);
            if (resultHash.equals(lastResultHash)) {
                noProgressStreak++;
                // A blocked batch cannot grant extra slack. Otherwise varied advisory arguments would let a
                // model keep repeating a result that the quality gate has already rejected.
                if (args != null && !args.equals(lastResultArgs) && !guarded) variedArgs = true;
            } else {
                lastResultHash = resultHash;
                noProgressStreak = 1;
                variedArgs = false;
            }
            lastResultArgs = args;

            // Varied arguments earn some extra slack before stopping.
            int stopAt = StudioLoopContract.NO_PROGRESS_STOP_THRESHOLD
                    + (variedArgs ? StudioLoopContract.NO_PROGRESS_VARIED_ARGS_SLACK : 0);
            // Trace with the same hash on three batches: the streak goes 1, 2, 3, and the run
            // stops at the third batch if the threshold is 3 and no slack applies.
            if (noProgressStreak >= stopAt) {
                emit("no_progress_stop", Map.of("streak", noProgressStreak));
                stop("no_progress_detected",
                        "[no-progress] 检测到连续 " + noProgressStreak + " 轮工具调用返回完全相同的结果且没有新进展",
                        "graceful_wrap_up", Map.of("terminationCode", "no_progress_detected"));
            } else if (noProgressStreak == StudioLoopContract.NO_PROGRESS_WARN_THRESHOLD) {
                emit("no_progress_warning", Map.of("streak", noProgressStreak));
                warning = "[no-progress] 已连续 " + noProgressStreak
                        + " 轮工具调用返回完全相同的结果。请改变策略或基于已有信息收尾。";
            }
        } else {
            // No result hash for this batch: reset the no-progress tracking.
            lastResultHash = null;
            lastResultArgs = null;
            noProgressStreak = 0;
            variedArgs = false;
        }
        // Counts every non-finish call in the batch toward its tool's total, so two calls to one
        // tool in a batch add 2.
        for (ContentBlock.ToolUse call : calls) {
            if ("finish".equals(call.name())) continue;
            int count = frequencies.merge(call.name(), 1, Integer::sum);
            if (count >= StudioLoopContract.TOOL_FREQ_WARN_THRESHOLD
                    && frequencyWarnings.add(call.name())) {
                emit("tool_frequency_warning", Map.of("tool", call.name(), "count", count));
                warning = "[tool-frequency] 你已累计 " + count + " 次调用工具 " + call.name()
                        + "。这是效率提示，不是停止条件。不同参数的有效调用可继续；可合并独立操作，但不要省略必要的验证。";
            }
        }
        // File-recovery feedback comes first, joined by a newline to any other warning; returns
        // null when neither exists.
        return fileWarning == null ? warning : warning == null ? fileWarning : fileWarning + "\n" + warning;
    }

    /**
     * Inspects only fileOps results that are maps with a non-blank resolvedPath. The set holds
     * each path at most once, so a path adds at most 1 per batch, and LinkedHashSet keeps the
     * order in which paths were first seen for the feedback text.
     */
    private String trackMissingFiles(List<AgentLoopProtocol.ToolExecution> executions) {
        Set<String> missing = new LinkedHashSet<>();
        for (AgentLoopProtocol.ToolExecution execution : executions) {
            if ("fileOps".equals(execution.toolName())
                    && execution.result() instanceof Map<?, ?> result
                    && result.get("resolvedPath") instanceof String path && !path.isBlank()) {
                // Processing follows call order: a failure followed by a success on the same path
                // in one batch leaves it uncounted, while a success followed by a failure counts
                // it.
                if (!execution.isError() && Boolean.TRUE.equals(result.get("success"))) {
                    // A later successful operation establishes a new known state for this exact path.
                    missingFileFailures.remove(path);
                    missing.remove(path);
                    continue;
                }
                if (execution.isError()
                        && "FILE_NOT_FOUND".equals(result.get("errorCode"))
                        && Boolean.FALSE.equals(result.get("retryable"))) {
                    missing.add(path);
                }
            }
        }
        List<String> feedback = new ArrayList<>();
        for (String path : missing) {
            int count = missingFileFailures.merge(path, 1, Integer::sum);
            // Reaching the stop threshold stops the run; continue leaves that path out of the
            // feedback.
            if (count >= StudioLoopContract.NO_PROGRESS_STOP_THRESHOLD) {
                emit("no_progress_stop", Map.of(
                        "streak", count,
                        "resource", path,
                        "errorCode", "FILE_NOT_FOUND"));
                stop("no_progress_detected",
                        "[file-recovery] 同一文件在 " + count + " 个工具批次中仍不存在：" + path,
                        "graceful_wrap_up", Map.of("terminationCode", "no_progress_detected"));
                continue;
            }
            feedback.add("[file-recovery] The target does not exist: " + path
                    + " (" + count + " failed batches). Locate the exact file with read/glob, or use write with "
                    + "complete content only if the user requested creation. Do not retry edit by changing "
                    + "replacement text or alternating path forms. Use the actual resolved path, not a guessed "
                    + "workspace-relative path.");
            // The feedback text is added on every failing batch below the threshold, but the
            // warning event fires only on the batch whose count equals the warn threshold.
            if (count == StudioLoopContract.NO_PROGRESS_WARN_THRESHOLD) {
                emit("no_progress_warning", Map.of(
                        "streak", count,
                        "resource", path,
                        "errorCode", "FILE_NOT_FOUND"));
            }
        }
        return feedback.isEmpty() ? null : String.join("\n", feedback);
    }

    /**
     * Only the first stop records a Finalization and emits its event; later calls return at once,
     * so the first reason wins.
     */
    private void stop(String code, String condition, String event, Map<String, Object> data) {
        if (finalization != null) return;
        finalization = new RunPolicy.Finalization(code, condition + "，工具已禁用。请立即基于目前已获得的信息"
                + "给出最终答复：已确认的结论、仍不确定/未完成的部分、以及建议的后续步骤。不要再尝试调用任何工具。");
        emit(event, data);
    }

    private void emit(String type, Map<String, Object> data) {
        AgentEventEmitter.emit(events, type, data);
    }

    /**
     * Collects only the tool-call parts of the message, in message order, with arguments parsed
     * into maps.
     */
    private static List<ContentBlock.ToolUse> calls(Message assistant) {
        List<ContentBlock.ToolUse> calls = new ArrayList<>();
        for (MessagePart part : assistant.parts()) {
            if (part instanceof MessagePart.ToolCallPart call) {
                calls.add(new ContentBlock.ToolUse(call.callID(), call.name(), args(call.input())));
            }
        }
        return calls;
    }

    /**
     * Any parse failure yields a map holding the raw text under raw, with null stored as an empty
     * string, so malformed inputs still produce distinct signatures.
     */
    private static Map<String, Object> args(String input) {
        try {
            return JSON.readValue(input, new TypeReference<>() {});
        } catch (Exception ex) {
            return Map.of("raw", input == null ? "" : input);
        }
    }

    /**
     * Leaves out finish and sorts the parts so call order does not matter, e.g. read {path=x} plus
     * grep {q=y} gives "grep#{q=y}|read#{path=x}".
     */
    private static String signature(List<ContentBlock.ToolUse> calls) {
        List<String> parts = new ArrayList<>();
        for (ContentBlock.ToolUse call : calls) {
            if (!"finish".equals(call.name())) parts.add(call.name() + "#" + call.input());
        }
        if (parts.isEmpty()) return null;
        parts.sort(String::compareTo);
        return String.join("|", parts);
    }

    /**
     * Parses output only when StudioToolBatchExecutor tagged it json; string-tagged output,
     * untagged output, or output that fails to parse is returned as raw text.
     */
    private static Object resultValue(MessagePart.ToolResultPart result) {
        if (!"json".equals(result.metadata().get("studioResultType"))) return result.output();
        try {
            return JSON.readValue(result.output(), Object.class);
        } catch (Exception ex) {
            return result.output();
        }
    }
}
