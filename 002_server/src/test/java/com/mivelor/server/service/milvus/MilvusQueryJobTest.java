package com.mivelor.server.service.milvus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.milvus.MilvusStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Milvus operations through /api/v1/queries and the catalog, against the Milvus stand-in. */
class MilvusQueryJobTest extends StartedServerTest {

    /**
     * The async endpoint returns rows in data.rows. X-Connection-Id selects which connection runs
     * the script.
     */
    JsonNode run(String connectionId, String script) throws Exception {
        return call(json("POST", "/api/v1/queries/execute-async", Map.of("sql", script))
                .header("X-Connection-Id", connectionId)).path("data").path("rows");
    }

    @Test
    void collectionsRowsFilteredQueryAndNearestSearch() throws Exception {
        try (MilvusStandIn milvus = MilvusStandIn.start(0, "root:Milvus", List.of())) {
            String id = call("POST", "/api/v1/connections/auth", Map.of("name", "mv", "authType", "MILVUS_TOKEN",
                    "formData", Map.of("host", "127.0.0.1", "port", String.valueOf(milvus.port()),
                            "username", "root", "password", "Milvus"))).path("data").path("id").asText();
            // The new collection has only an Int64 id and a 3-wide float vector. "tag" is inserted
            // below without being a declared column.
            run(id, "{\"operation\":\"createCollection\",\"collection\":\"docs\",\"dimension\":3,\"metricType\":\"L2\"}");

            JsonNode tree = call(request("/api/v1/catalog").header("X-Connection-Id", id)).path("data");
            assertThat(tree.findValuesAsText("name")).contains("docs");
            JsonNode columns = call(request("/api/v1/tables/docs/columns?project=default").header("X-Connection-Id", id));
            assertThat(columns.path("data").findValuesAsText("dataType")).containsExactly("Int64", "FloatVector(3)");

            assertThat(run(id, "{\"operation\":\"insert\",\"collection\":\"docs\",\"rows\":[{\"id\":1,\"embedding\":[0,0,0],"
                    + "\"tag\":\"a\"},{\"id\":2,\"embedding\":[1,0,0],\"tag\":\"b\"},{\"id\":3,\"embedding\":[5,5,5],\"tag\":\"a\"}]}")
                    .path(0).path("insert_count").asText()).isEqualTo("3");
            // tag "a" holds ids 1 and 3, and both satisfy id >= 1.
            assertThat(run(id, "{\"operation\":\"query\",\"collection\":\"docs\",\"filter\":\"tag == 'a' and id >= 1\"}")
                    .findValuesAsText("id")).containsExactly("1", "3");
            // L2 scores are squared distances from (0.9,0.1,0): 0.01+0.01 = 0.02 to id 2 and
            // 0.81+0.01 = 0.82 to id 1. So 2 comes first and id 3 is beyond topK.
            JsonNode nearest = run(id, "{\"operation\":\"search\",\"collection\":\"docs\",\"vectors\":[[0.9,0.1,0]],\"topK\":2}");
            assertThat(nearest.findValuesAsText("id")).containsExactly("2", "1");
            assertThat(nearest.path(0).path("score").floatValue()).isCloseTo(0.02f, within(1e-5f));
            // A failing operation returns a row with an "error" field instead of failing the
            // request.
            assertThat(run(id, "{\"operation\":\"query\",\"collection\":\"nope\"}").path(0).path("error").asText())
                    .isEqualTo("collection not found[database=default][collection=nope]");

            String failed = call(json("POST", "/api/v1/queries/execute", Map.of("sql",
                    "{\"operation\":\"query\",\"collection\":\"nope\"}")).header("X-Connection-Id", id))
                    .path("data").path("instanceId").asText();
            // Polls at most 50 × 100 ms = 5 s for a TERMINATED status.
            for (int i = 0; i < 50 && !call(request("/api/v1/queries/" + failed + "/status").header("X-Connection-Id", id))
                    .path("data").path("status").asText().startsWith("TERMINATED"); i++) {
                Thread.sleep(100);
            }
            // The result is read twice: the first read must not consume it, so the second still
            // returns the error row.
            call(request("/api/v1/queries/" + failed + "/result").header("X-Connection-Id", id));
            assertThat(call(request("/api/v1/queries/" + failed + "/result").header("X-Connection-Id", id))
                    .path("data").path("rows").path(0).path("error").asText()).contains("collection not found");
        }
    }
}
