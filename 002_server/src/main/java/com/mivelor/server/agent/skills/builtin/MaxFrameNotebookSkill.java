/*
 * Exposes a MaxFrame notebook to a coding sub-agent as one tool whose action argument selects
 * write, editCell or run, each routed from execute. The notebook is a single draft whose id is
 * kept in the AgentContext under CTX_DRAFT_ID. write creates the draft on first use and stores
 * that id, and editCell and run fail until it is present, so write must be called first. Draft
 * changes go through MaxFrameDraftService and MaxFrameNotebookCellEditor, and runs go through
 * MaxFrameNotebookExecutionService. When the context carries a coding job id, each step also
 * appends events through CodingJobService, and run results become a structured data map plus a
 * bounded text message.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.aliyun.odps.agentic.tool.builtin.EditTool;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.maxframe.service.MaxFrameCellEditException;
import com.mivelor.server.maxframe.service.MaxFrameDraftService;
import com.mivelor.server.maxframe.service.MaxFrameNotebookCellEditor;
import com.mivelor.server.maxframe.service.MaxFrameNotebookExecutionService;
import com.mivelor.server.maxframe.service.MaxFrameRuntimeMetadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Sub-agent tool for authoring and executing the MaxFrame coding sub-agent's notebook.
 *
 * <p>Notebook = one real MaxFrame draft, addressed by the reserved context key
 * {@link #CTX_DRAFT_ID} and created on first write. {@code run} executes through
 * {@link MaxFrameNotebookExecutionService}. Draft writes/updates, per-cell progress and run results
 * are appended as events to the coding job when a job id is bound.</p>
 *
 * <p>Single reusable tool: the caller supplies {@code action} (write | editCell | run) as an argument.</p>
 */
@Component
public class MaxFrameNotebookSkill implements Skill {

    /**
     * Used for the error log of unexpected action failures and for debug lines when optional
     * job-event or cell-listing calls fail.
     */
    private static final Logger log = LoggerFactory.getLogger(MaxFrameNotebookSkill.class);

    /** Reserved AgentContext key holding the active draft id. */
    public static final String CTX_DRAFT_ID = "__maxframeDraftId";

    /* 15 min default, 10 min floor to allow for MaxFrame DPE cold start. */
    private static final int DEFAULT_TIMEOUT_SECONDS = 900;
    private static final int MIN_TIMEOUT_SECONDS = 600;
    /**
     * Per-cell cap on stdout and stderr lines copied into both the data map and the text message;
     * longer streams keep only their last 80 lines and set the matching truncated flag.
     */
    private static final int MAX_TOOL_STREAM_LINES = 80;
    /**
     * Soft cap on the run-success text, checked after each cell is appended; the appended
     * truncation notice and closing line can take the final text past this length.
     */
    private static final int MAX_TOOL_MESSAGE_CHARS = 12_288;

    /**
     * Creates, lists and overwrites drafts; checked for null in execute, so every action path can
     * rely on it being present.
     */
    private final MaxFrameDraftService draftService;
    /**
     * Runs a draft synchronously; also checked for null in execute before any action is
     * dispatched.
     */
    private final MaxFrameNotebookExecutionService executionService;
    /**
     * Target of all job events; unlike the two services above, it is not null-checked and is only
     * called when the context has a coding job id.
     */
    private final CodingJobService jobService;
    /**
     * Reads the saved source, lists cells and applies single-cell replacements or insertions; not
     * null-checked in execute.
     */
    private final MaxFrameNotebookCellEditor cellEditor;

    /**
     * All four collaborators come in through the constructor and are never reassigned, so one
     * instance can serve every call; per-notebook state lives in the AgentContext, not in fields.
     */
    public MaxFrameNotebookSkill(MaxFrameDraftService draftService,
                                 MaxFrameNotebookExecutionService executionService,
                                 CodingJobService jobService,
                                 MaxFrameNotebookCellEditor cellEditor) {
        this.draftService = draftService;
        this.executionService = executionService;
        this.jobService = jobService;
        this.cellEditor = cellEditor;
    }

    /**
     * Tool name the agent calls; the returned hint messages spell "maxframeNotebook" literally, so
     * renaming it means updating those strings too.
     */
    @Override public String getName() { return "maxframeNotebook"; }

    /**
     * Text shown to the calling agent as usage guidance; the rules it states about argument forms
     * and cell markers are only partly checked in this class, mainly by the argument checks in
     * editCell.
     */
    @Override
    public String getDescription() {
        return "Author and run a MaxFrame notebook (distributed DataFrame / pyodps pipeline) as a real "
                + "MaxFrame draft. This is the ONLY correct way to perform ANY data mutation for this "
                + "task — CREATE TABLE, INSERT/UPDATE/DELETE, MERGE, or writing an output table — because "
                + "the code runs inside the MaxFrame runtime (no interactive confirmation gate). Do NOT "
                + "use executeQuery for mutating SQL; use it only for read-only SELECT exploration.\n"
                + "write{source} — create the notebook, or replace it wholesale. source = full Python using "
                + "'# %%' cell markers, e.g. `import maxframe.dataframe as md` + `from maxframe.session "
                + "import new_session`, or plain pyodps (`from odps import ODPS; o = ODPS.from_environments()`) "
                + "for DDL/DML via o.execute_sql(...). The ODPS entry is already authenticated from the "
                + "environment — do NOT hardcode credentials.\n"
                + "editCell{cellId, oldString, newString} — PREFERRED after the first write: patch one exact, "
                + "unique fragment in that cell's displayed body (cellId like 'cell-3'). oldString must be "
                + "nonempty; newString may be empty to delete it. Include unchanged context to insert text "
                + "or disambiguate. Alternatively editCell{cellId, source} replaces the whole cell body, or "
                + "editCell{cellId, source, insertAfter:true} inserts a new cell after it. Do not mix these "
                + "forms; cell bodies must NOT contain a '# %%' marker. Other cells remain byte-identical; "
                + "concurrent notebook changes reject the save. Returns sourceEdit with the actual saved diff. "
                + "Saving is NOT a successful run: call run to verify. Use write again only to restructure the "
                + "whole notebook.\n"
                + "run{timeoutSeconds?} — execute the notebook cell by cell (shared kernel, top to bottom). "
                + "Returns terminal status (RUN_OK / RUN_FAILED) plus structured per-cell run IDs, statuses, "
                + "duration, captured stdout/stderr, log paths, instance/logview metadata, and output tables. "
                + "Per-cell progress also streams live to the notebook view. Call write first, then run; "
                + "iterate write→run only after a failed run. A RUN_OK result is authoritative: inspect its "
                + "returned evidence and do NOT search workspace logs or rerun merely to recover stdout.";
    }

    /**
     * Declared parameter schema; only action is marked required, and the per-action requirements
     * (source for write, cellId for editCell) are enforced at runtime by the handlers rather than
     * by this schema.
     */
    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.enumeration("action",
                        "write (create/replace the whole notebook), editCell (change one cell), or run (execute it)",
                        true, List.of("write", "editCell", "run")),
                SkillParameter.string("source",
                        "For action=write: full notebook Python source using '# %%' cell markers. For "
                                + "action=editCell: replace/insert the single cell body (no '# %%' marker); "
                                + "prefer oldString/newString for local edits, and do not mix with them.", false),
                SkillParameter.string("cellId",
                        "For action=editCell: target cell id, e.g. 'cell-3'.", false),
                SkillParameter.string("oldString",
                        "For action=editCell: presence selects an exact fragment patch. Must be a nonempty, unique "
                                + "fragment of the displayed cell body; requires newString, without source or insertAfter=true.",
                        false),
                SkillParameter.string("newString",
                        "For action=editCell with oldString: exact replacement; empty string deletes the fragment. "
                                + "Include unchanged context to insert text. No '# %%' marker.", false),
                SkillParameter.bool("insertAfter",
                        "For action=editCell with source: true inserts a NEW cell after cellId instead of "
                                + "replacing it.", false),
                SkillParameter.number("timeoutSeconds",
                        "For action=run: max seconds to wait (default 900). Values below 600 are raised "
                                + "to 600 (MaxFrame DPE cold start needs it); the result reports the "
                                + "timeout actually applied.",
                        false),
        };
    }

    /**
     * Entry point for every call; applies the availability and depth gates, then dispatches on the
     * trimmed, case-sensitive action string.
     */
    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Missing runtime services are reported as a failure result rather than thrown, so the
        // agent sees a plain reason instead of an exception.
        if (draftService == null || executionService == null) {
            return SkillResult.failure("maxframeNotebook: MaxFrame runtime is not available on this server");
        }
        /* Only coding sub-tasks (depth > 0) own a notebook; root callers and a null context fail fast. */
        if (context == null || context.getCodingDepth() <= 0) {
            return SkillResult.failure("maxframeNotebook is only available inside a coding sub-task. "
                    + "Delegate it instead: code{action:'delegate', params:{kind:'maxframe', "
                    + "goal:'...'}}, then wait for the sub-task — it owns authoring and running the "
                    + "MaxFrame notebook (CRUD/DDL run inside the MaxFrame runtime). Do NOT author "
                    + "or run it yourself.");
        }
        // str trims the value and maps blank to null, so " run " dispatches as run and an
        // all-space action counts as missing.
        String action = str(args == null ? null : args.get("action"));
        if (action == null) {
            return SkillResult.failure("maxframeNotebook: 'action' is required (write | run)");
        }
        try {
            // Any action other than the three exact lowercase names falls to the default branch
            // and returns a failure without touching the draft.
            return switch (action) {
                case "write" -> write(args, context);
                case "editCell" -> editCell(args, context);
                case "run" -> run(args, context);
                default -> SkillResult.failure("maxframeNotebook: unknown action '" + action
                        + "' (expected write | editCell | run)");
            };
        } catch (IllegalArgumentException iae) {
            return SkillResult.failure("maxframeNotebook " + action + ": " + iae.getMessage());
        } catch (Exception e) {
            // Any other exception is logged with its stack trace and still turned into a failure
            // result, so no exception escapes to the caller.
            log.error("[maxframeNotebook] action {} failed", action, e);
            return SkillResult.failure("maxframeNotebook " + action + " failed: " + e.getMessage());
        }
    }

    /* =================== write ==================== */

    private SkillResult write(Map<String, Object> args, AgentContext context) {
        // str trims the source, so leading and trailing whitespace of the notebook is dropped
        // before saving, and an all-whitespace source is rejected as missing.
        String source = str(args.get("source"));
        if (source == null) {
            return SkillResult.failure("maxframeNotebook write: 'source' (notebook Python with '# %%' cells) is required");
        }
        String jobId = context == null ? null : context.getCodingJobId();
        String connectionId = context == null ? null : context.getConnectionId();
        String project = context == null ? null : context.getProjectName();
        // Both a connection and a project are needed to create or list drafts; without them the
        // call fails before any draft is touched.
        if (connectionId == null || project == null) {
            return SkillResult.failure("maxframeNotebook write: no MaxCompute connection/project bound to this task");
        }

        // A draft id already in the context means this is an update; only when it is absent is a
        // draft created or reused.
        String draftId = existingDraftId(context);
        boolean created = false;
        if (draftId == null) {
            draftId = createOrReuseDraft(connectionId, project, jobId);
            created = true;
            // The id is stored before updateSource runs, so if the save throws, the context still
            // points at the draft and the next write updates it instead of creating another.
            if (context != null) context.put(CTX_DRAFT_ID, draftId);
        }
        // The whole notebook source is overwritten on every write, whether the draft was just
        // created or already existed.
        draftService.updateSource(draftId, source);

        /* A draft write is recorded as a lifecycle event, not as a run result. */
        if (created && jobId != null) {
            // Only the call that created the draft emits maxframe_draft_ready; later writes emit
            // maxframe_draft_updated, and neither is sent without a job id. This call is not
            // wrapped, so an exception here reaches execute and is reported as a failure even
            // though the source is already saved.
            jobService.appendEvent(jobId, "maxframe_draft_ready", "MaxFrame notebook created",
                    Map.of("draftId", draftId));
        } else if (jobId != null) {
            jobService.appendEvent(jobId, "maxframe_draft_updated", "MaxFrame notebook updated",
                    Map.of("draftId", draftId));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("draftId", draftId);
        List<String> cellIds = List.of();
        try {
            // Each entry is the cell id followed by its lowercased type name in brackets, giving
            // the agent the ids it needs for later editCell calls.
            cellIds = cellEditor.listCells(draftId).stream()
                    .map(c -> c.id() + "[" + c.type().name().toLowerCase(Locale.ROOT) + "]")
                    .toList();
            data.put("cells", cellIds);
        } catch (RuntimeException ex) {
            // Listing is optional: on failure cellIds stays empty, the data map gets no cells key,
            // and the success text simply omits the cell list.
            log.debug("[maxframeNotebook] list cells after write failed: {}", ex.getMessage());
        }
        return SkillResult.success("MaxFrame notebook " + (created ? "created" : "updated")
                + " (draftId=" + draftId + ")"
                + (cellIds.isEmpty() ? "" : ", cells: " + String.join(", ", cellIds))
                + ". Now call maxframeNotebook{action:'run'} to execute it. To change one "
                + "cell afterwards use action:'editCell' instead of rewriting the whole source.", data);
    }

    /**
     * Derives a deterministic draft name, "coding-" plus the job id or "coding-notebook" without
     * one, so a failed create can find an earlier draft of the same name.
     */
    private String createOrReuseDraft(String connectionId, String project, String jobId) {
        String name = "coding-" + (jobId != null ? jobId : "notebook");
        try {
            // The constructor arguments are positional: connection, project, a null, the name, a
            // description, then six nulls.
            var draft = draftService.create(new MaxFrameDraftService.CreateInput(
                    connectionId, project, null, name,
                    "Coding sub-agent MaxFrame notebook" + (jobId != null ? " for job " + jobId : ""),
                    null, null, null, null, null, null));
            return draft.id();
        } catch (RuntimeException dup) {
            /* Creation failed (e.g. name clash) — reuse the existing draft with this name if present. */
            for (var d : draftService.list(connectionId, project)) {
                if (name.equals(d.name())) return d.id();
            }
            // With no name match, the original creation error is rethrown and reaches execute's
            // handlers.
            throw dup;
        }
    }

    /* =================== editCell ==================== */

    /**
     * Change a single cell of the existing notebook without re-emitting the whole source. Targets an
     * existing cell id (replace its body, or patch an exact fragment of it) or inserts a new cell after
     * it. This handler owns argument legality, job-event recording, and the success summary.
     */
    private SkillResult editCell(Map<String, Object> args, AgentContext context) {
        // editCell only works on an existing draft, so the draft id must already be in the context
        // from an earlier write.
        String draftId = existingDraftId(context);
        if (draftId == null) {
            return SkillResult.failure("maxframeNotebook editCell: no notebook yet — call action:'write' first");
        }
        String cellId = str(args.get("cellId"));
        if (cellId == null) {
            return SkillResult.failure(
                    "maxframeNotebook editCell: 'cellId' is required (e.g. 'cell-2'). The previous "
                            + "write/run result lists the cells.");
        }
        // Patch mode is chosen by the mere presence of the oldString key, so a key mapped to null
        // still selects it and then fails the type check below.
        boolean patch = args.containsKey("oldString");
        // Only a Boolean true or a string equal to "true" ignoring case and surrounding spaces
        // enables insertion; any other value means replace.
        boolean insertAfter = boolOrFalse(args.get("insertAfter"));
        Object rawSource = args.get("source");
        if (patch) {
            // Patch mode needs a nonempty String oldString and a String newString; an empty
            // newString is allowed and deletes the fragment.
            if (!(args.get("oldString") instanceof String oldString) || oldString.isEmpty()
                    || !(args.get("newString") instanceof String)) {
                return SkillResult.failure("maxframeNotebook editCell: EDIT_INVALID_ARGS: patch requires a nonempty string oldString and a string newString (empty is allowed for deletion)");
            }
            // The presence of a source key, even with a null value, is rejected in patch mode, as
            // is insertAfter, which keeps the three edit forms exclusive.
            if (args.containsKey("source") || insertAfter) {
                return SkillResult.failure("maxframeNotebook editCell: EDIT_INVALID_ARGS: do not mix oldString/newString with source or insertAfter=true");
            }
        } else {
            // Without oldString, a newString key is a malformed patch and is rejected rather than
            // silently ignored.
            if (args.containsKey("newString")) {
                return SkillResult.failure("maxframeNotebook editCell: EDIT_INVALID_ARGS: newString requires oldString");
            }
            // Replace and insert need a String source; unlike write it is not trimmed, and an
            // empty string passes this check.
            if (!(rawSource instanceof String)) {
                return SkillResult.failure(
                        "maxframeNotebook editCell: 'source' (a string single-cell body) is required");
            }
        }

        try {
            // The full saved source is read once here and later handed to the editor together with
            // the new body.
            String original = cellEditor.readSource(draftId);
            // For insertion there is no existing body to match, so expectedCellSource stays null;
            // patch mode never reaches here with insertAfter set because of the check above.
            String expectedCellSource = insertAfter ? null : cellEditor.cellSource(original, cellId);
            String replacement;
            if (patch) {
                try {
                    // The fragment patch is applied to the cell body read just above, so the
                    // patched result is derived from the same source that is passed on to
                    // replaceCell.
                    replacement = EditTool.replaceExact(
                            expectedCellSource,
                            (String) args.get("oldString"),
                            (String) args.get("newString"));
                } catch (RuntimeException invalidFragment) {
                    // A fragment that cannot be applied becomes a failure carrying the tool's own
                    // message, before anything is saved.
                    return SkillResult.failure("maxframeNotebook editCell: " + invalidFragment.getMessage());
                }
            } else {
                replacement = (String) rawSource;
            }
            // Insertion always creates a python cell after cellId; replacement also passes the
            // expected old body and the full source read above.
            var result = insertAfter
                    ? cellEditor.insertCellAfter(draftId, cellId, "python", replacement, original)
                    : cellEditor.replaceCell(draftId, cellId, replacement, expectedCellSource, original);

            String jobId = context == null ? null : context.getCodingJobId();
            if (jobId != null) {
                try {
                    // The event uses result.cellId(), which for an insertion is the new cell's id
                    // rather than the cellId argument.
                    jobService.appendEvent(jobId, "maxframe_draft_updated",
                            (insertAfter ? "Inserted cell after " : "Updated ") + cellId,
                            Map.of("draftId", draftId, "cellId", result.cellId()));
                } catch (RuntimeException ex) {
                    // The edit is already saved at this point, so a failed event append is only
                    // logged and the call still succeeds.
                    log.debug("[maxframeNotebook] persist editCell event failed: {}", ex.getMessage());
                }
            }

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("draftId", draftId);
            data.put("cellId", result.cellId());
            data.put("cellCount", result.cellCount());
            data.put("newLines", result.newLines());
            // sourceEdit is passed through as returned by the editor, so the agent sees the diff
            // that was actually saved.
            data.put("sourceEdit", result.sourceEdit());
            // The text stresses that the edit is only saved, because a successful editCell says
            // nothing about whether the notebook runs.
            return SkillResult.success((insertAfter ? "Inserted a new cell after " + cellId
                            + " (" + result.cellId() + ")" : "Updated " + result.cellId())
                    + "; notebook now has " + result.cellCount() + " cells. Saved only; this is "
                    + "not a successful run. Call maxframeNotebook{action:'run'} to verify it.", data);
        } catch (MaxFrameCellEditException e) {
            /* Structured, actionable rejection from the cell editor. */
            return SkillResult.failure("maxframeNotebook editCell: " + e.getMessage());
        }
    }

    /* =================== run ==================== */

    private SkillResult run(Map<String, Object> args, AgentContext context) {
        // Runs require the draft id from an earlier write in the same context.
        String draftId = existingDraftId(context);
        if (draftId == null) {
            return SkillResult.failure("maxframeNotebook run: no notebook yet — call action:'write' first");
        }
        String jobId = context == null ? null : context.getCodingJobId();
        // intOrNull truncates numbers and parses trimmed integer strings; anything else, including
        // "700.5", becomes null and falls back to the default.
        Integer requested = intOrNull(args.get("timeoutSeconds"));
        // Example: absent gives 900; 300 becomes 600; 1200 stays 1200. Zero and negative values
        // also become 600, and there is no upper limit.
        int timeout = requested == null
                ? DEFAULT_TIMEOUT_SECONDS
                : Math.max(requested, MIN_TIMEOUT_SECONDS);
        /* Record what was requested vs what is actually waited for, so the override is visible. */
        Integer clampedFrom = (requested != null && requested != timeout) ? requested : null;
        if (clampedFrom != null) {
            log.info("[maxframeNotebook] timeoutSeconds {} raised to {} (DPE cold-start floor)",
                    clampedFrom, timeout);
        }

        /* Run synchronously; each cell's progress is appended to the job as it happens. */
        var result = executionService.run(draftId, timeout,
                p -> {
                    // Without a job id progress is ignored; jobId is captured once before the run
                    // starts.
                    if (jobId == null) return;
                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("draftId", draftId);
                    payload.put("current", p.current());
                    payload.put("total", p.total());
                    // Null cell ids and labels are sent as empty strings so every progress payload
                    // has the same keys.
                    payload.put("cellId", p.cellId() == null ? "" : p.cellId());
                    payload.put("cellLabel", p.label() == null ? "" : p.label());
                    try {
                        // A failed progress append is logged and swallowed so it cannot interrupt
                        // the running notebook.
                        jobService.appendEvent(jobId, "maxframe_progress",
                                "Cell " + p.current() + "/" + p.total(), payload);
                    } catch (RuntimeException ex) {
                        log.debug("[maxframeNotebook] persist progress failed: {}", ex.getMessage());
                    }
                });

        // Only the exact status RUN_OK counts as success; any other value, including null, takes
        // the failure path.
        boolean ok = "RUN_OK".equals(result.status());
        if (jobId != null) {
            try {
                if (ok) {
                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("draftId", draftId);
                    payload.put("status", "RUN_OK");
                    payload.put("durationMs", result.durationMs());
                    payload.put("completedCells", result.completedCells());
                    payload.put("cellCount", result.cellCount());
                    // Only non-blank run ids are listed, so cells without an id do not leave empty
                    // entries in the event.
                    payload.put("runIds", result.cells().stream()
                            .map(MaxFrameNotebookExecutionService.CellRunResult::runId)
                            .filter(id -> id != null && !id.isBlank())
                            .toList());
                    jobService.appendEvent(jobId, "maxframe_result", "result: RUN_OK", payload);
                } else {
                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("draftId", draftId);
                    payload.put("status", result.status());
                    // failedCellId and the error code and message are added only when present, so
                    // the error payload's keys vary with the result.
                    if (result.failedCellId() != null) payload.put("failedCellId", result.failedCellId());
                    var e = result.error();
                    if (e != null) {
                        payload.put("code", e.code());
                        payload.put("message", e.message());
                    }
                    // The event title prefers the error message and falls back to the raw status
                    // when there is no error object.
                    jobService.appendEvent(jobId, "maxframe_error",
                            "error: " + (e != null ? e.message() : result.status()), payload);
                }
            } catch (RuntimeException ex) {
                // Result events are best effort; a failed append is logged and does not change the
                // returned result.
                log.debug("[maxframeNotebook] persist run result failed: {}", ex.getMessage());
            }
        }

        // A successful run returns both structured data and text, while a failed run returns only
        // the failure text.
        if (ok) {
            Map<String, Object> data = buildRunData(draftId, result, timeout, clampedFrom);
            return SkillResult.success(buildRunSuccessText(draftId, result, timeout, clampedFrom), data);
        }
        return SkillResult.failure(buildRunFailureText(draftId, result, timeout, clampedFrom));
    }

    /**
     * Builds the structured success payload with run totals, the applied timeout, per-cell details
     * and runtime metadata; the two timeout-clamp keys appear only when the floor raised the
     * request.
     */
    private Map<String, Object> buildRunData(String draftId,
            MaxFrameNotebookExecutionService.NotebookRunResult result, int timeoutSeconds, Integer clampedFrom) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("draftId", draftId);
        data.put("status", result.status());
        data.put("durationMs", result.durationMs());
        data.put("cellCount", result.cellCount());
        data.put("completedCells", result.completedCells());
        data.put("timeoutSeconds", timeoutSeconds);
        if (clampedFrom != null) {
            data.put("timeoutRequestedSeconds", clampedFrom);
            data.put("timeoutClamped", true);
        }
        data.put("cells", result.cells().stream().map(this::cellData).toList());
        data.put("metadata", metadataData(result.metadata()));
        return data;
    }

    /**
     * Maps one cell result to a map in which blank string fields are left out while line,
     * duration, both stream tails and their truncated flags are always set.
     */
    private Map<String, Object> cellData(
            MaxFrameNotebookExecutionService.CellRunResult cell) {
        Map<String, Object> data = new LinkedHashMap<>();
        putIfPresent(data, "runId", cell.runId());
        putIfPresent(data, "cellId", cell.cellId());
        putIfPresent(data, "label", cell.label());
        data.put("line", cell.line());
        putIfPresent(data, "status", cell.status());
        data.put("durationMs", cell.durationMs());
        data.put("stdout", tail(cell.stdout(), MAX_TOOL_STREAM_LINES));
        data.put("stderr", tail(cell.stderr(), MAX_TOOL_STREAM_LINES));
        // True when the full stream has more than 80 lines, e.g. 100 lines gives true while the
        // stdout tail above holds the last 80.
        data.put("stdoutTruncated", cell.stdout().size() > MAX_TOOL_STREAM_LINES);
        data.put("stderrTruncated", cell.stderr().size() > MAX_TOOL_STREAM_LINES);
        putIfPresent(data, "stdoutLogPath", cell.stdoutLogPath());
        putIfPresent(data, "stderrLogPath", cell.stderrLogPath());
        putIfPresent(data, "instanceId", cell.instanceId());
        putIfPresent(data, "logviewUrl", cell.logviewUrl());
        data.put("outputTables", cell.outputTables().stream().map(this::outputTableData).toList());
        return data;
    }

    /**
     * Null metadata yields an empty map, so the metadata key is always present in the run data.
     */
    private Map<String, Object> metadataData(MaxFrameRuntimeMetadata metadata) {
        Map<String, Object> data = new LinkedHashMap<>();
        if (metadata == null) return data;
        putIfPresent(data, "instanceId", metadata.instanceId());
        putIfPresent(data, "logviewUrl", metadata.logviewUrl());
        data.put("outputTables", metadata.outputTables().stream().map(this::outputTableData).toList());
        return data;
    }

    private Map<String, Object> outputTableData(
            com.mivelor.server.maxframe.service.MaxFrameRuntimeMetadata.OutputTable table) {
        Map<String, Object> data = new LinkedHashMap<>();
        putIfPresent(data, "name", table.name());
        putIfPresent(data, "partition", table.partition());
        // overwrite is included only when the table reports it, so absent and false stay
        // distinguishable.
        if (table.overwrite() != null) data.put("overwrite", table.overwrite());
        return data;
    }

    /**
     * Builds the success message: a header with completed and total cells and duration, the
     * timeout note, then each cell's status line and stream tails, stopping at the size cap.
     */
    private String buildRunSuccessText(String draftId, MaxFrameNotebookExecutionService.NotebookRunResult result,
            int timeoutSeconds, Integer clampedFrom) {
        var text = new StringBuilder("MaxFrame notebook run succeeded (draftId=").append(draftId)
                .append(", status=RUN_OK, completedCells=").append(result.completedCells())
                .append('/').append(result.cellCount()).append(", durationMs=")
                .append(result.durationMs()).append(").");
        /* Make a raised wait explicit in the success case too. */
        text.append(timeoutNote(timeoutSeconds, clampedFrom));
        for (var cell : result.cells()) {
            // A cell without a label is shown by its id instead.
            text.append("\n").append(cell.label() == null ? cell.cellId() : cell.label())
                    .append(" [status=").append(cell.status());
            if (cell.runId() != null) text.append(", runId=").append(cell.runId());
            text.append(", durationMs=").append(cell.durationMs()).append(']');
            appendStream(text, "stdout", tail(cell.stdout(), MAX_TOOL_STREAM_LINES));
            appendStream(text, "stderr", tail(cell.stderr(), MAX_TOOL_STREAM_LINES));
            // The length check runs after a whole cell is appended, so the cut may fall mid-cell;
            // cells after that point are dropped from the text but remain in the data map.
            if (text.length() >= MAX_TOOL_MESSAGE_CHARS) {
                text.setLength(MAX_TOOL_MESSAGE_CHARS);
                text.append("\n[tool message truncated; structured cells and log paths remain in the result]");
                break;
            }
        }
        // Appended even after truncation, so the closing instruction always reaches the agent.
        text.append("\nThis RUN_OK result is authoritative. Use the returned evidence; do not search logs or rerun it just to recover output.");
        return text.toString();
    }

    /**
     * Empty streams add nothing, so cells with no output show only their status line.
     */
    private void appendStream(StringBuilder text, String label, List<String> lines) {
        if (lines.isEmpty()) return;
        text.append("\n").append(label).append(":\n").append(String.join("\n", lines));
    }

    private List<String> tail(List<String> lines, int limit) {
        if (lines == null || lines.isEmpty()) return List.of();
        int start = Math.max(0, lines.size() - limit);
        return List.copyOf(lines.subList(start, lines.size()));
    }

    /**
     * Skips null and blank values so optional fields are left out of the map rather than stored as
     * empty strings.
     */
    private void putIfPresent(Map<String, Object> data, String key, String value) {
        if (value != null && !value.isBlank()) data.put(key, value);
    }

    /**
     * Builds the failure message from the status, the error message, the failed cell's label and
     * line, a stderr tail and the timeout note, ending with guidance to patch the failing cell and
     * run again.
     */
    private String buildRunFailureText(String draftId, MaxFrameNotebookExecutionService.NotebookRunResult result,
            int timeoutSeconds, Integer clampedFrom) {
        var err = new StringBuilder("MaxFrame notebook run did not succeed (draftId=" + draftId + ")");
        if (result.status() != null) err.append(" (status=").append(result.status()).append(')');
        var error = result.error();
        if (error != null && error.message() != null) err.append(": ").append(error.message());
        if (result.failedCellId() != null) {
            // The first cell whose id matches failedCellId supplies the label and line for the
            // location line; no match adds nothing.
            result.cells().stream()
                    .filter(c -> result.failedCellId().equals(c.cellId()))
                    .findFirst()
                    .ifPresent(c -> err.append("\nFailed at ").append(c.label()).append(" (line ")
                            .append(c.line()).append(')'));
        }
        // The error's own stderr tail is preferred; only when it is missing or blank is the failed
        // cell's captured stderr joined and used instead.
        String tail = error != null ? error.stderrTail() : null;
        if ((tail == null || tail.isBlank()) && result.failedCellId() != null) {
            tail = result.cells().stream()
                    .filter(c -> result.failedCellId().equals(c.cellId()))
                    .findFirst()
                    .map(c -> String.join("\n", c.stderr()))
                    .orElse(null);
        }
        if (tail != null && !tail.isBlank()) {
            // Only the last 2000 characters are kept, e.g. a 5000-character tail starts at index
            // 3000.
            err.append("\nstderr:\n").append(tail.length() > 2000 ? tail.substring(tail.length() - 2000) : tail);
        }
        err.append(timeoutNote(timeoutSeconds, clampedFrom));
        err.append("\nFix the failing cell with editCell{cellId,oldString,newString} (preferred "
                + "exact fragment patch), or editCell{cellId,source} to replace its body; do not "
                + "re-emit the whole notebook. Then call run again.");
        return err.toString();
    }

    /**
     * Returns an empty string when the request was not raised, so callers can append it
     * unconditionally.
     */
    private String timeoutNote(int timeoutSeconds, Integer clampedFrom) {
        if (clampedFrom == null) return "";
        return "\nNote: requested timeoutSeconds=" + clampedFrom + " was raised to " + timeoutSeconds
                + " (MaxFrame DPE cold-start floor); this run was allowed to wait that long, "
                + "so do not read a longer-than-requested wait as the tool hanging.";
    }

    /**
     * The stored value is turned into a string with String.valueOf, so a non-string value placed
     * under CTX_DRAFT_ID still yields an id.
     */
    private String existingDraftId(AgentContext context) {
        Object v = context == null ? null : context.get(CTX_DRAFT_ID);
        return v == null ? null : String.valueOf(v);
    }

    private boolean boolOrFalse(Object raw) {
        // A Boolean is used as is; otherwise only the text true, ignoring case and surrounding
        // spaces, counts, and null or anything else is false.
        if (raw instanceof Boolean b) return b;
        return raw != null && "true".equalsIgnoreCase(String.valueOf(raw).trim());
    }

    private Integer intOrNull(Object raw) {
        // Any Number is narrowed with intValue, so 700.9 becomes 700 and values beyond the int
        // range wrap.
        if (raw instanceof Number n) return n.intValue();
        if (raw instanceof String s && !s.isBlank()) {
            // Unparseable text such as "abc" or "700.5" yields null instead of throwing, so the
            // caller falls back to the default timeout.
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignore) { return null; }
        }
        return null;
    }

    /**
     * Normalizes an argument to trimmed text, treating null, empty and all-whitespace values alike
     * as absent.
     */
    private String str(Object o) {
        if (o == null) return null;
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : s;
    }
}
