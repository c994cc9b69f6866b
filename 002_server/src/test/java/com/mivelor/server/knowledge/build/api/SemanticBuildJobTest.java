package com.mivelor.server.knowledge.build.api;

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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** A semantic pack drafted from a stand-in table with light sampling, then published and compiled. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SemanticBuildJobTest {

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
        Path dir = Files.createTempDirectory("maxquery-semantic");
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

    JsonNode post(String path, Object body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))).build();
        return mapper.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** A connection to the stand-in whose project has a partitioned fact table with two rows. */
    String shopConnection(String project) throws Exception {
        JsonNode saved = post("/api/v1/connections", Map.of("name", "mc", "endpoint",
                "http://127.0.0.1:" + maxCompute.port() + "/api", "project", project, "accessKeyId", "ak", "accessKeySecret", "sk"));
        String connectionId = saved.path("data").path("id").asText();
        Odps odps = connectionService.getClient(connectionId);
        queryService.getQueryResult(odps, queryService.submitSQL(odps,
                "CREATE TABLE fact_orders (order_id BIGINT, user_id BIGINT, pay_amount DOUBLE, channel STRING) PARTITIONED BY (ds STRING)", project));
        queryService.getQueryResult(odps, queryService.submitSQL(odps,
                "INSERT INTO fact_orders PARTITION (ds='20260101') VALUES (1, 7, 12.5, 'app'), (2, 8, 3.0, 'web')", project));
        return connectionId;
    }

    @Test
    void draftFromStandInTableThenPublishAndCompile() throws Exception {
        String connectionId = shopConnection("shop");

        JsonNode draft = post("/api/v1/semantic/build/draft", Map.of("domain", "shop_orders", "name", "Shop orders",
                "connectionId", connectionId, "project", "shop", "selectedTables", List.of("fact_orders"), "samplingMode", "LIGHT"));
        assertThat(draft.path("success").asBoolean()).as(draft.toString()).isTrue();
        JsonNode data = draft.path("data");
        assertThat(data.path("metadataSummary").path("columnsScanned").asInt()).isEqualTo(5);
        assertThat(data.path("samplingSummary").path("totalRows").asInt()).isEqualTo(2);
        assertThat(data.path("docs").path("entities").toString()).contains("pay_amount");

        JsonNode published = post("/api/v1/semantic/build/publish", Map.of("buildId", data.path("buildId").asText(),
                "domain", "shop_orders", "finalDocs", mapper.convertValue(data.path("docs"), Map.class), "compileAfterPublish", true));
        assertThat(published.path("success").asBoolean()).as(published.toString()).isTrue();
        assertThat(published.path("data").path("writtenFiles").toString()).contains("pack.json");
    }

    JsonNode task(String taskId) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/semantic/build/tasks/" + taskId)).build();
        JsonNode data = mapper.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).path("data");
        for (int i = 0; i < 100 && "RUNNING".equals(data.path("status").asText()); i++) {
            Thread.sleep(100);
            data = mapper.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).path("data");
        }
        return data;
    }

    @Test
    void buildTaskRunsThroughItsUserStepsToTheEnd() throws Exception {
        String connectionId = shopConnection("mall");
        String taskId = post("/api/v1/semantic/build/tasks", Map.of("domain", "mall_orders", "connectionId", connectionId,
                "project", "mall", "selectedTables", List.of("fact_orders"), "samplingMode", "light")).path("data").path("taskId").asText();
        assertThat(task(taskId).path("waitReason").asText()).isEqualTo("confirm_tables");
        post("/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 1, "finalTables", List.of("fact_orders")));
        assertThat(task(taskId).path("waitReason").asText()).isEqualTo("start_enhance");
        post("/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 3, "enhanceScope", List.of()));
        assertThat(task(taskId).path("waitReason").asText()).isEqualTo("final_review");
        post("/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 5));
        JsonNode done = task(taskId);
        assertThat(done.path("status").asText()).as(done.toString()).isEqualTo("COMPLETED");
    }
}
