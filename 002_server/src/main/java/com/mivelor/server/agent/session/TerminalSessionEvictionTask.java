/*
 * Frees the memory held for sessions that reached a terminal state more than fifteen minutes ago.
 * A scheduled method asks SessionManager for such session ids, using a cutoff time. For each id it
 * tells every per-session component to drop its entries: the session itself, engine runtime state,
 * pending confirmations and grants, and metrics. Three optional components may be absent and are
 * then skipped.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.protocol.MessageStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TerminalSessionEvictionTask {

    private static final Logger log = LoggerFactory.getLogger(TerminalSessionEvictionTask.class);
    /**
     * 15 × 60,000 = 900,000 ms of retention after a session becomes terminal.
     */
    private static final long TERMINAL_SESSION_RETENTION_MILLIS = 15 * 60_000L;

    private final SessionManager sessionManager;
    private final AgentEngine agentEngine;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final AgentRunMetricsService metricsService;
    private final MessageCompactionService compactionService;
    private final AgentEventBuffer eventBuffer;
    private final MessageStore messageStore;

    /**
     * Passes null for all three optional components, so their cleanup steps are skipped for
     * instances built this way.
     */
    public TerminalSessionEvictionTask(SessionManager sessionManager,
                                       AgentEngine agentEngine,
                                       PendingConfirmationStore pendingConfirmationStore,
                                       AgentRunMetricsService metricsService) {
        this(sessionManager, agentEngine, pendingConfirmationStore, metricsService, null, null, null);
    }

    @Autowired
    public TerminalSessionEvictionTask(SessionManager sessionManager,
                                       AgentEngine agentEngine,
                                       PendingConfirmationStore pendingConfirmationStore,
                                       AgentRunMetricsService metricsService,
                                       @Nullable MessageCompactionService compactionService,
                                       @Nullable AgentEventBuffer eventBuffer,
                                       @Nullable MessageStore messageStore) {
        this.sessionManager = sessionManager;
        this.agentEngine = agentEngine;
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.metricsService = metricsService;
        this.compactionService = compactionService;
        this.eventBuffer = eventBuffer;
        this.messageStore = messageStore;
    }

    /**
     * fixedDelay waits 300,000 ms (five minutes) after each run finishes before starting the next;
     * the first run starts five minutes after startup.
     */
    @Scheduled(fixedDelay = 300_000, initialDelay = 300_000)
    public void evictTerminalSessions() {
        // For example, at now = 1,000,000,000 ms the cutoff is 999,100,000 ms, and only sessions
        // older than that are returned.
        long cutoffMillis = System.currentTimeMillis() - TERMINAL_SESSION_RETENTION_MILLIS;
        List<String> evictableSessionIds = sessionManager.findEvictableTerminalSessionIds(cutoffMillis);
        // With no ids, the method returns before the debug log, so idle runs log nothing.
        if (evictableSessionIds.isEmpty()) {
            return;
        }

        // Each id goes through the components in a fixed order; the loop has no try/catch, so an
        // exception from any call ends the run for the remaining ids.
        for (String sessionId : evictableSessionIds) {
            sessionManager.evictSessionFromMemory(sessionId);
            agentEngine.evictSessionRuntimeState(sessionId);
            pendingConfirmationStore.cleanupResolvedInMemory(sessionId);
            pendingConfirmationStore.clearSessionGrants(sessionId);
            metricsService.clearSession(sessionId);
            // Drop the per-session entries held by the optional components as well.
            if (compactionService != null) compactionService.evictSessionFoldCache(sessionId);
            if (eventBuffer != null) eventBuffer.evict(sessionId);
            if (messageStore != null) messageStore.evictHotCache(sessionId);
        }
        // Logs the number of ids processed, which is the size of the list returned by
        // SessionManager.
        log.debug("[TerminalSessionEvictionTask] Evicted {} terminal session(s) from memory", evictableSessionIds.size());
    }
}
