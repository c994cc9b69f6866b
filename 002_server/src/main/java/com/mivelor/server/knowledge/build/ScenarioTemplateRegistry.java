/*
 * Holds a fixed, process-wide table of business and metadata scenario templates, keyed by id in
 * registration order, and ranks them against a set of FieldAnalyzer traits. Each template scores
 * itself: zero unless every required trait is present, otherwise its priority plus 0.1 for each
 * optional trait present. matchTemplates keeps positive scores, sorts them descending and
 * truncates to the limit; the domain-aware overload instead returns a fixed metadata list for the
 * information_schema domain and drops those metadata templates from ranking in any other domain.
 * The static block fills the table once at class load and every other member only reads it.
 */
package com.mivelor.server.knowledge.build;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 场景模板注册表。
 *
 * <p>定义通用业务场景模板，映射到字段特征标签。
 * 场景模板不绑定,只描述业务场景、所需字段特征、分析模式。
 *
 * <p>模板不造假,不捏造表名字段名,只做场景模板匹配和候选建议。
 */
public class ScenarioTemplateRegistry {

    /**
     * 场景模板定义
     *
     * @param id          模板ID
     * @param name        模板名称
     * @param description 模板描述
     * @param requiredTraits 必需的字段特征标签
     * @param optionalTraits 可选的字段特征标签（增强匹配度）
     * @param defaultChecks  默认检查环节
     * @param intentSignals  意图识别关键词
     * @param priority       匹配优先级
     */
    public record ScenarioTemplate(
            String id,
            String name,
            String description,
            List<String> requiredTraits,
            List<String> optionalTraits,
            List<String> defaultChecks,
            List<String> intentSignals,
            double priority
    ) {
        /**
         * 计算与特征集合的匹配分数
         */
        public double matchScore(Set<FieldAnalyzer.FieldTrait> availableTraits) {
            // 必需特征匹配
            int matchedRequired = 0;
            // Trait names are kept as strings and resolved with valueOf on every call; a name that
            // is not an enum constant throws, the exception is dropped, and the name counts as
            // unmatched.
            for (String trait : requiredTraits) {
                try {
                    FieldAnalyzer.FieldTrait ft = FieldAnalyzer.FieldTrait.valueOf(trait);
                    if (availableTraits.contains(ft)) {
                        matchedRequired++;
                    }
                } catch (IllegalArgumentException ignored) {}
            }

            // 如果没有必需特征，或匹配了所有必需特征，给基础分
            if (!requiredTraits.isEmpty() && matchedRequired < requiredTraits.size()) {
                // A template with required names scores zero as soon as one is missing or does not
                // resolve, so such a name can never be satisfied; an empty required list always
                // passes this check.
                return 0.0; // 必需特征未全部满足
            }

            // 可选特征匹配
            int matchedOptional = 0;
            // The score is priority plus 0.1 per optional trait found. For traits {AMOUNT,
            // CHANNEL, USER}: amount_analysis scores 1.0 + 0.2 = 1.2, channel_analysis 0.9 + 0.2 =
            // 1.1, user_analysis 0.95 + 0.1 = 1.05, overview 0.7 + 0.1 = 0.8, and
            // anomaly_attribution 0 because METRIC is absent.
            for (String trait : optionalTraits) {
                try {
                    // Unresolvable optional names add nothing and never zero the score.
                    FieldAnalyzer.FieldTrait ft = FieldAnalyzer.FieldTrait.valueOf(trait);
                    if (availableTraits.contains(ft)) {
                        matchedOptional++;
                    }
                } catch (IllegalArgumentException ignored) {}
            }

            // 基础分 + 可选加分
            return priority + (matchedOptional * 0.1);
        }
    }

    // ==================== 注册表 ====================

    private static final Map<String, ScenarioTemplate> TEMPLATES = new LinkedHashMap<>();

    static {
        // 金额分析
        register(new ScenarioTemplate(
                "amount_analysis",
                "金额分析",
                "分析金额指标的分布和趋势，识别异常交易",
                List.of("AMOUNT"),
                List.of("CHANNEL", "CATEGORY", "USER"),
                List.of("baseline_compare", "dimension_split", "anomaly_detect"),
                List.of("金额", "交易额", "收款", "支付", "amount", "revenue", "GMV", "金额异常"),
                1.0
        ));

        // 渠道分析
        register(new ScenarioTemplate(
                "channel_analysis",
                "渠道分析",
                "按渠道拆解指标，识别渠道贡献和异常",
                List.of("CHANNEL"),
                List.of("AMOUNT", "COUNT", "USER"),
                List.of("dimension_split:channel", "rank_filter"),
                List.of("渠道", "来源", "平台", "channel", "source", "渠道对比", "渠道分布"),
                0.9
        ));

        // 类目分析
        register(new ScenarioTemplate(
                "category_analysis",
                "类目分析",
                "按类目拆解指标，识别类目贡献",
                List.of("CATEGORY"),
                List.of("AMOUNT", "COUNT"),
                List.of("dimension_split:category", "rank_filter", "distribution_stat"),
                List.of("类目", "品类", "分类", "category", "type", "类目分布", "品类占比"),
                0.9
        ));

        // 时间序列分析
        register(new ScenarioTemplate(
                "trend_analysis",
                "趋势分析",
                "分析指标的时间趋势和变化",
                List.of("TIME"),
                List.of("AMOUNT", "COUNT", "RATIO"),
                List.of("time_range_filter", "trend_analyze", "delta_compare"),
                List.of("趋势", "走势", "变化", "涨跌", "trend", "增长", "下降"),
                0.85
        ));

        // 用户分析
        register(new ScenarioTemplate(
                "user_analysis",
                "用户分析",
                "分析用户行为和用户价值分布",
                List.of("USER"),
                List.of("AMOUNT", "COUNT", "TIME"),
                List.of("group_aggregate", "distribution_stat", "rank_filter"),
                List.of("用户", "客户", "会员", "user", "customer", "用户分布", "用户价值"),
                0.95
        ));

        // 异常归因
        register(new ScenarioTemplate(
                "anomaly_attribution",
                "异常归因",
                "分析指标异常的原因，定位贡献因素",
                List.of("METRIC"),
                List.of("CHANNEL", "CATEGORY", "TIME", "USER"),
                List.of("baseline_compare", "dimension_split", "anomaly_detect"),
                List.of("异常", "为什么", "归因", "原因", "下降", "anomaly", "为什么下降"),
                0.8
        ));

        // 概览分析
        register(new ScenarioTemplate(
                "overview",
                "数据概览",
                "展示数据的整体概览和关键指标",
                List.of(),  // 无必需特征
                List.of("AMOUNT", "COUNT", "TIME"),
                List.of("freshness_gap", "metadata_completeness", "group_aggregate"),
                List.of("概览", "总览", "怎么样", "overview", "summary"),
                0.7
        ));

        // 转化漏斗分析
        register(new ScenarioTemplate(
                "conversion_funnel",
                "转化漏斗分析",
                "分析用户转化漏斗，识别瓶颈阶段",
                List.of("USER"),
                List.of("AMOUNT", "COUNT", "TIME"),
                List.of("group_aggregate", "distribution_stat", "rank_filter"),
                List.of("转化率", "漏斗", "流失", "conversion", "funnel"),
                0.95
        ));

        // 留存分析
        register(new ScenarioTemplate(
                "retention_analysis",
                "留存分析",
                "分析用户留存率，识别流失风险",
                List.of("USER", "TIME"),
                List.of("AMOUNT", "COUNT"),
                List.of("time_range_filter", "group_aggregate", "trend_analyze"),
                List.of("留存", "D1", "D7", "D30", "retention", "churn"),
                0.95
        ));

        // 地域分析
        register(new ScenarioTemplate(
                "location_analysis",
                "地域分析",
                "按地域拆解指标，识别地域分布特征",
                List.of("LOCATION"),
                List.of("AMOUNT", "COUNT", "USER"),
                List.of("dimension_split:location", "distribution_stat", "rank_filter"),
                List.of("地域", "城市", "省份", "地区", "location", "region", "地理分布"),
                0.85
        ));

        // 状态流转分析
        register(new ScenarioTemplate(
                "status_flow",
                "状态流转分析",
                "分析状态流转和转化情况",
                List.of("STATUS"),
                List.of("TIME", "USER"),
                List.of("group_aggregate", "distribution_stat", "trend_analyze"),
                List.of("状态", "流转", "转化", "status", "state", "流程"),
                0.8
        ));

        // 存储监控
        register(new ScenarioTemplate(
                "storage_monitoring",
                "存储监控",
                "监控项目存储使用情况，识别大表和存储增长趋势",
                List.of(),  // 基于 information_schema，不需要业务字段
                List.of(),
                List.of("storage_topn", "partition_risk", "freshness_gap"),
                List.of("存储", "空间", "大小", "storage", "size", "大表", "存储排行"),
                1.0
        ));

        // 分区健康检查
        register(new ScenarioTemplate(
                "partition_health",
                "分区健康检查",
                "检查表分区健康度，识别分区过多、过期分区等问题",
                List.of(),
                List.of(),
                List.of("partition_risk", "stale_partition", "partition_count_topn"),
                List.of("分区", "partition", "分区数量", "过期分区", "分区健康"),
                1.0
        ));

        // 权限审计
        register(new ScenarioTemplate(
                "permission_audit",
                "权限审计",
                "审计项目权限配置，识别权限暴露和高风险授权",
                List.of(),
                List.of(),
                List.of("permission_exposure", "user_role_matrix", "column_privilege_audit"),
                List.of("权限", "授权", "审计", "permission", "privilege", "权限暴露"),
                1.0
        ));

        // 任务监控
        register(new ScenarioTemplate(
                "task_monitoring",
                "任务监控",
                "监控任务执行状态，识别失败任务和性能瓶颈",
                List.of(),
                List.of(),
                List.of("task_failure_trend", "task_duration_topn", "task_queue_wait"),
                List.of("任务", "作业", "失败", "task", "job", "运行状态"),
                1.0
        ));

        // 资源配额监控
        register(new ScenarioTemplate(
                "resource_quota",
                "资源配额监控",
                "监控项目资源配额使用情况，识别配额瓶颈",
                List.of(),
                List.of(),
                List.of("quota_status", "quota_usage_high", "quota_bottleneck"),
                List.of("配额", "资源", "quota", "resource", "CPU", "内存"),
                1.0
        ));

        // 数据通道监控
        register(new ScenarioTemplate(
                "data_tunnel",
                "数据通道监控",
                "监控数据通道传输情况，识别异常传输",
                List.of(),
                List.of(),
                List.of("tunnel_volume_topn", "tunnel_anomaly"),
                List.of("通道", "传输", "tunnel", "导入", "导出"),
                0.9
        ));

        // 对象治理
        register(new ScenarioTemplate(
                "object_governance",
                "对象治理",
                "盘点项目中的 Package/UDF/Resource，检查权限和依赖",
                List.of(),
                List.of(),
                List.of("package_status", "udf_registration", "resource_list", "package_privilege_audit"),
                List.of("Package", "UDF", "Resource", "资源", "对象", "函数"),
                0.9
        ));

        // 数据热力分析
        register(new ScenarioTemplate(
                "data_temperature",
                "冷热数据分析",
                "分析数据访问热度，识别冷数据和热点数据",
                List.of(),
                List.of(),
                List.of("table_access_frequency", "cold_data_detection", "partition_hotness"),
                List.of("冷数据", "热数据", "访问", "热度", "cold", "hot"),
                0.9
        ));
    }

    /**
     * Keyed by id; a repeated id would replace the earlier template while keeping its original
     * position in the LinkedHashMap.
     */
    private static void register(ScenarioTemplate template) {
        TEMPLATES.put(template.id(), template);
    }

    // ==================== 查询方法 ====================

    /**
     * 根据字段特征匹配候选场景模板
     *
     * @param traits 字段特征集合
     * @param limit  最大返回数量
     * @return 匹配的场景模板列表（按分数降序）
     */
    public static List<ScenarioTemplate> matchTemplates(Set<FieldAnalyzer.FieldTrait> traits, int limit) {
        // Every priority is positive, so any template whose required traits are met scores above
        // zero, and templates with empty trait lists score exactly their priority and compete with
        // business templates here. For traits {TIME} the scores are 1.0 for storage_monitoring,
        // partition_health, permission_audit, task_monitoring and resource_quota, 0.9 for the
        // three other metadata templates, 0.85 for trend_analysis and 0.8 for overview, so a limit
        // of 3 returns the first three metadata templates. Stream sorting is stable, so equal
        // scores keep registration order; a negative limit makes limit() throw.
        return TEMPLATES.values().stream()
                .map(t -> Map.entry(t, t.matchScore(traits)))
                .filter(e -> e.getValue() > 0.0)
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .limit(limit)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * 根据字段特征和域类型匹配候选场景模板
     *
     * <p>如果是 information_schema 域，按固定顺序直接返回元数据场景（storage_monitoring、permission_audit 等）
     *
     * @param traits      字段特征集合
     * @param domainType  数据域类型
     * @param limit       最大返回数量
     * @return 匹配的场景模板列表
     */
    public static List<ScenarioTemplate> matchTemplates(Set<FieldAnalyzer.FieldTrait> traits, String domainType, int limit) {
        // 如果是 information_schema 域，直接返回元数据场景
        if ("information_schema".equals(domainType)) {
            // Only an exact, case-sensitive "information_schema" takes this branch, and a null
            // domainType falls through to ranking. The list is returned in this order regardless
            // of traits, with overview last, and no score is computed.
            List<String> infoSchemaScenarios = List.of(
                    "storage_monitoring",
                    "partition_health",
                    "permission_audit",
                    "task_monitoring",
                    "resource_quota",
                    "data_tunnel",
                    "object_governance",
                    "data_temperature",
                    "overview"
            );

            // Ids without a registered template are dropped before the limit is applied; with all
            // nine registered, a limit of 3 yields storage_monitoring, partition_health and
            // permission_audit.
            return infoSchemaScenarios.stream()
                    .map(TEMPLATES::get)
                    .filter(Objects::nonNull)
                    .limit(limit)
                    .collect(Collectors.toList());
        }

        // 业务域：使用特征匹配（排除元数据场景）
        Set<String> infoSchemaOnlyScenarios = Set.of(
                "storage_monitoring", "partition_health", "permission_audit",
                "task_monitoring", "resource_quota", "data_tunnel",
                "object_governance", "data_temperature"
        );

        // Same scoring as the two-argument overload minus the eight metadata templates. Overview
        // has no required traits, so it scores at least 0.7 for any trait set and is returned
        // whenever the limit leaves room; for traits {TIME} the result is trend_analysis (0.85)
        // then overview (0.8), while retention_analysis scores zero for lacking USER.
        return TEMPLATES.values().stream()
                .filter(t -> !infoSchemaOnlyScenarios.contains(t.id()))
                .map(t -> Map.entry(t, t.matchScore(traits)))
                .filter(e -> e.getValue() > 0.0)
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .limit(limit)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * 获取指定模板
     */
    public static ScenarioTemplate get(String id) {
        // Returns null for an unknown id.
        return TEMPLATES.get(id);
    }

    /**
     * 获取所有模板
     */
    public static Collection<ScenarioTemplate> all() {
        // Returns the backing map's values view directly, not wrapped like allIds, in registration
        // order.
        return TEMPLATES.values();
    }

    /**
     * 获取所有模板ID
     */
    public static Set<String> allIds() {
        // Read-only view of the ids in registration order.
        return Collections.unmodifiableSet(TEMPLATES.keySet());
    }
}
