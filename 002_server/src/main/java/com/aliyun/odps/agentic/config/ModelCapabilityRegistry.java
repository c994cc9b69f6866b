package com.aliyun.odps.agentic.config;

import java.util.List;
import java.util.Locale;

/** What reasoning controls and sampling options a model accepts, judged from its name. */
public class ModelCapabilityRegistry {

    /**
     * The reasoning controls of a model: a token budget, an on/off switch, named efforts (weakest
     * first), whether budget and effort exclude each other, and whether thinking is always on.
     */
    public record ReasoningControls(boolean thinkingBudget, boolean thinkingSwitch, List<String> efforts,
                                    boolean budgetAndEffortExclusive, boolean thinkingAlwaysOn) {

        /**
         * Shared answer for a null or unrecognized model name.
         */
        static final ReasoningControls NONE = new ReasoningControls(false, false, List.of(), false, false);

        /** The effort for a depth ({@code fast}, {@code balanced}, {@code deep}); null when the model takes none. */
        public String effortForDepth(String depth) {
            if (efforts.isEmpty()) return null;
            // A null depth counts as balanced.
            String d = depth == null ? "balanced" : depth.toLowerCase(Locale.ROOT);
            return switch (d) {
                // With [minimal, low, medium, high], fast gives low; a list without low gives its
                // first, weakest entry.
                case "fast", "light", "low", "minimal" -> efforts.contains("low") ? "low" : efforts.getFirst();
                case "deep", "high", "max", "xhigh" -> efforts.getLast();
                // Prefers medium, else the middle entry, e.g. index 2 of a four-entry list.
                default -> efforts.contains("medium") ? "medium" : efforts.get(efforts.size() / 2);
            };
        }
    }

    /**
     * The provider is not used; only the model name decides.
     */
    public static ReasoningControls controls(String provider, String model) {
        if (model == null) return ReasoningControls.NONE;
        String m = model.toLowerCase(Locale.ROOT);
        // Order matters: the thinking and instruct variants must be caught before the general
        // qwen3 prefix below.
        if (m.startsWith("qwq") || m.contains("deepseek-r1") || m.matches("qwen3.*-thinking.*")) {
            return new ReasoningControls(true, false, List.of(), false, true);
        }
        if (m.matches("qwen3.*-instruct.*")) {
            return ReasoningControls.NONE;
        }
        if (m.startsWith("qwen3") || m.startsWith("qwen-plus") || m.startsWith("qwen-flash")
                || m.startsWith("qwen-turbo")) {
            return new ReasoningControls(true, true, List.of(), false, false);
        }
        // Checked before the general v4 test, since "deepseek-v4.1" also contains "deepseek-v4".
        if (m.contains("deepseek-v4.1")) {
            return new ReasoningControls(false, true, List.of("low", "medium", "high", "max"), false, false);
        }
        if (m.contains("deepseek-v3.1") || m.contains("deepseek-v3.2") || m.contains("deepseek-v4")
                || m.startsWith("glm-4.5") || m.startsWith("glm-4.6") || m.startsWith("kimi-k2")) {
            return new ReasoningControls(false, true, List.of(), false, false);
        }
        // The whole name must match, so o1, o3-mini and o4-x match, but o3mini does not.
        if (m.startsWith("gpt-5") || m.matches("o[134](-.*)?")) {
            return new ReasoningControls(false, false, List.of("minimal", "low", "medium", "high"), false, true);
        }
        if (m.contains("claude")) {
            return new ReasoningControls(true, true, List.of("low", "medium", "high"), true, false);
        }
        return ReasoningControls.NONE;
    }

    /** Reasoning-only models reject a temperature; every other model takes one. */
    public static boolean supportsTemperature(String provider, String model) {
        if (model == null) return true;
        String m = model.toLowerCase(Locale.ROOT);
        // The same names as the effort-only branch above, plus deepseek-r1.
        return !(m.startsWith("gpt-5") || m.matches("o[134](-.*)?") || m.contains("deepseek-r1"));
    }
}
