package com.mivelor.server.realtime;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;
import com.mivelor.stubs.realtime.RealtimeStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A voice session on the built-in model with no AIGC key: the relay signs the MaxCompute gateway's realtime
 * handshake with the connection's keys and a turn comes back through the stand-in over TLS, as start.sh runs it.
 */
class RealtimeBuiltinRouteJobTest extends StartedServerTest {

    static MaxComputeStandIn maxCompute;
    static RealtimeStandIn gateway;
    static SSLContext previous;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("rt-gateway");
        Path keys = dir.resolve("standin-tls.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", "changeit").inheritIO().start();
        assertThat(keytool.waitFor()).isZero();
        maxCompute = MaxComputeStandIn.start(0, dir.resolve("mc"));
        gateway = RealtimeStandIn.start(0, keys, maxCompute.port());
        registry.add("maxquery.maxcompute.openapi-url", () -> "http://127.0.0.1:" + gateway.port());
        // the JDK's trust store plus the stand-in's certificate, as start.sh's -Djavax.net.ssl.trustStore
        KeyStore trust = KeyStore.getInstance(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts")
                .toFile(), "changeit".toCharArray());
        trust.setCertificateEntry("standin", KeyStore.getInstance(keys.toFile(), "changeit".toCharArray())
                .getCertificate("standin"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        previous = SSLContext.getDefault();
        SSLContext.setDefault(context);
    }

    @AfterAll
    static void stop() throws Exception {
        SSLContext.setDefault(previous);
        gateway.close();
        maxCompute.stop();
    }

    @Test
    void builtinModelRelaysATurnWithoutAnAigcKey() throws Exception {
        call("POST", "/api/v1/ai-config", Map.of("apiUrl", "", "apiKey", "", "model", "qwen-plus", "useBuiltinAI", true));
        maxComputeConnection(maxCompute.port(), "voice");
        call("PUT", "/api/v1/realtime-agent/config", Map.of("enabled", true, "outputMode", "text"));

        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        WebSocket browser = HttpClient.newHttpClient().newWebSocketBuilder().header("X-Session-Token", "test-token")
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/api/v1/realtime-agent/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        events.add(data.toString());
                        ws.request(1);
                        return null;
                    }
                }).get(20, TimeUnit.SECONDS);
        browser.sendText("{\"type\":\"conversation.item.create\",\"item\":{\"type\":\"message\",\"role\":\"user\","
                + "\"content\":[{\"type\":\"input_text\",\"text\":\"hello gateway\"}]}}", true).get();
        browser.sendText("{\"type\":\"response.create\"}", true).get();

        String answer = null;
        for (String event; answer == null && (event = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            assertThat(event).doesNotContain("\"type\":\"error\"");
            answer = event.contains("response.text.done") ? event : null;
        }
        assertThat(answer).contains("You said: hello gateway (2 words)");
        browser.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get();
    }
}
