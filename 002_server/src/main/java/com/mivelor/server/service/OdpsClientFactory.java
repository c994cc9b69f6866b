/*
 * Builds Aliyun ODPS clients that all carry one User-Agent string and, when a NetworkProxyService
 * bean exists, that service's proxy settings. The constructor resolves the application version,
 * then builds the User-Agent from the version, the OS name, a local IPv4 address and the host
 * name. Each piece is computed once and kept in static volatile fields, so every instance in the
 * JVM shares the first values found. createOdpsClient validates its arguments and configures a
 * client, and createMetadataClient derives a second client from an already configured one, with
 * short timeouts and no retries.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.rest.RestClient;
import com.mivelor.server.network.NetworkProxyService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * ODPS 客户端工厂
 * 统一管理 ODPS 客户端创建逻辑，确保所有连接使用统一的 User-Agent
 * 内置代理支持：当 NetworkProxyService 可用时自动应用
 */
@Component
public class OdpsClientFactory {

    private static final Logger log = LoggerFactory.getLogger(OdpsClientFactory.class);

    // 缓存应用版本号
    private static volatile String cachedAppVersion;

    private final String appVersion;
    private final String userAgent;
    /**
     * Lazy provider: the proxy service is looked up on every createOdpsClient call, and a missing
     * bean only means that no proxy settings are applied.
     */
    private final ObjectProvider<NetworkProxyService> proxyServiceProvider;

    // 缓存系统信息
    private static volatile String cachedUserAgent;

    /**
     * Filled by getOsName, getUserIp and getHostname under the class monitor and never cleared, so
     * host or network changes after the first build are not picked up.
     */
    private static volatile String cachedOsName;
    private static volatile String cachedUserIp;
    private static volatile String cachedHostname;

    /**
     * 构造函数，初始化并缓存 User-Agent
     * 从 JAR MANIFEST 自动读取版本号
     */
    public OdpsClientFactory(@Value("${maxquery.app.version:1.6.26-dev}") String fallbackVersion,
                             ObjectProvider<NetworkProxyService> proxyServiceProvider) {
        this.appVersion = resolveVersion(fallbackVersion);
        // Must run after appVersion is assigned, because buildUserAgent formats that instance
        // field into the string.
        this.userAgent = buildUserAgent();
        this.proxyServiceProvider = proxyServiceProvider;

        log.info("ODPS Client Factory initialized, version: {}, User-Agent: {}",
                appVersion, userAgent);
    }

    /**
     * 解析版本号：优先从 MANIFEST 读取，其次使用配置的 fallback
     */
    private String resolveVersion(String fallbackVersion) {
        // Double-checked locking on the static volatile field: the unlocked read serves the common
        // case, and the re-check inside the lock keeps two concurrent constructors from resolving
        // it twice; the first resolved value wins for later instances, whatever fallback they
        // pass.
        if (cachedAppVersion != null) {
            return cachedAppVersion;
        }

        synchronized (OdpsClientFactory.class) {
            if (cachedAppVersion == null) {
                // The implementation version comes from the JAR manifest; when classes run
                // unpacked, the package or its version can be null, and null or a blank value
                // falls back to the configured property.
                Package pkg = OdpsClientFactory.class.getPackage();
                String implVersion = pkg != null ? pkg.getImplementationVersion() : null;

                if (implVersion != null && !implVersion.isBlank()) {
                    cachedAppVersion = implVersion;
                } else {
                    cachedAppVersion = fallbackVersion;
                }
            }
        }
        return cachedAppVersion;
    }

    /**
     * 构建 User-Agent 字符串
     * 格式: MaxQuery/{version} {osName}({userIp}/{hostname})
     * 例如: MaxQuery/1.6.26 Mac-OS-X(192.168.1.1/my-host)
     */
    private String buildUserAgent() {
        if (cachedUserAgent != null) {
            return cachedUserAgent;
        }

        // The getters called below synchronize on the same class monitor; Java monitors are
        // reentrant, so holding the lock here does not block them.
        synchronized (OdpsClientFactory.class) {
            if (cachedUserAgent == null) {
                String osName = getOsName();
                String hostname = getHostname();
                String userIp = getUserIp();

                cachedUserAgent = String.format("MaxQuery/%s %s(%s/%s)",
                        appVersion, osName, userIp, hostname);
            }
        }
        return cachedUserAgent;
    }

    /**
     * 获取系统名称
     */
    private String getOsName() {
        if (cachedOsName == null) {
            synchronized (OdpsClientFactory.class) {
                if (cachedOsName == null) {
                    // Spaces become hyphens so the OS name stays one token, e.g. "Mac OS X"
                    // becomes "Mac-OS-X"; a missing property yields "Unknown".
                    cachedOsName = System.getProperty("os.name", "Unknown")
                            .replace(" ", "-");
                }
            }
        }
        return cachedOsName;
    }

    private String getHostname() {
        if (cachedHostname != null) {
            return cachedHostname;
        }

        synchronized (OdpsClientFactory.class) {
            if (cachedHostname == null) {
                try {
                    String hostname = InetAddress.getLocalHost().getHostName();

                    // A host name with CJK ideographs is replaced by "unknown-host", and any
                    // failure to resolve the local host stores "localhost" instead.
                    if (!containsHanBlock(hostname)) {
                        cachedHostname = hostname;
                    } else {
                        cachedHostname = "unknown-host";
                        log.debug("Hostname contains Chinese characters, using default");
                    }
                } catch (Exception e) {
                    cachedHostname = "localhost";
                    log.debug("Failed to get hostname, using localhost", e);
                }
            }
        }
        return cachedHostname;
    }

    private String getUserIp() {
        if (cachedUserIp != null) {
            return cachedUserIp;
        }

        synchronized (OdpsClientFactory.class) {
            if (cachedUserIp == null) {
                try {
                    // A value is cached whatever happens: on any exception the loopback literal is
                    // stored and kept for the life of the JVM.
                    cachedUserIp = getCurrentIp().getHostAddress();
                } catch (Exception e) {
                    cachedUserIp = "127.0.0.1";
                    log.debug("Failed to get host address, using 127.0.0.1", e);
                }
            }
        }
        return cachedUserIp;
    }

    private InetAddress getCurrentIp() throws UnknownHostException {
        try {
            Enumeration<NetworkInterface> networkInterfaces =
                    NetworkInterface.getNetworkInterfaces();
            // Returns the first address, in interface enumeration order, that is IPv4 and neither
            // loopback nor link-local; on machines with several adapters the result depends on
            // that order.
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                Enumeration<InetAddress> nias = ni.getInetAddresses();
                while (nias.hasMoreElements()) {
                    InetAddress ia = nias.nextElement();
                    if (!ia.isLinkLocalAddress() && !ia.isLoopbackAddress()
                            && ia instanceof Inet4Address) {
                        return ia;
                    }
                }
            }
        } catch (SocketException e) {
            // fallback
        }
        // Reached when no interface has such an address or enumeration fails; getLocalHost may
        // itself throw, which getUserIp catches.
        return InetAddress.getLocalHost();
    }

    private boolean containsHanBlock(String s) {
        // Walks by code point rather than by char, so supplementary characters such as Extension B
        // are tested as one value; a surrogate pair advances i by 2.
        for (int i = 0; i < s.length(); ) {
            int codepoint = s.codePointAt(i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codepoint);

            i += Character.charCount(codepoint);

            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                    block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                    block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建配置好的 ODPS 客户端
     *
     * @param account  ODPS 账户
     * @param endpoint ODPS endpoint
     * @param project  项目名
     * @return 配置好的 Odps 客户端
     */
    public Odps createOdpsClient(Account account, String endpoint, String project) {
        // Checked in the order project, account, endpoint; whitespace-only strings count as empty,
        // so "  " is rejected the same as null.
        if (project == null || project.trim().isEmpty()) {
            throw new IllegalArgumentException("Project 不能为空");
        }

        if (account == null) {
            throw new IllegalArgumentException("Account 不能为 null");
        }

        if (endpoint == null || endpoint.trim().isEmpty()) {
            throw new IllegalArgumentException("Endpoint 不能为空");
        }

        log.debug("创建 ODPS 客户端: endpoint={}, project={}", endpoint, project);

        Odps odps = new Odps(account);
        odps.setEndpoint(endpoint);
        odps.setDefaultProject(project);
        // A failure here is only logged, and the client is still returned without the custom
        // User-Agent.
        try {
            odps.setUserAgent(userAgent);
            log.debug("已设置 ODPS User-Agent: {}", userAgent);
        } catch (Exception e) {
            log.warn("设置 ODPS User-Agent 失败: {}", e.getMessage());
        }

        // 应用代理配置（如果可用）
        NetworkProxyService proxyService = proxyServiceProvider.getIfAvailable();
        if (proxyService != null) {
            proxyService.applyTo(odps);
        }

        return odps;
    }

    /**
     * 创建 metadata 专用的 Odps 客户端（短超时、不重试）。
     *
     * @param source 已配置好的 Odps 客户端（从中复制配置）
     */
    public Odps createMetadataClient(Odps source) {
        // The copy constructor carries over the source's settings; the limits below are then set
        // on the copy's REST client.
        Odps client = new Odps(source);
        // The STS account and the proxy are copied explicitly, in addition to the copy
        // constructor; the proxy credential is served by the JVM authenticator.
        client.setAppStsAccount(source.getAppStsAccount());
        RestClient rest = client.getRestClient();
        rest.setProxy(source.getRestClient().getProxy());
        // Connect timeout 10, read timeout 60 and zero retries make a failing metadata call error
        // on its first attempt instead of retrying.
        rest.setConnectTimeout(10);
        rest.setReadTimeout(60);
        rest.setRetryTimes(0);
        return client;
    }

    /**
     * 获取应用版本号
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * 获取缓存的 User-Agent 字符串
     */
    public String getUserAgent() {
        return userAgent;
    }
}
