/*
 * Tests the semantic build API against a MaxComputeStandIn started once for the class. The tests
 * cover a one-shot draft and publish, removing a table from a domain written by hand under
 * dataDir, a build task resumed at each of its waits, and a republish that fails to compile.
 * shopConnection seeds each project with the same partitioned fact_orders table, and task polls a
 * build task while it is RUNNING. publishTask chains task creation and three resumes, letting the
 * caller edit the snapshot docs before the last one. Each test uses its own project and domain
 * name on the shared server.
 */
package com.mivelor.server.knowledge.build.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A semantic pack drafted from a stand-in table with light sampling, then published and compiled. */
class SemanticBuildJobTest extends StartedServerTest {

    /**
     * Shared by all tests; started in startStandIn and stopped in stopStandIn.
     */
    static MaxComputeStandIn maxCompute;

    @BeforeAll
    static void startStandIn() throws Exception {
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
    }

    @AfterAll
    static void stopStandIn() {
        maxCompute.stop();
    }

    /** A connection to the stand-in whose project has a partitioned fact table with two rows. */
    String shopConnection(String project) throws Exception {
        // fact_orders has four data columns plus the ds partition column, and one partition
        // holding two rows.
        return maxComputeConnection(maxCompute.port(), project,
                "CREATE TABLE fact_orders (order_id BIGINT, user_id BIGINT, pay_amount DOUBLE, channel STRING) PARTITIONED BY (ds STRING)",
                "INSERT INTO fact_orders PARTITION (ds='20260101') VALUES (1, 7, 12.5, 'app'), (2, 8, 3.0, 'web')");
    }

    @Test
    void draftFromStandInTableThenPublishAndCompile() throws Exception {
        String connectionId = shopConnection("shop");

        // Light sampling is requested for the single selected table.
        JsonNode draft = call("POST", "/api/v1/semantic/build/draft", Map.of("domain", "shop_orders", "name", "Shop orders",
                "connectionId", connectionId, "project", "shop", "selectedTables", List.of("fact_orders"), "samplingMode", "LIGHT"));
        assertThat(draft.path("success").asBoolean()).as(draft.toString()).isTrue();
        JsonNode data = draft.path("data");
        // 5 is the four data columns plus the ds partition column.
        assertThat(data.path("metadataSummary").path("columnsScanned").asInt()).isEqualTo(5);
        // 2 is the two rows inserted by shopConnection.
        assertThat(data.path("samplingSummary").path("totalRows").asInt()).isEqualTo(2);
        assertThat(data.path("docs").path("entities").toString()).contains("pay_amount");

        // The drafted docs go back unchanged as finalDocs, and compileAfterPublish asks for a
        // compile in the same call.
        JsonNode published = call("POST", "/api/v1/semantic/build/publish", Map.of("buildId", data.path("buildId").asText(),
                "domain", "shop_orders", "finalDocs", mapper.convertValue(data.path("docs"), Map.class), "compileAfterPublish", true));
        assertThat(published.path("success").asBoolean()).as(published.toString()).isTrue();
        assertThat(published.path("data").path("writtenFiles").toString()).contains("pack.json");
    }

    @Test
    void removingATableKeepsTheMetricsOfATableWhoseNameStartsWithIt() throws Exception {
        // The domain folder is written directly under dataDir, so no connection or build is
        // needed.
        java.nio.file.Path domain = Files.createDirectories(dataDir.resolve("workspace/knowledge/semantic/domains/trim_orders"));
        // "orders" is a prefix of "orders_detail"; each metric in metrics.json names one of these
        // tables.
        Files.writeString(domain.resolve("pack.json"), "{\"domain\":\"trim_orders\",\"defaultTables\":[\"orders\",\"orders_detail\"]}");
        Files.writeString(domain.resolve("metrics.json"), "{\"metrics\":["
                + "{\"id\":\"order_count\",\"table\":\"orders\",\"expression\":\"COUNT(orders.id)\"},"
                + "{\"id\":\"line_amount\",\"table\":\"orders_detail\",\"expression\":\"SUM(orders_detail.amount)\"}]}");

        // Removing "orders" must drop only order_count, even though the table and expression of
        // line_amount also begin with "orders".
        JsonNode removed = call("POST", "/api/v1/semantic/build/remove-table", Map.of("domain", "trim_orders", "table", "orders"));
        assertThat(removed.path("data").path("removedMetrics").findValuesAsText("id")).containsExactly("order_count");
        assertThat(mapper.readTree(domain.resolve("metrics.json").toFile()).path("metrics").findValuesAsText("id"))
                .containsExactly("line_amount");
    }

    /**
     * Reads the task once before any sleep, so a task that is not RUNNING returns at once.
     * Otherwise it polls at most 100 times, 100 ms apart, and returns the last data, which may be
     * a wait state that the caller checks through waitReason.
     */
    JsonNode task(String taskId) throws Exception {
        JsonNode data = call("GET", "/api/v1/semantic/build/tasks/" + taskId, null).path("data");
        for (int i = 0; i < 100 && "RUNNING".equals(data.path("status").asText()); i++) {
            Thread.sleep(100);
            data = call("GET", "/api/v1/semantic/build/tasks/" + taskId, null).path("data");
        }
        return data;
    }

    @Test
    void buildTaskRunsThroughItsUserStepsToTheEnd() throws Exception {
        String connectionId = shopConnection("mall");
        String taskId = call("POST", "/api/v1/semantic/build/tasks", Map.of("domain", "mall_orders", "connectionId", connectionId,
                "project", "mall", "selectedTables", List.of("fact_orders"), "samplingMode", "light")).path("data").path("taskId").asText();
        // The three waits, confirm_tables, start_enhance and final_review, are resumed with
        // expectedWaitSeq 1, 3 and 5.
        assertThat(task(taskId).path("waitReason").asText()).isEqualTo("confirm_tables");
        call("POST", "/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 1, "finalTables", List.of("fact_orders")));
        assertThat(task(taskId).path("waitReason").asText()).isEqualTo("start_enhance");
        // An empty enhanceScope list is sent for the enhance step.
        call("POST", "/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 3, "enhanceScope", List.of()));
        assertThat(task(taskId).path("waitReason").asText()).isEqualTo("final_review");
        // No finalDocs are sent with this last resume.
        call("POST", "/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 5));
        JsonNode done = task(taskId);
        assertThat(done.path("status").asText()).as(done.toString()).isEqualTo("COMPLETED");
    }

    /** Runs a build task of the domain to its final review and resumes it with the docs the edit makes of the snapshot. */
    JsonNode publishTask(String connectionId, String domain, java.util.function.UnaryOperator<Map<String, Object>> edit) throws Exception {
        // The project is fixed to "outlet", so the connection passed in must be one made for that
        // project.
        String taskId = call("POST", "/api/v1/semantic/build/tasks", Map.of("domain", domain, "connectionId", connectionId,
                "project", "outlet", "selectedTables", List.of("fact_orders"), "samplingMode", "light")).path("data").path("taskId").asText();
        // The result is ignored; the call only waits for the task to leave RUNNING before the next
        // resume.
        task(taskId);
        call("POST", "/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 1, "finalTables", List.of("fact_orders")));
        task(taskId);
        call("POST", "/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 3, "enhanceScope", List.of()));
        // The snapshot from the final_review wait is turned into a Map and handed to edit, whose
        // result becomes finalDocs.
        Map<String, Object> docs = mapper.convertValue(task(taskId).path("snapshot"), Map.class);
        call("POST", "/api/v1/semantic/build/tasks/" + taskId + "/resume", Map.of("expectedWaitSeq", 5, "finalDocs", edit.apply(docs)));
        return task(taskId);
    }

    @Test
    void republishThatFailsToCompileKeepsThePublishedFiles() throws Exception {
        String connectionId = shopConnection("outlet");
        // The first publish uses an identity edit and must complete, so that metrics.json exists
        // to compare against later.
        assertThat(publishTask(connectionId, "outlet_orders", docs -> docs).path("status").asText()).isEqualTo("COMPLETED");
        java.nio.file.Path metrics = dataDir.resolve("workspace/knowledge/semantic/domains/outlet_orders/metrics.json");
        String published = Files.readString(metrics);

        // The edit copies the nested metrics map and list before changing them, then appends the
        // first metric again, so [m1, m2] becomes [m1, m2, m1]. The task must end FAILED and leave
        // metrics.json exactly as the first publish wrote it.
        JsonNode failed = publishTask(connectionId, "outlet_orders", docs -> {
            Map<String, Object> metricsDoc = new java.util.LinkedHashMap<>((Map<String, Object>) docs.get("metrics"));
            List<Object> list = new java.util.ArrayList<>((List<Object>) metricsDoc.get("metrics"));
            // This needs at least one metric in the snapshot; an empty list would throw here.
            list.add(list.get(0));
            metricsDoc.put("metrics", list);
            docs.put("metrics", metricsDoc);
            return docs;
        });
        assertThat(failed.path("status").asText()).as(failed.toString()).isEqualTo("FAILED");
        assertThat(metrics).exists().hasContent(published);
    }
}
