package com.aliyun.odps.agentic.llm;

import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A request's history as plain {@code role}/{@code content} text turns, for text-only providers. */
public final class TextConversationProjection {

    /** How many of the latest turns are kept. */
    public static final int RECENT_TURNS = 20;

    private TextConversationProjection() {
    }

    /** The latest user and assistant turns with text; tool calls and results are left out. */
    public static List<Map<String, String>> recent(LlmRequest request) {
        // When messages() is null the source messages are used instead.
        List<Message> messages = request.messages() != null ? request.messages() : request.sourceMessages();
        List<Map<String, String>> turns = new ArrayList<>();
        for (Message m : messages == null ? List.<Message>of() : messages) {
            if (m.role() == Role.SYSTEM) continue;
            StringBuilder text = new StringBuilder();
            for (MessagePart part : m.parts()) {
                // Only text parts not marked ignored count, joined with no separator; tool call
                // and tool result parts add nothing.
                if (part instanceof MessagePart.TextPart t && !t.ignored() && t.text() != null) text.append(t.text());
            }
            // Turns with no visible text, such as tool-only assistant turns, are dropped.
            if (text.toString().isBlank()) continue;
            // Any role other than assistant is sent as user.
            turns.add(Map.of("role", m.role() == Role.ASSISTANT ? "assistant" : "user", "content", text.toString()));
        }
        // Keeps the newest 20, e.g. 25 turns give turns 6 to 25, copied off the full list.
        return turns.size() > RECENT_TURNS ? List.copyOf(turns.subList(turns.size() - RECENT_TURNS, turns.size())) : turns;
    }
}
