/*
 * Combines the advanced settings with the current model name to produce an
 * EffectiveReasoningConfig. The model name is read through a supplier at each resolve, so a model
 * switch applies without rebuilding the resolver. Settings may be null, in which case the profile
 * and capability mode both behave as "auto".
 */
package com.aliyun.odps.agentic.config;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Resolves the reasoning depth of a run. The {@code fixed} profile uses the configured depth,
 and {@code auto} the inferred one (at least MEDIUM for a change). Capability
 * comes from the capability mode or, on {@code auto}, from the model's reasoning controls; a model
 * that cannot reason is held to LIGHT.
 */
public class ReasoningConfigResolver {

    private final AgentAdvancedSettings settings;
    private final ModelCapabilityRegistry registry;
    private final Supplier<String> modelName;

    public ReasoningConfigResolver(AgentAdvancedSettings settings, ModelCapabilityRegistry registry,
                                   Supplier<String> modelName) {
        this.settings = settings;
        this.registry = registry;
        this.modelName = modelName;
    }

    public EffectiveReasoningConfig resolve(ReasoningDepth inferred, boolean modify) {
        ReasoningDepth auto = inferred == null ? ReasoningDepth.LIGHT : inferred;
        // Depths are compared by their declaration order in ReasoningDepth, so this relies on
        // MEDIUM being declared after the shallower depths.
        if (modify && auto.ordinal() < ReasoningDepth.MEDIUM.ordinal()) auto = ReasoningDepth.MEDIUM;
        String profile = settings == null ? "auto" : settings.getReasoningProfile();
        ReasoningDepth depth = switch (profile == null ? "auto" : profile.toLowerCase(Locale.ROOT)) {
            // A missing or unknown fixed depth falls back to the auto depth rather than failing.
            case "fixed" -> parseDepth(settings.getFixedReasoningDepth(), auto);
            default -> auto;
        };
        EffectiveReasoningConfig.Capability capability = capability();
        String reason = null;
        // Only an explicit "unsupported" capability mode reaches this branch, because the auto
        // path below returns NATIVE or PROMPT_ONLY.
        if (capability == EffectiveReasoningConfig.Capability.UNSUPPORTED
                && depth.ordinal() > ReasoningDepth.LIGHT.ordinal()) {
            depth = ReasoningDepth.LIGHT;
            reason = "model_reasoning_unsupported";
        }
        // NONE always runs MINIMAL. Otherwise, PROMPT_ONLY gets STRUCTURED only for DEEP, so a
        // MEDIUM depth on a prompt-only model runs MINIMAL.
        ReasoningExecutionMode mode = depth == ReasoningDepth.NONE ? ReasoningExecutionMode.MINIMAL
                : switch (capability) {
                    case NATIVE -> ReasoningExecutionMode.NATIVE_ASSISTED;
                    case PROMPT_ONLY -> depth == ReasoningDepth.DEEP ? ReasoningExecutionMode.STRUCTURED
                            : ReasoningExecutionMode.MINIMAL;
                    case UNSUPPORTED -> ReasoningExecutionMode.MINIMAL;
                };
        return new EffectiveReasoningConfig(depth, auto, profile, capability, mode, reason);
    }

    private EffectiveReasoningConfig.Capability capability() {
        String mode = settings == null ? "auto" : settings.getReasoningCapabilityMode();
        // Any unrecognized mode, like null, is treated as auto.
        switch (mode == null ? "auto" : mode.toLowerCase(Locale.ROOT)) {
            case "native":
                return EffectiveReasoningConfig.Capability.NATIVE;
            case "prompt", "prompt_only":
                return EffectiveReasoningConfig.Capability.PROMPT_ONLY;
            case "unsupported":
                return EffectiveReasoningConfig.Capability.UNSUPPORTED;
            default:
                ModelCapabilityRegistry.ReasoningControls c =
                        ModelCapabilityRegistry.controls("dashscope", modelName == null ? null : modelName.get());
                // For example, "qwen3-max" gets a budget and a switch and so counts as NATIVE,
                // while "qwen3.7-instruct" gets no controls and counts as PROMPT_ONLY.
                return c.thinkingSwitch() || c.thinkingBudget() || c.thinkingAlwaysOn() || !c.efforts().isEmpty()
                        ? EffectiveReasoningConfig.Capability.NATIVE
                        : EffectiveReasoningConfig.Capability.PROMPT_ONLY;
        }
    }

    private static ReasoningDepth parseDepth(String value, ReasoningDepth fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            // Input is trimmed and upper-cased, so " deep " parses as DEEP.
            return ReasoningDepth.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
