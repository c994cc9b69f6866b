package com.mivelor.server.agent.session;

/** Persists a session and publishes the given lifecycle event (SessionManager's persistAndPublish). */
@FunctionalInterface
public interface PersistAndPublishFn {
    void apply(Session session, SessionLifecycleEvent.Type eventType, boolean touchTimestamp);
}
