package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.stubs.llm.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Agent turns answered by the LLM stand-in: a session's turn and a scheduled task's run. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentTurnJobTest {

    static HttpServer llm;

    @LocalServerPort
    int port;

    final ObjectMapper mapper = new ObjectMapper();

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("maxquery-agent");
        registry.add("maxquery.data.dir", dir::toString);
    }

    @BeforeAll
    static void startStandIn() {
        llm = LlmStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        llm.stop(0);
    }

    JsonNode call(String method, String path, Object body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))).build();
        return mapper.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void executeRunsATurnThroughTheConfiguredModel() throws Exception {
        call("POST", "/api/v1/ai-config", Map.of("apiUrl", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1",
                "apiKey", "test-key", "model", "qwen-plus", "useBuiltinAI", false));
        String id = call("POST", "/api/agent/sessions", Map.of("title", "t")).path("id").asText();
        assertThat(call("POST", "/api/agent/execute", Map.of("sessionId", id, "goal", "hello there"))
                .path("accepted").asBoolean()).isTrue();
        JsonNode session = null;
        for (int i = 0; i < 100 && (session == null || !"completed".equals(session.path("status").asText())); i++) {
            Thread.sleep(200);
            session = call("GET", "/api/agent/sessions/" + id, null);
        }
        assertThat(session.path("status").asText()).isEqualTo("completed");
        assertThat(session.path("messages").toString()).contains("You said: hello there");
    }

    @Test
    void scheduledTaskRunsItsPromptThroughTheAgentAndListsTheExecution() throws Exception {
        call("POST", "/api/v1/ai-config", Map.of("apiUrl", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1",
                "apiKey", "test-key", "model", "qwen-plus", "useBuiltinAI", false));
        String taskId = call("POST", "/api/scheduled-tasks", Map.of("name", "daily", "prompt", "sum the orders",
                "schedule", Map.of("type", "daily", "time", "07:30"))).path("id").asText();
        String sessionId = call("POST", "/api/scheduled-tasks/" + taskId + "/run", null).path("sessionId").asText();
        JsonNode runs = null;
        for (int i = 0; i < 100 && (runs == null || !"completed".equals(runs.path(0).path("status").asText())); i++) {
            Thread.sleep(200);
            runs = call("GET", "/api/scheduled-tasks/executions?taskId=" + taskId, null);
        }
        assertThat(runs.path(0).path("sessionId").asText()).isEqualTo(sessionId);
        assertThat(runs.path(0).path("status").asText()).isEqualTo("completed");
        assertThat(call("GET", "/api/agent/sessions/" + sessionId, null).path("messages").toString())
                .contains("You said: sum the orders");
    }
}
