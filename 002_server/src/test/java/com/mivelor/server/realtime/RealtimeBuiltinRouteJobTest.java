/*
 * Starts the full server with a MaxComputeStandIn and a TLS RealtimeStandIn gateway given its
 * port, and routes the server's MaxCompute OpenAPI URL to the gateway through a dynamic property.
 * It then drives one voice turn through the server's realtime WebSocket. Before connecting, the
 * test sets built-in AI with an empty URL and key, adds a MaxCompute connection, and enables the
 * agent in text mode. It sends a user message and response.create, then waits for
 * response.text.done with the reply.
 */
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
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A voice session on the built-in model with no AIGC key: the relay signs the MaxCompute gateway's realtime
 * handshake with the connection's keys and a turn comes back through the stand-in over TLS, as start.sh runs it.
 */
class RealtimeBuiltinRouteJobTest extends StartedServerTest {

    /**
     * Static because DynamicPropertySource runs before the Spring context exists and AfterAll must
     * reach the same instances.
     */
    static MaxComputeStandIn maxCompute;
    static RealtimeStandIn gateway;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // the build's stand-in key, whose certificate the tests' JVM trusts as start.sh's server does
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("rt-gateway"));
        // Port 0 picks free ports. The keystore path is relative to the module directory, and the
        // gateway is given the MaxCompute server's port. Both servers must be running before the
        // property supplier is read.
        gateway = RealtimeStandIn.start(0, Path.of("target/standin-tls/standin-tls.p12"), maxCompute.port());
        registry.add("maxquery.maxcompute.openapi-url", () -> "http://127.0.0.1:" + gateway.port());
    }

    @AfterAll
    static void stop() throws Exception {
        // The gateway is closed before the MaxCompute server whose port it was given.
        gateway.close();
        maxCompute.stop();
    }

    @Test
    void builtinModelRelaysATurnWithoutAnAigcKey() throws Exception {
        // Empty apiUrl and apiKey with useBuiltinAI true leave no AIGC key configured.
        call("POST", "/api/v1/ai-config", Map.of("apiUrl", "", "apiKey", "", "model", "qwen-plus", "useBuiltinAI", true));
        // Adds a connection named voice pointing at the local MaxCompute server. Its keys are the
        // ones the relay must use.
        maxComputeConnection(maxCompute.port(), "voice");
        call("PUT", "/api/v1/realtime-agent/config", Map.of("enabled", true, "outputMode", "text"));

        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The handshake carries the X-Session-Token header. The 20-second bound on get fails the
        // test instead of letting it hang.
        WebSocket browser = HttpClient.newHttpClient().newWebSocketBuilder().header("X-Session-Token", "test-token")
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/api/v1/realtime-agent/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        events.add(data.toString());
                        // The JDK WebSocket delivers messages only on demand, so without
                        // request(1) the listener would receive just the first event.
                        ws.request(1);
                        // Returning null tells the WebSocket that the data may be released as soon
                        // as this returns.
                        return null;
                    }
                }).get(20, TimeUnit.SECONDS);
        browser.sendText("{\"type\":\"conversation.item.create\",\"item\":{\"type\":\"message\",\"role\":\"user\","
                + "\"content\":[{\"type\":\"input_text\",\"text\":\"hello gateway\"}]}}", true).get();
        browser.sendText("{\"type\":\"response.create\"}", true).get();

        String answer = null;
        // Each poll waits up to 20 seconds. The loop stops at the first response.text.done event,
        // or when nothing arrives in time, in which case answer stays null and the final assertion
        // fails. No event before that may be an error.
        for (String event; answer == null && (event = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            assertThat(event).doesNotContain("\"type\":\"error\"");
            answer = event.contains("response.text.done") ? event : null;
        }
        assertThat(answer).contains("You said: hello gateway (2 words)");
        browser.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get();
    }
}
