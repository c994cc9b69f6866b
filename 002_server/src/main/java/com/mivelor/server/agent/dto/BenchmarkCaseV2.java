/*
 * Read-only holder for one benchmark case, filled straight into its private fields. JsonAutoDetect
 * opens field visibility to Jackson, so the class needs no setters and exposes only getters and
 * one derived test. Each field has the value Jackson read, or its Java default when the JSON
 * leaves it out.
 */
package com.mivelor.server.agent.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.Map;

/**
 * One case of a V2 benchmark dataset (read from JSON by field name): the question, where it runs,
 * and what the run is expected to show. A SESSION_E2E case runs a real agent session; a ROUTING
 * case only checks routing.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BenchmarkCaseV2 {

    /**
     * ROUTING is the default mode; SESSION_E2E is the only mode that makes requiresEndToEnd true.
     */
    public enum RunMode { ROUTING, SESSION_E2E }

    private String id;
    private String question;
    private String category;
    /**
     * List and map expectations stay null, not empty, when the JSON leaves them out.
     */
    private List<String> tags;
    private String project;
    private String connectionId;
    /**
     * A case with no runMode in its JSON stays ROUTING. An explicit JSON null overwrites this
     * default and also reads as not end-to-end.
     */
    private RunMode runMode = RunMode.ROUTING;
    private List<String> selectedDomains;
    private Map<String, Object> featureFlags;
    private String expectedRouteKind;
    private String expectedSkill;
    private String expectedBehavior;
    private String expectedSqlPattern;
    private List<String> expectedColumns;
    private List<String> expectedFinalAnswerContains;
    /**
     * Numeric expectations default to 0 when absent, so the class cannot tell an omitted count
     * from an explicit 0.
     */
    private int expectedMinRowCount;
    private int expectedMaxRowCount;
    private int expectedClarificationCount;
    private int expectedTurnCount;
    private int expectedMaxTurns;
    /**
     * The byte, latency and token limits are longs and also read 0 when absent.
     */
    private long expectedMaxSseBytes;
    private long latencyBudgetMs;
    private long tokenBudget;

    /**
     * True only for SESSION_E2E; ROUTING or a null mode give false.
     */
    public boolean requiresEndToEnd() {
        return runMode == RunMode.SESSION_E2E;
    }

    public String getId() { return id; }
    public String getQuestion() { return question; }
    public String getCategory() { return category; }
    public List<String> getTags() { return tags; }
    public String getProject() { return project; }
    public String getConnectionId() { return connectionId; }
    public RunMode getRunMode() { return runMode; }
    public List<String> getSelectedDomains() { return selectedDomains; }
    public Map<String, Object> getFeatureFlags() { return featureFlags; }
    public String getExpectedRouteKind() { return expectedRouteKind; }
    public String getExpectedSkill() { return expectedSkill; }
    public String getExpectedBehavior() { return expectedBehavior; }
    public String getExpectedSqlPattern() { return expectedSqlPattern; }
    public List<String> getExpectedColumns() { return expectedColumns; }
    public List<String> getExpectedFinalAnswerContains() { return expectedFinalAnswerContains; }
    public int getExpectedMinRowCount() { return expectedMinRowCount; }
    public int getExpectedMaxRowCount() { return expectedMaxRowCount; }
    public int getExpectedClarificationCount() { return expectedClarificationCount; }
    public int getExpectedTurnCount() { return expectedTurnCount; }
    public int getExpectedMaxTurns() { return expectedMaxTurns; }
    public long getExpectedMaxSseBytes() { return expectedMaxSseBytes; }
    public long getLatencyBudgetMs() { return latencyBudgetMs; }
    public long getTokenBudget() { return tokenBudget; }
}
