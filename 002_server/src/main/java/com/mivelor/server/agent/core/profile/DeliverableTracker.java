/*
 * Records which deliverables a session has produced, in two layers: boolean flags for answer,
 * report, chart, SQL and table, plus a per-type DeliverableRecord map holding source, artifact,
 * count and confidence. The mark methods write to these layers. satisfies reads the flag for
 * ANSWER, REPORT, CHART, SQL and TABLE, and the record's ready bit for every other type. toMap and
 * fromMap round-trip the full state through plain maps of booleans, strings, numbers and nested
 * maps. synthesizeSummary reads the flags and the chart count to build a one-line fallback
 * completion message.
 */
package com.mivelor.server.agent.core.profile;

import com.aliyun.odps.agentic.config.PromptLocale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 跟踪会话中已产生的交付物。
 *
 * <p>完成检测通过 {@link #satisfies(Set)} 判断,
 * 状态可通过 {@link #toMap()} / {@link #fromMap(Map)} 序列化与恢复.</p>
 */
public class DeliverableTracker {

    /**
     * 单个交付物实例的状态记录.
     */
    public static class DeliverableRecord {
        /**
         * Starts false; fromMap leaves it false when "ready" is missing or is not a Boolean.
         */
        private boolean ready;
        private String source;
        private String artifactId;
        /**
         * Null means no count has been recorded yet. markDeliverableReady keeps the larger of the
         * old and new counts, while markChartReady adds to the old count.
         */
        private Integer itemCount;
        private Double confidence;
        /**
         * Set at construction and refreshed by every setter. Changes made through getAttributes do
         * not refresh it. fromMap overwrites it only when a numeric "updatedAt" is present, so
         * otherwise it stays at the restore time.
         */
        private long updatedAt = System.currentTimeMillis();
        /**
         * Exposed live through getAttributes so callers can mutate it directly. toMap writes a
         * copy of it.
         */
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        /**
         * 将交付物记录转换为Map（用于序列化）
         *
         * @return 包含ready、source、artifactId、itemCount、confidence、updatedAt、attributes的Map
         */
        public Map<String, Object> toMap() {
            // Null optional fields are left out rather than written as null, so fromMap's
            // instanceof checks leave them null on restore. ready and updatedAt are written
            // unconditionally.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("ready", ready);
            if (source != null) {
                map.put("source", source);
            }
            if (artifactId != null) {
                map.put("artifactId", artifactId);
            }
            if (itemCount != null) {
                map.put("itemCount", itemCount);
            }
            if (confidence != null) {
                map.put("confidence", confidence);
            }
            map.put("updatedAt", updatedAt);
            if (!attributes.isEmpty()) {
                // A shallow copy of the map: a later put on the record does not change the
                // returned map, but mutable values are still shared.
                map.put("attributes", new LinkedHashMap<>(attributes));
            }
            return map;
        }

        /**
         * 从Map恢复交付物记录（用于反序列化）
         *
         * @param map 包含交付物记录数据的Map
         * @return 反序列化的DeliverableRecord对象，如果map为null则返回默认实例
         */
        public static DeliverableRecord fromMap(Map<String, Object> map) {
            // Each field is read with a pattern-matching instanceof. A missing key or a value of
            // the wrong type keeps the field's default instead of throwing.
            DeliverableRecord record = new DeliverableRecord();
            if (map == null) {
                return record;
            }
            if (map.get("ready") instanceof Boolean ready) {
                record.ready = ready;
            }
            if (map.get("source") instanceof String source) {
                record.source = source;
            }
            if (map.get("artifactId") instanceof String artifactId) {
                record.artifactId = artifactId;
            }
            // Accepts any Number so that decoders which yield Long or Double still restore the
            // field. Fractions are truncated: for example, 3.7 becomes 3.
            if (map.get("itemCount") instanceof Number itemCount) {
                record.itemCount = itemCount.intValue();
            }
            if (map.get("confidence") instanceof Number confidence) {
                record.confidence = confidence.doubleValue();
            }
            if (map.get("updatedAt") instanceof Number updatedAt) {
                record.updatedAt = updatedAt.longValue();
            }
            // Entries whose keys are not Strings are dropped silently; their values are kept as
            // they are.
            if (map.get("attributes") instanceof Map<?, ?> attrs) {
                attrs.forEach((k, v) -> {
                    if (k instanceof String key) {
                        record.attributes.put(key, v);
                    }
                });
            }
            return record;
        }

        /** 交付物是否已就绪（可用） */
        public boolean isReady() { return ready; }

        /**
         * Each setter also stamps updatedAt, so updatedAt reflects the last field change made
         * through a setter.
         */
        public void setReady(boolean ready) {
            this.ready = ready;
            this.updatedAt = System.currentTimeMillis();
        }

        /** 交付物来源（例如 "generateChart"、"saveReport"、"table" 等） */
        public String getSource() { return source; }

        public void setSource(String source) {
            this.source = source;
            this.updatedAt = System.currentTimeMillis();
        }

        /** 交付物关联的 artifact ID（报告、图表等） */
        public String getArtifactId() { return artifactId; }

        public void setArtifactId(String artifactId) {
            this.artifactId = artifactId;
            this.updatedAt = System.currentTimeMillis();
        }

        /** 交付物包含的项目数（图表数、证据条目数等） */
        public Integer getItemCount() { return itemCount; }

        public void setItemCount(Integer itemCount) {
            this.itemCount = itemCount;
            this.updatedAt = System.currentTimeMillis();
        }

        /** 交付物的置信度分数（可选） */
        public Double getConfidence() { return confidence; }

        public void setConfidence(Double confidence) {
            this.confidence = confidence;
            this.updatedAt = System.currentTimeMillis();
        }

        /** 最后更新时间戳（毫秒） */
        public long getUpdatedAt() { return updatedAt; }

        /** 交付物的附加属性（可用于扩展） */
        public Map<String, Object> getAttributes() { return attributes; }
    }

    // -----------------------------------------------------------------
    // 会话级配置/状态
    // -----------------------------------------------------------------

    private boolean answerReady;
    /**
     * Set only by markReportDraftReady. satisfies(REPORT) ignores it and checks reportSaved, so a
     * draft on its own never satisfies REPORT.
     */
    private boolean reportDraftReady;
    private boolean reportSaved;
    private boolean chartReady;
    private boolean sqlReady;
    private boolean tableReady;
    /**
     * Set only by markToolOutputReceived. It affects no satisfies check; it is serialized and
     * reset with the rest of the state.
     */
    private boolean toolOutputReceived;

    /**
     * Each of these holds the argument of the most recent matching mark call, including null, so a
     * call with null erases the earlier value.
     */
    private String lastAnswerSource;
    private String lastReportArtifact;
    private String lastChartArtifact;
    private String lastSqlSource;
    /**
     * Session-level free-form data. It is serialized and cleared by reset, but no check here reads
     * it.
     */
    private Map<String, Object> attributes = new LinkedHashMap<>();

    /**
     * EnumMap iterates in enum declaration order, so the "records" section of toMap lists types in
     * that order whatever order they were marked in.
     */
    private final EnumMap<DeliverableType, DeliverableRecord> records = new EnumMap<>(DeliverableType.class);

    /**
     * Marks the final answer as ready.
     */
    public void markAnswerReady(String source) {
        // Sets both the flag and the record, so satisfies(ANSWER) and isReady(ANSWER) agree.
        this.answerReady = true;
        this.lastAnswerSource = source;
        markDeliverableReady(DeliverableType.ANSWER, source, null, null, null);
    }

    /**
     * Marks the report draft as ready (but not yet saved).
     */
    public void markReportDraftReady(String source) {
        this.reportDraftReady = true;
        // Creates the REPORT record without calling setReady, so isReady(REPORT) stays false until
        // markReportSaved. setSource here also overwrites an existing source with null, unlike
        // markDeliverableReady.
        DeliverableRecord record = records.computeIfAbsent(DeliverableType.REPORT, k -> new DeliverableRecord());
        record.setSource(source);
    }

    /**
     * Marks the report as saved (persisted).
     */
    public void markReportSaved(String artifactId) {
        // The record's source is fixed to "saveReport". A null artifactId keeps the record's
        // earlier artifact, while lastReportArtifact becomes null.
        this.reportSaved = true;
        this.lastReportArtifact = artifactId;
        markDeliverableReady(DeliverableType.REPORT, "saveReport", artifactId, null, null);
    }

    /**
     * Marks a chart as ready.
     */
    public void markChartReady(String artifactId) {
        // A plain call counts as exactly one chart.
        markChartReady(artifactId, 1);
    }

    /**
     * Marks a chart as ready with an explicit chart item increment.
     *
     * @param artifactId    the chart artifact identifier
     * @param deltaCount    how many chart items this update represents;
     *                      at least one item is always counted
     */
    public void markChartReady(String artifactId, int deltaCount) {
        this.chartReady = true;
        this.lastChartArtifact = artifactId;
        // This bypasses markDeliverableReady because chart counts accumulate, whereas that method
        // keeps the maximum.
        DeliverableRecord record = records.computeIfAbsent(DeliverableType.CHART, k -> new DeliverableRecord());
        record.setReady(true);
        record.setSource("generateChart");
        // With a null artifactId the record keeps its earlier artifact, even though
        // lastChartArtifact was just set to null.
        if (artifactId != null) {
            record.setArtifactId(artifactId);
        }
        int existing = record.getItemCount() != null ? record.getItemCount() : 0;
        // Adds at least one per call. For example, markChartReady("a") followed by
        // markChartReady("b", 3) gives 1 + 3 = 4, and a deltaCount of 0 or less still adds 1.
        record.setItemCount(existing + Math.max(1, deltaCount));
    }

    /**
     * Marks a SQL statement as ready.
     */
    public void markSqlReady(String source) {
        this.sqlReady = true;
        this.lastSqlSource = source;
        markDeliverableReady(DeliverableType.SQL, source, null, null, null);
    }

    /**
     * Marks a result table as ready.
     */
    public void markTableReady() {
        this.tableReady = true;
        // The TABLE record's source is always the literal "table".
        markDeliverableReady(DeliverableType.TABLE, "table", null, null, null);
    }

    /**
     * There is no boolean flag for this type, so satisfies(EVIDENCE_SET) depends only on this
     * record. The same holds for the three methods below.
     */
    public void markEvidenceSetReady(String source, Integer itemCount, Double confidence) {
        markDeliverableReady(DeliverableType.EVIDENCE_SET, source, null, itemCount, confidence);
    }

    public void markQualityScorecardReady(String source, String artifactId, Integer itemCount, Double confidence) {
        markDeliverableReady(DeliverableType.QUALITY_SCORECARD, source, artifactId, itemCount, confidence);
    }

    public void markAnomalyListReady(String source, Integer itemCount, Double confidence) {
        markDeliverableReady(DeliverableType.ANOMALY_LIST, source, null, itemCount, confidence);
    }

    public void markMiningFindingsReady(String source, Integer itemCount, Double confidence) {
        markDeliverableReady(DeliverableType.MINING_FINDINGS, source, null, itemCount, confidence);
    }

    /**
     * Marks one deliverable type as ready with an optional numeric payload.
     */
    public void markDeliverableReady(DeliverableType type, String source, String artifactId,
                                     Integer itemCount, Double confidence) {
        // A null type is ignored, so no record is created.
        if (type == null) {
            return;
        }
        // An existing record is reused. Fields from earlier calls stay unless this call passes
        // non-null replacements.
        DeliverableRecord record = records.computeIfAbsent(type, k -> new DeliverableRecord());
        record.setReady(true);
        if (source != null) {
            record.setSource(source);
        }
        if (artifactId != null) {
            record.setArtifactId(artifactId);
        }
        // Keeps the larger count. For example, an existing count of 5 with a new 3 stays 5, while
        // an existing 2 with a new 7 becomes 7.
        if (itemCount != null) {
            Integer existingItemCount = record.getItemCount();
            record.setItemCount(existingItemCount == null
                    ? itemCount
                    : Math.max(existingItemCount, itemCount));
        }
        // The latest non-null confidence replaces the earlier one; no averaging takes place.
        if (confidence != null) {
            record.setConfidence(confidence);
        }
    }

    /**
     * Checks if all required deliverables are satisfied.
     */
    public boolean satisfies(Set<DeliverableType> deliverables) {
        // With no explicit requirements, only the answer is needed.
        if (deliverables == null || deliverables.isEmpty()) {
            return answerReady;
        }
        // Returns false at the first unsatisfied type; the remaining types are not checked.
        for (DeliverableType type : deliverables) {
            if (!satisfies(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if a specific deliverable is satisfied.
     */
    public boolean satisfies(DeliverableType type) {
        // A null element in the requested set never blocks completion.
        if (type == null) {
            return true;
        }
        // The switch expression has no default, so adding a DeliverableType constant does not
        // compile until a case is added here.
        return switch (type) {
            case ANSWER -> answerReady;
            case EVIDENCE_SET -> isReady(DeliverableType.EVIDENCE_SET);
            // REPORT needs a save. CHART, SQL, TABLE and ANSWER read only their flags, so a
            // restored record without the matching flag does not count.
            case REPORT -> reportSaved;
            case CHART -> chartReady;
            case QUALITY_SCORECARD -> isReady(DeliverableType.QUALITY_SCORECARD);
            case ANOMALY_LIST -> isReady(DeliverableType.ANOMALY_LIST);
            case MINING_FINDINGS -> isReady(DeliverableType.MINING_FINDINGS);
            case SQL -> sqlReady;
            case TABLE -> tableReady;
            case CHECKLIST -> isReady(DeliverableType.CHECKLIST);
            case PATCH -> isReady(DeliverableType.PATCH);
            case MEDIA_ARTIFACT -> isReady(DeliverableType.MEDIA_ARTIFACT);
        };
    }

    /**
     * Gets the list of missing deliverables.
     */
    public List<DeliverableType> getMissingDeliverables(Set<DeliverableType> required) {
        // Unlike satisfies, a null or empty set yields an empty list even when no answer is ready.
        // The order follows the iteration order of the given set.
        List<DeliverableType> missing = new ArrayList<>();
        if (required != null) {
            for (DeliverableType type : required) {
                if (!satisfies(type)) {
                    missing.add(type);
                }
            }
        }
        return missing;
    }

    /**
     * Converts to a map for serialization.
     */
    public Map<String, Object> toMap() {
        // All seven flags are written every time. The last* strings are written only when they are
        // non-null.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("answerReady", answerReady);
        map.put("reportDraftReady", reportDraftReady);
        map.put("reportSaved", reportSaved);
        map.put("chartReady", chartReady);
        map.put("sqlReady", sqlReady);
        map.put("tableReady", tableReady);
        map.put("toolOutputReceived", toolOutputReceived);
        if (lastAnswerSource != null) {
            map.put("lastAnswerSource", lastAnswerSource);
        }
        if (lastReportArtifact != null) {
            map.put("lastReportArtifact", lastReportArtifact);
        }
        if (lastChartArtifact != null) {
            map.put("lastChartArtifact", lastChartArtifact);
        }
        if (lastSqlSource != null) {
            map.put("lastSqlSource", lastSqlSource);
        }
        if (!records.isEmpty()) {
            Map<String, Object> recordMaps = new LinkedHashMap<>();
            // Keys are enum constant names, which fromMap parses back with valueOf.
            records.forEach((type, record) -> recordMaps.put(type.name(), record.toMap()));
            map.put("records", recordMaps);
        }
        if (!attributes.isEmpty()) {
            map.put("attributes", new LinkedHashMap<>(attributes));
        }
        return map;
    }

    /**
     * Restores from a serialized map.
     */
    public static DeliverableTracker fromMap(Map<String, Object> map) {
        // A null or empty map yields a fresh, empty tracker.
        if (map == null || map.isEmpty()) {
            return new DeliverableTracker();
        }
        DeliverableTracker tracker = new DeliverableTracker();
        if (map.get("answerReady") instanceof Boolean answerReady) {
            tracker.answerReady = answerReady;
        }
        if (map.get("reportDraftReady") instanceof Boolean reportDraftReady) {
            tracker.reportDraftReady = reportDraftReady;
        }
        if (map.get("reportSaved") instanceof Boolean reportSaved) {
            tracker.reportSaved = reportSaved;
        }
        if (map.get("chartReady") instanceof Boolean chartReady) {
            tracker.chartReady = chartReady;
        }
        if (map.get("sqlReady") instanceof Boolean sqlReady) {
            tracker.sqlReady = sqlReady;
        }
        if (map.get("tableReady") instanceof Boolean tableReady) {
            tracker.tableReady = tableReady;
        }
        if (map.get("toolOutputReceived") instanceof Boolean toolOutputReceived) {
            tracker.toolOutputReceived = toolOutputReceived;
        }
        if (map.get("lastAnswerSource") instanceof String lastAnswerSource) {
            tracker.lastAnswerSource = lastAnswerSource;
        }
        if (map.get("lastReportArtifact") instanceof String lastReportArtifact) {
            tracker.lastReportArtifact = lastReportArtifact;
        }
        if (map.get("lastChartArtifact") instanceof String lastChartArtifact) {
            tracker.lastChartArtifact = lastChartArtifact;
        }
        if (map.get("lastSqlSource") instanceof String lastSqlSource) {
            tracker.lastSqlSource = lastSqlSource;
        }
        // Flags and records are restored independently. For example, a CHART record without
        // "chartReady": true leaves satisfies(CHART) false.
        if (map.get("records") instanceof Map<?, ?> recordMap) {
            recordMap.forEach((k, v) -> {
                if (k instanceof String key && v instanceof Map<?, ?> value) {
                    try {
                        // An unknown type name makes valueOf throw IllegalArgumentException; the
                        // catch skips that entry and keeps the rest.
                        DeliverableType type = DeliverableType.valueOf(key);
                        @SuppressWarnings("unchecked")
                        Map<String, Object> typedValue = (Map<String, Object>) value;
                        tracker.records.put(type, DeliverableRecord.fromMap(typedValue));
                    } catch (IllegalArgumentException ignored) {
                        // ignore unknown deliverable types
                    }
                }
            });
        }
        if (map.get("attributes") instanceof Map<?, ?> attrs) {
            attrs.forEach((k, v) -> {
                if (k instanceof String key) {
                    tracker.attributes.put(key, v);
                }
            });
        }
        return tracker;
    }

    // Getters

    public boolean isAnswerReady() { return answerReady; }
    public boolean isReportDraftReady() { return reportDraftReady; }
    public boolean isReportSaved() { return reportSaved; }
    public boolean isChartReady() { return chartReady; }
    /**
     * Number of chart items produced in this session: the
     * {@code CHART} deliverable's accumulated {@code itemCount}
     * (a multi-chart total), or {@code 0} when no chart exists.
     */
    public int getChartItemCount() {
        // Returns 0 when there is no CHART record or its count was never set.
        DeliverableRecord record = records.get(DeliverableType.CHART);
        return record != null && record.getItemCount() != null ? record.getItemCount() : 0;
    }

    public boolean isSqlReady() { return sqlReady; }
    public boolean isTableReady() { return tableReady; }

    /**
     * Synthesize a fallback final summary from the deliverables this
     * tracker actually observed. Returns {@code null} when nothing
     * observable happened, so an empty run stays empty.
     *
     * @param tracker the run's deliverable tracker (may be {@code null})
     * @param locale  agent locale picking the summary language
     * @return a one-line completion summary, or {@code null} when no
     *         deliverable was produced
     */
    public static String synthesizeSummary(DeliverableTracker tracker,
                                           com.aliyun.odps.agentic.config.PromptLocale locale) {
        // A null tracker yields null, the same as a run with no deliverables.
        if (tracker == null) {
            return null;
        }
        // A null locale falls back to the Chinese wording.
        boolean cn = locale == null || locale.isChinese();
        List<String> parts = new ArrayList<>();
        // Parts are added in a fixed order: SQL, table, charts, report. Answers and evidence-type
        // deliverables are never mentioned. For example, SQL plus 2 charts gives "This task has
        // generated SQL, rendered 2 chart(s); …".
        if (tracker.isSqlReady()) {
            parts.add(cn ? "生成 SQL" : "generated SQL");
        }
        if (tracker.isTableReady()) {
            parts.add(cn ? "产出结果表" : "produced a result table");
        }
        int chartCount = tracker.getChartItemCount();
        if (chartCount > 0) {
            parts.add(cn ? "绘制 " + chartCount + " 个图表"
                    : "rendered " + chartCount + " chart(s)");
        }
        if (tracker.isReportSaved()) {
            parts.add(cn ? "保存分析报告" : "saved an analysis report");
        }
        if (parts.isEmpty()) {
            return null;
        }
        return cn
                ? "已为您完成查询分析。本次任务已 "
                    + String.join("、", parts) + "，请查看上方结果与图表。"
                : "Query analysis complete. This task has "
                    + String.join(", ", parts) + "; see the results and charts above.";
    }

    /**
     * Whether a tool output was recorded for this run.
     */
    public boolean hasToolOutputReceived() {
        return toolOutputReceived;
    }

    /** Marks that a tool output was received in this run. */
    public void markToolOutputReceived() {
        this.toolOutputReceived = true;
    }

    /**
     * These four read only the records map, matching how satisfies treats these types.
     */
    public boolean isEvidenceSetReady() { return isReady(DeliverableType.EVIDENCE_SET); }

    public boolean isQualityScorecardReady() { return isReady(DeliverableType.QUALITY_SCORECARD); }

    public boolean isAnomalyListReady() { return isReady(DeliverableType.ANOMALY_LIST); }

    public boolean isMiningFindingsReady() { return isReady(DeliverableType.MINING_FINDINGS); }

    public String getLastAnswerSource() { return lastAnswerSource; }
    public String getLastReportArtifact() { return lastReportArtifact; }
    public String getLastChartArtifact() { return lastChartArtifact; }
    public String getLastSqlSource() { return lastSqlSource; }
    /**
     * Returns the live map, so changes show up in later toMap output.
     */
    public Map<String, Object> getAttributes() { return attributes; }

    public Map<DeliverableType, DeliverableRecord> getRecords() {
        // The map view is read-only, but the records inside are the live objects and their setters
        // still change tracker state.
        return Collections.unmodifiableMap(records);
    }

    public DeliverableRecord getRecord(DeliverableType type) {
        return type == null ? null : records.get(type);
    }

    public boolean isReady(DeliverableType type) {
        // Reads only the record. For flag-backed types this can differ from satisfies: after
        // markReportDraftReady alone, both are false, but the REPORT record exists.
        DeliverableRecord record = type == null ? null : records.get(type);
        return record != null && record.isReady();
    }

    /**
     * Resets all state.
     */
    public void reset() {
        this.answerReady = false;
        this.reportDraftReady = false;
        this.reportSaved = false;
        this.chartReady = false;
        this.sqlReady = false;
        this.tableReady = false;
        this.toolOutputReceived = false;
        this.lastAnswerSource = null;
        this.lastReportArtifact = null;
        this.lastChartArtifact = null;
        this.lastSqlSource = null;
        // Cleared in place, so a map obtained earlier from getAttributes is emptied as well.
        this.attributes.clear();
        this.records.clear();
    }
}
