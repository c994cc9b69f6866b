/*
 * Decides at each hook of an SDK agent run whether to continue, suspend, finish or stop the run,
 * based on the Studio completion guard, an optional watchdog and optional host run control.
 * beforeStep injects user steering and async observations as follow-up messages. beforeModelCall
 * returns the planned tool batch unless feedback is pending. afterToolBatch handles confirmation
 * suspends, finish-tool submissions and watchdog warnings, and beforeFinish checks plain end-turn
 * answers. A rejection becomes "[reminder]" feedback counted against retry limits; past a limit a
 * StudioSdkTerminationException carries a partial answer. Mutable fields carry feedbackPending,
 * counters, a retained repair draft, the outstanding reminder and the AIGC caveat across these
 * calls.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.config.PromptLocale;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.model.Session;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ReActQueryGroundingService;
import com.mivelor.server.agent.core.completion.CompletionGuard;
import com.mivelor.server.agent.core.completion.FinishArtifactPathCompleter;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.policy.CompletionPolicySupport;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.sql.SqlNormalizer;
import com.mivelor.server.agent.skills.builtin.AigcToolFamily;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** Maps Studio completion checks into SDK finish and reminder decisions. */
public final class StudioCompletionRunPolicy implements RunPolicy {

    /**
     * Shared parser for JSON tool outputs and finish-call arguments; both parse helpers wrap its
     * JsonProcessingException in an IllegalStateException.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Detects replies that only announce an upcoming lookup or execution.
    private static final Pattern INTENT_ONLY_PATTERN = Pattern.compile(
            "(?:让我先|让我来|我先|我来|现在为您|接下来我将|首先我|首先让我|let me|i will|i'll|i'm going to|let's)"
                    + "[^。！？!?；;\\n]{0,20}?(?:查询|查一下|查下|查看|搜索|检索|读取|获取|拉取|列出|罗列|扫描|执行|运行|调用|统计|汇总|计算|分析|校验|核对|对比|比较|抽取|渲染|"
                    + "quer(?:y|ies|ying)|search|look\\s+(?:up|at|into)|check|fetch|retrieve|list|run|execute|call|inspect|examine|analy[sz]|scan|verify|compare|calculate)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Supplies the pass/fail checks for finish submissions and end-turn answers; required, as are
     * the context and the three suppliers.
     */
    private final CompletionGuard guard;
    private final AgentContext context;
    /**
     * Read again at each use, so validation and artifact-path completion see the steps recorded so
     * far rather than a snapshot taken at construction.
     */
    private final Supplier<List<? extends AgentStep>> executedSteps;
    /**
     * Returned to the SDK by beforeModelCall as the tool calls to run, except on the call right
     * after feedback was sent.
     */
    private final Supplier<List<MessagePart.ToolCallPart>> planBatch;
    /**
     * Each non-empty list it returns is added to the next step's follow-ups, one message per text.
     */
    private final Supplier<List<String>> asyncObservations;
    /**
     * May be null; when present it supplies steering messages, new-message checks and abort or
     * pause requests.
     */
    private final AgentRuntimeControl runtimeControl;
    /**
     * May be null; when present it owns forced finalization, tool-batch warnings and loop
     * detection.
     */
    private final StudioSdkWatchdog watchdog;
    /**
     * May be null; it is passed unchanged to AgentEventEmitter.emit for guard-blocked and
     * soft-waiver events.
     */
    private final Consumer<Map<String, Object>> eventEmitter;
    // Set after feedback is sent, so the next model call skips the planned batch once.
    private boolean feedbackPending;
    /**
     * Sum of tool results seen this run, finish results included; the intent-only reminder in
     * beforeFinish fires only while it is zero.
     */
    private int toolsExecutedThisRun;
    /**
     * Checked before it is incremented, so at most MAX_REMINDER_RETRIES intent-only reminders are
     * sent and the next intent-only reply ends the run.
     */
    private int intentReminders;
    /**
     * Shared by finish-tool rejections and end-turn rejections and incremented before the
     * comparison, so the (MAX_REMINDER_RETRIES + 1)th rejection throws.
     */
    private int finishReminders;
    /**
     * Separate limit for replies with no visible content, compared against
     * MAX_EMPTY_CONTENT_RETRIES.
     */
    private int emptyContentRetries;
    /**
     * Most recent reminder text and the decision that produced it; retractResolvedReminder checks
     * the decision's blockers and then moves the text into resolvedFeedback.
     */
    private String outstandingFeedback;
    private CompletionDecision outstandingDecision;
    /**
     * The first rejected answer blocked as an invalid submission or a grounding mismatch; later
     * answers must keep its tables, SQL blocks and narrative. A user steering message clears it.
     */
    private Message bindingRepairDraft;
    /**
     * Multiline, dot-all and case-insensitive: a fence of three or more backticks or tildes,
     * indented up to three spaces and tagged sql, then a body captured as group 2 up to a line
     * repeating the same fence. For a block with fence ```sql, body "SELECT 1" and a closing ```,
     * group 2 is "SELECT 1" plus its line break, which callers strip.
     */
    private static final Pattern SQL_BLOCK = Pattern.compile(
            "(?ims)^ {0,3}(`{3,}|~{3,})sql\\s*\\R(.*?)^ {0,3}\\1\\s*$");
    // Reminder texts whose blockers were resolved; they are dropped from history.
    private final Set<String> resolvedFeedback = new HashSet<>();
    /**
     * Limits the soft-waiver breadcrumb to one event per instance.
     */
    private boolean softWaiverEmitted;
    /**
     * Starts empty and accumulates, through merge, every caveat consumed for this session before
     * an answer is accepted.
     */
    private AigcToolFamily.FinishCaveat aigcCaveat = new AigcToolFamily.FinishCaveat(java.util.Set.of(), false, null);
    /**
     * Makes the AIGC receipt-correction reminder a one-time request; after it is sent the same
     * caveat only adds a notice to the answer.
     */
    private boolean aigcDeliveryReminderSent;

    @Override
    public boolean useBuiltinDoomLoopDetection() {
        // The watchdog, when installed, takes over loop detection.
        return watchdog == null;
    }

    /**
     * Each shorter constructor delegates to the next one, filling absent suppliers with empty
     * lists and the run control, watchdog and emitter with null.
     */
    public StudioCompletionRunPolicy(CompletionGuard guard, AgentContext context) {
        this(guard, context, List::of, List::of, List::of);
    }

    public StudioCompletionRunPolicy(CompletionGuard guard, AgentContext context,
                                     Supplier<List<? extends AgentStep>> executedSteps) {
        this(guard, context, executedSteps, List::of, List::of);
    }

    public StudioCompletionRunPolicy(CompletionGuard guard, AgentContext context,
                                     Supplier<List<? extends AgentStep>> executedSteps,
                                     Supplier<List<MessagePart.ToolCallPart>> planBatch) {
        this(guard, context, executedSteps, planBatch, List::of);
    }

    public StudioCompletionRunPolicy(CompletionGuard guard, AgentContext context,
                                     Supplier<List<? extends AgentStep>> executedSteps,
                                     Supplier<List<MessagePart.ToolCallPart>> planBatch,
                                     Supplier<List<String>> asyncObservations) {
        this(guard, context, executedSteps, planBatch, asyncObservations, null);
    }

    public StudioCompletionRunPolicy(CompletionGuard guard, AgentContext context,
                                     Supplier<List<? extends AgentStep>> executedSteps,
                                     Supplier<List<MessagePart.ToolCallPart>> planBatch,
                                     Supplier<List<String>> asyncObservations,
                                     AgentRuntimeControl runtimeControl) {
        this(guard, context, executedSteps, planBatch, asyncObservations, runtimeControl, null);
    }

    public StudioCompletionRunPolicy(CompletionGuard guard, AgentContext context,
                                     Supplier<List<? extends AgentStep>> executedSteps,
                                     Supplier<List<MessagePart.ToolCallPart>> planBatch,
                                     Supplier<List<String>> asyncObservations,
                                     AgentRuntimeControl runtimeControl,
                                     StudioSdkWatchdog watchdog) {
        this(guard, context, executedSteps, planBatch, asyncObservations, runtimeControl, watchdog, null);
    }

    public StudioCompletionRunPolicy(CompletionGuard guard, AgentContext context,
                                     Supplier<List<? extends AgentStep>> executedSteps,
                                     Supplier<List<MessagePart.ToolCallPart>> planBatch,
                                     Supplier<List<String>> asyncObservations,
                                     AgentRuntimeControl runtimeControl,
                                     StudioSdkWatchdog watchdog,
                                     Consumer<Map<String, Object>> eventEmitter) {
        // Only the first five arguments are required; runtimeControl and watchdog are null-checked
        // at each use instead.
        this.guard = Objects.requireNonNull(guard, "guard");
        this.context = Objects.requireNonNull(context, "context");
        this.executedSteps = Objects.requireNonNull(executedSteps, "executedSteps");
        this.planBatch = Objects.requireNonNull(planBatch, "planBatch");
        this.asyncObservations = Objects.requireNonNull(asyncObservations, "asyncObservations");
        this.runtimeControl = runtimeControl;
        this.watchdog = watchdog;
        this.eventEmitter = eventEmitter;
    }

    @Override
    public List<List<MessagePart>> beforeStep(Session session, AgentDef agent,
                                              List<Message> history) {
        // Throws before any steering message is polled, so an aborted or paused run doesn't
        // consume pending user input.
        checkHostControl();
        if (watchdog != null) {
            watchdog.beforeStep();
        }
        // Steering messages come first, then async observations, each as its own follow-up part
        // list.
        List<List<MessagePart>> followups = new ArrayList<>();
        if (runtimeControl != null) {
            String steering;
            // Rapid steering comments must not overwrite one another.
            while ((steering = runtimeControl.pollUserMessageNow()) != null) {
                // A human comment supersedes the retained binding draft.
                bindingRepairDraft = null;
                // The prefix marks the text as mid-run user input, so the model can tell it apart
                // from the original request.
                followups.add(List.of(new MessagePart.TextPart("[User Steering] " + steering)));
            }
        }
        List<String> observations = asyncObservations.get();
        if (observations != null && !observations.isEmpty()) {
            // Only ever set to true here, never reset, so later checks that read this key see that
            // evidence arrived at some point in the run.
            context.put("asyncEvidenceArrived", true);
            observations.forEach(text -> followups.add(
                    List.of(new MessagePart.TextPart(text))));
        }
        // Returns an immutable copy; the list is empty when nothing arrived.
        return List.copyOf(followups);
    }

    @Override
    public RunPolicy.Finalization beforeModelCallFinalization(Session session,
                                                              AgentDef agent,
                                                              List<Message> history) {
        // A non-null watchdog finalization makes the SDK finalize instead of calling the model
        // normally; null means no forced finalization.
        return watchdog != null ? watchdog.finalization() : null;
    }

    @Override
    public RunPolicy.Finalization beforeToolBatch(Session session,
                                                  AgentDef agent,
                                                  Message candidate,
                                                  List<Message> history) {
        // The watchdog can end the run before the candidate's tool calls execute; without a
        // watchdog the batch always runs.
        return watchdog != null ? watchdog.beforeToolBatch(candidate) : null;
    }

    @Override
    public String terminationReason() {
        // The reason is read from the watchdog's current finalization, so it is null until the
        // watchdog has decided to stop.
        return watchdog != null && watchdog.finalization() != null
                ? watchdog.finalization().reason() : null;
    }

    @Override
    public List<MessagePart.ToolCallPart> beforeModelCall(Session session,
                                                          AgentDef agent,
                                                          List<Message> history) {
        if (feedbackPending) {
            // Let the model answer the feedback instead of running the planned batch.
            feedbackPending = false;
            return List.of();
        }
        // Fetched fresh on every call, so the supplier controls whether the same batch is offered
        // again.
        return planBatch.get();
    }

    @Override
    public RunPolicy.ToolBatchDecision afterToolBatch(Session session, AgentDef agent,
                                                      Message assistant,
                                                      List<MessagePart.ToolResultPart> results,
                                                      List<Message> history) {
        // Counted before any early return, so confirmation-suspended and failed batches still
        // count as tool activity.
        toolsExecutedThisRun += results.size();
        // A tool waiting for user confirmation suspends the run.
        for (MessagePart.ToolResultPart result : results) {
            Object value = resultValue(result);
            if (value instanceof Map<?, ?> map
                    && Boolean.TRUE.equals(map.get("waitingConfirmation"))) {
                // A missing or non-string id still suspends, with an empty suffix after the colon.
                String id = map.get("confirmationId") instanceof String s ? s : "";
                // The first waiting result wins; later results in the batch are not inspected,
                // though attached tool images are still delivered.
                return withToolImages(RunPolicy.ToolBatchDecision.suspend(
                        "waiting_confirmation:" + id));
            }
        }
        // Only the first finish result is considered when a batch holds several.
        MessagePart.ToolResultPart finishResult = results.stream()
                .filter(result -> "finish".equals(result.name()))
                .findFirst().orElse(null);
        // Without a finish call the watchdog may add a warning; otherwise the run simply
        // continues.
        if (finishResult == null) {
            String warning = watchdog != null
                    ? watchdog.afterToolBatch(assistant, results) : null;
            if (warning != null) {
                // The next model call answers the warning before any planned batch.
                feedbackPending = true;
            }
            return withToolImages(warning != null
                    ? RunPolicy.ToolBatchDecision.continueWith(warning)
                    : RunPolicy.ToolBatchDecision.continueRun());
        }
        // Arguments come from the assistant's first finish tool call, not from the tool result;
        // malformed JSON throws, and a missing call yields an empty map.
        Map<String, Object> finishArgs = assistant.parts().stream()
                .filter(part -> part instanceof MessagePart.ToolCallPart call
                        && "finish".equals(call.name()))
                .map(part -> parseArgs(((MessagePart.ToolCallPart) part).input()))
                .findFirst().orElse(Map.of());
        Object finishValue = resultValue(finishResult);
        String resultText = finishResultText(finishValue);
        // The answer is chosen in order: a non-blank finalAnswer argument, then the result's
        // finalAnswer, result or summary text, then the summary argument, else an empty string.
        String submittedAnswer = finishArgs.get("finalAnswer") instanceof String answer
                ? answer : null;
        String chosen = submittedAnswer != null && !submittedAnswer.isBlank()
                ? submittedAnswer
                : resultText != null
                ? resultText
                : finishArgs.get("summary") instanceof String summary ? summary : "";
        String narrative = assistant.getTextContent().strip();
        String summary = finishArgs.get("summary") instanceof String value
                ? value.strip() : "";
        // When no finalAnswer was submitted, a longer assistant narrative replaces the chosen
        // text, but only if no query ran for the current request and the result just echoes the
        // summary. Example: summary and result text both "done", narrative of 200 characters, so
        // the narrative is chosen.
        if ((submittedAnswer == null || submittedAnswer.isBlank())
                && narrative.length() > chosen.length()) {
            if (!guard.hasCurrentQueryExecution(context)
                    && (resultText == null || resultText.strip().equals(summary))) {
                chosen = narrative;
            }
        }
        // A copy whose summary is overwritten by the chosen text, so the guard validates the text
        // that will actually be delivered; a submitted finalAnswer leaves it untouched.
        Map<String, Object> guardedArgs = new LinkedHashMap<>(finishArgs);
        if (submittedAnswer == null || submittedAnswer.isBlank()) {
            guardedArgs.put("summary", chosen);
        }
        AgentStep finishStep = new AgentStep();
        finishStep.setAction(new AgentAction("finish", guardedArgs));
        // Submission validity and repair completeness are checked together so the model gets both
        // sets of gaps in one reminder.
        CompletionDecision submission = guard.validateFinalSubmission(
                context, finishStep.getAction(), executedSteps.get());
        CompletionDecision decision = combineCompletionFailures(
                submission, validateRepairCompleteness(chosen));
        // Only a passing decision is turned into a silent retry; an errored finish that also fails
        // validation still gets reminder feedback.
        if (finishResult.isError() && decision.isPassed()) {
            // A tool error is a retry signal, not a terminal result.
            return withToolImages(RunPolicy.ToolBatchDecision.continueRun());
        }
        // prepareFinalSubmission and then evaluateCompletionPolicy run only while the decision is
        // still passing, so a later check never hides an earlier failure.
        if (decision.isPassed()) {
            decision = guard.prepareFinalSubmission(context, finishStep.getAction(),
                    executedSteps.get());
        }
        if (decision.isPassed()) {
            decision = guard.evaluateCompletionPolicy(finishStep, context);
        }
        if (!decision.isPassed()) {
            // The draft is captured before feedback is sent, so the model's next attempt is
            // compared against this answer.
            retainBindingRepairDraft(assistant, chosen, decision);
            feedbackPending = true;
            context.setFailureSignals(context.getFailureSignals() + 1);
            // On exhaustion the partial answer may be the retained draft instead of the chosen
            // text, as partialAnswerText decides.
            if (++finishReminders > StudioLoopContract.MAX_REMINDER_RETRIES) {
                throw new StudioSdkTerminationException(
                        "finish_policy_exhausted", null,
                        partialAnswerText(chosen, "finish_policy_exhausted"));
            }
            // The reminder joins the reason, the blockers after their label and the suggested
            // actions one per line, then closes by asking for a corrected finish submission.
            String feedback = "[reminder] " + decision.getReason();
            if (decision.getBlockers() != null && !decision.getBlockers().isEmpty()) {
                feedback += " 待完成项: " + String.join("\n", decision.getBlockers());
            }
            if (!decision.getSuggestedActions().isEmpty()) {
                feedback += "\n" + String.join("\n", decision.getSuggestedActions());
            }
            feedback += ". 请修正未完成项后再次提交 finish。";
            // Recorded before the event is emitted so retractResolvedReminder can later drop this
            // exact text from history.
            rememberReminder(feedback, decision);
            emitGuardBlocked(feedback, decision);
            return withToolImages(RunPolicy.ToolBatchDecision.continueWith(feedback));
        }
        // On success the soft-waiver breadcrumb and AIGC caveats are handled before the answer's
        // bare artifact names are completed and the caveat notice appended.
        emitSoftWaiverBreadcrumb(decision, session);
        collectAigcDeliveryFacts();
        return withToolImages(RunPolicy.ToolBatchDecision.finishWith(appendAigcDeliveryNotice(
                FinishArtifactPathCompleter.completeBareArtifactNames(chosen, executedSteps.get()))));
    }

    private RunPolicy.ToolBatchDecision withToolImages(RunPolicy.ToolBatchDecision decision) {
        // Images attached to the context by tools become image reference parts plus a note, added
        // as follow-ups to whatever decision is returned; with no images the decision is
        // unchanged.
        List<ContentBlock.Image> images = context.consumeAttachedImages();
        if (images.isEmpty()) {
            return decision;
        }
        List<MessagePart> parts = new ArrayList<>(images.size() + 1);
        for (ContentBlock.Image image : images) {
            parts.add(new MessagePart.ImageReferencePart(
                    image.fileId(), image.normalizedPath(), image.mediaType(),
                    image.sha256(), image.width(), image.height()));
        }
        parts.add(new MessagePart.TextPart("[工具图片] 工具执行抓取的 "
                + images.size() + " 张图片已加载——可基于图片内容直接作答。"));
        return decision.withFollowupParts(parts);
    }

    /** Returns the first non-blank answer field of a finish tool result. */
    private static String finishResultText(Object value) {
        // A plain string output (a non-JSON result) yields null, so the caller falls back to the
        // summary argument.
        if (value instanceof Map<?, ?> map) {
            for (String key : List.of("finalAnswer", "result", "summary")) {
                if (map.get(key) instanceof String text && !text.isBlank()) return text;
            }
        }
        return null;
    }

    private static CompletionDecision combineCompletionFailures(
            CompletionDecision submission, CompletionDecision repair) {
        // If either side passed, the other decision is returned unchanged, so a single failure
        // keeps its own block code and fields.
        if (submission.isPassed()) return repair;
        if (repair.isPassed()) return submission;
        // When both fail, reasons are joined by a newline and blockers and actions are
        // concatenated with duplicates removed in first-seen order; missing deliverables, evidence
        // and block code come from the submission alone.
        List<String> blockers = new ArrayList<>(submission.getBlockers());
        blockers.addAll(repair.getBlockers());
        List<String> actions = new ArrayList<>(submission.getSuggestedActions());
        actions.addAll(repair.getSuggestedActions());
        return CompletionDecision.fail(
                submission.getReason() + "\n" + repair.getReason(),
                blockers.stream().distinct().toList(),
                submission.getMissingDeliverables(), submission.getMissingEvidence(),
                submission.getBlockCode(), actions.stream().distinct().toList());
    }

    /** Preserves the retained draft for an exhausted run unless the answer still keeps it intact. */
    private String partialAnswerText(String answer, String reason) {
        // Without a draft, a blank answer is replaced by the localized stop notice alone, built on
        // an empty placeholder message.
        if (bindingRepairDraft == null) {
            return answer.isBlank() ? withStopNotice(new Message("empty-partial",
                    context.getSessionId(), Role.ASSISTANT,
                    List.of(new MessagePart.TextPart(""))), reason).getTextContent()
                    : answer;
        }
        String draft = bindingRepairDraft.getTextContent();
        // The relaxed check compares only header counts, so a renamed header doesn't discard a
        // complete answer; an answer shorter than the draft still loses to it.
        if (answer.isBlank() || answer.length() < draft.length()
                || !validateRepairCompleteness(answer, false).isPassed()) {
            return draft;
        }
        return answer;
    }

    /** Checks the answer against the retained draft, requiring identical table headers. */
    private CompletionDecision validateRepairCompleteness(String answer) {
        return validateRepairCompleteness(answer, true);
    }

    /** Checks that the answer keeps the retained draft's tables, SQL blocks and narrative. */
    private CompletionDecision validateRepairCompleteness(String answer,
                                                          boolean requireHeaders) {
        // With no retained draft there is nothing to compare, so the check passes.
        if (bindingRepairDraft == null) {
            return CompletionDecision.pass();
        }
        String draft = bindingRepairDraft.getTextContent();
        ReActQueryGroundingService grounding = new ReActQueryGroundingService();
        var answerTables = grounding.extractMarkdownTableBlocks(answer);
        // Matched tables are removed from this copy, so one answer table can't satisfy two draft
        // tables.
        var remainingTables = new ArrayList<>(answerTables);
        List<String> gaps = new ArrayList<>();
        int tableIndex = 0;
        for (var original : grounding.extractMarkdownTableBlocks(draft)) {
            // Each draft table takes the first remaining answer table with equal headers (or equal
            // header count when relaxed) and at least as many data rows. Example: a draft table of
            // 5 rows and an answer table of 4 rows with the same headers do not match.
            var retained = remainingTables.stream()
                    .filter(candidate -> (requireHeaders
                            ? candidate.getHeaders().equals(original.getHeaders())
                            : candidate.getHeaders().size() == original.getHeaders().size())
                            && candidate.getDataRowCount() >= original.getDataRowCount())
                    .findFirst()
                    .orElse(null);
            if (retained == null) {
                // For context the gap shows the answer table at the same position; if the draft
                // has 2 tables and the answer 1, the second gap says the table is missing.
                String current = tableIndex < answerTables.size()
                        ? "；当前表头 " + answerTables.get(tableIndex).getHeaders()
                        + "，数据行数 " + answerTables.get(tableIndex).getDataRowCount()
                        : "；当前表格缺失";
                gaps.add("原表格 " + (tableIndex + 1)
                        + " 必须保留表头 " + original.getHeaders()
                        + " 和至少 " + original.getDataRowCount() + " 行" + current);
            } else {
                remainingTables.remove(retained);
            }
            tableIndex++;
        }
        // A mutable list of token lists, one per answer SQL block, so matched blocks can be
        // removed as the draft is walked.
        List<List<String>> sql = new ArrayList<>(SQL_BLOCK.matcher(answer).results()
                .map(match -> SqlNormalizer.identityTokens(match.group(2).strip())).toList());
        int sqlIndex = 0;
        for (var match : SQL_BLOCK.matcher(draft).results().toList()) {
            var original = SqlNormalizer.identityTokens(
                    match.group(2).strip());
            if (!original.isEmpty()) {
                // An exact token match is preferred; only then is an answer block accepted that
                // extends the original with further statements.
                var retained = sql.stream()
                        .filter(original::equals)
                        .findFirst()
                        .orElseGet(() -> sql.stream()
                                .filter(candidate -> isSqlExtension(original, candidate))
                                .findFirst()
                                .orElse(null));
                if (retained == null) {
                    gaps.add("原 SQL 代码块 " + (sqlIndex + 1)
                            + " 已删除或发生实质改写；允许追加独立 SQL，但不能删改原语句或仅补回 SQL 围栏");
                } else {
                    sql.remove(retained);
                }
            }
            // Incremented even for blocks with no tokens, so gap numbers follow the draft's block
            // order.
            sqlIndex++;
        }
        // Catches an answer that keeps tables and SQL but drops every conclusion the draft had.
        if (hasReportNarrative(draft) && !hasReportNarrative(answer)) {
            gaps.add("原报告正文中的结论与建议已全部移除；仅保留表格和 SQL 仍不是完整报告");
        }
        if (!gaps.isEmpty()) {
            // The failure carries block code FINAL_ANSWER_REPAIR_INCOMPLETE and two fixed
            // suggested actions describing how to keep layout and content while fixing bindings.
            return CompletionDecision.fail("引用修复尚未保留原报告的完整结构",
                    gaps, List.of(), List.of(),
                    "FINAL_ANSWER_REPAIR_INCOMPLETE",
                    List.of("仅修正绑定时请保留原显示表头和行数：横表用 columnMap 映射真实查询列；字段/值转置表保留转置布局，必要时用 cellBindings 逐值指定来源，不能改成源列平铺。判定等派生列用 derivedColumns、合计等派生行用 derivedRows（从0开始且不含表头）声明；不能将全部行列声明为派生。",
                            "不要仅提交引用修复说明或摘要；finalAnswer 必须保留完整表格、SQL、结论及建议。"));
        }
        return CompletionDecision.pass();
    }

    // Appended SQL statements may extend, but not replace, the original.
    private static boolean isSqlExtension(List<String> original, List<String> candidate) {
        // The candidate must begin with all original tokens, follow them with a ";" token and have
        // at least one more token. Example: an original of 4 tokens and a candidate of 7 with ";"
        // at index 4 pass; a candidate of 5 ending in ";" fails.
        return candidate.size() > original.size() + 1
                && candidate.subList(0, original.size()).equals(original)
                && candidate.get(original.size()).equals(";");
    }

    // True when text other than SQL blocks, tables, headings and rules remains.
    private static boolean hasReportNarrative(String answer) {
        // SQL blocks are removed first and then each table's raw text, so only prose and markdown
        // structure remain.
        String prose = SQL_BLOCK.matcher(answer).replaceAll("");
        for (var table : new ReActQueryGroundingService()
                .extractMarkdownTableBlocks(prose)) {
            prose = prose.replace(table.getRawText(), "");
        }
        // A line counts as narrative unless it is blank, a heading starting with "#", or made only
        // of "-", "*" or "_" characters; "## Result" followed by "---" yields false.
        return prose.lines().map(String::strip).anyMatch(line -> !line.isBlank()
                && !line.startsWith("#") && !line.matches("[-*_]+"));
    }

    private void retainBindingRepairDraft(Message candidate, String answer,
                                          CompletionDecision decision) {
        // Only the first qualifying rejection is kept, so later partial rewrites can't lower the
        // bar; blank answers are never retained.
        if (bindingRepairDraft == null
                && ("FINAL_ANSWER_SUBMISSION_INVALID".equals(decision.getBlockCode())
                || "FINAL_ANSWER_GROUNDING_MISMATCH".equals(decision.getBlockCode()))
                && !answer.isBlank()) {
            // The draft keeps the candidate's id, session and role but holds only the chosen
            // answer text as a single text part.
            bindingRepairDraft = new Message(candidate.id(), candidate.sessionId(),
                    candidate.role(), List.of(new MessagePart.TextPart(answer)));
        }
    }

    private static Object resultValue(MessagePart.ToolResultPart result) {
        // Only outputs tagged "json" in metadata are parsed; any other output is returned as its
        // raw string.
        if (!"json".equals(result.metadata().get("studioResultType"))) {
            return result.output();
        }
        try {
            return MAPPER.readValue(result.output(), Object.class);
        } catch (JsonProcessingException exception) {
            // Malformed structured output aborts the hook with an IllegalStateException rather
            // than being treated as text.
            throw new IllegalStateException("Invalid structured Studio tool result", exception);
        }
    }

    private static Map<String, Object> parseArgs(String input) {
        try {
            return MAPPER.readValue(input, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Invalid Studio finish arguments", exception);
        }
    }

    @Override
    public RunPolicy.FinishDecision beforeFinish(Session session, AgentDef agent,
                                                 Message candidate, List<Message> history) {
        // Host abort or pause is checked first so a stop request outranks every other outcome.
        checkHostControl();
        if (watchdog != null && watchdog.finalization() != null) {
            // A watchdog stop keeps any visible text as a partial answer prefixed with the stop
            // notice, after collecting AIGC caveats.
            if (candidate.getTextContent() != null && !candidate.getTextContent().isBlank()) {
                collectAigcDeliveryFacts();
                Message stopped = withStopNotice(candidate,
                        watchdog.finalization().reason());
                RunPolicy.FinishDecision accepted =
                        acceptFinalParts(stopped.parts());
                // If artifact completion and caveat notice change nothing, the notice-prefixed
                // parts are still delivered explicitly.
                return accepted.replacementParts() != null ? accepted
                        : RunPolicy.FinishDecision.acceptWithParts(stopped.parts());
            }
            // No visible text to keep: end the run with the watchdog's reason.
            throw new StudioSdkTerminationException(watchdog.finalization().reason());
        }
        // A user message that arrived mid-run blocks finishing; this reminder does not count
        // against any retry limit or set feedbackPending.
        if (runtimeControl != null && runtimeControl.hasUserMessages()) {
            return RunPolicy.FinishDecision.continueWith(
                    "[reminder] A new user message arrived during this run. Read it before finishing.");
        }
        // Applies only when no tool ran in the whole run; after any tool result,
        // announcement-style replies go to the completion guard instead.
        if (toolsExecutedThisRun == 0 && candidate.getTextContent() != null
                && INTENT_ONLY_PATTERN.matcher(candidate.getTextContent()).find()) {
            if (intentReminders >= StudioLoopContract.MAX_REMINDER_RETRIES) {
                throw new StudioSdkTerminationException(
                        "end_turn_reminder_exhausted", null,
                        partialAnswerText(candidate.getTextContent(), "end_turn_reminder_exhausted"));
            }
            intentReminders++;
            feedbackPending = true;
            context.setFailureSignals(context.getFailureSignals() + 1);
            String reminder = "[reminder] You said you would inspect or execute "
                    + "something, but no tool has run. Perform the action or give "
                    + "a complete answer without claiming you are about to act.";
            emitGuardBlocked(reminder, null);
            return RunPolicy.FinishDecision.continueWith(reminder);
        }
        // The repair-completeness check runs first, and evaluateOnEndTurn only when it passes.
        CompletionDecision decision = validateRepairCompleteness(
                candidate.getTextContent());
        if (decision.isPassed()) {
            decision = guard.evaluateOnEndTurn(candidate.getTextContent(), context);
        }
        if (!decision.isPassed()) {
            retainBindingRepairDraft(candidate, candidate.getTextContent(), decision);
        }
        if (decision.isPassed()) {
            emitSoftWaiverBreadcrumb(decision, session);
            collectAigcDeliveryFacts();
            // The first time a non-empty AIGC caveat is seen on an accepted answer, the run
            // continues once so the model can align its answer with the tool receipts.
            if (!aigcCaveat.isEmpty() && !aigcDeliveryReminderSent) {
                aigcDeliveryReminderSent = true;
                // Ask once for an answer that matches the tool receipts.
                feedbackPending = true;
                return RunPolicy.FinishDecision.continueWith(
                        "[reminder] Correct the final answer to match the tool receipts."
                                + " Do not repeat the edits." + aigcCaveat.guidance());
            }
            // An override text is used only when the candidate has no visible text; if path
            // completion or the caveat notice altered it, the result is appended as a new part.
            String replacement = decision.getOverrideFinalText();
            if (replacement != null && candidate.getTextContent().isBlank()) {
                String completed = FinishArtifactPathCompleter.completeBareArtifactNames(
                        replacement, executedSteps.get());
                completed = appendAigcDeliveryNotice(completed);
                if (!completed.equals(replacement)) {
                    List<MessagePart> parts = new ArrayList<>(candidate.parts());
                    parts.add(new MessagePart.TextPart(completed));
                    return RunPolicy.FinishDecision.acceptWithParts(parts);
                }
                return RunPolicy.FinishDecision.acceptWithTextIfEmpty(replacement);
            }
            return acceptFinalParts(candidate.parts());
        }
        // A pending async query suspends the run without counting a reminder or a failure signal.
        if ("async_query_result_pending".equals(decision.getReason())) {
            return RunPolicy.FinishDecision.suspend("waiting_analysis");
        }
        // Empty replies use their own counter and neither set feedbackPending nor record a failure
        // signal or an outstanding reminder.
        if ("end_turn_empty_content".equals(decision.getReason())) {
            if (++emptyContentRetries > StudioLoopContract.MAX_EMPTY_CONTENT_RETRIES) {
                throw new StudioSdkTerminationException(
                        "end_turn_reminder_exhausted", null,
                        partialAnswerText(candidate.getTextContent(), "end_turn_reminder_exhausted"));
            }
            String reminder = "[reminder] 上一轮未产出任何可见答复内容。"
                    + "若任务未完成请继续调用工具；若已完成，请直接给出完整答案。";
            emitGuardBlocked(reminder, decision);
            return RunPolicy.FinishDecision.continueWith(reminder);
        }
        // Any other rejection counts as a failure signal and consumes one of the finish reminders
        // shared with afterToolBatch.
        feedbackPending = true;
        context.setFailureSignals(context.getFailureSignals() + 1);
        if (++finishReminders > StudioLoopContract.MAX_REMINDER_RETRIES) {
            throw new StudioSdkTerminationException(
                    "end_turn_reminder_exhausted", null,
                    partialAnswerText(candidate.getTextContent(), "end_turn_reminder_exhausted"));
        }
        // Feedback lines are the non-blank reason, then the blockers, then the suggested actions,
        // one per line.
        List<String> lines = new ArrayList<>();
        if (decision.getReason() != null && !decision.getReason().isBlank()) {
            lines.add(decision.getReason());
        }
        if (decision.getBlockers() != null) {
            lines.addAll(decision.getBlockers());
        }
        lines.addAll(decision.getSuggestedActions());
        if ("success_claim_contradicts_tool_failure".equals(decision.getReason())) {
            // Tell the model how to recover from a contradicted success claim.
            lines.add("请如实报告失败原因与工具回执原文，不要声称操作已成功。");
        }
        String feedback = String.join("\n", lines);
        // A decision with no reason, blockers or actions still gets a generic reminder, so the
        // model never receives an empty prompt.
        String reminder = feedback.isBlank()
                ? "The Studio completion contract is not yet satisfied. Continue the task."
                : feedback;
        reminder = "[reminder] " + reminder;
        rememberReminder(reminder, decision);
        emitGuardBlocked(reminder, decision);
        return RunPolicy.FinishDecision.continueWith(reminder);
    }

    // Prefixes a localized notice that the run stopped early and the text is partial.
    public Message withStopNotice(Message candidate, String reason) {
        String goal = context.getGoal();
        // The goal's detected locale takes precedence; the input locale is used only when the goal
        // is null or blank.
        PromptLocale locale = goal != null && !goal.isBlank()
                ? PromptLocale.detect(goal) : context.getInputLocale();
        // The Chinese notice translates the reason through TerminationCodeTranslator; the English
        // notice shows the raw reason code.
        String notice = locale != null && locale.isChinese()
                ? "系统已提前停止："
                + TerminationCodeTranslator.translate(reason, reason).userMessage()
                + "。以下为阶段性结果，不代表任务已全部完成或通过验收。"
                : "Execution stopped early (" + reason + "). These are partial results, "
                + "not confirmation that all work is complete or validated.";
        // A message that already begins with this notice is returned as is, so repeated stops
        // don't stack notices.
        if (candidate.getTextContent().startsWith(notice)) {
            return candidate;
        }
        List<MessagePart> parts = new ArrayList<>();
        parts.add(new MessagePart.TextPart(notice + "\n\n"));
        parts.addAll(candidate.parts());
        // Rebuilt with every other field copied, only the parts list gaining the leading notice.
        return new Message(candidate.id(), candidate.sessionId(), candidate.role(),
                candidate.parentMessageId(), candidate.tokens(), List.copyOf(parts),
                candidate.agent(), candidate.model(), candidate.finish(), candidate.error(),
                candidate.summary(), candidate.tools(), candidate.cost(),
                candidate.createdAt(), candidate.hostMetadata());
    }

    // Builds a history receipt describing the early stop and the tool-call counts.
    public String stoppedRunReceipt(String reason) {
        // toolCalls counts every executed step, while failedToolCalls counts only steps whose
        // observation is neither successful nor blocked; steps without an observation are not
        // counted as failed.
        List<? extends AgentStep> steps = executedSteps.get();
        long failed = steps.stream()
                .filter(step -> step.getObservation() != null
                        && !step.getObservation().isSuccess()
                        && !step.getObservation().isBlocked()).count();
        // turnId is read from the context map, so an absent key prints as "turnId=null".
        return "[runtime-receipt] turnId=" + context.get("turnId")
                + " terminationCode=" + reason
                + " execution=stopped_early toolCalls=" + steps.size()
                + " failedToolCalls=" + failed + "\n"
                + TerminationCodeTranslator.translate(reason, reason).userMessage()
                + "\nThis receipt records the previous run's runtime stop, not task completion"
                + " or validation. Its tool restrictions ended with that run; subsequent user"
                + " turns may continue the work.";
    }

    private void collectAigcDeliveryFacts() {
        // Merges the session's newly consumed caveats into the accumulated one, so caveats from
        // earlier checks are kept.
        aigcCaveat = aigcCaveat.merge(AigcToolFamily.consumeFinishCaveat(context.getSessionId()));
    }

    private String appendAigcDeliveryNotice(String text) {
        String goal = context.getGoal();
        // Same locale rule as withStopNotice: goal first, input locale as fallback.
        PromptLocale locale = goal == null || goal.isBlank()
                ? context.getInputLocale() : PromptLocale.detect(goal);
        String notice = aigcCaveat.userNotice(locale != null && locale.isChinese());
        // The notice is appended after a blank line only if it is non-blank and not already in the
        // text, so repeated calls add it once.
        return notice.isBlank() || text.contains(notice) ? text : text + "\n\n" + notice;
    }

    private RunPolicy.FinishDecision acceptFinalParts(List<MessagePart> original) {
        // completeFinalArtifactReferences returns the same list instance when nothing changed,
        // which the identity check below relies on.
        List<MessagePart> completed = completeFinalArtifactReferences(original, executedSteps.get());
        if (!aigcCaveat.isEmpty()) {
            // Passing an empty string yields just the notice once stripped, used to test whether
            // any text part already contains it.
            String notice = appendAigcDeliveryNotice("").strip();
            boolean present = completed.stream().anyMatch(part ->
                    part instanceof MessagePart.TextPart text && text.text().contains(notice));
            if (!present) {
                List<MessagePart> withNotice = new ArrayList<>(completed);
                withNotice.add(new MessagePart.TextPart("\n\n" + notice));
                completed = List.copyOf(withNotice);
            }
        }
        // Identity comparison: plain accept is returned only when neither artifact completion nor
        // the notice altered the parts.
        return completed == original
                ? RunPolicy.FinishDecision.accept()
                : RunPolicy.FinishDecision.acceptWithParts(completed);
    }

    // Tracks the latest reminder so it can be retracted once its blockers resolve.
    private void rememberReminder(String feedback, CompletionDecision decision) {
        // Removing the text from the resolved set means a reminder reissued after being resolved
        // stays visible in history.
        resolvedFeedback.remove(feedback);
        outstandingFeedback = feedback;
        outstandingDecision = decision;
    }

    private void emitGuardBlocked(String reminder, CompletionDecision decision) {
        // Keys are added only when present or non-empty; missing deliverables are reported by enum
        // name.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("reason", reminder);
        if (decision != null) {
            if (decision.getBlockCode() != null) {
                data.put("blockCode", decision.getBlockCode());
            }
            if (decision.hasBlockers()) {
                data.put("blockers", decision.getBlockers());
            }
            if (!decision.getMissingDeliverables().isEmpty()) {
                data.put("missingDeliverables", decision.getMissingDeliverables().stream()
                        .map(Enum::name).toList());
            }
            if (!decision.getMissingEvidence().isEmpty()) {
                data.put("missingEvidence", decision.getMissingEvidence());
            }
            if (!decision.getSuggestedActions().isEmpty()) {
                data.put("suggestedNextActions", decision.getSuggestedActions());
            }
        }
        AgentEventEmitter.emit(eventEmitter, "completion_guard_blocked", data);
    }

    // One breadcrumb per run when a soft waiver lets an accepted completion through,
    // so a wrongly passed task is attributable.
    private void emitSoftWaiverBreadcrumb(CompletionDecision decision, Session session) {
        String reason = decision == null ? null : decision.getReason();
        // Only reasons beginning with the guard's fixed soft-waiver prefix qualify, and only the
        // first such acceptance emits an event.
        if (!softWaiverEmitted && reason != null && reason.startsWith("软缺失降级放行: ")) {
            softWaiverEmitted = true;
            AgentEventEmitter.emit(eventEmitter, "completion_soft_waiver",
                    Map.of("sessionId", session.id(), "message", reason));
        }
    }

    private static List<MessagePart> completeFinalArtifactReferences(
            List<MessagePart> parts, List<? extends AgentStep> steps) {
        // With no steps there are no artifact paths to complete, so the original list is returned.
        if (steps == null || steps.isEmpty()) {
            return parts;
        }
        List<MessagePart> completed = new ArrayList<>(parts.size());
        boolean changed = false;
        for (MessagePart part : parts) {
            if (part instanceof MessagePart.TextPart text) {
                // Only text parts are rewritten, keeping their synthetic and ignored flags; other
                // parts pass through untouched.
                String value = FinishArtifactPathCompleter.completeBareArtifactNames(
                        text.text(), steps);
                if (!value.equals(text.text())) {
                    completed.add(new MessagePart.TextPart(
                            value, text.synthetic(), text.ignored()));
                    changed = true;
                    continue;
                }
            }
            completed.add(part);
        }
        // A new list is returned only when at least one text changed; otherwise the caller gets
        // back the same instance.
        return changed ? completed : parts;
    }

    public List<com.mivelor.server.agent.core.protocol.Message> retractResolvedReminder(
            List<com.mivelor.server.agent.core.protocol.Message> history) {
        // Drops user messages that only repeat a reminder whose blockers are resolved.
        if (outstandingFeedback != null
                && CompletionPolicySupport.blockersResolved(context, outstandingDecision)) {
            // Once resolved, the text stays in the set, so every later copy of that reminder is
            // filtered out of history too.
            resolvedFeedback.add(outstandingFeedback);
            outstandingFeedback = null;
            outstandingDecision = null;
        }
        if (resolvedFeedback.isEmpty()) {
            return history;
        }
        return history.stream().filter(message -> {
            // A message is dropped only if it is a user message with exactly one text block equal
            // to a resolved reminder; reminders combined with other content are kept.
            boolean dropped = "user".equals(message.role())
                    && message.blocks().size() == 1
                    && message.blocks().getFirst() instanceof ContentBlock.Text text
                    && resolvedFeedback.contains(text.text());
            return !dropped;
        }).toList();
    }

    private void checkHostControl() {
        if (runtimeControl == null) {
            return;
        }
        // Abort is checked before pause; a blank or missing abort reason becomes "user_aborted".
        if (runtimeControl.isAborted()) {
            String reason = runtimeControl.getAbortReason();
            throw new StudioSdkTerminationException(
                    reason == null || reason.isBlank() ? "user_aborted" : reason);
        }
        if (runtimeControl.isPauseRequested()) {
            throw new StudioSdkTerminationException("paused_for_plan_edit");
        }
    }
}
