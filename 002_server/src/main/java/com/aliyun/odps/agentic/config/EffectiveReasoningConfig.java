/*
 * An immutable result of ReasoningConfigResolver.resolve: the depth that applies, the depth
 * inference proposed, and the profile, capability and execution mode behind them. A non-null
 * reason marks a run whose depth was lowered below what the profile asked for.
 */
package com.aliyun.odps.agentic.config;

/** The reasoning a run gets after the user's profile and the model's capability are applied. */
public class EffectiveReasoningConfig {

    /** What the model can do for reasoning. */
    public enum Capability {
        NATIVE, PROMPT_ONLY, UNSUPPORTED
    }

    private final ReasoningDepth effectiveDepth;
    /**
     * This is the inferred depth after the minimum for changes, kept even when effectiveDepth
     * differs.
     */
    private final ReasoningDepth autoDepth;
    private final String reasoningProfile;
    private final Capability capability;
    private final ReasoningExecutionMode executionMode;
    private final String downgradeReason;

    public EffectiveReasoningConfig(ReasoningDepth effectiveDepth, ReasoningDepth autoDepth, String reasoningProfile,
                                    Capability capability, ReasoningExecutionMode executionMode,
                                    String downgradeReason) {
        this.effectiveDepth = effectiveDepth;
        this.autoDepth = autoDepth;
        this.reasoningProfile = reasoningProfile;
        this.capability = capability;
        this.executionMode = executionMode;
        this.downgradeReason = downgradeReason;
    }

    public ReasoningDepth getEffectiveDepth() { return effectiveDepth; }
    public ReasoningDepth getAutoDepth() { return autoDepth; }
    public String getReasoningProfile() { return reasoningProfile; }
    public Capability getCapability() { return capability; }
    public ReasoningExecutionMode getExecutionMode() { return executionMode; }
    /**
     * This is derived from the reason alone; the resolver sets one only when an unsupported model
     * is held to LIGHT.
     */
    public boolean isDowngraded() { return downgradeReason != null; }
    public String getDowngradeReason() { return downgradeReason; }
}
