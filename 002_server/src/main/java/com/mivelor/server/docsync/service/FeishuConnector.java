/*
 * Wraps the Feishu open API for document sync: it manages app-level (tenant) tokens and user OAuth
 * tokens, and offers calls that list wiki spaces, wiki nodes and drive files, read documents,
 * sheets and bitables, export and download files, and write sheet values. User tokens live in an
 * in-memory map and are mirrored to DocSyncRepository. init restores them at startup,
 * getCachedUserToken serves, refreshes or restores them, and disconnect or reloadConfig clears
 * them. Tenant tokens are cached separately per app ID. Most data calls go through apiGet or
 * apiPost, which throw when the JSON code field is not 0.
 */
package com.mivelor.server.docsync.service;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.docsync.dto.DiagnosticResultDto;
import com.mivelor.server.docsync.dto.DocNodeDto;
import com.mivelor.server.docsync.repository.DocSyncRepository;

import jakarta.annotation.PostConstruct;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring singleton. The two concurrent maps hold token state shared by request threads, while the
 * config fields are plain fields rewritten by init and reloadConfig.
 */
@Component
public class FeishuConnector {

    private static final Logger log = LoggerFactory.getLogger(FeishuConnector.class);
    /**
     * Defaults to a value ending in /open-apis. The OAuth token calls strip that segment and
     * append it again, so either form resolves to .../open-apis/authen/v2/oauth/token.
     */
    @Value("${maxquery.docsync.feishu.base-url:https://open.feishu.cn/open-apis}")
    private String BASE_URL;
    private static final String OAUTH_AUTHORIZE_URL = "https://accounts.feishu.cn/open-apis/authen/v1/authorize";
    private static final String PLATFORM = "feishu";
    private static final String USER_CACHE_SUFFIX = "_user";
    /**
     * Sent as redirect_uri in the code exchange whatever redirect URI was passed to buildOAuthUrl.
     */
    private static final String DEFAULT_REDIRECT_URI = "http://localhost:8899/api/v1/docsync/oauth/callback";
    /**
     * Seconds taken off each reported lifetime so that cached tokens count as expired early; a
     * 7200-second token is cached until now plus 6900 seconds.
     */
    private static final long TOKEN_REFRESH_BUFFER_SECONDS = 300;
    /**
     * One year in seconds (31,536,000). It is used as the refresh-token lifetime when the response
     * gives none and no earlier expiry is known, and it fits easily in the int arithmetic that
     * computes it.
     */
    private static final long DEFAULT_REFRESH_TOKEN_TTL_SECONDS = 365 * 24 * 60 * 60;
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Both default to empty, so isConfigured is false until properties, the stored config or
     * reloadConfig supply values.
     */
    @Value("${maxquery.docsync.feishu.app-id:}")
    private String configAppId;
    @Value("${maxquery.docsync.feishu.app-secret:}")
    private String configAppSecret;
    @Autowired
    private DocSyncRepository tokenRepository;

    /**
     * Only the connect timeout is set here. Data requests add a 30- or 120-second timeout each,
     * while the token and user-info requests set none.
     */
    private final HttpClient httpClient = NetworkTransport.httpClientBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Tenant tokens are keyed by raw app ID, and user tokens by userCacheKey(appId). The
     * repository keeps one user-token row per platform, so every app ID restores the same
     * persisted row.
     */
    private final ConcurrentHashMap<String, TokenEntry> tokenCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, UserTokenEntry> userTokenCache = new ConcurrentHashMap<>();

    /**
     * 52,428,800 bytes, the ceiling for both direct downloads and export downloads.
     */
    private static final long MAX_FILE_SIZE = 50 * 1024 * 1024;

    public String getConfigAppId() { return configAppId; }
    public String getConfigAppSecret() { return configAppSecret; }

    /**
     * Both app ID and secret must contain non-blank text.
     */
    public boolean isConfigured() {
        return hasText(configAppId) && hasText(configAppSecret);
    }

    /**
     * Runs once after injection. A stored config wins whenever its app ID is non-blank, and its
     * secret is taken as is; if that secret is blank, isConfigured fails and restore is skipped.
     * With a complete config it calls restorePersistedUserToken, which may refresh over the
     * network. Any failure there is only logged, so startup continues.
     */
    @PostConstruct
    public void init() {
        // Prefer config stored in SQLite over application properties
        String[] dbConfig = tokenRepository.getConfig(PLATFORM);
        if (dbConfig != null && hasText(dbConfig[0])) {
            configAppId = dbConfig[0];
            configAppSecret = dbConfig[1];
            log.info("Feishu config loaded from SQLite: appId={}", configAppId);
        }

        if (!isConfigured()) {
            log.info("Feishu config is incomplete; skip restoring user token");
            return;
        }

        try {
            // Passing true lets an expired stored access token be renewed with the stored refresh
            // token before requests arrive.
            UserTokenEntry restored = restorePersistedUserToken(configAppId, true);
            if (restored != null) {
                log.info("Feishu user token restored from SQLite (expires {})", restored.expiresAt);
            }
        } catch (Exception e) {
            log.warn("Failed to restore Feishu token on startup: {}", e.getMessage());
        }
    }

    /** Reload config from runtime values and clear token caches. */
    public void reloadConfig(String appId, String appSecret) {
        this.configAppId = appId;
        this.configAppSecret = appSecret;
        // Both caches are cleared because their entries were obtained with the previous
        // credentials. The persisted user token is kept, so a later getCachedUserToken can restore
        // it under the new config.
        tokenCache.clear();
        userTokenCache.clear();
    }

    /** Disconnect: clear user tokens (SQLite + memory cache). */
    public void disconnect() {
        // The in-memory entry must go as well as the stored row, or getCachedUserToken would keep
        // returning an unexpired cached token. Tenant tokens stay cached.
        userTokenCache.clear();
        tokenRepository.deleteToken(PLATFORM);
        log.info("Feishu disconnected, tokens cleared");
    }

    public String buildOAuthUrl(String appId, String redirectUri, String state) {
        // Scopes are joined with spaces. getUserAccessToken rejects any grant without a
        // refresh_token, and its error message points to offline_access.
        String scope = String.join(" ",
                "offline_access",
                "drive:drive:readonly",
                "drive:export:readonly",
                "wiki:wiki:readonly",
                "docx:document:readonly",
                "sheets:spreadsheet:readonly",
                "sheets:spreadsheet",
                "sheets:spreadsheet:create",
                "bitable:app:readonly",
                "base:table:read",
                "base:record:read"
        );
        // Every query value is URL-encoded: a null state becomes an empty state parameter, and the
        // spaces in scope become plus signs under URLEncoder.
        return OAUTH_AUTHORIZE_URL
                + "?client_id=" + urlEncode(appId)
                + "&redirect_uri=" + urlEncode(redirectUri)
                + "&response_type=code"
                + "&scope=" + urlEncode(scope)
                + "&state=" + urlEncode(state != null ? state : "");
    }

    /**
     * Exchanges an authorization code for a user token and throws before any request if the
     * credentials are blank. On success it fetches the user's name and ID as a best effort. It
     * then caches the entry under the app's user key and persists it, replacing the platform's
     * stored token.
     */
    public UserTokenEntry getUserAccessToken(String appId, String appSecret, String code) throws Exception {
        requireConfigured(appId, appSecret);
        String body = mapper.writeValueAsString(Map.of(
                "grant_type", "authorization_code",
                "client_id", appId,
                "client_secret", appSecret,
                "code", code,
                "redirect_uri", DEFAULT_REDIRECT_URI));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL.replace("/open-apis", "") + "/open-apis/authen/v2/oauth/token"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode json = mapper.readTree(response.body());

        // A missing or empty access_token counts as failure, and apiError picks the most specific
        // message field present.
        String accessToken = json.path("access_token").asText("");
        if (accessToken.isEmpty()) {
            String error = apiError(json);
            throw new RuntimeException("OAuth failed: " + error);
        }

        String refreshToken = json.path("refresh_token").asText("");
        if (!hasText(refreshToken)) {
            throw new RuntimeException("飞书未返回 refresh_token。请在飞书开放平台启用 offline_access（离线访问已授权数据）权限、发布应用，并重新授权");
        }

        // Falls back to 7200 seconds when expires_in is absent, and expiresAtFromNow then
        // subtracts the 300-second buffer.
        int expiresIn = json.path("expires_in").asInt(7200);
        Instant expiresAt = expiresAtFromNow(expiresIn);
        // A fresh grant has no earlier expiry to fall back on, so if the response gives no
        // lifetime the one-year default applies.
        Instant refreshExpiresAt = refreshExpiresAtFromResponse(json, null);

        String userName = "";
        String userId = "";
        // A user-info failure does not fail the login. Name and ID stay empty, and
        // refreshUserToken later tries to fill them from the repository.
        try {
            Map<String, String> userInfo = fetchUserInfo(accessToken);
            userName = userInfo.getOrDefault("name", "");
            userId = userInfo.getOrDefault("user_id", "");
        } catch (Exception e) {
            log.warn("Failed to fetch Feishu user info: {}", e.getMessage());
        }

        UserTokenEntry entry = new UserTokenEntry(accessToken, refreshToken, userName, userId, expiresAt, refreshExpiresAt);
        userTokenCache.put(userCacheKey(appId), entry);
        // The two empty strings fill the sixth and seventh saveToken arguments, which both calls
        // in this class leave empty.
        tokenRepository.saveToken(PLATFORM, accessToken, refreshToken, userName, userId, "", "", expiresAt, refreshExpiresAt);
        log.info("Feishu user token obtained for {} and persisted (expires {})", userName, expiresAt);
        return entry;
    }

    /**
     * Reads name and user_id from the data object using the user access token, and missing fields
     * become empty strings. The response code is not checked, so an error reply yields two empty
     * values rather than an exception.
     */
    private Map<String, String> fetchUserInfo(String userAccessToken) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + "/authen/v1/user_info"))
                .header("Authorization", "Bearer " + userAccessToken)
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode json = mapper.readTree(response.body());
        JsonNode data = json.path("data");
        return Map.of("name", data.path("name").asText(""), "user_id", data.path("user_id").asText(""));
    }

    /**
     * Trades a refresh token for a new pair. The response must contain both a new access token and
     * a new refresh token, or it throws and leaves the cache and store unchanged. It returns only
     * the access token; callers that need the full entry read it back from the cache.
     */
    public String refreshUserToken(String appId, String appSecret, String refreshToken) throws Exception {
        requireConfigured(appId, appSecret);
        if (!hasText(refreshToken)) {
            throw new RuntimeException("refresh_token is empty; please authorize Feishu again");
        }
        String body = mapper.writeValueAsString(Map.of(
                "grant_type", "refresh_token",
                "client_id", appId,
                "client_secret", appSecret,
                "refresh_token", refreshToken));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL.replace("/open-apis", "") + "/open-apis/authen/v2/oauth/token"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode json = mapper.readTree(response.body());

        String newAccessToken = json.path("access_token").asText("");
        if (newAccessToken.isEmpty()) {
            throw new RuntimeException("Token refresh failed: " + apiError(json));
        }
        String newRefreshToken = json.path("refresh_token").asText("");
        if (!hasText(newRefreshToken)) {
            throw new RuntimeException("Token refresh failed: Feishu did not return a new refresh_token");
        }
        int expiresIn = json.path("expires_in").asInt(7200);
        Instant expiresAt = expiresAtFromNow(expiresIn);
        // Identity is not read from the refresh response, so it is carried over from the cached
        // entry together with its refresh expiry.
        UserTokenEntry old = userTokenCache.get(userCacheKey(appId));
        String userName = old != null ? old.userName : "";
        String userId = old != null ? old.userId : "";
        Instant previousRefreshExpiresAt = old != null ? old.refreshExpiresAt : null;

        // When the cached name is empty or nothing is cached, for example after a restart or a
        // failed user-info call, the stored row supplies name, ID and refresh expiry instead,
        // replacing the values taken from the cache.
        if (userName.isEmpty()) {
            Map<String, String> saved = tokenRepository.getToken(PLATFORM);
            if (saved != null) {
                userName = saved.getOrDefault("userName", "");
                userId = saved.getOrDefault("userId", "");
                previousRefreshExpiresAt = parseInstant(saved.get("refreshExpiresAt"));
            }
        }
        // Prefers the lifetime in this response, then the earlier expiry, then one year from now.
        Instant refreshExpiresAt = refreshExpiresAtFromResponse(json, previousRefreshExpiresAt);
        UserTokenEntry entry = new UserTokenEntry(newAccessToken, newRefreshToken, userName, userId, expiresAt, refreshExpiresAt);
        userTokenCache.put(userCacheKey(appId), entry);
        tokenRepository.saveToken(PLATFORM, newAccessToken, newRefreshToken, userName, userId, "", "", expiresAt, refreshExpiresAt);
        log.info("Feishu user token refreshed and persisted (expires {})", expiresAt);
        return newAccessToken;
    }

    /**
     * Returns a usable user token or null. It tries, in order, an unexpired cache hit, then a
     * refresh with the cached refresh token if that is not expired, then a restore from the
     * repository. A blank app ID or a blank configured secret returns null at once. Refreshes
     * always use configAppSecret.
     */
    public UserTokenEntry getCachedUserToken(String appId) {
        if (!hasText(appId) || !hasText(configAppSecret)) return null;
        UserTokenEntry cached = userTokenCache.get(userCacheKey(appId));
        if (cached != null && !cached.isExpired()) return cached;

        if (cached != null && hasText(cached.refreshToken) && !cached.isRefreshExpired()) {
            try {
                refreshUserToken(appId, configAppSecret, cached.refreshToken);
                // refreshUserToken has already put the new entry in the cache, so it is read back
                // from there.
                return userTokenCache.get(userCacheKey(appId));
            } catch (Exception e) {
                log.warn("Auto-refresh failed: {}", e.getMessage());
                // Dropping the failed entry lets restorePersistedUserToken below rebuild the cache
                // from the stored row, which may try a second refresh with the stored refresh
                // token.
                userTokenCache.remove(userCacheKey(appId));
            }
        }
        // Also reached when nothing is cached, or when the cached refresh token is blank or past
        // its expiry.
        return restorePersistedUserToken(appId, true);
    }

    /**
     * Rebuilds a user entry from the single stored row for this platform. An unexpired stored
     * access token is cached as it is. Otherwise, with refreshIfExpired set and a refresh token
     * not known to be expired, it refreshes through refreshUserToken; a missing or unparsable
     * refresh expiry counts as not expired. Every failure path returns null instead of throwing.
     */
    private UserTokenEntry restorePersistedUserToken(String appId, boolean refreshIfExpired) {
        Map<String, String> saved = tokenRepository.getToken(PLATFORM);
        if (saved == null) return null;
        String accessToken = saved.get("accessToken");
        String refreshToken = saved.get("refreshToken");
        String userName = saved.getOrDefault("userName", "");
        String userId = saved.getOrDefault("userId", "");
        Instant expiresAt = parseInstant(saved.get("expiresAt"));
        Instant refreshExpiresAt = parseInstant(saved.get("refreshExpiresAt"));

        // The stored expiresAt already has the buffer subtracted. A missing or unparsable value
        // skips this branch and leads to the refresh branch.
        if (hasText(accessToken) && expiresAt != null && expiresAt.isAfter(Instant.now())) {
            UserTokenEntry entry = new UserTokenEntry(accessToken, refreshToken, userName, userId, expiresAt, refreshExpiresAt);
            userTokenCache.put(userCacheKey(appId), entry);
            return entry;
        }
        if (refreshIfExpired && hasText(refreshToken)) {
            // A refresh expiry exactly equal to now counts as expired, because isAfter is strict.
            if (refreshExpiresAt != null && !refreshExpiresAt.isAfter(Instant.now())) {
                log.info("Persisted Feishu refresh_token has expired; user must re-authorize");
                return null;
            }
            try {
                refreshUserToken(appId, configAppSecret, refreshToken);
                return userTokenCache.get(userCacheKey(appId));
            } catch (Exception e) {
                log.warn("Refresh from persisted token failed: {}", e.getMessage());
                return null;
            }
        }
        log.info("Persisted Feishu access token is expired and no refresh_token is available; user must re-authorize");
        return null;
    }

    /**
     * Returns the app-level token and reuses the cached one until its buffered expiry. On a miss
     * it posts the app ID and secret; a non-zero code throws and nothing is cached. Concurrent
     * misses may each fetch a token, and the last put wins.
     */
    public String getTenantAccessToken(String appId, String appSecret) throws Exception {
        String cacheKey = appId;
        TokenEntry cached = tokenCache.get(cacheKey);
        if (cached != null && !cached.isExpired()) return cached.token;
        String body = mapper.writeValueAsString(Map.of("app_id", appId, "app_secret", appSecret));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + "/auth/v3/tenant_access_token/internal"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode json = mapper.readTree(response.body());
        if (json.path("code").asInt() != 0) {
            throw new RuntimeException("Failed to get token: " + json.path("msg").asText());
        }
        String token = json.path("tenant_access_token").asText();
        int expire = json.path("expire").asInt(7200);
        // Unlike expiresAtFromNow there is no 60-second floor here. An expire of 7200 gives 6900
        // seconds, but an expire of 300 or less puts the expiry at or before now, so the next call
        // fetches again.
        tokenCache.put(cacheKey, new TokenEntry(token, Instant.now().plusSeconds(expire - TOKEN_REFRESH_BUFFER_SECONDS)));
        return token;
    }

    /**
     * First obtains a tenant token, then runs three independent read checks whose failures are
     * recorded rather than thrown. If the token step fails, it returns at once with overall "fail"
     * and a single item.
     */
    public DiagnosticResultDto diagnose(String appId, String appSecret) {
        List<DiagnosticResultDto.CheckItem> checks = new ArrayList<>();
        String token = null;
        try {
            token = getTenantAccessToken(appId, appSecret);
            checks.add(new DiagnosticResultDto.CheckItem("Token 获取", "pass", "tenant_access_token 获取成功"));
        } catch (Exception e) {
            checks.add(new DiagnosticResultDto.CheckItem("Token 获取", "fail", "获取失败: " + e.getMessage()));
            return new DiagnosticResultDto(checks, "fail");
        }
        try {
            // The count covers only the first page of at most five items, so it shows that access
            // works rather than giving a total.
            JsonNode result = apiGet(token, "/wiki/v2/spaces?page_size=5");
            checks.add(new DiagnosticResultDto.CheckItem("Wiki 知识库", "pass", "可访问，共 " + result.path("data").path("items").size() + " 个空间"));
        } catch (Exception e) {
            checks.add(new DiagnosticResultDto.CheckItem("Wiki 知识库", "fail", e.getMessage()));
        }
        try {
            JsonNode result = apiGet(token, "/drive/v1/files?page_size=5");
            checks.add(new DiagnosticResultDto.CheckItem("云盘文件", "pass", "可访问，当前目录 " + result.path("data").path("files").size() + " 个文件"));
        } catch (Exception e) {
            checks.add(new DiagnosticResultDto.CheckItem("云盘文件", "fail", e.getMessage()));
        }
        try {
            // The search response is discarded; only whether the call throws matters.
            String searchBody = mapper.writeValueAsString(Map.of("search_key", "test", "count", 5));
            apiPost(token, "/suite/docs-api/search/object", searchBody);
            checks.add(new DiagnosticResultDto.CheckItem("文档搜索", "pass", "搜索接口可用"));
        } catch (Exception e) {
            checks.add(new DiagnosticResultDto.CheckItem("文档搜索", "fail", e.getMessage()));
        }
        // After the token step every item is either pass or fail, so overall is "pass" when all
        // pass and "partial" otherwise; a failed wiki check with drive and search passing gives
        // "partial".
        boolean anyFail = checks.stream().anyMatch(c -> "fail".equals(c.getStatus()));
        boolean allPass = checks.stream().allMatch(c -> "pass".equals(c.getStatus()));
        String overall = allPass ? "pass" : (anyFail ? "partial" : "pass");
        return new DiagnosticResultDto(checks, overall);
    }

    /**
     * Maps the first page of up to 50 spaces to tree roots, or returns an empty list when there is
     * no items array. The ids carry the prefix "wiki_space_", which differs from the node and
     * drive prefixes, and the raw space_id is kept in token for later listWikiNodes calls.
     */
    public List<DocNodeDto> listWikiSpaces(String token) throws Exception {
        JsonNode result = apiGet(token, "/wiki/v2/spaces?page_size=50");
        List<DocNodeDto> nodes = new ArrayList<>();
        JsonNode items = result.path("data").path("items");
        if (items.isArray()) {
            for (JsonNode item : items) {
                DocNodeDto node = new DocNodeDto();
                node.setId("wiki_space_" + item.path("space_id").asText());
                node.setName(item.path("name").asText());
                node.setNodeType("wiki_space");
                node.setToken(item.path("space_id").asText());
                node.setHasChildren(true);
                node.setPermissionStatus("readable");
                node.setSyncStatus("not_synced");
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Lists one level of a wiki space: the top level when parentNodeToken is null or empty,
     * otherwise that node's children. Only the first page of up to 50 items is requested.
     */
    public List<DocNodeDto> listWikiNodes(String token, String spaceId, String parentNodeToken) throws Exception {
        String url = "/wiki/v2/spaces/" + spaceId + "/nodes?page_size=50";
        if (parentNodeToken != null && !parentNodeToken.isEmpty()) url += "&parent_node_token=" + parentNodeToken;
        JsonNode result = apiGet(token, url);
        List<DocNodeDto> nodes = new ArrayList<>();
        JsonNode items = result.path("data").path("items");
        if (items.isArray()) {
            for (JsonNode item : items) {
                DocNodeDto node = new DocNodeDto();
                String nodeToken = item.path("node_token").asText();
                String objToken = item.path("obj_token").asText();
                node.setId("wiki_node_" + nodeToken);
                // Parent ids follow the same scheme as ids: children of node X get "wiki_node_X",
                // and top-level nodes point at "wiki_space_" plus the space ID, which matches the
                // ids from listWikiSpaces.
                node.setParentId(parentNodeToken != null && !parentNodeToken.isEmpty() ? "wiki_node_" + parentNodeToken : "wiki_space_" + spaceId);
                node.setName(item.path("title").asText());
                node.setToken(nodeToken);
                // token holds the wiki node token, which also builds the URL, while objToken holds
                // obj_token from the same item.
                node.setObjToken(objToken);
                node.setSpaceId(spaceId);
                node.setSourceLocation("wiki");
                String objType = item.path("obj_type").asText();
                node.setObjType(objType);
                // Every obj_type other than sheet, bitable and file, including unknown ones, is
                // shown as "doc"; the raw value stays in objType.
                node.setNodeType(mapObjType(objType));
                node.setHasChildren(item.path("has_child").asBoolean(false));
                node.setPermissionStatus("readable");
                node.setSyncStatus("not_synced");
                node.setUrl("https://feishu.cn/wiki/" + nodeToken);
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Works like listWikiNodes but for drive. No folder token means the root, and its entries get
     * the parent id "drive_root". Both token and objToken hold the file token, and only folders
     * report children.
     */
    public List<DocNodeDto> listDriveFiles(String token, String folderToken) throws Exception {
        String url = "/drive/v1/files?page_size=50";
        if (folderToken != null && !folderToken.isEmpty()) url += "&folder_token=" + folderToken;
        JsonNode result = apiGet(token, url);
        List<DocNodeDto> nodes = new ArrayList<>();
        JsonNode files = result.path("data").path("files");
        if (files.isArray()) {
            for (JsonNode file : files) {
                DocNodeDto node = new DocNodeDto();
                String fileToken = file.path("token").asText();
                String type = file.path("type").asText();
                node.setId("drive_" + fileToken);
                node.setParentId(folderToken != null && !folderToken.isEmpty() ? "drive_" + folderToken : "drive_root");
                node.setName(file.path("name").asText());
                node.setToken(fileToken);
                node.setObjToken(fileToken);
                node.setSourceLocation("drive");
                node.setNodeType(mapDriveType(type));
                node.setObjType(type);
                node.setOwner(file.path("owner_id").asText());
                node.setUrl(file.path("url").asText());
                node.setUpdateTime(file.path("modified_time").asText());
                node.setHasChildren("folder".equals(type));
                node.setPermissionStatus("readable");
                node.setSyncStatus("not_synced");
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Detects a file's type with one batch that pairs the same token with each of seven types. The
     * first returned meta with a non-empty doc_type wins, and its title falls back to the token.
     * An API error is logged and ends in the same exception as an empty result.
     */
    public Map<String, String> getFileMeta(String token, String fileToken) throws Exception {
        // 通过 metas/batch_query 逐一尝试各文档类型，自动探测文件类型
        String[] docTypes = {"docx", "sheet", "bitable", "doc", "mindnote", "slides", "file"};
        List<Map<String, String>> requestDocs = new ArrayList<>();
        for (String dt : docTypes) {
            requestDocs.add(Map.of("doc_token", fileToken, "doc_type", dt));
        }
        try {
            String body = mapper.writeValueAsString(Map.of("request_docs", requestDocs, "with_url", false));
            JsonNode result = apiPost(token, "/drive/v1/metas/batch_query", body);
            JsonNode metas = result.path("data").path("metas");
            if (metas.isArray()) {
                for (JsonNode meta : metas) {
                    String resolvedType = meta.path("doc_type").asText("");
                    if (!resolvedType.isEmpty()) {
                        return Map.of("type", resolvedType, "name", meta.path("title").asText(fileToken));
                    }
                }
            }
        } catch (Exception e) {
            log.warn("batch_query meta failed for {}: {}", fileToken, e.getMessage());
        }
        throw new RuntimeException("无法识别飞书文件类型: " + fileToken + "，请刷新目录后重试");
    }

    /**
     * Makes a single request for up to 500 blocks; this call fetches no further pages.
     */
    public JsonNode getDocBlocks(String token, String documentId) throws Exception {
        return apiGet(token, "/docx/v1/documents/" + documentId + "/blocks?page_size=500");
    }

    public JsonNode getDocContent(String token, String documentId) throws Exception {
        return apiGet(token, "/docx/v1/documents/" + documentId);
    }

    /**
     * Lists a spreadsheet's sheets with the v3 query and wraps them in a code/msg/data envelope
     * under data.spreadsheet. The title starts as the spreadsheet token and becomes the first
     * sheet's title, or "Sheet" when that title is missing. With no sheets, an empty array is
     * stored and the token remains the title.
     */
    public JsonNode getSheetMeta(String token, String spreadsheetToken) throws Exception {
        // 通过 v3 sheets query 获取工作表列表，并整理为 spreadsheet meta 格式
        JsonNode queryResult = apiGet(token, "/sheets/v3/spreadsheets/" + spreadsheetToken + "/sheets/query");
        JsonNode sheets = queryResult.path("data").path("sheets");

        ObjectNode normalized = mapper.createObjectNode();
        normalized.put("code", 0);
        normalized.put("msg", "success");
        ObjectNode data = normalized.putObject("data");
        ObjectNode spreadsheet = data.putObject("spreadsheet");
        spreadsheet.put("spreadsheet_token", spreadsheetToken);
        spreadsheet.put("title", spreadsheetToken);
        if (sheets.isArray() && sheets.size() > 0) {
            spreadsheet.set("sheets", sheets);
            spreadsheet.put("title", sheets.get(0).path("title").asText("Sheet"));
        } else {
            spreadsheet.set("sheets", mapper.createArrayNode());
        }
        return normalized;
    }

    /**
     * range is appended to the path unchanged.
     */
    public JsonNode getSheetValues(String token, String spreadsheetToken, String range) throws Exception {
        return apiGet(token, "/sheets/v2/spreadsheets/" + spreadsheetToken + "/values/" + range);
    }

    public JsonNode createSpreadsheet(String token, String title) throws Exception {
        String body = mapper.writeValueAsString(Map.of("title", title));
        return apiPost(token, "/sheets/v3/spreadsheets", body);
    }

    /**
     * Overwrites a range with a PUT body of the form valueRange{range, values}. A missing code
     * reads as -1, so any reply without code 0 throws; a successful reply is otherwise ignored.
     */
    public void writeSheetValues(String token, String spreadsheetToken, String range, List<List<Object>> values) throws Exception {
        String body = mapper.writeValueAsString(Map.of("valueRange", Map.of("range", range, "values", values)));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + "/sheets/v2/spreadsheets/" + spreadsheetToken + "/values"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(30))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode json = mapper.readTree(response.body());
        int code = json.path("code").asInt(-1);
        if (code != 0) {
            throw new RuntimeException("写入表格失败: " + json.path("msg").asText());
        }
    }

    /**
     * Downloads a drive file's bytes and throws on any status other than 200. The size limit is
     * checked once the whole body has been received. The message shows whole megabytes rounded
     * down, so 60,000,000 bytes appears as 57MB.
     */
    public byte[] downloadFile(String token, String fileToken) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + "/drive/v1/files/" + fileToken + "/download"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .timeout(Duration.ofSeconds(120))
                .build();
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new RuntimeException("File download failed: HTTP " + response.statusCode());
        }
        byte[] data = response.body();
        if (data.length > MAX_FILE_SIZE) {
            throw new RuntimeException("文件过大: " + (data.length / 1024 / 1024) + "MB，超过50MB限制");
        }
        return data;
    }

    /**
     * Returns the document's plain text, or an empty string when the content field is missing.
     */
    public String getRawContent(String token, String documentId) throws Exception {
        JsonNode result = apiGet(token, "/docx/v1/documents/" + documentId + "/raw_content");
        return result.path("data").path("content").asText("");
    }

    /**
     * Starts an export and returns the ticket that queryExportTask and downloadExportFile take, or
     * an empty string when the response has no ticket.
     */
    public String createExportTask(String token, String fileToken, String type, String fileExtension) throws Exception {
        String body = mapper.writeValueAsString(Map.of("file_extension", fileExtension, "token", fileToken, "type", type));
        JsonNode result = apiPost(token, "/drive/v1/export_tasks", body);
        return result.path("data").path("ticket").asText();
    }

    public JsonNode queryExportTask(String token, String ticket, String fileToken) throws Exception {
        return apiGet(token, "/drive/v1/export_tasks/" + ticket + "?token=" + fileToken);
    }

    /**
     * Polls the export job once per second, up to 30 times. job_status 0 means finished: the
     * reported size is checked and the result file is downloaded. Status 1 or 2 means wait again,
     * and any other status throws. A finished job with no file token also throws, because 0 is
     * neither 1 nor 2, and a missing job_status also reads as 0.
     */
    public byte[] downloadExportFile(String token, String fileToken, String ticket) throws Exception {
        for (int i = 0; i < 30; i++) {
            JsonNode taskResult = queryExportTask(token, ticket, fileToken);
            int status = taskResult.path("data").path("result").path("job_status").asInt(0);
            if (status == 0) {
                String exportFileToken = taskResult.path("data").path("result").path("file_token").asText("");
                long fileSize = taskResult.path("data").path("result").path("file_size").asLong(0);
                if (fileSize > MAX_FILE_SIZE) {
                    throw new RuntimeException("导出文件过大: " + (fileSize / 1024 / 1024) + "MB，超过50MB限制");
                }
                if (!exportFileToken.isEmpty()) return downloadExportResult(token, exportFileToken);
            }
            if (status != 1 && status != 2) {
                throw new RuntimeException("Export failed with status: " + status);
            }
            // The calling thread blocks here, so the worst case takes about 30 seconds plus
            // request time.
            Thread.sleep(1000);
        }
        throw new RuntimeException("Export timeout after 30s");
    }

    /**
     * Applies the same status and size checks as downloadFile to the export result, which is
     * addressed by its own file token rather than the source token.
     */
    private byte[] downloadExportResult(String token, String exportFileToken) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + "/drive/v1/export_tasks/file/" + exportFileToken + "/download"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .timeout(Duration.ofSeconds(120))
                .build();
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new RuntimeException("Export download failed: HTTP " + response.statusCode());
        }
        byte[] data = response.body();
        if (data.length > MAX_FILE_SIZE) {
            throw new RuntimeException("导出文件过大: " + (data.length / 1024 / 1024) + "MB");
        }
        return data;
    }

    /**
     * Each bitable call returns a single page of at most 100 items.
     */
    public JsonNode listBitableTables(String token, String appToken) throws Exception {
        return apiGet(token, "/bitable/v1/apps/" + appToken + "/tables?page_size=100");
    }

    public JsonNode listBitableFields(String token, String appToken, String tableId) throws Exception {
        return apiGet(token, "/bitable/v1/apps/" + appToken + "/tables/" + tableId + "/fields?page_size=100");
    }

    public JsonNode listBitableRecords(String token, String appToken, String tableId) throws Exception {
        return apiGet(token, "/bitable/v1/apps/" + appToken + "/tables/" + tableId + "/records?page_size=100");
    }

    /**
     * Asks for the first 20 search results. docs_types is a fixed list of numeric type codes
     * passed through unchanged.
     */
    public JsonNode searchDocs(String token, String query) throws Exception {
        String body = mapper.writeValueAsString(Map.of(
                "search_key", query,
                "count", 20,
                "docs_types", List.of(1, 2, 3, 7, 8, 12, 15, 16, 30)
        ));
        return apiPost(token, "/suite/docs-api/search/object", body);
    }

    /**
     * Shared GET with a bearer token, a 30-second timeout and a JSON reply. A body that cannot be
     * parsed throws from the parser, and a body without code 0 throws with its code and msg. The
     * HTTP status itself is not checked; only the JSON code decides.
     */
    private JsonNode apiGet(String token, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode json = mapper.readTree(response.body());
        int code = json.path("code").asInt(-1);
        if (code != 0) {
            throw new RuntimeException("Feishu API error (code=" + code + "): " + json.path("msg").asText());
        }
        return json;
    }

    /**
     * Same as apiGet, but POSTs the given JSON string.
     */
    private JsonNode apiPost(String token, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(30))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode json = mapper.readTree(response.body());
        int code = json.path("code").asInt(-1);
        if (code != 0) {
            throw new RuntimeException("Feishu API error (code=" + code + "): " + json.path("msg").asText());
        }
        return json;
    }

    /**
     * Maps a wiki obj_type to the node type shown in the tree; null and unknown values become
     * "doc".
     */
    private String mapObjType(String objType) {
        if (objType == null) return "doc";
        return switch (objType) {
            case "doc", "docx" -> "doc";
            case "sheet" -> "sheet";
            case "bitable" -> "bitable";
            case "mindnote" -> "doc";
            case "file" -> "file";
            case "slides" -> "doc";
            default -> "doc";
        };
    }

    /**
     * Drive variant of mapObjType. It adds "folder", and null or unknown values become "file"
     * instead of "doc", so "slides" is a file here but a doc in mapObjType.
     */
    private String mapDriveType(String driveType) {
        if (driveType == null) return "file";
        return switch (driveType) {
            case "folder" -> "folder";
            case "doc", "docx" -> "doc";
            case "sheet" -> "sheet";
            case "bitable" -> "bitable";
            case "mindnote" -> "doc";
            case "file" -> "file";
            default -> "file";
        };
    }

    /**
     * A token stays valid up to and including its stored expiry, which already has the buffer
     * subtracted.
     */
    private static class TokenEntry {
        final String token;
        final Instant expiresAt;
        TokenEntry(String token, Instant expiresAt) { this.token = token; this.expiresAt = expiresAt; }
        boolean isExpired() { return Instant.now().isAfter(expiresAt); }
    }

    /**
     * A user-token snapshot with final fields. Each grant or refresh builds a new instance to
     * replace the cached one, and a null refreshExpiresAt means the expiry is unknown.
     */
    public static class UserTokenEntry {
        public final String accessToken;
        public final String refreshToken;
        public final String userName;
        public final String userId;
        public final Instant expiresAt;
        public final Instant refreshExpiresAt;
        /**
         * The five-argument form leaves the refresh expiry unknown, and isRefreshExpired treats
         * that as not expired.
         */
        public UserTokenEntry(String accessToken, String refreshToken, String userName, String userId, Instant expiresAt) {
            this(accessToken, refreshToken, userName, userId, expiresAt, null);
        }

        public UserTokenEntry(String accessToken, String refreshToken, String userName, String userId,
                              Instant expiresAt, Instant refreshExpiresAt) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.userName = userName;
            this.userId = userId;
            this.expiresAt = expiresAt;
            this.refreshExpiresAt = refreshExpiresAt;
        }
        public boolean isExpired() { return Instant.now().isAfter(expiresAt); }
        /**
         * A null expiry counts as not expired, while an expiry exactly equal to now counts as
         * expired.
         */
        public boolean isRefreshExpired() { return refreshExpiresAt != null && !refreshExpiresAt.isAfter(Instant.now()); }
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }

    /**
     * App ID "abc" gives the key "abc_user".
     */
    private static String userCacheKey(String appId) {
        return appId + USER_CACHE_SUFFIX;
    }

    /**
     * An expires_in of 7200 gives now plus 6900 seconds. An expires_in of 300 would give 0, so the
     * 60-second floor applies instead.
     */
    private static Instant expiresAtFromNow(long expiresInSeconds) {
        return Instant.now().plusSeconds(Math.max(60, expiresInSeconds - TOKEN_REFRESH_BUFFER_SECONDS));
    }

    /**
     * Reads refresh_token_expires_in first and refresh_expires_in second. A zero, negative or
     * missing value falls through to the fallback, and then to one year.
     */
    private static Instant refreshExpiresAtFromResponse(JsonNode json, Instant fallback) {
        long expiresIn = json.path("refresh_token_expires_in").asLong(0);
        if (expiresIn <= 0) expiresIn = json.path("refresh_expires_in").asLong(0);
        if (expiresIn > 0) return Instant.now().plusSeconds(expiresIn);
        if (fallback != null) return fallback;
        return Instant.now().plusSeconds(DEFAULT_REFRESH_TOKEN_TTL_SECONDS);
    }

    /**
     * Expects ISO-8601 instants as Instant.parse reads them. Blank or unparsable values become
     * null, which callers treat as unknown.
     */
    private static Instant parseInstant(String value) {
        if (!hasText(value)) return null;
        try {
            return Instant.parse(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Takes the first non-blank of error_description, error, msg and message, or "unknown error"
     * if all are blank. Integer.MIN_VALUE marks an absent code, so the code suffix is added only
     * when the response has one; a code of 5 gives "detail (code=5)".
     */
    private static String apiError(JsonNode json) {
        String detail = json.path("error_description").asText("");
        if (!hasText(detail)) detail = json.path("error").asText("");
        if (!hasText(detail)) detail = json.path("msg").asText("");
        if (!hasText(detail)) detail = json.path("message").asText("");
        if (!hasText(detail)) detail = "unknown error";
        int code = json.path("code").asInt(Integer.MIN_VALUE);
        return code == Integer.MIN_VALUE ? detail : detail + " (code=" + code + ")";
    }

    /**
     * Throws before any network request is made.
     */
    private static void requireConfigured(String appId, String appSecret) {
        if (!hasText(appId) || !hasText(appSecret)) {
            throw new RuntimeException("飞书 App ID/App Secret 未配置完整");
        }
    }

}
