package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DashboardControllerTest extends StartedServerTest {

    @Test
    void createsADashboardWhoseTileDataComesFromAQuery() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        MaxComputeStandIn maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-dash"));
        try {
            String form = "{\"name\":\"mc\",\"endpoint\":\"http://127.0.0.1:" + maxCompute.port()
                    + "/api\",\"project\":\"sales\",\"accessKeyId\":\"ak\",\"accessKeySecret\":\"sk\"}";
            String connectionId = mapper.readTree(postJson("/api/v1/connections", form).body()).path("data").path("id").asText();
            String create = "{\"name\":\"Revenue\",\"connectionId\":\"" + connectionId + "\",\"tiles\":[{\"id\":\"t1\","
                    + "\"type\":\"table\",\"data\":{\"sql\":\"SELECT 'Hangzhou' AS city, 12 AS amount\"}}]}";
            JsonNode dash = mapper.readTree(postJson("/api/v1/dashboards", create).body()).path("data");
            String id = dash.path("id").asText();
            assertThat(get("/api/v1/dashboards").body()).contains("Revenue");

            String tile = get("/api/v1/dashboards/" + id + "/tiles/t1/data").body();
            assertThat(tile).contains("\"success\":true").contains("Hangzhou").contains("\"rowCount\":1");
        } finally {
            maxCompute.stop();
        }
    }
}
