package com.mivelor.server.agent.core.profile;

/**
 * The exact final artifact being requested.
 */
public enum DeliverableType {

    /** Plain direct answer text ("how many users", "what is X"). */
    ANSWER,

    /**
     * Evidence-driven outputs, where evidence is gathered before analyzing.
     */
    EVIDENCE_SET,

    /** Long-form business/analysis report. Persisted artifact. */
    REPORT,

    /** Declarative chart specs. */
    CHART,

    /** Quality inspection scorecard built from evidence. */
    QUALITY_SCORECARD,

    /** Anomaly/root-cause candidate list from evidence-backed analysis. */
    ANOMALY_LIST,

    /** Mining/insight findings from evidence-backed quantitative analysis. */
    MINING_FINDINGS,

    /** "give me sql" — SQL shown in chat only, never executed. */
    SQL,

    /** "show me the data" — SQL executed and its result table rendered. */
    TABLE,

    /**
     * A checklist of action items: requirement breakdowns,
     * implementation steps, test plans.
     */
    CHECKLIST,

    /**
     * A patch / diff against existing work.
     */
    PATCH,

    /**
     * A media artifact. Persisted like REPORT.
     */
    MEDIA_ARTIFACT;

    /** Persisted artifacts. */
    public boolean requiresPersistence() {
        // REPORT is listed here while only its saved state satisfies it.
        return this == REPORT || this == PATCH || this == QUALITY_SCORECARD || this == MEDIA_ARTIFACT;
    }

    /** Declarative chart specs. */
    public boolean isVisualization() {
        return this == CHART;
    }

    /**
     * Outputs produced from gathered evidence.
     */
    public boolean isEvidenceLike() {
        // These four types are tracked solely through their records, with no dedicated tracker
        // flag.
        return this == EVIDENCE_SET
                || this == QUALITY_SCORECARD
                || this == ANOMALY_LIST
                || this == MINING_FINDINGS;
    }
}
