/*
 * Classifies table columns into one trait each by substring-matching keyword lists against the
 * lower-cased column name and comment, and falls back to the declared data type when no keyword
 * fits. analyzeTable passes each column map through analyzeField into a TableFieldProfile,
 * analyzeTables repeats that per table, and aggregateTraits unions the per-table trait sets into
 * one set. The only shared state is the static keyword table, which is filled once at class load
 * and only read afterwards, so an instance holds no state of its own.
 */
package com.mivelor.server.knowledge.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字段特征分析器。
 *
 * <p>分析表的字段名、字段注释、数据类型，识别字段特征标签，
 * 用于后续场景模板匹配。
 *
 * <p>只读分析，不执行任何 SQL。
 */
public class FieldAnalyzer {

    // ==================== 字段特征标签 ====================

    public enum FieldTrait {
        AMOUNT,      // 金额指标
        COUNT,       // 计数指标
        RATIO,       // 比例/比率
        TIME,        // 时间字段
        CHANNEL,     // 渠道/来源
        CATEGORY,    // 类目/分类
        USER,        // 用户/客户
        LOCATION,    // 地域/位置
        STATUS,      // 状态/标志
        /**
         * DIMENSION and METRIC have no keyword list, so analyzeField returns them only as
         * fallbacks: METRIC for an unmatched numeric type, DIMENSION otherwise or for a null or
         * empty name.
         */
        DIMENSION,   // 普通维度
        METRIC       // 普通指标
    }

    // ==================== 特征匹配规则 ====================

    private static final Map<FieldTrait, List<String>> TRAIT_PATTERNS = new LinkedHashMap<>();

    static {
        // 金额类字段
        TRAIT_PATTERNS.put(FieldTrait.AMOUNT, Arrays.asList(
                "amount", "amt", "price", "cost", "payment", "fee",
                "money", "revenue", "gmv", "sales", "balance",
                "budget", "discount", "refund", "commission",
                "tax", "value", "income", "expense",
                "pay_amt", "order_amt", "total_amt", "trans_amt",
                "金额", "价格", "费用", "收入", "支出", "余额", "成本",
                "折扣", "退款", "佣金", "税"
        ));

        // 计数类字段
        TRAIT_PATTERNS.put(FieldTrait.COUNT, Arrays.asList(
                "count", "quantity", "num", "cnt", "qty",
                "number", "total_num", "pv", "uv", "impression",
                "click",
                "数量", "次数", "曝光", "点击"
        ));

        // 比例/比率字段
        TRAIT_PATTERNS.put(FieldTrait.RATIO, Arrays.asList(
                "rate", "ratio", "percent", "pct", "percentage",
                "ctr", "cvr", "roi", "roas",
                "比例", "占比", "比率", "转化率", "点击率"
        ));

        // 时间字段
        TRAIT_PATTERNS.put(FieldTrait.TIME, Arrays.asList(
                "dt", "date", "time", "day", "created_at", "updated_at",
                "create_time", "update_time", "event_time", "log_time",
                "timestamp", "ts", "partition", "ds", "pt",
                "日期", "时间", "时刻"
        ));

        // 渠道字段
        TRAIT_PATTERNS.put(FieldTrait.CHANNEL, Arrays.asList(
                "channel", "source", "platform", "app", "terminal",
                "media", "campaign", "ad",
                "渠道", "来源", "平台", "媒体", "投放"
        ));

        // 类目字段
        TRAIT_PATTERNS.put(FieldTrait.CATEGORY, Arrays.asList(
                "category", "type", "kind", "class", "grade", "level",
                "tier", "cate", "tag", "label",
                "类目", "类型", "分类", "等级", "标签"
        ));

        // 用户字段
        TRAIT_PATTERNS.put(FieldTrait.USER, Arrays.asList(
                "user_id", "customer_id", "uid", "member_id",
                "buyer_id", "user_name", "account",
                "用户", "客户", "会员", "买家"
        ));

        // 地域字段
        TRAIT_PATTERNS.put(FieldTrait.LOCATION, Arrays.asList(
                "city", "province", "country", "region", "area",
                "district", "address", "location", "geo",
                "zipcode", "postal",
                "城市", "省份", "地区", "国家", "地址", "区域"
        ));

        // 状态字段
        TRAIT_PATTERNS.put(FieldTrait.STATUS, Arrays.asList(
                "status", "state", "flag", "is_", "has_",
                "_flag", "_status", "_state",
                "状态", "标志", "标记"
        ));
    }

    // ==================== 核心方法 ====================

    /**
     * 分析单个字段，返回字段特征标签
     *
     * @param columnName 字段名
     * @param comment  字段注释
     * @param dataType 数据类型
     * @return 字段特征标签
     */
    public FieldTrait analyzeField(String columnName, String comment, String dataType) {
        // A null or empty name skips both keyword and type checks, so even a descriptive comment
        // or numeric type is ignored.
        if (columnName == null || columnName.isEmpty()) {
            return FieldTrait.DIMENSION;
        }

        String lowerName = columnName.toLowerCase();
        // A null comment becomes an empty string so the contains test below simply fails for it
        // instead of throwing.
        String lowerComment = comment != null ? comment.toLowerCase() : "";

        // 取最长的匹配模式识别特征，长度相同时按优先级
        FieldTrait bestTrait = null;
        int bestLength = 0;
        // The longest pattern found in either the name or the comment wins, and because the test
        // is strictly greater and the map keeps insertion order, a tie stays with the earlier
        // trait (AMOUNT before COUNT before RATIO and so on). For example "amt_cnt" matches "amt"
        // and "cnt", both of length 3, so AMOUNT is kept; "pay_status" matches "status" (6) and
        // "_status" (7) and gets STATUS.
        for (Map.Entry<FieldTrait, List<String>> entry : TRAIT_PATTERNS.entrySet()) {
            for (String pattern : entry.getValue()) {
                String lowerPattern = pattern.toLowerCase();
                // Name and comment are tested with the same pattern, so the comment can decide the
                // trait: a column "c1" commented "点击率" matches "点击" (COUNT, 2) and "点击率" (RATIO,
                // 3), and RATIO wins on length.
                if ((lowerName.contains(lowerPattern) || lowerComment.contains(lowerPattern))
                        && lowerPattern.length() > bestLength) {
                    bestTrait = entry.getKey();
                    bestLength = lowerPattern.length();
                }
            }
        }
        if (bestTrait != null) {
            return bestTrait;
        }

        // 根据数据类型判断
        if (isNumericType(dataType)) {
            // Reached only when no keyword matched; a column "c1" typed "decimal(18,2)" contains
            // "decimal" and becomes METRIC.
            return FieldTrait.METRIC;
        }

        return FieldTrait.DIMENSION;
    }

    /**
     * 分析表的所有字段，返回字段特征统计
     *
     * @param columns 字段信息列表
     * @return 表级别的字段特征统计
     */
    public TableFieldProfile analyzeTable(List<Map<String, Object>> columns) {
        TableFieldProfile profile = new TableFieldProfile();

        // Null or empty input yields an empty profile rather than null, so callers can use its
        // query methods without a null check.
        if (columns == null || columns.isEmpty()) {
            return profile;
        }

        for (Map<String, Object> col : columns) {
            // Missing keys become empty strings through stringValue, so a missing column_name
            // yields DIMENSION stored under the empty key.
            String name = stringValue(col.get("column_name"));
            String comment = stringValue(col.get("comment"));
            String type = stringValue(col.get("data_type"));

            FieldTrait trait = analyzeField(name, comment, type);
            // A repeated column name overwrites its earlier entry in the field map, while the
            // trait set keeps every trait that was added.
            profile.addTrait(name, trait);
        }

        return profile;
    }

    /**
     * 批量分析多张表的字段特征
     *
     * @param columnsByTable 表名 -> 字段列表的映射
     * @return 表级别的字段特征统计
     */
    public Map<String, TableFieldProfile> analyzeTables(Map<String, List<Map<String, Object>>> columnsByTable) {
        // LinkedHashMap keeps the profiles in the iteration order of the input map, which stays
        // untouched.
        Map<String, TableFieldProfile> profiles = new LinkedHashMap<>();
        if (columnsByTable == null) {
            return profiles;
        }

        for (Map.Entry<String, List<Map<String, Object>>> entry : columnsByTable.entrySet()) {
            TableFieldProfile profile = analyzeTable(entry.getValue());
            profiles.put(entry.getKey(), profile);
        }

        return profiles;
    }

    /**
     * 汇总所有表的字段特征（用于项目级别的场景匹配）
     */
    public Set<FieldTrait> aggregateTraits(Map<String, TableFieldProfile> profiles) {
        // Union in order of first appearance; since every analysed column adds exactly one trait,
        // an empty result means no table had any columns.
        Set<FieldTrait> allTraits = new LinkedHashSet<>();
        if (profiles == null) {
            return allTraits;
        }

        for (TableFieldProfile profile : profiles.values()) {
            allTraits.addAll(profile.getAllTraits());
        }

        return allTraits;
    }

    // ==================== 内部方法 ====================

    private boolean isNumericType(String dataType) {
        if (dataType == null) return false;
        String lowerType = dataType.toLowerCase();
        // Substring match against the lowered type, so parameterised names such as "decimal(18,2)"
        // or "bigint unsigned" still count as numeric.
        return NUMERIC_TYPES.stream().anyMatch(lowerType::contains);
    }

    private static final Set<String> NUMERIC_TYPES = Set.of(
            "bigint", "int", "smallint", "tinyint", "integer",
            "double", "float", "decimal", "numeric",
            "long", "number"
    );

    /**
     * Turns a map value of any type into text and maps null to an empty string, so analyzeField
     * never receives a null name or comment from analyzeTable.
     */
    private String stringValue(Object value) {
        if (value == null) return "";
        return value.toString();
    }

    // ==================== 结果类 ====================

    /**
     * 表级别的字段特征统计
     */
    public static class TableFieldProfile {
        /**
         * Field name to its single trait, in the order columns were added.
         */
        private final Map<String, FieldTrait> fieldTraits = new LinkedHashMap<>();
        /**
         * Distinct traits of this table in first-seen order; hasTrait and aggregateTraits read
         * this set.
         */
        private final Set<FieldTrait> allTraits = new LinkedHashSet<>();

        public void addTrait(String fieldName, FieldTrait trait) {
            fieldTraits.put(fieldName, trait);
            allTraits.add(trait);
        }

        public Map<String, FieldTrait> getFieldTraits() {
            // Read-only view over the live map, so later addTrait calls show through it.
            return Collections.unmodifiableMap(fieldTraits);
        }

        public Set<FieldTrait> getAllTraits() {
            return Collections.unmodifiableSet(allTraits);
        }

        /**
         * Scans every field linearly and returns a new list in column order, empty rather than
         * null when nothing matches.
         */
        public List<String> findFieldsByTrait(FieldTrait trait) {
            List<String> fields = new ArrayList<>();
            for (Map.Entry<String, FieldTrait> entry : fieldTraits.entrySet()) {
                if (entry.getValue() == trait) {
                    fields.add(entry.getKey());
                }
            }
            return fields;
        }

        /**
         * Returns the first USER column in column order, or null when none exists; the channel,
         * category and time finders below work the same way.
         */
        public String findUserField() {
            List<String> userFields = findFieldsByTrait(FieldTrait.USER);
            return userFields.isEmpty() ? null : userFields.get(0);
        }

        public String findChannelField() {
            List<String> channelFields = findFieldsByTrait(FieldTrait.CHANNEL);
            return channelFields.isEmpty() ? null : channelFields.get(0);
        }

        public String findCategoryField() {
            List<String> categoryFields = findFieldsByTrait(FieldTrait.CATEGORY);
            return categoryFields.isEmpty() ? null : categoryFields.get(0);
        }

        public String findTimeField() {
            List<String> timeFields = findFieldsByTrait(FieldTrait.TIME);
            return timeFields.isEmpty() ? null : timeFields.get(0);
        }

        public boolean hasTrait(FieldTrait trait) {
            return allTraits.contains(trait);
        }

        @Override
        public String toString() {
            return "TableFieldProfile{fieldCount=" + fieldTraits.size() +
                    ", traits=" + allTraits + "}";
        }
    }
}
