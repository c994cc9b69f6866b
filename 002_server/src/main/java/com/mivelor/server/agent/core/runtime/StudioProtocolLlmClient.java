/*
 * Turns an SDK LLM request into one AgentLoopProtocol call and replays the response as SDK stream
 * events. stream rebuilds protocol history from the SDK source messages and lets the
 * HistoryPreparer shape it. It then calls the protocol and, on a context-overflow failure, retries
 * once with forced compaction. A reply cut off by the token limit with no tool call gets one more
 * attempt with a larger limit. Terminal stop reasons become StudioSdkTerminationException.
 * Otherwise the TurnObserver is told, and text, reasoning, tool-call, usage and finish events are
 * emitted in that order once the full response is in hand.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.llm.LLMClient;
import com.aliyun.odps.agentic.llm.LLMEvent;
import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.llm.MessageConverter;
import com.aliyun.odps.agentic.llm.Usage;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.protocol.LoopResponse;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.StopReason;
import com.mivelor.server.agent.llm.LlmContextOverflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Adapts Studio provider protocols to the SDK-owned outer session. */
public final class StudioProtocolLlmClient implements LLMClient {
  /**
   * Shared Jackson mapper that parses stored tool arguments and structured tool results, and
   * serializes tool inputs back to JSON strings.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final AgentLoopProtocol protocol;
  private final Supplier<List<LoopRequest.ToolSchema>> schemaSupplier;
  /**
   * Applied once per stream call to build that call's RequestContext; a null result fails the call
   * immediately.
   */
  private final Function<LlmRequest, RequestContext> requestContextSupplier;
  private final HistoryPreparer historyPreparer;
  private final TurnObserver turnObserver;

  /** Optional pre-call history compaction and post-call usage calibration. */
  @FunctionalInterface
  public interface HistoryPreparer {
    /**
     * Returns the history to send. forceCompaction is true only on the retry after a context
     * overflow, and stream compares that result with the earlier list to decide whether retrying
     * can help.
     */
    List<Message> prepare(
        List<Message> history,
        RequestContext context,
        List<LoopRequest.ToolSchema> tools,
        boolean forceCompaction);

    /**
     * Receives each response that stream gets back, including a truncated one that leads to the
     * max-tokens retry.
     */
    default void onResponse(LoopResponse response) {}

    /**
     * Called after an overflow failure and before the forced compaction pass, so an estimate
     * recorded for the rejected payload is dropped.
     */
    default void discardPendingEstimate() {}
  }

  /** Observes each successful turn with its lane and timing. */
  @FunctionalInterface
  public interface TurnObserver {
    /**
     * Invoked only for responses that pass the termination checks. latencyMs runs from the start
     * of stream and so covers history preparation and any retries.
     */
    void onResponse(
        LoopResponse response, LoopRequest.RequestLane lane, long startedAtMs, long latencyMs);
  }

  /** Per-call state supplied by the owning session. */
  public record RequestContext(
      Map<String, Object> config,
      LoopRequest.RequestLane lane,
      PromptEnvelope systemEnvelope) {
    /**
     * Copies config into an insertion-ordered unmodifiable map, so later changes by the caller do
     * not reach a request. systemEnvelope may be null, and stream then sends the request's own
     * system lines as a history message.
     */
    public RequestContext {
      config = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(config, "config")));
      Objects.requireNonNull(lane, "lane");
    }
  }

  public StudioProtocolLlmClient(
      AgentLoopProtocol protocol,
      List<LoopRequest.ToolSchema> tools,
      Map<String, Object> modelConfig,
      LoopRequest.RequestLane lane) {
    // The supplier hands back the same list on every call.
    this(protocol, () -> tools, modelConfig, lane);
  }

  public StudioProtocolLlmClient(
      AgentLoopProtocol protocol,
      Supplier<List<LoopRequest.ToolSchema>> tools,
      Map<String, Object> modelConfig,
      LoopRequest.RequestLane lane) {
    // Every call gets a fresh context with this config and lane and no system envelope.
    this(protocol, tools, request -> new RequestContext(modelConfig, lane, null));
  }

  public StudioProtocolLlmClient(
      AgentLoopProtocol protocol,
      Supplier<List<LoopRequest.ToolSchema>> tools,
      Supplier<RequestContext> context) {
    // The incoming request is ignored; only the supplier decides the context.
    this(protocol, tools, request -> context.get());
  }

  public StudioProtocolLlmClient(
      AgentLoopProtocol protocol,
      Supplier<List<LoopRequest.ToolSchema>> tools,
      Function<LlmRequest, RequestContext> context) {
    // The default preparer returns history unchanged, so on overflow the forced pass yields an
    // equal list and the original exception is rethrown.
    this(protocol, tools, context, (history, requestContext, ignored, ignoredForce) -> history);
  }

  public StudioProtocolLlmClient(
      AgentLoopProtocol protocol,
      Supplier<List<LoopRequest.ToolSchema>> tools,
      Function<LlmRequest, RequestContext> context,
      HistoryPreparer historyPreparer) {
    this(protocol, tools, context, historyPreparer, (response, lane, startedAt, latency) -> {});
  }

  public StudioProtocolLlmClient(
      AgentLoopProtocol protocol,
      Supplier<List<LoopRequest.ToolSchema>> tools,
      Function<LlmRequest, RequestContext> context,
      HistoryPreparer historyPreparer,
      TurnObserver turnObserver) {
    this.protocol = Objects.requireNonNull(protocol, "protocol");
    this.schemaSupplier = Objects.requireNonNull(tools, "schemaSupplier");
    this.requestContextSupplier = Objects.requireNonNull(context, "requestContextSupplier");
    this.historyPreparer = Objects.requireNonNull(historyPreparer, "historyPreparer");
    this.turnObserver = Objects.requireNonNull(turnObserver, "turnObserver");
  }

  @Override
  public void stream(LlmRequest request, Consumer<LLMEvent> emitter) {
    // Captured before conversion, so the reported latency includes preparation and retries.
    long startedAt = System.currentTimeMillis();
    // History is rebuilt only from source messages, so a request without them cannot be served.
    if (request.sourceMessages() == null) {
      throw new IllegalArgumentException("Studio protocol requires SDK source messages");
    }
    RequestContext context =
        Objects.requireNonNull(requestContextSupplier.apply(request), "requestContextSupplier returned null");
    // The request's system lines are included only when there is no envelope; with one, the system
    // prompt travels in the LoopRequest instead.
    List<Message> sourceHistory =
        toStudioHistory(request, context.systemEnvelope() == null);
    if (request.finalStep()) {
      // The hint takes the next sequence id, for example 6 after a last message with id 5, or 1
      // when history is empty. The lane switches to FINAL_ANSWER and the tool list is emptied
      // below.
      sourceHistory.add(
          Message.system(
              request.finalStepHint() != null
                  ? request.finalStepHint()
                  : "[step limit] 本次任务已达到最大执行步数，工具已禁用。请立即基于已获得的信息回答，说明已确认结论、未完成部分和建议后续步骤。",
              sourceHistory.isEmpty() ? 1L : sourceHistory.getLast().sequenceId() + 1L));
      context =
          new RequestContext(
              context.config(), LoopRequest.RequestLane.FINAL_ANSWER, context.systemEnvelope());
    }
    // List.copyOf takes a snapshot of the supplied schemas for this call and throws if the list or
    // any element is null.
    List<LoopRequest.ToolSchema> tools =
        request.finalStep() ? List.of() : List.copyOf(schemaSupplier.get());
    List<Message> history = historyPreparer.prepare(sourceHistory, context, tools, false);
    LoopResponse response;
    try {
      response =
          protocol.callLlm(
              new LoopRequest(
                  history, tools, context.config(), context.lane(), context.systemEnvelope()));
    } catch (RuntimeException overflow) {
      // Only failures that LlmContextOverflow recognizes start recovery; anything else propagates
      // untouched.
      if (!LlmContextOverflow.matches(overflow)) {
        throw overflow;
      }
      // Drop the estimate for the failed payload, then retry once with forced compaction.
      historyPreparer.discardPendingEstimate();
      List<Message> recovered = historyPreparer.prepare(sourceHistory, context, tools, true);
      // An equal list would resend the same payload, so the first error is rethrown. A failure of
      // the second call is not caught.
      if (recovered.equals(history)) {
        throw overflow;
      }
      history = recovered;
      response =
          protocol.callLlm(
              new LoopRequest(
                  history, tools, context.config(), context.lane(), context.systemEnvelope()));
    }
    // A reply that hit the limit with at least one tool call skips this retry; its calls are
    // emitted below and marked incomplete.
    if (response.stopReason() == StopReason.MAX_TOKENS
        && response.content().stream()
            .noneMatch(ContentBlock.ToolUse.class::isInstance)) {
      Map<String, Object> retryConfig = new LinkedHashMap<>(context.config());
      // A missing or non-numeric maxTokens counts as 4096. The limit doubles up to a cap of 16384,
      // for example 4096 to 8192 and 12000 to 16384. At or above the cap, the retry runs with the
      // same limit.
      int currentMax =
          retryConfig.get("maxTokens") instanceof Number number ? number.intValue() : 4096;
      retryConfig.put("maxTokens", Math.max(currentMax, Math.min(currentMax * 2, 16_384)));
      // The nudge is added to a copy with the next sequence id, so the sent history list is left
      // unchanged.
      List<Message> retryHistory = new ArrayList<>(history);
      retryHistory.add(
          Message.system(
              "[system] Your previous output was truncated (max_tokens reached). "
                  + "Simplify: use tool calls instead of inline text. "
                  + "Keep tool arguments concise. Do NOT repeat previous content.",
              retryHistory.isEmpty() ? 1L : retryHistory.getLast().sequenceId() + 1L));
      // The truncated response is reported before re-preparing so the preparer can calibrate
      // against it; the final response is reported again after the retry.
      historyPreparer.onResponse(response);
      RequestContext retryContext =
          new RequestContext(
              retryConfig, context.lane(), context.systemEnvelope());
      // Prepared with forceCompaction false, and an overflow on this retry is not caught.
      retryHistory =
          historyPreparer.prepare(retryHistory, retryContext, tools, false);
      response =
          protocol.callLlm(
              new LoopRequest(
              retryHistory, tools, retryConfig, context.lane(), context.systemEnvelope()));
    }
    // There is only one max-tokens retry, so a second truncated text-only reply falls through to
    // the termination check.
    historyPreparer.onResponse(response);
    // For these terminal cases no events are emitted and the observer is not told; the exception
    // carries a code and the response's concatenated text.
    if (response.stopReason() == StopReason.MAX_TOKENS
        && response.content().stream()
            .noneMatch(ContentBlock.ToolUse.class::isInstance)) {
      throw new StudioSdkTerminationException(
          "stop_reason_max_tokens", responseText(response));
    }
    if (response.stopReason() == StopReason.PROTOCOL_ERROR) {
      throw new StudioSdkTerminationException(
          "stop_reason_protocol_error", responseText(response));
    }
    if (response.stopReason() == StopReason.REFUSAL) {
      throw new StudioSdkTerminationException(
          "stop_reason_refusal", responseText(response));
    }
    // The lane reported is FINAL_ANSWER on the final step, because the context was replaced above.
    turnObserver.onResponse(
        response, context.lane(), startedAt, System.currentTimeMillis() - startedAt);

    StopReason stopReason = response.stopReason();
    // Gives each thinking block in this response its own id: reasoning-0, reasoning-1 and so on.
    int reasoningIndex = 0;
    for (ContentBlock block : response.content()) {
      if (block instanceof ContentBlock.Text text) {
        emitter.accept(new LLMEvent.TextDelta(text.text()));
      } else if (block instanceof ContentBlock.Thinking thinking) {
        String reasoningId = "reasoning-" + reasoningIndex++;
        emitter.accept(new LLMEvent.ReasoningStart(reasoningId));
        emitter.accept(new LLMEvent.ReasoningDelta(thinking.text()));
        emitter.accept(new LLMEvent.ReasoningEnd(reasoningId, thinking.signature()));
      } else if (block instanceof ContentBlock.ToolUse call) {
        // A call counts as incomplete when the whole response stopped at the token limit, or when
        // its input has _truncated or _incomplete set to true, or has a _raw key. A null input is
        // incomplete only in the first case.
        boolean incomplete =
            stopReason == StopReason.MAX_TOKENS
                || call.input() != null
                    && (Boolean.TRUE.equals(call.input().get("_truncated"))
                        || Boolean.TRUE.equals(call.input().get("_incomplete"))
                        || call.input().containsKey("_raw"));
        emitter.accept(
            new LLMEvent.ToolCall(
                call.id(), call.name(), toJson(call.input()), incomplete));
      }
    }
    // A usage event is sent only when the protocol reported usage.
    if (response.usage() != null) {
      LoopResponse.TokenUsage usage = response.usage();
      emitter.accept(
          new LLMEvent.Usage(
              new Usage(
                  usage.promptTokens(),
                  usage.completionTokens(),
                  usage.cachedPromptTokens(),
                  usage.cacheCreationInputTokens())));
    }
    // Any stop reason other than these three throws here, after the content events have already
    // been sent.
    String finishReason =
        switch (stopReason) {
          case END_TURN -> "end-turn";
          case TOOL_USE -> "tool-use";
          case MAX_TOKENS -> "max-tokens";
          default -> throw new IllegalStateException("Unsupported Studio stop reason");
        };
    emitter.accept(new LLMEvent.Finish(finishReason));
  }

  @Override
  public boolean supports(String providerId) {
    // Accepts every provider id.
    return true;
  }

  @Override
  public boolean requiresProviderProjection() {
    return false;
  }

  /**
   * Sequence ids start at 1 and grow by one per message added, whether it is a system, role or
   * tool message.
   */
  private static List<Message> toStudioHistory(LlmRequest request, boolean includeRequestSystem) {
    List<Message> history = new ArrayList<>();
    long nextEvent = 0;
    if (includeRequestSystem
        && request.system() != null
        && !request.system().isEmpty()) {
      history.add(Message.system(String.join("\n", request.system()), ++nextEvent));
    }
    for (com.aliyun.odps.agentic.model.Message source : request.sourceMessages()) {
      // Parts collect until a tool result, which flushes them as one message with the source role
      // and then adds a separate tool message. For example, parts [text, call, result, text]
      // become assistant[text, call], tool, assistant[text].
      List<ContentBlock> pendingBlocks = new ArrayList<>();
      for (MessagePart part : source.parts()) {
        if (part instanceof MessagePart.TextPart text) {
          pendingBlocks.add(new ContentBlock.Text(text.text()));
        } else if (part instanceof MessagePart.ReasoningPart thinking) {
          pendingBlocks.add(
              new ContentBlock.Thinking(thinking.text(), thinking.signature()));
        } else if (part instanceof MessagePart.ToolCallPart call) {
          // The stored tool name is passed through MessageConverter.toolNameForReplay, and the
          // stored JSON argument string is parsed into a map.
          pendingBlocks.add(
              new ContentBlock.ToolUse(
                  call.callID(),
                  MessageConverter.toolNameForReplay(call.name()),
                  parseArgs(call.input())));
        } else if (part instanceof MessagePart.ToolResultPart result) {
          if (!pendingBlocks.isEmpty()) {
            history.add(
                new Message(roleName(source.role()), List.copyOf(pendingBlocks), ++nextEvent, null));
            pendingBlocks.clear();
          }
          history.add(
              Message.tool(
                  result.callID(),
                  toStudioResult(result),
                  result.isError(),
                  ++nextEvent));
        } else if (part instanceof MessagePart.ImageReferencePart image) {
          pendingBlocks.add(
              new ContentBlock.Image(
                  image.fileId(),
                  image.normalizedPath(),
                  image.mediaType(),
                  image.sha256(),
                  image.width(),
                  image.height()));
        } else if (part instanceof MessagePart.ImagePart
            || part instanceof MessagePart.DocumentPart
            || part instanceof MessagePart.FilePart) {
          // Only image references are converted; inline image, document and file parts fail the
          // whole request.
          throw new IllegalStateException(
              "Studio attachment reference conversion is not yet supported");
        } else {
          throw new UnsupportedOperationException(
              "Cannot send SDK message part "
                  + part.getClass().getSimpleName()
                  + " to Studio provider protocol");
        }
      }
      // Flushes trailing parts. A source message with no parts adds nothing and uses no sequence
      // id.
      if (!pendingBlocks.isEmpty()) {
        history.add(new Message(roleName(source.role()), List.copyOf(pendingBlocks), ++nextEvent, null));
      }
    }
    return history;
  }

  private static String roleName(Role role) {
    return switch (role) {
      case USER -> "user";
      case ASSISTANT -> "assistant";
      case SYSTEM -> "system";
    };
  }

  /**
   * Malformed stored JSON becomes an IllegalStateException instead of a Jackson checked exception.
   */
  private static Map<String, Object> parseArgs(String json) {
    try {
      return MAPPER.readValue(json, new TypeReference<>() {});
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("SDK stored invalid Studio tool arguments", e);
    }
  }

  /**
   * A null output stays null, and only results whose metadata marks studioResultType as "json" are
   * parsed into maps, lists or scalars.
   */
  private static Object toStudioResult(MessagePart.ToolResultPart result) {
    String encoded = result.output();
    if (encoded == null) {
      return null;
    }
    if (!"json".equals(result.metadata().get("studioResultType"))) {
      // Preserve raw Studio strings, including strings that happen to contain
      // JSON, instead of upgrading them during replay.
      return encoded;
    }
    try {
      return MAPPER.readValue(encoded, Object.class);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("SDK stored invalid structured Studio tool result", e);
    }
  }

  private static String toJson(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Could not serialize Studio tool arguments", e);
    }
  }

  /**
   * Collects visible assistant text without emitting it into the interactive
   * event stream.
   */
  private static String responseText(LoopResponse response) {
    // Text blocks are joined with no separator, and null texts are skipped.
    StringBuilder text = new StringBuilder();
    for (ContentBlock block : response.content()) {
      if (block instanceof ContentBlock.Text visible && visible.text() != null) {
        text.append(visible.text());
      }
    }
    return text.toString();
  }
}
