package com.mivelor.server.agent.skills;

/**
 * Utility to truncate oversized {@code finish.summary} fields to an upper bound.
 *
 * <p>Owns only the upper bound. The truncator does not synthesize "summary" content,
 * it only trims overflow.
 */
public final class FinishSummaryTruncator {

    /** Default per-summary ceiling, in code points. */
    public static final int DEFAULT_MAX_CHARS = 2000;

    private FinishSummaryTruncator() {}

    /**
     * Truncate {@code s} to at most {@code maxChars} code points. When the input fits,
     * it is returned unchanged (so short summaries keep their exact form). When it
     * overflows, the result is a prefix of the input followed by an ellipsis and a
     * marker stating how many characters were omitted, with the prefix shortened so
     * that prefix + marker stays within the limit. A non-positive {@code maxChars}
     * falls back to {@link #DEFAULT_MAX_CHARS}. Null-safe — null is returned as "".
     */
    public static String truncate(String s, int maxChars) {
        if (s == null) return "";
        // Zero or a negative limit means "use the default", not "return empty".
        int limit = maxChars > 0 ? maxChars : DEFAULT_MAX_CHARS;
        // Code-point aware so we never split a surrogate pair when the length falls
        // mid-emoji (would leave a lone high surrogate).
        int total = s.codePointCount(0, s.length());
        if (total <= limit) return s;

        // Reserve room for the marker so the OUTPUT (keptPrefix + marker) stays within
        // `limit`. Iterate a few times because the marker contains `total - keptCp`,
        // which depends on the count we keep.
        int keptCp = limit;
        String marker = "";
        int markerCp = 0;
        // Each pass recomputes the marker from the current kept count; it stops once kept count
        // and marker length agree. Example: total 2100, limit 2000 gives cut 100, marker 14 code
        // points, kept 1986; next pass cut 114 keeps 14 and 1986, so it stops.
        for (int i = 0; i < 5; i++) {
            int cut = total - keptCp;
            String next = "… [省略 " + cut + " 字]";
            int nextCp = next.codePointCount(0, next.length());
            // At least one code point is always kept, so with a tiny limit the output can be
            // longer than the limit.
            int nextKept = Math.max(1, limit - nextCp);
            if (nextKept == keptCp && nextCp == markerCp) {
                marker = next;
                break;
            }
            keptCp = nextKept;
            marker = next;
            markerCp = nextCp;
        }
        // Offset is counted in code points, so a surrogate pair is never split.
        int endIdx = s.offsetByCodePoints(0, keptCp);
        return s.substring(0, endIdx) + marker;
    }

    /** Overload using {@link #DEFAULT_MAX_CHARS}. */
    public static String truncate(String s) {
        return truncate(s, DEFAULT_MAX_CHARS);
    }

    /** Utility: true when the input summary exceeds the ceiling, without running the truncation. */
    public static boolean exceeds(String s, int maxChars) {
        if (s == null) return false;
        int limit = maxChars > 0 ? maxChars : DEFAULT_MAX_CHARS;
        // Uses the same code-point count and limit fallback as truncate, so exceeds is true
        // exactly when truncate would change the input.
        return s.codePointCount(0, s.length()) > limit;
    }
}
