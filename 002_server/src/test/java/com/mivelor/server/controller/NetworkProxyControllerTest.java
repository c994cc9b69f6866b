/*
 * Runs two checks on the started server. The first is that the proxy setting round-trips through
 * PUT and GET. The second is that the telemetry update-context endpoint and the shutdown handler
 * answer only a caller that sends the native token header. The shutdown handler is built directly,
 * with a latch countdown as its exit action, so the test can see that exiting was triggered.
 */
package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivelor.server.StartedServerTest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;

class NetworkProxyControllerTest extends StartedServerTest {

    @Test
    void savesTheProxySettingAndReadsItBack() throws Exception {
        // A proxy host and port plus a no-proxy entry. The read-back must show both the host and
        // the port 3128.
        String body = "{\"httpProxy\":\"http://127.0.0.1:3128\",\"noProxy\":\"localhost\"}";
        try {
            assertThat(send(json("PUT", "/api/v1/network/proxy", body)).body()).contains("\"success\":true");
            assertThat(get("/api/v1/network/proxy").body()).contains("3128").contains("127.0.0.1");
        } finally {
            send(json("PUT", "/api/v1/network/proxy", "{}")); // the started server is shared with the other tests
        }
    }

    @Test
    void telemetryContextAndShutdownAnswerOnlyTheNativeCaller() throws Exception {
        assertThat(get("/api/v1/telemetry/update-context").statusCode()).isEqualTo(403);
        // With the native token header the same endpoint answers, and the body must report enabled
        // true and a ds field.
        assertThat(send(request("/api/v1/telemetry/update-context").header("X-MaxQuery-Native-Token", "native-token")
                .GET()).body()).contains("\"enabled\":true").contains("\"ds\"");

        CountDownLatch exited = new CountDownLatch(1);
        // The constructor gets the session token, the native token and the exit action, in the
        // order the requests below rely on.
        ShutdownController shutdown = new ShutdownController("test-token", "native-token", exited::countDown);
        MockHttpServletRequest call = new MockHttpServletRequest("POST", "/api/v1/shutdown");
        call.addHeader("X-Session-Token", "test-token");
        // A session token alone is not enough, and the call throws ResponseStatusException.
        assertThatThrownBy(() -> shutdown.shutdown(call)).isInstanceOf(ResponseStatusException.class);
        call.addHeader("X-MaxQuery-Native-Token", "native-token");
        // The same request, now with both headers, gets exiting true. The latch is then awaited
        // for up to 5 seconds for the exit action to run.
        assertThat(shutdown.shutdown(call).getData()).containsEntry("exiting", true);
        assertThat(exited.await(5, TimeUnit.SECONDS)).isTrue();
    }
}
