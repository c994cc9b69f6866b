package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.aliyun.odps.agentic.tool.schema.SchemaLevelAwareSkill;
import com.aliyun.odps.agentic.tool.schema.ToolSchemaLevel;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.TimeoutBudget;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.coding.job.CodingJob;
import com.mivelor.server.coding.job.CodingJobEvent;
import com.mivelor.server.coding.job.CodingJobHandle;
import com.mivelor.server.coding.job.CodingJobRequest;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.coding.job.CodingJobStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * {@code code} — an ASYNC CODING SUB-AGENT that the main analyze agent
 * DELEGATES complex work to (local Python analysis, complex SQL, MaxFrame,
 * or a UDF), instead of authoring/running it itself. Jobs are submitted to
 * {@link CodingJobService}.
 *
 * <p>Two layers:
 * <ol>
 *   <li>{@link #getParameters()} — the minimal envelope: one action plus
 *       free-form params.</li>
 *   <li>{@link #toToolDefinition(ToolSchemaLevel)} — per-level shaping.
 *       The stub level advertises only {@link #LIFECYCLE_ACTIONS}
 *       ({@code delegate}); {@code L2_FULL} adds {@code inspectJob} /
 *       {@code cancel} and the full description.</li>
 * </ol>
 *
 * <p>ASYNC LIFECYCLE:
 * <ul>
 *   <li>{@code delegate} starts a job and returns IMMEDIATELY with the job
 *       HANDLE — the result does not exist yet.</li>
 *   <li>{@code inspectJob} returns a snapshot of a job; with
 *       {@code wait:true} it blocks (bounded) until the job settles.</li>
 *   <li>{@code cancel} requests cancellation of a running job.</li>
 * </ul>
 *
 * <p>{@link #execute} is a thin dispatcher over these actions.
 */
@Component
public class CodeToolFamily implements Skill, SchemaLevelAwareSkill {

    private static final Logger log = LoggerFactory.getLogger(CodeToolFamily.class);

    /** Stable kinds the controller accepts in {@code params.kind}. */
    static final Set<String> KINDS = new LinkedHashSet<>(List.of(
            "localAnalysis", "sql", "maxframe", "udf"));

    /** Actions advertised at every level. */
    private static final Set<String> LIFECYCLE_ACTIONS = new LinkedHashSet<>(List.of(
            "delegate"));

    /** L2-only actions exposed on the promoted tool. */
    private static final Set<String> INSPECT_ACTIONS = new LinkedHashSet<>(List.of(
            "inspectJob", "cancel"));

    /**
     * Wait timeouts are floored at this interval, so a blocking inspect always allows at least one
     * poll.
     */
    private static final long WAIT_POLL_INTERVAL_MS = 800L;
    /** Default / cap for {@code inspectJob{wait:true}}: a bounded blocking
     *  join on the job, not a loop the agent drives. */
    private static final long WAIT_DEFAULT_TIMEOUT_MS = 60_000L;
    private static final long WAIT_MAX_TIMEOUT_MS = 300_000L;

    private final CodingJobService codingJobService;
    private final AgentSessionState sessionState;

    public CodeToolFamily(CodingJobService codingJobService,
                          AgentSessionState sessionState) {
        this.codingJobService = codingJobService;
        this.sessionState = sessionState;
    }

    @Override
    public String getName() {
        return "code";
    }

    @Override
    public String getDescription() {
        // Full-level description.
        return fullDescription();
    }

    @Override
    public SkillParameter[] getParameters() {
        // Registry-facing outer shape — one action + free-form params.
        return new SkillParameter[]{
                new SkillParameter("action", "string", "code action name", true),
                new SkillParameter("params", "object", "Action-specific parameters", false),
        };
    }

    public Map<String, Object> toToolDefinition(ToolSchemaLevel level) {
        // Any level other than L2_FULL, including null, gets the stub shape with only delegate.
        boolean full = (level == ToolSchemaLevel.L2_FULL);
        List<String> actionEnum = new ArrayList<>(LIFECYCLE_ACTIONS);
        if (full) {
            actionEnum.addAll(INSPECT_ACTIONS);
        }

        Map<String, Object> actionProp = new LinkedHashMap<>();
        actionProp.put("type", "string");
        actionProp.put("description", full
                ? "Action to perform"
                : "Delegate a coding subtask");
        actionProp.put("enum", actionEnum);

        // `params` is a free-form OBJECT whose keys depend on the action.
        // The `required:["action"]` constraint alone doesn't tell the
        // model which params it must populate, so expose an inline
        // `properties` map listing kind/goal/inputRefs upfront.
        Map<String, Object> paramsProps = new LinkedHashMap<>();
        Map<String, Object> kindProp = new LinkedHashMap<>();
        kindProp.put("type", "string");
        kindProp.put("enum", new ArrayList<>(KINDS));
        kindProp.put("description", "REQUIRED for delegate. Subtask kind.");
        paramsProps.put("kind", kindProp);
        Map<String, Object> goalProp = new LinkedHashMap<>();
        goalProp.put("type", "string");
        goalProp.put("description",
                "REQUIRED for delegate. Self-contained natural-language spec of the subtask.");
        paramsProps.put("goal", goalProp);
        Map<String, Object> inputRefsProp = new LinkedHashMap<>();
        inputRefsProp.put("type", "array");
        inputRefsProp.put("items", Map.of("type", "string"));
        inputRefsProp.put("description",
                "Optional. Table names / prior artifact paths / query-result refs to consume.");
        paramsProps.put("inputRefs", inputRefsProp);
        // jobId and wait exist only at full level, matching the actions that use them; timeoutMs
        // and resumeJobId are still read by execute but are not advertised in this schema.
        if (full) {
            Map<String, Object> jobIdProp = new LinkedHashMap<>();
            jobIdProp.put("type", "string");
            jobIdProp.put("description",
                    "For inspectJob/cancel/delegate-resume. Defaults to the most recent job.");
            paramsProps.put("jobId", jobIdProp);
            Map<String, Object> waitProp = new LinkedHashMap<>();
            waitProp.put("type", "boolean");
            waitProp.put("description",
                    "inspectJob only. Block until the job reaches a terminal state.");
            paramsProps.put("wait", waitProp);
        }

        Map<String, Object> paramsProp = new LinkedHashMap<>();
        paramsProp.put("type", "object");
        paramsProp.put("description", full
                ? "Action-specific parameters. delegate REQUIRES {kind, goal}."
                : "delegate parameters — REQUIRED: kind (enum) + goal (natural-language spec).");
        paramsProp.put("properties", paramsProps);

        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("action", actionProp);
        properties.put("params", paramsProp);

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("type", "object");
        parameters.put("properties", properties);
        parameters.put("required", List.of("action"));

        Map<String, Object> function = new LinkedHashMap<>();
        function.put("name", getName());
        function.put("description", full ? fullDescription() : stubDescription());
        function.put("parameters", parameters);

        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put("type", "function");
        tool.put("function", function);
        return tool;
    }

    /** Stub description. Small, delegate-only. */
    private String stubDescription() {
        return "Delegate a data-engineering subtask to the coding sub-agent, which develops and runs it end-to-end "
                + "(local Python analysis, complex SQL, MaxFrame, or a UDF) with progress shown live in a side panel. "
                + "Call {action:'delegate', params:{kind, goal}}. Runs asynchronously; the real outcome "
                + "arrives next turn — never assume it finished.";
    }

    /** L2-full description. */
    private String fullDescription() {
        return "Coding sub-agent controller. Call with {action, params}.\n"
                + "delegate{kind, goal, inputRefs?, resumeJobId?} — hand a subtask to an autonomous coding "
                + "sub-agent. kind ∈ localAnalysis (run Python over query results / files, produce charts & findings) "
                + "| sql (author and run complex/multi-step SQL) | maxframe (distributed dataframe pipeline) "
                + "| udf (build, test, and register a Python UDF). goal = a self-contained natural-language spec of "
                + "the subtask. inputRefs = optional list of table names / prior artifact paths / query-result refs "
                + "the sub-agent should consume. resumeJobId = continue a prior job instead of starting fresh. "
                + "ASYNC: success only means the job was accepted and is running; its real result "
                + "(artifacts, summary, errors) is reported back to you next turn as 'Last coding job outcome'. "
                + "Do NOT claim the work is done on the delegate turn.\n"
                + "inspectJob{jobId?, wait?, timeoutMs?} — snapshot a running/finished job (status, progress, latest "
                + "events, artifact). Defaults to the most recent job you delegated this run. Set wait:true to BLOCK "
                + "until the job reaches a terminal state (SUCCEEDED/FAILED/CANCELLED) or timeoutMs elapses "
                + "(default 60s, max 300s) — this is how you join on a delegated subtask and use its result in the "
                + "SAME turn before delegating the next step. On timeout it returns the current snapshot; just call "
                + "inspectJob again to keep waiting.\n"
                + "cancel{jobId?} — request cancellation of a running job (propagates a stop signal to the sub-agent).";
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        String action = str(args == null ? null : args.get("action"));
        if (action == null) {
            return SkillResult.failure("code: 'action' is required");
        }
        // args cannot be null here because a null args map already failed on the action check; a
        // missing or non-map params becomes an empty map, so the handlers can read it without null
        // checks.
        Map<String, Object> params = asMap(args.get("params"));
        try {
            return switch (action) {
                case "delegate" -> delegate(params, context);
                case "inspectJob" -> inspectJob(params, context);
                case "cancel" -> cancel(params, context);
                default -> SkillResult.failure("code: unknown action '" + action + "'");
            };
        } catch (IllegalArgumentException iae) {
            return SkillResult.failure("code " + action + ": " + iae.getMessage());
        } catch (Exception e) {
            log.error("[code] action {} failed", action, e);
            return SkillResult.failure("code " + action + " failed: " + e.getMessage());
        }
    }

    // ---------------- core ops -----------------------------------------

    private SkillResult delegate(Map<String, Object> params, AgentContext context) {
        String kind = str(params.get("kind"));
        String goal = str(params.get("goal"));
        // When the model passes empty/incomplete params, report what's
        // missing plus the exact retry shape so it can self-correct.
        if (kind == null || !KINDS.contains(kind)) {
            return SkillResult.failure(
                    "code delegate: 'kind' is REQUIRED and must be one of "
                            + KINDS + " (got: " + kind + "). Retry now with the full "
                            + "shape, e.g. code{action:'delegate', params:{kind:'maxframe', "
                            + "goal:'" + (goal == null ? "<describe the task, inputs, and expected output>" : goal)
                            + "'}}.");
        }
        if (goal == null) {
            return SkillResult.failure(
                    "code delegate: 'goal' is REQUIRED — a self-contained "
                            + "natural-language spec of the subtask. Retry now, e.g. "
                            + "code{action:'delegate', params:{kind:'" + kind + "', "
                            + "goal:'<describe the task, inputs, and expected output>'}}.");
        }
        List<String> inputRefs = asStringList(params.get("inputRefs"));
        String resumeJobId = str(params.get("resumeJobId"));

        // The parent tool call id links the child job to this invocation; it stays null without a
        // context.
        String parentToolCallId = null;
        AgentContext.CurrentToolCall ctc = context == null ? null : context.getCurrentToolCall();
        if (ctc != null) {
            parentToolCallId = ctc.toolCallId();
        }

        CodingJobRequest req = new CodingJobRequest(
                kind, goal, parentToolCallId, inputRefs, resumeJobId);
        CodingJobHandle handle = codingJobService.submit(req, context);
        // Job id and kind are stored on the context only after acceptance, so a rejected submit
        // never replaces the active job that inspectJob and cancel fall back to.
        if (!handle.accepted()) {
            return SkillResult.failure("code delegate rejected: " + handle.rejectReason());
        }
        // Remember the job on the run context and mark the tool schemas
        // dirty so they are rebuilt.
        if (context != null) {
            context.setCodingJobId(handle.jobId());
            context.setCodingJobKind(handle.kind());
            // Setting this flag asks for the tool schemas to be rebuilt now that a job exists.
            context.put("__toolSchemasDirty", Boolean.TRUE);
        }
        return SkillResult.success(
                "Coding job accepted (" + kind + ", jobId=" + handle.jobId()
                        + "); running asynchronously — do NOT assume it finished. "
                        + "To use its result THIS turn, call inspectJob{jobId:'"
                        + handle.jobId() + "', wait:true} to block until it reaches a terminal state, "
                        + "then act on the outcome. (If you end the turn instead, the outcome is relayed "
                        + "next turn as 'Last coding job outcome'.)",
                codingJobPayload("startJob", handle.jobId(), handle.childSessionId(),
                        handle.kind(), handle.status().name()));
    }

    private SkillResult inspectJob(Map<String, Object> params, AgentContext context) {
        String jobId = resolveJobId(params, context);
        if (jobId == null) {
            return SkillResult.failure("code inspectJob: no jobId given and no active job in this run");
        }
        Optional<CodingJob> jobOpt = codingJobService.getJob(jobId);
        if (jobOpt.isEmpty()) {
            return SkillResult.failure("code inspectJob: job not found: " + jobId);
        }

        CodingJob job = jobOpt.get();
        // wait:true blocks until the job settles, bounded by a budget capped
        // to a fraction of this call's own step timeout.
        boolean waitTimedOut = false;
        // Waiting is skipped when the job is already settled; a terminal job that still has a
        // worker attached is not settled and is waited on.
        if (boolFlag(params.get("wait")) && !settled(job)) {
            // joinUntilSettled can return null if the job disappears during the first lookup;
            // job.jobId() below would then throw, and execute reports that as a failure.
            job = joinUntilSettled(jobId, waitTimeoutMs(params.get("timeoutMs"), context), context);
            // Timed out means the wait ended on a non-terminal status, whether from the deadline,
            // a parent abort or an interrupt. A terminal job whose worker is still attached does
            // not count.
            waitTimedOut = job != null && !job.status().isTerminal();
        }
        // At most 12 of the job's recent events are included in the snapshot.
        List<CodingJobEvent> events = codingJobService.getRecentEvents(jobId, 12);

        List<Map<String, Object>> recent = new ArrayList<>();
        for (CodingJobEvent e : events) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("type", e.eventType());
            if (e.message() != null) ev.put("message", e.message());
            recent.add(ev);
        }

        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("jobId", job.jobId());
        snapshot.put("kind", job.kind());
        snapshot.put("status", job.status().name());
        snapshot.put("progressPct", job.progressPct());
        if (job.artifactPath() != null) snapshot.put("artifactPath", job.artifactPath());
        if (job.resultSummary() != null) snapshot.put("resultSummary", job.resultSummary());
        if (job.errorMessage() != null) snapshot.put("errorMessage", job.errorMessage());
        snapshot.put("recentEvents", recent);

        // Reading a finished job's snapshot from the session that started it
        // consumes the outcome, so mark it observed. A still-running job is
        // not marked.
        if (isReportableOutcome(job.status()) && context != null
                && Objects.equals(context.getSessionId(), job.parentSessionId())) {
            codingJobService.markOutcomeObserved(job.jobId());
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("jobId", job.jobId());
        data.put("snapshot", snapshot);

        // Steer the model differently for a job blocked on user confirmation
        // versus one that simply outlived the wait budget.
        String hint = "";
        // Matched by name, so this works without referring to the enum constant directly.
        if ("AWAITING_CONFIRM".equals(job.status().name())) {
            hint = " — the sub-task is BLOCKED waiting for the USER to approve a high-risk "
                    + "action in the AI Coding panel. Do NOT do the work yourself (no authoring, "
                    + "no publishing, no DDL, no other tool as a workaround) and do NOT delegate "
                    + "it again (a second sub-task cannot make progress either): tell the user "
                    + "to approve or reject it in the AI Coding panel, then end your turn. "
                    + "The outcome is relayed to you next turn as 'Last coding job outcome'.";
        } else if (waitTimedOut) {
            hint = " — the wait budget elapsed but the sub-task is STILL RUNNING (not failed): "
                    + "it keeps making progress on its own thread. Do NOT do the work "
                    + "yourself and do NOT delegate it again. Either call inspectJob{wait:true} "
                    + "once more to keep waiting, or end your turn — the outcome is relayed to you "
                    + "next turn as 'Last coding job outcome'.";
        }
        return SkillResult.success("Coding job " + jobId + " is "
                        + job.status().name() + " (" + job.progressPct() + "%)" + hint,
                data);
    }

    /** Terminal statuses whose outcome counts as the job's result. */
    private static boolean isReportableOutcome(CodingJobStatus status) {
        return status == CodingJobStatus.SUCCEEDED
                || status == CodingJobStatus.FAILED
                || status == CodingJobStatus.CANCELLED
                || status == CodingJobStatus.INTERRUPTED;
    }

    private SkillResult cancel(Map<String, Object> params, AgentContext context) {
        String jobId = resolveJobId(params, context);
        if (jobId == null) {
            return SkillResult.failure("code cancel: no jobId given and no active job in this run");
        }
        // A false return is reported as not found; no other reason is reported.
        boolean ok = codingJobService.cancel(jobId);
        if (!ok) {
            return SkillResult.failure("code cancel: job not found: " + jobId);
        }
        return SkillResult.success("Cancellation requested for coding job " + jobId,
                Map.of("jobId", jobId));
    }

    /** Explicit jobId wins; otherwise fall back to the run's active job. */
    private String resolveJobId(Map<String, Object> params, AgentContext context) {
        String jobId = str(params.get("jobId"));
        // An explicit jobId wins even if it belongs to another run; no ownership check is made
        // here.
        if (jobId != null) return jobId;
        return context == null ? null : context.getCodingJobId();
    }

    /**
     * Block until the job settles, the wait budget elapses, or the parent
     * run is aborted, then return the latest row. On timeout the CURRENT
     * snapshot is returned.
     */
    private CodingJob joinUntilSettled(String jobId, long timeoutMs, AgentContext context) {
        // Abort watch is scoped to the PARENT session: the wait can only
        // be cut short by cancelling the run that asked for it.
        String parentSessionId = context == null ? null : context.getSessionId();
        // The deadline uses wall-clock time, so clock jumps can shorten or lengthen the wait.
        long deadline = System.currentTimeMillis() + timeoutMs;
        CodingJob job = codingJobService.getJob(jobId).orElse(null);
        while (job != null && !settled(job)
                && System.currentTimeMillis() < deadline
                && !parentAborted(parentSessionId)) {
            try {
                Thread.sleep(WAIT_POLL_INTERVAL_MS);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored and the loop exits, so the caller gets the latest
                // snapshot instead of an exception.
                Thread.currentThread().interrupt();
                break;
            }
            // If the job vanishes mid-wait, the last seen row is kept rather than returning null.
            job = codingJobService.getJob(jobId).orElse(job);
        }
        return job;
    }

    /**
     * "Settled" means BOTH a terminal status AND no worker still attached
     * to the job.
     */
    private boolean settled(CodingJob job) {
        return job.status().isTerminal() && !codingJobService.isWorkerAttached(job.jobId());
    }

    /** Has the PARENT run that called inspectJob been aborted since? */
    private boolean parentAborted(String parentSessionId) {
        if (parentSessionId == null || sessionState == null) {
            return false;
        }
        AgentRuntimeControl control =
                sessionState.getActiveControl(parentSessionId);
        return control != null && control.isAborted();
    }

    private long waitTimeoutMs(Object raw, AgentContext context) {
        long v = WAIT_DEFAULT_TIMEOUT_MS;
        if (raw instanceof Number n) {
            v = n.longValue();
        } else if (raw instanceof String s && !s.isBlank()) {
            try {
                v = Long.parseLong(s.trim());
            } catch (NumberFormatException ignore) {
            }
        }
        // Clamping order: caller value, then the 300s cap, then the step-timeout join deadline,
        // then the 800ms floor. With the 120s default step, a request for 500000 first becomes
        // 300000, then drops to whatever joinDeadline allows. Negative input ends at 800.
        v = Math.min(v, WAIT_MAX_TIMEOUT_MS);
        // Never wait longer than the join deadline derived from this tool
        // call's own step timeout.
        v = Math.min(v, TimeoutBudget
                .joinDeadline(stepTimeoutMs(context)));
        return Math.max(WAIT_POLL_INTERVAL_MS, v);
    }

    /** Step timeout of this tool call: context override or a 120s default. */
    private long stepTimeoutMs(AgentContext context) {
        // The value is taken in milliseconds as given; a non-numeric override is ignored.
        if (context != null && context.get("stepTimeoutMs") instanceof Number n) {
            return n.longValue();
        }
        return 120_000L;
    }

    private boolean boolFlag(Object raw) {
        if (raw instanceof Boolean b) return b;
        // Only a Boolean true or the text "true", in any case, turns the flag on; "1" and "yes" do
        // not.
        return raw != null && "true".equalsIgnoreCase(String.valueOf(raw).trim());
    }

    // ---------------- helpers ------------------------------------------

    private Map<String, Object> codingJobPayload(String action, String jobId, String childSessionId,
                                                 String kind, String status) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("displayKind", "coding_job");
        d.put("action", action);
        d.put("jobId", jobId);
        if (childSessionId != null) d.put("childSessionId", childSessionId);
        if (kind != null) d.put("kind", kind);
        if (status != null) d.put("status", status);
        return d;
    }

    private Map<String, Object> asMap(Object o) {
        // An unchecked cast: the keys of the map are not checked to be strings.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private List<String> asStringList(Object o) {
        if (o instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object item : list) {
                String s = str(item);
                if (s != null) out.add(s);
            }
            return out;
        }
        return List.of();
    }

    private String str(Object o) {
        if (o == null) return null;
        // Blank strings count as absent, so a whitespace-only goal or kind takes the
        // missing-parameter path.
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : s;
    }

}
