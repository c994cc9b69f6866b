/*
 * Links numbers and string values in a final answer back to the query-result cells they came from,
 * using heuristics only. A numeric pass scans the answer for number tokens. It drops percentages,
 * digits inside dates, numbers already present in the goal and year-like integers. Each remaining
 * token is matched by exact value against every declared column of every row, with a single-hit
 * rounding fallback. A string pass then adds entity matches but skips spans the numeric pass
 * already claimed. The combined citations are sorted by position, and the sources they touch are
 * gathered so the index can be serialized into a metadata subtree.
 */
package com.mivelor.server.agent.core.citation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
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
import org.springframework.stereotype.Component;

/**
 * 答案引用索引构建器。纯启发式、零 LLM/零 query I/O。
 *
 * 输入：最终答案文本 × 事实源（{@link QueryCitationSource}：列名 + 行）。输出：{@link CitationIndex}——
 * 可序列化为元数据里的 {@code citations} 子树（答案文本不动），逐条把答案里的数值字面量 / 字符串实体
 * 回指"哪行哪列"（或多候选）。
 */
@Component
public class AnswerCitationIndexer {

    private static final Logger log = LoggerFactory.getLogger(AnswerCitationIndexer.class);

    /**
     * Written as the "version" key of every map that toMetaMap produces.
     */
    public static final int VERSION = 2;

    /**
     * 数值字面量：可带千分位 / 小数点 / 负号 / 百分号。
     */
    private static final Pattern NUMERIC_TOKEN = Pattern.compile("-?\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?%?|-?\\d+(?:\\.\\d+)?%?");
    /**
     * 日期片段（yyyy-MM-dd / yyyy-MM，分隔符可为 - 或 /）：落在其中的数字不当数值引用。
     */
    private static final Pattern DATE_SPAN = Pattern.compile("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}|\\d{4}[-/]\\d{1,2}");

    /**
     * 低量级整数阈值：|value| < 1000 的整数 token 易与计数/序号撞车，需要列名就近佐证才放行。
     */
    private static final BigDecimal LOW_MAGNITUDE_INT = BigDecimal.valueOf(1000);
    /**
     * 字符接近度窗口：token 前 24 个字符内出现列名视为就近。
     */
    private static final int PROXIMITY_WINDOW = 24;

    /**
     * AMBIGUOUS 候选裁剪上限：超出部分截掉。
     */
    private static final int MAX_CANDIDATES = 8;
    /**
     * 行级回传上限：sources[].rows 只回传到 max(rowIndex)+1，封顶本常量且不超过源行数。
     */
    private static final int EMBED_ROW_CAP = 500;
    /**
     * 字符串实体值最小长度：含 CJK 的 2 字起，其余 3 字起。
     */
    private static final int MIN_CJK_LEN = 2;
    /**
     * Applies to values with no CJK character, which must also contain at least one letter.
     */
    private static final int MIN_ASCII_LEN = 3;
    /**
     * 字符串实体值最大长度：更长的不当实体引用。
     */
    private static final int MAX_STRING_LEN = 64;
    /**
     * 引用总数上限（超限即停，保留先出现的）与字符串实体值域上限。
     */
    private static final int MAX_CITATIONS = 64;
    /**
     * Caps the number of distinct string values collected, in first-seen order across source, row
     * and column. Values met after the cap are ignored, but values already collected can still
     * gain cell references.
     */
    private static final int MAX_ENTITY_VALUES = 64;

    /**
     * One query result. Positions in rows become rowIndex values. Only keys listed in columns are
     * read from each row. toolUseId decides which sources count as cited, and sourceId decides
     * which rows are embedded on serialization.
     */
    public record QueryCitationSource(
            String toolUseId,
            String sourceId,
            List<String> columns,
            List<Map<String, Object>> rows,
            boolean truncated,
            Long totalRowCount,
            /**
             * 读过的表名.
             */
            List<String> tables,
            /**
             * 分区谓词（无则 null/空）.
             */
            String partitionPredicate) {

        /**
         * 不带 totalRowCount / provenance 的便捷构造.
         */
        public static QueryCitationSource of(String toolUseId, String sourceId, List<String> columns,
                                             List<Map<String, Object>> rows, boolean truncated) {
            // Leaves totalRowCount, tables and partitionPredicate null, so toMetaMap omits those
            // keys for such a source.
            return new QueryCitationSource(toolUseId, sourceId, columns, rows, truncated, null, null, null);
        }

        /**
         * 叠加 provenance（表清单/分区谓词）.
         */
        public QueryCitationSource withProvenance(List<String> tables, String partitionPredicate) {
            // Returns a new record that keeps every other field and replaces only the two
            // provenance fields.
            return new QueryCitationSource(toolUseId, sourceId, columns, rows, truncated, totalRowCount,
                    tables, partitionPredicate);
        }

        /**
         * 从结果 Map 安全反解；为 null、没有 rows 列表或 rows 为空时返回 null。
         * columns 可以是 {@code List<Map{name, ...}>} 也可以是字符串列表；都没有时取首行的键。
         */
        @SuppressWarnings("unchecked")
        public static QueryCitationSource fromResultMap(String toolUseId, String sourceId, Map<String, Object> resultMap) {
            if (resultMap == null) {
                return null;
            }
            Object rowsObj = resultMap.get("rows");
            // A missing, non-list or empty rows value yields null, so callers must handle a null
            // source.
            if (!(rowsObj instanceof List<?> rowsList) || rowsList.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object item : rowsList) {
                // Non-Map items are skipped, so rowIndex values refer to positions in the filtered
                // list. These differ from the raw result's positions whenever non-map items were
                // present.
                if (item instanceof Map<?, ?> rowMap) {
                    rows.add((Map<String, Object>) rowMap);
                }
            }
            List<String> columns = new ArrayList<>();
            Object colsObj = resultMap.get("columns");
            if (colsObj instanceof List<?> colsList) {
                for (Object c : colsList) {
                    // Column entries may mix maps carrying a String "name" and plain strings. Maps
                    // without a String name, and any other type, are dropped.
                    if (c instanceof Map<?, ?> colMap && colMap.get("name") instanceof String name) {
                        columns.add(name);
                    } else if (c instanceof String s) {
                        columns.add(s);
                    }
                }
            }
            // Falls back to the first row's keys, in that map's iteration order, only when no
            // usable column list was found.
            if (columns.isEmpty() && !rows.isEmpty() && rows.get(0) != null) {
                columns.addAll(rows.get(0).keySet());
            }
            // Only a Boolean TRUE counts; a string "true" or any other value leaves truncated
            // false.
            boolean truncated = Boolean.TRUE.equals(resultMap.get("truncated"));
            // Any Number is accepted through longValue(), so a fractional count loses its
            // fraction; a non-number yields null.
            Long totalRowCount = resultMap.get("totalRowCount") instanceof Number n ? n.longValue() : null;
            return new QueryCitationSource(toolUseId, sourceId, columns, rows, truncated, totalRowCount, null, null);
        }
    }

    /**
     * 引用指针：事实源（toolUseId / sourceId）的第 rowIndex 行 column 列。
     * truncated=true 表明事实源被截断过。
     */
    public record CellRef(String toolUseId, String sourceId, String column, int rowIndex, boolean truncated) {

        /**
         * toolUseId is omitted when null and truncated is written only when true. sourceId and
         * column are always written, even if null.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            if (toolUseId != null) {
                m.put("toolUseId", toolUseId);
            }
            m.put("sourceId", sourceId);
            m.put("column", column);
            m.put("rowIndex", rowIndex);
            if (truncated) {
                m.put("truncated", true);
            }
            return m;
        }
    }

    /**
     * 引用状态：
     * <ul>
     *   <li>VERIFIED —— 单命中，cell 指向唯一单元格</li>
     *   <li>AMBIGUOUS —— 多命中，candidates 列出候选</li>
     *   <li>ROUNDED —— 源单元格值按答案 token 的小数位数 HALF_UP 四舍五入后与 token 相等的唯一单命中；
     *       value 给规范化后的值字符串</li>
     * </ul>
     * 精确与四舍五入都无命中时不输出引用。
     */
    public enum Status {VERIFIED, AMBIGUOUS, ROUNDED}

    /**
     * 字符区间 [start,end) 指向答案文本里的一处数值字面量或字符串实体。
     */
    public record Citation(String text, String value, int start, int end, Status status,
                           CellRef cell, List<CellRef> candidates) {

        /**
         * The status is written lowercase, for example "ambiguous". cell appears only for VERIFIED
         * and ROUNDED entries, and candidates only when the list is non-empty.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("text", text);
            m.put("value", value);
            m.put("start", start);
            m.put("end", end);
            m.put("status", status.name().toLowerCase(Locale.ROOT));
            if (cell != null) {
                m.put("cell", cell.toMap());
            }
            if (candidates != null && !candidates.isEmpty()) {
                List<Map<String, Object>> cs = new ArrayList<>();
                for (CellRef c : candidates) {
                    cs.add(c.toMap());
                }
                m.put("candidates", cs);
            }
            return m;
        }
    }

    /**
     * @param citations    逐处引用（可为空列表）
     * @param citedSources 仅被引用命中过的事实源
     */
    public record CitationIndex(List<Citation> citations, List<QueryCitationSource> citedSources) {

        /**
         * Looks only at citations; a null list counts as empty regardless of citedSources.
         */
        public boolean isEmpty() {
            return citations == null || citations.isEmpty();
        }

        /**
         * 序列化成 "citations" 子树：version + citations[] + （有被引源才挂的）sources[]。
         * sources[] 带 provenance，被引过的源还带全部 columns 与到最大被引 rowIndex 为止的 rows
         * （封顶 {@link #EMBED_ROW_CAP}）。
         */
        public Map<String, Object> toMetaMap() {
            // "citations" is always present, even as an empty list, while "sources" is added only
            // when at least one source was cited.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("version", VERSION);
            List<Map<String, Object>> cs = new ArrayList<>();
            if (citations != null) {
                for (Citation c : citations) {
                    cs.add(c.toMap());
                }
            }
            m.put("citations", cs);
            if (citedSources != null && !citedSources.isEmpty()) {
                // 每个 sourceId 的最大被引 rowIndex（cell 与 candidates 都算），rows 只回传到这个上界
                Map<String, Integer> maxIdxBySource = new HashMap<>();
                // Bounds are keyed by sourceId, so two sources that share a sourceId share one row
                // bound.
                if (citations != null) {
                    for (Citation c : citations) {
                        accMaxRowIndex(maxIdxBySource, c.cell());
                        if (c.candidates() != null) {
                            for (CellRef cand : c.candidates()) {
                                accMaxRowIndex(maxIdxBySource, cand);
                            }
                        }
                    }
                }
                List<Map<String, Object>> srcs = new ArrayList<>();
                for (QueryCitationSource s : citedSources) {
                    Map<String, Object> sm = new LinkedHashMap<>();
                    if (s.toolUseId() != null) {
                        sm.put("toolUseId", s.toolUseId());
                    }
                    if (s.sourceId() != null) {
                        sm.put("sourceId", s.sourceId());
                    }
                    // provenance：表清单 + 分区谓词
                    if (s.tables() != null && !s.tables().isEmpty()) {
                        sm.put("tables", s.tables());
                    }
                    if (s.partitionPredicate() != null && !s.partitionPredicate().isBlank()) {
                        sm.put("partitionPredicate", s.partitionPredicate());
                    }
                    if (s.truncated()) {
                        sm.put("truncated", true);
                    }
                    if (s.totalRowCount() != null) {
                        sm.put("totalRowCount", s.totalRowCount());
                    }
                    // 行级子集回传：本源有被引 cell → 带 columns（全集）+
                    // rows[0..min(maxIdx+1, EMBED_ROW_CAP, 本源行数)) 子集；本源零被引 → 不回传 rows。
                    Integer maxIdx = maxIdxBySource.get(s.sourceId());
                    if (maxIdx != null && s.columns() != null && !s.columns().isEmpty()
                            && s.rows() != null && !s.rows().isEmpty()) {
                        // Example: maxIdx 3 on a 10-row source gives end 4, rows 0..3. maxIdx 900
                        // on a 2000-row source gives end 500.
                        int end = Math.min(Math.min(maxIdx + 1, EMBED_ROW_CAP), s.rows().size());
                        if (end > 0) {
                            sm.put("columns", s.columns());
                            // Copies the sublist into a new list so the map does not hold a view
                            // over the source list. The row maps themselves are shared.
                            sm.put("rows", new ArrayList<>(s.rows().subList(0, end)));
                        }
                    }
                    srcs.add(sm);
                }
                m.put("sources", srcs);
            }
            return m;
        }
    }

    /**
     * 累计每个被引 sourceId 的最大被引 rowIndex（toMetaMap 算行级回传上界用）.
     */
    private static void accMaxRowIndex(Map<String, Integer> acc, CellRef ref) {
        // Null references or references without a sourceId contribute nothing. merge with max
        // keeps the largest rowIndex seen per source.
        if (ref == null || ref.sourceId() == null) {
            return;
        }
        acc.merge(ref.sourceId(), ref.rowIndex(), Math::max);
    }

    /**
     * 构建引用索引. answer 为空或无事实源时返回空索引.
     */
    public CitationIndex buildCitationIndex(String answer, String goal, List<QueryCitationSource> sources) {
        // Inputs with a blank answer or no sources return an empty citation list and empty
        // citedSources, without scanning.
        List<Citation> citations = new ArrayList<>();
        if (answer == null || answer.isBlank() || sources == null || sources.isEmpty()) {
            return new CitationIndex(citations, List.of());
        }

        // 1) 答案里的日期区间，避免日期中的数字误命中.
        List<int[]> dateSpans = collectDateSpans(answer);

        // 2) goal 里出现过的数字不当引用.
        Set<String> goalNumbers = extractGoalNumbers(goal);

        // Filters run in a fixed order per token: percent, date overlap, parse, goal number,
        // year-like, then cell lookup.
        Matcher m = NUMERIC_TOKEN.matcher(answer);
        // The numeric pass stops once MAX_CITATIONS entries exist, and the string pass shares the
        // same budget.
        while (m.find() && citations.size() < MAX_CITATIONS) {
            String raw = m.group();
            int start = m.start();
            int end = m.end();
            // 百分比不入账.
            if (raw.endsWith("%")) {
                continue;
            }
            // For "2024-03-15" the pattern yields "2024", "-03" and "-15", and all three overlap
            // the date span and are skipped.
            if (overlapsAny(start, end, dateSpans)) {
                continue;
            }
            BigDecimal value = canonicalize(raw);
            if (value == null) {
                continue;
            }
            String normalized = normalizeValue(value);
            // Comparison uses normalized strings, so a goal mentioning "250" suppresses an answer
            // token "250.0".
            if (goalNumbers.contains(normalized)) {
                continue;
            }
            // "2023" is skipped here, while "2,023" or "2023.0" still go on to lookup.
            if (isYearLikeInteger(value, raw)) {
                continue;
            }
            // Collects every exact match across all sources; the list is not bounded at this
            // point.
            List<CellRef> hits = findCellHits(value, sources);
            if (hits.isEmpty()) {
                // 原值精确命中为空——再试按 token 位数四舍五入的单命中兜底.
                Citation rounded = tryRoundedCitation(raw, value, start, end, answer, sources);
                if (rounded != null) {
                    citations.add(rounded);
                }
                continue;
            }
            // |v|<1000 的整数 token 需要列名就近佐证才出引用.
            boolean lowMagnitudeInt = isIntegerToken(raw) && value.abs().compareTo(LOW_MAGNITUDE_INT) < 0;
            if (hits.size() == 1) {
                CellRef hit = hits.get(0);
                // 命中单元格列名作字符接近度复判：token 前 24 字符窗口内看不到列名/列名末段就放弃.
                if (lowMagnitudeInt && !hasColumnProximity(answer, start, hit.column())) {
                    continue;
                }
                citations.add(new Citation(raw, normalized, start, end, Status.VERIFIED, hit, null));
            } else {
                // 低量级整数多命中直接放弃.
                if (lowMagnitudeInt) {
                    continue;
                }
                // Keeps the first eight hits in source, row and column scan order.
                List<CellRef> candidates = hits.size() > MAX_CANDIDATES ? new ArrayList<>(hits.subList(0, MAX_CANDIDATES)) : hits;
                citations.add(new Citation(raw, normalized, start, end, Status.AMBIGUOUS, null, candidates));
            }
        }

        // 字符串实体 pass：把答案里字面命中事实源某字符串单元格的实体（如维度值/行标签）升为引用锚点；
        // 数值引用已占的区间优先。
        appendStringEntityCitations(citations, answer, goal, sources);

        // Computed after both passes so string-entity hits also mark their sources as cited.
        List<QueryCitationSource> citedSources = collectCitedSources(citations, sources);
        if (!citations.isEmpty()) {
            log.debug("[Citation] indexed {} citation(s) over {} source(s)", citations.size(), sources.size());
        }
        return new CitationIndex(citations, citedSources);
    }

    /**
     * Identifies cited sources by toolUseId. References with a null toolUseId are ignored, and if
     * a source list has duplicate toolUseIds only the first is returned. Result order follows the
     * input sources list.
     */
    private List<QueryCitationSource> collectCitedSources(List<Citation> citations, List<QueryCitationSource> sources) {
        Set<String> citedIds = new LinkedHashSet<>();
        for (Citation c : citations) {
            if (c.cell() != null && c.cell().toolUseId() != null) {
                citedIds.add(c.cell().toolUseId());
            }
            if (c.candidates() != null) {
                for (CellRef cand : c.candidates()) {
                    if (cand.toolUseId() != null) {
                        citedIds.add(cand.toolUseId());
                    }
                }
            }
        }
        if (citedIds.isEmpty()) {
            return List.of();
        }
        List<QueryCitationSource> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (QueryCitationSource s : sources) {
            if (s != null && s.toolUseId() != null && citedIds.contains(s.toolUseId())) {
                if (seen.add(s.toolUseId())) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Scans every source, row and declared column. compareTo ignores scale, so cell 250.00 matches
     * token 250. Null rows are skipped but still advance r, keeping rowIndex aligned with list
     * positions.
     */
    private List<CellRef> findCellHits(BigDecimal target, List<QueryCitationSource> sources) {
        List<CellRef> hits = new ArrayList<>();
        for (QueryCitationSource src : sources) {
            if (src == null || src.rows() == null || src.columns() == null) {
                continue;
            }
            List<Map<String, Object>> rows = src.rows();
            for (int r = 0; r < rows.size(); r++) {
                Map<String, Object> row = rows.get(r);
                if (row == null) {
                    continue;
                }
                for (String col : src.columns()) {
                    // A column missing from the row reads as null and is skipped, as is any
                    // non-numeric value.
                    BigDecimal cell = toBigDecimalOrNull(row.get(col));
                    if (cell != null && cell.compareTo(target) == 0) {
                        hits.add(new CellRef(src.toolUseId(), src.sourceId(), col, r, src.truncated()));
                    }
                }
            }
        }
        return hits;
    }

    /**
     * 原值精确命中为空时的四舍五入兜底. 命中规则：
     *   - 单元格值去尾零后的小数位数多于 token 的小数位数；
     *   - 单元格值按 token 位数 HALF_UP 后与 token 等值；
     *   - 跨所有源恰好 1 个单元格；
     *   - 低量级整数同样需要列名就近佐证，无佐证放弃.
     * 命中 → ROUNDED 状态 Citation，value 走 normalizeValue.
     */
    private Citation tryRoundedCitation(String raw, BigDecimal target, int start, int end,
                                        String answer, List<QueryCitationSource> sources) {
        if (target == null) {
            return null;
        }
        // Uses the number of decimals written in the token: "12.3" gives 1 and "12" gives 0. max
        // guards against a negative scale.
        int tokenScale = Math.max(0, target.scale());
        List<CellRef> hits = new ArrayList<>();
        for (QueryCitationSource src : sources) {
            if (src == null || src.rows() == null || src.columns() == null) {
                continue;
            }
            List<Map<String, Object>> rows = src.rows();
            for (int r = 0; r < rows.size(); r++) {
                Map<String, Object> row = rows.get(r);
                if (row == null) {
                    continue;
                }
                for (String col : src.columns()) {
                    BigDecimal cell = toBigDecimalOrNull(row.get(col));
                    // Only cells with more decimals than the token take part. For example, 12.34
                    // passes for token 12.3, while 12.30 strips to 12.3 and is skipped.
                    if (cell == null || cell.stripTrailingZeros().scale() <= tokenScale) {
                        continue; // 原值本就这么短——原值命中那路该覆盖过了
                    }
                    // Example with token 12.3: cell 12.34 rounds to 12.3 and matches, and cell
                    // 12.35 rounds to 12.4 and does not. HALF_UP rounds halves away from zero, so
                    // -12.35 becomes -12.4.
                    if (cell.setScale(tokenScale, RoundingMode.HALF_UP).compareTo(target) == 0) {
                        hits.add(new CellRef(src.toolUseId(), src.sourceId(), col, r, src.truncated()));
                        // Stops scanning at the second match, since a rounded match that is not
                        // unique yields no citation at all.
                        if (hits.size() > 1) {
                            return null; // 粗定位口径比原值更宽，出现多命中直接弃权
                        }
                    }
                }
            }
        }
        if (hits.size() != 1) {
            return null;
        }
        // Applies the same proximity rule as exact hits: token "42" matched by cell 41.7 needs
        // that column's name within the window.
        boolean lowMagnitudeInt = isIntegerToken(raw) && target.abs().compareTo(LOW_MAGNITUDE_INT) < 0;
        if (lowMagnitudeInt && !hasColumnProximity(answer, start, hits.get(0).column())) {
            return null;
        }
        // value holds the normalized token, not the cell's longer value.
        return new Citation(raw, normalizeValue(target), start, end, Status.ROUNDED, hits.get(0), null);
    }

    /**
     * 字符串实体引用 pass——从事实源收值域、从答案找出现、升 Citation.
     * 值过滤（{@link #isCitableStringValue}）：纯数字串归数值 pass；超长不当实体；含 CJK 的 2 字起、
     * 其余 3 字起且须含字母.
     * 出现定位：英文实体两侧不得紧贴英文字符（防 cat 命中 concatenate）；与已占区间重叠的出现跳过；
     * goal 里出现的值不当答案实体；每值只锚第一处可用出现.
     */
    private void appendStringEntityCitations(List<Citation> citations, String answer, String goal,
                                             List<QueryCitationSource> sources) {
        // 值域：事实源里所有通过过滤的字符串单元格，值 → 命中 cell 列表（一个值多处命中 → AMBIGUOUS + candidates）
        Map<String, List<CellRef>> valueCells = new LinkedHashMap<>();
        for (QueryCitationSource src : sources) {
            if (src == null || src.rows() == null || src.columns() == null) {
                continue;
            }
            List<Map<String, Object>> rows = src.rows();
            for (int r = 0; r < rows.size(); r++) {
                Map<String, Object> row = rows.get(r);
                if (row == null) {
                    continue;
                }
                for (String col : src.columns()) {
                    // Only String cells are considered. Numeric-looking strings are rejected later
                    // by isCitableStringValue.
                    if (!(row.get(col) instanceof String s)) {
                        continue;
                    }
                    // Values are trimmed before being used as keys, so " Beijing" and "Beijing"
                    // share one entry and the answer is searched for the trimmed text.
                    String v = s.trim();
                    if (!isCitableStringValue(v)) {
                        continue;
                    }
                    List<CellRef> cells = valueCells.get(v);
                    if (cells == null) {
                        if (valueCells.size() >= MAX_ENTITY_VALUES) {
                            continue;
                        }
                        cells = new ArrayList<>();
                        valueCells.put(v, cells);
                    }
                    if (cells.size() <= MAX_CANDIDATES) {
                        cells.add(new CellRef(src.toolUseId(), src.sourceId(), col, r, src.truncated()));
                    }
                }
            }
        }
        if (valueCells.isEmpty()) {
            return;
        }
        // 已占区间从数值 pass 产出的 citations 起算（数值命中优先）
        List<int[]> claimed = new ArrayList<>();
        for (Citation c : citations) {
            claimed.add(new int[]{c.start(), c.end()});
        }
        // 长的先定位：一个值是另一个值的子串时（山东 vs 山东省），长串先占区间
        List<String> values = new ArrayList<>(valueCells.keySet());
        // The sort is stable, so values of equal length keep first-seen order.
        values.sort(Comparator.comparingInt(String::length).reversed());
        List<Citation> added = new ArrayList<>();
        for (String value : values) {
            // Counts both the numeric citations and the entity citations added so far against one
            // total cap.
            if (citations.size() + added.size() >= MAX_CITATIONS) {
                break;
            }
            // A plain substring test against the goal with no boundary check, so a value appearing
            // anywhere inside the goal text is skipped.
            if (goal != null && goal.contains(value)) {
                continue; // goal 原文里的实体不当引用
            }
            int idx = findEntityOccurrence(answer, value, claimed);
            if (idx < 0) {
                continue;
            }
            int end = idx + value.length();
            // Claiming the span right away stops a shorter value that is a substring of this one
            // from binding inside it.
            claimed.add(new int[]{idx, end});
            List<CellRef> cells = valueCells.get(value);
            if (cells.size() == 1) {
                added.add(new Citation(value, value, idx, end, Status.VERIFIED, cells.get(0), null));
                continue;
            }
            List<CellRef> candidates = cells.size() > MAX_CANDIDATES ? new ArrayList<>(cells.subList(0, MAX_CANDIDATES)) : cells;
            added.add(new Citation(value, value, idx, end, Status.AMBIGUOUS, null, candidates));
        }
        if (added.isEmpty()) {
            return;
        }
        citations.addAll(added);
        // Sorting merges entity citations into the numeric ones by start offset. The sort is
        // stable, so equal starts keep insertion order.
        citations.sort(Comparator.comparingInt(Citation::start));
    }

    /**
     * 字符串实体入值域的过滤谓词：非空、不超过 MAX_STRING_LEN、不是数字串、满足最小长度.
     */
    private boolean isCitableStringValue(String v) {
        if (v == null || v.isEmpty() || v.length() > MAX_STRING_LEN) {
            return false;
        }
        // 数字串归数值 pass
        if (toBigDecimalOrNull(v) != null) {
            return false;
        }
        // 含 CJK 统一表意文字（U+4E00..U+9FFF）的 2 字起；其余 3 字起且须含字母
        boolean hasCjk = v.codePoints().anyMatch(cp -> cp >= 0x4E00 && cp <= 0x9FFF);
        int minLen = hasCjk ? MIN_CJK_LEN : MIN_ASCII_LEN;
        // Length counts UTF-16 chars. "北京" (2) passes with CJK. "ab" (2) fails, "abc" passes, and
        // "123" already failed as a number.
        if (v.length() < minLen) {
            return false;
        }
        return hasCjk || v.chars().anyMatch(Character::isLetter);
    }

    /**
     * 答案文字里找实体值首个可绑定位置：ASCII 实体两侧不得紧贴字母/数字/下划线（防 cat 命中 concatenate），
     * 与已占区间重叠则继续向后找。找不到返回 -1。
     */
    private int findEntityOccurrence(String answer, String value, List<int[]> claimed) {
        // Boundary checks apply only when every char is an ASCII word char. "New York" contains a
        // space, so it is matched without any boundary test.
        boolean asciiWord = value.chars().allMatch(c -> isAsciiWordChar((char) c));
        // Advancing from by one after each rejected position lets overlapping occurrences still be
        // tried.
        for (int from = 0; from <= answer.length() - value.length(); ) {
            int idx = answer.indexOf(value, from);
            if (idx < 0) {
                return -1;
            }
            int end = idx + value.length();
            // For "cat" inside "concatenate" the preceding 'n' is a word char, so that position is
            // rejected and the search moves on.
            boolean boundaryOk = !asciiWord
                    || ((idx == 0 || !isAsciiWordChar(answer.charAt(idx - 1)))
                            && (end >= answer.length() || !isAsciiWordChar(answer.charAt(end))));
            if (boundaryOk && !overlapsAny(idx, end, claimed)) {
                return idx;
            }
            from = idx + 1; // 紧贴/重叠 → 继续向后找下一处
        }
        return -1;
    }

    /**
     * Digits and underscore count as word chars, so "cat" inside "cat1" or "my_cat" is also
     * rejected.
     */
    private boolean isAsciiWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * Finds spans such as "2024-03-15", "2024/3/5" and "2024-03" in one pass over the answer.
     */
    private List<int[]> collectDateSpans(String text) {
        List<int[]> spans = new ArrayList<>();
        Matcher d = DATE_SPAN.matcher(text);
        while (d.find()) {
            spans.add(new int[]{d.start(), d.end()});
        }
        return spans;
    }

    /**
     * Intervals are half-open: [0,4) and [4,6) do not overlap, but [0,4) and [3,6) do.
     */
    private boolean overlapsAny(int start, int end, List<int[]> spans) {
        for (int[] s : spans) {
            if (start < s[1] && s[0] < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * 扫 goal 里的数字（不含百分比），规范化后返回。
     */
    private Set<String> extractGoalNumbers(String goal) {
        // Uses the same token pattern as the answer scan. Goal percentages are skipped, so a goal
        // mentioning "15%" does not suppress an answer "15".
        Set<String> nums = new HashSet<>();
        if (goal == null || goal.isBlank()) {
            return nums;
        }
        Matcher m = NUMERIC_TOKEN.matcher(goal);
        while (m.find()) {
            String raw = m.group();
            if (raw.endsWith("%")) {
                continue;
            }
            BigDecimal v = canonicalize(raw);
            if (v != null) {
                nums.add(normalizeValue(v));
            }
        }
        return nums;
    }

    /**
     * 年份样式整数（4 位、无千分位、无小数点、值在 [1900,2100]）直接不落引用。
     */
    private boolean isYearLikeInteger(BigDecimal value, String raw) {
        // Requires no decimal point and no thousands separator. "-2020" parses to a value below
        // 1900, so it is not year-like.
        if (!isIntegerToken(raw)) {
            return false;
        }
        if (raw.contains(",")) {
            return false;
        }
        try {
            long v = value.longValueExact();
            return v >= 1900 && v <= 2100 && String.valueOf(Math.abs(v)).length() == 4;
        } catch (ArithmeticException e) {
            return false;
        }
    }

    /**
     * "Integer" here means only that no decimal point was written, so "1,200" counts as an integer
     * token.
     */
    private boolean isIntegerToken(String raw) {
        return !raw.contains(".");
    }

    /**
     * 字符接近度：答案 token 起点往前 PROXIMITY_WINDOW 个字符内，是否出现列名或列名末段
     * （"metrics.出行人次" → 看 "出行人次"），不区分大小写。
     */
    private boolean hasColumnProximity(String answer, int tokenStart, String column) {
        // A blank column name always fails, so a low-magnitude hit on such a column is always
        // dropped.
        if (column == null || column.isBlank()) {
            return false;
        }
        // The window covers the up-to-24 chars just before the token. A token at offset 10 gives
        // window [0,10).
        int from = Math.max(0, tokenStart - PROXIMITY_WINDOW);
        String window = answer.substring(from, tokenStart).toLowerCase(Locale.ROOT);
        String col = column.toLowerCase(Locale.ROOT);
        if (window.contains(col)) {
            return true;
        }
        // 列名末段（最后一个 dot 之后）也算
        int dot = col.lastIndexOf('.');
        // A column ending in a dot has no tail, so only the full-name test applies.
        if (dot >= 0 && dot < col.length() - 1) {
            String tail = col.substring(dot + 1);
            if (!tail.isBlank() && window.contains(tail)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 答案 token → BigDecimal：剥千分位、剥百分号，保留小数点 / 负号；无法解析返回 null。
     */
    private BigDecimal canonicalize(String raw) {
        // Example: "1,234.50" becomes 1234.50 with scale 2. The scale is kept because the rounding
        // fallback reads it.
        if (raw == null) {
            return null;
        }
        String cleaned = raw.replace(",", "");
        if (cleaned.endsWith("%")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        if (cleaned.isBlank() || "-".equals(cleaned)) {
            return null;
        }
        try {
            return new BigDecimal(cleaned);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 命中对比用规范字符串：stripTrailingZeros 之后取 plain 串——"250.0" 与 "250" 同归 "250"。
     */
    private String normalizeValue(BigDecimal value) {
        // A scale of zero or less goes through toBigInteger to avoid exponent form. 1200 strips to
        // 1.2E+3 but prints as "1200", and "-0.50" becomes "-0.5".
        BigDecimal stripped = value.stripTrailingZeros();
        if (stripped.scale() <= 0) {
            return stripped.toBigInteger().toString();
        }
        return stripped.toPlainString();
    }

    /**
     * Object → BigDecimal（null-safe，非数值返回 null；字符串剥空白与千分位后解析）.
     */
    private BigDecimal toBigDecimalOrNull(Object value) {
        // BigDecimal values are returned as-is, keeping their scale for the rounding comparison.
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal bd) {
            return bd;
        }
        if (value instanceof Number num) {
            if (num instanceof Double || num instanceof Float) {
                if (!Double.isFinite(num.doubleValue())) {
                    return null;
                }
                // Parsing the Double's string form gives 0.1 for 0.1 rather than its binary
                // expansion. NaN and infinities yield null.
                return new BigDecimal(num.toString());
            }
            // Every other Number goes through longValue(), which drops any fraction.
            return BigDecimal.valueOf(num.longValue());
        }
        if (value instanceof String str) {
            // Only trims and removes commas, so "1,234 " parses to 1234 and "abc" yields null.
            String cleaned = str.trim().replace(",", "");
            if (cleaned.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(cleaned);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
