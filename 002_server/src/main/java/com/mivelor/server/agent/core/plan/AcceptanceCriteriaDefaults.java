/*
 * Maps tool names to natural-language acceptance criteria and decides whether a tool result meets
 * one criterion by finding keywords in the criterion text. getDefaults falls back to one generic
 * criterion for unknown tools, and hasDefaults tells whether that fallback would apply.
 * isCriterionMet checks Map results through well-known keys picked by the criterion's keywords and
 * passes almost any other non-null result. All state is one immutable static map, so no call order
 * is needed.
 */
package com.mivelor.server.agent.core.plan;

import java.util.List;
import java.util.Map;

/**
 * 默认验收标准库
 * 为常见工具提供默认验收标准
 * 
 * 验收标准使用自然语言描述，如"查询成功返回结果集"。
 */
public class AcceptanceCriteriaDefaults {
    
    /**
     * Map.ofEntries builds an unmodifiable map and fails at class load if a tool key is repeated;
     * a null tool name makes getDefaults and hasDefaults throw NullPointerException.
     */
    private static final Map<String, List<String>> TOOL_DEFAULTS = Map.ofEntries(
            // SQL 生成与执行
            Map.entry("executeQuery", List.of(
                    "查询成功返回结果集"
            )),
            Map.entry("executeSqlSnippet", List.of(
                    "SQL 片段执行成功",
                    "返回预期结果"
            )),
            
            // 元数据获取
            Map.entry("getMultiTableSchema", List.of(
                    "成功获取多表结构",
                    "至少一个表的字段列表非空"
            )),
            Map.entry("listTables", List.of(
                    "成功获取表列表",
                    "表数量 > 0"
            )),
            Map.entry("getTablePartitions", List.of(
                    "成功获取分区信息"
            )),
            Map.entry("getTableStatistics", List.of(
                    "成功获取表统计信息"
            )),
            
            // 知识库
            Map.entry("searchSqlKnowledge", List.of(
                    "搜索完成"
            )),
            
            // 结果保存
            Map.entry("saveReport", List.of(
                    "报告成功保存",
                    "返回报告 ID"
            )),
            Map.entry("generateChart", List.of(
                    "图表成功生成",
                    "返回图表配置"
            )),
            
            // 流程控制
            Map.entry("finish", List.of(
                    "所有前置步骤已完成",
                    "总结内容非空"
            ))
    );
    
    /**
     * 获取工具的默认验收标准
     * 
     * @param tool 工具名称
     * @return 验收标准列表
     */
    public static List<String> getDefaults(String tool) {
        // An unlisted tool such as "foo" gets a one-element list holding the generic "step
        // completed successfully" criterion; both this list and the table lists are immutable.
        return TOOL_DEFAULTS.getOrDefault(tool, List.of("步骤成功完成"));
    }
    
    /**
     * 检查工具是否有默认验收标准
     * 
     * @param tool 工具名称
     * @return 是否有默认验收标准
     */
    public static boolean hasDefaults(String tool) {
        return TOOL_DEFAULTS.containsKey(tool);
    }
    
    /**
     * 检查验收标准是否满足
     * 
     * @param tool 工具名称
     * @param criterion 验收标准
     * @param result 执行结果
     * @return 是否满足标准
     */
    @SuppressWarnings("unchecked")
    public static boolean isCriterionMet(String tool, String criterion, Object result) {
        // A null result fails every criterion before the criterion text is read, so a null
        // criterion only throws once the result is non-null.
        if (result == null) {
            return false;
        }
        
        // Lowercasing only affects Latin text, e.g. "返回报告 ID" becomes "返回报告 id" so the report-id
        // check below can match it.
        String normalizedCriterion = criterion.toLowerCase();
        
        // 处理 Map 类型的结果
        if (result instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>) result;
            
            // 检查通用成功字段
            Object success = resultMap.get("success");
            // Only an explicit Boolean false fails the criterion here; a missing or non-Boolean
            // success value is not treated as failure.
            if (Boolean.FALSE.equals(success)) {
                return false;
            }
            
            // 检查行数相关标准
            if (normalizedCriterion.contains("行数") && normalizedCriterion.contains("> 0")) {
                // rowCount, totalRows and count are tried in that order, and the first non-null
                // one wins, so {rowCount: 0, data: [x]} returns false without looking at data.
                Object rowCount = resultMap.get("rowCount");
                if (rowCount == null) {
                    rowCount = resultMap.get("totalRows");
                }
                if (rowCount == null) {
                    rowCount = resultMap.get("count");
                }
                if (rowCount instanceof Number) {
                    // intValue truncates, so a count of 0.5 is treated as zero.
                    return ((Number) rowCount).intValue() > 0;
                }
                // 如果有 data 列表，检查是否非空
                Object data = resultMap.get("data");
                if (data instanceof List) {
                    return !((List<?>) data).isEmpty();
                }
            }
            
            // 检查字段相关标准 (getMultiTableSchema)
            if (normalizedCriterion.contains("字段") && normalizedCriterion.contains("非空")) {
                // 检查 schemas 字段
                if (normalizedCriterion.contains("表")) {
                    Object schemasObj = resultMap.get("schemas");
                    if (schemasObj instanceof Map) {
                        Map<String, Object> schemas = (Map<String, Object>) schemasObj;
                        // 检查是否有任何表的字段列表非空
                        for (Map.Entry<String, Object> entry : schemas.entrySet()) {
                            if (entry.getValue() instanceof Map) {
                                Map<String, Object> tableSchema = (Map<String, Object>) entry.getValue();
                                Object columns = tableSchema.get("columns");
                                if (columns instanceof List && !((List<?>) columns).isEmpty()) {
                                    return true;
                                }
                            }
                        }
                        // A schemas map with no non-empty columns list fails at once, without
                        // trying the columns, fields or schema keys below.
                        return false;
                    }
                }
                // 检查直接的 columns/fields/schema 字段
                Object columns = resultMap.get("columns");
                if (columns == null) {
                    columns = resultMap.get("fields");
                }
                if (columns == null) {
                    columns = resultMap.get("schema");
                }
                // A value that is neither a List nor a Map falls through to the later groups.
                if (columns instanceof List) {
                    return !((List<?>) columns).isEmpty();
                }
                if (columns instanceof Map) {
                    return !((Map<?, ?>) columns).isEmpty();
                }
            }
            
            // 检查表列表相关标准 (listTables)
            if (normalizedCriterion.contains("表") && normalizedCriterion.contains("> 0")) {
                Object tables = resultMap.get("tables");
                if (tables instanceof List) {
                    return !((List<?>) tables).isEmpty();
                }
            }
            
            // 检查报告保存相关标准 (saveReport)
            if (normalizedCriterion.contains("报告") && normalizedCriterion.contains("id")) {
                Object reportId = resultMap.get("reportId");
                if (reportId == null) {
                    reportId = resultMap.get("id");
                }
                // String.valueOf lets a numeric id such as 42 pass, while an empty or blank string
                // id fails.
                return reportId != null && !String.valueOf(reportId).isBlank();
            }
            
            // 检查图表配置相关标准 (generateChart)
            if (normalizedCriterion.contains("图表") && normalizedCriterion.contains("配置")) {
                Object chartConfig = resultMap.get("chartConfig");
                if (chartConfig == null) {
                    chartConfig = resultMap.get("config");
                }
                // Any non-null config passes, whatever its type or content.
                return chartConfig != null;
            }
            
            // 检查成功标准（默认检查 success 字段）
            if (normalizedCriterion.contains("成功")) {
                // success was already checked for false above, so this branch always returns true.
                return !Boolean.FALSE.equals(success);
            }
            
            // 检查结果集非空标准
            if (normalizedCriterion.contains("非空")) {
                // Any non-empty map passes, e.g. {"summary": ""} satisfies "总结内容非空".
                return !resultMap.isEmpty();
            }
            
            // 默认：有结果就算满足
            return true;
        }
        
        // 非 Map 类型的结果
        // 检查成功标准
        if (normalizedCriterion.contains("成功") || normalizedCriterion.contains("完成")) {
            // Non-Map results, such as a String, pass every criterion because both branches return
            // true.
            return true; // 只要不抛异常就算成功
        }
        
        // 默认：有结果就算满足
        return true;
    }
}
