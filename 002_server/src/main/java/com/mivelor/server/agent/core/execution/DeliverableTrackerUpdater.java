/*
 * Turns each tool execution (an action plus its observation) into deliverable-tracker marks,
 * "deliverable_updated" events and evidence entries kept in the agent context. update is the
 * single entry point: it first records failed non-finish calls and successful query tools as
 * evidence receipts, then dispatches on the tool name to mark reports, charts, tables, SQL,
 * answers, evidence sets and media artifacts as ready. Evidence lives in the context's evidence
 * map under a hypothesis id or "unlinked", and each entry is stamped with the context's creation
 * time, session, turn, connection, project and goal so that only entries from the current scope
 * are counted. Every evidence-set mark takes its count from countCurrentEvidenceItems, which
 * counts distinct executed, complete, non-failed receipts. Evidence fingerprints and a capped list
 * of executed query summaries are also stored in the context between calls.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.completion.AnswerTextQuality;
import com.mivelor.server.agent.core.completion.ReasoningSignalBackfillService;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.research.SqlEvidence;
import com.mivelor.server.agent.dto.QueryAssessment;
import com.mivelor.server.agent.skills.builtin.AigcToolFamily;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * All mutable state (evidence map, fingerprints, query summaries) lives in the AgentContext passed
 * to each call; the bean itself holds only the logger, constants and one backfill service
 * instance.
 */
@Component
public class DeliverableTrackerUpdater {

    private static final Logger log = LoggerFactory.getLogger(DeliverableTrackerUpdater.class);
    /**
     * Context key for the set of evidence fingerprints; the set persists across calls on the same
     * context, so a repeated query or web source in one scope is ignored on later calls.
     */
    private static final String EVIDENCE_FINGERPRINTS_KEY = "evidenceFingerprints";

    /**
     * Built with the bean rather than injected; it is used only by the finish branch when finish
     * passes no conclusions.
     */
    private final ReasoningSignalBackfillService reasoningSignalBackfillService =
            new ReasoningSignalBackfillService();

    /** Maximum executed query summaries kept in the context. */
    private static final int MAX_EXECUTED_QUERY_SUMMARIES = 20;

    /**
     * Update the deliverable tracker based on the tool execution result.
     */
    public void update(AgentAction action, AgentObservation observation, AgentContext context) {
        // Without all three inputs there is nothing to record or mark, so the call does nothing.
        if (action == null || observation == null || context == null) {
            return;
        }

        // Failed calls that are not finish and not waiting for confirmation still leave a receipt
        // with success=false, which registerObservation tags with a failure outcome, so the
        // attempt is visible in the evidence map without counting as tool-backed evidence.
        if (!"finish".equals(action.getTool())
                && !observation.isSuccess()
                && !observation.isWaitingConfirmation()) {
            registerObservation(context, action, observation.getResult(), false);
        }

        // Blocked, waiting or failed results mark no deliverable; failures were already recorded
        // above, while blocked results that report success are not recorded at all.
        if (!observation.isSuccess() || observation.isBlocked() || observation.isWaitingConfirmation()) {
            return;
        }

        // No tracker means no deliverable state to update; the failure receipt above has still
        // been written.
        DeliverableTracker tracker = context.getDeliverableTracker();
        if (tracker == null) {
            return;
        }
        Consumer<Map<String, Object>> emitter = context.getEventEmitter();

        String tool = action.getTool();
        // Any non-finish tool success means output has been received.
        if (!"finish".equals(tool)) {
            tracker.markToolOutputReceived();
        }
        Object result = observation.getResult();

        // Record executed SQL before tool-specific updates.
        TaskProfile profile = context.getTaskProfile();

        // The query receipt is registered before the switch so that
        // maybeMarkEvidenceFromQueryResult inside the query branches already sees it when counting
        // evidence; registerObservation still downgrades it when the result is not a complete
        // receipt.
        if (Set.of("executeQuery", "executeSqlSnippet").contains(tool)) {
            registerObservation(context, action, result, true);
        }

        switch (tool) {
            case "saveReport" -> {
                // Falls back from artifactId to path, savedPath and outputPath, and finally to
                // "report-" plus the current time, so the id is never null.
                String artifactId = extractArtifactId(result, "report");
                tracker.markReportSaved(artifactId);
                log.info("[DeliverableTracker] report saved ({})", artifactId);
                // Map.of rejects null values; artifactId is always a string here, and partial is
                // true only when the result map carries partial=TRUE.
                AgentEventEmitter.emit(emitter, "deliverable_updated",
                        Map.of("type", "REPORT", "status", "saved", "artifactId", artifactId,
                                "partial", result instanceof Map<?, ?> rm && Boolean.TRUE.equals(rm.get("partial"))));
                // A saved report can also complete the evidence set from receipts already gathered
                // in this context.
                maybeMarkEvidenceFromContext(tracker, context, "saveReport");
            }
            case "generateChart" -> {
                String chartId = extractArtifactId(result, "chart");
                tracker.markChartReady(chartId);
                log.info("[DeliverableTracker] chart ready ({})", chartId);
                AgentEventEmitter.emit(emitter, "deliverable_updated",
                        Map.of("type", "CHART", "status", "ready", "artifactId", chartId));
            }
            case "renderUI" -> {
                // Only mark chart ready if the UI spec actually contains Chart components
                int chartCount = countRenderUICharts(result);
                if (chartCount > 0) {
                    // For example, components [{type:Chart},{type:Table},{type:Chart}] give
                    // chartCount 2; the id is made unique with the current time because renderUI
                    // returns no artifact id.
                    tracker.markChartReady("renderUI-" + System.currentTimeMillis(), chartCount);
                    log.info("[DeliverableTracker] chart ready from renderUI ({} chart components)", chartCount);
                    AgentEventEmitter.emit(emitter, "deliverable_updated",
                            Map.of("type", "CHART", "status", "ready", "source", "renderUI", "chartCount", chartCount));
                }
            }
            case "executeQuery" -> {
                // Only a complete receipt counts: a truncated, blocked, async-unfinished or
                // row-count-inconsistent result marks neither answer nor table here.
                if (hasValidQueryResult(result)) {
                    // executeQuery success = answer + table are both ready
                    tracker.markAnswerReady("executeQuery");
                    tracker.markTableReady();
                    // Also mark SQL as ready when the query carries a SQL parameter.
                    if (action.getArgs() instanceof Map<?, ?> args && args.get("sql") instanceof String) {
                        tracker.markSqlReady("executeQuery");
                    }
                    log.info("[DeliverableTracker] answer ready from executeQuery (planStepIndex={})", action.getPlanStepIndex());
                    // Evidence marking and the query summary both run only for valid results; the
                    // summary list is what later code can read from "executedQuerySummaries".
                    maybeMarkEvidenceFromQueryResult(tracker, context, action, result);
                    recordExecutedQuerySummary(context, action, result);
                }
            }
            case "executeSqlSnippet" -> {
                boolean hasQueryResult = hasValidQueryResult(result);

                if (hasQueryResult) {
                    tracker.markAnswerReady("executeSqlSnippet");
                    tracker.markTableReady();
                    log.info("[DeliverableTracker] answer ready from executeSqlSnippet (planStepIndex={})", action.getPlanStepIndex());
                    maybeMarkEvidenceFromQueryResult(tracker, context, action, result);
                }

                // Only mark SQL ready when the snippet produced an executable or verified SQL artifact.
                if (hasExecutableSqlResult(result) || hasQueryResult) {
                    tracker.markSqlReady("executeSqlSnippet");
                }
            }
            case "listTables", "getMultiTableSchema" -> {
                // Schema-listing tools satisfy a TABLE deliverable only for profiles that want a
                // table but not SQL; for SQL tasks a real query result is needed.
                if (profile != null
                        && profile.hasDeliverable(DeliverableType.TABLE)
                        && !profile.hasDeliverable(DeliverableType.SQL)) {
                    // Any one non-empty tables, projects, columns, partitions list or schemas map
                    // is enough.
                    if (hasTabularMetadataResult(result)) {
                        tracker.markTableReady();
                        log.info("[DeliverableTracker] table ready from {} (planStepIndex={})", tool, action.getPlanStepIndex());
                        AgentEventEmitter.emit(emitter, "deliverable_updated",
                                Map.of("type", "TABLE", "status", "ready", "source", tool));
                    }
                }
            }
            // Web tools only contribute evidence, and only for profiles that need it; they never
            // mark answer or table.
            case "webFetch", "webSearch" -> maybeMarkEvidenceFromWebSource(tracker, context, action, result, emitter);
            case "computeExpertEvidence" -> {
                // Register the returned findings as evidence and mark the evidence set when receipts back it.
                if (result instanceof Map<?, ?> rMap) {
                    Object findingsObj = rMap.get("findings");
                    // findingCount goes only into the event payload; readiness is decided by the
                    // tool-backed evidence count below.
                    int findingCount = findingsObj instanceof List<?> l
                            ? l.size() : 0;
                    Object modeObj = rMap.get("mode");
                    String mode = modeObj != null ? String.valueOf(modeObj) : "unknown";
                    registerFindingsAsEvidence(context, action, rMap, mode);

                    // The count covers all current tool-backed evidence in the context, not just
                    // these findings; a finding without a matching, complete receipt stays
                    // ASSERTED and adds nothing.
                    int evidenceCount = countCurrentEvidenceItems(context);
                    if (evidenceCount > 0) {
                        tracker.markEvidenceSetReady(tool, evidenceCount, null);
                        log.info("[DeliverableTracker] computeExpertEvidence mode={} "
                                + "completed: {} tool-backed receipts", mode, evidenceCount);
                        AgentEventEmitter.emit(emitter,
                                "deliverable_updated",
                                Map.of("type", "EVIDENCE_SET", "status", "ready",
                                       "source", tool, "mode", mode,
                                       "findingCount", findingCount));
                    }
                }
            }
            case "deepResearch" -> {
                if (result instanceof Map<?, ?> research) {
                    // Copies the result into a string-keyed map and merges the "queries" list with
                    // a single "queryReceipt", so registerFindingsAsEvidence sees every receipt in
                    // one list; for example queries [a, b] plus queryReceipt c become [a, b, c].
                    Map<String, Object> receiptResult = new LinkedHashMap<>();
                    research.forEach((key, value) -> receiptResult.put(String.valueOf(key), value));
                    List<Object> queries = new ArrayList<>();
                    if (research.get("queries") instanceof List<?> list) queries.addAll(list);
                    if (research.get("queryReceipt") instanceof Map<?, ?> receipt) queries.add(receipt);
                    receiptResult.put("queries", queries);
                    // The tool name is passed as the source suffix, so these findings get source
                    // "deepResearch:deepResearch".
                    registerFindingsAsEvidence(context, action, receiptResult, tool);
                    maybeMarkEvidenceFromContext(tracker, context, tool);
                }
            }
            case "runAnalysis", "startAnalysis" -> {
                // Check if the result is a RUNNING status from an async tool.
                boolean isAsync = false;
                int findingCount = 0;
                if (result instanceof Map<?, ?> rMap) {
                    Object status = rMap.get("status");
                    // The match is exact and case-sensitive: only status "running" is treated as
                    // an async submission.
                    isAsync = "running".equals(status);
                    Object fc = rMap.get("findingCount");
                    if (fc instanceof Number) {
                        findingCount = ((Number) fc).intValue();
                    }
                }

                // An async submission registers no findings and marks nothing; the break leaves
                // the whole switch.
                if (isAsync) {
                    // Async submission: EVIDENCE_SET is not marked ready yet.
                    log.info("[DeliverableTracker] {} submitted async — EVIDENCE_SET pending until computeEvidence completes", tool);
                    break;
                }

                if (result instanceof Map<?, ?> rMap) {
                    registerFindingsAsEvidence(context, action, rMap, tool);
                }
                int evidenceCount = countCurrentEvidenceItems(context);
                // With no tool-backed receipts in scope the evidence set stays unmarked and no
                // event is sent.
                if (evidenceCount == 0) {
                    break;
                }
                tracker.markEvidenceSetReady(tool, evidenceCount, null);
                log.info("[DeliverableTracker] {} completed sync: tool-backed receipts={}", tool, evidenceCount);
                AgentEventEmitter.emit(emitter, "deliverable_updated",
                        Map.of("type", "EVIDENCE_SET", "status", "ready", "source", tool,
                                "findingCount", findingCount));
            }
            case "aigc" -> {
                // A missing "action" arg becomes the string "null" via String.valueOf, while
                // non-map args give null; AigcToolFamily decides which values produce content.
                String aigcAction = action.getArgs() instanceof Map<?, ?> args
                        ? String.valueOf(args.get("action")) : null;
                // Content-producing actions mark the media artifact ready, even when no projectId is returned.
                if (AigcToolFamily.isContentProducingAction(aigcAction)) {
                    int itemCount = AigcToolFamily.countContentItems(result);
                    String projectId = result instanceof Map<?, ?> rm
                            && rm.get("projectId") != null
                            ? String.valueOf(rm.get("projectId")) : null;
                    // The item count is raised to at least 1, so a content-producing call that
                    // returns no countable items still marks one media item; projectId may be
                    // null.
                    tracker.markDeliverableReady(
                            DeliverableType.MEDIA_ARTIFACT,
                            "aigc:" + aigcAction, projectId,
                            Math.max(itemCount, 1), null);
                    log.info("[DeliverableTracker] media artifact ready from aigc {} (projectId={}, items={})",
                            aigcAction, projectId, itemCount);
                    // projectId is left out of the event because Map.of would throw on a null
                    // value.
                    AgentEventEmitter.emit(emitter, "deliverable_updated",
                            Map.of("type", "MEDIA_ARTIFACT", "status", "ready",
                                    "source", "aigc:" + aigcAction,
                                    "itemCount", Math.max(itemCount, 1)));
                }
                // Other aigc actions don't mark a deliverable.
            }
            case "finish" -> {
                // The answer counts only when the finish text passes the non-apology check in
                // AnswerTextQuality.
                if (hasValidFinishAnswer(result, action, context)) {
                    tracker.markAnswerReady("finish");
                    log.info("[DeliverableTracker] answer ready from finish");
                }
                // Only backfill reasoning signals from the summary when finish carries no conclusions.
                boolean hasConclusions = action.getArgs() != null
                        && action.getArgs().containsKey("conclusions");
                // The summary may be null when no canonical answer key holds text; it is handed to
                // the backfill service as is.
                if (!hasConclusions) {
                    String finishSummary = extractSummaryFromFinish(action, result);
                    reasoningSignalBackfillService.backfillFinishSummarySignals(
                            finishSummary, context, tracker);
                }

                // If the task profile requires deliverables that were never produced,
                // infer them from the finish summary so they appear in scorecards.
                if (profile != null) {
                    // At finish the evidence set can still be completed from receipts already
                    // gathered in this context.
                    maybeMarkEvidenceFromContext(tracker, context, "finish");

                    // For example a summary "Findings:\n- a\n- b\n1. c" gives 3; a summary with no
                    // list-style lines gives 0, which the Math.max calls below raise to 1.
                    int summaryItems = estimateSummaryItemCount(result, action);
                    // Only deliverables the profile asks for and that no tool has marked yet are
                    // filled in, so marks from real tool output are kept.
                    if (profile.hasDeliverable(DeliverableType.QUALITY_SCORECARD) && !tracker.isQualityScorecardReady()) {
                        tracker.markQualityScorecardReady("finish", null, Math.max(summaryItems, 1), null);
                    }
                    if (profile.hasDeliverable(DeliverableType.ANOMALY_LIST) && !tracker.isAnomalyListReady()) {
                        tracker.markAnomalyListReady("finish", Math.max(summaryItems, 1), null);
                    }
                    if (profile.hasDeliverable(DeliverableType.MINING_FINDINGS) && !tracker.isMiningFindingsReady()) {
                        tracker.markMiningFindingsReady("finish", Math.max(summaryItems, 1), null);
                    }
                }
            }
            default -> { /* no-op */ }
        }
    }

    private void maybeMarkEvidenceFromWebSource(DeliverableTracker tracker, AgentContext context,
                                                AgentAction action, Object result,
                                                Consumer<Map<String, Object>> emitter) {
        // Web evidence needs a profile that wants evidence, a non-blank text result (a map result
        // does not qualify) and a fingerprint not seen before in this scope.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile == null) {
            return;
        }
        boolean needsEvidence = profile.isNeedsEvidence() || profile.hasDeliverable(DeliverableType.EVIDENCE_SET);
        if (!needsEvidence) {
            return;
        }
        // The fingerprint is registered only after the text check passes, so a blank fetch does
        // not block a later fetch of the same source.
        if (!(result instanceof CharSequence text)
                || text.toString().isBlank()
                || !registerEvidenceFingerprint(context, action)) {
            return;
        }
        String tool = action.getTool();
        registerWebSourceAsEvidence(context, action, tool);
        int itemCount = countCurrentEvidenceItems(context);
        if (itemCount == 0) {
            return;
        }

        // For example a first fetch of a URL with a non-blank tool call id adds one unlinked
        // entry, and itemCount includes it alongside any query receipts already counted.
        tracker.markEvidenceSetReady(tool, itemCount, null);
        log.info("[DeliverableTracker] evidence set ready from {} (source={}, itemCount={})",
                tool, describeWebSource(action), itemCount);
        AgentEventEmitter.emit(emitter, "deliverable_updated",
                Map.of("type", "EVIDENCE_SET", "status", "ready", "source", tool, "itemCount", itemCount));
    }

    /**
     * Prefers "url" over "query" and trims the value; returns an empty string when the args hold
     * neither as a non-blank string.
     */
    private String describeWebSource(AgentAction action) {
        if (action == null || action.getArgs() == null) {
            return "";
        }
        for (String key : new String[]{"url", "query"}) {
            if (action.getArgs().get(key) instanceof String v && !v.isBlank()) {
                return v.trim();
            }
        }
        return "";
    }

    private void registerWebSourceAsEvidence(AgentContext context, AgentAction action, String tool) {
        // Without a URL or query there is no stable id for the entry, so nothing is recorded.
        String source = describeWebSource(action);
        if (source.isEmpty()) {
            return;
        }
        Map<String, Object> evidence = new LinkedHashMap<>();
        // The id combines tool and source, so the same URL fetched twice with the same tool call
        // ids is deduplicated by addEvidence.
        evidence.put("id", tool + ":" + source);
        evidence.put("verdict", "INCONCLUSIVE");
        evidence.put("summary", source);
        evidence.put("source", tool);
        evidence.put("sourceId", source);
        evidence.put("success", true);
        evidence.put("resultComplete", true);
        // Stamped EXECUTED with the current tool call id, the entry counts as tool-backed evidence
        // when that id is non-blank, even though its verdict is INCONCLUSIVE.
        stampExecution(evidence, context, action);
        addEvidence(context, "unlinked", evidence);
    }

    /**
     * Register findings from a heavy tool result (runAnalysis, deepResearch,
     * computeExpertEvidence, startAnalysis) into the evidence store.
     * <p>
     * Each finding becomes an evidence entry linked to its hypothesisIds,
     * or to "unlinked" when it names none.
     *
     * @param context   agent context with evidenceMap
     * @param action    originating agent action (for toolUseId traceability)
     * @param resultMap the result map from the heavy tool
     * @param toolName  suffix for the evidence source (tool name or mode)
     */
    private void registerFindingsAsEvidence(AgentContext context, AgentAction action, Map<?, ?> resultMap, String toolName) {
        // Each receipt with a toolUseId is registered as its own executeQuery observation, keyed
        // by that toolUseId and pointing back to the current call through parentToolUseId; nothing
        // is registered when the current call has no id.
        if (resultMap.get("queries") instanceof List<?> queries && !toolCallId(context, action).isBlank()) {
            for (Object item : queries) {
                if (item instanceof Map<?, ?> receipt && hasText(receipt.get("toolUseId"))) {
                    AgentAction child = new AgentAction("executeQuery", Map.of());
                    child.setToolCallId(String.valueOf(receipt.get("toolUseId")));
                    Map<String, Object> scopedReceipt = new LinkedHashMap<>();
                    receipt.forEach((k, v) -> scopedReceipt.put(String.valueOf(k), v));
                    scopedReceipt.put("parentToolUseId", toolCallId(context, action));
                    // registerObservation treats resultComplete=false as not complete, so a
                    // successful receipt lacking a queryId, sql or a sourceId/resultRef is
                    // recorded as incomplete rather than as verified evidence.
                    scopedReceipt.put("resultComplete", Boolean.TRUE.equals(receipt.get("success"))
                            && hasCompleteQueryReceipt(receipt) && hasText(receipt.get("queryId"))
                            && hasText(receipt.get("sql"))
                            && (hasText(receipt.get("sourceId")) || hasText(receipt.get("resultRef"))));
                    registerObservation(context, child, scopedReceipt, Boolean.TRUE.equals(receipt.get("success")));
                }
            }
        }
        // Without a findings list only the query receipts above are recorded.
        if (!(resultMap.get("findings") instanceof List<?> findings)) return;

        for (Object item : findings) {
            if (item instanceof Map<?, ?> f) {
                Map<String, Object> evidence = new LinkedHashMap<>();
                // Only these keys are copied, and only when non-null; other finding fields are
                // dropped.
                for (String key : List.of("id", "signalStrength", "queryRef", "confidence", "hypothesisId", "hypothesisIds",
                        "conclusionId", "conclusionIds",
                        "verdict", "context")) {
                    if (f.get(key) != null) evidence.put(key, f.get(key));
                }
                // The finding's title becomes the summary and may be null.
                evidence.put("summary", f.get("title"));
                evidence.put("source", action.getTool() + ":" + toolName);
                evidence.putIfAbsent("verdict", "INCONCLUSIVE");
                stampEvidenceScope(evidence, context);
                evidence.put("parentToolUseId", toolCallId(context, action));
                // Findings start as ASSERTED and are upgraded to EXECUTED below only when exactly
                // one fully valid, in-scope receipt backs them.
                evidence.put("provenance", SqlEvidence.Provenance.ASSERTED.name());
                // The finding's queryRef is matched against receipt ids; no match or an ambiguous
                // match leaves the finding asserted.
                Map<?, ?> receipt = uniqueFindingReceipt(f.get("queryRef"), resultMap.get("queries"));
                if (receipt != null
                        && !toolCallId(context, action).isBlank()
                        && hasCompleteQueryReceipt(receipt)
                        && hasText(receipt.get("queryId"))
                        && hasText(receipt.get("toolUseId"))
                        && (hasText(receipt.get("sourceId")) || hasText(receipt.get("resultRef")))
                        && hasText(receipt.get("sql"))
                        && Boolean.TRUE.equals(receipt.get("success"))
                        && receiptMatchesScope(receipt, context)) {
                    for (String key : List.of("queryId", "toolUseId", "sourceId", "resultRef", "sql", "status",
                            "success", "truncated", "rowCount", "columns", "instanceId", "parentToolCallId")) {
                        if (receipt.get(key) != null) {
                            evidence.put(key, receipt.get(key));
                        }
                    }
                    evidence.put("success", true);
                    evidence.put("resultComplete", true);
                    // An empty row set is flagged "empty", which keeps the entry out of the
                    // tool-backed count even though its receipt is complete.
                    if (receipt.get("rows") instanceof List<?> rows && rows.isEmpty()) {
                        evidence.put("nonVerificationOutcome", "empty");
                    }
                    evidence.put("provenance", SqlEvidence.Provenance.EXECUTED.name());
                }
                // For example hypothesisId "h1" with hypothesisIds ["h1","h2"] gives links {h1,
                // h2}; each link gets its own copy of the map so later changes to one entry do not
                // affect the other.
                Set<String> links = explicitLinks(f, "hypothesisId", "hypothesisIds");
                if (links.isEmpty()) {
                    links = Set.of("unlinked");
                }
                for (String link : links) {
                    addEvidence(context, link, new LinkedHashMap<>(evidence));
                }
            }
        }
    }

    private Map<?, ?> uniqueFindingReceipt(Object queryRef, Object rawQueries) {
        // Returns null for a blank queryRef or when queries is not a list.
        if (!hasText(queryRef) || !(rawQueries instanceof List<?> queries)) return null;
        Map<?, ?> matched = null;
        for (Object item : queries) {
            if (item instanceof Map<?, ?> receipt && queryRef.equals(receipt.get("id"))) {
                // A second receipt with the same id makes the reference ambiguous, so null is
                // returned instead of the first match.
                if (matched != null) return null;
                matched = receipt;
            }
        }
        return matched;
    }

    /**
     * Collects the singular id and the list ids in order, dropping blanks, non-string values and
     * duplicates.
     */
    public static Set<String> explicitLinks(Map<?, ?> item, String singular, String plural) {
        Set<String> links = new LinkedHashSet<>();
        if (hasText(item.get(singular))) links.add(String.valueOf(item.get(singular)));
        if (item.get(plural) instanceof List<?> list) {
            for (Object id : list) if (hasText(id)) links.add(String.valueOf(id));
        }
        return links;
    }

    /**
     * Counts only top-level entries of spec.components whose type is exactly "Chart"; any other
     * shape counts as 0.
     */
    private int countRenderUICharts(Object result) {
        if (!(result instanceof Map<?, ?> map)) return 0;
        Object spec = map.get("spec");
        if (!(spec instanceof Map<?, ?> specMap)) return 0;
        Object components = specMap.get("components");
        if (!(components instanceof List<?> list)) return 0;
        int count = 0;
        for (Object item : list) {
            if (item instanceof Map<?, ?> comp && "Chart".equals(comp.get("type"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Key precedence is artifactId, path, savedPath, outputPath; without any of them the id is the
     * given type plus the current time.
     */
    private String extractArtifactId(Object result, String type) {
        if (result instanceof Map<?, ?> map) {
            Object id = map.get("artifactId");
            if (id != null) {
                return String.valueOf(id);
            }
            Object path = map.get("path");
            if (path != null) {
                return String.valueOf(path);
            }
            Object savedPath = map.get("savedPath");
            if (savedPath != null) {
                return String.valueOf(savedPath);
            }
            Object outputPath = map.get("outputPath");
            if (outputPath != null) {
                return String.valueOf(outputPath);
            }
        }
        return type + "-" + System.currentTimeMillis();
    }

    private boolean hasValidQueryResult(Object result) {
        return result instanceof Map<?, ?> map && hasCompleteQueryReceipt(map);
    }

    /**
     * Every condition must hold: not blocked by the assessment, success not false, no failure
     * markers, rows and columns lists present, not truncated, rowCount equal to the row list size
     * when given, and totalRowCount not above it; for example 2 rows with totalRowCount 5 or
     * rowCount 3 fail, while missing counts pass.
     */
    public static boolean hasCompleteQueryReceipt(Map<?, ?> map) {
        return !QueryAssessment.fromMap(map.get("assessment")).isBlock()
                && !Boolean.FALSE.equals(map.get("success"))
                && receiptHasNoFailure(map)
                && map.get("rows") instanceof List<?> rows
                && map.get("columns") instanceof List<?>
                && !Boolean.TRUE.equals(map.get("truncated"))
                && (!(map.get("rowCount") instanceof Number n) || n.longValue() == rows.size())
                && (!(map.get("totalRowCount") instanceof Number total) || total.longValue() <= rows.size());
    }

    private static boolean receiptHasNoFailure(Map<?, ?> map) {
        // The mere presence of a persistenceError key fails the receipt, even with a null value.
        if (map.containsKey("persistenceError")) return false;
        // An async receipt counts only once its status is exactly "completed".
        if (Boolean.TRUE.equals(map.get("async")) && !"completed".equals(map.get("status"))) return false;
        for (String key : List.of("blocked", "waitingConfirmation", "awaitingToolConfirmation",
                "running", "cancelled", "suspended")) {
            if (Boolean.TRUE.equals(map.get(key))) return false;
        }
        if (hasText(map.get("error")) || hasText(map.get("errorCode"))) return false;
        Object status = map.get("status");
        // A missing status passes; otherwise it must be success, completed or succeeded in any
        // case, so "SUCCESS" passes and "partial" fails.
        return status == null || Set.of("success", "completed", "succeeded")
                .contains(String.valueOf(status).toLowerCase(Locale.ROOT));
    }

    private void registerObservation(AgentContext context, AgentAction action, Object result, boolean success) {
        if (result instanceof Map<?, ?> pending) {
            // Results still running, pending, submitted, suspended or waiting for confirmation are
            // skipped entirely so no receipt exists for unfinished work.
            String status = Objects.toString(pending.get("status"), "").toLowerCase(Locale.ROOT);
            if (Set.of("running", "pending", "submitted", "suspended", "waiting_confirmation").contains(status)
                    || Boolean.TRUE.equals(pending.get("running"))
                    || Boolean.TRUE.equals(pending.get("waitingConfirmation"))
                    || Boolean.TRUE.equals(pending.get("awaitingToolConfirmation"))) {
                return;
            }
        }
        Map<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("id", toolCallId(context, action));
        evidence.put("source", action.getTool());
        // A receipt is complete only when the caller reports success, the result is a full query
        // receipt, and the result does not set resultComplete=false.
        boolean complete = success && result instanceof Map<?, ?> map
                && hasCompleteQueryReceipt(map)
                && !Boolean.FALSE.equals(map.get("resultComplete"));
        evidence.put("success", complete);
        evidence.put("resultComplete", complete);
        if (result instanceof Map<?, ?> map) {
            // Only these receipt keys are copied, and only when non-null.
            for (String key : List.of("queryId", "sourceId", "resultRef", "sql", "sqlType", "status", "truncated",
                    "rowCount", "columns",
                    "instanceId", "error", "errorCode", "parentToolUseId", "parentToolCallId")) {
                if (map.get(key) != null) {
                    evidence.put(key, map.get(key));
                }
            }
            if (map.get("rows") instanceof List<?> rows) {
                // rowCount falls back to the row list size when the result does not supply one.
                evidence.putIfAbsent("rowCount", rows.size());
                // Successful DDL/DML/DCL receipts have empty rows and an empty columns list;
                // they are not treated as empty results.
                boolean statementReceipt = complete && Boolean.TRUE.equals(map.get("success"))
                        && map.get("columns") instanceof List<?> columns
                        && columns.isEmpty()
                        && Set.of("DDL", "DML", "DCL").contains(Objects.toString(map.get("sqlType"), ""));
                if (success && rows.isEmpty() && !statementReceipt) {
                    evidence.put("nonVerificationOutcome", "empty");
                }
            }
            // Later checks overwrite earlier outcomes, so "failed" wins over "truncated", which
            // wins over "empty".
            if (Boolean.TRUE.equals(map.get("truncated"))) {
                evidence.put("nonVerificationOutcome", "truncated");
            }
            if (Boolean.FALSE.equals(map.get("success")) || hasText(map.get("error"))
                    || hasText(map.get("errorCode"))
                    || Set.of("failed", "error", "cancelled", "denied").contains(Objects.toString(map.get("status"), "").toLowerCase(Locale.ROOT))) {
                evidence.put("nonVerificationOutcome", "failed");
            }
            // For example a successful call whose status is "completed" but whose rowCount 5
            // disagrees with 3 returned rows is not complete and has no other outcome, so it is
            // flagged "incomplete".
            if (success && !complete && !evidence.containsKey("nonVerificationOutcome")
                    && ("incomplete".equals(map.get("status"))
                    || "completed".equals(map.get("status")) || map.containsKey("persistenceError"))) {
                evidence.put("nonVerificationOutcome", "incomplete");
            }
            // A receipt carrying scope fields from another session, turn, connection, project,
            // goal or context is dropped without being recorded.
            if (!receiptMatchesScope(map, context)) return;
        }
        // Non-map failures, or failed maps with no specific outcome, still get a "failed" outcome
        // so they never count as verified.
        if (!success && !evidence.containsKey("nonVerificationOutcome")) {
            evidence.put("nonVerificationOutcome", "failed");
        }
        if (action.getArgs() != null && action.getArgs().get("sql") != null) {
            // SQL from the args fills in only when the result did not already supply one.
            evidence.putIfAbsent("sql", action.getArgs().get("sql"));
        }
        stampExecution(evidence, context, action);
        addEvidence(context, "unlinked", evidence);
    }

    private static void stampExecution(Map<String, Object> evidence, AgentContext context, AgentAction action) {
        // Every entry written through this path is stamped EXECUTED; whether it counts is decided
        // by its success, resultComplete and outcome fields, not by provenance.
        stampEvidenceScope(evidence, context);
        evidence.put("toolUseId", toolCallId(context, action));
        evidence.put(
                "provenance",
                com.mivelor.server.agent.core.research.SqlEvidence.Provenance.EXECUTED.name());
    }

    public static void stampEvidenceScope(Map<String, Object> item, AgentContext context) {
        // Null context values are stored as empty strings, so they compare equal to the
        // Objects.toString(..., "") values used in the scope checks.
        item.put("executionScope", context.getCreatedAtMillis());
        item.put("sessionId", Objects.toString(context.getSessionId(), ""));
        item.put("turnId", Objects.toString(context.get("turnId"), ""));
        item.put("connectionId", Objects.toString(context.getConnectionId(), ""));
        item.put("projectName", Objects.toString(context.getProjectName(), ""));
        item.put("goal", Objects.toString(context.getGoal(), ""));
    }

    public static boolean isCurrentEvidenceScope(Map<?, ?> item, AgentContext context) {
        // Stricter than receiptMatchesScope: executionScope must be present and equal to the
        // context creation time, and goal must be present and equal, since a missing goal compares
        // null with a string.
        if (context == null || !(item.get("executionScope") instanceof Number n)
                || n.longValue() != context.getCreatedAtMillis()) {
            return false;
        }
        return receiptMatchesScope(item, context)
                && Objects.equals(item.get("goal"), Objects.toString(context.getGoal(), ""));
    }

    private static boolean receiptMatchesScope(Map<?, ?> item, AgentContext context) {
        // Missing context values are compared as empty strings, matching what stampEvidenceScope
        // stores.
        Map<String, String> expected = Map.of(
                "sessionId", Objects.toString(context.getSessionId(), ""),
                "turnId", Objects.toString(context.get("turnId"), ""),
                "connectionId", Objects.toString(context.getConnectionId(), ""),
                "projectName", Objects.toString(context.getProjectName(), ""),
                "goal", Objects.toString(context.getGoal(), ""));
        // Lenient check: only keys the item actually has are compared, so an unstamped receipt
        // passes, while a receipt with turnId "t2" fails in a context whose turn is "t1".
        if (item.containsKey("executionScope")
                && (!(item.get("executionScope") instanceof Number n)
                || n.longValue() != context.getCreatedAtMillis())) {
            return false;
        }
        for (var entry : expected.entrySet()) {
            if (item.containsKey(entry.getKey())
                    && !Objects.equals(item.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isCurrentToolBackedEvidence(Map<?, ?> item, AgentContext context) {
        // Tool-backed means current scope, EXECUTED provenance, a non-blank toolUseId, success and
        // resultComplete both true, no failure markers, no nonVerificationOutcome and not
        // truncated.
        return isCurrentEvidenceScope(item, context)
                && com.mivelor.server.agent.core.research.SqlEvidence.Provenance.EXECUTED.name()
                        .equals(item.get("provenance"))
                && hasText(item.get("toolUseId"))
                && Boolean.TRUE.equals(item.get("success"))
                && Boolean.TRUE.equals(item.get("resultComplete"))
                && receiptHasNoFailure(item)
                && !item.containsKey("nonVerificationOutcome")
                && !Boolean.TRUE.equals(item.get("truncated"));
    }
    public static int countCurrentEvidenceItems(AgentContext context) {
        if (context == null) return 0;
        // Entries are counted once per resultRef, or per toolUseId when resultRef is absent, so
        // one receipt stored under both h1 and h2 counts as 1.
        return (int) context.getEvidenceMap().values().stream()
                .flatMap(Collection::stream)
                .filter(e -> isCurrentToolBackedEvidence(e, context))
                .map(e -> Objects.toString(e.get("resultRef"), Objects.toString(e.get("toolUseId"), "")))
                .distinct()
                .count();
    }

    private static boolean hasText(Object value) {
        return value instanceof String s && !s.isBlank();
    }

    private static String toolCallId(AgentContext context, AgentAction action) {
        // Prefers the action's own tool call id, then the context's current tool call, and returns
        // an empty string when neither exists.
        if (hasText(action.getToolCallId())) return action.getToolCallId();
        AgentContext.CurrentToolCall call = context.getCurrentToolCall();
        return call != null ? Objects.toString(call.toolCallId(), "") : "";
    }

    private static void addEvidence(AgentContext context, String link, Map<String, Object> evidence) {
        // Creates an empty map under the "evidenceMap" key when none is stored yet, then reads the
        // map through getEvidenceMap.
        if (context.get("evidenceMap") == null) context.put("evidenceMap", new LinkedHashMap<>());
        Map<String, List<Map<String, Object>>> map = context.getEvidenceMap();
        // Writes to the shared evidence map are synchronized on the map itself.
        synchronized (map) {
            List<Map<String, Object>> list = map.computeIfAbsent(link, k -> new ArrayList<>());
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> existing = list.get(i);
                // An entry counts as a duplicate when id, toolUseId and parentToolUseId all match
                // and the existing entry is in the current scope; an entry from another scope with
                // the same ids is appended instead.
                if (Objects.equals(existing.get("id"), evidence.get("id"))
                        && Objects.equals(existing.get("toolUseId"), evidence.get("toolUseId"))
                        && Objects.equals(existing.get("parentToolUseId"), evidence.get("parentToolUseId"))
                        && isCurrentEvidenceScope(existing, context)) {
                    // A duplicate replaces the existing entry only when it upgrades a
                    // non-tool-backed entry to a tool-backed one; otherwise the first entry is
                    // kept.
                    if (!isCurrentToolBackedEvidence(existing, context)
                            && isCurrentToolBackedEvidence(evidence, context)) {
                        list.set(i, evidence);
                    }
                    return;
                }
            }
            list.add(evidence);
        }
    }

    /**
     * Checks that the finish payload carries a non-apology answer.
     * Delegates to {@link AnswerTextQuality#hasNonApologyAnswerText}.
     */
    private boolean hasValidFinishAnswer(Object result, AgentAction action, AgentContext context) {
        return AnswerTextQuality.hasNonApologyAnswerText(action, result, context);
    }

    private boolean hasTabularMetadataResult(Object result) {
        // Non-map results never count as table metadata.
        if (!(result instanceof Map<?, ?> map)) {
            return false;
        }
        if (map.get("tables") instanceof List<?> tables && !tables.isEmpty()) {
            return true;
        }
        if (map.get("projects") instanceof List<?> projects && !projects.isEmpty()) {
            return true;
        }
        if (map.get("columns") instanceof List<?> columns && !columns.isEmpty()) {
            return true;
        }
        if (map.get("schemas") instanceof Map<?, ?> schemas && !schemas.isEmpty()) {
            return true;
        }
        if (map.get("partitions") instanceof List<?> partitions && !partitions.isEmpty()) {
            return true;
        }
        return false;
    }

    private boolean hasExecutableSqlResult(Object result) {
        if (!(result instanceof Map<?, ?> map)) {
            return false;
        }
        // The mere presence of one of these strings counts, even when it is blank.
        return map.get("sql") instanceof String
                || map.get("originalSql") instanceof String
                || map.get("rewrittenSql") instanceof String;
    }

    private int countEvidenceItems(AgentContext context, DeliverableTracker tracker) {
        // Count only evidence recorded through tool-backed receipts.
        return countCurrentEvidenceItems(context);
    }

    private void maybeMarkEvidenceFromQueryResult(DeliverableTracker tracker, AgentContext context,
                                                  AgentAction action, Object result) {
        // Only profiles that need evidence or list an EVIDENCE_SET deliverable are affected.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile == null) {
            return;
        }
        boolean needsEvidence = profile.isNeedsEvidence() || profile.hasDeliverable(DeliverableType.EVIDENCE_SET);
        if (!needsEvidence) {
            return;
        }
        // The receipt itself was registered before the switch; the fingerprint only stops the same
        // normalized SQL in the same scope from re-marking, so "SELECT 1" and "select  1 -- x" are
        // treated as one query.
        if (!registerEvidenceFingerprint(context, action)) {
            return;
        }
        int current = countCurrentEvidenceItems(context);
        if (current > 0) {
            tracker.markEvidenceSetReady(action.getTool(), current, null);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean registerEvidenceFingerprint(AgentContext context, AgentAction action) {
        // A null context or action is treated as a new fingerprint and returns true.
        if (context == null || action == null) {
            return true;
        }
        // The fingerprint binds the context creation time, turn and goal to the action's stable
        // key, so the same SQL in another turn or goal is new.
        String fingerprint = context.getCreatedAtMillis() + ":"
                + Objects.toString(context.get("turnId"), "") + ":"
                + Objects.toString(context.getGoal(), "") + ":"
                + buildStableEvidenceFingerprint(action);
        if (fingerprint.isBlank()) {
            return true;
        }
        Object existing = context.get(EVIDENCE_FINGERPRINTS_KEY);
        Set<String> seen;
        // The set is stored in the context and mutated in place, so later calls on the same
        // context see earlier fingerprints.
        if (existing instanceof Set<?> set) {
            seen = (Set<String>) set;
        } else {
            seen = new LinkedHashSet<>();
            context.put(EVIDENCE_FINGERPRINTS_KEY, seen);
        }
        // Set.add returns false for a fingerprint already seen, which is the duplicate signal
        // returned to callers.
        boolean added = seen.add(fingerprint);
        if (!added) {
            log.info("[DeliverableTracker] Duplicate evidence ignored for fingerprint={}", fingerprint);
        }
        return added;
    }

    /** Stores a compact summary of an executed query in the context. */
    @SuppressWarnings("unchecked")
    private void recordExecutedQuerySummary(
            AgentContext context, AgentAction action, Object result) {
        // Needs a map result and some non-blank SQL; otherwise nothing is stored.
        if (context == null || action == null) return;
        if (!(result instanceof Map<?, ?> map)) return;

        String sql = null;
        // SQL from the action args wins over SQL echoed in the result.
        if (action.getArgs() instanceof Map<?, ?> args
                && args.get("sql") instanceof String s && !s.isBlank()) {
            sql = s;
        } else if (map.get("sql") instanceof String s && !s.isBlank()) {
            sql = s;
        }
        if (sql == null) return;

        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("sql", sql);
        if (map.get("rowCount") instanceof Number n) {
            summary.put("rowCount", n.intValue());
        }
        if (map.get("columns") instanceof List<?> cols && !cols.isEmpty()) {
            List<String> colNames = new ArrayList<>();
            int taken = 0;
            for (Object c : cols) {
                // At most 20 column names are kept; map columns contribute their "name", anything
                // else its string form.
                if (taken++ >= 20) break;
                if (c instanceof Map<?, ?> colMap && colMap.get("name") != null) {
                    colNames.add(String.valueOf(colMap.get("name")));
                } else {
                    colNames.add(String.valueOf(c));
                }
            }
            summary.put("columns", colNames);
        }

        Object existing = context.get("executedQuerySummaries");
        List<Map<String, Object>> list;
        if (existing instanceof List<?> rawList) {
            list = (List<Map<String, Object>>) rawList;
        } else {
            list = new ArrayList<>();
            context.put("executedQuerySummaries", list);
        }
        list.add(summary);
        // Cap list size
        while (list.size() > MAX_EXECUTED_QUERY_SUMMARIES) {
            list.remove(0);
        }
    }

    private String buildStableEvidenceFingerprint(AgentAction action) {
        // Without args the stable key is empty and the fingerprint rests only on the context
        // parts.
        if (action == null || action.getArgs() == null) {
            return "";
        }
        Object sql = action.getArgs().get("sql");
        // Non-blank SQL is normalized so whitespace, comments and case differences produce the
        // same key.
        if (sql instanceof String s && !s.isBlank()) {
            return normalizeSql(s);
        }
        String webSource = describeWebSource(action);
        if (!webSource.isEmpty()) {
            return action.getTool() + ":" + webSource;
        }
        // The last resort uses the args map's string form, so its result depends on the map's own
        // iteration order.
        return action.getTool() + ":" + action.getArgs();
    }

    private String normalizeSql(String sql) {
        if (sql == null) {
            return "";
        }
        return sql.trim()
                .replaceAll("--[^\n]*", " ")
                .replaceAll("/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/", " ")
                .replaceAll("\\s+", " ")
                .toLowerCase();
    }

    private void maybeMarkEvidenceFromContext(DeliverableTracker tracker, AgentContext context, String source) {
        // Only profiles that need evidence or list an EVIDENCE_SET deliverable are affected, and
        // nothing is marked while the count is zero.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile == null) {
            return;
        }
        boolean needsEvidence = profile.isNeedsEvidence() || profile.hasDeliverable(DeliverableType.EVIDENCE_SET);
        if (!needsEvidence) {
            return;
        }
        int evidenceCount = countEvidenceItems(context, tracker);
        if (evidenceCount > 0) {
            tracker.markEvidenceSetReady(source, evidenceCount, null);
        }
    }

    /**
     * Extract a summary from the finish action for reasoning backfill.
     * Checks the canonical answer keys in the action args first, then in the result map.
     * Returns null if no non-blank summary can be found.
     */
    private String extractSummaryFromFinish(AgentAction action, Object result) {
        // 1. Check action args
        if (action != null && action.getArgs() instanceof Map<?, ?> args) {
            // The first canonical key holding non-blank text in the args wins; the result map is
            // consulted only when the args yield nothing.
            for (String key : AnswerTextQuality.CANONICAL_ANSWER_KEYS) {
                if (args.get(key) instanceof String s && !s.isBlank()) {
                    return s;
                }
            }
        }
        // 2. Check result map
        if (result instanceof Map<?, ?> map) {
            for (String key : AnswerTextQuality.CANONICAL_ANSWER_KEYS) {
                if (map.get(key) instanceof String s && !s.isBlank()) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Estimate how many list items exist in the finish summary.
     * Used as the item count when auto-marking deliverables from the summary.
     */
    private int estimateSummaryItemCount(Object result, AgentAction action) {
        String summary = null;
        // Uses the same args-then-result lookup as extractSummaryFromFinish to find the summary
        // text.
        if (action != null && action.getArgs() instanceof Map<?, ?> args) {
            for (String key : AnswerTextQuality.CANONICAL_ANSWER_KEYS) {
                if (args.get(key) instanceof String s && !s.isBlank()) {
                    summary = s;
                    break;
                }
            }
        }
        if (summary == null && result instanceof Map<?, ?> map) {
            for (String key : AnswerTextQuality.CANONICAL_ANSWER_KEYS) {
                if (map.get(key) instanceof String s && !s.isBlank()) {
                    summary = s;
                    break;
                }
            }
        }
        if (summary == null || summary.isBlank()) return 0;
        // Heuristic: count lines that look like list items (bullet points, numbered items)
        int count = 0;
        // Splits on any line break, so Windows and Unix line endings both work.
        for (String line : summary.split("\\R")) {
            String trimmed = line.trim();
            // Counts lines starting with "-", "*" or digits followed by a dot, so "12. item"
            // counts while "1) item" does not.
            if (trimmed.startsWith("-") || trimmed.startsWith("*") || trimmed.matches("^\\d+\\..*")) {
                count++;
            }
        }
        return count;
    }
}
