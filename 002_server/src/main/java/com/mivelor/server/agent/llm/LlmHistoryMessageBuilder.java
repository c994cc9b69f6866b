/*
 * Projects stored conversation messages into the request-side message list sent to a model.
 * buildHistoryMessages first rewrites tool results through projectToolResults, then walks the
 * messages in order. A tool-call-id to name map and a seen-id set are shared across every
 * assistant message, so later tool messages can be matched to their call and repeated ids can be
 * renamed. Assistant tool calls with no result anywhere in the history get a synthesized error
 * tool message right after them, and tool results with no earlier matching call are dropped. After
 * the loop one cache breakpoint goes on the last tool message, or else on the tail block of the
 * last user message.
 */
package com.mivelor.server.agent.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.llm.message.CacheHint;
import com.mivelor.server.agent.llm.message.ImageDataUrlCache;
import com.mivelor.server.agent.llm.message.LlmContentBlock;
import com.mivelor.server.agent.llm.message.LlmMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 历史消息投影构建器 — 把持久化的 {@link Message} 实体投影到 LLM 请求协议的
 * {@link LlmMessage} 列表。
 *
 * <h3>本类只做</h3>
 * <ul>
 *   <li>3 种 role ({@code user} / {@code assistant} / {@code tool}) 的投影,按
 *       {@link Message#blocks} 中的 {@link ContentBlock} 类型组装 {@link LlmMessage}</li>
 *   <li>image block 经缓存解析为 data-URL,解析失败则跳过该图</li>
 *   <li>尾部缓存断点标注({@link com.mivelor.server.agent.llm.message.CacheHint#EPHEMERAL})</li>
 * </ul>
 */
@Component
public class LlmHistoryMessageBuilder {

    private static final Logger log = LoggerFactory.getLogger(LlmHistoryMessageBuilder.class);

    /** toolCallArgs 序列化结果上限(超出截断中间大字段尝试压缩) */
    private static final int ARGS_MAX_CHARS = 16_000;

    /** 工具参数字段截断阈值(超过则投影为摘要) */
    private static final int FIELD_TRUNCATE_THRESHOLD = 2000;

    /** image-only 消息的文本部分占位(避免空文本被 provider 拒绝) */
    private static final String IMAGE_ONLY_PLACEHOLDER = "(see attached image)";

    /** 悬挂 tool_call(assistant 调了工具但无 tool 结果)的补偿结果文案 */
    private static final String DANGLING_TOOL_CALL_RESULT =
            "[error] This tool call produced no result: execution was interrupted before completion"
                    + " (process exit / crash). Do not assume it succeeded — re-run it if the result is still needed.";

    /**
     * Default-configured mapper used only to serialize tool arguments and non-string tool result
     * content.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ImageDataUrlCache imageDataUrlCache;

    public LlmHistoryMessageBuilder(ImageDataUrlCache imageDataUrlCache) {
        this.imageDataUrlCache = imageDataUrlCache;
    }

    /**
     * Creates a fresh ImageDataUrlCache for callers that don't supply one.
     */
    public LlmHistoryMessageBuilder() {
        this(new ImageDataUrlCache());
    }

    // ========================================================================
    // 历史消息构建
    // ========================================================================

    /**
     * 按 {@link Message#role} 投影为 LLM 消息列表。顺序保留,跳过 system 与不识别 role。
     */
    public List<LlmMessage> buildHistoryMessages(List<Message> messages) {
        // Null or empty input yields an immutable empty list, so callers must not add to it.
        if (messages == null || messages.isEmpty()) {
            return List.of();
        }
        // Projection runs first so that collectToolResultIds and buildToolMessage both see the
        // reduced content rather than the raw stored results.
        messages = projectToolResults(messages);
        List<LlmMessage> out = new ArrayList<>(messages.size());
        // 跨所有 assistant 消息共享的 toolCall id dedup
        Set<String> seenToolCallIds = new HashSet<>();
        // Filled only from assistant ToolUse blocks with a non-null id, keyed by the stored id
        // before any duplicate renaming; buildToolMessage uses its keys to decide whether a result
        // has a preceding call.
        Map<String, String> toolIdToName = new HashMap<>(); // toolCallId → toolName
        // Computed up front over the whole history, so a result appearing anywhere later, not only
        // directly after its call, counts as satisfying it; appendMissingToolResults also adds to
        // this set.
        Set<String> satisfiedToolResultIds = collectToolResultIds(messages);
        // record 的不可变性 → 用索引停驻“本轮最后一次工具回传”位置,循环后用 withCacheHint 标注。
        int lastToolMessageIndex = -1;
        // Both indexes point into out, not into messages, because skipped messages make the two
        // lists diverge.
        int lastUserMessageIndex = -1;

        for (Message msg : messages) {
            String role = msg.role();
            // Messages with a null role are dropped without logging, unlike unknown roles.
            if (role == null) continue;
            switch (role) {
                case "system" -> {
                    // system 消息不进入历史段
                }
                case "user" -> {
                    // All Text blocks are merged with newlines and placed after every image,
                    // whatever their original interleaving; for example [Image, Text "a", Text
                    // "b"] becomes [image_url, text "a\nb"].
                    String text = extractText(msg.blocks());
                    List<LlmContentBlock> imageParts = buildImageParts(msg.blocks());
                    if (!imageParts.isEmpty()) {
                        // 前导 image_url 是不稳定历史边界,最后一个 text 才是可安全缓存的稳定 tail。
                        var parts = new ArrayList<LlmContentBlock>(imageParts.size() + 1);
                        parts.addAll(imageParts);
                        parts.add(LlmContentBlock.text(text.isEmpty() ? IMAGE_ONLY_PLACEHOLDER : text));
                        out.add(LlmMessage.userWithBlocks(parts));
                        lastUserMessageIndex = out.size() - 1;
                    } else if (!text.isEmpty()) {
                        out.add(LlmMessage.user(text));
                        lastUserMessageIndex = out.size() - 1;
                    }
                }
                case "assistant" -> {
                    // 先扫描 toolUse id/name 填入映射 — 让紧邻后续的 tool result 能查到
                    for (ContentBlock block : msg.blocks()) {
                        if (block instanceof ContentBlock.ToolUse tu && tu.id() != null) {
                            toolIdToName.put(tu.id(), tu.name());
                        }
                    }
                    LlmMessage am = buildAssistantMessage(msg, seenToolCallIds);
                    if (am != null) {
                        out.add(am);
                        // Synthesized results are placed right after their assistant message; when
                        // any are added, the last one becomes the cache-tail candidate.
                        if (appendMissingToolResults(out, am, satisfiedToolResultIds)) {
                            lastToolMessageIndex = out.size() - 1;
                        }
                    }
                }
                case "tool" -> {
                    // Only the first ToolResult block in the message is projected; an orphan
                    // result yields null and nothing is added.
                    LlmMessage tm = buildToolMessage(msg, toolIdToName);
                    if (tm != null) {
                        out.add(tm);
                        lastToolMessageIndex = out.size() - 1;
                    }
                }
                // 未知 role — 跳过
                default -> log.debug("[LlmHistoryMessageBuilder] unknown role '{}', skipping", role);
            }
        }

        // prompt cache:把本轮最后一条 tool 消息标注 EPHEMERAL cache hint,作为历史段的缓存断点。
        if (lastToolMessageIndex >= 0) {
            // A tool round anywhere takes precedence over user messages, even ones after it:
            // [user, assistant(call), tool, user] tags the tool message at index 2 and leaves the
            // final user message unmarked.
            LlmMessage tail = out.get(lastToolMessageIndex);
            out.set(lastToolMessageIndex, tail.withCacheHint(com.mivelor.server.agent.llm.message.CacheHint.EPHEMERAL));
        } else if (lastUserMessageIndex >= 0) {
            // 无 tool round 时退回给最后一个可缓存块打 ephemeral 断点。user text + image_url 场景下
            // 必须标注最后一个 text,不能标一个不稳定的 image_url block。
            out.set(lastUserMessageIndex, markTailBlockCached(out.get(lastUserMessageIndex)));
        }
        return out;
    }

    /**
     * Provider request projection of canonical ToolResult content. executeQuery results are
     * flattened and stripped of raw/display-only fields, rendered UI specs are replaced by a
     * summary, and raw queryResult copies are dropped. Messages without changes are kept as-is.
     */
    public static List<Message> projectToolResults(List<Message> messages) {
        // Null or empty input is returned as given, including null itself.
        if (messages == null || messages.isEmpty()) return messages;
        // Names are collected while scanning in order, so a result is projected by tool name only
        // if its ToolUse appears earlier in the list; otherwise the name is null and only the
        // generic queryResult removal applies.
        Map<String, String> toolNames = new HashMap<>();
        List<Message> projected = new ArrayList<>(messages.size());
        for (Message message : messages) {
            // Copy-on-write: blocks stays null until some block changes, so unchanged messages
            // keep their original instance.
            List<ContentBlock> blocks = null;
            for (int i = 0; i < message.blocks().size(); i++) {
                ContentBlock block = message.blocks().get(i);
                if (block instanceof ContentBlock.ToolUse call) {
                    toolNames.put(call.id(), call.name());
                } else if (block instanceof ContentBlock.ToolResult result) {
                    Object content = projectToolResultContent(
                            toolNames.get(result.toolUseId()), result.content());
                    // Identity comparison works because projectToolResultContent returns the very
                    // same object when it leaves content unchanged.
                    if (content != result.content()) {
                        if (blocks == null) blocks = new ArrayList<>(message.blocks());
                        // The rebuilt result keeps id, error flag and metadata; only content is
                        // replaced.
                        blocks.set(i, new ContentBlock.ToolResult(result.toolUseId(), content,
                                result.isError(), result.metadata()));
                    }
                }
            }
            projected.add(blocks == null ? message : message.withBlocks(blocks));
        }
        return projected;
    }

    private static Object projectToolResultContent(String toolName, Object content) {
        // Only map content is projected; strings, lists and null pass through untouched.
        if (!(content instanceof Map<?, ?> result)) return content;
        if ("executeQuery".equals(toolName)) {
            Map<String, Object> projected = new LinkedHashMap<>();
            // Top-level keys are copied first, so they win over same-named keys found deeper in
            // rawResult.
            result.forEach((key, value) -> projected.put(String.valueOf(key), value));
            Object nested = result.get("rawResult");
            // Follows the rawResult chain to any depth, adding only keys not yet present; {rows:1,
            // rawResult:{rows:2, sql:"q"}} keeps rows 1 and gains sql "q".
            while (nested instanceof Map<?, ?> raw) {
                raw.forEach((key, value) -> {
                    String name = String.valueOf(key);
                    if (!"rawResult".equals(name) && !projected.containsKey(name)) {
                        projected.put(name, value);
                    }
                });
                nested = raw.get("rawResult");
            }
            // cost_breakdown is copied to cost only when cost is absent, and must happen before
            // cost_breakdown is removed below.
            if (!projected.containsKey("cost") && projected.containsKey("cost_breakdown")) {
                projected.put("cost", projected.get("cost_breakdown"));
            }
            // A nested result map is projected the same way.
            if (projected.get("result") instanceof Map<?, ?> wrapped) {
                projected.put("result", projectToolResultContent(toolName, wrapped));
            }
            projected.keySet().removeAll(Set.of(
                    "rawResult", "queryResult", "display", "cost_breakdown", "logviewUrl"));
            // Map equality decides whether anything changed, letting projectToolResults keep the
            // original message when flattening had no effect.
            return projected.equals(result) ? content : projected;
        }
        // A renderUI result with a spec is replaced wholesale: {spec:{components:[a,b,c]},
        // vizTitle:"T", x:1} becomes {rendered:true, vizTitle:"T", componentCount:3}; a non-map
        // spec yields no componentCount, and a non-list components yields 0.
        if ("renderUI".equals(toolName) && result.containsKey("spec")) {
            Map<String, Object> projected = new LinkedHashMap<>();
            projected.put("rendered", true);
            if (result.containsKey("vizTitle")) projected.put("vizTitle", result.get("vizTitle"));
            if (result.get("spec") instanceof Map<?, ?> spec) {
                Object components = spec.get("components");
                projected.put("componentCount", components instanceof List<?> list ? list.size() : 0);
            }
            return projected;
        }
        // Keep all other fields, but drop the raw queryResult copy.
        if (result.containsKey("queryResult")) {
            Map<String, Object> projected = new LinkedHashMap<>();
            result.forEach((key, value) -> {
                if (!"queryResult".equals(key)) projected.put(String.valueOf(key), value);
            });
            return projected;
        }
        return content;
    }

    /**
     * 图片缓存 → data-URL 构造。对多图保留原顺序;解析失败的图片跳过,不注入 image_url。
     */
    private List<LlmContentBlock> buildImageParts(List<ContentBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) return List.of();
        // Allocated lazily so the no-image case returns the shared immutable empty list.
        List<LlmContentBlock> parts = null;
        for (ContentBlock block : blocks) {
            if (!(block instanceof ContentBlock.Image img)) continue;
            String dataUrl = imageDataUrlCache.resolve(img);
            // A null resolve drops only that image; later images are still resolved and kept in
            // order.
            if (dataUrl == null) {
                log.info("[LlmHistoryMessageBuilder] image {} unresolvable, degrade to text-only",
                        img.fileId());
                continue;
            }
            if (parts == null) parts = new ArrayList<>(2);
            parts.add(LlmContentBlock.image(dataUrl));
        }
        return parts == null ? List.of() : parts;
    }

    /**
     * 把 tail 的**最后一个**非 image_url block 打上 EPHEMERAL 断点.
     *
     * <p>user 消息实际形状是 {@code [image_url*, text]},text 在 image 之后,因此标注尾文本,
     * image_url 永远不带 cache hint. 全 image 的消息不标注;无 block 形式时退化为 message 级 cache hint.
     */
    private static LlmMessage markTailBlockCached(LlmMessage msg) {
        List<LlmContentBlock> blocks = msg.contentBlocks();
        if (blocks == null || blocks.isEmpty()) {
            // text-form user 消息 — 退化为 message 级 cache_hint
            return msg.withCacheHint(com.mivelor.server.agent.llm.message.CacheHint.EPHEMERAL);
        }
        // 找最后一个非 image_url block;整段全 image 则不注入断点
        int tailTextIdx = -1;
        for (int i = blocks.size() - 1; i >= 0; i--) {
            // Blocks are matched by type string, so any block that isn't image_url can take the
            // hint, not just text.
            if (!"image_url".equals(blocks.get(i).type())) {
                tailTextIdx = i;
                break;
            }
        }
        if (tailTextIdx < 0) return msg;
        List<LlmContentBlock> marked = new ArrayList<>(blocks);
        marked.set(tailTextIdx,
                marked.get(tailTextIdx).withCacheHint(com.mivelor.server.agent.llm.message.CacheHint.EPHEMERAL));
        // Rebuilt field by field with the message-level cacheHint kept, since only the block list
        // changes.
        return new LlmMessage(msg.role(), msg.content(), marked, msg.toolCalls(),
                msg.toolCallId(), msg.name(), msg.cacheHint());
    }

    /**
     * Joins Text blocks with newlines and turns each ToolUse into a ToolCall whose id is made
     * unique across the whole history through the shared seen set; other block types are ignored.
     */
    private LlmMessage buildAssistantMessage(Message msg, Set<String> seenIds) {
        StringBuilder text = new StringBuilder();
        List<LLMClient.ToolCall> toolCalls = new ArrayList<>();
        for (ContentBlock block : msg.blocks()) {
            if (block instanceof ContentBlock.Text t) {
                if (text.length() > 0) text.append('\n');
                text.append(t.text());
            } else if (block instanceof ContentBlock.ToolUse tu) {
                String id = ensureUniqueToolCallId(resolveToolCallId(tu), seenIds);
                String args = serializeArgs(tu.input());
                toolCalls.add(new LLMClient.ToolCall(id, tu.name(), args));
            }
        }
        String content = text.length() > 0 ? text.toString() : "";
        if (!toolCalls.isEmpty()) {
            // With tool calls the text may be empty; without them an empty assistant turn is sent
            // as the literal "(empty)" rather than blank.
            return LlmMessage.assistantWithToolCalls(content.isEmpty() ? "" : content, toolCalls);
        }
        return LlmMessage.assistant(content.isEmpty() ? "(empty)" : content);
    }

    private Set<String> collectToolResultIds(List<Message> messages) {
        Set<String> ids = new HashSet<>();
        for (Message msg : messages) {
            // Only tool-role messages count, and results with a null toolUseId are ignored.
            if (!"tool".equals(msg.role()) || msg.blocks() == null) continue;
            for (ContentBlock block : msg.blocks()) {
                if (block instanceof ContentBlock.ToolResult tr && tr.toolUseId() != null) {
                    ids.add(tr.toolUseId());
                }
            }
        }
        return ids;
    }

    /**
     * Synthesizes an error result for every tool call of the assistant message that has no
     * tool result anywhere in the history, keeping the assistant(tool_calls) -> tool(result)
     * pairing intact. Returns whether any result was added.
     */
    private boolean appendMissingToolResults(List<LlmMessage> out, LlmMessage assistantMsg,
                                             Set<String> satisfiedToolResultIds) {
        // The ids checked are the ones as sent, after duplicate renaming in buildAssistantMessage.
        if (assistantMsg.toolCalls() == null || assistantMsg.toolCalls().isEmpty()) return false;
        boolean added = false;
        for (LLMClient.ToolCall tc : assistantMsg.toolCalls()) {
            String id = tc.getId();
            if (id == null || satisfiedToolResultIds.contains(id)) continue;
            log.info("[LlmHistoryMessageBuilder] synthesize result for dangling tool_call id={} name={}",
                    id, tc.getFunction() != null ? tc.getFunction().getName() : null);
            out.add(LlmMessage.tool(id, DANGLING_TOOL_CALL_RESULT));
            // Marking the id satisfied prevents a second synthesized result for the same id.
            satisfiedToolResultIds.add(id);
            added = true;
        }
        return added;
    }

    private LlmMessage buildToolMessage(Message msg, Map<String, String> toolIdToName) {
        for (ContentBlock block : msg.blocks()) {
            if (block instanceof ContentBlock.ToolResult tr) {
                // provider request integrity:
                // role=tool 必须紧跟合法 assistant(tool_calls).
                // 若 toolUseId 不在此前的 assistant 消息里,丢弃该消息避免 API 报错.
                if (tr.toolUseId() != null && !toolIdToName.containsKey(tr.toolUseId())) {
                    log.debug("[LlmHistoryMessageBuilder] drop orphan tool_result id={} " +
                            "(no matching assistant tool_call)", tr.toolUseId());
                    return null;
                }
                Object content = tr.content();
                // Null content becomes "(empty)", strings pass through, anything else is
                // JSON-serialized with toString as the fallback; an error result {code:1} becomes
                // "[error] {"code":1}".
                String text = content == null ? "(empty)"
                        : content instanceof String s ? s : safeJson(content);
                if (tr.isError()) {
                    // 注入前缀让模型识别错误结果
                    text = "[error] " + text;
                }
                return LlmMessage.tool(tr.toolUseId(), text);
            }
        }
        return null; // 空 tool Message,忽略
    }

    // ========================================================================
    // 内部辅助
    // ========================================================================

    private String resolveToolCallId(ContentBlock.ToolUse tu) {
        String id = tu.id();
        // A null or blank id gets "tu_" plus the first 8 characters of a random UUID, so the same
        // history projected twice yields different ids.
        if (id != null && !id.isBlank()) return id;
        // 兜底:ToolUse 缺 id 字段时合成一个随机 id
        return "tu_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * 对整段历史中的 toolCall id 去重,防止历史 session 数据里 id 冲突导致
     * LLM 侧配对混乱(多个 tool_calls 同 id 会让下一条 tool result 错位).
     */
    private String ensureUniqueToolCallId(String candidate, Set<String> seen) {
        // Set.add returning true means first sighting; otherwise suffixes from 2 upward are tried
        // until one is free, so "a" seen a second time becomes "a-dup-2" and a third time
        // "a-dup-3".
        if (seen.add(candidate)) return candidate;
        int dupCounter = 2;
        String unique;
        do {
            unique = candidate + "-dup-" + (dupCounter++);
        } while (!seen.add(unique));
        log.warn("[LlmHistoryMessageBuilder] duplicate toolCallId: '{}' → '{}'", candidate, unique);
        return unique;
    }

    private String serializeArgs(Map<String, Object> args) {
        // Null or empty arguments, and any serialization failure, produce "{}".
        if (args == null || args.isEmpty()) return "{}";
        try {
            String json = objectMapper.writeValueAsString(args);
            // Example: a 20,000-char JSON exceeds 16,000, so every string value over 2000 chars is
            // cut down; the reduced output is returned without a second length check.
            if (json.length() <= ARGS_MAX_CHARS) return json;
            // 超长:对大字段截断重序列化
            Map<String, Object> reduced = truncateLargeValues(args, ARGS_MAX_CHARS);
            return objectMapper.writeValueAsString(reduced);
        } catch (JsonProcessingException e) {
            log.warn("[LlmHistoryMessageBuilder] args serialize fail, fallback: {}", e.getMessage());
            return "{}";
        }
    }

    /** 对 Map 中超过 {@link #FIELD_TRUNCATE_THRESHOLD} 的 String value 截断为摘要 */
    @SuppressWarnings("unchecked")
    private Map<String, Object> truncateLargeValues(Map<String, Object> map, int budget) {
        // Recurses into nested maps but leaves lists as they are; LinkedHashMap keeps key order,
        // and a 3000-char string becomes its first 500 chars plus "...(3000 chars, truncated)".
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object val = entry.getValue();
            if (val instanceof String s && s.length() > FIELD_TRUNCATE_THRESHOLD) {
                result.put(entry.getKey(), s.substring(0, 500) + "...(" + s.length() + " chars, truncated)");
            } else if (val instanceof Map<?, ?> m) {
                result.put(entry.getKey(), truncateLargeValues((Map<String, Object>) m, budget));
            } else {
                result.put(entry.getKey(), val);
            }
        }
        return result;
    }

    private String safeJson(Object o) {
        try {
            return objectMapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            // On serialization failure the object's toString is used instead of throwing.
            return String.valueOf(o);
        }
    }

    private static String extractText(List<ContentBlock> blocks) {
        // Returns "" for null or empty blocks; non-text blocks are skipped.
        if (blocks == null || blocks.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (ContentBlock b : blocks) {
            if (b instanceof ContentBlock.Text t) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(t.text());
            }
        }
        return sb.toString();
    }
}
