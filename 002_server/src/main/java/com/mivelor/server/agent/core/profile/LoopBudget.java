/*
 * Holds five integer loop limits, with defaults of 12, 3, 2, 2 and 2, and converts them to and
 * from a string-keyed map. copy() goes through that map, so a new limit must be added to both
 * toMap and fromMap, or copies would fall back to its default.
 */
package com.mivelor.server.agent.core.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Limits of one agent loop: iterations, finish attempts, retries of the same action or failing SQL,
 * and how many steps without progress count as stagnation.
 */
public class LoopBudget {

    private int maxIterations = 12;
    private int maxFinishAttempts = 3;
    private int maxSameActionRetries = 2;
    private int maxSameSqlFailures = 2;
    private int stagnationThreshold = 2;

    public static LoopBudget defaults() {
        return new LoopBudget();
    }

    /**
     * The map round-trip gives an independent instance, because every field is a primitive int.
     */
    public LoopBudget copy() {
        return fromMap(toMap());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("maxIterations", maxIterations);
        map.put("maxFinishAttempts", maxFinishAttempts);
        map.put("maxSameActionRetries", maxSameActionRetries);
        map.put("maxSameSqlFailures", maxSameSqlFailures);
        map.put("stagnationThreshold", stagnationThreshold);
        return map;
    }

    /**
     * Starts from the defaults, so a null map, or any missing key, keeps the default for that
     * limit.
     */
    public static LoopBudget fromMap(Map<String, Object> map) {
        LoopBudget budget = defaults();
        if (map == null) {
            return budget;
        }
        budget.maxIterations = intOr(map.get("maxIterations"), budget.maxIterations);
        budget.maxFinishAttempts = intOr(map.get("maxFinishAttempts"), budget.maxFinishAttempts);
        budget.maxSameActionRetries = intOr(map.get("maxSameActionRetries"), budget.maxSameActionRetries);
        budget.maxSameSqlFailures = intOr(map.get("maxSameSqlFailures"), budget.maxSameSqlFailures);
        budget.stagnationThreshold = intOr(map.get("stagnationThreshold"), budget.stagnationThreshold);
        return budget;
    }

    private static int intOr(Object value, int fallback) {
        // Any Number is truncated to int, so 12.7 gives 12. A string such as "12" is not a Number
        // and leaves the fallback in place.
        return value instanceof Number n ? n.intValue() : fallback;
    }

    public void setMaxIterations(int maxIterations) { this.maxIterations = maxIterations; }
    public void setMaxFinishAttempts(int maxFinishAttempts) { this.maxFinishAttempts = maxFinishAttempts; }
    public void setMaxSameActionRetries(int maxSameActionRetries) { this.maxSameActionRetries = maxSameActionRetries; }
    public void setMaxSameSqlFailures(int maxSameSqlFailures) { this.maxSameSqlFailures = maxSameSqlFailures; }
    public void setStagnationThreshold(int stagnationThreshold) { this.stagnationThreshold = stagnationThreshold; }
}
