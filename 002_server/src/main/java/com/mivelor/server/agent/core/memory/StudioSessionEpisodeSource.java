/*
 * Adapts studio storage to the SDK SessionEpisodeSource interface. Loading state, messages,
 * execution views and state listings goes straight to WorkspaceService, while the session view
 * comes from SessionPersistenceService. Change notifications come from SessionIndexEventBroker and
 * are turned into SDK Change records. Both sessions and broker may be null, and the matching
 * methods then return a null view or a no-op subscription.
 */
package com.mivelor.server.agent.core.memory;

import com.aliyun.odps.agentic.memory.context.MemorySessionSource;
import com.aliyun.odps.agentic.memory.index.SessionEpisodeSource;
import com.mivelor.server.agent.session.SessionIndexEventBroker;
import com.mivelor.server.agent.session.SessionPersistenceService;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class StudioSessionEpisodeSource implements SessionEpisodeSource {

    private final WorkspaceService workspace;
    private final SessionPersistenceService sessions;
    private final SessionIndexEventBroker broker;

    StudioSessionEpisodeSource(WorkspaceService workspace,
                                      SessionPersistenceService sessions,
                                      SessionIndexEventBroker broker) {
        this.workspace = workspace;
        this.sessions = sessions;
        this.broker = broker;
    }

    @Override
    public Map<String, Object> loadSessionState(String id) throws IOException {
        return workspace.loadSessionState(id);
    }

    @Override
    public List<Map<String, Object>> loadSessionMessages(String id) throws IOException {
        return workspace.loadSessionMessages(id);
    }

    @Override
    public Map<String, Object> loadSessionExecutionView(String id) throws IOException {
        return workspace.loadSessionExecutionView(id);
    }

    @Override
    public MemorySessionSource.SessionView loadSession(String id) {
        // With no persistence service the view is null rather than an exception.
        return sessions == null ? null : sessions.loadSession(id);
    }

    @Override
    public List<Map<String, Object>> listSessionStates() throws IOException {
        return workspace.listSessionStates();
    }

    @Override
    public Runnable subscribe(Consumer<SessionEpisodeSource.Change> listener) {
        // Without a broker the caller still gets a Runnable to call when unsubscribing, and it
        // does nothing.
        return broker == null ? () -> {} : broker.subscribe(event -> {
            // Events with no type are dropped. valueOf maps by constant name, so each broker type
            // needs an SDK Type constant of the same name, or valueOf throws
            // IllegalArgumentException inside the callback.
            if (event != null && event.type() != null) {
                listener.accept(new SessionEpisodeSource.Change(
                        SessionEpisodeSource.Type.valueOf(event.type().name()),
                        event.sessionId()));
            }
        });
    }
}
