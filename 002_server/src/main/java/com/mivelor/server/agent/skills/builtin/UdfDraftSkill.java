/*
 * Runs a coding sub-agent's whole UDF lifecycle behind one tool: writing a draft's source,
 * building it, and publishing it after a person approves. execute checks the caller's coding
 * depth, then dispatches on action to write, build or register. These share one piece of state,
 * the draft id stored in the AgentContext under CTX_UDF_DRAFT_ID. write stores it, and build and
 * register fail until it exists, so write must come first. Progress is mirrored onto the coding
 * job's event list whenever a job id is bound. register blocks twice: first on the user's
 * confirmation future, then on a latch released by the pipeline's terminal event.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.coding.job.ConfirmWaitBudget;
import com.mivelor.server.udf.compile.CompileResult;
import com.mivelor.server.udf.compile.CompileService;
import com.mivelor.server.udf.compile.Diagnostic;
import com.mivelor.server.udf.compile.python.PythonCompileResult;
import com.mivelor.server.udf.compile.python.PythonCompileService;
import com.mivelor.server.udf.register.PreCheckContext;
import com.mivelor.server.udf.register.RegisterEvent;
import com.mivelor.server.udf.register.RegisterOptions;
import com.mivelor.server.udf.register.RegisterPipeline;
import com.mivelor.server.udf.service.UdfDraftService;
import com.mivelor.server.udf.storage.UdfDraftEntity;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * The coding sub-agent's UDF authoring skill: write / build / register the user's UDF
 * draft through one tool, {@code udfDraft{action, ...}}.
 *
 * <ul>
 *   <li>{@code action:"write"} — create/update the draft. The first call creates
 *       it ("one task = one udf_draft" — reused on later writes and memoized in
 *       {@link AgentContext} under {@code __udfDraftId}); later calls just
 *       overwrite the source. name/kind/typeSignature are only read on creation.</li>
 *   <li>{@code action:"build"} — run the Python syntax check
 *       ({@link PythonCompileService#check}) or the Java compile
 *       ({@link CompileService#compile}). Returns status/diagnostics for the model
 *       to reason over. On failure the sub-agent just fixes and writes again.</li>
 *   <li>{@code action:"register"} — ASK THE USER for confirmation in the coding
 *       job panel (the call BLOCKS, bounded by the run budget — see
 *       {@link #confirmTimeoutSeconds}), and
 *       only on approval run the {@link RegisterPipeline}.
 *       Rejection/timeout → the draft stays saved,
 *       the sub-agent reports that and finishes; no forced retry.</li>
 * </ul>
 */
@Component
public class UdfDraftSkill implements Skill {

    /**
     * Used for unexpected action failures at error level and for dropped build events at debug
     * level.
     */
    private static final Logger log = LoggerFactory.getLogger(UdfDraftSkill.class);

    /** AgentContext key memoizing the session's draft id across write calls. */
    public static final String CTX_UDF_DRAFT_ID = "__udfDraftId";

    /**
     * Default/cap for how long {@code register} waits for the human to answer.
     * It is also limited by the remaining coding run budget inside the sub-run.
     */
    long confirmTimeoutSeconds = 240;

    /**
     * Passed together with the 240-second cap to ConfirmWaitBudget.effectiveConfirmSeconds, which
     * derives the actual confirmation window from the context.
     */
    private static final long CONFIRM_SAFETY_MARGIN_SECONDS = 10;

    /** Pipeline wait budget. */
    private static final long REGISTER_TIMEOUT_SECONDS = 180;

    /**
     * A name must start with a letter or underscore and contain only letters, digits and
     * underscores. For example, "my_udf1" passes, while "1udf" and "my-udf" fail. It is checked
     * only when a draft is first created.
     */
    private static final Pattern VALID_UDF_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * The five collaborators are set once by the constructor and never reassigned.
     */
    private final UdfDraftService draftService;
    private final CompileService compileService;
    private final PythonCompileService pythonCompileService;
    private final RegisterPipeline registerPipeline;
    private final CodingJobService jobService;

    public UdfDraftSkill(UdfDraftService draftService,
                         CompileService compileService,
                         PythonCompileService pythonCompileService,
                         RegisterPipeline registerPipeline,
                         CodingJobService jobService) {
        this.draftService = draftService;
        this.compileService = compileService;
        this.pythonCompileService = pythonCompileService;
        this.registerPipeline = registerPipeline;
        this.jobService = jobService;
    }

    @Override
    public String getName() {
        // This tool name is the one the instruction texts in this class tell the model to call, as
        // in udfDraft{action:'build'}.
        return "udfDraft";
    }

    @Override
    public String getDescription() {
        // The text is built on each call and embeds the current confirmTimeoutSeconds value, so
        // changing that field also changes what the model is told about the cap.
        return "Author and publish a Python UDF as a REAL UDF draft — the same draft the UDF editor tab renders, and the same register pipeline the tab's publish button uses. This is the ONLY correct way to create/publish a UDF for this task. Do NOT write loose .py files with fileOps and do NOT run CREATE FUNCTION via executeQuery.\n"
                + "write{name, source, kind?, typeSignature?} — create/update the draft. name = function name (letters/digits/underscore). source = full Python source: from odps.udf import annotate; @annotate(\"string->string\") class MyUdf(object): def evaluate(self, x): ... After every write, call build before claiming the draft is ready; the user sees the same draft and build history live in the UDF editor tab.\n"
                + "build{} — run the authoritative Studio Draft build: Python syntax check or Java compile/package. Returns the exact terminal status and diagnostics. On failure, repair with write and build again. Do NOT copy the source to /tmp or use executeCommand as a substitute for this build.\n"
                + "register{forceUpdate?, verify?} — publish to ODPS. This ASKS THE USER FOR CONFIRMATION in the AI Coding job panel and blocks until they respond (timeout = rejected; the window is derived from the run budget, capped at "
                + confirmTimeoutSeconds
                + "s). On rejection/timeout the draft stays saved — report the draftId back and finish; do NOT retry register in a loop.";
    }

    @Override
    public SkillParameter[] getParameters() {
        // Only action is required. The other parameters are optional, each applies to one action,
        // and the action that does not use a parameter simply ignores it.
        return new SkillParameter[]{
                SkillParameter.enumeration("action",
                        "write, build (authoritative Draft validation), or register (publish to ODPS, requires user confirmation)",
                        true, List.of("write", "build", "register")),
                SkillParameter.string("name", "For action=write: UDF function name (letters/digits/underscore).",
                        false),
                SkillParameter.string("source", "For action=write: full Python UDF source (odps.udf annotate style).",
                        false),
                SkillParameter.string("kind", "For action=write: UDF | UDTF | UDAF (default UDF).", false),
                SkillParameter.string("typeSignature", "For action=write: ODPS type signature, e.g. string->string.", false),
                SkillParameter.bool("forceUpdate",
                        "For action=register: overwrite existing resource/function (default false).", false),
                SkillParameter.bool("verify",
                        "For action=register: run a real function-load verification after create (slow, default false).", false)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Only a coding sub-agent (depth > 0) may author/publish; the main agent must delegate.
        if (context == null || context.getCodingDepth() <= 0) {
            // A null context or a depth of zero or less means the main agent is calling. It gets a
            // failure that tells it to delegate, so authoring and publishing happen only inside
            // sub-tasks.
            return SkillResult.failure("udfDraft is only available inside a coding sub-task. Delegate it instead: "
                    + "code{action:'delegate', params:{kind:'udf', goal:'...'}}, then wait for the sub-task — it owns authoring, "
                    + "the user confirmation and publishing. Do NOT author or publish the UDF yourself.");
        }
        // str trims the value and turns blank into null, so a missing, empty or whitespace-only
        // action all produce the "required" failure.
        String action = str(args == null ? null : args.get("action"));
        if (action == null) {
            return SkillResult.failure("udfDraft: 'action' is required (write | build | register)");
        }
        try {
            // Each branch returns a SkillResult. Exceptions thrown inside any action are converted
            // below into failure results, so execute returns a result rather than throwing.
            return switch (action) {
                case "write" -> write(args, context);
                case "build" -> build(context);
                case "register" -> register(args, context);
                default -> SkillResult.failure("udfDraft: unknown action '" + action
                        + "' (expected write | build | register)");
            };
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is treated as bad input and reported with its message only.
            // Every other exception is logged with its stack trace before being reported.
            return SkillResult.failure("udfDraft " + action + ": " + e.getMessage());
        } catch (Exception e) {
            log.error("[udfDraft] action {} failed", action, e);
            return SkillResult.failure("udfDraft " + action + " failed: " + e.getMessage());
        }
    }

    // ---------- action = write ----------

    private SkillResult write(Map<String, Object> args, AgentContext context) {
        // Checked before anything is created, so a write with blank source never leaves behind an
        // empty draft.
        String source = str(args.get("source"));
        if (source == null) {
            return SkillResult.failure("udfDraft write: 'source' (full Python UDF code) is required. "
                    + "Retry with udfDraft{action:'write', name:'my_udf', source:'from odps.udf import annotate...'}");
        }
        // The connection and project scope both the creation of a new draft and the lookup by name
        // when creation fails.
        String connectionId = context == null ? null : context.getConnectionId();
        String project = context == null ? null : context.getProjectName();
        if (connectionId == null || project == null) {
            return SkillResult.failure("udfDraft write: no MaxCompute connection/project bound to this task");
        }

        // The job id may be null. In that case no events are appended and a derived default name
        // ends in "draft".
        String jobId = context == null ? null : context.getCodingJobId();
        // When a draft id is already stored, this call only updates the source, and name, kind and
        // typeSignature are ignored.
        String draftId = existingDraftId(context);
        boolean created = false;
        if (draftId == null) {
            String name = normalizeName(str(args.get("name")), jobId);
            // A name derived by normalizeName always matches, because it is "coding_udf_" followed
            // only by letters, digits and underscores. Only a name supplied by the caller can fail
            // here.
            if (!VALID_UDF_NAME.matcher(name).matches()) {
                return SkillResult.failure("udfDraft write: invalid function name '" + name
                        + "' (letters/digits/underscore only). Retry with a valid name.");
            }
            // The id is stored in the context right away, so every later write, build and register
            // in this sub-run targets the same draft.
            draftId = createOrReuseDraft(connectionId, project, name,
                    str(args.get("kind")), str(args.get("typeSignature")), jobId);
            created = true;
            if (context != null) {
                context.put(CTX_UDF_DRAFT_ID, draftId);
            }
        }
        // The source is written in a separate step after creation, so creating calls and later
        // calls store source the same way.
        draftService.updateSource(draftId, source);
        if (jobId != null) {
            // Announce the draft on the coding job's event list.
            if (created) {
                jobService.appendEvent(jobId, "udf_draft_ready", "UDF draft created", Map.of("draftId", draftId));
            } else {
                jobService.appendEvent(jobId, "udf_draft_updated", "UDF draft updated", Map.of("draftId", draftId));
            }
        }
        // LinkedHashMap keeps insertion order, so the result data lists its keys in the order they
        // were put.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("draftId", draftId);
        return SkillResult.success("UDF draft " + (created ? "created" : "updated") + " (draftId=" + draftId
                        + "). Now call udfDraft{action:'build'}; only publish after a successful build.",
                data);
    }

    /** One task = one draft: derive a default stable name when not supplied. */
    private String normalizeName(String requested, String jobId) {
        // A name supplied by the caller is used as given; str has already trimmed it.
        if (requested != null) {
            return requested;
        }
        // Any character that is not a letter or digit becomes an underscore. For example, job id
        // "job-42.a" gives "coding_udf_job_42_a", and a null job id gives "coding_udf_draft".
        String suffix = jobId != null ? jobId.replaceAll("[^A-Za-z0-9]", "_") : "draft";
        return "coding_udf_" + suffix;
    }

    private String createOrReuseDraft(String connectionId, String project, String name, String kind,
                                      String typeSignature, String jobId) {
        // Drafts created here are always language PYTHON, and kind defaults to "UDF" when the
        // caller omits it.
        String effectiveKind = kind != null ? kind : "UDF";
        try {
            UdfDraftEntity draft = draftService.create(new UdfDraftService.CreateInput(
                    connectionId, project, null, name, "PYTHON", effectiveKind, null,
                    "Coding sub-agent UDF draft" + (jobId != null ? " for job " + jobId : ""),
                    null, null, null, null, typeSignature));
            return draft.id();
        } catch (RuntimeException dup) {
            // Creation failed (e.g. name already taken): reuse an existing draft with the same name.
            for (UdfDraftEntity e : draftService.list(connectionId, project)) {
                if (name.equals(e.name())) {
                    return e.id();
                }
            }
            throw dup;
        }
    }

    // ---------- action = build ----------

    private SkillResult build(AgentContext context) throws Exception {
        // A build needs the draft id stored by an earlier write in this context.
        String draftId = existingDraftId(context);
        if (draftId == null) {
            return SkillResult.failure("udfDraft build: no draft yet — call action:'write' first");
        }
        UdfDraftEntity draft = draftService.get(draftId);
        // The language is read from the stored draft and uppercased. A null language becomes ""
        // and ends at the unsupported-language failure below.
        String language = draft.language() == null ? "" : draft.language().toUpperCase();
        String jobId = context == null ? null : context.getCodingJobId();
        // The start event is recorded before the check runs, so the job timeline shows a started
        // build even if the check throws.
        appendBuildEvent(jobId, "udf_build_started", "UDF Draft build started",
                Map.of("draftId", draftId, "language", language));

        if ("PYTHON".equals(language)) {
            // The progress callback does nothing; only the returned result is used.
            PythonCompileResult result = pythonCompileService.check(draftId, ignored -> {
            });
            // Python builds map only to two statuses: PY_SYNTAX_OK on success and PY_SYNTAX_ERROR
            // otherwise.
            String status = result.ok() ? "PY_SYNTAX_OK" : "PY_SYNTAX_ERROR";
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("draftId", draftId);
            data.put("language", language);
            data.put("status", status);
            data.put("durationMs", result.durationMs());
            // Position and message are added only when present, so a successful check usually
            // carries just draftId, language, status and durationMs.
            if (result.line() != null) data.put("line", result.line());
            if (result.col() != null) data.put("column", result.col());
            if (result.message() != null) data.put("diagnostic", result.message());
            if (result.ok()) {
                appendBuildEvent(jobId, "udf_build_succeeded", "UDF Draft build: " + status, data);
                return SkillResult.success("UDF Draft build succeeded (draftId=" + draftId
                        + ", status=" + status + ", durationMs=" + result.durationMs()
                        + "). This is the authoritative Studio Draft build result.", data);
            }
            // The same data map is recorded on the job and returned as the failure text, so the
            // model and the panel see the same position and message.
            appendBuildEvent(jobId, "udf_build_failed", "UDF Draft build: " + status, data);
            return SkillResult.failure("UDF Draft build failed (draftId=" + draftId
                    + ", status=" + status + ", line=" + result.line() + ", column=" + result.col()
                    + "): " + result.message()
                    + ". Fix the authoritative draft with action:'write', then call action:'build' again.");
        }

        // Only PYTHON and JAVA are handled. Any other value, including "", returns this failure
        // after the started event has already been recorded.
        if (!"JAVA".equals(language)) {
            return SkillResult.failure("udfDraft build: unsupported draft language '" + language + "'");
        }
        // Progress events are ignored; only the terminal CompileResult is used.
        CompileResult result = compileService.compile(draftId, ignored -> {
        });
        // Both "OK" and "CACHED" count as success. Any other status is treated as a failed build.
        boolean ok = "OK".equals(result.status()) || "CACHED".equals(result.status());

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("draftId", draftId);
        data.put("language", language);
        data.put("status", result.status());
        data.put("durationMs", result.durationMs());
        data.put("sizeBytes", result.sizeBytes());
        // Each Diagnostic becomes a plain map via diagnosticData, giving the model structured
        // file, line, column, severity and message fields.
        data.put("diagnostics", result.diagnostics().stream().map(this::diagnosticData).toList());
        data.put("diagnosticsTruncated", result.diagnosticsTruncated());
        // Artifact fields are included only when the compile result supplies them.
        if (result.jarPath() != null) data.put("jarPath", result.jarPath());
        if (result.sha256() != null) data.put("sha256", result.sha256());
        if (result.fullLogTs() != null) data.put("fullLogTs", result.fullLogTs());
        if (ok) {
            appendBuildEvent(jobId, "udf_build_succeeded", "UDF Draft build: " + result.status(), data);
            return SkillResult.success("UDF Draft build succeeded (draftId=" + draftId
                    + ", status=" + result.status() + ", durationMs=" + result.durationMs()
                    + "). This is the authoritative Studio Draft build result.", data);
        }
        appendBuildEvent(jobId, "udf_build_failed", "UDF Draft build: " + result.status(), data);
        return SkillResult.failure(buildJavaFailureText(draftId, result));
    }

    /**
     * Copies a diagnostic into an ordered map in the fixed key order file, line, column, severity,
     * message.
     */
    private Map<String, Object> diagnosticData(Diagnostic diagnostic) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("file", diagnostic.file());
        data.put("line", diagnostic.line());
        data.put("column", diagnostic.column());
        data.put("severity", diagnostic.severity());
        data.put("message", diagnostic.message());
        return data;
    }

    /**
     * Produces one line per diagnostic, such as "ERROR Foo.java:12:5 cannot find symbol", followed
     * by an instruction to write and build again.
     */
    private String buildJavaFailureText(String draftId, CompileResult result) {
        StringBuilder text = new StringBuilder("UDF Draft build failed (draftId=")
                .append(draftId).append(", status=").append(result.status()).append(")");
        for (Diagnostic diagnostic : result.diagnostics()) {
            text.append("\n").append(diagnostic.severity()).append(' ')
                    .append(diagnostic.file()).append(':').append(diagnostic.line())
                    .append(':').append(diagnostic.column()).append(' ')
                    .append(diagnostic.message());
        }
        // When truncated, fullLogTs is appended so the complete log can be located.
        if (result.diagnosticsTruncated()) {
            text.append("\nDiagnostics were truncated; fullLogTs=").append(result.fullLogTs());
        }
        text.append("\nFix the authoritative draft with action:'write', then call action:'build' again.");
        return text.toString();
    }

    /**
     * Recording build events is best-effort. Without a job id nothing is recorded, and a runtime
     * failure is logged at debug level and dropped, so the build result is returned regardless.
     */
    private void appendBuildEvent(String jobId, String type, String message, Object payload) {
        if (jobId == null) {
            return;
        }
        try {
            jobService.appendEvent(jobId, type, message, payload);
        } catch (RuntimeException e) {
            log.debug("[udfDraft] persist build event {} failed: {}", type, e.getMessage());
        }
    }

    // ---------- action = register ----------

    private SkillResult register(Map<String, Object> args, AgentContext context) {
        // Registering needs the draft id stored by an earlier write.
        String draftId = existingDraftId(context);
        if (draftId == null) {
            return SkillResult.failure("udfDraft register: no draft yet — call action:'write' first");
        }
        String jobId = context == null ? null : context.getCodingJobId();
        // The confirmation request goes through the coding job, so without a job id publishing is
        // refused outright.
        if (jobId == null) {
            // No panel channel to ask the human → MUST NOT publish without consent.
            return SkillResult.failure("udfDraft register: no coding job channel to ask the user for confirmation "
                    + "— publishing without user consent is not allowed. Save the draft and finish.");
        }
        // boolArg accepts real booleans or strings, so "true" and true both enable the option.
        boolean forceUpdate = boolArg(args.get("forceUpdate"));
        boolean verify = boolArg(args.get("verify"));
        // The stored draft supplies the name and project shown to the user in the confirmation
        // prompt.
        UdfDraftEntity draft = draftService.get(draftId);

        // 1) USER CONFIRMATION — BLOCKING, bounded by the coding run budget.
        //    On timeout the draft stays saved and the model finishes reporting
        //    the draftId (no forced retry).
        String ask = "请确认发布 UDF「" + draft.name() + "」到 ODPS 项目 " + draft.projectName()
                + (forceUpdate ? "（forceUpdate=true，将覆盖同名 resource/function）" : "")
                + "。确认后才会执行 CREATE FUNCTION。";
        // The same window bounds the wait below and is sent in the payload, so the panel and this
        // thread agree on it.
        long effectiveConfirmSeconds = effectiveConfirmSeconds(context);
        // Map.of is immutable, so it is copied into a LinkedHashMap to allow the two timing
        // entries to be added.
        Map<String, Object> confirmPayload = new LinkedHashMap<>(Map.of(
                "draftId", draftId,
                "name", draft.name(),
                "forceUpdate", forceUpdate,
                "action", "udf_register"));
        confirmPayload.put("timeoutSeconds", effectiveConfirmSeconds);
        // The deadline is an absolute epoch-millisecond time. For example, a 230-second window
        // gives the current time plus 230000.
        confirmPayload.put("deadlineAt", System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(effectiveConfirmSeconds));
        // The returned future completes with the user's answer, and this thread blocks on it next.
        CompletableFuture<Boolean> waiter = jobService.requestConfirmation(jobId, ask, confirmPayload);
        boolean approved;
        try {
            // Only an explicit TRUE counts as approval; false or null is a rejection.
            approved = Boolean.TRUE.equals(waiter.get(effectiveConfirmSeconds, TimeUnit.SECONDS));
        } catch (TimeoutException te) {
            // Race guard: the user can answer at the exact timeout instant.
            boolean timeoutWon = jobService.timeoutConfirmation(jobId,
                    "超过 " + effectiveConfirmSeconds + " 秒未响应");
            if (timeoutWon || !Boolean.TRUE.equals(waiter.join())) {
                return SkillResult.failure("udfDraft register: user did not respond within " + effectiveConfirmSeconds
                        + "s — treated as rejected. Draft is saved (draftId=" + draftId
                        + "); report it back and finish.");
            }
            approved = true;
        } catch (InterruptedException ie) {
            // The interrupt flag is restored and the pending request is resolved as rejected, so
            // it does not stay open in the panel.
            Thread.currentThread().interrupt();
            jobService.resolveConfirmation(jobId, false, "interrupted");
            return SkillResult.failure("udfDraft register: interrupted while waiting for confirmation");
        } catch (Exception e) {
            // Any other wait failure also closes the request as rejected before returning.
            jobService.resolveConfirmation(jobId, false, "wait failed");
            return SkillResult.failure("udfDraft register: confirmation wait failed: " + e.getMessage());
        }
        if (!approved) {
            return SkillResult.failure("udfDraft register: user REJECTED publishing. Draft is saved (draftId="
                    + draftId + "); report it back and finish — do NOT retry register.");
        }

        // 2) APPROVED → run the register pipeline.
        //    The SseEmitter here is a LOCAL collector: it never touches the
        //    HTTP response.
        RegisterOptions opts = new RegisterOptions(forceUpdate, false, null, verify);
        final PreCheckContext preCtx;
        try {
            // preCheck runs first and its context is handed to the later steps. A failure here
            // returns a hint to rename or set forceUpdate.
            preCtx = registerPipeline.preCheck(draftId, opts);
        } catch (Exception e) {
            return SkillResult.failure("udfDraft register precheck failed: " + e.getMessage()
                    + " — fix (e.g. rename or set forceUpdate) and retry, or finish with the draft saved.");
        }
        // The latch and the reference together carry the single terminal event from the emitter
        // back to this thread.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<RegisterEvent> terminal = new AtomicReference<>();
        // A timeout of 0L means Spring applies no emitter timeout. Overriding send(Object)
        // captures the pipeline's events instead of writing them out.
        SseEmitter emitter = new SseEmitter(0L) {
            @Override
            public void send(Object object) throws IOException {
                if (object instanceof RegisterEvent event) {
                    // Mirror register progress into the coding job's event list.
                    if (jobId != null) {
                        try {
                            // The event type is derived from the event class. For example, a
                            // FunctionCreated event becomes "udf_register_functioncreated". A
                            // failure to record it is ignored.
                            jobService.appendEvent(jobId, "udf_register_" + stageOf(event), briefOf(event), null);
                        } catch (RuntimeException ignored) {
                            // observability is best-effort
                        }
                    }
                    // Only Persisted and Failed end the run. They set the result before releasing
                    // the latch, so the waiting thread sees the event.
                    if (event instanceof RegisterEvent.Persisted || event instanceof RegisterEvent.Failed) {
                        terminal.set(event);
                        latch.countDown();
                    }
                }
            }
        };
        // Whether the steps run inline or on another thread, the wait below works: a latch already
        // counted down makes await return immediately.
        registerPipeline.runStepsAfterPreCheck(emitter, draftId, opts, preCtx);
        try {
            // The wait lasts at most 180 seconds. On timeout this returns a failure without a
            // terminal event.
            if (!latch.await(REGISTER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return SkillResult.failure("udfDraft register: pipeline timed out after "
                        + REGISTER_TIMEOUT_SECONDS + "s");
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return SkillResult.failure("udfDraft register: interrupted while registering");
        }

        // The terminal event is either Persisted or Failed, because only those two release the
        // latch.
        RegisterEvent event = terminal.get();
        if (event instanceof RegisterEvent.Persisted) {
            // Record the successful registration on the job.
            if (jobId != null) {
                // String.valueOf keeps a null function name from reaching Map.of, which rejects
                // null values.
                jobService.appendEvent(jobId, "udf_registered",
                        "UDF 已发布: " + preCtx.functionName(),
                        Map.of("draftId", draftId, "functionName", String.valueOf(preCtx.functionName())));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("draftId", draftId);
            data.put("functionName", preCtx.functionName());
            return SkillResult.success("UDF registered to ODPS as " + preCtx.functionName()
                    + " (draftId=" + draftId + ").", data);
        }
        // A Failed event's message is used when present; otherwise a generic text is used.
        String msg = (event instanceof RegisterEvent.Failed f && f.message() != null)
                ? f.message() : "registration failed (no terminal event)";
        return SkillResult.failure("udfDraft register failed: " + msg + " — draft is saved (draftId="
                + draftId + "). Fix and retry once, or finish reporting the draftId.");
    }

    private String stageOf(RegisterEvent event) {
        // For example, RegisterEvent.VerifyOk has the simple name "VerifyOk", which gives the
        // stage "verifyok".
        String n = event.getClass().getSimpleName();
        return n.toLowerCase();
    }

    private String briefOf(RegisterEvent event) {
        // Produces a short label for each known event type. A Failed event with no message falls
        // back to its code, and unknown event types fall back to the class's simple name.
        return switch (event) {
            case RegisterEvent.Uploading u -> "上传资源 " + u.name();
            case RegisterEvent.Uploaded u -> "已上传 " + u.name();
            case RegisterEvent.FunctionCreated fc -> "函数 " + fc.action();
            case RegisterEvent.VerifyOk v -> "验证通过";
            case RegisterEvent.Persisted p -> "注册完成";
            case RegisterEvent.Failed f -> "失败: " + (f.message() == null ? f.code() : f.message());
            default -> event.getClass().getSimpleName();
        };
    }

    // ---------- helpers ----------

    private String existingDraftId(AgentContext context) {
        // The stored value is converted with String.valueOf, and a null context or a missing entry
        // gives null.
        Object v = context == null ? null : context.get(CTX_UDF_DRAFT_ID);
        return v == null ? null : String.valueOf(v);
    }

    private long effectiveConfirmSeconds(AgentContext context) {
        // The configured cap and the safety margin are both passed to the shared budget helper
        // together with the context.
        return ConfirmWaitBudget.effectiveConfirmSeconds(
                context, confirmTimeoutSeconds, CONFIRM_SAFETY_MARGIN_SECONDS);
    }

    private boolean boolArg(Object raw) {
        // A Boolean is used as is. Only a string equal to "true" after trimming, in any case,
        // counts as true. Anything else, such as "yes", 1 or null, gives false.
        if (raw instanceof Boolean b) {
            return b;
        }
        return raw instanceof String s && Boolean.parseBoolean(s.trim());
    }

    private String str(Object o) {
        // Non-string values are converted with String.valueOf. The result is trimmed, and an empty
        // result becomes null, so callers test only for null.
        if (o == null) return null;
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : s;
    }
}
