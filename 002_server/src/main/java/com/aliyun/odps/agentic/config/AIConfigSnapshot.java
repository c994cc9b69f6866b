/*
 * Holds one immutable view of the AI connection settings and derives provider facts from it.
 * Endpoint checks read the URL, and reasoning checks ask ModelCapabilityRegistry about the model
 * name. The getters expose the normalized URL rather than the one the user entered.
 */
package com.aliyun.odps.agentic.config;

import java.util.Locale;

/** The AI settings in force at one moment: the endpoint as entered and normalized, key, model. */
public record AIConfigSnapshot(String originalApiUrl, String normalizedApiUrl, String apiKey, String modelName,
                               long loadedAt, boolean useBuiltinAI) {

    /** An endpoint, a key and a model are all set. */
    public boolean isValid() {
        return notBlank(normalizedApiUrl) && notBlank(apiKey) && notBlank(modelName);
    }

    public boolean isDashScopeEndpoint() {
        // The normalized URL is preferred, and the entered one is used only when it is null. The
        // match is a case-insensitive substring, so any URL containing "dashscope" counts.
        String url = normalizedApiUrl != null ? normalizedApiUrl : originalApiUrl;
        return url != null && url.toLowerCase(Locale.ROOT).contains("dashscope");
    }

    public boolean isQwenDashScope() {
        // model() turns a null name into "", so a missing model fails the prefix test instead of
        // throwing.
        return isDashScopeEndpoint() && model().startsWith("qwen");
    }

    /** A DashScope model that can think. */
    public boolean isQwenReasoningModel() {
        // The provider is always passed as "dashscope". Any one of the four controls is enough to
        // count as a reasoning model, and the endpoint must also be DashScope.
        ModelCapabilityRegistry.ReasoningControls c = ModelCapabilityRegistry.controls("dashscope", modelName);
        return isDashScopeEndpoint() && (c.thinkingSwitch() || c.thinkingBudget() || c.thinkingAlwaysOn()
                || !c.efforts().isEmpty());
    }

    public boolean isThinkingAlwaysOnModel() {
        // This is judged from the model name alone; the endpoint is not consulted here, unlike
        // isQwenReasoningModel.
        return ModelCapabilityRegistry.controls("dashscope", modelName).thinkingAlwaysOn();
    }

    /** DashScope's Qwen models take explicit {@code cache_control} marks. */
    public boolean supportsCacheControl() {
        return isQwenDashScope();
    }

    public boolean supportsReasoningBudget() {
        return ModelCapabilityRegistry.controls("dashscope", modelName).thinkingBudget();
    }

    public boolean supportsReasoningEffort() {
        return !ModelCapabilityRegistry.controls("dashscope", modelName).efforts().isEmpty();
    }

    public String getApiUrl() {
        return normalizedApiUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getModelName() {
        return modelName;
    }

    public boolean isUseBuiltinAI() {
        return useBuiltinAI;
    }

    private String model() {
        return modelName == null ? "" : modelName.toLowerCase(Locale.ROOT);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
