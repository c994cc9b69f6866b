/*
 * Sends synchronous JSON requests to a remote world and travel API and returns the parsed reply
 * bodies. Every world and travel method builds its URL from the gateway origin and a mode-specific
 * app path, and both are re-read from the latest stored config on each call, so config edits apply
 * to the next request. Token minting uses a fixed origin instead. All requests go through get or
 * post into call, which runs callOwned inside the ModelOperationRunner; callOwned opens one
 * HttpURLConnection per request and sends the configured key as a bearer token. Failures surface
 * as HappyOysterException with status 0 for missing or rejected config, the upstream status for
 * HTTP 400 and above, and 502 otherwise.
 */
package com.mivelor.server.citywalk;

import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 百炼 App Gateway 的精简 HTTP 客户端（供 Citywalk module 调用）。
 * <p>
 * 鉴权为单个 API Key（Authorization: Bearer），同时用于临时 Token 接口
 * POST /api/v1/tokens。base URL、API Key、模型均取自 Citywalk 配置（citywalk_config）。
 * 只做鉴权 + 透传。
 */
@Component
public class HappyOysterClient {

    private static final Logger log = LoggerFactory.getLogger(HappyOysterClient.class);

    /** 合法的世界模式（模态）模型名。 */
    public static final Set<String> ALLOWED_MODELS = Set.of(
            "happyoyster-1.0-adventure",
            "happyoyster-1.0-directing",
            "happyoyster-1.0-acting");

    /** 后端允许代理的 HappyOyster 模型版本族。 */
    public static final Set<String> ALLOWED_MODEL_FAMILIES = Set.of("happyoyster-1.0");

    /** 默认模型版本族；未配置模型时生效。 */
    private static final String DEFAULT_MODEL_FAMILY = "happyoyster-1.0";

    /**
     * Queried on every request through config(); nothing from it is cached in this client.
     */
    private final CitywalkConfigRepository citywalkConfigRepository;
    /**
     * Shared by request serialization in callOwned and by response and error-body parsing.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Starts as a plain instance so a client built directly with the constructor can still make
     * calls; Spring replaces it through the setter below.
     */
    private ModelOperationRunner modelOperations = new ModelOperationRunner();

    @Autowired
    void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }

    /** 连接/读超时。 */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Both timeouts are set on every connection in callOwned; expiry surfaces there as a 502
     * HappyOysterException.
     */
    private static final int READ_TIMEOUT_MS = 60000;

    public HappyOysterClient(CitywalkConfigRepository citywalkConfigRepository) {
        this.citywalkConfigRepository = citywalkConfigRepository;
    }

    /** 当前 Citywalk 配置。 */
    private CitywalkConfig config() {
        // May return null; every caller in this class treats null as "nothing configured".
        return citywalkConfigRepository.findLatest();
    }

    private String apiKey() {
        CitywalkConfig c = config();
        String key = c == null ? null : c.getApiKey();
        if (key == null || key.isBlank()) {
            // Status 0 marks a local configuration error rather than an upstream HTTP status.
            // Because callOwned calls this after opening the connection, a missing key aborts
            // before anything is sent.
            throw new HappyOysterException(0, "未配置百炼 API Key，请在「设置 - Citywalk」中填写");
        }
        return key;
    }

    /**
     * 服务端信任的业务空间 HTTPS origin。
     * 只放行阿里云 MaaS App Gateway 的 HTTPS（默认端口或 443）形式。
     */
    public String appGatewayOrigin() {
        CitywalkConfig c = config();
        return normalizeAppGatewayOrigin(c == null ? null : c.getApiUrl());
    }

    /** 允许裸 Host 或完整 HTTPS URL 输入，但最终只返回可信 origin，丢弃 path/query/fragment。 */
    static String normalizeAppGatewayOrigin(String configured) {
        // Blank or absent values fail with status 0 before any parsing.
        if (configured == null || configured.isBlank()) {
            throw new HappyOysterException(0, "未配置百炼 API URL，请在「设置 - Citywalk」中填写业务空间 API Host");
        }
        String value = configured.trim();
        if (!value.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*$")) {
            value = "https://" + value;
        }
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            // Rejects any scheme other than https, URLs whose host cannot be parsed, user-info
            // such as "user@host", and explicit ports other than 443.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IllegalArgumentException("invalid origin");
            }
            // Lowercasing first lets mixed-case hosts pass the suffix test and makes the returned
            // origin lowercase.
            host = host.toLowerCase(Locale.ROOT);
            // The leading dot in the suffix means the bare suffix domain itself, or a host that
            // merely ends with the same letters, is rejected; a subdomain is required.
            if (!host.endsWith(".maas.aliyuncs.com")) {
                throw new IllegalArgumentException("invalid host");
            }
            return "https://" + host + (uri.getPort() == 443 ? ":443" : "");
        } catch (Exception e) {
            // Malformed URIs from URI.create and the two rejections above all end up here with one
            // status-0 message.
            throw new HappyOysterException(0, "百炼 API URL 无效，请填写 HTTPS 业务空间 API Host");
        }
    }

    /** 供预检状态查询使用；不透出 API Key。 */
    public boolean hasApiUrl() {
        CitywalkConfig c = config();
        // Checks presence only; an unacceptable value still makes appGatewayOrigin throw later.
        return c != null && c.getApiUrl() != null && !c.getApiUrl().isBlank();
    }

    /** 规范化后的 origin 去掉协议前缀后的 Host（可能带 :443）。 */
    public String apiHost() {
        // Inherits every validation failure of appGatewayOrigin; example result "ws.host:443".
        return appGatewayOrigin().replaceFirst("^https?://", "");
    }

    /** 某模式下的 App 根路径：origin/api/v2/apps/{familyModel}。 */
    private String appOrigin(String model) {
        // Reads config twice, once for the origin and once inside configuredModeModel.
        return appGatewayOrigin() + "/api/v2/apps/" + configuredModeModel(model);
    }

    /**
     * 世界模式是允许的 UI 枚举；实际请求使用 Citywalk.model 指定的模型族拼上模式后缀，
     * 模型族本身也必须在允许列表内。
     */
    String configuredModeModel(String requestedModel) {
        // Only the three listed mode names are accepted, before any config is consulted.
        if (!ALLOWED_MODELS.contains(requestedModel)) {
            throw new HappyOysterException(0, "不支持的世界模式：" + requestedModel);
        }
        CitywalkConfig c = config();
        // A null config or blank model falls back to the default family; a configured value is
        // trimmed before the allow-list check.
        String family = c == null || c.getModel() == null || c.getModel().isBlank()
                ? DEFAULT_MODEL_FAMILY
                : c.getModel().trim();
        if (!ALLOWED_MODEL_FAMILIES.contains(family)) {
            throw new HappyOysterException(0, "不支持的 Citywalk 模型：" + family);
        }
        // Keeps the text after the last hyphen: a requested name ending in "-acting" gives
        // "acting", which becomes "<family>-acting".
        String mode = requestedModel.substring(requestedModel.lastIndexOf('-') + 1);
        return family + "-" + mode;
    }

    // ---- 世界 ----

    /** 创建世界 [POST /openapi/v1/worlds]。 */
    public JsonNode createWorld(String model, Map<String, Object> body) {
        return post(appOrigin(model) + "/openapi/v1/worlds", body);
    }

    /** 世界构建状态 [GET /openapi/v1/worlds/build-status?encryptedWorldId=]。 */
    public JsonNode buildStatus(String model, String encryptedWorldId) {
        // The id is URL-encoded; a null id is sent as an empty parameter.
        return get(appOrigin(model) + "/openapi/v1/worlds/build-status?encryptedWorldId=" + enc(encryptedWorldId));
    }

    /** 世界详情 [GET /openapi/v1/worlds/detail?encryptedWorldId=]。 */
    public JsonNode worldDetail(String model, String encryptedWorldId) {
        return get(appOrigin(model) + "/openapi/v1/worlds/detail?encryptedWorldId=" + enc(encryptedWorldId));
    }

    /** 分页列出世界 [GET /openapi/v1/worlds?...]。query 为已编码的查询串（不含 '?'）。 */
    public JsonNode listWorlds(String model, String query) {
        // The query is appended verbatim, so callers must encode it; null or blank adds no "?".
        return get(appOrigin(model) + "/openapi/v1/worlds" + (query == null || query.isBlank() ? "" : "?" + query));
    }

    /** 删除世界 [POST /openapi/v1/worlds/delete]。 */
    public JsonNode deleteWorld(String model, String encryptedWorldId) {
        // Map.of rejects null values, so a null id fails with NullPointerException before any
        // request.
        return post(appOrigin(model) + "/openapi/v1/worlds/delete", Map.of("encryptedWorldId", encryptedWorldId));
    }

    /** 获取游玩凭据 [POST /openapi/v1/worlds/get-travel-credential]。 */
    public JsonNode getTravelCredential(String model, String encryptedWorldId) {
        return post(appOrigin(model) + "/openapi/v1/worlds/get-travel-credential",
                Map.of("encryptedWorldId", encryptedWorldId));
    }

    // ---- 旅程 ----

    /** 列出旅程 [GET /openapi/v1/travels?...]。query 为已编码的查询串（不含 '?'）。 */
    public JsonNode listTravels(String model, String query) {
        // Same query handling as listWorlds.
        return get(appOrigin(model) + "/openapi/v1/travels" + (query == null || query.isBlank() ? "" : "?" + query));
    }

    /** 旅程 Artifact [GET /openapi/v1/travels/artifacts?encryptedTravelId=]。 */
    public JsonNode travelArtifacts(String model, String encryptedTravelId) {
        return get(appOrigin(model) + "/openapi/v1/travels/artifacts?encryptedTravelId=" + enc(encryptedTravelId));
    }

    // ---- 通用 ----

    /** 颁发百炼临时 Token（有效期限制在 1~1800 秒；固定走百炼主站 dashscope，不随业务空间）[POST /api/v1/tokens]。 */
    public JsonNode mintTempToken(int expireInSeconds) {
        // Clamped rather than rejected: 0 becomes 1 and 3600 becomes 1800.
        int n = Math.max(1, Math.min(1800, expireInSeconds));
        // Goes to the fixed origin, not the configured gateway, yet still carries the configured
        // API key; the null body is sent as "{}".
        return post(DASHSCOPE_ORIGIN + "/api/v1/tokens?expire_in_seconds=" + n, null);
    }

    /** 百炼主站 origin（临时 Token 接口所在的非业务空间 host）。 */
    private static final String DASHSCOPE_ORIGIN = "https://dashscope.aliyuncs.com";

    /** 上游 GET（无 body）。 */
    private JsonNode get(String url) {
        return call("GET", url, null);
    }

    /** 上游 POST（JSON body）。 */
    private JsonNode post(String url, Map<String, Object> body) {
        return call("POST", url, body);
    }

    /** 上游调用（同步阻塞）。HTTP >= 400 抛 HappyOysterException（携上游 message/HTTP 码）。 */
    private JsonNode call(String method, String urlStr, Map<String, Object> body) {
        // The progress callback is ignored; runner events are only logged at debug level with
        // phase and elapsed time.
        return modelOperations.run(
                "citywalk.world-api",
                ModelOperationRunner.Modality.WORLD,
                progress -> callOwned(method, urlStr, body),
                event -> log.debug("[Citywalk][SDK] phase={} elapsedMs={}", event.phase(), event.elapsedMs()));
    }

    private JsonNode callOwned(String method, String urlStr, Map<String, Object> body) {
        // Declared outside the try so the finally block can disconnect even when setup fails
        // midway.
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(urlStr).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Set for GET requests too, even though they carry no body.
            conn.setRequestProperty("Content-Type", "application/json");
            // 鉴权（单 API Key）。App 网关与临时 Token 接口均使用它；错误信息仅透传，绝不打印 key 本身
            conn.setRequestProperty("Authorization", "Bearer " + apiKey());
            conn.setRequestProperty("User-Agent", "MaxQuery-Citywalk");
            conn.setDoInput(true);

            // Only POST writes a body; GET sends none.
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                // A null body is sent as an empty JSON object.
                byte[] payload = (body == null ? "{}" : mapper.writeValueAsString(body))
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }

            // Reading the status is what actually sends the request and waits for the reply.
            int status = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for error statuses, so error bodies
            // must be read from the error stream.
            String respBody = status >= 400 ? readError(conn) : readAll(conn);
            if (status >= 400) {
                // Logs method, URL, status and body; the key is in a header and never logged.
                log.warn("HappyOyster upstream {} {} -> {} {}", method, urlStr, status, respBody);
                throw new HappyOysterException(status, extractMessage(respBody, status));
            }
            // An empty success body yields an empty object node, so callers never receive null.
            return (respBody == null || respBody.isBlank()) ? mapper.createObjectNode() : mapper.readTree(respBody);
        } catch (HappyOysterException e) {
            // Passed through unchanged so config errors and upstream statuses are not rewrapped as
            // 502.
            throw e;
        } catch (Exception e) {
            // Timeouts, connection failures and unparsable JSON all become status 502 with the
            // cause's message.
            throw new HappyOysterException(502, "调用 HappyOyster 失败：" + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 从上游错误体抽取可读 message；401/403 补充「请确认 API URL 与 API Key 属于同一账号/业务空间」提示。 */
    private String extractMessage(String body, int status) {
        String msg = null;
        try {
            com.fasterxml.jackson.databind.JsonNode n = mapper.readTree(body);
            // Tries "message" first and then "Message", so either casing from the upstream body is
            // used.
            msg = n.path("message").asText(null);
            if (msg == null || msg.isBlank()) {
                msg = n.path("Message").asText(null);
            }
        } catch (Exception ignore) {
            // 非 JSON 体按透传兜底
        }
        if (msg == null || msg.isBlank()) {
            // Fallback when the body is not JSON or has no message: status 500 with body "oops"
            // gives "上游返回 HTTP 500：oops".
            msg = "上游返回 HTTP " + status + (body == null || body.isBlank() ? "" : "：" + body);
        }
        if (status == 401 || status == 403) {
            // Auth failures get a hint appended to whichever message was chosen, e.g. 401 with
            // {"message":"denied"} becomes "denied（请确认…）".
            msg = msg + "（请确认「设置 - Citywalk」中的 API URL 与 API Key 属于同一账号/业务空间后重试）";
        }
        return msg;
    }

    private static String enc(String s) {
        // Null is encoded as the empty string.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String readAll(HttpURLConnection conn) throws Exception {
        // readLine drops line terminators, so a multi-line body is joined without separators; JSON
        // still parses.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    private static String readError(HttpURLConnection conn) {
        // No error stream means the server sent no body, so the error text is empty.
        if (conn.getErrorStream() == null) {
            return "";
        }
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            // A read failure returns the exception message in place of the body.
            return e.getMessage();
        }
    }
}
