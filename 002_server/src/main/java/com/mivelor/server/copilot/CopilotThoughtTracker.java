/*
 * Groups streamed agent reasoning chunks into segments and pushes a thought_delta update for each
 * chunk and a thought_done update when a segment closes. Consecutive deltas that share a source id
 * form one segment, and any non-reasoning event closes the open segment. accept is the only event
 * entry point. Segments build up in pending until finish runs, either called directly or from
 * accept on BeforeLLMCall, BeforeToolCall, CostUpdate, Finished or SessionAborted; finish returns
 * the closed segments not yet returned and resets the per-call state. A reasoning token count from
 * CostUpdate is attached only when the preceding AfterLLMCall matched exactly one segment. The
 * tracker has no locking, so all its state changes through whichever thread calls it.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.session.AgentEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

/** Turns agent reasoning events into thought segments and emits thought_delta/thought_done updates. */
public final class CopilotThoughtTracker {

    /** Finished reasoning segment for one Agent LLM step. @param durationMs measured elapsed duration */
    public record Thought(
            String thoughtId,
            String text,
            long startedAt,
            long durationMs,
            Integer reasoningTokens) {

        /** The payload for one completed Thought. */
        public Map<String, Object> content() {
            // Keys keep insertion order, and reasoningTokens is left out rather than set to null
            // when no count was attributed.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("thoughtId", thoughtId);
            body.put("text", text);
            body.put("startedAt", startedAt);
            body.put("durationMs", durationMs);
            if (reasoningTokens != null) body.put("reasoningTokens", reasoningTokens);
            return body;
        }
    }

    private final LongSupplier wallClock;
    private final LongSupplier nanoClock;
    /**
     * A random UUID per tracker keeps thought ids from colliding between trackers; with sequence
     * appended, ids run as this prefix followed by 1, 2 and so on.
     */
    private final String thoughtPrefix = "thought-" + UUID.randomUUID() + "-";
    /**
     * Holds every segment of the current call, open or closed, until finish clears it. drain uses
     * it to return each closed segment once, and CostUpdate uses it to revisit a lone segment.
     */
    private final List<Segment> pending = new ArrayList<>();

    private Segment active;
    private long sequence;
    /**
     * Session and step recorded from the latest BeforeLLMCall so AfterLLMCall can be checked
     * against them; null means no call has been recorded since finish.
     */
    private String callSession;
    private Integer callStep;
    /**
     * afterSeen turns true at the first AfterLLMCall after finish, and until then CostUpdate is
     * ignored. afterMatches keeps that AfterLLMCall's match result until a new delta arrives.
     */
    private boolean afterSeen;
    private boolean afterMatches;

    public CopilotThoughtTracker() {
        this(System::currentTimeMillis, System::nanoTime);
    }

    /**
     * Wall-clock millis give startedAt, while the nano clock gives durations that do not jump when
     * the system time changes.
     */
    CopilotThoughtTracker(LongSupplier wallClock, LongSupplier nanoClock) {
        this.wallClock = wallClock;
        this.nanoClock = nanoClock;
    }

    /** Observes one SDK event and returns any Thought that is completed by it. */
    public List<Thought> accept(AgentEvent event, BiConsumer<String, Map<String, Object>> emit) {
        // Event types not listed fall to default, which changes nothing and only drains.
        switch (event) {
            case AgentEvent.BeforeLLMCall call -> {
                // finish must run before the new session and step are stored, because finish
                // resets both to null.
                List<Thought> committed = finish(emit);
                callSession = call.sessionId();
                callStep = call.step();
                return committed;
            }
            case AgentEvent.BeforeToolCall ignored -> { return finish(emit); }
            // Closing here makes the next delta open a fresh segment even when its source id
            // matches the previous one.
            case AgentEvent.ReasoningStart ignored -> close(emit);
            case AgentEvent.ReasoningDelta delta -> {
                // Null or empty chunks neither open a segment nor emit anything.
                if (delta.delta() == null || delta.delta().isEmpty()) {
                    return List.of();
                }
                // A delta from a different source id ends the open segment; two null ids count as
                // equal, so the segment continues.
                if (active != null && !Objects.equals(active.sourceId, delta.id())) {
                    close(emit);
                }
                if (active == null) {
                    active = new Segment(
                            thoughtPrefix + (++sequence),
                            delta.id(),
                            wallClock.getAsLong(),
                            nanoClock.getAsLong());
                    pending.add(active);
                }
                active.text.append(delta.delta());
                // New text means the pending segment no longer equals the reasoning that
                // AfterLLMCall compared against, so the match is dropped.
                afterMatches = false;
                // thought_delta carries only this chunk, not the whole text so far, together with
                // the time elapsed since the segment started.
                var body = metadata(active, elapsed(active));
                body.put("text", delta.delta());
                emit(emit, "thought_delta", body);
            }
            case AgentEvent.ReasoningEnd ignored -> close(emit);
            case AgentEvent.TextDelta ignored -> close(emit);
            case AgentEvent.ToolInputProgress ignored -> close(emit);
            case AgentEvent.ToolCallStarted ignored -> close(emit);
            case AgentEvent.CompactionStart ignored -> close(emit);
            case AgentEvent.AfterLLMCall call -> {
                close(emit);
                // Only the first AfterLLMCall since finish can match, and a repeat sets the flag
                // false. The step and session checks are skipped when BeforeLLMCall left them
                // null.
                afterMatches = !afterSeen
                        && (callStep == null || callStep == call.step())
                        && (callSession == null || Objects.equals(callSession, call.sessionId()))
                        && matches(call.assistantMessage());
                afterSeen = true;
                // Taking the session from AfterLLMCall lets the following CostUpdate pass its
                // session check even when no BeforeLLMCall was seen.
                if (callSession == null) callSession = call.sessionId();
            }
            case AgentEvent.CostUpdate cost -> {
                // A cost update that arrives before AfterLLMCall or from another session is
                // ignored and leaves all state untouched.
                if (!afterSeen || !Objects.equals(callSession, cost.sessionId())) {
                    return List.of();
                }
                if (afterMatches && pending.size() == 1
                        && cost.tokens() != null && cost.tokens().reasoning() > 0) {
                    Segment segment = pending.getFirst();
                    if (!Objects.equals(segment.reasoningTokens, cost.tokens().reasoning())) {
                        segment.reasoningTokens = cost.tokens().reasoning();
                        // Clearing delivered makes the finish below return this thought id again,
                        // this time carrying the count. The repeat and the second thought_done
                        // happen only when the count differs from the stored one.
                        segment.delivered = false;
                        emit(emit, "thought_done", metadata(segment, segment.durationMs));
                    }
                }
                return finish(emit);
            }
            case AgentEvent.Finished ignored -> { return finish(emit); }
            case AgentEvent.SessionAborted ignored -> { return finish(emit); }
            case AgentEvent.Error ignored -> close(emit);
            default -> {
            }
        }
        return drain();
    }

    /** Closes the active segment, returns the completed thoughts and resets the per-call state. */
    public List<Thought> finish(BiConsumer<String, Map<String, Object>> emit) {
        close(emit);
        List<Thought> committed = drain();
        pending.clear();
        callSession = null;
        callStep = null;
        afterSeen = false;
        afterMatches = false;
        return committed;
    }

    private List<Thought> drain() {
        List<Thought> drained = new ArrayList<>();
        for (Segment segment : pending) {
            // Segments that are still open stay in pending until a closing event, and the
            // delivered flag prevents a segment from being returned twice.
            if (segment.closed && !segment.delivered) {
                drained.add(new Thought(
                        segment.thoughtId,
                        segment.text.toString(),
                        segment.startedAt,
                        segment.durationMs,
                        segment.reasoningTokens));
                segment.delivered = true;
            }
        }
        return List.copyOf(drained);
    }

    private boolean matches(Message message) {
        // This yields false unless the call produced exactly one segment and the message has
        // exactly one reasoning part whose text is identical to that segment.
        if (pending.size() != 1 || message == null || message.parts() == null) return false;
        MessagePart.ReasoningPart reasoning = null;
        for (MessagePart part : message.parts()) {
            if (part instanceof MessagePart.ReasoningPart current) {
                if (reasoning != null) return false;
                reasoning = current;
            }
        }
        return reasoning != null && pending.getFirst().text.toString().equals(reasoning.text());
    }

    private void close(BiConsumer<String, Map<String, Object>> emit) {
        if (active == null) return;
        Segment segment = active;
        active = null;
        // The duration is fixed here, and every later thought_done or Thought reuses this stored
        // value.
        segment.durationMs = elapsed(segment);
        segment.closed = true;
        emit(emit, "thought_done", metadata(segment, segment.durationMs));
    }

    private long elapsed(Segment segment) {
        // The difference is truncated to whole milliseconds, so 1,999,999 ns gives 1. The clamp
        // keeps an injected clock that runs backwards from producing a negative value.
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(nanoClock.getAsLong() - segment.startNanos));
    }

    private static Map<String, Object> metadata(Segment segment, long durationMs) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("thoughtId", segment.thoughtId);
        body.put("startedAt", segment.startedAt);
        body.put("durationMs", durationMs);
        if (segment.reasoningTokens != null) {
            body.put("reasoningTokens", segment.reasoningTokens);
        }
        return body;
    }

    private static void emit(BiConsumer<String, Map<String, Object>> emit, String event, Map<String, Object> body) {
        // A null callback drops the updates, but the tracker state still advances.
        if (emit != null) {
            emit.accept(event, body);
        }
    }

    /**
     * Mutable per-segment state: close sets closed, drain sets delivered, and CostUpdate may reset
     * delivered along with reasoningTokens.
     */
    private static final class Segment {
        final String thoughtId;
        final String sourceId;
        final long startedAt;
        final long startNanos;
        final StringBuilder text = new StringBuilder();
        long durationMs;
        Integer reasoningTokens;
        boolean closed;
        boolean delivered;

        Segment(String thoughtId, String sourceId, long startedAt, long startNanos) {
            this.thoughtId = thoughtId;
            this.sourceId = sourceId;
            this.startedAt = startedAt;
            this.startNanos = startNanos;
        }
    }
}
