/*
 * Turns tool-result maps into three kinds of output. The first is Markdown text for the chat
 * (format). The second is compact text fed back into the model's context (summarizeForLLM,
 * formatForLLM, formatSummary). The third is structured AgentDisplay objects for the front end
 * (formatDisplay). Each public entry point handles a null map and a map whose success is FALSE
 * before anything else, then dispatches by tool name, or, in formatForLLMInternal, by which keys
 * the map holds. formatForLLM clamps its character budget to 4,000–12,000, builds the text, and
 * cuts out the middle when the text is still too long. Apart from constants, the only shared field
 * is a static Jackson ObjectMapper, used to render unrecognised maps as JSON.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.dto.AgentDisplay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 结果格式化工具类，统一将工具执行结果格式化为适合展示的文本
 *
 * 支持的格式：
 * 1. Markdown 表格 - 用于结构化数据展示
 * 2. 代码块 - 用于 SQL、JSON 等
 * 3. 统计摘要 - 用于大量数据的概览
 */
public class ResultFormatter {

    /**
     * Used only by the generic JSON fallback in formatForLLMInternal. Jackson's ObjectMapper may
     * be shared across threads for plain serialization like this.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** 注入上下文时结果最大字符数 */
    private static final int MAX_RESULT_CHARS = 6_000;
    /** 最小保留字符数（防止预算过低导致无意义截断） */
    private static final int MIN_BUDGET_CHARS = 4_000;
    /** 最大允许字符数（防止上下文爆炸） */
    private static final int MAX_BUDGET_CHARS = 12_000;

    /**
     * 格式化工具执行结果为展示文本
     *
     * @param toolName 工具名称
     * @param result 执行结果
     * @return 格式化后的文本
     */
    public static String format(String toolName, Map<String, Object> result) {
        // A null map gets placeholder text instead of failing. toolName must not be null, because
        // the string switch below throws NullPointerException on null.
        if (result == null) {
            return "无结果";
        }

        // 检查是否是等待确认的结果
        if (Boolean.TRUE.equals(result.get("waitingConfirmation"))) {
            return "⏳ 等待用户确认后继续";
        }

        // 检查是否成功
        Boolean success = (Boolean) result.get("success");
        if (Boolean.FALSE.equals(success)) {
            Object errorObj = result.get("error");
            String error;
            // error has two shapes. When it is a Boolean flag, the text comes from errorMessage
            // and then from sqlFixSuggestion. Otherwise error's own toString is used. Example:
            // {success:false, error:true, errorMessage:null, sqlFixSuggestion:"add LIMIT"} yields
            // "❌ 执行失败: add LIMIT".
            if (errorObj instanceof Boolean) {
                error = (String) result.get("errorMessage");
                if (error == null) error = (String) result.get("sqlFixSuggestion");
            } else {
                error = errorObj != null ? errorObj.toString() : null;
            }
            return "❌ 执行失败: " + (error != null ? error : "未知错误");
        }

        // 根据工具类型调用相应的格式化方法
        return switch (toolName) {
            case "listTables" -> formatTableList(result);
            case "getMultiTableSchema" -> formatMultiSchema(result);
            case "getTablePartitions" -> formatPartitions(result);
            case "getTableStatistics" -> formatStatistics(result);
            case "executeQuery" -> formatQueryResult(result);
            case "executeCommand" -> formatCommandResult(result);
            case "searchSqlKnowledge" -> formatSnippetSearchResult(result);
            case "finish" -> formatFinishResult(result);
            case "dataImport" -> formatDataImport(result);
            default -> formatDefault(result);
        };
    }

    /**
     * 格式化表列表
     */
    @SuppressWarnings("unchecked")
    private static String formatTableList(Map<String, Object> result) {
        // A result without a tables list is not rejected. It is handed to formatDefault so some
        // text is still shown.
        Object tablesObj = result.get("tables");
        if (!(tablesObj instanceof List<?>)) {
            return formatDefault(result);
        }

        // Unchecked cast. Every element is assumed to be a Map, so a non-Map element throws
        // ClassCastException inside the loop below.
        List<Map<String, Object>> tables = (List<Map<String, Object>>) tablesObj;

        if (tables.isEmpty()) {
            return "📭 当前项目中没有表";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 表列表\n\n");

        for (Map<String, Object> table : tables) {
            // Each field is cast to String, so a non-String name, comment or type throws
            // ClassCastException.
            String name = (String) table.get("name");
            String comment = (String) table.get("comment");
            String type = (String) table.get("type");

            sb.append("- **").append(name).append("**");

            // The type tag is added only when it is present and is not "TABLE", so plain tables
            // stay unlabelled. Example: name "v1", type "VIEW" gives "- **v1** [VIEW]".
            if (type != null && !"TABLE".equals(type)) {
                sb.append(" [").append(type).append("]");
            }

            if (comment != null && !comment.isEmpty()) {
                sb.append(" - ").append(comment);
            }

            sb.append("\n");
        }

        // The footer counts list elements. Every element produced a bullet above, so the footer
        // matches the bullets.
        sb.append("\n共 ").append(tables.size()).append(" 张表");

        return sb.toString();
    }

    /**
     * 格式化表结构（单表）
     */
    @SuppressWarnings({"unchecked", "unused"})
    private static String formatSchema(Map<String, Object> result) {
        // Renders one table's columns as a three-column Markdown table, with partition columns in
        // a second two-column table.
        String tableName = (String) result.get("table");
        Object columnsObj = result.get("columns");
        Object partColsObj = result.get("partitionColumns");
        Boolean isPartitioned = (Boolean) result.get("isPartitioned");

        // Without a columns list the output degrades to formatDefault rather than an empty table.
        if (!(columnsObj instanceof List<?>)) {
            return formatDefault(result);
        }

        List<Map<String, Object>> columns = (List<Map<String, Object>>) columnsObj;
        // A missing or non-list partitionColumns becomes an empty list, so later checks need no
        // null test.
        List<Map<String, Object>> partitionColumns =
            partColsObj instanceof List<?> ? (List<Map<String, Object>>) partColsObj : List.of();

        // The "no columns" notice appears only when both the regular and the partition lists are
        // empty.
        if (columns.isEmpty() && partitionColumns.isEmpty()) {
            return "📭 表 " + tableName + " 没有列信息";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 表结构: ").append(tableName).append("\n\n");

        // Boolean.TRUE.equals treats a missing or null isPartitioned as not partitioned.
        if (Boolean.TRUE.equals(isPartitioned)) {
            sb.append("> 📁 分区表\n\n");
        }

        sb.append("| 列名 | 类型 | 注释 |\n");
        sb.append("|------|------|------|\n");

        for (Map<String, Object> col : columns) {
            String name = (String) col.get("name");
            String type = (String) col.get("type");
            String comment = (String) col.get("comment");

            // Null cells become empty strings, so every row keeps three cells and the Markdown
            // pipes stay aligned.
            sb.append("| ").append(name != null ? name : "");
            sb.append(" | ").append(type != null ? type : "");
            sb.append(" | ").append(comment != null ? comment : "");
            sb.append(" |\n");
        }

        // The partition table is written only when partition columns exist, so unpartitioned
        // tables get a single table.
        if (!partitionColumns.isEmpty()) {
            sb.append("\n### 分区列\n\n");
            sb.append("| 列名 | 类型 |\n");
            sb.append("|------|------|\n");
            for (Map<String, Object> col : partitionColumns) {
                String name = (String) col.get("name");
                String type = (String) col.get("type");
                sb.append("| ").append(name != null ? name : "");
                sb.append(" | ").append(type != null ? type : "");
                sb.append(" |\n");
            }
        }

        return sb.toString();
    }

    /**
     * 格式化多表结构（批量结果）
     */
    @SuppressWarnings("unchecked")
    private static String formatMultiSchema(Map<String, Object> result) {
        // schemas maps table names to per-table schema maps. A missing or non-map value falls back
        // to formatDefault.
        Object schemasObj = result.get("schemas");
        if (!(schemasObj instanceof Map<?, ?>)) {
            return formatDefault(result);
        }
        Map<String, Object> schemas = (Map<String, Object>) schemasObj;
        // The heading prefers the tool-reported tableCount and falls back to the map size. The
        // cast requires an Integer, so a Long value would throw ClassCastException.
        Integer tableCount = (Integer) result.get("tableCount");

        StringBuilder sb = new StringBuilder();
        sb.append("## 批量表结构 (").append(tableCount != null ? tableCount : schemas.size()).append(" 张表)\n\n");

        for (Map.Entry<String, Object> entry : schemas.entrySet()) {
            String tableName = entry.getKey();
            // Entries whose value is not a map are skipped without a heading, but they still count
            // toward schemas.size() in the heading fallback.
            if (!(entry.getValue() instanceof Map<?, ?>)) continue;
            Map<String, Object> schema = (Map<String, Object>) entry.getValue();
            Object columnsObj = schema.get("columns");
            Object partColsObj = schema.get("partitionColumns");

            sb.append("### ").append(tableName).append("\n");
            // Under a table heading the column grid appears only when columns is a list. Otherwise
            // the heading stands alone.
            if (columnsObj instanceof List<?>) {
                List<Map<String, Object>> columns = (List<Map<String, Object>>) columnsObj;
                sb.append("| 列名 | 类型 | 注释 |\n");
                sb.append("|------|------|------|\n");
                for (Map<String, Object> col : columns) {
                    sb.append("| ").append(col.get("name") != null ? col.get("name") : "");
                    sb.append(" | ").append(col.get("type") != null ? col.get("type") : "");
                    sb.append(" | ").append(col.get("comment") != null ? col.get("comment") : "");
                    sb.append(" |\n");
                }
            }
            // Partition column names are joined with ", ". Example: names dt and region give "分区列:
            // dt, region".
            if (partColsObj instanceof List<?> partCols && !partCols.isEmpty()) {
                sb.append("分区列: ");
                List<Map<String, Object>> pc = (List<Map<String, Object>>) partCols;
                for (int i = 0; i < pc.size(); i++) {
                    sb.append(pc.get(i).get("name"));
                    if (i < pc.size() - 1) sb.append(", ");
                }
                sb.append("\n");
            }
            sb.append("\n");
        }

        // Failed tables are printed through List.toString, e.g. "⚠️ 失败: [a, b]", and only when the
        // list is non-empty.
        Object failedObj = result.get("failedTables");
        if (failedObj instanceof List<?> failed && !failed.isEmpty()) {
            sb.append("⚠️ 失败: ").append(failed).append("\n");
        }

        return sb.toString();
    }

    /**
     * 格式化查询结果（基于后端返回的结构化类型）
     * 数据行已通过 agentDisplay.table() 单独展示为富表格，这里只渲染摘要。
     */
    private static String formatQueryResult(Map<String, Object> result) {
        // Rows are never rendered here, only a summary. type selects one of three heading styles
        // below.
        String type = (String) result.get("type");
        String sqlType = (String) result.get("sqlType");
        // Pattern matching turns a non-Number rowCount or duration into null instead of throwing,
        // so those fields simply disappear from the text.
        Number rowCount = result.get("rowCount") instanceof Number n ? n : null;
        Number duration = result.get("duration") instanceof Number d ? d : null;
        String logviewUrl = (String) result.get("logviewUrl");

        StringBuilder sb = new StringBuilder();

        // For "query_result" the summary ends with a note pointing to the rich table. Example:
        // rowCount 42, duration 130 gives "✅ 返回 **42** 行数据，耗时 130ms" followed by that note.
        if ("query_result".equals(type)) {
            sb.append("## 查询结果\n\n");
            if (rowCount != null) {
                sb.append("✅ 返回 **").append(rowCount).append("** 行数据");
                if (duration != null) sb.append("，耗时 ").append(duration).append("ms");
            } else if (duration != null) {
                sb.append("耗时 ").append(duration).append("ms");
            }
            sb.append("\n\n数据已在表格中展示。");
        } else if ("DESC".equals(type)) {
            sb.append("## 表结构\n\n");
            if (rowCount != null) sb.append("共 ").append(rowCount).append(" 列");
        } else {
            sb.append("## 查询结果\n\n");
            if (rowCount != null) {
                sb.append("✅ 返回 **").append(rowCount).append("** 行数据");
                if (duration != null) sb.append("，耗时 ").append(duration).append("ms");
            } else if (duration != null) {
                sb.append("耗时 ").append(duration).append("ms");
            }
        }

        // The LogView link is appended for every type whenever a non-empty URL is present.
        if (logviewUrl != null && !logviewUrl.isEmpty()) {
            sb.append("\n\n[查看 LogView](").append(logviewUrl).append(")");
        }

        return sb.toString();
    }

    /**
     * 格式化 finish 工具结果
     */
    private static String formatFinishResult(Map<String, Object> result) {
        // message is preferred, then result. With neither, a generic completion line is returned.
        Object message = result.get("message");
        if (message == null) {
            message = result.get("result");
        }
        return message != null ? message.toString() : "✅ 任务完成";
    }

    /**
     * 格式化分区列表
     */
    @SuppressWarnings("unchecked")
    private static String formatPartitions(Map<String, Object> result) {
        // Lists a table's partitions by their spec field and shows at most 20 of them.
        Object partitionsObj = result.get("partitions");
        String table = (String) result.get("table");

        // A non-list partitions value falls back to formatDefault instead of reporting zero
        // partitions.
        if (!(partitionsObj instanceof List<?>)) {
            return formatDefault(result);
        }
        List<?> partitions = (List<?>) partitionsObj;

        StringBuilder sb = new StringBuilder();
        sb.append("## 分区信息");
        // The table name is added to the heading only when it is non-blank.
        if (table != null && !table.isBlank()) {
            sb.append(": ").append(table);
        }
        sb.append("\n\n");

        // An empty list gets an explicit "no partitions" line rather than a bare heading.
        if (partitions.isEmpty()) {
            sb.append("未找到可用分区。");
            return sb.toString();
        }

        sb.append("共 ").append(partitions.size()).append(" 个分区");

        // Caps the preview at 20. Example: 35 partitions print "共 35 个分区", the first 20 specs,
        // then "- ...".
        int previewCount = Math.min(partitions.size(), 20);
        for (int i = 0; i < previewCount; i++) {
            Object partition = partitions.get(i);
            // Non-map entries are skipped but still use up one of the 20 preview slots, and they
            // are counted in the total.
            if (!(partition instanceof Map<?, ?>)) {
                continue;
            }
            Map<String, Object> partitionMap = (Map<String, Object>) partition;
            Object spec = partitionMap.get("spec");
            // Partitions without a spec produce no bullet.
            if (spec != null) {
                sb.append("\n- ").append(spec);
            }
        }
        if (partitions.size() > previewCount) {
            sb.append("\n- ...");
        }

        return sb.toString();
    }

    /**
     * 格式化表统计信息
     * <p>
     * 支持不同表类型（物化视图、虚拟视图、普通表）的特殊格式化。
     */
    @SuppressWarnings("unchecked")
    private static String formatStatistics(Map<String, Object> result) {
        // Builds up to five sections: basic info, storage, and one section specific to
        // materialized views, views or external tables.
        String table = (String) result.get("table");
        StringBuilder sb = new StringBuilder();
        sb.append("## 表统计信息");
        if (table != null && !table.isBlank()) {
            sb.append(": ").append(table);
        }
        sb.append("\n\n");

        // 基本信息
        sb.append("**基本信息:**\n");
        Object owner = result.get("owner");
        // stringValue makes the blank test work for any value type. Each optional field is printed
        // only when its text is non-blank.
        if (owner != null && !stringValue(owner).isBlank()) {
            sb.append("- 所有者: ").append(owner).append("\n");
        }
        Object tableType = result.get("tableType");
        if (tableType != null && !stringValue(tableType).isBlank()) {
            sb.append("- 表类型: ").append(formatTableType(stringValue(tableType))).append("\n");
        }
        Object comment = result.get("comment");
        if (comment != null && !stringValue(comment).isBlank()) {
            sb.append("- 表注释: ").append(comment).append("\n");
        }
        Object createdTime = result.get("createdTime");
        if (createdTime != null && !stringValue(createdTime).isBlank()) {
            sb.append("- 创建时间: ").append(createdTime).append("\n");
        }
        Object lastModifiedTime = result.get("lastModifiedTime");
        if (lastModifiedTime != null && !stringValue(lastModifiedTime).isBlank()) {
            sb.append("- 最后修改时间: ").append(lastModifiedTime).append("\n");
        }
        Object lifecycle = result.get("lifecycle");
        // lifecycle is printed only when it is a number greater than zero. Zero or a negative
        // value adds no line.
        if (lifecycle != null && lifecycle instanceof Number && ((Number) lifecycle).longValue() > 0) {
            sb.append("- 生命周期: ").append(((Number) lifecycle).longValue()).append(" 天\n");
        }

        // 存储统计
        sb.append("\n**存储统计:**\n");
        // The count reads "unknown" when recordCountKnown is FALSE, or when recordCount is
        // missing, not a number or negative (nonNegativeLong returns null). Example: recordCount
        // -1 gives "记录数: 未知".
        Boolean recordCountKnown = (Boolean) result.get("recordCountKnown");
        Long recordCount = nonNegativeLong(result.get("recordCount"));
        if (Boolean.FALSE.equals(recordCountKnown) || recordCount == null) {
            sb.append("- 记录数: 未知\n");
        } else {
            sb.append("- 记录数: ").append(recordCount).append(" 条\n");
        }
        Object sizeReadable = result.get("sizeReadable");
        if (sizeReadable != null && !stringValue(sizeReadable).isBlank()) {
            sb.append("- 逻辑大小: ").append(sizeReadable).append("\n");
        }
        Object physicalSizeReadable = result.get("physicalSizeReadable");
        if (physicalSizeReadable != null && !stringValue(physicalSizeReadable).isBlank()) {
            String physicalStr = stringValue(physicalSizeReadable);
            String logicalStr = stringValue(sizeReadable);
            // Physical size is shown only when its text differs from the logical size. If the
            // logical size is missing, stringValue yields "" and the physical size is always
            // shown.
            if (!physicalStr.equals(logicalStr)) {
                sb.append("- 物理大小: ").append(physicalSizeReadable).append("\n");
            }
        }
        Object fileNum = result.get("fileNum");
        // fileNum is printed only when it is a positive number.
        if (fileNum != null && fileNum instanceof Number && ((Number) fileNum).longValue() > 0) {
            sb.append("- 文件数量: ").append(((Number) fileNum).longValue()).append("\n");
        }

        // 物化视图特殊信息
        String tableTypeStr = stringValue(tableType).toUpperCase();
        if ("MATERIALIZED_VIEW".equals(tableTypeStr) || "物化视图".equals(stringValue(tableType))) {
            // Cast to Boolean. The section is added only when the flag is present, so a missing
            // flag shows nothing rather than a guess.
            Boolean isMaterializedViewOutdated = (Boolean) result.get("isMaterializedViewOutdated");
            if (isMaterializedViewOutdated != null) {
                sb.append("\n**物化视图状态:**\n");
                sb.append("- 是否过期: ").append(isMaterializedViewOutdated ? "是" : "否").append("\n");
            }
        }

        // 虚拟视图特殊信息
        if ("VIEW".equals(tableTypeStr) || "VIRTUAL_VIEW".equals(tableTypeStr) || "虚拟视图".equals(stringValue(tableType))) {
            Object viewText = result.get("viewText");
            if (viewText != null && !stringValue(viewText).isBlank()) {
                sb.append("\n**视图定义:**\n");
                String viewTextStr = stringValue(viewText);
                // View definitions longer than 200 characters are cut to their first 200
                // characters plus "...", inside a sql code block.
                if (viewTextStr.length() > 200) {
                    sb.append("```sql\n").append(viewTextStr.substring(0, 200)).append("...\n```\n");
                } else {
                    sb.append("```sql\n").append(viewTextStr).append("\n```\n");
                }
            }
        }

        // 外部表特殊信息
        if ("EXTERNAL_TABLE".equals(tableTypeStr) || "外部表".equals(stringValue(tableType))) {
            Object location = result.get("location");
            if (location != null && !stringValue(location).isBlank()) {
                sb.append("\n**外部表信息:**\n");
                sb.append("- 存储位置: ").append(location).append("\n");
            }
        }

        // trim drops the trailing newline of the last section and any leading whitespace.
        return sb.toString().trim();
    }

    /**
     * 格式化表类型为中文
     */
    private static String formatTableType(String tableType) {
        // Maps raw table-type codes to Chinese labels, ignoring case. Blank input counts as an
        // ordinary table. Example: "managed_table" gives 普通表, while an unknown "foo" is returned
        // unchanged as "foo".
        if (tableType == null || tableType.isBlank()) {
            return "普通表";
        }
        return switch (tableType.toUpperCase()) {
            case "TABLE", "MANAGED_TABLE" -> "普通表";
            case "VIEW", "VIRTUAL_VIEW" -> "虚拟视图";
            case "MATERIALIZED_VIEW" -> "物化视图";
            case "EXTERNAL_TABLE" -> "外部表";
            default -> tableType;
        };
    }

    /**
     * Renders snippet matches as a numbered list with optional purpose, source, reason and SQL
     * preview lines.
     */
    private static String formatSnippetSearchResult(Map<String, Object> result) {
        Object matchesObj = result.get("matches");
        // A missing, non-list or empty matches value returns a hint to fall back to the normal
        // schema lookup.
        if (!(matchesObj instanceof List<?> matches) || matches.isEmpty()) {
            return "未找到匹配的 SQL 片段，建议走常规 schema 查询流程";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## SQL 片段搜索结果\n\n");
        // rank advances only for map entries, so the numbering stays 1, 2, 3 even when non-map
        // entries are skipped.
        int rank = 1;
        for (Object matchObj : matches) {
            if (!(matchObj instanceof Map<?, ?> match)) {
                continue;
            }

            String snippetName = stringValue(match.get("snippetName"));
            // The purpose line falls back from usageSummary to description to matchReason.
            // firstNonBlankString returns the first one that is non-blank after trimming.
            String usageSummary = firstNonBlankString(match.get("usageSummary"), match.get("description"), match.get("matchReason"));
            String fileName = shortFileName(stringValue(match.get("filePath")));
            String matchReason = stringValue(match.get("matchReason"));
            // A precomputed sqlPreview wins. Otherwise the raw sql is whitespace-collapsed and
            // capped at 180 characters. normalizeSqlPreview runs even when sqlPreview exists,
            // because arguments are evaluated first.
            String sqlPreview = firstNonBlankString(
                match.get("sqlPreview"),
                normalizeSqlPreview(stringValue(match.get("sql")))
            );

            // A blank snippet name is replaced by a placeholder, so every entry has a visible
            // title.
            sb.append(rank++).append(". ").append(snippetName.isBlank() ? "未命名 SQL 片段" : snippetName).append("\n");
            if (!usageSummary.isBlank()) {
                sb.append("   用途: ").append(usageSummary).append("\n");
            }
            if (!fileName.isBlank()) {
                sb.append("   来源: ").append(fileName).append("\n");
            }
            if (!matchReason.isBlank()) {
                sb.append("   匹配原因: ").append(matchReason).append("\n");
            }
            if (!sqlPreview.isBlank()) {
                sb.append("   SQL 预览: ").append(sqlPreview).append("\n");
            }
            sb.append("\n");
        }
        // trim removes the blank separator line after the last entry.
        return sb.toString().trim();
    }

    /**
     * 格式化命令执行结果
     */
    private static String formatCommandResult(Map<String, Object> result) {
        // Non-string stdout or stderr counts as empty. A missing or non-numeric exitCode becomes
        // -1.
        String stdout = result.get("stdout") instanceof String s ? s : "";
        String stderr = result.get("stderr") instanceof String s ? s : "";
        Object exitCodeObj = result.get("exitCode");
        int exitCode = exitCodeObj instanceof Number n ? n.intValue() : -1;

        StringBuilder sb = new StringBuilder();
        if (!stdout.isBlank()) {
            // stdout is capped at 2,000 characters, with a truncation marker on its own line.
            sb.append(stdout.length() > 2000 ? stdout.substring(0, 2000) + "\n... (truncated)" : stdout);
        }
        if (!stderr.isBlank()) {
            if (!sb.isEmpty()) sb.append("\n");
            // stderr is capped at 500 characters and prefixed with [stderr]. The newline is added
            // only when stdout was written first.
            sb.append("[stderr] ").append(stderr.length() > 500 ? stderr.substring(0, 500) + "..." : stderr);
        }
        // With no output at all, exit code 0 reads as "(no output)". Any other code, including the
        // -1 default, reports a failure with that code.
        if (sb.isEmpty()) {
            sb.append(exitCode == 0 ? "(no output)" : "Command failed with exit code " + exitCode);
        }

        return sb.toString();
    }

    /**
     * 格式化数据导入结果
     *
     * 按结果中包含的字段区分导入的各个步骤，输出对应的文本。
     */
    private static String formatDataImport(Map<String, Object> result) {
        // The result's keys decide which import step is shown, tested in this order: sampleTable,
        // ddl, tableExists, taskId with importMode, progress, content. The first match wins, and
        // containsKey means a key with a null value still selects its branch.
        String message = (String) result.get("message");
        if (message == null) message = "";

        // 样例数据：输出已生成的样例表格文本
        if (result.containsKey("sampleTable")) {
            StringBuilder sb = new StringBuilder();
            sb.append("📊 ").append(message).append("\n\n");
            String sampleTable = (String) result.get("sampleTable");
            if (sampleTable != null && !sampleTable.isBlank()) {
                sb.append(sampleTable);
            }
            return sb.toString();
        }

        // 建表语句：输出 SQL 代码块
        if (result.containsKey("ddl")) {
            String ddl = (String) result.get("ddl");
            StringBuilder sb = new StringBuilder();
            sb.append("📝 ").append(message).append("\n\n");
            if (ddl != null && !ddl.isBlank()) {
                sb.append("```sql\n").append(ddl).append("\n```");
            }
            return sb.toString();
        }

        // 表结构信息：输出表是否存在及列信息
        if (result.containsKey("tableExists")) {
            Boolean exists = (Boolean) result.get("tableExists");
            StringBuilder sb = new StringBuilder();
            // Only an explicit TRUE gets the check mark. FALSE or null gets the info icon.
            sb.append(Boolean.TRUE.equals(exists) ? "✅ " : "ℹ️ ").append(message).append("\n");
            // 附加 schema 信息（Markdown 表格）
            Object schemaObj = result.get("tableSchema");
            // The column grid is added only for a non-empty list. Non-map entries in the list are
            // skipped.
            if (schemaObj instanceof List<?> schemaList && !schemaList.isEmpty()) {
                sb.append("\n| 列名 | 类型 | 备注 |\n| --- | --- | --- |\n");
                for (Object col : schemaList) {
                    if (col instanceof Map<?, ?> colMap) {
                        sb.append("| ").append(stringValue(colMap.get("name"))).append(" | ")
                            .append(stringValue(colMap.get("type"))).append(" | ")
                            .append(stringValue(colMap.get("comment"))).append(" |\n");
                    }
                }
            }
            String warning = (String) result.get("compatibilityWarning");
            // The compatibility warning is appended last, on its own line, when present.
            if (warning != null) {
                sb.append("\n⚠️ ").append(warning);
            }
            return sb.toString();
        }

        // 导入中：显示任务状态
        if (result.containsKey("taskId") && result.containsKey("importMode")) {
            StringBuilder sb = new StringBuilder();
            sb.append("🚀 ").append(message).append("\n");
            String targetTable = (String) result.get("targetTable");
            String importMode = (String) result.get("importMode");
            if (targetTable != null) sb.append("- 目标表: `").append(targetTable).append("`\n");
            if (importMode != null) sb.append("- 导入模式: ").append(importMode).append("\n");
            return sb.toString();
        }

        // 导入进度
        if (result.containsKey("progress")) {
            Object progressObj = result.get("progress");
            String status = (String) result.get("status");
            StringBuilder sb = new StringBuilder();
            // completed and failed get fixed headings, and failed adds errorMessage when present.
            // Other statuses show the message. Example: status "running", message "导入中", progress
            // 40, table t gives "⏳ 导入中\n- 目标表: `t`\n- 进度: 40%".
            if ("completed".equals(status)) {
                sb.append("✅ 导入完成");
            } else if ("failed".equals(status)) {
                sb.append("❌ 导入失败");
                String error = (String) result.get("errorMessage");
                if (error != null) sb.append(": ").append(error);
            } else {
                sb.append("⏳ ").append(message);
            }
            String targetTable = (String) result.get("targetTable");
            if (targetTable != null) sb.append("\n- 目标表: `").append(targetTable).append("`");
            if (progressObj != null) sb.append("\n- 进度: ").append(progressObj).append("%");
            return sb.toString();
        }

        // 读取文件
        if (result.containsKey("content")) {
            String content = (String) result.get("content");
            String fileName = (String) result.get("fileName");
            // Cast to Integer, so a Long totalLines would throw ClassCastException.
            Integer totalLines = (Integer) result.get("totalLines");
            StringBuilder sb = new StringBuilder();
            sb.append("📄 ").append(fileName != null ? fileName : "文件内容");
            if (totalLines != null) sb.append(" (").append(totalLines).append(" 行)");
            sb.append("\n\n");
            if (content != null) {
                // File content is capped at its first 2,000 characters, with a truncation marker.
                if (content.length() > 2000) {
                    sb.append(content, 0, 2000).append("\n... (已截断)");
                } else {
                    sb.append(content);
                }
            }
            return sb.toString();
        }

        // 默认：返回消息文本
        return !message.isBlank() ? message : formatDefault(result);
    }

    /**
     * 默认格式化
     */
    private static String formatDefault(Map<String, Object> result) {
        // Tries message, then result, then data, and returns the first non-null one's toString.
        Object message = result.get("message");
        if (message != null) {
            return message.toString();
        }

        Object data = result.get("result");
        if (data != null) {
            return data.toString();
        }

        Object dataField = result.get("data");
        if (dataField != null) {
            return dataField.toString();
        }

        // 最后的兜底
        return "```json\n" + result.toString() + "\n```";
    }

    /**
     * 为 LLM 简化结果
     *
     * 用于将工具执行结果注入回 LLM 上下文时使用，减少 token 消耗。
     * 返回简洁的纯文本摘要。
     *
     * @param toolName 工具名称
     * @param result 执行结果
     * @return 简化的文本摘要
     */
    public static String summarizeForLLM(String toolName, Map<String, Object> result) {
        // Uses a 300-character cap for the generic fallback branch.
        return summarizeForLLM(toolName, result, 300);
    }

    /**
     * maxChars affects only the final generic branch. The listTables, getMultiTableSchema and
     * executeQuery branches ignore it.
     */
    public static String summarizeForLLM(String toolName, Map<String, Object> result, int maxChars) {
        if (result == null) {
            return "无数据";
        }

        Boolean success = (Boolean) result.get("success");
        // Unlike format, only a String error or, for a Boolean error, errorMessage is used. Any
        // other error shape reads as "未知错误".
        if (Boolean.FALSE.equals(success)) {
            Object errorObj = result.get("error");
            String errorStr = (errorObj instanceof String) ? (String) errorObj : null;
            if (errorStr == null && errorObj instanceof Boolean) {
                errorStr = (String) result.get("errorMessage");
            }
            return "失败: " + (errorStr != null ? errorStr : "未知错误");
        }

        // listTables: 提取表名列表
        if ("listTables".equals(toolName) && result.get("tables") instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> tables = (List<Map<String, Object>>) result.get("tables");
            StringBuilder sb = new StringBuilder();
            sb.append("找到 ").append(tables.size()).append(" 张表: ");
            for (int i = 0; i < Math.min(tables.size(), 10); i++) {
                sb.append(tables.get(i).get("name"));
                if (i < tables.size() - 1) sb.append(", ");
            }
            if (tables.size() > 10) sb.append("...");
            return sb.toString();
        }

        // getMultiTableSchema: 提取表名列表
        if ("getMultiTableSchema".equals(toolName) && result.get("schemas") instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> schemas = (Map<String, Object>) result.get("schemas");
            StringBuilder sb = new StringBuilder();
            sb.append("批量获取了 ").append(schemas.size()).append(" 张表结构: ");
            int i = 0;
            for (String tName : schemas.keySet()) {
                sb.append(tName);
                if (i < schemas.size() - 1) sb.append(", ");
                i++;
            }
            return sb.toString();
        }

        // executeQuery: 提取行数和关键信息（优先使用 QueryAnswerSummarizer 生成有意义的摘要）
        if ("executeQuery".equals(toolName)) {
            // Cast to Integer, so a Long rowCount throws ClassCastException here.
            Integer rowCount = (Integer) result.get("rowCount");
            Object rowsObj = result.get("rows");
            String sql = result.get("sql") instanceof String s ? s : null;

            // 尝试使用 QueryAnswerSummarizer 对聚合/分组查询生成有意义的摘要
            if (rowsObj instanceof List<?> rowsList) {
                String agg = com.mivelor.server.agent.core.sql.QueryAnswerSummarizer.summarize(sql, rowsList, rowCount);
                if (agg != null) return agg;
            }

            return rowCount != null ? "查询返回 " + rowCount + " 行" : "查询完成";
        }

        // 默认：返回简短文本摘要（根据调用方传入的 maxChars 控制长度）
        String json = result.toString();
        if (json.length() > maxChars) {
            return json.substring(0, maxChars) + "...";
        }
        return json;
    }

    /**
     * 将工具执行结果格式化为注入 LLM 上下文的文本。
     *
     * 根据结果大小自适应控制注入内容量，减少 token 消耗：
     * - 提取 columns、rowCount、统计摘要和部分数据行
     *
     * @param result 执行结果
     * @return 供 LLM 消费的完整文本
     */
    public static String formatForLLM(Object result) {
        // Uses the 6,000-character default budget.
        return formatForLLM(result, MAX_RESULT_CHARS);
    }

    /**
     * 带自定义字符数预算的格式化方法。
     *
     * @param result   执行结果
     * @param maxChars 最大字符数（实际截断时会在此基础上做智能裁剪）
     * @return 供 LLM 消费的完整文本
     */
    public static String formatForLLM(Object result, int maxChars) {
        // 安全检查：防止预算过低
        int budget = Math.max(MIN_BUDGET_CHARS, Math.min(maxChars, MAX_BUDGET_CHARS));
        // The full text is built first and only then cut, so the key-based branches never see the
        // budget.
        String formatted = formatForLLMInternal(result);
        return truncateWithHeadTail(formatted, budget);
    }

    /**
     * 智能截断：保留头部（60%）和尾部（30%），在中间省略（10%缓冲）。
     * 头部包含 schema 和首批数据，尾部包含统计摘要和最后批次数据。
     */
    private static String truncateWithHeadTail(String text, int maxChars) {
        // Text that already fits, or null, is returned unchanged.
        if (text == null || text.length() <= maxChars) return text;

        // The head gets 60% and the tail 30% of the budget, leaving room for the omission marker.
        // Example: budget 6,000 gives a 3,600-character head and an 1,800-character tail.
        int headSize = (int) (maxChars * 0.6);
        int tailSize = (int) (maxChars * 0.3);

        // 在换行符边界处截断头部（避免把一行数据截断一半）
        String head = text.substring(0, headSize);
        String tail = text.substring(text.length() - tailSize);

        // 头部在最后一个换行符处截断
        int headEnd = head.lastIndexOf('\n');
        // The head is cut back to its last newline only when that newline lies in the head's
        // second half. Example: headSize 3,600 with the last newline at 1,500 keeps the mid-line
        // cut rather than dropping over half the head.
        if (headEnd > headSize / 2) head = head.substring(0, headEnd);

        // 尾部从第一个换行符开始
        int tailStart = tail.indexOf('\n');
        // The tail skips its first partial line only when the first newline lies within the tail's
        // first half and is not at position 0.
        if (tailStart > 0 && tailStart < tailSize / 2) tail = tail.substring(tailStart + 1);

        // 计算截断掉的行数
        int totalLines = countLines(text);
        int headLines = countLines(head);
        int tailLines = countLines(tail);
        // omittedLines comes from total, head and tail line counts. Each piece counts its partial
        // first or last line as a whole line, so the figure is approximate.
        int omittedLines = totalLines - headLines - tailLines;

        return head + "\n\n... （已省略 " + omittedLines + " 行，总计 " + totalLines
            + " 行。如需完整数据请用 LIMIT 限制查询行数）...\n\n" + tail;
    }

    /**
     * Counts newlines plus one. "" gives 0, "a" gives 1 and "a\n" gives 2.
     */
    private static int countLines(String text) {
        if (text == null || text.isEmpty()) return 0;
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') count++;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static String formatForLLMInternal(Object result) {
        // A Map is classified by its keys, in this order: failure, tables, query
        // (rowCount+columns, not a snippet), schema (columns without rowCount),
        // schemas+tableCount, matches+count, snippet execution, partitions+table, batch keys,
        // generic JSON. Earlier branches win, so adding a key to a result can change how it is
        // rendered.
        if (result == null) return "无数据";

        // 处理 Map 类型
        if (result instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) result;

            // 检查是否是工具执行结果
            Boolean success = (Boolean) map.get("success");
            // Failures read the same way as in summarizeForLLM: a String error, or errorMessage
            // when error is a Boolean.
            if (Boolean.FALSE.equals(success)) {
                Object errorObj = map.get("error");
                String errorStr = (errorObj instanceof String) ? (String) errorObj : null;
                if (errorStr == null && errorObj instanceof Boolean) {
                    errorStr = (String) map.get("errorMessage");
                }
                return "失败: " + (errorStr != null ? errorStr : "未知错误");
            }

            // 智能识别结果类型
            if (map.containsKey("tables")) {
                // listTables 结果（最多列出 20 张表）
                List<Map<String, Object>> tables = (List<Map<String, Object>>) map.get("tables");
                StringBuilder sb = new StringBuilder();
                sb.append("找到 ").append(tables.size()).append(" 张表: ");
                // Names at most 20 tables, and adds "..." when there are more.
                for (int i = 0; i < Math.min(tables.size(), 20); i++) {
                    Map<String, Object> t = tables.get(i);
                    sb.append(t.get("name"));
                    if (i < tables.size() - 1) sb.append(", ");
                }
                if (tables.size() > 20) sb.append("...");
                return sb.toString();
            }
            if (map.containsKey("rowCount") && map.containsKey("columns")
                && !(map.containsKey("snippetName") && map.containsKey("wasRewritten"))) {
                // executeQuery 结果 — 提取统计摘要 + 数据预览（不包含duration字段）
                Number rowCount = (map.get("rowCount") instanceof Number) ? (Number) map.get("rowCount") : null;
                Object columnsObj = map.get("columns");
                Object rowsObj = map.get("rows");
                String sqlForSummary = map.get("sql") instanceof String ? (String) map.get("sql") : null;

                StringBuilder sb = new StringBuilder();
                // 对聚合/分组查询生成有意义的摘要
                String aggSummary = null;
                // An aggregate summary from QueryAnswerSummarizer replaces the generic "查询成功" line
                // when it returns non-null.
                if (rowsObj instanceof List<?> rowsForAgg) {
                    aggSummary = com.mivelor.server.agent.core.sql.QueryAnswerSummarizer.summarize(sqlForSummary, rowsForAgg, rowCount != null ? rowCount.intValue() : null);
                }

                if (aggSummary != null) {
                    sb.append(aggSummary).append("\n");
                } else {
                    sb.append("查询成功，返回 ").append(rowCount != null ? rowCount.intValue() : 0).append(" 行数据。\n");
                }

                // 列信息（最多显示 10 列）
                if (columnsObj instanceof List) {
                    List<?> columns = (List<?>) columnsObj;
                    if (!columns.isEmpty()) {
                        sb.append("列: ");
                        for (int i = 0; i < Math.min(columns.size(), 10); i++) {
                            Object col = columns.get(i);
                            if (col instanceof Map) {
                                sb.append(((Map<String, Object>) col).get("name"));
                            } else {
                                sb.append(col);
                            }
                            if (i < columns.size() - 1) sb.append(", ");
                        }
                        if (columns.size() > 10) sb.append("...");
                        sb.append("\n");
                    }
                }

                // 数据质量警告：如果某些列全为 NULL，特别标注，防止 LLM 据此得出错误结论
                if (columnsObj instanceof List && rowsObj instanceof List) {
                    String dataQualityNote = detectAllNullColumns((List<?>) columnsObj, (List<?>) rowsObj);
                    if (dataQualityNote != null) {
                        sb.append(dataQualityNote);
                    }
                }

                // 数据预览（渐进式展开：小结果全显示，大结果省略中间部分）
                if (rowsObj instanceof List) {
                    List<?> rows = (List<?>) rowsObj;
                    int dataRowCount = rows.size();

                    if (dataRowCount == 0) {
                        sb.append("无数据行\n");
                    } else if (dataRowCount <= 20) {
                        // ≤20行：全部展示，不丢失任何数据
                        sb.append("数据预览 (全部 ").append(dataRowCount).append(" 行):\n");
                        for (Object row : rows) {
                            if (row instanceof Map) {
                                // Map rows are printed as their values only, with keys dropped,
                                // and long blob-like strings replaced by a length marker.
                                sb.append("  ").append(filterBlobFromRow((Map<?, ?>) row)).append("\n");
                            } else {
                                sb.append("  ").append(row).append("\n");
                            }
                        }
                    } else if (dataRowCount <= 100) {
                        // 21-100行：前15 + 后5，中间提示省略
                        sb.append("数据预览 (共 ").append(dataRowCount).append(" 行，展示前15+后5):\n");
                        for (int i = 0; i < Math.min(15, dataRowCount); i++) {
                            Object row = rows.get(i);
                            if (row instanceof Map) {
                                sb.append("  ").append(filterBlobFromRow((Map<?, ?>) row)).append("\n");
                            } else {
                                sb.append("  ").append(row).append("\n");
                            }
                        }
                        sb.append("  ...\n");
                        // Example: 30 rows print indexes 0–14, then "...", then 25–29. The max
                        // with 15 keeps the two ranges from overlapping.
                        for (int i = Math.max(dataRowCount - 5, 15); i < dataRowCount; i++) {
                            Object row = rows.get(i);
                            if (row instanceof Map) {
                                sb.append("  ").append(filterBlobFromRow((Map<?, ?>) row)).append("\n");
                            } else {
                                sb.append("  ").append(row).append("\n");
                            }
                        }
                    } else {
                        // >100行：前10 + 后5 + 基础统计，避免过长
                        sb.append("数据预览 (共 ").append(dataRowCount).append(" 行，展示前10+后5+统计):\n");
                        // This branch runs only above 100 rows, so indexes 0–9 and the last five
                        // always exist.
                        for (int i = 0; i < 10; i++) {
                            Object row = rows.get(i);
                            if (row instanceof Map) {
                                sb.append("  ").append(filterBlobFromRow((Map<?, ?>) row)).append("\n");
                            } else {
                                sb.append("  ").append(row).append("\n");
                            }
                        }
                        sb.append("  ...\n");
                        for (int i = dataRowCount - 5; i < dataRowCount; i++) {
                            Object row = rows.get(i);
                            if (row instanceof Map) {
                                sb.append("  ").append(filterBlobFromRow((Map<?, ?>) row)).append("\n");
                            } else {
                                sb.append("  ").append(row).append("\n");
                            }
                        }
                        // Stats come from computeBasicStats, which samples up to 200 rows of the
                        // full list, not only the previewed rows.
                        sb.append(computeBasicStats(rows));
                    }
                }

                return sb.toString();
            }
            // Reached only when columns is present but rowCount is not, as in a table-schema
            // result. At most 10 columns are shown, as name(type).
            if (map.containsKey("columns") && !map.containsKey("rowCount")) {
                // getTableSchema 结果
                Object columnsObj = map.get("columns");
                String table = (String) map.get("table");
                StringBuilder sb = new StringBuilder();
                if (columnsObj instanceof List) {
                    List<?> columnsList = (List<?>) columnsObj;
                    // With no table name the line starts with "查询" instead of the table name.
                    sb.append(table != null ? "表 " + table : "查询")
                        .append(" 有 ").append(columnsList.size()).append(" 列: ");
                    for (int i = 0; i < Math.min(columnsList.size(), 10); i++) {
                        Object col = columnsList.get(i);
                        if (col instanceof Map) {
                            Map<String, Object> colMap = (Map<String, Object>) col;
                            sb.append(colMap.get("name")).append("(").append(colMap.get("type")).append(")");
                        } else if (col.getClass().getSimpleName().equals("ColumnInfo")) {
                            // 处理 ColumnInfo 对象
                            try {
                                Object name = col.getClass().getMethod("getName").invoke(col);
                                Object type = col.getClass().getMethod("getType").invoke(col);
                                sb.append(name).append("(").append(type).append(")");
                            } catch (Exception e) {
                                sb.append(String.valueOf(col));
                            }
                        } else {
                            sb.append(String.valueOf(col));
                        }
                        if (i < columnsList.size() - 1) sb.append(", ");
                    }
                    if (columnsList.size() > 10) sb.append("...");
                }
                return sb.toString();
            }
            // Unlike the 10-column cap above, every column of every table is listed here, so large
            // schemas rely on the outer truncation.
            if (map.containsKey("schemas") && map.containsKey("tableCount")) {
                // getMultiTableSchema 结果
                Map<String, Object> schemas = (Map<String, Object>) map.get("schemas");
                StringBuilder sb = new StringBuilder();
                sb.append("批量获取了 ").append(schemas.size()).append(" 张表结构:\n");
                for (Map.Entry<String, Object> entry : schemas.entrySet()) {
                    String tName = entry.getKey();
                    if (!(entry.getValue() instanceof Map)) continue;
                    Map<String, Object> schema = (Map<String, Object>) entry.getValue();
                    Object cols = schema.get("columns");
                    Object partCols = schema.get("partitionColumns");
                    sb.append("\n### ").append(tName);
                    if (cols instanceof List) {
                        List<Map<String, Object>> colList = (List<Map<String, Object>>) cols;
                        sb.append(" (").append(colList.size()).append(" 列): ");
                        for (int i = 0; i < colList.size(); i++) {
                            Map<String, Object> c = colList.get(i);
                            sb.append(c.get("name")).append("(").append(c.get("type")).append(")");
                            if (i < colList.size() - 1) sb.append(", ");
                        }
                    }
                    // Partition names are appended in brackets after the column list,
                    // comma-separated without spaces.
                    if (partCols instanceof List && !((List<?>) partCols).isEmpty()) {
                        List<Map<String, Object>> partList = (List<Map<String, Object>>) partCols;
                        sb.append(" [分区: ");
                        for (int i = 0; i < partList.size(); i++) {
                            sb.append(partList.get(i).get("name"));
                            if (i < partList.size() - 1) sb.append(",");
                        }
                        sb.append("]");
                    }
                    sb.append("\n");
                }
                Object failed = map.get("failedTables");
                if (failed instanceof List && !((List<?>) failed).isEmpty()) {
                    sb.append("\n失败: ").append(failed);
                }
                return sb.toString();
            }
            // Requires both matches and count. Full SQL bodies are included so the model can reuse
            // them. A non-list matches value throws ClassCastException.
            if (map.containsKey("matches") && map.containsKey("count")) {
                // searchSqlKnowledge 结果 — 携带完整 SQL 体和 rewriteHints
                List<?> matches = (List<?>) map.get("matches");
                if (matches == null || matches.isEmpty()) {
                    return "未找到匹配的 SQL 片段，建议走常规 schema 查询流程";
                }
                StringBuilder sb = new StringBuilder();
                sb.append("找到 ").append(matches.size()).append(" 个匹配的 SQL 片段:\n\n");
                for (Object m : matches) {
                    if (!(m instanceof Map<?, ?>)) continue;
                    Map<?, ?> mm = (Map<?, ?>) m;
                    sb.append("### ").append(mm.get("snippetName")).append(" (score=").append(mm.get("score")).append(")\n");
                    sb.append("ID: ").append(mm.get("id")).append("\n");
                    sb.append("来源: ").append(mm.get("filePath")).append("\n");
                    sb.append("匹配原因: ").append(mm.get("matchReason")).append("\n");
                    // The date-rewrite line appears only when rewriteHints is a map whose
                    // hasDateLiteral is TRUE, and it names the partition field.
                    if (mm.get("rewriteHints") instanceof Map<?, ?> hints
                        && Boolean.TRUE.equals(hints.get("hasDateLiteral"))) {
                        sb.append("日期改写: 支持（分区字段=")
                            .append(hints.get("partitionField")).append("）\n");
                    }
                    sb.append("```sql\n").append(mm.get("sql")).append("\n```\n\n");
                }
                return sb.toString();
            }
            // Snippet execution results are recognised by snippetName together with wasRewritten.
            // The plain query branch above skips such maps, so a snippet result that also has
            // rowCount and columns is rendered here.
            if (map.containsKey("snippetName") && map.containsKey("wasRewritten")) {
                // executeSqlSnippet 结果；注入完整执行产出，避免 LLM 只看到摘要后重发片段
                StringBuilder sb = new StringBuilder();
                // The snippet name, rewrite reason and source file come first, so the model sees
                // which snippet ran before its rows.
                sb.append("SQL 片段「").append(map.get("snippetName")).append("」已执行\n");
                // The rewrite reason is shown only when wasRewritten is exactly TRUE.
                if (Boolean.TRUE.equals(map.get("wasRewritten"))) {
                    sb.append("改写说明: ").append(map.get("rewriteReason")).append("\n");
                }
                sb.append("来源文件: ").append(map.get("sourceFile")).append("\n\n");

                // Row output needs both rowCount and columns. Without them only the header lines
                // above are returned.
                if (map.containsKey("rowCount") && map.containsKey("columns")) {
                    Number rowCount = (map.get("rowCount") instanceof Number) ? (Number) map.get("rowCount") : null;
                    Object rowsObj = map.get("rows");
                    String snippetSql = map.get("sql") instanceof String ? (String) map.get("sql") : null;

                    String snippetAgg = null;
                    if (rowsObj instanceof List<?> rowsForAgg) {
                        snippetAgg = com.mivelor.server.agent.core.sql.QueryAnswerSummarizer.summarize(snippetSql, rowsForAgg, rowCount != null ? rowCount.intValue() : null);
                    }
                    if (snippetAgg != null) {
                        sb.append(snippetAgg).append("\n");
                    } else {
                        sb.append("查询成功，返回 ").append(rowCount != null ? rowCount.intValue() : 0).append(" 行数据。\n");
                    }

                    // Rows use the same 20/100 thresholds as plain queries, but carry 1-based
                    // "行N:" labels, print whole rows without blob filtering, and get no all-null
                    // check.
                    if (rowsObj instanceof List<?> rows) {
                        if (!rows.isEmpty()) {
                            int dataRowCount = rows.size();
                            // 渐进式展开：与上面 executeQuery 保持一致
                            if (dataRowCount <= 20) {
                                for (int i = 0; i < dataRowCount; i++) {
                                    sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                                }
                            } else if (dataRowCount <= 100) {
                                for (int i = 0; i < Math.min(15, dataRowCount); i++) {
                                    sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                                }
                                sb.append("  ...\n");
                                for (int i = Math.max(dataRowCount - 5, 15); i < dataRowCount; i++) {
                                    sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                                }
                            } else {
                                for (int i = 0; i < 10; i++) {
                                    sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                                }
                                sb.append("  ...\n");
                                for (int i = dataRowCount - 5; i < dataRowCount; i++) {
                                    sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                                }
                                sb.append(computeBasicStats(rows));
                            }
                        }
                    }
                }

                return sb.toString();
            }
            // Every partition spec is listed, with no cap. The table value is cast to String and
            // partitions to List without checks.
            if (map.containsKey("partitions") && map.containsKey("table")) {
                // getTablePartitions 结果
                String table = (String) map.get("table");
                List<?> parts = (List<?>) map.get("partitions");
                StringBuilder sb = new StringBuilder();
                sb.append("表 ").append(table).append(" 共有 ").append(parts.size()).append(" 个分区:\n");
                for (Object p : parts) {
                    if (p instanceof Map) {
                        sb.append("  ").append(((Map<?, ?>) p).get("spec")).append("\n");
                    }
                }
                return sb.toString();
            }

            // 多个工具的批量执行结果（键形如 name_1）
            if (map.keySet().stream().anyMatch(k -> k.matches("\\w+_\\d+"))) {
                StringBuilder sb = new StringBuilder();
                // The count is the map's size, so it includes every key, even ones without the
                // suffix.
                sb.append("并行执行了 ").append(map.size()).append(" 个工具:\n\n");
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    sb.append("### ").append(entry.getKey()).append("\n");
                    // Each sub-result goes back through formatForLLM, so each is classified,
                    // clamped and truncated on its own budget.
                    sb.append(formatForLLM(entry.getValue())).append("\n\n");
                }
                return sb.toString();
            }

            // 通用简洁 JSON - 500字符截断
            try {
                // Unrecognised maps are serialized as JSON and capped at 500 characters. If
                // serialization fails, Map.toString is used with no cap.
                String json = objectMapper.writeValueAsString(map);
                return json.length() <= 500 ? json : json.substring(0, 500) + "...";
            } catch (Exception e) {
                return String.valueOf(map);
            }
        }

        // 基础类型直接转字符串
        return String.valueOf(result);
    }

    /**
     * 从工具执行结果中提取前端可展示的结构化数据
     *
     * 新增工具只需在此方法中添加处理逻辑。
     *
     * @param toolName 工具名称
     * @param result 执行结果
     * @return 前端展示对象，如果无特殊需要返回 null
     */
    public static AgentDisplay formatDisplay(String toolName, Map<String, Object> result) {
        // Returns null when the front end should get no structured block.
        if (result == null) {
            return null;
        }

        // 检查是否是工具执行结果
        Boolean success = (Boolean) result.get("success");
        // Any failed result becomes an error display, regardless of tool name.
        if (Boolean.FALSE.equals(success)) {
            return formatErrorDisplay(result);
        }

        // toolName must not be null, because the string switch throws NullPointerException on
        // null.
        return switch (toolName) {
            case "listTables" -> formatListTablesDisplay(result);
            case "getMultiTableSchema" -> formatMultiSchemaDisplay(result);
            case "getTablePartitions" -> formatPartitionsDisplay(result);
            case "executeQuery" -> formatQueryDisplay(result);
            // The auxiliary data-source formatter gets the first try. If it yields nothing, an
            // object-content payload is shown as text. Otherwise an OSS display is built only when
            // one of the listed keys is present.
            case "auxDataSource" -> {
                AgentDisplay aux = formatAuxDataSourceDisplay(result);
                if (aux != null) yield aux;
                // 对象内容载荷 {bucket,key,sizeBytes...} 没有 sql/entries/rows，
                // 否则会落到默认的 "操作完成" 卡片；这里直接展示文件内容（文本预览）
                if (result.get("bucket") instanceof String && result.get("key") instanceof String key
                        && result.containsKey("sizeBytes")) {
                    // The payload is a copy, so replacing content below leaves the caller's result
                    // map unchanged.
                    Map<String, Object> payload = new LinkedHashMap<>(result);
                    StringBuilder md = new StringBuilder();
                    // A missing size gives -1, and the size text is then omitted.
                    long size = result.get("sizeBytes") instanceof Number n ? n.longValue() : -1L;
                    if (size >= 0) md.append("大小 ").append(humanSize(size));
                    if (result.get("contentType") instanceof String ct && !ct.isBlank()) md.append(" · 类型 ").append(ct);
                    if (result.get("lastModifiedMs") instanceof Number lm) {
                        // The modification time is shown in the server's default time zone as
                        // yyyy-MM-dd HH:mm.
                        md.append(" · 更新 ").append(java.time.Instant.ofEpochMilli(lm.longValue())
                                .atZone(java.time.ZoneId.systemDefault()).toLocalDateTime()
                                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                    }
                    if (Boolean.TRUE.equals(result.get("truncated"))) md.append(" · 内容截断");
                    if (result.get("content") instanceof String text && !text.isBlank()) {
                        // The object text is capped at 4,000 characters inside a plain code fence,
                        // with a truncation marker.
                        md.append("\n\n```\n").append(text.length() > 4000 ? text.substring(0, 4000) + "\n…(截断)" : text).append("\n```");
                    }
                    // The content key now holds the Markdown summary plus preview, not the raw
                    // object text.
                    payload.put("content", md.toString());
                    yield new AgentDisplay(com.mivelor.server.agent.core.protocol.AgentDisplayKind.TEXT.wireName(),
                        "OSS 对象 · " + key, payload);
                }
                yield (result.containsKey("entries") || result.containsKey("buckets")
                    || result.containsKey("sampleRows") || result.containsKey("sql")
                    || result.containsKey("ddl"))
                    ? formatOssDataSourceDisplay(result) : null;
            }
            case "generateChart" -> formatChartDisplay(result);
            case "saveReport" -> formatReportDisplay(result);
            // The whole result map is passed through as the payload, with no title.
            case "memoryKnowledge" -> new AgentDisplay(
                    com.mivelor.server.agent.core.protocol.AgentDisplayKind.TEXT.wireName(), null, result);
            case "searchSqlKnowledge" -> formatSnippetSearchDisplay(result);
            case "executeSqlSnippet" -> formatSnippetExecuteDisplay(result);
            case "executeCommand" -> formatCommandDisplay(result);
            case "computeEvidence" -> formatEvidenceDisplay(result);
            case "prepareEvidence" -> formatEvidenceDisplay(result);
            case "computeExpertEvidence" -> formatEvidenceDisplay(result);
            case "renderUI" -> formatRenderUIDisplay(result);
            case "dataImport" -> formatDataImportDisplay(result);
            // A string displayKind in the result picks the display type. Otherwise the
            // research-progress kind is used.
            case "deepResearch" -> {
                // 按 result.displayKind 分流，缺省为 research_progress
                Object dk = result.get("displayKind");
                String type = dk instanceof String s ? s : com.mivelor.server.agent.core.protocol.AgentDisplayKind.RESEARCH_PROGRESS.wireName();
                yield new AgentDisplay(type, null, result);
            }
            case "image" -> {
                // image 族按 result.displayKind 分流，缺省为 image；payload 原样透传
                Object dk = result.get("displayKind");
                String type = dk instanceof String s ? s : com.mivelor.server.agent.core.protocol.AgentDisplayKind.IMAGE.wireName();
                yield new AgentDisplay(type, null, result);
            }
            case "generateVideo" -> {
                Object dk = result.get("displayKind");
                String type = dk instanceof String s ? s : com.mivelor.server.agent.core.protocol.AgentDisplayKind.VIDEO.wireName();
                yield new AgentDisplay(type, null, result);
            }
            // aigc, code and semanticPack produce a display only when the result names its own
            // displayKind. Otherwise they produce none.
            case "aigc" -> {
                Object dk = result.get("displayKind");
                yield dk instanceof String s ? new AgentDisplay(s, null, result) : null;
            }
            case "code" -> {
                Object dk = result.get("displayKind");
                yield dk instanceof String s ? new AgentDisplay(s, null, result) : null;
            }
            case "semanticPack" -> {
                Object dk = result.get("displayKind");
                yield dk instanceof String s ? new AgentDisplay(s, null, result) : null;
            }
            case "finish" -> null; // 完成信号不需要前端展示
            default -> null; // 其他工具默认不返回展示数据
        };
    }

    /**
     * listTables 结果 → 表格展示
     */
    private static AgentDisplay formatListTablesDisplay(Map<String, Object> result) {
        // Returns null for a missing, non-list or empty table list, so no empty grid is shown.
        Object tablesObj = result.get("tables");
        if (!(tablesObj instanceof List<?> tables)) {
            return null;
        }
        if (tables.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object table : tables) {
            // Map elements contribute their name. Other elements are used as the name themselves,
            // so a plain list of strings also works.
            if (table instanceof Map<?, ?> map) {
                rows.add(Map.of("表名", stringValue(map.get("name"))));
                continue;
            }
            rows.add(Map.of("表名", stringValue(table)));
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        // A single STRING column. rowCount and totalRows are equal because every table becomes one
        // row.
        payload.put("columns", List.of(Map.of("name", "表名", "type", "STRING")));
        payload.put("rows", rows);
        payload.put("rowCount", tables.size());
        payload.put("totalRows", tables.size());
        return AgentDisplay.table("项目表列表 (" + tables.size() + " 张表)", payload);
    }

    /**
     * Uses 1,024-based units. Example: 1,023 gives "1023 B", 1,536 gives "1.5 KB" and
     * 3,221,225,472 gives "3.00 GB". String.format uses the default locale, so the decimal
     * separator can vary.
     */
    private static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / 1024.0 / 1024);
        return String.format("%.2f GB", bytes / 1024.0 / 1024 / 1024);
    }

    /**
     * Turns null into "" so callers can call isBlank or trim without a null check.
     */
    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * getMultiTableSchema 结果 → multi_schema 数据
     */
    private static AgentDisplay formatMultiSchemaDisplay(Map<String, Object> result) {
        // Returns null unless schemas is a map. Each map entry becomes one table entry, and
        // non-map values are skipped.
        Object schemasObj = result.get("schemas");
        if (!(schemasObj instanceof Map<?, ?>)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> schemas = (Map<String, Object>) schemasObj;

        List<Map<String, Object>> tableList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : schemas.entrySet()) {
            if (!(entry.getValue() instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> schema = (Map<String, Object>) entry.getValue();

            Map<String, Object> tableInfo = new LinkedHashMap<>();
            tableInfo.put("tableName", entry.getKey());
            // 表注释：只有非空时才放进 payload
            Object tableComment = schema.get("tableComment");
            // The comment key is added only for a non-blank String tableComment.
            if (tableComment instanceof String s && !s.isBlank()) {
                tableInfo.put("comment", s);
            }
            // columns is copied as is and may be null. isPartitioned is normalized to a plain
            // boolean.
            tableInfo.put("columns", schema.get("columns"));
            if (schema.get("partitionColumns") instanceof List) {
                tableInfo.put("partitionColumns", schema.get("partitionColumns"));
            }
            tableInfo.put("isPartitioned", Boolean.TRUE.equals(schema.get("isPartitioned")));
            tableList.add(tableInfo);
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("tables", tableList);
        // tableCount counts the entries actually built, not the tool-reported tableCount.
        payload.put("tableCount", tableList.size());
        if (result.get("failedTables") instanceof List) {
            payload.put("failedTables", result.get("failedTables"));
        }
        return new AgentDisplay("multi_schema", "批量表结构 (" + tableList.size() + " 张表)", payload);
    }

    /**
     * renderUI 工具 → render_ui 类型 AgentDisplay
     */
    private static AgentDisplay formatRenderUIDisplay(Map<String, Object> result) {
        // Copies only five known keys. containsKey means a key present with a null value is still
        // copied. No title is set.
        AgentDisplay display = new AgentDisplay();
        display.setType("render_ui");

        Map<String, Object> payload = new LinkedHashMap<>();
        if (result.containsKey("spec")) {
            payload.put("spec", result.get("spec"));
        }
        if (result.containsKey("vizTitle")) {
            payload.put("vizTitle", result.get("vizTitle"));
        }
        if (result.containsKey("waitForInput")) {
            payload.put("waitForInput", result.get("waitForInput"));
        }
        if (result.containsKey("confirmationId")) {
            payload.put("confirmationId", result.get("confirmationId"));
        }
        if (result.containsKey("sessionId")) {
            payload.put("sessionId", result.get("sessionId"));
        }

        display.setPayload(payload);
        return display;
    }

    /**
     * dataImport 各步骤 → 前端结构化展示
     *
     * 文本摘要由 formatDataImport() 单独处理。
     */
    private static AgentDisplay formatDataImportDisplay(Map<String, Object> result) {
        // 预览 → Table
        if (result.containsKey("sampleData")) {
            // The first inner list is the header row. At most 10 data rows (indexes 1–10) are
            // shown. Example: 25 lists give 10 shown rows and totalRows 24.
            Object sampleDataObj = result.get("sampleData");
            if (sampleDataObj instanceof List<?> sampleData && !sampleData.isEmpty()) {
                // The header and each row are cast to List, so other element types throw
                // ClassCastException.
                List<Object> headers = (List<Object>) sampleData.get(0);
                List<Map<String, Object>> columns = new ArrayList<>();
                for (Object h : headers) {
                    columns.add(Map.of("name", String.valueOf(h), "type", "STRING"));
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (int i = 1; i < Math.min(sampleData.size(), 11); i++) {
                    List<Object> row = (List<Object>) sampleData.get(i);
                    Map<String, Object> rowMap = new LinkedHashMap<>();
                    // Cells beyond the header are dropped, short rows yield fewer keys, and null
                    // cells become "".
                    for (int j = 0; j < Math.min(row.size(), headers.size()); j++) {
                        rowMap.put(String.valueOf(headers.get(j)), row.get(j) != null ? row.get(j) : "");
                    }
                    rows.add(rowMap);
                }
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("columns", columns);
                payload.put("rows", rows);
                payload.put("rowCount", rows.size());
                payload.put("totalRows", sampleData.size() - 1);
                String fileName = (String) result.get("fileName");
                return AgentDisplay.table("文件预览" + (fileName != null ? ": " + fileName : ""), payload);
            }
        }

        // 建表语句 → Markdown 代码块
        if (result.containsKey("ddl")) {
            String ddl = (String) result.get("ddl");
            if (ddl != null && !ddl.isBlank()) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("content", "```sql\n" + ddl + "\n```");
                String targetTable = (String) result.get("targetTable");
                return AgentDisplay.markdown("建表语句" + (targetTable != null ? ": " + targetTable : ""), payload);
            }
        }

        // 表结构 → Table
        if (result.containsKey("tableSchema")) {
            Object schemaObj = result.get("tableSchema");
            if (schemaObj instanceof List<?> schemaList && !schemaList.isEmpty()) {
                // Fixed three-column grid. Each map entry in tableSchema supplies name, type and
                // comment as strings.
                List<Map<String, Object>> columns = List.of(
                    Map.of("name", "列名", "type", "STRING"),
                    Map.of("name", "类型", "type", "STRING"),
                    Map.of("name", "备注", "type", "STRING")
                );
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object col : schemaList) {
                    if (col instanceof Map<?, ?> colMap) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("列名", stringValue(colMap.get("name")));
                        row.put("类型", stringValue(colMap.get("type")));
                        row.put("备注", stringValue(colMap.get("comment")));
                        rows.add(row);
                    }
                }
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("columns", columns);
                payload.put("rows", rows);
                payload.put("rowCount", rows.size());
                String targetTable = (String) result.get("targetTable");
                return AgentDisplay.table("表结构" + (targetTable != null ? ": " + targetTable : ""), payload);
            }
        }

        // No step produced displayable data, so the front end gets no block.
        return null;
    }

    /**
     * 错误结果 → error 类型
     */
    private static AgentDisplay formatErrorDisplay(Map<String, Object> result) {
        // Each field is cast to String. Only non-null fields enter the payload, and
        // sqlFixSuggestion is renamed to suggestion.
        String errorCode = (String) result.get("errorCode");
        String errorMessage = (String) result.get("errorMessage");
        String suggestion = (String) result.get("sqlFixSuggestion");
        String sql = (String) result.get("sql");

        Map<String, Object> payload = new LinkedHashMap<>();
        if (errorCode != null) payload.put("errorCode", errorCode);
        if (errorMessage != null) payload.put("errorMessage", errorMessage);
        if (suggestion != null) payload.put("suggestion", suggestion);
        if (sql != null) payload.put("sql", sql);

        return AgentDisplay.error("执行失败", payload);
    }

    /**
     * getTablePartitions 结果 → partitions 类型
     */
    private static AgentDisplay formatPartitionsDisplay(Map<String, Object> result) {
        // The partitions list is passed through unchanged. A null table name gives an empty title.
        Object partitionsObj = result.get("partitions");
        String tableName = (String) result.get("table");

        if (!(partitionsObj instanceof List<?>)) {
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("table", tableName);
        payload.put("partitions", partitionsObj);
        payload.put("partitionCount", ((List<?>) partitionsObj).size());

        return AgentDisplay.partitions(tableName != null ? tableName : "", payload);
    }

    /**
     * executeQuery 结果 → 优先返回 table 结构化展示
     */
    private static AgentDisplay formatQueryDisplay(Map<String, Object> result) {
        // A table display needs type "query_result" and list-valued columns and rows. Anything
        // else returns null.
        String type = (String) result.get("type");
        if ("query_result".equals(type)) {
            Object columnsObj = result.get("columns");
            Object rowsObj = result.get("rows");
            Number rowCount = (result.get("rowCount") instanceof Number) ? (Number) result.get("rowCount") : null;
            String logviewUrl = (String) result.get("logviewUrl");
            String sql = (String) result.get("sql");

            if (columnsObj instanceof List && rowsObj instanceof List) {
                String connectionId = (String) result.get("connectionId");
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("columns", columnsObj);
                payload.put("rows", rowsObj);
                // rowCount falls back to the number of rows when the tool did not report a numeric
                // count.
                payload.put("rowCount", rowCount != null ? rowCount : ((List<?>) rowsObj).size());
                if (logviewUrl != null) payload.put("logviewUrl", logviewUrl);
                if (sql != null) payload.put("sql", sql);
                if (connectionId != null) payload.put("connectionId", connectionId);
                // 结果集引用 resultRef
                Object resultRef = result.get("resultRef");
                if (resultRef != null) payload.put("resultRef", resultRef);
                Object durationObj = result.get("duration");
                // A numeric duration is normalized to long. A non-numeric one is left out.
                if (durationObj instanceof Number) payload.put("duration", ((Number) durationObj).longValue());

                AgentDisplay display = AgentDisplay.table("查询结果", payload);
                // The open-URL action is attached only for a non-empty LogView URL, while the
                // logviewUrl key is added for any non-null value.
                if (logviewUrl != null && !logviewUrl.isEmpty()) {
                    display.setActions(List.of(
                        Map.of("type", "open_url", "label", "查看 LogView", "url", logviewUrl)
                    ));
                }
                return display;
            }
        }
        return null;
    }

    /**
     * OSS 数据源结果 → 按字段语义判分到最合适的 UI 块
     * - columns+sampleRows → Table（列名 + 推断类型）
     * - entries            → Table（对象列表）
     * - buckets            → Table（桶列表）
     * - connections        → Table（连接列表）
     * 其它 → OSS Markdown 卡片（"操作完成"）
     */
    private static AgentDisplay formatOssDataSourceDisplay(Map<String, Object> result) {
        // Checks shapes in order: file sampling, object entries, buckets, connections, then a
        // fallback card. The first match wins.
        Object bucketsObj = result.get("buckets");
        Object entriesObj = result.get("entries");
        Object connectionsObj = result.get("connections");
        Object columnsObj = result.get("columns");

        // ── 文件采样 → Table + 推断类型信息 ──
        // 采样结果返回 columns+sampleRows(=示例行数整数) 而非 rows 列表
        if (columnsObj instanceof List && result.get("sampleRows") instanceof Number) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object c : (List<?>) columnsObj) {
                if (c instanceof Map<?, ?> col) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("列名", stringValue(col.get("name")));
                    row.put("推断类型", stringValue(col.get("inferredType")));
                    rows.add(row);
                }
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("columns", List.of(
                    Map.of("name", "列名"),
                    Map.of("name", "推断类型")
            ));
            payload.put("rows", rows);
            payload.put("rowCount", rows.size());
            String bucket = (result.get("bucket") instanceof String b) ? b : null;
            String key = (result.get("key") instanceof String k) ? k : null;
            return AgentDisplay.table("OSS 采样" + (key != null ? " · " + key : ""), payload);
        }

        // ── 对象列表 → Table ──
        if (entriesObj instanceof List<?> entries && !entries.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object e : entries) {
                if (e instanceof Map<?, ?> entry) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("Key", stringValue(entry.get("key")));
                    row.put("类型", stringValue(entry.get("type")));
                    // Size is shown as the raw byte count, not through humanSize. Non-numeric
                    // sizes show as "".
                    row.put("大小", (entry.get("sizeBytes") instanceof Number n) ? n.toString() : "");
                    // _uri is added to the row but not listed among the columns.
                    if (entry.get("uri") instanceof String u) row.put("_uri", u);
                    rows.add(row);
                }
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("columns", List.of(
                    Map.of("name", "Key"), Map.of("name", "类型"), Map.of("name", "大小")
            ));
            payload.put("rows", rows);
            payload.put("rowCount", rows.size());
            String bucket = (result.get("bucket") instanceof String b) ? b : null;
            String prefix = (result.get("prefix") instanceof String pr) ? pr : null;
            // 透传连接 ID、bucket 与前缀
            if (result.get("connectionId") instanceof String cid) payload.put("ossConnectionId", cid);
            if (bucket != null) payload.put("ossBucket", bucket);
            if (prefix != null) payload.put("ossPrefix", prefix);
            // Example: bucket "b" with prefix "logs/" gives the title "OSS 对象 · b/logs/". A
            // missing bucket leaves just "OSS 对象".
            return AgentDisplay.table("OSS 对象"
                    + (bucket != null ? " · " + bucket + (prefix != null && !prefix.isEmpty() ? "/" + prefix : "") : ""), payload);
        }

        // ── buckets → Table ──
        if (bucketsObj instanceof List<?> buckets && !buckets.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object b : buckets) {
                if (b instanceof Map<?, ?> bk) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("Bucket", stringValue(bk.get("name")));
                    row.put("地域", stringValue(bk.get("region")));
                    row.put("对象数", (bk.get("objectCount") instanceof Number n) ? n.toString() : "");
                    rows.add(row);
                }
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("columns", List.of(
                    Map.of("name", "Bucket"), Map.of("name", "地域"), Map.of("name", "对象数")
            ));
            payload.put("rows", rows);
            payload.put("rowCount", rows.size());
            return AgentDisplay.table("OSS Buckets", payload);
        }

        // ── connections → Table ──
        if (connectionsObj instanceof List<?> connections && !connections.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object c : connections) {
                if (c instanceof Map<?, ?> conn) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("名称", stringValue(conn.get("name")));
                    row.put("Endpoint", stringValue(conn.get("endpoint")));
                    row.put("范围", stringValue(conn.get("scope")));
                    row.put("已连接", stringValue(conn.get("connected")));
                    rows.add(row);
                }
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("columns", List.of(
                    Map.of("name", "名称"), Map.of("name", "Endpoint"),
                    Map.of("name", "范围"), Map.of("name", "已连接")
            ));
            payload.put("rows", rows);
            payload.put("rowCount", rows.size());
            return AgentDisplay.table("OSS 连接", payload);
        }

        // 其它操作统一给个 Markdown 卡片
        return AgentDisplay.markdown("OSS 操作完成", new LinkedHashMap<>());
    }

    /**
     * 辅助数据源结果 → table
     * 字段：columns + rows + rowCount + sql + connectionId + connectionName + engine
     */
    private static AgentDisplay formatAuxDataSourceDisplay(Map<String, Object> result) {
        // Tries a query-result grid first, then a connection list. Returns null otherwise, so
        // formatDisplay can try other shapes.
        Object rowsObj = result.get("rows");
        Object columnsObj = result.get("columns");
        if (rowsObj instanceof List && columnsObj instanceof List) {
            // A numeric rowCount wins, otherwise the number of rows.
            Integer rowCount = (result.get("rowCount") instanceof Number n) ? n.intValue() : ((List<?>) rowsObj).size();
            String sql = (result.get("sql") instanceof String s) ? s : null;
            String connectionName = (result.get("connectionName") instanceof String s) ? s : null;
            String engine = (result.get("engine") instanceof String s) ? s : null;

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("columns", columnsObj);
            payload.put("rows", rowsObj);
            payload.put("rowCount", rowCount);
            if (sql != null) payload.put("sql", sql);
            // connectionId 为字符串时透传给前端
            if (result.get("connectionId") instanceof String cid) payload.put("connectionId", cid);
            if (connectionName != null) payload.put("connectionName", connectionName);
            if (engine != null) payload.put("engine", engine);

            StringBuilder title = new StringBuilder("查询结果");
            // Title example: connection "prod" with engine "mysql" gives "查询结果 · prod (mysql)".
            // Engine alone gives "查询结果 · mysql".
            if (connectionName != null || engine != null) {
                title.append(" · ");
                if (connectionName != null) title.append(connectionName);
                if (engine != null) title.append(connectionName != null ? " (" + engine + ")" : engine);
            }
            return AgentDisplay.table(title.toString(), payload);
        }

        // 连接列表 → Table
        Object connectionsObj = result.get("connections");
        if (connectionsObj instanceof List<?> connections && !connections.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object c : connections) {
                if (c instanceof Map<?, ?> conn) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("名称", stringValue(conn.get("name")));
                    row.put("方言", stringValue(conn.get("engine")));
                    row.put("类型", stringValue(conn.get("dataSourceType")));
                    row.put("数据库", stringValue(conn.get("database")));
                    // connected becomes 是 only when it is exactly TRUE, otherwise 否.
                    row.put("已连接", Boolean.TRUE.equals(conn.get("connected")) ? "是" : "否");
                    row.put("ID", stringValue(conn.get("id")));
                    rows.add(row);
                }
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("columns", List.of(
                    Map.of("name", "名称", "type", "STRING"),
                    Map.of("name", "方言", "type", "STRING"),
                    Map.of("name", "类型", "type", "STRING"),
                    Map.of("name", "数据库", "type", "STRING"),
                    Map.of("name", "已连接", "type", "STRING"),
                    Map.of("name", "ID", "type", "STRING")
            ));
            payload.put("rows", rows);
            payload.put("rowCount", rows.size());
            payload.put("totalRows", rows.size());
            return AgentDisplay.table("辅助数据源连接 (" + rows.size() + ")", payload);
        }
        return null;
    }

    /**
     * generateChart 结果 → chart 类型
     */
    private static AgentDisplay formatChartDisplay(Map<String, Object> result) {
        // Both chartType and config are required. Without them no chart is shown. The optional
        // axes, rows and columns are copied when non-null.
        String chartType = (String) result.get("chartType");
        Object config = result.get("config");
        if (chartType == null || config == null) return null;

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("chartType", chartType);
        payload.put("config", config);
        if (result.get("xAxis") != null) payload.put("xAxis", result.get("xAxis"));
        if (result.get("yAxis") != null) payload.put("yAxis", result.get("yAxis"));
        if (result.get("rows") != null) payload.put("rows", result.get("rows"));
        if (result.get("columns") != null) payload.put("columns", result.get("columns"));

        return AgentDisplay.chart("图表: " + chartType, payload);
    }

    /**
     * saveReport 结果 → 非 html 且有 reportContent 时返回 markdown，否则返回带 path 的 link
     */
    private static AgentDisplay formatReportDisplay(Map<String, Object> result) {
        // path is preferred over filePath. A non-string format counts as "md".
        String reportContent = (String) result.get("reportContent");
        String reportTitle = (String) result.get("reportTitle");
        String filePath = (String) result.get("path");
        if (filePath == null) filePath = (String) result.get("filePath");
        Object formatObj = result.get("format");
        String format = (formatObj instanceof String f) ? f : "md";

        // md / markdown / 其它非 html → 直接返回 reportContent 展示
        if (!"html".equals(format) && reportContent != null && !reportContent.isBlank()) {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("content", reportContent);
            if (filePath != null) payload.put("filePath", filePath);
            return AgentDisplay.markdown(reportTitle != null ? reportTitle : "分析报告", payload);
        }

        // Otherwise a link needs a path. An html report with content but no path yields nothing.
        if (filePath == null) return null;

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("filePath", filePath);
        payload.put("format", format);

        String reportName = (String) result.get("reportName");
        if (reportName != null) payload.put("reportName", reportName);

        return AgentDisplay.link("报告已保存", payload);
    }

    /**
     * Returns null for missing or empty matches. count prefers a numeric count field, otherwise
     * the list size.
     */
    private static AgentDisplay formatSnippetSearchDisplay(Map<String, Object> result) {
        Object matchesObj = result.get("matches");
        if (!(matchesObj instanceof List<?> matches) || matches.isEmpty()) {
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("matches", matches);
        payload.put("count", result.get("count") instanceof Number n ? n.intValue() : matches.size());
        return AgentDisplay.snippetSearch("SQL 片段搜索结果", payload);
    }

    private static AgentDisplay formatSnippetExecuteDisplay(Map<String, Object> result) {
        // snippet_split 类型的 result 不可无差别转发为 query_result（它缺少 columns/rows）
        if ("snippet_split".equals(result.get("type"))) {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("content", result.get("message"));
            payload.put("snippetName", result.get("snippetName"));
            payload.put("totalStatements", result.get("totalStatements"));
            return AgentDisplay.markdown("SQL片段拆分", payload);
        }
        // Everything else reuses the query table. A result that is not a query_result yields no
        // display.
        AgentDisplay queryDisplay = formatQueryDisplay(result);
        if (queryDisplay == null) {
            return null;
        }
        Map<String, Object> payload = queryDisplay.getPayload();
        if (payload != null) {
            // Snippet fields are written into the query payload, even when their values are null.
            payload.put("snippetName", result.get("snippetName"));
            payload.put("sourceFile", result.get("sourceFile"));
            payload.put("wasRewritten", result.get("wasRewritten"));
            payload.put("rewriteReason", result.get("rewriteReason"));
            payload.put("originalSql", result.get("originalSql"));
            payload.put("rewrittenSql", result.get("rewrittenSql"));
        }
        return queryDisplay;
    }

    /**
     * computeEvidence / prepareEvidence / computeExpertEvidence 结果 → evidence_result 类型
     *
     * <p>payload 按字段白名单透传原始结果中非空的顶层字段。
     */
    private static AgentDisplay formatEvidenceDisplay(Map<String, Object> result) {
        // Only whitelisted top-level keys with non-null values are copied, in list order. Any
        // other key in the result is dropped.
        AgentDisplay display = new AgentDisplay();
        display.setType("evidence_result");

        Map<String, Object> payload = new LinkedHashMap<>();
        // 按白名单透传非空顶层字段
        for (String key : List.of(
                // mode 识别字段
                "mode", "metric",
                // correlation
                "overall_avg", "overall_median", "total_count",
                "sample_size", "confidence", "signalStrength", "warnings", "dimension_contributions", "correlations",
                // compare
                "group_a", "group_b", "diff", "diff_pct", "t_statistic", "p_value", "significant",
                // funnel
                "funnel_data", "steps",
                // retention
                "retention", "cohort_count",
                // trend
                "series", "data_points", "trend", "max_anomaly",
                // 探索分析共用
                "findings", "checks", "queries", "runId", "status", "focus", "tables", "findingCount",
                // 默认 computeEvidence
                "message", "prepareSummary")) {
            Object val = result.get(key);
            if (val != null) {
                payload.put(key, val);
            }
        }

        display.setPayload(payload);
        return display;
    }

    /**
     * executeCommand 结果 → type: "terminal"
     */
    private static AgentDisplay formatCommandDisplay(Map<String, Object> result) {
        // Unlike formatCommandResult, stdout and stderr are passed in full. Missing values become
        // "", -1 and 0.
        String stdout = result.get("stdout") instanceof String s ? s : "";
        String stderr = result.get("stderr") instanceof String s ? s : "";
        Object exitCodeObj = result.get("exitCode");
        int exitCode = exitCodeObj instanceof Number n ? n.intValue() : -1;
        Object durationObj = result.get("durationMs");
        long durationMs = durationObj instanceof Number d ? d.longValue() : 0L;

        Map<String, Object> payload = new LinkedHashMap<>();
        // 非空时透传 action / command / code
        if (result.get("action") instanceof String action && !action.isBlank()) {
            payload.put("action", action);
        }
        if (result.get("command") instanceof String command && !command.isBlank()) {
            payload.put("command", command);
        }
        if (result.get("code") instanceof String code && !code.isBlank()) {
            payload.put("code", code);
        }
        payload.put("stdout", stdout);
        payload.put("stderr", stderr);
        payload.put("exitCode", exitCode);
        payload.put("durationMs", durationMs);

        // The title depends only on the exit code. The -1 default shows as a failure.
        return new AgentDisplay("terminal",
            exitCode == 0 ? "命令执行成功" : "命令执行失败 (exit " + exitCode + ")",
            payload);
    }

    /**
     * 从工具执行结果中提取简短摘要。
     *
     * 与 formatForLLM 不同，此方法只返回简洁的摘要信息，
     * 用于在压缩后的消息列表中代替完整结果，帮助 LLM 保持决策连贯性。
     *
     * @param toolName 工具名称
     * @param result 执行结果
     * @return 简短摘要字符串
     */
    public static String formatSummary(String toolName, Map<String, Object> result) {
        // Returns null for null input, failures and tools without a rule. Callers must accept
        // null.
        if (result == null) {
            return null;
        }

        Boolean success = (Boolean) result.get("success");
        if (Boolean.FALSE.equals(success)) {
            return null;
        }

        // computeEvidence 完成 → 复用 message 字段作为摘要
        if ("computeEvidence".equals(toolName) || "prepareEvidence".equals(toolName) || "computeExpertEvidence".equals(toolName)) {
            Object msg = result.get("message");
            if (msg instanceof String s && !s.isBlank()) {
                return s;
            }
            return null;
        }

        // getTablePartitions: 返回"# 个分区"
        if ("getTablePartitions".equals(toolName)) {
            Object partitions = result.get("partitions");
            String table = (String) result.get("table");
            // Example: table t with 12 partitions gives "表 t 有 12 个分区". A non-list value falls
            // through and ends as null.
            if (partitions instanceof List) {
                int count = ((List<?>) partitions).size();
                return String.format("表 %s 有 %d 个分区", table != null ? table : "", count);
            }
        }

        // listTables: 返回"已列出项目 N 张表"或"已列出 N 张表"
        if ("listTables".equals(toolName)) {
            Object tables = result.get("tables");
            String project = (String) result.get("project");
            if (tables instanceof List<?> tableList) {
                // The project name is included only when non-blank.
                if (project != null && !project.isBlank()) {
                    return String.format("已列出项目 %s 的 %d 张表", project, tableList.size());
                }
                return String.format("已列出 %d 张表", tableList.size());
            }
        }

        // getMultiTableSchema: 返回"已返回 N 张表的表结构"
        if ("getMultiTableSchema".equals(toolName)) {
            Object tableCount = result.get("tableCount");
            // Relies on the reported tableCount. Without a numeric one the summary is null.
            if (tableCount instanceof Number) {
                return String.format("已返回 %d 张表的表结构", ((Number) tableCount).intValue());
            }
        }

        // getTableStatistics: 返回详细的统计信息
        if ("getTableStatistics".equals(toolName)) {
            String table = (String) result.get("table");
            // Unlike formatStatistics, recordCountKnown is not consulted. Only a missing or
            // negative count reads as unknown.
            Long recordCount = nonNegativeLong(result.get("recordCount"));
            Object sizeReadable = result.get("sizeReadable");
            Object physicalSizeReadable = result.get("physicalSizeReadable");
            Object tableType = result.get("tableType");
            // Falls back to the ordinary-table label when the type is missing or blank.
            String tableTypeStr = (tableType != null && !stringValue(tableType).isBlank()) 
                ? formatTableType(stringValue(tableType)) : "普通表";
            Object owner = result.get("owner");
            Object createdTime = result.get("createdTime");
            Object lastModifiedTime = result.get("lastModifiedTime");
            Object lifecycle = result.get("lifecycle");
            Object fileNum = result.get("fileNum");
            Object comment = result.get("comment");

            StringBuilder sb = new StringBuilder();
            sb.append("表 ").append(table != null ? table : "未知");
            sb.append("（").append(tableTypeStr).append("）统计信息：\n");
            
            if (owner != null && !stringValue(owner).isBlank()) {
                sb.append("- 所有者: ").append(owner).append("\n");
            }
            if (createdTime != null && !stringValue(createdTime).isBlank()) {
                sb.append("- 创建时间: ").append(createdTime).append("\n");
            }
            if (lastModifiedTime != null && !stringValue(lastModifiedTime).isBlank()) {
                sb.append("- 最后修改时间: ").append(lastModifiedTime).append("\n");
            }
            if (lifecycle != null && lifecycle instanceof Number && ((Number) lifecycle).longValue() > 0) {
                sb.append("- 生命周期: ").append(((Number) lifecycle).longValue()).append(" 天\n");
            }
            if (recordCount != null) {
                sb.append("- 记录数: ").append(recordCount).append(" 条\n");
            } else {
                sb.append("- 记录数: 未知\n");
            }
            if (sizeReadable != null && !stringValue(sizeReadable).isBlank()) {
                sb.append("- 逻辑大小: ").append(sizeReadable).append("\n");
            }
            if (physicalSizeReadable != null && !stringValue(physicalSizeReadable).isBlank()) {
                String physicalStr = stringValue(physicalSizeReadable);
                String logicalStr = stringValue(sizeReadable);
                if (!physicalStr.equals(logicalStr)) {
                    sb.append("- 物理大小: ").append(physicalSizeReadable).append("\n");
                }
            }
            if (fileNum != null && fileNum instanceof Number && ((Number) fileNum).longValue() > 0) {
                sb.append("- 文件数量: ").append(((Number) fileNum).longValue()).append("\n");
            }
            if (comment != null && !stringValue(comment).isBlank()) {
                sb.append("- 表注释: ").append(comment).append("\n");
            }

            String summaryText = sb.toString();
            // The last list line's newline is removed so the summary ends cleanly.
            if (summaryText.endsWith("\n")) {
                summaryText = summaryText.substring(0, summaryText.length() - 1);
            }
            return summaryText;
        }

        // executeQuery: 简单预览查询返回“样例数据”，count(distinct ...) 返回“去重计数”，聚合查询返回对应摘要，其它返回“返回 N 行数据”
        if ("executeQuery".equals(toolName)) {
            String sql = (result.get("sql") instanceof String) ? (String) result.get("sql") : null;
            if (sql != null) {
                // The SQL is trimmed and lower-cased before matching, so names in the summaries
                // appear in lower case.
                String normalizedSql = sql.trim().toLowerCase();

                // Matches a bare "select * from name" with an optional LIMIT. Example: "SELECT *
                // FROM Sales.Orders LIMIT 10" with rowCount 10 gives "已返回 sales.orders 的 10
                // 条样例数据".
                java.util.regex.Matcher previewMatcher = java.util.regex.Pattern
                    .compile("^select\\s+\\*\\s+from\\s+([a-zA-Z][a-zA-Z0-9_\\.]*)(?:\\s+limit\\s+\\d+)?\\s*;?$", java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(normalizedSql);
                if (previewMatcher.find()) {
                    Number rowCount = result.get("rowCount") instanceof Number ? (Number) result.get("rowCount") : null;
                    if (rowCount != null) {
                        return String.format("已返回 %s 的 %d 条样例数据", previewMatcher.group(1), rowCount.intValue());
                    }
                    return String.format("已返回 %s 的样例数据", previewMatcher.group(1));
                }

                // Matches a single count(distinct col) with an optional alias over one table and
                // nothing after the table. Example: "select count(distinct user_id) as c from t"
                // gives "已返回 t.user_id 的去重计数结果".
                java.util.regex.Matcher distinctCountMatcher = java.util.regex.Pattern
                    .compile("^select\\s+count\\s*\\(\\s*distinct\\s+([a-zA-Z][a-zA-Z0-9_]*)\\s*\\)(?:\\s+as\\s+[a-zA-Z][a-zA-Z0-9_]*)?\\s+from\\s+([a-zA-Z][a-zA-Z0-9_\\.]*?)\\s*;?$", java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(normalizedSql);
                if (distinctCountMatcher.find()) {
                    return String.format("已返回 %s.%s 的去重计数结果", distinctCountMatcher.group(2), distinctCountMatcher.group(1));
                }

                // Same shape for sum, avg, max or min. Example: "select avg(price) from items"
                // gives "已返回 items.price 的平均值结果".
                java.util.regex.Matcher aggregateMatcher = java.util.regex.Pattern
                    .compile("^select\\s+(sum|avg|max|min)\\s*\\(\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*\\)(?:\\s+as\\s+[a-zA-Z][a-zA-Z0-9_]*)?\\s+from\\s+([a-zA-Z][a-zA-Z0-9_\\.]*?)\\s*;?$", java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(normalizedSql);
                if (aggregateMatcher.find()) {
                    String aggregateName = switch (aggregateMatcher.group(1).toLowerCase()) {
                        case "sum" -> "总和";
                        case "avg" -> "平均值";
                        case "max" -> "最大值";
                        case "min" -> "最小值";
                        default -> "聚合";
                    };
                    return String.format("已返回 %s.%s 的%s结果", aggregateMatcher.group(3), aggregateMatcher.group(2), aggregateName);
                }
            }

            Number rowCount = result.get("rowCount") instanceof Number ? (Number) result.get("rowCount") : null;

            // 优先使用 QueryAnswerSummarizer 生成有意义的聚合摘要
            Object rowsObj = result.get("rows");
            // No pattern matched, so QueryAnswerSummarizer is asked next. It receives a null SQL
            // when sql was not a string.
            if (rowsObj instanceof List<?> rowsList) {
                Integer rc = rowCount != null ? rowCount.intValue() : null;
                String agg = com.mivelor.server.agent.core.sql.QueryAnswerSummarizer.summarize(sql, rowsList, rc);
                if (agg != null) return agg;
            }

            // Without a row count the branch ends and the method returns null further down.
            if (rowCount != null) {
                return String.format("查询返回 %d 行数据", rowCount.intValue());
            }
        }

        // searchSqlKnowledge: 返回"找到 N 个片段"
        if ("searchSqlKnowledge".equals(toolName)) {
            Object matches = result.get("matches");
            if (matches instanceof List) {
                int count = ((List<?>) matches).size();
                // An empty match list gives a "no match" summary instead of null.
                return count > 0
                    ? String.format("找到 %d 个匹配的 SQL 片段", count)
                    : "未找到匹配片段";
            }
        }

        // executeSqlSnippet: 返回"已执行 SQL 片段: name"，拆分时附加语句数
        if ("executeSqlSnippet".equals(toolName)) {
            String name = (String) result.get("snippetName");
            Object total = result.get("totalStatements");
            // Only an Integer totalStatements above 1 counts as a split. A Long or a value of 1
            // gives the plain executed line.
            if (total instanceof Integer && (int) total > 1) {
                return "已拆分 SQL 片段: " + name + "（共 " + total + " 条SQL，已加入执行计划）";
            }
            return "已执行 SQL 片段: " + (name != null ? name : "");
        }

        // executeCommand: 返回"执行完成 (exit 0, 120ms)"
        if ("executeCommand".equals(toolName)) {
            String stdout = result.get("stdout") instanceof String s ? s.trim() : "";
            Object exitCodeObj = result.get("exitCode");
            int exitCode = exitCodeObj instanceof Number n ? n.intValue() : -1;
            Object durationObj = result.get("durationMs");
            long durationMs = durationObj instanceof Number d ? d.longValue() : 0L;
            if (!stdout.isBlank()) {
                // Trimmed stdout is previewed up to 100 characters. Example: exit 0, 120 ms,
                // output "ok" gives "执行完成 (exit 0, 120ms): ok".
                String preview = stdout.length() > 100 ? stdout.substring(0, 100) + "..." : stdout;
                return String.format("执行完成 (exit %d, %dms): %s", exitCode, durationMs, preview);
            }
            return String.format("执行完成 (exit %d, %dms)", exitCode, durationMs);
        }

        // 统一兜底：其他工具不生成摘要
        return null;
    }

    /**
     * Returns the value as a long, or null for non-numbers and negatives. Example: -1 gives null,
     * and 3.9 gives 3 because longValue truncates.
     */
    private static Long nonNegativeLong(Object value) {
        if (value instanceof Number number) {
            long normalized = number.longValue();
            return normalized >= 0 ? normalized : null;
        }
        return null;
    }

    /**
     * Returns the first candidate whose trimmed text is non-empty, already trimmed, or "" when
     * none is.
     */
    private static String firstNonBlankString(Object... candidates) {
        if (candidates == null) {
            return "";
        }
        for (Object candidate : candidates) {
            String value = stringValue(candidate).trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Keeps the text after the last slash or backslash. Example: "a/b\\c.sql" gives "c.sql".
     */
    private static String shortFileName(String filePath) {
        if (filePath == null || filePath.isBlank()) {
            return "";
        }
        int slashIndex = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        return slashIndex >= 0 ? filePath.substring(slashIndex + 1) : filePath;
    }

    /**
     * 计算数据集的基础统计摘要（min/max/avg for numeric columns）
     * 帮助 LLM 在中等数据量下也能做出定量判断，而无需看到全部数据。
     */
    private static String computeBasicStats(List<?> rows) {
        // Column keys come from the first row only. Non-map rows and empty lists give "".
        if (rows.isEmpty() || !(rows.get(0) instanceof Map)) return "";
        Map<?, ?> firstRow = (Map<?, ?>) rows.get(0);
        StringBuilder stats = new StringBuilder("统计摘要:\n");
        for (Object key : firstRow.keySet()) {
            String colName = String.valueOf(key);
            boolean isNumeric = true;
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
            int numericCount = 0;
            // 最多抽样 200 行计算统计（首100+尾100，避免大数据量时性能问题）
            for (int i = 0; i < rows.size() && i < 200; i++) {
                // Example with 500 rows: i 0–99 reads rows 0–99, and i 100–199 reads rows 400–499,
                // so the first and last 100 are sampled. With up to 200 rows every row is read.
                int idx = (i < 100 || rows.size() <= 200) ? i : rows.size() - 200 + i; // 首100+尾100
                if (idx < 0 || idx >= rows.size()) continue;
                Object row = rows.get(idx);
                if (!(row instanceof Map)) continue;
                Object val = ((Map<?, ?>) row).get(key);
                // Nulls are skipped without marking the column non-numeric.
                if (val == null) continue;
                try {
                    // One unparsable value marks the whole column non-numeric and leaves it out of
                    // the stats.
                    double d = Double.parseDouble(String.valueOf(val));
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                    sum += d;
                    numericCount++;
                } catch (NumberFormatException e) {
                    isNumeric = false;
                    break;
                }
            }
            // Columns with at least one numeric value are printed with min, max and average to two
            // decimals, plus the sample count.
            if (isNumeric && numericCount > 0) {
                stats.append("  ").append(colName)
                     .append(": min=").append(String.format("%.2f", min))
                     .append(", max=").append(String.format("%.2f", max))
                     .append(", avg=").append(String.format("%.2f", sum / numericCount))
                     .append(", samples=").append(numericCount).append("\n");
            }
        }
        return stats.toString();
    }

    /**
     * Collapses whitespace runs to single spaces and caps the result at 180 characters. Example:
     * 200 characters become 177 characters plus "...", 180 in total.
     */
    private static String normalizeSqlPreview(String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        String normalized = sql.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 180) {
            return normalized;
        }
        return normalized.substring(0, 177) + "...";
    }

    @SuppressWarnings("unchecked")
    private static java.util.Collection<?> filterBlobFromRow(Map<?, ?> row) {
        List<Object> filtered = new ArrayList<>(row.size());
        for (Map.Entry<?, ?> entry : row.entrySet()) {
            Object val = entry.getValue();
            // Strings longer than 200 characters that look like encoded binary are replaced by
            // "[BLOB n chars]".
            if (val instanceof String && ((String) val).length() > 200
                    && looksLikeBase64OrBlob((String) val)) {
                filtered.add("[BLOB " + ((String) val).length() + " chars]");
            } else {
                filtered.add(val);
            }
        }
        return filtered;
    }

    /**
     * True for strings starting with one of the fixed prefixes, or when more than 80% of the first
     * 500 characters come from the base64 alphabet. Example: 410 of 500 gives 0.82, so true.
     * Callers pass strings longer than 200 characters, so checkLen is never zero.
     */
    private static boolean looksLikeBase64OrBlob(String s) {
        // Check if string starts with common BLOB prefixes or has high base64 character ratio
        if (s.startsWith("CAE") || s.startsWith("FFD8") || s.startsWith("/9j/") || s.startsWith("iVBOR") || s.startsWith("AAAA")) return true;
        // Check base64 character ratio
        int base64Chars = 0;
        int checkLen = Math.min(s.length(), 500);
        for (int i = 0; i < checkLen; i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=') {
                base64Chars++;
            }
        }
        return (double) base64Chars / checkLen > 0.8;
    }

    /**
     * 检测查询结果中全部为 NULL 的列，生成数据质量警告。
     * 采样少量行（≤200）来判断，避免大数据量时的性能开销。
     *
     * @param columns 列定义列表（元素为 Map 含 "name" key 或扁平对象）
     * @param rows 数据行列表
     * @return 警告文本，无全空列时返回 null
     */
    private static String detectAllNullColumns(List<?> columns, List<?> rows) {
        // Returns null when there is nothing to check or when rows are not maps, since values are
        // looked up by column name.
        if (columns == null || columns.isEmpty() || rows == null || rows.isEmpty()) return null;
        if (!(rows.get(0) instanceof Map)) return null;

        // 提取列名列表
        List<String> colNames = new ArrayList<>(columns.size());
        // Column names come from each column's name field, or from the element itself when it is
        // not a map.
        for (Object col : columns) {
            if (col instanceof Map) {
                Object name = ((Map<?, ?>) col).get("name");
                if (name != null) colNames.add(String.valueOf(name));
            } else if (col != null) {
                colNames.add(String.valueOf(col));
            }
        }
        if (colNames.isEmpty()) return null;

        // 采样扫描（最多200行）
        int scanLimit = Math.min(rows.size(), 200);
        List<String> allNullCols = new ArrayList<>();

        for (String colName : colNames) {
            boolean hasNonNull = false;
            for (int i = 0; i < scanLimit; i++) {
                Object row = rows.get(i);
                if (row instanceof Map) {
                    Object val = ((Map<?, ?>) row).get(colName);
                    // An empty string counts as missing, the same as null.
                    if (val != null && !String.valueOf(val).isEmpty()) {
                        hasNonNull = true;
                        break;
                    }
                }
            }
            if (!hasNonNull) {
                allNullCols.add(colName);
            }
        }

        if (allNullCols.isEmpty()) return null;

        // 构建警告文本
        StringBuilder note = new StringBuilder("\n⚠ 数据质量提示: 以下列在采样的 ");
        note.append(scanLimit).append(" 行内 100% 为 NULL，不可用于结论性判断（如上升/下降/对比/排名标签）: ");
        for (int i = 0; i < allNullCols.size(); i++) {
            note.append(allNullCols.get(i));
            if (i < allNullCols.size() - 1) note.append(", ");
        }
        note.append("\n");
        return note.toString();
    }

}
