/*
 * Exposes three HTTP steps for building a domain's semantic layer: drafting documents from
 * selected tables, enhancing them with an LLM (as one blocking call or as an SSE stream that can
 * be cancelled), and publishing them as JSON files in the workspace with an optional compile. Each
 * step checks its documents with CanonicalDocValidator at its own stage. Draft and enhance output
 * problems become warnings, while bad enhance input or bad publish input rejects the request. The
 * streaming path records its enhancement context in a concurrent map keyed by buildId; the cancel
 * endpoint looks contexts up there and the stream's close path removes them. Streamed work runs on
 * an injected executor or a virtual thread and pushes JSON events through one writer, while a
 * scheduled heartbeat sends keepalive comments until the stream closes.
 */
package com.mivelor.server.knowledge.build.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.knowledge.PlaybookCheckRegistry;
import com.mivelor.server.knowledge.SemanticBuildService;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.build.rule.CanonicalDocValidator;
import com.mivelor.server.knowledge.build.rule.LlmEnhancementOrchestrator;
import com.mivelor.server.workspace.WorkspaceService;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 语义层构建 API 控制器
 * 
 * <p>提供以下 API：
 * <ol>
 *   <li><b>结构化初稿 (Draft)</b>: 生成语义层文档初稿</li>
 *   <li><b>LLM 增强 (Enhance)</b>: 对文档进行 LLM 增强，支持 SSE 流式输出与取消</li>
 *   <li><b>发布 (Publish)</b>: 写入文件并可选编译</li>
 * </ol>
 * 
 * @see BuildApiModels
 * @see SemanticBuildService
 * @see LlmEnhancementOrchestrator
 */
@RestController
@RequestMapping("/api/v1/semantic/build")
@Validated
public class SemanticBuildController {
    private static final Logger log = LoggerFactory.getLogger(SemanticBuildController.class);
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * One hour in milliseconds (3,600,000 ms = 60 minutes). The same value is the default in the
     * property expression on sseTimeoutMs.
     */
    private static final long DEFAULT_SSE_TIMEOUT_MS = 3600000L;

    private final SemanticBuildService buildService;
    private final SemanticKnowledgeService knowledgeService;
    private final LlmEnhancementOrchestrator enhancementOrchestrator;
    private final CanonicalDocValidator docValidator;
    private final WorkspaceService workspaceService;

    /**
     * Default-configured mapper shared by all requests. It serializes SSE event envelopes and
     * pretty-prints documents that publish writes as files.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Optional bean. When it is absent, streamEnhance runs each streaming task on a new virtual
     * thread instead.
     */
    @Autowired(required = false)
    @org.springframework.beans.factory.annotation.Qualifier("agentRequestExecutor")
    private java.util.concurrent.ExecutorService executor;

    /**
     * Optional bean. When it is absent, scheduleHeartbeat returns null, no keepalive comments are
     * sent, and close has nothing to cancel.
     */
    @Autowired(required = false)
    @org.springframework.beans.factory.annotation.Qualifier("sseHeartbeatExecutor")
    private java.util.concurrent.ScheduledExecutorService heartbeatExecutor;

    /**
     * Passed to every SseEmitter created by streamEnhance. When the emitter times out, its
     * onTimeout handler cancels the enhancement and closes the stream.
     */
    @Value("${maxquery.semantic-build.sse-timeout-ms:3600000}")
    private long sseTimeoutMs = DEFAULT_SSE_TIMEOUT_MS;

    // 活跃的增强任务
    private final Map<String, LlmEnhancementOrchestrator.EnhancementContext> activeEnhancements = new java.util.concurrent.ConcurrentHashMap<>();
    
    /**
     * Required collaborators come in through the constructor. The two executors and the timeout
     * are field-injected and may be left at their defaults.
     */
    public SemanticBuildController(
            SemanticBuildService buildService,
            SemanticKnowledgeService knowledgeService,
            LlmEnhancementOrchestrator enhancementOrchestrator,
            CanonicalDocValidator docValidator,
            WorkspaceService workspaceService) {
        this.buildService = buildService;
        this.knowledgeService = knowledgeService;
        this.enhancementOrchestrator = enhancementOrchestrator;
        this.docValidator = docValidator;
        this.workspaceService = workspaceService;
    }
    
    // ========== 1. 结构化初稿 ==========
    
    /**
     * 生成结构化语义层初稿
     */
    @PostMapping("/draft")
    public com.mivelor.server.dto.ApiResponse<BuildApiModels.BuildDraftResponse> draft(
            @Valid @RequestBody BuildApiModels.BuildDraftRequest request) {
        
        log.info("[SemanticBuild] Draft request: domain={}, tables={}", 
                request.domain(), request.selectedTables());
        
        // Any exception from conversion, drafting or validation is logged and returned as an error
        // ApiResponse rather than propagated to Spring's error handling.
        try {
            // 转换请求模型
            SemanticBuildService.DraftRequest internalRequest = new SemanticBuildService.DraftRequest(
                    request.domain(),
                    request.name(),
                    request.description(),
                    request.connectionId(),
                    request.project(),
                    request.selectedTables(),
                    request.samplingMode() == BuildApiModels.SamplingMode.LIGHT ? "light" : "none"
            );
            
            // 执行构建
            SemanticBuildService.DraftResponse result = buildService.draft(internalRequest);
            
            // 验证文档结构
            CanonicalDocValidator.ValidationResult validation = docValidator.validateDraft(result.docs());
            // Warnings are merged in order: service warnings, then validator warnings, then
            // validator errors when the draft is invalid. An invalid draft is still returned with
            // an ok response, and its errors are listed among the warnings.
            List<String> warnings = new ArrayList<>(result.warnings());
            warnings.addAll(validation.warnings());
            if (!validation.valid()) {
                warnings.addAll(validation.errors());
            }
            
            // 转换为 API 响应模型
            BuildApiModels.BuildDraftResponse response = new BuildApiModels.BuildDraftResponse(
                    result.buildId(),
                    result.domain(),
                    result.docs(),
                    new BuildApiModels.MetadataSummary(
                            result.metadataSummary().tablesScanned(),
                            result.metadataSummary().columnsScanned(),
                            result.metadataSummary().partitionTables()
                    ),
                    new BuildApiModels.SamplingSummary(
                            result.samplingSummary().tablesSampled(),
                            result.samplingSummary().tablesFailed(),
                            result.samplingSummary().totalRows(),
                            result.samplingSummary().perTable().stream()
                                    .map(t -> new BuildApiModels.PerTableSamplingResult(
                                            t.table(), t.sampled(), t.mode(), t.rows(), t.warnings()))
                                    .collect(Collectors.toList())
                    ),
                    warnings,
                    result.generationLog(),
                    result.counts()
            );
            
            // The counts field comes from the service result here, whereas enhance computes counts
            // itself with countDocs.
            return com.mivelor.server.dto.ApiResponse.ok(response, "语义层初稿生成成功");
            
        } catch (Exception e) {
            log.error("[SemanticBuild] Draft failed: {}", e.getMessage(), e);
            return com.mivelor.server.dto.ApiResponse.error("语义层生成失败: " + e.getMessage());
        }
    }
    
    // ========== 2. LLM 增强 ==========
    
    /**
     * LLM 增强语义层文档
     */
    @PostMapping("/enhance")
    public com.mivelor.server.dto.ApiResponse<BuildApiModels.BuildEnhanceResponse> enhance(
            @Valid @RequestBody BuildApiModels.BuildEnhanceRequest request) {
        
        log.info("[SemanticBuild] Enhance request: buildId={}, domain={}, scopes={}", 
                request.buildId(), request.domain(), request.enhanceScope());
        
        // Requested scopes are turned into lowercase enum names for the orchestrator, e.g. TERMS
        // becomes "terms". The two trailing empty maps fill the context's last two parameters.
        try {
            // 验证输入文档
            CanonicalDocValidator.ValidationResult inputValidation = docValidator.validateDraft(request.currentDocs());
            // Unlike draft, an input that fails validation stops the request before any LLM work
            // starts, and all validator errors are joined with "; ".
            if (!inputValidation.valid()) {
                return com.mivelor.server.dto.ApiResponse.error("输入文档校验失败: " 
                        + String.join("; ", inputValidation.errors()));
            }
            
            // 转换增强范围
            Set<String> scopeStrings = request.enhanceScope().stream()
                    .map(s -> s instanceof Enum<?> ? ((Enum<?>) s).name().toLowerCase() : s.toString().toLowerCase())
                    .collect(Collectors.toSet());
            
            // 构建增强上下文
            LlmEnhancementOrchestrator.EnhancementContext context = 
                new LlmEnhancementOrchestrator.EnhancementContext(
                    request.buildId(),
                    request.domain(),
                    request.connectionId(),
                    request.project(),
                    scopeStrings,
                    request.selectedTables() != null ? request.selectedTables() : List.of(),
                    Map.of(),
                    Map.of()
                );
            
            // 执行增强
            LlmEnhancementOrchestrator.EnhancementResult result = enhancementOrchestrator.enhance(
                    context, request.currentDocs());
            
            // 验证输出文档
            CanonicalDocValidator.ValidationResult outputValidation = docValidator.validateEnhanced(result.docs());
            // Output validation follows the same merge rule as draft: errors in the enhanced docs
            // are reported as warnings and do not fail the response.
            List<String> warnings = new ArrayList<>(result.warnings());
            warnings.addAll(outputValidation.warnings());
            if (!outputValidation.valid()) {
                warnings.addAll(outputValidation.errors());
            }
            
            // 转换为 API 响应模型
            Set<BuildApiModels.EnhanceScope> enhancedScopes = result.enhancedScopes().stream()
                    .map(SemanticBuildController::camelToEnhanceScope)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // Scope names the orchestrator reports are converted back to the API enum. Names that
            // camelToEnhanceScope cannot map come back as null and are filtered out, so an unknown
            // scope disappears from the summary after a warning log.
            Set<BuildApiModels.EnhanceScope> fallbackScopes = result.fallbackScopes().stream()
                    .map(SemanticBuildController::camelToEnhanceScope)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            
            // The summary echoes the requested scopes next to the enhanced and fallback scopes.
            // The counts are recomputed from the enhanced docs rather than taken from the
            // orchestrator result.
            BuildApiModels.BuildEnhanceResponse response = new BuildApiModels.BuildEnhanceResponse(
                    request.buildId(),
                    request.domain(),
                    result.docs(),
                    new BuildApiModels.EnhancementSummary(
                            request.enhanceScope(),
                            enhancedScopes,
                            fallbackScopes
                    ),
                    warnings,
                    result.logs(),
                    countDocs(result.docs())
            );
            
            return com.mivelor.server.dto.ApiResponse.ok(response, "LLM 增强完成");
            
        } catch (Exception e) {
            log.error("[SemanticBuild] Enhance failed: {}", e.getMessage(), e);
            return com.mivelor.server.dto.ApiResponse.error("LLM 增强失败: " + e.getMessage());
        }
    }

    /** Converts a camelCase scope name from the orchestrator to the uppercase API enum. */
    private static BuildApiModels.EnhanceScope camelToEnhanceScope(String camel) {
        // A null name maps to null, which callers drop with their nonNull filter.
        if (camel == null) return null;
        // "terms" → "TERMS", "causalTemplates" → "CAUSAL_TEMPLATES"
        String snake = camel.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ROOT);
        // valueOf matches exact constant names only, so a name whose snake form is not a constant,
        // e.g. "fooBar" becoming "FOO_BAR", throws. That case is logged and mapped to null.
        try {
            return BuildApiModels.EnhanceScope.valueOf(snake);
        } catch (IllegalArgumentException e) {
            log.warn("[SemanticBuild] Unknown scope from orchestrator: {} (snake={})", camel, snake);
            return null;
        }
    }
    
    /**
     * 流式增强（SSE）
     */
    @PostMapping(value = "/enhance/stream", produces = "text/event-stream")
    public SseEmitter streamEnhance(@Valid @RequestBody BuildApiModels.BuildEnhanceRequest request) {
        
        log.info("[SemanticBuild] Stream enhance request: buildId={}, domain={}, scopes={}, timeout={}ms", 
                request.buildId(), request.domain(), request.enhanceScope(), sseTimeoutMs);

        // The emitter is what Spring streams back. All events and heartbeat comments go through
        // the writer, both from the worker task and from the heartbeat thread.
        SseEmitter emitter = new SseEmitter(sseTimeoutMs);
        SerializedSseWriter writer = new SerializedSseWriter(emitter);
        // Start time is used only for the elapsed-milliseconds figure logged when the stream
        // closes.
        long streamStartTime = System.currentTimeMillis();
        // Shared flag that makes closeEnhancementStream run its cleanup once and lets heartbeat
        // ticks skip sending after close.
        AtomicBoolean streamClosed = new AtomicBoolean(false);
        // Terminal state starts as "running". It becomes "completed", "failed", "timeout" or
        // "error" depending on which path ends the stream, and is read only for the close log.
        AtomicReference<String> terminalState = new AtomicReference<>("running");
        // Stays null unless a timeout, an emitter error or a task failure records a reason, which
        // selects the detailed close log.
        AtomicReference<String> terminalDetail = new AtomicReference<>();
        
        // 转换增强范围
        Set<String> scopeStrings = request.enhanceScope().stream()
                .map(s -> s instanceof Enum<?> ? ((Enum<?>) s).name().toLowerCase() : s.toString().toLowerCase())
                .collect(Collectors.toSet());
        
        // Built the same way as in the blocking enhance. This object is also the cancel handle
        // that the timeout, error and cancel paths act on.
        LlmEnhancementOrchestrator.EnhancementContext context = 
            new LlmEnhancementOrchestrator.EnhancementContext(
                request.buildId(),
                request.domain(),
                request.connectionId(),
                request.project(),
                scopeStrings,
                request.selectedTables() != null ? request.selectedTables() : List.of(),
                Map.of(),
                Map.of()
            );
        
        // 注册活跃任务
        activeEnhancements.put(request.buildId(), context);
        // Scheduled after registration so that the keepalive and the map entry both exist before
        // events flow. It may be null when no heartbeat executor is configured.
        ScheduledFuture<?> heartbeatTask = scheduleHeartbeat(writer, request.buildId(), streamClosed);
        
        // compareAndSet only replaces "running", so a "failed" or "timeout" state recorded earlier
        // survives when completion fires afterwards.
        emitter.onCompletion(() -> {
            terminalState.compareAndSet("running", "completed");
            closeEnhancementStream(request.buildId(), heartbeatTask, streamClosed, terminalState, terminalDetail, streamStartTime);
        });
        // On timeout, the orchestrator context is cancelled first. The detail is set only if none
        // was recorded yet, then cleanup runs and the writer is closed.
        emitter.onTimeout(() -> {
            context.cancel();
            terminalState.set("timeout");
            terminalDetail.compareAndSet(null, "SSE request timeout");
            closeEnhancementStream(request.buildId(), heartbeatTask, streamClosed, terminalState, terminalDetail, streamStartTime);
            writer.close();
        });
        // Emitter errors, such as a failed send to a gone client, overwrite both state and detail
        // before the same cancel-and-close sequence.
        emitter.onError(e -> {
            context.cancel();
            terminalState.set("error");
            terminalDetail.set(describeError(e));
            closeEnhancementStream(request.buildId(), heartbeatTask, streamClosed, terminalState, terminalDetail, streamStartTime);
            writer.close();
        });
        
        // Send start event
        sendSseEvent(writer, "stream_start", Map.of(
            "buildId", request.buildId(),
            "domain", request.domain(),
            "scopes", request.enhanceScope(),
            "message", "增强任务已启动"
        ));
        
        // The task runs off the request thread, and its callbacks are how orchestrator progress
        // reaches the client as SSE events.
        Runnable task = () -> {
            try {
                // Each callback maps to one event type: scope_start, batch_start, llm_response,
                // scope_complete, complete or error.
                enhancementOrchestrator.streamEnhance(context, request.currentDocs(),
                        new LlmEnhancementOrchestrator.StreamEnhancementCallback() {
                            
                            @Override
                            public void onScopeStart(String scope) {
                                sendSseEvent(writer, "scope_start", Map.of(
                                    "scope", scope,
                                    "message", "正在增强 " + scope + "..."
                                ));
                            }
                            
                            @Override
                            public void onBatchStart(String scope, int batchIndex, int totalBatches, int itemCount) {
                                // For example, batchIndex 2, totalBatches 5 and itemCount 20 give
                                // the message "处理第 2/5 批次 (20 个)". The numbers are also sent as
                                // separate fields.
                                sendSseEvent(writer, "batch_start", Map.of(
                                    "scope", scope,
                                    "batchIndex", batchIndex,
                                    "totalBatches", totalBatches,
                                    "itemCount", itemCount,
                                    "message", "处理第 " + batchIndex + "/" + totalBatches + " 批次 (" + itemCount + " 个)"
                                ));
                            }
                            
                            @Override
                            public void onLlmResponse(String scope, String summary) {
                                // Map.of rejects null values, so the summary must be non-null for
                                // this event to be built.
                                sendSseEvent(writer, "llm_response", Map.of(
                                    "scope", scope,
                                    "summary", summary,
                                    "message", summary
                                ));
                            }
                            
                            @Override
                            public void onScopeComplete(LlmEnhancementOrchestrator.ScopeEnhanceResult result) {
                                // Carries the docs for this one scope so the client can update
                                // incrementally. A null warning becomes "" because Map.of does not
                                // accept nulls.
                                sendSseEvent(writer, "scope_complete", Map.of(
                                    "scope", result.scope(),
                                    "docs", result.docs(),
                                    "enhanced", result.enhanced(),
                                    "fallback", result.fallback(),
                                    "warning", result.warning() != null ? result.warning() : ""
                                ));
                            }
                            
                            @Override
                            public void onComplete(LlmEnhancementOrchestrator.EnhancementResult result) {
                                // The state is set before the final event so that the onCompletion
                                // handler, which fires after the writer completes, keeps
                                // "completed".
                                terminalState.set("completed");
                                sendSseEvent(writer, "complete", Map.of(
                                    "enhancedScopes", result.enhancedScopes(),
                                    "fallbackScopes", result.fallbackScopes(),
                                    "warnings", result.warnings()
                                ));
                                // Asks the writer to complete the emitter once earlier sends are
                                // written. The emitter's completion then runs
                                // closeEnhancementStream.
                                writer.completeAfterPendingWrites();
                            }
                            
                            @Override
                            public void onError(String scope, Exception error) {
                                // Falls back to the exception's simple class name when it has no
                                // message.
                                String errorMsg = error.getMessage() != null
                                        ? error.getMessage()
                                        : error.getClass().getSimpleName();
                                // This callback only emits an event. It neither changes
                                // terminalState nor completes the writer, so the stream stays open
                                // until onComplete, a failure, a timeout or an emitter error.
                                sendSseEvent(writer, "error", Map.of(
                                    "scope", scope != null ? scope : "unknown",
                                    "error", errorMsg
                                ));
                            }
                        });
            } catch (Exception e) {
                // Reached when streamEnhance itself throws. The stream is marked "failed" with the
                // message, an error event without a scope is sent, and the writer is completed,
                // which keeps "failed" through the onCompletion compareAndSet.
                String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                terminalState.set("failed");
                terminalDetail.set(errorMsg);
                log.error("[SemanticBuild] Stream enhance failed: buildId={}, error={}", request.buildId(), errorMsg, e);
                sendSseEvent(writer, "error", Map.of("error", errorMsg));
                writer.completeAfterPendingWrites();
            }
        };
        
        // Submit to executor
        if (executor != null) {
            // Uses the shared request executor when configured.
            executor.execute(task);
        } else {
            // Virtual threads need Java 21 or later. One thread is started per stream.
            Thread.ofVirtual().start(task);
        }
        
        // Returned before the task finishes, so Spring keeps the HTTP response open and the worker
        // and heartbeat write into it.
        return emitter;
    }
    
    /**
     * 取消增强任务
     */
    @PostMapping("/enhance/cancel")
    public com.mivelor.server.dto.ApiResponse<Map<String, Object>> cancelEnhance(@RequestBody Map<String, String> request) {
        // The body is a plain map with no bean validation, so presence and non-blankness are
        // checked here.
        String buildId = request.get("buildId");
        if (buildId == null || buildId.isBlank()) {
            return com.mivelor.server.dto.ApiResponse.error("buildId is required");
        }
        
        // Only streaming enhancements register here. Blocking enhance calls and streams already
        // closed are not found and get an error response.
        var context = activeEnhancements.get(buildId);
        if (context == null) {
            return com.mivelor.server.dto.ApiResponse.error("No active enhancement found for buildId: " + buildId);
        }
        
        // Cancelling only signals the context; the emitter is not completed here. Removing the
        // entry now means a second cancel gets the not-found error, and the stream's later removal
        // is harmless.
        context.cancel();
        activeEnhancements.remove(buildId);
        
        log.info("[SemanticBuild] Enhancement cancelled: buildId={}", buildId);
        
        return com.mivelor.server.dto.ApiResponse.ok(
            Map.of("cancelled", true, "buildId", buildId),
            "增强已取消"
        );
    }
    
    /**
     * 发送SSE事件
     */
    private void sendSseEvent(SerializedSseWriter writer, String eventType, Map<String, Object> data) {
        // Every event is wrapped as {"type": ..., "data": ...} and sent as the data of an unnamed
        // SSE event, so clients branch on the type field inside the JSON.
        try {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("type", eventType);
            event.put("data", data);
            
            // Serialization failures such as JsonProcessingException are IOExceptions. They are
            // logged and the event is dropped without ending the stream.
            String payload = objectMapper.writeValueAsString(event);
            // The writer returns false once the stream is closed, so late callbacks are logged and
            // ignored instead of failing.
            if (!writer.send(SseEmitter.event().data(payload))) {
                log.warn("[SemanticBuild] SSE stream closed, skip event: {}", eventType);
            }
        } catch (IOException e) {
            log.warn("[SemanticBuild] Failed to serialize SSE event {}: {}", eventType, e.getMessage());
        }
    }

    /**
     * SSE comment lines are ignored by EventSource clients but keep traffic flowing on an idle
     * connection. A false result means the stream already closed.
     */
    private void sendSseComment(SerializedSseWriter writer, String comment) {
        if (!writer.sendComment(comment)) {
            log.debug("[SemanticBuild] SSE stream closed, skip heartbeat");
        }
    }

    /**
     * Returns null when no heartbeat executor is configured. closeEnhancementStream checks for
     * that before cancelling.
     */
    private ScheduledFuture<?> scheduleHeartbeat(SerializedSseWriter writer, String buildId, AtomicBoolean streamClosed) {
        if (heartbeatExecutor == null) {
            return null;
        }
        // The first keepalive fires after 10 seconds and then every 10 seconds. Ticks that run
        // after close are skipped by the flag until the cancel takes effect.
        return heartbeatExecutor.scheduleAtFixedRate(() -> {
            if (streamClosed.get()) {
                return;
            }
            sendSseComment(writer, "keepalive buildId=" + buildId);
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * May be reached from the completion, timeout and error handlers of the same emitter, e.g. a
     * timeout followed by completion. The compareAndSet lets only the first call clean up and log.
     */
    private void closeEnhancementStream(String buildId,
                                        ScheduledFuture<?> heartbeatTask,
                                        AtomicBoolean streamClosed,
                                        AtomicReference<String> terminalState,
                                        AtomicReference<String> terminalDetail,
                                        long streamStartTime) {
        if (!streamClosed.compareAndSet(false, true)) {
            return;
        }
        if (heartbeatTask != null) {
            // cancel(false) stops future ticks without interrupting a keepalive already being
            // sent.
            heartbeatTask.cancel(false);
        }
        // Frees the buildId, after which the cancel endpoint reports that no enhancement is
        // active.
        activeEnhancements.remove(buildId);
        long elapsedMs = System.currentTimeMillis() - streamStartTime;
        String state = terminalState.get();
        String detail = terminalDetail.get();
        // The log level depends on the detail and the state. With a detail, "completed" logs at
        // info and any other state at warn, e.g. "failed" with its message. Without a detail,
        // every state logs at info.
        if (detail != null && !detail.isBlank()) {
            if ("completed".equals(state)) {
                log.info("[SemanticBuild] SSE closed: buildId={}, state={}, elapsed={}ms, detail={}",
                        buildId, state, elapsedMs, detail);
            } else {
                log.warn("[SemanticBuild] SSE closed: buildId={}, state={}, elapsed={}ms, detail={}",
                        buildId, state, elapsedMs, detail);
            }
            return;
        }
        log.info("[SemanticBuild] SSE closed: buildId={}, state={}, elapsed={}ms", buildId, state, elapsedMs);
    }

    /**
     * A null throwable gives "unknown", and a null or blank message gives the class simple name.
     */
    private String describeError(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = error.getMessage();
        return message != null && !message.isBlank() ? message : error.getClass().getSimpleName();
    }
    
    // ========== 3. 发布 ==========
    
    /**
     * 发布语义包到文件系统
     * 
     * <p>写入 canonical 文件，可选执行 compile
     */
    @PostMapping("/publish")
    public com.mivelor.server.dto.ApiResponse<BuildApiModels.BuildPublishResponse> publish(
            @Valid @RequestBody BuildApiModels.BuildPublishRequest request) {
        
        log.info("[SemanticBuild] Publish request: buildId={}, domain={}", 
                request.buildId(), request.domain());
        
        // Exceptions from validation, writing or unexpected failures become an error response.
        // Files written before a write failure are left in place.
        try {
            // 发布前校验
            CanonicalDocValidator.ValidationResult validation = docValidator.validatePublishable(request.finalDocs());
            // Publishing is refused when the docs fail the publishable check, with all errors
            // joined by "; ".
            if (!validation.valid()) {
                return com.mivelor.server.dto.ApiResponse.error("发布校验失败: " 
                        + String.join("; ", validation.errors()));
            }
            
            // 标记 pack.status 为 "published" 或 "enhanced"
            Map<String, Object> normalizedDocs = new LinkedHashMap<>(request.finalDocs());
            // The pack is copied into a new map with string keys so the request's own map is not
            // changed. When pack is missing or not a map, no status is set.
            Object packObj = normalizedDocs.get("pack");
            if (packObj instanceof Map<?, ?> packMap) {
                Map<String, Object> pack = new LinkedHashMap<>();
                packMap.forEach((k, v) -> pack.put(String.valueOf(k), v));
                // 存在非空 enhancedScopes 时设为 "enhanced"，否则设为 "published"
                boolean hasEnhancedScopes = normalizedDocs.get("enhancedScopes") instanceof java.util.Collection<?> scopes && !scopes.isEmpty();
                // For example, an enhancedScopes list of ["terms"] gives "enhanced", while a
                // missing, non-collection or empty value gives "published". Any status already in
                // the pack is overwritten.
                pack.put("status", hasEnhancedScopes ? "enhanced" : "published");
                normalizedDocs.put("pack", pack);
            }
            
            // 写入 canonical 文件
            List<String> writtenFiles = writeCanonicalFiles(request.domain(), normalizedDocs);
            
            List<String> errors = new ArrayList<>();
            // Validator warnings are carried into the response, and compile warnings and errors
            // are appended after them.
            List<String> warnings = new ArrayList<>(validation.warnings());
            boolean compiled = false;
            String runtimeIndexPath = null;
            
            // 可选：立即执行 compile
            if (request.compileAfterPublish()) {
                // Compile problems never fail the publish. They land in errors, and the files stay
                // written.
                try {
                    SemanticKnowledgeService.CompileResult compileResult =
                            knowledgeService.compile(request.domain(), false);
                    // A compile that returns without throwing can still report compiled=false
                    // together with its own errors.
                    compiled = compileResult.compiled();
                    runtimeIndexPath = compileResult.runtimeIndexPath();
                    warnings.addAll(compileResult.warnings());
                    errors.addAll(compileResult.errors());
                    if (!compiled) {
                        log.warn("[SemanticBuild] Compile failed: {}", errors);
                    }
                } catch (Exception e) {
                    // A thrown compile exception leaves compiled false and runtimeIndexPath null.
                    errors.add("Compile error: " + e.getMessage());
                    log.error("[SemanticBuild] Compile error: {}", e.getMessage(), e);
                }
            }
            
            // writeFiles is always true here because reaching this point means writeCanonicalFiles
            // returned. No artifact reference is produced.
            BuildApiModels.BuildPublishResponse response = new BuildApiModels.BuildPublishResponse(
                    request.buildId(),
                    request.domain(),
                    true, // writeFiles
                    writtenFiles,
                    compiled,
                    runtimeIndexPath,
                    null, // artifactReference
                    warnings,
                    errors
            );
            
            // The message depends only on the compiled flag.
            String message = compiled ? "语义包发布成功" : "语义包发布成功，但编译失败";
            return com.mivelor.server.dto.ApiResponse.ok(response, message);
            
        } catch (Exception e) {
            log.error("[SemanticBuild] Publish failed: {}", e.getMessage(), e);
            return com.mivelor.server.dto.ApiResponse.error("发布失败: " + e.getMessage());
        }
    }
    
    // ========== 辅助方法 ==========
    
    /** 将各 canonical 文档写入工作区文件并返回成功写入的文件名列表。 */
    private List<String> writeCanonicalFiles(String domain, Map<String, Object> docs) {
        // Paths are relative and handed to WorkspaceService, which resolves them.
        List<String> written = new ArrayList<>();
        String domainPath = "knowledge/semantic/domains/" + domain;
        // Normalizing removes "." and ".." segments before the prefix check. For example, domain
        // "../x" normalizes to knowledge/semantic/x and is rejected, and domain "." normalizes to
        // the base itself and is rejected as well.
        Path domainsBase = Path.of("knowledge/semantic/domains").normalize();
        Path resolvedDomain = Path.of(domainPath).normalize();
        if (!resolvedDomain.startsWith(domainsBase) || resolvedDomain.equals(domainsBase)) {
            throw new IllegalArgumentException("Invalid domain: " + domain);
        }
        Map<String, Object> normalizedDocs = new LinkedHashMap<>(docs);
        // A checks doc supplied by the caller wins. Otherwise one is synthesized from the
        // playbooks. The synthesis runs in both cases because the argument is evaluated before
        // putIfAbsent.
        normalizedDocs.putIfAbsent("checks", synthesizeChecksDoc(domain, docs));

        // 文件映射: canonical 文档键 → 工作区文件名
        String[][] fileMappings = {
            {"pack", "pack.json"},
            {"terms", "terms.json"},
            {"entities", "entities.json"},
            {"metrics", "metrics.json"},
            {"joins", "joins.json"},
            {"verifiedQueries", "verified-queries.json"},
            {"playbooks", "playbooks.json"},
            {"checks", "checks.json"},
            {"causalTemplates", "causal-templates.json"}
        };
        
        // Files are written in the order listed. Doc keys not in the mapping are never written.
        for (String[] mapping : fileMappings) {
            String key = mapping[0];
            String fileName = mapping[1];
            // Missing keys are skipped, so only the docs present produce files.
            if (!normalizedDocs.containsKey(key)) {
                continue;
            }
            try {
                Object value = normalizedDocs.get(key);
                String jsonContent;
                // String values are written verbatim as file content, and any other value is
                // pretty-printed as JSON.
                if (value instanceof String) {
                    jsonContent = (String) value;
                } else {
                    jsonContent = objectMapper.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(value);
                }
                String filePath = domainPath + "/" + fileName;
                workspaceService.writeFile(filePath, jsonContent);
                written.add(fileName);
                log.info("[SemanticBuild] Written file: {}", filePath);
            } catch (Exception e) {
                log.error("[SemanticBuild] Failed to write file {}: {}", fileName, e.getMessage(), e);
                // The first failure aborts the loop and is rethrown. Files already written stay,
                // and later ones are not attempted.
                throw new IllegalStateException("Failed to write file " + fileName + ": " + e.getMessage(), e);
            }
        }

        return written;
    }

    /**
     * 由 playbooks 各场景引用的 check 推导 checks 文档，
     * 定义取自 PlaybookCheckRegistry，未知的 check 被跳过。
     */
    private Map<String, Object> synthesizeChecksDoc(String domain, Map<String, Object> docs) {
        // The LinkedHashSet removes duplicates while keeping first-seen order. For example,
        // scenario checks ["a:x", "a:y", "b"] give base ids a then b.
        LinkedHashSet<String> baseCheckIds = new LinkedHashSet<>();
        if (docs.get("playbooks") instanceof Map<?, ?> playbooksDoc) {
            Object rawScenarios = playbooksDoc.get("scenarios");
            for (Map<String, Object> scenario : listOfMaps(rawScenarios)) {
                for (String checkId : listOfStrings(scenario.get("checks"))) {
                    String baseCheckId = extractBaseCheckId(checkId);
                    if (!baseCheckId.isBlank()) {
                        baseCheckIds.add(baseCheckId);
                    }
                }
            }
        }

        List<Map<String, Object>> checks = new ArrayList<>();
        for (String checkId : baseCheckIds) {
            // Definitions come from the static registry. Ids it does not know are logged and left
            // out, so the checks list can end up empty.
            PlaybookCheckRegistry.CheckDefinition definition = PlaybookCheckRegistry.get(checkId);
            if (definition == null) {
                log.warn("[SemanticBuild] Skip synthesizing unknown check {} for domain {}", checkId, domain);
                continue;
            }
            checks.add(toCheckJsonEntry(definition));
        }

        // The doc shape is schemaVersion 1, the domain and the checks list, in that key order.
        Map<String, Object> checksDoc = new LinkedHashMap<>();
        checksDoc.put("schemaVersion", 1);
        checksDoc.put("domain", domain);
        checksDoc.put("checks", checks);
        return checksDoc;
    }

    /**
     * Null lists become empty lists. FAIL_FAST maps to "fail_fast" and any other strategy to
     * "continue". Both failure keys are omitted when there is no failure config.
     */
    private Map<String, Object> toCheckJsonEntry(PlaybookCheckRegistry.CheckDefinition definition) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", definition.id());
        entry.put("title", definition.title());
        entry.put("stepDescription", definition.stepDescription());
        entry.put("acceptanceCriteria", definition.acceptanceCriteria() != null ? definition.acceptanceCriteria() : List.of());
        entry.put("outputs", definition.outputs() != null ? definition.outputs() : List.of());
        if (definition.failureConfig() != null) {
            entry.put("failureStrategy", definition.failureConfig().strategy() == PlaybookCheckRegistry.FailureStrategy.FAIL_FAST
                    ? "fail_fast"
                    : "continue");
            // A failure message is included only when it is non-null and non-blank.
            if (definition.failureConfig().fallbackMessage() != null && !definition.failureConfig().fallbackMessage().isBlank()) {
                entry.put("failureMessage", definition.failureConfig().fallbackMessage());
            }
        }
        if (definition.isComposed()) {
            entry.put("composedChecks", definition.composedChecks());
        }
        return entry;
    }

    /**
     * The part before the first colon is the base id. For example, "rate_check:daily" gives
     * "rate_check", and ":daily" gives "", which the caller skips.
     */
    private String extractBaseCheckId(String checkId) {
        if (checkId == null) {
            return "";
        }
        String trimmed = checkId.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        int separator = trimmed.indexOf(':');
        return separator >= 0 ? trimmed.substring(0, separator) : trimmed;
    }

    /**
     * A non-list or empty value gives an empty list. Null items are dropped, other items are
     * converted with toString and trimmed, and items left empty after trimming are dropped.
     */
    private List<String> listOfStrings(Object value) {
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            return List.of();
        }
        List<String> results = new ArrayList<>();
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            String text = item.toString().trim();
            if (!text.isEmpty()) {
                results.add(text);
            }
        }
        return results;
    }

    /**
     * Items that are not maps or are empty are dropped. Only String keys are kept, and a map with
     * no String keys is dropped as well.
     */
    private List<Map<String, Object>> listOfMaps(Object value) {
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            return List.of();
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> rawMap) || rawMap.isEmpty()) {
                continue;
            }
            Map<String, Object> typed = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                if (entry.getKey() instanceof String key) {
                    typed.put(key, entry.getValue());
                }
            }
            if (!typed.isEmpty()) {
                results.add(typed);
            }
        }
        return results;
    }
    
    /** 统计草稿/增强结果中各文档类型的条目数，用于 API 响应中的 counts 字段。 */
    private Map<String, Integer> countDocs(Map<String, Object> docs) {
        // The output keys are fixed. Some docs are counted by a different inner list name, e.g.
        // verifiedQueries by "queries", playbooks by "scenarios" and causalTemplates by
        // "templates".
        Map<String, Integer> counts = new LinkedHashMap<>();
        
        counts.put("terms", countItems(docs.get("terms"), "terms"));
        counts.put("entities", countItems(docs.get("entities"), "entities"));
        counts.put("metrics", countItems(docs.get("metrics"), "metrics"));
        counts.put("joins", countItems(docs.get("joins"), "joins"));
        counts.put("verifiedQueries", countItems(docs.get("verifiedQueries"), "queries"));
        counts.put("playbooks", countItems(docs.get("playbooks"), "scenarios"));
        counts.put("causalTemplates", countItems(docs.get("causalTemplates"), "templates"));
        
        return counts;
    }
    
    @SuppressWarnings("unchecked")
    private int countItems(Object doc, String listKey) {
        if (doc instanceof Map) {
            Map<String, Object> docMap = (Map<String, Object>) doc;
            Object items = docMap.get(listKey);
            if (items instanceof List) {
                return ((List<?>) items).size();
            }
        }
        return 0;
    }
}
