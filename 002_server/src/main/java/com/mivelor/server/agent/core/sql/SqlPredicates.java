package com.mivelor.server.agent.core.sql;

import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import java.util.regex.Pattern;

/**
 * Small tests on SQL text shared by the agent's gates.
 */
public final class SqlPredicates {

    /**
     * Matches any run of whitespace, line comments, block comments and case-insensitive "SET ...;"
     * statements. DOTALL lets a block comment span lines, so "SET a=1; -- x\nSELECT 1" leaves
     * "SELECT 1".
     */
    private static final Pattern LEADING_NOISE = Pattern.compile(
            "^(?:\\s+|--[^\\n]*(?:\\n|$)|/\\*.*?\\*/|(?i:set)\\s+[^;]*;)+", Pattern.DOTALL);

    private SqlPredicates() {
    }

    /** True when any statement writes data or objects (anything above read-only). */
    public static boolean isMutatingSql(String sql) {
        return ActionRiskClassifier.classifySql(sql) != ActionRiskClassifier.RiskTier.R0_READONLY;
    }

    /** The SQL without the comments and SET statements in front of the first real statement. */
    public static String leadingCommentsAndSetsStripped(String sql) {
        // Null gives an empty string, never null.
        if (sql == null) {
            return "";
        }
        return LEADING_NOISE.matcher(sql).replaceFirst("").trim();
    }
}
