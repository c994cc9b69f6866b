package com.mivelor.server.agent.session;

/** A change to the session list: created, updated, deleted, a failed delete, or a keepalive tick. */
public record SessionLifecycleEvent(Type type, String sessionId, long timestamp) {

    public enum Type { CREATED, UPDATED, DELETED, DELETE_FAILED, KEEPALIVE }

    public static SessionLifecycleEvent of(Type type, String sessionId) {
        // The timestamp is the wall-clock time when the event is created, not when it is
        // delivered.
        return new SessionLifecycleEvent(type, sessionId, System.currentTimeMillis());
    }

    public static SessionLifecycleEvent keepalive() {
        // A keepalive has no session id, so listeners must accept a null sessionId.
        return of(Type.KEEPALIVE, null);
    }
}
