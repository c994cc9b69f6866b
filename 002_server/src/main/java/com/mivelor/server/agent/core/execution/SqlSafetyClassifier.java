package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.sql.SqlPredicates;

import java.util.Locale;

/**
 * Single source of truth for read-only SQL (R0) classification.
 * <p>
 * Statements that are empty after stripping leading comments and SET statements, or that start
 * with {@code USE}, are not read-only; otherwise classification is delegated to
 * {@link ActionRiskClassifier#classifySql(String)}.
 * </p>
 */
public final class SqlSafetyClassifier {

    private SqlSafetyClassifier() {}

    /**
     * True when {@code sql} classifies as read-only (R0).
     */
    public static boolean isReadOnlySql(String sql) {
        if (sql == null || sql.isBlank()) {
            return false;
        }
        // Lowercasing is used only for the USE check; classifySql below gets the original sql.
        String base = SqlPredicates.leadingCommentsAndSetsStripped(sql.trim().toLowerCase(Locale.ROOT));
        if (base.isEmpty()) {
            return false;
        }
        // (?s) lets .* span newlines, and \b keeps identifiers such as "user_x" from matching.
        if (base.matches("(?s)^use\\b.*")) {
            return false;
        }
        return ActionRiskClassifier.classifySql(sql)
                == ActionRiskClassifier.RiskTier.R0_READONLY;
    }
}
