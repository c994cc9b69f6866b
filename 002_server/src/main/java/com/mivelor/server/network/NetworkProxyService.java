/*
 * Keeps proxy settings entered in the UI in a preference store and merges them with HTTP_PROXY,
 * HTTPS_PROXY and NO_PROXY from the environment, with a stored value winning for each field it
 * sets. Two views of the stored data are kept side by side: stored holds the bare URLs and the
 * no-proxy list, while storedHttp and storedHttps hold the same URLs plus the user and decrypted
 * password. addressForUrl joins the two views by matching a bare URL back to its full address.
 * Startup loading and save both refresh these fields and then re-register proxy credentials. The
 * ProxySelector is installed once at startup and recomputes the merge on every call, so a save
 * takes effect without reinstalling it.
 */
package com.mivelor.server.network;

import com.aliyun.odps.Odps;
import com.aliyun.odps.agentic.net.NetworkTransport;
import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.util.SecurityUtil;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * 代理配置服务：界面配置（库）与环境变量逐字段合并，界面配置优先。
 *
 * <p>保存后经 {@link NetworkTransport} 通知传输层即时生效。
 */
@Service
@DependsOn("databaseConfig")
public class NetworkProxyService {

    private static final Logger log = LoggerFactory.getLogger(NetworkProxyService.class);

    /**
     * Preference keys for the normalized bare proxy URLs and the trimmed no-proxy list;
     * credentials live under the separate keys below.
     */
    static final String KEY_HTTP = "network.proxy.http";
    static final String KEY_HTTPS = "network.proxy.https";
    static final String KEY_NO_PROXY = "network.proxy.no";
    /** 凭据单独成对的存储键：用户名明文、口令经 SecurityUtil.encrypt 加密。 */
    static final String KEY_HTTP_USER = "network.proxy.http.user";
    static final String KEY_HTTP_PASS = "network.proxy.http.pass";
    /**
     * HTTPS counterparts of the HTTP credential keys, read and written by the same helpers with
     * HTTPS_PROXY as the field name.
     */
    static final String KEY_HTTPS_USER = "network.proxy.https.user";
    static final String KEY_HTTPS_PASS = "network.proxy.https.pass";

    /**
     * Backing store for every key here; put removes a key instead of writing null or blank text.
     */
    private final PreferenceRepository preferences;

    /** 库里这次能读到的界面配置——不含环境变量。解析失败的那一个字段已按「没配」处理并打警告。 */
    private volatile NetworkProxySettings stored = NetworkProxySettings.NONE;

    /** 库中界面配置的完整地址缓存（含解密后的凭据）。 */
    private volatile NetworkProxySettings.ProxyAddress storedHttp;
    /**
     * Null when a side has no usable stored URL; addressForUrl finds these by comparing their
     * url() with a bare URL from the merged settings.
     */
    private volatile NetworkProxySettings.ProxyAddress storedHttps;

    public NetworkProxyService(PreferenceRepository preferences) {
        this.preferences = preferences;
    }

    /**
     * 启动时读回上次保存的界面配置。单条配置非法时只忽略它；整体读取失败时退回仅按环境变量生效，
     * 不阻断启动。无论成败都安装传输层代理策略。
     */
    @PostConstruct
    void loadOnStartup() {
        // Credentials are read only after stored is set, and the authenticator is synced only
        // after both addresses are set, because syncProxyAuthenticator looks up the merged URLs
        // through addressForUrl.
        try {
            stored = readStored();
            storedHttp = readCredentials(KEY_HTTP, KEY_HTTP_USER, KEY_HTTP_PASS, "HTTP_PROXY");
            storedHttps = readCredentials(KEY_HTTPS, KEY_HTTPS_USER, KEY_HTTPS_PASS, "HTTPS_PROXY");
            syncProxyAuthenticator();
            if (!stored.isEmpty()) {
                log.info("已加载界面代理配置：HTTP_PROXY={} HTTPS_PROXY={} NO_PROXY={}（口令只以密文落库，日志只出掩码）",
                        NetworkProxySettings.displayWithMask(storedHttp), NetworkProxySettings.displayWithMask(storedHttps), stored.noProxy());
            }
        } catch (Exception e) {
            // 不阻断启动，按警告级记录，便于排查代理为何不生效。
            stored = NetworkProxySettings.NONE;
            // Resetting stored to NONE drops every UI field from later merges.
            log.warn("读取代理配置失败，本次运行退回仅按环境变量生效：{}", e.getMessage());
        } finally {
            // Placed in finally so the selector and the subprocess environment hook are registered
            // even when reading failed; installTransportPolicy is called only here, and later
            // saves only call configurationChanged.
            installTransportPolicy();
        }
    }

    /**
     * 向 {@link NetworkTransport} 注册代理选择器与子进程环境回调，使同一份界面配置也作用于传输层出口。
     */
    private void installTransportPolicy() {
        // A ProxySelector and an environment callback are handed over together, so connections and
        // child processes follow the same merged settings.
        NetworkTransport.configure(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // 只处理 http/https/ws/wss，其余协议交给系统默认代理。
                String scheme = uri.getScheme();
                // The scheme comparison ignores case, and a URI with no scheme also goes to system
                // proxies.
                if (scheme == null || !List.of("http", "https", "ws", "wss").contains(scheme.toLowerCase(Locale.ROOT))) {
                    return NetworkTransport.systemProxies(uri);
                }
                // 回环地址一律直连，不论代理配置怎么写。
                if (isLoopback(uri.getHost())) {
                    return List.of(Proxy.NO_PROXY);
                }
                // ws:// / wss:// 统一成 http:// / https:// 再按代理配置判定。
                String endpoint = uri.toString()
                        .replaceFirst("(?i)^ws:", "http:")
                        .replaceFirst("(?i)^wss:", "https:");
                NetworkProxySettings cfg = currentSettings();
                // This runs before the exclusion test, but enforceStrictRejection returns early
                // for excluded endpoints using the same cfg, so an excluded host is never blocked;
                // a block surfaces as IllegalStateException from select.
                if (NetworkProxySettings.strictRejectionEnabled()) {
                    // 选择代理时就地做严格拒绝检查。
                    enforceStrictRejection(endpoint, cfg, rejections(), NetworkProxyService.this::rawConfiguredValue);
                }
                if (cfg.isExcluded(endpoint)) {
                    return List.of(Proxy.NO_PROXY);
                }
                String proxyUrl = cfg.proxyUrlFor(endpoint);
                // With nothing configured at all, system proxies keep working; once any field is
                // configured, a host with no matching proxy connects directly.
                if (proxyUrl == null) {
                    // 无可用代理：完全未配置时沿用系统代理，否则直连。
                    return cfg.isEmpty() ? NetworkTransport.systemProxies(URI.create(endpoint)) : List.of(Proxy.NO_PROXY);
                }
                // The Proxy carries only host and port; credentials reach the connection through
                // the authenticator registered by syncProxyAuthenticator.
                URI p = URI.create(proxyUrl);
                // 用未解析地址，本地不做 DNS 解析。
                return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(p.getHost(), p.getPort())));
            }

            // Failures are not recorded, so the next select for the same URI makes the same
            // choice.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                // 不做额外处理。
            }
        }, env -> {
            // 把生效代理写入子进程环境，再补上回环直连放行。
            MaxFrameProxyEnvironment.apply(env, NetworkProxyService.this);
            // Runs after apply so the bypass sees any proxy keys apply wrote; if the map then
            // holds no proxy key, addLoopbackBypass leaves it untouched.
            addLoopbackBypass(env);
        });
    }

    /**
     * 子进程环境里已有代理时，在 NO_PROXY / no_proxy 中补上回环地址放行（已含 * 时不补）。
     * 没有代理时不改环境。
     */
    public static void addLoopbackBypass(Map<String, String> environment) {
        // Either spelling of either proxy key counts; with none present, the environment is
        // returned unchanged.
        if (!environment.containsKey("HTTP_PROXY") && !environment.containsKey("HTTPS_PROXY")
                && !environment.containsKey("http_proxy") && !environment.containsKey("https_proxy")) {
            return;
        }
        // Upper-case NO_PROXY wins over no_proxy; entries from the other key are not merged.
        String existing = environment.getOrDefault("NO_PROXY", environment.getOrDefault("no_proxy", ""));
        Set<String> entries = new LinkedHashSet<>();
        for (String entry : existing.split("[,;\\s]+")) {
            if (!entry.isBlank()) {
                entries.add(entry);
            }
        }
        // A * entry already bypasses every host, so nothing is appended, though the list is still
        // rewritten comma-joined.
        if (!entries.contains("*")) {
            entries.addAll(List.of("localhost", "127.0.0.1", "::1"));
        }
        String value = String.join(",", entries);
        // Both spellings get the same value, so tools reading either case agree.
        environment.put("NO_PROXY", value);
        environment.put("no_proxy", value);
    }

    /** 回环地址判定：localhost、*.localhost、::1 与 127.x.x.x。 */
    static boolean isLoopback(String host) {
        // A URI without a host, such as an opaque one, is not treated as loopback.
        if (host == null) {
            return false;
        }
        String value = host.toLowerCase(Locale.ROOT).replace("[", "").replace("]", "");
        return value.equals("localhost")
                || value.endsWith(".localhost")
                || value.equals("::1")
                || value.equals("0:0:0:0:0:0:0:1")
                || value.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    /** 界面配置(库)。 */
    public NetworkProxySettings storedSettings() {
        // Bare URLs only, without user or password; environment values are not included.
        return stored;
    }

    /**
     * 当前生效的代理配置：界面配置逐字段胜出环境变量，每次现算。
     */
    public synchronized NetworkProxySettings currentSettings() {
        // Recomputed on every call and reads the environment each time; the selector sees a save
        // at once through the volatile stored field.
        return NetworkProxySettings.overrideWith(stored, NetworkProxySettings.fromEnvironment());
    }

    /**
     * 保存界面配置并立即生效。不带独立凭据参数的重载：凭据按地址里内嵌的处理。
     */
    public synchronized NetworkProxySettings save(String httpProxy, String httpsProxy, String noProxy) {
        // Null user and password on both sides make save treat credentials as embedded in the
        // URLs.
        return save(httpProxy, httpsProxy, noProxy, null, null, null, null);
    }

    /**
     * 保存界面配置（带可选凭据）并立即生效。
     *
     * <p>凭据两种来源：
     * <ul>
     *   <li><b>字段表单</b>（该侧 user/pass 任一非空）：用独立参数；口令为掩码占位时沿用库中已存口令。</li>
     *   <li><b>地址内嵌</b>（该侧 user/pass 均为空）：沿用地址里的 userinfo；口令为掩码时沿用库中已存口令。</li>
     * </ul>
     *
     * <p>保存后调用 {@link NetworkTransport#configurationChanged()} 通知传输层。
     */
    public synchronized NetworkProxySettings save(String httpProxy, String httpsProxy, String noProxy,
                                                  String httpUser, String httpPassword, String httpsUser, String httpsPassword) {
        // A side switches to field form as soon as its user or password is non-empty; a string of
        // spaces still counts as given.
        boolean httpFieldForm = fieldGiven(httpUser) || fieldGiven(httpPassword);
        boolean httpsFieldForm = fieldGiven(httpsUser) || fieldGiven(httpsPassword);
        // normalize runs first, so a malformed URL can throw before anything is read or written; a
        // blank no-proxy becomes null, which later deletes its key.
        NetworkProxySettings next = new NetworkProxySettings(
                NetworkProxySettings.normalize(httpProxy, "HTTP_PROXY"),
                NetworkProxySettings.normalize(httpsProxy, "HTTPS_PROXY"),
                noProxy == null || noProxy.isBlank() ? null : noProxy.trim());
        // Credentials are resolved before persistAddress overwrites the user and password keys,
        // because the mask case reads the previously stored values from those keys; an exception
        // from these steps leaves storage and the in-memory fields as they were.
        NetworkProxySettings.ProxyAddress http = httpFieldForm
                ? resolveFieldCredentials(httpProxy, httpUser, httpPassword, KEY_HTTP_USER, KEY_HTTP_PASS, "HTTP_PROXY")
                : resolveIncoming(next.httpProxy(), httpProxy, storedHttp, KEY_HTTP_USER, KEY_HTTP_PASS, "HTTP_PROXY");
        NetworkProxySettings.ProxyAddress https = httpsFieldForm
                ? resolveFieldCredentials(httpsProxy, httpsUser, httpsPassword, KEY_HTTPS_USER, KEY_HTTPS_PASS, "HTTPS_PROXY")
                : resolveIncoming(next.httpsProxy(), httpsProxy, storedHttps, KEY_HTTPS_USER, KEY_HTTPS_PASS, "HTTPS_PROXY");
        // Each side's URL, user and encrypted password are rewritten together, and a null address
        // deletes all three keys.
        persistAddress(http, KEY_HTTP, KEY_HTTP_USER, KEY_HTTP_PASS);
        persistAddress(https, KEY_HTTPS, KEY_HTTPS_USER, KEY_HTTPS_PASS);
        // 放行清单只存界面填写的值。
        put(KEY_NO_PROXY, next.noProxy());
        // Fields are swapped only after the writes, and the authenticator sync must follow them
        // because it resolves credentials through storedHttp and storedHttps.
        stored = next;
        storedHttp = http;
        storedHttps = https;
        syncProxyAuthenticator();
        // 通知传输层配置已变更。
        NetworkTransport.configurationChanged();
        log.info("代理配置已保存：HTTP_PROXY={} HTTPS_PROXY={} NO_PROXY={}（口令只以密文落库，不进日志）",
                NetworkProxySettings.displayWithMask(http), NetworkProxySettings.displayWithMask(https), next.noProxy());
        // Returns the display form built from the full addresses rather than next, so credentials
        // in the returned URLs are masked.
        return storedDisplay();
    }

    /**
     * 地址内嵌形态的凭据：userinfo 的口令为掩码时沿用库中已存凭据（库里没有则拒绝），否则交给解析器。
     */
    private NetworkProxySettings.ProxyAddress resolveIncoming(String bareUrl, String raw,
                                                              NetworkProxySettings.ProxyAddress previous,
                                                              String userKey, String passKey, String field) {
        // A null normalized URL means the side was cleared, so any typed credentials are dropped.
        if (bareUrl == null) {
            return null;
        }
        // 无协议前缀时补 http:// 再取 userinfo。
        String userInfo = raw == null ? null
                : NetworkProxySettings.extractUserInfo(raw.contains("://") ? raw.trim() : "http://" + raw.trim());
        if (userInfo != null && userInfo.endsWith(":\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022")) {
            String storedUser = blankToNull(preferences.get(userKey));
            String storedPassword = decryptPassword(passKey);
            // Both stored parts are needed; a decrypt failure counts as missing and leads to this
            // rejection.
            if (storedUser == null || storedPassword == null) {
                throw new IllegalArgumentException(field + " 里只有掩码口令、库里也没有可沿用的凭据：请填完整口令，或整栏清空以移除代理");
            }
            return new NetworkProxySettings.ProxyAddress(bareUrl, storedUser, storedPassword);
        }
        // 其余形态交给解析器判定。
        return NetworkProxySettings.parse(raw, field);
    }

    /**
     * 字段表单形态的凭据：口令为掩码占位时沿用库中已存口令，账号留空则一并沿用已存账号；
     * 库中没有可沿用的凭据则拒绝。
     */
    private NetworkProxySettings.ProxyAddress resolveFieldCredentials(String rawAddress, String user, String password,
                                                                      String userKey, String passKey, String field) {
        String effectivePassword = password;
        // Only an exact match of the whole mask placeholder triggers reuse; any other password
        // text is taken literally.
        if ("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022".equals(password)) {
            String storedUser = blankToNull(preferences.get(userKey));
            String storedPassword = decryptPassword(passKey);
            if (storedUser == null || storedPassword == null) {
                // 边界拒收，不把掩码口令落进解析器——「我没改口令」与「清掉口令」是两种意思。
                throw new IllegalArgumentException(field + " 的「代理口令」还是掩码、库里也没有可沿用的凭据：请填完整口令，"
                        + "或把「代理账号/代理口令」两栏一起清空表示这台代理不用凭据");
            }
            effectivePassword = storedPassword;
            // A blank user with a masked password keeps the stored pair, while a new non-blank
            // user is combined with the stored password on the line below.
            if (user == null || user.isBlank()) {
                // 账号留空：沿用已存账号。
                return NetworkProxySettings.parseFields(rawAddress, storedUser, effectivePassword, field);
            }
        }
        // Reached for a real password, or for a masked one paired with a new user.
        return NetworkProxySettings.parseFields(rawAddress, user, effectivePassword, field);
    }

    /** {@code null} 与空串都视为「未提供」。 */
    private static boolean fieldGiven(String value) {
        return value != null && !value.isEmpty();
    }

    private void persistAddress(NetworkProxySettings.ProxyAddress address, String urlKey, String userKey, String passKey) {
        if (address == null) {
            put(urlKey, null);
            put(userKey, null);
            put(passKey, null);
            return;
        }
        // The URL and user are stored as given; put deletes the user key when the address has no
        // user.
        put(urlKey, address.url());
        put(userKey, address.user());
        // 口令只以密文落库。
        put(passKey, address.password() == null ? null : SecurityUtil.encrypt(address.password()));
    }

    /** 读取并解密代理口令；解密失败按「没有凭据」处理(不抛、不泄密)。 */
    private String decryptPassword(String key) {
        // Blank ciphertext is treated like an absent key.
        String cipher = preferences.get(key);
        if (cipher == null || cipher.isBlank()) {
            return null;
        }
        try {
            return SecurityUtil.decrypt(cipher);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; the log names the key and the message but not the
            // ciphertext.
            log.warn("读取 {} 的代理口令失败（按未配置凭据处理）：{}", key, e.getMessage());
            return null;
        }
    }

    /**
     * 当前原始配置值：界面已存值优先，没有才取环境变量。供严格拒绝检查判断某字段是否配置。
     */
    private String rawConfiguredValue(String upperField) {
        // Any field name other than HTTPS_PROXY maps to the HTTP key. The stored text is raw, not
        // normalized, so a value that fails parsing still counts as configured, which lets its
        // STORED rejection be the one checked.
        String ui = preferences.get("HTTPS_PROXY".equals(upperField) ? KEY_HTTPS : KEY_HTTP);
        return hasText(ui) ? ui : firstNonBlankEnv(upperField);
    }

    /**
     * A blank value removes the key instead of storing empty text, so later reads see null.
     */
    private void put(String key, String value) {
        if (value == null || value.isBlank()) {
            preferences.delete(key);
        } else {
            preferences.set(key, value);
        }
    }

    /**
     * Each URL is read leniently, so one bad entry becomes null without dropping the other; the
     * no-proxy text is passed raw, and normalized() runs over the whole result.
     */
    private NetworkProxySettings readStored() {
        return new NetworkProxySettings(
                lenientSaved(KEY_HTTP, "HTTP_PROXY"),
                lenientSaved(KEY_HTTPS, "HTTPS_PROXY"),
                preferences.get(KEY_NO_PROXY)).normalized();
    }

    /**
     * 读出库中单条代理的完整地址(含凭据)。地址自身非法 → 整条按「没配」处理；有用户名但口令
     * 不可解 → 退回免密地址继续用，仅警告。
     */
    private NetworkProxySettings.ProxyAddress readCredentials(String urlKey, String userKey, String passKey, String field) {
        // There are three outcomes: no valid URL gives null, no user gives a credential-free
        // address, and a user with an undecryptable password keeps the user but drops the
        // password.
        String url = lenientSaved(urlKey, field);
        if (url == null) {
            return null;
        }
        String user = blankToNull(preferences.get(userKey));
        if (user == null) {
            return new NetworkProxySettings.ProxyAddress(url, null, null);
        }
        String password = decryptPassword(passKey);
        if (password == null) {
            // 有用户名无可用口令：退回免密代理，并在日志里说明口令不可用。
            log.warn("{} 有代理账号但口令不可解（可能来自别的机器或旧版本）：本次按免密代理使用", field);
            return new NetworkProxySettings.ProxyAddress(url, user, null);
        }
        return new NetworkProxySettings.ProxyAddress(url, user, password);
    }

    /**
     * Returns the trimmed value, so stored user names lose surrounding spaces.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * An invalid saved URL is logged and treated as absent instead of failing startup or the
     * caller.
     */
    private String lenientSaved(String urlKey, String field) {
        String raw = preferences.get(urlKey);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return NetworkProxySettings.normalize(raw, field);
        } catch (IllegalArgumentException e) {
            // 已保存的脏数据：该条忽略即可，不阻断启动/查询。
            log.warn("忽略已保存的 {}：{}", field, e.getMessage());
            return null;
        }
    }

    /** 界面配置的展示形式（凭据以掩码显示）。 */
    public NetworkProxySettings storedDisplay() {
        // Built from the full addresses rather than from stored so that credentials appear masked;
        // the no-proxy list comes from stored unchanged.
        return new NetworkProxySettings(
                NetworkProxySettings.displayWithMask(storedHttp),
                NetworkProxySettings.displayWithMask(storedHttps),
                stored.noProxy());
    }

    /** OpenAPI 调用用的代理 URL(含凭据)。 */
    public String openApiProxyUrl(String endpoint) {
        // proxyUrlFor picks the merged proxy for the endpoint, and its credentials are looked up
        // and rebuilt into the URL; a null address is passed on when no proxy applies.
        NetworkProxySettings.ProxyAddress address = credentialsFor(endpoint);
        return NetworkProxySettings.urlWithCredentials(address, true);
    }

    /** 该端点生效代理的凭据能否原样嵌入 OpenAPI 代理 URL；无代理或无凭据时视为可用。 */
    public boolean openApiCredentialsUsable(String endpoint) {
        // && binds tighter than ||, so the result is true when there is no address, no
        // credentials, or when both user and password pass credentialUsableInRawUrl.
        NetworkProxySettings.ProxyAddress address = credentialsFor(endpoint);
        return address == null || !address.hasCredentials()
                || NetworkProxySettings.credentialUsableInRawUrl(address.user())
                && NetworkProxySettings.credentialUsableInRawUrl(address.password());
    }

    /**
     * 为该端点生效的代理地址(含凭据)；没有生效代理时为 null。
     */
    public NetworkProxySettings.ProxyAddress credentialsFor(String endpoint) {
        // proxyUrlFor picks the bare URL from the merged settings, and addressForUrl attaches its
        // credentials.
        return addressForUrl(currentSettings().proxyUrlFor(endpoint));
    }

    /**
     * 按免密 URL 反查完整地址(含凭据)：先匹配库中配置，再匹配环境变量；都未命中返回无凭据地址。
     */
    private synchronized NetworkProxySettings.ProxyAddress addressForUrl(String url) {
        // Stored addresses are checked before environment variables, so when both hold the same
        // bare URL the stored credentials win.
        if (url == null) {
            return null;
        }
        if (storedHttp != null && url.equals(storedHttp.url())) {
            return storedHttp;
        }
        if (storedHttps != null && url.equals(storedHttps.url())) {
            return storedHttps;
        }
        // 环境变量里的代理：即时解析凭据，不落盘。
        for (String var : new String[] {"HTTP_PROXY", "HTTPS_PROXY"}) {
            // Environment values are parsed on every call and not written to the store; an
            // unparsable one is logged and skipped.
            String raw = firstNonBlankEnv(var);
            if (raw == null || raw.isBlank()) {
                continue;
            }
            try {
                NetworkProxySettings.ProxyAddress parsed = NetworkProxySettings.parse(raw, var);
                if (url.equals(parsed.url())) {
                    return parsed;
                }
            } catch (IllegalArgumentException e) {
                log.warn("忽略环境变量 {} 的代理凭据：{}", var, e.getMessage());
            }
        }
        // A URL matching nothing known still gets an address, with no credentials, so the result
        // is null only for a null url.
        return new NetworkProxySettings.ProxyAddress(url, null, null);
    }

    /**
     * 把当前生效且带凭据的代理地址注册给认证器；没有凭据的地址不注册。
     */
    private void syncProxyAuthenticator() {
        // Uses the merged settings, so an environment-only proxy with user-info also has its
        // credentials registered.
        NetworkProxySettings effective = currentSettings();
        List<NetworkProxySettings.ProxyAddress> candidates = new ArrayList<>();
        for (String url : new String[] {effective.httpProxy(), effective.httpsProxy()}) {
            if (url == null) {
                continue;
            }
            NetworkProxySettings.ProxyAddress address = addressForUrl(url);
            if (address != null && address.hasCredentials()) {
                candidates.add(address);
            }
        }
        // The list holds at most one entry per side and may be empty.
        NetworkProxySettings.installAuthenticator(candidates);
    }

    /**
     * 当前配置的拒绝项：环境变量侧的拒绝项，加上库中已存但无法解析的代理地址(来源标 STORED)。
     */
    public List<NetworkProxySettings.Rejection> rejections() {
        // The environment rejections are copied into a new list so stored ones can be appended.
        // Stored values are parsed fully here, unlike lenientSaved, which only normalizes, and
        // each failure is tagged with source STORED.
        List<NetworkProxySettings.Rejection> out = new ArrayList<>(NetworkProxySettings.environmentRejections());
        for (String[] pair : new String[][] {{KEY_HTTP, "HTTP_PROXY"}, {KEY_HTTPS, "HTTPS_PROXY"}}) {
            String raw = preferences.get(pair[0]);
            if (raw == null || raw.isBlank()) {
                continue;
            }
            try {
                NetworkProxySettings.parse(raw, pair[1]);
            } catch (IllegalArgumentException e) {
                out.add(new NetworkProxySettings.Rejection("STORED", pair[1], e.getMessage()));
            }
        }
        return out;
    }

    /**
     * 界面凭据摘要：已存代理账号(明文)与口令掩码占位；口令本身不返回。无凭据一侧的口令占位为 null。
     */
    public record StoredCredentialView(String httpUser, String httpPasswordSentinel,
                                       String httpsUser, String httpsPasswordSentinel) {
    }

    /**
     * Passwords are not returned; a side gets the mask placeholder only where hasCredentials() is
     * true, while its user is filled whenever an address exists.
     */
    public StoredCredentialView storedCredentialView() {
        return new StoredCredentialView(
                storedHttp == null ? null : storedHttp.user(),
                storedHttp != null && storedHttp.hasCredentials() ? "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022" : null,
                storedHttps == null ? null : storedHttps.user(),
                storedHttps != null && storedHttps.hasCredentials() ? "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022" : null);
    }

    /**
     * 严格模式下的拒绝检查：端点所需的代理字段(HTTPS 端点且配置了 HTTPS_PROXY 时为 HTTPS_PROXY，
     * 否则 HTTP_PROXY)有拒绝项时抛出 {@link IllegalStateException}；端点被放行清单排除时不检查。
     */
    static void enforceStrictRejection(String endpoint, NetworkProxySettings effective,
                                       List<NetworkProxySettings.Rejection> rejections,
                                       Function<String, String> rawValueOf) {
        // Does nothing unless strict mode is on, the endpoint is non-blank and at least one
        // rejection exists, so an Odps whose endpoint is null is not blocked.
        if (!NetworkProxySettings.strictRejectionEnabled()
                || endpoint == null || endpoint.isBlank() || rejections.isEmpty()) {
            return;
        }
        if (effective.isExcluded(endpoint)) {
            // 放行清单已排除本端点：这次不走代理，不必拦截。
            return;
        }
        boolean https = endpoint.toLowerCase(Locale.ROOT).startsWith("https://");
        String required = https && hasText(rawValueOf.apply("HTTPS_PROXY"))
                ? "HTTPS_PROXY" : "HTTP_PROXY";
        List<NetworkProxySettings.Rejection> blocking = rejections.stream()
                .filter(r -> required.equals(r.field())).toList();
        if (!blocking.isEmpty()) {
            // All blocking rejections go into one message, and the exception propagates to the
            // selector or to the applyTo caller.
            throw new IllegalStateException(NetworkProxySettings.strictRejectionMessage(blocking));
        }
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * 把生效代理(含凭据)应用到 Odps 对象，应用前做严格拒绝检查。
     */
    public void applyTo(Odps odps) {
        // The check runs before anything is set on odps, so a blocked endpoint leaves it
        // unchanged; the authenticator is then synced from the merged settings.
        NetworkProxySettings effective = currentSettings();
        enforceStrictRejection(odps == null ? null : odps.getEndpoint(), effective, rejections(), this::rawConfiguredValue);
        effective.applyTo(odps, addressForUrl(effective.httpProxy()), addressForUrl(effective.httpsProxy()));
        syncProxyAuthenticator();
    }

    /**
     * 只按环境变量给 Odps 对象应用代理，不经界面配置；同样先做严格拒绝检查。
     */
    public static void applyFromEnvironment(Odps odps) {
        // Uses only environment rejections and environment raw values, so stored UI settings and
        // STORED rejections play no part.
        NetworkProxySettings env = NetworkProxySettings.fromEnvironment();
        enforceStrictRejection(odps == null ? null : odps.getEndpoint(), env, NetworkProxySettings.environmentRejections(), NetworkProxyService::firstNonBlankEnv);
        env.applyTo(odps, lenientAddress("HTTP_PROXY"), lenientAddress("HTTPS_PROXY"));
    }

    /** 环境变量的宽容解析：未设置或非法时返回 null。 */
    private static NetworkProxySettings.ProxyAddress lenientAddress(String var) {
        // Unset and blank variables both give null, and a parse failure is logged and also gives
        // null.
        String raw = firstNonBlankEnv(var);
        if (raw == null) {
            return null;
        }
        try {
            return NetworkProxySettings.parse(raw, var);
        } catch (IllegalArgumentException e) {
            log.warn("忽略环境变量 {} 的代理凭据：{}", var, e.getMessage());
            return null;
        }
    }

    /**
     * 取环境变量原值：大写优先、小写兜底，空白视为未设置。不含界面配置。
     */
    private static String firstNonBlankEnv(String upper) {
        // Example: a blank HTTP_PROXY with http_proxy set returns the lower-case value; if both
        // are blank, the result is null.
        String raw = System.getenv(upper);
        if (raw == null || raw.isBlank()) {
            raw = System.getenv(upper.toLowerCase(Locale.ROOT));
        }
        return raw == null || raw.isBlank() ? null : raw;
    }

    /**
     * 把生效代理整理成子进程环境键值(HTTP_PROXY/HTTPS_PROXY/NO_PROXY)，地址里的凭据按百分号转义。
     * 未配置 HTTPS_PROXY 时沿用 HTTP_PROXY；都未配置则返回空表。
     */
    public Map<String, String> subprocessProxyEnv() {
        NetworkProxySettings effective = currentSettings();
        Map<String, String> out = new LinkedHashMap<>();
        String http = encodedFor(effective.httpProxy());
        String https = encodedFor(effective.httpsProxy());
        if (https == null) {
            https = http;
        }
        if (http != null) {
            out.put("HTTP_PROXY", http);
        }
        if (https != null) {
            out.put("HTTPS_PROXY", https);
        }
        if (effective.noProxy() != null && !effective.noProxy().isBlank()) {
            out.put("NO_PROXY", effective.noProxy().trim());
        }
        return out;
    }

    /**
     * 免密 URL 对应的完整地址，凭据百分号转义后拼回；URL 为空时返回 null。
     */
    private String encodedFor(String bareUrl) {
        // Credentials come from addressForUrl, so stored ones win over environment ones for the
        // same URL.
        if (bareUrl == null || bareUrl.isBlank()) {
            return null;
        }
        return NetworkProxySettings.urlWithPercentEncodedCredentials(addressForUrl(bareUrl));
    }

    /**
     * 凭据诊断状态：各侧是否配置了凭据，以及凭据能否原样嵌入 OpenAPI 代理 URL。
     */
    public record CredentialStatus(boolean httpConfigured, boolean httpsConfigured,
                                   boolean httpUsableForOpenApi, boolean httpsUsableForOpenApi,
                                   String httpUser, String httpsUser) {}

    public CredentialStatus credentialStatus() {
        // 只读当前生效状态，不改认证器。
        NetworkProxySettings effective = currentSettings();
        NetworkProxySettings.ProxyAddress http = addressForUrl(effective.httpProxy());
        NetworkProxySettings.ProxyAddress https = addressForUrl(effective.httpsProxy());
        return new CredentialStatus(
                http != null && http.hasCredentials(),
                https != null && https.hasCredentials(),
                http == null || !http.hasCredentials()
                        || NetworkProxySettings.credentialUsableInRawUrl(http.user())
                        && NetworkProxySettings.credentialUsableInRawUrl(http.password()),
                https == null || !https.hasCredentials()
                        || NetworkProxySettings.credentialUsableInRawUrl(https.user())
                        && NetworkProxySettings.credentialUsableInRawUrl(https.password()),
                http == null ? null : http.user(),
                https == null ? null : https.user());
    }

    /** 代理探测结果：只验「该代理本身是否可达」，不验代理能否转发到目标站点（后者需真发一次请求）。 */
    public record ProbeResult(boolean reachable, String proxy, String message, Long latencyMs) {
    }

    /**
     * Connect timeout for probe, in milliseconds.
     */
    private static final int PROBE_TIMEOUT_MS = 3000;

    /**
     * 探测代理可达性：对代理自身做一次 TCP 连接(3 秒超时)。未传入目标时取当前生效的 httpProxy。
     * 只证明代理端口可连，不证明代理能转发请求。
     */
    public ProbeResult probe(String proxyUrl) {
        // An empty argument probes the effective HTTP proxy; the HTTPS proxy is not probed by
        // default.
        String target = proxyUrl == null || proxyUrl.isBlank() ? currentSettings().httpProxy() : proxyUrl;
        if (target == null || target.isBlank()) {
            return new ProbeResult(false, null, "未配置 HTTP_PROXY：界面留空且环境变量无值", null);
        }
        String normalized;
        try {
            // Normalized as an HTTP_PROXY value whichever field it came from; invalid input
            // returns an unreachable result instead of throwing.
            normalized = NetworkProxySettings.normalize(target, "HTTP_PROXY");
        } catch (IllegalArgumentException e) {
            return new ProbeResult(false, target, e.getMessage(), null);
        }
        URI uri = URI.create(normalized);
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            // This InetSocketAddress resolves the host locally, unlike the selector, so a
            // name-resolution failure is reported as unreachable.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), PROBE_TIMEOUT_MS);
            // Latency covers resolution and connect, and integer division truncates: 2,700,000 ns
            // reports 2 ms.
            return new ProbeResult(true, normalized, "代理端口可连接（不代表请求已经过代理）",
                    (System.nanoTime() - started) / 1_000_000L);
        } catch (Exception e) {
            // Any exception, including a timeout, becomes an unreachable result carrying the
            // exception's class name.
            return new ProbeResult(false, normalized, "无法连接代理 " + uri.getHost() + ":" + uri.getPort()
                    + "：" + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : " " + e.getMessage()), null);
        }
    }

    /**
     * 各字段的生效值(脱敏)与来源：界面未给值则回落环境变量；两侧都没给标 NONE。
     */
    public List<ProxyField> describeEffective() {
        // stored is read once into a local, so all three fields come from one snapshot even if a
        // save runs meanwhile.
        NetworkProxySettings ui = stored;
        NetworkProxySettings env = NetworkProxySettings.fromEnvironment();
        NetworkProxySettings effective = NetworkProxySettings.overrideWith(ui, env);
        return List.of(
                new ProxyField("httpProxy", displayFor(effective.httpProxy()), sourceOf(effective.httpProxy(), ui.httpProxy())),
                new ProxyField("httpsProxy", displayFor(effective.httpsProxy()), sourceOf(effective.httpsProxy(), ui.httpsProxy())),
                new ProxyField("noProxy", effective.noProxy(), sourceOf(effective.noProxy(), ui.noProxy())));
    }

    /** 某代理字段的生效来源(脱敏)。source 取 UI / ENVIRONMENT / NONE，供界面回显标注。 */
    public record ProxyField(String key, String value, String source) {
    }

    /** 生效值的脱敏回显（凭据以掩码显示）。 */
    private String displayFor(String bareUrl) {
        // Masks credentials found through addressForUrl, so an environment proxy's user-info is
        // masked too.
        if (bareUrl == null) {
            return null;
        }
        return NetworkProxySettings.displayWithMask(addressForUrl(bareUrl));
    }

    /** 生效值来源：无值 → NONE；与界面配置相等 → UI；否则 ENVIRONMENT。 */
    private static String sourceOf(String effective, String uiValue) {
        if (effective == null) {
            return "NONE";
        }
        return effective.equals(uiValue) ? "UI" : "ENVIRONMENT";
    }
}
