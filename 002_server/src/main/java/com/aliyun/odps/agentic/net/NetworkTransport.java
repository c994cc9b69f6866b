package com.aliyun.odps.agentic.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The process-wide outbound network policy: the proxy selector every HTTP client uses, and the
 * environment given to child processes. The host configures both once; clients built here follow
 * later changes because they select through this class on every connection.
 */
public final class NetworkTransport {

    /**
     * Captured once at class load, as the fallback when nothing is configured. It may be null.
     */
    private static final ProxySelector SYSTEM = ProxySelector.getDefault();
    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * Volatile, so the next connection on any thread sees the latest selector without locking.
     */
    private static volatile ProxySelector configured;
    private static volatile Consumer<Map<String, String>> environmentCustomizer = env -> { };

    /**
     * Clients hold this delegate, not the configured selector, so a later configure() reaches
     * clients built earlier.
     */
    private static final ProxySelector DELEGATE = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            ProxySelector selector = configured;
            return selector != null ? selector.select(uri) : systemProxies(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            ProxySelector selector = configured;
            // Connection failures go only to a configured selector. The system one is not told.
            if (selector != null) selector.connectFailed(uri, sa, ioe);
        }
    };

    private NetworkTransport() {
    }

    /** Installs the proxy selector and the child-process environment customizer. */
    public static void configure(ProxySelector selector, Consumer<Map<String, String>> envCustomizer) {
        configured = selector;
        // A null customizer becomes a no-op, so callers never need to check it.
        environmentCustomizer = envCustomizer != null ? envCustomizer : env -> { };
        configurationChanged();
    }

    /** Tells holders of long-lived clients that the settings behind the selector changed. */
    public static void configurationChanged() {
        REVISION.incrementAndGet();
    }

    /** Rises on every change, so a client can tell whether it must be rebuilt. */
    public static long revision() {
        return REVISION.get();
    }

    /** What the JVM's own selector answers, or a direct connection when it has none. */
    public static List<Proxy> systemProxies(URI uri) {
        if (SYSTEM == null) return List.of(Proxy.NO_PROXY);
        List<Proxy> proxies = SYSTEM.select(uri);
        // A null or empty answer means a direct connection.
        return proxies == null || proxies.isEmpty() ? List.of(Proxy.NO_PROXY) : proxies;
    }

    public static ProxySelector proxySelector() {
        return DELEGATE;
    }

    /**
     * The user name and password of an HTTP proxy, taken from the proxy URLs that the configured
     * environment gives child processes; null when the proxy carries none.
     */
    public static PasswordAuthentication proxyCredentials(Proxy proxy) {
        if (proxy == null || !(proxy.address() instanceof InetSocketAddress address)) return null;
        Map<String, String> env = new HashMap<>();
        // The environment is rebuilt on every call, so credentials follow the current
        // configuration.
        environmentCustomizer.accept(env);
        // HTTPS keys come before HTTP, and upper case before lower. The first one that matches the
        // proxy's host and port wins.
        for (String key : List.of("HTTPS_PROXY", "https_proxy", "HTTP_PROXY", "http_proxy")) {
            String value = env.get(key);
            if (value == null || value.isBlank()) continue;
            try {
                URI uri = URI.create(value.contains("://") ? value : "http://" + value);
                // A value without user info, or with another host or port, is skipped. A URL
                // without a port has port -1 and never matches.
                if (uri.getRawUserInfo() == null || !address.getHostString().equalsIgnoreCase(uri.getHost())
                        || address.getPort() != uri.getPort()) {
                    continue;
                }
                // The decoded form is used, so percent escapes in user or password are resolved.
                String info = uri.getUserInfo();
                int colon = info.indexOf(':');
                String user = colon < 0 ? info : info.substring(0, colon);
                // User info without a colon is a user name with an empty password.
                String pass = colon < 0 ? "" : info.substring(colon + 1);
                return new PasswordAuthentication(user, pass.toCharArray());
            } catch (IllegalArgumentException ignored) {
                // A malformed proxy value carries no usable credentials.
            }
        }
        return null;
    }

    /** An HTTP client builder that connects through the configured proxies. */
    public static HttpClient.Builder httpClientBuilder() {
        // A new builder on each call, always bound to the delegate selector.
        return HttpClient.newBuilder().proxy(DELEGATE);
    }

    /** A process builder whose environment carries the configured proxy settings. */
    public static ProcessBuilder processBuilder(List<String> command) {
        ProcessBuilder pb = new ProcessBuilder(command);
        // The customizer edits only the child's environment copy, not this process's.
        environmentCustomizer.accept(pb.environment());
        return pb;
    }

    public static ProcessBuilder processBuilder(String... command) {
        return processBuilder(List.of(command));
    }
}
