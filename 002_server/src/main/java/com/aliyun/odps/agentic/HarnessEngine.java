/*
 * Runs agent turns for sessions, one at a time per session, and lets other threads steer or cancel
 * them while they go. Every public run method ends in loop, which registers a Run in the running
 * map under the session id; the Run holds its thread, cancel flag, steering queue and the rules
 * granted for the run. Work is then handed to a Turn, and steer and cancel reach a live run only
 * through that map entry. A Turn reads and writes the conversation only through the message store,
 * streams model replies into a Reply, may rewrite the stored history through compact, and runs
 * tool calls through executeBatch and runTool. Tool permissions come from the agent's rules plus
 * the run's grants.
 */
package com.aliyun.odps.agentic;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.agent.ReasoningOptions;
import com.aliyun.odps.agentic.llm.LLMClient;
import com.aliyun.odps.agentic.llm.LLMEvent;
import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.model.Session;
import com.aliyun.odps.agentic.model.Tokens;
import com.aliyun.odps.agentic.permission.Action;
import com.aliyun.odps.agentic.permission.AsyncPermissionAsker;
import com.aliyun.odps.agentic.permission.PermissionEngine;
import com.aliyun.odps.agentic.permission.PermissionReply;
import com.aliyun.odps.agentic.permission.PermissionRequest;
import com.aliyun.odps.agentic.permission.Rule;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.aliyun.odps.agentic.session.ContextOverflow;
import com.aliyun.odps.agentic.session.MessageStore;
import com.aliyun.odps.agentic.session.PromptSnapshot;
import com.aliyun.odps.agentic.session.RetryLogic;
import com.aliyun.odps.agentic.session.RunOutcome;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.aliyun.odps.agentic.session.ToolBatchExecutor;
import com.aliyun.odps.agentic.skill.SkillInfo;
import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.aliyun.odps.agentic.tool.builtin.EditTool;
import com.aliyun.odps.agentic.tool.builtin.GlobTool;
import com.aliyun.odps.agentic.tool.builtin.GrepTool;
import com.aliyun.odps.agentic.tool.builtin.ReadTool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The agent loop. A run loads the session's history from the message store, adds the user's
 * parts, and then, step by step, lets the run policy add messages, calls the model (or takes the
 * policy's planned tool calls), runs the tool calls and stores every message, until an answer is
 * accepted, the policy suspends or finishes the run, the steps run out or the run is cancelled.
 * Everything that happens is reported as {@link AgentEvent}s.
 */
public final class HarnessEngine {

    /** Receives the events of a run, on the run's thread. */
    @FunctionalInterface
    public interface AgentEventConsumer {
        void accept(AgentEvent event);
    }

    /**
     * Shared parser for tool call arguments and builder of the skill tool's schema.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Number of identical tool batches in a row that makes detectDoomLoop store its nudge message.
     */
    private static final int DOOM_LOOP_REPEATS = 3;
    /**
     * Sent as the hint of the last step's tool-less model call, unless a policy finalization
     * supplies its own text.
     */
    private static final String MAX_STEPS_HINT = "The step limit of this run is reached and tools are off."
            + " Answer now with what you have found so far.";

    private final LLMClient llmClient;
    private final Model model;
    private final MessageStore messageStore;
    private final Path workDir;
    private final AsyncPermissionAsker permissionAsker;
    private final Duration permissionAskTimeout;
    private final SkillLoader skillLoader;
    /**
     * Maps a session id to its live run. loop adds with putIfAbsent and removes with remove(key,
     * value), so a second concurrent run on one session fails and a finishing run never drops an
     * entry that is not its own.
     */
    private final Map<String, Run> running = new ConcurrentHashMap<>();

    /**
     * An unset store and folder fall back to an in-memory store and the process working directory.
     * The permission asker and its timeout may stay null, and with no asker every ASK answer is
     * refused.
     */
    private HarnessEngine(Builder b) {
        this.llmClient = b.llmClient;
        this.model = b.model;
        this.messageStore = b.messageStore != null ? b.messageStore : MessageStore.inMemory();
        this.workDir = b.workDir != null ? b.workDir : Path.of(System.getProperty("user.dir"));
        this.permissionAsker = b.asyncPermissionAsker;
        this.permissionAskTimeout = b.permissionAskTimeout;
        this.skillLoader = new SkillLoader(b.skillPaths);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Sets up an engine; only the LLM client and the model are required. */
    public static final class Builder {
        private LLMClient llmClient;
        private Model model;
        private MessageStore messageStore;
        private Path workDir;
        private List<Path> skillPaths = List.of();
        private AsyncPermissionAsker asyncPermissionAsker;
        private Duration permissionAskTimeout;

        public Builder llmClient(LLMClient llmClient) {
            this.llmClient = llmClient;
            return this;
        }

        public Builder model(Model model) {
            this.model = model;
            return this;
        }

        public Builder messageStore(MessageStore messageStore) {
            this.messageStore = messageStore;
            return this;
        }

        public Builder workDir(Path workDir) {
            this.workDir = workDir;
            return this;
        }

        public Builder skillPaths(List<Path> skillPaths) {
            // Null gives an empty list; List.copyOf keeps later changes to the caller's list from
            // reaching the engine and rejects null entries.
            this.skillPaths = skillPaths == null ? List.of() : List.copyOf(skillPaths);
            return this;
        }

        public Builder asyncPermissionAsker(AsyncPermissionAsker asker) {
            this.asyncPermissionAsker = asker;
            return this;
        }

        /** How long to wait for a permission answer; zero or none waits as long as it takes. */
        public Builder permissionAskTimeout(Duration timeout) {
            // A negative duration is treated like zero: ask then waits without a limit.
            this.permissionAskTimeout = timeout;
            return this;
        }

        public HarnessEngine build() {
            if (llmClient == null) throw new IllegalStateException("llmClient is required");
            if (model == null) throw new IllegalStateException("model is required");
            return new HarnessEngine(this);
        }
    }

    /** Finds the prompt skills under the engine's skill folders (each a folder with a SKILL.md). */
    public static final class SkillLoader {
        private final List<Path> roots;

        SkillLoader(List<Path> roots) {
            this.roots = roots;
        }

        /**
         * Rescans the disk on every call, with no cache, so a skill added or edited is seen by the
         * next call. Roots that are not folders are skipped, and entries are sorted by path for a
         * stable order. An entry counts only if it holds a regular SKILL.md file, and a listing
         * error stops the whole scan with IllegalStateException.
         */
        public List<SkillInfo> discover() {
            List<SkillInfo> skills = new ArrayList<>();
            for (Path root : roots) {
                if (!Files.isDirectory(root)) continue;
                try (Stream<Path> dirs = Files.list(root)) {
                    for (Path dir : dirs.sorted().toList()) {
                        Path file = dir.resolve("SKILL.md");
                        if (Files.isRegularFile(file)) skills.add(read(dir, file));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot list skills in " + root, e);
                }
            }
            return skills;
        }

        /** Reads the name and description from the file's front matter; the folder names it otherwise. */
        private static SkillInfo read(Path dir, Path file) {
            try {
                String content = Files.readString(file);
                String name = dir.getFileName().toString();
                String description = "";
                if (content.startsWith("---")) {
                    // Front matter runs from after the opening dashes to the next line that starts
                    // with three dashes, or to the end of the file when there is none. For the
                    // text "---\nname: a\n---\nbody", end is 11 and only "\nname: a" is scanned.
                    int end = content.indexOf("\n---", 3);
                    for (String line : content.substring(3, end < 0 ? content.length() : end).split("\n")) {
                        int colon = line.indexOf(':');
                        if (colon < 0) continue;
                        String key = line.substring(0, colon).trim();
                        // Splits at the first colon only, so values may hold colons, and strips
                        // one quote at each end: name: "sql:tool" gives sql:tool.
                        String value = line.substring(colon + 1).trim().replaceAll("^[\"']|[\"']$", "");
                        // An empty name keeps the folder name, while an empty description is kept
                        // as is.
                        if (key.equals("name") && !value.isEmpty()) name = value;
                        if (key.equals("description")) description = value;
                    }
                }
                // The content is the whole file, front matter included; it is what the skill tool
                // returns.
                return new SkillInfo(name, description, content);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read skill " + file, e);
            }
        }
    }

    /** A run in progress: its thread, cancel mark, steering queue and the permissions granted for good. */
    private static final class Run {
        /**
         * Captured when the Run is created, which loop does on the calling thread, so cancel
         * interrupts the thread that runs the turn.
         */
        final Thread thread = Thread.currentThread();
        final Queue<Steer> steering = new ConcurrentLinkedQueue<>();
        /**
         * Filled by ALWAYS replies on the run's thread and read by permissions(); each new run
         * starts empty, so such grants last one run.
         */
        final List<Rule> granted = new CopyOnWriteArrayList<>();
        /**
         * Written by cancel from any thread and read by checkCancelled on the run's thread.
         */
        volatile boolean cancelled;
    }

    /**
     * A queued steering message: its id is the caller's or a random UUID, and its parts are
     * already copied.
     */
    private record Steer(String id, List<MessagePart> parts) {
    }

    /** Thrown inside a run once it is cancelled. */
    private static final class Cancelled extends RuntimeException {
        Cancelled() {
            // No cause, no suppression and no stack trace: the exception only jumps out of the run
            // and is caught in Turn.go.
            super(null, null, false, false);
        }
    }

    public Session createSession(AgentDef agent) {
        return createSession(agent, UUID.randomUUID().toString());
    }

    /**
     * Only builds the Session value; nothing is stored or registered until a run starts.
     */
    public Session createSession(AgentDef agent, String sessionId) {
        return new Session(sessionId, agent.getName());
    }

    /**
     * Events are dropped; only the final message comes back.
     */
    public Message run(Session session, AgentDef agent, String text) {
        return runStreaming(session, agent, text, event -> { });
    }

    public Message runStreaming(Session session, AgentDef agent, String text, AgentEventConsumer events) {
        return runStreaming(session, agent, List.of(new MessagePart.TextPart(text)), events);
    }

    public Message runStreaming(Session session, AgentDef agent, List<MessagePart> parts, AgentEventConsumer events) {
        // Returns only the message, so a caller of this form cannot tell a suspended run from a
        // finished one.
        return runUntilPause(session, agent, parts, events).message();
    }

    /** Runs a turn on the given user parts until it ends or the policy suspends it. */
    public RunOutcome runUntilPause(Session session, AgentDef agent, List<MessagePart> parts, AgentEventConsumer events) {
        // Null parts count as none, which makes this behave like resumeUntilPause.
        return loop(session, agent, parts == null ? List.of() : parts, events);
    }

    /** Goes on from the stored history without a new user message. */
    public RunOutcome resumeUntilPause(Session session, AgentDef agent, AgentEventConsumer events) {
        return loop(session, agent, List.of(), events);
    }

    public RunOutcome resumeUntilPause(Session session, AgentDef agent, List<MessagePart> parts, AgentEventConsumer events) {
        return loop(session, agent, parts == null ? List.of() : parts, events);
    }

    public boolean steer(String sessionId, String agentName, String text) {
        return steer(sessionId, agentName, List.of(new MessagePart.TextPart(text)), null);
    }

    public boolean steer(String sessionId, String agentName, String text, String messageId) {
        return steer(sessionId, agentName, List.of(new MessagePart.TextPart(text)), messageId);
    }

    /** Adds a user message to a running session at its next step; false when the session is not running. */
    public boolean steer(String sessionId, String agentName, List<MessagePart> parts, String messageId) {
        // Refused when nothing runs for the session, when the run is being cancelled or when there
        // are no parts. Accepted parts wait in the queue until the run's next step, or until it
        // finishes or suspends, and are stored then.
        Run run = running.get(sessionId);
        if (run == null || run.cancelled || parts == null || parts.isEmpty()) return false;
        run.steering.add(new Steer(messageId != null ? messageId : UUID.randomUUID().toString(), List.copyOf(parts)));
        return true;
    }

    /** Stops the session's run at its next check; a model call or tool in flight is interrupted. */
    public void cancel(String sessionId) {
        // The flag is set before the interrupt, so a run woken by the interrupt already sees it at
        // its next checkCancelled. A session with no live run is left alone.
        Run run = running.get(sessionId);
        if (run != null) {
            run.cancelled = true;
            run.thread.interrupt();
        }
    }

    public boolean isRunning(String sessionId) {
        return running.containsKey(sessionId);
    }

    public MessageStore getMessageStore() {
        return messageStore;
    }

    public SkillLoader getSkillLoader() {
        return skillLoader;
    }

    /** Cancels every run still going. */
    public void shutdown() {
        // Only signals: it returns at once and does not wait for the runs' threads to stop.
        running.keySet().forEach(this::cancel);
    }

    private RunOutcome loop(Session session, AgentDef agent, List<MessagePart> userParts, AgentEventConsumer events) {
        Run run = new Run();
        // Registering first makes a second run on the same session throw before it touches the
        // store.
        if (running.putIfAbsent(session.id(), run) != null) {
            throw new IllegalStateException("Session " + session.id() + " is already running");
        }
        try {
            // A null consumer becomes one that drops every event.
            return new Turn(session, agent, events == null ? event -> { } : events, run).go(userParts);
        } finally {
            running.remove(session.id(), run);
            // Clears the interrupt that cancel left on this thread, so the caller's thread is not
            // left interrupted after the run returns.
            if (run.cancelled) Thread.interrupted();
        }
    }

    /** One run of the loop. */
    private final class Turn {
        private final Session session;
        private final String sid;
        private final AgentDef agent;
        private final AgentEventConsumer sink;
        private final Run run;
        private final RunPolicy policy;
        private final Model turnModel;
        /**
         * Ids of messages stored since the last model request; callModel reports them in one
         * ModelRequestSubmitted event and clears the list.
         */
        private final List<String> unsent = new ArrayList<>();
        /**
         * Latest assistant message, which is what a cancelled run returns; it is null if no
         * assistant message was made yet.
         */
        private Message last;
        /**
         * Steps begun so far, counting from 1 at the first step.
         */
        private int step;
        /**
         * Key of the previous tool batch and the count of identical batches in a row, both kept
         * for detectDoomLoop.
         */
        private String lastBatch;
        private int repeats;

        Turn(Session session, AgentDef agent, AgentEventConsumer sink, Run run) {
            this.session = session;
            this.sid = session.id();
            this.agent = agent;
            this.sink = sink;
            this.run = run;
            // The session's model, when set, wins over the engine's for every call of this run.
            this.policy = agent.getRunPolicy() != null ? agent.getRunPolicy() : RunPolicy.DEFAULT;
            this.turnModel = session.model() != null ? session.model() : model;
        }

        RunOutcome go(List<MessagePart> userParts) {
            try {
                // A Cancelled thrown at any depth ends the run here, with a SessionAborted event
                // and an outcome that is not suspended.
                return steps(userParts);
            } catch (Cancelled cancelled) {
                sink.accept(new AgentEvent.SessionAborted(sid));
                return new RunOutcome(last, false, null);
            }
        }

        private RunOutcome steps(List<MessagePart> userParts) {
            // The user's parts are stored before the first step and queued in unsent, so the first
            // model request reports them.
            if (!userParts.isEmpty()) unsent.add(persist(Role.USER, userParts, null).id());
            // At least one step, even when the agent gives zero or a negative limit.
            int maxSteps = Math.max(1, agent.getMaxSteps());
            // Once set it is never reset, so from then on every step makes a final, tool-less
            // model call with its text as hint.
            RunPolicy.Finalization finalization = null;
            while (true) {
                checkCancelled();
                // Reached when the last step still ran tools, for example planned calls on step
                // maxSteps; the run then ends with the last assistant message and reason
                // max-steps.
                if (step >= maxSteps) return finish("max-steps", last);
                step++;
                // Each non-empty list from the policy becomes a separate stored user message.
                for (List<MessagePart> parts : policy.beforeStep(session, agent, history())) {
                    if (parts != null && !parts.isEmpty()) unsent.add(persist(Role.USER, parts, null).id());
                }
                // Steering is stored after the policy's messages and before history is read, so
                // this step's model call sees both.
                consumeSteering();
                List<Message> history = history();
                if (finalization == null) finalization = policy.beforeModelCallFinalization(session, agent, history);
                // Planned calls stand in for a model call; while a finalization is set the policy
                // is not asked for any.
                List<MessagePart.ToolCallPart> planned = finalization == null
                        ? policy.beforeModelCall(session, agent, history) : List.of();
                boolean lastStep = step == maxSteps;
                Message assistant;
                if (planned != null && !planned.isEmpty()) {
                    // Stored directly as a tool-call message. No model is called, so no
                    // AfterLLMCall or CostUpdate events come for this step.
                    assistant = persist(Role.ASSISTANT, List.copyOf(planned), "tool-calls");
                } else {
                    String hint = finalization != null ? finalization.text() : lastStep ? MAX_STEPS_HINT : null;
                    // The final flag turns tools off in callModel. A failed call is already
                    // stored, so the run ends on it at once.
                    assistant = callModel(history, finalization != null || lastStep, hint);
                    if (assistant.error() != null) return finish("error", assistant);
                }
                // A final model call's tool calls are never run. With maxSteps 3, step 3 calls the
                // model without tools; if its reply still holds tool calls, the run goes straight
                // to beforeFinish.
                boolean finalCall = finalization != null || (lastStep && (planned == null || planned.isEmpty()));
                last = assistant;
                checkCancelled();
                List<MessagePart.ToolCallPart> calls = assistant.parts().stream()
                        .filter(MessagePart.ToolCallPart.class::isInstance)
                        .map(MessagePart.ToolCallPart.class::cast).toList();
                if (!calls.isEmpty() && !finalCall) {
                    // A non-null stop answers each call with an error result, so every call still
                    // has a result, and it makes the next step the final call.
                    RunPolicy.Finalization stop = policy.beforeToolBatch(session, agent, assistant, history());
                    if (stop != null) {
                        persist(Role.USER, calls.stream().<MessagePart>map(call -> new MessagePart.ToolResultPart(
                                call.callID(), call.name(), "Not run: " + stop.text(), true)).toList(), null);
                        finalization = stop;
                        sink.accept(new AgentEvent.StepFinish(step, "tool-calls"));
                        continue;
                    }
                    // executeBatch stores the results as one user message before the policy sees
                    // them.
                    List<MessagePart.ToolResultPart> results = executeBatch(assistant, calls);
                    checkCancelled();
                    // Runs only after the batch has run, and only if the policy wants the built-in
                    // check.
                    if (policy.useBuiltinDoomLoopDetection()) detectDoomLoop(calls);
                    RunPolicy.ToolBatchDecision decision =
                            policy.afterToolBatch(session, agent, assistant, results, history());
                    if (decision == null) decision = RunPolicy.ToolBatchDecision.continueRun();
                    // Follow-up parts are stored before the decision is acted on, so they stay in
                    // the history even when the run suspends or finishes.
                    if (!decision.followupParts().isEmpty()) {
                        unsent.add(persist(Role.USER, decision.followupParts(), null).id());
                    }
                    sink.accept(new AgentEvent.StepFinish(step, "tool-calls"));
                    // SUSPEND returns the tool-call message. FINISH stores a new assistant text
                    // message, empty when there is no text, and ends with end-turn. Any other kind
                    // adds the text, if any, as a user message and starts the next step.
                    switch (decision.kind()) {
                        case SUSPEND -> {
                            return suspend(assistant, decision.text());
                        }
                        case FINISH -> {
                            return finish("end-turn", persist(Role.ASSISTANT,
                                    List.of(new MessagePart.TextPart(decision.text() == null ? "" : decision.text())),
                                    "end-turn"));
                        }
                        default -> {
                            if (decision.text() != null && !decision.text().isBlank()) {
                                unsent.add(persist(Role.USER, List.of(new MessagePart.TextPart(decision.text())), null).id());
                            }
                        }
                    }
                    continue;
                }
                // A reply without tool calls does not end the run while steering waits: the next
                // step stores the steering and calls the model again. On a final call, finish
                // stores the steering instead.
                if (!run.steering.isEmpty() && !finalCall) {
                    sink.accept(new AgentEvent.StepFinish(step, assistant.finish()));
                    continue;
                }
                // The policy may accept, suspend, ask for more work or swap the answer's parts; no
                // decision means accept.
                RunPolicy.FinishDecision decision = policy.beforeFinish(session, agent, assistant, history());
                if (decision == null) decision = RunPolicy.FinishDecision.accept();
                sink.accept(new AgentEvent.StepFinish(step, assistant.finish()));
                switch (decision.kind()) {
                    case SUSPEND -> {
                        return suspend(assistant, decision.text());
                    }
                    // The text goes in as a user message and the loop goes on, unless the steps
                    // are spent; arrow cases do not fall through to default.
                    case CONTINUE -> {
                        if (decision.text() != null && !decision.text().isBlank()) {
                            unsent.add(persist(Role.USER, List.of(new MessagePart.TextPart(decision.text())), null).id());
                        }
                        if (step >= maxSteps) return finish("completion-policy-rejected-max-steps", assistant);
                    }
                    default -> {
                        Message accepted = replaceParts(assistant, decision);
                        // A finalization's reason comes from the policy's terminationReason when
                        // set, else from the finalization. A final call gives max-steps. Otherwise
                        // the reply's own finish is used, for example end-turn for a provider
                        // stop.
                        String reason = finalization != null
                                ? (policy.terminationReason() != null ? policy.terminationReason() : finalization.reason())
                                : finalCall ? "max-steps"
                                : assistant.finish() != null ? assistant.finish() : "end-turn";
                        return finish(reason, accepted);
                    }
                }
            }
        }

        /** Three identical tool batches in a row get a user message telling the model to change course. */
        private void detectDoomLoop(List<MessagePart.ToolCallPart> calls) {
            // Joins the name and input of every call, in order, into one key. For batches A, A, A
            // the count goes 1, 2, 3 and the message is stored. The count then resets to 0, so a
            // fourth A gives 1 and the next message needs three more.
            String batch = calls.stream().map(c -> c.name() + c.input()).reduce("", String::concat);
            repeats = batch.equals(lastBatch) ? repeats + 1 : 1;
            lastBatch = batch;
            if (repeats >= DOOM_LOOP_REPEATS) {
                repeats = 0;
                unsent.add(persist(Role.USER, List.of(new MessagePart.TextPart("The same tool call was made "
                        + DOOM_LOOP_REPEATS + " times in a row with the same arguments. Do not repeat it again:"
                        + " change your approach or give your answer.")), null).id());
            }
        }

        private RunOutcome finish(String reason, Message message) {
            // Steering that arrived too late for a model call is still stored here, in both finish
            // and suspend, so it is in the history for the next run.
            consumeSteering();
            sink.accept(new AgentEvent.Finished(reason, step));
            return new RunOutcome(message, false, null);
        }

        private RunOutcome suspend(Message message, String reason) {
            consumeSteering();
            sink.accept(new AgentEvent.Finished("suspended", step));
            return new RunOutcome(message, true, reason);
        }

        /**
         * Replacement parts win. Failing those, decision text is appended as a text part only when
         * the candidate has no text of its own; otherwise the candidate is returned untouched and
         * nothing is stored. The replaced copy keeps the candidate's id.
         */
        private Message replaceParts(Message candidate, RunPolicy.FinishDecision decision) {
            List<MessagePart> parts = decision.replacementParts();
            if (parts == null && decision.text() != null
                    && (candidate.getTextContent() == null || candidate.getTextContent().isBlank())) {
                parts = new ArrayList<>(candidate.parts());
                parts.add(new MessagePart.TextPart(decision.text()));
            }
            if (parts == null) return candidate;
            Message replaced = withParts(candidate, List.copyOf(parts));
            store(replaced);
            return replaced;
        }

        private void consumeSteering() {
            List<String> ids = new ArrayList<>();
            Steer steer;
            // Drains everything queued so far. Each message keeps the caller's id, and all are
            // reported in one SteeringConsumed event in queue order.
            while ((steer = run.steering.poll()) != null) {
                Message message = new Message(steer.id(), sid, Role.USER, steer.parts());
                store(message);
                unsent.add(message.id());
                ids.add(message.id());
            }
            if (!ids.isEmpty()) sink.accept(new AgentEvent.SteeringConsumed(List.copyOf(ids)));
        }

        private List<Message> history() {
            // Read afresh each time, because persist, steering and compaction all change the store
            // during a step.
            return messageStore.getMessages(sid);
        }

        private void checkCancelled() {
            if (run.cancelled) throw new Cancelled();
        }

        private Message persist(Role role, List<MessagePart> parts, String finish) {
            // Assistant messages get an empty token count and the turn's model id; user messages
            // get null for both.
            Message message = new Message(UUID.randomUUID().toString(), sid, role, null,
                    role == Role.ASSISTANT ? Tokens.empty() : null, parts, agent.getName(),
                    role == Role.ASSISTANT ? turnModel.id() : null, finish, null, null, null, null,
                    Instant.now(), Map.of());
            store(message);
            return message;
        }

        private void store(Message message) {
            // Every write of a run goes through here or through compact, and each one emits
            // MessagePersisted.
            messageStore.updateMessage(sid, message);
            sink.accept(new AgentEvent.MessagePersisted(sid, message));
        }

        // ---------------------------------------------------------------- model call

        private Message callModel(List<Message> history, boolean finalStep, String hint) {
            // System prompt and tools stay fixed for all attempts of one call. On the final step
            // no tools are offered, and the history may first be compacted because it nears the
            // window.
            String system = systemPrompt();
            List<ToolDef> tools = finalStep ? List.of() : advertisedTools();
            history = compact(history, false);
            LlmRequest request = new LlmRequest(sid, turnModel, List.of(system), null, history, tools,
                    options(), finalStep, hint);
            boolean compactedOnOverflow = false;
            sink.accept(new AgentEvent.LlmStart(step));
            sink.accept(new AgentEvent.BeforeLLMCall(sid, step, last));
            // The snapshot maps each offered tool id to true in offered order, keeping the first
            // of any duplicate ids.
            sink.accept(new AgentEvent.PromptPrepared(new PromptSnapshot(agent.getName(),
                    tools.stream().collect(java.util.stream.Collectors.toMap(ToolDef::getId, t -> true, (a, b) -> a,
                            java.util.LinkedHashMap::new)), turnModel.id(), modelMessages(history), system)));
            for (int attempt = 1; ; attempt++) {
                // A fresh Reply for each attempt drops whatever a failed attempt had gathered.
                Reply reply = new Reply();
                try {
                    // Reported once per call: the list is cleared, so retries do not report it
                    // again.
                    if (!unsent.isEmpty()) {
                        sink.accept(new AgentEvent.ModelRequestSubmitted(List.copyOf(unsent)));
                        unsent.clear();
                    }
                    sink.accept(new AgentEvent.ModelRequestState(sid, true));
                    try {
                        llmClient.stream(request, reply);
                    } finally {
                        // The false state is sent even when stream throws.
                        sink.accept(new AgentEvent.ModelRequestState(sid, false));
                    }
                    // A cancel that did not make stream throw still discards the reply here.
                    checkCancelled();
                    Message assistant = reply.message(null);
                    afterCall(assistant);
                    return assistant;
                } catch (Cancelled | Error e) {
                    throw e;
                } catch (RuntimeException e) {
                    // An exception caused by the cancel's interrupt becomes Cancelled here.
                    checkCancelled();
                    // Overflow compaction happens at most once per call, and only if no event has
                    // arrived yet. If compact cuts nothing, the same list comes back and the error
                    // is handled like any other. attempt-- keeps the compaction retry from
                    // counting as an attempt.
                    if (!compactedOnOverflow && !reply.started && ContextOverflow.matches(e)) {
                        compactedOnOverflow = true;
                        List<Message> compacted = compact(history, true);
                        if (compacted != history) {
                            history = compacted;
                            request = new LlmRequest(sid, turnModel, List.of(system), null, history, tools,
                                    options(), finalStep, hint);
                            attempt--;
                            continue;
                        }
                    }
                    // With propagation on, the exception leaves the run; loop still removes the
                    // session's entry.
                    if (agent.propagateLlmFailures()) throw e;
                    RetryLogic.ApiError api = RetryLogic.extractApiError(e);
                    // Output that has started streaming was already forwarded, so such a failure
                    // is never retried.
                    String retry = reply.started ? null : RetryLogic.retryable(api, e.getMessage());
                    // Retries only while attempt is below RetryLogic.MAX_ATTEMPTS, so a call makes
                    // at most that many attempts, not counting the overflow retry.
                    if (retry != null && attempt < RetryLogic.MAX_ATTEMPTS) {
                        long delay = RetryLogic.delayMillis(attempt, api);
                        sink.accept(new AgentEvent.Retrying(attempt, delay, retry));
                        sleep(delay);
                        continue;
                    }
                    String error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    // The failed message keeps whatever arrived before the error, has finish
                    // error, and is stored like a normal reply.
                    Message failed = reply.message(error);
                    afterCall(failed);
                    sink.accept(new AgentEvent.Error(error, e,
                            ContextOverflow.matches(e) ? "CONTEXT_OVERFLOW" : "LLM_ERROR"));
                    return failed;
                }
            }
        }

        /**
         * Replaces the older part of the history with a summary the model writes, when the
         * history nears the context window (or overflowed it) and the host does not shape the
         * history itself. The recent part, from the last user request on, stays as it is.
         */
        private List<Message> compact(List<Message> history, boolean overflow) {
            // No known limit gives window 0, which turns off threshold compaction; an overflow
            // still compacts.
            int window = turnModel.limit() != null ? turnModel.limit().context() : 0;
            // The threshold is 80% of the window at about four characters a token. With a
            // 128000-token window, compaction starts at an estimate of 102400 tokens, about 409600
            // characters.
            if (agent.hostManagesContextProjection()
                    || (!overflow && (window <= 0 || estimateTokens(history) < window * 0.8))) {
                return history;
            }
            int split = -1;
            // The split is the latest user message that holds no tool results, searched from the
            // end down to index 1. Index 0 is never picked, so a history whose only such message
            // is the first is left whole.
            for (int i = history.size() - 1; i > 0 && split < 0; i--) {
                Message m = history.get(i);
                if (m.role() == Role.USER && m.parts().stream().noneMatch(MessagePart.ToolResultPart.class::isInstance)) split = i;
            }
            if (split <= 0) return history;
            AgentEvent.CompactionReason reason = overflow ? AgentEvent.CompactionReason.OVERFLOW
                    : AgentEvent.CompactionReason.THRESHOLD;
            sink.accept(new AgentEvent.CompactionStart(reason));
            StringBuilder transcript = new StringBuilder();
            // Only messages before the split go into the transcript, one line per part after a
            // role tag. Tool input is clipped to 500 characters and tool output to 2000, and other
            // part kinds add just a line break.
            for (Message m : history.subList(0, split)) {
                transcript.append('[').append(m.role().name().toLowerCase()).append("] ");
                for (MessagePart part : m.parts()) {
                    switch (part) {
                        case MessagePart.TextPart t -> transcript.append(t.text());
                        case MessagePart.ToolCallPart c -> transcript.append("(called ").append(c.name()).append(' ')
                                .append(clip(c.input(), 500)).append(')');
                        case MessagePart.ToolResultPart r -> transcript.append("(result of ").append(r.name()).append(": ")
                                .append(clip(r.output(), 2000)).append(')');
                        default -> { }
                    }
                    transcript.append('\n');
                }
            }
            StringBuilder summary = new StringBuilder();
            Message ask = new Message(UUID.randomUUID().toString(), sid, Role.USER,
                    List.of(new MessagePart.TextPart(transcript.toString())));
            // A separate, tool-less model call with its own instruction. Only its text deltas are
            // kept, none of its events reach the sink, and it is not retried; an exception here is
            // not caught in this method.
            llmClient.stream(new LlmRequest(sid, turnModel, List.of("Summarize this conversation for its own"
                            + " continuation: the user's goals, decisions, facts found, files touched and open work."
                            + " Answer with the summary only."), null, List.of(ask), List.of(), options(), true, null),
                    event -> {
                        if (event instanceof LLMEvent.TextDelta d) summary.append(d.text());
                    });
            sink.accept(new AgentEvent.CompactionProgress("summarized " + split + " messages"));
            // Stored as a user message marked as a summary, with the first old message's creation
            // time.
            Message summaryMessage = new Message(UUID.randomUUID().toString(), sid, Role.USER, null, null,
                    List.of(new MessagePart.TextPart("Summary of the earlier conversation:\n" + summary)),
                    agent.getName(), null, null, null, true, null, null, history.getFirst().createdAt(), Map.of());
            List<Message> compacted = new ArrayList<>();
            compacted.add(summaryMessage);
            compacted.addAll(history.subList(split, history.size()));
            // The store is rewritten to the summary plus the recent part, so the older messages
            // are gone from it, not just from this request.
            messageStore.replaceMessages(sid, compacted);
            // Emitted by hand, since replaceMessages wrote the summary without going through
            // store.
            sink.accept(new AgentEvent.MessagePersisted(sid, summaryMessage));
            sink.accept(new AgentEvent.CompactionEnd(reason, overflow, summary.toString()));
            return compacted;
        }

        /** About four characters a token. */
        private int estimateTokens(List<Message> history) {
            long chars = 0;
            for (Message m : history) {
                for (MessagePart part : m.parts()) {
                    chars += switch (part) {
                        case MessagePart.TextPart t -> t.text() == null ? 0 : t.text().length();
                        case MessagePart.ToolCallPart c -> c.input() == null ? 0 : c.input().length();
                        case MessagePart.ToolResultPart r -> r.output() == null ? 0 : r.output().length();
                        case MessagePart.ReasoningPart r -> r.text() == null ? 0 : r.text().length();
                        // Other part kinds count as 1000 characters each: 10000 characters of text
                        // plus one such part give 11000 / 4 = 2750 tokens.
                        default -> 1000;
                    };
                }
            }
            // The sum is kept in a long, and the result is capped at Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, chars / 4);
        }

        private static String clip(String text, int max) {
            // Appends an ellipsis when it cuts, so the result can be one character longer than
            // max.
            return text == null ? "" : text.length() <= max ? text : text.substring(0, max) + "…";
        }

        private void afterCall(Message assistant) {
            store(assistant);
            sink.accept(new AgentEvent.AfterLLMCall(sid, step, assistant));
            // Carries token counts only; both cost figures are zero.
            sink.accept(new AgentEvent.CostUpdate(sid, assistant.tokens(), 0, 0));
        }

        /**
         * Any interrupt during a retry wait ends the run like a cancel, with the interrupt flag
         * set again first.
         */
        private void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Cancelled();
            }
        }

        /**
         * An exact prompt is used as is, with no instruction files. Otherwise the agent's prompt,
         * built with readInstruction as reader, is followed by each non-blank instruction file
         * after a blank line.
         */
        private String systemPrompt() {
            Optional<String> exact = agent.getExactSystemPrompt();
            if (exact.isPresent()) return exact.get();
            StringBuilder prompt = new StringBuilder(agent.getSystemPrompt(this::readInstruction));
            for (String file : agent.getInstructionFiles()) {
                String text = readInstruction(file);
                if (text != null && !text.isBlank()) prompt.append("\n\n").append(text);
            }
            return prompt.toString();
        }

        /**
         * Reads only regular files whose normalized path stays under the work folder. ../notes.md
         * or an absolute path elsewhere gives null, as do a missing file and any read error.
         */
        private String readInstruction(String name) {
            try {
                Path file = workDir.resolve(name).normalize();
                return file.startsWith(workDir.normalize()) && Files.isRegularFile(file) ? Files.readString(file) : null;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        private LlmRequest.Options options() {
            ReasoningOptions reasoning = agent.getReasoningOptions();
            // The model's output limit becomes the request's maximum tokens; no limit sends null.
            Integer maxTokens = turnModel.limit() != null ? turnModel.limit().output() : null;
            return new LlmRequest.Options(agent.getTemperature().orElse(null), agent.getTopP().orElse(null), maxTokens,
                    reasoning != null ? reasoning.enableThinking() : null,
                    reasoning != null ? reasoning.thinkingBudget() : null,
                    reasoning != null ? reasoning.reasoningEffort() : null);
        }

        /**
         * Used only for the PromptSnapshot event, not for the request itself. A message holding
         * any tool result shows as role tool with the outputs joined; others show their role in
         * lower case and their text.
         */
        private List<Map<String, Object>> modelMessages(List<Message> history) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Message message : history) {
                boolean results = message.parts().stream().anyMatch(MessagePart.ToolResultPart.class::isInstance);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("role", results ? "tool" : message.role().name().toLowerCase());
                m.put("content", results ? message.parts().stream()
                        .filter(MessagePart.ToolResultPart.class::isInstance)
                        .map(p -> ((MessagePart.ToolResultPart) p).output()).reduce("", String::concat)
                        : message.getTextContent());
                out.add(m);
            }
            return out;
        }

        /** Gathers one streamed reply into an assistant message and passes the deltas on. */
        private final class Reply implements Consumer<LLMEvent> {
            private final List<MessagePart> reasoning = new ArrayList<>();
            private final List<MessagePart.ToolCallPart> calls = new ArrayList<>();
            private final StringBuilder text = new StringBuilder();
            private StringBuilder thinking;
            private String thinkingId;
            private Tokens tokens = Tokens.empty();
            private String finish;
            /**
             * Set by the first event of any kind. After that, callModel neither compacts on
             * overflow nor retries, since part of the reply already went out.
             */
            private boolean started;

            @Override
            public void accept(LLMEvent event) {
                started = true;
                switch (event) {
                    case LLMEvent.TextDelta delta -> {
                        // Any other kind of output closes an open reasoning block first.
                        endThinking(null);
                        text.append(delta.text());
                        sink.accept(new AgentEvent.TextDelta(delta.text()));
                    }
                    case LLMEvent.ReasoningStart start -> {
                        endThinking(null);
                        thinking = new StringBuilder();
                        thinkingId = start.id();
                        sink.accept(new AgentEvent.ReasoningStart(start.id()));
                    }
                    case LLMEvent.ReasoningDelta delta -> {
                        // A delta with no open block starts one under the last known id, which is
                        // null after a block has ended.
                        if (thinking == null) {
                            thinking = new StringBuilder();
                            sink.accept(new AgentEvent.ReasoningStart(thinkingId));
                        }
                        thinking.append(delta.text());
                        sink.accept(new AgentEvent.ReasoningDelta(thinkingId, delta.text()));
                    }
                    case LLMEvent.ReasoningEnd end -> endThinking(end.signature());
                    case LLMEvent.ToolCall call -> {
                        endThinking(null);
                        sink.accept(new AgentEvent.ToolInputProgress(call.id(), call.name()));
                        // Missing or blank arguments become "{}", so runTool always has an object
                        // to parse.
                        calls.add(new MessagePart.ToolCallPart(call.id(), call.name(),
                                call.argsJson() == null || call.argsJson().isBlank() ? "{}" : call.argsJson()));
                    }
                    case LLMEvent.Usage usage -> {
                        var u = usage.usage();
                        // Several Usage events add up. The first count is prompt tokens minus
                        // cached ones, floored at 0: 1000 prompt and 800 cached give 200, with 800
                        // in the cached slot.
                        tokens = tokens.add(new Tokens(Math.max(0, u.promptTokens() - u.cachedPromptTokens()),
                                u.completionTokens(), 0, u.cachedPromptTokens(), u.cacheCreationTokens()));
                    }
                    // Keeps the latest finish reason sent.
                    case LLMEvent.Finish end -> finish = end.reason();
                }
            }

            private void endThinking(String signature) {
                if (thinking == null) return;
                reasoning.add(new MessagePart.ReasoningPart(thinking.toString(), Map.of(), signature));
                sink.accept(new AgentEvent.ReasoningEnd(thinkingId, signature));
                thinking = null;
                thinkingId = null;
            }

            /**
             * Parts go in the order reasoning, text, tool calls. The finish is error when an error
             * is given and tool-calls whenever a call arrived. Otherwise it is end-turn for none,
             * stop or end_turn, max-tokens for length or max_tokens, and the provider's own reason
             * for anything else.
             */
            Message message(String error) {
                endThinking(null);
                // TextEnd is sent only if text was streamed.
                if (!text.isEmpty()) sink.accept(new AgentEvent.TextEnd());
                List<MessagePart> parts = new ArrayList<>(reasoning);
                if (!text.isEmpty()) parts.add(new MessagePart.TextPart(text.toString()));
                parts.addAll(calls);
                String reason = error != null ? "error"
                        : !calls.isEmpty() ? "tool-calls"
                        : finish == null || finish.equals("stop") || finish.equals("end_turn") ? "end-turn"
                        : finish.equals("length") || finish.equals("max_tokens") ? "max-tokens"
                        : finish;
                return new Message(UUID.randomUUID().toString(), sid, Role.ASSISTANT, null, tokens, parts,
                        agent.getName(), turnModel.id(), reason, error, null, null, null, Instant.now(), Map.of());
            }
        }

        // ---------------------------------------------------------------- tools

        private List<ToolDef> allTools() {
            // Agent tools come before built-ins, and runTool takes the first id match, so an agent
            // tool shadows a built-in with the same id.
            List<ToolDef> tools = new ArrayList<>(agent.getTools());
            if (agent.includeBuiltinTools()) tools.addAll(builtinTools());
            return tools;
        }

        private List<ToolDef> advertisedTools() {
            var included = agent.getIncludedTools();
            // An empty include list offers every tool.
            return allTools().stream().filter(t -> included.isEmpty() || included.contains(t.getId())).toList();
        }

        /** The file tools on the session's work folder, and the skill loader. */
        private List<ToolDef> builtinTools() {
            return List.of(new ReadTool(), new EditTool(true), new GlobTool(), new GrepTool(), new SkillTool());
        }

        /**
         * Every call gets its start events before any call runs. A host executor, if set, runs the
         * whole batch and may report results early with their index in the batch, or -1 for an id
         * not in it; otherwise calls run one by one on this thread. All results, then all
         * attachments, are stored as one user message, and a cancel in the one-by-one path stores
         * none.
         */
        private List<MessagePart.ToolResultPart> executeBatch(Message assistant, List<MessagePart.ToolCallPart> calls) {
            for (MessagePart.ToolCallPart call : calls) {
                sink.accept(new AgentEvent.BeforeToolCall(call.callID(), call.name(), call.input()));
                sink.accept(new AgentEvent.ToolCallStarted(call.callID(), call.name(), call.input()));
            }
            List<MessagePart.ToolResultPart> results = new ArrayList<>();
            List<MessagePart> attachments = new ArrayList<>();
            Optional<ToolBatchExecutor> executor = agent.getToolBatchExecutor();
            if (executor.isPresent()) {
                calls.forEach(call -> sink.accept(new AgentEvent.ToolExecutionState(call.callID(), call.name(), true)));
                List<String> ids = calls.stream().map(MessagePart.ToolCallPart::callID).toList();
                results.addAll(executor.get().execute(calls, early ->
                        sink.accept(new AgentEvent.HostToolResultSettled(early, ids.indexOf(early.callID())))));
                for (MessagePart.ToolResultPart result : results) {
                    sink.accept(new AgentEvent.ToolExecutionState(result.callID(), result.name(), false));
                    sink.accept(new AgentEvent.ToolCallCompleted(result.callID(), result.name(), result.output(), result.isError()));
                }
            } else {
                for (MessagePart.ToolCallPart call : calls) {
                    // Checked before each call, so a cancel stops the batch between tools.
                    checkCancelled();
                    sink.accept(new AgentEvent.ToolExecutionState(call.callID(), call.name(), true));
                    MessagePart.ToolResultPart result;
                    try {
                        ToolResult out = runTool(assistant, call);
                        result = new MessagePart.ToolResultPart(call.callID(), call.name(),
                                out.output() == null ? "" : out.output(), out.isError(), out.metadata());
                        attachments.addAll(out.attachments());
                        sink.accept(new AgentEvent.ToolCallCompleted(call.callID(), call.name(), result.output(), result.isError()));
                    } catch (Cancelled e) {
                        throw e;
                    } catch (RuntimeException e) {
                        // A failure caused by a cancel becomes Cancelled. Any other failure
                        // becomes an error result the model sees, and the batch goes on.
                        checkCancelled();
                        String error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                        result = new MessagePart.ToolResultPart(call.callID(), call.name(), "Error: " + error, true);
                        sink.accept(new AgentEvent.ToolCallFailed(call.callID(), call.name(), error));
                    } finally {
                        // The running state is cleared even when the tool was cancelled.
                        sink.accept(new AgentEvent.ToolExecutionState(call.callID(), call.name(), false));
                    }
                    results.add(result);
                }
            }
            List<MessagePart> parts = new ArrayList<>(results);
            parts.addAll(attachments);
            persist(Role.USER, parts, null);
            return results;
        }

        private ToolResult runTool(Message assistant, MessagePart.ToolCallPart call) {
            // The skill tool is always found, even when built-ins are off.
            ToolDef tool = Stream.concat(allTools().stream(), Stream.of(new SkillTool()))
                    .filter(t -> t.getId().equals(call.name())).findFirst().orElse(null);
            if (tool == null) return ToolResult.error("Unknown tool: " + call.name());
            // Only a tool-wide DENY on target * blocks here; finer checks happen when the tool
            // asks through its context. Unknown tools, denials and bad JSON come back as error
            // results, not exceptions.
            if (permissions().evaluate(call.name(), "*") == Action.DENY) {
                return ToolResult.error("Permission denied for tool " + call.name());
            }
            JsonNode args;
            try {
                args = JSON.readTree(call.input() == null || call.input().isBlank() ? "{}" : call.input());
            } catch (IOException e) {
                return ToolResult.error("Invalid JSON arguments for " + call.name() + ": " + e.getMessage());
            }
            // The context routes the tool's permission questions to ask and its progress reports
            // to ToolCallProgress events, with null metadata sent as an empty map.
            ToolContext context = new ToolContext(sid, assistant.id(), call.callID(), agent.getName(), workDir,
                    agent.getToolContextExtra(),
                    (permission, target, description) -> ask(call, permission, target, description),
                    (stage, metadata) -> sink.accept(new AgentEvent.ToolCallProgress(call.callID(), call.name(),
                            stage, metadata == null ? Map.of() : metadata)));
            return tool.execute(args, context);
        }

        private PermissionEngine permissions() {
            // Rebuilt on every check, so an ALWAYS grant applies at once; the agent's rules come
            // first, then the run's grants.
            List<Rule> rules = new ArrayList<>(agent.getPermissionRules());
            rules.addAll(run.granted);
            return PermissionEngine.forCurrentOs(rules);
        }

        /** The agent's rules answer first; ASK goes to the user, and without an asker it is refused. */
        private boolean ask(MessagePart.ToolCallPart call, String permission, String target, String description) {
            Action action = permissions().evaluate(permission, target);
            if (action != Action.ASK) return action == Action.ALLOW;
            if (permissionAsker == null) return false;
            PermissionRequest request = new PermissionRequest(UUID.randomUUID().toString(), sid, permission, target,
                    call.name(), call.callID(), description);
            sink.accept(new AgentEvent.PermissionAsked(request));
            PermissionReply reply;
            CompletableFuture<PermissionReply> answer = permissionAsker.askAsync(request);
            try {
                // A null, zero or negative timeout waits without limit.
                reply = permissionAskTimeout == null || permissionAskTimeout.isZero() || permissionAskTimeout.isNegative()
                        ? answer.get() : answer.get(permissionAskTimeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt cancels the pending answer and aborts the run.
                answer.cancel(true);
                Thread.currentThread().interrupt();
                throw new Cancelled();
            } catch (TimeoutException e) {
                answer.cancel(true);
                // A timeout or any other failure counts as a refusal, as does a null reply.
                reply = PermissionReply.REJECT;
            } catch (Exception e) {
                reply = PermissionReply.REJECT;
            }
            if (reply == null) reply = PermissionReply.REJECT;
            sink.accept(new AgentEvent.PermissionReplied(request.id(), reply));
            // ALWAYS adds an allow rule for this exact permission and target for the rest of the
            // run. Every reply except REJECT lets the tool go on.
            if (reply == PermissionReply.ALWAYS) run.granted.add(Rule.allow(permission, target));
            return reply != PermissionReply.REJECT;
        }
    }

    private static Message withParts(Message m, List<MessagePart> parts) {
        // Copies every field but the parts, id included, so store writes the result under the same
        // id.
        return new Message(m.id(), m.sessionId(), m.role(), m.parentMessageId(), m.tokens(), parts, m.agent(),
                m.model(), m.finish(), m.error(), m.summary(), m.tools(), m.cost(), m.createdAt(), m.hostMetadata());
    }

    /** Loads a prompt skill's instructions by name. */
    private final class SkillTool implements ToolDef {
        @Override
        public String getId() {
            return "skill";
        }

        @Override
        public String getDescription() {
            // Rescans the skill folders each time the description is read, so the list follows the
            // disk.
            StringBuilder d = new StringBuilder("Load the full instructions of a skill by its name. Skills:");
            for (SkillInfo skill : skillLoader.discover()) {
                d.append("\n- ").append(skill.name()).append(": ").append(skill.description());
            }
            return d.toString();
        }

        @Override
        public ObjectNode getParametersSchema() {
            // An object with one required string property, name.
            ObjectNode schema = JSON.createObjectNode().put("type", "object");
            schema.putObject("properties").putObject("name").put("type", "string").put("description", "Skill name");
            schema.putArray("required").add("name");
            return schema;
        }

        @Override
        public ToolResult execute(JsonNode args, ToolContext context) {
            String name = ToolDef.extractString(args, "name");
            // Names must match exactly, and with duplicates the first in discovery order wins. The
            // result carries the whole SKILL.md, front matter included.
            return skillLoader.discover().stream().filter(s -> s.name().equals(name)).findFirst()
                    .map(s -> ToolResult.success(s.name(), s.content()))
                    .orElseGet(() -> ToolResult.error("Unknown skill: " + name));
        }
    }
}
