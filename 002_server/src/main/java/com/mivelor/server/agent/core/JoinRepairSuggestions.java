/*
 * Holds fixed text fragments that JoinCompatibilityValidator joins together to build the message
 * and repair advice of each blocked-join warning; the class cannot be instantiated.
 */
package com.mivelor.server.agent.core;

public final class JoinRepairSuggestions {

    private JoinRepairSuggestions() {}

    public static final String CARTESIAN_NEEDS_MAPJOIN =
            "BLOCKED: Cartesian product without MAPJOIN hint (ODPS-0130252: "
                    + "\"cartesian product is not allowed without mapjoin\").";

    /**
     * Opens the advice for the degenerate ON condition warning; the other fragments are appended
     * after it.
     */
    public static final String DEGENERATE_ON_NEEDS_MAPJOIN =
            "BLOCKED: degenerate ON condition without MAPJOIN hint (ODPS-0130071: "
                    + "\"expect equality expression ... for join condition without 'mapjoin' hint\" / "
                    + "\"condition contains only columns from one side\").";

    /**
     * The leading space lets this fragment follow a full sentence directly when concatenated, as
     * in each warning built by the validator. The embedded newlines keep the three options on
     * separate lines.
     */
    public static final String USE_WINDOW_OR_SCALAR =
            " FIX (global baseline / 窗口函数): use a window function, scalar subquery, "
                    + "or conditional aggregation.\n"
                    + "  - Window: compute `AVG(col) OVER () AS avg_col` in an inner CTE, "
                    + "then reference `avg_col` outside. Never put OVER() directly "
                    + "in WHERE/HAVING/CASE WHEN.\n"
                    + "  - Scalar: `(SELECT AVG(col) FROM t) AS baseline`.\n"
                    + "  - Conditional: combine all segments in one scan: "
                    + "`MAX(CASE WHEN id=1 THEN col END) AS target, "
                    + "AVG(CASE WHEN grp='x' THEN col END) AS grp_avg`.";

    public static final String USE_EQUI_JOIN =
            " For real dim joins: use equi-join `ON a.key = b.key`.";

    /**
     * Appended last in the cartesian-product warnings. Its point about naming the alias matches
     * matchesFromItem, which compares only the alias when one exists.
     */
    public static final String ADD_MAPJOIN_FOR_CARTESIAN =
            " Or declare the broadcast side explicitly: `SELECT /*+ MAPJOIN(small_alias) */ ...` — "
                    + "either side may be hinted; all hinted tables combined must fit in "
                    + "512MB of memory. The hint must name the alias whenever one exists "
                    + "(`FROM big b CROSS JOIN small s` needs `MAPJOIN(s)`; `MAPJOIN(small)` is "
                    + "ignored and still fails with ODPS-0130252).";

    /**
     * Used only in the non-equi warning, where it follows USE_EQUI_JOIN directly.
     */
    public static final String USE_NARROW_MAPJOIN_NON_EQUI =
            "MAPJOIN hint also relaxes the equi-join requirement: "
                    + "`SELECT /*+ MAPJOIN(dim) */ ... JOIN dim ON f.a > dim.b` is accepted — "
                    + "all hinted tables combined must fit in 512MB of memory.";
}
