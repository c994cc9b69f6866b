package com.mivelor.server.copilot.tool;

import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the statements of a SQL script that need the user's explicit approval: destructive verbs
 * (DROP, TRUNCATE, DELETE, INSERT OVERWRITE, ALTER ... DROP) and statements that cannot be parsed.
 */
final class DangerousSqlClassifier {

    record Classification(List<String> kinds) {
    }

    private DangerousSqlClassifier() {
    }

    /**
     * Returns distinct kinds in first-seen order. An empty list means no statement needs approval.
     */
    static Classification classifyDetailed(String sql) {
        List<String> kinds = new ArrayList<>();
        for (String stmt : ActionRiskClassifier.splitStatementsForFingerprint(sql)) {
            String verb = ActionRiskClassifier.statementVerbLabel(stmt);
            // A statement with no recognizable verb is always UNCLASSIFIED, whatever its risk
            // tier. Otherwise only R3_DESTRUCTIVE statements count.
            String kind = verb == null ? "UNCLASSIFIED"
                    : ActionRiskClassifier.classifySql(stmt) == ActionRiskClassifier.RiskTier.R3_DESTRUCTIVE ? verb : null;
            if (kind != null && !kinds.contains(kind)) {
                kinds.add(kind);
            }
        }
        return new Classification(kinds);
    }
}
