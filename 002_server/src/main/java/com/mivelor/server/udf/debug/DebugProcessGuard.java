/*
 * Limits concurrent debug runs to three across the server, granted in arrival order by a fair
 * semaphore, and to one per session id. acquire registers the id before it waits for a slot and
 * removes it again on timeout. release returns a slot only for an id that is still registered, so
 * a repeated release returns none.
 */
package com.mivelor.server.udf.debug;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class DebugProcessGuard {

    private final Semaphore globalSlots = new Semaphore(3, true);
    private final Set<String> activeSessions = ConcurrentHashMap.newKeySet();

    public void acquire(String sessionId, long timeoutMs) throws InterruptedException {
        if (!activeSessions.add(sessionId)) {
            throw new DebugBusyException("session " + sessionId + " is already running");
        }
        if (!globalSlots.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
            activeSessions.remove(sessionId);
            throw new DebugBusyException("global queue timeout");
        }
    }

    public void release(String sessionId) {
        if (activeSessions.remove(sessionId)) globalSlots.release();
    }

    public int activeCount() { return activeSessions.size(); }
}
