/*
 * Checks the risk tiers the classifier assigns, first to raw SQL text and then to tool calls,
 * where a call's tier comes from its sql argument or from its action argument.
 */
package com.mivelor.server.agent.core.execution;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.agent.core.execution.ActionRiskClassifier.RiskTier;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ActionRiskClassifierTest {

    @Test
    void sqlTiersForReadWriteAndDestructiveStatements() {
        // A leading line comment, a SET statement and the word drop inside a quoted literal must
        // all leave a plain query read-only.
        assertThat(ActionRiskClassifier.classifySql("-- top\nSET odps.sql.x=1; SELECT * FROM t WHERE a = 'drop'"))
                .isEqualTo(RiskTier.R0_READONLY);
        // A plain INSERT INTO is a remote write; only the overwrite form below is treated as
        // destructive.
        assertThat(ActionRiskClassifier.classifySql("INSERT INTO t SELECT * FROM s"))
                .isEqualTo(RiskTier.R2_REMOTE_WRITE);
        // One destructive statement after a read makes the whole script destructive.
        assertThat(ActionRiskClassifier.classifySql("SELECT 1; INSERT OVERWRITE TABLE t SELECT * FROM s"))
                .isEqualTo(RiskTier.R3_DESTRUCTIVE);
        assertThat(ActionRiskClassifier.classifySql("DROP TABLE t")).isEqualTo(RiskTier.R3_DESTRUCTIVE);
        // A WITH prefix must not hide the overwrite that follows it.
        assertThat(ActionRiskClassifier.classifySql("WITH s AS (SELECT * FROM src) INSERT OVERWRITE TABLE t SELECT * FROM s"))
                .isEqualTo(RiskTier.R3_DESTRUCTIVE);
    }

    @Test
    void toolCallsTakeTheTierOfTheirSqlOrTheirAction() {
        // executeQuery is tiered by the SQL it carries, and a DELETE stays destructive even with a
        // WHERE clause.
        assertThat(ActionRiskClassifier.classify("executeQuery", Map.of("sql", "DELETE FROM t WHERE id = 1")))
                .isEqualTo(RiskTier.R3_DESTRUCTIVE);
        // fileOps is tiered by its action: write is a local write and read stays read-only.
        assertThat(ActionRiskClassifier.classify("fileOps", Map.of("action", "write"))).isEqualTo(RiskTier.R1_LOCAL_WRITE);
        assertThat(ActionRiskClassifier.classify("fileOps", Map.of("action", "read"))).isEqualTo(RiskTier.R0_READONLY);
    }
}
