package com.mivelor.server.network;

import com.aliyun.odps.Odps;
import com.aliyun.odps.ProxyConfig;
import com.aliyun.odps.storage.settings.HttpSettings;

import java.io.ByteArrayOutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * 代理配置：HTTP_PROXY / HTTPS_PROXY 为免密的 {@code scheme://host:port}，NO_PROXY 为放行清单原文。
 * 凭据不在这里，单独由 {@link ProxyAddress} 携带。
 */
public record NetworkProxySettings(String httpProxy, String httpsProxy, String noProxy) {

    /**
     * Every field is null, so isEmpty is true and proxyUrlFor returns null for any URL.
     */
    public static final NetworkProxySettings NONE = new NetworkProxySettings(null, null, null);

    /** 界面与日志里代替口令的掩码。 */
    static final String MASK = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

    /** 当前注册给认证器的带凭据代理，storage 客户端也从这里取凭据。 */
    private static volatile List<ProxyAddress> registered = List.of();

    /** 完整代理地址：免密 url 加可选凭据。 */
    public record ProxyAddress(String url, String user, String password) {
        /**
         * Credentials count as present only when there is a non-empty user name; without one,
         * display and URL building leave out a password too.
         */
        public boolean hasCredentials() {
            return user != null && !user.isEmpty();
        }
    }

    /** 一条无法解析的代理配置：来源（ENVIRONMENT / STORED）、字段、原因。 */
    public record Rejection(String source, String field, String reason) {
    }

    /**
     * Whitespace-only fields count as empty, the same way the other methods treat blanks.
     */
    public boolean isEmpty() {
        return blank(httpProxy) && blank(httpsProxy) && blank(noProxy);
    }

    /**
     * Trims each field and turns blank ones into null; the addresses are not validated or
     * normalized here.
     */
    public NetworkProxySettings normalized() {
        return new NetworkProxySettings(trimToNull(httpProxy), trimToNull(httpsProxy), trimToNull(noProxy));
    }

    /** 目标 URL 的主机是否命中 NO_PROXY（{@code *}、精确主机、域名后缀 {@code .example.com} 或 {@code example.com}）。 */
    public boolean isExcluded(String url) {
        // With no list or no URL, nothing is excluded.
        if (blank(noProxy) || url == null) {
            return false;
        }
        String host;
        try {
            // An unparsable URL, or one with no host such as a relative path, is never excluded.
            host = URI.create(url.trim()).getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        // Brackets are stripped so that an IPv6 literal host can match an entry written without
        // them.
        host = host.toLowerCase(Locale.ROOT).replace("[", "").replace("]", "");
        // Entries may be separated by commas, semicolons or whitespace, and matching ignores case.
        for (String entry : noProxy.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
            if (entry.isEmpty()) {
                continue;
            }
            if (entry.equals("*")) {
                return true;
            }
            // "*.example.com" becomes ".example.com" and then "example.com", so all three
            // spellings behave alike. Each matches the host example.com and any host ending in
            // ".example.com", such as api.example.com, but not badexample.com.
            if (entry.startsWith("*.")) {
                entry = entry.substring(1);
            }
            String bare = entry.startsWith(".") ? entry.substring(1) : entry;
            if (host.equals(bare) || host.endsWith("." + bare)) {
                return true;
            }
        }
        return false;
    }

    /** 目标 URL 该走的代理（免密）；被放行或没有代理时为 null。HTTPS 目标未配 HTTPS_PROXY 时沿用 HTTP_PROXY。 */
    public String proxyUrlFor(String url) {
        if (isExcluded(url)) {
            return null;
        }
        boolean https = url != null && url.trim().toLowerCase(Locale.ROOT).startsWith("https:");
        if (https && !blank(httpsProxy)) {
            return httpsProxy;
        }
        return blank(httpProxy) ? null : httpProxy;
    }

    /** 把该 Odps 端点对应的代理设到 REST 客户端上；没有代理时清掉。 */
    public void applyTo(Odps odps, ProxyAddress http, ProxyAddress https) {
        if (odps == null) {
            return;
        }
        // toProxy reads the host and port straight from the stored address, so the address must
        // carry an explicit port, as normalize output does.
        String url = proxyUrlFor(odps.getEndpoint());
        odps.getRestClient().setProxy(url == null ? null : toProxy(url));
    }

    // ---------------- 解析 ----------------

    /** 环境变量里的代理（大写优先，小写兜底）；非法值按未配置处理，见 {@link #environmentRejections()}。 */
    public static NetworkProxySettings fromEnvironment() {
        // HTTP_PROXY and HTTPS_PROXY go through normalize, so any credentials in them are dropped
        // here; NO_PROXY is only trimmed.
        return new NetworkProxySettings(lenientEnv("HTTP_PROXY"), lenientEnv("HTTPS_PROXY"), trimToNull(env("NO_PROXY")));
    }

    /** 逐字段合并：primary 有值则用之，否则取 fallback。 */
    public static NetworkProxySettings overrideWith(NetworkProxySettings primary, NetworkProxySettings fallback) {
        // Neither argument may be null. A blank primary field takes the fallback value as it is,
        // even when that is also blank.
        return new NetworkProxySettings(
                blank(primary.httpProxy()) ? fallback.httpProxy() : primary.httpProxy(),
                blank(primary.httpsProxy()) ? fallback.httpsProxy() : primary.httpsProxy(),
                blank(primary.noProxy()) ? fallback.noProxy() : primary.noProxy());
    }

    /**
     * 规范成免密 {@code scheme://host:port}：无协议补 http://，只收 http/https，缺端口按协议补 80/443，
     * 丢弃 userinfo 与路径。空白为 null；非法抛 IllegalArgumentException（消息不含原值，防止泄密）。
     */
    public static String normalize(String raw, String field) {
        if (blank(raw)) {
            return null;
        }
        String value = raw.trim();
        String withScheme = value.contains("://") ? value : "http://" + value;
        int schemeEnd = withScheme.indexOf("://");
        String scheme = withScheme.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException(field + " 只支持 http:// 或 https:// 代理地址");
        }
        String rest = withScheme.substring(schemeEnd + 3);
        // The last "@" is used, so a password that itself contains "@" is still removed whole.
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        URI uri;
        try {
            uri = new URI(scheme + "://" + rest);
        } catch (Exception e) {
            throw new IllegalArgumentException(field + " 不是合法的代理地址");
        }
        // A host that java.net.URI cannot read as a server name, such as one with an underscore,
        // also gives null here and is rejected.
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new IllegalArgumentException(field + " 缺少代理主机");
        }
        int port = uri.getPort() > 0 ? uri.getPort() : scheme.equals("https") ? 443 : 80;
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + port;
    }

    /** 解析地址内嵌的凭据（userinfo 按百分号解码）。 */
    public static ProxyAddress parse(String raw, String field) {
        // Validation runs first, so an unusable address fails before any credential is decoded.
        String url = normalize(raw, field);
        if (url == null) {
            throw new IllegalArgumentException(field + " 为空");
        }
        // Credentials are taken from the raw text, prefixed the same way normalize does it,
        // because the normalized url no longer holds them.
        String userInfo = extractUserInfo(raw.contains("://") ? raw.trim() : "http://" + raw.trim());
        if (userInfo == null || userInfo.isEmpty()) {
            return new ProxyAddress(url, null, null);
        }
        // Only the first colon splits user from password, so "u:a:b" gives user "u" and password
        // "a:b". With no colon the password is null, not empty.
        int colon = userInfo.indexOf(':');
        String user = decode(colon < 0 ? userInfo : userInfo.substring(0, colon), field);
        String password = colon < 0 ? null : decode(userInfo.substring(colon + 1), field);
        // A userinfo such as ":secret" decodes to an empty user and is refused.
        if (user.isEmpty()) {
            throw new IllegalArgumentException(field + " 有代理口令但没有代理账号");
        }
        return new ProxyAddress(url, user, password);
    }

    /** 字段表单：地址与独立的账号、口令；账号口令都空表示不用凭据。 */
    public static ProxyAddress parseFields(String rawAddress, String user, String password, String field) {
        // A blank address always throws, whatever the user and password fields hold.
        String url = normalize(rawAddress, field);
        if (url == null) {
            throw new IllegalArgumentException(field + " 填了代理账号或口令，但代理地址为空");
        }
        if (blank(user)) {
            if (!blank(password)) {
                throw new IllegalArgumentException(field + " 有代理口令但没有代理账号");
            }
            return new ProxyAddress(url, null, null);
        }
        // The user is trimmed, but a non-empty password is kept exactly, surrounding spaces
        // included; an empty password becomes null.
        return new ProxyAddress(url, user.trim(), password == null || password.isEmpty() ? null : password);
    }

    /** URL 里 {@code ://} 与最后一个 {@code @} 之间的原文 userinfo；没有时为 null。 */
    public static String extractUserInfo(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        String rest = start < 0 ? url : url.substring(start + 3);
        int at = rest.lastIndexOf('@');
        return at < 0 ? null : rest.substring(0, at);
    }

    // ---------------- 展示与拼接 ----------------

    /** 展示用地址：口令以掩码代替。 */
    public static String displayWithMask(ProxyAddress address) {
        if (address == null) {
            return null;
        }
        if (!address.hasCredentials()) {
            return address.url();
        }
        return insertUserInfo(address.url(), address.user() + (address.password() == null ? "" : ":" + MASK));
    }

    /** 日志用：URL 里的口令替换成掩码。 */
    public static String maskedForLog(String url) {
        // Works on raw text, so a URL without credentials is returned unchanged, and a null URL
        // comes back as null.
        String userInfo = extractUserInfo(url);
        if (userInfo == null) {
            return url;
        }
        int colon = userInfo.indexOf(':');
        String masked = colon < 0 ? userInfo : userInfo.substring(0, colon) + ":" + MASK;
        int start = url.indexOf("://");
        String prefix = start < 0 ? "" : url.substring(0, start + 3);
        // The tail starts at the prefix length plus the userinfo length, which is the "@", so the
        // host and port follow unchanged.
        return prefix + masked + url.substring(prefix.length() + userInfo.length());
    }

    /** 带凭据的代理 URL；raw 为 true 时凭据原样嵌入，否则百分号转义。 */
    public static String urlWithCredentials(ProxyAddress address, boolean raw) {
        if (address == null) {
            return null;
        }
        if (!address.hasCredentials()) {
            return address.url();
        }
        // Encoding keeps only letters, digits and "-._~"; every other UTF-8 byte becomes %XX, so
        // "p@ss w" becomes "p%40ss%20w".
        String user = raw ? address.user() : encode(address.user());
        String password = address.password() == null ? "" : ":" + (raw ? address.password() : encode(address.password()));
        return insertUserInfo(address.url(), user + password);
    }

    public static String urlWithPercentEncodedCredentials(ProxyAddress address) {
        return urlWithCredentials(address, false);
    }

    /** 能否不转义直接放进 URL 的 userinfo：只含非保留字符。null 视为可用。 */
    public static boolean credentialUsableInRawUrl(String value) {
        // The allowed set is the RFC 3986 unreserved characters plus the sub-delims. ":" is left
        // out because parse splits user from password at the first colon, and "%" and "@" are left
        // out as well. An empty string matches.
        return value == null || value.matches("[A-Za-z0-9._~!$&'()*+,;=-]*");
    }

    // ---------------- 认证器 ----------------

    /** 为带凭据的代理注册 JDK 认证器（替换之前的注册）；列表为空时撤销。 */
    public static synchronized void installAuthenticator(List<ProxyAddress> candidates) {
        // The volatile field is replaced by a copy of the list in one step, so a reader sees
        // either the whole old list or the whole new one, and later changes to the caller's list
        // do not affect lookups.
        List<ProxyAddress> copy = List.copyOf(candidates);
        registered = copy;
        if (copy.isEmpty()) {
            // An empty list also removes the process-wide default Authenticator, even one
            // installed elsewhere.
            Authenticator.setDefault(null);
            return;
        }
        // JDK 默认禁止经 CONNECT 隧道做 Basic 认证，HTTPS 经认证代理需放开。
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        // Basic is also allowed for plain HTTP proxying, not only for CONNECT tunnels.
        System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Only proxy challenges are answered; a server asking for credentials gets none
                // from here.
                if (getRequestorType() != RequestorType.PROXY) {
                    return null;
                }
                // The challenge's host and port are looked up in the registered list, and a proxy
                // with no entry gets null.
                ProxyAddress match = registeredFor(getRequestingHost(), getRequestingPort());
                // A user with no password is sent with an empty password.
                return match == null ? null : new PasswordAuthentication(match.user(),
                        match.password() == null ? new char[0] : match.password().toCharArray());
            }
        });
    }

    private static ProxyAddress registeredFor(String host, int port) {
        for (ProxyAddress address : registered) {
            // The host compare ignores case, and the port must match exactly. That works because
            // urls built by parse and parseFields always carry an explicit port.
            URI uri = URI.create(address.url());
            if (uri.getHost().equalsIgnoreCase(host) && uri.getPort() == port) {
                return address;
            }
        }
        return null;
    }

    // ---------------- 严格模式 ----------------

    /** 环境变量里无法解析的代理地址。 */
    public static List<Rejection> environmentRejections() {
        // Checks with parse, which decodes credentials on top of what normalize checks. A bad
        // percent escape is therefore reported here even though fromEnvironment keeps the address.
        // NO_PROXY is not checked.
        List<Rejection> out = new ArrayList<>();
        for (String var : new String[] {"HTTP_PROXY", "HTTPS_PROXY"}) {
            String raw = env(var);
            if (blank(raw)) {
                continue;
            }
            try {
                parse(raw, var);
            } catch (IllegalArgumentException e) {
                out.add(new Rejection("ENVIRONMENT", var, e.getMessage()));
            }
        }
        return out;
    }

    /** 严格模式（系统属性 maxquery.proxy.strict 或环境变量 MAXQUERY_PROXY_STRICT 为 true）：代理配置非法时拒绝直连。 */
    public static boolean strictRejectionEnabled() {
        // The system property wins when it is set, and the environment variable only serves as its
        // default. Anything other than "true" in any letter case, including an unset value, means
        // off.
        String value = System.getProperty("maxquery.proxy.strict", System.getenv("MAXQUERY_PROXY_STRICT"));
        return Boolean.parseBoolean(value);
    }

    public static String strictRejectionMessage(List<Rejection> blocking) {
        // Each rejection is joined as source, field and reason. The reasons come from normalize
        // and parse messages, which do not contain the raw value.
        return "代理配置无法使用，严格模式下不直连：" + blocking.stream()
                .map(r -> r.source() + " " + r.field() + "：" + r.reason())
                .collect(Collectors.joining("；"));
    }

    // ---------------- Odps 出口 ----------------

    /** 连接失败时附在消息后的出口说明：经哪个代理，或直连。 */
    public static String egressHint(Odps odps) {
        if (odps == null) {
            return "";
        }
        // Reads the proxy the client holds at the time of the failure, not the current settings.
        Proxy proxy = odps.getRestClient().getProxy();
        if (proxy == null || proxy.type() == Proxy.Type.DIRECT) {
            return "（本次直连，未经代理；如需代理请在「设置 - 网络代理」中配置）";
        }
        return "（本次经代理 " + proxy.address() + " 出站，请确认代理可用）";
    }

    /** storage API 的 HTTP 设置：沿用 base 的超时，代理取该 Odps REST 客户端的代理（凭据取已注册的）。 */
    public static HttpSettings storageHttpSettings(Odps odps, HttpSettings base) {
        HttpSettings.HttpSettingsBuilder builder = HttpSettings.newBuilder();
        // Without base, no timeouts or pool settings are copied.
        if (base != null) {
            builder.withConnectTimeout(base.getConnectTimeout())
                    .withReadTimeout(base.getReadTimeout())
                    .withMaxIdleConnections(base.getMaxIdleConnections())
                    .withKeepAliveDuration(base.getKeepAliveDuration());
        }
        Proxy proxy = odps == null ? null : odps.getRestClient().getProxy();
        if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress a) {
            String url = "http://" + a.getHostString() + ":" + a.getPort();
            // Credentials are looked up by host and port among the registered addresses, so they
            // appear only after installAuthenticator has run with a matching entry. They are
            // percent-encoded before being embedded.
            ProxyAddress credentials = registeredFor(a.getHostString(), a.getPort());
            String full = credentials == null ? url : urlWithPercentEncodedCredentials(
                    new ProxyAddress(url, credentials.user(), credentials.password()));
            builder.withProxyConfig(ProxyConfig.builder().withHttpProxy(full).withHttpsProxy(full).build());
        }
        return builder.build();
    }

    // ---------------- 内部 ----------------

    private static Proxy toProxy(String url) {
        URI uri = URI.create(url);
        // The address is left unresolved, so the name is looked up when connecting rather than
        // when the settings are applied.
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort()));
    }

    private static String insertUserInfo(String url, String userInfo) {
        int start = url.indexOf("://") + 3;
        return url.substring(0, start) + userInfo + "@" + url.substring(start);
    }

    private static String lenientEnv(String var) {
        try {
            return normalize(env(var), var);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String env(String upper) {
        // The lowercase variable is tried only when the uppercase one is missing or blank, so an
        // uppercase value always wins.
        String raw = System.getenv(upper);
        if (blank(raw)) {
            raw = System.getenv(upper.toLowerCase(Locale.ROOT));
        }
        return blank(raw) ? null : raw;
    }

    private static String encode(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // b & 0xff reads each byte as unsigned, so a multi-byte UTF-8 character becomes
            // several %XX groups: "é" becomes "%C3%A9".
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private static String decode(String value, String field) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%') {
                // A "%" needs two more characters after it, so a trailing "%4" is rejected.
                if (i + 2 >= value.length()) {
                    throw new IllegalArgumentException(field + " 凭据里的百分号转义不完整");
                }
                try {
                    // Escaped bytes are collected and decoded together at the end, so "%C3%A9"
                    // yields a single character.
                    out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(field + " 凭据里的百分号转义不合法");
                }
                i += 2;
            } else {
                // Plain characters are added as their UTF-8 bytes, so they sit in the same byte
                // stream as the decoded escapes.
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Invalid UTF-8 byte sequences become replacement characters instead of causing a failure.
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String trimToNull(String value) {
        return blank(value) ? null : value.trim();
    }
}
