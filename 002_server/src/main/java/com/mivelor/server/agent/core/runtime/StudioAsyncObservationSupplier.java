/*
 * On each get call, drains this session's completed async query entries that have not yet been
 * surfaced and turns them into observation texts for the loop. A completed, publishable result is
 * first published through the registry's session manager, and the stored result is replaced with
 * the published map before the entry is described. The returned list is immutable and is empty
 * when nothing was drained.
 */
package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Adapts async query registry output into loop observations. */
public final class StudioAsyncObservationSupplier implements Supplier<List<String>> {

    private final AsyncQueryRegistry registry;
    private final String sessionId;

    public StudioAsyncObservationSupplier(AsyncQueryRegistry registry,
                                          String sessionId) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
    }

    @Override
    public List<String> get() {
        List<String> observations = new ArrayList<>();
        // The callback returns true for each entry it handled and false when publishing or
        // describing threw; that flag is handed back to the registry for the entry.
        registry.drainCompletedUnsurfaced(sessionId, entry -> {
            try {
                if (entry.getStatus() == AsyncQueryRegistry.Status.COMPLETED
                        && SessionManager.isPublishableQueryResult(entry.getResult())) {
                    var manager = Objects.requireNonNull(
                            registry.getSessionManager(),
                            "Query result publisher unavailable");
                    Map<String, Object> published = manager.publishQueryResult(
                            sessionId,
                            entry.getOriginTurnId(),
                            entry.getToolCallId(),
                            entry.getResult());
                    // Replacing the result before describing it makes the observation text reflect
                    // the published form rather than the raw result.
                    registry.replaceCompletedResult(entry, published);
                }
                String text = AsyncQueryRegistry.describeResultForObservation(entry);
                if (text != null && !text.isBlank()) {
                    observations.add(text);
                }
                return true;
            } catch (RuntimeException e) {
                // On failure the model still gets an observation saying the query finished but
                // archiving failed and must not be rerun, with the exception message appended.
                observations.add("[异步查询结果] RESULT_PERSIST_FAILED: "
                        + "查询已完成但结果归档失败，请勿重新执行 SQL。"
                        + "原因: " + e.getMessage());
                return false;
            }
        });
        return List.copyOf(observations);
    }
}
