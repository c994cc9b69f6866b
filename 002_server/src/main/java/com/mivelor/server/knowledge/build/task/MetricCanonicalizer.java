/*
 * Reduces one aggregate SQL fragment to a lowercase, whitespace-collapsed canonical string and a
 * 16-character SHA-1 fingerprint, so one metric written with casts, zero defaults or short aliases
 * gets a single key. canonicalize classifies the text as a known leading aggregate or a compound
 * expression, reads the DISTINCT/FILTER/OVER flags, then strips casts, zero-default wrappers and
 * aliases, in that order, before hashing.
 */
package com.mivelor.server.knowledge.build.task;

import java.security.MessageDigest;

/**
 * 把一条聚合表达式归一化为可比对的标准形式，并生成稳定指纹。
 *
 * <p>正则归一化：剥简单别名前缀 + 剥纯数字 CAST + 剥 COALESCE(x, 0)。
 *
 * <p>指纹：sha1(canonical_form).substring(0, 16)
 */
public final class MetricCanonicalizer {

    private MetricCanonicalizer() {}

    /**
     * aggregateFunction is either a name from extractAggFn's list or the literal "compound".
     * fingerprint falls back to the whole canonical form when hashing fails.
     */
    public record CanonicalResult(
            String aggregateFunction,
            String displayExpression,   // 原始表达式（不剥别名，保留人类可读形式）
            String canonicalForm,       // 归一化 + 剥别名 + 剥干扰
            String fingerprint,         // sha1 前 16 位
            boolean hasDistinct,
            boolean hasFilter,
            boolean hasWindow,
            String tableHint) {}

    /**
     * 归一化表达式（正则层）。
     *
     * @param expr 原始 SQL 片段，如 {@code "sum(amount)"}
     * @return CanonicalResult；输入非法时返回 null
     */
    public static CanonicalResult canonicalize(String expr) {
        if (expr == null || expr.isBlank()) return null;

        // 1. 原始保留（仅裁剪首尾；displayExpression 作为用户可读展示）
        String original = expr.trim();

        // 2. 取聚合函数 + 识别 DISTINCT / FILTER / OVER
        String lower = original.toLowerCase();
        // 聚合函数：必须是首单词
        String aggFn = extractAggFn(lower);
        // 复合表达式：多个聚合函数或聚合与算术运算组合
        boolean compound = isCompoundExpression(lower);

        // The compound check overrides the first-word check: "sum(a)/count(b)" comes back as
        // "compound", and "coalesce(sum(a),0)/count(b)" is accepted even though coalesce is not in
        // the list.
        if (compound) {
            aggFn = "compound";
        } else if (aggFn == null) {
            // A single aggregate wrapped in another function, such as "coalesce(avg(x), 0)", is
            // neither compound nor led by a known function, so it yields null.
            return null;
        }

        // DISTINCT counts only when it directly follows an opening parenthesis and is followed by
        // a space, tab or newline. All three flags are read before whitespace is collapsed.
        boolean hasDistinct = lower.contains("(distinct ") || lower.contains("(distinct\t") || lower.contains("(distinct\n");
        boolean hasFilter = lower.matches(".*\\bfilter\\s*\\(\\s*where\\b.*");
        boolean hasWindow = lower.matches(".*\\bover\\s*\\(.*");

        // 3. 正则归一化
        String canonical = lower;
        // The strip order matters because the zero-default pattern rejects parentheses in its
        // argument. For example, "sum(coalesce(cast(t.amt as bigint), 0))" becomes
        // "sum(coalesce(t.amt, 0))", then "sum(t.amt)", then "sum(amt)".
        canonical = canonical.replaceAll("\\s+", " ").trim();
        // 剥纯数字 CAST：cast(x as bigint) / cast(x as integer) / cast(x as double) 等
        canonical = stripNumericCasts(canonical);
        // 剥 COALESCE(x, 0) → x
        canonical = stripZeroDefaultWrappers(canonical);
        // 剥简单 alias 前缀（t1.amount → amount，当 alias 是单字符或常见简写时）
        canonical = stripSimpleAliasPrefix(canonical);

        // The hint is read after alias stripping, so only surviving qualifiers give one:
        // "sum(orders.amount)" yields "orders", while "sum(t1.amount)" has already lost its prefix
        // and yields null.
        String tableHint = extractTableHint(canonical);
        String fingerprint = sha1Hex(canonical);
        // 取前 16 位作为指纹
        if (fingerprint != null && fingerprint.length() > 16) {
            fingerprint = fingerprint.substring(0, 16);
        }

        return new CanonicalResult(
                aggFn, original, canonical,
                fingerprint == null ? canonical : fingerprint,
                hasDistinct, hasFilter, hasWindow, tableHint);
    }

    private static String extractAggFn(String lower) {
        // 取首个左括号之前的单词，判断是否为已知聚合函数
        int p = lower.indexOf('(');
        if (p <= 0) return null;
        String fn = lower.substring(0, p).trim();
        return switch (fn) {
            case "sum", "count", "avg", "min", "max",
                    "stddev", "stddev_pop", "stddev_samp",
                    "variance", "var_pop", "var_samp",
                    "approx_count_distinct", "median",
                    "percentile", "percentile_approx",
                    "first_value", "last_value" -> fn;
            default -> null;
        };
    }

    /**
     * 判定表达式是否为"复合表达式"：
     * 多个聚合函数同时出现（div/mul/sub/add 组合）或单个聚合与算术运算组合（如 avg(x)/total）→ 复合。
     * 单聚合 + 简单包装（如 `coalesce(avg(x), 0)`）不算复合。
     */
    private static final java.util.regex.Pattern AGG_CALL_PATTERN = java.util.regex.Pattern.compile(
            "\\b(sum|count|avg|min|max|stddev|stddev_pop|stddev_samp|variance|var_pop|var_samp|approx_count_distinct|median|percentile|percentile_approx|first_value|last_value)\\s*\\(",
            java.util.regex.Pattern.CASE_INSENSITIVE
    );

    private static boolean isCompoundExpression(String lower) {
        int aggCount = 0;
        var m = AGG_CALL_PATTERN.matcher(lower);
        while (m.find()) {
            if (++aggCount >= 2) return true;
        }
        // With one call, two shapes make it compound: an operator after a closing parenthesis
        // ("avg(x) * 0.5") or an operator before a call ("100 * sum(x)"). "count(*)" matches
        // neither, because its "*" is not after ")" and not before a call.
        if (aggCount == 1) {
            // 有 1 个聚合函数 + 算术运算符（+ - * /）→ 复合
            // 例：avg(x) + sum(y) 已在 aggCount>=2 分支；avg(x)/total 属复合；
            //     avg(x) * 0.5 也算复合（乘 0.5 不是简单包装）
            // 判定：右括号之后紧跟算术运算符 → 复合
            // 或算术运算符之后紧跟函数调用 → 复合
            return lower.matches("(?s).*\\)\\s*[+\\-*/].*")
                    || lower.matches("(?s).*[+\\-*/]\\s*\\b\\w+\\s*\\(.*");
        }
        return false;
    }

    /**
     * A cast is removed only when its argument contains no parentheses and the target is numeric.
     * "cast(amount as decimal(18,2))" becomes "amount", while "cast(sum(x) as bigint)" and casts
     * to text types are left alone.
     */
    private static String stripNumericCasts(String s) {
        return s.replaceAll("cast\\s*\\(\\s*([^()]+?)\\s+as\\s+(?:bigint|int|integer|long|smallint|tinyint|float|double|decimal\\s*\\([^)]+\\)|number)\\s*\\)",
                "$1");
    }

    /**
     * The wrapper is unwrapped only when the default is the literal 0 or 0.0…: "ifnull(x, 0.00)"
     * becomes "x", but "coalesce(x, 1)" or a nested-call argument stays.
     */
    private static String stripZeroDefaultWrappers(String s) {
        return s.replaceAll("(?:coalesce|ifnull|nvl)\\s*\\(\\s*([^,()]+?)\\s*,\\s*0(?:\\.0+)?\\s*\\)", "$1");
    }

    /**
     * The prefix must be one letter, a letter and a digit, "t" plus digits, or "t_" plus letters
     * or digits, and must not follow a word character or dot. So "a.y" becomes "y", but "orders.y"
     * and the "t1" in "db.t1.x" are kept.
     */
    private static String stripSimpleAliasPrefix(String s) {
        // 剥简短别名前缀（a.y / t1.x / t_xxx.x）
        return s.replaceAll("(?<![\\w.])\\b([a-z]|[a-z][0-9]|t[0-9]+|t_[0-9a-z]*)\\.(?!=)([a-z_][a-z0-9_]*)\\b", "$2");
    }

    private static String extractTableHint(String canonical) {
        var m = java.util.regex.Pattern.compile("([a-z_][a-z0-9_]*)\\.([a-z_][a-z0-9_]*)")
                .matcher(canonical);
        if (m.find()) return m.group(1);
        return null;
    }

    private static String sha1Hex(String s) {
        try {
            var md = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset. Any exception yields null, which
            // canonicalize replaces with the canonical form.
            byte[] b = md.digest(s.getBytes());
            return java.util.HexFormat.of().formatHex(b);
        } catch (Exception e) {
            return null;
        }
    }
}
