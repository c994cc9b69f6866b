/*
 * Narrows a list of check ids to those that fit the intent of a free-text goal. A fixed, ordered
 * table maps groups of intent keywords to substrings of check ids. filter scans the lowercased
 * goal for each group's keywords, plus a regex for a Chinese "first N" phrase, and keeps ids that
 * contain any substring of a group that hit. matchedIntents runs the same keyword scan but only
 * reports which keywords hit. The class is static-only and keeps no mutable state.
 */
package com.mivelor.server.knowledge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 根据目标（评估意图）过滤检查项。
 */
public final class CheckIntentFilter {

    /** 意图关键词 -> 偏好检查项 id 的子串（包含即优先） */
    private static final Map<List<String>, List<String>> INTENT_TO_CHECK_PATTERNS;
    /** 「前N」模式 */
    static final Pattern CHINESE_PREFIX_N_PATTERN = Pattern.compile("前\\d+");
    /** 日志标记 */
    static final String CHINESE_PREFIX_N_MARKER = "\u524dN"; // 「前N」

    static {
        // A LinkedHashMap keeps insertion order, so intents are scanned in this order, and that
        // order decides the order of the ids filter returns. All keywords and id substrings are
        // lowercase.
        Map<List<String>, List<String>> m = new LinkedHashMap<>();
        // top N / 排序 / 最大 / 排行 -> TopN、rank
        m.put(List.of("top ", "topn", "top n", "\u524d ", "\u6392\u884c", "\u6392\u540d", "\u6700\u5927", "\u6700\u591a", "\u6700\u9ad8", "\u6392\u5e8f", "ranked", "ranking", "largest", "biggest"),
                List.of("topn", "_top", "rank", "storage_topn"));
        // 分区 -> 分区
        m.put(List.of("\u5206\u533a", "partition"), List.of("partition_"));
        // 新鲜度 / 陈旧 / 过期 -> 新鲜度、陈旧
        m.put(List.of("\u65b0\u9c9c\u5ea6", "freshness", "\u9648\u65e7", "\u8fc7\u671f", "stale", "\u672a\u66f4\u65b0", "\u957f\u65f6\u95f4"),
                List.of("freshness", "data_freshness", "stale"));
        // 权限 / 授权 -> 权限、privilege
        m.put(List.of("\u6743\u9650", "\u6388\u6743", "permission", "privilege", "\u66b4\u9732", "exposure", "\u6388\u4e88"),
                List.of("privilege", "permission_"));
        // 失败 -> 失败
        m.put(List.of("\u5931\u8d25", "fail", "\u5931\u8d25\u8d8b\u52bf", "\u4efb\u52a1\u5931\u8d25"),
                List.of("task_failure", "task_history", "failure"));
        // 异常 -> 异常、离群
        m.put(List.of("\u5f02\u5e38", "anomaly", "\u79bb\u7fa4", "outlier", "\u5947\u602a", "\u5f02\u5e38\u503c"),
                List.of("anomaly", "outlier"));
        // 重复 -> 重复
        m.put(List.of("\u91cd\u590d", "duplicate", "\u53bb\u91cd"), List.of("duplicate", "dedup"));
        // 空值 / 缺失 -> 空值
        m.put(List.of("\u7a7a\u503c", "\u7f3a\u5931", "missing", "null"),
                List.of("null_rate", "integrity_", "completeness"));
        // 趋势 / 环比 / 同比 / 增长 / 下降 -> trend、delta、baseline_compare
        m.put(List.of("\u8d8b\u52bf", "trend", "\u73af\u6bd4", "\u540c\u6bd4", "\u589e\u957f", "\u4e0b\u964d"),
                List.of("trend", "delta_", "baseline_compare"));
        // 归因 / 拆解 / 贡献 / 原因 / 为什么 -> split
        m.put(List.of("\u62c6\u89e3", "\u5f52\u56e0", "\u8d21\u732e", "\u539f\u56e0", "\u4e3a\u4ec0\u4e48", "split"),
                List.of("split", "dimension_", "channel_", "category_", "location_", "customer_mix"));
        // The table is built once here and is read-only afterwards, so concurrent calls can share
        // it.
        INTENT_TO_CHECK_PATTERNS = Collections.unmodifiableMap(m);
    }

    private CheckIntentFilter() {
    }

    /**
     * 根据目标文字过滤检查项：若 goal 中包含 topN/分区/新鲜度/权限等意图，只保留与该意图相关的检查项。
     * 若过滤后为空则返回原列表（不裁剪）。
     *
     * @param goal     用户目标/问题
     * @param checkIds 候选检查项 id 列表
     * @return 与意图相关的检查项 id 列表；无明确意图时返回 checkIds 原样
     */
    public static List<String> filter(String goal, List<String> checkIds) {
        // Null or blank goals and null or empty id lists are returned as given, so a null checkIds
        // comes back as null.
        if (goal == null || goal.isBlank() || checkIds == null || checkIds.isEmpty()) {
            return checkIds;
        }
        // With a single candidate there is nothing to narrow.
        if (checkIds.size() == 1) {
            return checkIds;
        }
        // Locale.ROOT lowercasing gives a case-insensitive keyword match that does not depend on
        // the platform locale.
        String lower = goal.toLowerCase(Locale.ROOT);
        Set<String> matched = new LinkedHashSet<>();
        Set<String> hitIntents = new LinkedHashSet<>();
        // The regex runs on the original goal, which is safe because digits and Chinese characters
        // are unaffected by case; a goal containing 前 followed by 10 hits.
        boolean prefixNHit = CHINESE_PREFIX_N_PATTERN.matcher(goal).find();
        if (prefixNHit) {
            hitIntents.add(CHINESE_PREFIX_N_MARKER);
        }
        for (Map.Entry<List<String>, List<String>> e : INTENT_TO_CHECK_PATTERNS.entrySet()) {
            boolean intentHit = false;
            for (String kw : e.getKey()) {
                // One matching keyword is enough to activate an intent.
                if (lower.contains(kw)) {
                    intentHit = true;
                    hitIntents.add(kw);
                    break;
                }
            }
            // A "first N" phrase activates only the entry whose patterns include storage_topn, the
            // top-N/ranking entry, even when none of its keywords appear.
            if (!intentHit && prefixNHit && e.getValue().contains("storage_topn")) {
                intentHit = true;
            }
            if (!intentHit) {
                continue;
            }
            // The LinkedHashSet drops ids matched by several intents. For example, goal "partition
            // size" with ids [storage_topn, partition_skew] keeps only partition_skew.
            for (String checkId : checkIds) {
                String idLower = checkId.toLowerCase(Locale.ROOT);
                for (String pattern : e.getValue()) {
                    if (idLower.contains(pattern)) {
                        matched.add(checkId);
                        break;
                    }
                }
            }
        }
        // If no intent hit or no id matched, the input is returned unchanged, so a non-empty input
        // never yields an empty result.
        if (matched.isEmpty()) {
            return checkIds;
        }
        // A match returns a new list in intent order and then input order, not the caller's list.
        return new ArrayList<>(matched);
    }

    /**
     * 供调用方在日志里展示命中的意图词（可选）。
     */
    public static List<String> matchedIntents(String goal) {
        if (goal == null || goal.isBlank()) {
            return List.of();
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        List<String> hit = new ArrayList<>();
        // The marker comes first, then at most one keyword per intent in table order; the "first
        // N" rule does not add the top-N entry's keyword here.
        if (CHINESE_PREFIX_N_PATTERN.matcher(goal).find()) {
            hit.add(CHINESE_PREFIX_N_MARKER);
        }
        for (List<String> keywords : INTENT_TO_CHECK_PATTERNS.keySet()) {
            for (String kw : keywords) {
                if (lower.contains(kw)) {
                    hit.add(kw);
                    break;
                }
            }
        }
        return hit;
    }
}
