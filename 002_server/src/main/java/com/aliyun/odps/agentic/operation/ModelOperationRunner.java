package com.aliyun.odps.agentic.operation;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Runs a call to a model service as a named operation: it reports the phases (started, progress,
 * succeeded, failed) with the elapsed time to a listener and, when a store is given, records them.
 */
public class ModelOperationRunner {

    public enum Modality { TEXT, IMAGE, VIDEO, AUDIO, WORLD }

    public enum Phase { STARTED, PROGRESS, SUCCEEDED, FAILED }

    /** One phase change of an operation. */
    public record Event(String operationId, String name, Modality modality, Phase phase,
                       long elapsedMs, String detail) {
    }

    private static final Consumer<Event> IGNORE = event -> { };

    /**
     * Null means events go only to the listener and nothing is recorded.
     */
    private final SQLiteModelOperationStore store;

    public ModelOperationRunner() {
        this(null);
    }

    public ModelOperationRunner(SQLiteModelOperationStore store) {
        this.store = store;
    }

    public <T> T run(String name, Modality modality, Function<Consumer<String>, T> body) {
        // Every returned result counts as success.
        return runClassified(name, modality, body, result -> true, IGNORE);
    }

    public <T> T run(String name, Modality modality, Function<Consumer<String>, T> body,
                     Consumer<Event> events) {
        return runClassified(name, modality, body, result -> true, events);
    }

    public <T> T runClassified(String name, Modality modality, Function<Consumer<String>, T> body,
                               Predicate<T> succeeded) {
        return runClassified(name, modality, body, succeeded, IGNORE);
    }

    /**
     * Runs the body with a progress reporter; the result is returned whatever the predicate says,
     * which only decides whether the operation ends as succeeded or failed. A throwing body fails
     * the operation and its exception passes through unchanged.
     */
    public <T> T runClassified(String name, Modality modality, Function<Consumer<String>, T> body,
                               Predicate<T> succeeded, Consumer<Event> events) {
        Handle handle = open(name, modality, events);
        T result;
        try {
            // Progress goes through the handle, so reports after the operation ends are dropped.
            result = body.apply(handle::progress);
        } catch (Throwable failure) {
            handle.fail(failure);
            throw ModelOperationRunner.<RuntimeException>sneaky(failure);
        }
        // The predicate runs only after the body returned.
        if (succeeded.test(result)) {
            handle.complete();
        } else {
            handle.fail(new IllegalStateException(name + " returned an unsuccessful result"));
        }
        return result;
    }

    /** Starts an operation whose end is reported later through the handle. */
    public Handle open(String name, Modality modality, Consumer<Event> events) {
        // createdAt is wall-clock time, and every event's elapsed time is measured from it.
        Handle handle = new Handle(UUID.randomUUID().toString(), name, modality,
                System.currentTimeMillis(), true, events);
        handle.emit(Phase.STARTED, null);
        return handle;
    }

    /** Takes back an operation opened earlier, e.g. before a restart; an inactive one stays ended. */
    public Handle restore(String operationId, String name, Modality modality, long createdAt,
                          boolean active, Consumer<Event> events) {
        // No STARTED event is emitted. A restored handle keeps its original createdAt, so elapsed
        // times count from the first start.
        return new Handle(operationId, name, modality, createdAt, active, events);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable failure) throws E {
        // The cast is erased, so the original throwable is thrown unchanged.
        throw (E) failure;
    }

    /** An open operation. */
    public final class Handle {
        private final String operationId;
        private final String name;
        private final Modality modality;
        private final long createdAt;
        private final Consumer<Event> events;
        private final AtomicBoolean active;

        private Handle(String operationId, String name, Modality modality, long createdAt,
                       boolean active, Consumer<Event> events) {
            this.operationId = operationId;
            this.name = name;
            this.modality = modality;
            this.createdAt = createdAt;
            this.events = events == null ? IGNORE : events;
            this.active = new AtomicBoolean(active);
        }

        public String operationId() {
            return operationId;
        }

        public boolean isActive() {
            return active.get();
        }

        public void progress(String detail) {
            if (active.get()) emit(Phase.PROGRESS, detail);
        }

        public void complete() {
            // compareAndSet lets only the first of complete or fail emit an end. Later calls do
            // nothing.
            if (active.compareAndSet(true, false)) emit(Phase.SUCCEEDED, null);
        }

        public void fail(Throwable failure) {
            if (active.compareAndSet(true, false)) {
                // A null failure gives a null detail. A failure without a message gives the text
                // "null".
                emit(Phase.FAILED, failure == null ? null : String.valueOf(failure.getMessage()));
            }
        }

        private void emit(Phase phase, String detail) {
            // The phase is stored before the listener hears of it. The store gets createdAt, not
            // the elapsed time.
            if (store != null) store.record(operationId, name, modality, phase, createdAt, detail);
            events.accept(new Event(operationId, name, modality, phase,
                    System.currentTimeMillis() - createdAt, detail));
        }
    }
}
