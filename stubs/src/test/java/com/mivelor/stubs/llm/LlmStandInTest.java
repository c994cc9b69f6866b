package com.mivelor.stubs.llm;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Drives the stand-in as the server's clients do: base URL + "/chat/completions", JSON or SSE. */
class LlmStandInTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String TOOLS = """
            [{"type":"function","function":{"name":"listTables","parameters":{"type":"object"}}},
             {"type":"function","function":{"name":"finish","parameters":{"type":"object",
              "properties":{"success":{"type":"boolean"},"finalAnswer":{"type":"string"}},
              "required":["success","finalAnswer"]}}}]""";

    @Test
    void answersFromTheRequestAsJsonAndAsStream() throws Exception {
        HttpServer server = LlmStandIn.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
        try {
            JsonNode plain = JSON.readTree(post(url, """
                    {"model":"m","max_tokens":5,"stream":false,"messages":[{"role":"user","content":"Hi there"}]}"""));
            assertThat(plain.at("/choices/0/message/content").asText()).contains("Hi there");
            assertThat(plain.at("/usage/prompt_tokens").asInt()).isPositive();

            List<String> lines = post(url, """
                    {"model":"m","stream":true,"tools":%s,"messages":[{"role":"system","content":"s"},
                     {"role":"user","content":"look\\ncall listTables {\\"keyword\\":\\"sales\\"}"}]}"""
                    .formatted(TOOLS)).lines().filter(l -> l.startsWith("data: ")).toList();
            assertThat(lines.getLast()).isEqualTo("data: [DONE]");
            StringBuilder name = new StringBuilder();
            StringBuilder arguments = new StringBuilder();
            List<String> finishReasons = new ArrayList<>();
            for (String line : lines.subList(0, lines.size() - 1)) {
                JsonNode chunk = JSON.readTree(line.substring(6));
                chunk.at("/choices/0/delta/tool_calls").forEach(call -> {
                    name.append(call.at("/function/name").asText(""));
                    arguments.append(call.at("/function/arguments").asText(""));
                });
                if (chunk.at("/choices/0/finish_reason").isTextual()) {
                    finishReasons.add(chunk.at("/choices/0/finish_reason").asText());
                    assertThat(chunk.at("/usage/completion_tokens").asInt()).isPositive();
                }
            }
            assertThat(name).hasToString("listTables");
            assertThat(JSON.readTree(arguments.toString()).path("keyword").asText()).isEqualTo("sales");
            assertThat(finishReasons).containsExactly("tool_calls");

            JsonNode finish = JSON.readTree(post(url, """
                    {"model":"m","tools":%s,"messages":[{"role":"user","content":"tables?"},
                     {"role":"assistant","content":null,"tool_calls":[{"id":"c1","type":"function",
                      "function":{"name":"listTables","arguments":"{}"}}]},
                     {"role":"tool","tool_call_id":"c1","content":"t_sales"}]}""".formatted(TOOLS)));
            assertThat(finish.at("/choices/0/message/tool_calls/0/function/name").asText()).isEqualTo("finish");
            JsonNode args = JSON.readTree(finish.at("/choices/0/message/tool_calls/0/function/arguments").asText());
            assertThat(args.path("finalAnswer").asText()).contains("t_sales");
            assertThat(args.path("success").asBoolean()).isTrue();
        } finally {
            server.stop(0);
        }
    }

    private static String post(String url, String body) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json").header("Authorization", "Bearer key")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        return response.body();
    }
}
