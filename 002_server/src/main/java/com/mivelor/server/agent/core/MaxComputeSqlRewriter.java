/*
 * Rewrites SQL text so that functions, casts, date comparisons and aliases take forms MaxCompute
 * accepts, using regular expressions and hand-written parenthesis scanning rather than a parser.
 * rewrite first splits the input at semicolons into SET statements and a main body. It then
 * applies a fixed sequence of text rewrites to the body only, recording one note per rewrite that
 * fired. Several steps depend on the output of earlier ones, so their order matters. Finally it
 * may add SET statements the rewritten body needs and returns the recombined SQL and notes in a
 * RewriteResult; the component keeps no per-call state.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MaxComputeSqlRewriter 智能改写 SQL 以兼容 ODPS (MaxCompute)
 * 能够区分 SQL 主体和 SET 语句，提供准确的改写建议
 */
@Component
public class MaxComputeSqlRewriter {
    private static final Logger log = LoggerFactory.getLogger(MaxComputeSqlRewriter.class);

    /**
     * 改写后的 SQL 结果，包含改写说明
     */
    public static class RewriteResult {
        private final String sql;          // 改写后的 SQL
        private final List<String> changes; // 改写说明列表
        private final String originalSql;  // 原始 SQL

        /**
         * Keeps the list reference as given: rewrite passes its own ArrayList, or an unmodifiable
         * empty list for null or blank input.
         */
        public RewriteResult(String originalSql, String sql, List<String> changes) {
            this.originalSql = originalSql;
            this.sql = sql;
            this.changes = changes;
        }

        public String getSql() { return sql; }
        public String getOriginalSql() { return originalSql; }
        public List<String> getChanges() { return changes; }
        /**
         * Looks only at the notes; for non-blank input the returned SQL can differ from the
         * original through semicolon and newline normalization even when this is false.
         */
        public boolean hasChanges() { return !changes.isEmpty(); }
        
        /**
         * 获取改写说明的简洁摘要
         */
        public String getChangesSummary() {
            // Same "; " format that rewrite logs; an empty list gives an empty string.
            return String.join("; ", changes);
        }
    }

    // 预编译的正则模式，用于各种函数改写
    private static final Pattern NOW_PATTERN = Pattern.compile("\\bNOW\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Like NOW_PATTERN, matches only an empty argument list (spaces allowed), so a call with
     * arguments is left alone.
     */
    private static final Pattern CURDATE_PATTERN = Pattern.compile("\\bCURDATE\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern IFNULL_PATTERN = Pattern.compile("\\bIFNULL\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Needs an opening parenthesis right after the name, so the IS NULL predicate, with its space,
     * is never matched; only the function form becomes NVL.
     */
    private static final Pattern ISNULL_FUNC_PATTERN = Pattern.compile("\\bISNULL\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP_CONCAT_PATTERN = Pattern.compile("\\bGROUP_CONCAT\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Only finds the call; rewriteStringAgg does the argument swap, which a plain name replacement
     * cannot do.
     */
    private static final Pattern STRING_AGG_PATTERN = Pattern.compile("\\bSTRING_AGG\\s*\\(", Pattern.CASE_INSENSITIVE);
    
    // WM_CONCAT DISTINCT 模式：
    // 匹配 WM_CONCAT('分隔符', DISTINCT 字段) 并转为 WM_CONCAT('分隔符', 字段)
    // 因为 MaxCompute 的 WM_CONCAT 不支持 DISTINCT 参数
    private static final Pattern WM_CONCAT_DISTINCT_PATTERN = Pattern.compile(
        "\\bWM_CONCAT\\s*\\(\\s*'([^']+)'\\s*,\\s*DISTINCT\\s+(\\w+(?:\\.\\w+)?)\\s*\\)", 
        Pattern.CASE_INSENSITIVE
    );
    
    // 日期格式函数改写
    private static final Pattern DATE_FORMAT_PATTERN = Pattern.compile("\\bDATE_FORMAT\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern STR_TO_DATE_PATTERN = Pattern.compile("\\bSTR_TO_DATE\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern JSON_EXTRACT_PATTERN = Pattern.compile("\\bJSON_EXTRACT\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Marks where a date function's argument list begins, so format symbols are converted only
     * inside these calls' balanced parentheses. DATE_FORMAT and STR_TO_DATE are renamed before
     * this is used, so it mostly meets TO_CHAR and TO_DATE.
     */
    private static final Pattern DATE_FUNCTION_CALL_PATTERN = Pattern.compile(
        "\\b(?:TO_CHAR|TO_DATE|DATE_FORMAT|STR_TO_DATE)\\s*\\(", Pattern.CASE_INSENSITIVE);
    
    // MySQL 日期格式符到 MaxCompute 格式符的映射模式
    // %Y -> yyyy, %m -> mm, %d -> dd, %H -> hh, %i -> mi, %s -> ss
    private static final Pattern MYSQL_FORMAT_Y = Pattern.compile("%Y");
    private static final Pattern MYSQL_FORMAT_y = Pattern.compile("%y");
    private static final Pattern MYSQL_FORMAT_m = Pattern.compile("%m");
    private static final Pattern MYSQL_FORMAT_d = Pattern.compile("%d");
    private static final Pattern MYSQL_FORMAT_H = Pattern.compile("%H");
    private static final Pattern MYSQL_FORMAT_i = Pattern.compile("%i");
    /**
     * %s and %S both become ss; the other symbols are case-sensitive, so %M or %h stay as written.
     */
    private static final Pattern MYSQL_FORMAT_s = Pattern.compile("%[sS]");
    /**
     * Trigger test only: a single-quoted literal that begins directly with one of these symbols,
     * as in '%Y-%m-%d'.
     */
    private static final Pattern MYSQL_DATE_FORMAT_CHARS = Pattern.compile("'%[YymdHisSs]");
    
    // 别名问题模式：
    // 1. 单引号别名 AS 'xxx' -> AS xxx（MaxCompute 不支持单引号别名）
    // 2. 带空格别名 AS xxx xxx -> AS xxx_xxx（下划线连接）
    private static final Pattern ALIAS_SINGLE_QUOTE_PATTERN = Pattern.compile("\\bAS\\s+'([^']*)'", Pattern.CASE_INSENSITIVE);
    /**
     * Words refused as parts of a spaced alias and also accepted as what ends one; used as
     * whole-word lookaheads in ALIAS_SPACE_PATTERN.
     */
    private static final String ALIAS_SPACE_KEYWORDS =
        "FROM|WHERE|ORDER|GROUP|HAVING|LIMIT|UNION|JOIN|ON|LEFT|RIGHT|INNER|OUTER|CROSS|" +
        "AND|OR|SET|USING|EVOLVE|COLUMNS|LATERAL|VIEW|DISTRIBUTE|SORT|CLUSTER|ZORDER|" +
        "WINDOW|QUALIFY|EXCEPT|INTERSECT|MINUS|FULL|SEMI|ANTI|NATURAL|PIVOT|UNPIVOT|" +
        "TABLESAMPLE|VALUES|WHEN|THEN|ELSE|END|OVER|PARTITION|SELECT|WITH";
    /**
     * Tested only against the start of the trimmed body after SET statements are removed, so a
     * later UPDATE in a multi-statement body does not disable the step.
     */
    private static final Pattern SKIP_SPACE_ALIAS_STATEMENT = Pattern.compile(
        "^\\s*(UPDATE|DELETE|MERGE)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches AS plus two or three words on one line, none of them a listed keyword, with the last
     * word followed by a comma, closing parenthesis, line break, keyword or end of input. The CJK
     * range is listed because \w here covers ASCII only. AS 基准 CTR, becomes AS 基准_CTR, while AS
     * total FROM t does not match because FROM is refused as the second word.
     */
    private static final Pattern ALIAS_SPACE_PATTERN = Pattern.compile(
        "\\bAS[ \\t]+(?!(?:" + ALIAS_SPACE_KEYWORDS + ")\\b)([\\u4e00-\\u9fff\\w]+)[ \\t]+(?!(?:" + ALIAS_SPACE_KEYWORDS + ")\\b)([\\u4e00-\\u9fff\\w]+)(?:[ \\t]+(?!(?:" + ALIAS_SPACE_KEYWORDS + ")\\b)([\\u4e00-\\u9fff\\w]+))?(?=\\s*[,\\)\\n\\r]|\\s+(?:" + ALIAS_SPACE_KEYWORDS + ")\\b|$)", Pattern.CASE_INSENSITIVE);
    
    // ODPS 2.0 类型模式（需要 set odps.sql.type.system.odps2=true）
    private static final Pattern ODPS2_TYPE_PATTERN = Pattern.compile(
        "\\b(TINYINT|SMALLINT|INT|FLOAT|VARCHAR|CHAR|BINARY|TIMESTAMP|ARRAY|MAP|STRUCT)\\b",
        Pattern.CASE_INSENSITIVE
    );
    
    // 日期字面量改写：TO_DATE('<日期>', 'yyyy-mm-dd') -> DATE '<日期>'
    // 避免与 DATE/DATETIME 列比较时出现类型不匹配
    private static final Pattern TO_DATE_LITERAL_PATTERN = Pattern.compile(
        "\\bTO_DATE\\s*\\(\\s*'(\\d{4}-\\d{2}-\\d{2})'\\s*,\\s*'yyyy-mm-dd'\\s*\\)",
        Pattern.CASE_INSENSITIVE
    );
    
    // DATE 列与 DATEADD(GETDATE(), -N, 'dd') 比较时，类型不匹配（编译错误 DATE vs DATETIME）
    // 改写为 TO_CHAR(date_col, 'yyyy-mm-dd') 与 TO_CHAR(DATEADD(GETDATE(), -N, 'dd'), 'yyyy-mm-dd')
    // 匹配：<列> <=> DATEADD( GETDATE() , -?N , 'dd' )，列名须像日期列（stat_date、date、dt 等）
    private static final Pattern DATE_COLUMN_VS_DATEADD_PATTERN = Pattern.compile(
        "\\b(\\w+(?:\\.\\w+)*)\\s*(>=|<=|>|<|=)\\s*DATEADD\\s*\\(\\s*GETDATE\\s*\\(\\s*\\)\\s*,\\s*(-?\\d+)\\s*,\\s*'dd'\\s*\\)",
        Pattern.CASE_INSENSITIVE
    );
    // DATE 列与 GETDATE() 直接比较时，类型不匹配（编译错误 DATE vs DATETIME）
    // 改写为 TO_CHAR(date_col, 'yyyy-mm-dd') 与 TO_CHAR(GETDATE(), 'yyyy-mm-dd')
    // 匹配：<列> <=> GETDATE() （<=、>=、>、<、=），列名须像日期列
    private static final Pattern DATE_COLUMN_VS_GETDATE_PATTERN = Pattern.compile(
        "\\b(\\w+(?:\\.\\w+)*)\\s*(>=|<=|>|<|=)\\s*GETDATE\\s*\\(\\s*\\)",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Applied to the last dotted segment of the compared column; that segment is all word
     * characters, so it must equal one of these names in any case: t.stat_date qualifies,
     * t.order_dt does not.
     */
    private static final Pattern DATE_COLUMN_HINT_PATTERN = Pattern.compile(
        "\\b(stat_date|date|dt|day_date|biz_date|event_date|create_date|update_date)\\b",
        Pattern.CASE_INSENSITIVE
    );

    // INFORMATION_SCHEMA 表名自动三级定位：
    // INFORMATION_SCHEMA.TASKS_HISTORY 等系统视图表
    // 必须使用三级 Project 名称：SYSTEM_CATALOG.INFORMATION_SCHEMA.TABLE_NAME
    // 匹配以 INFORMATION_SCHEMA 限定、但前面没有 SYSTEM_CATALOG 的表名（INFORMATION_SCHEMA 前的其它限定会被替换）；
    // 不带 INFORMATION_SCHEMA 的同名表（如 users、proj.tasks）是用户表，保持原样
    private static final String INFO_SCHEMA_VIEW_NAMES = String.join("|",
        "TASKS_HISTORY", "TUNNELS_HISTORY", "TABLE_ACCESS_INFO", "PARTITION_ACCESS_INFO",
        "TABLE_PRIVILEGES", "CATALOG_PRIVILEGES", "COLUMN_PRIVILEGES", "PACKAGE_PRIVILEGES",
        "PACKAGE_OBJECTS", "INSTALLED_PACKAGES", "UDF_PRIVILEGES", "UDF_RESOURCES",
        "RESOURCE_PRIVILEGES", "TABLE_LABELS", "TABLE_LABEL_GRANTS", "COLUMN_LABELS",
        "COLUMN_LABEL_GRANTS", "USER_ROLES", "CATALOGS", "SCHEMAS", "UDFS", "TABLES",
        "COLUMNS", "PARTITIONS", "USERS", "ROLES", "TASKS", "RESOURCES"
    );
    /**
     * Only a view name qualified by INFORMATION_SCHEMA is touched; any chain of qualifiers before
     * INFORMATION_SCHEMA, other than SYSTEM_CATALOG, is dropped. FROM foo.INFORMATION_SCHEMA.TABLES
     * becomes FROM SYSTEM_CATALOG.INFORMATION_SCHEMA.TABLES, while FROM users or FROM proj.tasks
     * stays a user table. Only names right after FROM or JOIN are touched.
     */
    private static final Pattern INFO_SCHEMA_BARE_TABLE_PATTERN = Pattern.compile(
        "((?:\\bFROM|\\bJOIN)\\s+)(?!SYSTEM_CATALOG\\s*\\.\\s*INFORMATION_SCHEMA\\s*\\.)(?:\\w+\\s*\\.\\s*)*INFORMATION_SCHEMA\\s*\\.\\s*(" + INFO_SCHEMA_VIEW_NAMES + ")\\b",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * 智能改写 SQL：区分 SET 语句和 SQL 主体，提供准确的改写说明
     * @param sql 原始 SQL（可能包含 SET 语句）
     * @return 改写结果，包含改写后的 SQL 和说明
     */
    public RewriteResult rewrite(String sql) {
        // Leaves INFORMATION_SCHEMA names unqualified; the namespace SET is still added if the
        // body already names both SYSTEM_CATALOG and INFORMATION_SCHEMA.
        return rewrite(sql, false);
    }

    /**
     * 智能改写 SQL：区分 SET 语句和 SQL 主体，提供准确的改写说明
     * @param sql 原始 SQL（可能包含 SET 语句）
     * @param qualifyInformationSchema 是否按需将 INFORMATION_SCHEMA.* 裸表改写为三级限定
     * @return 改写结果，包含改写后的 SQL 和说明
     */
    public RewriteResult rewrite(String sql, boolean qualifyInformationSchema) {
        if (sql == null || sql.isBlank()) {
            // Returned as given, with no splitting or normalization.
            return new RewriteResult(sql, sql, List.of());
        }
        
        String originalSql = sql;
        List<String> changes = new ArrayList<>();
        
        // 1. 分离 SET 语句和 SQL 主体
        SetSqlParts parts = separateSetStatements(sql);
        String setSql = parts.setStatements;
        // Only the body is rewritten from here on; SET text is kept except for appended
        // statements. Splitting trims each statement and ends it with a semicolon, so SELECT 1
        // with no rewrites comes back as SELECT 1; with an empty note list.
        String mainSql = parts.mainSql;
        
        // 2. 对 SQL 主体进行改写
        // 函数兼容改写
        mainSql = replaceFunction(mainSql, NOW_PATTERN, "GETDATE()", "NOW() → GETDATE()", changes);
        // The replacement yields a string; its GETDATE() sits after TO_CHAR( rather than a
        // comparison operator, so the column comparison steps below leave it alone.
        mainSql = replaceFunction(mainSql, CURDATE_PATTERN, "TO_CHAR(GETDATE(),'yyyy-mm-dd')", "CURDATE() → TO_CHAR(GETDATE(),'yyyy-mm-dd')", changes);
        mainSql = replaceFunctionName(mainSql, IFNULL_PATTERN, "NVL(", "IFNULL() → NVL()", changes);
        mainSql = replaceFunctionName(mainSql, ISNULL_FUNC_PATTERN, "NVL(", "ISNULL() → NVL()", changes);
        mainSql = replaceFunctionName(mainSql, GROUP_CONCAT_PATTERN, "WM_CONCAT(", "GROUP_CONCAT() → WM_CONCAT()", changes);
        // Runs after GROUP_CONCAT renaming and before the DISTINCT step: STRING_AGG(DISTINCT name,
        // ',') becomes WM_CONCAT(',', DISTINCT name) here, then WM_CONCAT(',', name) below.
        mainSql = rewriteStringAgg(mainSql, changes);
        
        // WM_CONCAT DISTINCT 改写（MaxCompute 的 WM_CONCAT 不支持 DISTINCT 参数）
        Matcher wmConcatDistinctMatcher = WM_CONCAT_DISTINCT_PATTERN.matcher(mainSql);
        // Needs a non-empty single-quoted separator and a plain or once-dotted column after
        // DISTINCT; DISTINCT UPPER(x) fails the match and stays as is.
        if (wmConcatDistinctMatcher.find()) {
            // A fresh matcher is used because find above already moved the first one past its
            // match.
            mainSql = WM_CONCAT_DISTINCT_PATTERN.matcher(mainSql).replaceAll("WM_CONCAT('$1', $2)");
            changes.add("WM_CONCAT DISTINCT → WM_CONCAT (DISTINCT removed, MaxCompute not supported)");
        }
        
        // 日期格式函数改写（转为 MaxCompute 的 TO_CHAR/TO_DATE）
        mainSql = replaceFunctionName(mainSql, DATE_FORMAT_PATTERN, "TO_CHAR(", "DATE_FORMAT() → TO_CHAR()", changes);
        mainSql = replaceFunctionName(mainSql, STR_TO_DATE_PATTERN, "TO_DATE(", "STR_TO_DATE() → TO_DATE()", changes);
        mainSql = replaceFunctionName(mainSql, JSON_EXTRACT_PATTERN, "GET_JSON_OBJECT(", "JSON_EXTRACT() → GET_JSON_OBJECT()", changes);
        
        // MySQL 日期格式符 %Y/%m/%d 自动转换为 MaxCompute 格式符 yyyy/mm/dd
        // 检测到 TO_CHAR/TO_DATE/DATE_FORMAT 中包含 '%x' 格式符时触发
        String mainSqlUpper = mainSql.toUpperCase();
        // A plain substring test over the whole body, so these names anywhere, even inside
        // identifiers or literals, pass it; the actual scoping is done by
        // convertDateFormatInDateFunctions.
        boolean hasDateFunction = mainSqlUpper.contains("TO_CHAR") || mainSqlUpper.contains("TO_DATE") 
            || mainSqlUpper.contains("DATE_FORMAT") || mainSqlUpper.contains("STR_TO_DATE");
        // The symbols are swapped only inside the parentheses of date function calls, once any
        // date function name and a quoted '%x' both appear. For example '%Y-%m-%d' becomes
        // 'yyyy-mm-dd'. %H maps to hh and %s/%S to ss.
        if (hasDateFunction && MYSQL_DATE_FORMAT_CHARS.matcher(mainSql).find()) {
            // Example: TO_CHAR(dt, '%Y-%m-%d %H:%i:%s') becomes TO_CHAR(dt, 'yyyy-mm-dd
            // hh:mi:ss'); the note is added only if the text really changed.
            String converted = convertDateFormatInDateFunctions(mainSql);
            if (!converted.equals(mainSql)) {
                mainSql = converted;
                changes.add("MySQL 日期格式符 %Y/%m/%d → yyyy/mm/dd");
            }
        }
        
        // TO_DATE('<日期>', 'yyyy-mm-dd') -> DATE '<日期>'（避免与 DATE/DATETIME 列比较时类型不匹配）
        Matcher toDateLiteralMatcher = TO_DATE_LITERAL_PATTERN.matcher(mainSql);
        // Runs after format conversion, so an STR_TO_DATE with '%Y-%m-%d' has become TO_DATE with
        // 'yyyy-mm-dd' and turns into a DATE literal here. Only a literal of four, two and two
        // digits with that format text, in any letter case, matches.
        if (toDateLiteralMatcher.find()) {
            mainSql = TO_DATE_LITERAL_PATTERN.matcher(mainSql).replaceAll("DATE '$1'");
            changes.add("TO_DATE(literal, 'yyyy-mm-dd') → DATE 字面量（避免 DATE/DATETIME 类型不匹配）");
        }
        
        // DATE 列与 DATEADD(GETDATE(), -N, 'dd') 比较类型不匹配（编译错误 DATE vs DATETIME）
        // 先对列做 TO_CHAR 转为字符串，再做字符串比较，避免类型不匹配
        Matcher dateColumnDateaddMatcher = DATE_COLUMN_VS_DATEADD_PATTERN.matcher(mainSql);
        // Example: t.stat_date >= DATEADD(GETDATE(), -7, 'dd') becomes TO_CHAR(t.stat_date,
        // 'yyyy-mm-dd') >= TO_CHAR(DATEADD(GETDATE(), -7, 'dd'), 'yyyy-mm-dd'); the day count
        // keeps its sign and digits as written.
        if (dateColumnDateaddMatcher.find()) {
            StringBuffer dateaddSb = new StringBuffer();
            // Needed because find in the test above consumed the first match; without it that
            // comparison would be copied through unrewritten.
            dateColumnDateaddMatcher.reset();
            while (dateColumnDateaddMatcher.find()) {
                String column = dateColumnDateaddMatcher.group(1);
                String op = dateColumnDateaddMatcher.group(2);
                String days = dateColumnDateaddMatcher.group(3);
                boolean isLikelyDateColumn = DATE_COLUMN_HINT_PATTERN.matcher(column.substring(column.lastIndexOf('.') + 1)).find();
                if (isLikelyDateColumn) {
                    String replacement = String.format("TO_CHAR(%s, 'yyyy-mm-dd') %s TO_CHAR(DATEADD(GETDATE(), %s, 'dd'), 'yyyy-mm-dd')",
                        column, op, days);
                    dateColumnDateaddMatcher.appendReplacement(dateaddSb, replacement);
                } else {
                    // Non-date columns are written back as matched; appendReplacement is still
                    // called so the text before the match is copied.
                    dateColumnDateaddMatcher.appendReplacement(dateaddSb, dateColumnDateaddMatcher.group(0));
                }
            }
            dateColumnDateaddMatcher.appendTail(dateaddSb);
            String newMainSql = dateaddSb.toString();
            // Text is unchanged when no column passed the name test, and then no note is added.
            if (!newMainSql.equals(mainSql)) {
                mainSql = newMainSql;
                changes.add("DATE 列与 DATEADD 比较转为字符串比较（避免 DATE/DATETIME 类型不匹配）");
            }
        }
        // DATE 列与 GETDATE() 直接比较类型不匹配（编译错误 DATE vs DATETIME）
        Matcher dateColumnGetdateMatcher = DATE_COLUMN_VS_GETDATE_PATTERN.matcher(mainSql);
        // Runs after the DATEADD step; the GETDATE() calls it produced follow DATEADD( rather than
        // a comparison operator, so they are not matched again.
        if (dateColumnGetdateMatcher.find()) {
            StringBuffer getdateSb = new StringBuffer();
            dateColumnGetdateMatcher.reset();
            while (dateColumnGetdateMatcher.find()) {
                String column = dateColumnGetdateMatcher.group(1);
                String op = dateColumnGetdateMatcher.group(2);
                boolean isLikelyDateColumn = DATE_COLUMN_HINT_PATTERN.matcher(column.substring(column.lastIndexOf('.') + 1)).find();
                if (isLikelyDateColumn) {
                    String replacement = String.format("TO_CHAR(%s, 'yyyy-mm-dd') %s TO_CHAR(GETDATE(), 'yyyy-mm-dd')", column, op);
                    dateColumnGetdateMatcher.appendReplacement(getdateSb, replacement);
                } else {
                    dateColumnGetdateMatcher.appendReplacement(getdateSb, dateColumnGetdateMatcher.group(0));
                }
            }
            dateColumnGetdateMatcher.appendTail(getdateSb);
            String newMainSql = getdateSb.toString();
            if (!newMainSql.equals(mainSql)) {
                mainSql = newMainSql;
                changes.add("DATE 列与 GETDATE 比较转为字符串比较（避免 DATE/DATETIME 类型不匹配）");
            }
        }
        
        // CAST 类型改写
        // 使用括号平衡解析，避免嵌套括号（如 CAST(SUM(IF(..., 1, 0)) AS INT)）被错误截断
        String newSql = rewriteCastWithBalancedParens(mainSql, "INT|INTEGER", 
            "BIGINT", "CAST(x AS INT/INTEGER) → CAST(x AS BIGINT)");
        // A type with a length, as in CAST(x AS VARCHAR(20)), is left alone because the type must
        // be followed only by spaces and the closing parenthesis.
        if (!newSql.equals(mainSql)) {
            mainSql = newSql;
            changes.add("CAST(x AS INT/INTEGER) → CAST(x AS BIGINT)");
        }
        
        newSql = rewriteCastWithBalancedParens(mainSql, "FLOAT",
            "DOUBLE", "CAST(x AS FLOAT) → CAST(x AS DOUBLE)");
        if (!newSql.equals(mainSql)) {
            mainSql = newSql;
            changes.add("CAST(x AS FLOAT) → CAST(x AS DOUBLE)");
        }
        
        newSql = rewriteCastWithBalancedParens(mainSql, "VARCHAR|TEXT",
            "STRING", "CAST(x AS VARCHAR/TEXT) → CAST(x AS STRING)");
        if (!newSql.equals(mainSql)) {
            mainSql = newSql;
            changes.add("CAST(x AS VARCHAR/TEXT) → CAST(x AS STRING)");
        }
        
        // 别名问题处理（MaxCompute 特有）
        // 带空格别名 AS xxx xxx -> AS xxx_xxx（下划线连接，UPDATE/DELETE/MERGE 跳过）
        boolean skipSpaceAlias = SKIP_SPACE_ALIAS_STATEMENT.matcher(mainSql).find();
        if (!skipSpaceAlias && ALIAS_SPACE_PATTERN.matcher(mainSql).find()) {
            // The parts are word or CJK characters only, so the returned replacement needs no
            // quoting; AS is written in upper case with one space.
            mainSql = ALIAS_SPACE_PATTERN.matcher(mainSql).replaceAll(mr -> {
                String part1 = mr.group(1);
                String part2 = mr.group(2);
                String part3 = mr.group(3);
                String joined = part1 + "_" + part2;
                if (part3 != null) {
                    joined = joined + "_" + part3;
                }
                return "AS " + joined;
            });
            changes.add("带空格别名 → 下划线连接（如 AS 基准 CTR → AS 基准_CTR）");
        }

        // 单引号别名 AS 'xxx' -> AS xxx
        java.util.regex.Matcher aliasMatcher = ALIAS_SINGLE_QUOTE_PATTERN.matcher(mainSql);
        // Runs after the spaced-alias step, which cannot match a quoted alias since a quote is not
        // a word character. AS 'total amount' becomes AS total_amount; quoteReplacement keeps any
        // $ or backslash in the name literal.
        if (aliasMatcher.find()) {
            mainSql = ALIAS_SINGLE_QUOTE_PATTERN.matcher(mainSql).replaceAll(
                mr -> Matcher.quoteReplacement("AS " + mr.group(1).trim().replaceAll("\\s+", "_")));
            changes.add("别名单引号 AS 'name' → AS name");
        }

        // INFORMATION_SCHEMA 表名自动三级定位
        if (qualifyInformationSchema) {
            // Group 1 keeps FROM or JOIN and its spacing and group 2 the view name as written, so
            // FROM proj.information_schema.tasks becomes FROM
            // SYSTEM_CATALOG.INFORMATION_SCHEMA.tasks.
            Matcher infoSchemaMatcher = INFO_SCHEMA_BARE_TABLE_PATTERN.matcher(mainSql);
            if (infoSchemaMatcher.find()) {
                mainSql = INFO_SCHEMA_BARE_TABLE_PATTERN.matcher(mainSql)
                    .replaceAll("$1SYSTEM_CATALOG.INFORMATION_SCHEMA.$2");
                changes.add("INFORMATION_SCHEMA 表名自动补全三级限定（SYSTEM_CATALOG.INFORMATION_SCHEMA.xxx）");
            }
        }

        // 检测到 ODPS2 类型时自动添加 set
        if (ODPS2_TYPE_PATTERN.matcher(mainSql).find()) {
            // A whole-word search over the entire body, identifiers and literals included; BIGINT,
            // DOUBLE and STRING written by the CAST steps are not among these words.
            String setOdps2 = "set odps.sql.type.system.odps2=true;";
            // Case-insensitive substring test on the SET text, so any existing setting of this
            // key, whatever its value, blocks the addition.
            if (!setSql.toLowerCase().contains("odps.sql.type.system.odps2")) {
                setSql = setSql.isEmpty() ? setOdps2 : setSql + "\n" + setOdps2;
                changes.add("自动添加 set odps.sql.type.system.odps2=true");
            }
        }

        // 如果 SQL 中使用了三级 Project 名称（SYSTEM_CATALOG.INFORMATION_SCHEMA.xxx）
        // 必须添加 SET 以启用 DBName.TableName 命名空间结构
        String mainSqlUpperCheck = mainSql.toUpperCase();
        // Runs whether or not qualifyInformationSchema is set, so a body the caller qualified
        // already also gets the setting.
        if (mainSqlUpperCheck.contains("SYSTEM_CATALOG") && mainSqlUpperCheck.contains("INFORMATION_SCHEMA")) {
            String setNs = "SET odps.namespace.schema=true;";
            if (!setSql.toLowerCase().contains("odps.namespace.schema")) {
                setSql = setSql.isEmpty() ? setNs : setSql + "\n" + setNs;
                changes.add("自动添加 SET odps.namespace.schema=true");
            }
        }
        
        // 3. 组合最终 SQL：SET 语句在前，主体在后
        String resultSql = setSql.isEmpty() ? mainSql : setSql + "\n" + mainSql;
        
        if (!changes.isEmpty()) {
            log.info("[MaxComputeSqlRewriter] Rewrote SQL with {} changes: {}", 
                changes.size(), String.join("; ", changes));
        }
        
        return new RewriteResult(originalSql, resultSql, changes);
    }

    /**
     * 替换特定函数，记录改写说明
     */
    private String replaceFunction(String sql, Pattern pattern, String replacement, 
                                   String changeDesc, List<String> changes) {
        // Adds the note once however many calls match; the replacement goes through replaceAll, so
        // $ or backslash in it would be read as group syntax.
        java.util.regex.Matcher matcher = pattern.matcher(sql);
        if (matcher.find()) {
            changes.add(changeDesc);
            return pattern.matcher(sql).replaceAll(replacement);
        }
        return sql;
    }

    /**
     * STRING_AGG(值, 分隔符) → WM_CONCAT(分隔符, 值)，按括号平衡拆分顶层参数
     */
    private String rewriteStringAgg(String sql, List<String> changes) {
        // Each search resumes at pos. For a call it finds the balanced closing parenthesis and the
        // last top-level comma outside single quotes, then emits the part after that comma first:
        // STRING_AGG(name, ',') becomes WM_CONCAT(',', name).
        Matcher m = STRING_AGG_PATTERN.matcher(sql);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (m.find(pos)) {
            // m.end() is just past the '(' the pattern ends on.
            int open = m.end() - 1;
            int close = findMatchingCloseParen(sql, open);
            int comma = -1;
            int depth = 0;
            boolean inQuote = false;
            for (int i = open + 1; i < close; i++) {
                char c = sql.charAt(i);
                if (c == '\'') {
                    inQuote = !inQuote;
                } else if (!inQuote && c == '(') {
                    depth++;
                } else if (!inQuote && c == ')') {
                    depth--;
                } else if (!inQuote && depth == 0 && c == ',') {
                    // Overwritten at each top-level comma, so with more than two arguments the
                    // split is at the last one.
                    comma = i;
                }
            }
            sb.append(sql, pos, m.start()).append("WM_CONCAT(");
            // With no top-level comma, or no closing parenthesis, only the name changes and
            // scanning resumes inside the arguments; otherwise it resumes after the call, so a
            // STRING_AGG nested in the arguments is copied unchanged.
            if (comma == -1) {
                pos = m.end();
            } else {
                sb.append(sql.substring(comma + 1, close).trim()).append(", ")
                  .append(sql.substring(open + 1, comma).trim()).append(")");
                pos = close + 1;
            }
        }
        // pos stays 0 only when no call was found, since every match moves it past the name.
        if (pos == 0) {
            return sql;
        }
        changes.add("STRING_AGG() → WM_CONCAT()");
        return sb.append(sql.substring(pos)).toString();
    }

    /**
     * 仅在日期函数调用的括号内替换 MySQL 日期格式符
     */
    private String convertDateFormatInDateFunctions(String sql) {
        // Copies text through each call's '(' and converts its arguments, then resumes at the
        // closing parenthesis so that character is copied with the following text. Date calls
        // nested in an outer call's arguments are converted along with it.
        Matcher m = DATE_FUNCTION_CALL_PATTERN.matcher(sql);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (m.find(pos)) {
            int close = findMatchingCloseParen(sql, m.end() - 1);
            // If a call never closes, conversion stops and the rest, including that call, is
            // copied unchanged.
            if (close == -1) {
                break;
            }
            String args = sql.substring(m.end(), close);
            // The outputs contain no percent sign, so these replacements cannot feed one another
            // and their order does not matter.
            args = MYSQL_FORMAT_Y.matcher(args).replaceAll("yyyy");
            args = MYSQL_FORMAT_y.matcher(args).replaceAll("yy");
            args = MYSQL_FORMAT_m.matcher(args).replaceAll("mm");
            args = MYSQL_FORMAT_d.matcher(args).replaceAll("dd");
            args = MYSQL_FORMAT_H.matcher(args).replaceAll("hh");
            args = MYSQL_FORMAT_i.matcher(args).replaceAll("mi");
            args = MYSQL_FORMAT_s.matcher(args).replaceAll("ss");
            sb.append(sql, pos, m.end()).append(args);
            pos = close;
        }
        return sb.append(sql.substring(pos)).toString();
    }

    /**
     * 替换函数名（保留参数），记录改写说明
     */
    private String replaceFunctionName(String sql, Pattern pattern, String newName,
                                       String changeDesc, List<String> changes) {
        // Only the name and its opening parenthesis are replaced, so IFNULL(a, 0) becomes NVL(a,
        // 0).
        java.util.regex.Matcher matcher = pattern.matcher(sql);
        if (matcher.find()) {
            changes.add(changeDesc);
            return pattern.matcher(sql).replaceAll(newName);
        }
        return sql;
    }

    /**
     * 专门处理 CAST 表达式的类型改写，支持嵌套括号
     * 例如：CAST(SUM(IF(x, 1, 0)) AS INT) -> CAST(SUM(IF(x, 1, 0)) AS BIGINT)
     * 使用括号平衡算法，避免错误地在第一个 ')' 处截断
     */
    private String rewriteCastWithBalancedParens(String sql, String sourceTypes, 
                                                  String targetType, String changeDesc) {
        // A single-line pre-check: without DOTALL, '.' does not cross line breaks, so a body whose
        // only such CAST spans lines returns unchanged.
        Pattern checkPattern = Pattern.compile(
            "\\bCAST\\s*\\(.+?\\s+AS\\s+(" + sourceTypes + ")\\s*\\)",
            Pattern.CASE_INSENSITIVE
        );
        if (!checkPattern.matcher(sql).find()) {
            return sql;
        }

        StringBuilder result = new StringBuilder();
        int pos = 0;
        String upperSql = sql.toUpperCase();

        // Each pass copies text up to the next CAST keyword and then either rewrites the whole
        // call or copies a prefix, so pos only grows.
        while (pos < sql.length()) {
            // The keyword is upper case because the search runs over upperSql.
            int castStart = findCaseInsensitive(sql, upperSql, "CAST", pos);
            if (castStart == -1) {
                result.append(sql.substring(pos));
                break;
            }

            int parenStart = skipWhitespace(sql, castStart + 4);
            // CAST not followed by '' after optional whitespace, such as a column named cast, is
            // copied and scanning continues after it.
            if (parenStart >= sql.length() || sql.charAt(parenStart) != '(') {
                result.append(sql, pos, castStart + 4);
                pos = castStart + 4;
                continue;
            }

            int parenEnd = findMatchingCloseParen(sql, parenStart);
            if (parenEnd == -1) {
                result.append(sql, pos, parenStart + 1);
                pos = parenStart + 1;
                continue;
            }

            String inner = sql.substring(parenStart + 1, parenEnd);
            Pattern asTypePattern = Pattern.compile(
                "(.+)\\s+AS\\s+(" + sourceTypes + ")\\s*$",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL
            );
            // Greedy (.+) with DOTALL and an end anchor takes the last AS in the call, so
            // CAST(SUM(IF(x, 1, 0)) AS INT) yields expression SUM(IF(x, 1, 0)) and becomes
            // CAST(SUM(IF(x, 1, 0)) AS BIGINT).
            var m = asTypePattern.matcher(inner.trim());
            if (m.find()) {
                String expression = m.group(1).trim();
                result.append(sql, pos, castStart);
                result.append("CAST(").append(expression).append(" AS ").append(targetType).append(")");
                // After a rewrite scanning jumps past the whole call, so a CAST nested in its
                // expression is not visited; when the type does not match, scanning continues
                // inside the parentheses.
                pos = parenEnd + 1;
            } else {
                result.append(sql, pos, parenStart + 1);
                pos = parenStart + 1;
            }
        }
        return result.toString();
    }

    /**
     * Positions found in upperSql are used on sql. Neighbours must not be letters or digits, so
     * CASTING is skipped while an underscore or parenthesis next to the keyword counts as a
     * boundary.
     */
    private int findCaseInsensitive(String sql, String upperSql, String keyword, int fromIndex) {
        int idx = upperSql.indexOf(keyword, fromIndex);
        while (idx != -1) {
            boolean validStart = (idx == 0 || !Character.isLetterOrDigit(sql.charAt(idx - 1)));
            boolean validEnd = (idx + keyword.length() >= sql.length() || 
                               !Character.isLetterOrDigit(sql.charAt(idx + keyword.length())));
            if (validStart && validEnd) {
                return idx;
            }
            idx = upperSql.indexOf(keyword, idx + 1);
        }
        return -1;
    }

    /**
     * Returns sql.length() when only whitespace remains; the caller checks for that.
     */
    private int skipWhitespace(String sql, int pos) {
        while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * openParenPos must point at '(': depth reaches 1 there, and the index where it returns to 0
     * is the result, or -1 if the text ends first. Parentheses in single- or double-quoted text
     * are ignored, so for f(a, ')') the final ')' is returned; a doubled '' toggles twice and
     * changes nothing.
     */
    private int findMatchingCloseParen(String sql, int openParenPos) {
        int depth = 0;
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        
        for (int i = openParenPos; i < sql.length(); i++) {
            char c = sql.charAt(i);
            
            if (c == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote;
            } else if (c == '"' && !inSingleQuote) {
                inDoubleQuote = !inDoubleQuote;
            } else if (!inSingleQuote && !inDoubleQuote) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                    if (depth == 0) {
                        return i;
                    }
                }
            }
        }
        
        return -1;
    }

    /**
     * 分离 SET 语句和 SQL 主体
     * SET odps.sql.type.system.odps2=true;
     * SELECT ... -> SET 和 SELECT 分离
     */
    private SetSqlParts separateSetStatements(String sql) {
        // 按分号分割
        String[] segments = sql.split(";(?=(?:[^']*'[^']*')*[^']*$)");
        // The split breaks at a semicolon only when an even number of single quotes follows it, so
        // a semicolon inside a balanced single-quoted literal stays; double quotes are not
        // considered.
        StringBuilder sets = new StringBuilder();
        StringBuilder main = new StringBuilder();
        
        for (String segment : segments) {
            String trimmed = segment.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            
            // A statement counts as SET only when, after trimming, it starts with set and a space
            // in any case; every kept statement is re-ended with a semicolon.
            if (trimmed.toLowerCase().startsWith("set ")) {
                if (sets.length() > 0) sets.append("\n");
                sets.append(trimmed).append(";");
            } else {
                if (main.length() > 0) main.append("\n");
                main.append(trimmed).append(";");
            }
        }
        
        return new SetSqlParts(sets.toString(), main.toString());
    }

    /**
     * SET 语句和 SQL 主体的分离结果
     */
    private static class SetSqlParts {
        /**
         * Both are non-null and may be empty; statements are joined by newlines.
         */
        final String setStatements;
        final String mainSql;
        
        SetSqlParts(String setStatements, String mainSql) {
            this.setStatements = setStatements;
            this.mainSql = mainSql;
        }
    }
}
