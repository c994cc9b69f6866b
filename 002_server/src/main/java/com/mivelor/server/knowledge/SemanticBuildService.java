/*
 * Builds a first-draft semantic package for a domain from a user's table selection, without
 * answering any question. It refreshes column metadata, optionally pulls up to 20 rows per table
 * to profile each column, then applies name- and type-based rules to produce the pack, entities,
 * terms, metrics, joins, verifiedQueries and playbooks documents as nested LinkedHashMaps. draft
 * drives the whole path, and generateRuleDraft calls the per-document builders in a fixed order.
 * After the builders, it rewrites placeholder metric references in playbooks and pack into real
 * metric ids, which needs the metrics and playbooks documents to exist first. Each call builds its
 * own collections; only the injected collaborators and constants live across calls. A metadata
 * failure aborts the draft, while sampling failures become warnings.
 */
package com.mivelor.server.knowledge;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.knowledge.build.CheckRecommender;
import com.mivelor.server.knowledge.build.FieldAnalyzer;
import com.mivelor.server.knowledge.build.ScenarioTemplateRegistry;
import com.mivelor.server.util.SqlLiterals;
import com.mivelor.server.workspace.WorkspaceService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 语义包后台构建服务
 *
 * <p>职责：完成元数据同步 + 抽样，规则引擎生成语义包初稿。
 * 不回答任何问题，只产出语义包文档。
 */
@Service
public class SemanticBuildService {

    private static final Logger log = LoggerFactory.getLogger(SemanticBuildService.class);
    /**
     * Build ids use this pattern, so they carry second resolution: two drafts started within the
     * same second get the same buildId.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Becomes the LIMIT of every sampling query, so a column profile never sees more than 20 rows.
     * This also caps distinctCount at 20, so while this stays at 20 the enum test in
     * buildColumnProfiles reduces to having at least two distinct values.
     */
    private static final int SAMPLE_ROWS_LIMIT = 20;

    private final WorkspaceService workspaceService;
    /**
     * Serves both the selected-table column refresh in draft and the latest-partition pick that
     * sampling turns into a WHERE clause.
     */
    private final MetadataRefreshService metadataRefreshService;
    private final SemanticKnowledgeService knowledgeService;
    /**
     * Runs the sampling SQL and returns a result map, which is read through its success, rows,
     * columns and errorMessage keys.
     */
    private final SqlQueryRunner sqlQueryRunner;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Values whose text exceeds 200 characters stay out of topValues and sampleValues, but still
     * count toward the null and distinct statistics.
     */
    private static final int MAX_ENUM_VALUE_LENGTH = 200;

    /**
     * Input to draft. selectedTables must be non-null, since it is joined into the log and
     * iterated by every builder. Sampling runs only when samplingMode is exactly "light"
     * (case-sensitive) and connectionId is non-null.
     */
    public record DraftRequest(
            String domain,
            String name,
            String description,
            String connectionId,
            String project,
            List<String> selectedTables,
            String samplingMode  // "light" 时执行轻量抽样
    ) {}

    /**
     * docs maps the document names pack, entities, terms, metrics, joins, verifiedQueries and
     * playbooks to their content; counts holds the list size countItems finds in each document.
     */
    public record DraftResponse(
            String buildId,
            String domain,
            Map<String, Object> docs,
            MetadataSummary metadataSummary,
            SamplingSummary samplingSummary,
            List<String> warnings,
            List<String> generationLog,
            Map<String, Integer> counts
    ) {}

    /**
     * partitionTables counts distinct table names that have at least one column flagged as a
     * partition key.
     */
    public record MetadataSummary(
            int tablesScanned,
            int columnsScanned,
            int partitionTables
    ) {}

    /**
     * The all-zero instance built in draft is what the response carries when sampling is skipped
     * or throws outside the per-table loop.
     */
    public record SamplingSummary(
            int tablesSampled,
            int tablesFailed,
            int totalRows,
            List<TableSampleResult> perTable
    ) {}

    /**
     * mode is "latest_partition" or "full_table" on success. It is "failed" when the query lacks a
     * success flag or a row list, and "error" when sampling that table throws.
     */
    public record TableSampleResult(
            String table,
            boolean sampled,
            int rows,
            String mode,
            List<String> warnings
    ) {}

    // 字段画像结果
    public record ColumnProfile(
            String columnName,
            long totalCount,
            long nullCount,
            double nullRate,
            long distinctCount,
            List<Map.Entry<String, Long>> topValues,  // 枚举值统计
            Object minValue,
            Object maxValue,
            List<Object> sampleValues,
            boolean isEnumLike,
            boolean isIdLike,
            boolean isTimeLike,
            boolean isNumeric
    ) {}

    // 表样本结果
    public record TableSample(
            String tableName,
            List<Map<String, Object>> sampleRows,
            Map<String, ColumnProfile> columnProfiles,
            String partitionValue
    ) {}

    // 抽样结果汇总
    public record SamplingResult(
            Map<String, TableSample> samples,
            SamplingSummary summary,
            List<String> warnings
    ) {}

    public SemanticBuildService(
            WorkspaceService workspaceService,
            MetadataRefreshService metadataRefreshService,
            SemanticKnowledgeService knowledgeService,
            SqlQueryRunner sqlQueryRunner) {
        this.workspaceService = workspaceService;
        this.metadataRefreshService = metadataRefreshService;
        this.knowledgeService = knowledgeService;
        this.sqlQueryRunner = sqlQueryRunner;
    }

    /**
     * 生成草稿：元数据同步 → 轻量抽样 → 规则初稿
     */
    public DraftResponse draft(DraftRequest request) {
        String buildId = "build_" + TS.format(LocalDateTime.now());
        List<String> warnings = new ArrayList<>();
        List<String> generationLog = new ArrayList<>();

        generationLog.add("开始生成语义包: " + request.domain());
        // String.join throws NullPointerException on a null list, so a request without
        // selectedTables fails here before any metadata call.
        generationLog.add("用户选择表: " + String.join(", ", request.selectedTables()));

        // 1. 元数据同步（带分区）
        MetadataRefreshService.SelectedTablesMetadata metadata = null;
        List<Map<String, Object>> selectedColumns = new ArrayList<>();
        int partitionTables = 0;

        try {
            // Refreshes metadata for the selected tables only. The returned column maps are read
            // throughout by the keys table_name, column_name, data_type, comment and
            // is_partition_key.
            metadata = metadataRefreshService.refreshSelectedTables(
                    request.connectionId(), request.project(), request.selectedTables());
            selectedColumns = metadata.columns();
            warnings.addAll(metadata.warnings());

            // Only a real Boolean TRUE marks a partition key, so a string "true" does not count.
            // The set collapses several partition columns of one table into a single table.
            Set<String> tablesWithPartitionKey = selectedColumns.stream()
                    .filter(c -> Boolean.TRUE.equals(c.get("is_partition_key")))
                    .map(c -> stringValue(c.get("table_name")))
                    .collect(Collectors.toSet());
            partitionTables = tablesWithPartitionKey.size();

            generationLog.add("元数据同步完成: " + metadata.tablesCount() + " 表, "
                    + metadata.columnsCount() + " 列, " + partitionTables + " 分区表");

        } catch (Exception e) {
            // Metadata is mandatory: the failure is logged and rethrown wrapped, which ends the
            // draft, so past this block metadata is non-null.
            warnings.add("元数据同步失败: " + e.getMessage());
            generationLog.add("元数据同步失败: " + e.getMessage());
            log.error("[SemanticBuild] Metadata sync failed: {}", e.getMessage());
            throw new RuntimeException("无法获取表元数据: " + e.getMessage(), e);
        }

        // 2. 轻量抽样（仅当 mode=light）
        Map<String, TableSample> tableSamples = new LinkedHashMap<>();
        // Both sampling holders start with empty values, so every later builder gets a non-null
        // sample map, empty when sampling is skipped or fails as a whole.
        SamplingSummary samplingSummary = new SamplingSummary(0, 0, 0, List.of());

        // samplingMode must equal "light". Null or any other value, such as "none" or "Light",
        // takes the skip branch, which logs the mode as given.
        if ("light".equals(request.samplingMode()) && request.connectionId() != null) {
            // performLightSampling catches per-table errors itself, so this catch only sees
            // failures outside its loop, such as while reading partitions. In that case
            // tableSamples stays empty and the draft continues on metadata alone.
            try {
                SamplingResult samplingResult = performLightSampling(
                        request.connectionId(),
                        request.selectedTables(),
                        metadata
                );
                tableSamples = samplingResult.samples();
                samplingSummary = samplingResult.summary();
                warnings.addAll(samplingResult.warnings());

                generationLog.add("轻量抽样完成: " + samplingSummary.tablesSampled()
                        + " 表, " + samplingSummary.totalRows() + " 行");
            } catch (Exception e) {
                warnings.add("轻量抽样失败: " + e.getMessage());
                generationLog.add("轻量抽样失败: " + e.getMessage() + ", 继续基于元数据生成");
                log.warn("[SemanticBuild] Sampling failed: {}", e.getMessage());
            }
        } else {
            generationLog.add("轻量抽样: 已跳过 (mode=" + request.samplingMode() + ")");
        }

        // 3. 生成语义包初稿（规则引擎）
        Map<String, Object> docs = generateRuleDraft(
                request.domain(),
                request.name(),
                request.description(),
                request.selectedTables(),
                selectedColumns,
                tableSamples
        );
        generationLog.add("规则初稿生成完成");

        // 4. 统计
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Each document's size is its first list found by countItems among a fixed set of keys.
        // The pack document has none of those keys and gets no entry here.
        counts.put("terms", countItems(docs.get("terms")));
        counts.put("entities", countItems(docs.get("entities")));
        counts.put("metrics", countItems(docs.get("metrics")));
        counts.put("joins", countItems(docs.get("joins")));
        counts.put("verifiedQueries", countItems(docs.get("verifiedQueries")));
        counts.put("playbooks", countItems(docs.get("playbooks")));
        counts.put("causalTemplates", countItems(docs.get("causalTemplates")));

        // tablesScanned and columnsScanned come from the metadata service's own counts, while
        // partitionTables is the value derived from the column flags above.
        MetadataSummary metadataSummary = new MetadataSummary(
                metadata != null ? metadata.tablesCount() : 0,
                metadata != null ? metadata.columnsCount() : 0,
                partitionTables
        );

        return new DraftResponse(
                buildId,
                request.domain(),
                docs,
                metadataSummary,
                samplingSummary,
                warnings,
                generationLog,
                counts
        );
    }

    /**
     * 规则引擎生成语义包初稿
     */
    private Map<String, Object> generateRuleDraft(
            String domain,
            String name,
            String description,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples) {

        // LinkedHashMap keeps the documents in build order. The two resolve steps must run after
        // pack, metrics and playbooks are all in the map: each returns early when its documents
        // are missing, which would leave field-style placeholders in place.
        Map<String, Object> docs = new LinkedHashMap<>();

        // 1. pack.json
        docs.put("pack", buildPack(domain, name, description, selectedTables, selectedColumns, tableSamples));

        // 2. entities.json
        docs.put("entities", buildEntities(domain, selectedTables, selectedColumns, tableSamples));

        // 3. terms.json
        docs.put("terms", buildTerms(domain, selectedTables, selectedColumns, tableSamples));

        // 4. metrics.json
        docs.put("metrics", buildMetrics(domain, selectedTables, selectedColumns, tableSamples));

        // 5. joins.json
        docs.put("joins", buildJoins(domain, selectedTables, selectedColumns, tableSamples));

        // 6. verifiedQueries.json（占位）
        docs.put("verifiedQueries", buildVerifiedQueries(domain, selectedTables, selectedColumns));

        // 7. playbooks.json
        docs.put("playbooks", buildPlaybooks(domain, selectedTables, selectedColumns));

        // 后处理：playbook 里的 preferredMetrics 是字段形态 `{table}_{field}`，
        //   而 buildMetrics 产出的 id 形如 `{table}_{agg}_{field}`，需要解析为真实 metric.id
        resolvePlaybookMetricRefs(docs);

        // 后处理：pack.defaultMetrics 同理解析（buildPack 产出字段形态的 `sum_{field}`）
        resolvePackDefaultMetricRefs(docs);

        return docs;
    }

    /**
     * 后处理：pack.defaultMetrics（字段形态 sum_{field}）→ 真实 metric.id
     */
    private void resolvePackDefaultMetricRefs(Map<String, Object> docs) {
        // Leaves pack untouched unless pack is a Map, metrics is a Map holding a "metrics" list,
        // and pack holds a defaultMetrics list.
        Object packObj = docs.get("pack");
        Object metricsDoc = docs.get("metrics");
        if (!(packObj instanceof Map<?, ?> packMap) || !(metricsDoc instanceof Map<?, ?> mDoc)) return;
        Object metricsList = mDoc.get("metrics");
        Object defaults = packMap.get("defaultMetrics");
        if (!(metricsList instanceof List<?> ml) || !(defaults instanceof List<?> dl)) return;
        // 策略：对每条 defaultMetrics 项，在真实 id 集合里找等于它或以 `_{占位}` 结尾的 id
        // 若命中多个，优先 dwd_ / dws_ 事实表的指标；否则取第一条
        List<String> realIds = new ArrayList<>();
        // Real ids are collected in metric order, which settles ties below. Among several matching
        // ids the first wins, unless a later one is fact-named and the current hit is not.
        for (Object item : ml) {
            if (!(item instanceof Map<?, ?> mm)) continue;
            Object id = mm.get("id");
            if (id != null) realIds.add(id.toString());
        }
        List<String> resolved = new ArrayList<>();
        Set<String> dropped = new LinkedHashSet<>();
        for (Object o : dl) {
            if (o == null) continue;
            String placeholder = o.toString();
            String hit = null;
            // Example: placeholder sum_pay_amount against dim_shop_sum_pay_amount, then
            // dwd_order_sum_pay_amount. The first ends with _sum_pay_amount and becomes the hit;
            // the second also matches and is fact-named, so it replaces the hit. A further
            // fact-named match would not replace a fact-named hit.
            for (String real : realIds) {
                // real 等于 placeholder 或以 `_{placeholder}` 结尾
                if (real.equals(placeholder) || real.endsWith("_" + placeholder)) {
                    // 优先 dwd_/dws_ 系表（事实主表）
                    boolean realIsFact = real.contains("_dwd_") || real.contains("_dws_")
                            || real.startsWith("dwd_") || real.startsWith("dws_");
                    if (hit == null) hit = real;
                    else if (realIsFact && !(hit.contains("_dwd_") || hit.contains("_dws_")
                            || hit.startsWith("dwd_") || hit.startsWith("dws_"))) {
                        hit = real;
                    }
                }
            }
            // Each resolved id appears once even when two placeholders map to it. Placeholders
            // with no match are left out of defaultMetrics and only logged.
            if (hit != null && !resolved.contains(hit)) resolved.add(hit);
            else if (hit == null) dropped.add(placeholder);
            // hit 已存在则去重吞掉
        }
        if (!dropped.isEmpty()) {
            log.info("[SemanticBuildService] pack.defaultMetrics 丢弃无匹配的占位: {}", dropped);
        }
        ((Map<String, Object>) packMap).put("defaultMetrics", resolved);
    }

    /**
     * 后处理：playbook.preferredMetrics（字段形态 {table}_{field}）→ metrics.json 里真实的 metric.id。
     * 构造字段形态 → realId 映射，替换每个 playbook.preferredMetrics；无法匹配的丢弃。
     */
    private void resolvePlaybookMetricRefs(Map<String, Object> docs) {
        Object metricsDoc = docs.get("metrics");
        Object playbooksDoc = docs.get("playbooks");
        if (!(metricsDoc instanceof Map<?, ?> mDoc) || !(playbooksDoc instanceof Map<?, ?> pDoc)) return;

        Object metricsList = mDoc.get("metrics");
        Object scenariosList = pDoc.get("scenarios");
        if (!(metricsList instanceof List<?> ml) || !(scenariosList instanceof List<?> sl)) return;

        // 两层匹配：
        //   1. 精准 id 集合：preferredMetrics 已是 id 时直接保留
        //   2. 字段形态：id 形如 `{sanitize(table)}_{agg}_{field}`，剥掉聚合前缀后得到
        //      `{sanitize(table)}_{field}` 作为映射键
        Set<String> exactIds = new LinkedHashSet<>();
        Map<String, String> fieldStyleToId = new LinkedHashMap<>();
        // Example: metric table dwd_order with id dwd_order_count_distinct_user_id. The prefix
        // dwd_order_ matches, afterTable is count_distinct_user_id, stripping gives user_id, and
        // key dwd_order_user_id maps to that id. Ids not starting with their table prefix stay in
        // exactIds but get no field-style key.
        for (Object item : ml) {
            if (!(item instanceof Map<?, ?> mm)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> metric = (Map<String, Object>) mm;
            String id = stringValue(metric.get("id"));
            String table = stringValue(metric.get("table"));
            if (id == null || id.isBlank()) continue;
            exactIds.add(id);
            if (table == null || table.isBlank()) continue;
            String tablePrefix = sanitizeName(table) + "_";
            if (!id.startsWith(tablePrefix)) continue;
            String afterTable = id.substring(tablePrefix.length());
            // afterTable 形如 sum_field 或 count_distinct_field，剥离一次聚合前缀
            String field = stripAggPrefix(afterTable);
            if (field == null || field.isBlank()) continue;
            String fieldStyleKey = tablePrefix + field;
            // putIfAbsent keeps the first metric per key. buildMetrics adds SUM before AVG for a
            // field, so dwd_order_pay_amount resolves to dwd_order_sum_pay_amount, not the AVG
            // metric.
            fieldStyleToId.putIfAbsent(fieldStyleKey, id);
        }

        int totalRefs = 0, resolvedRefs = 0, droppedRefs = 0;
        List<String> sampleDropped = new ArrayList<>();
        // Entries that are not maps, or whose preferredMetrics is not a list, are left as they
        // are; every other scenario gets its list replaced.
        for (Object scn : sl) {
            if (!(scn instanceof Map<?, ?> sm)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> scenario = (Map<String, Object>) sm;
            Object refs = scenario.get("preferredMetrics");
            if (!(refs instanceof List<?> rl)) continue;
            List<String> resolved = new ArrayList<>();
            // A ref already equal to a real id is kept; otherwise it is mapped through the
            // field-style table. Null entries are skipped without counting, and refs matching
            // neither are dropped, with up to three kept for the log. Two refs mapping to the same
            // id both stay, so the new list can hold duplicates.
            for (Object r : rl) {
                if (r == null) continue;
                String ref = String.valueOf(r);
                totalRefs++;
                if (exactIds.contains(ref)) { resolved.add(ref); resolvedRefs++; continue; }
                if (fieldStyleToId.containsKey(ref)) {
                    resolved.add(fieldStyleToId.get(ref));
                    resolvedRefs++;
                    continue;
                }
                droppedRefs++;
                if (sampleDropped.size() < 3) sampleDropped.add(ref);
            }
            scenario.put("preferredMetrics", resolved);
        }
        // Drops are logged at warn level. With no drops the totals go to debug, and nothing is
        // logged when no scenario held references.
        if (droppedRefs > 0) {
            log.warn("[SemanticBuild] resolvePlaybookMetricRefs: total={} resolved={} dropped={} sampleDropped={}",
                    totalRefs, resolvedRefs, droppedRefs, sampleDropped);
        } else if (totalRefs > 0) {
            log.debug("[SemanticBuild] resolvePlaybookMetricRefs: total={} resolved={} (no drops)",
                    totalRefs, resolvedRefs);
        }
    }

    /**
     * 剥掉 metric id 中表名之后可能的聚合前缀（count_distinct_/sum_/avg_/count_/ratio_），
     * 得到纯字段名用于字段形态匹配。
     */
    static String stripAggPrefix(String afterTable) {
        // Order matters: count_distinct_ is tried before count_, or count_distinct_user_id would
        // give distinct_user_id. Only one prefix is removed, and text without a known prefix, such
        // as pay_amount, comes back unchanged.
        if (afterTable == null) return null;
        for (String prefix : new String[]{"count_distinct_", "sum_", "avg_", "count_", "ratio_"}) {
            if (afterTable.startsWith(prefix)) return afterTable.substring(prefix.length());
        }
        return afterTable;
    }

    /**
     * 构建 pack.json
     */
    private Map<String, Object> buildPack(
            String domain,
            String name,
            String description,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples) {

        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("schemaVersion", 1);
        pack.put("domain", domain);
        // The name falls back to the domain display name when null or blank. The description falls
        // back only when null, so a blank description is kept.
        pack.put("name", name != null && !name.isBlank() ? name : domainToDisplayName(domain));
        pack.put("description", description != null ? description : "Auto-generated semantic package for " + domain);

        // keywords
        List<String> keywords = new ArrayList<>();
        // Keywords are the domain display name followed by each table's display name, deduplicated
        // in that order and cut to ten.
        keywords.add(domainToDisplayName(domain));
        selectedTables.forEach(t -> keywords.add(tableToDisplayName(t)));
        pack.put("keywords", keywords.stream().distinct().limit(10).collect(Collectors.toList()));

        // defaults - 基于启发式选择默认值
        List<String> defaultTables = selectedTables.stream()
                .filter(SemanticBuildService::isFactTable)
                .limit(3)
                .collect(Collectors.toList());
        // defaultTables takes up to three dwd_/dws_ tables in selection order; when there are none
        // it takes the first three selected tables of any kind.
        if (defaultTables.isEmpty()) {
            defaultTables = selectedTables.stream().limit(3).collect(Collectors.toList());
        }
        pack.put("defaultTables", defaultTables);

        // defaultMetrics - 优先用关键指标字段（金额/数量/GMV等），排除 id/时间戳等不适合聚合的字段
        List<String> defaultMetrics = selectedColumns.stream()
                .filter(c -> isNumericType(stringValue(c.get("data_type"))))
                .filter(c -> !shouldSkipForAggregation(stringValue(c.get("column_name"))))
                .filter(c -> isKeyMetricField(stringValue(c.get("column_name"))))
                .map(c -> stringValue(c.get("column_name")))
                .distinct()
                .limit(5)
                .map(col -> "sum_" + sanitizeName(col))
                .collect(Collectors.toList());
        // Placeholders have the form sum_{sanitized column} and are turned into real ids by
        // resolvePackDefaultMetricRefs. A column qualifies if its type is numeric, it passes the
        // aggregation skip list, and its name marks a key metric. distinct works on the raw name
        // before the limit, so pay_amount present in two tables gives one placeholder; at most
        // five are produced.
        pack.put("defaultMetrics", defaultMetrics);

        // defaultDimensions - 优先用抽样后的枚举字段
        List<String> defaultDimensions = new ArrayList<>();
        // Sampled enum-like columns come first. Each sampled table adds its own columns, so names
        // may repeat here; they are deduplicated when stored below.
        if (tableSamples != null) {
            for (TableSample sample : tableSamples.values()) {
                for (Map.Entry<String, ColumnProfile> entry : sample.columnProfiles().entrySet()) {
                    String colName = entry.getKey();
                    if (entry.getValue().isEnumLike() && !entry.getValue().isIdLike()
                            && !isKeyMetricField(colName) && !isRatioField(colName)
                            && !isReferenceDataColumn(colName) && !isPseudoDimensionColumn(colName)) {
                        defaultDimensions.add(colName);
                    }
                }
            }
        }
        // Used only when sampling gave nothing or every profiled column was filtered out. It then
        // takes up to ten non-numeric metadata columns that are not time, key, metric, ratio,
        // reference-data or pseudo-dimension names.
        if (defaultDimensions.isEmpty()) {
            defaultDimensions = selectedColumns.stream()
                    .filter(c -> !isNumericType(stringValue(c.get("data_type"))))
                    .map(c -> stringValue(c.get("column_name")))
                    .filter(col -> !isTimeField(col) && !isPrimaryKeyCandidate(col)
                            && !isKeyMetricField(col) && !isRatioField(col)
                            && !isReferenceDataColumn(col) && !isPseudoDimensionColumn(col))
                    .distinct()
                    .limit(10)
                    .collect(Collectors.toList());
        }
        pack.put("defaultDimensions", defaultDimensions.stream().distinct().limit(10).collect(Collectors.toList()));

        // defaultTimeFields
        List<String> timeFields = selectedColumns.stream()
                .filter(c -> isTimeField(stringValue(c.get("column_name"))))
                .map(c -> stringValue(c.get("column_name")))
                .distinct()
                .limit(3)
                .collect(Collectors.toList());
        // Time fields are matched on the column name alone (contains date or time, or equals dt)
        // across all tables, keeping the first three distinct names.
        pack.put("defaultTimeFields", timeFields);

        // defaultMediaFields
        List<Map<String, Object>> mediaFields = selectedColumns.stream()
                .filter(c -> isMediaType(stringValue(c.get("data_type"))))
                .map(c -> {
                    Map<String, Object> mf = new LinkedHashMap<>();
                    mf.put("column", stringValue(c.get("column_name")));
                    mf.put("table", stringValue(c.get("table_name")));
                    mf.put("mediaType", inferMediaType(stringValue(c.get("column_name"))));
                    return mf;
                })
                .collect(Collectors.toList());
        // One entry per BLOB/BINARY-typed column, neither limited nor deduplicated, each carrying
        // its table and a media kind guessed from the column name.
        pack.put("defaultMediaFields", mediaFields);

        return pack;
    }

    /**
     * 构建 entities.json - 使用抽样数据增强识别
     */
    private Map<String, Object> buildEntities(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples) {

        List<Map<String, Object>> entities = new ArrayList<>();

        // Column groups are keyed by lowercased table_name and looked up with the lowercased
        // selected name, so case differences between the two lose no columns. Selected tables with
        // no columns are skipped and get no entity.
        Map<String, List<Map<String, Object>>> columnsByTable = selectedColumns.stream()
                .collect(Collectors.groupingBy(c -> stringValue(c.get("table_name")).toLowerCase(),
                        LinkedHashMap::new, Collectors.toList()));

        for (String table : selectedTables) {
            List<Map<String, Object>> tableColumns = columnsByTable.getOrDefault(table.toLowerCase(), List.of());
            if (tableColumns.isEmpty()) continue;

            // 获取该表的字段画像
            TableSample sample = tableSamples != null ? tableSamples.get(table) : null;
            // Samples are looked up by the table string exactly as selected, which is the key
            // performLightSampling stored them under.
            Map<String, ColumnProfile> profiles = sample != null ? sample.columnProfiles() : Map.of();

            // Tables outside the dwd_/dws_ prefixes, ods_ ones included, are labelled dimension.
            String tableRole = isFactTable(table) ? "fact" : "dimension";
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("id", "entity_" + sanitizeName(table));
            entity.put("name", tableToDisplayName(table));
            entity.put("description", tableToDisplayName(table) + "实体");
            entity.put("table", table);
            entity.put("tableRole", tableRole);

            // primaryKey - 优先用画像中识别的ID字段，否则用启发式
            String primaryKey = "id";
            // With profiles, the first id-like column in result-column order wins. isIdLike also
            // holds for any column whose sampled values were all distinct, so 20 unique order_no
            // values listed before order_id would make order_no the key. Without profiles the
            // first key-like name is used; either way "id" is the fallback even if no such column
            // exists.
            if (!profiles.isEmpty()) {
                primaryKey = profiles.entrySet().stream()
                        .filter(e -> e.getValue().isIdLike())
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse("id");
            } else {
                primaryKey = tableColumns.stream()
                        .filter(c -> isPrimaryKeyCandidate(stringValue(c.get("column_name"))))
                        .map(c -> stringValue(c.get("column_name")))
                        .findFirst()
                        .orElse("id");
            }
            entity.put("primaryKey", primaryKey);

            // timeField
            String timeField = tableColumns.stream()
                    .filter(c -> isTimeFieldCandidate(stringValue(c.get("column_name")),
                            Boolean.TRUE.equals(c.get("is_partition_key"))))
                    .map(c -> stringValue(c.get("column_name")))
                    .findFirst()
                    .orElse("dt");
            // For timeField, a partition key named day qualifies only through the partition flag,
            // since day contains neither date nor time; other columns match by name. The first
            // match in column order wins, and dt is the fallback even when the table has no dt
            // column.
            entity.put("timeField", timeField);

            // fields - 包含样本值
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map<String, Object> col : tableColumns) {
                String colName = stringValue(col.get("column_name"));
                String dataType = stringValue(col.get("data_type"));
                ColumnProfile profile = profiles.get(colName);

                Map<String, Object> field = new LinkedHashMap<>();
                field.put("name", colName);
                field.put("type", dataType);
                field.put("description", stringValue(col.get("comment")));
                field.put("partitionKey", Boolean.TRUE.equals(col.get("is_partition_key")));

                // Up to five sample values of at most 100 characters become exampleValues; the key
                // is omitted when none pass.
                if (profile != null && profile.sampleValues() != null && !profile.sampleValues().isEmpty()) {
                    List<Object> filtered = profile.sampleValues().stream()
                            .filter(v -> v == null || String.valueOf(v).length() <= 100)
                            .limit(5)
                            .collect(Collectors.toList());
                    if (!filtered.isEmpty()) {
                        field.put("exampleValues", filtered);
                    }
                }

                fields.add(field);
            }
            entity.put("fields", fields);

            entities.add(entity);
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("entities", entities);
        return doc;
    }

    /**
     * 构建 terms.json - 使用抽样数据识别字段值
     */
    private Map<String, Object> buildTerms(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples) {

        List<Map<String, Object>> terms = new ArrayList<>();

        // Holds lowercased term text shared by all sources below, so the first source to produce a
        // text wins. The source order is column-name terms, then comment terms, then sampled enum
        // values, then table names.
        Set<String> seenTerms = new HashSet<>();

        for (Map<String, Object> column : selectedColumns) {
            String colName = stringValue(column.get("column_name"));
            String comment = stringValue(column.get("comment"));
            String type = stringValue(column.get("data_type"));
            String tableName = stringValue(column.get("table_name"));

            // 基于字段名生成term
            String termFromName = extractTermFromColumnName(colName);
            // Example: pay_amount hits pay before amount in the lookup order and yields 支付. Any
            // later column that maps to 支付 adds nothing.
            if (termFromName != null && !seenTerms.contains(termFromName.toLowerCase())) {
                seenTerms.add(termFromName.toLowerCase());
                terms.add(createTerm(termFromName, colName, type, tableName, "column_name",
                        isNumericType(type) ? "metric" : "dimension"));
            }

            // 基于comment生成term
            if (comment != null && !comment.isBlank() && comment.length() > 2
                    && !seenTerms.contains(comment.toLowerCase())) {
                // The comment itself becomes the term and must be longer than two characters: 订单金额
                // qualifies, 金额 does not. Its type is metric for numeric columns and attribute
                // otherwise.
                seenTerms.add(comment.toLowerCase());
                terms.add(createTerm(comment, colName, type, tableName, "comment",
                        isNumericType(type) ? "metric" : "attribute"));
            }
        }

        // 基于抽样数据识别枚举值
        // 排除：(a) 参考数据维度（省/市/国家/地区/地址等，高基数且无业务术语价值）
        //       (b) 值不像业务术语的枚举（纯数字、金额、日期、时间、长数字串等）
        if (tableSamples != null) {
            for (TableSample sample : tableSamples.values()) {
                for (Map.Entry<String, ColumnProfile> entry : sample.columnProfiles().entrySet()) {
                    ColumnProfile profile = entry.getValue();
                    String colName = entry.getKey();
                    // Reference-data columns, and columns that are not enum-like or are id-like,
                    // are skipped before their values are examined.
                    if (isReferenceDataColumn(colName)) continue;
                    if (!profile.isEnumLike() || profile.isIdLike()) continue;

                    // topValues arrive in descending frequency, at most ten per column, so the
                    // most frequent acceptable values claim their text first.
                    for (Map.Entry<String, Long> topVal : profile.topValues()) {
                        String valStr = topVal.getKey() != null ? topVal.getKey() : "";
                        if (!isBusinessTermCandidate(valStr)) continue;
                        String key = valStr.toLowerCase();

                        if (!seenTerms.contains(key)) {
                            seenTerms.add(key);
                            Map<String, Object> term = new LinkedHashMap<>();
                            // Ids come from sanitizeName, so values made only of non-ASCII
                            // characters get a hash_ id. The freq evidence records the value's
                            // count among the sampled rows only.
                            term.put("id", "term_" + sanitizeName(valStr));
                            term.put("term", valStr);
                            term.put("type", "dimension_value");
                            term.put("description", "枚举值: " + entry.getKey());
                            term.put("synonyms", List.of());
                            term.put("mappedColumns", List.of(sample.tableName() + "." + entry.getKey()));
                            term.put("status", "draft");
                            term.put("confidence", 0.7);
                            term.put("evidence", List.of("enum_value:" + entry.getKey(),
                                    "freq:" + topVal.getValue()));
                            terms.add(term);
                        }
                    }
                }
            }
        }

        // 基于表名生成实体术语
        for (String table : selectedTables) {
            // Table terms use the display name, e.g. dwd_trade_order_di gives Trade Order. They
            // point at the entity id built the same way buildEntities builds it.
            String tableTerm = tableToDisplayName(table);
            if (!seenTerms.contains(tableTerm.toLowerCase())) {
                seenTerms.add(tableTerm.toLowerCase());
                Map<String, Object> term = new LinkedHashMap<>();
                term.put("id", "term_" + sanitizeName(table));
                term.put("term", tableTerm);
                term.put("type", "entity");
                term.put("description", "实体: " + table);
                term.put("synonyms", List.of());
                term.put("mappedEntities", List.of("entity_" + sanitizeName(table)));
                term.put("status", "draft");
                term.put("confidence", 0.9);
                term.put("evidence", List.of("table:" + table));
                terms.add(term);
            }
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("terms", terms);
        // Records how many metadata columns were examined, including those that produced no term.
        doc.put("observedColumnCount", selectedColumns.size());
        return doc;
    }

    /**
     * 判断一个枚举采样值是否像业务术语，用来挡住纯数字/金额/日期/时间/长数字串/单字符等进入 terms.json。
     */
    static boolean isBusinessTermCandidate(String v) {
        // Trimmed length must be 2 to 24. Rejected shapes, in order: plain or signed decimals
        // (12.5), comma-grouped numbers (1,234.00), four digits followed by - or / and two short
        // numbers, exactly eight digits, 10 to 13 digits, and clock times (12:30 or 12:30:45).
        // Then boolean and null-like literals are rejected case-insensitively, and finally any
        // value lacking a letter or digit, such as "--". "paid" passes.
        if (v == null) return false;
        String s = v.trim();
        int len = s.length();
        if (len < 2 || len > 24) return false;
        if (s.matches("^-?\\d+(\\.\\d+)?$")) return false;
        if (s.matches("^-?\\d{1,3}(,\\d{3})+(\\.\\d+)?$")) return false;
        if (s.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*$")) return false;
        if (s.matches("^\\d{8}$")) return false;
        if (s.matches("^\\d{10,13}$")) return false;
        if (s.matches("^\\d{2}:\\d{2}(:\\d{2})?$")) return false;
        // 布尔/空值类字面量没有业务语义
        String lower = s.toLowerCase();
        if (lower.equals("true") || lower.equals("false") || lower.equals("null")
                || lower.equals("none") || lower.equals("n/a") || lower.equals("nan")
                || lower.equals("是") || lower.equals("否")) return false;
        // 至少包含一个字母或数字（排除纯符号串）
        if (!s.matches(".*[\\p{L}\\p{N}].*")) return false;
        return true;
    }

    /**
     * 判断列名是否属于参考数据维度（省/市/国家/地区/地址等）。
     * 这类列不应贡献到 terms.json —— 通常有大量不同值，作为术语没有业务价值。
     */
    static boolean isReferenceDataColumn(String colName) {
        // Tests run from narrow to broad. First come exact Chinese names on the trimmed,
        // case-sensitive name, then Chinese fragments anywhere, exact English names after
        // lowercasing, and English words bounded by underscores or the ends. ship_city and
        // area_code match through the last regex. capacity does not, because city is not
        // underscore-bounded, and home_county does not, since county appears only in the exact
        // list.
        if (colName == null) return false;
        String trimmed = colName.trim();
        if (trimmed.isEmpty()) return false;
        String lower = trimmed.toLowerCase();
        switch (trimmed) {
            case "省", "市", "区", "县", "国家", "地区", "城市", "地址", "省份" -> { return true; }
            default -> { }
        }
        for (String zh : new String[]{"省份", "城市", "国家", "地区", "地址"}) {
            if (trimmed.contains(zh)) return true;
        }
        switch (lower) {
            case "province", "city", "country", "nation", "region", "district",
                    "state", "address", "addr", "area", "location", "geo", "continent",
                    "county", "town", "village", "zipcode", "postcode",
                    "provinces", "cities", "countries", "nations", "regions", "districts",
                    "states", "addresses", "areas", "locations", "counties", "towns", "villages" -> {
                return true;
            }
            default -> { }
        }
        if (lower.matches(".*(?:^|_)(?:province|city|country|nation|region|district|state|addr|address|area|location|cities|countries|regions|states|addresses|locations)(?:$|_).*")) {
            return true;
        }
        return false;
    }

    /**
     * 判断列名是否是"伪维度"——时间分解维度或编码字段
     * （year/month/day/code/zip/type 等），不适合作为默认维度。
     */
    static boolean isPseudoDimensionColumn(String colName) {
        // Exact names are tested first, then a suffix rule. pay_year and zip_code match. birthday
        // does not, because day is not underscore-bounded, and order_type does not, because type
        // counts only as the whole name.
        if (colName == null) return false;
        String lower = colName.trim().toLowerCase();
        if (lower.isEmpty()) return false;
        switch (lower) {
            case "year", "month", "day", "hour", "minute", "second",
                    "week", "weekday", "quarter", "code", "zip", "zipcode",
                    "postcode", "type", "kind", "category_code" -> {
                return true;
            }
            default -> { }
        }
        // 列名以 _code/_zip/_year 等结尾（多词组合）也算
        if (lower.matches(".*(?:^|_)(?:code|zip|zipcode|postcode|year|month|day|hour|week|quarter)$")) {
            return true;
        }
        return false;
    }

    /**
     * Confidence is 0.85 for name-derived terms and 0.75 for comment-derived ones. The id is built
     * from the term text, so Chinese terms get hash_ ids.
     */
    private Map<String, Object> createTerm(String term, String colName, String type,
            String tableName, String source, String termType) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", "term_" + sanitizeName(term));
        t.put("term", term);
        t.put("type", termType);
        t.put("description", "来自字段 " + colName + " (" + source + ")");
        t.put("synonyms", List.of());
        t.put("mappedColumns", List.of(tableName + "." + colName));
        t.put("status", "draft");
        t.put("confidence", source.equals("column_name") ? 0.85 : 0.75);
        t.put("evidence", List.of(source + ":" + colName));
        return t;
    }

    /**
     * 构建 metrics.json - 使用抽样数据增强
     * 每张表至少创建一个COUNT(*)的记录数指标
     */
    private Map<String, Object> buildMetrics(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples) {

        // Per table, the loop stops at 15 metrics. The COUNT(*) fallback is added after the loop
        // regardless, so a table can end with 16.
        List<Map<String, Object>> metrics = new ArrayList<>();
        // 每个表最多生成的指标数量
        int maxMetricsPerTable = 15;

        // Groups follow the order tables first appear in the metadata columns. The lowercased key
        // becomes each metric's table value and its id prefix.
        Map<String, List<Map<String, Object>>> columnsByTable = selectedColumns.stream()
                .collect(Collectors.groupingBy(c -> stringValue(c.get("table_name")).toLowerCase(),
                        LinkedHashMap::new, Collectors.toList()));

        for (Map.Entry<String, List<Map<String, Object>>> entry : columnsByTable.entrySet()) {
            String table = entry.getKey();
            List<Map<String, Object>> cols = entry.getValue();

            int tableMetricCount = 0;

            // 获取该表的字段画像
            TableSample sample = tableSamples != null ? tableSamples.get(table) : null;
            Map<String, ColumnProfile> profiles = sample != null ? sample.columnProfiles() : Map.of();

            // Unlike buildEntities, partition status is ignored here. A table whose only time-like
            // column is a day partition gets dt as the metric timeField but day as its entity
            // timeField.
            String timeField = cols.stream()
                    .filter(c -> isTimeFieldCandidate(stringValue(c.get("column_name")), false))
                    .map(c -> stringValue(c.get("column_name")))
                    .findFirst()
                    .orElse("dt");
            // Collects every enum-like, non-id profiled column of the table; createMetric keeps
            // the first ten for each metric.
            List<String> relatedDimensions = new ArrayList<>();
            // 从画像中提取可能的维度字段（枚举类型字段）
            if (!profiles.isEmpty()) {
                for (Map.Entry<String, ColumnProfile> profEntry : profiles.entrySet()) {
                    if (profEntry.getValue().isEnumLike() && !profEntry.getValue().isIdLike()) {
                        relatedDimensions.add(profEntry.getKey());
                    }
                }
            }

            // 1. 为数值型字段生成 SUM/AVG 指标
            for (Map<String, Object> col : cols) {
                // Checked at the start of each column. Every addition below re-checks the cap, so
                // the count never passes 15.
                if (tableMetricCount >= maxMetricsPerTable) {
                    log.debug("[SemanticBuild] Reached max metrics limit for table: {}", table);
                    break;
                }

                String colName = stringValue(col.get("column_name"));
                String dataType = stringValue(col.get("data_type"));
                String comment = stringValue(col.get("comment"));
                ColumnProfile profile = profiles.get(colName);

                // 跳过 ID 字段的聚合指标（但生成去重计数）
                if (isNumericType(dataType)) {
                    // 跳过 id/version/flag 等不适合聚合的字段
                    if (shouldSkipForAggregation(colName)) {
                        // 如果是 ID 字段但对业务指标有意义，生成去重计数
                        if (isIdField(colName) && shouldGenerateIdCountDistinct(table, colName)) {
                            // Example: BIGINT user_id in dwd_order gives
                            // dwd_order_count_distinct_user_id with COUNT(DISTINCT user_id). Only
                            // id-named columns outside dim_ tables get this; other skipped columns
                            // add nothing.
                            metrics.add(createMetric(
                                    "count_distinct_" + sanitizeName(colName),
                                    extractDisplayName(colName, comment) + "数量",
                                    "字段 " + colName + " 的去重计数",
                                    table,
                                    "COUNT(DISTINCT " + colName + ")",
                                    "count",
                                    timeField,
                                    relatedDimensions,
                                    List.of("id_column:" + colName)));
                            tableMetricCount++;
                        }
                        // This continue also skips the enum ratio step below, so numeric columns
                        // on the skip list never get a ratio metric.
                        continue;
                    }

                    // 为关键业务指标生成 SUM + AVG
                    if (isKeyMetricField(colName)) {
                        // Example: DECIMAL pay_amount in dwd_order gives dwd_order_sum_pay_amount,
                        // then dwd_order_avg_pay_amount if there is room.
                        metrics.add(createMetric(
                                "sum_" + sanitizeName(colName),
                                extractDisplayName(colName, comment) + "总和",
                                "数值字段 " + colName + " 的总和",
                                table,
                                "SUM(" + colName + ")",
                                "number",
                                timeField,
                                relatedDimensions,
                                List.of("key_metric:" + colName)));

                        // The pre-increment counts the SUM before testing room for the AVG, so at
                        // 14 metrics the SUM becomes the 15th and the AVG is left out.
                        if (++tableMetricCount < maxMetricsPerTable) {
                            metrics.add(createMetric(
                                    "avg_" + sanitizeName(colName),
                                    extractDisplayName(colName, comment) + "平均值",
                                    "数值字段 " + colName + " 的平均值",
                                    table,
                                    "AVG(" + colName + ")",
                                    "number",
                                    timeField,
                                    relatedDimensions,
                                    List.of("key_metric:" + colName)));
                            tableMetricCount++;
                        }
                    } else if (isRatioField(colName)) {
                        // 比率字段只生成平均值
                        metrics.add(createMetric(
                                "avg_" + sanitizeName(colName),
                                extractDisplayName(colName, comment) + "平均值",
                                "比率字段 " + colName + " 的平均值",
                                table,
                                "AVG(" + colName + ")",
                                "ratio",
                                timeField,
                                relatedDimensions,
                                List.of("ratio_field:" + colName)));
                        tableMetricCount++;
                    } else {
                        // 普通数值字段生成 SUM
                        metrics.add(createMetric(
                                "sum_" + sanitizeName(colName),
                                extractDisplayName(colName, comment) + "总和",
                                "数值字段 " + colName + " 的总和",
                                table,
                                "SUM(" + colName + ")",
                                "number",
                                timeField,
                                relatedDimensions,
                                List.of("numeric_column:" + colName)));
                        tableMetricCount++;
                    }
                }

                // 2. 基于枚举值画像生成转化率/占比指标
                if (profile != null && profile.isEnumLike() && !profile.isIdLike()
                        && profile.topValues() != null && profile.topValues().size() >= 2
                        && tableMetricCount < maxMetricsPerTable) {
                    // 如果有成功/完成状态字段，生成转化率指标
                    for (Map.Entry<String, Long> topVal : profile.topValues()) {
                        // This step sits outside the numeric branch, so it also covers non-numeric
                        // columns. It takes the first top value, by frequency, whose lowercased
                        // text contains success, 完成, win or paid, or equals 1 or true. Example:
                        // status with PAID (12 rows) and CREATED (8) gives
                        // dwd_order_ratio_status_paid, and its expression compares status with
                        // PAID in original case via SqlLiterals.quote.
                        String valStr = topVal.getKey() != null ? topVal.getKey().toLowerCase() : "";
                        if (valStr.contains("success") || valStr.contains("完成") || valStr.contains("win")
                                || valStr.equals("1") || valStr.equals("true") || valStr.contains("paid")) {
                            metrics.add(createMetric(
                                    "ratio_" + sanitizeName(colName) + "_" + sanitizeName(valStr),
                                    extractDisplayName(colName, comment) + valStr + "比率",
                                    "状态 " + valStr + " 的占比",
                                    table,
                                    "SUM(CASE WHEN " + colName + " = " + SqlLiterals.quote(topVal.getKey()) + " THEN 1 ELSE 0 END) / COUNT(*)",
                                    "ratio",
                                    timeField,
                                    relatedDimensions,
                                    List.of("status_column:" + colName, "status_value:" + valStr)));
                            tableMetricCount++;
                            break; // 每个状态字段只生成一个比率指标
                        }
                    }
                }
            }

            // 3. 兜底：生成记录数指标（区分事实表和字典表）
            boolean factTable = isFactTable(table);
            metrics.add(createMetric(
                    "count_" + sanitizeName(table),
                    tableToDisplayName(table) + "记录数",
                    factTable ? table + " 表的记录总数"
                            : table + " 字典行数（数据质量指标，非业务 KPI）",
                    table,
                    "COUNT(*)",
                    "count",
                    timeField,
                    relatedDimensions,
                    // 字典表的记录数额外打上 `type:data_quality` 标签
                    factTable
                            ? List.of("table:" + table)
                            : List.of("table:" + table, "type:data_quality")));
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("metrics", metrics);

        log.info("[SemanticBuild] Generated {} metrics for domain {}", metrics.size(), domain);
        return doc;
    }

    /**
     * 判断是否应该跳过聚合指标
     */
    private boolean shouldSkipForAggregation(String colName) {
        // Lowercased substring rules, tried in order. create_timestamp is skipped (time with
        // stamp), is_deleted is skipped (is_), and sort_no is skipped (sort). order_amount
        // survives the order rule because it is a key metric name.
        String lower = colName.toLowerCase();
        // 跳过 ID、版本、标志等字段
        if (lower.equals("id") || lower.endsWith("_id") || lower.endsWith("id")
                || lower.contains("version") || lower.equals("ver")
                || lower.endsWith("_flag") || lower.endsWith("_type")
                || lower.contains("is_")) {
            return true;
        }
        // 跳过时间相关字段
        if (lower.contains("time") && (lower.contains("stamp") || lower.endsWith("_at"))) {
            return true;
        }
        // 跳过排序字段
        if (lower.contains("sort") || (lower.contains("order") && !isKeyMetricField(colName))
                || lower.contains("seq")) {
            return true;
        }
        // 跳过纯编码字段
        if (lower.contains("code") && !lower.contains("count")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是ID字段
     */
    private boolean isIdField(String colName) {
        // Any name ending in id counts, with or without an underscore before it.
        String lower = colName.toLowerCase();
        return lower.equals("id") || lower.endsWith("_id") || lower.endsWith("id");
    }

    /**
     * 是否为某张表的 ID 字段生成 COUNT(DISTINCT &lt;idCol&gt;)。
     * 字典表（dim_*）只保留 count_*，不生成 id 基数。
     */
    private boolean shouldGenerateIdCountDistinct(String table, String colName) {
        // Only dim_-prefixed table names suppress the distinct count; a null table allows it.
        if (table == null) return true;
        String low = table.toLowerCase();
        if (low.startsWith("dim_")) return false;
        return true;
    }

    /**
     * 判断是否是关键业务指标字段
     */
    private boolean isKeyMetricField(String colName) {
        // && binds tighter than ||, so discount vetoes only the count clause. discount_rate fails
        // every clause here and is then handled by isRatioField, while discount_amount still
        // matches through amount.
        String lower = colName.toLowerCase();
        // 金额类
        if (lower.contains("amount") || lower.contains("amt") || lower.contains("price")
                || lower.contains("cost") || lower.contains("fee") || lower.contains("money")
                || lower.contains("pay") && lower.contains("amount")) {
            return true;
        }
        // 数量类
        if (lower.contains("quantity") || lower.contains("qty") || lower.contains("count") && !lower.contains("discount")
                || lower.contains("num") || lower.contains("number")) {
            return true;
        }
        // 收入类
        if (lower.contains("gmv") || lower.contains("revenue") || lower.contains("profit")
                || lower.contains("income")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是比率字段
     */
    private boolean isRatioField(String colName) {
        // Precedence again: score is accepted only when the name lacks id, while the other words
        // match anywhere. credit_score is a ratio field; score_id is not.
        String lower = colName.toLowerCase();
        return lower.contains("rate") || lower.contains("ratio") || lower.contains("percent")
                || lower.contains("pct") || lower.contains("score") && !lower.contains("id");
    }

    /**
     * 创建指标
     * <p>
     * 使用 table 名前缀确保 id 唯一，避免跨表同名字段冲突。
     */
    private Map<String, Object> createMetric(String id, String name, String description,
            String table, String expression, String unit,
            String timeField, List<String> relatedDimensions, List<String> evidence) {
        // 确保 id 以 table 名开头，全局唯一
        String tablePrefix = sanitizeName(table) + "_";
        // The id gets the sanitized table prefix unless it already starts with it, keeping ids
        // unique across tables: sum_pay_amount on dwd_order becomes dwd_order_sum_pay_amount.
        // resolvePlaybookMetricRefs relies on this prefix to derive field-style keys.
        if (!id.startsWith(tablePrefix)) {
            id = tablePrefix + id;
        }
        Map<String, Object> metric = new LinkedHashMap<>();
        metric.put("id", id);
        metric.put("name", name);
        metric.put("description", description);
        metric.put("synonyms", List.of());
        metric.put("table", table);
        metric.put("expression", expression);
        metric.put("unit", unit);
        metric.put("timeField", timeField);
        // relatedDimensions must be non-null; its first ten entries are copied into a new list.
        metric.put("relatedDimensions", relatedDimensions.stream().limit(10).collect(Collectors.toList()));
        metric.put("filters", List.of());
        metric.put("evidence", evidence);
        return metric;
    }

    /**
     * 构建 joins.json - 使用启发式规则识别关联
     */
    private Map<String, Object> buildJoins(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples) {

        List<Map<String, Object>> joins = new ArrayList<>();

        // 识别表之间的关联键
        Map<String, List<String>> idColumnsByTable = new HashMap<>();
        // Key-like column names are gathered per lowercased table name, in metadata column order.
        Map<String, List<Map<String, Object>>> columnsByTable = selectedColumns.stream()
                .collect(Collectors.groupingBy(c -> stringValue(c.get("table_name")).toLowerCase()));

        for (Map.Entry<String, List<Map<String, Object>>> entry : columnsByTable.entrySet()) {
            List<String> ids = entry.getValue().stream()
                    .filter(c -> isPrimaryKeyCandidate(stringValue(c.get("column_name"))))
                    .map(c -> stringValue(c.get("column_name")))
                    .collect(Collectors.toList());
            idColumnsByTable.put(entry.getKey(), ids);
        }

        // 基于命名规则尝试关联
        for (int i = 0; i < selectedTables.size(); i++) {
            // Each table is paired with every later one in selection order, so the earlier table
            // is always the source and each unordered pair is seen once. Example: dwd_order
            // (order_id, user_id) then dim_user (user_id) yield join_dwd_order_to_dim_user,
            // many_to_one, on dwd_order.user_id = dim_user.user_id.
            for (int j = i + 1; j < selectedTables.size(); j++) {
                String source = selectedTables.get(i);
                String target = selectedTables.get(j);

                List<String> idsSource = idColumnsByTable.getOrDefault(source.toLowerCase(), List.of());
                List<String> idsTarget = idColumnsByTable.getOrDefault(target.toLowerCase(), List.of());

                // 查找相同字段名的关联，同一对表最多添加一个 join
                boolean joinAdded = false;
                for (String idSource : idsSource) {
                    for (String idTarget : idsTarget) {
                        // Key names match case-insensitively. Once a join is added for the pair,
                        // later shared names are ignored.
                        if (idSource.equalsIgnoreCase(idTarget) && !joinAdded) {
                            // 基于启发式规则推断关联类型
                            String relationshipType = inferRelationshipType(source, target);
                            double confidence = calculateJoinConfidence(source, target, idSource, tableSamples);

                            if (confidence >= 0.65) {
                                joins.add(createJoin(
                                        "join_" + sanitizeName(source) + "_to_" + sanitizeName(target),
                                        source, target,
                                        "entity_" + sanitizeName(source),
                                        "entity_" + sanitizeName(target),
                                        "left",
                                        relationshipType,
                                        source + "." + idSource + " = " + target + "." + idTarget,
                                        idSource,
                                        idTarget,
                                        "draft",
                                        confidence,
                                        List.of("same_key_name:" + idSource)));
                                joinAdded = true;
                            }
                        }
                    }
                }
            }
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("joins", joins);
        return doc;
    }

    /**
     * 基于启发式规则推断关联类型
     */
    static String inferRelationshipType(String source, String target) {
        // Only the dwd_/dws_ prefix test decides the type. Fact to non-fact is many_to_one, the
        // reverse is one_to_many, fact to fact is many_to_many, and any other pair is one_to_one.
        boolean sourceIsFact = isFactTable(source);
        boolean targetIsFact = isFactTable(target);

        if (sourceIsFact && !targetIsFact) {
            return "many_to_one";  // DWD -> DIM
        } else if (!sourceIsFact && targetIsFact) {
            return "one_to_many";  // DIM -> DWD
        } else if (sourceIsFact && targetIsFact) {
            return "many_to_many"; // DWD -> DWD
        } else {
            return "one_to_one";   // DIM -> DIM
        }
    }

    /**
     * 计算关联置信度
     */
    private double calculateJoinConfidence(String source, String target, String keyColumn,
            Map<String, TableSample> tableSamples) {
        // Starts at 0.7 and adds up to 0.2 from the overlap of the key's sample values in both
        // tables, so results run from 0.7 to 0.9. Example: {1,2,3,4,5} and {3,4,5,6} share three
        // values; 3 / max(5, 4) = 0.6 gives 0.7 + 0.12 = 0.82. Both tables need a sample and a
        // profile under the source-side key name.
        double confidence = 0.7; // 基础置信度

        // 如果有抽样数据，可以进一步验证
        if (tableSamples != null) {
            TableSample sourceSample = tableSamples.get(source);
            TableSample targetSample = tableSamples.get(target);

            if (sourceSample != null && targetSample != null) {
                ColumnProfile sourceProfile = sourceSample.columnProfiles().get(keyColumn);
                ColumnProfile targetProfile = targetSample.columnProfiles().get(keyColumn);

                if (sourceProfile != null && targetProfile != null) {
                    // 检查关联键的采样值是否有交集
                    Set<Object> sourceValues = sourceProfile.sampleValues().stream().collect(Collectors.toSet());
                    Set<Object> targetValues = targetProfile.sampleValues().stream().collect(Collectors.toSet());

                    long overlap = sourceValues.stream().filter(targetValues::contains).count();
                    if (overlap > 0) {
                        double overlapRate = (double) overlap / Math.max(sourceValues.size(), targetValues.size());
                        confidence += overlapRate * 0.2;
                    }
                }
            }
        }

        return Math.min(confidence, 1.0);
    }

    /**
     * 创建关联关系
     */
    static Map<String, Object> createJoin(
            String id, String source, String target,
            String sourceEntity, String targetEntity,
            String joinType, String relationshipType, String condition,
            String sourceColumn, String targetColumn,
            String status, double confidence, List<String> evidence) {
        // keys holds a single column pair built with Map.of, so that entry is immutable.
        Map<String, Object> join = new LinkedHashMap<>();
        join.put("id", id);
        join.put("source", source);
        join.put("target", target);
        join.put("sourceEntity", sourceEntity);
        join.put("targetEntity", targetEntity);
        join.put("joinType", joinType);
        join.put("relationshipType", relationshipType);
        join.put("condition", condition);
        join.put("keys", List.of(Map.of("sourceColumn", sourceColumn, "targetColumn", targetColumn)));
        join.put("status", status);
        join.put("confidence", confidence);
        join.put("evidence", evidence);
        return join;
    }

    /**
     * 构建 verifiedQueries.json - 占位
     */
    private Map<String, Object> buildVerifiedQueries(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns) {

        // Emits an empty queries list and a note, so counts reports zero verifiedQueries.
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("queries", List.of());
        doc.put("note", "verifiedQueries 等待从挖掘历史的真实 SQL 提取（V2.1）");
        return doc;
    }

    private String pickTimeColumn(List<Map<String, Object>> cols) {
        // 1. 优先分区列
        String partitionFallback = null;
        String nameFallback = null;
        for (Map<String, Object> c : cols) {
            String name = stringValue(c.get("column_name"));
            if (name == null || name.isBlank()) continue;
            String lower = name.toLowerCase();
            boolean isPart = Boolean.TRUE.equals(c.get("is_partition_key"));
            if (isPart) {
                // 优先 dt/ds/pt/date 等常见时间分区
                if (lower.equals("dt") || lower.equals("ds") || lower.equals("pt")
                        || lower.equals("date") || lower.equals("event_date")
                        || lower.equals("day") || lower.equals("datestr")) {
                    return name;
                }
                if (partitionFallback == null) partitionFallback = name;
                continue;
            }
            if (nameFallback == null) {
                // 2. 次选字段名含时间语义
                if (lower.equals("dt") || lower.equals("ds") || lower.equals("date")
                        || lower.equals("event_date") || lower.equals("day")
                        || lower.equals("created_at") || lower.equals("updated_at")
                        || lower.endsWith("_date") || lower.endsWith("_time")) {
                    nameFallback = name;
                }
            }
        }
        if (partitionFallback != null) return partitionFallback;
        return nameFallback;  // 可能为 null
    }

    private String pickDimensionColumn(List<Map<String, Object>> cols, String timeCol) {
        String idMatch = null;
        String nameMatch = null;
        for (Map<String, Object> c : cols) {
            String name = stringValue(c.get("column_name"));
            if (name == null || name.isBlank()) continue;
            if (name.equals(timeCol)) continue;
            if (Boolean.TRUE.equals(c.get("is_partition_key"))) continue;
            String type = stringValue(c.get("data_type"));
            if (isNumericType(type)) continue;
            String lower = name.toLowerCase();
            // 1. 最优：真正的业务分类字段
            if (lower.equals("id") || lower.equals("pk")) continue; // 主键不作为维度
            if (lower.equals("status") || lower.equals("state") || lower.equals("type")
                    || lower.equals("category") || lower.equals("channel") || lower.equals("source")
                    || lower.equals("level") || lower.equals("tier")
                    || lower.equals("region") || lower.equals("country")
                    || lower.equals("city") || lower.equals("province")
                    || lower.endsWith("_status") || lower.endsWith("_type")
                    || lower.endsWith("_category")) {
                return name;
            }
            // 2. 次选：ID 类字段（优于 name/title 等描述性字段）
            if (idMatch == null && lower.endsWith("_id")) {
                idMatch = name;
            }
            // 3. 最差：name/title 等描述性字段
            if (nameMatch == null && (lower.equals("name") || lower.equals("title")
                    || lower.endsWith("_name") || lower.endsWith("_title"))) {
                nameMatch = name;
            }
        }
        if (idMatch != null) return idMatch;
        return nameMatch;  // 可能为 null
    }

    /**
     * 构建 playbooks.json - 规则引擎
     * 从字段元数据识别 FieldTrait，驱动场景模板选择和 checks 推荐。
     */
    private Map<String, Object> buildPlaybooks(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns) {

        List<Map<String, Object>> scenarios = new ArrayList<>();
        FieldAnalyzer fieldAnalyzer = new FieldAnalyzer();

        // 1. 识别字段特征
        Map<String, List<Map<String, Object>>> columnsByTable = groupColumnsByTable(selectedColumns);
        // Columns are grouped by the exact table_name (or tableName) string, so profiles are keyed
        // by original-case table names. The traits of all tables are then merged into one set that
        // drives template matching.
        Map<String, FieldAnalyzer.TableFieldProfile> profiles = fieldAnalyzer.analyzeTables(columnsByTable);
        Set<FieldAnalyzer.FieldTrait> allTraits = fieldAnalyzer.aggregateTraits(profiles);

        // 2. 匹配场景模板
        String domainType = inferDomainType(domain, selectedTables);
        // Templates are matched against the merged traits and the domain type, with 5 as the limit
        // argument. Each match becomes one scenario, with checks the recommender picks for that
        // template and trait set.
        List<ScenarioTemplateRegistry.ScenarioTemplate> matchedTemplates =
                ScenarioTemplateRegistry.matchTemplates(allTraits, domainType, 5);

        // 3. 基于场景推荐检查原语
        CheckRecommender recommender = new CheckRecommender();
        for (ScenarioTemplateRegistry.ScenarioTemplate template : matchedTemplates) {
            CheckRecommender.RecommendationResult recommendation =
                    recommender.recommendByScenario(template, allTraits);

            Map<String, Object> scenario = buildScenarioFromTemplate(
                    domain, template, selectedTables, profiles,
                    recommendation.recommendedChecks());
            scenarios.add(scenario);
        }

        // 4. 场景不足时补充通用场景
        if (scenarios.size() < 3) {
            // Filler runs only when templates gave fewer than three scenarios. The overview goes
            // to the front unless some id already contains overview, and the trend scenario is
            // appended when any table has the TIME trait. The stable sort afterwards orders by
            // confidence, highest first, keeping insertion order among ties.
            Map<String, Object> overviewScenario = buildOverviewScenario(domain, selectedTables, domainType);
            if (!containsScenario(scenarios, "overview")) {
                scenarios.add(0, overviewScenario);
            }

            // 如果有时间字段，添加趋势场景
            if (allTraits.contains(FieldAnalyzer.FieldTrait.TIME) && !containsScenario(scenarios, "trend_analysis")) {
                Map<String, Object> trendScenario = buildTrendScenario(domain, selectedTables, profiles);
                scenarios.add(trendScenario);
            }
        }

        // 按置信度降序排序
        scenarios.sort((a, b) -> Double.compare((Double) b.getOrDefault("confidence", 0.7),
                (Double) a.getOrDefault("confidence", 0.7)));

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("scenarios", scenarios);
        // Lists the merged trait enum names, so the document records which traits drove template
        // matching.
        doc.put("fieldTraits", allTraits.stream().map(Enum::name).collect(Collectors.toList()));
        doc.put("domainType", domainType);
        return doc;
    }

    /**
     * 基于场景模板构建 playbook 场景
     */
    private Map<String, Object> buildScenarioFromTemplate(
            String domain,
            ScenarioTemplateRegistry.ScenarioTemplate template,
            List<String> selectedTables,
            Map<String, FieldAnalyzer.TableFieldProfile> profiles,
            List<String> recommendedChecks) {

        Map<String, Object> scenario = new LinkedHashMap<>();
        // The id is playbook_{sanitized domain}_{template id}; containsScenario later matches
        // substrings of this id.
        scenario.put("id", "playbook_" + sanitizeName(domain) + "_" + template.id());
        scenario.put("name", template.name());
        scenario.put("description", template.description());
        // Copies the template's intent signals into a new mutable list.
        scenario.put("intentSignals", new ArrayList<>(template.intentSignals()));

        // 选择匹配的表
        List<String> requiredTables = selectTablesByTraits(selectedTables, profiles, template.requiredTraits());
        scenario.put("requiredTables", requiredTables);

        // 从字段特征选择相关指标（字段形态，稍后由 resolvePlaybookMetricRefs 解析为真实 id）
        List<String> preferredMetrics = findMetricsByTraits(profiles, template.requiredTraits());
        scenario.put("preferredMetrics", preferredMetrics);

        // 从字段特征选择相关维度
        List<String> preferredDimensions = findDimensionsByTraits(profiles, template.optionalTraits());
        scenario.put("preferredDimensions", preferredDimensions);

        // 基于场景推荐的 checks
        scenario.put("checks", recommendedChecks);

        // examples 用 intent signal 第一项拼
        List<String> examples = new ArrayList<>();
        // examples holds only the first signal plus 分析, while suggestedPrompts gets one entry per
        // signal. A template with no signals yields two empty lists.
        if (!template.intentSignals().isEmpty()) {
            examples.add(template.intentSignals().get(0) + "分析");
        }
        scenario.put("examples", examples);

        List<Map<String, Object>> suggestedPrompts = new ArrayList<>();
        for (String signal : template.intentSignals()) {
            suggestedPrompts.add(Map.of("text", signal + "分析", "category", template.id()));
        }
        scenario.put("suggestedPrompts", suggestedPrompts);

        scenario.put("status", "draft");
        // Confidence rises 0.1 per priority step above the 0.85 base; priority 1 gives 0.95 and
        // sorts ahead of the 0.85 overview and 0.82 trend scenarios.
        scenario.put("confidence", 0.85 + template.priority() * 0.1);

        return scenario;
    }

    /**
     * 构建概览场景
     */
    private Map<String, Object> buildOverviewScenario(String domain, List<String> selectedTables, String domainType) {
        Map<String, Object> overviewScenario = new LinkedHashMap<>();
        overviewScenario.put("id", "playbook_" + sanitizeName(domain) + "_overview");
        overviewScenario.put("name", domainToDisplayName(domain) + " 概览");
        overviewScenario.put("description", domainToDisplayName(domain) + " 的数据概览分析");
        overviewScenario.put("intentSignals", List.of("概览", "概要", "总览", "数据怎么样"));

        // 概览场景：information_schema 用 metadata_completeness 检查字段完整性，
        // 业务域用 distribution_stat 检查数据概览
        List<String> overviewChecks = "information_schema".equals(domainType)
                ? List.of("freshness_gap", "metadata_completeness", "storage_topn")
                : List.of("freshness_gap", "distribution_stat", "group_aggregate");
        overviewScenario.put("checks", overviewChecks);

        // requiredTables is the first three selected tables. Metrics and dimensions stay empty, so
        // the playbook resolver gives this scenario an empty preferredMetrics list.
        overviewScenario.put("requiredTables", selectedTables.stream().limit(3).collect(Collectors.toList()));
        overviewScenario.put("preferredMetrics", List.of());
        overviewScenario.put("preferredDimensions", List.of());
        overviewScenario.put("examples", List.of("展示今日" + domainToDisplayName(domain) + "概览"));
        overviewScenario.put("suggestedPrompts", List.of(
                Map.of("text", "展示今日" + domainToDisplayName(domain) + "数据概览", "category", "overview"),
                Map.of("text", "对比昨日" + domainToDisplayName(domain) + "数据变化", "category", "comparison")));
        overviewScenario.put("status", "draft");
        overviewScenario.put("confidence", 0.85);

        return overviewScenario;
    }

    /**
     * 构建趋势场景
     */
    private Map<String, Object> buildTrendScenario(String domain, List<String> selectedTables, Map<String, FieldAnalyzer.TableFieldProfile> profiles) {
        Map<String, Object> trendScenario = new LinkedHashMap<>();
        trendScenario.put("id", "playbook_" + sanitizeName(domain) + "_trend");
        trendScenario.put("name", domainToDisplayName(domain) + " 趋势分析");
        trendScenario.put("description", domainToDisplayName(domain) + " 的时间趋势分析");
        trendScenario.put("intentSignals", List.of("趋势", "走势", "变化", "涨跌"));

        // 从字段中确定时间字段
        String timeField = findTimeField(profiles);
        // Uses the first time field any table profile reports, in the profiles map's iteration
        // order, and falls back to dt.
        trendScenario.put("preferredDimensions", timeField != null ? List.of(timeField) : List.of("dt"));

        // trend 场景只用无需 metric_id 的 checks
        trendScenario.put("checks", List.of("time_range_filter", "trend_analyze", "delta_compare"));
        trendScenario.put("requiredTables", selectedTables.stream().limit(3).collect(Collectors.toList()));
        trendScenario.put("preferredMetrics", List.of());
        trendScenario.put("examples", List.of("分析最近7天" + domainToDisplayName(domain) + "趋势"));
        trendScenario.put("suggestedPrompts", List.of(
                Map.of("text", "分析最近7天" + domainToDisplayName(domain) + "趋势", "category", "trend"),
                Map.of("text", domainToDisplayName(domain) + "最近30天的变化", "category", "trend")));
        trendScenario.put("status", "draft");
        trendScenario.put("confidence", 0.82);

        return trendScenario;
    }

    /**
     * 推断域类型
     */
    private String inferDomainType(String domain, List<String> selectedTables) {
        // 不再按关键词识别域类型，固定返回空串
        return "";
    }

    /**
     * 按表分组字段
     */
    private Map<String, List<Map<String, Object>>> groupColumnsByTable(List<Map<String, Object>> selectedColumns) {
        // Prefers table_name, falling back to tableName; whichever is present must be a String,
        // and columns with neither are dropped. Keys keep their original case, unlike the
        // lowercased grouping in buildEntities.
        Map<String, List<Map<String, Object>>> columnsByTable = new LinkedHashMap<>();
        for (Map<String, Object> col : selectedColumns) {
            String tableName = (String) col.get("table_name");
            if (tableName == null) tableName = (String) col.get("tableName");
            if (tableName != null) {
                columnsByTable.computeIfAbsent(tableName, k -> new ArrayList<>()).add(col);
            }
        }
        return columnsByTable;
    }

    /**
     * 根据特征选择表
     */
    private List<String> selectTablesByTraits(
            List<String> allTables,
            Map<String, FieldAnalyzer.TableFieldProfile> profiles,
            List<String> requiredTraits) {

        // No required traits gives the first three tables. Otherwise it keeps tables having any
        // required trait, in selection order and capped at five. Trait names unknown to the enum
        // are ignored, and if nothing matches it returns the first three tables again. Profiles
        // are looked up by the exact selected table string.
        if (requiredTraits.isEmpty()) {
            return allTables.stream().limit(3).collect(Collectors.toList());
        }

        List<String> matchedTables = new ArrayList<>();
        for (String table : allTables) {
            FieldAnalyzer.TableFieldProfile profile = profiles.get(table);
            if (profile != null) {
                // 检查是否包含任一所需特征
                for (String traitStr : requiredTraits) {
                    try {
                        FieldAnalyzer.FieldTrait trait = FieldAnalyzer.FieldTrait.valueOf(traitStr);
                        if (profile.hasTrait(trait)) {
                            matchedTables.add(table);
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        // 忽略未知特征
                    }
                }
            }
        }

        // 如果没有匹配的，返回前3个表
        if (matchedTables.isEmpty()) {
            return allTables.stream().limit(3).collect(Collectors.toList());
        }

        return matchedTables.stream().limit(5).collect(Collectors.toList());
    }

    /**
     * 根据特征查找指标
     */
    private List<String> findMetricsByTraits(
            Map<String, FieldAnalyzer.TableFieldProfile> profiles,
            List<String> traits) {

        // Emits {sanitized table}_{sanitized field} refs in trait-then-table order and keeps the
        // first five. Example: field pay_amount in dwd_order yields dwd_order_pay_amount, which
        // the resolver maps to dwd_order_sum_pay_amount; refs with no generated metric are dropped
        // there.
        List<String> metrics = new ArrayList<>();

        for (String traitStr : traits) {
            try {
                FieldAnalyzer.FieldTrait trait = FieldAnalyzer.FieldTrait.valueOf(traitStr);
                for (Map.Entry<String, FieldAnalyzer.TableFieldProfile> entry : profiles.entrySet()) {
                    List<String> fields = entry.getValue().findFieldsByTrait(trait);
                    for (String field : fields) {
                        // 生成指标ID格式：table_field
                        metrics.add(sanitizeName(entry.getKey()) + "_" + sanitizeName(field));
                    }
                }
            } catch (IllegalArgumentException e) {
                // 忽略未知特征
            }
        }

        return metrics.stream().limit(5).collect(Collectors.toList());
    }

    /**
     * 根据特征查找维度
     */
    private List<String> findDimensionsByTraits(
            Map<String, FieldAnalyzer.TableFieldProfile> profiles,
            List<String> traits) {

        // Collects raw field names across all tables in trait order, without deduplication, and
        // keeps the first five.
        List<String> dimensions = new ArrayList<>();

        for (String traitStr : traits) {
            try {
                FieldAnalyzer.FieldTrait trait = FieldAnalyzer.FieldTrait.valueOf(traitStr);
                for (FieldAnalyzer.TableFieldProfile profile : profiles.values()) {
                    List<String> fields = profile.findFieldsByTrait(trait);
                    dimensions.addAll(fields);
                }
            } catch (IllegalArgumentException e) {
                // 忽略未知特征
            }
        }

        return dimensions.stream().limit(5).collect(Collectors.toList());
    }

    /**
     * 查找时间字段
     */
    private String findTimeField(Map<String, FieldAnalyzer.TableFieldProfile> profiles) {
        // Returns the first non-null time field in the profiles map's iteration order, or null
        // when no table reports one.
        for (FieldAnalyzer.TableFieldProfile profile : profiles.values()) {
            String timeField = profile.findTimeField();
            if (timeField != null) {
                return timeField;
            }
        }
        return null;
    }

    /**
     * 检查是否包含特定场景
     */
    private boolean containsScenario(List<Map<String, Object>> scenarios, String scenarioId) {
        // Matches on substrings of the id, so "overview" also hits any template-based id that
        // contains that word.
        for (Map<String, Object> scenario : scenarios) {
            String id = (String) scenario.get("id");
            if (id != null && id.contains(scenarioId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建 causalTemplates.json - 规则引擎
     */
    private Map<String, Object> buildCausalTemplates(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns) {

        List<Map<String, Object>> templates = new ArrayList<>();

        // 模板1：记录数异常归因
        String firstTable = sanitizeName(selectedTables.get(0));
        Map<String, Object> countAnomalyTemplate = new LinkedHashMap<>();
        countAnomalyTemplate.put("id", "causal_" + sanitizeName(domain) + "_count_anomaly");
        countAnomalyTemplate.put("name", domainToDisplayName(domain) + " 记录数异常归因");
        countAnomalyTemplate.put("description", "当" + domainToDisplayName(domain) + "记录数出现异常波动时的归因分析");
        countAnomalyTemplate.put("triggerMetric", firstTable + "_count_" + firstTable);
        countAnomalyTemplate.put("triggerCondition", Map.of(
                "type", "threshold",
                "operator", "less_than",
                "value", -0.2,
                "baselineWindow", "7d"));

        // 生成假设
        List<Map<String, Object>> hypotheses = List.of(
                // 假设1：时间跳变
                Map.of(
                        "dimension", "time",
                        "template", "特定时间段的记录缺失导致总量下滑",
                        "verificationQuery", "vq_" + sanitizeName(selectedTables.get(0)) + "_trend",
                        "weight", 0.4),
                // 假设2：数据源下降
                Map.of(
                        "dimension", "source",
                        "template", "特定数据源贡献下降导致总量下滑",
                        "verificationQuery", "",
                        "weight", 0.3));

        countAnomalyTemplate.put("generatedHypotheses", hypotheses);
        countAnomalyTemplate.put("verificationQueries", Map.of(
                "time", "vq_" + sanitizeName(selectedTables.get(0)) + "_trend"));
        countAnomalyTemplate.put("interpretationTemplate", Map.of(
                "supportPattern", "若某维度贡献变化超过 {{threshold}}，则支持假设",
                "refutePattern", "若各维度分布稳定，则反驳假设",
                "threshold", 0.2));

        // 推荐模板
        List<Map<String, Object>> recommendationTemplates = List.of(Map.of(
                "condition", "primary_cause_supported",
                "template", "优先检查 {{primary_dimension}} 的数据采集和处理链路"));
        countAnomalyTemplate.put("recommendationTemplates", recommendationTemplates);
        countAnomalyTemplate.put("status", "draft");
        countAnomalyTemplate.put("confidence", 0.72);

        templates.add(countAnomalyTemplate);

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("templates", templates);
        return doc;
    }

    /**
     * 执行轻量级多表抽样
     * 每表 LIMIT 20，分区表优先取最新分区
     */
    private SamplingResult performLightSampling(
            String connectionId,
            List<String> selectedTables,
            MetadataRefreshService.SelectedTablesMetadata metadata) {

        // Tables are sampled one at a time on the given connection. A failure on one table is
        // recorded in the per-table results and the loop moves on.
        Map<String, TableSample> samples = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        List<TableSampleResult> perTableResults = new ArrayList<>();
        int tablesSampled = 0;
        int tablesFailed = 0;
        int totalRows = 0;

        // 收集分区信息（复用已有的 metadata.partitions()）
        Map<String, String> latestPartitions = extractLatestPartitions(metadata);

        for (String table : selectedTables) {
            List<String> tableWarnings = new ArrayList<>();

            try {
                // 1. 构建抽样 SQL（LIMIT 20，有最新分区时加 WHERE）
                String partitionValue = latestPartitions.get(QualifiedTableName.parse(table).shortName().toLowerCase(Locale.ROOT));
                // The partition spec is looked up by the table's shortName lowercased with
                // Locale.ROOT. When there is no entry, the query reads the table without a filter,
                // up to the row limit.
                String sampleSql = buildSampleSql(table, partitionValue);

                log.debug("[SemanticBuild] Sampling table {} with SQL: {}", table, sampleSql);

                // 2. 执行抽样查询
                Map<String, Object> result = sqlQueryRunner.execute(connectionId, sampleSql);

                // Success needs a Boolean TRUE success flag and a List under rows. Each row is
                // read as a map keyed by column name, as buildColumnProfiles expects.
                boolean success = Boolean.TRUE.equals(result.get("success"));
                if (success && result.get("rows") instanceof List<?> rows) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> sampleRows = (List<Map<String, Object>>) rows;
                    List<String> columnNames = extractColumnNames(result.get("columns"));
                    Map<String, String> columnTypes = extractColumnTypes(result.get("columns"));

                    // 3. 构建字段画像
                    Map<String, ColumnProfile> profiles = buildColumnProfiles(sampleRows, columnNames, columnTypes);

                    // 4. 保存表样本
                    samples.put(table, new TableSample(table, sampleRows, profiles, partitionValue));

                    // The stored sample is keyed by the table string exactly as selected, the same
                    // key buildEntities and calculateJoinConfidence use for lookups.
                    tablesSampled++;
                    totalRows += sampleRows.size();

                    perTableResults.add(new TableSampleResult(table, true, sampleRows.size(),
                            partitionValue != null ? "latest_partition" : "full_table", tableWarnings));
                } else {
                    // A query that reports failure counts as failed, and its errorMessage goes
                    // only to the per-table warnings. An exception, caught below, also reaches the
                    // draft-level warnings.
                    tablesFailed++;
                    tableWarnings.add("Sampling failed: " + result.get("errorMessage"));
                    perTableResults.add(new TableSampleResult(table, false, 0, "failed", tableWarnings));
                }

            } catch (Exception e) {
                tablesFailed++;
                String errorMsg = "Sampling error for " + table + ": " + e.getMessage();
                warnings.add(errorMsg);
                tableWarnings.add(errorMsg);
                perTableResults.add(new TableSampleResult(table, false, 0, "error", tableWarnings));
                log.warn("[SemanticBuild] {}", errorMsg);
            }
        }

        SamplingSummary summary = new SamplingSummary(tablesSampled, tablesFailed, totalRows, perTableResults);
        return new SamplingResult(samples, summary, warnings);
    }

    /**
     * 从已有的分区信息中提取每张表最新分区的 spec。
     * 复用 refreshSelectedTables 返回的分区信息，避免对每张表再查询一次分区。
     */
    private Map<String, String> extractLatestPartitions(MetadataRefreshService.SelectedTablesMetadata metadata) {
        // Null metadata gives an empty map, so every table is sampled without a partition filter.
        // Otherwise the metadata service picks the latest partition per table and only its spec
        // text is kept.
        Map<String, String> latestPartitions = new HashMap<>();
        if (metadata == null) return latestPartitions;
        metadataRefreshService.latestPartitionByTable(metadata.partitions())
                .forEach((table, latest) -> latestPartitions.put(table, latest.spec()));
        return latestPartitions;
    }

    /**
     * 构建抽样 SQL。MaxCompute / ODPS includes partition columns in SELECT *.
     * Full scan is explicitly allowed, and the latest partition is used as a
     * predicate when metadata exposes one.
     */
    static String buildSampleSql(String table, String partitionValue) {
        // Validation runs before any text is spliced into SQL. The three-part form adds the schema
        // setting, and every query allows full scans. Example: dwd_order with spec pt=p1/hr=h2
        // gives the SET line, then SELECT * FROM dwd_order WHERE pt = … AND hr = … LIMIT 20, with
        // values quoted by SqlLiterals.quote.
        requireTableIdentifier(table);
        QualifiedTableName qualified = QualifiedTableName.parse(table);
        String prefix = qualified.isThreePart()
                ? "SET odps.namespace.schema=true;\n"
                : "";
        String where = partitionWhereClause(partitionValue);
        if (where != null) {
            return String.format("%sSET odps.sql.allow.fullscan=true;\nSELECT * FROM %s WHERE %s LIMIT %d",
                    prefix, table, where, SAMPLE_ROWS_LIMIT);
        }
        return String.format("%sSET odps.sql.allow.fullscan=true;\nSELECT * FROM %s LIMIT %d",
                prefix, table, SAMPLE_ROWS_LIMIT);
    }

    private static void requireTableIdentifier(String table) {
        // Each of one to three dot-separated parts is either letters, digits and underscores, or a
        // backtick-quoted name without backticks, semicolons or line breaks. proj.sch.tbl passes;
        // a.b.c.d, and unquoted names with a space or semicolon, throw IllegalArgumentException.
        String part = "(?:[A-Za-z0-9_]+|`[^`;\\r\\n]+`)";
        if (table == null || !table.matches(part + "(?:\\." + part + "){0,2}")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
    }

    static String partitionWhereClause(String spec) {
        // A null or blank spec gives null, which makes buildSampleSql omit the WHERE clause.
        if (spec == null || spec.isBlank()) return null;
        List<String> predicates = new ArrayList<>();
        // Segments split on slash must each be key=value, with an identifier key and a value that
        // is still non-empty after quote stripping. One bad segment discards the whole clause
        // rather than filtering on part of it. dt='v1'/hr=h2 gives dt = quoted v1 AND hr = quoted
        // h2, while dt= gives null.
        for (String segment : spec.split("/")) {
            int eq = segment.indexOf('=');
            if (eq <= 0 || eq == segment.length() - 1) return null;
            String key = segment.substring(0, eq).trim();
            String value = stripQuotes(segment.substring(eq + 1).trim());
            if (key.isEmpty() || value.isEmpty() || !key.matches("[A-Za-z_][A-Za-z0-9_]*")) return null;
            predicates.add(key + " = " + SqlLiterals.quote(value));
        }
        return predicates.isEmpty() ? null : String.join(" AND ", predicates);
    }

    /**
     * Removes one pair only when both ends carry the same quote character, so 'x stays as it is.
     */
    private static String stripQuotes(String s) {
        if (s.length() >= 2 && ((s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                || (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"'))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * 从结果中提取列名
     */
    private List<String> extractColumnNames(Object columnsObj) {
        List<String> names = new ArrayList<>();
        // Accepts three column shapes: plain name strings, maps with a name entry, and ColumnInfo
        // objects; anything else is skipped.
        if (columnsObj instanceof List<?> list) {
            for (Object col : list) {
                if (col instanceof String name) {
                    names.add(name);
                } else if (col instanceof Map<?, ?> map) {
                    Object nameObj = map.get("name");
                    if (nameObj != null) {
                        names.add(String.valueOf(nameObj));
                    }
                } else if (col instanceof QueryResultDTO.ColumnInfo ci) {
                    names.add(ci.getName());
                }
            }
        }
        return names;
    }

    private Map<String, String> extractColumnTypes(Object columnsObj) {
        Map<String, String> types = new LinkedHashMap<>();
        // Plain string columns carry no type and are absent here, so buildColumnProfiles treats
        // them as non-media.
        if (columnsObj instanceof List<?> list) {
            for (Object col : list) {
                if (col instanceof Map<?, ?> map) {
                    Object nameObj = map.get("name");
                    Object typeObj = map.get("type");
                    if (nameObj != null) {
                        types.put(String.valueOf(nameObj), typeObj != null ? String.valueOf(typeObj) : "");
                    }
                } else if (col instanceof QueryResultDTO.ColumnInfo ci) {
                    types.put(ci.getName(), ci.getType() != null ? ci.getType() : "");
                }
            }
        }
        return types;
    }

    /**
     * 构建字段画像
     */
    private Map<String, ColumnProfile> buildColumnProfiles(
            List<Map<String, Object>> sampleRows,
            List<String> columns,
            Map<String, String> columnTypes) {

        Map<String, ColumnProfile> profiles = new LinkedHashMap<>();
        // No rows or no column list gives an empty map, so such a table still counts as sampled
        // but contributes no profiles.
        if (sampleRows == null || sampleRows.isEmpty() || columns == null) return profiles;

        int totalRows = sampleRows.size();

        // Column names come from the result metadata, so each row map must use exactly these
        // names.
        for (String colName : columns) {
            try {
                String colType = columnTypes.getOrDefault(colName, "");

                // 单列异常不能让整张表的采样丢弃，故放到列级 try 内
                List<Object> values = sampleRows.stream()
                        .map(row -> safeConvertValue(row.get(colName)))
                        .collect(Collectors.toList());

                // 空值统计（null 或空白串）
                long nullCount = values.stream()
                        .filter(v -> v == null || (v instanceof String s && s.isBlank()))
                        .count();
                // Rates are over all sampled rows: 4 null or blank values among 20 rows give 0.2.
                // The empty-rows check above keeps totalRows above zero.
                double nullRate = (double) nullCount / totalRows;

                // distinct（按值去重，BLOB 占位串也纳入去重统计）
                long distinctCount = values.stream()
                        .filter(v -> v != null && !(v instanceof String s && s.isBlank()))
                        .distinct()
                        .count();

                // BLOB/二进制列：只记 distinct 与空值，不做频率/枚举/样本值
                if (isMediaType(colType)) {
                    // Media columns stop after the null and distinct counts, with every flag false
                    // except the name-based time flag.
                    profiles.put(colName, new ColumnProfile(
                            colName, totalRows, nullCount, nullRate, distinctCount,
                            List.of(), null, null, List.of(),
                            false, false, isTimeField(colName), false));
                    continue;
                }

                // Values are grouped by their text, so Integer 1 and String "1" share a bucket
                // here, while the equals-based distinct count above counts them twice. Ties in
                // count keep the default HashMap order, which is unspecified.
                Map<String, Long> freq = values.stream()
                        .filter(v -> v != null && !(v instanceof String s && s.isBlank()))
                        .collect(Collectors.groupingBy(
                                v -> v instanceof String s ? s : String.valueOf(v),
                                Collectors.counting()));

                // 超长串 / BLOB 占位串不进 topValues / sampleValues
                List<Map.Entry<String, Long>> topValues = freq.entrySet().stream()
                        .filter(e -> e.getKey().length() <= MAX_ENUM_VALUE_LENGTH)
                        .filter(e -> !e.getKey().startsWith("[BLOB:"))
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .limit(10)
                        .collect(Collectors.toList());

                // Takes up to five distinct non-blank values in row order, excluding long text and
                // BLOB placeholders.
                List<Object> sampleValues = values.stream()
                        .filter(v -> v != null && !(v instanceof String s && s.isBlank()))
                        .filter(v -> String.valueOf(v).length() <= MAX_ENUM_VALUE_LENGTH)
                        .filter(v -> !(v instanceof String s) || !s.startsWith("[BLOB:"))
                        .distinct()
                        .limit(5)
                        .collect(Collectors.toList());

                // 特征识别
                boolean isEnumLike = distinctCount > 1 && distinctCount <= 20;
                // Enum-like means 2 to 20 distinct non-blank values. Id-like holds for id or *_id
                // names, or when every row is distinct and non-blank across more than one row,
                // e.g. 20 rows with 20 distinct values.
                boolean isIdLike = colName.toLowerCase().endsWith("_id")
                        || colName.toLowerCase().equals("id")
                        || (distinctCount == totalRows && totalRows > 1);
                boolean isTimeLike = isTimeField(colName);
                // isNumeric looks only at the at most five sample values, and min and max below
                // come from those same values as doubles, not from all rows.
                boolean isNumeric = sampleValues.stream().anyMatch(v -> v instanceof Number);

                // min/max（仅数值型）
                Object minValue = null;
                Object maxValue = null;
                if (isNumeric && !sampleValues.isEmpty()) {
                    try {
                        minValue = sampleValues.stream()
                                .filter(v -> v instanceof Number)
                                .map(v -> ((Number) v).doubleValue())
                                .min(Double::compare)
                                .orElse(null);
                        maxValue = sampleValues.stream()
                                .filter(v -> v instanceof Number)
                                .map(v -> ((Number) v).doubleValue())
                                .max(Double::compare)
                                .orElse(null);
                    } catch (Exception e) {
                        // ignore
                    }
                }

                ColumnProfile profile = new ColumnProfile(
                        colName, totalRows, nullCount, nullRate, distinctCount,
                        topValues, minValue, maxValue, sampleValues,
                        isEnumLike, isIdLike, isTimeLike, isNumeric);

                profiles.put(colName, profile);

            } catch (Exception e) {
                // 单列画像失败只影响该列，继续处理剩余列
                log.warn("[SemanticBuild] Failed to build profile for column {}: {}", colName, e.getMessage());
            }
        }

        return profiles;
    }

    /**
     * 安全的值转换 - 避免丢弃非String类型的值
     */
    private Object safeConvertValue(Object value) {
        // Strings, numbers and booleans pass through unchanged. Byte arrays become a length
        // placeholder such as [BLOB:16 bytes], which later filters keep out of top and sample
        // values; any other object becomes its toString text.
        if (value == null) return null;
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof byte[] bytes) {
            // byte[] 的 toString 没有意义，用长度占位标记二进制列
            return "[BLOB:" + bytes.length + " bytes]";
        }
        return value.toString();
    }

    private String stringValue(Object obj) {
        // Missing or null entries become empty text, so the many toLowerCase calls and grouping
        // keys on column fields never see null.
        return obj != null ? obj.toString() : "";
    }

    // 统计文档中的条目数，依次尝试各类文档的列表键
    @SuppressWarnings("unchecked")
    private int countItems(Object obj) {
        // Keys are probed in a fixed order and the first list found sets the count, so a document
        // holding two of these keys is counted by the earlier one.
        if (obj instanceof Map<?, ?> map) {
            Object items = map.get("terms");
            if (items instanceof List) return ((List<?>) items).size();

            items = map.get("entities");
            if (items instanceof List) return ((List<?>) items).size();

            items = map.get("metrics");
            if (items instanceof List) return ((List<?>) items).size();

            items = map.get("joins");
            if (items instanceof List) return ((List<?>) items).size();

            items = map.get("queries");
            if (items instanceof List) return ((List<?>) items).size();

            items = map.get("scenarios");
            if (items instanceof List) return ((List<?>) items).size();

            items = map.get("templates");
            if (items instanceof List) return ((List<?>) items).size();
        }
        return 0;
    }

    static String sanitizeName(String name) {
        // DWD_Order-Info becomes dwd_order_info, and _a_ becomes a. A name made only of Chinese
        // characters collapses to a single underscore and gets a hash_ id from String.hashCode,
        // and null or blank gives unknown. Mixed names keep the ASCII part: 订单id becomes id.
        if (name == null || name.isBlank()) return "unknown";
        String sanitized = name.toLowerCase()
                .replaceAll("[^a-z0-9_]", "_")
                .replaceAll("_+", "_");
        if (sanitized.isBlank() || sanitized.equals("_")) {
            // name 包含中文或特殊字符时，sanitize 后退化为空或单下划线。
            // 用 hashCode 兜底，避免不同原始 name 生成相同 ID 导致唯一键冲突。
            return "hash_" + Integer.toHexString(name.hashCode());
        }
        return sanitized.replaceAll("^_+|_+$", "");
    }

    /** 业务域 → 默认 display name。 */
    private String domainToDisplayName(String domain) {
        return domain + "域";
    }

    static String tableToDisplayName(String table) {
        // Strips one leading dwd_/dws_/dim_/ods_ and one trailing _di/_df/_da, then capitalizes
        // each underscore-separated word: dwd_trade_order_di gives Trade Order. The name must be
        // non-null.
        String base = table.toLowerCase()
                .replaceAll("^(dwd|dws|dim|ods)_", "")
                .replaceAll("_(di|df|da)$", "");
        String[] parts = base.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(p.substring(0, 1).toUpperCase()).append(p.substring(1));
        }
        return sb.toString();
    }

    static boolean isFactTable(String tableName) {
        // Only dwd_ and dws_ prefixes count. The test runs on the whole string, so a qualified
        // name such as proj.dwd_x is not treated as a fact table.
        String lower = tableName.toLowerCase();
        return lower.startsWith("dwd_") || lower.startsWith("dws_");
    }

    static boolean isNumericType(String type) {
        if (type == null) return false;
        // A substring test on the uppercased type: decimal(18,2) and TINYINT are numeric, STRING
        // is not, and null is not.
        String upper = type.toUpperCase();
        return upper.contains("INT") || upper.contains("DOUBLE") || upper.contains("FLOAT")
                || upper.contains("DECIMAL") || upper.contains("BIGINT") || upper.contains("NUMBER");
    }

    private boolean isMediaType(String type) {
        if (type == null) return false;
        String upper = type.toUpperCase();
        // The substring match also accepts VARBINARY.
        return upper.contains("BLOB") || upper.contains("BINARY");
    }

    private String inferMediaType(String colName) {
        if (colName == null) return "binary";
        // Categories are tried in the order image, audio, video, document, so voice_clip is audio
        // even though clip also points to video. No match gives binary.
        String lower = colName.toLowerCase();
        if (lower.contains("image") || lower.contains("img") || lower.contains("photo")
                || lower.contains("picture") || lower.contains("pic") || lower.contains("thumbnail")
                || lower.contains("avatar") || lower.contains("icon") || lower.contains("logo")
                || lower.contains("scene") || lower.contains("screenshot")) {
            return "image";
        }
        if (lower.contains("audio") || lower.contains("voice") || lower.contains("sound")
                || lower.contains("recording") || lower.contains("speech")) {
            return "audio";
        }
        if (lower.contains("video") || lower.contains("clip") || lower.contains("movie")) {
            return "video";
        }
        if (lower.contains("doc") || lower.contains("pdf") || lower.contains("file")
                || lower.contains("attachment")) {
            return "document";
        }
        return "binary";
    }

    static boolean isPrimaryKeyCandidate(String colName) {
        // A name-only test for exactly id or pk, an _id or _pk suffix, or a pk_ prefix; userid
        // does not qualify, unlike in isIdField.
        String lower = colName.toLowerCase();
        return lower.equals("id") || lower.endsWith("_id") || lower.endsWith("_pk")
                || lower.equals("pk") || lower.startsWith("pk_");
    }

    static boolean isTimeFieldCandidate(String colName, boolean isPartitionKey) {
        // The partition flag adds only exact dt, date and day; every other name qualifies by
        // containing date or time, or by being dt.
        String lower = colName.toLowerCase();
        if (isPartitionKey && (lower.equals("dt") || lower.equals("date") || lower.equals("day"))) {
            return true;
        }
        return lower.contains("date") || lower.contains("time") || lower.endsWith("_date")
                || lower.endsWith("_time") || lower.equals("dt");
    }

    private boolean isTimeField(String colName) {
        // Unlike isTimeFieldCandidate's partition case, day alone is not a time field here.
        String lower = colName.toLowerCase();
        return lower.contains("date") || lower.contains("time") || lower.equals("dt");
    }

    private String extractTermFromColumnName(String colName) {
        // 从字段名提取业务术语
        String lower = colName.toLowerCase();

        // 常见业务字段模式
        Map<String, String> bizTerms = new LinkedHashMap<>();
        bizTerms.put("user", "用户");
        bizTerms.put("order", "订单");
        bizTerms.put("product", "商品");
        bizTerms.put("pay", "支付");
        bizTerms.put("refund", "退款");
        bizTerms.put("amount", "金额");
        bizTerms.put("price", "价格");
        bizTerms.put("qty", "数量");
        bizTerms.put("count", "计数");
        bizTerms.put("status", "状态");
        bizTerms.put("channel", "渠道");
        bizTerms.put("category", "类目");
        bizTerms.put("gmv", "GMV");
        bizTerms.put("revenue", "收入");

        // The map's insertion order decides the result, since the first key found as a substring
        // wins. A name containing none of the keys gives null and no term.
        for (var e : bizTerms.entrySet()) {
            if (lower.contains(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private String extractDisplayName(String colName, String comment) {
        // Uses the comment up to its first ASCII comma, full-width comma or ideographic full stop:
        // 支付金额，含税 gives 支付金额. Without a comment the column name is title-cased via
        // tableToDisplayName, so pay_amount gives Pay Amount.
        if (comment != null && !comment.isBlank()) {
            return comment.split("[,，。]")[0];
        }
        return tableToDisplayName(colName);
    }
}
