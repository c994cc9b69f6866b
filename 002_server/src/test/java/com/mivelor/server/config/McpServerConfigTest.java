package com.mivelor.server.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

class McpServerConfigTest extends StartedServerTest {

    @Test
    void mcpClientListsPromptsAndResourcesOverSseBehindTheOriginCheck() throws Exception {
        // The rejection is checked with a plain GET before any client connects, and that request
        // sets an Origin from a different host.
        assertThat(send(request("/mcmcp/sse").header("Origin", "http://evil.example").GET()).statusCode())
                .isEqualTo(403);
        HttpClientSseClientTransport transport = HttpClientSseClientTransport
                .builder("http://127.0.0.1:" + port).sseEndpoint("/mcmcp/sse")
                .requestBuilder(HttpRequest.newBuilder().header("X-Session-Token", "test-token")).build();
        try (McpSyncClient client = McpClient.sync(transport).build()) {
            // initialize performs the MCP handshake and has to run before the list, get and read
            // calls below.
            client.initialize();
            assertThat(client.listPrompts().prompts()).extracting(McpSchema.Prompt::name)
                    .contains("sql-analysis", "data-exploration");
            assertThat(client.listResources().resources()).extracting(McpSchema.Resource::uri)
                    .contains("connections://list");
            McpSchema.GetPromptResult prompt = client.getPrompt(
                    new McpSchema.GetPromptRequest("sql-analysis", java.util.Map.of("table", "sales", "goal", "top cities")));
            // The first message's content is cast to TextContent, and the backticks around sales
            // show that the table argument is quoted in the rendered prompt text.
            assertThat(((McpSchema.TextContent) prompt.messages().get(0).content()).text())
                    .contains("`sales`").contains("top cities");
            assertThat(client.readResource(new McpSchema.ReadResourceRequest("connections://list")).contents())
                    .hasSize(1);
        }
    }
}
