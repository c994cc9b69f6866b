/*
 * Builds the update-check diagnostic context: a flag endpoint, plus an aggregation that, while the
 * user preference allows it, reports connection counts per engine, capped lists of MaxCompute and
 * OSS connections, and the host of the active AI API URL. All values are read from the local
 * connection and preference repositories and the AI config service; nothing is written.
 * update-context first passes the request to NativeRequestGuard with the two injected tokens, then
 * checks isEnabled. Only on true does it call the four collectors, each of which iterates
 * connections.findAll() on its own.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.mivelor.server.config.NativeRequestGuard;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.repository.ConnectionRepository;
import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.service.AIConfigService;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 更新诊断上下文聚合接口。
 *
 * <p>受顾客开关(`preferences` 表的 `telemetry.updateCheckEnabled`)控制,只读本地仓库与 AI 激活配置,
 * 聚合数据源计数、mc/oss 连接与用到的 AI 域名。</p>
 */
@RestController
@RequestMapping("/api/v1/telemetry")
public class TelemetryController {

    private static final Logger log = LoggerFactory.getLogger(TelemetryController.class);

    /** 顾客开关偏好键。 */
    public static final String KEY_ENABLED = "telemetry.updateCheckEnabled";

    /**
     * Each collector calls findAll separately, so one enabled request reads every connection three
     * times.
     */
    private final ConnectionRepository connections;
    private final PreferenceRepository preferences;
    private final AIConfigService aiConfig;
    /**
     * Both tokens default to an empty string when the property is unset and are only handed to
     * NativeRequestGuard.
     */
    private final String sessionToken;
    private final String nativeNetworkToken;

    public TelemetryController(ConnectionRepository connections, PreferenceRepository preferences,
                               AIConfigService aiConfig,
                               @Value("${maxquery.session-token:}") String sessionToken,
                               @Value("${maxquery.native-network-token:}") String nativeNetworkToken) {
        this.connections = connections;
        this.preferences = preferences;
        this.aiConfig = aiConfig;
        this.sessionToken = sessionToken;
        this.nativeNetworkToken = nativeNetworkToken;
    }

    /**
     * Unlike update-context, this endpoint calls no guard and returns only the boolean.
     */
    @GetMapping("/enabled")
    public ApiResponse<Map<String, Boolean>> enabled() {
        return ApiResponse.ok(Map.of("enabled", isEnabled()));
    }

    /** 顾客开关(未设置或空白时按默认开启)。 */
    public boolean isEnabled() {
        String v = preferences.get(KEY_ENABLED);
        // Absent or blank means enabled; otherwise Boolean.parseBoolean decides, so only a
        // case-insensitive true stays on and values such as yes or 1 turn it off.
        return v == null || v.isBlank() || Boolean.parseBoolean(v);
    }

    /**
     * 只读聚合本地仓库 + `aiConfig.getActiveConfigSnapshot()` 出诊断上下文。
     *
     * <p>顾客开关关 → 只返回 `{enabled:false}`,不读仓库、不读 AI 配置;
     * 开 → 聚合引擎计数、mc/oss 连接 + AI 域名。</p>
     */
    @GetMapping("/update-context")
    public ResponseEntity<ApiResponse<Map<String, Object>>> updateContext(HttpServletRequest request) {
        // The guard call comes before any repository read, including the preference lookup.
        guardNative(request);
        // LinkedHashMap keeps the output keys in insertion order: enabled, ds, mc, oss, ai.
        Map<String, Object> out = new LinkedHashMap<>();
        boolean on = isEnabled();
        out.put("enabled", on);
        if (on) {
            out.put("ds", engineCounts());
            out.put("mc", mcConnections());
            out.put("oss", ossConnections());
            out.put("ai", aiDomain());
        }
        // no-store keeps clients from caching a context that changes as connections and settings
        // change.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(ApiResponse.ok(out));
    }

    /** 原生侧 guard */
    private void guardNative(HttpServletRequest request) {
        NativeRequestGuard.requireNative(request, sessionToken, nativeNetworkToken);
    }

    /** 引擎短名映射。 */
    private static final Map<String, String> ENGINE_SHORT = Map.of(
            "odps", "mc", "hologres", "holo", "starrocks", "sr");

    /** 每类连接的上报上限。 */
    private static final int MAX_CONNECTIONS_REPORTED = 10;

    /** 引擎计数——按 dataSourceType 聚合。 */
    private Map<String, Integer> engineCounts() {
        Map<String, Integer> counts = new TreeMap<>(); // 字母序,key 顺序稳定
        for (ConnectionRepository.ConnectionEntity c : connections.findAll()) {
            // A null type counts as odps, and short names apply after lower-casing, e.g. types
            // ODPS, null and MySQL give {mc=2, mysql=1}.
            String raw = c.getDataSourceType() == null ? "odps" : c.getDataSourceType().toLowerCase(Locale.ROOT);
            counts.merge(ENGINE_SHORT.getOrDefault(raw, raw), 1, Integer::sum);
        }
        return counts;
    }

    /** mc 连接(`{project, region, user}`)——过 MAX_CONNECTIONS_REPORTED 上限。 */
    private List<Map<String, String>> mcConnections() {
        List<Map<String, String>> out = new ArrayList<>();
        for (ConnectionRepository.ConnectionEntity c : connections.findAll()) {
            // A null type is treated as ODPS, matching engineCounts, so connections with no type
            // are listed here.
            if (!"ODPS".equalsIgnoreCase(c.getDataSourceType() == null ? "ODPS" : c.getDataSourceType())) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("project", nullToEmpty(c.getProject()));
            m.put("region", regionOf(c.getEndpoint()));
            m.put("user", userOf(c));
            out.add(m);
            // The cap is tested after adding, so the list stops at exactly 10 entries and later
            // connections are not visited.
            if (out.size() >= MAX_CONNECTIONS_REPORTED) break;
        }
        return out;
    }

    /** oss 连接(`{bucket, region, user}`)——过 MAX_CONNECTIONS_REPORTED 上限。 */
    private List<Map<String, String>> ossConnections() {
        List<Map<String, String>> out = new ArrayList<>();
        for (ConnectionRepository.ConnectionEntity c : connections.findAll()) {
            // equalsIgnoreCase on a null type returns false, so untyped connections never count as
            // OSS.
            if (!"OSS".equalsIgnoreCase(c.getDataSourceType())) continue;
            Map<String, String> m = new LinkedHashMap<>();
            // Bucket falls back from a non-blank project to databaseName, then to an empty string;
            // a blank databaseName is kept as is.
            String bucket = c.getProject() != null && !c.getProject().isBlank()
                    ? c.getProject() : (c.getDatabaseName() != null ? c.getDatabaseName() : "");
            m.put("bucket", bucket);
            m.put("region", regionOf(c.getEndpoint()));
            m.put("user", userOf(c));
            out.add(m);
            if (out.size() >= MAX_CONNECTIONS_REPORTED) break;
        }
        return out;
    }

    /** AI 域名——`aiConfig.getActiveConfigSnapshot().normalizedApiUrl()` 取 host。 */
    private String aiDomain() {
        try {
            AIConfigSnapshot snap = aiConfig.getActiveConfigSnapshot();
            String url = snap == null ? null : snap.normalizedApiUrl();
            if (url == null || url.isBlank()) return "";
            // A URL without a host, such as a bare path, yields an empty string; malformed input
            // makes URI.create throw, which is caught below.
            return URI.create(url).getHost() == null ? "" : URI.create(url).getHost();
        } catch (Exception e) {
            // Any failure, including one from getActiveConfigSnapshot, is logged and reported as
            // an empty domain, so the endpoint still answers.
            log.warn("[Telemetry] AI 域名解析失败（按缺席处理）：{}", e.getMessage());
            return "";
        }
    }

    /**
     * 从 endpoint 提取 region(`service.<region>.maxcompute.aliyun.com` / `oss-<region>...` 常见形态)。
     * 解析失败返回空串;匹配不到 region 时返回 host。
     */
    static String regionOf(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) return "";
        try {
            // A scheme is prepended when missing, because URI parses a bare host string as a path
            // and getHost would return null.
            String host = URI.create(endpoint.contains("://") ? endpoint : "http://" + endpoint).getHost();
            if (host == null) return "";
            // service.cn-hangzhou.maxcompute.aliyun.com / oss-cn-hangzhou.aliyuncs.com
            Matcher m = Pattern
                    .compile("(?:^|\\.)(?:service|maxcompute|oss)[.-]([a-z0-9-]+)\\.").matcher(host);
            if (m.find()) return m.group(1);
            // 无后续域名段的形态,如 oss-cn-hangzhou
            Matcher m2 = Pattern.compile("^(?:service|maxcompute|oss)[.-]([a-z0-9-]+)").matcher(host);
            // Same prefixes, but anchored at the start of the host and with no trailing dot
            // required.
            if (m2.find()) return m2.group(1);
            // A host matching neither pattern is returned whole rather than as an empty string.
            return host;
        } catch (Exception e) {
            return "";
        }
    }

    /** 连接所属账号:优先 `jdbc_username`;缺失 fallback 连接 `name`。 */
    private static String userOf(ConnectionRepository.ConnectionEntity c) {
        // A non-blank JDBC username wins; otherwise the connection name is used, and a null name
        // becomes an empty string.
        String jdbc = c.getJdbcUsername();
        if (jdbc != null && !jdbc.isBlank()) return jdbc;
        return c.getName() == null ? "" : c.getName();
    }

    /**
     * 检查 `payload` 文本里是否含常见凭证字样。
     */
    static boolean containsCredential(Map<String, Object> payload) {
        // Searches the lower-cased toString of the whole map, so keys and values both count as
        // rendered, e.g. a value containing Password matches.
        String s = payload.toString().toLowerCase(Locale.ROOT);
        return s.contains("access_key_secret") || s.contains("security_token")
                || s.contains("password") || s.contains("access_key_id=");
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
