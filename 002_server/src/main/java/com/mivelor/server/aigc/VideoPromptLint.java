/*
 * Cleans each segment's videoPrompt by removing a fixed list of filler quality words, and tags
 * each segment with an endingProfile taken from its videoStrategy. normalizeSegments walks the
 * "segments" array in place. For each object element it calls stripSlop on the prompt and
 * normalizeEndingProfile on the strategy.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 视频提示词确定性护栏：videoPrompt 是给视频模型的约束，堆砌空洞质量形容词没有意义。
 * stripSlop 硬剥：
 * <ul>
 *   <li>0 模型成本、确定性、幂等；</li>
 *   <li>仅剥"空洞质量修饰词"，其余画面描述一律不动；</li>
 *   <li>剥除后去掉因删词产生的畸形标点粘连；若剥空则保留原串（绝不产出空提示词）。</li>
 * </ul>
 * 同时给每段打 endingProfile：continuation 段为 extension_anchor，其余为 resolve。
 */
public final class VideoPromptLint {

    private VideoPromptLint() {}

    /** 空洞质量黑话词表。 */
    static final String[] SLOP_TOKENS = {
            "电影级质感", "大片质感", "最高画质", "极致画质", "完美画质",
            "大师级", "超高清", "超写实", "史诗级", "史诗感", "电影感",
            "震撼", "唯美", "壮观", "惊艳", "杰作", "8K", "4K"
    };

    static final String PROFILE_RESOLVE = "resolve";
    static final String PROFILE_EXTENSION_ANCHOR = "extension_anchor";

    /** 硬剥已知黑话词；无命中返回原串（保持幂等、不无谓改写）。 */
    static String stripSlop(String prompt) {
        // Null or blank input comes back as the same reference, so callers can compare with
        // equals.
        if (prompt == null || prompt.isBlank()) return prompt;
        String out = prompt;
        // hit only records whether any token matched; it decides whether the punctuation repair
        // runs.
        boolean hit = false;
        for (String token : SLOP_TOKENS) {
            if (out.contains(token)) {
                out = out.replace(token, "");
                hit = true;
            }
        }
        // With no match the input is returned untouched, punctuation included. Example:
        // "壮观，雪山日落，8K" loses both tokens to give "，雪山日落，", and the edge trimming then leaves
        // "雪山日落". The trailing trim does not include "。", so a final full stop survives.
        if (!hit) return prompt;
        // 修合删词后的畸形标点粘连：，，→， 。。→。 ，。→。 行首尾残留标点。
        out = out.replaceAll("，{2,}", "，")
                .replaceAll("。{2,}", "。")
                .replaceAll("，。", "。")
                .replaceAll("。，", "。")
                .replaceAll("^[，。、；,;\\s]+", "")
                .replaceAll("[，、；,;\\s]+$", "")
                .trim();
        // 剥空则退回原串，绝不产出空视频提示词。
        return out.isEmpty() ? prompt : out;
    }

    /**
     * Only the exact string "continuation" maps to extension_anchor; null and every other value
     * map to resolve.
     */
    public static String normalizeEndingProfile(String videoStrategy) {
        return "continuation".equals(videoStrategy) ? PROFILE_EXTENSION_ANCHOR : PROFILE_RESOLVE;
    }

    /**
     * 对 segments 节点树原地净化：videoPrompt 硬剥黑话 + 写入 endingProfile 字段。
     */
    public static void normalizeSegments(JsonNode root) {
        // A missing or non-array "segments" makes the whole call a no-op.
        if (root == null || !(root.get("segments") instanceof ArrayNode segments)) return;
        for (JsonNode node : segments) {
            // Non-object elements have no fields to write, so they are skipped.
            if (!(node instanceof ObjectNode seg)) continue;
            JsonNode vp = seg.get("videoPrompt");
            if (vp != null && vp.isTextual()) {
                String original = vp.asText();
                String linted = stripSlop(original);
                // The prompt is written back only when stripping changed it.
                if (!linted.equals(original)) {
                    seg.put("videoPrompt", linted);
                }
            }
            // Every object segment gets endingProfile, replacing any existing value. A missing
            // videoStrategy reads as "" and so yields resolve.
            seg.put("endingProfile", normalizeEndingProfile(seg.path("videoStrategy").asText("")));
        }
    }
}
