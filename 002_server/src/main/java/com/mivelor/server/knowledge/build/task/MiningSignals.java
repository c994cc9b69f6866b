/*
 * Carries the candidate signals from one SQL scan window: four candidate lists (related tables,
 * join columns, metrics, frequent queries) plus window bounds, parse counts and an optional
 * degrade reason. The shorter constructors all forward to the canonical one, so the compact
 * constructor's rule applies everywhere: a null list becomes an empty immutable list and readers
 * can iterate without null checks. Jackson reads it back from stored JSON, skipping unknown
 * properties. The derived isDegraded and isEmpty are kept out of serialized output.
 */
package com.mivelor.server.knowledge.build.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * SQL 扫描产出的候选信号。
 *
 * <p>关联表 + 关联字段 + 核心指标 + Verified Query 四路候选。</p>
 *
 * <p>字段语义：</p>
 * <ul>
 *   <li>{@code relatedTables}     关联表候选</li>
 *   <li>{@code joinCandidates}    关联字段候选</li>
 *   <li>{@code metricCandidates}  核心指标候选</li>
 *   <li>{@code verifiedQueryCandidates} Verified Query 候选</li>
 *   <li>{@code windowDays}        本次扫描的时间窗口</li>
 *   <li>{@code windowEndAt}       扫描的窗口截止时刻</li>
 *   <li>{@code totalSqlScanned}   扫描的 SQL 条数</li>
 *   <li>{@code degradeReason}     降级原因；非空表示降级</li>
 * </ul>
 *
 * <p>简短构造器转发到完整构造器时，未提供的候选列表填充为空。</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MiningSignals(
        List<RelatedTableCandidate> relatedTables,
        List<JoinCandidate> joinCandidates,
        List<MetricCandidate> metricCandidates,
        List<VerifiedQueryCandidate> verifiedQueryCandidates,
        int windowDays,
        long windowEndAt,
        int totalSqlScanned,
        int parsableSqlCount,        // 解析成功的条数
        int unparsableSqlCount,      // 解析失败的条数
        String degradeReason
) {
    /**
     * Only these four lists are normalized; degradeReason and the lists inside each candidate keep
     * whatever was passed.
     */
    public MiningSignals {
        if (relatedTables == null) relatedTables = List.of();
        if (joinCandidates == null) joinCandidates = List.of();
        if (metricCandidates == null) metricCandidates = List.of();
        if (verifiedQueryCandidates == null) verifiedQueryCandidates = List.of();
    }

    /** 仅关联表的构造器：其余候选留空。 */
    public MiningSignals(List<RelatedTableCandidate> relatedTables,
                          int windowDays,
                          long windowEndAt,
                          int totalSqlScanned,
                          String degradeReason) {
        // Both parse counts are set to 0 here, so parsable plus unparsable need not add up to
        // totalSqlScanned.
        this(relatedTables, List.of(), List.of(), List.of(),
                windowDays, windowEndAt, totalSqlScanned, 0, 0, degradeReason);
    }

    /** 无 verifiedQueries 的构造器。 */
    public MiningSignals(List<RelatedTableCandidate> relatedTables,
                          List<JoinCandidate> joinCandidates,
                          List<MetricCandidate> metricCandidates,
                          int windowDays,
                          long windowEndAt,
                          int totalSqlScanned,
                          int parsableSqlCount,
                          int unparsableSqlCount,
                          String degradeReason) {
        // Verified queries are left empty; everything else is passed through.
        this(relatedTables, joinCandidates, metricCandidates, List.of(),
                windowDays, windowEndAt, totalSqlScanned, parsableSqlCount, unparsableSqlCount, degradeReason);
    }

    /** 是否降级（degradeReason 非空） */
    @JsonIgnore
    public boolean isDegraded() {
        // Only null counts as not degraded; an empty string still marks the signals as degraded.
        return degradeReason != null;
    }

    /** 四路全部 0 命中判定。 */
    @JsonIgnore
    public boolean isEmpty() {
        // Returns true only when all four lists are empty. Window, counts and degradeReason are
        // not consulted, so a degraded scan with no hits is both degraded and empty.
        return (relatedTables == null || relatedTables.isEmpty())
                && (joinCandidates == null || joinCandidates.isEmpty())
                && (metricCandidates == null || metricCandidates.isEmpty())
                && (verifiedQueryCandidates == null || verifiedQueryCandidates.isEmpty());
    }

    /**
     * Unlike the outer record, its lists get no null defaulting; only the short constructor
     * supplies a value for sampleOperationTexts.
     */
    public record RelatedTableCandidate(
            String tableName,
            int support,
            int authors,
            int distinctDays,
            double jaccard,
            String confidence,
            List<String> sampleInstIds,
            List<String> sampleOperationTexts
    ) {
        /** 不带样本文本的简短构造（sample 为空）。 */
        public RelatedTableCandidate(String tableName, int support, int authors, int distinctDays,
                                      double jaccard, String confidence, List<String> sampleInstIds) {
            // Forwards with an empty sample-text list.
            this(tableName, support, authors, distinctDays, jaccard, confidence,
                    sampleInstIds, List.of());
        }
    }

    /**
     * 关联字段候选：join 模式 + 两侧表 + JOIN 类型 + 支持度 + 跨人跨天。
     */
    public record JoinCandidate(
            String fingerprint,
            String leftTable,
            String rightTable,
            String leftColumn,       // 左侧等值列（可能为空）
            String rightColumn,      // 右侧等值列（可能为空）
            String joinType,
            int support,
            int authors,
            int distinctDays,
            String confidence,
            List<String> sampleInstIds,
            boolean lowConfidenceMarker,
            List<String> sampleOperationTexts  // 富样本（SQL 文本 + JOIN 子句）
    ) {
        /** 配 marker 的简短构造（sample 为空）。 */
        public JoinCandidate(String fingerprint, String leftTable, String rightTable,
                             String leftColumn, String rightColumn, String joinType,
                             int support, int authors, int distinctDays, String confidence,
                             List<String> sampleInstIds, boolean lowConfidenceMarker) {
            // Keeps lowConfidenceMarker as passed and supplies an empty sampleOperationTexts list.
            this(fingerprint, leftTable, rightTable, leftColumn, rightColumn, joinType,
                    support, authors, distinctDays, confidence, sampleInstIds,
                    lowConfidenceMarker, List.of());
        }
    }

    /**
     * 核心指标候选：归一化聚合表达式 + canonical 形式 + 指纹。
     */
    public record MetricCandidate(
            String fingerprint,           // canonical form 的 sha1 前 16 位
            String aggregateFunction,     // 聚合函数名或 compound
            String displayExpression,     // 原始展示形式
            String canonicalForm,         // 归一化后（剥别名、剥干扰）
            String tableHint,             // 归属表（可能为空）
            boolean hasDistinct,
            boolean hasFilter,
            boolean hasWindow,
            int support,
            int authors,
            int distinctDays,
            String confidence,
            List<String> sampleInstIds,
            List<String> sampleOperationTexts,
            String alias   // 用户展示用别名（可选）
    ) {
        /** 不带样本文本与 alias 的构造。 */
        public MetricCandidate(String fingerprint, String aggregateFunction, String displayExpression,
                                String canonicalForm, String tableHint,
                                boolean hasDistinct, boolean hasFilter, boolean hasWindow,
                                int support, int authors, int distinctDays, String confidence,
                                List<String> sampleInstIds) {
            // The first eight components mirror MetricCanonicalizer.CanonicalResult, followed by
            // scan statistics. This form supplies an empty sample-text list and a null alias.
            this(fingerprint, aggregateFunction, displayExpression, canonicalForm, tableHint,
                    hasDistinct, hasFilter, hasWindow, support, authors, distinctDays, confidence,
                    sampleInstIds, List.of(), null);
        }

        /** 配样本文本的构造（alias 为空）。 */
        public MetricCandidate(String fingerprint, String aggregateFunction, String displayExpression,
                                String canonicalForm, String tableHint,
                                boolean hasDistinct, boolean hasFilter, boolean hasWindow,
                                int support, int authors, int distinctDays, String confidence,
                                List<String> sampleInstIds, List<String> sampleOperationTexts) {
            // Keeps the given sample texts; alias stays null.
            this(fingerprint, aggregateFunction, displayExpression, canonicalForm, tableHint,
                    hasDistinct, hasFilter, hasWindow, support, authors, distinctDays, confidence,
                    sampleInstIds, sampleOperationTexts, null);
        }
    }

    /**
     * Verified Query 候选：历史高频 SELECT。
     */
    public record VerifiedQueryCandidate(
            String fingerprint,
            String sqlText,
            String sampleInstId,
            String sampleOwner,
            String sampleDay,
            long totalRuns,
            int authors,
            int distinctDays,
            String confidence,
            List<String> involvedTables
    ) {
        public VerifiedQueryCandidate {
            // Only involvedTables is defaulted to an empty list. totalRuns is a long, while the
            // other counters are int.
            if (involvedTables == null) involvedTables = List.of();
        }
    }
}
