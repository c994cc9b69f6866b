/*
 * Checks that a block verdict, together with its diagnostics and recommended actions, survives a
 * round trip through toMap and fromMap. A null map or a warn verdict must read back as not
 * blocking.
 */
package com.mivelor.server.agent.dto;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import org.junit.jupiter.api.Test;

class QueryAssessmentTest {

    @Test
    void blockVerdictSurvivesTheResultMapAndAnythingElseReadsAsPass() {
        QueryAssessment block = QueryAssessment.block(
                List.of(ToolDiagnostic.of("ALL_METRICS_NULL", ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                        ToolDiagnostic.Severity.ERROR, "all metrics are null")),
                List.of("检查 SELECT 中的字段名"));

        // The verdict is read back only from its map form, so every field asserted below must be
        // written by toMap.
        QueryAssessment read = QueryAssessment.fromMap(block.toMap());

        assertThat(read.isBlock()).isTrue();
        assertThat(read.getSignals()).extracting(ToolDiagnostic::getSeverity)
                .containsExactly(ToolDiagnostic.Severity.ERROR);
        assertThat(read.getRecommendedActions()).containsExactly("检查 SELECT 中的字段名");
        assertThat(QueryAssessment.fromMap(null).isBlock()).isFalse();
        assertThat(QueryAssessment.fromMap(QueryAssessment.warn(List.of(), List.of()).toMap()).isBlock()).isFalse();
    }
}
