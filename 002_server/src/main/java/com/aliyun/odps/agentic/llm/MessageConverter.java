/*
 * Converts stored messages into the OpenAI chat message array. An assistant message becomes one
 * assistant entry that joins its text parts and lists its tool calls. Any other message becomes a
 * user or system entry, except that each tool result part is emitted as its own tool message ahead
 * of that entry. Images are inlined as base64 data URLs only when the caller says the model
 * accepts them; otherwise they become text placeholders. Tool names pass through toolNameForReplay
 * here and in OpenAICompatibleTransform, so replayed calls and declared tools use the same
 * spelling.
 */
package com.aliyun.odps.agentic.llm;

import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

/** Turns stored messages into OpenAI chat messages. */
public final class MessageConverter {

    private static final ObjectMapper JSON = new ObjectMapper();

    private MessageConverter() {
    }

    /** A tool name as providers accept it: letters, digits, {@code _} and {@code -}, at most 64 characters. */
    public static String toolNameForReplay(String name) {
        if (name == null || name.isEmpty()) return "unknown_tool";
        // Every other character becomes an underscore, so "sql.run query" becomes "sql_run_query";
        // a 70-character result keeps only its first 64 characters.
        String safe = name.replaceAll("[^A-Za-z0-9_-]", "_");
        return safe.length() > 64 ? safe.substring(0, 64) : safe;
    }

    /** Appends the messages to the array; tool results become {@code tool} messages of their own. */
    static void appendMessages(ArrayNode out, List<Message> messages, boolean images) {
        // A null list appends nothing.
        for (Message message : messages == null ? List.<Message>of() : messages) {
            // Every role other than ASSISTANT goes through appendUserOrSystem, which writes SYSTEM
            // as system and any other role as user.
            if (message.role() == Role.ASSISTANT) {
                appendAssistant(out, message);
            } else {
                appendUserOrSystem(out, message, images);
            }
        }
    }

    private static void appendAssistant(ArrayNode out, Message message) {
        ObjectNode node = JSON.createObjectNode().put("role", "assistant");
        StringBuilder text = new StringBuilder();
        ArrayNode calls = JSON.createArrayNode();
        for (MessagePart part : message.parts()) {
            // Ignored text parts are dropped; part types other than text and tool calls on an
            // assistant message are not sent.
            if (part instanceof MessagePart.TextPart t && !t.ignored()) {
                text.append(t.text());
            } else if (part instanceof MessagePart.ToolCallPart call) {
                ObjectNode c = calls.addObject().put("id", call.callID()).put("type", "function");
                // Blank or null arguments become "{}", so the provider always receives a JSON
                // object string.
                c.putObject("function").put("name", toolNameForReplay(call.name()))
                        .put("arguments", call.input() == null || call.input().isBlank() ? "{}" : call.input());
            }
        }
        // An assistant message with neither text nor calls is left out entirely rather than sent
        // empty.
        if (text.isEmpty() && calls.isEmpty()) return;
        // With tool calls but no text, content is JSON null, as the chat format allows for an
        // assistant tool-call message.
        if (text.isEmpty()) node.putNull("content");
        else node.put("content", text.toString());
        if (!calls.isEmpty()) node.set("tool_calls", calls);
        out.add(node);
    }

    private static void appendUserOrSystem(ArrayNode out, Message message, boolean images) {
        String role = message.role() == Role.SYSTEM ? "system" : "user";
        ArrayNode content = JSON.createArrayNode();
        for (MessagePart part : message.parts()) {
            switch (part) {
                // Tool results are added to out at once, so in a message that mixes results and
                // text the tool messages come before the user message built from the rest.
                case MessagePart.ToolResultPart r -> out.addObject().put("role", "tool")
                        .put("tool_call_id", r.callID()).put("content", r.output() == null ? "" : r.output());
                case MessagePart.TextPart t -> {
                    if (!t.ignored() && t.text() != null) content.addObject().put("type", "text").put("text", t.text());
                }
                case MessagePart.ImagePart i -> {
                    if (images) {
                        content.addObject().put("type", "image_url").putObject("image_url")
                                .put("url", "data:" + i.mediaType() + ";base64," + i.data());
                    } else {
                        // The text marker tells the model an image was there even though it cannot
                        // see it.
                        content.addObject().put("type", "text").put("text", "[image omitted: the model does not accept images]");
                    }
                }
                case MessagePart.ImageReferencePart ref -> content.add(imageReference(ref, images));
                // A file is passed as one text line naming it, its MIME type and its URL; its
                // content is not sent.
                case MessagePart.FilePart f -> content.addObject().put("type", "text")
                        .put("text", "[file " + f.filename() + " (" + f.mime() + "): " + f.url() + "]");
                case MessagePart.DocumentPart d -> content.addObject().put("type", "text")
                        .put("text", "[document " + d.name() + "]\n" + (d.text() == null ? "" : d.text()));
                // Part types not listed above contribute nothing.
                default -> {
                }
            }
        }
        // A message whose parts were all tool results or dropped produces no user or system entry.
        if (content.isEmpty()) return;
        ObjectNode node = out.addObject().put("role", role);
        // A lone text item collapses to a plain string content; image or mixed content stays as
        // the typed array.
        if (content.size() == 1 && "text".equals(content.get(0).path("type").asText())) {
            node.put("content", content.get(0).path("text").asText());
        } else {
            node.set("content", content);
        }
    }

    /**
     * The image is read from disk on every conversion; a failed read or a bad path yields a text
     * note naming the file id instead of failing the request.
     */
    private static ObjectNode imageReference(MessagePart.ImageReferencePart ref, boolean images) {
        if (images && ref.normalizedPath() != null) {
            try {
                String data = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(ref.normalizedPath())));
                ObjectNode node = JSON.createObjectNode().put("type", "image_url");
                node.putObject("image_url").put("url", "data:" + ref.mediaType() + ";base64," + data);
                return node;
            } catch (IOException | RuntimeException e) {
                return JSON.createObjectNode().put("type", "text").put("text", "[image " + ref.fileId() + " unavailable]");
            }
        }
        // Without image support, or with no stored path, only the file id is given.
        return JSON.createObjectNode().put("type", "text").put("text", "[image " + ref.fileId() + "]");
    }
}
