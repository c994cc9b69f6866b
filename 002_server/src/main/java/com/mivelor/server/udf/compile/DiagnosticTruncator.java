/*
 * Caps compiler diagnostics for display: sorts errors before warnings before everything else,
 * keeps at most 100, and cuts any message longer than 2048 characters, setting truncated when
 * either cap applies.
 */
package com.mivelor.server.udf.compile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class DiagnosticTruncator {
    public static final int MAX_COUNT = 100;
    public static final int MAX_MSG_LEN = 2048;
    public static final String TRUNC_SUFFIX = " ...[truncated]";

    private DiagnosticTruncator() {}

    public record Out(List<Diagnostic> diagnostics, boolean truncated) {}

    public static Out truncate(List<Diagnostic> in) {
        boolean truncated = false;
        List<Diagnostic> sorted = new ArrayList<>(in);
        // List.sort is stable, so order within a severity is kept; for example, 150 entries
        // including 120 errors keep the first 100 errors.
        sorted.sort(Comparator.comparingInt(DiagnosticTruncator::sevRank));
        if (sorted.size() > MAX_COUNT) {
            sorted = new ArrayList<>(sorted.subList(0, MAX_COUNT));
            truncated = true;
        }
        List<Diagnostic> out = new ArrayList<>(sorted.size());
        for (Diagnostic d : sorted) {
            if (d.message() != null && d.message().length() > MAX_MSG_LEN) {
                out.add(new Diagnostic(d.file(), d.line(), d.column(), d.severity(),
                        d.message().substring(0, MAX_MSG_LEN) + TRUNC_SUFFIX));
                truncated = true;
            } else {
                out.add(d);
            }
        }
        return new Out(out, truncated);
    }

    private static int sevRank(Diagnostic d) {
        return switch (d.severity()) {
            case "ERROR" -> 0;
            case "WARNING" -> 1;
            default -> 2;
        };
    }
}
