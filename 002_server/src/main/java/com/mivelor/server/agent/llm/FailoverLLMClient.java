/*
 * Wraps another LLMClient so every call, blocking or streaming, goes through a retry loop that
 * classifies each failure, decides whether to retry and sleeps between attempts. Blocking calls
 * pass a lambda to executeWithRetry; that lambda receives the options for the current attempt,
 * which may carry a raised timeout. Streaming calls go through executeStreamingWithRetry with a
 * gate that records whether anything has reached the caller, and retrying stops once it has. Three
 * concurrent maps keyed by RequestGroup are shared by all calls on this instance: rate-limit
 * cooldown deadlines, consecutive terminal failure counts, and circuit-breaker deadlines. A null
 * group bypasses all three maps. Thread interruption and cancellation end the loop at many points,
 * and the thread's interrupt flag is set again before control leaves.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.odps.agentic.llm.LlmApiException;
import com.aliyun.odps.agentic.session.RetryLogic;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.llm.message.LlmMessage;
import com.mivelor.server.util.SecurityUtil;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重试 / 断路器 / 限流包装器：
 *
 * <ul>
 *   <li><b>重试</b>：对 429 / 超时 / 5xx / 网络打断 等临时失败用指数退避 + jitter 重试，
 *       最多 3 次；400 / 401 / 403 / 账单 / 余额不足等终态失败不空转重试</li>
 *   <li><b>断路器</b>：按 {@link RequestGroup} 维护连续失败计数，达到阈值后断路一段
 *       cooldown 窗口</li>
 *   <li><b>限流</b>：按 {@link RequestGroup} 维护 rate-limit cooldown 窗口
 *       —— 等 cooldown 期满再下一次放行调用</li>
 * </ul>
 *
 * <p>所有 executor 都包成 {@link LLMOperation} 函数式接口，避免在每个 chat 方法里
 * 重复 retry/breaker 逻辑。stream 路径用 {@link StreamAttempt}。</p>
 *
 * <p>测试可注入 {@link Sleeper} 替代 {@code Thread.sleep}。</p>
 */
public class FailoverLLMClient implements LLMClient, ChatStreamMetadataCapable {

    private static final Logger log = LoggerFactory.getLogger(FailoverLLMClient.class);

    /**
     * The loops run attempt indexes 0 through MAX_RETRIES, so a call makes at most four attempts.
     */
    private static final int MAX_RETRIES = 3;
    /** 指数退避基础延迟（毫秒）。 */
    private static final long BASE_DELAY_MS = 1000;
    /** 延迟上限（毫秒）。 */
    private static final long MAX_DELAY_MS = 30000;
    /**
     * Rate-limit backoff base. With doubling and the MAX_DELAY_MS cap, attempts 0, 1 and 2 get
     * ceilings of 10000, 20000 and 30000 ms before jitter.
     */
    private static final long RATE_LIMIT_BASE_DELAY_MS = 10_000;
    /**
     * Hard ceiling for the adaptive timeout growth applied after repeated timeouts in one call.
     */
    private static final int ADAPTIVE_TIMEOUT_ABSOLUTE_CAP_MS = 300_000;
    /** TCP 连接失败最多尝试 2 次后落 fail-fast。 */
    private static final int MAX_CONNECT_ATTEMPTS = 2;
    /**
     * Counts whole calls that ended in failure, not single attempts, so five consecutive failed
     * calls in one group open the breaker.
     */
    private static final int CIRCUIT_BREAKER_THRESHOLD = 5;
    /**
     * Open window for the breaker. Expiry is only noticed by checkCircuitBreaker on the next call
     * in that group.
     */
    private static final long CIRCUIT_BREAKER_RESET_MS = 120_000;

    /**
     * Every attempt is forwarded here. This class adds no request handling of its own beyond
     * retry, cooldown and breaker logic.
     */
    private final LLMClient delegate;
    /**
     * Used for every wait: retry backoff and rate-limit cooldown alike.
     */
    private final Sleeper sleeper;

    /** 每个 {@link RequestGroup} 的 rate-limit cooldown 截止时间。 */
    private final ConcurrentHashMap<RequestGroup, Long> rateLimitCooldowns = new ConcurrentHashMap<>();
    /**
     * Consecutive terminal failures per group. Any successful call, or a breaker reset, puts it
     * back to 0.
     */
    private final ConcurrentHashMap<RequestGroup, Integer> failureCounts = new ConcurrentHashMap<>();
    /**
     * Wall-clock deadline until which calls in the group are rejected outright.
     */
    private final ConcurrentHashMap<RequestGroup, Long> circuitBreakerOpenUntil = new ConcurrentHashMap<>();

    /** {@link #chatAsync} 用的小线程池：仅 4 条，给少量并发异步调用留空间，不会把流量围攻 provider。 */
    private final ExecutorService asyncExecutor = Executors.newFixedThreadPool(4);

    /**
     * 测试入参：注入一个 {@link Sleeper} 替换 {@code Thread.sleep}，让重试延迟
     * 在测试里被零成本快进。
     */
    @FunctionalInterface
    public interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * Production constructor. Waits block the calling thread through Thread.sleep.
     */
    public FailoverLLMClient(LLMClient delegate) {
        this(delegate, Thread::sleep);
    }

    /**
     * 测试用构造：显式注入 sleeper。生产代码请用单参数构造（默认 {@code Thread.sleep}）。
     */
    FailoverLLMClient(LLMClient delegate, Sleeper sleeper) {
        this.delegate = delegate;
        this.sleeper = sleeper;
    }

    /**
     * shutdownNow interrupts running async workers. Those workers then hit the interruption checks
     * in the retry loop instead of going on with their retries.
     */
    @PreDestroy
    void shutdown() {
        asyncExecutor.shutdownNow();
    }

    // ============== 简单转发 ==============

    @Override public boolean isConfigured() { return delegate.isConfigured(); }
    @Override public String getModelName() { return delegate.getModelName(); }
    @Override public boolean supportsStreamingToolCalls() { return delegate.supportsStreamingToolCalls(); }
    @Override public boolean supportsTypedMessages() { return delegate.supportsTypedMessages(); }

    // ============== Typed messages-array entry ==============

    @Override
    public ChatCompletionResponse chatWithMetadata(
            PromptEnvelope promptEnvelope,
            List<LlmMessage> messages,
            RequestOptions requestOptions) {
        // Each chat variant passes a lambda that ignores its own captured options and uses opts,
        // so the adaptive timeout raise in executeWithRetry reaches later attempts.
        return executeWithRetry(requestOptions, "chatWithMetadata-typed",
                opts -> delegate.chatWithMetadata(promptEnvelope, messages, opts));
    }

    // ============== chatWithMetadata ==============

    @Override
    public ChatCompletionResponse chatWithMetadata(
            PromptEnvelope promptEnvelope,
            String userMessage,
            RequestOptions requestOptions) {
        return executeWithRetry(requestOptions, "chatWithMetadata-envelope",
                opts -> delegate.chatWithMetadata(promptEnvelope, userMessage, opts));
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(
            String systemPrompt,
            String userMessage,
            RequestOptions requestOptions) {
        return executeWithRetry(requestOptions, "chatWithMetadata-string",
                opts -> delegate.chatWithMetadata(systemPrompt, userMessage, opts));
    }

    @Override
    public ChatCompletionResponse chatWithTools(
            PromptEnvelope promptEnvelope,
            List<LlmMessage> messages,
            List<ToolDefinition> tools,
            RequestOptions requestOptions) {
        return executeWithRetry(requestOptions, "chatWithTools-typed",
                opts -> delegate.chatWithTools(promptEnvelope, messages, tools, opts));
    }

    @Override
    public ChatCompletionResponse chatWithToolsForLane(
            PromptEnvelope promptEnvelope,
            List<LlmMessage> messages,
            List<ToolDefinition> tools,
            RequestOptions requestOptions,
            RequestLaneHint requestLaneHint) {
        // Only the options change between attempts. The lane hint, tools and messages are passed
        // unchanged on every retry.
        return executeWithRetry(requestOptions, "chatWithToolsForLane",
                opts -> delegate.chatWithToolsForLane(
                        promptEnvelope, messages, tools, opts, requestLaneHint));
    }

    // ============== chat ==============

    @Override
    public String chat(String systemPrompt, String userMessage) {
        // Null options mean no group, so this overload skips the circuit breaker and cooldowns and
        // never gets an adaptive timeout.
        return executeWithRetry(null, "chat",
                opts -> delegate.chat(systemPrompt, userMessage));
    }

    @Override
    public String chat(String systemPrompt, String userMessage, RequestOptions options) {
        return executeWithRetry(options, "chat-options",
                opts -> delegate.chat(systemPrompt, userMessage, opts));
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages) {
        return executeWithRetry(null, "chat-messages",
                opts -> delegate.chat(systemPrompt, messages));
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        return executeWithRetry(options, "chat-messages-options",
                opts -> delegate.chat(systemPrompt, messages, opts));
    }

    // ============== chatStream(Result) ==============

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk) {
        // With null options the streaming kernel runs without group state. Only the emitted gate
        // and failure classification limit retries.
        streamText(null, "chatStream",
                onChunk,
                gate -> delegate.chatStream(systemPrompt, userMessage, gate));
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk, RequestOptions options) {
        streamText(options, "chatStream-options",
                onChunk,
                gate -> delegate.chatStream(systemPrompt, userMessage, gate, options));
    }

    @Override
    public ChatStreamResult chatStreamResult(String systemPrompt, String userMessage,
                                             Consumer<String> onChunk,
                                             RequestOptions options) {
        // The lambda cannot assign a local variable, so the attempt's result is stored here. Only
        // a successful attempt returns normally and sets it.
        AtomicReference<ChatStreamResult> result = new AtomicReference<>();
        // Delegates without metadata support are rejected before any attempt, so this path never
        // touches the breaker or cooldown state.
        if (delegate instanceof ChatStreamMetadataCapable capable) {
            streamText(options, "chatStreamResult",
                    onChunk,
                    gate -> result.set(capable.chatStreamResult(systemPrompt, userMessage, gate, options)));
            // Reached only when streamText returned normally, so this holds the result of the
            // successful attempt.
            return result.get();
        }
        throw new UnsupportedOperationException("当前模型客户端不支持截断检测");
    }

    // ============== chatStreamWithTools ==============

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage,
                                    List<ToolDefinition> tools, StreamHandler handler) {
        // Tool streaming goes through streamTools, whose gate keeps a retryable onError from
        // reaching the caller's handler.
        streamTools(null, "chatStreamWithTools", handler,
                gate -> delegate.chatStreamWithTools(systemPrompt, userMessage, tools, gate));
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage,
                                    List<ToolDefinition> tools, StreamHandler handler,
                                    RequestOptions options) {
        streamTools(options, "chatStreamWithTools-options", handler,
                gate -> delegate.chatStreamWithTools(systemPrompt, userMessage, tools, gate, options));
    }

    @Override
    public void chatStreamWithTools(PromptEnvelope promptEnvelope, String userMessage,
                                    List<ToolDefinition> tools, StreamHandler handler,
                                    RequestOptions options) {
        streamTools(options, "chatStreamWithTools-envelope-options", handler,
                gate -> delegate.chatStreamWithTools(promptEnvelope, userMessage, tools, gate, options));
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage,
                                                List<ToolDefinition> tools) {
        // No options, so no group: failures here never count toward a breaker.
        return executeWithRetry(null, "chatWithTools",
                opts -> delegate.chatWithTools(systemPrompt, userMessage, tools));
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                                List<ToolDefinition> tools) {
        return executeWithRetry(null, "chatWithTools-messages",
                opts -> delegate.chatWithTools(systemPrompt, messages, tools));
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage,
                                                List<ToolDefinition> tools, RequestOptions options) {
        return executeWithRetry(options, "chatWithTools-options",
                opts -> delegate.chatWithTools(systemPrompt, userMessage, tools, opts));
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                                List<ToolDefinition> tools, RequestOptions options) {
        return executeWithRetry(options, "chatWithTools-messages-options",
                opts -> delegate.chatWithTools(systemPrompt, messages, tools, opts));
    }

    // ============== Async overloads ==============
    //
    // FailoverLLMClient 用自己的小线程池把同步重试路径包成 {@link CompletableFuture}，等价于
    // {@code CompletableFuture.supplyAsync(() -> chat(...))}。

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, String userMessage) {
        // The pool has four threads, so further async calls queue. Failures from the retry path
        // complete the future exceptionally.
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, userMessage), asyncExecutor);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, String userMessage, RequestOptions options) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, userMessage, options), asyncExecutor);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, messages), asyncExecutor);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, messages, options), asyncExecutor);
    }

    // ============== Non-stream retry kernel ==============

    /**
     * 包装一次非流式调用：先检查断路器，然后最多 {@link #MAX_RETRIES} 次重试，
     * 期间消化 rate-limit cooldown、指数退避抖动、adaptive timeout 升级。成功后
     * 重置失败计数 + 清 cooldown。终态失败时累加失败计数（达到阈值则打开断路器）并向上抛出。
     */
    @SuppressWarnings("java:S3776")
    private <T> T executeWithRetry(RequestOptions options, String operationName, LLMOperation<T> operation) {
        // An interrupt flag that is already set fails the call before the breaker check or any
        // delegate call.
        throwIfLocalInterruption(null);
        // A null group turns off cooldown waits, failure counting and the breaker for this call.
        RequestGroup group = options != null ? options.getRequestGroup() : null;
        // A rejection while the breaker is open is thrown directly and is not counted as another
        // failure.
        checkCircuitBreaker(group);

        // waitedMs sums every sleep in this call for the wait budget. wakeMs is the logical time
        // the call last woke up to, used to measure remaining cooldowns.
        RetryWaitState waits = new RetryWaitState();
        long overallStartMs = System.currentTimeMillis();
        // Replaced by copies with larger timeouts. The caller's options object is never
        // reassigned.
        RequestOptions currentOptions = options;
        int consecutiveTimeouts = 0;
        int connectFailures = 0;
        int attemptsPerformed = 0;
        Exception lastException = null;
        boolean retryBudgetExceeded = false;

        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            // Passing the last failure means that an interruption between attempts rethrows that
            // original exception instead of a new one.
            throwIfLocalInterruption(lastException);
            try {
                // Cooldowns are shared by group, so a 429 seen by another concurrent call also
                // makes this attempt wait.
                waits.waitedMs += waitForRateLimitCooldown(group, waits);
            } catch (LlmApiException budgetError) {
                // If the cooldown already exceeds the budget before the first attempt, the budget
                // error (status 429) is thrown as-is. After a real failure it ends the loop and
                // the last failure is rethrown.
                if (lastException == null) {
                    throw budgetError;
                }
                retryBudgetExceeded = true;
                break;
            }

            attemptsPerformed = attempt + 1;
            long attemptStartMs = System.currentTimeMillis();
            try {
                T result = operation.execute(currentOptions);
                // A result that arrives while the thread is flagged as interrupted is dropped, and
                // an interruption exception is thrown instead.
                throwIfLocalInterruption(null);
                if (group != null) {
                    // Success clears the group's failure streak. Only an expired cooldown is
                    // removed, so a live deadline set by another call remains.
                    failureCounts.put(group, 0);
                    clearExpiredCooldown(group);
                }
                long totalElapsedMs = System.currentTimeMillis() - overallStartMs;
                if (attempt > 0) {
                    log.info("[Failover] {} succeeded on attempt {}/{} after retries: group={}, totalElapsed={}ms, attemptElapsed={}ms",
                            operationName, attempt + 1, MAX_RETRIES + 1, group,
                            totalElapsedMs, System.currentTimeMillis() - attemptStartMs);
                }
                return result;
            } catch (Exception e) {
                // Interruptions are rethrown at once, unclassified, so they never count as a
                // retryable failure.
                throwIfLocalInterruption(e);
                lastException = e;
                long attemptElapsedMs = System.currentTimeMillis() - attemptStartMs;
                long totalElapsedMs = System.currentTimeMillis() - overallStartMs;
                FailureType failureType = classifyFailure(e);
                // Logged as -1 when no explicit timeout is set.
                int effectiveTimeoutMs = currentOptions != null && currentOptions.getTimeoutMs() != null
                        ? currentOptions.getTimeoutMs() : -1;
                log.warn("[Failover] {} attempt {}/{} failed: group={}, type={}, attemptElapsed={}ms, totalElapsed={}ms, effectiveTimeout={}ms, message={}",
                        operationName, attempt + 1, MAX_RETRIES + 1, group, failureType,
                        attemptElapsedMs, totalElapsedMs, effectiveTimeoutMs,
                        SecurityUtil.redactSensitiveText(e.getMessage()));

                // AUTH, BILLING and INVALID_REQUEST leave the loop at once and go to terminal
                // handling, which still counts a group failure.
                if (!isRetryable(failureType)) {
                    log.error("[Failover] Non-retryable failure: {}, totalElapsed={}ms", failureType, totalElapsedMs);
                    break;
                }

                // CONNECT fail-fast：连不上服务器的错不是慢，调大超时没用，再重试 N 次只是烧钱。
                if (failureType == FailureType.CONNECT && ++connectFailures >= MAX_CONNECT_ATTEMPTS) {
                    log.error("[Failover] Connect failure {}x — giving up early instead of burning {} more attempt(s) on a socket that never opened: totalElapsed={}ms",
                            connectFailures, MAX_RETRIES - attempt, totalElapsedMs);
                    break;
                }

                // A timeout is raised only on the second consecutive timeout, and only if a
                // timeout was set. Example: 60000 ms times out on attempts 0 and 1, attempt 2 gets
                // 90000, then attempt 3 gets 135000. From 200000 the raise is capped at 300000.
                // Any other failure type resets the streak.
                if (failureType == FailureType.TIMEOUT) {
                    consecutiveTimeouts++;
                    if (consecutiveTimeouts >= 2 && currentOptions != null && currentOptions.getTimeoutMs() != null) {
                        int currentTimeout = currentOptions.getTimeoutMs();
                        int newTimeout = Math.min(ADAPTIVE_TIMEOUT_ABSOLUTE_CAP_MS,
                                (int) Math.ceil(currentTimeout * 1.5));
                        currentOptions = currentOptions.withTimeout(newTimeout);
                        log.info("[Failover] Adaptive timeout: increasing from {}ms to {}ms for attempt {} (consecutiveTimeouts={})",
                                currentTimeout, newTimeout, attempt + 2, consecutiveTimeouts);
                    }
                } else {
                    consecutiveTimeouts = 0;
                }

                throwIfLocalInterruption(e);
                // A server Retry-After hint wins over backoff and is used unjittered and uncapped.
                long delay = retryDelay(attempt, failureType, e);
                // For RATE_LIMIT this publishes a group-wide deadline of now plus delay. It is
                // recorded even on the final attempt, so later calls in the group wait. Other
                // types return 0.
                long cooldownUntil = recordRateLimitCooldown(group, failureType, delay);

                if (attempt < MAX_RETRIES) {
                    // A delay that would break the single or total wait limit ends the loop. The
                    // original exception is then rethrown unwrapped.
                    if (exceedsWaitBudget(delay, waits.waitedMs)) {
                        retryBudgetExceeded = true;
                        break;
                    }
                    log.info("[Failover] Retrying in {}ms...", delay);
                    throwIfLocalInterruption(e);
                    try {
                        // The target is computed before sleeping. The next cooldown check then
                        // treats time as having reached this point even when the sleeper returns
                        // early, as an injected test sleeper does.
                        long wakeTarget = cooldownUntil != 0L
                                ? Math.max(waits.wakeMs, cooldownUntil)
                                : retryWakeTarget(waits, delay);
                        // Sleeps the delay itself, not until wakeTarget. The two match except when
                        // another call has pushed the shared deadline later.
                        sleeper.sleep(delay);
                        waits.waitedMs += delay;
                        waits.wakeMs = wakeTarget;
                        // Removes the group cooldown only if it still holds this exact deadline. A
                        // later deadline set by another call during the sleep survives.
                        clearWaitedCooldown(group, cooldownUntil);
                    } catch (InterruptedException ie) {
                        // Catching InterruptedException clears the flag, so localInterruption sets
                        // it again before wrapping.
                        throw localInterruption("LLM 重试等待被中断", ie);
                    }
                }
            }
        }

        throwIfLocalInterruption(lastException);

        long totalElapsedMs = System.currentTimeMillis() - overallStartMs;
        int retriesPerformed = Math.max(0, attemptsPerformed - 1);

        if (group != null) {
            // Atomic increment. At the fifth consecutive failed call the breaker opens for 120000
            // ms from now, and each later failure pushes the deadline out again.
            int failures = failureCounts.merge(group, 1, Integer::sum);
            log.error("[Failover] {} failed after {} attempt(s), group={}, failures={}, totalElapsed={}ms, lastFailureType={}",
                    operationName, attemptsPerformed, group, failures, totalElapsedMs,
                    classifyFailure(lastException));
            if (failures >= CIRCUIT_BREAKER_THRESHOLD) {
                long openUntil = System.currentTimeMillis() + CIRCUIT_BREAKER_RESET_MS;
                circuitBreakerOpenUntil.put(group, openUntil);
                log.error("[Failover] Circuit breaker OPEN for group={}, failures={}, openUntil={}",
                        group, failures, openUntil);
            }
        } else {
            log.error("[Failover] {} failed after {} attempt(s), totalElapsed={}ms",
                    operationName, attemptsPerformed, totalElapsedMs);
        }

        // Budget exhaustion rethrows the provider's own exception unwrapped, even a checked one,
        // rather than a summary RuntimeException.
        if (retryBudgetExceeded) {
            sneakyThrow(lastException);
        }

        // The terminal exception type follows the last failure: TIMEOUT gets a dedicated exception
        // carrying attempts and elapsed time, CONNECT gets a network-specific message, and
        // anything else gets a generic wrapper.
        FailureType terminalFailureType = classifyFailure(lastException);
        if (terminalFailureType == FailureType.TIMEOUT) {
            throw new FailoverLLMClientTimeoutException(
                    "LLM 调用超时（已重试 " + retriesPerformed + " 次）: "
                            + BuiltinMaxComputeLLMClient.messageWithRootCause(lastException, "unknown error"),
                    terminalFailureType,
                    group,
                    attemptsPerformed,
                    totalElapsedMs,
                    lastException
            );
        }
        String retrySummary = retriesPerformed == 0
                ? "未重试"
                : "已重试 " + retriesPerformed + " 次";
        if (terminalFailureType == FailureType.CONNECT) {
            // 单独给一个错误信息，让用户一眼知道调大超时没用，得去查网络 / 代理 / 公司内网。
            throw new RuntimeException("无法连接到 LLM 服务（TCP 连接未建立，"
                    + retrySummary
                    + "）：请检查网络 / 代理 / VPN / 公司隧道是否可达。注意这不是模型响应慢，调大超时无效。根因: "
                    + BuiltinMaxComputeLLMClient.messageWithRootCause(lastException, "unknown error"), lastException);
        }
        throw new RuntimeException("LLM 调用失败（" + retrySummary + "）: "
                + BuiltinMaxComputeLLMClient.messageWithRootCause(lastException, "unknown error"), lastException);
    }

    @FunctionalInterface
    private interface LLMOperation<T> {
        /**
         * Receives the options for this attempt, which may differ from the caller's after a
         * timeout raise.
         */
        T execute(RequestOptions opts);
    }

    @FunctionalInterface
    private interface StreamAttempt {
        /**
         * Returns an error reported through a callback, or null on success. Errors raised
         * synchronously are thrown instead.
         */
        Exception run() throws Exception;
    }

    /**
     * wasThrown records how the error arrived, so the wrapper can rethrow it or deliver it through
     * onError in the same way.
     */
    private record StreamOutcome(Exception error, boolean wasThrown) {
        static final StreamOutcome SUCCESS = new StreamOutcome(null, false);
    }

    // ============== Stream retry kernels ==============

    /**
     * 流式文本调用包装器：用首块闸门确认"是否已发出 onChunk"——一旦发出就不再
     * 重试，避免下游拿到重复/截断文本。
     */
    private void streamText(RequestOptions options,
                            String operationName,
                            Consumer<String> onChunk,
                            Consumer<Consumer<String>> invoke) {
        // Flips on the first chunk and stays set for the rest of the call. The kernel reads it
        // after each failure to decide whether retrying is still possible.
        AtomicBoolean emitted = new AtomicBoolean(false);
        Consumer<String> gate = chunk -> {
            emitted.set(true);
            onChunk.accept(chunk);
        };
        StreamOutcome outcome = executeStreamingWithRetry(options, operationName,
                emitted::get,
                () -> {
                    // The text path has no onError channel. Failures arrive only as thrown
                    // exceptions, so the attempt always returns null.
                    invoke.accept(gate);
                    return null;
                });
        // On this path every error was thrown by the delegate, so it is rethrown as the original
        // exception.
        if (outcome.error() != null) {
            sneakyThrow(outcome.error());
        }
    }

    /**
     * 流式 tool 调用包装器：和 streamText 一样的闸门，但用 RetryGateStreamHandler
     * 在 onError 时阻止向下游补发终型错误，保证重试者对调用方不可见。
     */
    private void streamTools(RequestOptions options,
                             String operationName,
                             StreamHandler handler,
                             Consumer<StreamHandler> invoke) {
        AtomicBoolean emitted = new AtomicBoolean(false);
        // One gate serves every attempt. It shares the emitted flag with the kernel and keeps
        // errors away from the caller's handler until retries are over.
        RetryGateStreamHandler gate = new RetryGateStreamHandler(handler, emitted);
        StreamOutcome outcome = executeStreamingWithRetry(options, operationName,
                emitted::get,
                () -> {
                    // Clears any error left by an earlier attempt, so that error is not taken as
                    // this attempt's result.
                    gate.beginAttempt();
                    invoke.accept(gate);
                    // A null result means the delegate returned without calling onError, which
                    // counts as success.
                    return gate.drainError();
                });
        if (outcome.error() != null) {
            // A thrown error is rethrown. An error reported through the callback is delivered once
            // to the real handler, only after the kernel has given up.
            if (outcome.wasThrown()) {
                sneakyThrow(outcome.error());
            } else {
                handler.onError(outcome.error());
            }
        }
    }

    /**
     * 流式重试内核：只在"还没向下游发出任何块"时才重试；同步抛出的异常和通过
     * onError 回调上报的异常一律按"未消费整段流"处理。
     */
    private StreamOutcome executeStreamingWithRetry(RequestOptions options,
                                                    String operationName,
                                                    BooleanSupplier hasEmitted,
                                                    StreamAttempt attempt) {
        throwIfLocalInterruption(null);
        RequestGroup group = options != null ? options.getRequestGroup() : null;
        checkCircuitBreaker(group);

        RetryWaitState waits = new RetryWaitState();
        long overallStartMs = System.currentTimeMillis();
        Exception lastException = null;
        // Remembers whether the latest failure was thrown or reported, so the terminal outcome
        // reaches the caller the way it arrived.
        boolean lastWasThrown = false;
        int connectFailures = 0;
        // Holds the delay of the latest failure only if it was RATE_LIMIT, otherwise 0.
        // recordFailure uses it to set a group cooldown even when the loop ended before recording
        // one.
        long terminalRateLimitDelay = 0L;

        for (int att = 0; att <= MAX_RETRIES; att++) {
            // Unlike the blocking path, interruptions here are returned as an outcome, and the
            // wrapper decides whether to throw them or pass them to onError.
            if (isLocalInterruption(lastException)) {
                return interruptedStreamOutcome(lastException, lastWasThrown);
            }
            try {
                waits.waitedMs += waitForRateLimitCooldown(group, waits);
            } catch (LlmApiException budgetError) {
                if (lastException == null) {
                    throw budgetError;
                }
                break;
            } catch (LocalInterruptionException interrupted) {
                if (lastException == null) {
                    throw interrupted;
                }
                return new StreamOutcome(interrupted, lastWasThrown);
            }
            long attemptStartMs = System.currentTimeMillis();
            Exception err;
            boolean wasThrown;
            try {
                err = attempt.run();
                wasThrown = false;
            } catch (Exception thrown) {
                err = thrown;
                wasThrown = true;
            }
            // Checked before success handling, so an attempt that finished while interrupted is
            // still reported as an interruption.
            if (isLocalInterruption(err)) {
                return interruptedStreamOutcome(err, wasThrown);
            }
            if (err == null) {
                if (group != null) {
                    failureCounts.put(group, 0);
                    clearExpiredCooldown(group);
                }
                if (att > 0) {
                    log.info("[Failover] {} (streaming) succeeded on attempt {}/{}: group={}, totalElapsed={}ms",
                            operationName, att + 1, MAX_RETRIES + 1, group,
                            System.currentTimeMillis() - overallStartMs);
                }
                return StreamOutcome.SUCCESS;
            }
            lastException = err;
            lastWasThrown = wasThrown;
            FailureType failureType = classifyFailure(err);
            // Computed before the emitted check, because terminalRateLimitDelay needs it even when
            // no retry follows.
            long delay = retryDelay(att, failureType, err);
            terminalRateLimitDelay = failureType == FailureType.RATE_LIMIT ? delay : 0L;
            boolean emitted = hasEmitted.getAsBoolean();
            long attemptElapsedMs = System.currentTimeMillis() - attemptStartMs;
            long totalElapsedMs = System.currentTimeMillis() - overallStartMs;
            log.warn("[Failover] {} (streaming) attempt {}/{} failed: group={}, type={}, emitted={}, attemptElapsed={}ms, totalElapsed={}ms, message={}",
                    operationName, att + 1, MAX_RETRIES + 1, group, failureType, emitted,
                    attemptElapsedMs, totalElapsedMs, SecurityUtil.redactSensitiveText(err.getMessage()));
            // Once any chunk or callback has reached the caller, a retry would replay output, so
            // the failure is terminal whatever its type.
            if (emitted) {
                log.warn("[Failover] {} (streaming) already emitted downstream; not retrying to avoid duplicate output",
                        operationName);
                break;
            }
            if (!isRetryable(failureType)) {
                log.error("[Failover] {} (streaming) non-retryable failure: {}", operationName, failureType);
                break;
            }
            if (failureType == FailureType.CONNECT && ++connectFailures >= MAX_CONNECT_ATTEMPTS) {
                log.error("[Failover] {} (streaming) connect failure {}x — giving up early: totalElapsed={}ms",
                        operationName, connectFailures, totalElapsedMs);
                break;
            }
            // On the final attempt no cooldown is recorded here. recordFailure after the loop
            // handles it through terminalRateLimitDelay.
            if (att >= MAX_RETRIES) {
                break;
            }
            if (isLocalInterruption(err)) {
                return interruptedStreamOutcome(err, wasThrown);
            }
            if (exceedsWaitBudget(delay, waits.waitedMs)) {
                break;
            }
            // Recorded only when a retry will follow, so the sleep below and other calls in the
            // group share one deadline.
            long cooldownUntil = recordRateLimitCooldown(group, failureType, delay);
            log.info("[Failover] Retrying (streaming) in {}ms...", delay);
            if (isLocalInterruption(err)) {
                return interruptedStreamOutcome(err, wasThrown);
            }
            try {
                long wakeTarget = cooldownUntil != 0L
                        ? Math.max(waits.wakeMs, cooldownUntil)
                        : retryWakeTarget(waits, delay);
                sleeper.sleep(delay);
                waits.waitedMs += delay;
                waits.wakeMs = wakeTarget;
                clearWaitedCooldown(group, cooldownUntil);
            } catch (InterruptedException ie) {
                // Returned rather than thrown, and tagged with the current attempt's wasThrown
                // flag.
                return new StreamOutcome(localInterruption("LLM 流式重试等待被中断", ie), wasThrown);
            }
        }
        if (isLocalInterruption(lastException)) {
            return interruptedStreamOutcome(lastException, lastWasThrown);
        }

        // Sets the cooldown for a final 429, bumps the group's failure streak and may open the
        // breaker. It is a no-op for a null group.
        recordFailure(group, classifyFailure(lastException), terminalRateLimitDelay);
        log.error("[Failover] {} (streaming) terminal after retries: group={}, totalElapsed={}ms, lastFailureType={}",
                operationName, group, System.currentTimeMillis() - overallStartMs,
                classifyFailure(lastException));
        return new StreamOutcome(lastException, lastWasThrown);
    }

    /**
     * A set interrupt flag alone makes this true, whatever error is passed. Otherwise it walks the
     * cause chain for LocalInterruptionException, CancellationException or a thread interruption.
     * isInterrupted does not clear the flag.
     */
    public static boolean isLocalInterruption(Throwable error) {
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof LocalInterruptionException
                    || t instanceof CancellationException
                    || isThreadInterruption(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A plain IOException counts only with the exact message "Closed by interrupt".
     * SocketTimeoutException is an IOException subtype, so it is excluded explicitly and a timeout
     * never passes as an interruption.
     */
    private static boolean isThreadInterruption(Throwable error) {
        return error instanceof InterruptedException
                || error instanceof ClosedByInterruptException
                || (error instanceof IOException
                && !(error instanceof SocketTimeoutException)
                && "Closed by interrupt".equals(error.getMessage()));
    }

    /**
     * Catching InterruptedException clears the thread's flag. This sets it again when any cause in
     * the chain shows a thread interruption, so code higher up still sees it.
     */
    private static void restoreInterruptFlag(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (isThreadInterruption(t)) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Unchecked marker for interruption on the local side. isLocalInterruption recognizes it
     * anywhere in a cause chain, so wrapping it does not turn it into a retryable failure.
     */
    public static final class LocalInterruptionException extends RuntimeException {
        public LocalInterruptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static LocalInterruptionException localInterruption(String message, Throwable cause) {
        restoreInterruptFlag(cause);
        return new LocalInterruptionException(message, cause);
    }

    /**
     * With an error it rethrows that exact exception. With null it throws a new
     * LocalInterruptionException. When only the flag is set, a provider failure passed here is
     * rethrown unclassified.
     */
    private static void throwIfLocalInterruption(Exception error) {
        if (!isLocalInterruption(error)) {
            return;
        }
        restoreInterruptFlag(error);
        if (error != null) {
            sneakyThrow(error);
        }
        throw localInterruption("LLM 调用被本地运行中断", null);
    }

    /**
     * With no error to return, this builds one and marks it thrown, so streamTools rethrows it
     * instead of handing it to onError.
     */
    private static StreamOutcome interruptedStreamOutcome(Exception error, boolean wasThrown) {
        restoreInterruptFlag(error);
        return new StreamOutcome(error != null ? error : localInterruption("LLM 流式调用被本地运行中断", null),
                error == null ? true : wasThrown);
    }

    /** 不包装地重新抛出任意（含受检）异常。 */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
        // The unchecked cast is erased at runtime, so checked exceptions propagate without being
        // declared or wrapped.
        throw (E) e;
    }

    /**
     * 流式 tool 路径的中间 StreamHandler：把内部 onError 拦下来不直接抛给调用方，
     * 以免"已经发出文本"却被外层重试成重复输出。其他回调均透传。
     */
    private static final class RetryGateStreamHandler implements StreamHandler {

        private final StreamHandler delegate;
        private final AtomicBoolean emitted;
        /**
         * Volatile, so an onError write is visible to the kernel's drainError call even if the
         * delegate reports from another thread.
         */
        private volatile Exception capturedError;

        RetryGateStreamHandler(StreamHandler delegate, AtomicBoolean emitted) {
            this.delegate = delegate;
            this.emitted = emitted;
        }

        void beginAttempt() {
            capturedError = null;
        }

        /**
         * Read-and-clear, so each error is returned to the kernel once.
         */
        Exception drainError() {
            Exception e = capturedError;
            capturedError = null;
            return e;
        }

        private void markEmitted() {
            emitted.set(true);
        }

        /**
         * Every forwarded callback sets emitted, including usage and completion events. Any of
         * them reaching the caller rules out a retry for the rest of the call.
         */
        @Override
        public void onTextDelta(String delta) {
            markEmitted();
            delegate.onTextDelta(delta);
        }

        @Override
        public void onToolUseStart(String toolName, String toolUseId) {
            markEmitted();
            delegate.onToolUseStart(toolName, toolUseId);
        }

        @Override
        public void onToolUseInputDelta(String delta) {
            markEmitted();
            delegate.onToolUseInputDelta(delta);
        }

        @Override
        public void onToolUseInputDelta(String toolUseId, String delta) {
            markEmitted();
            delegate.onToolUseInputDelta(toolUseId, delta);
        }

        @Override
        public void onToolUseEnd(String toolUseId) {
            markEmitted();
            delegate.onToolUseEnd(toolUseId);
        }

        @Override
        public void onCompleteToolCall(ToolCall toolCall) {
            markEmitted();
            delegate.onCompleteToolCall(toolCall);
        }

        @Override
        public void onThinkingDelta(String delta) {
            markEmitted();
            delegate.onThinkingDelta(delta);
        }

        @Override
        public void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens) {
            markEmitted();
            delegate.onUsage(promptTokens, completionTokens, cachedPromptTokens);
        }

        @Override
        public void onUsage(int promptTokens, int completionTokens,
                int cachedPromptTokens, int cacheCreationTokens) {
            markEmitted();
            delegate.onUsage(promptTokens, completionTokens, cachedPromptTokens, cacheCreationTokens);
        }

        @Override
        public void onComplete(String stopReason) {
            markEmitted();
            delegate.onComplete(stopReason);
        }

        /**
         * Never forwarded and never marks emitted. If the delegate reports several errors in one
         * attempt, the last one wins.
         */
        @Override
        public void onError(Exception e) {
            // 闸门：阻止把"还可重试"的错误直接抛给调用方；调用方仍可通过返回到
            // executeStreamingWithRetry 触发重试。
            capturedError = e;
        }
    }

    // ============== Rate-limit cooldown ==============

    private static final class RetryWaitState {
        /**
         * Total milliseconds already slept in this call, measured against the 180000 ms call
         * budget.
         */
        long waitedMs;
        /**
         * Logical wake time. It lets cooldown arithmetic advance even when the sleeper does not
         * advance the real clock.
         */
        long wakeMs;
    }

    /**
     * Starts from the later of now and the last logical wake, with a saturating add. Example: now
     * 1000, wakeMs 5000, delay 2000 gives 7000.
     */
    private static long retryWakeTarget(RetryWaitState waits, long delay) {
        long now = Math.max(System.currentTimeMillis(), waits.wakeMs);
        return delay > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delay;
    }

    /**
     * Loops until the group has no cooldown entry, because another call may set a new deadline
     * while this one sleeps. It returns the total milliseconds slept, which the caller adds to
     * waitedMs.
     */
    private long waitForRateLimitCooldown(RequestGroup group, RetryWaitState waits) {
        if (group == null) {
            return 0L;
        }
        long totalWaitMs = 0L;
        while (true) {
            throwIfLocalInterruption(null);
            Long cooldownUntil = rateLimitCooldowns.get(group);
            if (cooldownUntil == null) {
                return totalWaitMs;
            }
            // Example: deadline 20000, clock 12000, wakeMs 15000 gives a wait of 5000. A deadline
            // already passed gives 0.
            long wakeMs = Math.max(System.currentTimeMillis(), waits.wakeMs);
            long waitMs = Math.max(0L, cooldownUntil - wakeMs);
            // The check includes earlier waits in this call. Too long a cooldown raises a
            // non-retryable 429 LlmApiException instead of sleeping.
            if (exceedsWaitBudget(waitMs, waits.waitedMs + totalWaitMs)) {
                throw new LlmApiException(
                        "LLM rate limit 冷却等待超出重试预算: remaining=" + waitMs + "ms",
                        429, false, null, null, null);
            }
            // A zero wait skips the sleep but still clears the entry below, so an expired deadline
            // is removed.
            if (waitMs > 0L) {
                log.warn("[Failover] Rate limit cooldown for group={}, waiting {}ms", group, waitMs);
                try {
                    sleeper.sleep(waitMs);
                    throwIfLocalInterruption(null);
                } catch (InterruptedException e) {
                    throw localInterruption("LLM 调用在 rate limit 冷却期间被中断", e);
                }
                totalWaitMs += waitMs;
                // Advances the logical clock to the deadline, so a re-read of the same deadline
                // yields a wait of 0.
                waits.wakeMs = cooldownUntil;
            }
            // Only remove the exact cooldown sample we waited for. A newer 429 may have
            // extended the deadline while this request was sleeping.
            clearWaitedCooldown(group, cooldownUntil);
        }
    }

    /**
     * The two-argument remove drops the entry only if it still holds the expired value read above.
     * A concurrent newer deadline stays.
     */
    private void clearExpiredCooldown(RequestGroup group) {
        Long until = rateLimitCooldowns.get(group);
        if (until != null && until <= System.currentTimeMillis()) {
            rateLimitCooldowns.remove(group, until);
        }
    }

    /**
     * merge with max keeps the latest deadline across concurrent calls. The return value is this
     * call's own deadline, which may be earlier than the stored one, and clearWaitedCooldown then
     * leaves the later one alone.
     */
    private long recordRateLimitCooldown(RequestGroup group, FailureType type, long delay) {
        if (group != null && type == FailureType.RATE_LIMIT) {
            long now = System.currentTimeMillis();
            // Saturating add prevents an unusually large server hint from wrapping around.
            long until = delay > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delay;
            rateLimitCooldowns.merge(group, until, Math::max);
            log.warn("[Failover] Rate limit cooldown set for group={} until {}", group, until);
            return until;
        }
        return 0L;
    }

    /**
     * A value of 0 means no cooldown was recorded, so nothing is removed.
     */
    private void clearWaitedCooldown(RequestGroup group, long until) {
        if (group != null && until != 0L) {
            rateLimitCooldowns.remove(group, until);
        }
    }

    // ============== Circuit breaker ==============

    private void recordFailure(RequestGroup group, FailureType failureType, long rateLimitDelay) {
        // Used by the streaming path. The blocking path repeats the counting and breaker opening
        // inline.
        if (group == null) {
            return;
        }
        // With a non-rate-limit type or a zero delay, no cooldown is set.
        recordRateLimitCooldown(group, failureType, rateLimitDelay);
        int failures = failureCounts.merge(group, 1, Integer::sum);
        if (failures >= CIRCUIT_BREAKER_THRESHOLD) {
            long openUntil = System.currentTimeMillis() + CIRCUIT_BREAKER_RESET_MS;
            circuitBreakerOpenUntil.put(group, openUntil);
            log.error("[Failover] Circuit breaker OPEN for group={}, failures={}, openUntil={}",
                    group, failures, openUntil);
        }
    }

    private void checkCircuitBreaker(RequestGroup group) {
        if (group == null) {
            return;
        }
        // No entry means the breaker has never opened or was already reset.
        Long openUntil = circuitBreakerOpenUntil.get(group);
        if (openUntil == null) {
            return;
        }
        // The remaining time is read from the clock again, so the figure carried by the exception
        // may be a few milliseconds lower than at the comparison.
        if (System.currentTimeMillis() < openUntil) {
            long waitMs = openUntil - System.currentTimeMillis();
            throw new CircuitBreakerOpenException(
                    "Circuit breaker is OPEN for group=" + group + ", remaining=" + waitMs + "ms",
                    group, waitMs);
        }
        // Reset after cooldown
        circuitBreakerOpenUntil.remove(group);
        // After expiry the breaker closes fully and the streak restarts at 0. Five further failed
        // calls are needed to reopen it.
        failureCounts.put(group, 0);
        log.info("[Failover] Circuit breaker RESET for group={}", group);
    }

    /**
     * Thrown when the circuit breaker is OPEN for a specific group.
     */
    public static class CircuitBreakerOpenException extends RuntimeException {
        private final RequestGroup group;
        /**
         * Snapshot taken when the exception was thrown. It does not track later changes to the
         * deadline.
         */
        private final long remainingMs;

        public CircuitBreakerOpenException(String message, RequestGroup group, long remainingMs) {
            super(message);
            this.group = group;
            this.remainingMs = remainingMs;
        }

        public RequestGroup getGroup() {
            return group;
        }

        public long getRemainingMs() {
            return remainingMs;
        }
    }

    /**
     * Terminal timeout after retry exhaustion.
     */
    public static class FailoverLLMClientTimeoutException extends RuntimeException {
        private final FailureType failureType;
        private final RequestGroup group;
        /**
         * Attempts actually made, from 1 to MAX_RETRIES + 1, not just the retries.
         */
        private final int attempts;
        private final long totalElapsedMs;

        public FailoverLLMClientTimeoutException(String message,
                                                 FailureType failureType,
                                                 RequestGroup group,
                                                 int attempts,
                                                 long totalElapsedMs,
                                                 Throwable cause) {
            super(message, cause);
            this.failureType = failureType;
            this.group = group;
            this.attempts = attempts;
            this.totalElapsedMs = totalElapsedMs;
        }

        public FailureType getFailureType() {
            return failureType;
        }

        public RequestGroup getGroup() {
            return group;
        }

        public int getAttempts() {
            return attempts;
        }

        public long getTotalElapsedMs() {
            return totalElapsedMs;
        }
    }

    // ============== Failure classification ==============

    /**
     * Classify common LLM failures to decide whether a retry can fix the problem.
     * Auth errors, invalid requests, and explicit billing failures must fail quickly.
     * Timeout/transient failures are retryable.
     */
    enum FailureType { AUTH, RATE_LIMIT, TIMEOUT, CONNECT, OVERLOADED, BILLING, INVALID_REQUEST, UNKNOWN }

    private FailureType classifyFailure(Exception e) {
        // Order matters: earlier checks win. Credential-missing and service-blocked typed
        // exceptions anywhere in the cause chain decide the type before status or message rules
        // run.
        if (hasCause(e, BuiltinMaxComputeLLMClient.BuiltinAICredentialMissingException.class)) {
            return FailureType.AUTH;
        }
        if (hasCause(e, BuiltinMaxComputeLLMClient.BuiltinAIServiceBlockedException.class)) {
            return FailureType.INVALID_REQUEST;
        }

        // The extracted API error may be null. Later steps check for that before reading its
        // status or body.
        RetryLogic.ApiError api = RetryLogic.extractApiError(e);
        if (RetryLogic.isExplicitlyNonRetryable(api)) {
            return FailureType.INVALID_REQUEST;
        }
        // Lowercased messages of the whole cause chain joined with spaces, so the substring tests
        // below must use lowercase text.
        String message = collectFailureMessages(e);
        // 含限额/额度超限 → 终态失败，不重试（会一直 429）
        if (RetryLogic.isTerminalQuota(message, api != null ? api.responseBody() : null)) {
            return FailureType.BILLING;
        }
        // 只有 typed 错误能给出明确不可重试状态时才提前落终态；UNKNOWN 仍允许后续瞬态规则接管。
        for (Throwable current = e; current != null; current = current.getCause()) {
            boolean veto = false;
            Integer terminalStatus = null;
            // Only typed errors that declare themselves non-retryable end classification here.
            // Retryable typed errors fall through to the transient rules.
            if (current instanceof LlmApiException typed) {
                veto = !typed.retryable();
                terminalStatus = typed.statusCode();
            } else if (current instanceof RetryLogic.ApiErrorException typed && typed.apiError() != null) {
                veto = !typed.apiError().retryable();
                terminalStatus = typed.apiError().statusCode();
            }
            if (veto) {
                // Among vetoed errors, 401 and 403 map to AUTH and 402 to BILLING. Any other
                // vetoed status, including none, maps to INVALID_REQUEST.
                if (Integer.valueOf(401).equals(terminalStatus) || Integer.valueOf(403).equals(terminalStatus)) {
                    return FailureType.AUTH;
                }
                if (Integer.valueOf(402).equals(terminalStatus)) {
                    return FailureType.BILLING;
                }
                return FailureType.INVALID_REQUEST;
            }
        }
        // 流内错误事件携带致命错误码（内容审核 / 非法请求）时不重试。
        OpenAICompatibleClient.InBandStreamErrorException inBand =
                findCause(e, OpenAICompatibleClient.InBandStreamErrorException.class);
        // In-band codes are compared lowercased against the fixed fatal set. Other in-band codes
        // fall through and may still be retried.
        if (inBand != null && inBand.getCode() != null
                && FATAL_INBAND_CODES.contains(inBand.getCode().toLowerCase(Locale.ROOT))) {
            return FailureType.INVALID_REQUEST;
        }
        // Only retryable typed statuses are mapped: 429 to RATE_LIMIT, 408/409/425 to TIMEOUT, 5xx
        // to OVERLOADED. Anything else falls through to the message rules.
        if (api != null && api.statusCode() != null && api.retryable()) {
            int typedStatus = api.statusCode();
            if (typedStatus == 429) {
                return FailureType.RATE_LIMIT;
            }
            if (typedStatus == 408 || typedStatus == 409 || typedStatus == 425) {
                return FailureType.TIMEOUT;
            }
            if (typedStatus >= 500 && typedStatus < 600) {
                return FailureType.OVERLOADED;
            }
        }
        // TCP 连接未建立：典型于内网 / 公司专线的 LLM 端点。语义上不是模型慢、是网络不可达，
        // 调大读超时完全无效——必须先识别出来给用户一个独立的错误方向，避免用户陷入"超时未重试"的误判。
        if (isConnectFailure(e)) {
            return FailureType.CONNECT;
        }
        // Catches connect failures that reached here only as text. For example, "connection timed
        // out" becomes CONNECT before the broader "timed out" test could make it TIMEOUT.
        if (CONNECT_FAILURE_PATTERN.matcher(message).find()) {
            return FailureType.CONNECT;
        }
        // The typed status is preferred. Otherwise it is parsed from the messages, with -1 meaning
        // none was found.
        int status = api != null && api.statusCode() != null ? api.statusCode() : findHttpStatus(e);
        // Example: a message "read timed out" with no status misses the AUTH and RATE_LIMIT tests
        // and becomes TIMEOUT below.
        if (status == 401 || status == 403
                || message.contains("unauthorized")
                || message.contains("invalid api key")
                || message.contains("authentication")) {
            return FailureType.AUTH;
        }
        if (status == 429 || message.contains("rate limit") || message.contains("too many requests")) {
            return FailureType.RATE_LIMIT;
        }
        if (message.contains("timeout")
                || message.contains("timed out")
                || message.contains("read timed out")
                || status == 408 || status == 409 || status == 425) {
            return FailureType.TIMEOUT;
        }
        if (status == 503 || status == 502
                || message.contains("overloaded")
                || message.contains("service unavailable")
                || message.contains("bad gateway")) {
            return FailureType.OVERLOADED;
        }
        // Text matches on "quota" or "insufficient" are terminal here, so a message with both
        // "rate limit" and "quota" is still RATE_LIMIT because that test runs first.
        if (status == 402
                || message.contains("billing")
                || message.contains("quota")
                || message.contains("insufficient")) {
            return FailureType.BILLING;
        }
        if (status == 400
                || message.contains("invalid")
                || message.contains("malformed")) {
            return FailureType.INVALID_REQUEST;
        }
        // Any remaining 4xx, for example 404, is treated as a request the server will keep
        // rejecting.
        if (status >= 400 && status < 500) {
            return FailureType.INVALID_REQUEST;
        }
        // UNKNOWN is retryable, so unrecognized failures still get backoff retries.
        return FailureType.UNKNOWN;
    }

    /**
     * Walks the whole cause chain. A SocketTimeoutException counts only when its message mentions
     * "connect", so read timeouts stay out of CONNECT.
     */
    public static boolean isConnectFailure(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof ConnectException
                    || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException
                    || t instanceof PortUnreachableException
                    || t instanceof HttpConnectTimeoutException) {
                return true;
            }
            if (t instanceof SocketTimeoutException) {
                String m = t.getMessage();
                if (m != null && m.toLowerCase(Locale.ROOT).contains("connect")) {
                    return true;
                }
            }
            // Apache HttpClient 5 ConnectTimeoutException；不强绑依赖，只匹配类名。
            String simpleName = t.getClass().getSimpleName();
            // Matched by simple class name only, so no dependency on that library is needed at
            // compile time.
            if ("ConnectTimeoutException".equals(simpleName)
                    || "HttpHostConnectException".equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searched with find over the lowercased joined messages, so any one alternative anywhere in
     * the chain is enough.
     */
    private static final Pattern CONNECT_FAILURE_PATTERN = Pattern.compile(
            "connect timed out"
            + "|connection timed out"
            + "|connection refused"
            + "|no route to host"
            + "|network is unreachable"
            + "|host is unreachable"
            + "|failed to connect to"
            + "|unable to connect"
            + "|nodename nor servname"
            + "|name or service not known"
            + "|temporary failure in name resolution"
            + "|unknownhostexception");

    /**
     * True if the error or any cause in its chain is an instance of the type. Null input returns
     * false.
     */
    private static boolean hasCause(Throwable error, Class<? extends Throwable> type) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (type.isInstance(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match walking outward from the error, or null.
     */
    private static <T extends Throwable> T findCause(Throwable error, Class<T> type) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }
        return null;
    }

    /**
     * All entries are lowercase, since codes are lowercased before the lookup.
     */
    private static final Set<String> FATAL_INBAND_CODES = Set.of(
            "data_inspection_failed",
            "content_filter",
            "invalid_request_error");

    /**
     * Null or blank messages are skipped. With none left the result is an empty string, and every
     * substring and pattern test then misses.
     */
    private static String collectFailureMessages(Throwable error) {
        StringBuilder messages = new StringBuilder();
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current.getMessage() != null && !current.getMessage().isBlank()) {
                if (!messages.isEmpty()) {
                    messages.append(' ');
                }
                messages.append(current.getMessage().toLowerCase());
            }
        }
        return messages.toString();
    }

    /**
     * The status must follow "http", "status" or "status code" with optional separators, or one of
     * the two Chinese labels plus a colon. Examples: "http 503" and "status=404" yield 503 and
     * 404. "error4290" does not match, because of the alphanumeric guards.
     */
    private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile(
            "(?<![a-z0-9])(?:http\\s*|status(?:\\s*code)?[=:\\s]*|失败[:：]\\s*|错误[:：]\\s*)"
                    + "([45]\\d{2})(?![a-z0-9])");
    /**
     * Fallback for messages that begin with the code, for example "  502 bad gateway" yields 502.
     */
    private static final Pattern BARE_HTTP_STATUS_PATTERN =
            Pattern.compile("^\\s*([45]\\d{2})(?![a-z0-9])");

    /**
     * The labelled pattern is tried on every cause before the bare pattern, so a labelled status
     * deep in the chain beats a bare one at the top.
     */
    private static int findHttpStatus(Throwable error) {
        for (Pattern pattern : List.of(HTTP_STATUS_PATTERN, BARE_HTTP_STATUS_PATTERN)) {
            for (Throwable current = error; current != null; current = current.getCause()) {
                if (current.getMessage() != null) {
                    Matcher matcher =
                            pattern.matcher(current.getMessage().toLowerCase(Locale.ROOT));
                    if (matcher.find()) {
                        return Integer.parseInt(matcher.group(1));
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 兼容 HTTP 错误 message 中夹带的 Retry-After 头字符串。
     *
     * <p>拿不到响应头时，如果上游已经把 header 值拼到 message
     * （例如 {@code "... retry-after: 1"}），这里走正则兜底。</p>
     */
    private static final Pattern RETRY_AFTER_PATTERN = Pattern.compile(
            "(retry[-_ ]after(?:[-_ ]ms)?)[:\\s\"']+([^)\"';\\n]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Response headers are tried first. Otherwise each message is scanned and the header name
     * normalized, so "retry_after_ms" becomes "retry-after-ms" before the value is parsed. A
     * negative result means no usable hint.
     */
    static long parseRetryAfterMs(Throwable e) {
        RetryLogic.ApiError api = RetryLogic.extractApiError(e);
        long hint = RetryLogic.retryAfterMillis(
                api != null ? api.responseHeaders() : null);
        if (hint >= 0) {
            return hint;
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (msg != null) {
                Matcher m = RETRY_AFTER_PATTERN.matcher(msg);
                // Every match in a message is tried in turn, so one unparseable value does not
                // hide a later valid one.
                while (m.find()) {
                    String header = m.group(1).toLowerCase(Locale.ROOT)
                            .replace('_', '-')
                            .replace(' ', '-');
                    hint = RetryLogic.retryAfterMillis(Map.of(
                            header, m.group(2).trim()));
                    if (hint >= 0) {
                        return hint;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 决定本次重试睡多久：优先用 server Retry-After（让 backoff 跟 server 节奏相统一），
     * 否则走指数 + jitter 的内部 backoff。
     */
    private long retryDelay(int attempt, FailureType type, Throwable error) {
        // A hint skips jitter and the MAX_DELAY_MS cap. For example, 150000 ms exceeds the 120000
        // ms single-wait limit, so the budget check stops retrying.
        long hint = parseRetryAfterMs(error);
        if (hint >= 0) {
            log.info("[Failover] Using server Retry-After hint: {}ms", hint);
            return hint;
        }
        return calculateBackoff(attempt, type);
    }

    /** 单次等待上限 2 分钟，整次调用累计等待上限 3 分钟。 */
    private boolean exceedsWaitBudget(long delay, long waitedMs) {
        // Written as a subtraction so it cannot overflow. Example: 170000 already waited plus a
        // 15000 delay exceeds the 10000 left, so the budget is exceeded.
        if (delay <= 120_000L && waitedMs <= 180_000L
                && delay <= 180_000L - waitedMs) {
            return false;
        }
        log.warn("[Failover] Retry wait budget exceeded: next={}ms, alreadyWaited={}ms, singleLimit={}ms, totalLimit={}ms; not retrying early",
                delay, waitedMs, 120_000L, 180_000L);
        return true;
    }

    private boolean isRetryable(FailureType type) {
        // UNKNOWN counts as retryable, so only the three terminal types skip retries.
        return switch (type) {
            case AUTH, BILLING, INVALID_REQUEST -> false;
            case RATE_LIMIT, TIMEOUT, CONNECT, OVERLOADED, UNKNOWN -> true;
        };
    }

    private long calculateBackoff(int attempt, FailureType type) {
        long baseDelay = switch (type) {
            case RATE_LIMIT -> RATE_LIMIT_BASE_DELAY_MS;
            case OVERLOADED -> 4000;
            // CONNECT 不应等很久：连接不上大概率短时间就结束了，重试要快。
            case CONNECT -> BASE_DELAY_MS;
            default -> BASE_DELAY_MS;
        };
        // Attempt is at most 3, so the shift cannot overflow. Example: OVERLOADED gives 4000,
        // 8000, 16000, then 30000 after the cap. A nextLong draw from half up to the full value
        // spreads 4000 over 2000 to 4000 inclusive.
        long cappedDelay = Math.min(baseDelay * (1L << attempt), MAX_DELAY_MS);
        // Jitter：[cappedDelay/2, cappedDelay] 均匀采样。
        // 同协同度的客户端在窗口里均匀分散，避免 retry storm。
        return ThreadLocalRandom.current().nextLong(cappedDelay / 2, cappedDelay + 1);
    }

}
