/*
 * Covers proxy settings kept in a SQLite preference table. The password is masked when shown, kept
 * when the mask is saved back, handed out for hosts not on the bypass list, and percent-encoded in
 * subprocess environment URLs. It also checks probing a listening local socket and port 1, and
 * address parsing that refuses a SOCKS scheme without echoing its password.
 */
package com.mivelor.server.network;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.util.SecurityUtil;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class NetworkProxyServiceTest {

    @TempDir
    Path dir;

    private NetworkProxyService service() {
        SecurityUtil.useKeyDirectory(dir);
        // Keeps one connection open across uses, and the table is created by hand before the
        // service is built.
        JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource("jdbc:sqlite:" + dir.resolve("db.sqlite"), true));
        jdbc.execute("CREATE TABLE user_preferences (key TEXT PRIMARY KEY, value TEXT)");
        return new NetworkProxyService(new PreferenceRepository(jdbc));
    }

    @Test
    void savedProxyIsMaskedReusedOnResaveAndProbed() throws Exception {
        NetworkProxyService proxies = service();
        try (ServerSocket proxy = new ServerSocket(0)) {
            String address = "127.0.0.1:" + proxy.getLocalPort();
            // Saves with the bypass list localhost,.corp, user alice and password pa:ss.
            NetworkProxySettings shown = proxies.save(address, null, "localhost,.corp", "alice", "pa:ss", null, null);

            assertThat(shown.httpProxy()).isEqualTo("http://alice:" + NetworkProxySettings.MASK + "@" + address);
            // a re-save with the mask keeps the stored password
            proxies.save(address, null, "localhost,.corp", "alice", NetworkProxySettings.MASK, null, null);
            assertThat(proxies.credentialsFor("https://service.example.com/api").password()).isEqualTo("pa:ss");
            // The colon in pa:ss becomes %3A so the URL still parses.
            assertThat(proxies.subprocessProxyEnv()).containsEntry("HTTPS_PROXY", "http://alice:pa%3Ass@" + address);
            // db.corp matches the .corp bypass entry, so no credentials are returned.
            assertThat(proxies.credentialsFor("http://db.corp/x")).isNull();

            NetworkProxyService.ProbeResult probe = proxies.probe(null);
            assertThat(probe.reachable()).isTrue();
            assertThat(probe.proxy()).isEqualTo("http://" + address);
        }
        assertThat(proxies.probe("127.0.0.1:1").reachable()).isFalse();
    }

    @Test
    void proxyAddressesAreNormalizedAndRejectedWithoutEchoingCredentials() {
        // A bare host gets the http scheme and port 80.
        assertThat(NetworkProxySettings.normalize("proxy.local", "HTTP_PROXY")).isEqualTo("http://proxy.local:80");
        // %40 decodes to @ in the user, the host is lowercased and the trailing slash is dropped.
        assertThat(NetworkProxySettings.parse("https://u%40x:p@Proxy.Local:8443/", "HTTPS_PROXY"))
                .isEqualTo(new NetworkProxySettings.ProxyAddress("https://proxy.local:8443", "u@x", "p"));
        org.assertj.core.api.Assertions.assertThatThrownBy(() -> NetworkProxySettings.parse("socks5://u:secret@h:1", "HTTP_PROXY"))
                .isInstanceOf(IllegalArgumentException.class).message().doesNotContain("secret");
    }
}
