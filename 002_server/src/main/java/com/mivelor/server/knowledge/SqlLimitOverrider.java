package com.mivelor.server.knowledge;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 无状态的纯函数工具：从用户目标文本中识别 Top-N 意图，并把结果改写到候选 SQL 的 LIMIT。
 * <p>
 * 设计要点：
 * <ul>
 *   <li><b>多策略优先级</b>：显式 limit / top N / 中文「前 N」&gt;&gt; 中文量词，找到第一个就用，不累加</li>
 *   <li><b>不添加重复 LIMIT</b>：候选 SQL 已有 LIMIT 时重建该子句，取原值与新值中较小者</li>
 *   <li><b>防御式</b>：user 文本里没有识别到 N 直接返回原 SQL；数字解析失败也返回原 SQL，绝不抛异常</li>
 *   <li><b>安全上限 1000</b>：避免极端数字把返回量拖爆</li>
 * </ul>
 */
public final class SqlLimitOverrider {

    private static final int MAX_LIMIT = 1000;

    /** 显式 limit 关键字 + 数字（含 limit = N / limit:N 等变体）。 */
    private static final Pattern EXPLICIT_LIMIT =
        Pattern.compile("\\blimit\\s*[:=]?\\s*(\\d{1,4})\\b", Pattern.CASE_INSENSITIVE);

    /** "top N" 英文写法。 */
    private static final Pattern TOP_N =
        Pattern.compile("\\btop\\s*(\\d{1,4})\\b", Pattern.CASE_INSENSITIVE);

    /** "前 N" 中文写法。 */
    private static final Pattern CHINESE_QIAN_N = Pattern.compile("前\\s*(\\d{1,4})");

    /** "N 张图 / N 个 / N 条 / N 行" 这类中文量词写法（仅在出现"最大 / 排名"等排序词时才识别）。 */
    private static final Pattern CHINESE_LIANG_CI =
        Pattern.compile("(\\d{1,4})\\s*[张个条行项]");

    /** SQL 末端是否已经有 LIMIT 子句（不分大小写、允许换行/分号收尾）。 */
    private static final Pattern SQL_TAIL_LIMIT =
        Pattern.compile("(?is)\\bLIMIT\\s+\\d+(?:\\s*,\\s*\\d+)?(?:\\s+OFFSET\\s+\\d+)?\\s*;?\\s*$");

    private SqlLimitOverrider() {}

    /**
     * 从用户目标文本中提取 Top-N 意图。多策略优先级见类注释。
     *
     * @return 提取到的 N（1..1000）；解析失败、未识别到任何信号返回 {@link Optional#empty()}
     */
    public static Optional<Integer> extractLimitFromGoal(String goal) {
        if (goal == null || goal.isBlank()) return Optional.empty();
        String lower = goal.toLowerCase(Locale.ROOT);

        // Strategies are tried in a fixed order and the first hit wins, so "limit 5, top 10"
        // yields 5. Lowercasing only matters for the two English patterns.
        Integer found = matchFirst(lower, EXPLICIT_LIMIT);
        if (found == null) {
            found = matchFirst(lower, TOP_N);
        }
        if (found == null) {
            // 中文「前 N」保留原文，不做 lower（含"前"无英文等价）
            found = matchFirst(goal, CHINESE_QIAN_N);
        }
        // A bare quantifier like "3 张图" counts only when a ranking word is present, so "show 3
        // charts" alone yields nothing.
        if (found == null && hasRankIntent(goal)) {
            // 中文量词「N 张图 / N 个」仅当语义上是"排行/最大/前"时才按 N 处理
            found = matchFirst(goal, CHINESE_LIANG_CI);
        }
        if (found == null) return Optional.empty();

        // The patterns cap digits at four, so values up to 9999 arrive here; 0 and anything above
        // 1000 are rejected rather than clamped.
        if (found < 1 || found > MAX_LIMIT) {
            // 超出合理范围就当解析失败，避免覆盖成意外的数字
            return Optional.empty();
        }
        return Optional.of(found);
    }

    /**
     * 把候选 SQL 的 LIMIT 改写为 newLimit。
     * <ul>
     *   <li>已有 LIMIT 子句（允许换行/OFFSET/逗号变体）：重建为 {@code LIMIT n}，n 取原值与 newLimit 的较小者</li>
     *   <li>没有 LIMIT：在末尾（处理分号）追加 {@code LIMIT n}</li>
     *   <li>newLimit 不在 1..1000：原样返回</li>
     *   <li>SQL 为空：原样返回（这里不抛异常）</li>
     * </ul>
     */
    public static String applyLimit(String sql, int newLimit) {
        if (sql == null || sql.isBlank()) return sql;
        if (newLimit < 1 || newLimit > MAX_LIMIT) return sql;

        Matcher m = SQL_TAIL_LIMIT.matcher(sql);
        // The tail pattern is anchored at end of input, so a LIMIT inside a subquery or followed
        // by other text is not matched and a second LIMIT is appended instead.
        if (m.find()) {
            // 已有 LIMIT 子句：整段重建为单一 LIMIT，OFFSET 与结尾分号不保留
            int existing = extractExistingLimit(m.group());
            // Only ever narrows: an existing LIMIT 20 with newLimit 50 stays 20, while LIMIT 200
            // with newLimit 50 becomes 50.
            int finalLimit = existing > 0 ? Math.min(existing, newLimit) : newLimit;
            // Any OFFSET or "a, b" offset in the old clause is dropped, so paging is lost after
            // the rewrite.
            return sql.substring(0, m.start()) + "LIMIT " + finalLimit;
        }

        // 末尾无 LIMIT：如果是分号结尾，去掉分号再拼；否则直接拼
        String trimmed = sql.stripTrailing();
        if (trimmed.endsWith(";")) {
            // Drops a single trailing semicolon so the appended LIMIT stays inside the statement.
            return trimmed.substring(0, trimmed.length() - 1) + "\nLIMIT " + newLimit;
        }
        return trimmed + "\nLIMIT " + newLimit;
    }

    /**
     * 便捷组合：从 user goal 提取 N，再用 N 改写 sql。
     * 任意一步拿不到信号，原样返回 sql。
     */
    public static String overrideFromGoal(String goal, String sql) {
        return extractLimitFromGoal(goal)
            .map(limit -> applyLimit(sql, limit))
            .orElse(sql);
    }

    /** 把 pattern 的第一个捕获组解析为 int；未匹配或解析失败返回 null。 */
    private static Integer matchFirst(String text, Pattern pattern) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) return null;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 用户句子里是否含有"排序/排名/最大/前"等信号，避免误把"3 张图"当 Top-3 排序。
     */
    private static boolean hasRankIntent(String goal) {
        String lower = goal.toLowerCase(Locale.ROOT);
        // Only multi-character ranking words count, so phrases like "目前" or "最近" do not enable
        // quantifier matching.
        return lower.contains("top") || lower.contains("排行") || lower.contains("排名")
            || lower.contains("最大") || lower.contains("最多") || lower.contains("最高")
            || goal.contains("最少") || goal.contains("最小") || goal.contains("排序") || goal.contains("最低");
    }

    /** 从 "LIMIT 100" / "LIMIT 100, 50" / "LIMIT 100 OFFSET 50" 里把"上限"取出来。 */
    private static int extractExistingLimit(String limitClause) {
        // Finds the first number run in the clause; for "LIMIT 100 OFFSET 50" that is 100, and the
        // OFFSET value is never read.
        Matcher m = Pattern.compile("(\\d+)(?:\\s*,\\s*(\\d+))?", Pattern.CASE_INSENSITIVE)
            .matcher(limitClause);
        if (m.find()) {
            // 逗号模式：取逗号右边作为"返回行数"
            String secondGroup = m.group(2);
            try {
                // MySQL-style "LIMIT a, b" means offset a, count b, so b is taken as the row cap.
                return secondGroup != null
                    ? Integer.parseInt(secondGroup)
                    : Integer.parseInt(m.group(1));
            } catch (NumberFormatException ignore) {
                // -1 tells the caller to use newLimit unchanged; a number too large for int lands
                // here.
                return -1;
            }
        }
        return -1;
    }
}
