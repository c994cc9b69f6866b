/*
 * Connects the server to DingTalk: it builds the OAuth login URL, trades the returned code for a
 * user token and profile, then uses an app token plus that user's unionId to list wiki workspaces
 * and their child nodes as DocNodeDto items. One UserSession is held for the whole component, so
 * each successful callback replaces the previous user, and reloadConfig drops both the session and
 * the cached app token. getAppAccessToken reads the session's corpId to pick its endpoint, and
 * both listing methods throw until handleOAuthCallback has stored a session. Every HTTP call goes
 * through apiPostRaw, which returns the parsed body as is, or apiGetWithToken, which throws when
 * the body carries a non-empty code.
 */
package com.mivelor.server.docsync.service.dingtalk;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.docsync.dto.DocNodeDto;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 钉钉连接器 — OAuth2 用户身份授权 + 知识库只读连接
 *
 * 认证流程：
 * 1. 前端跳转钉钉 OAuth 授权页（拿 authCode）
 * 2. 后端用 authCode 换取 userAccessToken
 * 3. 用 userAccessToken 调用 /v1.0/contact/users/me 获取 unionId
 * 4. 用 appAccessToken + unionId 操作知识库（只读）
 */
@Component
public class DingtalkConnector {

    private static final Logger log = LoggerFactory.getLogger(DingtalkConnector.class);
    /**
     * Prefix joined to every API path; configurable, with the public DingTalk API host as the
     * default.
     */
    @Value("${maxquery.docsync.dingtalk.api-base:https://api.dingtalk.com}")
    private String API_BASE;
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Falls back to the app-key property, then to an empty string, which makes isConfigured return
     * false.
     */
    @Value("${maxquery.docsync.dingtalk.client-id:${maxquery.docsync.dingtalk.app-key:}}")
    private String clientId;
    @Value("${maxquery.docsync.dingtalk.client-secret:${maxquery.docsync.dingtalk.app-secret:}}")
    private String clientSecret;
    /**
     * Sent URL-encoded as redirect_uri by buildOAuthUrl.
     */
    @Value("${maxquery.docsync.dingtalk.redirect-uri:http://localhost:8899/api/v1/docsync/dingtalk/oauth/callback}")
    private String redirectUri;

    public String getClientId() { return clientId; }

    /**
     * Shared by both HTTP helpers with a 10 second connect timeout; each request adds its own 15
     * second overall timeout.
     */
    private final HttpClient httpClient = NetworkTransport.httpClientBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** 应用级 token 缓存 */
    private final ConcurrentHashMap<String, TokenEntry> appTokenCache = new ConcurrentHashMap<>();

    /** 当前用户会话（内存，重启丢失，用户需重新授权） */
    private volatile UserSession currentUser = null;

    /**
     * Requires both id and secret to be non-null and non-empty; the redirect URI is not checked.
     */
    public boolean isConfigured() {
        return clientId != null && !clientId.isEmpty()
            && clientSecret != null && !clientSecret.isEmpty();
    }

    /**
     * The cached app token was issued for the old credentials and the session was authorized
     * against them, so both are discarded and the user must authorize again.
     */
    public void reloadConfig(String newClientId, String newClientSecret) {
        this.clientId = newClientId;
        this.clientSecret = newClientSecret;
        this.appTokenCache.clear();
        this.currentUser = null;
    }

    // ===== OAuth =====

    /**
     * 构造钉钉 OAuth 授权 URL
     */
    public String buildOAuthUrl(String state) {
        // Only redirectUri is URL-encoded; a null state becomes an empty state parameter, and the
        // plus in the scope separates the two scopes openid and corpid.
        return "https://login.dingtalk.com/oauth2/auth?"
                + "client_id=" + clientId
                + "&redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8)
                + "&response_type=code&scope=openid+corpid"
                + "&state=" + (state != null ? state : "")
                + "&prompt=consent";
    }

    /**
     * 用授权码换取用户 Token + 用户信息
     */
    public UserSession handleOAuthCallback(String authCode) throws Exception {
        // 1. 授权码换 userAccessToken
        String body = mapper.writeValueAsString(Map.of(
                "clientId", clientId, "clientSecret", clientSecret,
                "code", authCode, "grantType", "authorization_code"));

        // apiPostRaw does not check an error code, so failure is detected below by an empty
        // accessToken and the reply's message is put in the exception.
        JsonNode tokenResult = apiPostRaw("/v1.0/oauth2/userAccessToken", body);
        String userToken = tokenResult.path("accessToken").asText("");
        String refreshToken = tokenResult.path("refreshToken").asText("");
        String corpId = tokenResult.path("corpId").asText("");
        // A missing expireIn counts as 7200 seconds; the session is stored as expiring 300 seconds
        // early, so 7200 gives an expiry 6900 seconds from now.
        int expiresIn = tokenResult.path("expireIn").asInt(7200);

        if (userToken.isEmpty()) {
            throw new RuntimeException("钉钉授权失败: " + tokenResult.path("message").asText());
        }

        // 2. 获取用户信息
        JsonNode userInfo = apiGetWithToken("/v1.0/contact/users/me", userToken);
        // The profile is fetched with the user's own token, and apiGetWithToken has already thrown
        // if DingTalk returned an error code.
        String unionId = userInfo.path("unionId").asText("");
        String nick = userInfo.path("nick").asText("");
        String avatarUrl = userInfo.path("avatarUrl").asText("");

        // No session is stored on either failure, so a previously stored user stays in place.
        if (unionId.isEmpty()) {
            throw new RuntimeException("获取用户信息失败，无法获取 unionId");
        }

        // 3. 存储会话
        this.currentUser = new UserSession(userToken, refreshToken, unionId, nick, avatarUrl, corpId,
                Instant.now().plusSeconds(expiresIn - 300));

        log.info("DingTalk OAuth success: nick={}, unionId={}", nick, unionId);
        return currentUser;
    }

    public UserSession getCurrentUser() { return currentUser; }
    /**
     * Unlike getCurrentUser, this also treats a session past its early expiry as unauthorized.
     */
    public boolean isAuthorized() { return currentUser != null && !currentUser.isExpired(); }

    // ===== 应用 Token =====

    public String getAppAccessToken() throws Exception {
        // A single entry keyed "app" holds the token whichever endpoint produced it, until it
        // expires or reloadConfig clears it.
        TokenEntry cached = appTokenCache.get("app");
        if (cached != null && !cached.isExpired()) return cached.token;

        // 有 corpId 时优先用企业内部应用接口
        String corpId = currentUser != null ? currentUser.corpId : "";
        // Without a stored session the corpId is empty and the older app-key endpoint is used.
        String body;
        String path;
        // With a corpId the token comes from the corp-scoped path using clientId, clientSecret and
        // a client_credentials grant.
        if (!corpId.isEmpty()) {
            body = mapper.writeValueAsString(Map.of(
                    "clientId", clientId, "clientSecret", clientSecret,
                    "grantType", "client_credentials"));
            path = "/v1.0/oauth2/" + corpId + "/token";
        } else {
            // 降级到旧接口（兼容未获取到 corpId 的场景）
            body = mapper.writeValueAsString(Map.of(
                    "appKey", clientId, "appSecret", clientSecret));
            // The fallback request sends the same credentials under the names appKey and
            // appSecret.
            path = "/v1.0/oauth2/accessToken";
        }

        JsonNode result = apiPostRaw(path, body);
        String token = result.path("accessToken").asText("");
        // A reply without accessToken throws before anything is cached, so the next call retries
        // the request.
        if (token.isEmpty()) {
            throw new RuntimeException("获取应用 token 失败: " + result.path("message").asText());
        }
        int expire = result.path("expireIn").asInt(7200);
        // Cached 300 seconds short of expireIn; the 7200 default yields 6900 seconds, and an
        // expireIn of 300 or less gives an instant already past, so the token is fetched again on
        // the next call.
        appTokenCache.put("app", new TokenEntry(token, Instant.now().plusSeconds(expire - 300)));
        return token;
    }

    // ===== 知识库 =====

    public List<DocNodeDto> listWorkspaces() throws Exception {
        // Only null is checked here; an expired session still passes and its unionId is used as
        // operatorId.
        if (currentUser == null) throw new RuntimeException("请先完成钉钉用户授权");
        String appToken = getAppAccessToken();
        // Requests one page of at most 30 workspaces; unlike listNodes, any nextToken in the reply
        // is not followed.
        String url = "/v2.0/wiki/workspaces?operatorId=" + currentUser.unionId + "&maxResults=30";
        JsonNode result = apiGetWithToken(url, appToken);

        List<DocNodeDto> nodes = new ArrayList<>();
        JsonNode items = result.path("items");
        if (items.isArray()) {
            for (JsonNode item : items) {
                DocNodeDto node = new DocNodeDto();
                String wsId = item.path("workspaceId").asText();
                // The "dt_ws_" prefix keeps workspace ids apart from the "dt_node_" ids that
                // listNodes produces, while the raw workspaceId is kept in token.
                node.setId("dt_ws_" + wsId);
                node.setName(item.path("name").asText());
                node.setNodeType("wiki_space");
                node.setToken(wsId);
                // Keeps the workspace's rootNodeId, or an empty string when the reply lacks it.
                node.setObjToken(item.path("rootNodeId").asText(""));
                node.setSourceLocation("dingtalk_wiki");
                // Every workspace is reported as having children without asking the API.
                node.setHasChildren(true);
                node.setPermissionStatus("readable");
                node.setSyncStatus("not_synced");
                nodes.add(node);
            }
        }
        return nodes;
    }

    public List<DocNodeDto> listNodes(String parentNodeId) throws Exception {
        if (currentUser == null) throw new RuntimeException("请先完成钉钉用户授权");
        String appToken = getAppAccessToken();
        // parentNodeId is concatenated without URL encoding; children are fetched 50 per page
        // until the response carries no nextToken.
        String baseUrl = "/v2.0/wiki/nodes?parentNodeId=" + parentNodeId + "&operatorId=" + currentUser.unionId + "&maxResults=50";

        List<DocNodeDto> nodes = new ArrayList<>();
        // Starting empty means the first request is sent without a nextToken parameter.
        String nextToken = "";
        do {
            // The cursor is URL-encoded before being appended to the fixed query.
            String url = nextToken.isEmpty() ? baseUrl
                    : baseUrl + "&nextToken=" + URLEncoder.encode(nextToken, StandardCharsets.UTF_8);
            JsonNode result = apiGetWithToken(url, appToken);
            JsonNode items = result.path("items");
            if (items.isArray()) {
                for (JsonNode item : items) {
                    DocNodeDto node = new DocNodeDto();
                    String nodeId = item.path("nodeId").asText();
                    node.setId("dt_node_" + nodeId);
                    // The parent id is built from the argument, so every node in the result shares
                    // one parentId however many pages were read.
                    node.setParentId("dt_node_" + parentNodeId);
                    node.setName(item.path("name").asText());
                    node.setToken(nodeId);
                    node.setSourceLocation("dingtalk_wiki");
                    // A missing docType counts as DOC, which mapDocType turns into "doc"; the raw
                    // value is kept in objType.
                    String docType = item.path("docType").asText("DOC");
                    node.setObjType(docType);
                    node.setNodeType(mapDocType(docType));
                    // A missing hasChildren is treated as false.
                    node.setHasChildren(item.path("hasChildren").asBoolean(false));
                    node.setPermissionStatus("readable");
                    node.setSyncStatus("not_synced");
                    node.setUrl(item.path("url").asText(""));
                    nodes.add(node);
                }
            }
            // An absent or empty nextToken ends the loop; a page with no items array still reads
            // the cursor, so paging continues past it.
            nextToken = result.path("nextToken").asText("");
        } while (!nextToken.isEmpty());
        return nodes;
    }

    // ===== HTTP 工具 =====

    private JsonNode apiPostRaw(String path, String body) throws Exception {
        // Sends the JSON body without an access-token header, as both token requests need, and
        // returns whatever JSON comes back whatever the status code.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(15))
                .build();
        // The status code is not inspected; a body that is not JSON makes readTree throw.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        return mapper.readTree(response.body());
    }

    private JsonNode apiGetWithToken(String path, String token) throws Exception {
        // Authenticates with the token in the x-acs-dingtalk-access-token header rather than in
        // the query.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + path))
                .header("x-acs-dingtalk-access-token", token)
                .GET()
                .timeout(Duration.ofSeconds(15))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode json = mapper.readTree(response.body());
        // Errors are recognized from the body: any non-empty code field throws with the reply's
        // message, so a successful reply must not carry one.
        if (json.has("code") && !json.path("code").asText("").isEmpty()) {
            throw new RuntimeException("DingTalk API: " + json.path("message").asText());
        }
        return json;
    }

    private String mapDocType(String dt) {
        if (dt == null) return "doc";
        // Matching ignores case, so "workbook" becomes "sheet"; MIND maps to "doc" like DOC, and
        // any type not listed becomes "file".
        return switch (dt.toUpperCase()) {
            case "DOC" -> "doc";
            case "WORKBOOK" -> "sheet";
            case "AITABLE" -> "bitable";
            case "MIND" -> "doc";
            case "FOLDER" -> "folder";
            default -> "file";
        };
    }

    // ===== 类型定义 =====

    private static class TokenEntry {
        /**
         * Used only for the app token cache; expiresAt already has the 300 second margin applied
         * by getAppAccessToken.
         */
        final String token;
        final Instant expiresAt;
        TokenEntry(String token, Instant expiresAt) {
            this.token = token; this.expiresAt = expiresAt;
        }
        /**
         * The token counts as expired only strictly after expiresAt.
         */
        boolean isExpired() { return Instant.now().isAfter(expiresAt); }
    }

    /**
     * Created only by handleOAuthCallback; all fields are final, so a new authorization replaces
     * the whole object instead of changing it.
     */
    public static class UserSession {
        public final String accessToken;
        public final String refreshToken;
        public final String unionId;
        public final String nick;
        public final String avatarUrl;
        public final String corpId;
        public final Instant expiresAt;

        public UserSession(String accessToken, String refreshToken, String unionId, String nick, String avatarUrl, String corpId, Instant expiresAt) {
            this.accessToken = accessToken; this.refreshToken = refreshToken; this.unionId = unionId;
            this.nick = nick; this.avatarUrl = avatarUrl; this.corpId = corpId; this.expiresAt = expiresAt;
        }
        /**
         * Compared with the shortened expiry set at creation, so a session reads as expired 300
         * seconds before DingTalk's own expireIn.
         */
        public boolean isExpired() { return Instant.now().isAfter(expiresAt); }
    }
}
