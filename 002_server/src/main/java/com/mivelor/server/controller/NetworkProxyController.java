/*
 * Manages the application's outbound HTTP/HTTPS proxy settings through NetworkProxyService. Reads
 * return a view that merges stored values, environment values, the effective settings with their
 * sources, credential status and rejected fields. A save persists first, then rebuilds connection
 * clients and invalidates archive storage clients, so later requests pick up the new settings. A
 * separate native endpoint hands the subprocess proxy environment only to a loopback caller that
 * presents both configured tokens, and the probe endpoint only tests TCP reachability of a proxy
 * address.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.network.NetworkProxyService;
import com.mivelor.server.network.NetworkProxySettings;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.TableImporter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 应用 HTTP/HTTPS 出网代理配置。
 */
@RestController
@RequestMapping("/api/v1/network/proxy")
@Tag(name = "网络代理", description = "应用 HTTP/HTTPS 出网代理配置")
public class NetworkProxyController {

    private static final Logger log = LoggerFactory.getLogger(NetworkProxyController.class);
    private final NetworkProxyService proxyService;
    private final ConnectionService connectionService;
    private final TableImporter tableImporter;
    /**
     * Defaults to empty when the property is unset. A blank session or native token makes
     * nativeSettings refuse every request.
     */
    @Value("${maxquery.session-token:}")
    private String sessionToken = "";
    @Value("${maxquery.native-network-token:}")
    private String nativeNetworkToken = "";

    public NetworkProxyController(NetworkProxyService proxyService,
                                  ConnectionService connectionService,
                                  TableImporter tableImporter) {
        this.proxyService = proxyService;
        this.connectionService = connectionService;
        this.tableImporter = tableImporter;
    }

    /**
     * Request body for both save and probe; probe reads only httpProxy.
     */
    public record ProxyConfigRequest(String httpProxy, String httpsProxy, String noProxy,
                                     String httpProxyUser, String httpProxyPassword,
                                     String httpsProxyUser, String httpsProxyPassword) {
    }

    @GetMapping
    @Operation(summary = "读取代理配置", description = "界面已保存值 + 环境变量值 + 当前生效值与来源")
    public ApiResponse<Map<String, Object>> get() {
        // saved=false means the response has persisted false and no rebuiltConnections entry.
        return ApiResponse.ok(view(proxyService.storedDisplay(), false, 0));
    }

    @GetMapping("/native")
    public ResponseEntity<ApiResponse<Map<String, String>>> nativeSettings(HttpServletRequest request) {
        String provided = request.getHeader("X-Session-Token");
        String nativeToken = request.getHeader("X-MaxQuery-Native-Token");
        // The remote address must be one of the IPv4 loopback or the two IPv6 loopback spellings;
        // any other peer address is refused.
        boolean loopback = Set.of("127.0.0.1", "::1", "0:0:0:0:0:0:0:1")
                .contains(request.getRemoteAddr());
        // Every check must pass, or the request gets 403: a loopback peer, no Origin header, both
        // configured tokens non-blank, and both headers present and equal to their configured
        // values. The values are compared as UTF-8 bytes with MessageDigest.isEqual.
        if (!loopback || request.getHeader("Origin") != null || sessionToken.isBlank()
                || provided == null || nativeNetworkToken.isBlank() || nativeToken == null
                || !MessageDigest.isEqual(nativeNetworkToken.getBytes(StandardCharsets.UTF_8), nativeToken.getBytes(StandardCharsets.UTF_8))
                || !MessageDigest.isEqual(sessionToken.getBytes(StandardCharsets.UTF_8), provided.getBytes(StandardCharsets.UTF_8))) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        // no-store keeps the returned environment map out of HTTP caches.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(ApiResponse.ok(proxyService.subprocessProxyEnv()));
    }

    @PutMapping
    @Operation(summary = "保存代理配置", description = "留空沿用环境变量；新请求及新启动的托管进程使用新配置，存量 ODPS 客户端自动重建")
    public ApiResponse<Map<String, Object>> save(@RequestBody ProxyConfigRequest request) {
        // The settings are persisted before any client is rebuilt, so the rebuilt clients read the
        // new values.
        NetworkProxySettings saved = proxyService.save(request.httpProxy(), request.httpsProxy(), request.noProxy(),
                request.httpProxyUser(), request.httpProxyPassword(),
                request.httpsProxyUser(), request.httpsProxyPassword());
        // The rebuilt count appears in the log and in the response; the archive storage client
        // count appears only in the log.
        int rebuilt = connectionService.rebuildClientsForProxyChange();
        int storageClients = tableImporter.invalidateAllArchiveClients();
        log.info("代理配置更新完成：重建 {} 个 ODPS 客户端，失效 {} 个归档 storage client", rebuilt, storageClients);
        return ApiResponse.ok(view(saved, true, rebuilt), "代理配置已保存");
    }

    @PostMapping("/probe")
    @Operation(summary = "探测代理可达性", description = "仅 TCP 连接代理地址；不代表业务请求已经过代理")
    public ApiResponse<Map<String, Object>> probe(@RequestBody(required = false) ProxyConfigRequest request) {
        // A missing body passes null, so the service decides which proxy address to probe.
        NetworkProxyService.ProbeResult result = proxyService.probe(request == null ? null : request.httpProxy());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("reachable", result.reachable());
        out.put("proxy", result.proxy());
        out.put("latencyMs", result.latencyMs());
        out.put("message", result.message());
        out.put("note", "要确认请求真的经代理：看代理端是否收到绝对 URI 请求行，或跑一条真实 SQL");
        return ApiResponse.ok(out);
    }

    /**
     * Lists each proxy field whose credentials are configured but not usable for OpenAPI.
     * openApiCredentialsSupported is true when that list is empty, including when no credentials
     * are configured at all.
     */
    private Map<String, Object> proxyAuthView() {
        NetworkProxyService.CredentialStatus status = proxyService.credentialStatus();
        List<String> unsupportedForOpenApi = new ArrayList<>();
        if (status.httpConfigured() && !status.httpUsableForOpenApi()) unsupportedForOpenApi.add("HTTP_PROXY");
        if (status.httpsConfigured() && !status.httpsUsableForOpenApi()) unsupportedForOpenApi.add("HTTPS_PROXY");
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("credentialsConfigured", status.httpConfigured() || status.httpsConfigured());
        view.put("httpUser", status.httpUser());
        view.put("httpsUser", status.httpsUser());
        view.put("openApiCredentialsSupported", unsupportedForOpenApi.isEmpty());
        view.put("openApiUnsupportedFields", unsupportedForOpenApi);
        // Always reported as true; it does not depend on the credential status.
        view.put("storageTunnelCredentialsSupported", true);
        view.put("note", "口令只以本机密文保存，接口与界面只回掩码；带账号密码的代理确定生效的是控制面 REST、legacy tunnel（JDK）、内置 OpenAPI/AI（tea，且账号口令字符需可原样表达）与 storage-api（OkHttp，09-30 实测）；Upsert 写路径的代理认证尚未在真实服务端取证；同一进程内改口令会被 JDK 凭据缓存影响（冷启动正常）");
        return view;
    }

    /**
     * Builds the shared response for get and save. saved sets persisted, and rebuilt is added as
     * rebuiltConnections only when saved is true.
     */
    private Map<String, Object> view(NetworkProxySettings storedDisplay, boolean saved, int rebuilt) {
        Map<String, Object> storedView = new LinkedHashMap<>();
        storedView.put("httpProxy", storedDisplay.httpProxy());
        storedView.put("httpsProxy", storedDisplay.httpsProxy());
        storedView.put("noProxy", storedDisplay.noProxy());
        // The user names and password sentinel values come from storedCredentialView, not from
        // storedDisplay, so the view never carries the stored password text itself.
        NetworkProxyService.StoredCredentialView credentials = proxyService.storedCredentialView();
        storedView.put("httpProxyUser", credentials.httpUser());
        storedView.put("httpProxyPassword", credentials.httpPasswordSentinel());
        storedView.put("httpsProxyUser", credentials.httpsUser());
        storedView.put("httpsProxyPassword", credentials.httpsPasswordSentinel());
        Map<String, Object> environment = new LinkedHashMap<>();
        // The environment is read again on each call rather than cached, so the view reflects the
        // process environment at request time.
        NetworkProxySettings env = NetworkProxySettings.fromEnvironment();
        environment.put("httpProxy", env.httpProxy());
        environment.put("httpsProxy", env.httpsProxy());
        environment.put("noProxy", env.noProxy());
        List<NetworkProxyService.ProxyField> effective = proxyService.describeEffective();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("stored", storedView);
        out.put("environment", environment);
        out.put("effective", effective);
        out.put("proxyAuth", proxyAuthView());
        out.put("strictRejection", NetworkProxySettings.strictRejectionEnabled());
        // Each rejection is flattened into a source, field and reason row for JSON output.
        out.put("rejections", proxyService.rejections().stream()
                .map(r -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("source", r.source());
                    row.put("field", r.field());
                    row.put("reason", r.reason());
                    return row;
                }).toList());
        out.put("persisted", saved);
        if (saved) out.put("rebuiltConnections", rebuilt);
        return out;
    }
}
