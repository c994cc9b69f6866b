package com.mivelor.server.maxframe;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;

import java.net.http.HttpClient;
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
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** MaxFrame drafts through /api/maxframe: create, lint, check, notebook cells in one kernel, cancel, history. */
class MaxFrameJobsTest extends StartedServerTest {

    static MaxComputeStandIn maxCompute;

    /**
     * A plain client is used where the test needs the stream line by line or the bare status code.
     */
    final HttpClient http = HttpClient.newHttpClient();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // The Python path points at the stubs' Python sources, made absolute from the working
        // directory.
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

    /** The runs stream their answer as server-sent events, so text reads it as it is. */
    String text(String method, String path, Object body) throws Exception {
        return send(json(method, path, body)).body();
    }

    String runCell(String draftId, String code) throws Exception {
        return text("POST", "/api/maxframe/drafts/" + draftId + "/run-cell", Map.of("expression", code));
    }

    @Test
    void draftIsLintedCheckedRunInItsKernelCancelledAndListed() throws Exception {
        String connectionId = maxComputeConnection(maxCompute.port(), "sales",
                "CREATE TABLE orders (id BIGINT, item STRING)", "INSERT INTO orders VALUES (1, 'apple')");
        JsonNode draft = call("POST", "/api/maxframe/drafts",
                Map.of("connectionId", connectionId, "projectName", "sales", "name", "nb"));
        String id = draft.path("summary").path("id").asText();

        // def f(: is a syntax error, so at least one diagnostic has severity error.
        JsonNode lint = call("POST", "/api/maxframe/lint", Map.of("source", "def f(:\n  pass\n"));
        assertThat(lint.path("diagnostics").findValuesAsText("severity")).contains("error");
        assertThat(text("POST", "/api/maxframe/drafts/" + id + "/check", null)).contains("CHECK_OK");

        assertThat(runCell(id, "import maxframe.dataframe as md\nfrom maxframe.session import new_session\n"
                + "session = new_session()\ndf = md.read_odps_table('orders')")).contains("CELL_OK");
        // df comes from the previous cell, and its printed row arrives as a JSON line event.
        assertThat(runCell(id, "print(df.head(10).execute().fetch())")).contains("{\"line\":\"1   apple\"}");

        // A secret granted after the kernel started is read through the secrets URL, past the session-token filter.
        call("POST", "/api/v1/secrets", Map.of("name", "API_KEY", "value", "k-42", "draftId", id));
        // The cell reads the secrets URL and tokens from its environment, posts the name API_KEY
        // and prints the value it gets back.
        assertThat(runCell(id, "import os, json, urllib.request as u\nreq = u.Request(os.environ['MAXQUERY_SECRETS_URL'] + '/get', "
                + "json.dumps({'token': os.environ['MAXQUERY_SECRETS_TOKEN'], 'name': 'API_KEY'}).encode(), "
                + "{'Content-Type': 'application/json', 'X-Session-Token': os.environ['MAXQUERY_SESSION_TOKEN']})\n"
                + "print(json.load(u.urlopen(req))['value'])")).contains("{\"line\":\"k-42\"}");

        // Sent asynchronously with a line handler so the run id can be read while the 30-second
        // sleep is still running.
        CompletableFuture<HttpResponse<Stream<String>>> slow = http.sendAsync(json("POST",
                "/api/maxframe/drafts/" + id + "/run-cell", Map.of("expression", "import time\ntime.sleep(30)")).build(),
                HttpResponse.BodyHandlers.ofLines());
        Iterator<String> lines = slow.get().body().iterator();
        // Expects an event:session line followed by data:{...}, where substring(5) drops the data:
        // prefix. Any other first line parses {} and gives an empty run id.
        String runId = mapper.readTree(lines.next().equals("event:session") ? lines.next().substring(5) : "{}")
                .path("runId").asText();
        assertThat(http.send(json("DELETE", "/api/maxframe/runs/" + runId, null).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode()).isEqualTo(204);
        StringBuilder rest = new StringBuilder();
        // Reads to the end of the stream, which must include CANCELLED.
        lines.forEachRemaining(rest::append);
        assertThat(rest).contains("CANCELLED");

        JsonNode history = call("GET", "/api/maxframe/drafts/" + id + "/run-history", null);
        assertThat(history.findValuesAsText("status")).contains("CHECK_OK", "CELL_OK", "CANCELLED");
        // The cell that fetched rows keeps its instance (in its dagJson, the run's metadata) and its printed preview.
        assertThat(history.findValues("previewJson").stream().filter(p -> p.asText().contains("1   apple")).toList())
                .hasSize(1);
        // Matches a dagJson holding "instanceId":" followed by a word character.
        assertThat(history.findValuesAsText("dagJson")).anyMatch(d -> d.matches(".*\"instanceId\":\"\\w+.*"));
    }
}
