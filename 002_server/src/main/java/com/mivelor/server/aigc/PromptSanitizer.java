/*
 * Rewrites a prompt by replacing each listed sensitive phrase with a milder visual description, in
 * map insertion order, then appends a style suffix unless the result already contains the style
 * anchor.
 */
package com.mivelor.server.aigc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 通用 prompt 净化器：敏感词替换为艺术化表述，并在尚未风格化时追加艺术化后缀。
 */
public final class PromptSanitizer {

    private PromptSanitizer() {}

    /** 敏感词 → 艺术化改写（更长匹配先于更短，避免被部分替换打散）。 */
    private static final Map<String, String> REPLACEMENTS = new LinkedHashMap<>();
    private static final String STYLE_ANCHOR = "艺术化剪影";   // 命中表示 prompt 已被风格化，跳过追加后缀
    private static final String STYLE_SUFFIX = "，采用艺术化剪影与戏剧性光影表现，画面含蓄，避免写实的血腥、暴力、政治或成人细节。";

    static {
        // Insertion order is replacement order: longer phrases such as 鲜血淋漓 come before 鲜血,
        // otherwise 鲜血 would be replaced first and the longer phrase would never match.
        REPLACEMENTS.put("鲜血淋漓", "暗红色调渲染");
        REPLACEMENTS.put("血流成河", "暗红色调蔓延");
        REPLACEMENTS.put("头破血流", "激烈冲突后的疲惫神情");
        REPLACEMENTS.put("尸横遍野", "散落的静止剪影");
        REPLACEMENTS.put("鲜血", "暗红色调"); REPLACEMENTS.put("流血", "暗红色调");
        REPLACEMENTS.put("血迹", "暗红色痕迹"); REPLACEMENTS.put("尸体", "静止的剪影");
        REPLACEMENTS.put("暴力袭击", "动态对峙"); REPLACEMENTS.put("拼命被打", "激烈对峙");
        REPLACEMENTS.put("袭击", "动态对峙"); REPLACEMENTS.put("殴打", "肢体对峙");
        REPLACEMENTS.put("斗殴", "肢体对峙"); REPLACEMENTS.put("厮杀", "动态剪影对峙");
        REPLACEMENTS.put("砍杀", "刀光剪影"); REPLACEMENTS.put("屠杀", "戏剧性冲突剪影");
        REPLACEMENTS.put("杀戮", "戏剧性冲突剪影"); REPLACEMENTS.put("战斗", "动态剪影对峙");
        REPLACEMENTS.put("打斗", "动态剪影对峙"); REPLACEMENTS.put("批斗", "戏剧性人群场景");
        REPLACEMENTS.put("游街", "人群簇拥的街道场景"); REPLACEMENTS.put("暴动", "涌动的人群剪影");
        REPLACEMENTS.put("镇压", "人群与秩序的戏剧性对比"); REPLACEMENTS.put("自杀", "孤独的背影");
        REPLACEMENTS.put("上吊", "垂落的绳索剪影"); REPLACEMENTS.put("枪杀", "枪口指向的紧张剪影");
    }

    /** 替换敏感词 + 追加艺术化后缀（已风格化的跳过）。 */
    public static String sanitize(String prompt) {
        // Null and blank prompts come back unchanged, without the suffix.
        if (prompt == null || prompt.isBlank()) return prompt;
        String out = prompt;
        for (Map.Entry<String, String> e : REPLACEMENTS.entrySet()) {
            // Each replacement runs on the output of the earlier ones.
            if (out.contains(e.getKey())) out = out.replace(e.getKey(), e.getValue());
        }
        // The suffix itself contains the anchor, so sanitizing an already sanitized prompt adds no
        // second suffix.
        if (!out.contains(STYLE_ANCHOR)) out = out + STYLE_SUFFIX;
        return out;
    }
}
