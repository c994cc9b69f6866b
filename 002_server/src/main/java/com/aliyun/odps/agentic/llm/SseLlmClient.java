/*
 * Sends a model call to an OpenAI-compatible endpoint and relays its server-sent-event stream as
 * LLMEvents. stream registers a Call under the session id (one at a time per session) and arms a
 * timer that stops it at the timeout. It then posts the body built by the route's transform and
 * hands the response body to StreamParser. cancel and the timer both stop a Call by recording a
 * reason and closing its body, which makes the blocked read fail; the catch blocks turn that
 * failure into a cancelled, timed-out or network LlmApiException. Text and reasoning go out as
 * they arrive, while tool calls, usage and finish go out together at the end.
 */
package com.aliyun.odps.agentic.llm;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Streams OpenAI-compatible chat completions: POSTs the route's request body to the route's URL
 * and turns the server-sent events into {@link LLMEvent}s (text, reasoning, tool calls put
 * together from their deltas, usage, finish). A call may be cancelled by session, and is ended
 * when it runs past the request timeout. Failures surface as {@link LlmApiException}.
 */
public class SseLlmClient implements LLMClient {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(10);
    /**
     * One daemon thread, shared by every client instance, runs all deadlines, so pending timers
     * never keep the JVM alive; each task only sets a field and closes a stream.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("sse-llm-timeout").factory());

    private final Supplier<Duration> requestTimeout;
    private final HttpClient http;
    /**
     * Keyed by session id, or by a random id when the request has none; an entry lives only while
     * its stream call runs.
     */
    private final Map<String, Call> running = new ConcurrentHashMap<>();

    public SseLlmClient() {
        this(() -> DEFAULT_TIMEOUT);
    }

    public SseLlmClient(Supplier<Duration> requestTimeout) {
        this.requestTimeout = requestTimeout;
        this.http = NetworkTransport.httpClientBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    /** One running call: its body stream, once open, and why it was stopped. */
    private static final class Call {
        /**
         * Volatile because the timer thread and cancel write these fields while the streaming
         * thread is blocked reading.
         */
        volatile InputStream body;
        volatile String stopReason;

        void stop(String reason) {
            // The reason is set before closing, so the thread whose read fails finds out why.
            stopReason = reason;
            InputStream in = body;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // Closing is only to unblock the reader.
                }
            }
        }
    }

    @Override
    public void stream(LlmRequest request, Consumer<LLMEvent> events) {
        // Same call with no submission callback.
        stream(request, events, () -> { });
    }

    public void stream(LlmRequest request, Consumer<LLMEvent> events, Runnable onSubmitted) {
        Route route = request.model() == null ? null : request.model().route();
        if (route == null || route.url() == null || route.protocol() == null) {
            throw new LlmApiException("Model has no OpenAI-compatible route", null, false, null, null, null);
        }
        // A random key means sessionless calls never clash, and cancel cannot reach them.
        String key = request.sessionId() != null ? request.sessionId() : UUID.randomUUID().toString();
        Call call = new Call();
        // A second call for the same session fails at once instead of replacing the running one,
        // which would leave cancel with no handle on the first.
        if (running.putIfAbsent(key, call) != null) {
            throw new IllegalStateException("Session already has an active LLM request: " + key);
        }
        Duration timeout = timeout();
        // Scheduled before sending, so connecting and waiting for headers count against the
        // timeout too; with a 10-minute timeout, a stream still running at minute ten is closed.
        ScheduledFuture<?> deadline = TIMER.schedule(() -> call.stop("timeout"), timeout.toMillis(), TimeUnit.MILLISECONDS);
        try {
            String body = route.protocol().buildRequestBody(request, route.url()).toString();
            // The HttpRequest timeout bounds only the wait for the response headers; the timer
            // above bounds reading the body.
            HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(route.url()))
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "text/event-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            if (route.auth() != null && !route.auth().isNone()) http.header(route.auth().header(), route.auth().value());
            // Runs after the body is built and just before the request goes out.
            onSubmitted.run();
            HttpResponse<InputStream> response = send(http.build(), call);
            // Until now the call had no body to close, so a stop that came while waiting only
            // recorded its reason.
            call.body = response.body();
            // Repeats that earlier stop now that the body exists, so a cancel or timeout during
            // the wait still ends the call.
            if (call.stopReason != null) call.stop(call.stopReason);
            // A non-2xx response is read whole, its multi-valued headers are joined with commas,
            // and the thrown exception's retryable flag follows the status.
            if (response.statusCode() / 100 != 2) {
                String error;
                try (InputStream in = response.body()) {
                    error = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Map<String, String> headers = new LinkedHashMap<>();
                response.headers().map().forEach((k, v) -> headers.put(k, String.join(",", v)));
                throw LlmApiException.fromHttpStatus(response.statusCode(), headers, error);
            }
            // Closing the reader also closes the response body.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
                new StreamParser(events).parse(reader);
            }
        } catch (IOException e) {
            // An I/O failure after a stop (a closed stream or an interrupt) is reported by its
            // stop reason; otherwise it becomes a retryable network error.
            throw stopped(call, e);
        } catch (LlmApiException e) {
            // An exception raised after a stop, such as the parser's early-end error once the body
            // was closed, is replaced by the cancel or timeout exception; with no stop it passes
            // through.
            if (call.stopReason != null) throw stopped(call, e);
            throw e;
        } finally {
            // The timer task is not interrupted if already running, and remove(key, call) removes
            // only this call's own entry.
            deadline.cancel(false);
            running.remove(key, call);
        }
    }

    private HttpResponse<InputStream> send(HttpRequest request, Call call) throws IOException {
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupt is treated as a cancel, so stopped reports a non-retryable
            // cancellation.
            call.stopReason = "cancel";
            throw new IOException("interrupted", e);
        }
    }

    private static LlmApiException stopped(Call call, Exception e) {
        if ("cancel".equals(call.stopReason)) {
            return new LlmApiException("LLM request cancelled", null, false, null, null, e);
        }
        if ("timeout".equals(call.stopReason)) {
            // A timeout is retryable, while a cancel is not.
            return new LlmApiException("LLM request timed out", null, true, null, null, e);
        }
        return LlmApiException.fromNetwork(e);
    }

    private Duration timeout() {
        Duration d = requestTimeout == null ? null : requestTimeout.get();
        // A missing, zero or negative timeout falls back to ten minutes.
        return d == null || d.isZero() || d.isNegative() ? DEFAULT_TIMEOUT : d;
    }

    /** Stops the session's running call, if any. */
    public void cancel(String sessionId) {
        // When the body is not open yet, the stop only records its reason, and stream applies it
        // once the response arrives.
        Call call = sessionId == null ? null : running.get(sessionId);
        if (call != null) call.stop("cancel");
    }

    @Override
    public boolean supports(String providerId) {
        // Accepts every provider id; stream itself rejects a model without a usable route.
        return true;
    }

    /** Parses one SSE body; tool calls, usage and finish are sent when the stream ends. */
    static final class StreamParser {
        private final Consumer<LLMEvent> events;
        /**
         * Keyed by the tool call's stream index; each array holds the id and the name collected
         * across deltas.
         */
        private final Map<Integer, String[]> calls = new LinkedHashMap<>();
        private final Map<Integer, StringBuilder> args = new LinkedHashMap<>();
        private String reasoningId;
        /**
         * Counts reasoning blocks, so they are numbered reasoning-0, reasoning-1 and so on.
         */
        private int reasoningCount;
        private String finishReason;
        private Usage usage;
        private boolean done;

        StreamParser(Consumer<LLMEvent> events) {
            this.events = events;
        }

        void parse(BufferedReader reader) throws IOException {
            StringBuilder data = new StringBuilder();
            String line;
            // Data lines are buffered until a blank line ends the event; other SSE lines such as
            // event:, id: or comments are ignored.
            while (!done && (line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    dispatch(data);
                } else if (line.startsWith("data:")) {
                    if (!data.isEmpty()) data.append('\n');
                    // Several data lines in one event are joined with newlines, as SSE defines.
                    data.append(line.substring(5).stripLeading());
                }
            }
            // Flushes a last event that was not followed by a blank line.
            dispatch(data);
            // A stream that ends with neither [DONE] nor any finish_reason counts as cut off and
            // is retryable; either one lets finish run.
            if (!done && finishReason == null) {
                throw new LlmApiException("LLM stream ended before it finished", null, true, null, null, null);
            }
            finish();
        }

        private void dispatch(StringBuilder data) throws IOException {
            if (data.isEmpty()) return;
            String payload = data.toString().strip();
            data.setLength(0);
            // [DONE] stops the read loop, so nothing after it is read.
            if ("[DONE]".equals(payload)) {
                done = true;
                return;
            }
            // A payload that is not JSON makes Jackson throw an IOException, which stream reports
            // as a network failure.
            JsonNode chunk = JSON.readTree(payload);
            if (chunk.hasNonNull("error")) {
                JsonNode error = chunk.get("error");
                // The error may be a string or an object with a message; otherwise its JSON text
                // is used.
                String msg = error.isTextual() ? error.asText() : error.path("message").asText(error.toString());
                throw new LlmApiException("LLM stream error: " + msg, null, false, null, payload, null);
            }
            JsonNode u = chunk.path("usage");
            if (u.isObject()) {
                // A later usage chunk replaces an earlier one, and missing fields read as 0.
                usage = new Usage(u.path("prompt_tokens").asInt(), u.path("completion_tokens").asInt(),
                        u.path("prompt_tokens_details").path("cached_tokens").asInt(),
                        u.path("cache_creation_input_tokens").asInt());
            }
            for (JsonNode choice : chunk.path("choices")) {
                JsonNode delta = choice.path("delta");
                // reasoning_content is preferred; reasoning is used only when it is text.
                String reasoning = delta.hasNonNull("reasoning_content") ? delta.get("reasoning_content").asText()
                        : delta.path("reasoning").isTextual() ? delta.get("reasoning").asText() : null;
                if (reasoning != null && !reasoning.isEmpty()) {
                    // A reasoning block opens on the first non-empty reasoning text and stays open
                    // until text or a tool call arrives, or the stream ends.
                    if (reasoningId == null) {
                        reasoningId = "reasoning-" + reasoningCount++;
                        events.accept(new LLMEvent.ReasoningStart(reasoningId));
                    }
                    events.accept(new LLMEvent.ReasoningDelta(reasoning));
                }
                String text = delta.path("content").isTextual() ? delta.get("content").asText() : null;
                if (text != null && !text.isEmpty()) {
                    endReasoning();
                    events.accept(new LLMEvent.TextDelta(text));
                }
                for (JsonNode tc : delta.path("tool_calls")) {
                    endReasoning();
                    // A delta with no index is filed under calls.size(); after calls 0 and 1 it
                    // goes to 2.
                    int index = tc.path("index").asInt(calls.size());
                    String[] idName = calls.computeIfAbsent(index, k -> new String[2]);
                    if (tc.hasNonNull("id")) idName[0] = tc.get("id").asText();
                    JsonNode fn = tc.path("function");
                    // Name fragments are appended across deltas, while a later id replaces an
                    // earlier one.
                    if (fn.hasNonNull("name")) idName[1] = (idName[1] == null ? "" : idName[1]) + fn.get("name").asText();
                    // Argument fragments are appended in arrival order and parsed only at the end.
                    if (fn.hasNonNull("arguments")) args.computeIfAbsent(index, k -> new StringBuilder())
                            .append(fn.get("arguments").asText());
                }
                // The last finish_reason seen wins.
                if (choice.hasNonNull("finish_reason")) finishReason = choice.get("finish_reason").asText();
            }
        }

        private void endReasoning() {
            if (reasoningId != null) {
                events.accept(new LLMEvent.ReasoningEnd(reasoningId, null));
                reasoningId = null;
            }
        }

        private void finish() {
            endReasoning();
            // A "length" finish marks every tool call incomplete, since its arguments may be cut
            // even if they parse.
            boolean cut = "length".equals(finishReason);
            calls.forEach((index, idName) -> {
                String json = args.containsKey(index) ? args.get(index).toString() : "";
                // Empty arguments count as "{}" and are valid; arguments that do not parse to a
                // JSON object, such as {"a":, are incomplete.
                boolean incomplete = cut || !validJson(json.isBlank() ? "{}" : json);
                // A call with no id gets call_ plus its index, for example call_0.
                events.accept(new LLMEvent.ToolCall(idName[0] != null ? idName[0] : "call_" + index,
                        idName[1], json.isBlank() ? "{}" : json, incomplete));
            });
            if (usage != null) events.accept(new LLMEvent.Usage(usage));
            // Finish is always the last event, after every tool call and the usage.
            events.accept(new LLMEvent.Finish(mapFinish(finishReason, !calls.isEmpty())));
        }

        private static boolean validJson(String json) {
            try {
                return JSON.readTree(json).isObject();
            } catch (IOException e) {
                return false;
            }
        }

        static String mapFinish(String reason, boolean toolCalls) {
            // With no reason, tool calls imply tool-calls; "stop" with calls also becomes
            // tool-calls, "length" becomes max-tokens, and others such as "content_filter" pass
            // through unchanged.
            if (reason == null) return toolCalls ? "tool-calls" : "end-turn";
            return switch (reason) {
                case "tool_calls", "function_call" -> "tool-calls";
                case "stop" -> toolCalls ? "tool-calls" : "end-turn";
                case "length" -> "max-tokens";
                default -> reason;
            };
        }
    }
}
