package com.mivelor.server.agent.llm;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.llm.message.LlmMessage;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.stubs.llm.LlmStandIn;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The agent's model route as AgentConfig builds it (failover over routing over the configured endpoint). */
class LlmClientChainTest {

    @Test
    void aTurnCallsTheToolTheModelAsksForThenAnswersWithItsResult() {
        // Port 0 lets the system pick a free port; the URL is then built from the bound one.
        HttpServer standIn = LlmStandIn.start(0);
        try {
            String url = "http://127.0.0.1:" + standIn.getAddress().getPort() + "/v1";
            AIConfigService config = new AIConfigService(null) {
                @Override
                public AIConfigSnapshot getActiveConfigSnapshot() {
                    return new AIConfigSnapshot(url, url + "/chat/completions", "local-key", "stand-in", 0L, false);
                }
            };
            LLMClient client = new FailoverLLMClient(
                    new RoutingLLMClient(config, new OpenAICompatibleClient(config, null), null));
            List<LLMClient.ToolDefinition> tools = List.of(
                    new LLMClient.ToolDefinition("listTables", "List tables", Map.of("type", "object")),
                    new LLMClient.ToolDefinition("finish", "Final answer", Map.of("type", "object")));
            PromptEnvelope system = PromptEnvelope.fromPlainText("You are a data agent.");

            LLMClient.ChatCompletionResponse first = client.chatWithTools(system,
                    List.of(LlmMessage.user("call listTables {\"project\":\"demo\"}")), tools, null);

            assertThat(first.hasToolCalls()).isTrue();
            LLMClient.ToolCall call = first.getToolCalls().get(0);
            assertThat(call.name()).isEqualTo("listTables");
            assertThat(call.getFunction().getArguments()).contains("demo");

            // The history replays the user turn, the assistant's tool call and a tool message tied
            // to that call by its id.
            LLMClient.ChatCompletionResponse second = client.chatWithTools(system, List.of(
                    LlmMessage.user("call listTables {\"project\":\"demo\"}"),
                    LlmMessage.assistantWithToolCalls(null, List.of(call)),
                    LlmMessage.tool(call.getId(), "tables: orders, users")), tools, null);

            // The answer may come as a further tool call's arguments or as plain content; either
            // must quote the tool result.
            String answer = second.hasToolCalls() ? second.getToolCalls().get(0).getFunction().getArguments() : second.getContent();
            assertThat(answer).contains("orders, users");
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            standIn.stop(0);
        }
    }
}
