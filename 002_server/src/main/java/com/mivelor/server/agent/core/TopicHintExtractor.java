/*
 * Turns agent steps into short prefixed topic labels (table, query, project, snippet or tool) by
 * inspecting each step's action arguments in a fixed priority order. generateGroupSummary runs
 * extractHint over a list of steps and prefers up to three distinct non-tool labels. If there are
 * none, it falls back to up to two labels of any kind, then to a fixed default.
 * enhanceSummaryWithTopicHint appends that group label to an existing summary. SQL table names
 * come from three regexes, and dotted names are cut to their last segment. extractKeyInsight
 * separately reads a successful observation's result map and hands its rows to
 * QueryAnswerSummarizer.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.sql.QueryAnswerSummarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Agent 步骤主题提取器
 * <p>
 * 从 Agent 执行步骤中提取关键词（表名、项目名等），
 * 用于生成步骤分组的摘要标题。
 */
public class TopicHintExtractor {

    // FROM 表名提取
    private static final Pattern FROM_TABLE_PATTERN = Pattern.compile(
            "(?i)\\bFROM\\s+([a-zA-Z_][a-zA-Z0-9_]*)",
            Pattern.CASE_INSENSITIVE);

    // JOIN 表名提取
    private static final Pattern JOIN_TABLE_PATTERN = Pattern.compile(
            "(?i)\\bJOIN\\s+([a-zA-Z_][a-zA-Z0-9_]*)",
            Pattern.CASE_INSENSITIVE);

    // INSERT INTO 表名提取
    private static final Pattern INSERT_TABLE_PATTERN = Pattern.compile(
            "(?i)\\bINSERT\\s+INTO\\s+([a-zA-Z_][a-zA-Z0-9_]*)",
            Pattern.CASE_INSENSITIVE);

    /**
     * 从单个步骤提取主题提示
     *
     * @param step Agent 步骤
     * @return 主题提示字符串，无法提取时返回 null
     */
    public static String extractHint(AgentStep step) {
        if (step == null || step.getAction() == null) {
            return null;
        }

        Map<String, Object> args = step.getAction().getArgs();
        if (args == null) {
            // With no argument map, the bare tool name is returned without the tool prefix, so
            // generateGroupSummary's first pass does not filter it out.
            return step.getAction().getTool();
        }

        String tool = step.getAction().getTool();

        // 1. 优先从 table 参数提取
        if (args.containsKey("table")) {
            // A key that is present but mapped to null yields the text "null" through
            // String.valueOf.
            String table = String.valueOf(args.get("table"));
            return "表:" + simplifyTableName(table);
        }

        // 2. 从 tables 参数提取（逗号分隔）
        if (args.containsKey("tables")) {
            Object tablesObj = args.get("tables");
            if (tablesObj instanceof String tables) {
                // Each entry is trimmed before simplifying, so "a.orders, b.users" gives
                // "表:orders,users", while "t1,t2,t3,t4,t5" gives "表:t1 等5张". A non-string tables
                // value falls through to the sql check.
                List<String> tableList = Arrays.asList(tables.split(","));
                if (tableList.size() == 1) {
                    return "表:" + simplifyTableName(tableList.get(0).trim());
                } else if (tableList.size() <= 3) {
                    return "表:" + tableList.stream()
                            .map(t -> simplifyTableName(t.trim()))
                            .collect(Collectors.joining(","));
                } else {
                    return "表:" + simplifyTableName(tableList.get(0).trim()) + " 等" + tableList.size() + "张";
                }
            }
        }

        // 3. 从 SQL 参数提取表名
        if (args.containsKey("sql")) {
            String sql = String.valueOf(args.get("sql"));
            // FROM is tried before INSERT INTO, so "INSERT INTO t SELECT * FROM s" yields s. When
            // no table is found, the project and snippetName checks still run.
            String mainTable = extractMainTableFromSql(sql);
            if (mainTable != null) {
                return "查询:" + mainTable;
            }
        }

        // 4. 从 project 参数提取
        if (args.containsKey("project")) {
            return "项目:" + args.get("project");
        }

        // 5. 从 snippetName 提取
        if (args.containsKey("snippetName")) {
            return "片段:" + args.get("snippetName");
        }

        // 默认使用工具名
        return "工具:" + tool;
    }

    /**
     * 从步骤列表生成分组摘要
     * <p>
     * 提取最有价值的表名作为 summary，跳过纯工具名
     *
     * @param steps Agent 步骤列表
     * @return 分组摘要字符串
     */
    public static String generateGroupSummary(List<? extends AgentStep> steps) {
        if (steps == null || steps.isEmpty()) {
            return "分析步骤";
        }

        // 提取所有有效的主题提示（跳过纯工具名）
        Set<String> topics = steps.stream()
                .map(TopicHintExtractor::extractHint)
                .filter(Objects::nonNull)
                .filter(hint -> !hint.startsWith("工具:"))
                .distinct()
                .limit(3)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // 如果没有表名等有效主题，退回使用工具名
        if (topics.isEmpty()) {
            // This second pass keeps tool labels, so a group of tool-only steps still gets a label
            // such as "工具:x", limited to two entries.
            topics = steps.stream()
                    .map(TopicHintExtractor::extractHint)
                    .filter(Objects::nonNull)
                    .distinct()
                    .limit(2)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        if (topics.isEmpty()) {
            return "分析步骤";
        }

        // The LinkedHashSet keeps labels in first-step order, for example "表:orders, 查询:users".
        return String.join(", ", topics);
    }

    /**
     * 从 SQL 语句提取主表名
     *
     * @param sql SQL 语句
     * @return 表名，无法提取时返回 null
     */
    public static String extractMainTableFromSql(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            return null;
        }

        // 尝试 FROM 模式
        Matcher fromMatcher = FROM_TABLE_PATTERN.matcher(sql);
        // find() returns only the first match of each pattern, so later tables in the statement
        // are ignored.
        if (fromMatcher.find()) {
            return simplifyTableName(fromMatcher.group(1));
        }

        // 尝试 INSERT INTO 模式
        Matcher insertMatcher = INSERT_TABLE_PATTERN.matcher(sql);
        if (insertMatcher.find()) {
            return simplifyTableName(insertMatcher.group(1));
        }

        // 尝试 JOIN 模式
        Matcher joinMatcher = JOIN_TABLE_PATTERN.matcher(sql);
        if (joinMatcher.find()) {
            return simplifyTableName(joinMatcher.group(1));
        }

        return null;
    }

    /**
     * 从 SQL 语句提取所有涉及的表名
     *
     * @param sql SQL 语句
     * @return 表名列表
     */
    public static List<String> extractAllTablesFromSql(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // The insertion-ordered set drops repeats, and all FROM matches are added before any JOIN
        // match. For example, "SELECT * FROM a JOIN b JOIN a" gives [a, b]. INSERT INTO targets
        // are not collected here.
        Set<String> tables = new LinkedHashSet<>();

        Matcher fromMatcher = FROM_TABLE_PATTERN.matcher(sql);
        while (fromMatcher.find()) {
            tables.add(simplifyTableName(fromMatcher.group(1)));
        }

        Matcher joinMatcher = JOIN_TABLE_PATTERN.matcher(sql);
        while (joinMatcher.find()) {
            tables.add(simplifyTableName(joinMatcher.group(1)));
        }

        return new ArrayList<>(tables);
    }

    /**
     * 简化表名（去掉前缀）
     */
    private static String simplifyTableName(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            return tableName;
        }
        // 去掉 database.table 形式的前缀
        if (tableName.contains(".")) {
            // Only the last dotted segment is kept, so "db.schema.orders" becomes "orders".
            String[] parts = tableName.split("\\.");
            return parts[parts.length - 1];
        }
        return tableName;
    }

    /**
     * 构建带主题提示的摘要
     *
     * @param summary 原始摘要
     * @param steps 步骤列表
     * @return 增强后的摘要
     */
    public static String enhanceSummaryWithTopicHint(String summary, List<? extends AgentStep> steps) {
        if (summary == null || summary.isEmpty()) {
            return summary;
        }

        String topicHint = generateGroupSummary(steps);
        // The default label means no usable topic was found (including null or empty steps), so
        // the summary is returned unchanged rather than getting a meaningless suffix.
        if (topicHint != null && !topicHint.equals("分析步骤")) {
            return summary + "\n\n**涉及主题:** " + topicHint;
        }
        return summary;
    }

    /**
     * 从步骤观察结果中提取关键洞察
     *
     * @param step Agent 步骤
     * @return 关键洞察字符串，无法提取时返回 null
     */
    public static String extractKeyInsight(AgentStep step) {
        if (step == null || step.getObservation() == null) {
            return null;
        }
        // Failed observations yield no insight even if they carry a result.
        if (!step.getObservation().isSuccess()) {
            return null;
        }

        Object result = step.getObservation().getResult();
        // Only map-shaped results are examined. The pattern binding gives resultMap for the key
        // lookups below.
        if (!(result instanceof Map<?, ?> resultMap)) {
            return null;
        }

        // 从查询结果提取关键数据
        List<?> rows = null;
        List<?> columns = null;
        if (resultMap.containsKey("rows")) {
            rows = (List<?>) resultMap.get("rows");
        }
        if (resultMap.containsKey("columns")) {
            columns = (List<?>) resultMap.get("columns");
        }

        if (rows != null) {
            Object rcObj = resultMap.get("rowCount");
            // A rowCount that is missing or not numeric is passed on as null rather than rejected.
            Integer rc = rcObj instanceof Number n ? n.intValue() : null;
            String sql = resultMap.get("sql") instanceof String s ? s : null;

            // 按 SQL 形态生成摘要
            String agg = QueryAnswerSummarizer.summarize(sql, rows, rc);
            // The summarizer's SQL-shaped answer takes precedence over the plain size line.
            if (agg != null) {
                return agg;
            }

            // 兜底：返回行列数概要
            if (columns != null) {
                // This fallback needs both lists, for example 3 rows and 2 columns give "返回 3 行 x
                // 2 列". Without columns, the method returns null.
                return String.format("返回 %d 行 x %d 列", rows.size(), columns.size());
            }
        }

        // A result map with no rows key also ends here, so it yields null.
        return null;
    }
}
