/*
 * Holds the agent loop and query rules with built-in defaults, which configure() overrides from a
 * prefixed property map. Async timeouts are nullable, so an unset key falls back at read time to
 * AgentAdvancedSettings when one has been attached. Because the getters read those settings on
 * each call, later saves of the SQL timeouts take effect without reconfiguring.
 */
package com.aliyun.odps.agentic.config;

import java.util.Map;

/**
 * Loop and query rules, read from {@code maxquery.agent.rules.*} keys. Async query timeouts follow
 * the SQL timeouts of the advanced settings unless a key sets them.
 */
public class AgentRules {

    private static final String PREFIX = "maxquery.agent.rules.";

    private AgentAdvancedSettings advancedConfig;
    private boolean asyncQueryEnabled = true;
    /**
     * A null here means "not set by a key", which lets the getter defer to the advanced settings.
     */
    private Long asyncQueryTimeoutMs;
    private Long asyncSoftTimeoutOverrideMs;
    private Long asyncSoftTimeoutMs;
    private long asyncQueryAwaitAllMs = 30_000;
    private long confirmationTimeoutMs = 600_000;
    private long pollIntervalMs = 2_000;
    private int pollInfoLogIntervalSec = 30;
    private int rowExplosionThreshold = 1_000_000;
    private int stalePartitionDays = 7;
    private int remediationReExecuteLimit = 2;
    private int noSnippetMatchLoopCutoff = 3;

    /** Reads the values that are set; any other key keeps its default. */
    public void configure(Map<String, ?> values) {
        if (values == null) return;
        values.forEach((key, value) -> {
            // Entries with a null value or a foreign key are skipped, and an unrecognized suffix
            // falls to the empty default branch.
            if (value == null || !key.startsWith(PREFIX)) return;
            String v = String.valueOf(value).trim();
            try {
                switch (key.substring(PREFIX.length())) {
                    // parseBoolean never throws; any text other than "true" (case-insensitive)
                    // disables the feature.
                    case "async-query-enabled" -> asyncQueryEnabled = Boolean.parseBoolean(v);
                    case "async-query-timeout-ms" -> asyncQueryTimeoutMs = Long.parseLong(v);
                    case "async-soft-timeout-ms" -> asyncSoftTimeoutMs = Long.parseLong(v);
                    case "async-soft-timeout-override-ms" -> asyncSoftTimeoutOverrideMs = Long.parseLong(v);
                    case "async-query-await-all-ms" -> asyncQueryAwaitAllMs = Long.parseLong(v);
                    case "confirmation-timeout-ms" -> confirmationTimeoutMs = Long.parseLong(v);
                    case "poll-interval-ms" -> pollIntervalMs = Long.parseLong(v);
                    case "poll-info-log-interval-sec" -> pollInfoLogIntervalSec = Integer.parseInt(v);
                    case "row-explosion-threshold" -> rowExplosionThreshold = Integer.parseInt(v);
                    case "stale-partition-days" -> stalePartitionDays = Integer.parseInt(v);
                    case "remediation-re-execute-limit" -> remediationReExecuteLimit = Integer.parseInt(v);
                    case "no-snippet-match-loop-cutoff" -> noSnippetMatchLoopCutoff = Integer.parseInt(v);
                    default -> {
                    }
                }
            } catch (NumberFormatException e) {
                // A bad number aborts configure with the key in the message. Entries already
                // handled in this pass keep their new values.
                throw new IllegalArgumentException("Invalid value for " + key + ": " + v, e);
            }
        });
    }

    public void setAdvancedConfig(AgentAdvancedSettings config) {
        this.advancedConfig = config;
    }

    public boolean isAsyncQueryEnabled() { return asyncQueryEnabled; }

    /** The hard limit of an async query: the key, else the SQL max timeout, else ten minutes. */
    public long getAsyncQueryTimeoutMs() {
        if (asyncQueryTimeoutMs != null) return asyncQueryTimeoutMs;
        // For example, an SQL max timeout of 600 s gives 600000 ms. Without attached settings, the
        // default is 600000 ms.
        return advancedConfig != null ? advancedConfig.getSqlMaxTimeout() * 1_000L : 600_000L;
    }

    /** When a running query is handed back to the agent: the override, the key, the SQL soft timeout, or 90 s. */
    public long getAsyncSoftTimeoutMs() {
        // The override key wins over async-soft-timeout-ms even when both are set.
        if (asyncSoftTimeoutOverrideMs != null) return asyncSoftTimeoutOverrideMs;
        if (asyncSoftTimeoutMs != null) return asyncSoftTimeoutMs;
        return advancedConfig != null ? advancedConfig.getSqlSoftTimeout() * 1_000L : 90_000L;
    }

    public long getAsyncQueryAwaitAllMs() { return asyncQueryAwaitAllMs; }
    public long getConfirmationTimeoutMs() { return confirmationTimeoutMs; }
    public long getPollIntervalMs() { return pollIntervalMs; }
    public int getPollInfoLogIntervalSec() { return pollInfoLogIntervalSec; }
    public int getRowExplosionThreshold() { return rowExplosionThreshold; }
    public int getStalePartitionDays() { return stalePartitionDays; }
    public int getRemediationReExecuteLimit() { return remediationReExecuteLimit; }
    public int getNoSnippetMatchLoopCutoff() { return noSnippetMatchLoopCutoff; }
}
