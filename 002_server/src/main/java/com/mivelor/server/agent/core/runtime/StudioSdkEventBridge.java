/*
 * Listens to SDK agent events and forwards the matching Studio protocol rows to two callbacks. For
 * each persisted message in this session, the bridge asks the store for its projected rows and
 * keeps the latest version of each row by sequence id. It publishes a new row whole, or only the
 * blocks appended to a row it has already seen. Host tool results that settle early are projected
 * on their own and passed with their batch index to the early callback. A final assistant answer
 * can be held back by deferFinalAnswer and released by publishFinalAnswer. A plain-text reply that
 * repeats the last published assistant text after a successful finish call is swallowed.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Converts SDK-persisted structural messages to the Studio protocol during agent execution. */
public final class StudioSdkEventBridge implements Consumer<AgentEvent> {
    private final StudioSdkMessageStore store;
    private final String sessionId;
    private final Consumer<Message> committed;
    private final BiConsumer<Message, Integer> early;
    /**
     * Latest projected version of each row, keyed by sequenceId, used to detect unchanged,
     * extended or new rows.
     */
    private final Map<Long, Message> observed = new HashMap<>();
    /**
     * Last assistant message that published any text block; isFinishAnswerEcho compares replies
     * against it.
     */
    private com.aliyun.odps.agentic.model.Message lastPublishedAssistant;
    private boolean finalAnswerDeferred;

    public StudioSdkEventBridge(StudioSdkMessageStore store, String sessionId,
                                Consumer<Message> committed,
                                BiConsumer<Message, Integer> early) {
        this.store = Objects.requireNonNull(store, "store");
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.committed = Objects.requireNonNull(committed, "committed");
        this.early = Objects.requireNonNull(early, "early");
    }

    @Override public synchronized void accept(AgentEvent event) {
        if (event instanceof AgentEvent.MessagePersisted persisted) {
            if (!sessionId.equals(persisted.sessionId())) return;
            // While deferral is on, assistant messages without any tool call are dropped before
            // projection and are not recorded in observed. When publishFinalAnswer replays them,
            // they are published as new rows.
            if (finalAnswerDeferred && persisted.message().role() == Role.ASSISTANT
                    && persisted.message().parts().stream()
                    .noneMatch(MessagePart.ToolCallPart.class::isInstance)) {
                return;
            }
            // Echo rows are still put into observed below, so a later persist of the same row is
            // not published as new.
            boolean finishEcho = isFinishAnswerEcho(persisted.message());
            boolean publishedText = false;
            for (Message row : store.projectedForMessage(sessionId, persisted.message().id())) {
                Message previous = observed.put(row.sequenceId(), row);
                if (row.equals(previous) || finishEcho) continue;
                // Extension case: if the previous version had blocks [A, B] and the new row has
                // [A, B, C], only [C] is published. The same blocks with other fields changed
                // publish nothing.
                if (previous != null && row.blocks().size() >= previous.blocks().size()
                        && row.blocks().subList(0, previous.blocks().size()).equals(previous.blocks())) {
                    if (row.blocks().size() > previous.blocks().size()) {
                        Message appended = row.withBlocks(row.blocks().subList(previous.blocks().size(), row.blocks().size()));
                        committed.accept(appended);
                        publishedText |= appended.blocks().stream().anyMatch(ContentBlock.Text.class::isInstance);
                    }
                } else if (previous == null) {
                    committed.accept(row);
                    publishedText |= row.blocks().stream().anyMatch(ContentBlock.Text.class::isInstance);
                }
            }
            // Assistant messages that published only tool calls or reasoning leave
            // lastPublishedAssistant unchanged.
            if (publishedText && persisted.message().role() == Role.ASSISTANT) {
                lastPublishedAssistant = persisted.message();
            }
        } else if (event instanceof AgentEvent.HostToolResultSettled settled) {
            MessagePart.ToolResultPart result = settled.result();
            // A transient message that is never persisted; it exists only to reuse the projector
            // for a single result. The id prefix keeps it distinct from store ids.
            com.aliyun.odps.agentic.model.Message transientMessage = new com.aliyun.odps.agentic.model.Message(
                    "early-" + result.callID(), sessionId, Role.USER, List.of(result));
            Message row = new StudioSdkMessageProjector().project(List.of(transientMessage)).getFirst();
            early.accept(row, settled.batchIndex());
        }
    }

    /** Delay a finish-only assistant row until finish settlement succeeds. */
    public synchronized void deferFinalAnswer() { finalAnswerDeferred = true; }

    public synchronized void publishFinalAnswer(com.aliyun.odps.agentic.model.Message message) {
        // The flag is cleared before replaying, otherwise accept would drop this tool-call-free
        // assistant message again. The replay reuses the normal projection path.
        finalAnswerDeferred = false;
        accept(new AgentEvent.MessagePersisted(sessionId, message));
    }

    private boolean isFinishAnswerEcho(com.aliyun.odps.agentic.model.Message message) {
        // Candidate echoes are assistant end-turn messages with a parent, containing only
        // non-blank text equal (after strip) to the last published assistant text.
        if (lastPublishedAssistant == null || message.role() != Role.ASSISTANT
                || !"end-turn".equals(message.finish()) || message.parentMessageId() == null
                || message.parts().stream().anyMatch(part -> !(part instanceof MessagePart.TextPart))
                || message.getTextContent().isBlank()
                || !message.getTextContent().strip().equals(lastPublishedAssistant.getTextContent().strip())) {
            return false;
        }
        // The candidate is confirmed through the store. The chain must run from the last published
        // assistant (holding a finish call) to a user parent (holding a non-error finish result
        // with the same call id) to this message.
        return store.getMessages(sessionId).stream().anyMatch(parent ->
                message.parentMessageId().equals(parent.id()) && parent.role() == Role.USER
                        && lastPublishedAssistant.id().equals(parent.parentMessageId())
                        && parent.parts().stream().anyMatch(part -> part instanceof MessagePart.ToolResultPart result
                        && "finish".equals(result.name()) && !result.isError()
                        && lastPublishedAssistant.parts().stream().anyMatch(source ->
                        source instanceof MessagePart.ToolCallPart call && "finish".equals(call.name())
                                && result.callID().equals(call.callID()))));
    }
}
