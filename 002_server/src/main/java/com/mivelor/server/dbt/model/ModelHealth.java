/*
 * Per-model health record whose status string is produced by computeStatus.
 */
package com.mivelor.server.dbt.model;

public record ModelHealth(
        String uniqueId,
        String name,
        boolean hasDescription,
        int documentedColumns,
        int totalColumns,
        int testCount,
        int testsPassed,
        int testsFailed,
        String status
) {
    /**
     * Earlier rules win: a failed test gives error; a missing description or partly documented
     * columns gives warning, so 3 of 5 documented with all tests passing is still warning; all
     * tests passing gives healthy; zero tests gives no_tests; else unknown, e.g. 2 of 3 passed.
     */
    public static String computeStatus(boolean hasDescription, int documentedColumns,
                                        int totalColumns, int testCount,
                                        int testsPassed, int testsFailed) {
        if (testsFailed > 0) return "error";
        if (!hasDescription || (totalColumns > 0 && documentedColumns < totalColumns)) return "warning";
        if (testCount > 0 && testsPassed == testCount) return "healthy";
        if (testCount == 0) return "no_tests";
        return "unknown";
    }
}
