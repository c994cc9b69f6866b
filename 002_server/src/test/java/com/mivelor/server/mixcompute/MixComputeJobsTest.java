package com.mivelor.server.mixcompute;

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

/** A MixCompute pipeline through /api/v1/mixcompute on a table of the MaxCompute stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MixComputeJobsTest {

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
        Path dir = Files.createTempDirectory("maxquery-mixcompute");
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

    JsonNode call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return mapper.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void taskIsCreatedPreviewedAndPublishedOnTheTable() throws Exception {
        String form = "{\"name\":\"mc\",\"endpoint\":\"http://127.0.0.1:" + maxCompute.port()
                + "/api\",\"project\":\"sales\",\"accessKeyId\":\"ak\",\"accessKeySecret\":\"sk\"}";
        String connectionId = call("POST", "/api/v1/connections", form).path("data").path("id").asText();
        Odps odps = connectionService.getClient(connectionId);
        queryService.getQueryResult(odps, queryService.submitSQL(odps, "CREATE TABLE orders (id BIGINT, item STRING)", "sales"));

        String taskId = call("POST", "/api/v1/mixcompute/tasks", "{\"connectionId\":\"" + connectionId
                + "\",\"project\":\"sales\",\"tableName\":\"orders\"}").path("id").asText();
        call("PUT", "/api/v1/mixcompute/tasks/" + taskId, """
                {"pkColumns":["id"],"pipeline":{"nodes":[
                  {"id":"c1","type":"column","data":{"columnName":"item","columnType":"string"}},
                  {"id":"o1","type":"operator","data":{"operatorId":"upper_case"}},
                  {"id":"c2","type":"column","data":{"columnName":"item","columnType":"string"}}],
                 "edges":[{"source":"c1","target":"o1"},{"source":"o1","target":"c2"}]}}""");

        JsonNode preview = call("GET", "/api/v1/mixcompute/tasks/" + taskId + "/preview-sql", null);
        assertThat(preview.path("sql").asText()).contains("SELECT id, UPPER(item) AS item");

        assertThat(call("POST", "/api/v1/mixcompute/tasks/" + taskId + "/publish", null).path("instanceId").asText())
                .isNotBlank();
        JsonNode task = null;
        for (int i = 0; i < 100; i++) {
            task = call("GET", "/api/v1/mixcompute/tasks/" + taskId, null);
            if (!task.path("executionSteps").findValuesAsText("status").contains("running")) break;
            Thread.sleep(100);
        }
        assertThat(task.path("executionSteps").findValuesAsText("status")).containsExactly("success");
    }
}
