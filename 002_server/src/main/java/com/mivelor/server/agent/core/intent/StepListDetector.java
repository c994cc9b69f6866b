/*
 * Decides whether a free-text goal contains an explicit step list and builds two coarser
 * goal-shape checks on that decision. detect trims the goal, estimates its tokens, then tries four
 * marker patterns in a fixed order and returns on the first one that reaches its threshold.
 * isShortMultilineWithoutSteps and isComplexMultiIntent both run detect first and answer false
 * once a list is found; after that they use the imperative-verb line count and the token estimate.
 * The class keeps no state, and every pattern is compiled once and shared.
 */
package com.mivelor.server.agent.core.intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects explicit step lists (numbered lines, Chinese step words, inline numbering) in a goal.
 */
public final class StepListDetector {

    // ── numeric line start (multiline): e.g. "1. foo\n2. bar" ──
    private static final Pattern NUMERIC_LINE_MARKER = Pattern.compile(
        "(?m)^\\s*(\\d+)\\s*[\\.\\)）、．。]\\s*\\S"
    );

    /**
     * Each occurrence of an ordinal numeral followed by a step or point word is one match, so a
     * goal holding two such phrases reaches the threshold of two.
     */
    private static final Pattern CHINESE_STEP_MARKER = Pattern.compile(
        "第[一二三四五六七八九十]+\\s*[步点]"
    );

    /**
     * The step word may be followed by either Arabic digits or CJK numerals.
     */
    private static final Pattern STEP_PREFIX_MARKER = Pattern.compile(
        "步骤\\s*(\\d+|[一二三四五六七八九十]+)"
    );

    // ── inline numeric list: "1. foo 2. bar 3) baz" ──
    private static final Pattern INLINE_NUMERIC_MARKERS = Pattern.compile(
        "(?<![\\w.])(\\d+)\\s*[\\.\\)）。]\\s*\\S+?\\s*(?=\\d+\\s*[\\.\\)）。]|$)"
    );

    /**
     * The leading ^ with find() means the verb must open the trimmed line. The \b makes "list x"
     * match but "listing x" not, and "Show" matches because of CASE_INSENSITIVE.
     */
    private static final Pattern IMPERATIVE_LINE_VERB = Pattern.compile(
        "^(?:(?:查看|预览|列出|列举|显示|查询|统计|计算|分析|生成|创建|搜索|找出|执行|运行|获取)"
        + "|(?:show|list|preview|query|run|execute|find|search|create|count|analyze|get)\\b)",
        Pattern.CASE_INSENSITIVE
    );

    private StepListDetector() {}

    public static Result detect(String goal) {
        if (goal == null || goal.isBlank()) {
            // A null or blank goal reports a token estimate of 0 without scanning.
            return new Result(false, 0, null, 0);
        }

        String text = goal.trim();
        int tokenEstimate = estimateTokens(text);

        // Order matters: line-start numbering is checked first, so its count and reason win even
        // when the text also matches later patterns; "1. a\n2. b" returns markerCount 2,
        // "multiline_numeric".
        int multilineCount = countMatches(NUMERIC_LINE_MARKER, text);
        if (multilineCount >= 2) {
            return new Result(true, multilineCount, "multiline_numeric", tokenEstimate);
        }

        int chineseStepCount = countMatches(CHINESE_STEP_MARKER, text);
        if (chineseStepCount >= 2) {
            return new Result(true, chineseStepCount, "chinese_step_word", tokenEstimate);
        }

        int stepPrefixCount = countMatches(STEP_PREFIX_MARKER, text);
        if (stepPrefixCount >= 2) {
            return new Result(true, stepPrefixCount, "step_prefix", tokenEstimate);
        }

        int inlineCount = countMatches(INLINE_NUMERIC_MARKERS, text);
        // Inline numbering needs three matches, so "1. foo 2. bar" yields two matches and falls
        // through as not detected.
        if (inlineCount >= 3) {
            return new Result(true, inlineCount, "inline_numeric", tokenEstimate);
        }

        // Unlike the blank case, this result carries the real token estimate, which the callers
        // below rely on.
        return new Result(false, 0, null, tokenEstimate);
    }

    /** true if the input is short (at most 50 estimated tokens), has no step list and fewer than two imperative lines. */
    public static boolean isShortMultilineWithoutSteps(String goal) {
        // A null or blank goal passes every check here and yields true.
        Result r = detect(goal);
        if (r.stepListDetected()) {
            return false;
        }
        if (r.tokenEstimate() > 50) {
            return false;
        }
        if (hasMultipleImperativeLines(goal)) {
            return false;
        }
        return true;
    }

    /** true if there is no step list and either 2+ imperative lines, or more than 50 tokens across 3+ sentences. */
    public static boolean isComplexMultiIntent(String goal) {
        if (goal == null) {
            return false;
        }
        String text = goal.trim();
        if (text.isEmpty()) {
            return false;
        }
        Result r = detect(text);
        if (r.stepListDetected()) {
            return false;
        }
        if (hasMultipleImperativeLines(text)) {
            return true;
        }
        // Text of 50 or fewer tokens counts as simple here, whatever its sentence count.
        if (r.tokenEstimate() <= 50) {
            return false;
        }
        // Runs of newlines and sentence punctuation form one separator, and blank pieces are
        // skipped; "A. B! C" gives three non-empty pieces, which makes the goal complex.
        String[] sentences = text.split("[\\n。！？!?\\.]+");
        int nonEmpty = 0;
        for (String s : sentences) {
            if (s == null) {
                continue;
            }
            if (!s.trim().isEmpty()) {
                nonEmpty++;
            }
        }
        return nonEmpty >= 3;
    }

    private static boolean hasMultipleImperativeLines(String goal) {
        if (goal == null) {
            return false;
        }
        // Accepts both \n and \r\n endings, and a single-line goal is never counted as
        // multi-imperative.
        String[] lines = goal.split("\\r?\\n");
        if (lines.length < 2) {
            return false;
        }
        int imperativeLines = 0;
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (IMPERATIVE_LINE_VERB.matcher(trimmed).find()) {
                imperativeLines++;
                // Returns as soon as the second imperative line is seen, without reading the
                // remaining lines.
                if (imperativeLines >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When no list is found, reason is null and markerCount is 0.
     */
    public record Result(
        boolean stepListDetected,
        int markerCount,
        String reason,
        int tokenEstimate
    ) {}

    /**
     * Counts successive non-overlapping find() matches over the whole text.
     */
    private static int countMatches(Pattern p, String text) {
        Matcher m = p.matcher(text);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    // CJK ideographs count as one token each; other non-whitespace chars as ~4 per token
    private static int estimateTokens(String text) {
        int cn = 0;
        int en = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u4E00' && c <= '\u9FFF') {
                cn++;
            } else if (!Character.isWhitespace(c)) {
                en++;
            }
        }
        // Non-CJK characters are rounded up per four; "hello world" has 10 such characters, giving
        // (10+3)/4 = 3 tokens.
        return cn + (en + 3) / 4;
    }
}
