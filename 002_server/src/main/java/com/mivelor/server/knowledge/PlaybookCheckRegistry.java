/*
 * Keeps a process-wide catalogue of check definitions in three static maps and answers lookups
 * against them. The static initializer fills the built-in and legacy maps once, and
 * loadDomainChecks adds domain checks parsed from checks.json text. get resolves an id by exact
 * match in the order built-in, dynamic, legacy. If that misses, it retries with the text before
 * the first colon and, when parameters follow, returns a renamed copy made by withParams. The
 * failure-strategy queries, isComposedCheck and resolveComposedChecks all go through get, and
 * isKnownCheck mirrors its lookup order, so a dynamic check reusing a built-in id is stored but
 * never returned.
 */
package com.mivelor.server.knowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 检查项注册表，统一管理标准检查项定义。
 * <p>
 * 失败策略机制：
 * <ul>
 *   <li>失败策略枚举：CONTINUE（继续执行）、FAIL_FAST（快速失败）、RETRY（重试）</li>
 *   <li>FailureConfig：失败策略配置</li>
 *   <li>检查项可定义失败后的处理方式和降级方案</li>
 * </ul>
 * </p>
 * <p>
 * 动态加载能力：
 * <ul>
 *   <li>从领域知识包的 checks.json 动态加载检查项定义</li>
 *   <li>查找时硬编码检查项优先于动态加载的检查项</li>
 *   <li>支持细粒度检查项（如 baseline_compare:daily, baseline_compare:weekly）</li>
 * </ul>
 * </p>
 */
public final class PlaybookCheckRegistry {

    /**
     * 失败策略枚举
     */
    public enum FailureStrategy {
        /**
         * Only CONTINUE and FAIL_FAST can be produced from checks.json by parseCheckDefinition.
         * RETRY is reachable only through FailureConfig.retry, and shouldRetry also demands a
         * retry count above zero.
         */
        CONTINUE,  // 继续执行，失败不影响后续检查项
        FAIL_FAST, // 快速失败，停止整个执行
        RETRY      // 重试后继续
    }

    /**
     * 失败策略配置
     */
    public record FailureConfig(
        FailureStrategy strategy,
        int maxRetries,
        String fallbackMessage
    ) {
        /**
         * Default for every built-in, legacy and composite definition registered here, and for
         * unknown ids in getFailureConfig. The retry count of 0 keeps shouldRetry false.
         */
        public static FailureConfig defaultContinue() {
            return new FailureConfig(FailureStrategy.CONTINUE, 0, "Check execution failed, continuing with warning");
        }
        
        /**
         * Also carries a zero retry count. shouldFailFast reports true for any definition holding
         * this config.
         */
        public static FailureConfig defaultFailFast() {
            return new FailureConfig(FailureStrategy.FAIL_FAST, 0, "Check execution failed, stopping execution");
        }
        
        /**
         * The count is stored as given, with no range check. shouldRetry treats 0 or a negative
         * count as no retry, while getMaxRetries still returns the raw number.
         */
        public static FailureConfig retry(int maxRetries) {
            return new FailureConfig(FailureStrategy.RETRY, maxRetries, "Check execution failed after retries");
        }
    }
    
    /**
     * 检查项绑定配置（支持可选绑定）
     */
    public record CheckBinding(
        String checkId,
        String verifiedQueryId,
        String hypothesisKey,
        String causalTemplateId
    ) {
        /**
         * Binding with only the check id. The three optional references stay null, and toMap then
         * leaves them out.
         */
        public static CheckBinding minimal(String checkId) {
            return new CheckBinding(checkId, null, null, null);
        }
        
        /**
         * Reads the id from "id" first and falls back to "checkId", so a map holding both keys
         * uses "id". Returns null for a null map or when neither key has a value. Each value is
         * cast to String, so a non-string entry throws ClassCastException.
         */
        public static CheckBinding fromMap(Map<String, Object> map) {
            if (map == null) return null;
            String id = (String) map.get("id");
            if (id == null) {
                id = (String) map.get("checkId");
            }
            if (id == null) return null;
            
            return new CheckBinding(
                id,
                (String) map.get("verifiedQueryId"),
                (String) map.get("hypothesisKey"),
                (String) map.get("causalTemplateId")
            );
        }
        
        /**
         * Always writes the id under "id" and skips null references, so fromMap(toMap()) rebuilds
         * an equal binding. LinkedHashMap keeps the key order id, verifiedQueryId, hypothesisKey,
         * causalTemplateId.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", checkId);
            if (verifiedQueryId != null) map.put("verifiedQueryId", verifiedQueryId);
            if (hypothesisKey != null) map.put("hypothesisKey", hypothesisKey);
            if (causalTemplateId != null) map.put("causalTemplateId", causalTemplateId);
            return map;
        }
    }

    /**
     * 标准检查项定义
     * <p>
     * 字段说明：
     * <ul>
     *   <li>composedChecks：复合检查项组成（多个 AtomicCheck）</li>
     *   <li>parallelGroup：并行执行组标识</li>
     * </ul>
     * </p>
     */
    public record CheckDefinition(
        String id,                       // 检查项标识
        String title,                    // 显示标题
        String stepDescription,          // 步骤描述
        List<String> acceptanceCriteria, // 验收标准
        List<String> outputs,            // 输出字段
        FailureConfig failureConfig,     // 失败配置
        CheckBinding defaultBinding,     // 默认绑定（可选）
        List<String> composedChecks,     // 复合检查项组成
        String parallelGroup             // 并行执行组ID
    ) {
        /**
         * Shortest form: CONTINUE failure handling, no binding, not composite and no parallel
         * group.
         */
        public CheckDefinition(String id, String title, String stepDescription,
                               List<String> acceptanceCriteria, List<String> outputs) {
            this(id, title, stepDescription, acceptanceCriteria, outputs, 
                 FailureConfig.defaultContinue(), null, null, null);
        }
        
        public CheckDefinition(String id, String title, String stepDescription,
                               List<String> acceptanceCriteria, List<String> outputs,
                               FailureConfig failureConfig) {
            this(id, title, stepDescription, acceptanceCriteria, outputs, failureConfig, null, null, null);
        }
        
        /**
         * Adds a default binding. Composition and parallel group stay null, so the result counts
         * as atomic.
         */
        public CheckDefinition(String id, String title, String stepDescription,
                               List<String> acceptanceCriteria, List<String> outputs,
                               FailureConfig failureConfig, CheckBinding defaultBinding) {
            this(id, title, stepDescription, acceptanceCriteria, outputs, failureConfig, defaultBinding, null, null);
        }
        
        /**
         * 判断是否为复合检查项
         */
        public boolean isComposed() {
            // Treats both null and an empty list as atomic, so parsed definitions (which store
            // null) and empty lists give the same answer.
            return composedChecks != null && !composedChecks.isEmpty();
        }
        
        /**
         * 创建复合检查项定义
         */
        public static CheckDefinition compose(String id, String title, List<String> composedChecks, List<String> outputs) {
            // The step description lists the sub-check ids in order, e.g. time_range_filter →
            // group_aggregate → delta_compare for baseline_compare_atomic. Failure handling is
            // CONTINUE and the parallel group is unset. A sub-id may carry a parameter, such as
            // dimension_split:channel, which get later resolves through its base-id fallback.
            return new CheckDefinition(id, title, "组合执行: " + String.join(" → ", composedChecks),
                List.of("所有子检查执行成功"), outputs, FailureConfig.defaultContinue(), null, composedChecks, null);
        }
        
        /**
         * 支持细粒度参数
         * @param params 参数列表，如 ["daily", "weekly"]
         * @return 新的检查项定义，ID 带参数
         */
        public CheckDefinition withParams(List<String> params) {
            // With no parameters this same instance is returned rather than a copy.
            if (params == null || params.isEmpty()) {
                return this;
            }
            // Parameters are joined with commas in the id and with slashes in the title. For
            // example, params [daily, weekly] on baseline_compare give id
            // baseline_compare:daily,weekly and title 基线对比（daily/weekly）. Every other field,
            // including failure config and composition, is carried over unchanged.
            String paramId = id + ":" + String.join(",", params);
            return new CheckDefinition(
                paramId,
                title + "（" + String.join("/", params) + "）",
                stepDescription,
                acceptanceCriteria,
                outputs,
                failureConfig,
                defaultBinding,
                composedChecks,
                parallelGroup
            );
        }
    }

    // 硬编码核心检查项
    private static final Map<String, CheckDefinition> DEFINITIONS = new LinkedHashMap<>();
    // legacy compatibility checks for historical playbooks
    private static final Map<String, CheckDefinition> LEGACY_COMPAT_DEFINITIONS = new LinkedHashMap<>();
    // 动态加载的检查项
    private static final Map<String, CheckDefinition> DYNAMIC_DEFINITIONS = new LinkedHashMap<>();

    static {
        // ==================== 原子检查项 ====================
        
        // 时间过滤原子
        register(new CheckDefinition(
            "time_range_filter", "时间范围过滤", "按时间范围过滤数据",
            List.of("正确应用时间过滤条件", "支持相对时间（如-7d）和绝对时间"),
            List.of("filtered_data"), FailureConfig.defaultContinue()));

        // 分组聚合原子
        register(new CheckDefinition(
            "group_aggregate", "分组聚合", "按维度分组并计算聚合指标",
            List.of("按指定维度分组", "计算聚合函数（SUM/COUNT/AVG/MAX/MIN）"),
            List.of("aggregated_result"), FailureConfig.defaultContinue()));

        // 维度拆解原子（支持 channel、category 等动态维度）
        register(new CheckDefinition(
            "dimension_split", "维度拆解", "按指定维度拆解指标变化并识别主要贡献来源",
            List.of("识别贡献变化最大的维度值", "量化各维度对整体变化的贡献"),
            List.of("dimension_contribution"), FailureConfig.defaultContinue()));

        // 差值对比原子
        register(new CheckDefinition(
            "delta_compare", "差值对比", "对比当前窗口与对比窗口的指标差异",
            List.of("计算指标差值", "标注变化方向和幅度"),
            List.of("delta_result"), FailureConfig.defaultContinue()));

        // 排序筛选原子
        register(new CheckDefinition(
            "rank_filter", "排序筛选", "按指定指标排序并筛选 Top N",
            List.of("按指定字段排序（ASC/DESC）", "返回 Top N 结果"),
            List.of("ranked_list"), FailureConfig.defaultContinue()));

        // 异常检测原子
        register(new CheckDefinition(
            "anomaly_detect", "异常检测", "识别异常值或异常模式",
            List.of("识别超出阈值的异常值", "标注异常类型（高/低）"),
            List.of("anomaly_list"), FailureConfig.defaultContinue()));

        // 趋势分析原子
        register(new CheckDefinition(
            "trend_analyze", "趋势分析", "分析指标随时间的变化趋势",
            List.of("计算环比/同比变化", "识别增长/下降趋势"),
            List.of("trend_result"), FailureConfig.defaultContinue()));

        // 分布统计原子
        register(new CheckDefinition(
            "distribution_stat", "分布统计", "统计指标分布情况",
            List.of("计算分布指标（百分比/占比）", "输出分布概览"),
            List.of("distribution_result"), FailureConfig.defaultContinue()));

        // ==================== 基础查询检查项 ====================
        
        register(new CheckDefinition(
            "table_meta_query", "表元数据查询", "查询表的基础元数据信息",
            List.of("包含 table_catalog、table_schema、table_name 三级限定",
                    "返回表属性（大小、分区、Owner、修改时间）"),
            List.of("table_meta_list"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "partition_query", "分区查询", "查询表分区信息",
            List.of("返回分区列表和分区统计", "支持分区数量/时间范围筛选"),
            List.of("partition_list"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "privilege_query", "权限查询", "查询对象权限授权信息",
            List.of("返回授权主体、权限类型", "支持用户/角色筛选"),
            List.of("privilege_list"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "task_history_query", "任务历史查询", "查询任务执行历史",
            List.of("TASKS_HISTORY 是分区表，必须包含 ds 过滤条件（格式 yyyymmdd）",
                    "返回任务状态、执行时间、Owner"),
            List.of("task_history_list"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "user_role_query", "用户角色查询", "查询用户和角色映射信息",
            List.of("返回用户-角色关联", "支持活跃度筛选"),
            List.of("user_role_list"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "object_registry_query", "对象注册查询", "查询 Package/UDF/Resource 注册信息",
            List.of("返回对象名称、类型、Owner", "支持状态筛选"),
            List.of("object_list"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "threshold_check", "阈值判定", "判断指标是否超出阈值",
            List.of("比较指标与阈值", "标注超标状态"),
            List.of("threshold_result"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "completeness_check", "完整度检查", "检查数据/元数据完整度",
            List.of("计算覆盖率/完整率", "列出缺失项"),
            List.of("completeness_result"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "risk_identify", "风险识别", "识别潜在风险项",
            List.of("按风险级别排序", "输出风险详情"),
            List.of("risk_list"), FailureConfig.defaultContinue()));

        // ==================== 数据质量检查项 ====================
        
        register(new CheckDefinition(
            "null_rate_check", "空值率检查", "检查字段的空值率，识别数据缺失问题",
            List.of("计算各字段空值率", "标注空值率超过阈值的字段"),
            List.of("null_rate_result"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "duplicate_check", "重复检查", "检查数据重复情况，识别主键重复",
            List.of("识别重复记录", "计算重复率"),
            List.of("duplicate_result"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "value_distribution_check", "值分布检查", "检查字段值分布，识别数据倾斜",
            List.of("计算字段值分布", "识别倾斜值"),
            List.of("distribution_result"), FailureConfig.defaultContinue()));

        // ==================== 数据监控检查项 ====================
        
        register(new CheckDefinition(
            "outlier_detection", "异常值检测", "检测数值字段的异常值",
            List.of("使用统计方法识别异常值", "标注异常记录"),
            List.of("outlier_list"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "data_freshness_check", "数据新鲜度检查", "检查数据更新时间，识别陈旧数据",
            List.of("检查最后更新时间", "标注过期数据"),
            List.of("freshness_result"), FailureConfig.defaultContinue()));

        register(new CheckDefinition(
            "integrity_check", "完整性检查", "检查数据完整性，识别缺失记录",
            List.of("检查预期记录是否存在", "计算完整率"),
            List.of("integrity_result"), FailureConfig.defaultContinue()));

        // ==================== 复合检查项（组合原子）====================
        
        // 基线对比复合检查项
        register(CheckDefinition.compose(
            "baseline_compare_atomic", "基线对比（原子组合）",
            List.of("time_range_filter", "group_aggregate", "delta_compare"),
            List.of("baseline_delta_atomic")));

        // 渠道拆解复合检查项
        register(CheckDefinition.compose(
            "channel_split_atomic", "渠道拆解（原子组合）",
            List.of("time_range_filter", "dimension_split:channel", "rank_filter"),
            List.of("channel_contribution_atomic")));

        // 类目拆解复合检查项
        register(CheckDefinition.compose(
            "category_split_atomic", "类目拆解（原子组合）",
            List.of("time_range_filter", "dimension_split:category", "rank_filter"),
            List.of("category_contribution_atomic")));

        // 存储排行复合检查项
        register(CheckDefinition.compose(
            "storage_topn_atomic", "存储排行（原子组合）",
            List.of("table_meta_query", "rank_filter"),
            List.of("storage_ranking_atomic")));

        // 分区风险复合检查项
        register(CheckDefinition.compose(
            "partition_risk_atomic", "分区风险（原子组合）",
            List.of("partition_query", "threshold_check", "risk_identify"),
            List.of("partition_risk_atomic")));

        // 新鲜度缺口复合检查项
        register(CheckDefinition.compose(
            "freshness_gap_atomic", "新鲜度缺口（原子组合）",
            List.of("table_meta_query", "threshold_check", "anomaly_detect"),
            List.of("freshness_gap_atomic")));

        // 失败趋势复合检查项
        register(CheckDefinition.compose(
            "task_failure_trend_atomic", "失败趋势（原子组合）",
            List.of("task_history_query", "trend_analyze", "anomaly_detect"),
            List.of("task_failure_trend_atomic")));

        // 权限暴露复合检查项
        register(CheckDefinition.compose(
            "permission_exposure_atomic", "权限暴露（原子组合）",
            List.of("privilege_query", "distribution_stat", "rank_filter"),
            List.of("permission_exposure_atomic")));

        // ==================== Legacy compatibility checks (historical playbooks) ====================
        registerLegacyCompat(new CheckDefinition(
            "baseline_compare", "基线对比", "建立当前窗口与对比窗口的收入/订单/转化基线",
            List.of("拿到当前窗口与对比窗口的收入、订单数、客单价或支付转化基线",
                    "明确整体变化幅度与主要受影响指标"),
            List.of("baseline_delta"), FailureConfig.defaultContinue()));

        // Legacy entries are reached by get only after the built-in and dynamic maps miss, so a
        // domain check reusing an id such as channel_split takes its place in lookups.
        registerLegacyCompat(new CheckDefinition(
            "channel_split", "渠道拆解", "按渠道拆解收入变化并识别主要贡献来源",
            List.of("识别贡献变化最大的渠道",
                    "量化主要渠道对整体变化的贡献差值"),
            List.of("channel_contribution"), FailureConfig.defaultContinue()));

        registerLegacyCompat(new CheckDefinition(
            "category_split", "类目拆解", "按一级类目拆解收入变化并识别主要贡献来源",
            List.of("识别贡献变化最大的一级类目",
                    "量化类目对整体变化的贡献差值"),
            List.of("category_contribution"), FailureConfig.defaultContinue()));

        registerLegacyCompat(new CheckDefinition(
            "refund_check", "退款影响", "验证退款金额或退款率是否显著侵蚀收入",
            List.of("验证退款金额或退款率是否显著上升",
                    "给出退款对收入侵蚀的量化结果"),
            List.of("refund_impact"), FailureConfig.defaultContinue()));

        registerLegacyCompat(new CheckDefinition(
            "customer_mix", "客群结构", "验证新老客结构、客单价或订单频次是否发生变化",
            List.of("验证新老客结构是否变化",
                    "验证客单价或订单频次是否变化并量化影响"),
            List.of("customer_mix_delta"), FailureConfig.defaultContinue()));

        registerLegacyCompat(new CheckDefinition(
            "location_split", "地域拆解", "按地域、站点或部署区域拆解指标变化并识别主要贡献来源",
            List.of("识别贡献变化最大的地域或站点",
                    "量化各地域对整体变化的贡献差值"),
            List.of("location_contribution"), FailureConfig.defaultContinue()));

        registerLegacyCompat(new CheckDefinition(
            "status_flow", "状态流转", "分析对象状态分布与流转特征，识别异常停留或转化瓶颈",
            List.of("给出关键状态分布或流转统计",
                    "识别异常状态停留或转化瓶颈"),
            List.of("status_flow_result"), FailureConfig.defaultContinue()));
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private PlaybookCheckRegistry() {}

    /**
     * put replaces any earlier definition with the same id, so a later register call wins. It runs
     * from the static initializer, which comes after the map declarations; the maps must be
     * declared first, or this would write into a null map.
     */
    private static void register(CheckDefinition def) {
        DEFINITIONS.put(def.id(), def);
    }

    /**
     * Kept apart from the built-in map so legacy ids rank last in get and are left out of
     * atomicChecks and composedChecks.
     */
    private static void registerLegacyCompat(CheckDefinition def) {
        LEGACY_COMPAT_DEFINITIONS.put(def.id(), def);
    }

    /**
     * 判断检查项 ID 是否存在（支持动态加载、硬编码、细粒度参数和旧 ID 映射）。
     */
    public static boolean isKnownCheck(String checkId) {
        // 精确匹配
        if (DEFINITIONS.containsKey(checkId)) {
            return true;
        }
        if (DYNAMIC_DEFINITIONS.containsKey(checkId)) {
            return true;
        }
        if (LEGACY_COMPAT_DEFINITIONS.containsKey(checkId)) {
            return true;
        }
        // 检查基础 ID（处理细粒度参数）
        String baseId = extractBaseId(checkId);
        // Falls back to the text before the first colon, so refund_check:monthly is known because
        // refund_check is. extractBaseId returns the id itself when there is no colon, which makes
        // this repeat the exact checks; a null id gives false. The result is true exactly when get
        // would return a non-null definition.
        return baseId != null && (DEFINITIONS.containsKey(baseId) || DYNAMIC_DEFINITIONS.containsKey(baseId)
                || LEGACY_COMPAT_DEFINITIONS.containsKey(baseId));
    }

    /**
     * 查找检查项定义（优先加载顺序：硬编码 > 动态加载 > Legacy兼容）
     * <p>
     * 支持细粒度参数（如 baseline_compare:daily）
     * </p>
     */
    public static CheckDefinition get(String checkId) {
        // 第一层：硬编码定义（最高优先级）
        CheckDefinition def = DEFINITIONS.get(checkId);
        // An exact match is returned as stored, even if the registered id itself contains a colon.
        if (def != null) return def;
        
        // 第二层：动态加载定义（领域包）
        def = DYNAMIC_DEFINITIONS.get(checkId);
        // A dynamic check sharing a built-in id never gets here, since the built-in match has
        // already returned.
        if (def != null) return def;
        
        // 第三层：Legacy兼容层
        def = LEGACY_COMPAT_DEFINITIONS.get(checkId);
        if (def != null) return def;
        
        // 第四层：基础ID fallback（处理细粒度参数）
        String baseId = extractBaseId(checkId);
        // Base-id fallback, in the same built-in, dynamic, legacy order. Example:
        // dimension_split:channel misses every exact map, but its base dimension_split is built in
        // and its params are [channel], so the result is a copy with id dimension_split:channel
        // and title 维度拆解（channel）.
        if (baseId != null) {
            CheckDefinition baseDef = DEFINITIONS.get(baseId);
            if (baseDef != null) {
                List<String> params = extractParams(checkId);
                if (!params.isEmpty()) {
                    return baseDef.withParams(params);
                }
                // A trailing colon, as in baseline_compare:, yields no params, so the base
                // definition comes back under its own id.
                return baseDef;
            }
            baseDef = DYNAMIC_DEFINITIONS.get(baseId);
            if (baseDef != null) {
                List<String> params = extractParams(checkId);
                if (!params.isEmpty()) {
                    return baseDef.withParams(params);
                }
                return baseDef;
            }
            baseDef = LEGACY_COMPAT_DEFINITIONS.get(baseId);
            if (baseDef != null) {
                List<String> params = extractParams(checkId);
                if (!params.isEmpty()) {
                    return baseDef.withParams(params);
                }
                return baseDef;
            }
        }
        
        // Null for a null id, or when neither the full id nor its base is registered anywhere.
        return null;
    }

    /**
     * 获取所有已注册检查项 ID（硬编码 + Legacy兼容 + 动态加载）
     */
    public static Set<String> knownChecks() {
        // Insertion order puts built-in ids first, then legacy, then dynamic; an id present in
        // more than one map appears once. Parameterised ids never appear, since they exist only as
        // copies made by get.
        Set<String> all = new LinkedHashSet<>();
        all.addAll(DEFINITIONS.keySet());
        all.addAll(LEGACY_COMPAT_DEFINITIONS.keySet());
        all.addAll(DYNAMIC_DEFINITIONS.keySet());
        return all;
    }
    
    /**
     * 动态加载领域包检查项（checks.json 内容）
     * <p>
     * 同 ID 的动态检查项会被覆盖；加载失败时仅记录警告。
     * </p>
     */
    @SuppressWarnings("unchecked")
    public static void loadDomainChecks(String domain, String checksJsonContent) {
        // Null or blank text leaves the dynamic map untouched.
        if (checksJsonContent == null || checksJsonContent.isBlank()) {
            return;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(checksJsonContent);
            // Support both array root: [{check1}, {check2}] 
            // and object with checks field: { "version": "1.0", "checks": [{check1}] }
            List<Map<String, Object>> checks;
            // Accepts either an array root or an object with a checks array. Other shapes go to
            // the else branch, where a root that cannot become a map fails conversion and is
            // caught below.
            if (root != null && root.isArray()) {
                // Root is array format
                checks = listOfMaps(mapper.convertValue(root, List.class));
            } else {
                // Object format with "checks" field
                Map<String, Object> doc = mapper.convertValue(root, new TypeReference<Map<String, Object>>() {});
                checks = listOfMaps(doc == null ? null : doc.get("checks"));
            }
            // Returns quietly when no usable check objects were found, e.g. when checks is
            // missing, empty or not an array.
            if (checks == null || checks.isEmpty()) {
                return;
            }
            // Entries are added one at a time, so if parsing throws midway, the earlier entries
            // stay registered. Each id replaces any earlier dynamic entry with that id, across
            // calls and domains alike; domain is used only in the warning.
            for (Map<String, Object> check : checks) {
                CheckDefinition def = parseCheckDefinition(check);
                if (def != null) {
                    DYNAMIC_DEFINITIONS.put(def.id(), def);
                }
            }
        } catch (Exception e) {
            // Any parse or cast failure is logged as a warning and not rethrown, so callers see
            // the same outcome as for an empty file.
            System.getLogger(PlaybookCheckRegistry.class.getName())
                .log(System.Logger.Level.WARNING, "Failed to load checks.json for domain " 
                    + domain + ": " + e.getMessage());
        }
    }
    
    /**
     * Builds a definition from one checks.json entry, or returns null (skipping the entry) when id
     * is missing or blank. A non-string id or title throws ClassCastException, which
     * loadDomainChecks catches.
     */
    private static CheckDefinition parseCheckDefinition(Map<String, Object> map) {
        if (map == null) return null;
        String id = (String) map.get("id");
        if (id == null || id.isBlank()) return null;
        
        // getOrDefault applies only to absent keys: title falls back to the id and stepDescription
        // to an empty string when they are not given.
        String title = (String) map.getOrDefault("title", id);
        String stepDescription = (String) map.getOrDefault("stepDescription", "");
        List<String> acceptanceCriteria = listOfStrings(map.get("acceptanceCriteria"));
        List<String> outputs = listOfStrings(map.get("outputs"));
        List<String> composedChecks = listOfStrings(map.get("composedChecks"));
        String failureStrategy = (String) map.getOrDefault("failureStrategy", "continue");
        String failureMessage = (String) map.getOrDefault("failureMessage", "");
        
        FailureConfig failureConfig;
        // Only the exact lowercase string fail_fast selects FAIL_FAST. Every other value,
        // including retry or FAIL_FAST in capitals, becomes CONTINUE, and the retry count is
        // always 0.
        if (failureStrategy.equals("fail_fast")) {
            failureConfig = new FailureConfig(FailureStrategy.FAIL_FAST, 0, failureMessage);
        } else {
            failureConfig = new FailureConfig(FailureStrategy.CONTINUE, 0, failureMessage);
        }
        
        // Parsed checks get no default binding, and an empty composedChecks list is stored as
        // null, like the atomic built-ins.
        return new CheckDefinition(id, title, stepDescription,
            acceptanceCriteria, outputs, failureConfig, null,
            composedChecks.isEmpty() ? null : composedChecks,
            (String) map.get("parallelGroup"));
    }
    
    /**
     * Non-list input gives an empty list. Items are turned into text with toString, so 3 becomes
     * "3", and null or blank items are dropped. The returned list is unmodifiable.
     */
    private static List<String> listOfStrings(Object obj) {
        if (obj instanceof List<?> list) {
            return list.stream().map(item -> item == null ? "" : item.toString()).filter(s -> !s.isBlank()).toList();
        }
        return List.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOfMaps(Object obj) {
        // Keeps only non-empty map items and, within them, only string keys; an item whose keys
        // are all non-string is dropped. A non-list or empty list gives an empty list, which
        // loadDomainChecks treats as nothing to load.
        if (obj instanceof List<?> list && !list.isEmpty()) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> rawMap && !rawMap.isEmpty()) {
                    Map<String, Object> typedMap = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                        if (entry.getKey() instanceof String key) {
                            typedMap.put(key, entry.getValue());
                        }
                    }
                    if (!typedMap.isEmpty()) {
                        result.add(typedMap);
                    }
                }
            }
            return result;
        }
        return List.of();
    }
    
    // ==================== 失败策略相关方法 ====================
    
    /**
     * 获取检查项失败配置
     */
    public static FailureConfig getFailureConfig(String checkId) {
        // Unknown ids get the CONTINUE default, so a missing definition never makes shouldFailFast
        // true.
        CheckDefinition definition = get(checkId);
        if (definition == null) {
            return FailureConfig.defaultContinue();
        }
        return definition.failureConfig();
    }
    
    /**
     * 判断检查项失败后是否应快速失败
     */
    public static boolean shouldFailFast(String checkId) {
        FailureConfig config = getFailureConfig(checkId);
        return config.strategy() == FailureStrategy.FAIL_FAST;
    }
    
    /**
     * 判断检查项失败后是否应重试
     */
    public static boolean shouldRetry(String checkId) {
        FailureConfig config = getFailureConfig(checkId);
        // A RETRY strategy whose count is 0 still counts as no retry.
        return config.strategy() == FailureStrategy.RETRY && config.maxRetries() > 0;
    }
    
    /**
     * 获取检查项最大重试次数
     */
    public static int getMaxRetries(String checkId) {
        FailureConfig config = getFailureConfig(checkId);
        // Returns the stored count whatever the strategy; it is 0 for the CONTINUE and FAIL_FAST
        // factories and for parsed checks.
        return config.maxRetries();
    }
    
    // ==================== 复合检查项与细粒度参数 ====================
    
    /**
     * 判断检查项是否为复合检查项
     * @param checkId 检查项 ID
     * @return 是否为复合检查项
     */
    public static boolean isComposedCheck(String checkId) {
        // Resolves through get, so a parameterised id such as channel_split_atomic:daily is
        // composite whenever its base is.
        CheckDefinition def = get(checkId);
        return def != null && def.isComposed();
    }
    
    /**
     * 获取复合检查项的原子组成
     * @param checkId 检查项 ID
     * @return 原子检查项列表
     */
    public static List<CheckDefinition> resolveComposedChecks(String checkId) {
        CheckDefinition def = get(checkId);
        // An unknown id, including an unknown sub-id inside a composite, contributes nothing, so
        // the flattened list can be shorter than composedChecks.
        if (def == null) {
            return List.of();
        }
        // An atomic id resolves to a one-element list, which ends the recursion.
        if (!def.isComposed()) {
            return List.of(def);
        }
        // 递归解析复合检查项（可能包含其他复合检查项）
        List<CheckDefinition> resolved = new ArrayList<>();
        // Sub-ids are expanded depth first in their listed order. Example: partition_risk_atomic
        // yields the definitions of partition_query, threshold_check and risk_identify, while
        // channel_split_atomic yields time_range_filter, a dimension_split copy with id
        // dimension_split:channel, and rank_filter.
        for (String atomicId : def.composedChecks()) {
            resolved.addAll(resolveComposedChecks(atomicId));
        }
        return resolved;
    }
    
    /**
     * 从细粒度 ID 提取基础 ID
     * 例如：baseline_compare:daily,weekly -> baseline_compare
     */
    private static String extractBaseId(String checkId) {
        if (checkId == null) return null;
        int colonIndex = checkId.indexOf(':');
        // Cuts at the first colon only when it comes after position 0. An id with no colon, or
        // starting with one, is returned whole, so the base lookups in get and isKnownCheck then
        // repeat the exact lookups.
        if (colonIndex > 0) {
            return checkId.substring(0, colonIndex);
        }
        return checkId;
    }
    
    /**
     * 从细粒度 ID 提取参数
     * 例如：baseline_compare:daily,weekly -> [daily, weekly]
     */
    public static List<String> extractParams(String checkId) {
        if (checkId == null) return List.of();
        int colonIndex = checkId.indexOf(':');
        // Needs at least one character on each side of the first colon. Everything after it is
        // split on commas, e.g. a:daily,weekly gives [daily, weekly]; any later colons stay inside
        // the parameters.
        if (colonIndex > 0 && colonIndex < checkId.length() - 1) {
            String paramsStr = checkId.substring(colonIndex + 1);
            return List.of(paramsStr.split(","));
        }
        return List.of();
    }
    
    /**
     * 获取所有原子检查项 ID（非复合检查项）
     * @return 原子检查项 ID 集合
     */
    public static Set<String> atomicChecks() {
        Set<String> atomic = new LinkedHashSet<>();
        // Scans only the built-in ids, so legacy and dynamic checks never appear here. Each id
        // resolves to its own built-in entry, because get tries that map first.
        for (String id : DEFINITIONS.keySet()) {
            if (!isComposedCheck(id)) {
                atomic.add(id);
            }
        }
        return atomic;
    }
    
    /**
     * 获取所有复合检查项 ID
     * @return 复合检查项 ID 集合
     */
    public static Set<String> composedChecks() {
        Set<String> composed = new LinkedHashSet<>();
        // Same scan as atomicChecks with the opposite test, so the two sets split the built-in ids
        // between them.
        for (String id : DEFINITIONS.keySet()) {
            if (isComposedCheck(id)) {
                composed.add(id);
            }
        }
        return composed;
    }
}
