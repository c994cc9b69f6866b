package com.aliyun.odps.agentic;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.llm.LLMClient;
import com.aliyun.odps.agentic.llm.LLMEvent;
import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.llm.SseLlmClient;
import com.aliyun.odps.agentic.llm.provider.OpenAICompatible;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.model.Session;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.aliyun.odps.agentic.session.RunOutcome;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.stubs.llm.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class HarnessEngineTest {

    /** Answers each model call with the next script entry (the last one repeats). */
    static final class ScriptedLlm implements LLMClient {
        /**
         * Fixed at construction. Entry i answers call i+1, so a script with one entry gives every
         * call the same reply.
         */
        final List<Function<LlmRequest, List<LLMEvent>>> script;
        /**
         * Every request in arrival order. Its size doubles as the 1-based call count that picks
         * the script entry, and tests assert on it directly.
         */
        final List<LlmRequest> requests = new ArrayList<>();

        @SafeVarargs
        ScriptedLlm(Function<LlmRequest, List<LLMEvent>>... script) {
            this.script = List.of(script);
        }

        @Override public void stream(LlmRequest request, Consumer<LLMEvent> events) {
            requests.add(request);
            // The request is added first so the count is 1-based. With two entries, call 1 uses
            // index min(1,2)-1=0 and call 2 uses index 1. Call 3 uses min(3,2)-1=1 again, so the
            // last entry repeats. The events are replayed synchronously into the consumer.
            script.get(Math.min(requests.size(), script.size()) - 1).apply(request).forEach(events);
        }

        @Override public boolean supports(String providerId) {
            return true;
        }
    }

    /**
     * Always asks for echo with text hi and finishes with tool_calls. The call id is c followed by
     * the number of source messages, so a request carrying one message yields c1 and the ids
     * change as the history grows.
     */
    static List<LLMEvent> callEcho(LlmRequest request) {
        return List.of(new LLMEvent.ToolCall("c" + request.sourceMessages().size(), "echo", "{\"text\":\"hi\"}", false),
                new LLMEvent.Finish("tool_calls"));
    }

    /**
     * A text-only reply "done" with finish reason stop and no tool call, used as the closing turn
     * of a script.
     */
    static List<LLMEvent> answer(LlmRequest request) {
        return List.of(new LLMEvent.TextDelta("done"), new LLMEvent.Finish("stop"));
    }

    /**
     * The text argument of each echo execution, in order. Tests count it to know how many tool
     * steps actually ran.
     */
    final List<String> toolRuns = new ArrayList<>();
    /**
     * Called inside every echo execution after the text is recorded. It does nothing unless a test
     * replaces it before starting the run.
     */
    Runnable onTool = () -> { };

    final ToolDef echo = new ToolDef() {
        @Override public String getId() { return "echo"; }
        @Override public String getDescription() { return "Echoes text"; }
        @Override public ObjectNode getParametersSchema() { return new ObjectMapper().createObjectNode(); }
        @Override public ToolResult execute(JsonNode args, ToolContext context) {
            toolRuns.add(args.path("text").asText());
            onTool.run();
            return ToolResult.success("echo", "echo: " + args.path("text").asText());
        }
    };

    /**
     * An agent named test with a fixed prompt, only the echo tool, and the given step cap and run
     * policy. The prompt loader argument is ignored.
     */
    AgentDef agent(int maxSteps, RunPolicy policy) {
        return new AgentDef() {
            @Override public String getName() { return "test"; }
            @Override public String getSystemPrompt(Function<String, String> loader) { return "Be brief."; }
            @Override public List<ToolDef> getTools() { return List.of(echo); }
            @Override public int getMaxSteps() { return maxSteps; }
            @Override public RunPolicy getRunPolicy() { return policy; }
        };
    }

    /**
     * An engine bound to the given client and a small test model, with no other builder options
     * set.
     */
    static HarnessEngine engine(LLMClient llm) {
        return HarnessEngine.builder().llmClient(llm).model(Model.of("test", "m", new ModelLimit(8000, null, 512))).build();
    }

    @Test
    void runsTheToolTheLlmStandInCallsPersistsItsResultAndEndsWithTheAnswer() {
        // Started on port 0 so a free port is used; the real port is read back for the URL. The
        // finally block stops it even when an assertion fails.
        HttpServer standIn = LlmStandIn.start(0);
        try {
            Model model = OpenAICompatible.configure("openai",
                    "http://127.0.0.1:" + standIn.getAddress().getPort() + "/v1/chat/completions", "test-key")
                    .model("stand-in", new ModelLimit(8000, null, 512));
            HarnessEngine engine = HarnessEngine.builder().llmClient(new SseLlmClient()).model(model).build();
            AgentDef agent = agent(10, RunPolicy.DEFAULT);
            Session session = engine.createSession(agent);
            List<AgentEvent> events = new ArrayList<>();

            Message answer = engine.runStreaming(session, agent, "call echo {\"text\":\"hi\"}", events::add);

            assertThat(toolRuns).containsExactly("hi");
            assertThat(answer.getTextContent()).contains("echo: hi");
            List<Message> stored = engine.getMessageStore().getMessages(session.id());
            // Four stored messages in all. The third holds only the tool result, and its output is
            // the echo text.
            assertThat(stored).hasSize(4);
            assertThat(stored.get(2).parts()).singleElement().isInstanceOfSatisfying(MessagePart.ToolResultPart.class,
                    result -> assertThat(result.output()).isEqualTo("echo: hi"));
            // The 2 matches the two model calls: one that called the tool and one that answered.
            assertThat(events).last().isEqualTo(new AgentEvent.Finished("end-turn", 2));
        } finally {
            standIn.stop(0);
        }
    }

    @Test
    void stopsAtMaxStepsWithAToollessFinalCall() {
        // callEcho is the only entry, so the model asks for the tool on every call, and only the
        // step cap of 3 stops the loop.
        ScriptedLlm llm = new ScriptedLlm(HarnessEngineTest::callEcho);
        HarnessEngine engine = engine(llm);
        AgentDef agent = agent(3, RunPolicy.DEFAULT);
        List<AgentEvent> events = new ArrayList<>();

        engine.runStreaming(engine.createSession(agent), agent, "loop", events::add);

        // Three requests in total. The first two each run echo, which gives the two tool runs. The
        // third is marked finalStep and offers no tools, so the model can only answer. This is
        // reported as Finished max-steps with 3.
        assertThat(llm.requests).hasSize(3);
        assertThat(llm.requests.getLast().finalStep()).isTrue();
        assertThat(llm.requests.getLast().tools()).isEmpty();
        assertThat(toolRuns).hasSize(2);
        assertThat(events).last().isEqualTo(new AgentEvent.Finished("max-steps", 3));
    }

    @Test
    void cancelEndsTheRunBeforeTheNextModelCall() {
        ScriptedLlm llm = new ScriptedLlm(HarnessEngineTest::callEcho);
        HarnessEngine engine = engine(llm);
        AgentDef agent = agent(10, RunPolicy.DEFAULT);
        Session session = engine.createSession(agent);
        // The cancel fires inside the first tool execution, so it lands between that tool and the
        // next model call. The run must then stop after one request, emit SessionAborted and leave
        // the session not running.
        onTool = () -> engine.cancel(session.id());
        List<AgentEvent> events = new ArrayList<>();

        engine.runStreaming(session, agent, "loop", events::add);

        assertThat(llm.requests).hasSize(1);
        assertThat(events).last().isEqualTo(new AgentEvent.SessionAborted(session.id()));
        assertThat(engine.isRunning(session.id())).isFalse();
    }

    @Test
    void aPolicyCanSuspendTheRunAfterAToolBatch() {
        ScriptedLlm llm = new ScriptedLlm(HarnessEngineTest::callEcho, HarnessEngineTest::answer);
        HarnessEngine engine = engine(llm);
        // Accepts every finish but suspends after every tool batch. The reason string is handed
        // back to the caller in the RunOutcome.
        RunPolicy waitForUser = new RunPolicy() {
            @Override public FinishDecision beforeFinish(Session s, AgentDef a, Message candidate, List<Message> history) {
                return FinishDecision.accept();
            }

            @Override public ToolBatchDecision afterToolBatch(Session s, AgentDef a, Message assistant,
                                                              List<MessagePart.ToolResultPart> results, List<Message> history) {
                return ToolBatchDecision.suspend("waiting_confirmation:c1");
            }
        };
        AgentDef agent = agent(10, waitForUser);
        Session session = engine.createSession(agent);

        // Returns at the first tool batch: one model call and a suspended outcome carrying the
        // policy's reason.
        RunOutcome outcome = engine.runUntilPause(session, agent, List.of(new MessagePart.TextPart("drop it")), e -> { });

        assertThat(outcome.suspended()).isTrue();
        assertThat(outcome.suspendReason()).isEqualTo("waiting_confirmation:c1");
        assertThat(llm.requests).hasSize(1);

        // Continues the same session. The second script entry replies with text only, so no tool
        // batch follows and the run ends unsuspended with "done".
        RunOutcome resumed = engine.resumeUntilPause(session, agent, e -> { });
        assertThat(resumed.suspended()).isFalse();
        assertThat(resumed.message().getTextContent()).isEqualTo("done");
    }

    @Test
    void aMessageSteeredInBeforeTheRunSuspendsReachesTheModelOnResume() {
        ScriptedLlm llm = new ScriptedLlm(HarnessEngineTest::callEcho, HarnessEngineTest::answer);
        HarnessEngine engine = engine(llm);
        RunPolicy waitForUser = new RunPolicy() {
            @Override public FinishDecision beforeFinish(Session s, AgentDef a, Message candidate, List<Message> history) {
                return FinishDecision.accept();
            }

            @Override public ToolBatchDecision afterToolBatch(Session s, AgentDef a, Message assistant,
                                                              List<MessagePart.ToolResultPart> results, List<Message> history) {
                return ToolBatchDecision.suspend("waiting_confirmation:c1");
            }
        };
        AgentDef agent = agent(10, waitForUser);
        Session session = engine.createSession(agent);
        // Steers while the first tool runs, which is before the policy suspends. The assertions
        // show the text is delivered in the next request after resume rather than lost with the
        // pause.
        onTool = () -> engine.steer(session.id(), agent.getName(), "only last week");

        engine.runUntilPause(session, agent, List.of(new MessagePart.TextPart("drop it")), e -> { });
        engine.resumeUntilPause(session, agent, e -> { });

        // Exactly two requests, one from the first run and one from the resume. The last one
        // carries the steered text.
        assertThat(llm.requests).hasSize(2);
        assertThat(llm.requests.getLast().sourceMessages()).extracting(Message::getTextContent)
                .contains("only last week");
    }

    @Test
    void compactsTheHistoryOnceWhenTheModelReportsAContextOverflow() {
        // Counts only the non-summary calls. It is an array so the anonymous client can change it.
        int[] calls = {0};
        LLMClient llm = new LLMClient() {
            @Override public void stream(LlmRequest request, Consumer<LLMEvent> events) {
                // A summary request is recognised by a system prompt starting with Summarize. It
                // gets a fixed summary text and no Finish event.
                if (request.system().getFirst().startsWith("Summarize")) {
                    events.accept(new LLMEvent.TextDelta("earlier: said hi"));
                    return;
                }
                // The first normal call throws an overflow-style error. The engine is expected to
                // compact once and retry, and the retry receives the plain answer.
                if (calls[0]++ == 0) throw new IllegalStateException("maximum context length exceeded");
                answer(request).forEach(events);
            }

            @Override public boolean supports(String providerId) {
                return true;
            }
        };
        HarnessEngine engine = engine(llm);
        AgentDef agent = agent(10, RunPolicy.DEFAULT);
        Session session = engine.createSession(agent);
        // Seeds one earlier user and assistant exchange directly into the store, so there is
        // history to summarise before the new prompt.
        engine.getMessageStore().updateMessage(session.id(), new Message("u0", session.id(), Role.USER,
                List.of(new MessagePart.TextPart("hi"))));
        engine.getMessageStore().updateMessage(session.id(), new Message("a0", session.id(), Role.ASSISTANT,
                List.of(new MessagePart.TextPart("hello"))));
        List<AgentEvent> events = new ArrayList<>();

        Message answer = engine.runStreaming(session, agent, "again", events::add);

        assertThat(answer.getTextContent()).isEqualTo("done");
        assertThat(events).contains(new AgentEvent.CompactionEnd(AgentEvent.CompactionReason.OVERFLOW, true,
                "earlier: said hi"));
        List<Message> stored = engine.getMessageStore().getMessages(session.id());
        // After compaction the earlier pair is replaced by one summary message with a fixed
        // prefix. It is followed by the new prompt and the answer.
        assertThat(stored).extracting(Message::getTextContent)
                .containsExactly("Summary of the earlier conversation:\nearlier: said hi", "again", "done");
    }
}
