/*
 * Repairs a failed SQL statement by rules, choosing the repair from the error message text. The
 * result is a FixResult holding the new SQL, a description and whether it may be retried
 * automatically. tryFix tries the repairs in a fixed order and returns the first one that changes
 * the SQL, so an earlier rule wins when a message matches several patterns. Three repairs prepend
 * a set statement, dialect functions are handed to the injected MaxComputeSqlRewriter, and the
 * keyword-spacing repair looks only at the SQL. preValidateAndFix runs that one repair before
 * execution, and canAutoFix tests a message without rewriting anything.
 */
package com.mivelor.server.agent.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SQL 自动修复器
 * 处理运行时 SQL 修复：分号、全表扫描、类型系统、实例限制等。
 */
@Component
public class SqlFixer {

    private static final Logger log = LoggerFactory.getLogger(SqlFixer.class);

    /**
     * Injected through the constructor and used only by tryFixWithRewriter. The compiled patterns
     * are immutable, so the instance has no other state to share.
     */
    private final MaxComputeSqlRewriter sqlRewriter;

    public SqlFixer(MaxComputeSqlRewriter sqlRewriter) {
        this.sqlRewriter = sqlRewriter;
    }

    /**
     * 修复结果
     */
    public static class FixResult {
        private final boolean fixed;
        private final String fixedSql;
        private final String fixDescription;
        /**
         * Set true by fixed() and false by fixedButManual() and noFix(), so a true value always
         * comes with fixed also being true.
         */
        private final boolean canAutoRetry;

        public FixResult(boolean fixed, String fixedSql, String fixDescription, boolean canAutoRetry) {
            this.fixed = fixed;
            this.fixedSql = fixedSql;
            this.fixDescription = fixDescription;
            this.canAutoRetry = canAutoRetry;
        }

        /**
         * Both the SQL and the description are null here, so callers must check isFixed() before
         * reading them.
         */
        public static FixResult noFix() {
            return new FixResult(false, null, null, false);
        }

        public static FixResult fixed(String fixedSql, String description) {
            return new FixResult(true, fixedSql, description, true);
        }

        /**
         * Carries a changed SQL that the caller should not resubmit automatically, because
         * canAutoRetry is false.
         */
        public static FixResult fixedButManual(String fixedSql, String description) {
            return new FixResult(true, fixedSql, description, false);
        }

        public boolean isFixed() {
            return fixed;
        }

        public String getFixedSql() {
            return fixedSql;
        }

        public String getFixDescription() {
            return fixDescription;
        }

        public boolean canAutoRetry() {
            return canAutoRetry;
        }
    }

    // 常见错误模式
    private static final Pattern SEMICOLON_PATTERN =
            Pattern.compile("expect\\s+['\"]SEMICOLON['\"]", Pattern.CASE_INSENSITIVE);

    /**
     * 关键字粘连模式 - 检测形如 x_FROM_ 的粘连写法
     *
     * 关键字列表：FROM, JOIN, WHERE, GROUP, ORDER, HAVING, LIMIT, UNION, SELECT, ON, AND, OR, AS（不区分大小写）
     *
     * 正则解释：
     * - (?<=[\s,)\]\n])        前面是空白、逗号、右括号、右方括号或换行
     * - (\p{Alnum})            单个 ASCII 字母或数字
     * - _                      下划线
     * - (FROM|JOIN|WHERE|...)  关键字列表
     * - _                      下划线（关键字后面也是下划线）
     * - (?=\s|[,;)\n\r]|$)     后面是空白、逗号、分号、右括号、换行或行尾
     *
     * 示例匹配：
     * - x_JOIN_ t → x JOIN t
     *
     * 排除场景：
     * - my_from_table → 不匹配（关键字后面不是分隔符）
     */
    private static final Pattern KEYWORD_SPACING_PATTERN =
            Pattern.compile(
                "(?<=[\\s,)\\]\\n])(\\p{Alnum})_(FROM|JOIN|WHERE|GROUP|ORDER|HAVING|LIMIT|UNION|SELECT|ON|AND|OR|AS)_(?=\\s|[,;)\\n\\r]|$)",
                Pattern.CASE_INSENSITIVE
            );

    /**
     * Either phrase is enough to trigger the full-scan setting, and any run of whitespace may
     * separate the words.
     */
    private static final Pattern FULL_SCAN_PATTERN =
            Pattern.compile("full\\s+scan|specify\\s+partition\\s+predicates", Pattern.CASE_INSENSITIVE);

    private static final Pattern TYPE_SYSTEM_PATTERN =
            Pattern.compile("type\\s+is\\s+not\\s+enabled", Pattern.CASE_INSENSITIVE);

    private static final Pattern INSTANCE_LIMIT_PATTERN =
            Pattern.compile("instance\\s+count\\s+exceeds\\s+limit", Pattern.CASE_INSENSITIVE);

    /**
     * Only whether it is found is tested. The function name may appear bare or quoted, and any of
     * the three endings counts as "missing".
     */
    private static final Pattern FUNCTION_NOT_FOUND_PATTERN =
            Pattern.compile("(?:function|udf)\\s+['\"]?(\\w+)['\"]?\\s+(?:not found|does not exist|is not supported)", Pattern.CASE_INSENSITIVE);

    /**
     * The lazy ".*?" and the optional quotes let this match almost any message containing "near",
     * "unexpected" or "syntax error" followed by a word character. It is only a coarse gate, and
     * the substring list in tryFixWithRewriter decides.
     */
    private static final Pattern SYNTAX_ERROR_NEAR_PATTERN =
            Pattern.compile("(?:unexpected|near|syntax error).*?['\"]?(\\w+)['\"]?", Pattern.CASE_INSENSITIVE);

    /**
     * 尝试修复 SQL
     *
     * @param sql 原始 SQL
     * @param errorCode 错误代码
     * @param errorMessage 错误消息
     * @return 修复结果
     */
    public FixResult tryFix(String sql, String errorCode, String errorMessage) {
        // A blank SQL returns before any logging or matching.
        if (sql == null || sql.trim().isEmpty()) {
            return FixResult.noFix();
        }

        // Every repair works on the trimmed text. This means prepended set lines and the semicolon
        // check see the real first and last characters.
        String trimmedSql = sql.trim();

        // Math.min keeps substring in range for messages shorter than 100 characters. Only the
        // first 100 characters are logged.
        log.info("[SqlFixer] Attempting to fix SQL, errorCode={}, errorMessage={}",
                errorCode, errorMessage != null ? errorMessage.substring(0, Math.min(100, errorMessage.length())) : "null");

        // 1. 尝试修复缺少分号的问题
        FixResult result = tryFixMissingSemicolon(trimmedSql, errorMessage);
        // The first repair that reports a change ends the search. For example, a message matching
        // both the full-scan and type-system patterns gets only the full-scan setting, and any
        // remaining error has to surface on the next attempt.
        if (result.isFixed()) {
            return result;
        }

        // 2. 尝试修复全表扫描问题
        result = tryFixFullScan(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        // 3. 尝试修复类型系统问题
        result = tryFixTypeSystem(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        // 4. 尝试修复实例数限制问题
        result = tryFixInstanceLimit(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        // 5. 尝试使用 MaxComputeSqlRewriter 转写不兼容的方言函数
        result = tryFixWithRewriter(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        // 6. 尝试修复 SQL 关键字粘连问题（关键字前后缺少空格）
        result = tryFixKeywordSpacing(trimmedSql, errorMessage);
        // This step ignores the message, so it can still fire when the message is null or
        // unrelated, as long as the SQL contains a glued keyword.
        if (result.isFixed()) {
            return result;
        }

        // 7. 尝试修复常见的语法问题
        result = tryFixCommonIssues(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        log.info("[SqlFixer] No automatic fix available for this error");
        return FixResult.noFix();
    }

    /**
     * 尝试修复缺少分号的问题
     */
    private FixResult tryFixMissingSemicolon(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        Matcher matcher = SEMICOLON_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            // 确保 SQL 以分号结尾
            String fixedSql = ensureSemicolonBeforeTrailingComments(sql);

            // The helper returns the same string when the SQL already ends in a semicolon,
            // ignoring trailing comments. Reporting no fix then avoids a retry with identical SQL.
            if (fixedSql != null && !fixedSql.equals(sql)) {
                log.info("[SqlFixer] Fixed missing semicolon");
                return FixResult.fixed(fixedSql, "已自动添加缺失的分号");
            }
        }

        return FixResult.noFix();
    }

    /**
     * 尝试修复全表扫描问题
     * 添加 set odps.sql.allow.fullscan=true;
     */
    private FixResult tryFixFullScan(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        Matcher matcher = FULL_SCAN_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            // 检查是否已经有设置
            if (!sql.toLowerCase().contains("odps.sql.allow.fullscan")) {
                // A trailing newline separates the prepended statement from the trimmed original
                // SQL.
                String fixedSql = "set odps.sql.allow.fullscan=true;\n" + sql;
                log.info("[SqlFixer] Added full scan setting");
                return FixResult.fixed(fixedSql, "已自动添加全表扫描设置: set odps.sql.allow.fullscan=true;");
            }
        }

        return FixResult.noFix();
    }

    /**
     * 尝试修复类型系统问题
     * 添加 set odps.sql.type.system.odps2=true;
     */
    private FixResult tryFixTypeSystem(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        Matcher matcher = TYPE_SYSTEM_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            // 检查是否已经有设置
            if (!sql.toLowerCase().contains("odps.sql.type.system.odps2")) {
                String fixedSql = "set odps.sql.type.system.odps2=true;\n" + sql;
                log.info("[SqlFixer] Added type system setting");
                return FixResult.fixed(fixedSql, "已自动添加数据类型设置: set odps.sql.type.system.odps2=true;");
            }
        }

        return FixResult.noFix();
    }

    /**
     * 尝试修复实例数限制问题
     * 添加 set odps.sql.mapper.split.size=4096;
     */
    private FixResult tryFixInstanceLimit(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        Matcher matcher = INSTANCE_LIMIT_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            // 检查是否已经有设置
            if (!sql.toLowerCase().contains("odps.sql.mapper.split.size")) {
                String fixedSql = "set odps.sql.mapper.split.size=4096;\n" + sql;
                log.info("[SqlFixer] Added mapper split size setting");
                return FixResult.fixed(fixedSql, "已自动添加并发控制设置: set odps.sql.mapper.split.size=4096;");
            }
        }

        return FixResult.noFix();
    }

    /**
     * 使用 MaxComputeSqlRewriter 作为 post-failure 兜底层。
     *
     * 两种触发场景：
     * 1. "function/udf not found" — 函数缺失错误
     * 2. 语法错误，且错误信息中明确包含已知方言函数名或类型名（不进行无差别转写）
     */
    private FixResult tryFixWithRewriter(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        // 场景1: function not found
        boolean shouldTryRewrite = false;
        // Scenario 1 alone is enough to trigger the rewriter.
        if (FUNCTION_NOT_FOUND_PATTERN.matcher(errorMessage).find()) {
            shouldTryRewrite = true;
        }
        // 场景2: 语法错误
        if (SYNTAX_ERROR_NEAR_PATTERN.matcher(errorMessage).find()) {
            // 仅对明确的方言函数名触发（包含已知方言的常用函数）
            String lower = errorMessage.toLowerCase();
            // These are plain substring checks on the lowercased message, so a listed token inside
            // a longer word also triggers the rewrite.
            if (lower.contains("now(") || lower.contains("ifnull") || lower.contains("isnull")
                    || lower.contains("group_concat") || lower.contains("string_agg")
                    || lower.contains("date_format") || lower.contains("str_to_date")
                    || lower.contains("json_extract") || lower.contains("curdate")
                    || lower.contains("varchar") || lower.contains("integer")) {
                shouldTryRewrite = true;
            }
        }

        if (!shouldTryRewrite) {
            return FixResult.noFix();
        }

        // The rewriter processes the whole SQL, not just the function named in the message. A fix
        // is reported only if it says it changed something.
        MaxComputeSqlRewriter.RewriteResult rewriteResult = sqlRewriter.rewrite(sql);
        if (rewriteResult.hasChanges()) {
            log.info("[SqlFixer] Post-failure rewrite applied: {}", rewriteResult.getChangesSummary());
            return FixResult.fixed(rewriteResult.getSql(),
                    "Post-failure 转写修复: " + rewriteResult.getChangesSummary());
        }

        return FixResult.noFix();
    }

    /**
     * 尝试修复常见的语法问题（目前不做任何修复）
     */
    private FixResult tryFixCommonIssues(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        return FixResult.noFix();
    }

    /**
     * 检测并修复关键字粘连问题
     *
     * 问题示例：
     * - x_JOIN_ t → x JOIN t
     *
     * 工作原理：
     * - 使用 KEYWORD_SPACING_PATTERN 匹配被粘连的关键字（避免误匹配如 my_from_table）
     * - 将 _KEYWORD_ 替换为前面带空格的关键字（后面本来就是分隔符），其余空白、换行和字符串内容保持原样
     *
     * @param sql 原始 SQL（可能包含粘连的关键字）
     * @param errorMessage 错误消息（未使用）
     * @return 修复结果，如果修复成功则包含修复后的 SQL
     */
    private FixResult tryFixKeywordSpacing(String sql, String errorMessage) {
        // preValidateAndFix passes untrimmed SQL, so this guard is the only null check on this
        // path.
        if (sql == null) {
            return FixResult.noFix();
        }

        // 检测是否存在关键字粘连
        Matcher matcher = KEYWORD_SPACING_PATTERN.matcher(sql);
        // This first find only decides whether any work is needed. reset() below is required
        // because find() has moved past the first match, which the loop would otherwise skip.
        if (!matcher.find()) {
            return FixResult.noFix();
        }

        // 执行修复
        matcher.reset();
        StringBuilder fixedSql = new StringBuilder();
        while (matcher.find()) {
            // Group 1 is a single character because the lookbehind demands a separator right
            // before it. For example, " x_JOIN_ t" becomes " x JOIN t", while "ab_FROM_ t" does
            // not match. The keyword keeps its original case and both underscores are dropped.
            String prefix = matcher.group(1);
            String keyword = matcher.group(2);
            // quoteReplacement makes the text literal, so appendReplacement never reads it as a
            // group reference.
            matcher.appendReplacement(fixedSql, Matcher.quoteReplacement(prefix + " " + keyword));
            log.debug("[SqlFixer] Fixed keyword spacing: _{} -> _{}_", keyword, keyword);
        }
        matcher.appendTail(fixedSql);

        // 只去掉首尾空白；换行要保留，否则行注释会吞掉后面的行
        String result = fixedSql.toString()
                .trim();

        log.info("[SqlFixer] Fixed keyword spacing issues in SQL");
        return FixResult.fixed(result, "已自动修复 SQL 关键字粘连问题（关键字前后缺少空格）");
    }

    /**
     * 一次性预验证和修复
     * 主要修复关键字粘连问题（_from_ → from）
     *
     * @param sql 生成的 SQL
     * @return 修复结果
     */
    public FixResult preValidateAndFix(String sql) {
        // Unlike tryFix, the SQL is passed on without trimming, although the keyword-spacing fix trims
        // the result whenever a fix is made.
        if (sql == null || sql.trim().isEmpty()) {
            return FixResult.noFix();
        }

        // 尝试修复关键字粘连
        FixResult result = tryFixKeywordSpacing(sql, "pre-validation");
        if (result.isFixed()) {
            log.info("[SqlFixer] Pre-validation fixed keyword spacing");
            return result;
        }

        return FixResult.noFix();
    }

    /**
     * 检测 SQL 是否有明显的问题
     *
     * @param errorCode 错误代码
     * @param errorMessage 错误消息
     * @return true 如果这是一个可以自动修复的问题
     */
    public boolean canAutoFix(String errorCode, String errorMessage) {
        // This is broader than tryFix in some ways and narrower in others. A true result does not
        // guarantee a change, for example when the semicolon message arrives but the SQL already
        // ends in one. The syntax-error plus dialect-name path of tryFix is also not checked here.
        if (errorMessage == null) {
            return false;
        }

        // 检查是否是上述任何一种问题
        if (SEMICOLON_PATTERN.matcher(errorMessage).find()) {
            return true;
        }
        if (FULL_SCAN_PATTERN.matcher(errorMessage).find()) {
            return true;
        }
        if (TYPE_SYSTEM_PATTERN.matcher(errorMessage).find()) {
            return true;
        }
        if (INSTANCE_LIMIT_PATTERN.matcher(errorMessage).find()) {
            return true;
        }

        // 检查是否是函数不存在错误（可能是方言函数）
        if (FUNCTION_NOT_FOUND_PATTERN.matcher(errorMessage).find()) {
            return true;
        }

        // 检查是否是 Semantic analysis 错误（可能是关键字粘连）
        if (errorMessage.contains("cannot be resolved") || errorMessage.contains("Semantic analysis")) {
            return true;
        }

        return false;
    }

    /**
     * 检测 SQL 中是否有关键字粘连问题
     *
     * @param sql 待检测的 SQL
     * @return true 如果发现关键字粘连
     */
    public boolean hasKeywordSpacingIssue(String sql) {
        // Uses the same pattern as the repair, so true means tryFixKeywordSpacing would rewrite
        // this SQL.
        if (sql == null || sql.isEmpty()) {
            return false;
        }
        return KEYWORD_SPACING_PATTERN.matcher(sql).find();
    }

    /**
     * 在 SQL 末尾补齐分号：跳过末尾的空白、行注释和块注释，将分号插入到最后一个有效字符之后。
     * 若已以分号结尾则原样返回。
     */
    public static String ensureSemicolonBeforeTrailingComments(String sql) {
        if (sql == null || sql.isEmpty()) {
            return sql;
        }
        // i is the exclusive end of the text not yet ruled out as whitespace or comment. The scan
        // moves it leftwards until real code is found.
        int i = sql.length();
        while (i > 0) {
            char c = sql.charAt(i - 1);
            if (Character.isWhitespace(c)) {
                i--;
                continue;
            }
            // Each step examines the line holding the character at i-1. If that line has "--"
            // outside quotes before i, the rest of the line is a comment and i jumps to the first
            // dash. For example, "select 1 -- note" ends up as "select 1; -- note".
            int prevNewline = sql.lastIndexOf('\n', i - 1);
            int lineStart = prevNewline < 0 ? 0 : prevNewline + 1;
            int dashIdx = indexOfLineCommentStart(sql, lineStart, i);
            if (dashIdx >= 0) {
                i = dashIdx;
                continue;
            }
            // A semicolon already ends the code, so the original reference is returned unchanged.
            if (c == ';') {
                return sql;
            }
            if (c == '/' && i >= 2 && sql.charAt(i - 2) == '*') {
                int blockStart = sql.lastIndexOf("/*", i - 3);
                if (blockStart >= 0) {
                    i = blockStart;
                    continue;
                }
            }
            // The semicolon is inserted between the last code character and the skipped whitespace
            // and comments, which are kept as they were.
            return sql.substring(0, i) + ";" + sql.substring(i);
        }
        // Reached only when the text holds nothing but whitespace and comments, so nothing is
        // added.
        return sql;
    }

    /**
     * 在 [from, to) 内找单引号/双引号之外的 SQL 行注释起始位置 `--`。
     */
    private static int indexOfLineCommentStart(String s, int from, int to) {
        // Quote state starts fresh at from, which is always a line start when called from
        // ensureSemicolonBeforeTrailingComments.
        boolean inSingle = false;
        boolean inDouble = false;
        // The i + 1 < to bound keeps charAt(i + 1) in range and requires both dashes to lie before
        // to.
        for (int i = from; i + 1 < to; i++) {
            char c = s.charAt(i);
            if (inSingle) {
                // A doubled quote ('') closes and at once reopens the literal, so escaped quotes
                // stay inside it.
                if (c == '\'') inSingle = false;
                continue;
            }
            if (inDouble) {
                if (c == '"') inDouble = false;
                continue;
            }
            if (c == '\'') {
                inSingle = true;
                continue;
            }
            if (c == '"') {
                inDouble = true;
                continue;
            }
            if (c == '-' && s.charAt(i + 1) == '-') {
                return i;
            }
        }
        return -1;
    }
}
