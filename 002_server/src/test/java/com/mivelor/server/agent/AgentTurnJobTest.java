/*
 * Drives the agent end to end through the started server's HTTP API. Most tests create a session,
 * start a turn whose goal scripts the model's tool calls, and poll the session until the expected
 * run state appears. The model is the LlmStandIn server, and the tools run against a
 * MaxComputeStandIn project named sales; both servers are shared by the whole class. setUp
 * configures the model and the connection once, guarded by the static connectionId. execute and
 * awaitRunState carry every scripted run, and the other tests cover confirmations, plan editing,
 * acceptance, prompt skills, scheduled tasks, session settings, direct tool calls and checkpoint
 * resume.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.server.agent.session.SessionPersistenceService;
import com.mivelor.stubs.llm.LlmStandIn;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;
import com.mivelor.stubs.media.MediaStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The agent's jobs through its HTTP API, with the LLM stand-in calling tools on the MaxCompute stand-in; a scheduled task's run. */
class AgentTurnJobTest extends StartedServerTest {

    /**
     * Reloads a saved session straight from storage instead of through the API.
     */
    @Autowired
    SessionPersistenceService persistence;

    /**
     * Shared by all tests and bound to free ports (port 0), so the class needs no fixed ports.
     */
    static HttpServer llm;
    static MaxComputeStandIn maxCompute;
    static String connectionId;

    @BeforeAll
    static void startStandIns() throws Exception {
        llm = LlmStandIn.start(0);
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
    }

    @AfterAll
    static void stopStandIns() {
        // stop(0) closes the LLM server without waiting for open exchanges.
        llm.stop(0);
        maxCompute.stop();
    }

    /** The model is the LLM stand-in; a MaxCompute connection holds the table orders with two rows. */
    synchronized void setUp() throws Exception {
        // The static connectionId makes the setup happen only once per class, so later tests reuse
        // the same AI config and orders table.
        if (connectionId != null) {
            return;
        }
        // The model endpoint is the LlmStandIn's own port, with the built-in AI switched off.
        call("POST", "/api/v1/ai-config", Map.of("apiUrl", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1",
                "apiKey", "test-key", "model", "qwen-plus", "useBuiltinAI", false));
        // The orders rows, apple 30 and pear 45, are the values later results are checked against.
        connectionId = maxComputeConnection(maxCompute.port(), "sales",
                "CREATE TABLE orders (id BIGINT, item STRING, amount BIGINT)",
                "INSERT INTO orders VALUES (1, 'apple', 30), (2, 'pear', 45)");
    }

    /** Creates a session and runs a turn on the goal; each "call tool {json}" line is a tool call of the model. */
    String execute(String goal) throws Exception {
        setUp();
        String id = call("POST", "/api/agent/sessions", Map.of("title", "t")).path("id").asText();
        // The turn is only accepted here and runs on without the test, so callers wait for it with
        // awaitRunState.
        assertThat(call("POST", "/api/agent/execute", Map.of("sessionId", id, "goal", goal,
                "connectionId", connectionId, "projectName", "sales")).path("accepted").asBoolean()).isTrue();
        return id;
    }

    JsonNode awaitSession(String id, Predicate<JsonNode> done) throws Exception {
        JsonNode session = call("GET", "/api/agent/sessions/" + id, null);
        // Polls at most 100 times, 100 ms apart (about ten seconds), and returns the last session
        // even if done never held, leaving the verdict to the caller's assertion.
        for (int i = 0; i < 100 && !done.test(session); i++) {
            Thread.sleep(100);
            session = call("GET", "/api/agent/sessions/" + id, null);
        }
        return session;
    }

    JsonNode awaitRunState(String id, String runState) throws Exception {
        // a completed run's result lands just after its run state
        JsonNode session = awaitSession(id, s -> runState.equals(s.path("runState").asText())
                && (!"completed".equals(runState) || s.hasNonNull("result")));
        // When polling runs out, this fails and shows the actual run state.
        assertThat(session.path("runState").asText()).isEqualTo(runState);
        return session;
    }

    @Test
    void executeRunsATurnInWhichTheModelListsTablesAndQueriesRows() throws Exception {
        String id = execute("call listTables {}\ncall executeQuery {\"sql\":\"SELECT item, amount FROM orders\"}");
        assertThat(awaitRunState(id, "completed").path("result").asText()).contains("apple", "pear");

        // since=0 asks for the session's runtime events from the start.
        HttpRequest events = request("/api/agent/sessions/" + id + "/runtime-events?since=0").build();
        try (Stream<String> lines = HttpClient.newHttpClient().send(events, HttpResponse.BodyHandlers.ofLines()).body()) {
            // Reading stops at the complete event, so the test does not wait for the stream to end
            // by itself; both tool calls must appear before that event.
            assertThat(lines.takeWhile(l -> !l.contains("\"type\":\"complete\"")).filter(l -> l.contains("\"type\":\"tool_call\"")))
                    .anySatisfy(l -> assertThat(l).contains("\"tool\":\"listTables\""))
                    .anySatisfy(l -> assertThat(l).contains("\"tool\":\"executeQuery\""));
        }
        // The saved session keeps its query result summary whole however often it is loaded.
        persistence.loadSession(id);
        // The load above runs first, so the load checked here is a repeat load and must still
        // carry the columns and sql of the result.
        assertThat(persistence.loadSession(id).getQueryResults())
                .anySatisfy(r -> assertThat(r).containsKeys("columns", "sql"));
    }

    @Test
    void aQueryOfTheProjectsOwnUsersTableBesideAnInformationSchemaNoteReadsThatTable() throws Exception {
        setUp();
        sql(connectionId, "sales", "CREATE TABLE users (id BIGINT, name STRING)");
        sql(connectionId, "sales", "INSERT INTO users VALUES (1, 'ann')");
        // The escaped \n becomes a newline in the JSON string, so the SQL comment ends on the
        // first line and the query is on the second.
        String id = execute("call executeQuery {\"sql\":\"-- the project's users, not INFORMATION_SCHEMA.USERS\\nSELECT name FROM users\"}");
        assertThat(awaitRunState(id, "completed").path("result").asText()).contains("ann");
    }

    @Test
    void destructiveSqlWaitsForConfirmationAndRunsAfterApprove() throws Exception {
        setUp();
        sql(connectionId, "sales", "CREATE TABLE old_logs (id BIGINT)");
        // A DROP TABLE is expected to pause the run for confirmation instead of executing.
        String id = execute("call executeQuery {\"sql\":\"DROP TABLE old_logs\"}");
        String confirmation = awaitRunState(id, "waiting_confirmation").path("pendingConfirmationIds").path(0).asText();

        assertThat(call("POST", "/api/agent/sessions/" + id + "/confirmations/" + confirmation + "/approve", Map.of())
                .path("approved").asBoolean()).isTrue();
        assertThat(awaitRunState(id, "completed").path("result").asText()).contains("DROP TABLE old_logs");
        // Checked through the connection's own client, outside the agent.
        assertThat(connectionService.getClient(connectionId).tables().exists("sales", "old_logs")).isFalse();
    }

    JsonNode approve(String id, String confirmation, Object body) throws Exception {
        return call("POST", "/api/agent/sessions/" + id + "/confirmations/" + confirmation + "/approve", body);
    }

    @Test
    void askUserStopsTheTurnUntilAnsweredAndTheResumedRunFinishesWithTheAnswer() throws Exception {
        String id = execute("call askUser {\"question\":\"Which region?\",\"options\":\"east,west\"}");
        JsonNode waiting = awaitRunState(id, "waiting_confirmation");
        assertThat(waiting.path("pendingConfirmations").path(0).path("message").asText()).isEqualTo("Which region?");

        // modifiedArgs carries the user's chosen option, and the resumed run's result must echo
        // it.
        approve(id, waiting.path("pendingConfirmationIds").path(0).asText(), Map.of("modifiedArgs", Map.of("selectedOption", "east")));
        assertThat(awaitRunState(id, "completed").path("result").asText()).contains("\"selectedOption\":\"east\"");
    }

    @Test
    void renderUIWaitingForInputStopsTheTurnUntilItsCardIsApproved() throws Exception {
        // With waitForInput true, the Confirmation card becomes a pending confirmation.
        String id = execute("call renderUI {\"waitForInput\":true,\"spec\":{\"components\":"
                + "[{\"type\":\"Confirmation\",\"props\":{\"message\":\"Go on?\"}}]}}");
        String confirmation = awaitRunState(id, "waiting_confirmation").path("pendingConfirmationIds").path(0).asText();

        assertThat(approve(id, confirmation, Map.of("modifiedArgs", Map.of("selectedOption", "yes"))).path("resumed").asBoolean()).isTrue();
        assertThat(awaitRunState(id, "completed").path("result").asText()).contains("\"selectedOption\":\"yes\"");
    }

    /** A turn whose plan is edited while it is paused, which approves it; the resumed run ends awaiting acceptance of its result. */
    JsonNode awaitAcceptance() throws Exception {
        // The one-second sleep keeps the turn running long enough to pause its plan. Then step-1
        // is skipped, and the plan and the session are each resumed, in that order.
        String id = execute("call plan {\"goal\":\"say hello\"}\ncall executeCommand {\"action\":\"shell\",\"command\":\"sleep 1\"}");
        awaitSession(id, s -> s.toString().contains("\"tool\":\"executeCommand\""));
        call("POST", "/api/agent/sessions/" + id + "/plan/pause", null);
        awaitRunState(id, "paused_for_plan_edit");
        call("POST", "/api/agent/sessions/" + id + "/plan/steps/step-1/skip", Map.of());
        call("POST", "/api/agent/sessions/" + id + "/plan/resume", null);
        call("POST", "/api/agent/sessions/" + id + "/resume", null);
        JsonNode session = awaitRunState(id, "awaiting_acceptance");
        assertThat(session.path("pendingConfirmations").path(0).path("type").asText()).isEqualTo("acceptance_required");
        return session;
    }

    @Test
    void aRunOfAnApprovedPlanAwaitsAcceptanceWhichApproveCompletesAndRejectPauses() throws Exception {
        // Uses two separate sessions: one whose acceptance is approved and one whose acceptance is
        // rejected.
        JsonNode accepted = awaitAcceptance();
        assertThat(approve(accepted.path("id").asText(), accepted.path("pendingConfirmationIds").path(0).asText(), Map.of())
                .path("session").path("runState").asText()).isEqualTo("completed");

        JsonNode rejected = awaitAcceptance();
        String id = rejected.path("id").asText();
        JsonNode session = call("POST", "/api/agent/sessions/" + id + "/confirmations/"
                + rejected.path("pendingConfirmationIds").path(0).asText() + "/reject", Map.of("reason", "also say goodbye")).path("session");
        assertThat(session.path("runState").asText()).isEqualTo("paused");
        assertThat(session.path("mode").asText()).isEqualTo("act");
    }

    @Test
    void theAigcToolAddsASlideAndAnImageToAProjectThatTheAnswerNames() throws Exception {
        // The media server is started for this test only and is stopped in finally, even when an
        // assertion fails.
        MediaStandIn media = MediaStandIn.start(0);
        try {
            call("PUT", "/api/v1/aigc/config", Map.of("apiUrl", media.baseUrl(), "apiKey", "sk-test", "enabled", true));
            String project = call("POST", "/api/v1/aigc/project", Map.of("type", "slides", "title", "Deck")).path("data").path("id").asText();
            // The tool arguments are serialized with the test's Jackson mapper, so the project id
            // is embedded as JSON.
            String id = execute("call aigc " + mapper.writeValueAsString(Map.of("action", "addSlide", "params",
                    Map.of("projectId", project, "title", "Sales", "bullets", List.of("Up 12%")))) + "\ncall aigc "
                    + mapper.writeValueAsString(Map.of("action", "generateImage", "params", Map.of("projectId", project, "prompt", "a sea"))));
            assertThat(awaitRunState(id, "completed").path("result").asText()).contains("Changed AIGC projects: Deck (" + project + ")");
            JsonNode saved = call("GET", "/api/v1/aigc/project/" + project, null).path("data");
            // The slide's element texts must be exactly the title and then the bullet.
            assertThat(saved.path("slides").path(0).path("elements").findValuesAsText("text")).containsExactly("Sales", "Up 12%");
            // The image asset's path is relative to the workspace directory under dataDir.
            assertThat(dataDir.resolve("workspace").resolve(saved.path("imageAssets").path(0).path("path").asText())).isRegularFile();
        } finally {
            media.stop();
        }
    }

    @Test
    void planIsEditedWhilePausedThenRevisedAndApproved() throws Exception {
        String id = execute("call plan {\"goal\":\"call listTables {}\"}\n"
                + "call executeCommand {\"action\":\"shell\",\"command\":\"sleep 1\"}");
        awaitSession(id, s -> s.toString().contains("\"tool\":\"executeCommand\""));
        assertThat(call("POST", "/api/agent/sessions/" + id + "/plan/pause", null).path("success").asBoolean()).isTrue();
        awaitRunState(id, "paused_for_plan_edit");

        // Inserts an executeQuery step after step-1 whose SQL sums amount per item.
        JsonNode plan = call("POST", "/api/agent/sessions/" + id + "/plan/steps/insert", Map.of("afterStepId", "step-1",
                "description", "Sum the amount per item", "tool", "executeQuery",
                "args", Map.of("sql", "SELECT item, SUM(amount) AS total FROM orders GROUP BY item"))).path("plan");
        assertThat(plan.path("steps").findValuesAsText("tool")).containsExactly("listTables", "executeQuery");
        assertThat(call("POST", "/api/agent/sessions/" + id + "/plan/steps/step-1/skip", Map.of()).path("success").asBoolean()).isTrue();
        assertThat(call("POST", "/api/agent/sessions/" + id + "/plan/resume", null).path("success").asBoolean()).isTrue();
        call("POST", "/api/agent/sessions/" + id + "/resume", null);
        // resuming the edited plan approves it, so its result awaits acceptance
        JsonNode done = awaitRunState(id, "awaiting_acceptance");
        // step-1 is skipped and the inserted step completes; each item has one order, so the
        // totals are 30 and 45.
        assertThat(done.path("plan").path("steps").findValuesAsText("status")).containsExactly("skipped", "completed");
        assertThat(done.path("result").asText()).contains("total=30", "total=45");

        // A revision request puts the plan back to awaiting_approval, and approve then sets it to
        // approved.
        assertThat(call("POST", "/api/agent/sessions/" + id + "/plan/revise", Map.of("revisionRequest", "also the total"))
                .path("session").path("planApprovalStatus").asText()).isEqualTo("awaiting_approval");
        assertThat(call("POST", "/api/agent/sessions/" + id + "/plan/approve", null)
                .path("session").path("planApprovalStatus").asText()).isEqualTo("approved");
    }

    @Test
    void skillsAreListedAndAPromptSkillIsCreatedAndExported() throws Exception {
        assertThat(call("GET", "/api/v1/skills", null).path("skills").findValuesAsText("name")).contains("listTables", "executeQuery");
        // The content starts with front matter whose name matches the skill name.
        assertThat(call("POST", "/api/v1/prompt-skills", Map.of("name", "weekly-report",
                "content", "---\nname: weekly-report\ndescription: Weekly sales report\n---\nSum amount per item.\n"))
                .path("success").asBoolean()).isTrue();
        assertThat(call("GET", "/api/v1/prompt-skills", null).path("skills").findValuesAsText("name")).contains("weekly-report");

        HttpRequest export = request("/api/v1/prompt-skills/weekly-report/export").build();
        HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(export, HttpResponse.BodyHandlers.ofByteArray());
        assertThat(zip.statusCode()).isEqualTo(200);
        try (var entries = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.body()))) {
            // The zip's first entry must be SKILL.md inside a folder named after the skill.
            assertThat(entries.getNextEntry().getName()).isEqualTo("weekly-report/SKILL.md");
        }
    }

    @Test
    void aPromptSkillUpdatedTwiceInADayKeepsBothOldVersions() throws Exception {
        call("POST", "/api/v1/prompt-skills", Map.of("name", "daily-note", "content", "---\nname: daily-note\n---\nFirst.\n"));
        call("PUT", "/api/v1/prompt-skills/daily-note", Map.of("content", "---\nname: daily-note\n---\nSecond.\n"));
        call("PUT", "/api/v1/prompt-skills/daily-note", Map.of("content", "---\nname: daily-note\n---\nThird.\n"));
        // Three contents in one day must leave both earlier contents listed, a total of 2
        // versions.
        assertThat(call("GET", "/api/v1/prompt-skills/daily-note/versions", null).path("total").asInt()).isEqualTo(2);
    }

    @Test
    void scheduledTaskRunsItsPromptThroughTheAgentAndListsTheExecution() throws Exception {
        setUp();
        // The daily schedule is never waited for; the run call below starts the task at once.
        String taskId = call("POST", "/api/scheduled-tasks", Map.of("name", "daily", "prompt", "sum the orders",
                "schedule", Map.of("type", "daily", "time", "07:30"))).path("id").asText();
        String sessionId = call("POST", "/api/scheduled-tasks/" + taskId + "/run", null).path("sessionId").asText();
        JsonNode runs = null;
        // Polls up to 100 times, 200 ms apart (about 20 seconds), until the first listed execution
        // is completed.
        for (int i = 0; i < 100 && (runs == null || !"completed".equals(runs.path(0).path("status").asText())); i++) {
            Thread.sleep(200);
            runs = call("GET", "/api/scheduled-tasks/executions?taskId=" + taskId, null);
        }
        assertThat(runs.path(0).path("sessionId").asText()).isEqualTo(sessionId);
        assertThat(runs.path(0).path("status").asText()).isEqualTo("completed");
        // The session's messages must contain "You said: " followed by the task's prompt, which
        // shows the prompt went through an agent turn.
        assertThat(call("GET", "/api/agent/sessions/" + sessionId, null).path("messages").toString())
                .contains("You said: sum the orders");
    }

    @Test
    void sessionsAreListedRenamedBoundToAFolderGivenAPermissionModeAndDeleted() throws Exception {
        String id = call("POST", "/api/agent/sessions", Map.of("title", "t")).path("id").asText();
        assertThat(call("GET", "/api/agent/sessions", null).path("sessions").findValuesAsText("id")).contains(id);
        call("PATCH", "/api/agent/sessions/" + id, Map.of("title", "renamed"));
        Path folder = Files.createTempDirectory("agent-folder");
        // The AGENTS.md file in the bound folder must appear in the session's
        // workspaceInstructions, as checked below.
        Files.writeString(folder.resolve("AGENTS.md"), "Always use the sales project.");
        assertThat(call("POST", "/api/agent/sessions/" + id + "/workspace", Map.of("workspacePath", folder.toString()))
                .path("success").asBoolean()).isTrue();
        assertThat(call("POST", "/api/agent/sessions/" + id + "/permission-mode", Map.of("mode", "AUTO"))
                .path("permissionMode").asText()).isEqualTo("AUTO");

        JsonNode session = call("GET", "/api/agent/sessions/" + id, null);
        assertThat(session.path("title").asText()).isEqualTo("renamed");
        assertThat(session.path("workspaceInstructions").asText()).contains("Always use the sales project.");
        // The permission change must be recorded in the session's audit events.
        assertThat(call("GET", "/api/agent/sessions/" + id + "/audit", null).path("events").findValuesAsText("type"))
                .contains("permission_mode_changed");
        assertThat(call("DELETE", "/api/agent/sessions/" + id, null).path("success").asBoolean()).isTrue();
        assertThat(call("GET", "/api/agent/sessions", null).path("sessions").findValuesAsText("id")).doesNotContain(id);
    }

    @Test
    void toolsAreListedAndASlashInvokeRunsOneDirectly() throws Exception {
        setUp();
        assertThat(call("GET", "/api/agent/skills", null).path("skills").findValuesAsText("name")).contains("listTables", "executeQuery");
        String id = call("POST", "/api/agent/sessions", Map.of("title", "t")).path("id").asText();
        // Calls listTables directly by name; the response is read as streamed lines, and the first
        // tool_result must mention orders.
        HttpRequest invoke = json("POST", "/api/agent/skills/invoke",
                Map.of("sessionId", id, "skillName", "listTables", "args", Map.of())).build();
        try (Stream<String> lines = HttpClient.newHttpClient().send(invoke, HttpResponse.BodyHandlers.ofLines()).body()) {
            assertThat(lines.filter(l -> l.contains("\"type\":\"tool_result\"")).findFirst().orElse("")).contains("orders");
        }
        // The direct call must leave messages in the session's context.
        assertThat(call("GET", "/api/agent/sessions/" + id + "/context-stats", null).path("data").path("messageCount").asInt())
                .isPositive();
    }

    @Test
    void aRunningTurnIsSteeredInterruptedAndResumedFromItsCheckpoint() throws Exception {
        String id = execute("call executeCommand {\"action\":\"shell\",\"command\":\"sleep 1\"}");
        awaitSession(id, s -> s.toString().contains("\"tool\":\"executeCommand\""));
        // A message sent while the turn is running must be reported as injected.
        assertThat(call("POST", "/api/agent/sessions/" + id + "/message", Map.of("message", "also count rows"))
                .path("injected").asBoolean()).isTrue();
        // The interrupt must end the run in the cancelled state.
        call("POST", "/api/agent/sessions/" + id + "/interrupt", Map.of());
        awaitRunState(id, "cancelled");

        // Resumes from the first listed checkpoint, and the run must then complete.
        String checkpoint = call("GET", "/api/agent/sessions/" + id + "/checkpoints", null).path("checkpoints").path(0).path("id").asText();
        assertThat(call("POST", "/api/agent/sessions/" + id + "/resume/from-checkpoint", Map.of("checkpointId", checkpoint))
                .path("resumed").asBoolean()).isTrue();
        awaitRunState(id, "completed");
    }
}
