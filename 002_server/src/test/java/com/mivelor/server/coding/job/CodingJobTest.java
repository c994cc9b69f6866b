package com.mivelor.server.coding.job;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.llm.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** An agent turn delegates to a coding sub-job through its code tool; the job runs and the parent resumes. */
class CodingJobTest extends StartedServerTest {

    /**
     * Shared by every test in the class, started before all of them and stopped after.
     */
    static HttpServer llm;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // the LLM stand-in delegates again on the resumed turn; the doom-loop guard refuses that repeat
        registry.add("agent.coding.doom-loop-threshold", () -> "1");
    }

    @BeforeAll
    static void startStandIn() {
        llm = LlmStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        llm.stop(0);
    }

    @Test
    void codeToolRunsASubJobThatResumesItsParent() throws Exception {
        call("POST", "/api/v1/ai-config", Map.of("apiUrl", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1",
                "apiKey", "test-key", "model", "qwen-plus", "useBuiltinAI", false));
        String id = call("POST", "/api/agent/sessions", Map.of("title", "t")).path("id").asText();
        String goal = "call code {\"action\":\"delegate\",\"params\":{\"kind\":\"sql\",\"goal\":\"Count the orders per item.\"}}";
        call("POST", "/api/agent/execute", Map.of("sessionId", id, "goal", goal));

        JsonNode jobs = null;
        JsonNode session = null;
        // The session and the job list are fetched again on every round, for up to 100 rounds of
        // 200 ms. The loop ends only when the session is completed and its messages contain the
        // second turn's id.
        for (int i = 0; i < 100 && (session == null || !"completed".equals(session.path("status").asText())
                || !session.path("messages").toString().contains("turn-000002")); i++) {
            Thread.sleep(200);
            jobs = call("GET", "/api/v1/coding/jobs?parentSessionId=" + id, null).path("data").path("jobs");
            session = call("GET", "/api/agent/sessions/" + id, null);
        }
        // With the doom-loop threshold set to 1, exactly one job is expected.
        assertThat(jobs).hasSize(1);
        JsonNode first = jobs.get(0);
        assertThat(first.path("status").asText()).isEqualTo("SUCCEEDED");
        // The summary must carry the goal that was delegated.
        assertThat(first.path("resultSummary").asText()).contains("Count the orders per item.");
        JsonNode events = call("GET", "/api/v1/coding/jobs/" + first.path("jobId").asText() + "/events", null).path("data");
        assertThat(events.path("events").findValuesAsText("eventType")).contains("job_started", "job_succeeded");
        assertThat(session.path("messages").toString()).contains("turn-000002");
    }
}
