/*
 * Works out schema details from table schemas already known to an AgentContext: a date or
 * partition column, numeric metric columns, whether a column exists, and the format for SQL date
 * parameters. It also parses compact or dashed date strings. Every method is static and walks the
 * schemas in map iteration order, stopping at the first match where a single answer is needed.
 * When no schemas are available, the fallbacks are "ds", an empty list, false, or a format chosen
 * from the column name.
 */
package com.mivelor.server.agent.core.evidence;

import com.mivelor.server.agent.core.AgentContext;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Schema 推断辅助工具类。
 *
 * <p>共享的 schema 推断逻辑，任何 ModeFlow 均可使用。
 */
public class SchemaInferenceHelper {

    /**
     * Matched by exact equality against lowercased names, so "ds_backup" is not treated as a date
     * column.
     */
    private static final List<String> DATE_COLUMN_PATTERNS = List.of(
            "ds", "dt", "pt", "stat_date", "biz_date", "log_date",
            "event_date", "data_date", "created_at", "gmt_create", "gmt_modified");

    /**
     * 从已知表结构中推断日期/分区字段，推断不出时返回 "ds"。
     */
    public static String inferDateColumn(Map<String, AgentContext.TableSchema> knownSchemas) {
        if (knownSchemas == null || knownSchemas.isEmpty()) {
            return "ds";
        }

        // Per schema, partition columns are checked before regular columns. The first hit across
        // schemas wins and is returned in its original casing, for example "DT".
        for (AgentContext.TableSchema schema : knownSchemas.values()) {
            List<String> partCols = schema.getPartitionColumns();
            if (partCols != null) {
                for (String partCol : partCols) {
                    String lower = partCol.toLowerCase(Locale.ROOT);
                    if (DATE_COLUMN_PATTERNS.contains(lower)) {
                        return partCol;
                    }
                }
            }
            if (schema.getColumns() != null) {
                for (String colName : schema.getColumns().keySet()) {
                    String lower = colName.toLowerCase(Locale.ROOT);
                    if (DATE_COLUMN_PATTERNS.contains(lower)) {
                        return colName;
                    }
                }
            }
        }

        // Also reached when schemas exist but none has a listed name.
        return "ds";
    }

    /**
     * 从已知表结构中推断数值型指标候选字段。
     *
     * <p>排除标识、状态、日期、布尔字段，保留数值型数据。
     */
    public static List<String> inferMetricCandidates(Map<String, AgentContext.TableSchema> knownSchemas) {
        if (knownSchemas == null || knownSchemas.isEmpty()) {
            return List.of();
        }

        List<String> candidates = new ArrayList<>();
        // Types match by substring, so "DECIMAL(18,2)" and "BIGINT" both count as numeric. A null
        // type becomes "" and never matches.
        Set<String> numericTypes = Set.of("INT", "BIGINT", "DOUBLE", "FLOAT",
                "DECIMAL", "NUMERIC", "TINYINT", "SMALLINT");
        // Names are excluded by substring, so "paid_amount" is dropped because it contains "id",
        // and "is_valid" is dropped because it contains "is_".
        Set<String> excludeKeywords = Set.of("id", "name", "type", "status",
                "code", "desc", "remark", "comment", "ds", "dt", "pt",
                "created_at", "updated_at", "gmt_create", "gmt_modified",
                "is_", "has_", "flag");

        for (AgentContext.TableSchema schema : knownSchemas.values()) {
            Map<String, String> columns = schema.getColumns();
            if (columns == null) continue;
            for (Map.Entry<String, String> entry : columns.entrySet()) {
                String name = entry.getKey();
                String nameLower = name.toLowerCase(Locale.ROOT);
                String type = entry.getValue() != null
                        ? entry.getValue().toUpperCase(Locale.ROOT) : "";

                boolean isNumeric = numericTypes.stream().anyMatch(type::contains);
                boolean isExcluded = excludeKeywords.stream().anyMatch(nameLower::contains);

                // Duplicate names across tables are added again, once per table.
                if (isNumeric && !isExcluded) {
                    candidates.add(name);
                }
            }
        }

        return candidates;
    }

    private static final DateTimeFormatter COMPACT_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter ISO_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 解析 yyyyMMdd / yyyy-MM-dd 为 LocalDate。null/blank → 今天。
     */
    public static LocalDate parseDate(String dateStr) {
        // Blank input falls back to the system clock's current date. Text that does not fit the
        // chosen pattern throws DateTimeParseException.
        if (dateStr == null || dateStr.isBlank()) return LocalDate.now();
        // Any dash selects the yyyy-MM-dd pattern, and everything else is parsed as yyyyMMdd.
        return dateStr.contains("-") ? LocalDate.parse(dateStr, ISO_FMT) : LocalDate.parse(dateStr, COMPACT_FMT);
    }

    /**
     * 根据日期列名和 schema 类型信息，决定 SQL 日期参数的格式化方式。
     *
     * <p>优先级：
     * 1. 上下文的已知表结构中能查到列类型时：DATE/TIMESTAMP 类型走 ISO，其余走 COMPACT
     * 2. 无类型信息时，列名包含 date/timestamp/time 的走 ISO
     * 3. 其余（含 dateCol 为 null）走 COMPACT
     */
    public static DateTimeFormatter resolveSqlDateFormat(String dateCol, AgentContext ctx) {
        if (dateCol == null) return COMPACT_FMT;
        if (ctx != null) {
            Map<String, AgentContext.TableSchema> schemas = ctx.getKnownTableSchemas();
            if (schemas != null) {
                // The first schema that reports a type for the column decides the format. A type
                // of "DATE" or "TIMESTAMP" selects ISO, and "STRING" or "BIGINT" selects the
                // compact format, without checking later schemas.
                for (AgentContext.TableSchema schema : schemas.values()) {
                    String type = schema.getColumnType(dateCol);
                    if (type != null) {
                        String upper = type.toUpperCase(Locale.ROOT);
                        if (upper.contains("DATE") || upper.contains("TIMESTAMP")) {
                            return ISO_FMT;
                        }
                        return COMPACT_FMT;
                    }
                }
            }
        }
        String lower = dateCol.toLowerCase(Locale.ROOT);
        // Used only when no schema reports a type. "event_time" and "biz_date" select ISO, while
        // "ds" selects the compact format.
        if (lower.contains("date") || lower.contains("timestamp") || lower.contains("time")) {
            return ISO_FMT;
        }
        return COMPACT_FMT;
    }

    /**
     * 检查某字段（普通列或分区列，不区分大小写）是否存在于已知表结构中。
     */
    public static boolean columnExists(String columnName, Map<String, AgentContext.TableSchema> knownSchemas) {
        // Names are compared case-insensitively against both regular and partition columns of
        // every schema. Null input returns false.
        if (columnName == null || knownSchemas == null) return false;
        String lower = columnName.toLowerCase(Locale.ROOT);
        for (AgentContext.TableSchema schema : knownSchemas.values()) {
            if (schema.getColumns() != null) {
                for (String colName : schema.getColumns().keySet()) {
                    if (colName.toLowerCase(Locale.ROOT).equals(lower)) {
                        return true;
                    }
                }
            }
            List<String> partCols = schema.getPartitionColumns();
            if (partCols != null) {
                for (String pc : partCols) {
                    if (pc.toLowerCase(Locale.ROOT).equals(lower)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
