package com.mivelor.server.agent.session;

import java.util.function.Consumer;

/** Publishes session lifecycle events to the subscribers (the session-index SSE streams). */
public interface SessionEventPublisher {

    void publish(SessionLifecycleEvent event);

    /** Registers a listener; the returned Runnable unsubscribes it. */
    Runnable subscribe(Consumer<SessionLifecycleEvent> listener);

    /**
     * Each helper stamps the event with the current time through SessionLifecycleEvent.of.
     */
    default void publishCreated(String sessionId) {
        publish(SessionLifecycleEvent.of(SessionLifecycleEvent.Type.CREATED, sessionId));
    }

    default void publishUpdated(String sessionId) {
        publish(SessionLifecycleEvent.of(SessionLifecycleEvent.Type.UPDATED, sessionId));
    }

    default void publishDeleted(String sessionId) {
        publish(SessionLifecycleEvent.of(SessionLifecycleEvent.Type.DELETED, sessionId));
    }

    default void publishDeleteFailed(String sessionId) {
        publish(SessionLifecycleEvent.of(SessionLifecycleEvent.Type.DELETE_FAILED, sessionId));
    }

    /** A publisher that drops every event (used when no broker is wired). */
    static SessionEventPublisher noop() {
        return new SessionEventPublisher() {
            @Override
            public void publish(SessionLifecycleEvent event) {
            }

            @Override
            public Runnable subscribe(Consumer<SessionLifecycleEvent> listener) {
                // Nothing is ever registered, so the handle does nothing; callers may run it
                // unconditionally.
                return () -> { };
            }
        };
    }
}
