/*
 * Runs copilot chats against an LlmStandIn model server and a MaxComputeStandIn project that both
 * live for the whole class. Each test posts a message naming a tool and its JSON arguments, then
 * polls the run until it ends or waits for permission. A pending permission request is found in
 * the run's event stream and then approved or rejected. Two more tests open chats on aigc
 * projects, one of type cad and one of type image-grade.
 */
package com.mivelor.server.copilot;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.Odps;
import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.server.aigc.ImageGradeDocumentService;
import com.mivelor.stubs.llm.LlmStandIn;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A copilot chat on a SQL file: the model runs SQL on the MaxCompute stand-in, a write waits for approval, and in
 * the ASK mode a file write too.
 */
class CopilotChatJobTest extends StartedServerTest {

    static HttpServer llm;
    static MaxComputeStandIn maxCompute;

    /**
     * Used only to import the original photo into image-grade projects.
     */
    @Autowired
    ImageGradeDocumentService imageGrade;

    @BeforeAll
    static void startStandIns() throws Exception {
        llm = LlmStandIn.start(0);
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
    }

    @AfterAll
    static void stopStandIns() {
        llm.stop(0);
        maxCompute.stop();
    }

    /** Sends a chat and waits until its run has finished or waits for the user. */
    JsonNode chat(String connectionId, String message) throws Exception {
        // Each call gets a new random clientMessageId. Every chat sent through here shares
        // conversation conv-1 and active file q/a.sql, and the history check at the end of the SQL
        // test relies on both.
        String runId = call("POST", "/api/copilot/chat", Map.of("conversationId", "conv-1", "message", message,
                "clientMessageId", UUID.randomUUID().toString(), "activeFile", "q/a.sql",
                "connectionId", connectionId, "projectName", "sales")).path("runId").asText();
        // Stops early on awaiting_permission, so a write that needs approval returns while its run
        // is still open.
        return waitFor(runId, "awaiting_permission");
    }

    /** Polls the run until it has ended or reached the given phase. */
    JsonNode waitFor(String runId, String phase) throws Exception {
        JsonNode run = null;
        for (int i = 0; i < 100; i++) {
            run = call("GET", "/api/copilot/runs/" + runId, null);
            // && binds tighter than ||, so the loop breaks when the status is neither running nor
            // starting, or when the phase matches. There are up to 100 polls 100 ms apart, about
            // 10 seconds. After that the last run read is returned without failing here.
            if (!"running".equals(run.path("status").asText()) && !"starting".equals(run.path("status").asText())
                    || phase.equals(run.path("phase").asText())) break;
            Thread.sleep(100);
        }
        return run;
    }

    /** The id of the permission request the run's event stream shows as pending. */
    String pendingRequest(JsonNode run) throws Exception {
        // The event stream URL is built from the runId field of the run node passed in.
        HttpRequest stream = request("/api/copilot/runs/" + run.path("runId").asText() + "/events").build();
        try (var lines = HttpClient.newHttpClient().send(stream, HttpResponse.BodyHandlers.ofLines()).body()) {
            // Skips lines up to the tool_call_pending event line, and the next line is its data
            // line. The data: prefix is cut off before that line is parsed. orElseThrow fails if
            // the stream ends with no such event.
            String data = lines.dropWhile(l -> !l.equals("event:tool_call_pending")).skip(1).findFirst().orElseThrow();
            return mapper.readTree(data.substring("data:".length())).path("actionId").asText();
        }
    }

    void configureLlm() throws Exception {
        // Points the AI config at the port of the LlmStandIn server. Each test calls this before
        // chatting, either directly or through chatOnProject.
        call("POST", "/api/v1/ai-config", Map.of("apiUrl", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1",
                "apiKey", "test-key", "model", "qwen-plus", "useBuiltinAI", false));
    }

    /**
     * Creates an aigc project of the type (an image-grade one with a photo as its original) and sends the message in a
     * chat on it; the run's id.
     */
    String chatOnProject(String type, String title, String message) throws Exception {
        configureLlm();
        // The new project's id is read from the response's data node and is then used in the
        // draftId.
        String projectId = call("POST", "/api/v1/aigc/project", Map.of("title", title, "type", type))
                .path("data").path("id").asText();
        // Only image-grade projects get an original, photo.png, imported before the chat starts.
        if (type.equals("image-grade")) imageGrade.importOriginal(projectId, "photo.png", 0, png(0x336699, 16, 12));
        // The draftId joins the type and the project id with ::, for example cad:: followed by the
        // id. Each type also gets its own conversation id, conv- followed by the type.
        return call("POST", "/api/copilot/chat", Map.of("conversationId", "conv-" + type, "draftId", type + "::" + projectId,
                "message", message, "clientMessageId", UUID.randomUUID().toString())).path("runId").asText();
    }

    @Test
    void chatOnACadProjectReadsItThroughTheCadTool() throws Exception {
        String runId = chatOnProject("cad", "bracket", "call cad {\"action\":\"read\"}");
        assertThat(waitFor(runId, "").path("status").asText()).isEqualTo("succeeded");
        // The events must show the tool executing on document version 0, with no
        // CAD_CONTEXT_MISSING error for the project named in the draftId.
        assertThat(get("/api/copilot/runs/" + runId + "/events").body())
                .contains("event:tool_call_executed", "\"documentVersion\":0,").doesNotContain("CAD_CONTEXT_MISSING");
    }

    @Test
    void imageGradeChatEndsByItselfWithTheCompletion() throws Exception {
        String runId = chatOnProject("image-grade", "photo", "call imageGrade {\"action\":\"analyze\"}");
        assertThat(waitFor(runId, "").path("status").asText()).isEqualTo("succeeded");
        // The message asks only for analyze, yet the events must also hold a complete call that
        // succeeded before the run ended as succeeded.
        assertThat(get("/api/copilot/runs/" + runId + "/events").body()).contains("\"args\":{\"action\":\"complete\"", "\"success\":true");
    }

    @Test
    void chatRunsSqlAndWaitsForApprovalOfAWrite() throws Exception {
        configureLlm();
        // The connection is made with the orders table and its two rows, created from the SQL
        // given here.
        String connectionId = maxComputeConnection(maxCompute.port(), "sales",
                "CREATE TABLE orders (id BIGINT, item STRING)", "INSERT INTO orders VALUES (1, 'apple'), (2, 'pear')");
        // A direct ODPS client on the same connection is used below to check that the approved
        // insert landed.
        Odps odps = connectionService.getClient(connectionId);

        JsonNode read = chat(connectionId, "call runSql {\"sql\":\"SELECT item FROM orders ORDER BY id\"}");
        assertThat(read.path("status").asText()).isEqualTo("succeeded");
        assertThat(get("/api/copilot/runs/" + read.path("runId").asText() + "/events").body())
                .contains("event:tool_call_executed", "{\"item\":\"apple\"},{\"item\":\"pear\"}");

        JsonNode write = chat(connectionId, "call runSql {\"sql\":\"INSERT INTO orders VALUES (3, 'plum')\"}");
        // The INSERT stops at awaiting_permission, while the SELECT above finished without
        // approval.
        assertThat(write.path("phase").asText()).isEqualTo("awaiting_permission");
        // Approving the pending action lets the run go on, and afterwards the row with id 3 must
        // exist.
        call("POST", "/api/copilot/approve/" + pendingRequest(write), null);
        assertThat(waitFor(write.path("runId").asText(), "").path("status").asText()).isEqualTo("succeeded");
        assertThat(result(odps, "sales", "SELECT item FROM orders WHERE id = 3")
                .getRows()).hasSize(1);

        // These settings apply to conv-1, the conversation used by chat, under the sql profile.
        call("PUT", "/api/copilot/settings/conv-1?profile=sql", Map.of("thinking", "off", "effort", "deep", "permissionMode", "ASK"));
        JsonNode settings = call("GET", "/api/copilot/settings/conv-1?profile=sql", null);
        // Concatenating the three values checks them all at once: off, deep and ASK give
        // offdeepASK.
        assertThat(settings.path("thinking").asText() + settings.path("effort").asText() + settings.path("permissionMode").asText())
                .isEqualTo("offdeepASK");
        JsonNode fileWrite = chat(connectionId, "call write {\"filePath\":\"SQL/q/b.sql\",\"content\":\"SELECT 1;\"}");
        assertThat(fileWrite.path("phase").asText()).isEqualTo("awaiting_permission");
        // Rejecting the write still lets the run end as succeeded, but b.sql must not be created
        // under the data directory.
        call("POST", "/api/copilot/reject/" + pendingRequest(fileWrite), null);
        assertThat(waitFor(fileWrite.path("runId").asText(), "").path("status").asText()).isEqualTo("succeeded");
        assertThat(dataDir.resolve("SQL/q/b.sql")).doesNotExist();
        // The context id joins sql, the connection id and the active file with ::. Every chat in
        // this test used conv-1, so it must be the only conversation listed.
        JsonNode history = call("GET", "/api/copilot/conversations?contextId=sql::" + connectionId + "::q/a.sql", null);
        assertThat(history.findValuesAsText("convId")).containsExactly("conv-1");
    }
}
