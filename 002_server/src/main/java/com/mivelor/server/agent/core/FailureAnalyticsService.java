/*
 * Keeps in-memory counters of SQL runs and of failures per error code, logging each failure with
 * its running count.
 */
package com.mivelor.server.agent.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Counts agent SQL runs and their failures by error code.
 */
@Service
public class FailureAnalyticsService {

    private static final Logger log = LoggerFactory.getLogger(FailureAnalyticsService.class);

    private final AtomicLong executions = new AtomicLong();
    private final Map<String, AtomicLong> failuresByCode = new ConcurrentHashMap<>();

    public void recordExecution() {
        executions.incrementAndGet();
    }

    public void recordFailure(String sql, String errorCode, String errorMessage, String originalSql,
                              boolean rewritten, boolean agentRun, List<String> rewriteChanges) {
        // A null code is counted under UNKNOWN.
        String code = errorCode != null ? errorCode : "UNKNOWN";
        // computeIfAbsent on the concurrent map creates each counter once, so concurrent failures
        // with the same code all add to it.
        long count = failuresByCode.computeIfAbsent(code, k -> new AtomicLong()).incrementAndGet();
        // The run total comes from recordExecution calls, which are counted separately.
        log.info("[FailureAnalytics] code={} count={} of {} runs, rewritten={}, changes={}",
                code, count, executions.get(), rewritten, rewriteChanges);
    }
}
