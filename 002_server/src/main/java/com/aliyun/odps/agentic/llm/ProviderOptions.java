package com.aliyun.odps.agentic.llm;

import com.aliyun.odps.agentic.config.ModelCapabilityRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

/** The provider options a request sends, kept to what the model's reasoning controls accept. */
public final class ProviderOptions {

    private ProviderOptions() {
    }

    /** The options asked for; a null field asks for nothing. */
    public record ModelConfig(String provider, String model, Integer thinkingBudget, String reasoningEffort,
                              Double temperature, Double topP, Integer maxOutputTokens, Boolean enableThinking) {
    }

    /**
     * {@code {openaiCompatible: {...}}}: the thinking switch when the model has one, the budget
     * (below the output limit) and effort when thinking is on and the model takes them, the
     * temperature when the model accepts one, top-p and the output limit.
     */
    public static Map<String, Object> compute(String provider, String model, ModelConfig config) {
        ModelCapabilityRegistry.ReasoningControls controls = ModelCapabilityRegistry.controls(provider, model);
        Map<String, Object> options = new LinkedHashMap<>();
        // Thinking counts as on for always-thinking models, even when the request turned it off.
        boolean thinking = controls.thinkingAlwaysOn() || Boolean.TRUE.equals(config.enableThinking());
        // The switch is sent only when the model has one, whatever the request asked.
        if (controls.thinkingSwitch() && config.enableThinking() != null) {
            options.put("enableThinking", config.enableThinking());
        }
        if (thinking && controls.thinkingBudget() && config.thinkingBudget() != null) {
            int budget = config.thinkingBudget();
            // The budget is kept to at least 1 and at most the output limit. Example: a budget of
            // 8192 with maxOutputTokens 4096 gives 4096.
            if (config.maxOutputTokens() != null) budget = Math.max(1, Math.min(budget, config.maxOutputTokens()));
            options.put("thinkingBudget", budget);
        }
        // The effort must be one the model lists; otherwise it is left out.
        if (thinking && config.reasoningEffort() != null && controls.efforts().contains(config.reasoningEffort())) {
            options.put("reasoningEffort", config.reasoningEffort());
        }
        if (config.temperature() != null && ModelCapabilityRegistry.supportsTemperature(provider, model)) {
            options.put("temperature", config.temperature());
        }
        if (config.topP() != null) options.put("topP", config.topP());
        if (config.maxOutputTokens() != null) options.put("maxTokens", config.maxOutputTokens());
        Map<String, Object> out = new LinkedHashMap<>();
        // All the options sit under the single key openaiCompatible.
        out.put("openaiCompatible", options);
        return out;
    }
}
