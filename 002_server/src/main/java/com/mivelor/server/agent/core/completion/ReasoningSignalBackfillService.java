/*
 * Pulls hypotheses, evidence and conclusions out of free-form model text and stores them in the
 * AgentContext under "hypotheses", "evidenceMap" and "synthesis"."conclusions". Finish summaries
 * take a fallback path: bracketed tags first, then loose "C1:" lines, then bullet and table rows
 * under recognised conclusion headings. Structured declarations can be stored directly instead.
 * Every stored entry is stamped as ASSERTED with a backfill source and the current evidence scope.
 * A later pass uses that stamp to replace or drop earlier backfilled entries without touching
 * entries that came from elsewhere.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.execution.DeliverableTrackerUpdater;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.research.SqlEvidence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields, so every piece of state it reads or writes lives in the AgentContext
 * that is passed in.
 */
public class ReasoningSignalBackfillService {

    private static final Logger log = LoggerFactory.getLogger(ReasoningSignalBackfillService.class);

    /**
     * Captures the hypothesis tag id (H plus digits) and its text, lazily up to the next
     * hypothesis, evidence or conclusion tag or the end of input. DOTALL lets a description span
     * several lines.
     */
    private static final Pattern HYPOTHESIS_PATTERN = Pattern.compile(
        "\\[\\u5047\\u8bbe(H\\d+)]\\s*(.+?)(?=\\[\\u5047\\u8bbeH|\\[\\u8bc1\\u636e|\\[\\u7ed3\\u8bba|$)",
        Pattern.DOTALL
    );
    /**
     * Group 1 is the evidence id, group 2 the hypothesis id after the separator character, group 3
     * the verdict word and group 4 the text. The hypothesis id may hold any characters except a
     * line break or ']'. CASE_INSENSITIVE lets "Supports" or "REFUTES" match the verdict
     * alternatives.
     */
    private static final Pattern EVIDENCE_PATTERN = Pattern.compile(
        "\\[\\u8bc1\\u636e(E\\d+)\\u2192([^\\r\\n\\]]+)]\\s*" +
            "(\\u652f\\u6301|\\u53cd\\u9a73|\\u4e0d\\u786e\\u5b9a|SUPPORT|REFUTE|INCONCLUSIVE|" +
            "supports?|refutes?|inconclusive)" +
            "[\\uff1a:]?\\s*(.+?)(?=\\[\\u8bc1\\u636e|\\[\\u5047\\u8bbe|\\[\\u7ed3\\u8bba|$)",
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );

    /**
     * Maps any captured verdict onto one of three constants. For example, " Supports " trims and
     * lowercases to "supports", which starts with "support" and gives SUPPORT. Null and any
     * unknown word fall through to INCONCLUSIVE.
     */
    static String normalizeVerdict(String raw) {
        if (raw == null) {
            return "INCONCLUSIVE";
        }
        String v = raw.trim().toLowerCase();
        if ("\u652f\u6301".equals(v) || v.startsWith("support")) {
            return "SUPPORT";
        }
        if ("\u53cd\u9a73".equals(v) || v.startsWith("refute")) {
            return "REFUTE";
        }
        return "INCONCLUSIVE";
    }

    private static final Pattern CONCLUSION_PATTERN = Pattern.compile(
        "\\[\\u7ed3\\u8bba(C\\d+)]\\s*(.+?)(?=\\[\\u5047\\u8bbe|\\[\\u8bc1\\u636e|\\[\\u7ed3\\u8bba|$)",
        Pattern.DOTALL
    );
    /**
     * Multiline fallback for untagged lines such as "C1: revenue grew" or a table cell "| **C2** :
     * revenue grew |". The content stops before the next pipe or at the end of the line.
     */
    private static final Pattern CONCLUSION_PATTERN_LOOSE = Pattern.compile(
        "(?m)^\\s*(?:\\|\\s*)?\\*{0,2}\\s*(C\\d+)\\s*\\*{0,2}\\s*[:\\uff1a]\\s*([^|\\n]+?)\\s*(?:\\||$)"
    );
    /**
     * For "| Revenue up | 12% |" group 1 is "Revenue up".
     */
    private static final Pattern MARKDOWN_TABLE_FIRST_CELL = Pattern.compile("^\\|\\s*([^|]+?)\\s*\\|");
    /**
     * Matches header separator rows made only of pipes, dashes, colons and spaces, such as
     * "|---|:--:|".
     */
    private static final Pattern MARKDOWN_TABLE_SEPARATOR = Pattern.compile("^\\|[\\s\\-:|]+\\|?$");
    /**
     * Runs against lowercased text and matches forms such as "with t as (" and "with recursive t
     * (a, b) as (".
     */
    private static final Pattern CTE_CLAUSE_PATTERN =
            Pattern.compile("\\bwith\\s+(?:recursive\\s+)?\\w+\\s*(?:\\([^)]*\\)\\s*)?as\\s*\\(");

    /**
     * The clear step runs before the blank check, so even a blank summary removes this scope's
     * earlier backfilled conclusions. The loose and narrative fallbacks run only when no strict
     * conclusion tag exists, even if hypothesis or evidence tags were parsed.
     */
    public void backfillFinishSummarySignals(String summary, AgentContext context, DeliverableTracker tracker) {
        if (context == null) {
            return;
        }
        ensureReasoningContainers(context);
        clearPreviousAnswerConclusions(context);
        if (summary == null || summary.isBlank()) {
            return;
        }

        boolean hasAnyStrictTag = summary.contains("[\u7ed3\u8bbaC")
            || summary.contains("[\u8bc1\u636eE")
            || summary.contains("[\u5047\u8bbeH");
        if (hasAnyStrictTag) {
            parseAndStoreReasoningOutput(context, summary);
        }
        // Without strict conclusion tags, fall back to loose "C1:" lines, then to narrative sections
        if (!summary.contains("[\u7ed3\u8bbaC")) {
            boolean looseMatched = parseLooseConclusions(context, summary);
            if (!looseMatched) {
                // The narrative fallback runs only when no loose line produced a stored
                // conclusion.
                maybeInferNarrativeConclusion(summary, context);
            }
        }
        // The SQL check matches a sql fence, any "select " text or a "with name as (" clause, so
        // plain prose containing "select " also marks SQL as ready.
        if (tracker != null && containsSqlBlock(summary) && !tracker.isSqlReady()) {
            tracker.markSqlReady("finish");
        }
    }

    /**
     * Turns declarations into conclusions numbered answer-1, answer-2 and so on by list position.
     * Each declaration needs a "text" string and a "resultRefs" list. List.copyOf and Map.of
     * reject nulls, so every copied list element and each of the five cell-binding fields must be
     * non-null.
     */
    void backfillStructuredConclusions(List<?> declarations, AgentContext context) {
        ensureReasoningContainers(context);
        // The clear step can swap in a new synthesis map, so the map is read from the context only
        // after it.
        clearPreviousAnswerConclusions(context);
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        List<Map<String, Object>> conclusions = (List<Map<String, Object>>) synthesis.computeIfAbsent(
            "conclusions", ignored -> new ArrayList<>());
        for (int i = 0; i < declarations.size(); i++) {
            Map<?, ?> declaration = (Map<?, ?>) declarations.get(i);
            Map<String, Object> conclusion = new LinkedHashMap<>();
            conclusion.put("id", "answer-" + (i + 1));
            conclusion.put("content", ((String) declaration.get("text")).trim());
            // A present key is copied even when its value is null, and a missing key defaults to
            // "asserted".
            conclusion.put("status", declaration.containsKey("status") ? declaration.get("status") : "asserted");
            conclusion.put("resultRefs", List.copyOf((List<String>) declaration.get("resultRefs")));
            if (declaration.get("columnMap") instanceof Map<?, ?> columnMap) {
                conclusion.put("columnMap", Map.copyOf(columnMap));
            }
            if (declaration.get("cellBindings") instanceof List<?> cells) {
                conclusion.put("cellBindings", cells.stream().map(cell -> (Map<?, ?>) cell)
                    .map(cell -> Map.of(
                        "row", cell.get("row"), "column", cell.get("column"),
                        "resultRef", cell.get("resultRef"), "sourceRow", cell.get("sourceRow"),
                        "sourceColumn", cell.get("sourceColumn")))
                    .toList());
            }
            if (declaration.get("derivedColumns") instanceof List<?> columns) {
                conclusion.put("derivedColumns", List.copyOf(columns));
            }
            if (declaration.get("derivedRows") instanceof List<?> rows) {
                conclusion.put("derivedRows", List.copyOf(rows));
            }
            stampDeclaration(conclusion, context);
            // stampDeclaration writes "reasoning_backfill" as the source, so this put must come
            // after it to leave "structured_finish".
            conclusion.put("declarationSource", "structured_finish");
            conclusions.add(conclusion);
        }
    }

    /**
     * The three scans run in order over the same text: hypotheses, then evidence, then
     * conclusions.
     */
    public void parseAndStoreReasoningOutput(AgentContext context, String thought) {
        if (context == null || thought == null || thought.isEmpty()) {
            return;
        }
        ensureReasoningContainers(context);

        Matcher hMatcher = HYPOTHESIS_PATTERN.matcher(thought);
        while (hMatcher.find()) {
            String id = hMatcher.group(1);
            String description = hMatcher.group(2).trim();
            List<Map<String, Object>> hypotheses = context.getHypotheses();

            // The first version of a hypothesis id in the current scope wins, and later tags with
            // that id are ignored rather than updating its description.
            boolean exists = hypotheses.stream()
                .anyMatch(h -> id.equals(h.get("id")) && DeliverableTrackerUpdater.isCurrentEvidenceScope(h, context));
            if (!exists) {
                Map<String, Object> hypothesis = new HashMap<>();
                hypothesis.put("id", id);
                hypothesis.put("description", description);
                hypothesis.put("status", "proposed");
                stampDeclaration(hypothesis, context);
                hypotheses.add(hypothesis);
                log.debug("[RSB] Parsed hypothesis: [{}] {}", id, description.substring(0, Math.min(50, description.length())));
            }
        }

        Matcher eMatcher = EVIDENCE_PATTERN.matcher(thought);
        Set<String> revisedEvidenceIds = new HashSet<>();
        while (eMatcher.find()) {
            String evidenceId = eMatcher.group(1);
            String hypothesisId = eMatcher.group(2);
            String verdict = normalizeVerdict(eMatcher.group(3));
            String summary = evidenceDeclarationText(eMatcher.group(4));

            Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();
            // The first occurrence of an evidence id in this output replaces its earlier backfilled versions
            if (revisedEvidenceIds.add(evidenceId)) {
                evidenceMap.replaceAll((key, items) -> new ArrayList<>(items.stream()
                    .filter(e -> !evidenceId.equals(e.get("id")) || !isCurrentBackfilledDeclaration(e, context))
                    .toList()));
            }
            List<Map<String, Object>> evidenceList = evidenceMap.computeIfAbsent(hypothesisId, k -> new ArrayList<>());

            Map<String, Object> evidence = new HashMap<>();
            evidence.put("id", evidenceId);
            evidence.put("verdict", verdict);
            // The stored summary is capped at 200 characters, but references are extracted from
            // the full text on the next line.
            evidence.put("summary", summary.substring(0, Math.min(200, summary.length())));
            retainConclusionReferences(evidence, summary);
            stampDeclaration(evidence, context);
            evidenceList.add(evidence);
            log.debug("[RSB] Parsed evidence: [{}\u2192{}] {} - {}",
                evidenceId, hypothesisId, verdict, summary.substring(0, Math.min(50, summary.length())));
        }

        Matcher cMatcher = CONCLUSION_PATTERN.matcher(thought);
        while (cMatcher.find()) {
            String id = cMatcher.group(1);
            String content = cMatcher.group(2).trim();
            // Conclusions are dropped silently when the synthesis map is absent.
            Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
            if (synthesis != null) {
                List<Map<String, Object>> conclusions = (List<Map<String, Object>>) synthesis.computeIfAbsent(
                    "conclusions",
                    k -> new ArrayList<>()
                );
                storeConclusionDeclaration(conclusions, id, content, context);
            }
        }
    }

    /**
     * Returns true only if at least one conclusion was actually stored. Lines that normalize to
     * blank, or that hit a protected existing conclusion, do not count.
     */
    @SuppressWarnings("unchecked")
    boolean parseLooseConclusions(AgentContext context, String summary) {
        if (summary == null || summary.isBlank() || context == null) {
            return false;
        }

        Matcher m = CONCLUSION_PATTERN_LOOSE.matcher(summary);
        if (!m.find()) {
            return false;
        }

        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if (synthesis == null) {
            return false;
        }
        List<Map<String, Object>> conclusions = (List<Map<String, Object>>) synthesis.computeIfAbsent(
            "conclusions",
            k -> new ArrayList<>()
        );
        boolean added = false;
        // A do-while is used because the first find() above already advanced the matcher to a
        // match.
        do {
            String id = m.group(1);
            String rawContent = m.group(2) == null ? "" : m.group(2).trim();
            if (!rawContent.isBlank()) {
                String normalized = normalizeNarrativeConclusionLine(rawContent);
                if (!normalized.isBlank()) {
                    added |= storeConclusionDeclaration(conclusions, id, normalized, context);
                }
            }
        } while (m.find());
        return added;
    }

    /**
     * Inferred conclusions get ids C1, C2, and so on by order of appearance, so they replace
     * asserted conclusions with those ids in the current scope.
     */
    @SuppressWarnings("unchecked")
    private void maybeInferNarrativeConclusion(String summary, AgentContext context) {
        if (summary == null || summary.isBlank() || context == null) {
            return;
        }

        List<String> inferredConclusions = extractNarrativeConclusions(summary);
        if (inferredConclusions.isEmpty()) {
            return;
        }

        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if (synthesis == null) {
            return;
        }

        List<Map<String, Object>> conclusions = (List<Map<String, Object>>) synthesis.computeIfAbsent(
            "conclusions",
            k -> new ArrayList<>()
        );
        for (int i = 0; i < inferredConclusions.size(); i++) {
            storeConclusionDeclaration(conclusions, "C" + (i + 1), inferredConclusions.get(i), context);
        }
    }

    String extractNarrativeConclusion(String summary) {
        List<String> conclusions = extractNarrativeConclusions(summary);
        return conclusions.isEmpty() ? null : conclusions.getFirst();
    }

    /**
     * Walks the summary line by line as a small state machine tracking three flags: inside a code
     * fence, inside a recognised heading's section, and whether a table separator was seen. The
     * result is the normalized, non-blank lines of those sections in document order, and an empty
     * list when nothing qualifies.
     */
    private List<String> extractNarrativeConclusions(String summary) {
        if (summary == null || summary.isBlank()) {
            return List.of();
        }
        Set<String> sectionHeadings = Set.of("核心结论", "关键结论", "关键发现", "主要发现", "分析结论", "结论摘要", "结论");
        List<String> conclusions = new ArrayList<>();
        boolean inCodeFence = false;
        boolean inTargetSection = false;
        boolean sawTableSeparator = false;

        for (String rawLine : summary.replace("\r\n", "\n").split("\n")) {
            String line = rawLine.trim();
            // Fenced blocks are skipped completely, so SQL or table text inside them never becomes
            // a conclusion.
            if (line.startsWith("```")) {
                inCodeFence = !inCodeFence;
                sawTableSeparator = false;
                continue;
            }
            if (inCodeFence) {
                continue;
            }
            if (line.isBlank()) {
                sawTableSeparator = false;
                continue;
            }
            // The heading check runs before the generic "#" check, so a bold line without "#" can
            // also open a section. Any text after a colon on that heading line is dropped.
            if (matchesNarrativeConclusionHeading(line, sectionHeadings)) {
                inTargetSection = true;
                sawTableSeparator = false;
                continue;
            }
            // Any other markdown heading closes the section.
            if (line.startsWith("#")) {
                inTargetSection = false;
                sawTableSeparator = false;
                continue;
            }
            if (!inTargetSection) {
                continue;
            }
            // Table rows count only after the header separator; their first cell is taken
            if (line.startsWith("|")) {
                if (MARKDOWN_TABLE_SEPARATOR.matcher(line).matches()) {
                    sawTableSeparator = true;
                    continue;
                }
                if (!sawTableSeparator) {
                    continue;
                }
                Matcher cellMatcher = MARKDOWN_TABLE_FIRST_CELL.matcher(line);
                if (!cellMatcher.find()) {
                    continue;
                }
                line = cellMatcher.group(1);
            } else {
                sawTableSeparator = false;
            }

            String normalizedLine = normalizeNarrativeConclusionLine(line);
            if (!normalizedLine.isBlank()) {
                conclusions.add(normalizedLine);
            }
        }
        return conclusions;
    }

    /**
     * Strips leading hashes and bold markers, then cuts at the later of a full-width or ASCII
     * colon. For example, "## **Heading: detail**" becomes "Heading" before the set lookup.
     */
    private boolean matchesNarrativeConclusionHeading(String line, Set<String> sectionHeadings) {
        String heading = line.replaceFirst("^#{1,6}\\s*", "")
            .replace("**", "")
            .trim();
        int separatorIndex = Math.max(heading.indexOf('：'), heading.indexOf(':'));
        if (separatorIndex >= 0) {
            heading = heading.substring(0, separatorIndex).trim();
        }
        return sectionHeadings.contains(heading);
    }

    private String normalizeNarrativeConclusionLine(String line) {
        if (line == null) {
            return "";
        }

        // The prefixes are removed in a fixed order, each at most once. For example, "- **1.
        // Revenue rose**" loses its bold markers, then the bullet, then "1. ", leaving "Revenue
        // rose".
        String normalized = line.trim()
            .replace("**", "")
            .replace("`", "")
            .replaceFirst("^[-*+•]\\s*", "")
            .replaceFirst("^\\d+[.)、]\\s*", "")
            .replaceFirst("^\\[(?:\\u7ed3\\u8bba)?C\\d+\\]\\s*", "")
            .replaceFirst("^>\\s*", "")
            .trim();

        // Lines ending in a colon (labels for the lines that follow) and lines starting with the
        // listed prefixes, including "SQL", are rejected by returning an empty string.
        if (normalized.isBlank()
            || normalized.endsWith(":")
            || normalized.endsWith("：")
            || normalized.startsWith("总计")
            || normalized.startsWith("执行SQL")
            || normalized.startsWith("执行的 SQL")
            || normalized.startsWith("数据表")
            || normalized.startsWith("证据集")
            || normalized.startsWith("SQL")) {
            return "";
        }
        return normalized;
    }

    /**
     * Must run before clearPreviousAnswerConclusions, which reads the synthesis map without a null
     * check.
     */
    private void ensureReasoningContainers(AgentContext context) {
        if (context.get("hypotheses") == null) {
            context.put("hypotheses", new ArrayList<Map<String, Object>>());
        }
        if (context.get("evidenceMap") == null) {
            context.put("evidenceMap", new HashMap<String, List<Map<String, Object>>>());
        }
        if (context.get("synthesis") == null) {
            context.put("synthesis", new HashMap<String, Object>());
        }
    }

    private boolean containsSqlBlock(String summary) {
        String lower = summary.toLowerCase(Locale.ROOT);
        return lower.contains("```sql") || lower.contains("select ")
            || CTE_CLAUSE_PATTERN.matcher(lower).find();
    }

    // Cuts the evidence text at the first paragraph break that does not leave a reference value dangling
    private String evidenceDeclarationText(String text) {
        String summary = text.strip();
        var paragraphs = Pattern.compile("\\R\\h*\\R").matcher(summary);
        var unfinishedReference = Pattern
            .compile("\\b(toolUseId|queryId|resultRef|sourceId|instanceId)[\"'`]?\\h*[:=：]\\s*[\"'`]?$");
        while (paragraphs.find()) {
            String declaration = summary.substring(0, paragraphs.start()).stripTrailing();
            if (!unfinishedReference.matcher(declaration).find()) {
                return declaration;
            }
        }
        return summary;
    }

    /**
     * Returns false, leaving the list untouched, when this scope already holds the id with a
     * provenance other than ASSERTED. An asserted match is replaced at its original index, so its
     * list order is kept. Otherwise the new entry is appended.
     */
    private boolean storeConclusionDeclaration(
        List<Map<String, Object>> conclusions, String id, String content, AgentContext context) {
        int existingIndex = -1;
        for (int i = 0; i < conclusions.size(); i++) {
            Map<String, Object> existing = conclusions.get(i);
            if (id.equals(existing.get("id"))
                && DeliverableTrackerUpdater.isCurrentEvidenceScope(existing, context)) {
                // Conclusions not asserted by the model are never overwritten
                if (!SqlEvidence.Provenance.ASSERTED.name().equals(existing.get("provenance"))) {
                    return false;
                }
                existingIndex = i;
                break;
            }
        }
        Map<String, Object> conclusion = new HashMap<>();
        conclusion.put("id", id);
        // Content is capped at 300 characters, while references are taken from the uncapped text.
        conclusion.put("content", content.substring(0, Math.min(300, content.length())));
        retainConclusionReferences(conclusion, content);
        stampDeclaration(conclusion, context);
        if (existingIndex >= 0) {
            conclusions.set(existingIndex, conclusion);
        } else {
            conclusions.add(conclusion);
        }
        return true;
    }

    /**
     * Collects standalone H and E labels and named reference values into ordered, deduplicated
     * lists stored on the map. For example, "per H1 and E2, queryId: q-7" yields hypothesisIds
     * [H1], evidenceIds [E2] and queryIds [q-7].
     */
    private void retainConclusionReferences(Map<String, Object> conclusion, String text) {
        Map<String, Set<String>> references = new LinkedHashMap<>();
        Matcher labels = Pattern.compile("(?<![\\p{L}\\p{N}_])([HE]\\d+)(?![\\p{L}\\p{N}_])").matcher(text);
        while (labels.find()) {
            String key = labels.group(1).startsWith("H") ? "hypothesisIds" : "evidenceIds";
            references.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(labels.group(1));
        }
        // Reference keys followed by a quoted or bare value; key + "s" becomes the stored list name
        Matcher queries = Pattern.compile(
                "\\b(toolUseId|queryId|resultRef|sourceId|instanceId)[\"'`]?"
                + "(?:\\s*[:=：]\\s*|\\h+"
                + "(?=[\"'`]|[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}(?=[\\s,;，；、。)\\]}]|$)"
                + "|\\d{17}[a-zA-Z0-9]+(?=[\\s,;，；、。)\\]}]|$)))"
                + "(?:\"([\\w./:#-]+)\"|'([\\w./:#-]+)'|`([\\w./:#-]+)`|([\\w./:#-]+))"
                + "(?=[\\s,;，；、。)\\]}]|$)")
            .matcher(text);
        while (queries.find()) {
            String value = null;
            // Only one of the four value alternatives can match, so exactly one of groups 2 to 5
            // is non-null.
            for (int group = 2; group <= 5; group++) {
                if (queries.group(group) != null) {
                    value = queries.group(group);
                }
            }
            references.computeIfAbsent(queries.group(1) + "s", ignored -> new LinkedHashSet<>())
                .add(value);
        }
        // Only keys that found at least one value are written, so maps without references gain no
        // empty lists.
        references.forEach((key, ids) -> conclusion.put(key, new ArrayList<>(ids)));
    }

    @SuppressWarnings("unchecked")
    private void clearPreviousAnswerConclusions(AgentContext context) {
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if (synthesis.get("conclusions") instanceof List<?> conclusions
            && conclusions.stream().anyMatch(c -> c instanceof Map<?, ?> claim
                && isCurrentBackfilledDeclaration(claim, context))) {
            var updated = new LinkedHashMap<>(synthesis);
            updated.put("conclusions", new ArrayList<>(conclusions.stream()
                .filter(c -> !(c instanceof Map<?, ?> claim) || !isCurrentBackfilledDeclaration(claim, context))
                .toList()));
            context.put("synthesis", updated);
        }
    }

    private boolean isCurrentBackfilledDeclaration(Map<?, ?> declaration, AgentContext context) {
        return SqlEvidence.Provenance.ASSERTED.name().equals(declaration.get("provenance"))
            && ("reasoning_backfill".equals(declaration.get("declarationSource"))
                || "structured_finish".equals(declaration.get("declarationSource")))
            && DeliverableTrackerUpdater.isCurrentEvidenceScope(declaration, context);
    }

    /**
     * Every parsed hypothesis, evidence item and conclusion passes through here. This marks it as
     * replaceable by later runs through isCurrentBackfilledDeclaration.
     */
    private void stampDeclaration(Map<String, Object> declaration, AgentContext context) {
        declaration.put("provenance", SqlEvidence.Provenance.ASSERTED.name());
        declaration.put("declarationSource", "reasoning_backfill");
        DeliverableTrackerUpdater.stampEvidenceScope(declaration, context);
    }
}
