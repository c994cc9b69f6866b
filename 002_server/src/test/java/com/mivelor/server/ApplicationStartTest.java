/*
 * Starts the whole Spring Boot application on a random port, with a session token set and a data
 * directory that does not exist yet. Over plain HTTP it checks that health answers 200 without a
 * token and that another API path answers 401. It also checks that start-up created the
 * connections database inside the data directory.
 */
package com.mivelor.server;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "maxquery.session-token=test-token")
class ApplicationStartTest {

    @LocalServerPort
    int port;

    /**
     * Static because the property source method is static and runs before the context starts. The
     * test reads it afterwards.
     */
    static Path dataDir;

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) throws Exception {
        // a data dir that does not exist yet: start-up creates it with its stores
        dataDir = Files.createTempDirectory("maxquery-test").resolve("data");
        registry.add("maxquery.data.dir", dataDir::toString);
    }

    /**
     * Sends a plain GET with no session token header, so only paths open without a token can
     * return 200. The body is discarded and only the status is kept.
     */
    private int status(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void startsAndAnswersHealthWhileGuardingOtherPaths() throws Exception {
        assertThat(status("/api/v1/health")).isEqualTo(200);
        // Sent without a token, so this guarded path is refused with 401.
        assertThat(status("/api/v1/storage/preferences")).isEqualTo(401);
        assertThat(dataDir.resolve("connections.db")).exists();
    }
}
