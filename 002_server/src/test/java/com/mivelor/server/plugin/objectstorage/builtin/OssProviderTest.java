/*
 * Checks OssProvider's connection test against a local HTTP server from OssStandIn that serves the
 * bucket reports. It also checks that plain http is refused for a non-loopback custom endpoint.
 * The first test shows that a loopback http endpoint is accepted, that the bucket name comes back
 * as the result name, and that an unknown bucket fails with Bucket not found.
 */
package com.mivelor.server.plugin.objectstorage.builtin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivelor.stubs.oss.OssStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

class OssProviderTest {

    @Test
    void connectionTestsOkOnALoopbackEndpointAndChecksTheBucket() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from getAddress.
        HttpServer oss = OssStandIn.start(0, "reports");
        try {
            String endpoint = "http://127.0.0.1:" + oss.getAddress().getPort();
            Map<String, Object> form = Map.of("customEndpoint", endpoint, "accessKeyId", "ak",
                    "accessKeySecret", "sk", "bucket", "reports");

            assertThat(new OssProvider().testConnection(form).getName()).isEqualTo("reports");
            assertThatThrownBy(() -> new OssProvider().testConnection(Map.of("customEndpoint", endpoint,
                    "accessKeyId", "ak", "accessKeySecret", "sk", "bucket", "missing")))
                    .hasMessageContaining("Bucket not found");
        } finally {
            // Stopping in finally frees the port even when an assertion fails. A delay of 0 stops
            // at once.
            oss.stop(0);
        }
    }

    @Test
    void plainHttpIsRefusedForPublicEndpoints() {
        assertThatThrownBy(() -> OssProvider.effectiveEndpoint(Map.of("customEndpoint", "http://oss.example.invalid")))
                .hasMessageContaining("https://");
    }
}
