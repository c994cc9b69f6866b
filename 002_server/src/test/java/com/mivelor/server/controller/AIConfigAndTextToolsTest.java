/*
 * Saves an AI configuration pointing at an LlmStandIn HTTP server. It checks that the stored
 * config hides the API key and that the config test call succeeds. It then checks that the
 * translate and ask endpoints answer through that server. The assertions only check that the input
 * text comes back in each reply.
 */
package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.llm.LlmStandIn;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

class AIConfigAndTextToolsTest extends StartedServerTest {

    @Test
    void savesAiConfigThatPassesItsTestThenTranslatesAndAnswers() throws Exception {
        HttpServer llm = LlmStandIn.start(0);
        try {
            // The API URL uses the port that the returned HttpServer reports, so the saved config
            // targets the server started just above.
            String config = "{\"apiUrl\":\"http://127.0.0.1:" + llm.getAddress().getPort()
                    + "/v1\",\"apiKey\":\"sk-test-123456\",\"model\":\"stand-in\",\"useBuiltinAI\":false}";
            assertThat(postJson("/api/v1/ai-config", config).body()).contains("\"success\":true");
            // The read-back must show the model name without echoing the key that was sent.
            assertThat(get("/api/v1/ai-config").body()).contains("stand-in").doesNotContain("sk-test-123456");
            assertThat(postJson("/api/v1/ai-chat/test", config).body()).contains("\"success\":true");

            assertThat(postJson("/api/v1/text/translate", "{\"text\":\"good morning team\",\"target\":\"zh\"}").body())
                    .contains("\"success\":true").contains("good morning team");
            assertThat(postJson("/api/v1/text/ask", "{\"question\":\"what is a partition\"}").body())
                    .contains("what is a partition");
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            llm.stop(0);
        }
    }
}
