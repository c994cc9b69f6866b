package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MaxComputeSqlLinter {

    private static final Logger log = LoggerFactory.getLogger(MaxComputeSqlLinter.class);

    private MaxComputeRuleLoader ruleLoader;

    /**
     * A default join validator is built here because lint() calls validate() without a null check.
     * Injection may replace it later, and injecting null would break lint().
     */
    public MaxComputeSqlLinter() {
        this.joinValidator = new JoinCompatibilityValidator();
    }

    @Autowired(required = false)
    public void setRuleLoader(MaxComputeRuleLoader ruleLoader) {
        this.ruleLoader = ruleLoader;
        if (ruleLoader != null) {
            log.info("[MaxComputeSqlLinter] Dynamic rule loader injected, {} rules available", ruleLoader.getAllRules().size());
        }
    }

    private JoinCompatibilityValidator joinValidator;

    @Autowired(required = false)
    public void setJoinValidator(JoinCompatibilityValidator joinValidator) {
        this.joinValidator = joinValidator;
    }

    /**
     * Text sanitizer used by the lint pass. Some rules run against the sanitized
     * copy so that text which only appears inside a comment or a string literal
     * (e.g. "OVER(" in a {@code --} comment) does not produce a false positive.
     * Injected via Spring when available; a default instance is used otherwise.
     */
    private SqlTextSanitizer textSanitizer = new SqlTextSanitizer();

    @Autowired(required = false)
    public void setTextSanitizer(SqlTextSanitizer sanitizer) {
        // Injecting null would replace the default and make lint() throw on sanitize().
        this.textSanitizer = sanitizer;
    }

    public static class LintWarning {
        private final String ruleId;
        private final String severity;
        private final String message;
        private final String suggestion;

        public LintWarning(String ruleId, String severity, String message, String suggestion) {
            this.ruleId = ruleId;
            this.severity = severity;
            this.message = message;
            this.suggestion = suggestion;
        }

        public String getRuleId() { return ruleId; }
        public String getSeverity() { return severity; }
        public String getMessage() { return message; }
        public String getSuggestion() { return suggestion; }

        @Override
        public String toString() {
            return "[" + severity + "] " + ruleId + ": " + message + " → " + suggestion;
        }
    }

    private static final Pattern ILIKE_PATTERN = Pattern.compile("\\bILIKE\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern PG_TYPE_CAST_PATTERN = Pattern.compile("::\\s*\\w+", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIMIT_OFFSET_PATTERN = Pattern.compile("\\bLIMIT\\s+\\d+\\s+OFFSET\\s+\\d+", Pattern.CASE_INSENSITIVE);
    private static final Pattern NATURAL_JOIN_PATTERN = Pattern.compile("\\bNATURAL\\s+(LEFT\\s+|RIGHT\\s+|INNER\\s+|FULL\\s+)?JOIN\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern WITH_RECURSIVE_PATTERN = Pattern.compile("\\bWITH\\s+RECURSIVE\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISTINCT_ON_PATTERN = Pattern.compile("\\bSELECT\\s+DISTINCT\\s+ON\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * "[^;]*" can span clauses up to the next semicolon, so USING( anywhere after a JOIN in the
     * same statement fires.
     */
    private static final Pattern USING_JOIN_PATTERN = Pattern.compile("\\bJOIN\\b[^;]*\\bUSING\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern NOW_PATTERN = Pattern.compile("\\bNOW\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CURDATE_PATTERN = Pattern.compile("\\bCURDATE\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern IFNULL_PATTERN = Pattern.compile("\\bIFNULL\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern ISNULL_FUNC_PATTERN = Pattern.compile("\\bISNULL\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_FORMAT_PATTERN = Pattern.compile("\\bDATE_FORMAT\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern STR_TO_DATE_PATTERN = Pattern.compile("\\bSTR_TO_DATE\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP_CONCAT_PATTERN = Pattern.compile("\\bGROUP_CONCAT\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern STRING_AGG_PATTERN = Pattern.compile("\\bSTRING_AGG\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * "[^)]*" stops at the first ")", so "CAST(f(x) AS INT)" is not matched, while "CAST(x AS
     * INT)" is.
     */
    private static final Pattern CAST_INT_PATTERN = Pattern.compile("\\bCAST\\s*\\([^)]*\\bAS\\s+(INT|INTEGER)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern CAST_FLOAT_PATTERN = Pattern.compile("\\bCAST\\s*\\([^)]*\\bAS\\s+FLOAT\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern CAST_VARCHAR_PATTERN = Pattern.compile("\\bCAST\\s*\\([^)]*\\bAS\\s+(VARCHAR|TEXT)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern BACKTICK_PATTERN = Pattern.compile("`[^`]+`");
    private static final Pattern MYSQL_LIMIT_COMMA_PATTERN = Pattern.compile("\\bLIMIT\\s+\\d+\\s*,\\s*\\d+", Pattern.CASE_INSENSITIVE);
    private static final Pattern ON_DUPLICATE_KEY_PATTERN = Pattern.compile("\\bON\\s+DUPLICATE\\s+KEY\\s+UPDATE\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern REPLACE_INTO_PATTERN = Pattern.compile("\\bREPLACE\\s+INTO\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern AUTO_INCREMENT_PATTERN = Pattern.compile("\\bAUTO_INCREMENT\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern FOREIGN_KEY_PATTERN = Pattern.compile("\\bFOREIGN\\s+KEY\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_INDEX_PATTERN = Pattern.compile("\\bCREATE\\s+(UNIQUE\\s+)?INDEX\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern BEGIN_COMMIT_PATTERN = Pattern.compile("\\b(BEGIN|COMMIT|ROLLBACK|START\\s+TRANSACTION)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ALIAS_SINGLE_QUOTE_PATTERN = Pattern.compile("\\bAS\\s+'[^']*'", Pattern.CASE_INSENSITIVE);
    
    // INFORMATION_SCHEMA is allowed only through the SYSTEM_CATALOG.INFORMATION_SCHEMA
    // namespace: an unqualified INFORMATION_SCHEMA reference is BLOCKED, the
    // SYSTEM_CATALOG-qualified form is not a violation. The two patterns below
    // express the ban with an exception for the qualified form.
    private static final Pattern INFO_SCHEMA_PATTERN =
            Pattern.compile("\\bINFORMATION_SCHEMA\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUALIFIED_INFO_SCHEMA_PATTERN =
            Pattern.compile("\\bSYSTEM_CATALOG\\s*\\.\\s*INFORMATION_SCHEMA\\b", Pattern.CASE_INSENSITIVE);
    
    // ===== Date vs datetime comparison lint patterns =====
    // Detect `<dateish_column> >=/<=/>/</= DATEADD(...)` or `<dateish_column> >= GETDATE()`,
    // which compares a DATE-like column directly with a datetime value.
    // Heuristic: column names that frequently hold DATE values (NOT event_time / create_time etc.).
    private static final Pattern DATE_COL_VS_DATEADD_LINT_PATTERN = Pattern.compile(
            "\\b(\\w+)\\s*(>=|<=|>|<|=)\\s*DATEADD\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_COL_VS_GETDATE_LINT_PATTERN = Pattern.compile(
            "\\b(\\w+)\\s*(>=|<=|>|<|=)\\s*GETDATE\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_COLUMN_HINT_LINT_PATTERN = Pattern.compile(
            "\\b(ds|dt|stat_date|date|day_date|biz_date|event_date|create_date|update_date)\\b",
            Pattern.CASE_INSENSITIVE);
    /** Matches a MapJoin optimizer hint anywhere in the statement. */
    private static final Pattern MAPJOIN_HINT_PRESENT_PATTERN = Pattern.compile(
            "/\\*\\+[^*]*mapjoin\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Implicit Cartesian product: {@code FROM a, b} (comma in FROM list),
     * rejected by MaxCompute with ODPS-0130252 when unhinted. JOIN...ON
     * does NOT match (after the first table name the pattern requires a
     * comma, not {@code JOIN}), so explicit joins pass cleanly.
     */
    private static final Pattern IMPLICIT_CARTESIAN_PATTERN = Pattern.compile(
            "\\bFROM\\s+\\w+\\s*,\\s*\\w+", Pattern.CASE_INSENSITIVE);

    /**
     * Detects an unquoted column alias containing internal whitespace
     * (e.g. {@code AS peer 基准} or {@code AS 基准 CTR}), which fails to parse.
     * Aliases like {@code AS 基准_CTR} or {@code AS "基准 CTR"} do not match.
     *
     * <p>The alias must end at a clause keyword (FROM/WHERE/ORDER/GROUP/ON/JOIN/etc.),
     * a comma, a close-paren, a newline or the end of input, so normal
     * expressions such as {@code ... AS sale_month FROM x} are not flagged.</p>
     */
    private static final Pattern ALIAS_SPACE_PATTERN = Pattern.compile(
            "\\bAS\\s+([\\u4e00-\\u9fff\\w]+)\\s+(?!(?:FROM|WHERE|ORDER|GROUP|HAVING|LIMIT|UNION|JOIN|ON|LEFT|RIGHT|INNER|OUTER|CROSS|FULL|AND|OR)\\b)([\\u4e00-\\u9fff\\w]+)(?=\\s*[,\\)\\n\\r]" +
            "|\\s+(?:FROM|WHERE|ORDER|GROUP|HAVING|LIMIT|UNION|JOIN|ON|LEFT|RIGHT|INNER|OUTER|CROSS|AND|OR)\\b" +
            "|$)",
            Pattern.CASE_INSENSITIVE);
    
    private static final Pattern MYSQL_DATE_FORMAT_CHARS = Pattern.compile(
            "(?:TO_CHAR|TO_DATE|DATE_FORMAT|STR_TO_DATE|FROM_UNIXTIME)\\s*\\([^)]*'%[YyMmDdHhIiSs]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_FUNC_HINT_PATTERN = Pattern.compile(
            "\\b(?:TO_CHAR|TO_DATE|DATE_FORMAT|STR_TO_DATE|FROM_UNIXTIME)\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTERVAL_SYNTAX_PATTERN = Pattern.compile(
            "\\bINTERVAL\\s+\\d+\\s+(?:DAY|HOUR|MINUTE|SECOND|MONTH|YEAR)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SIMILAR_TO_PATTERN = Pattern.compile("\\bSIMILAR\\s+TO\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern GENERATE_SERIES_PATTERN = Pattern.compile("\\bGENERATE_SERIES\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Any "word || word" matches, including a logical OR written as "||" in some dialects. The
     * second alternative only needs a quoted literal followed by "||".
     */
    private static final Pattern CONCAT_PIPE_PATTERN = Pattern.compile("\\w+\\s*\\|\\|\\s*\\w+|'[^']*'\\s*\\|\\|");
    private static final Pattern JSON_ARROW_PATTERN = Pattern.compile("->>?\\s*'");
    private static final Pattern SUBSTRING_FROM_PATTERN = Pattern.compile(
            "\\bSUBSTRING\\s*\\([^)]+\\bFROM\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern UNION_ALL_PATTERN = Pattern.compile("\\bUNION\\s+ALL\\b", Pattern.CASE_INSENSITIVE);
    /**
     * MULTILINE anchors ^ at each line start, so an UPDATE on any line is found, not only at the
     * beginning of the input.
     */
    private static final Pattern UPDATE_PATTERN = Pattern.compile("^\\s*UPDATE\\s+\\w+\\s+SET\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern DELETE_PATTERN = Pattern.compile("^\\s*DELETE\\s+FROM\\s+\\w+", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Window function used inside the WHERE clause.
     *
     * <p>Bound: scan from a {@code WHERE} up to the next clause keyword
     * (GROUP BY/ORDER BY/HAVING/QUALIFY/WINDOW/LIMIT/UNION), a {@code SELECT},
     * or a close-paren followed by a comma or {@code SELECT}. Parenthesis
     * depth is not tracked.</p>
     */
    private static final Pattern WINDOW_IN_WHERE_PATTERN = Pattern.compile(
            "\\bWHERE\\b(?:(?!\\bGROUP\\s+BY\\b|\\bORDER\\s+BY\\b|\\bHAVING\\b|\\bQUALIFY\\b|\\bWINDOW\\b|\\bLIMIT\\b|\\bUNION\\b|\\bSELECT\\b|\\)\\s*(?:,|SELECT)).)*\\bOVER\\s*\\(",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Window function used inside the HAVING clause (same approach as WHERE). */
    private static final Pattern WINDOW_IN_HAVING_PATTERN = Pattern.compile(
            "\\bHAVING\\b(?:(?!\\bGROUP\\s+BY\\b|\\bORDER\\s+BY\\b|\\bQUALIFY\\b|\\bWINDOW\\b|\\bLIMIT\\b|\\bUNION\\b|\\bSELECT\\b).)*\\bOVER\\s*\\(",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Every id here is treated as already covered, so lintWithDynamicRules never runs a loaded
     * rule with one of these ids. Add an id here whenever a new hard-coded check is added.
     */
    private static final Set<String> HARDCODED_RULE_IDS = Set.of(
            "mc.dql.ilike",
            "mc.dql.pg_type_cast",
            "mc.dql.limit_offset",
            "mc.dql.natural_join",
            "mc.dql.cte_recursive",
            "mc.dql.distinct_on",
            "mc.dql.window_in_where_blocked",
            "mc.dql.window_in_having_blocked",
            "mc.dql.using_join",
            "mc.func.now_to_getdate",
            "mc.func.curdate_to_getdate",
            "mc.func.ifnull_to_nvl",
            "mc.func.isnull_to_nvl",
            "mc.func.date_format",
            "mc.func.str_to_date",
            "mc.func.group_concat",
            "mc.dialect.pg_string_agg",
            "mc.type.int_to_bigint",
            "mc.type.float_to_double",
            "mc.type.varchar_to_string",
            "mc.dialect.mysql_backtick_quote",
            "mc.dialect.mysql_limit_comma",
            "mc.dialect.mysql_on_duplicate_key",
            "mc.dialect.mysql_replace_into",
            "mc.ddl.auto_increment",
            "mc.ddl.foreign_key",
            "mc.ddl.create_index",
            "mc.dialect.mysql_auto_commit",
            "mc.dql.alias_single_quote",
            "mc.dialect.standard_information_schema",
            "mc.func.format_pattern",
            "mc.dialect.mysql_date_format_patterns",
            "mc.func.interval_syntax",
            "mc.dialect.pg_similar_to",
            "mc.dialect.pg_generate_series",
            "mc.func.concat_pipe",
            "mc.func.json_arrow",
            "mc.func.substring_from_for",
            "mc.limit.union_all_max_256",
            "mc.limit.sql_length_2mb",
            "mc.dml.update_delete_transactional",
            "mc.dql.cross_join_no_mapjoin",
            "mc.dql.implicit_cartesian",
            "mc.dql.join_without_on",
            "mc.dql.join_on_constant",
            "mc.dql.alias_with_space",
            "mc.dql.same_select_alias_reference",
            "mc.type.date_datetime_comparison"
    );

    /**
     * Lints SQL text against MaxCompute dialect rules.
     *
     * @param sql SQL text to lint; may be {@code null} or blank
     * @param schemaContext schema metadata (table / column descriptors); may be
     *        {@code null}. Currently not used by any rule.
     */
    public List<LintWarning> lint(String sql, Map<String, Map<String, Object>> schemaContext) {
        // The list is returned even when empty, so callers never receive null.
        List<LintWarning> warnings = new ArrayList<>();

        if (sql == null || sql.isBlank()) {
            return warnings;
        }

        // Extract the main statement (skip SET statements)
        String mainSql = extractMainSql(sql);

        // Literal/comment-free copy of mainSql so that selected rules don't
        // false-positive on SQL text written inside comments or string literals.
        String sanitizedSql = textSanitizer.sanitize(mainSql);

        // Run join validator (separate concern)
        List<LintWarning> joinWarnings = joinValidator.validate(sql);
        warnings.addAll(joinWarnings);

        // ILIKE, the window rules, transaction control, INFORMATION_SCHEMA and implicit Cartesian
        // run on sanitizedSql. The other pattern rules run on mainSql, so text inside comments or
        // literals can still trigger them.
        checkPattern(sanitizedSql, ILIKE_PATTERN, warnings, "mc.dql.ilike", "error",
                "BLOCKED: ILIKE not supported in MaxCompute.", "FIX: `TOLOWER(col) LIKE '%keyword%'`.");
        checkPattern(mainSql, PG_TYPE_CAST_PATTERN, warnings, "mc.dql.pg_type_cast", "error",
                "BLOCKED: PostgreSQL `::type` cast not supported.", "FIX: `CAST(expr AS type)`.");
        checkPattern(mainSql, LIMIT_OFFSET_PATTERN, warnings, "mc.dql.limit_offset", "error",
                "BLOCKED: `LIMIT ... OFFSET ...` not supported.", "FIX: paginate via `ROW_NUMBER() OVER (ORDER BY ...)` in a CTE, then filter on rn.");
        checkPattern(mainSql, NATURAL_JOIN_PATTERN, warnings, "mc.dql.natural_join", "error",
                "BLOCKED: NATURAL JOIN not supported.", "FIX: explicit `JOIN ... ON a.col = b.col`.");
        checkPattern(mainSql, WITH_RECURSIVE_PATTERN, warnings, "mc.dql.cte_recursive", "error",
                "BLOCKED: recursive CTE (WITH RECURSIVE) not supported.", "FIX: rewrite as multi-step INSERT or fixed-depth self-join.");
        checkPattern(mainSql, DISTINCT_ON_PATTERN, warnings, "mc.dql.distinct_on", "error",
                "BLOCKED: `SELECT DISTINCT ON(...)` not supported.", "FIX: `ROW_NUMBER() OVER (PARTITION BY ... ORDER BY ...)` then filter rn=1.");
        checkPattern(mainSql, USING_JOIN_PATTERN, warnings, "mc.dql.using_join", "warning",
                "WARN: `JOIN USING()` has limited support in MaxCompute, may fail at runtime.", "FIX: explicit `JOIN ... ON a.col = b.col`.");
        // Window function in WHERE / HAVING (ODPS-0130071). Run against the
        // sanitized SQL so string-literal or comment false-positives never fire.
        checkPattern(sanitizedSql, WINDOW_IN_WHERE_PATTERN, warnings, "mc.dql.window_in_where_blocked", "error",
                "BLOCKED: window function (OVER) cannot appear in WHERE (ODPS-0130071).",
                "FIX: compute the window column in inner CTE → reference column in outer WHERE.");
        checkPattern(sanitizedSql, WINDOW_IN_HAVING_PATTERN, warnings, "mc.dql.window_in_having_blocked", "error",
                "BLOCKED: window function (OVER) cannot appear in HAVING (ODPS-0130071).",
                "FIX: compute the window column in inner CTE → reference column in outer WHERE.");

        checkPattern(mainSql, NOW_PATTERN, warnings, "mc.func.now_to_getdate", "error",
                "BLOCKED: NOW() not supported.", "FIX: use `GETDATE()`.");
        checkPattern(mainSql, CURDATE_PATTERN, warnings, "mc.func.curdate_to_getdate", "error",
                "BLOCKED: CURDATE() not supported.", "FIX: `TO_CHAR(GETDATE(),'yyyy-mm-dd')`.");
        checkPattern(mainSql, IFNULL_PATTERN, warnings, "mc.func.ifnull_to_nvl", "error",
                "BLOCKED: IFNULL() not supported.", "FIX: `NVL(a, b)`.");
        checkPattern(mainSql, ISNULL_FUNC_PATTERN, warnings, "mc.func.isnull_to_nvl", "error",
                "BLOCKED: ISNULL() not supported.", "FIX: `NVL(a, b)`.");
        checkPattern(mainSql, DATE_FORMAT_PATTERN, warnings, "mc.func.date_format", "error",
                "BLOCKED: MySQL DATE_FORMAT() not supported.", "FIX: `TO_CHAR(date, 'yyyy-mm-dd')`.");
        checkPattern(mainSql, STR_TO_DATE_PATTERN, warnings, "mc.func.str_to_date", "error",
                "BLOCKED: MySQL STR_TO_DATE() not supported.", "FIX: `TO_DATE(str, 'yyyy-mm-dd')`.");
        checkPattern(mainSql, GROUP_CONCAT_PATTERN, warnings, "mc.func.group_concat", "error",
                "BLOCKED: GROUP_CONCAT() not supported.", "FIX: `WM_CONCAT(',', col)`.");
        checkPattern(mainSql, STRING_AGG_PATTERN, warnings, "mc.dialect.pg_string_agg", "error",
                "BLOCKED: STRING_AGG() not supported.", "FIX: `WM_CONCAT(',', col)`.");

        // Type parity: MaxCompute 1.0 uses BIGINT / DOUBLE / STRING as native types.
        // INT / INTEGER / FLOAT / VARCHAR / TEXT need the ODPS2 type system.
        checkPattern(mainSql, CAST_INT_PATTERN, warnings, "mc.type.int_to_bigint", "error",
                "BLOCKED: MaxCompute 1.0 has no INT/INTEGER type.",
                "FIX: `CAST(x AS BIGINT)`, or add `set odps.sql.type.system.odps2=true;`.");
        checkPattern(mainSql, CAST_FLOAT_PATTERN, warnings, "mc.type.float_to_double", "error",
                "BLOCKED: MaxCompute 1.0 has no FLOAT type.",
                "FIX: `CAST(x AS DOUBLE)`, or add `set odps.sql.type.system.odps2=true;`.");
        checkPattern(mainSql, CAST_VARCHAR_PATTERN, warnings, "mc.type.varchar_to_string", "warning",
                "WARN: prefer STRING over VARCHAR/TEXT in MaxCompute.",
                "FIX: `CAST(x AS STRING)`.");

        // MySQL-only DDL / DML constructs that have no MaxCompute equivalent.
        checkPattern(mainSql, BACKTICK_PATTERN, warnings, "mc.dialect.mysql_backtick_quote", "warning",
                "WARN: backtick `` ` `` identifier quoting is not used in MaxCompute.",
                "FIX: bare identifier or double-quote.");
        checkPattern(mainSql, MYSQL_LIMIT_COMMA_PATTERN, warnings, "mc.dialect.mysql_limit_comma", "error",
                "BLOCKED: MySQL `LIMIT m,n` pagination not supported.",
                "FIX: paginate via `ROW_NUMBER() OVER (ORDER BY ...)` in a CTE, then filter on rn.");
        checkPattern(mainSql, ON_DUPLICATE_KEY_PATTERN, warnings, "mc.dialect.mysql_on_duplicate_key", "error",
                "BLOCKED: `ON DUPLICATE KEY UPDATE` not supported.",
                "FIX: `MERGE INTO ... WHEN MATCHED THEN UPDATE` (transactional tables only).");
        checkPattern(mainSql, REPLACE_INTO_PATTERN, warnings, "mc.dialect.mysql_replace_into", "error",
                "BLOCKED: REPLACE INTO not supported.", "FIX: `INSERT OVERWRITE` or `MERGE INTO`.");
        checkPattern(mainSql, AUTO_INCREMENT_PATTERN, warnings, "mc.ddl.auto_increment", "error",
                "BLOCKED: AUTO_INCREMENT not supported.",
                "FIX: `ROW_NUMBER()` window function or `UUID()`.");
        checkPattern(mainSql, FOREIGN_KEY_PATTERN, warnings, "mc.ddl.foreign_key", "error",
                "BLOCKED: FOREIGN KEY constraint not supported.",
                "FIX: remove the FOREIGN KEY clause.");
        checkPattern(mainSql, CREATE_INDEX_PATTERN, warnings, "mc.ddl.create_index", "error",
                "BLOCKED: CREATE INDEX not supported.",
                "FIX: use partitions and `CLUSTERED BY` buckets for performance.");
        // Transaction control is run against the sanitized copy so that a
        // BEGIN/COMMIT inside a comment or string literal does not fire.
        checkPattern(sanitizedSql, BEGIN_COMMIT_PATTERN, warnings, "mc.dialect.mysql_auto_commit", "error",
                "BLOCKED: BEGIN/COMMIT/ROLLBACK not supported (no manual transactions).",
                "FIX: each SQL runs independently; remove transaction wrappers.");
        checkPattern(mainSql, ALIAS_SINGLE_QUOTE_PATTERN, warnings, "mc.dql.alias_single_quote", "error",
                "BLOCKED: column alias cannot be single-quoted in MaxCompute.",
                "FIX: bare identifier `AS col_name` or double-quote `AS \"col_name\"`.");
        checkInformationSchemaUsage(sanitizedSql, warnings);

        // Date-vs-datetime comparison guard: detect literal `>= DATEADD(` /
        // `>= GETDATE()` against a known DATE-like column name.
        checkDateColumnDatetimeComparison(mainSql, warnings);

        // MySQL-style date format specifiers are dialect-specific; only flag when one of the
        // date functions actually appears so other text that happens to
        // contain `%Y` is not flagged.
        if (DATE_FUNC_HINT_PATTERN.matcher(mainSql).find()) {
            checkPattern(mainSql, MYSQL_DATE_FORMAT_CHARS, warnings, "mc.func.format_pattern", "warning",
                    "BLOCKED: MySQL-style date format specifiers (`%Y-%m-%d`) — MaxCompute uses Java style.",
                    "FIX: use `yyyy-MM-dd HH:mm:ss` format.");
        }

        checkPattern(mainSql, INTERVAL_SYNTAX_PATTERN, warnings, "mc.func.interval_syntax", "warning",
                "WARN: `INTERVAL n UNIT` requires ODPS2 type system.",
                "FIX: add `set odps.sql.type.system.odps2=true;` or use `DATEADD()`.");
        checkPattern(mainSql, SIMILAR_TO_PATTERN, warnings, "mc.dialect.pg_similar_to", "error",
                "BLOCKED: SIMILAR TO operator not supported.",
                "FIX: use `RLIKE` for regex matching.");
        checkPattern(mainSql, GENERATE_SERIES_PATTERN, warnings, "mc.dialect.pg_generate_series", "error",
                "BLOCKED: GENERATE_SERIES() not supported.",
                "FIX: `SEQUENCE()` to build an array, then `LATERAL VIEW EXPLODE`.");
        checkPattern(mainSql, CONCAT_PIPE_PATTERN, warnings, "mc.func.concat_pipe", "error",
                "BLOCKED: `||` string concatenation operator not supported.",
                "FIX: use `CONCAT(a, b)`.");

        checkPattern(mainSql, JSON_ARROW_PATTERN, warnings, "mc.func.json_arrow", "error",
                "BLOCKED: JSON arrow operators `->` / `->>` not supported.",
                "FIX: use `GET_JSON_OBJECT(json_str, '$.path')`.");
        checkPattern(mainSql, SUBSTRING_FROM_PATTERN, warnings, "mc.func.substring_from_for", "error",
                "BLOCKED: `SUBSTRING(str FROM pos FOR len)` syntax not supported.",
                "FIX: use `SUBSTR(str, start, length)`.");

        // UNION ALL count check (warn above 200, limit 256)
        Matcher unionMatcher = UNION_ALL_PATTERN.matcher(mainSql);
        int unionCount = 0;
        while (unionMatcher.find()) unionCount++;
        // 200 is the early-warning threshold below the 256 limit. For example, 201 "UNION ALL"
        // clauses produce a warning, and 200 do not.
        if (unionCount > 200) {
            warnings.add(new LintWarning("mc.limit.union_all_max_256", "warning",
                    "WARN: " + unionCount + " UNION ALL clauses, close to 256 limit.",
                    "FIX: split into multiple SQLs or use a temp table."));
        }

        // SQL length check (warn above 1,500,000 chars, limit 2MB)
        if (sql.length() > 1_500_000) {
            warnings.add(new LintWarning("mc.limit.sql_length_2mb", "warning",
                    "WARN: SQL length " + (sql.length() / 1024) + "KB, close to 2MB limit.",
                    "FIX: split into shorter SQLs."));
        }

        // UPDATE/DELETE statements only work when the target table is
        // declared as transactional.
        checkPattern(mainSql, UPDATE_PATTERN, warnings, "mc.dml.update_delete_transactional", "warning",
                "WARN: UPDATE only works on transactional tables.",
                "FIX: ensure target table has `tblproperties('transactional'='true')`.");
        // UPDATE and DELETE share one rule id, so a script with both produces two warnings with
        // the same id.
        checkPattern(mainSql, DELETE_PATTERN, warnings, "mc.dml.update_delete_transactional", "warning",
                "WARN: DELETE only works on transactional tables.",
                "FIX: ensure target table has `tblproperties('transactional'='true')`.");

        // Implicit Cartesian product `FROM a, b` is rejected with ODPS-0130252
        // unless a MapJoin hint declares the broadcast side. Check the raw
        // mainSql for the hint (hints live inside `/*+ ... */` comments),
        // before any sanitization.
        boolean mapjoinHintPresent = MAPJOIN_HINT_PRESENT_PATTERN.matcher(mainSql).find();
        if (!mapjoinHintPresent) {
            // Run against sanitizedSql so a string literal like
            // `'a , b'` does not false-positive.
            checkPattern(sanitizedSql, IMPLICIT_CARTESIAN_PATTERN, warnings,
                    "mc.dql.implicit_cartesian", "error",
                    "BLOCKED: implicit Cartesian product `FROM a, b` without MAPJOIN hint (ODPS-0130252).",
                    "FIX: use explicit `JOIN ... ON a.key = b.key`. "
                            + "FIX (global baseline / 窗口函数): use a window function, scalar subquery, or conditional aggregation.\n"
                            + "  - Window: compute `AVG(col) OVER () AS avg_col` in an inner CTE, then reference "
                            + "`avg_col` outside. Never put OVER() directly in WHERE/HAVING/CASE WHEN.\n"
                            + "  - Scalar: `(SELECT AVG(col) FROM t) AS baseline`.\n"
                            + "  - Conditional: combine all segments in one scan: `MAX(CASE WHEN id=1 THEN col END) AS target, "
                            + "AVG(CASE WHEN grp='x' THEN col END) AS grp_avg`. For real dim joins: use equi-join "
                            + "`ON a.key = b.key`. Or declare the broadcast side explicitly: "
                            + "`SELECT /*+ MAPJOIN(small_alias) */ ...` — either side may be hinted; all hinted "
                            + "tables combined must fit in 512MB of memory. The hint must name the alias whenever "
                            + "one exists (`FROM big b CROSS JOIN small s` needs `MAPJOIN(s)`; `MAPJOIN(small)` is "
                            + "ignored and still fails with ODPS-0130252).");
        }

        // Column alias with whitespace breaks the parser
        // (e.g. `AS peer 基准`, `AS 基准 CTR`).
        checkPattern(mainSql, ALIAS_SPACE_PATTERN, warnings, "mc.dql.alias_with_space", "warning",
                "WARN: column alias contains whitespace (e.g. `AS 基准 CTR`), will fail to parse.",
                "FIX: use underscore (`AS 基准_CTR`) or backtick-quote (`AS \\`基准 CTR\\``).");

        // Same-SELECT alias referenced by a later select item. Reported as
        // `error` so the alias must be materialized inside an inner CTE
        // before being referenced from the outer SELECT.
        checkSameSelectAliasReference(mainSql, warnings);

        // Run dynamic rules from the rule loader, skipping rule ids that are
        // already covered by the hard-coded rules or by warnings found above.
        if (ruleLoader != null) {
            // Each dynamic rule is skipped when its id is hard-coded, even if that rule produced
            // no warning for this SQL. A data-driven rule can never override or duplicate a
            // built-in id.
            Set<String> coveredRuleIds = new HashSet<>(HARDCODED_RULE_IDS);
            // Ids of warnings already emitted count as covered too. This catches ids coming from
            // the join validator, which are not in HARDCODED_RULE_IDS.
            warnings.forEach(w -> coveredRuleIds.add(w.ruleId));
            lintWithDynamicRules(mainSql, warnings, coveredRuleIds);
        }

        if (!warnings.isEmpty()) {
            log.info("[MaxComputeSqlLinter] Found {} issues in SQL: {}",
                    warnings.size(),
                    warnings.stream().map(w -> w.ruleId).toList());
        }

        return warnings;
    }

    public boolean hasBlockingErrors(List<LintWarning> warnings) {
        // Only the severity "error" blocks, matched case-sensitively. Dynamic rules with other
        // spellings such as "ERROR" do not block.
        return warnings.stream().anyMatch(w -> "error".equals(w.severity));
    }

    public String formatWarnings(List<LintWarning> warnings) {
        // An empty list yields an empty string, not the header.
        if (warnings.isEmpty()) return "";

        StringBuilder sb = new StringBuilder("SQL lint issues:\n\n");
        for (int i = 0; i < warnings.size(); i++) {
            LintWarning w = warnings.get(i);
            // Numbering starts at 1. The rule id is left out of the formatted text.
            sb.append(i + 1).append(". [").append(w.severity.toUpperCase()).append("] ")
              .append(w.message).append("\n")
              .append("   ").append(w.suggestion).append("\n");
        }
        return sb.toString();
    }

    /**
     * Apply dynamic (data-driven) rules from {@link MaxComputeRuleLoader} on top
     * of the hard-coded rules already emitted by {@link #lint(String, Map)}.
     *
     * <p>Rules whose id is in {@code coveredRuleIds} are skipped, so the same
     * SQL never produces two warnings for the same rule id. For any other rule,
     * its {@code pattern.regex} is compiled case-insensitively and a warning is
     * emitted if the lint input matches. Invalid regexes are logged and skipped.</p>
     */
    private void lintWithDynamicRules(String sql, List<LintWarning> warnings, Set<String> coveredRuleIds) {
        int dynamicCount = 0;
        for (Map<String, Object> rule : ruleLoader.getAllRules()) {
            // The cast throws ClassCastException, outside the try, if "ruleId" is not a String.
            // The same applies to "regex", "severity" and "title" below.
            String ruleId = (String) rule.get("ruleId");
            if (ruleId == null || coveredRuleIds.contains(ruleId)) {
                continue;
            }
            Object patternObj = rule.get("pattern");
            if (!(patternObj instanceof Map<?, ?> patternMap)) {
                continue;
            }
            String regex = (String) patternMap.get("regex");
            if (regex == null || regex.isBlank()) {
                continue;
            }
            try {
                // Each rule's regex is compiled again on every lint call. A bad regex is logged at
                // debug level and only that rule is skipped.
                Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                if (compiledPattern.matcher(sql).find()) {
                    String severity = (String) rule.getOrDefault("severity", "warning");
                    String title = (String) rule.getOrDefault("title", ruleId);
                    String explanation = (String) rule.get("explanation");
                    String suggestion = explanation != null ? explanation : "请查阅 MaxCompute 文档";
                    warnings.add(new LintWarning(ruleId, severity, title, suggestion));
                    dynamicCount++;
                }
            } catch (Exception e) {
                log.debug("[MaxComputeSqlLinter] Invalid regex in rule {}: {}", ruleId, e.getMessage());
            }
        }
        if (dynamicCount > 0) {
            log.info("[MaxComputeSqlLinter] Dynamic rules matched: {}", dynamicCount);
        }
    }

    /**
     * Regex-rewrite {@code A || B} into {@code CONCAT(A, B)} where A, B are simple tokens
     * (identifier, function call without nested parentheses, or single-quoted string).
     * Chains such as {@code a || b || c || 'd'} are rewritten one pair at a time,
     * for at most 10 rewrites.
     *
     * <p>Returns input unchanged when it is {@code null} or no {@code ||} is present.</p>
     */
    private static final Pattern AUTO_FIX_CONCAT_PIPE = Pattern.compile(
            "(\\w+(?:\\([^)]*\\))?|'[^']*')\\s*\\|\\|\\s*(\\w+(?:\\([^)]*\\))?|'[^']*')");

    public static String autoFixConcatPipe(String sql) {
        if (sql == null || !sql.contains("||")) return sql;
        String result = sql;
        int maxIter = 10;
        // The loop stops after at most 10 replacements. The find() runs before the counter check,
        // so the loop ends as soon as no pair is left or the budget is spent. Any "||" left over
        // stays in the result.
        while (AUTO_FIX_CONCAT_PIPE.matcher(result).find() && maxIter-- > 0) {
            // Rewriting one pair at a time lets a chain fold left to right. "a || b || c" becomes
            // "CONCAT(a, b) || c" first. The nested call then no longer matches as a token, since
            // the pattern allows no nested parentheses, so the second "||" only gets rewritten if
            // its left token still fits the pattern.
            result = AUTO_FIX_CONCAT_PIPE.matcher(result).replaceFirst("CONCAT($1, $2)");
        }
        return result;
    }

    private void checkPattern(String sql, Pattern pattern, List<LintWarning> warnings,
                              String ruleId, String severity, String message, String suggestion) {
        Matcher matcher = pattern.matcher(sql);
        // At most one warning per rule per call, however many matches there are.
        if (matcher.find()) {
            warnings.add(new LintWarning(ruleId, severity, message, suggestion));
        }
    }

    /**
     * Blocks a bare (unqualified) {@code INFORMATION_SCHEMA} reference, while a
     * {@code SYSTEM_CATALOG}-qualified {@code INFORMATION_SCHEMA} reference is
     * not a violation.
     */
    private void checkInformationSchemaUsage(String sanitizedSql, List<LintWarning> warnings) {
        // This returns early on a blank sanitized copy. That can happen when the sanitizer removes
        // everything, even if the raw SQL was not blank.
        if (sanitizedSql == null || sanitizedSql.isBlank()) {
            return;
        }
        // Erase every qualified reference from a working copy of the SQL, then
        // match the ban pattern only against what remains. A bare reference still
        // hits; a qualified-only reference no longer produces a warning.
        String sqlWithoutQualified = QUALIFIED_INFO_SCHEMA_PATTERN.matcher(sanitizedSql)
                .replaceAll("SYSTEM_CATALOG_ALLOWED_INFO_SCHEMA");
        checkPattern(sqlWithoutQualified, INFO_SCHEMA_PATTERN, warnings,
                "mc.dialect.standard_information_schema", "error",
                "BLOCKED: bare `INFORMATION_SCHEMA` not supported in MaxCompute.",
                "FIX: for ops/governance/cost analysis use `SYSTEM_CATALOG.INFORMATION_SCHEMA.<table>`; "
                        + "for routine schema lookup use the `listTables`/`getMultiTableSchema` tools or `SHOW TABLES`/`DESC`.");
    }

    /**
     * Warn on a direct DATEADD/GETDATE() comparison against a DATE-like column.
     * At most one warning is added; the DATEADD variant is checked first.
     */
    private void checkDateColumnDatetimeComparison(String sql, List<LintWarning> warnings) {
        if (sql == null || sql.isBlank()) {
            return;
        }
        // DATEADD variant
        Matcher dateaddMatcher = DATE_COL_VS_DATEADD_LINT_PATTERN.matcher(sql);
        while (dateaddMatcher.find()) {
            String column = dateaddMatcher.group(1);
            // matches() needs the whole captured word to be one of the hint names. "ds" fires, but
            // "my_ds" or "ds2" does not.
            if (DATE_COLUMN_HINT_LINT_PATTERN.matcher(column).matches()) {
                warnings.add(new LintWarning("mc.type.date_datetime_comparison", "warning",
                        "WARN: column `" + column + "` looks like a DATE type, cannot compare directly with DATEADD result.",
                        "FIX: `TO_CHAR(" + column + ", 'yyyy-mm-dd')` for string compare, or use a DATE literal."));
                // The first DATE-like column that meets a DATEADD ends the method, so a GETDATE()
                // comparison in the same SQL is never reported separately.
                return;
            }
        }
        // GETDATE() variant
        Matcher getdateMatcher = DATE_COL_VS_GETDATE_LINT_PATTERN.matcher(sql);
        while (getdateMatcher.find()) {
            String column = getdateMatcher.group(1);
            if (DATE_COLUMN_HINT_LINT_PATTERN.matcher(column).matches()) {
                warnings.add(new LintWarning("mc.type.date_datetime_comparison", "warning",
                        "WARN: column `" + column + "` looks like a DATE type, cannot compare directly with GETDATE().",
                        "FIX: `TO_CHAR(" + column + ", 'yyyy-mm-dd')` for string compare, or use a DATE literal."));
                return;
            }
        }
    }

    /**
     * Detect a column alias defined in one select item and then referenced
     * again in a LATER select item of the SAME final SELECT; column aliases
     * are not in scope inside the same SELECT list in MaxCompute.
     *
     * <p>Detection algorithm (light-touch parser, not a full AST):</p>
     * <ol>
     *   <li>Locate the LAST depth-0 {@code SELECT} (paren counting) and the
     *       first depth-0 {@code FROM} after it.</li>
     *   <li>Split that SELECT list at depth-0 commas outside single-quoted
     *       strings (so nested function calls like {@code SUM(a, b)} are not
     *       misinterpreted as boundaries).</li>
     *   <li>For each item, capture the alias of a trailing {@code AS <alias>}
     *       clause.</li>
     *   <li>For every later item, check whether any prior item's alias appears
     *       as a whole word in this item's expression body.</li>
     * </ol>
     *
     * <p>False-positive guards:</p>
     * <ul>
     *   <li>Dotted references {@code tbl.alias} are excluded — those are table-
     *       qualified column refs, not bare alias refs.</li>
     *   <li>Expression bodies are masked by the text sanitizer before matching,
     *       so text inside quoted literals does not trigger.</li>
     *   <li>Aliases that also appear in their own item's body (e.g.
     *       {@code AVG(rate) AS rate}) are ignored.</li>
     *   <li>References inside parentheses are ignored; only a reference at
     *       paren depth 0 counts.</li>
     * </ul>
     */
    private void checkSameSelectAliasReference(String sql, List<LintWarning> warnings) {
        if (sql == null || sql.isBlank()) {
            return;
        }
        // Upper-case a parallel buffer for case-insensitive keyword detection;
        // we slice the original sql using positions from this buffer.
        String upper = sql.toUpperCase();
        // Find every depth-0 SELECT and keep the LAST one. CTE bodies are
        // wrapped inside parens, so for a WITH query only the final outer
        // SELECT is at depth 0. For flat queries the first and last coincide.
        int finalSelectIdx = -1;
        int depth = 0;
        // Stopping 6 characters early means a "SELECT" as the last six characters is never seen.
        // That is harmless, because such a SELECT would have no FROM after it anyway.
        for (int i = 0; i < upper.length() - 6; i++) {
            char c = upper.charAt(i);
            // Parentheses inside string literals and comments also change the depth here, since
            // this scan runs on the unsanitized text.
            if (c == '(') { depth++; continue; }
            if (c == ')') { depth--; continue; }
            if (depth != 0) continue;
            if (upper.startsWith("SELECT", i)) {
                // Only the preceding character is checked, so "SELECTED" at the start of a word
                // still counts as a SELECT. An underscore before the word, as in "X_SELECT", also
                // counts, because underscore is not a letter or digit.
                if (i == 0 || !Character.isLetterOrDigit(upper.charAt(i - 1))) {
                    // Keeping the last depth-0 SELECT means a "UNION ALL SELECT" query checks only
                    // its final branch.
                    finalSelectIdx = i;
                }
            }
        }
        if (finalSelectIdx < 0) return;
        // Find the matching depth-0 FROM after this SELECT.
        int fromIdx = -1;
        depth = 0;
        // The FROM search restarts its depth at 0 just after the chosen SELECT. The first FROM at
        // that depth ends the select list, so a FROM inside a subquery in the select list is
        // skipped.
        for (int i = finalSelectIdx + 6; i < upper.length() - 4; i++) {
            char c = upper.charAt(i);
            if (c == '(') { depth++; continue; }
            if (c == ')') { depth--; continue; }
            if (depth != 0) continue;
            if (upper.startsWith("FROM", i)) {
                boolean wordStart = i == 0 || !Character.isLetterOrDigit(upper.charAt(i - 1));
                // Both sides of FROM must be word boundaries, so a column like "FROM_DATE" or
                // "DATEFROM" does not end the select list early.
                boolean wordEnd = i + 4 >= upper.length() || !Character.isLetterOrDigit(upper.charAt(i + 4));
                if (wordStart && wordEnd) {
                    fromIdx = i;
                    break;
                }
            }
        }
        // A final SELECT with no depth-0 FROM, such as "SELECT 1", produces no warning.
        if (fromIdx < 0) return;

        // The substring is cut from the original sql using indices from the upper-case copy. This
        // relies on toUpperCase keeping the length. That holds for ASCII and CJK text, but not for
        // every character (for example ß becomes SS).
        String selectList = sql.substring(finalSelectIdx + 6, fromIdx).trim();
        // Split at depth-0 commas, respecting single quotes so commas
        // inside string literals are not treated as boundaries.
        List<String> items = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        depth = 0;
        boolean inString = false;
        for (int i = 0; i < selectList.length(); i++) {
            char c = selectList.charAt(i);
            // A doubled quote '' inside a literal toggles the flag twice. The literal is then
            // treated as closing and reopening, which still leaves both halves inside a string.
            if (c == '\'' && !inString) {
                inString = true;
                current.append(c);
                continue;
            }
            if (c == '\'' && inString) {
                inString = false;
                current.append(c);
                continue;
            }
            if (inString) {
                current.append(c);
                continue;
            }
            if (c == '(') { depth++; current.append(c); continue; }
            if (c == ')') { depth--; current.append(c); continue; }
            if (c == ',' && depth == 0) {
                items.add(current.toString().trim());
                current = new StringBuilder();
                continue;
            }
            current.append(c);
        }
        // A trailing comma before FROM produces no empty item, but ", ," in the middle adds an
        // empty item, which then has no alias.
        if (current.length() > 0) items.add(current.toString().trim());
        // First pass: extract alias for every item (null for items without
        // an `AS` clause — those don't define aliases).
        Pattern asPattern = Pattern.compile(
                "\\bAS\\s+(`[^`]+`|[\\w\\u4e00-\\u9fff][\\w\\u4e00-\\u9fff]*)\\s*$",
                Pattern.CASE_INSENSITIVE);
        List<String> aliases = new ArrayList<>();
        for (String item : items) {
            Matcher m = asPattern.matcher(item.trim());
            if (m.find()) {
                aliases.add(m.group(1));
            } else {
                aliases.add(null);
            }
        }
        // Second pass: precompute the masked expression body for each item,
        // using the length-preserving sanitizer.
        //
        // The trailing `AS <alias>` clause is stripped from each item first,
        // so that `SUM(rate) AS same_rate` yields the body `SUM(rate)` and the
        // alias itself is not counted as part of the expression.
        List<String> maskedBodies = new ArrayList<>();
        for (String item : items) {
            String itemBody = item.trim();
            // Cut off the trailing AS clause (asSelf.start() is the position of A in AS).
            Matcher asSelf = asPattern.matcher(itemBody);
            if (asSelf.find()) {
                // asSelf.start() is at the "A" of AS, so the alias text is dropped from the body.
                // Without this, every aliased item would count as referencing its own alias.
                itemBody = itemBody.substring(0, asSelf.start());
            }
            // The length-preserving variant keeps character positions the same, so the parenthesis
            // depth counted later on the masked body lines up with the original item.
            String masked = textSanitizer.sanitizePreservingLength(itemBody);
            // A null from the sanitizer is stored as "" so the later passes can call isBlank() and
            // run matchers without a null check.
            maskedBodies.add(masked == null ? "" : masked);
        }

        // Precompute alias names that ALSO appear inside their own
        // expression body (e.g. `AVG(rate) AS rate` reads the source `rate`
        // column). These are exempt from the same-SELECT alias rule because
        // a later reference may read the source column of the same name.
        Set<String> selfReferencedAliases = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            String alias = aliases.get(i);
            if (alias == null) continue;
            String body = maskedBodies.get(i);
            if (body.isBlank()) continue;
            // This uses the alias as written, backticks included, so a backtick-quoted alias is
            // looked up with its backticks inside the body.
            Pattern selfRefPattern = Pattern.compile(
                    "\\b" + Pattern.quote(alias) + "\\b", Pattern.CASE_INSENSITIVE);
            if (selfRefPattern.matcher(body).find()) {
                // Exempt aliases are stored upper-case and looked up the same way. Case
                // differences between the definition and the later check cannot slip past.
                selfReferencedAliases.add(alias.toUpperCase());
            }
        }

        // Third pass: walk later items, scan their expression body for any
        // prior-defined (non-self-referenced) alias identifier.
        for (int i = 1; i < items.size(); i++) {
            for (int j = 0; j < i; j++) {
                String alias = aliases.get(j);
                if (alias == null) continue;
                String aliasUpper = alias.toUpperCase();
                if (selfReferencedAliases.contains(aliasUpper)) {
                    // This alias also appears in its own expression —
                    // it shadows a source column. Don't flag.
                    continue;
                }
                Pattern refPattern = Pattern.compile(
                        "(?<!\\.)\\b" + Pattern.quote(aliasUpper) + "\\b",
                        Pattern.CASE_INSENSITIVE);
                String maskedBody = maskedBodies.get(i);
                Matcher refMatcher = refPattern.matcher(maskedBody);
                // Only a reference outside any parentheses (paren depth 0)
                // counts as a bare alias reference.
                boolean foundBareRef = false;
                while (refMatcher.find()) {
                    int pos = refMatcher.start();
                    int parenDepth = 0;
                    boolean insideFunc = false;
                    // Depth is counted from the start of the body up to the match, each time, so a
                    // scan is quadratic in the body length. Select items are short, so this stays
                    // cheap.
                    for (int k = 0; k < pos; k++) {
                        char ch = maskedBody.charAt(k);
                        if (ch == '(') parenDepth++;
                        else if (ch == ')') parenDepth--;
                    }
                    // An alias used as a function argument, such as "SUM(alias)", is never
                    // reported. Only a reference outside all parentheses, such as "alias * 2",
                    // fires.
                    if (parenDepth > 0) insideFunc = true;
                    if (!insideFunc) {
                        foundBareRef = true;
                        break;
                    }
                }
                if (foundBareRef) {
                    warnings.add(new LintWarning(
                            "mc.dql.same_select_alias_reference", "error",
                            "BLOCKED: same-SELECT alias `" + alias
                                    + "` referenced in another select item (forbidden in MaxCompute).",
                            "FIX: move the `" + alias
                                    + "` definition into an inner CTE, then reference it in the outer SELECT."));
                    // Returning on the first hit caps this rule at one warning per lint call,
                    // whatever number of aliases are reused.
                    return; // one error is enough
                }
            }
        }
    }

    private String extractMainSql(String sql) {
        // Split by ; and keep the non-SET statements
        String[] parts = sql.split(";");
        StringBuilder main = new StringBuilder();
        for (String part : parts) {
            String trimmed = part.trim();
            // The check is case-insensitive because of toLowerCase. Empty parts are dropped, such
            // as those between ";;" or after the final semicolon, so an input made only of SET
            // statements yields an empty string.
            if (!trimmed.isEmpty() && !trimmed.toLowerCase().startsWith("set ")) {
                main.append(trimmed).append("; ");
            }
        }
        return main.toString();
    }
}
