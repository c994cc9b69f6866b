/*
 * Creates a dashboard whose single table tile holds a SQL query on a MaxComputeStandIn connection,
 * and checks that the dashboard appears in the list. It then fetches the tile's data and expects
 * the query's one row.
 */
package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DashboardControllerTest extends StartedServerTest {

    @Test
    void createsADashboardWhoseTileDataComesFromAQuery() throws Exception {
        MaxComputeStandIn maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-dash"));
        try {
            String connectionId = maxComputeConnection(maxCompute.port(), "sales");
            // The SELECT reads no table and yields one row, with city Hangzhou and amount 12,
            // which is why rowCount must be 1.
            String create = "{\"name\":\"Revenue\",\"connectionId\":\"" + connectionId + "\",\"tiles\":[{\"id\":\"t1\","
                    + "\"type\":\"table\",\"data\":{\"sql\":\"SELECT 'Hangzhou' AS city, 12 AS amount\"}}]}";
            // The new dashboard's id is read from the response's data node and addresses the tile
            // data URL below.
            JsonNode dash = call("POST", "/api/v1/dashboards", create).path("data");
            String id = dash.path("id").asText();
            assertThat(get("/api/v1/dashboards").body()).contains("Revenue");

            String tile = get("/api/v1/dashboards/" + id + "/tiles/t1/data").body();
            assertThat(tile).contains("\"success\":true").contains("Hangzhou").contains("\"rowCount\":1");
        } finally {
            // Stopped in finally so the MaxComputeStandIn goes down even when an assertion fails.
            maxCompute.stop();
        }
    }
}
