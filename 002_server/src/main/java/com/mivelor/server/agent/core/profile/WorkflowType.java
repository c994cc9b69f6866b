/*
 * Lists the workflow kinds and groups them with three membership tests that overlap:
 * SCHEMA_FIRST_QUERY counts both as a query and as needing schema, and REPORT_GENERATION is
 * analysis without needing schema.
 */
package com.mivelor.server.agent.core.profile;

public enum WorkflowType {

    DIRECT_QUERY,

    SCHEMA_FIRST_QUERY,

    KNOWLEDGE_FIRST_QUERY,

    MULTI_STEP_ANALYSIS,

    QUALITY_AUDIT,

    ANOMALY_DIAGNOSIS,

    MINING_PIPELINE,

    ROOT_CAUSE_ANALYSIS,

    REPORT_GENERATION,

    VISUALIZATION,

    WRITE_WITH_APPROVAL,

    CONTENT_PRODUCTION,

    DIRECT_RESPONSE;

    /**
     * DIRECT_RESPONSE, VISUALIZATION, WRITE_WITH_APPROVAL and CONTENT_PRODUCTION fall in none of
     * the three groups, so all three tests return false for them.
     */
    public boolean isQueryWorkflow() {
        return this == DIRECT_QUERY
                || this == SCHEMA_FIRST_QUERY
                || this == KNOWLEDGE_FIRST_QUERY;
    }

    public boolean requiresSchema() {
        return this == SCHEMA_FIRST_QUERY
                || this == MULTI_STEP_ANALYSIS
                || this == QUALITY_AUDIT
                || this == ANOMALY_DIAGNOSIS
                || this == MINING_PIPELINE
                || this == ROOT_CAUSE_ANALYSIS;
    }

    public boolean isAnalysisWorkflow() {
        return this == MULTI_STEP_ANALYSIS
                || this == REPORT_GENERATION
                || this == QUALITY_AUDIT
                || this == ANOMALY_DIAGNOSIS
                || this == MINING_PIPELINE
                || this == ROOT_CAUSE_ANALYSIS;
    }
}
