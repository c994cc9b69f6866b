/*
 * Copies the proxy variables that NetworkProxyService reports into a child-process environment
 * map, under each key and its lowercase form, and returns a short status string. The proxy values
 * in that string and in the debug log are masked.
 */
package com.mivelor.server.network;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把 {@link NetworkProxyService#subprocessProxyEnv()} 应用到 MaxFrame 托管子进程的环境上，
 * 使子进程继承代理配置。
 *
 * <p>每个代理键同时以原样和小写形式写入（{@code HTTP_PROXY}/{@code http_proxy} 等），
 * 日志中的代理值经 {@link NetworkProxySettings#maskedForLog(String)} 脱敏。
 */
public final class MaxFrameProxyEnvironment {

    private static final Logger log = LoggerFactory.getLogger(MaxFrameProxyEnvironment.class);

    /** 代理相关环境变量键。 */
    static final Set<String> MANAGED_KEYS = Set.of(
        "HTTP_PROXY", "http_proxy",
        "HTTPS_PROXY", "https_proxy",
        "NO_PROXY", "no_proxy"
    );

    /** 决不改动的 CA 相关环境变量。 */
    static final Set<String> NEVER_TOUCHED_CA_KEYS = Set.of(
        "REQUESTS_CA_BUNDLE", "CURL_CA_BUNDLE", "SSL_CERT_FILE"
    );

    private MaxFrameProxyEnvironment() {}

    /**
     * 把代理环境变量注入到 env；无代理配置时 noop。
     *
     * @return 调试信息字符串，描述写入的键（值已脱敏）或跳过原因
     */
    public static String apply(Map<String, String> env, NetworkProxyService proxies) {
        // The two null guards return different skip reasons, so a caller can tell a missing
        // environment from a missing service; in both cases nothing is written.
        if (env == null) return "skipped:null-env";
        if (proxies == null) return "skipped:no-proxy-service";
        Map<String, String> wanted = proxies.subprocessProxyEnv();
        if (wanted.isEmpty()) return "noop";
        StringBuilder applied = new StringBuilder();
        for (Map.Entry<String, String> e : wanted.entrySet()) {
            String value = e.getValue();
            // 将代理写入原样 + 小写两套键名，避免工具只认其中一种而无法识别。
            env.put(e.getKey(), value);
            // Locale.ROOT makes the lowercasing independent of the default locale. If a key is
            // already lowercase, this put just rewrites the same entry.
            env.put(e.getKey().toLowerCase(java.util.Locale.ROOT), value);
            // Only the original key goes into the summary, so one HTTP_PROXY entry yields a single
            // "HTTP_PROXY=masked" item even though two keys were set.
            applied.append(applied.length() == 0 ? "" : ",")
                .append(e.getKey()).append("=").append(NetworkProxySettings.maskedForLog(value));
        }
        log.debug("托管子进程代理环境：" + applied);
        return applied.toString();
    }
}
