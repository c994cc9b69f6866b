/*
 * Checks that SseLlmClient turns an OpenAI-style chat completions event stream into LLMEvents. A
 * local HttpServer captures the request body and replies with fixed data lines: a reasoning delta,
 * a tool call split across two deltas, a usage-only chunk and the DONE marker. The test then
 * asserts that the request was a streaming call for the chosen model, and that the events come out
 * in an exact sequence.
 */
package com.aliyun.odps.agentic.llm;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.agentic.llm.provider.OpenAICompatible;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class SseLlmClientTest {

    @Test
    void assemblesAStreamedToolCallFromItsDeltas() throws Exception {
        // Set by the handler on the server thread. The AtomicReference makes the value visible to
        // the test thread once stream returns.
        AtomicReference<String> requestBody = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            requestBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
            // A response length of 0 means chunked transfer, so the body can be written as an
            // open-ended stream of events.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The second and third chunks share tool-call index 0, and only the first carries
                // the id and name. The arguments arrive split as {"sql": and "select 1"}, so the
                // client must join them by index to produce the full JSON.
                for (String chunk : List.of(
                        "{\"choices\":[{\"delta\":{\"reasoning_content\":\"think\"}}]}",
                        "{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"call_1\",\"function\":{\"name\":\"runSql\",\"arguments\":\"{\\\"sql\\\":\"}}]}}]}",
                        "{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"\\\"select 1\\\"}\"}}]},\"finish_reason\":\"tool_calls\"}]}",
                        "{\"choices\":[],\"usage\":{\"prompt_tokens\":12,\"completion_tokens\":5,\"prompt_tokens_details\":{\"cached_tokens\":4}}}",
                        "[DONE]")) {
                    // Each event is a data line followed by a blank line. It is flushed at once so
                    // the client receives the events one at a time.
                    out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
            Model model = OpenAICompatible.configure("dashscope", url, "k").model("qwen-plus", new ModelLimit(32_000, null, 1000));
            Message user = new Message("u1", "s1", Role.USER, List.of(new MessagePart.TextPart("count rows")));
            LlmRequest request = new LlmRequest("s1", model, List.of("You help."), null, List.of(user), List.of(),
                    null, false, null);
            List<LLMEvent> events = new ArrayList<>();

            new SseLlmClient().stream(request, events::add);

            assertThat(requestBody.get()).contains("\"stream\":true", "\"model\":\"qwen-plus\"", "count rows");
            // Reasoning is wrapped in start and end events with id reasoning-0. Then come the
            // joined tool call and the usage built from 12 prompt, 5 completion and 4 cached
            // tokens. Last, the finish reason tool_calls is reported as tool-calls.
            assertThat(events).containsExactly(
                    new LLMEvent.ReasoningStart("reasoning-0"),
                    new LLMEvent.ReasoningDelta("think"),
                    new LLMEvent.ReasoningEnd("reasoning-0", null),
                    new LLMEvent.ToolCall("call_1", "runSql", "{\"sql\":\"select 1\"}", false),
                    new LLMEvent.Usage(new Usage(12, 5, 4, 0)),
                    new LLMEvent.Finish("tool-calls"));
        } finally {
            server.stop(0);
        }
    }
}
