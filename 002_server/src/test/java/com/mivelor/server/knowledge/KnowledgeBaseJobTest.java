package com.mivelor.server.knowledge;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.llm.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A knowledge base over a folder, built with the LLM stand-in's embeddings, answers a search. */
class KnowledgeBaseJobTest extends StartedServerTest {

    static HttpServer llm;

    @BeforeAll
    static void startStandIn() {
        // Starts on port 0; the real port is read from the server when the AI config is saved.
        llm = LlmStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        llm.stop(0);
    }

    @Test
    void folderIsIndexedAndSearchReturnsTheMatchingChunk() throws Exception {
        Path folder = Files.createTempDirectory("kb-docs");
        Files.writeString(folder.resolve("orders.md"), "# Orders\n\nDaily order revenue lives in dw_sales.orders_di.\n");
        Files.writeString(folder.resolve("hr.md"), "# People\n\nEmployee holidays are tracked in hr.leave_records.\n");
        call("POST", "/api/v1/ai-config", Map.of("apiUrl", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1",
                "apiKey", "test-key", "model", "qwen-plus", "useBuiltinAI", false));
        assertThat(call("GET", "/api/v1/kb/capability", null).path("data").path("available").asBoolean()).isTrue();

        String kbId = call("POST", "/api/v1/kb/bases", Map.of("folderPath", folder.toString(), "name", "docs", "dimension", 64))
                .path("data").path("kbId").asText();
        JsonNode base = call("GET", "/api/v1/kb/bases/" + kbId, null).path("data");
        // Checks up to 100 times, 100 ms apart, for about 10 seconds, for the background build to
        // reach READY.
        for (int i = 0; i < 100 && !"READY".equals(base.path("status").asText()); i++) {
            Thread.sleep(100);
            base = call("GET", "/api/v1/kb/bases/" + kbId, null).path("data");
        }
        // Two documents, one per Markdown file.
        assertThat(base.path("stats").path("documents").asInt()).isEqualTo(2);

        // scope names the base by the name given at creation, and topK 1 keeps only the best hit,
        // which must be orders.md.
        JsonNode hits = call("POST", "/api/v1/kb/search", Map.of("query", "where is daily order revenue", "scope", "docs", "topK", 1))
                .path("data").path("hits");
        assertThat(hits).hasSize(1);
        assertThat(hits.get(0).path("relPath").asText()).isEqualTo("orders.md");
    }
}
