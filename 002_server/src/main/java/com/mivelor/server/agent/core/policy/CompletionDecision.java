package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.profile.DeliverableType;

import java.util.List;

/**
 * 完成决策：包含是否通过、阻塞项、缺失交付物和建议动作。
 */
public class CompletionDecision {
    public static final String WAIT_FOR_ANALYSIS = "WAIT_FOR_ANALYSIS";
    public static final String LEGACY_COMPLETION_GUARD_BLOCKED = "LEGACY_COMPLETION_GUARD_BLOCKED";

    private final boolean passed;
    private final String reason;
    private final List<String> blockers;
    private final List<DeliverableType> missingDeliverables;
    private final List<String> missingEvidence;
    private final String blockCode;
    private final List<String> suggestedActions;
    private final String overrideFinalText;

    private CompletionDecision(boolean passed, String reason, List<String> blockers,
                               List<DeliverableType> missingDeliverables,
                               List<String> missingEvidence,
                               String blockCode,
                               List<String> suggestedActions) {
        this(passed, reason, blockers, missingDeliverables, missingEvidence,
                blockCode, suggestedActions, null);
    }

    private CompletionDecision(boolean passed, String reason, List<String> blockers,
                               List<DeliverableType> missingDeliverables,
                               List<String> missingEvidence,
                               String blockCode,
                               List<String> suggestedActions,
                               String overrideFinalText) {
        this.passed = passed;
        this.reason = reason;
        // blockers stays null when none are given, unlike the other lists, which become empty.
        // Callers should use hasBlockers() instead of dereferencing it directly.
        this.blockers = blockers != null ? List.copyOf(blockers) : null;
        // The lists are copied so the decision stays immutable after construction; List.copyOf
        // rejects null elements.
        this.missingDeliverables = missingDeliverables != null ? List.copyOf(missingDeliverables) : List.of();
        this.missingEvidence = missingEvidence != null ? List.copyOf(missingEvidence) : List.of();
        this.blockCode = blockCode;
        this.suggestedActions = suggestedActions != null ? List.copyOf(suggestedActions) : List.of();
        this.overrideFinalText = overrideFinalText;
    }

    public static CompletionDecision pass() {
        return new CompletionDecision(true, null, null, null, null, null, null);
    }

    public static CompletionDecision pass(String reason) {
        return new CompletionDecision(true, reason, null, null, null, null, null);
    }

    /**
     * Legacy failures carry only free-text blockers. With no structured fields, blockersResolved()
     * never treats them as resolved.
     */
    public static CompletionDecision fail(String reason, List<String> blockers) {
        return new CompletionDecision(false, reason, blockers, null, null,
                LEGACY_COMPLETION_GUARD_BLOCKED, null);
    }

    /**
     * The blocker must be non-null, because List.of throws on a null element.
     */
    public static CompletionDecision fail(String reason, String blocker) {
        return new CompletionDecision(false, reason, List.of(blocker), null, null,
                LEGACY_COMPLETION_GUARD_BLOCKED, null);
    }

    public static CompletionDecision fail(String reason, List<String> blockers,
                                          List<DeliverableType> missingDeliverables,
                                          List<String> missingEvidence,
                                          String blockCode,
                                          List<String> suggestedActions) {
        return new CompletionDecision(false, reason, blockers, missingDeliverables,
                missingEvidence, blockCode, suggestedActions);
    }

    public boolean isPassed() { return passed; }
    public String getReason() { return reason; }
    public List<String> getBlockers() { return blockers; }
    public List<DeliverableType> getMissingDeliverables() { return missingDeliverables; }
    public List<String> getMissingEvidence() { return missingEvidence; }
    public String getBlockCode() { return blockCode; }
    public List<String> getSuggestedActions() { return suggestedActions; }
    public String getOverrideFinalText() { return overrideFinalText; }

    /**
     * Returns a new copy with only the final text changed; the decision is immutable, so the
     * receiver is left untouched.
     */
    public CompletionDecision withOverrideFinalText(String text) {
        return new CompletionDecision(passed, reason, blockers,
                missingDeliverables, missingEvidence, blockCode, suggestedActions, text);
    }

    public boolean hasBlockers() {
        return blockers != null && !blockers.isEmpty();
    }

    public boolean hasMissingDeliverables() {
        // Safe without a null check, because the constructor turns a null list into an empty one.
        return !missingDeliverables.isEmpty();
    }

    public boolean hasMissingEvidence() {
        return !missingEvidence.isEmpty();
    }

    @Override
    public String toString() {
        if (passed) {
            return "CompletionDecision[PASS" + (reason != null ? ": " + reason : "") + "]";
        }
        // A failed decision prints every field, so log lines can get long when there are many
        // blockers.
        return "CompletionDecision[FAIL: " + reason +
               ", blockers=" + blockers +
               ", missingDeliverables=" + missingDeliverables +
               ", missingEvidence=" + missingEvidence +
               ", blockCode=" + blockCode +
               ", suggestedActions=" + suggestedActions + "]";
    }
}
