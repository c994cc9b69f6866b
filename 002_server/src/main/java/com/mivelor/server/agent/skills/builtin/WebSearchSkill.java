/*
 * Implements the "webSearch" agent skill, which answers a query from the public web. It first
 * sends a JSON-RPC "tools/call" request to an MCP search endpoint. If that fails, it falls back to
 * one chat-completions request with enable_search on a DashScope endpoint, taken from an AI config
 * snapshot. execute checks the query, calls searchWithFallback, and turns blank results, timeouts
 * and other exceptions into SkillResult failures, truncating long output. Both paths share one
 * deadline fixed at the start of searchWithFallback, and every HTTP exchange goes through
 * sendWithin, which bounds the wait and cancels the request on timeout or interrupt.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web search skill — PUBLIC web via Parallel Search MCP. NOT for the user's own data:
 * local knowledge bases / conversation history / documents are served only by memoryKnowledge.
 *
 * <p>Parallel 通道失败时自动兜底到百炼联网检索（{@code enable_search}）：
 * {@link #searchWithFallback(String)} 持 25s 总 deadline，
 * Parallel 失败后用剩余预算走百炼 OpenAI 兼容端点拿联网答案（{@link #searchViaDashScope}）。
 */
public class WebSearchSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(WebSearchSkill.class);
    /**
     * The cap is compared with String.length(), so it counts chars. For example, a 60,000-char
     * result keeps its first 51,200 chars and gets a "(truncated)" marker appended.
     */
    private static final int MAX_OUTPUT_BYTES = 50 * 1024;
    /**
     * One budget covers the primary search and the fallback together, and the timeout message
     * shows it as 25s.
     */
    private static final long TIMEOUT_MS = 25_000;

    // Parallel Search MCP endpoint (no API key); the system property maxquery.websearch.mcp-url
    // points it elsewhere (a local stand-in).
    private static final String PARALLEL_MCP_URL = "https://search.parallel.ai/mcp";

    /**
     * Shared by every instance built with the no-arg constructor, including each searchPlainText
     * call. Only the connect timeout is set here; the response timeout is set on each request from
     * the remaining budget.
     */
    private static final java.net.http.HttpClient DEFAULT_HTTP_CLIENT =
            com.aliyun.odps.agentic.net.NetworkTransport.httpClientBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(10))
                    .build();
    private static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper();

    // HttpClient + ObjectMapper 可经包可见构造函数注入。
    final ObjectMapper objectMapper;
    /**
     * Only used through sendAsync in sendWithin, so anything injected here decides how both search
     * paths reach the network.
     */
    final java.net.http.HttpClient httpClient;

    // Parallel 通道失败时百炼联网兜底所用的 AI 配置来源（未注入 override 时读取）。
    public static volatile Supplier<AIConfigSnapshot> aiSnapshotSupplier;

    // 构造期注入的 supplier；仅在 hasSnapshotSupplierOverride 为 true 时使用。
    private final Supplier<AIConfigSnapshot> snapshotSupplierOverride;
    // 区分"显式注入了 supplier（哪怕注入的是 null）"vs"没注入、用 static aiSnapshotSupplier"。
    private final boolean hasSnapshotSupplierOverride;

    /**
     * Used whenever the configured model name does not match SEARCHABLE_QWEN, including when it is
     * null.
     */
    private static final String FALLBACK_SEARCH_MODEL = "qwen-flash";

    /** 默认构造函数：用 static DEFAULT_HTTP_CLIENT/DEFAULT_OBJECT_MAPPER + static aiSnapshotSupplier。 */
    public WebSearchSkill() {
        this.objectMapper = DEFAULT_OBJECT_MAPPER;
        this.httpClient = DEFAULT_HTTP_CLIENT;
        this.snapshotSupplierOverride = null;
        this.hasSnapshotSupplierOverride = false;
    }

    /**
     * 构造时注入 HttpClient，走内部新建的 ObjectMapper + static aiSnapshotSupplier
     * （snapshot 只在 searchViaDashScope 百炼兜底路径才用）。
     */
    WebSearchSkill(java.net.http.HttpClient httpClient) {
        this.objectMapper = new ObjectMapper();
        this.httpClient = httpClient;
        this.snapshotSupplierOverride = null;
        this.hasSnapshotSupplierOverride = false;
    }

    /**
     * 构造期注入 httpClient 与 snapshot supplier 两个依赖，兜底路径不读 static aiSnapshotSupplier。
     */
    WebSearchSkill(java.net.http.HttpClient httpClient, Supplier<AIConfigSnapshot> snapshotSupplier) {
        this.objectMapper = new ObjectMapper();
        this.httpClient = httpClient;
        this.snapshotSupplierOverride = snapshotSupplier;
        // Set to true even when the injected supplier is null. searchWithFallback then sees a null
        // supplier and rethrows the primary error instead of reading the static
        // aiSnapshotSupplier.
        this.hasSnapshotSupplierOverride = true;
    }

    @Override
    public String getName() {
        return "webSearch";
    }

    @Override
    public String getDescription() {
        return "Search the web for current public information. Returns relevant results with titles, URLs, "
                + "and content snippets. Use for public documentation lookup, error code research, or finding "
                + "up-to-date information. NOT for the user's local knowledge bases / memory / documents "
                + "— use memoryKnowledge for those.";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.string("query", "Search query (be specific for better results)", true),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A missing or blank query fails here before any network call is made.
        String query = SkillArgUtils.asString(args.get("query"), null);
        if (query == null || query.isBlank()) {
            return SkillResult.failure("query parameter is required");
        }

        try {
            String result = searchWithFallback(query);
            // A null result comes from parseResponse meeting an unknown or text-free reply, or
            // from the fallback model returning blank content. Both are reported as "no results"
            // rather than as an error.
            if (result == null || result.isBlank()) {
                return SkillResult.failure("No search results found for: " + query);
            }
            if (result.length() > MAX_OUTPUT_BYTES) {
                result = result.substring(0, MAX_OUTPUT_BYTES) + "\n\n... (truncated)";
            }
            return SkillResult.success(result);
        } catch (java.util.concurrent.TimeoutException | java.net.http.HttpTimeoutException te) {
            log.warn("[WebSearch] Timed out after {}ms for query '{}'", TIMEOUT_MS, query);
            return SkillResult.failure("Web search timed out after " + (TIMEOUT_MS / 1000) + "s"
                    + " (search endpoint unreachable or too slow). Rephrasing the same question will most likely time out again"
                    + " — read a known URL with webFetch, use material the user already provided, or say the web is unavailable instead of retrying blindly.");
        } catch (Exception e) {
            // describe keeps the log and the failure text readable when an exception has no
            // message.
            log.warn("[WebSearch] Failed for query '{}': {}", query, describe(e));
            return SkillResult.failure("Web search failed: " + describe(e));
        }
    }

    /** 静态薄壳：等价于本 skill 的 searchWithFallback + 截断。 */
    public static String searchPlainText(String query) throws Exception {
        // A fresh instance uses the default client and the static aiSnapshotSupplier. Unlike
        // execute, exceptions propagate to the caller, and a null result is returned as is.
        String result = new WebSearchSkill().searchWithFallback(query);
        if (result != null && result.length() > MAX_OUTPUT_BYTES) {
            result = result.substring(0, MAX_OUTPUT_BYTES) + "\n\n... (truncated)";
        }
        return result;
    }

    /** 异常描述：message 为 null/空时退到异常类名。 */
    private static String describe(Throwable e) {
        String msg = e.getMessage();
        // For example, an exception with a null or blank message is described by its simple class
        // name, such as "NullPointerException".
        return msg != null && !msg.isBlank() ? msg : e.getClass().getSimpleName();
    }

    /**
     * Parallel 优先（sequential）、百炼兜底：持 TIMEOUT_MS 总 deadline，Parallel 失败后剩余
     * 兜底时间在 searchViaDashScope 内硬封顶。两路都失败 → 抛 Parallel 的异常，由 execute 统一转 SkillResult.failure；
     * 被中断时保留中断标志并抛出当前异常。
     */
    private String searchWithFallback(String query) throws Exception {
        // Computed once, so time spent on the primary call is subtracted from whatever the
        // fallback may use.
        long deadlineMs = System.currentTimeMillis() + TIMEOUT_MS;
        Exception primary;
        try {
            return searchViaParallel(query, deadlineMs);
        } catch (Exception e) {
            // 主路被中断 → 不兜底，保留中断标志、原样上抛。
            if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                // Catching InterruptedException means the thread's interrupt flag is no longer
                // set, so it is set again here before rethrowing; no fallback is tried after an
                // interrupt.
                Thread.currentThread().interrupt();
                throw e;
            }
            primary = e;
        }
        // An injected supplier, even a null one, always takes precedence over the static field.
        Supplier<AIConfigSnapshot> supplier = hasSnapshotSupplierOverride
                ? snapshotSupplierOverride : aiSnapshotSupplier;
        if (supplier == null) {
            throw primary;
        }
        long remainingMs = deadlineMs - System.currentTimeMillis();
        // For example, if the primary call used 23.5s of the 25s budget, 1.5s remains, which is
        // under 2000ms, so the primary error is thrown without trying the fallback.
        if (remainingMs < 2000) {
            throw primary; // 主路已吃满预算，兜底没时间了
        }
        try {
            // supplier.get() may yield null. searchViaDashScope then throws IllegalStateException,
            // which the catch below logs before rethrowing the primary error.
            String r = searchViaDashScope(query, supplier.get(), remainingMs);
            log.warn("[WebSearch] Parallel 通道失败，百炼兜底成功（primary: {}）", primary.getMessage());
            return r;
        } catch (Exception fallback) {
            // 兜底被中断 → 保留中断标志，抛兜底异常
            if (fallback instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
                throw fallback;
            }
            log.warn("[WebSearch] 双通道均失败（primary: {}; fallback: {}）",
                    primary.getMessage(), fallback.getMessage());
            // The caller always sees the primary error, so a primary timeout still maps to
            // execute's timeout message even when the fallback failed for another reason.
            throw primary;
        }
    }

    /**
     * Matches names such as "qwen-max", "qwen3-plus", "qwen3.5-flash-latest" or
     * "qwen-flash-preview". Names such as "qwen-turbo" or "qwen2-max" do not match.
     */
    private static final java.util.regex.Pattern SEARCHABLE_QWEN = java.util.regex.Pattern.compile(
            "^qwen(3(\\.\\d+)?)?-(max|plus|flash)(-latest|-preview|-\\d{4}(-\\d{2}-\\d{2})?)?$");

    /**
     * enable_search 模型名选择：主模型为联网-capable 的百炼 qwen（max/plus/flash 各款，含 dated/3.x 快照）
     * → 原样复用；其余 → qwen-flash 兜底。
     */
    static String dashScopeSearchModel(String configured) {
        // Matching is done on a trimmed, lower-cased copy, but the trimmed original is returned,
        // so " Qwen-Max " becomes "Qwen-Max".
        if (configured != null && SEARCHABLE_QWEN.matcher(
                configured.trim().toLowerCase(java.util.Locale.ROOT)).matches()) {
            return configured.trim();
        }
        return FALLBACK_SEARCH_MODEL;
    }

    /**
     * 单轮 chat/completions + enable_search=true，HTTP timeout = budgetMs（剩余 deadline，硬封顶）。
     * 复用 snapshot 的 apiKey/apiUrl/modelName，仅限百炼端点。只供 searchWithFallback 走 Parallel 失败后兜底。
     */
    private String searchViaDashScope(String query, AIConfigSnapshot snap, long budgetMs)
            throws Exception {
        // These guards throw before any request is built. searchWithFallback treats the exception
        // like any other fallback failure.
        if (snap == null || snap.apiKey() == null || snap.apiKey().isBlank()) {
            throw new IllegalStateException("AI 配置缺失");
        }
        if (!snap.isDashScopeEndpoint()) {
            throw new IllegalStateException("非百炼端点，无联网检索兜底");
        }
        String base = snap.normalizedApiUrl();
        // A base URL already containing "/chat/completions" is used unchanged. Otherwise trailing
        // slashes are stripped, so ".../v1//" becomes ".../v1/chat/completions".
        String url = base.contains("/chat/completions")
                ? base : base.replaceAll("/+$", "") + "/chat/completions";
        String model = dashScopeSearchModel(snap.modelName());

        ObjectNode req = objectMapper.createObjectNode();
        req.put("model", model);
        req.put("enable_search", true);
        // 模型支持 thinking 开关时关闭 thinking
        if (com.aliyun.odps.agentic.config.ModelCapabilityRegistry
                .controls("dashscope", model).thinkingSwitch()) {
            req.put("enable_thinking", false);
        }
        com.fasterxml.jackson.databind.node.ArrayNode msgs = req.putArray("messages");
        // The prompt asks the model, in Chinese, to search online and answer in bullet points with
        // source links, followed by the raw query.
        msgs.addObject().put("role", "user")
                .put("content", "请联网检索并用要点回答（附来源链接）：" + query);

        // The budget caps both the HTTP request timeout and the future wait in sendWithin, so the
        // fallback cannot run past the shared deadline.
        HttpRequest httpReq = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(java.time.Duration.ofMillis(budgetMs)) // HTTP 层硬封顶，绝不超 deadline
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + snap.apiKey())
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(req)))
                .build();
        HttpResponse<String> resp = sendWithin(httpReq, budgetMs);
        // Only the first 200 chars of the error body go into the exception, which
        // searchWithFallback logs.
        if (resp.statusCode() >= 400) {
            String body = resp.body() == null ? "" : resp.body();
            throw new RuntimeException("dashscope search HTTP " + resp.statusCode()
                    + " (model=" + model + "): " + body.substring(0, Math.min(200, body.length())));
        }
        com.fasterxml.jackson.databind.JsonNode root = objectMapper.readTree(resp.body());
        // path() returns missing nodes instead of null, so a reply without choices yields "" and
        // then null, with no NullPointerException.
        String content = root.path("choices").path(0).path("message").path("content").asText("");
        return content.isBlank() ? null : content;
    }

    private String searchViaParallel(String query, long deadlineMs) throws Exception {
        ObjectNode argsNode = objectMapper.createObjectNode();
        argsNode.put("objective", query);
        // The objective and the single search query are the same string.
        var queries = argsNode.putArray("search_queries");
        queries.add(query);
        ObjectNode rpcRequest = buildMcpRequest("web_search", argsNode);
        // The system property can replace the endpoint URL. The fixed User-Agent header is added
        // through extraHeaders.
        return callMcpEndpoint(System.getProperty("maxquery.websearch.mcp-url", PARALLEL_MCP_URL), rpcRequest,
                Map.of("User-Agent", "MaxQuery/1.2.8"), deadlineMs);
    }

    private ObjectNode buildMcpRequest(String toolName, ObjectNode arguments) {
        ObjectNode request = objectMapper.createObjectNode();
        request.put("jsonrpc", "2.0");
        // A fixed id is enough because each HTTP exchange carries exactly one request.
        request.put("id", 1);
        request.put("method", "tools/call");
        ObjectNode params = request.putObject("params");
        params.put("name", toolName);
        params.set("arguments", arguments);
        return request;
    }

    private String callMcpEndpoint(String url, ObjectNode body, Map<String, String> extraHeaders, long deadlineMs) throws Exception {
        // The budget has a floor of 1000ms. For example, if only 300ms remain before the deadline,
        // the request still gets a full second.
        long budgetMs = Math.max(1000, deadlineMs - System.currentTimeMillis());
        // The Accept header allows both plain JSON and an event stream, and parseResponse handles
        // both shapes.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(java.time.Duration.ofMillis(budgetMs))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)));
        if (extraHeaders != null) {
            for (var h : extraHeaders.entrySet()) {
                builder.header(h.getKey(), h.getValue());
            }
        }
        HttpResponse<String> response = sendWithin(builder.build(), budgetMs);

        // A status of 400 or above fails with only the status code; the body is not read.
        if (response.statusCode() >= 400) {
            throw new RuntimeException("MCP endpoint returned " + response.statusCode());
        }

        return parseResponse(response.body(), url);
    }

    /**
     * 以 budgetMs 为硬超时异步发送请求并等待结果；超时或中断时取消请求。
     * ExecutionException 用 getCause() 展开，保留原始异常类型。
     */
    HttpResponse<String> sendWithin(HttpRequest request, long budgetMs) throws Exception {
        java.util.concurrent.CompletableFuture<HttpResponse<String>> future =
                httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        try {
            // Waiting on the async future gives a timeout that applies even if the client's own
            // request timeout does not fire.
            return future.get(budgetMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Cancelling stops waiting on the exchange so it is abandoned rather than awaited
            // further.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (java.util.concurrent.TimeoutException te) {
            future.cancel(true);
            throw te;
        } catch (java.util.concurrent.ExecutionException ee) {
            Throwable cause = ee.getCause();
            // Unwrapping lets an HttpTimeoutException or IOException reach execute's catches under
            // its own type. A non-Exception cause, such as an Error, stays wrapped in
            // ExecutionException.
            if (cause instanceof Exception ex) {
                throw ex;
            }
            throw ee;
        }
    }

    /**
     * Parse MCP response supporting both raw JSON-RPC and SSE wrapped formats.
     *
     * <ul>
     *   <li>Direct JSON-RPC: {"jsonrpc":"2.0","result":{...}}</li>
     *   <li>SSE wrapped: data: {"jsonrpc":"2.0","result":{...}}\n\n</li>
     * </ul>
     *
     * @return extracted text content, or null if response is in an unknown format
     */
    private String parseResponse(String responseBody, String endpointUrl) {
        // An empty or blank body counts as no results, not as an error.
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }

        String trimmed = responseBody.trim();

        // 1. Direct JSON-RPC error check
        String rpcError = extractJsonRpcError(trimmed);
        // Only a top-level "error" field in a body that parses as plain JSON is detected here. An
        // SSE body fails to parse, so this check returns null for it.
        if (rpcError != null) {
            throw new RuntimeException("Search endpoint error: " + rpcError);
        }

        // 2. Try direct JSON-RPC result
        String directResult = tryParseJsonResult(trimmed);
        // A plain JSON-RPC reply is tried before the SSE split, so a body that is valid JSON never
        // goes through the line loop.
        if (directResult != null) {
            return directResult;
        }

        // 3. Try SSE wrapped format (data: {json}\n\n)
        for (String line : responseBody.split("\n")) {
            // Only lines starting with "data: ", including the space, are considered. The first
            // such line that yields text wins.
            if (line.startsWith("data: ")) {
                // Dropping six chars removes the "data: " prefix, and trim() removes the trailing
                // carriage return that remains after splitting CRLF lines on "\n".
                String data = line.substring(6).trim();
                String result = tryParseJsonResult(data);
                if (result != null) {
                    return result;
                }
            }
        }

        // 4. Unknown format
        log.warn("[WebSearch] Unexpected response format from {}: {}",
                endpointUrl, trimmed.substring(0, Math.min(200, trimmed.length())));
        // A null result here makes execute report "No search results found" and makes
        // searchWithFallback return without trying the fallback.
        return null;
    }

    /** Extract JSON-RPC error field if present, otherwise null. */
    private String extractJsonRpcError(String json) {
        try {
            // Any parse failure, such as SSE text, is swallowed and returns null, so parseResponse
            // moves on to the result checks.
            JsonNode root = objectMapper.readTree(json);
            JsonNode error = root.get("error");
            if (error == null) {
                return null;
            }
            String msg = error.has("message") ? error.get("message").asText() : error.toString();
            int code = error.has("code") ? error.get("code").asInt() : -1;
            // A missing code reads as -1 and is left out. For example,
            // {"code":-32602,"message":"bad"} gives "[-32602] bad", and {"message":"bad"} gives
            // "bad".
            return code != -1 ? "[" + code + "] " + msg : msg;
        } catch (Exception e) {
            return null;
        }
    }

    /** Try to parse JSON-RPC result content text, return null if not parseable. */
    private String tryParseJsonResult(String json) {
        try {
            JsonNode root = objectMapper.readTree(json);

            // JSON-RPC wrapped: {"jsonrpc":"2.0","id":1,"result":{"content":[...]}}
            JsonNode result = root.get("result");
            if (result != null) {
                JsonNode content = result.get("content");
                if (content != null && content.isArray()) {
                    // Only the first content item with a "text" field is returned; later items are
                    // ignored.
                    for (JsonNode item : content) {
                        if (item.has("text")) {
                            return item.get("text").asText();
                        }
                    }
                }
            }

            // Top-level content: {"content":[...]}
            JsonNode content = root.get("content");
            // The same first-text rule applies to a bare top-level content array with no JSON-RPC
            // wrapper.
            if (content != null && content.isArray()) {
                for (JsonNode item : content) {
                    if (item.has("text")) {
                        return item.get("text").asText();
                    }
                }
            }

            // Valid JSON with no text item, including a result with an empty content array, counts
            // as no result.
            return null;
        } catch (Exception e) {
            return null; // Not valid JSON-RPC format
        }
    }
}
