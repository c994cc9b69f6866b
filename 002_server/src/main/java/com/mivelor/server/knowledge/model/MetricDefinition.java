/*
 * Holds one metric's metadata as a mutable bean: naming and unit fields, the table, SQL expression
 * and time field used to compute it, the dimensions and per-dimension query templates for
 * drill-down, factor weights, anomaly rules and a status string. Values enter either through the
 * setters or through the nested builder, which writes fields directly on one pre-made instance,
 * and leave through the getters. Nothing validates or copies them: lists and maps are kept by
 * reference, so a caller that changes a collection after handing it over changes the metric too.
 */
package com.mivelor.server.knowledge.model;

import java.util.List;
import java.util.Map;

/**
 * 指标定义模型。
 * 描述知识库中一个可计算的指标，包括业务信息、计算表达式、关联维度、历史波动因子等。
 *
 * <p>主要使用场景：</p>
 * <ul>
 *   <li>存储注册指标的元信息（名称、单位、同义词、计算表达式）</li>
 *   <li>支持异动分析时的维度拆解（参考 dimensionDecompositionQueries）</li>
 *   <li>历史波动因子权重用于异动评分</li>
 * </ul>
 */
public class MetricDefinition {

    /** 指标唯一标识 */
    private String id;

    /** 指标名称 */
    private String name;

    /** 指标业务描述 */
    private String description;

    /** 单位：万元/件/% 等 */
    private String unit;

    /** 指标粒度：行业/品类 等过滤条件说明 */
    private Object filters;

    /** 单位换算说明：如"元 → 万元，除以10000" */
    private String unitConversionHint;

    /** 运行时统计记录：查询次数、最后一次查询时间等 */
    private Map<String, Object> runtimeRecord;

    /** 指标别名列表（同义词） */
    private List<String> synonyms;

    /** 数据表名 */
    private String table;

    /** SQL 计算表达式，如 "SUM(amount)/10000" */
    private String expression;

    /** 时间字段名，如 order_date */
    private String timeField;

    /** 关联维度列表（用于下钻拆解） */
    private List<String> relatedDimensions;

    /** 维度拆解查询映射：维度名 → SQL 模板 */
    private Map<String, String> dimensionDecompositionQueries;

    /** 历史波动因子：用于异动评分的维度权重 */
    private Map<String, Double> historicalFactorWeights;

    /** 预定义的异动检测规则列表 */
    private List<Map<String, Object>> anomalyRules;

    /** 发布状态：published / draft / revoked */
    private String status;

    /**
     * Leaves every field null; the builder starts from this state, so any field not set through it
     * stays null.
     */
    public MetricDefinition() {}

    /** 获取指标唯一标识 */
    public String getId() { return id; }

    /** 设置指标唯一标识 */
    public void setId(String id) { this.id = id; }

    /** 获取指标名称 */
    public String getName() { return name; }

    /** 设置指标名称 */
    public void setName(String name) { this.name = name; }

    /** 获取指标业务描述 */
    public String getDescription() { return description; }

    /** 设置指标业务描述 */
    public void setDescription(String description) { this.description = description; }

    /** 获取单位 */
    public String getUnit() { return unit; }

    /** 设置单位 */
    public void setUnit(String unit) { this.unit = unit; }

    /** 获取指标粒度 */
    public Object getFilters() { return filters; }

    /** 设置指标粒度 */
    public void setFilters(Object filters) { this.filters = filters; }

    /** 获取单位换算说明 */
    public String getUnitConversionHint() { return unitConversionHint; }

    /** 设置单位换算说明 */
    public void setUnitConversionHint(String unitConversionHint) { this.unitConversionHint = unitConversionHint; }

    /** 获取运行时统计记录 */
    public Map<String, Object> getRuntimeRecord() { return runtimeRecord; }

    /** 设置运行时统计记录 */
    public void setRuntimeRecord(Map<String, Object> runtimeRecord) { this.runtimeRecord = runtimeRecord; }

    /** 获取同义词列表 */
    public List<String> getSynonyms() { return synonyms; }

    /** 设置同义词列表 */
    public void setSynonyms(List<String> synonyms) { this.synonyms = synonyms; }

    /** 获取数据表名 */
    public String getTable() { return table; }

    /** 设置数据表名 */
    public void setTable(String table) { this.table = table; }

    /** 获取计算表达式 */
    public String getExpression() { return expression; }

    /** 设置计算表达式 */
    public void setExpression(String expression) { this.expression = expression; }

    /** 获取时间字段名 */
    public String getTimeField() { return timeField; }

    /** 设置时间字段名 */
    public void setTimeField(String timeField) { this.timeField = timeField; }

    /** 获取关联维度列表 */
    public List<String> getRelatedDimensions() { return relatedDimensions; }

    /** 设置关联维度列表 */
    public void setRelatedDimensions(List<String> relatedDimensions) { this.relatedDimensions = relatedDimensions; }

    /** 获取维度拆解查询映射 */
    public Map<String, String> getDimensionDecompositionQueries() { return dimensionDecompositionQueries; }

    /** 设置维度拆解查询映射 */
    public void setDimensionDecompositionQueries(Map<String, String> dimensionDecompositionQueries) { this.dimensionDecompositionQueries = dimensionDecompositionQueries; }

    /** 获取历史波动因子权重 */
    public Map<String, Double> getHistoricalFactorWeights() { return historicalFactorWeights; }

    /** 设置历史波动因子权重 */
    public void setHistoricalFactorWeights(Map<String, Double> historicalFactorWeights) { this.historicalFactorWeights = historicalFactorWeights; }

    /** 获取异动检测规则列表 */
    public List<Map<String, Object>> getAnomalyRules() { return anomalyRules; }

    /** 设置异动检测规则列表 */
    public void setAnomalyRules(List<Map<String, Object>> anomalyRules) { this.anomalyRules = anomalyRules; }

    /** 获取发布状态 */
    public String getStatus() { return status; }

    /** 设置发布状态 */
    public void setStatus(String status) { this.status = status; }

    /** 获取构造器 */
    public static MetricDefinitionBuilder builder() {
        // Each call gives a fresh builder with its own empty instance, so separate builders never
        // share a metric.
        return new MetricDefinitionBuilder();
    }

    /**
     * 构建器类，提供链式调用的方式构建 MetricDefinition 实例。
     */
    public static class MetricDefinitionBuilder {
        /**
         * Created once when the builder is created; every chained call below writes into this same
         * object rather than collecting values for a later copy.
         */
        private MetricDefinition instance = new MetricDefinition();

        /**
         * Each builder method assigns the private field straight on the instance, bypassing the
         * setters, and returns this builder so calls can be chained in any order; calling one
         * twice keeps the last value.
         */
        public MetricDefinitionBuilder id(String id) { instance.id = id; return this; }
        public MetricDefinitionBuilder name(String name) { instance.name = name; return this; }
        public MetricDefinitionBuilder description(String description) { instance.description = description; return this; }
        public MetricDefinitionBuilder unit(String unit) { instance.unit = unit; return this; }
        /**
         * Accepts any object; the shape of the filter description is left to whoever reads
         * getFilters.
         */
        public MetricDefinitionBuilder filters(Object filters) { instance.filters = filters; return this; }
        public MetricDefinitionBuilder unitConversionHint(String hint) { instance.unitConversionHint = hint; return this; }
        public MetricDefinitionBuilder runtimeRecord(Map<String, Object> record) { instance.runtimeRecord = record; return this; }
        public MetricDefinitionBuilder synonyms(List<String> synonyms) { instance.synonyms = synonyms; return this; }
        public MetricDefinitionBuilder table(String table) { instance.table = table; return this; }
        /**
         * The expression is stored as text only; nothing here parses it or checks it against the
         * table.
         */
        public MetricDefinitionBuilder expression(String expression) { instance.expression = expression; return this; }
        public MetricDefinitionBuilder timeField(String timeField) { instance.timeField = timeField; return this; }
        public MetricDefinitionBuilder relatedDimensions(List<String> relatedDimensions) { instance.relatedDimensions = relatedDimensions; return this; }
        /**
         * Keys are dimension names and values SQL templates, per the field comment; nothing here
         * ties these keys to relatedDimensions.
         */
        public MetricDefinitionBuilder dimensionDecompositionQueries(Map<String, String> dimensionDecompositionQueries) { instance.dimensionDecompositionQueries = dimensionDecompositionQueries; return this; }
        /**
         * Weights are boxed Doubles, so the map may hold null values; nothing here normalises them
         * or checks their total.
         */
        public MetricDefinitionBuilder historicalFactorWeights(Map<String, Double> historicalFactorWeights) { instance.historicalFactorWeights = historicalFactorWeights; return this; }
        /**
         * Each rule is a loose string-keyed map; no structure is imposed on its entries.
         */
        public MetricDefinitionBuilder anomalyRules(List<Map<String, Object>> anomalyRules) { instance.anomalyRules = anomalyRules; return this; }
        /**
         * Any string is accepted; the published, draft and revoked values named on the field are
         * not enforced.
         */
        public MetricDefinitionBuilder status(String status) { instance.status = status; return this; }

        /** 构建 MetricDefinition 实例 */
        public MetricDefinition build() {
            // Returns the builder's own instance, not a copy: a second build() yields the same
            // object, and builder calls made after build() still change it.
            return instance;
        }
    }
}
