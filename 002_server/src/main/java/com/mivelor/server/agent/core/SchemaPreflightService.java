/*
 * Checks SQL statically before it runs. The text is sanitized first so that comments and literals
 * can't match the patterns. Each table after FROM or JOIN that has a known schema is registered
 * under its bare name and its alias. Each alias.column reference is then checked against that
 * schema's columns and partition columns. A SELECT that uses qualified columns but has no FROM is
 * flagged as blocking, and that is the only case that sets the blocking code of the
 * PreflightResult.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;

/**
 * Checks a SQL statement against the table schemas the agent already knows, before it is run:
 * qualified columns (alias.col) that the table lacks, and a SELECT of qualified columns with no FROM.
 */
@Service
public class SchemaPreflightService {

    /**
     * Group 1 is the table reference, which may be schema-qualified or backticked. Group 2 is the
     * optional alias. Group 2 can also capture a keyword that follows the table, such as WHERE,
     * which is why KEYWORDS exists.
     */
    private static final Pattern TABLE_REF = Pattern.compile(
            "\\b(?:FROM|JOIN)\\s+([\\w.`]+)(?:\\s+(?:AS\\s+)?(\\w+))?", Pattern.CASE_INSENSITIVE);
    /**
     * Also matches schema.table names and decimals such as 1.5. A qualifier that is not a
     * registered alias is skipped below.
     */
    private static final Pattern QUALIFIED_COLUMN = Pattern.compile("\\b(\\w+)\\.(\\w+)\\b");
    private static final Pattern FROM = Pattern.compile("\\bFROM\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SELECT = Pattern.compile("^\\s*SELECT\\b", Pattern.CASE_INSENSITIVE);
    private static final java.util.Set<String> KEYWORDS = java.util.Set.of(
            "where", "on", "join", "left", "right", "inner", "outer", "full", "cross", "group", "order",
            "limit", "union", "having", "lateral");

    private final SqlTextSanitizer sanitizer = new SqlTextSanitizer();

    public PreflightResult preflight(String sql, Map<String, AgentContext.TableSchema> knownSchemas) {
        List<PreflightWarning> warnings = new ArrayList<>();
        // With no SQL or no schemas there is nothing to check, so the result has no warnings and
        // does not block.
        if (sql == null || sql.isBlank() || knownSchemas == null) {
            return new PreflightResult(warnings, null);
        }
        String code = sanitizer.sanitize(sql);
        Map<String, AgentContext.TableSchema> byName = new HashMap<>();
        // Schemas are keyed by their lowercase bare table name, so db.orders and `orders` resolve
        // to the same entry. If two schemas share a bare name, the last one wins.
        knownSchemas.forEach((name, schema) -> byName.put(simpleName(name), schema));
        Map<String, AgentContext.TableSchema> aliases = new HashMap<>();
        Matcher refs = TABLE_REF.matcher(code);
        while (refs.find()) {
            // A table with no known schema is skipped, so columns qualified by it are never
            // checked.
            AgentContext.TableSchema schema = byName.get(simpleName(refs.group(1)));
            if (schema == null) {
                continue;
            }
            aliases.put(simpleName(refs.group(1)), schema);
            String alias = refs.group(2);
            // In "FROM orders o", both "orders" and "o" map to the schema. In "FROM orders WHERE
            // ...", the captured WHERE is dropped.
            if (alias != null && !KEYWORDS.contains(alias.toLowerCase(Locale.ROOT))) {
                aliases.put(alias.toLowerCase(Locale.ROOT), schema);
            }
        }
        Matcher cols = QUALIFIED_COLUMN.matcher(code);
        boolean anyQualified = false;
        while (cols.find()) {
            // Qualifiers are looked up lowercased, which matches how aliases were stored.
            AgentContext.TableSchema schema = aliases.get(cols.group(1).toLowerCase(Locale.ROOT));
            // Any non-numeric qualifier counts here, even one that is not an alias. So "t.x" sets
            // the flag but "1.5" does not.
            anyQualified |= !cols.group(1).chars().allMatch(Character::isDigit);
            // Unknown qualifiers and schemas without a column list are skipped rather than
            // reported.
            if (schema == null || schema.getColumns() == null || schema.getColumns().isEmpty()) {
                continue;
            }
            String column = cols.group(2);
            boolean partition = schema.getPartitionColumns() != null
                    && schema.getPartitionColumns().stream().anyMatch(p -> p.equalsIgnoreCase(column));
            // A column named as a partition column passes even if it is absent from the column
            // map. Partition names are compared ignoring case.
            if (!schema.hasColumn(column) && !partition) {
                warnings.add(new PreflightWarning("UNKNOWN_COLUMN", "error",
                        "表 " + schema.getTableName() + " 没有列 " + column,
                        "可用列: " + String.join(", ", schema.getColumns().keySet())));
            }
        }
        String blockingCode = null;
        // Blocks only when the statement starts with SELECT, has at least one non-numeric
        // qualifier and contains no FROM anywhere. "SELECT o.id" blocks; "SELECT 1.5" does not.
        if (SELECT.matcher(code).find() && anyQualified && !FROM.matcher(code).find()) {
            blockingCode = "MISSING_FROM_CLAUSE";
            warnings.add(new PreflightWarning(blockingCode, "error",
                    "SELECT 引用了表列但缺少 FROM 子句", "补充 FROM <table> 子句"));
        }
        return new PreflightResult(warnings, blockingCode);
    }

    private static String simpleName(String name) {
        // Strips backticks and everything up to the last dot, so "`db`.`Orders`" gives "orders".
        String clean = name.replace("`", "").toLowerCase(Locale.ROOT);
        return clean.substring(clean.lastIndexOf('.') + 1);
    }

    /**
     * The outcome of one preflight: every warning, plus the code of the blocking warning if there
     * is one.
     */
    public static class PreflightResult {
        private final List<PreflightWarning> warnings;
        private final String blockingCode;

        PreflightResult(List<PreflightWarning> warnings, String blockingCode) {
            this.warnings = warnings;
            this.blockingCode = blockingCode;
        }

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        public List<PreflightWarning> getWarnings() {
            return warnings;
        }

        /**
         * Every warning created in this class has level "error", so for those this returns the
         * whole list.
         */
        public List<PreflightWarning> getErrors() {
            return warnings.stream().filter(w -> "error".equals(w.getLevel())).toList();
        }

        public boolean isBlocking() {
            return blockingCode != null;
        }

        public String getBlockingCode() {
            return blockingCode;
        }

        /**
         * One line per warning in the form "[TYPE] message → suggestion", joined with newlines.
         * With no warnings it returns an empty string.
         */
        public String formatWarnings() {
            return warnings.stream()
                    .map(w -> "[" + w.getType() + "] " + w.getMessage()
                            + (w.getSuggestion() != null ? " → " + w.getSuggestion() : ""))
                    .collect(Collectors.joining("\n"));
        }
    }

    /**
     * A single issue: a type code such as UNKNOWN_COLUMN, a level, a message and a suggested
     * remedy.
     */
    public static class PreflightWarning {
        private final String type;
        private final String level;
        private final String message;
        private final String suggestion;

        PreflightWarning(String type, String level, String message, String suggestion) {
            this.type = type;
            this.level = level;
            this.message = message;
            this.suggestion = suggestion;
        }

        public String getType() { return type; }
        public String getLevel() { return level; }
        public String getMessage() { return message; }
        public String getSuggestion() { return suggestion; }
    }
}
