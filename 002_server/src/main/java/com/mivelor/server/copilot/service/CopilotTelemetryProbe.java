/*
 * Collects per-request Copilot metrics by wrapping the consumer of AgentEvent objects. wrap
 * creates a fresh Turn accumulator and returns a consumer that feeds each event to Turn.observe
 * and then forwards it. Turn counts prompt characters by role, model calls, streamed text, tool
 * calls with their durations, and token and cost totals. It logs one info line per prompt, tool
 * result, cost update and compaction, and a summary line when the Finished event arrives. The
 * package-visible helpers extractJsonString and contentChars parse loosely, without a JSON
 * library.
 */
package com.mivelor.server.copilot.service;

import com.aliyun.odps.agentic.model.Tokens;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.aliyun.odps.agentic.session.PromptSnapshot;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Request-level telemetry for the Copilot agent loop, derived from the AgentEvent
 * stream. Observation only: every event is passed on to the downstream consumer
 * unchanged, and failures while observing are logged at debug level and ignored.
 */
@Component
public class CopilotTelemetryProbe {
    private static final Logger log = LoggerFactory.getLogger(CopilotTelemetryProbe.class);
    /**
     * Cap on distinct tool keys printed in the turn summary; any further keys are folded into a
     * "+Nmore" suffix.
     */
    private static final int MAX_TOOL_ENTRIES = 12;

    private final boolean enabled;

    /**
     * The property defaults to true when unset, so telemetry stays on unless it is configured off.
     */
    public CopilotTelemetryProbe(@Value("${maxquery.copilot.telemetry.enabled:true}") boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Wrap a downstream consumer; safe no-op pass-through when disabled. */
    public Consumer<AgentEvent> wrap(String conversationId, String draftId, String model,
                                     Consumer<AgentEvent> downstream) {
        // When disabled, the downstream consumer itself is returned, so no Turn is created and no
        // counters exist.
        if (!enabled) {
            return downstream;
        }
        // The Turn belongs to this one wrapped consumer, and its clock starts here, so a separate
        // wrap call is needed per request for the figures to cover just that request.
        var turn = new Turn(conversationId, draftId, model);
        return event -> {
            // Only RuntimeException is swallowed, and observation runs before forwarding, so log
            // timings are taken before downstream sees the event.
            try {
                turn.observe(event);
            } catch (RuntimeException e) {
                log.debug("[CopilotProbe] observe failed: {}", e.toString());
            }
            // An exception thrown by downstream is not caught here and reaches the caller.
            downstream.accept(event);
        };
    }

    /** Minimal JSON string-field extraction; null when the field or its closing quote is missing. */
    static String extractJsonString(String json, String field) {
        // Finds the first occurrence of the quoted field name anywhere in the text, then the next
        // colon after it and the next double quote after that.
        String needle = "\"" + field + "\"";
        int at = json.indexOf(needle);
        if (at < 0) {
            return null;
        }
        int colon = json.indexOf(':', at + needle.length());
        if (colon < 0) {
            return null;
        }
        int open = json.indexOf('"', colon + 1);
        if (open < 0) {
            return null;
        }
        var out = new StringBuilder();
        // A backslash makes the following character literal: for {"path":"a\"b"} and field path,
        // the loop returns a"b.
        for (int i = open + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                out.append(json.charAt(++i));
                continue;
            }
            if (c == '"') {
                return out.toString();
            }
            out.append(c);
        }
        // Reached when the text ends before an unescaped closing quote.
        return null;
    }

    /**
     * Character count of a message content value: a string's length, or for a list
     * of parts the summed lengths of string parts and of string values in map parts.
     */
    static int contentChars(Object content) {
        if (content == null) {
            return 0;
        }
        if (content instanceof String s) {
            return s.length();
        }
        // Every string value in a map part counts, not just the text: ["ab",
        // {"type":"text","text":"hello"}] gives 2 + 4 + 5 = 11.
        if (content instanceof List<?> parts) {
            int total = 0;
            for (Object part : parts) {
                if (part instanceof Map<?, ?> map) {
                    for (Object value : map.values()) {
                        if (value instanceof String s) {
                            total += s.length();
                        }
                    }
                } else if (part instanceof String s) {
                    total += s.length();
                }
            }
            return total;
        }
        // Any other type is measured by its String.valueOf form; for example, the Integer 42
        // counts as 2.
        return String.valueOf(content).length();
    }

    /** Per-request accumulator. */
    private static final class Turn {
        private final String conversationId;
        private final String draftId;
        private final String model;
        /**
         * Start of every elapsedMs and totalMs figure; it is set when wrap creates the Turn, not
         * when the first event arrives.
         */
        private final long startedAtMs = System.currentTimeMillis();

        /**
         * Model id from the latest prompt snapshot, which takes precedence over the configured
         * model in log labels.
         */
        private String observedModel;
        /**
         * Number of non-null prompt snapshots seen so far; it tags each per-event log line and is
         * reported as llmCalls.
         */
        private int call;
        private int costUpdates;
        private int reasonChars;
        private int textChars;
        private int toolOutChars;
        private long inTokens;
        private long outTokens;
        private long reasoningTokens;
        private long cacheReadTokens;
        private long cacheWriteTokens;
        /**
         * Overwritten with the reported total on each cost update, while the token counters above
         * are summed across updates.
         */
        private double totalCost;
        /**
         * Insertion-ordered, so the turn summary lists tool keys in the order they were first
         * seen.
         */
        private final Map<String, Integer> toolCalls = new LinkedHashMap<>();
        /**
         * Start records keyed by callId, removed when the matching completion or failure arrives.
         */
        private final Map<String, PendingCall> pending = new HashMap<>();

        Turn(String conversationId, String draftId, String model) {
            this.conversationId = conversationId;
            this.draftId = draftId;
            this.model = model;
        }

        void observe(AgentEvent event) {
            // Finished writes the summary but resets nothing, so any events that follow it keep
            // adding to the same totals.
            switch (event) {
                case AgentEvent.PromptPrepared pp -> logPrompt(pp.snapshot());
                case AgentEvent.ReasoningDelta rd -> reasonChars += len(rd.delta());
                case AgentEvent.TextDelta td -> textChars += len(td.delta());
                case AgentEvent.ToolCallStarted ts -> onToolStarted(ts);
                case AgentEvent.ToolCallCompleted tc -> logTool(tc.callId(), tc.tool(), len(tc.output()), "ok");
                case AgentEvent.ToolCallFailed tf -> logTool(tf.callId(), tf.tool(), len(tf.error()), "failed");
                case AgentEvent.CostUpdate cu -> logCost(cu);
                case AgentEvent.CompactionEnd ce -> log.info(
                    "[CopilotProbe] kind=compaction conv={} call={} reason={} overflow={} summaryChars={}",
                    conversationId, call, ce.reason(), ce.overflow(), len(ce.summary()));
                case AgentEvent.Finished f -> logTurn(f);
                default -> {
                    // other events are not recorded
                }
            }
        }

        private void logPrompt(PromptSnapshot snap) {
            if (snap == null) {
                return;
            }
            // Counted only after the null check, so call reflects prompts that actually carried a
            // snapshot.
            call++;
            if (snap.modelId() != null) {
                observedModel = snap.modelId();
            }
            int sys = len(snap.systemPrompt());
            int user = 0;
            int assistant = 0;
            int toolResult = 0;
            int other = 0;
            List<Map<String, Object>> messages = snap.modelMessages();
            if (messages != null) {
                for (Map<String, Object> message : messages) {
                    if (message == null) {
                        continue;
                    }
                    int chars = contentChars(message.get("content"));
                    // A missing role becomes the string "null" and lands in the other bucket;
                    // system-role messages are added to the system prompt length.
                    switch (String.valueOf(message.get("role"))) {
                        case "user" -> user += chars;
                        case "assistant" -> assistant += chars;
                        case "tool" -> toolResult += chars;
                        case "system" -> sys += chars;
                        default -> other += chars;
                    }
                }
            }
            log.info(
                "[CopilotProbe] kind=prompt conv={} draft={} call={} model={} agent={} sysChars={}"
                    + " userChars={} assistantChars={} toolResultChars={} otherChars={}"
                    + " msgs={} enabledTools={} elapsedMs={}",
                conversationId, draftId, call, modelLabel(), snap.agentName(),
                sys, user, assistant, toolResult, other,
                messages == null ? 0 : messages.size(),
                countEnabled(snap.enabledTools()),
                System.currentTimeMillis() - startedAtMs);
        }

        private void onToolStarted(AgentEvent.ToolCallStarted ts) {
            String key = toolKey(ts);
            // Every start is counted, but only a start with a callId can later be matched to give
            // a duration.
            toolCalls.merge(key, 1, Integer::sum);
            if (ts.callId() != null) {
                pending.put(ts.callId(), new PendingCall(key, System.currentTimeMillis()));
            }
        }

        private void logTool(String callId, String tool, int outChars, String status) {
            // An unmatched result (no callId, or no recorded start) falls back to the raw tool
            // name and reports durMs=-1. A matched result reuses the key built at start, file
            // basename included.
            PendingCall started = callId == null ? null : pending.remove(callId);
            String key = started != null ? started.key : (tool == null ? "unknown" : tool);
            long durMs = started != null ? System.currentTimeMillis() - started.startedAtMs : -1;
            toolOutChars += outChars;
            log.info("[CopilotProbe] kind=tool conv={} call={} tool={} status={} outChars={} durMs={}",
                conversationId, call, key, status, outChars, durMs);
        }

        private void logCost(AgentEvent.CostUpdate cu) {
            costUpdates++;
            Tokens t = cu.tokens();
            if (t != null) {
                inTokens += t.input();
                outTokens += t.output();
                reasoningTokens += t.reasoning();
                cacheReadTokens += t.cacheRead();
                cacheWriteTokens += t.cacheWrite();
            }
            totalCost = cu.totalCost();
            log.info(
                "[CopilotProbe] kind=cost conv={} call={} elapsedMs={} in={} out={} reasoning={}"
                    + " cacheRead={} cacheWrite={} cacheHitPct={} stepCost={}",
                conversationId, call, System.currentTimeMillis() - startedAtMs,
                t == null ? -1 : t.input(),
                t == null ? -1 : t.output(),
                t == null ? -1 : t.reasoning(),
                t == null ? -1 : t.cacheRead(),
                t == null ? -1 : t.cacheWrite(),
                t == null ? "n/a" : cacheHitPct(t.input(), t.cacheRead()),
                cu.stepCost());
        }

        private void logTurn(AgentEvent.Finished f) {
            // llmCalls is the local prompt count, while sdkSteps is the step total carried by the
            // Finished event; the two are reported side by side.
            log.info(
                "[CopilotProbe] kind=turn conv={} draft={} model={} reason={} totalMs={}"
                    + " llmCalls={} sdkSteps={} costUpdates={} in={} out={} reasoning={}"
                    + " cacheRead={} cacheWrite={} cacheHitPct={}"
                    + " reasonChars={} textChars={} toolOutChars={} cost={} tools={}",
                conversationId, draftId, modelLabel(), f.reason(),
                System.currentTimeMillis() - startedAtMs,
                call, f.totalSteps(), costUpdates, inTokens, outTokens,
                reasoningTokens, cacheReadTokens, cacheWriteTokens,
                cacheHitPct(inTokens, cacheReadTokens),
                reasonChars, textChars, toolOutChars, totalCost, formatTools());
            // Cost updates arrived but no token counts at all: flag the turn's usage as lost.
            if (costUpdates > 0 && inTokens == 0 && outTokens == 0) {
                log.warn(
                    "[CopilotProbe] kind=usage-lost conv={} costUpdates={} note=usage never"
                        + " reached the SDK (empty-choices chunk dropped); token/cost accounting"
                        + " on this route is structurally 0", conversationId, costUpdates);
            }
        }

        /** Tool identity for counting: tool name, plus the basename of the target file when one is present. */
        private static String toolKey(AgentEvent.ToolCallStarted ts) {
            String tool = ts.tool() == null ? "unknown" : ts.tool();
            String args = ts.argsJson();
            if (args == null || args.isBlank()) {
                return tool;
            }
            // Lookup order is file_path, then path, then name. For example, edit with
            // {"file_path":"src/app/Main.java"} gives the key edit:Main.java.
            String path = extractJsonString(args, "file_path");
            if (path == null) {
                path = extractJsonString(args, "path");
            }
            if (path == null) {
                path = extractJsonString(args, "name");
            }
            if (path == null || path.isBlank()) {
                return tool;
            }
            // Both separators are checked, so a Windows-style path ending in \y.sql also reduces
            // to y.sql.
            int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            return tool + ":" + (slash >= 0 ? path.substring(slash + 1) : path);
        }

        private String formatTools() {
            if (toolCalls.isEmpty()) {
                return "none";
            }
            var out = new StringBuilder();
            int shown = 0;
            for (Map.Entry<String, Integer> e : toolCalls.entrySet()) {
                // With 14 distinct keys, the first 12 print as key:count and the string ends with
                // ,+2more.
                if (shown == MAX_TOOL_ENTRIES) {
                    out.append(",+").append(toolCalls.size() - shown).append("more");
                    break;
                }
                if (shown > 0) {
                    out.append(',');
                }
                out.append(e.getKey()).append(':').append(e.getValue());
                shown++;
            }
            return out.toString();
        }

        private String modelLabel() {
            if (observedModel != null) {
                return observedModel;
            }
            // "settings" is the label when neither a snapshot nor the caller supplied a model.
            return model == null || model.isBlank() ? "settings" : model;
        }

        private static String cacheHitPct(long input, long cacheRead) {
            // Zero or negative input yields n/a instead of dividing by zero; input 2000 with
            // cacheRead 1500 gives 75.0.
            if (input <= 0) {
                return "n/a";
            }
            return String.format("%.1f", 100.0 * cacheRead / input);
        }

        private static int countEnabled(Map<String, Boolean> tools) {
            if (tools == null) {
                return 0;
            }
            int n = 0;
            for (Boolean v : tools.values()) {
                // Only TRUE entries count; false and null values are skipped.
                if (Boolean.TRUE.equals(v)) {
                    n++;
                }
            }
            return n;
        }

        /**
         * Null-tolerant length used for every streamed delta, tool output and snapshot string.
         */
        private static int len(String s) {
            return s == null ? 0 : s.length();
        }

        /**
         * Captures the tool key and start time at ToolCallStarted, so a completion can report the
         * same key and a duration.
         */
        private record PendingCall(String key, long startedAtMs) { }
    }
}
