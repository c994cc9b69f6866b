/*
 * Checks Worker SQL against fixed rules before it is run and reports the first rule that fails as
 * a message, with null meaning the SQL passed. The static checkReadOnly works on a copy of the SQL
 * with quoted text and comments removed, and looks at the first keyword and for any data-changing
 * keyword. The instance method check calls checkReadOnly first and then applies the remaining
 * rules in a fixed order to the raw SQL. Some rules depend on the QuerySpec flags
 * requiresPartition and allowFullScan. checkAll runs check over a list and stops at the first
 * failure.
 */
package com.mivelor.server.agent.core.evidence;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MaxCompute SQL 静态校验守卫。
 *
 * <p>在 Worker SQL 提交执行之前，拦截不合规的 SQL。规则集：
 * <ul>
 *   <li>只读：必须以 SELECT/WITH/SHOW/DESC/EXPLAIN 开头，且禁止 INSERT/UPDATE/DELETE/MERGE/CREATE/DROP/ALTER/TRUNCATE</li>
 *   <li>禁止 SELECT *（WITH 语句除外）</li>
 *   <li>分区过滤、ORDER BY 必须伴随 LIMIT、非 allowFullScan 时必须有 LIMIT</li>
 *   <li>禁止 CROSS JOIN</li>
 * </ul>
 */
public class MaxComputeSqlGuard {

    private static final Logger log = LoggerFactory.getLogger(MaxComputeSqlGuard.class);

    // ── 检查模式 ──

    /** 分区过滤条件：必须出现 pt/dt/stat_date 等分区字段 */
    private static final Pattern PARTITION_PATTERN = Pattern.compile(
            "\\b(ds|dt|pt|stat_date|biz_date|log_date|event_date|gmt_create|data_date)\\b\\s*(=|>=|<=|BETWEEN|>|<|IN)",
            Pattern.CASE_INSENSITIVE);

    /** 禁止的笛卡尔积 */
    private static final Pattern CROSS_JOIN_PATTERN = Pattern.compile(
            "\\bCROSS\\s+JOIN\\b", Pattern.CASE_INSENSITIVE);

    /** SELECT * */
    private static final Pattern SELECT_STAR_PATTERN = Pattern.compile(
            "SELECT\\s+\\*\\s+FROM", Pattern.CASE_INSENSITIVE);

    /** DDL/DML：INSERT/CREATE/DROP/ALTER/TRUNCATE/DELETE/UPDATE/MERGE */
    private static final Pattern DDL_PATTERN = Pattern.compile(
            "\\b(INSERT|CREATE|DROP|ALTER|TRUNCATE|DELETE|UPDATE|MERGE)\\b", Pattern.CASE_INSENSITIVE);

    /** ORDER BY */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "\\bORDER\\s+BY\\b", Pattern.CASE_INSENSITIVE);

    /** LIMIT 存在 */
    private static final Pattern LIMIT_PATTERN = Pattern.compile(
            "\\bLIMIT\\s+\\d+", Pattern.CASE_INSENSITIVE);

    // ── 校验 ──

    /**
     * 证据取证 SQL 只读校验：仅允许 SELECT / WITH / SHOW / DESC / EXPLAIN 开头，
     * 且禁止一切改变数据的语句。
     *
     * @return null=通过；否则返回错误描述
     */
    public static String checkReadOnly(String sql) {
        // Null and blank input fail here, before any pattern runs.
        if (sql == null || sql.isBlank()) {
            return "SQL 不能为空";
        }
        // Quoted strings are removed before comments so that comment markers inside literals
        // survive. In SELECT '--x', a FROM t the literal becomes '' first, so the line-comment
        // pattern does not remove ", a FROM t".
        String bare = stripComments(stripQuotedStrings(sql));
        // 取去掉字符串和注释后语句的首个关键字
        Matcher m = LEADING_KEYWORD.matcher(bare);
        // LEADING_KEYWORD skips leading whitespace and opening parentheses, so "(select a from t)"
        // yields SELECT. Input with no letters at the start yields null and is reported as
        // unrecognisable.
        String leading = m.find() ? m.group(1).toUpperCase(Locale.ROOT) : null;
        if (leading == null || !READ_ONLY_LEADING_KEYWORDS.contains(leading)) {
            return "取证 SQL 必须以 SELECT/WITH/SHOW/DESC/EXPLAIN 开头（当前首关键字："
                    + (leading == null ? "无法识别" : leading) + "）";
        }
        // This is a word-bounded match anywhere in the stripped text, so it also catches a DELETE
        // that appears after a leading WITH or SELECT.
        if (DDL_PATTERN.matcher(bare).find()) {
            return "取证 SQL 禁止改变数据（INSERT/UPDATE/DELETE/MERGE/CREATE/DROP/ALTER/TRUNCATE）";
        }
        return null;
    }

    /**
     * DESCRIBE is accepted as well as DESC, although the error message lists only DESC.
     */
    private static final Set<String> READ_ONLY_LEADING_KEYWORDS = Set.of(
            "SELECT", "WITH", "SHOW", "DESC", "DESCRIBE", "EXPLAIN");

    private static final Pattern LINE_COMMENT = Pattern.compile("--[^\\n]*");

    private static final Pattern BLOCK_COMMENT = Pattern.compile("(?s)/\\*.*?\\*/");

    private static final Pattern LEADING_KEYWORD = Pattern.compile("^[\\s(]*([A-Za-z_]+)");

    /**
     * 校验 QuerySpec 生成的 SQL 是否可安全执行。
     *
     * @param spec Worker 查询规约
     * @return null=通过；否则返回错误描述
     */
    public String check(QuerySpec spec) {
        String sql = spec.sql();
        if (sql == null || sql.isBlank()) {
            return "SQL 不能为空";
        }

        // The uppercased copy is used only for the WITH exemption in the SELECT * rule.
        String sqlUpper = sql.toUpperCase(Locale.ROOT);

        // 1. 禁改：证据取证必须只读
        String readOnlyViolation = checkReadOnly(sql);
        if (readOnlyViolation != null) return readOnlyViolation;

        // 2. 禁 SELECT *
        if (SELECT_STAR_PATTERN.matcher(sql).find() && !sqlUpper.contains("WITH ")) {
            return "Worker SQL 禁止 SELECT *（请显式列出字段）";
        }

        // 3. 分区过滤
        if (spec.requiresPartition()) {
            if (!hasPartitionFilter(sql)) {
                return "Worker SQL 必须包含分区过滤条件（ds/dt/pt/stat_date 等）";
            }
        }

        // 4. ORDER BY 必须有 LIMIT
        if (ORDER_BY_PATTERN.matcher(sql).find() && !LIMIT_PATTERN.matcher(sql).find()) {
            return "Worker SQL 中 ORDER BY 必须伴随 LIMIT";
        }

        // 5. CROSS JOIN
        if (CROSS_JOIN_PATTERN.matcher(sql).find()) {
            return "Worker SQL 禁止无界 CROSS JOIN";
        }

        // 6. LIMIT 防护（非 allowFullScan 时）
        if (!spec.allowFullScan() && !LIMIT_PATTERN.matcher(sql).find()) {
            return "Worker SQL 必须包含 LIMIT（当前 allowFullScan=false）";
        }

        log.debug("[MaxComputeSqlGuard] PASS: {} (id={})", truncate(sql, 80), spec.id());
        return null;
    }

    /**
     * 批量校验所有 QuerySpec。
     *
     * @param specs 查询规约列表
     * @return null=全部通过；否则返回第一个错误描述
     */
    public String checkAll(List<QuerySpec> specs) {
        // Specs are checked in list order and checking stops at the first error, which is prefixed
        // with the spec id, for example "[q1] Worker SQL 禁止无界 CROSS JOIN".
        for (QuerySpec spec : specs) {
            String error = check(spec);
            if (error != null) {
                return String.format("[%s] %s", spec.id(), error);
            }
        }
        return null;
    }

    private static String stripQuotedStrings(String sql) {
        // Each quoted run is replaced by an empty pair of the same quote character, which keeps
        // token boundaries while hiding keywords inside literals.
        return sql.replaceAll("'[^']*'", "''")
                .replaceAll("\"[^\"]*\"", "\"\"")
                .replaceAll("`[^`]*`", "``");
    }

    private static String stripComments(String sql) {
        return BLOCK_COMMENT.matcher(LINE_COMMENT.matcher(sql).replaceAll(" ")).replaceAll(" ");
    }

    private boolean hasPartitionFilter(String sql) {
        if (PARTITION_PATTERN.matcher(sql).find()) {
            return true;
        }
        // 降级：同时出现 WHERE 和 BETWEEN（粗略）
        return sql.toUpperCase(Locale.ROOT).contains("WHERE") &&
               sql.toUpperCase(Locale.ROOT).contains("BETWEEN");
    }

    private String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }
}
