package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.Odps;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The studio's jobs through its HTTP API, against the MaxCompute stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StudioJobsTest {

    static MaxComputeStandIn maxCompute;

    @LocalServerPort
    int port;

    @Autowired
    ConnectionService connectionService;

    @Autowired
    QueryService queryService;

    final ObjectMapper mapper = new ObjectMapper();

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("maxquery-studio");
        registry.add("maxquery.data.dir", dir::toString);
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
    }

    @AfterAll
    static void stopStandIn() {
        maxCompute.stop();
    }

    JsonNode call(String method, String path, String connectionId, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (connectionId != null) {
            request.header("X-Connection-Id", connectionId);
        }
        return mapper.readTree(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Saves a MaxCompute connection to the stand-in and runs one statement in it. */
    String maxComputeConnection(String project, String ddl) throws Exception {
        String form = "{\"name\":\"mc\",\"endpoint\":\"http://127.0.0.1:" + maxCompute.port()
                + "/api\",\"project\":\"" + project + "\",\"accessKeyId\":\"ak\",\"accessKeySecret\":\"sk\"}";
        assertThat(call("POST", "/api/v1/connections/test", null, form).path("data").path("name").asText()).isEqualTo(project);
        JsonNode saved = call("POST", "/api/v1/connections", null, form);
        assertThat(saved.path("data").path("connected").asBoolean()).isTrue();
        String id = saved.path("data").path("id").asText();
        Odps odps = connectionService.getClient(id);
        queryService.getQueryResult(odps, queryService.submitSQL(odps, ddl, project));
        return id;
    }

    @Test
    void maxComputeConnectionCatalogAndTable() throws Exception {
        String id = maxComputeConnection("sales", "CREATE TABLE orders (id BIGINT, item STRING) PARTITIONED BY (ds STRING)");
        Odps odps = connectionService.getClient(id);
        queryService.getQueryResult(odps, queryService.submitSQL(odps,
                "INSERT INTO orders PARTITION (ds='1') VALUES (1, 'apple'), (2, 'pear')", "sales"));

        assertThat(call("GET", "/api/v1/connections", null, null).path("data").findValuesAsText("id")).contains(id);
        JsonNode tables = call("GET", "/api/v1/catalog/tables?project=sales", id, null).path("data").path("tables");
        assertThat(tables.findValuesAsText("name")).containsExactly("orders");

        JsonNode columns = call("GET", "/api/v1/tables/orders/columns?project=sales", id, null).path("data");
        assertThat(columns.findValuesAsText("name")).contains("id", "item", "ds");
        assertThat(call("GET", "/api/v1/tables/orders/metadata?project=sales", id, null).path("data").path("partitioned").asBoolean()).isTrue();
        assertThat(call("GET", "/api/v1/tables/orders/ddl?project=sales", id, null).path("data").path("ddl").asText()).containsIgnoringCase("orders");
        JsonNode preview = call("GET", "/api/v1/tables/orders/preview?project=sales&limit=10", id, null).path("data");
        assertThat(preview.path("rows").findValuesAsText("item")).containsExactlyInAnyOrder("apple", "pear");
    }

    /** Runs SQL through the query API and returns its result response. */
    JsonNode runSql(String connectionId, String project, String sql) throws Exception {
        String body = mapper.writeValueAsString(java.util.Map.of("sql", sql, "project", project));
        String instanceId = call("POST", "/api/v1/queries/execute", connectionId, body).path("data").path("instanceId").asText();
        return ((com.fasterxml.jackson.databind.node.ObjectNode) call("GET", "/api/v1/queries/" + instanceId + "/result",
                connectionId, null)).put("instanceId", instanceId);
    }

    @Test
    void sqlRunsWithStatusProgressLogsAndHistory() throws Exception {
        String id = maxComputeConnection("web", "CREATE TABLE visits (id BIGINT, page STRING)");
        runSql(id, "web", "INSERT INTO visits VALUES (1, 'home'), (2, 'cart')");

        JsonNode result = runSql(id, "web", "SELECT page FROM visits ORDER BY id");
        String instanceId = result.path("instanceId").asText();
        assertThat(result.path("data").path("rows").findValuesAsText("page")).containsExactly("home", "cart");
        JsonNode status = call("GET", "/api/v1/queries/" + instanceId + "/status", id, null).path("data");
        assertThat(status.path("status").asText() + "/" + status.path("terminationStatus").asText()).isEqualTo("TERMINATED/Success");
        assertThat(call("GET", "/api/v1/queries/" + instanceId + "/progress", id, null).path("data")).isNotEmpty();
        assertThat(call("GET", "/api/v1/queries/" + instanceId + "/fetch-status", id, null).path("data").path("phase").asText()).isEqualTo("DONE");
        HttpRequest logs = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/queries/" + instanceId + "/logs/stream")).build();
        try (var lines = HttpClient.newHttpClient().send(logs, HttpResponse.BodyHandlers.ofLines()).body()) {
            assertThat(lines.filter(l -> l.startsWith("data:")).findFirst().orElse("")).contains("returned 2 rows");
        }

        JsonNode failed = runSql(id, "web", "SELECT page FROM missing_table");
        assertThat(failed.path("status").asInt()).isEqualTo(500);
        assertThat(failed.path("message").asText()).contains("missing_table");

        JsonNode history = call("GET", "/api/v1/storage/history?connectionId=" + id, null, null).path("data");
        assertThat(history.findValuesAsText("status")).containsExactly("failed", "success", "success");
        assertThat(history.get(1).path("sqlText").asText()).isEqualTo("SELECT page FROM visits ORDER BY id");
    }

    @Test
    void sqlFilesAreSavedVersionedAndDiffed() throws Exception {
        call("POST", "/api/v1/storage/files/save", null, "{\"path\":\"q/a.sql\",\"content\":\"select 1;\"}");
        call("POST", "/api/v1/storage/files/versions/snapshot", null, "{\"path\":\"q/a.sql\"}");
        call("POST", "/api/v1/storage/files/save", null, "{\"path\":\"q/a.sql\",\"content\":\"select 2;\"}");
        call("POST", "/api/v1/storage/files/versions/snapshot", null, "{\"path\":\"q/a.sql\"}");

        assertThat(call("GET", "/api/v1/storage/files/content?path=q/a.sql", null, null).path("data").asText()).isEqualTo("select 2;");
        JsonNode versions = call("GET", "/api/v1/storage/files/versions?path=q/a.sql", null, null).path("data");
        assertThat(versions).hasSize(2);
        JsonNode diff = call("GET", "/api/v1/storage/files/versions/diff?id1=" + versions.get(0).path("id").asText()
                + "&id2=" + versions.get(1).path("id").asText(), null, null).path("data");
        assertThat(diff.path("left").path("content").asText()).isEqualTo("select 2;");
        assertThat(diff.path("right").path("content").asText()).isEqualTo("select 1;");
    }
}
