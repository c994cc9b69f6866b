/*
 * Checks Markdown tables written by an agent against SQL query results. It either rewrites one
 * finish-summary table from the best-matching result, or reports answer tables that disagree with
 * the receipts they cite. Grounding extracts table blocks and query candidates and scores every
 * table–candidate pair. If the best pair passes shouldApplyQueryGrounding, a freshly rendered
 * table is spliced over that block, and alignFinishResultWithGroundedSummary then copies the new
 * text into the result map. Validation gathers complete receipts whose resultRef is cited, applies
 * each table's source declarations and returns Chinese gap messages, empty when every table
 * passes. No mutable state is kept between calls.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.DeliverableTrackerUpdater;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ReAct 查询结果二次校准服务。
 * <p>
 * - 识别 summary 中的 Markdown 表格块
 * - 从步骤的 executeQuery 结果收集查询候选数据
 * - 对比 summary 表格与 SQL 结果，生成更精确的 summary
 * - 校验答案表格与所引查询回执一致
 * </p>
 */
@Component
public class ReActQueryGroundingService {

    private static final Logger log = LoggerFactory.getLogger(ReActQueryGroundingService.class);

    /**
     * Matches a pipe not preceded by a backslash, so an escaped "\|" inside a cell neither marks a
     * line as a table row nor splits the cell; line detection and cell splitting both use it.
     */
    private static final Pattern TABLE_PIPE = Pattern.compile("(?<!\\\\)\\|");
    /**
     * A separator cell after trimming is at least one dash with optional leading and trailing
     * colons, e.g. "---", ":--" or ":-:". An empty cell does not match, so a separator line
     * containing an empty cell is rejected.
     */
    private static final Pattern TABLE_DELIMITER_CELL = Pattern.compile(":?-+:?");
    /**
     * Must match the whole cast type text of an integer, floating or DECIMAL/NUMERIC type. Group 1
     * holds the precision and group 2 the scale when written as DECIMAL(p, s); both are null for
     * the other types.
     */
    private static final Pattern NUMERIC_SCALE_CAST = Pattern.compile(
            "(?i)(?:TINYINT|SMALLINT|INT|INTEGER|BIGINT|FLOAT|REAL|DOUBLE(?:\\s+PRECISION)?"
                    + "|(?:DECIMAL|NUMERIC)(?:\\s*\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?)");

    /**
     * Position and shape of one table in the scanned text: startIndex is inclusive and endIndex
     * exclusive. rawText is exactly that substring, covering header, separator, data rows and the
     * last row's newline when one exists.
     */
    public static final class MarkdownTableBlock {
        private final int startIndex;
        private final int endIndex;
        private final List<String> headers;
        private final int dataRowCount;
        private final String rawText;

        public MarkdownTableBlock(int startIndex, int endIndex, List<String> headers, int dataRowCount, String rawText) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.headers = headers != null ? List.copyOf(headers) : List.of();
            // dataRowCount excludes header and separator; a negative count is clamped to zero.
            this.dataRowCount = Math.max(dataRowCount, 0);
            this.rawText = rawText != null ? rawText : "";
        }

        public int getStartIndex() { return startIndex; }
        public int getEndIndex() { return endIndex; }
        public List<String> getHeaders() { return headers; }
        public int getDataRowCount() { return dataRowCount; }
        public String getRawText() { return rawText; }
    }

    /**
     * One query result as a column list plus rows keyed by column name. recencyOrder 0 is the
     * newest result and lowers the recency score as it grows; validateAnswerTables instead passes
     * the collection index.
     */
    public static final class QueryGroundingCandidate {
        private final List<String> columns;
        private final List<Map<String, Object>> rows;
        private final int recencyOrder;
        private final Set<String> decimalStringColumns;

        /**
         * List.copyOf copies the lists only; the row maps themselves are shared with the caller.
         */
        public QueryGroundingCandidate(List<String> columns, List<Map<String, Object>> rows, int recencyOrder) {
            this.columns = columns != null ? List.copyOf(columns) : List.of();
            this.rows = rows != null ? List.copyOf(rows) : List.of();
            this.recencyOrder = recencyOrder;
            // A column counts as decimal text when every non-null value is a String that survives
            // a BigDecimal round trip unchanged, and at least one such value contains a dot.
            // Example: "12.50" and "3" qualify the column; "1E3" does not, since toPlainString
            // gives "1000". A column that is null in every row has no dotted value and is
            // excluded.
            this.decimalStringColumns = this.columns.stream()
                    .filter(column -> this.rows.stream()
                            .map(row -> row.get(column))
                            .filter(Objects::nonNull)
                            .allMatch(value -> value instanceof String text && isCanonicalDecimalString(text))
                            && this.rows.stream()
                            .map(row -> row.get(column))
                            .anyMatch(value -> value instanceof String text && text.contains(".")
                                    && isCanonicalDecimalString(text)))
                    .collect(Collectors.toSet());
        }

        /**
         * Returns those decimal strings as BigDecimal so matchesQueryCell compares them
         * numerically; any other value, or null for an absent column, is returned as stored.
         */
        private Object cellValue(Map<String, Object> row, String column) {
            Object value = row.get(column);
            return decimalStringColumns.contains(column) && value instanceof String text
                    ? new BigDecimal(text)
                    : value;
        }

        public List<String> getColumns() { return columns; }
        public List<Map<String, Object>> getRows() { return rows; }
        public int getRecencyOrder() { return recencyOrder; }
    }

    /**
     * Summary before and after grounding; alignFinishResultWithGroundedSummary uses the original
     * to recognize result fields that still hold it.
     */
    public static final class FinishSummaryGrounding {
        private final String originalSummary;
        private final String groundedSummary;

        public FinishSummaryGrounding(String originalSummary, String groundedSummary) {
            this.originalSummary = originalSummary;
            this.groundedSummary = groundedSummary;
        }

        public String getOriginalSummary() { return originalSummary; }
        public String getGroundedSummary() { return groundedSummary; }
    }

    /**
     * A table paired with a candidate and its score from scoreQueryGroundingMatch;
     * groundFinishSummaryWithQueryResults keeps the highest-scoring one.
     */
    public static final class QueryGroundingMatch {
        private final MarkdownTableBlock table;
        private final QueryGroundingCandidate candidate;
        private final double score;

        public QueryGroundingMatch(MarkdownTableBlock table, QueryGroundingCandidate candidate, double score) {
            this.table = table;
            this.candidate = candidate;
            this.score = score;
        }

        public MarkdownTableBlock getTable() { return table; }
        public QueryGroundingCandidate getCandidate() { return candidate; }
        public double getScore() { return score; }
    }

    /**
     * 如果 finish 动作的 summary 表格与匹配的 SQL 查询结果不一致，则尝试用 canonical 值替换。
     */
    public FinishSummaryGrounding maybeGroundFinishSummary(AgentAction action,
                                                            AgentContext ctx,
                                                            Consumer<Map<String, Object>> eventEmitter) {
        // With no candidate steps, only the context's previousQueryResults supply candidates.
        return maybeGroundFinishSummary(action, ctx, null, eventEmitter);
    }

    /**
     * 同上，可额外指定用于收集 executeQuery 结果的步骤。
     */
    public FinishSummaryGrounding maybeGroundFinishSummary(AgentAction action,
                                                            AgentContext ctx,
                                                            List<? extends AgentStep> candidateSteps,
                                                            Consumer<Map<String, Object>> eventEmitter) {
        // Only a finish action with arguments is considered.
        if (action == null || !"finish".equals(action.getTool()) || action.getArgs() == null) {
            return null;
        }
        // A non-blank finalAnswer takes precedence, so the summary is left ungrounded.
        if (action.getArgs().get("finalAnswer") instanceof String answer && !answer.isBlank()) {
            return null;
        }
        Object summaryObj = action.getArgs().get("summary");
        if (!(summaryObj instanceof String) || ((String) summaryObj).isBlank()) {
            return null;
        }
        String originalSummary = (String) summaryObj;
        String groundedSummary = groundFinishSummaryWithQueryResults(originalSummary, ctx, candidateSteps);
        // null means nothing changed: no table, no candidate, a rejected match or identical text.
        if (groundedSummary == null || groundedSummary.isBlank() || Objects.equals(groundedSummary, originalSummary)) {
            return null;
        }
        // The action receives a copy of its arguments with the grounded summary under the same
        // key, leaving the previous map object unchanged.
        Map<String, Object> groundedArgs = new LinkedHashMap<>(action.getArgs());
        groundedArgs.put("summary", groundedSummary);
        action.setArgs(groundedArgs);
        if (eventEmitter != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("type", "finish_summary_grounded");
            // The event is only built and delivered when an eventEmitter is given; its payload is
            // an immutable Map.of.
            event.put("data", Map.of(
                    "reason", "latest_query_result_table_replaced",
                    "changed", true
            ));
            eventEmitter.accept(event);
        }
        log.info("[ReAct] Grounded finish summary with canonical query result table");
        // The returned pair is what alignFinishResultWithGroundedSummary expects as its grounding
        // argument.
        return new FinishSummaryGrounding(originalSummary, groundedSummary);
    }

    /**
     * 将二次校准后的摘要同步到最终结果的字段。
     */
    public Map<String, Object> alignFinishResultWithGroundedSummary(Map<String, Object> result,
                                                                     FinishSummaryGrounding grounding) {
        // Without a grounding the result is returned as given, possibly null.
        if (result == null || grounding == null) {
            return result;
        }
        Map<String, Object> aligned = new LinkedHashMap<>(result);
        // Each of finalAnswer, summary and result is replaced when it is missing, not a String,
        // blank, or still equal to the original summary; a field that already holds different text
        // is kept. Example: a finalAnswer of "see table" stays, while a summary equal to the
        // original is swapped.
        Object finalAnswer = aligned.get("finalAnswer");
        if (!(finalAnswer instanceof String) || ((String) finalAnswer).isBlank()
                || Objects.equals(finalAnswer, grounding.getOriginalSummary())) {
            aligned.put("finalAnswer", grounding.getGroundedSummary());
        }
        Object summary = aligned.get("summary");
        if (!(summary instanceof String) || ((String) summary).isBlank()
                || Objects.equals(summary, grounding.getOriginalSummary())) {
            aligned.put("summary", grounding.getGroundedSummary());
        }
        Object resultText = aligned.get("result");
        if (!(resultText instanceof String) || ((String) resultText).isBlank()
                || Objects.equals(resultText, grounding.getOriginalSummary())) {
            aligned.put("result", grounding.getGroundedSummary());
        }
        // The flag is set whenever a grounding was supplied, even if no field was replaced.
        aligned.put("summaryCalibrated", true);
        return aligned;
    }

    /**
     * 用最匹配的查询结果矫正摘要中的数据表格。
     */
    public String groundFinishSummaryWithQueryResults(String summary, AgentContext ctx) {
        // Without candidate steps, only previousQueryResults from the context are searched.
        return groundFinishSummaryWithQueryResults(summary, ctx, null);
    }

    /**
     * Returns the input unchanged when it is blank, has no table or no candidates, or when the
     * best match is rejected. At most one table, the best-scoring one, is replaced per call.
     */
    public String groundFinishSummaryWithQueryResults(String summary,
                                                       AgentContext ctx,
                                                       List<? extends AgentStep> candidateSteps) {
        if (summary == null || summary.isBlank()) {
            return summary;
        }
        // Offsets from extractMarkdownTableBlocks refer to this LF-only text, which the final
        // splice relies on.
        String normalizedSummary = summary.replace("\r\n", "\n");
        List<MarkdownTableBlock> tables = extractMarkdownTableBlocks(normalizedSummary);
        if (tables.isEmpty()) {
            return summary;
        }
        List<QueryGroundingCandidate> candidates = collectQueryGroundingCandidates(ctx, candidateSteps);
        if (candidates.isEmpty()) {
            return summary;
        }
        // Every table is scored against every candidate. The strict comparison keeps the earliest
        // pair on ties: the earlier table, then the newer candidate.
        QueryGroundingMatch bestMatch = null;
        for (MarkdownTableBlock table : tables) {
            for (QueryGroundingCandidate candidate : candidates) {
                double score = scoreQueryGroundingMatch(table, candidate);
                if (bestMatch == null || score > bestMatch.getScore()) {
                    bestMatch = new QueryGroundingMatch(table, candidate, score);
                }
            }
        }
        // Rejecting here returns the original summary, CRLF endings included.
        if (!shouldApplyQueryGrounding(bestMatch, tables.size(), candidates.size())) {
            return summary;
        }
        // A table that already has data rows keeps its length, capped by the query's row count; a
        // header-only table receives all rows. Example: 3 table rows and 10 query rows render 3
        // rows.
        int rowLimit = bestMatch.getTable().getDataRowCount() > 0
                ? Math.min(bestMatch.getTable().getDataRowCount(), bestMatch.getCandidate().getRows().size())
                : bestMatch.getCandidate().getRows().size();
        // Display and lookup use the same list, so headers in the rendered table are the query's
        // column names, not the summary's wording.
        List<String> displayColumns = chooseGroundedTableDisplayColumns(bestMatch);
        String canonicalTable = renderMarkdownTable(displayColumns, displayColumns,
                bestMatch.getCandidate().getRows(), rowLimit);

        String tableText = bestMatch.getTable().getRawText();
        // Keeps the block terminated by a newline when the original one was, so the following text
        // does not join the last row.
        if (tableText.endsWith("\n") && !canonicalTable.endsWith("\n")) {
            canonicalTable = canonicalTable + "\n";
        }
        String groundedSummary = normalizedSummary;
        // Differences only in the amount of whitespace do not trigger a rewrite. A missing space
        // around a pipe still does, because runs are collapsed to one space rather than removed.
        // When the texts are equal, the LF-normalized text is still returned.
        if (!normalizeMultilineText(tableText).equals(normalizeMultilineText(canonicalTable))) {
            // Only the chosen block is replaced; text around it and any other tables are kept.
            groundedSummary = normalizedSummary.substring(0, bestMatch.getTable().getStartIndex())
                    + canonicalTable
                    + normalizedSummary.substring(bestMatch.getTable().getEndIndex());
        }
        return groundedSummary;
    }

    /**
     * Without source declarations, every table is matched by its headers against all cited
     * receipts.
     */
    public List<String> validateAnswerTables(String answer, Set<String> resultRefs, List<? extends AgentStep> steps) {
        return validateAnswerTables(answer, resultRefs, steps, List.of());
    }

    /**
     * 校验答案中的表格与所引用的 SQL 回执一致。
     */
    public List<String> validateAnswerTables(String answer,
                                              Set<String> resultRefs,
                                              List<? extends AgentStep> steps,
                                              List<?> sourceDeclarations) {
        // Receipt coverage is required by default.
        return validateAnswerTables(answer, resultRefs, steps, sourceDeclarations, true);
    }

    /**
     * requireReceiptCoverage 为 false 时，不要求表格所引回执均已收集到。
     */
    public List<String> validateAnswerTables(String answer,
                                              Set<String> resultRefs,
                                              List<? extends AgentStep> steps,
                                              List<?> sourceDeclarations,
                                              boolean requireReceiptCoverage) {
        List<MarkdownTableBlock> tables = extractMarkdownTableBlocks(answer);
        // SQL is parsed for percentage-point columns only when some table shows a percent sign;
        // otherwise every candidate gets an empty set.
        boolean hasPercentageDisplay = tables.stream()
                .anyMatch(tableBlock -> tableBlock.getRawText().contains("%"));
        List<QueryGroundingCandidate> candidates = new ArrayList<>();
        // Identity maps tie each candidate object to its resultRef and to its percentage-point
        // columns.
        Map<QueryGroundingCandidate, String> candidateRefs = new IdentityHashMap<>();
        Map<QueryGroundingCandidate, Set<String>> percentagePointColumns = new IdentityHashMap<>();
        Set<String> collectedRefs = new HashSet<>();
        // Any successful, unblocked step with a Map result is scanned, whatever its tool.
        for (AgentStep step : steps) {
            if (step.getObservation() == null
                    || !step.getObservation().isSuccess()
                    || step.getObservation().isBlocked()
                    || !(step.getObservation().getResult() instanceof Map<?, ?> result)) {
                continue;
            }
            // The step result and each Map in its "queries" list are all treated as receipts, so a
            // batch step can contribute several.
            List<Map<?, ?>> results = new ArrayList<>();
            results.add(result);
            if (result.get("queries") instanceof List<?> queries) {
                for (Object query : queries) {
                    if (query instanceof Map<?, ?> receipt) {
                        results.add(receipt);
                    }
                }
            }
            for (Map<?, ?> receipt : results) {
                // A receipt is taken only if its resultRef is cited, has not been seen earlier,
                // and DeliverableTrackerUpdater.hasCompleteQueryReceipt accepts it. The first
                // occurrence across steps wins.
                if (receipt.get("resultRef") instanceof String ref
                        && resultRefs.contains(ref)
                        && !collectedRefs.contains(ref)
                        && DeliverableTrackerUpdater.hasCompleteQueryReceipt(receipt)) {
                    // The ref counts as collected before the candidate is built. A complete
                    // receipt without usable columns or rows therefore satisfies coverage yet adds
                    // no candidate.
                    collectedRefs.add(ref);
                    // The collection index serves as recencyOrder; it plays no part in validation.
                    QueryGroundingCandidate candidate = buildQueryGroundingCandidate(castObjectMap(receipt), candidates.size());
                    if (candidate != null) {
                        candidates.add(candidate);
                        candidateRefs.put(candidate, (String) receipt.get("resultRef"));
                        percentagePointColumns.put(candidate, hasPercentageDisplay
                                ? findPercentagePointColumns(receipt, candidate.getColumns())
                                : Set.of());
                    }
                }
            }
        }
        // One entry per problem; an empty list means every table passed.
        List<String> gaps = new ArrayList<>();
        for (int tableIndex = 0; tableIndex < tables.size(); tableIndex++) {
            MarkdownTableBlock table = tables.get(tableIndex);
            // Declarations are tied to a table when their "text" contains its trimmed header line
            // verbatim. Example: a declaration whose text includes "| 城市 | 销量 |" applies to the
            // table with that header row.
            String headerLine = table.getRawText().lines().findFirst().orElse("").trim();
            List<Map<?, ?>> tableDeclarations = sourceDeclarations.stream()
                    .filter(item -> item instanceof Map<?, ?>)
                    .<Map<?, ?>>map(item -> (Map<?, ?>) item)
                    .filter(item -> Objects.toString(item.get("text"), "").contains(headerLine))
                    .toList();
            // A table whose declarations are all marked "unverified" is skipped; a table with no
            // declarations is still checked.
            if (!tableDeclarations.isEmpty()
                    && tableDeclarations.stream().allMatch(item -> "unverified".equals(item.get("status")))) {
                continue;
            }
            // Declarations may repeat the same derivedColumns or derivedRows set, but two
            // different sets for one table are a conflict. Elements are cast to String and Number;
            // derivedRows are 0-based data-row indexes excluding the header.
            List<Set<String>> derivedColumnSets = tableDeclarations.stream()
                    .filter(item -> item.get("derivedColumns") instanceof List)
                    .map(item -> ((List<?>) item.get("derivedColumns")).stream()
                            .map(String.class::cast)
                            .collect(Collectors.toSet()))
                    .distinct()
                    .toList();
            List<Set<Integer>> derivedRowSets = tableDeclarations.stream()
                    .filter(item -> item.get("derivedRows") instanceof List)
                    .map(item -> ((List<?>) item.get("derivedRows")).stream()
                            .map(row -> ((Number) row).intValue())
                            .collect(Collectors.toSet()))
                    .distinct()
                    .toList();
            if (derivedColumnSets.size() > 1 || derivedRowSets.size() > 1) {
                gaps.add("表格 " + (tableIndex + 1) + " 存在互相冲突的派生行列声明");
                continue;
            }
            Set<String> derivedColumns = derivedColumnSets.isEmpty() ? Set.of() : derivedColumnSets.getFirst();
            Set<Integer> derivedRows = derivedRowSets.isEmpty() ? Set.of() : derivedRowSets.getFirst();
            // Only non-derived headers have to be found among query columns.
            List<String> sourcedHeaders = table.getHeaders().stream()
                    .filter(header -> !derivedColumns.contains(header))
                    .toList();
            // cellBindings from all matching declarations are concatenated. Each is a map read
            // later for row, column, resultRef, sourceRow and sourceColumn.
            List<Map<?, ?>> cellBindings = tableDeclarations.stream()
                    .filter(item -> item.get("cellBindings") instanceof List<?>)
                    .flatMap(item -> ((List<?>) item.get("cellBindings")).stream())
                    .<Map<?, ?>>map(item -> (Map<?, ?>) item)
                    .toList();
            // columnMap maps a displayed header to a query column; distinct maps from different
            // declarations conflict.
            List<Map<?, ?>> mappings = tableDeclarations.stream()
                    .filter(item -> item.get("columnMap") instanceof Map<?, ?>)
                    .<Map<?, ?>>map(item -> (Map<?, ?>) item.get("columnMap"))
                    .distinct()
                    .toList();
            if (mappings.size() > 1) {
                gaps.add("表格 " + (tableIndex + 1) + " 存在互相冲突的列映射");
                continue;
            }
            Map<?, ?> mapping = mappings.isEmpty() ? Map.of() : mappings.getFirst();
            // A cell cannot be both derived and sourced: no mapped header or bound column may be a
            // derived column, and no binding may sit on a derived row.
            if (mapping.keySet().stream().anyMatch(derivedColumns::contains)
                    || cellBindings.stream().anyMatch(binding -> derivedColumns.contains(binding.get("column"))
                    || derivedRows.contains(((Number) binding.get("row")).intValue()))) {
                gaps.add("表格 " + (tableIndex + 1) + " 的派生行列与来源绑定跨声明冲突；同一单元格不能同时声明为派生和查询原值");
                continue;
            }
            // When a header is both mapped and bound, both must name the same source column.
            if (cellBindings.stream().anyMatch(binding -> mapping.containsKey(binding.get("column"))
                    && !Objects.equals(mapping.get(binding.get("column")), binding.get("sourceColumn")))) {
                gaps.add("表格 " + (tableIndex + 1) + " 的 columnMap 与 cellBindings 指向不同来源列；请统一来源声明");
                continue;
            }
            // Every declaration reaching this point must carry a resultRefs list. Their union
            // limits which receipts feed this table.
            Set<String> tableRefs = tableDeclarations.stream()
                    .flatMap(item -> ((List<?>) item.get("resultRefs")).stream())
                    .map(String.class::cast)
                    .collect(Collectors.toSet());
            // Fails when a cited receipt was never collected, e.g. it appears in no step or is
            // incomplete.
            if (requireReceiptCoverage && !collectedRefs.containsAll(tableRefs)) {
                gaps.add("表格 " + (tableIndex + 1) + " 所引回执的完整内容未进入校验；请恢复已有执行结果，不要重复执行成功的 SQL");
                continue;
            }
            // With no declarations, every collected candidate is a source; otherwise only those
            // whose ref the declarations cite.
            List<QueryGroundingCandidate> tableSources = candidates.stream()
                    .filter(candidate -> tableDeclarations.isEmpty() || tableRefs.contains(candidateRefs.get(candidate)))
                    .toList();
            // The ordinal flag lets the numeric checks ignore a 1, 2, 3… first column.
            boolean ordinal = hasOrdinalFirstColumn(table, tableSources, mapping.keySet());
            // Cell bindings are checked only once some receipt was collected. With bindings and no
            // columnMap, the row matching below is skipped; with a columnMap it runs as a second
            // check.
            if (!cellBindings.isEmpty()) {
                if (!collectedRefs.isEmpty()) {
                    gaps.addAll(validateCellBoundTable(table, tableIndex, cellBindings, candidates,
                            candidateRefs, percentagePointColumns, derivedColumns, derivedRows, ordinal));
                }
                if (mapping.isEmpty()) {
                    continue;
                }
            }
            // A candidate qualifies when it covers every sourced header: by normalized name
            // without a columnMap, or by the mapped name with one. With a columnMap, a non-derived
            // header missing from it looks up null and excludes every candidate.
            List<QueryGroundingCandidate> matches = tableSources.stream()
                    .filter(candidate -> mapping.isEmpty()
                            ? sourcedHeaders.stream().allMatch(header -> candidate.getColumns().stream()
                            .anyMatch(column -> normalizeTableToken(column).equals(normalizeTableToken(header))))
                            : sourcedHeaders.stream().allMatch(header -> candidate.getColumns().contains(mapping.get(header))))
                    .toList();
            if (matches.isEmpty()) {
                // A two-column field/value table cannot match by headers, so it is checked row by
                // row against one single-row receipt instead.
                if (mapping.isEmpty() && isFieldValueTable(table, tableSources)) {
                    gaps.addAll(validateFieldValueTable(table, tableIndex, tableSources, percentagePointColumns, derivedRows));
                    continue;
                }
                // The table counts as numeric if any data cell, ordinal column aside, parses as a
                // number after stripping bold, code marks, thousands commas, percent signs and ×.
                boolean numeric = table.getRawText().lines().skip(2)
                        .map(this::parseMarkdownTableCells)
                        .anyMatch(rowCells -> rowCells.stream()
                                .skip(ordinal ? 1 : 0)
                                .anyMatch(cell -> toBigDecimalOrNull(cell.replace("**", "")
                                        .replace("`", "").replace(",", "").replace("%", "")
                                        .replace("×", "")) != null));
                // A purely textual table without a columnMap passes when no candidate covers its
                // headers; so does any table when no receipt was collected.
                if (!collectedRefs.isEmpty() && (numeric || !mapping.isEmpty())) {
                    gaps.add("表格 " + (tableIndex + 1) + " 的表头无法对应引用结果；请保留表头，"
                            + "用完整表头行和 columnMap 显式映射真实查询列，不能猜测列关系；判定等派生列"
                            + "用 derivedColumns 单独声明，不要删除原列");
                }
                continue;
            }
            // Pool of query rows from all matching candidates, each projected onto the sourced
            // headers in order and flagged with its percentage-point columns.
            List<List<QueryCell>> remaining = new ArrayList<>();
            for (QueryGroundingCandidate candidate : matches) {
                // orElseThrow cannot fire here, because the filter above kept only candidates with
                // a match for every header.
                List<String> columns = sourcedHeaders.stream()
                        .map(header -> mapping.isEmpty()
                                ? candidate.getColumns().stream()
                                .filter(column -> normalizeTableToken(column)
                                        .equals(normalizeTableToken(header)))
                                .findFirst().orElseThrow()
                                : (String) mapping.get(header))
                        .toList();
                Set<String> points = percentagePointColumns.get(candidate);
                candidate.getRows().forEach(row -> remaining.add(columns.stream()
                        .map(column -> new QueryCell(candidate.cellValue(row, column), points.contains(column)))
                        .toList()));
            }
            // Each non-derived data row (lines from index 2) must match an unused pool row, which
            // is then removed. Order is free and the table may show a subset, but a repeated table
            // row needs a repeated result row. Example: results A, B, C accept table rows C, A,
            // but reject A, A.
            boolean valid = true;
            List<String> lines = table.getRawText().lines().toList();
            for (int row = 2; row < lines.size(); row++) {
                if (derivedRows.contains(row - 2)) {
                    continue;
                }
                List<String> cells = parseMarkdownTableCells(lines.get(row));
                List<QueryCell> matchingRow = remaining.stream()
                        .filter(candidateRow -> {
                            // A row whose cell count differs from the header count never matches.
                            if (cells.size() != table.getHeaders().size()) {
                                return false;
                            }
                            for (int col = 0; col < candidateRow.size(); col++) {
                                QueryCell cell = candidateRow.get(col);
                                // Headers are located by first occurrence, so duplicate header
                                // names all read the first such column.
                                int displayColumn = table.getHeaders().indexOf(sourcedHeaders.get(col));
                                if (!matchesQueryCell(cells.get(displayColumn), cell.value(), cell.percentagePoints())) {
                                    return false;
                                }
                            }
                            return true;
                        }).findFirst().orElse(null);
                // The first unmatched row ends the check with a single gap for the table.
                if (matchingRow == null) {
                    valid = false;
                    break;
                }
                remaining.remove(matchingRow);
            }
            if (!valid) {
                gaps.add("表格 " + (tableIndex + 1) + " 的数据行与引用回执不符；请按真实结果修正，"
                        + "不要仅改引用或删除数据行；合计等派生行用 derivedRows（从0开始且不含表头）单独声明");
            }
        }
        return gaps;
    }

    /**
     * A pool cell: the query value, plus whether its column already holds percentage points, so
     * "12.5%" is compared with 12.5 rather than 0.125.
     */
    private record QueryCell(Object value, boolean percentagePoints) {
    }

    /**
     * True when the first header reads like a sequence label, is not mapped and is not itself a
     * query column, and every data row, derived ones included, starts with its 1-based position.
     * Example: first cells "1", "2", "3" qualify; "1", "3" do not; a header-only table never does.
     */
    private boolean hasOrdinalFirstColumn(MarkdownTableBlock table,
                                           List<QueryGroundingCandidate> sources,
                                           Set<?> mappedHeaders) {
        String first = table.getHeaders().getFirst();
        String label = normalizeTableToken(first);
        if (!Set.of("序号", "步骤", "#", "no", "no.", "step", "index").contains(label)
                || mappedHeaders.contains(first)
                || sources.stream().anyMatch(source -> source.getColumns().stream()
                .anyMatch(column -> normalizeTableToken(column).equals(label)))) {
            return false;
        }
        List<List<String>> rows = table.getRawText().lines().skip(2)
                .map(this::parseMarkdownTableCells).toList();
        if (rows.isEmpty()) {
            return false;
        }
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row).isEmpty() || !rows.get(row).getFirst()
                    .replace("**", "").replace("`", "").trim()
                    .equals(Integer.toString(row + 1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-insensitive match of a field label written plain, in backticks or in bold, e.g.
     * "**Amount**" matches column "amount".
     */
    private boolean matchesFieldLabel(String label, String column) {
        return label.equalsIgnoreCase(column)
                || label.equalsIgnoreCase("`" + column + "`")
                || label.equalsIgnoreCase("**" + column + "**");
    }

    /**
     * A field/value table has exactly two headers, at least one data row and a value-style second
     * header. It also needs either a field-style first header or a first cell naming some source
     * column.
     */
    private boolean isFieldValueTable(MarkdownTableBlock table, List<QueryGroundingCandidate> sources) {
        if (sources.isEmpty() || table.getHeaders().size() != 2 || table.getDataRowCount() == 0) {
            return false;
        }
        String fieldHeader = table.getHeaders().getFirst().toLowerCase(Locale.ROOT);
        String valueHeader = table.getHeaders().getLast().toLowerCase(Locale.ROOT);
        return Set.of("值", "数值", "实际值", "value", "actual value").contains(valueHeader)
                && (Set.of("字段", "属性", "指标", "field", "column", "property", "attribute", "key")
                .contains(fieldHeader)
                || table.getRawText().lines().skip(2).map(this::parseMarkdownTableCells)
                .anyMatch(row -> !row.isEmpty() && sources.stream().anyMatch(source -> source.getColumns().stream()
                        .anyMatch(column -> matchesFieldLabel(row.getFirst(), column)))));
    }

    /**
     * The field/value rows must all resolve to exactly one candidate that has a single row. Each
     * non-derived row then compares its value cell with that row's field, and a field used twice
     * is reported once per repeat.
     */
    private List<String> validateFieldValueTable(MarkdownTableBlock table,
                                                  int tableIndex,
                                                  List<QueryGroundingCandidate> sources,
                                                  Map<QueryGroundingCandidate, Set<String>> percentagePointColumns,
                                                  Set<Integer> derivedRows) {
        List<List<String>> rows = table.getRawText().lines().skip(2)
                .map(this::parseMarkdownTableCells).toList();
        List<List<String>> sourcedRows = IntStream.range(0, rows.size())
                .filter(rowIndex -> !derivedRows.contains(rowIndex))
                .mapToObj(rows::get)
                .toList();
        // A source qualifies only if every non-derived row has exactly two cells and its label
        // matches exactly one column. Labels matching two columns that differ only in case
        // disqualify the source.
        List<QueryGroundingCandidate> matches = sources.stream()
                .filter(source -> sourcedRows.stream().allMatch(row -> row.size() == 2
                        && source.getColumns().stream()
                        .filter(column -> matchesFieldLabel(row.getFirst(), column))
                        .count() == 1))
                .toList();
        if (matches.size() != 1 || matches.getFirst().getRows().size() != 1) {
            return List.of("表格 " + (tableIndex + 1) + " 是字段/值转置表，但字段无法唯一对应一个单行回执；"
                    + "请保留原表头和数据行，在完整表头声明中用 cellBindings 指定每个值的 "
                    + "resultRef/sourceRow/sourceColumn，不要改成源列平铺，也不要用 columnMap 将字段/值表头映射为源列");
        }
        QueryGroundingCandidate source = matches.getFirst();
        Map<String, Object> sourceRow = source.getRows().getFirst();
        Set<String> fields = new HashSet<>();
        List<String> gaps = new ArrayList<>();
        for (int row = 0; row < rows.size(); row++) {
            if (derivedRows.contains(row)) {
                continue;
            }
            List<String> cells = rows.get(row);
            // Cannot fail for a non-derived row, since the filter above already required a match.
            String column = source.getColumns().stream()
                    .filter(name -> matchesFieldLabel(cells.getFirst(), name)).findFirst().orElseThrow();
            if (!fields.add(column)) {
                gaps.add("表格 " + (tableIndex + 1) + " 的转置字段重复：" + column
                        + "；不能重复消费同一来源字段");
                continue;
            }
            // A field absent from the source row is reported as a mismatch.
            if (!sourceRow.containsKey(column) || !matchesQueryCell(cells.get(1), source.cellValue(sourceRow, column),
                    percentagePointColumns.get(source).contains(column))) {
                gaps.add(cellMismatch(tableIndex, row, table.getHeaders().get(1), column));
            }
        }
        return gaps;
    }

    /**
     * row is the 0-based data-row index and column the displayed header; the message asks for that
     * single cell to be corrected.
     */
    private String cellMismatch(int tableIndex, int row, String column, String sourceColumn) {
        return "表格 " + (tableIndex + 1) + " 的单元格 row=" + row + "、column=" + column
                + " 与来源列 " + sourceColumn + " 的真实值不符；请修正该单元格，保留其余表格、SQL 和正文。"
                + "单位、日期换算或其他解释请移至正文并说明验证情况，不能只因数值前缀相同就视为整格已核验";
    }

    /**
     * Works in two passes. First, every binding must point to a valid, unused cell and source
     * coordinate, and its value is compared. Then every numeric-looking cell outside derived rows,
     * derived columns and the ordinal column must have been bound. Structural problems produce one
     * combined gap; value mismatches produce one gap per binding.
     */
    private List<String> validateCellBoundTable(MarkdownTableBlock table,
                                                 int tableIndex,
                                                 List<Map<?, ?>> cellBindings,
                                                 List<QueryGroundingCandidate> candidates,
                                                 Map<QueryGroundingCandidate, String> candidateRefs,
                                                 Map<QueryGroundingCandidate, Set<String>> percentagePointColumns,
                                                 Set<String> derivedColumns,
                                                 Set<Integer> derivedRows,
                                                 boolean ordinal) {
        List<List<String>> rows = table.getRawText().lines().skip(2)
                .map(this::parseMarkdownTableCells).toList();
        // Keys are "row:columnIndex"; a second binding to the same cell invalidates the set.
        Set<String> bound = new HashSet<>();
        List<String> gaps = new ArrayList<>();
        boolean valid = true;
        for (Map<?, ?> binding : cellBindings) {
            int row = ((Number) binding.get("row")).intValue();
            // Yields -1 when the binding's column is not a header, which fails the range check
            // below.
            int column = table.getHeaders().indexOf(binding.get("column"));
            int sourceRow = ((Number) binding.get("sourceRow")).intValue();
            String sourceColumn = (String) binding.get("sourceColumn");
            // resultRefs are unique among candidates, because collection skips repeated refs.
            QueryGroundingCandidate source = candidates.stream()
                    .filter(candidate -> Objects.equals(candidateRefs.get(candidate), binding.get("resultRef")))
                    .findFirst().orElse(null);
            if (row < 0 || row >= rows.size() || column < 0 || column >= rows.get(row).size()
                    || derivedRows.contains(row) || derivedColumns.contains(binding.get("column"))
                    || source == null || sourceRow < 0 || sourceRow >= source.getRows().size()
                    || !source.getColumns().contains(sourceColumn) || !bound.add(row + ":" + column)) {
                valid = false;
                continue;
            }
            if (!matchesQueryCell(rows.get(row).get(column), source.cellValue(source.getRows().get(sourceRow), sourceColumn),
                    percentagePointColumns.get(source).contains(sourceColumn))) {
                gaps.add(cellMismatch(tableIndex, row, table.getHeaders().get(column), sourceColumn));
            }
        }
        for (int row = 0; row < rows.size(); row++) {
            if (derivedRows.contains(row)) {
                continue;
            }
            for (int column = ordinal ? 1 : 0; column < rows.get(row).size(); column++) {
                // A row may have more cells than headers. Those extra cells are still checked, yet
                // no binding can target them.
                if (column < table.getHeaders().size()
                        && derivedColumns.contains(table.getHeaders().get(column))) {
                    continue;
                }
                String cell = rows.get(row).get(column).replace("**", "").replace("`", "")
                        .replace(",", "").replace("%", "").replace("×", "");
                if (toBigDecimalOrNull(cell) != null && !bound.contains(row + ":" + column)) {
                    valid = false;
                }
            }
        }
        if (!valid) {
            gaps.add("表格 " + (tableIndex + 1) + " 的 cellBindings 存在冲突、缺少数值绑定或来源坐标无效；"
                    + "请保留完整表格并修正绑定；派生列用 derivedColumns、合计等派生行用 derivedRows"
                    + "（从0开始且不含表头）单独声明");
        }
        return gaps;
    }

    /**
     * Collects the columns whose SQL expression already multiplies a ratio by 100. It needs a
     * parsable single SELECT (parentheses allowed) with exactly one item per result column; item i
     * counts only when its alias equals column i ignoring case and that name is unique. SELECT *,
     * unions, an explicit resultComplete of false, or any parse or runtime error give an empty
     * set. A "%" cell is then compared against the value times 100.
     */
    private Set<String> findPercentagePointColumns(Map<?, ?> receipt, List<String> columns) {
        if (!(receipt.get("sql") instanceof String sql) || sql.isBlank()
                || Boolean.FALSE.equals(receipt.get("resultComplete"))) {
            return Set.of();
        }
        try {
            Statement statement = CCJSqlParserUtil.parse(sql);
            while (statement instanceof ParenthesedSelect parenthesed) {
                statement = parenthesed.getSelect();
            }
            if (!(statement instanceof PlainSelect select)
                    || select.getSelectItems().size() != columns.size()) {
                return Set.of();
            }
            Set<String> points = new HashSet<>();
            for (int i = 0; i < columns.size(); i++) {
                SelectItem<?> item = select.getSelectItems().get(i);
                String column = columns.get(i);
                if (column.equalsIgnoreCase(item.getUnquotedAliasName())
                        && columns.stream().filter(column::equalsIgnoreCase).count() == 1
                        && isPercentagePointExpression(item.getExpression())) {
                    points.add(column);
                }
            }
            return points;
        } catch (JSQLParserException | RuntimeException ignored) {
            return Set.of();
        }
    }

    /**
     * Accepts 100 × (a / b), (a / b) × 100 and (100 × a) / b after unwrapping. Example: ROUND((x /
     * y) * 100, 2) qualifies; x / y alone does not.
     */
    private boolean isPercentagePointExpression(Expression expression) {
        expression = unwrapScaleExpression(expression);
        if (expression instanceof Multiplication multiplication) {
            Expression left = multiplication.getLeftExpression();
            Expression right = multiplication.getRightExpression();
            return (isHundred(left) && unwrapScaleExpression(right) instanceof Division)
                    || (unwrapScaleExpression(left) instanceof Division && isHundred(right));
        }
        if (expression instanceof Division division
                && unwrapScaleExpression(division.getLeftExpression()) instanceof Multiplication numerator) {
            return isHundred(numerator.getLeftExpression()) || isHundred(numerator.getRightExpression());
        }
        return false;
    }

    /**
     * Repeatedly strips one-element parentheses, numeric casts, and ROUND with one or two
     * arguments (keeping the first), until none applies. Example: CAST(ROUND((x / y) * 100, 2) AS
     * DOUBLE) reduces to (x / y) * 100.
     */
    private Expression unwrapScaleExpression(Expression expression) {
        while (true) {
            if (expression instanceof ParenthesedExpressionList<?> parenthesed && parenthesed.size() == 1) {
                expression = (Expression) parenthesed.getFirst();
            } else if (expression instanceof CastExpression cast && isNumericScaleCast(cast)) {
                expression = cast.getLeftExpression();
            } else if (expression instanceof Function function
                    && "ROUND".equalsIgnoreCase(function.getName())
                    && function.getParameters() != null && !function.getParameters().isEmpty()
                    && function.getParameters().size() <= 2) {
                expression = (Expression) function.getParameters().getFirst();
            } else {
                return expression;
            }
        }
    }

    /**
     * The entire type text must be numeric, so casts to text or date types are not unwrapped.
     */
    private boolean isNumericScaleCast(CastExpression cast) {
        return cast.getColDataType() != null
                && NUMERIC_SCALE_CAST.matcher(cast.getColDataType().toString().trim()).matches();
    }

    /**
     * Recognizes a literal equal to 100 (100, 100.0, 100.00), also inside parentheses and numeric
     * casts. A DECIMAL(p, s) cast needs at least three integer digits: DECIMAL(4,2) fails,
     * DECIMAL(5,2) passes, and DECIMAL(5) counts as scale 0.
     */
    private boolean isHundred(Expression expression) {
        if (expression instanceof ParenthesedExpressionList<?> parenthesed && parenthesed.size() == 1) {
            return isHundred(parenthesed.getFirst());
        }
        if (expression instanceof CastExpression cast && isNumericScaleCast(cast)) {
            Matcher type = NUMERIC_SCALE_CAST.matcher(cast.getColDataType().toString().trim());
            if (type.matches() && type.group(1) != null) {
                int precision = Integer.parseInt(type.group(1));
                int scale = type.group(2) != null ? Integer.parseInt(type.group(2)) : 0;
                if (precision - scale < 3) {
                    return false;
                }
            }
            return isHundred(cast.getLeftExpression());
        }
        return (expression instanceof LongValue || expression instanceof DoubleValue)
                && new BigDecimal(expression.toString()).compareTo(BigDecimal.valueOf(100)) == 0;
    }

    /**
     * True only when the text is exactly BigDecimal's plain form: "0.50" passes, while "+1.5",
     * "1E2" and " 1.5" fail.
     */
    private static boolean isCanonicalDecimalString(String value) {
        try {
            return new BigDecimal(value).toPlainString().equals(value);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Compares a displayed cell with a query value. A null matches empty text or common
     * placeholders; otherwise the formatted value is tried first, then a numeric comparison that
     * accepts rounding to the shown scale. Example: value 0.12345 shown as "12.35%" becomes
     * 12.345, which rounds HALF_UP to 12.35.
     */
    private boolean matchesQueryCell(String text, Object value, boolean percentagePoints) {
        String plain = text.replace("**", "").replace("`", "").trim();
        if (value == null) {
            return plain.isEmpty() || plain.equals("（空）") || plain.equals("(空)")
                    || plain.equals("空") || plain.equalsIgnoreCase("NULL")
                    || plain.equals("-") || plain.equals("—") || plain.equalsIgnoreCase("N/A");
        }
        // A trailing multiplier sign is dropped, so "1.5×" is compared as 1.5.
        if (plain.endsWith("×")) {
            plain = plain.substring(0, plain.length() - 1);
        }
        // Uses the same formatting and escaping as renderMarkdownTable, so a cell written by
        // grounding matches exactly.
        if (plain.equals(escapeMarkdownTableCell(formatGroundingValue(value)))) {
            return true;
        }
        if (!(value instanceof Number) && !(value instanceof String)) {
            return false;
        }
        if (value instanceof String s) {
            // 规范小数字符串按数值比较，其余字符串按文本比较
            BigDecimal decimal = toBigDecimalOrNull(s);
            // Strings other than canonical decimals with a fractional part compare as text after
            // commas are removed from the cell; e.g. "007" does not match "7".
            if (decimal == null || decimal.scale() <= 0 || !decimal.toPlainString().equals(s)) {
                return plain.replace(",", "").equals(s);
            }
        }
        try {
            boolean percent = plain.endsWith("%");
            // An unparsable cell throws NumberFormatException and counts as a mismatch.
            BigDecimal shown = new BigDecimal((percent ? plain.substring(0, plain.length() - 1) : plain)
                    .replace(",", ""));
            BigDecimal actual = new BigDecimal(value.toString());
            if (percent && !percentagePoints) {
                actual = actual.multiply(BigDecimal.valueOf(100));
            }
            // Exact numeric equality ignores trailing zeros. Otherwise the value is rounded
            // HALF_UP to the cell's scale (never below zero), so 1234.56 matches both "1235" and
            // "1,234.6".
            return actual.compareTo(shown) == 0
                    || actual.setScale(Math.max(0, shown.scale()), RoundingMode.HALF_UP)
                    .compareTo(shown) == 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Scans line by line, splitting on '\n' only, so offsets are character indexes in the given
     * text. A block starts at a line with an unescaped pipe followed by a separator line with the
     * same cell count, then takes every following line that contains such a pipe. The first other
     * line ends the block and is not included. When a candidate fails, scanning resumes at the
     * next line.
     */
    public List<MarkdownTableBlock> extractMarkdownTableBlocks(String text) {
        List<MarkdownTableBlock> blocks = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return blocks;
        }
        int cursor = 0;
        while (cursor < text.length()) {
            int lineEnd = text.indexOf('\n', cursor);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String headerLine = text.substring(cursor, lineEnd);
            int nextLineStart = lineEnd < text.length() ? lineEnd + 1 : text.length();
            // A header on the last line cannot have a separator after it.
            if (!looksLikeMarkdownTableLine(headerLine) || nextLineStart >= text.length()) {
                cursor = nextLineStart;
                continue;
            }
            int separatorEnd = text.indexOf('\n', nextLineStart);
            if (separatorEnd < 0) {
                separatorEnd = text.length();
            }
            String separatorLine = text.substring(nextLineStart, separatorEnd);
            if (!looksLikeMarkdownTableSeparatorLine(separatorLine)) {
                cursor = nextLineStart;
                continue;
            }
            List<String> headers = parseMarkdownTableCells(headerLine);
            // On a cell-count mismatch, the separator line is tried next as a possible header.
            if (headers.size() != parseMarkdownTableCells(separatorLine).size()) {
                cursor = nextLineStart;
                continue;
            }
            // Block ends include the line's newline when there is one.
            int blockEndExclusive = separatorEnd < text.length() ? separatorEnd + 1 : text.length();
            int dataRowCount = 0;
            int scanStart = blockEndExclusive;
            while (scanStart < text.length()) {
                int scanEnd = text.indexOf('\n', scanStart);
                if (scanEnd < 0) {
                    scanEnd = text.length();
                }
                String dataLine = text.substring(scanStart, scanEnd);
                if (!looksLikeMarkdownTableLine(dataLine)) {
                    if (dataLine.isBlank()) {
                        scanStart = scanEnd < text.length() ? scanEnd + 1 : text.length();
                    }
                    break;
                }
                dataRowCount++;
                blockEndExclusive = scanEnd < text.length() ? scanEnd + 1 : text.length();
                scanStart = blockEndExclusive;
            }
            String rawText = text.substring(cursor, blockEndExclusive);
            blocks.add(new MarkdownTableBlock(cursor, blockEndExclusive, headers, dataRowCount, rawText));
            cursor = blockEndExclusive;
        }
        return blocks;
    }

    /**
     * Any unescaped pipe anywhere makes a line count, so prose containing "|" right after a table
     * is taken as a data row.
     */
    public boolean looksLikeMarkdownTableLine(String line) {
        if (line == null || line.isBlank()) {
            return false;
        }
        return TABLE_PIPE.matcher(line).find();
    }

    public boolean looksLikeMarkdownTableSeparatorLine(String line) {
        if (!looksLikeMarkdownTableLine(line)) {
            return false;
        }
        List<String> cells = parseMarkdownTableCells(line);
        return cells.stream().allMatch(cell -> TABLE_DELIMITER_CELL.matcher(cell).matches());
    }

    /**
     * Trims the line, removes one leading pipe and one trailing unescaped pipe, then splits on
     * unescaped pipes, keeping empty cells and trimming each. Escaped pipes stay in the cell with
     * their backslash. Example: "| a | b\|c |" gives ["a", "b\|c"]; a blank line gives an empty
     * list.
     */
    public List<String> parseMarkdownTableCells(String line) {
        if (line == null || line.isBlank()) {
            return List.of();
        }
        String inner = line.trim();
        if (inner.startsWith("|")) {
            inner = inner.substring(1);
        }
        // The length check guards charAt when the remaining text is just "|".
        if (inner.endsWith("|") && (inner.length() == 1 || inner.charAt(inner.length() - 2) != '\\')) {
            inner = inner.substring(0, inner.length() - 1);
        }
        String[] cells = TABLE_PIPE.split(inner, -1);
        List<String> result = new ArrayList<>();
        for (String cell : cells) {
            result.add(cell.trim());
        }
        return result;
    }

    /**
     * Step results are read newest first and only for successful executeQuery steps;
     * previousQueryResults follow, from the end of that list. Every step result therefore ranks
     * ahead of every context result. recencyOrder increases for each Map result tried, including
     * ones that yield no candidate or throw; those are logged at debug level and skipped.
     */
    public List<QueryGroundingCandidate> collectQueryGroundingCandidates(AgentContext ctx,
                                                                          List<? extends AgentStep> candidateSteps) {
        List<QueryGroundingCandidate> candidates = new ArrayList<>();
        int recencyOrder = 0;
        // executeQuery results from steps, newest first
        if (candidateSteps != null) {
            for (int i = candidateSteps.size() - 1; i >= 0; i--) {
                AgentStep step = candidateSteps.get(i);
                if (step == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
                    continue;
                }
                if (step.getAction() == null || !"executeQuery".equals(step.getAction().getTool())) {
                    continue;
                }
                Object result = step.getObservation().getResult();
                if (result instanceof Map<?, ?> resultMap) {
                    try {
                        QueryGroundingCandidate candidate = buildQueryGroundingCandidate(castObjectMap(resultMap), recencyOrder++);
                        if (candidate != null && !candidate.getRows().isEmpty() && !candidate.getColumns().isEmpty()) {
                            candidates.add(candidate);
                        }
                    } catch (Exception e) {
                        log.debug("[Grounding] Failed to build candidate from step: {}", e.getMessage());
                    }
                }
            }
        }
        // Context key previousQueryResults, newest first
        if (ctx != null) {
            Object previousResults = ctx.get("previousQueryResults");
            if (previousResults instanceof List<?> resultList) {
                for (int index = resultList.size() - 1; index >= 0; index--) {
                    Object item = resultList.get(index);
                    if (item instanceof Map<?, ?> resultMap) {
                        try {
                            QueryGroundingCandidate candidate = buildQueryGroundingCandidate(castObjectMap(resultMap), recencyOrder++);
                            if (candidate != null && !candidate.getRows().isEmpty() && !candidate.getColumns().isEmpty()) {
                                candidates.add(candidate);
                            }
                        } catch (Exception e) {
                            log.debug("[Grounding] Failed to build candidate from result: {}", e.getMessage());
                        }
                    }
                }
            }
        }
        return candidates;
    }

    public List<QueryGroundingCandidate> collectQueryGroundingCandidates(AgentContext ctx) {
        return collectQueryGroundingCandidates(ctx, null);
    }

    /**
     * Keeps only String keys, in the source map's iteration order; other entries are dropped.
     */
    private Map<String, Object> castObjectMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() instanceof String key) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Columns and rows come from "display" first. Because the extract helpers return an empty list
     * rather than null, rawResult is read only when display is absent or not a map. Top-level
     * "columns" and "rows" then fill whichever list is still empty, and null is returned if either
     * ends up empty.
     */
    public QueryGroundingCandidate buildQueryGroundingCandidate(Map<String, Object> resultMap, int recencyOrder) {
        Object displayObj = resultMap.get("display");
        Object rawResultObj = resultMap.get("rawResult");
        List<String> columns = null;
        List<Map<String, Object>> rows = null;
        if (displayObj instanceof Map<?, ?> display) {
            columns = extractQueryColumns(display.get("columns"));
            rows = extractQueryRows(display.get("rows"));
        }
        if (columns == null || rows == null) {
            if (rawResultObj instanceof Map<?, ?> rawResult) {
                if (columns == null) columns = extractQueryColumns(rawResult.get("columns"));
                if (rows == null) rows = extractQueryRows(rawResult.get("rows"));
            }
        }
        if (columns == null || columns.isEmpty()) columns = extractQueryColumns(resultMap.get("columns"));
        if (rows == null || rows.isEmpty()) rows = extractQueryRows(resultMap.get("rows"));
        if (columns == null || columns.isEmpty() || rows == null || rows.isEmpty()) return null;
        return new QueryGroundingCandidate(columns, rows, recencyOrder);
    }

    /**
     * Non-map items are skipped; each row map keeps only its String keys.
     */
    public List<Map<String, Object>> extractQueryRows(Object rowsObj) {
        if (rowsObj instanceof List<?> list) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) result.add(castObjectMap(map));
            }
            return result;
        }
        return List.of();
    }

    /**
     * Accepts plain names or maps with a String "name"; other items are skipped.
     */
    public List<String> extractQueryColumns(Object columnsObj) {
        if (columnsObj instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> colMap) {
                    Object name = colMap.get("name");
                    if (name instanceof String nameStr) result.add(nameStr);
                } else if (item instanceof String colName) {
                    result.add(colName);
                }
            }
            return result;
        }
        return List.of();
    }

    /**
     * Applies at a score of 2.25 or more, or when there is exactly one table and one candidate
     * with the same column count. Example: zero header overlap still scores 3.0 with equal column
     * and row counts and the newest candidate, so it passes.
     */
    public boolean shouldApplyQueryGrounding(QueryGroundingMatch match, int tableCount, int candidateCount) {
        if (match == null || match.getTable() == null || match.getCandidate() == null) return false;
        if (match.getScore() >= 2.25d) return true;
        return tableCount == 1 && candidateCount == 1
                && match.getTable().getHeaders().size() == match.getCandidate().getColumns().size()
                && !match.getCandidate().getRows().isEmpty();
    }

    /**
     * Score = 4 × header overlap + column score + row score + recency score. Column score is 1
     * minus 0.5 per column of difference, floored at 0. Row score is 1 when counts are equal, 0.75
     * when the query has more rows, proportional when it has fewer, and 0 for a header-only table.
     * Recency score is 1 minus 0.15 per position, 0 from position 7. Example: 2 of 3 headers
     * matching 4 columns at position 1, 3 vs 10 rows: 2.0 + 0.5 + 0.75 + 0.85 = 4.1.
     */
    public double scoreQueryGroundingMatch(MarkdownTableBlock table, QueryGroundingCandidate candidate) {
        if (table == null || candidate == null || table.getHeaders().isEmpty()
                || candidate.getColumns().isEmpty() || candidate.getRows().isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        double headerOverlap = computeHeaderOverlap(table.getHeaders(), candidate.getColumns());
        int columnDiff = Math.abs(table.getHeaders().size() - candidate.getColumns().size());
        double columnScore = Math.max(0.0d, 1.0d - columnDiff * 0.5d);
        double rowScore = 0.0d;
        if (table.getDataRowCount() > 0) {
            if (candidate.getRows().size() == table.getDataRowCount()) rowScore = 1.0d;
            else if (candidate.getRows().size() > table.getDataRowCount()) rowScore = 0.75d;
            else rowScore = Math.max(0.0d, 1.0d - (double) (table.getDataRowCount() - candidate.getRows().size()) / table.getDataRowCount());
        }
        double recencyScore = Math.max(0.0d, 1.0d - candidate.getRecencyOrder() * 0.15d);
        return headerOverlap * 4.0d + columnScore + rowScore + recencyScore;
    }

    /**
     * Normalized names are deduplicated and blank ones dropped; matches are divided by the larger
     * set. Example: headers {city, sales, rank} against {city, sales, region, month} give 2 / 4 =
     * 0.5.
     */
    public double computeHeaderOverlap(List<String> summaryHeaders, List<String> queryColumns) {
        if (summaryHeaders == null || summaryHeaders.isEmpty() || queryColumns == null || queryColumns.isEmpty()) return 0.0d;
        Set<String> normalizedSummaryHeaders = new LinkedHashSet<>();
        for (String header : summaryHeaders) {
            String normalized = normalizeTableToken(header);
            if (!normalized.isBlank()) normalizedSummaryHeaders.add(normalized);
        }
        Set<String> normalizedQueryHeaders = new LinkedHashSet<>();
        for (String column : queryColumns) {
            String normalized = normalizeTableToken(column);
            if (!normalized.isBlank()) normalizedQueryHeaders.add(normalized);
        }
        if (normalizedSummaryHeaders.isEmpty() || normalizedQueryHeaders.isEmpty()) return 0.0d;
        int matches = 0;
        for (String header : normalizedSummaryHeaders) {
            if (normalizedQueryHeaders.contains(header)) matches++;
        }
        return (double) matches / Math.max(normalizedSummaryHeaders.size(), normalizedQueryHeaders.size());
    }

    /**
     * Lower-cases with the root locale and removes whitespace and common punctuation, ASCII and
     * full-width. Example: "Order-ID", "order_id" and "**Order ID**" all become "orderid".
     */
    public String normalizeTableToken(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).replaceAll("[`*_\\s\\-_/\\\\|()（）\\[\\]【】{}<>:：,，.;。]", "");
    }

    /**
     * Each header claims the first unused query column with the same normalized name. The
     * remaining query columns follow in query order, so the rendered table shows every query
     * column, with matched ones first in the summary's order.
     */
    public List<String> chooseGroundedTableDisplayColumns(QueryGroundingMatch match) {
        if (match == null || match.getTable() == null || match.getCandidate() == null) return List.of();
        List<String> tableHeaders = match.getTable().getHeaders();
        List<String> candidateColumns = match.getCandidate().getColumns();
        Set<String> usedCandidateColumns = new LinkedHashSet<>(candidateColumns);
        List<String> displayColumns = new ArrayList<>();
        for (String header : tableHeaders) {
            String normalized = normalizeTableToken(header);
            for (String candidate : candidateColumns) {
                if (normalizeTableToken(candidate).equals(normalized) && !displayColumns.contains(candidate)) {
                    displayColumns.add(candidate);
                    break;
                }
            }
        }
        for (String candidate : candidateColumns) {
            if (!displayColumns.contains(candidate)) displayColumns.add(candidate);
        }
        return displayColumns;
    }

    /**
     * Other numbers go through doubleValue, so an Integer 5 becomes 5.0 with scale 1. Strings are
     * trimmed, and unparsable text gives null.
     */
    public BigDecimal toBigDecimalOrNull(Object value) {
        if (value == null) return null;
        if (value instanceof BigDecimal bd) return bd;
        if (value instanceof Number num) return BigDecimal.valueOf(num.doubleValue());
        if (value instanceof String str) {
            try { return new BigDecimal(str.trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /**
     * Integral values print as whole numbers via longValue. Others get two decimals through
     * String.format with the JVM default locale, which rounds HALF_UP. Example: 5.00 gives "5",
     * 12.345 gives "12.35", 0.1 gives "0.10".
     */
    public String formatGroundedNumericSummary(BigDecimal value) {
        if (value == null) return "";
        if (value.scale() <= 0 || value.stripTrailingZeros().scale() <= 0) return String.valueOf(value.longValue());
        return String.format("%.2f", value);
    }

    /**
     * NaN and infinite doubles skip numeric formatting and print as String.valueOf does; strings
     * print unchanged.
     */
    public String formatGroundingValue(Object value) {
        if (value == null) return "";
        if (value instanceof Number num && Double.isFinite(num.doubleValue())) return formatGroundedNumericSummary(toBigDecimalOrNull(num));
        return String.valueOf(value);
    }

    /**
     * Header names double as lookup names.
     */
    public String renderMarkdownTable(List<String> columns, List<Map<String, Object>> rows, int rowLimit) {
        return renderMarkdownTable(columns, columns, rows, rowLimit);
    }

    /**
     * Writes a header row, a "---" separator and at most rowLimit rows, each cell looked up by the
     * lookup name at the same position, then formatted and escaped. Non-empty output always ends
     * with a newline. Output is empty when there are no display columns or rows is null;
     * lookupColumns must be at least as long as displayColumns.
     */
    public String renderMarkdownTable(List<String> displayColumns,
                                       List<String> lookupColumns,
                                       List<Map<String, Object>> rows,
                                       int rowLimit) {
        if (displayColumns == null || displayColumns.isEmpty() || rows == null) return "";
        int actualLimit = Math.min(rowLimit, rows.size());
        StringBuilder sb = new StringBuilder();
        sb.append("|");
        for (String col : displayColumns) sb.append(" ").append(escapeMarkdownTableCell(col)).append(" |");
        sb.append("\n|");
        for (int i = 0; i < displayColumns.size(); i++) sb.append(" --- |");
        sb.append("\n");
        for (int r = 0; r < actualLimit; r++) {
            Map<String, Object> row = rows.get(r);
            sb.append("|");
            for (int i = 0; i < displayColumns.size(); i++) {
                Object value = resolveQueryCellValue(row, lookupColumns.get(i), i);
                sb.append(" ").append(escapeMarkdownTableCell(formatGroundingValue(value))).append(" |");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Falls back to the value at the same position only when the name is missing. A column
     * present with a null value yields null.
     */
    public Object resolveQueryCellValue(Map<String, Object> row, String column, int columnIndex) {
        // The positional fallback relies on the row map's iteration order, which castObjectMap
        // keeps. Example: row {a=1, b=2} with column "c" at index 1 yields 2; an index past the
        // end yields null.
        if (row == null) return null;
        Object value = row.get(column);
        if (value != null || row.containsKey(column)) return value;
        int idx = 0;
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (idx == columnIndex) return entry.getValue();
            idx++;
        }
        return null;
    }

    /**
     * Pipes are escaped and newlines become spaces, so a value stays inside one cell of one row.
     */
    public String escapeMarkdownTableCell(String value) {
        if (value == null) return "";
        return value.replace("|", "\\|").replace("\n", " ");
    }

    /**
     * Collapses every whitespace run to one space and trims, so only differences in the amount of
     * spacing are ignored.
     */
    public String normalizeMultilineText(String text) {
        if (text == null) return "";
        return text.replaceAll("\\s+", " ").trim();
    }
}
