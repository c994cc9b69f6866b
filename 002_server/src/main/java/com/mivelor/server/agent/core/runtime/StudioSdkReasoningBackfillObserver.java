/*
 * Listens to SDK agent events, and only for sessions of type "multi_agent" passes the text of each
 * persisted assistant message to a reasoning backfill service. That service parses the text and
 * stores the result against the agent context.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.completion.ReasoningSignalBackfillService;

import java.util.Objects;
import java.util.function.Consumer;

/** SDK persistence observer that backfills reasoning output from persisted
 *  assistant messages in multi-agent sessions. */
public final class StudioSdkReasoningBackfillObserver implements Consumer<AgentEvent> {
    private final AgentContext context;
    /**
     * One backfill service per observer, reused for every event.
     */
    private final ReasoningSignalBackfillService backfill = new ReasoningSignalBackfillService();

    public StudioSdkReasoningBackfillObserver(AgentContext context) {
        this.context = Objects.requireNonNull(context, "context");
    }

    @Override public void accept(AgentEvent event) {
        // The session type is read on every event rather than fixed at construction.
        if (!"multi_agent".equals(context.getSessionType())) return;
        if (event instanceof AgentEvent.MessagePersisted persisted
                && persisted.message().role() == Role.ASSISTANT) {
            String text = persisted.message().getTextContent();
            // Null or whitespace-only text is skipped.
            if (text != null && !text.isBlank()) {
                backfill.parseAndStoreReasoningOutput(context, text);
            }
        }
    }
}
