/*
 * Hands each published session lifecycle event to every registered listener in registration order,
 * on the publishing thread, and ignores a null event; subscribe returns a handle that removes that
 * listener again.
 */
package com.mivelor.server.agent.session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** In-memory fan-out of session lifecycle events; a failing listener does not stop the others. */
@Component
public class SessionIndexEventBroker implements SessionEventPublisher {

    private static final Logger log = LoggerFactory.getLogger(SessionIndexEventBroker.class);

    /**
     * A copy-on-write list lets publish loop over a snapshot while other threads subscribe or
     * unsubscribe, so a listener removed during a publish can still receive that event.
     */
    private final List<Consumer<SessionLifecycleEvent>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(SessionLifecycleEvent event) {
        if (event == null) {
            return;
        }
        for (Consumer<SessionLifecycleEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                log.debug("[SessionIndex] listener failed on {}: {}", event.type(), e.getMessage());
            }
        }
    }

    @Override
    public Runnable subscribe(Consumer<SessionLifecycleEvent> listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }
}
