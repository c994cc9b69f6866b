package com.mivelor.server.maxframe;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** MaxFrame drafts through /api/maxframe: create, lint, check, notebook cells in one kernel, cancel, history. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MaxFrameJobsTest {

    static MaxComputeStandIn maxCompute;

    @LocalServerPort
    int port;

    @Autowired
    ConnectionService connectionService;

    @Autowired
    QueryService queryService;

    final ObjectMapper mapper = new ObjectMapper();
    final HttpClient http = HttpClient.newHttpClient();

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("maxquery-maxframe");
        registry.add("maxquery.data.dir", dir::toString);
        registry.add("maxframe.python.path", () -> Path.of("../stubs/src/main/python").toAbsolutePath().toString());
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
    }

    @AfterAll
    static void stopStandIn() {
        maxCompute.stop();
    }

    HttpRequest request(String method, String path, Object body) throws Exception {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                .build();
    }

    String call(String method, String path, Object body) throws Exception {
        return http.send(request(method, path, body), HttpResponse.BodyHandlers.ofString()).body();
    }

    String runCell(String draftId, String code) throws Exception {
        return call("POST", "/api/maxframe/drafts/" + draftId + "/run-cell", Map.of("expression", code));
    }

    @Test
    void draftIsLintedCheckedRunInItsKernelCancelledAndListed() throws Exception {
        String form = "{\"name\":\"mc\",\"endpoint\":\"http://127.0.0.1:" + maxCompute.port()
                + "/api\",\"project\":\"sales\",\"accessKeyId\":\"ak\",\"accessKeySecret\":\"sk\"}";
        String connectionId = mapper.readTree(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                        + "/api/v1/connections")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body())
                .path("data").path("id").asText();
        var odps = connectionService.getClient(connectionId);
        queryService.getQueryResult(odps, queryService.submitSQL(odps, "CREATE TABLE orders (id BIGINT, item STRING)", "sales"));
        queryService.getQueryResult(odps, queryService.submitSQL(odps, "INSERT INTO orders VALUES (1, 'apple')", "sales"));
        JsonNode draft = mapper.readTree(call("POST", "/api/maxframe/drafts",
                Map.of("connectionId", connectionId, "projectName", "sales", "name", "nb")));
        String id = draft.path("summary").path("id").asText();

        JsonNode lint = mapper.readTree(call("POST", "/api/maxframe/lint", Map.of("source", "def f(:\n  pass\n")));
        assertThat(lint.path("diagnostics").findValuesAsText("severity")).contains("error");
        assertThat(call("POST", "/api/maxframe/drafts/" + id + "/check", null)).contains("CHECK_OK");

        assertThat(runCell(id, "import maxframe.dataframe as md\nfrom maxframe.session import new_session\n"
                + "session = new_session()\ndf = md.read_odps_table('orders')")).contains("CELL_OK");
        assertThat(runCell(id, "print(df.head(10).execute().fetch())")).contains("{\"line\":\"1   apple\"}");

        CompletableFuture<HttpResponse<Stream<String>>> slow = http.sendAsync(request("POST",
                "/api/maxframe/drafts/" + id + "/run-cell", Map.of("expression", "import time\ntime.sleep(30)")),
                HttpResponse.BodyHandlers.ofLines());
        Iterator<String> lines = slow.get().body().iterator();
        String runId = mapper.readTree(lines.next().equals("event:session") ? lines.next().substring(5) : "{}")
                .path("runId").asText();
        assertThat(http.send(request("DELETE", "/api/maxframe/runs/" + runId, null),
                HttpResponse.BodyHandlers.discarding()).statusCode()).isEqualTo(204);
        StringBuilder rest = new StringBuilder();
        lines.forEachRemaining(rest::append);
        assertThat(rest).contains("CANCELLED");

        JsonNode history = mapper.readTree(call("GET", "/api/maxframe/drafts/" + id + "/run-history", null));
        assertThat(history.findValuesAsText("status")).contains("CHECK_OK", "CELL_OK", "CANCELLED");
    }
}
