package com.mivelor.server.agent.observability;

/**
 * Per-session metrics holder that ActionExecutorFactory creates for each executor it assembles.
 */
public class MetricsDashboard {
}
