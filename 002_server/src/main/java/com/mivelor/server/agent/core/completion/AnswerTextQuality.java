/*
 * Judges whether answer text is only an apology, refusal or request for clarification, using fixed
 * phrase lists and character counts with no model call. A substring hit in MARKERS, checked
 * against lowercased text, is weighed against completion phrases, total length, the length of
 * marker-free sentences, and content signals such as digits, percent signs and bullet lines.
 * Several checks also need tool-backed evidence from the context's deliverable tracker, so
 * identical text may pass only after tools have returned output. hasNonApologyAnswerText runs the
 * same judgement over answer-like fields in a tool call's arguments and result.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.profile.DeliverableTracker;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Small deterministic boundary for interpreting natural-language answer text.
 */
public final class AnswerTextQuality {

    /**
     * Static-only utility; the private constructor blocks instances.
     */
    private AnswerTextQuality() {
    }

    /** Apology, refusal and clarification phrases (Chinese and English). */
    private static final String[] MARKERS = {
            // ── Chinese ──
            "对不起", "抱歉", "无法回答", "无法确定", "无法回复",
            "无法给出", "无法获取", "无法访问", "无法提供",
            "无法找到", "无法检索", "无法执行", "暂时无法",
            "暂无相关数据", "未能查询到", "信息不足", "数据不足",
            "没有相关", "没有找到", "未找到", "找不到",
            "需要更多信息", "请提供更多", "请补充", "请告诉我",
            "能否提供", "没有权限", "权限不足", "无权访问", "未授权",
            "查询不到", "查不到", "没有足够信息", "需要补充信息",
            "请提供", "请确认", "请指定", "无法查询", "无法读取",
            "无访问权限", "权限被拒绝", "鉴权失败", "认证失败",
            "不能访问", "不能查询", "访问被拒绝", "授权失败",
            "凭证无效", "凭证过期",

            // ── English ──
            "sorry", "i apologize", "i'm sorry", "i am sorry",
            "i\u2019m sorry", "i cannot", "i can't",
            "i don't know", "i do not know",
            "i'm unable", "i am unable",
            "i'm not able", "i am not able",
            "i don't have access", "i do not have access",
            "i don't have permission", "i do not have permission",
            "i couldn't", "i could not",
            "i wasn't able", "i was not able",
            "i don't have enough information",
            "i do not have enough information",
            "can't access", "can't retrieve", "can't provide",
            "can't find", "couldn't retrieve", "couldn't access",
            "couldn't find", "wasn't able to",
            "i can\u2019t", "i don\u2019t know", "i\u2019m unable",
            "i\u2019m not able", "i don\u2019t have access",
            "i don\u2019t have permission", "i couldn\u2019t",
            "i wasn\u2019t able", "i don\u2019t have enough information",
            "don\u2019t have access", "don\u2019t have permission",
            "can\u2019t access", "can\u2019t retrieve",
            "can\u2019t provide", "can\u2019t find",
            "couldn\u2019t retrieve", "couldn\u2019t access",
            "couldn\u2019t find", "wasn\u2019t able to",
            "unable to access", "unable to retrieve",
            "unable to provide", "unable to find",
            "unable to determine", "unable to query",
            "cannot access", "cannot retrieve", "cannot provide",
            "cannot find",
            "no access to", "don't have access",
            "do not have access", "don't have permission",
            "do not have permission",
            "no relevant data", "no data found",
            "no records found", "no results found",
            "insufficient information", "not enough information",
            "access denied", "permission denied",
            "failed to retrieve", "failed to query",
            "failed to access", "failed to fetch",
            "could not access", "could not retrieve",
            "could not find", "could not query",
            "could not provide", "could not determine",
            "could not fetch",
            "not authorized", "authentication failed",
            "authorization failed",
            "invalid credentials", "expired credentials",
            "could you clarify", "please clarify",
            "could you provide", "please provide",
            "i need more details", "i need more context",
            "i need more information", "i\u2019d need", "i would need"
    };

    /**
     * Minimum residual length of non-marker text at which a marker-containing answer is no
     * longer treated as apology-only.
     */
    private static final int RESIDUAL_SUBSTANTIVE_MIN_CHARS = 400;

    public static boolean isApologyOrClarificationOnly(String text, AgentContext context) {
        if (text == null) {
            return false;
        }
        String trimmed = text.strip();
        if (trimmed.isEmpty()) {
            return false;
        }
        // Lowercasing lets the English markers match any capitalisation and leaves the Chinese
        // markers unaffected. Matching is by plain substring, so a marker inside a longer word or
        // sentence also counts.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        boolean hasMarker = false;
        for (String m : MARKERS) {
            if (lower.contains(m)) {
                hasMarker = true;
                break;
            }
        }
        if (!hasMarker) {
            return false;
        }
        // A completion phrase plus tool-backed evidence is NOT apology-only.
        if (hasCompletionPhrase(trimmed, lower) && hasToolBackedEvidence(context)) {
            return false;
        }
        // Reached only when no completion phrase with tool evidence was found; short
        // marker-bearing text is then apology-only without any content-signal check.
        if (trimmed.length() <= 80) {
            return true;
        }
        // Count only residual length of segments outside marker phrases. Short
        // reflections around a marker do not pass this gate; enough residual text is accepted.
        if (residualSubstantiveChars(trimmed) >= RESIDUAL_SUBSTANTIVE_MIN_CHARS) {
            return false;
        }
        // Text over 80 characters with fewer than 400 residual characters passes only if it shows
        // a content signal and tool-backed evidence also exists.
        return !hasSubstantiveAnswerWhenMarkerHit(trimmed, lower, context);
    }

    /**
     * Chinese phrases are matched against the original text and English ones against the
     * lowercased copy, so English matching ignores case.
     */
    private static boolean hasCompletionPhrase(String trimmed, String lower) {
        String[] zhCompletion = {
                "已完成", "已为您", "已生成", "已查询",
                "已找到", "已执行", "已分析",
                "结果如下", "查询结果", "汇总如下",
                "请查看", "见上方", "见下方",
                "如下表所示", "如图所示",
                "已经为", "完成查询"
        };
        for (String s : zhCompletion) {
            if (trimmed.contains(s)) {
                return true;
            }
        }
        String[] enCompletion = {
                "see above", "see below",
                "see the table", "see the chart",
                "the results show", "the results are",
                "here are the results",
                "the data shows",
                "based on the query",
                "completed the query",
                "have generated",
                "i've generated",
                "i have generated"
        };
        for (String s : enCompletion) {
            if (lower.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /** Sentence/line segmentation for residual-length accounting (ZH + EN terminators). */
    private static final Pattern SEGMENT_SPLIT = Pattern.compile("(?<=[。！？；])|(?<=[.!?;])(?=\\s)|\\R");

    /**
     * Total character length of segments that contain no marker phrase — the substantive
     * part of an otherwise apology-flagged answer.
     */
    static int residualSubstantiveChars(String trimmed) {
        if (trimmed == null || trimmed.isEmpty()) {
            return 0;
        }
        int residual = 0;
        // SEGMENT_SPLIT breaks right after Chinese terminators, after ASCII . ! ? ; only when
        // whitespace follows, and at every line break, so a decimal such as 3.5 stays whole.
        // Example: "Sorry, no access. Total 12 rows were read." splits into a marker segment and a
        // 24-character segment, giving a residual of 24.
        for (String segment : SEGMENT_SPLIT.split(trimmed)) {
            String seg = segment.strip();
            if (seg.isEmpty()) {
                continue;
            }
            String lowerSeg = seg.toLowerCase(Locale.ROOT);
            boolean segHasMarker = false;
            for (String m : MARKERS) {
                if (lowerSeg.contains(m)) {
                    segHasMarker = true;
                    break;
                }
            }
            // Each segment is stripped first, so whitespace between segments is not counted.
            if (!segHasMarker) {
                residual += seg.length();
            }
        }
        return residual;
    }

    /**
     * When a marker hit, a long answer is only trustworthy with a substantive signal (strong or
     * weak) and proof the tool loop actually produced evidence.
     */
    private static boolean hasSubstantiveAnswerWhenMarkerHit(String trimmed, String lowered,
                                                             AgentContext context) {
        // Any strong or weak signal opens this path, but the answer still fails without
        // tool-backed evidence, so wording alone cannot rescue a long apology.
        boolean anySignal = hasStrongOrWeakSignal(trimmed, lowered);
        if (!anySignal) {
            return false;
        }
        return hasToolBackedEvidence(context);
    }

    /**
     * Conservative substantive-answer signal. Apology-only text usually stays under this bar.
     */
    public static boolean hasSubstantiveAnswerSignal(String text, AgentContext context) {
        if (text == null) {
            return false;
        }
        String trimmed = text.strip();
        if (trimmed.isEmpty()) {
            return false;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // A strong signal is accepted without consulting the context, so it works even when
        // context is null.
        if (hasStrongSignalOnly(trimmed)) {
            return true;
        }
        // Weak signals are common words, so they count only when tool output or a deliverable
        // exists.
        if (hasWeakSignalOnly(trimmed, lower)) {
            return hasToolBackedEvidence(context);
        }
        return false;
    }

    private static boolean hasStrongOrWeakSignal(String trimmed, String lowered) {
        return hasStrongSignalOnly(trimmed) || hasWeakSignalOnly(trimmed, lowered);
    }

    private static boolean hasStrongSignalOnly(String trimmed) {
        int digits = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            // Digits are counted across the whole text, not in a row: in "Q3 of 2024" the count
            // reaches three at the 0 of 2024 and returns true, while "up 12" with no percent sign
            // and no bullets does not.
            if (Character.isDigit(trimmed.charAt(i)) && ++digits >= 3) {
                return true;
            }
        }
        if (trimmed.contains("%")) {
            return true;
        }
        int bulletLines = 0;
        for (String line : trimmed.split("\\R")) {
            String t = line.stripLeading();
            // After leading whitespace is removed, lines starting with "- ", "* " or a number, dot
            // and space count as bullets; two such lines anywhere are enough, even if not
            // adjacent.
            if (t.startsWith("- ") || t.startsWith("* ") || t.matches("^\\d+\\.\\s.*")) {
                if (++bulletLines >= 2) {
                    return true;
                }
            }
        }
        String[] strongCnSignals = {"占比", "明细", "统计表", "数据表", "记录数"};
        for (String s : strongCnSignals) {
            if (trimmed.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Substring checks on the lowercased text, so "count" also matches inside "account" and "data"
     * inside "database".
     */
    private static boolean hasWeakSignalOnly(String trimmed, String lowered) {
        String[] weakSignalsEn = {"result", "total", "count", "rows", "records", "data", "summary"};
        for (String s : weakSignalsEn) {
            if (lowered.contains(s)) {
                return true;
            }
        }
        String[] weakSignalsCn = {"结果", "数据", "总数", "记录", "分析", "统计", "完成"};
        for (String s : weakSignalsCn) {
            if (trimmed.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order only decides which field is checked first; hasNonApologyAnswerText stops at the first
     * field that passes.
     */
    public static final String[] CANONICAL_ANSWER_KEYS = {
            "finalAnswer", "answer", "summary", "message",
            "content", "response", "reply"
    };

    /**
     * Returns true only when a tool-provided answer-like field contains text that is not
     * apology-only / clarification-only.
     */
    public static boolean hasNonApologyAnswerText(AgentAction action, Object result,
                                           AgentContext context) {
        // Arguments are checked before the result, and the first passing field in either map
        // returns true; anything other than a Map is skipped.
        if (action != null && action.getArgs() instanceof Map<?, ?> args) {
            for (String key : CANONICAL_ANSWER_KEYS) {
                if (firstNonApologyText(args, key, context)) {
                    return true;
                }
            }
        }
        if (result instanceof Map<?, ?> map) {
            for (String key : CANONICAL_ANSWER_KEYS) {
                if (firstNonApologyText(map, key, context)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean firstNonApologyText(Map<?, ?> source, String key,
                                               AgentContext ctx) {
        Object v = source.get(key);
        // Only CharSequence values are judged; numbers, nested maps or lists under a key, and
        // blank strings count as no answer text.
        if (v instanceof CharSequence cs) {
            String text = cs.toString();
            if (text.isBlank()) {
                return false;
            }
            return !isApologyOrClarificationOnly(text, ctx);
        }
        return false;
    }

    /**
     * Returns false when the context or its tracker is null. Any received tool output is enough by
     * itself; otherwise at least one tracked deliverable must be ready, such as a table, SQL,
     * saved report, chart item, evidence set, scorecard, anomaly list or mining findings.
     */
    public static boolean hasToolBackedEvidence(AgentContext context) {
        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        if (tracker == null) {
            return false;
        }
        // Any received tool output already counts as tool-backed evidence.
        if (tracker.hasToolOutputReceived()) {
            return true;
        }
        return tracker.isTableReady()
                || tracker.isSqlReady()
                || tracker.isReportSaved()
                || tracker.getChartItemCount() > 0
                || tracker.isEvidenceSetReady()
                || tracker.isQualityScorecardReady()
                || tracker.isAnomalyListReady()
                || tracker.isMiningFindingsReady();
    }
}
