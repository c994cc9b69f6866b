package com.mivelor.server.mixcompute;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A MixCompute pipeline through /api/v1/mixcompute on a table of the MaxCompute stand-in. */
class MixComputeJobsTest extends StartedServerTest {

    static MaxComputeStandIn maxCompute;

    @BeforeAll
    static void startStandIn() throws Exception {
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
    }

    @AfterAll
    static void stopStandIn() {
        maxCompute.stop();
    }

    @Test
    void taskIsCreatedPreviewedAndPublishedOnTheTable() throws Exception {
        String connectionId = maxComputeConnection(maxCompute.port(), "sales", "CREATE TABLE orders (id BIGINT, item STRING)",
                "INSERT INTO orders VALUES (1, 'apple')");

        String taskId = call("POST", "/api/v1/mixcompute/tasks", "{\"connectionId\":\"" + connectionId
                + "\",\"project\":\"sales\",\"tableName\":\"orders\"}").path("id").asText();
        // The pipeline reads item, passes it through upper_case and writes it back to item, with
        // id as the primary key.
        call("PUT", "/api/v1/mixcompute/tasks/" + taskId, """
                {"pkColumns":["id"],"pipeline":{"nodes":[
                  {"id":"c1","type":"column","data":{"columnName":"item","columnType":"string"}},
                  {"id":"o1","type":"operator","data":{"operatorId":"upper_case"}},
                  {"id":"c2","type":"column","data":{"columnName":"item","columnType":"string"}}],
                 "edges":[{"source":"c1","target":"o1"},{"source":"o1","target":"c2"}]}}""");

        JsonNode preview = call("GET", "/api/v1/mixcompute/tasks/" + taskId + "/preview-sql", null);
        // The column chain becomes UPPER(item) AS item, with the key column id selected first.
        assertThat(preview.path("sql").asText()).contains("SELECT id, UPPER(item) AS item");

        assertThat(call("POST", "/api/v1/mixcompute/tasks/" + taskId + "/publish", null).path("instanceId").asText())
                .isNotBlank();
        JsonNode task = null;
        // Reads at most 100 times, 100 ms apart. The body runs at least once, so task is never
        // null at the asserts.
        for (int i = 0; i < 100; i++) {
            task = call("GET", "/api/v1/mixcompute/tasks/" + taskId, null);
            if (!task.path("executionSteps").findValuesAsText("status").contains("running")) break;
            Thread.sleep(100);
        }
        assertThat(task.path("executionSteps").findValuesAsText("status")).containsExactly("success");
        // The table now holds APPLE where apple was seeded.
        assertThat(sql(connectionId, "sales", "SELECT item FROM orders").getRows()).containsExactly(java.util.Map.of("item", "APPLE"));
    }
}
