package com.mivelor.server.agent.core.protocol;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Wire-level UI block kinds. The set is closed; each kind carries the
 * canonical string used on the wire, exposed via {@link #wireName()}.
 */
public enum AgentDisplayKind {
    /**
     * Each wire name must be unique, because the lookup map is built with toMap and a duplicate
     * would make it throw when the class initializes.
     */
    QUERY_RESULT("query_result"),
    CHART("chart"),
    TABLE_SCHEMA("table_schema"),
    MULTI_SCHEMA("multi_schema"),
    PARTITIONS("partitions"),
    SNIPPET_SPLIT("snippet_split"),
    LINK("link"),
    /** Planner output block. */
    PLAN("plan"),
    /** Free-form text block. */
    TEXT("text"),
    /** Error block. */
    ERROR("error"),
    /** Snippet search hits. */
    SNIPPET_SEARCH("snippet_search"),
    /** Metric card row. */
    METRIC_CARDS("metric_cards"),
    /** Insight block. */
    INSIGHT("insight"),
    /** Analysis run wrapper. */
    ANALYSIS_RUN("analysis_run"),
    /** Terminal session block. */
    TERMINAL("terminal"),
    /** Evidence-grounded mixed result. */
    EVIDENCE_RESULT("evidence_result"),
    RENDER_UI("render_ui"),
    /** Multi-step research task progress. */
    RESEARCH_PROGRESS("research_progress"),
    /** Narrative from a completed research task. */
    RESEARCH_REPORT("research_report"),
    /** AIGC image generation result. */
    IMAGE("image"),
    /** AIGC video generation result. */
    VIDEO("video"),
    /** Edit of an existing AIGC block. */
    AIGC_EDIT("aigc_edit"),
    /** Coding tool job. */
    CODING_JOB("coding_job"),
    /** Semantic pack build status. */
    SEMANTIC_PACK_TASK("semantic_pack_task");

    private final String wireName;

    AgentDisplayKind(String wireName) {
        this.wireName = wireName;
    }

    /** Wire-format string of this kind. */
    public String wireName() {
        return wireName;
    }

    /** Static lookup used to resolve a kind from its wire name. */
    private static final Map<String, AgentDisplayKind> BY_WIRE_NAME =
            Arrays.stream(values()).collect(Collectors.toMap(AgentDisplayKind::wireName, k -> k));

    /** Returns the kind for the given wire name, or null if it is null or unknown. */
    public static AgentDisplayKind fromWireName(String wireName) {
        // The null check keeps the null-or-unknown contract explicit instead of relying on the
        // map's own handling of null keys.
        if (wireName == null) return null;
        return BY_WIRE_NAME.get(wireName);
    }
}
