/*
 * Exposes one agent skill that routes an "action" argument to five handlers. Four handlers save,
 * list, search and delete semantic memory facts in the memory service, and read pages through
 * knowledge-base chunk text. execute runs before every handler: it rejects null arguments, and
 * when the config is present with memory disabled it refuses every action. Memory calls always use
 * one fixed owner id, and facts are keyed "subject.predicate", so saving the same pair again
 * replaces the earlier value. Search returns memory and knowledge-base hits side by side, and the
 * kbId, relPath and contentHash on each knowledge-base hit are the inputs read needs to continue
 * that text.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.memory.context.MemoryService;
import com.aliyun.odps.agentic.memory.context.SemanticMemoryEntry;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.knowledge.KnowledgeBaseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 记忆 + 知识库统一入口（skill: {@code memoryKnowledge}）。记忆 CRUD 按 key upsert 去重；
 * 本地知识库只做检索与按 contentHash 续读原文，不经本 skill 写入。
 */
@Component
public class ManageMemorySkill implements Skill {

    public static final String NAME = "memoryKnowledge";
    private static final Logger log = LoggerFactory.getLogger(ManageMemorySkill.class);

    /**
     * Every memory service call passes this owner id, so save, list, search and delete all act on
     * one shared set of facts; the AgentContext given to execute is never consulted.
     */
    private static final String DEFAULT_OWNER = "local-user";
    /**
     * Upper bound for list page size; doList clamps the requested limit into 1..50.
     */
    private static final int LIST_LIMIT_CAP = 50;
    /**
     * Upper bound for search result count; the same clamped topK is sent to both memory recall and
     * knowledge-base search, so one search can return up to 20 items.
     */
    private static final int SEARCH_TOPK_CAP = 10;
    /**
     * The default equals the cap, so a read without a limit returns the largest allowed slice of
     * 2000 characters.
     */
    private static final int READ_LIMIT_DEFAULT = 2000;
    private static final int READ_LIMIT_CAP = 2000;
    /**
     * doRead trims contentHash and then checks it against this pattern: exactly 12 hex characters
     * in either case, with no prefix.
     */
    private static final Pattern CONTENT_HASH_PATTERN = Pattern.compile("^[0-9a-fA-F]{12}$");
    /**
     * Optional position fields of a knowledge-base hit; copyNonNullFields copies only the ones
     * present, so an absent position never shows up as a null entry in search output.
     */
    private static final List<String> KB_LOCATION_FIELDS = List.of(
            "headerPath", "pageStart", "pageEnd", "slideNo", "paraIndex",
            "lineStart", "lineEnd", "blockKind", "assetId");

    private final MemoryService memoryService;
    private final AgentAdvancedConfig advancedConfig;
    private final KnowledgeBaseService knowledgeBaseService; // 可空（无 KB 时 action=search 只走 memory）

    /**
     * Leaves the knowledge-base service null, which makes list type=bases and read fail and limits
     * search to memory hits.
     */
    public ManageMemorySkill(MemoryService memoryService, AgentAdvancedConfig advancedConfig) {
        this(memoryService, advancedConfig, null);
    }

    /**
     * Both the config and the knowledge-base service are optional beans and may arrive as null;
     * with a null config the memory switch check in execute is skipped and all actions run.
     */
    @Autowired
    public ManageMemorySkill(MemoryService memoryService,
            @Autowired(required = false) AgentAdvancedConfig advancedConfig,
            @Autowired(required = false) KnowledgeBaseService knowledgeBaseService) {
        this.memoryService = memoryService;
        this.advancedConfig = advancedConfig;
        this.knowledgeBaseService = knowledgeBaseService;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        // This text is what the model reads to pick arguments; the caps it states (50, 10, 2000)
        // and the 300-character preview match the constants and the cut in doSearch, so change
        // them together.
        return "Semantic memory CRUD + local knowledge-base retrieval (unified surface). "
                + "USE search (not webSearch) when the user asks about content in their local knowledge "
                + "bases / folders / documents (e.g. '查一下知识库', 'XX文档里怎么说的', '根据公司材料…'). "
                + "save: subject+predicate+object (upsert by subject.predicate key); "
                + "list: type=facts (default, offset/limit≤50) | type=bases (knowledge bases with status); "
                + "search: query, topK≤10, scope=all|memory|<kbName>|<kb1,kb2> (default all = memory + all ready KBs, "
                + "merged with source labels memory:<key> / kb:<name>:<path>#<contentHash>); KB hits carry full evidence in entries.content, message is only a 300-character preview; "
                + "read: continue reading a search hit with its kbId, relPath, 12-hex contentHash and offset/limit (default/max 2000 "
                + "characters); if hasMore, call read again with returned nextOffset; "
                + "delete: key (or subject+predicate), permanent, only when user explicitly asks to forget. "
                + "KB content derives from files — never write to a KB via this tool; build/refresh/delete KB is UI-driven.";
    }

    @Override
    public SkillParameter[] getParameters() {
        // Only action is required; offset and limit are shared by list (page position and size)
        // and read (character offset and count), and each handler parses them differently.
        return new SkillParameter[]{
                new SkillParameter("action", "string", "save | list | search | read | delete", true),
                new SkillParameter("subject", "string", "Fact subject; with predicate forms the key", false),
                new SkillParameter("predicate", "string", "Fact predicate; with subject forms the key", false),
                new SkillParameter("object", "string", "[save] Fact value", false),
                new SkillParameter("scope", "string", "[search] all|memory|<kbName>|<kb1,kb2> (default all)", false),
                new SkillParameter("type", "string", "[list] facts (default) | bases (knowledge base list)", false),
                new SkillParameter("source", "string", "[save] Source label (default: manual)", false),
                new SkillParameter("tags", "array", "[save] Tag list", false),
                new SkillParameter("offset", "number", "[list] Pagination offset (default 0); [read] 0-based character offset (default 0)", false),
                new SkillParameter("limit", "number", "[list] Page size (default 20, max 50); [read] character count (default 2000, max 2000)", false),
                new SkillParameter("query", "string", "[search] Retrieval query", false),
                new SkillParameter("topK", "number", "[search] Result count (default 5, max 10)", false),
                new SkillParameter("kbId", "string", "[read] Knowledge-base id from a search hit", false),
                new SkillParameter("relPath", "string", "[read] Relative source path from a search hit", false),
                new SkillParameter("contentHash",
                        "string",
                        "[read] 12-hex content hash from a search hit",
                        false),
                new SkillParameter("key", "string", "[delete] Exact key from list output", false),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        if (args == null) return SkillResult.failure("missing arguments");
        // 高级开关：记忆。关时拒绝所有 action。
        if (advancedConfig != null && !advancedConfig.isMemoryEnabled()) {
            return SkillResult.failure("记忆开关已关闭（AI 高级设置 → memory）。开启后才能使用记忆。");
        }
        // Trimming and root-locale lower-casing let " SAVE " dispatch to save; a missing action
        // becomes an empty string and ends in the unknown-action failure.
        String action = SkillArgUtils.asString(args.get("action"), "").toLowerCase(Locale.ROOT).trim();
        return switch (action) {
            case "save" -> doSave(args);
            case "list" -> doList(args);
            case "search" -> doSearch(args);
            case "read" -> doRead(args);
            case "delete" -> doDelete(args);
            default -> SkillResult.failure("unknown action: '" + action
                    + "' — legal actions: save | list | search | read | delete");
        };
    }

    // ---------------- save ----------------
    private SkillResult doSave(Map<String, Object> args) {
        String subject = SkillArgUtils.asString(args.get("subject"), "");
        String predicate = SkillArgUtils.asString(args.get("predicate"), "");
        String object = SkillArgUtils.asString(args.get("object"), "");
        // isBlank rejects whitespace-only values before any trimming, so "  " never reaches the
        // key or the stored object.
        if (subject.isBlank() || predicate.isBlank() || object.isBlank()) {
            return SkillResult.failure("save 需要 subject / predicate / object 均不能为空");
        }
        // Unlike subject, predicate and object, source is stored untrimmed.
        String source = SkillArgUtils.asString(args.get("source"), "manual");
        // Trimmed parts are joined with a dot, e.g. subject " user " and predicate "likes " give
        // "user.likes"; doDelete builds the key the same way so the pair finds this fact again.
        String key = subject.trim() + "." + predicate.trim();
        Set<String> tags = parseTags(args.get("tags"));
        try {
            // 写时去重：persistSemantic 按 key upsert，相同 key 自动覆盖（取代旧事实）
            memoryService.persistSemantic(DEFAULT_OWNER, key, object.trim(), tags, source);
        } catch (Exception e) {
            // Service exceptions become a failure result carrying the exception message instead of
            // escaping execute.
            return SkillResult.failure("persistSemantic failed: " + e.getMessage());
        }
        return SkillResult.success("已保存：" + key,
                Map.of("key", key, "ownerId", DEFAULT_OWNER, "source", source));
    }

    // ---------------- list ----------------
    private SkillResult doList(Map<String, Object> args) {
        // Only the exact value "bases" after trim and lower-casing lists knowledge bases; "Bases"
        // works, but any other value such as "xyz" falls through to fact listing.
        String type = SkillArgUtils.asString(args.get("type"), "facts")
                .toLowerCase(Locale.ROOT).trim();
        // type=bases：列知识库（名称+状态+规模）。
        if ("bases".equals(type)) {
            if (knowledgeBaseService == null) {
                return SkillResult.failure("知识库服务不可用");
            }
            // Each base is read as a loose map: name, status, stats.documents and
            // progress.done/total are looked up by key and printed as they are.
            List<Map<String, Object>> bases = knowledgeBaseService.listBases();
            StringBuilder sb = new StringBuilder("知识空间 " + bases.size() + " 个：\n");
            for (Map<String, Object> b : bases) {
                Object stats = b.get("stats");
                Object progress = b.get("progress");
                // String.valueOf turns a missing status into "null", which reaches the default
                // "待同步" label.
                String status = String.valueOf(b.get("status"));
                // 状态枚举映射为用户可读标签：
                //   READY=已同步 / CREATING,BUILDING=同步中 / PAUSED=同步已暂停 / DELETING=正在删除 /
                //   DEGRADED=来源位置不可用 / FAILED=同步失败 / 其余=待同步
                String statusLabel = switch (status) {
                    case "READY" -> "已同步";
                    case "CREATING", "BUILDING" -> "同步中";
                    case "PAUSED" -> "同步已暂停";
                    case "DELETING" -> "正在删除";
                    case "DEGRADED" -> "来源位置不可用";
                    case "FAILED" -> "同步失败";
                    default -> "待同步";
                };
                sb.append("- ").append(b.get("name")).append(" · ").append(statusLabel);
                // Counts are appended only when stats is a map; progress such as "（3/10）" is shown
                // only while status is BUILDING or CREATING.
                if (stats instanceof Map<?, ?> st) {
                    sb.append(" · ").append(st.get("documents")).append(" 个来源");
                }
                if (("BUILDING".equals(status) || "CREATING".equals(status))
                        && progress instanceof Map<?, ?> pg) {
                    sb.append("（").append(pg.get("done")).append("/").append(pg.get("total")).append("）");
                }
                sb.append('\n');
            }
            // With no bases, the header already built in sb is dropped and a hint is returned
            // instead, still as a success with count 0.
            return SkillResult.success(bases.isEmpty()
                            ? "（暂无知识库，可在 Memory 面板添加）" : sb.toString().trim(),
                    Map.of("count", bases.size(), "bases", bases));
        }
        // offset goes to the service as given, with no clamping or negative check.
        int offset = SkillArgUtils.asInt(args.get("offset"), 0);
        int limit = SkillArgUtils.asInt(args.get("limit"), 20);
        // Clamps the page size, e.g. 0 becomes 1 and 200 becomes 50.
        limit = Math.max(1, Math.min(limit, LIST_LIMIT_CAP));
        List<SemanticMemoryEntry> entries;
        try {
            entries = memoryService.listSemantic(DEFAULT_OWNER, offset, limit);
        } catch (Exception e) {
            return SkillResult.failure("listSemantic failed: " + e.getMessage());
        }
        // An empty page is a success, not a failure, so paging past the end simply reports no
        // memories.
        if (entries.isEmpty()) {
            return SkillResult.success("当前没有已保存的记忆。", Map.of("count", 0, "entries", List.of()));
        }
        StringBuilder sb = new StringBuilder("已保存 " + entries.size() + " 条记忆：\n");
        List<Map<String, Object>> items = new ArrayList<>();
        for (SemanticMemoryEntry e : entries) {
            sb.append("- ").append(e.key()).append(" = ").append(e.value()).append('\n');
            // Map.of rejects null values, so an entry whose key, value or updatedAt is null makes
            // this line throw.
            items.add(Map.of("key", e.key(), "value", e.value(), "updatedAt", e.updatedAt()));
        }
        return SkillResult.success(sb.toString().trim(),
                Map.of("count", entries.size(), "entries", items, "offset", offset, "limit", limit));
    }

    // ---------------- search（memory + KB 统一） ----------------
    private SkillResult doSearch(Map<String, Object> args) {
        String query = SkillArgUtils.asString(args.get("query"), "");
        if (query.isBlank()) return SkillResult.failure("search 需要 query 不能为空");
        int topK = SkillArgUtils.asInt(args.get("topK"), 5);
        // Clamps the result count, e.g. 0 becomes 1 and 25 becomes 10.
        topK = Math.max(1, Math.min(topK, SEARCH_TOPK_CAP));
        // The scope match below is case-sensitive after trim, so "ALL" or "Memory" is treated as a
        // knowledge-base name and skips memory recall.
        String scope = SkillArgUtils.asString(args.get("scope"), "all").trim();
        // all / memory → 查记忆;纯 kbName 范围 → 只查该知识库(不扫记忆事实)。
        boolean includeMemory = scope.isEmpty() || "all".equals(scope) || "memory".equals(scope);
        // 记忆命中
        List<SemanticMemoryEntry> entries = List.of();
        if (includeMemory) {
            try {
                // A memory recall failure aborts the whole search, whereas a knowledge-base
                // failure below only drops the knowledge-base hits.
                entries = memoryService.recallSemantic(DEFAULT_OWNER, query.trim(), topK);
            } catch (Exception e) {
                return SkillResult.failure("recallSemantic failed: " + e.getMessage());
            }
        }
        // 知识库命中（KB 不可用/失败不阻断整体返回）
        List<Map<String, Object>> kbHits = List.of();
        // Every scope other than "memory", including "all", empty and comma-separated names, is
        // passed unchanged to the knowledge-base service to interpret.
        if (!"memory".equals(scope) && knowledgeBaseService != null) {
            try {
                kbHits = knowledgeBaseService.search(query.trim(), scope, topK);
            } catch (Exception e) {
                // kbHits stays empty here, so the search continues and returns memory hits alone.
                log.warn("[manageMemory] KB search failed: {}", e.getMessage());
            }
        }
        // 记忆与知识库只做并联候选返回；不进行重排、融合或裁剪。
        if (entries.isEmpty() && kbHits.isEmpty()) {
            // The empty result is still a success; its message tells the model to report no hits
            // rather than make up content or sources.
            return SkillResult.success("没有找到与「" + query.trim()
                    + "」相关的内容。请如实告知用户记忆与知识库均未命中;不要凭自有知识编造内容或来源。",
                    Map.of("count", 0, "entries", List.of(), "query", query.trim()));
        }

        StringBuilder sb = new StringBuilder();
        // message 仅提供预览；完整证据通过 entries.content 返回。
        List<Map<String, Object>> items = new ArrayList<>();
        if (!entries.isEmpty()) {
            sb.append("记忆 ").append(entries.size()).append(" 条：\n");
            for (SemanticMemoryEntry e : entries) {
                sb.append("- memory:").append(e.key()).append(" = ").append(e.value()).append('\n');
                // Memory items use Map.of, so a null key, value or relevance score throws here
                // just as it does in doList.
                items.add(Map.of("source", "memory", "key", e.key(), "value", e.value(),
                        "relevance", e.relevanceScore()));
            }
        }
        if (!kbHits.isEmpty()) {
            sb.append("知识库命中 ").append(kbHits.size())
                    .append(" 条（以下来源可核验,回答时引用 kb: 标签）:\n");
            for (Map<String, Object> h : kbHits) {
                // The label joins kbName, relPath and contentHash, e.g.
                // "kb:Docs:a/b.md#0123abcd4567"; a missing field prints as "null".
                String label = "kb:" + h.get("kbName") + ":" + h.get("relPath")
                        + "#" + h.get("contentHash");
                String content = String.valueOf(h.get("content"));
                // The preview keeps at most 300 characters, e.g. a 450-character hit shows its
                // first 300 plus "…", and newlines become spaces so each hit stays on two message
                // lines; the full text goes into the item.
                String summary = content.length() > 300
                        ? content.substring(0, 300) + "…"
                        : content;
                sb.append("- ").append(label).append("\n  ")
                        .append(summary.replace("\n", " ")).append('\n');
                // A LinkedHashMap keeps the field order and, unlike Map.of, accepts hit fields
                // that are null.
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("source", "kb");
                item.put("label", label);
                item.put("kbId", h.get("kbId"));
                item.put("kbName", h.get("kbName"));
                item.put("relPath", h.get("relPath"));
                item.put("fileName", h.get("fileName"));
                item.put("chunkId", h.get("chunkId"));
                item.put("contentHash", h.get("contentHash"));
                item.put("chunkIndex", h.get("chunkIndex"));
                item.put("content", content);
                copyNonNullFields(h, item, KB_LOCATION_FIELDS);
                items.add(item);
            }
        }
        // count is the number of memory hits plus knowledge-base hits; items list the memory hits
        // first.
        return SkillResult.success(sb.toString().trim(),
                Map.of("count", entries.size() + kbHits.size(), "entries", items, "query", query.trim()));
    }

    private SkillResult doRead(Map<String, Object> args) {
        // Each value must be an actual String; a number or list for kbId, relPath or contentHash
        // fails here. Because the method returns on failure, the pattern variables stay in scope
        // below.
        if (!(args.get("kbId") instanceof String kbId) || kbId.isBlank()
                || !(args.get("relPath") instanceof String relPath) || relPath.isBlank()
                || !(args.get("contentHash") instanceof String contentHash) || contentHash.isBlank()) {
            return SkillResult.failure("read 需要 kbId / relPath / contentHash 均为非空字符串（使用 search 返回值）");
        }
        // Only kbId and contentHash are trimmed; relPath goes to readChunk exactly as supplied.
        kbId = kbId.trim();
        contentHash = contentHash.trim();
        if (!CONTENT_HASH_PATTERN.matcher(contentHash).matches()) {
            return SkillResult.failure("read 的 contentHash 必须是 12 位十六进制字符串（使用 search 返回值）");
        }
        int offset;
        int limit;
        try {
            // A strict parser is used here instead of SkillArgUtils.asInt, so a malformed offset
            // or limit fails the call instead of silently taking the default.
            offset = integerArgument(args.get("offset"), 0, "offset");
            limit = integerArgument(args.get("limit"), READ_LIMIT_DEFAULT, "limit");
        } catch (IllegalArgumentException e) {
            return SkillResult.failure("read 参数非法：" + e.getMessage());
        }
        if (offset < 0) return SkillResult.failure("read 参数非法：offset 必须 >= 0");
        // A limit must fall in 1..2000; for example, 0 and 2001 are both rejected before the
        // service is called.
        if (limit <= 0 || limit > READ_LIMIT_CAP) {
            return SkillResult.failure("read 参数非法：limit 必须在 1 到 " + READ_LIMIT_CAP + " 之间");
        }
        // This check runs after argument validation, so bad arguments are reported even when no
        // knowledge base is configured.
        if (knowledgeBaseService == null) return SkillResult.failure("知识库服务不可用，无法续读原文");
        Map<String, Object> chunk;
        try {
            chunk = knowledgeBaseService.readChunk(kbId, relPath, contentHash, offset, limit);
        } catch (IllegalArgumentException e) {
            return SkillResult.failure("read 参数非法：" + e.getMessage());
        } catch (Exception e) {
            log.warn("[manageMemory] KB read failed: {}", e.getMessage());
            return SkillResult.failure("知识库续读失败：" + e.getMessage());
        }
        // A null chunk means the hash no longer matches the stored source, and the message tells
        // the model to search again.
        if (chunk == null) {
            return SkillResult.failure("当前 contentHash 无法匹配或知识库来源已改变；请重新 search 获取最新来源后再 read。");
        }
        // The chunk map is returned as the data unchanged, including the hasMore and nextOffset
        // fields the caller follows to read on.
        return SkillResult.success("已读取 " + relPath + " 的原文片段（offset=" + offset
                + "，请按 hasMore/nextOffset 继续读取）。", chunk);
    }

    // ---------------- delete ----------------
    private SkillResult doDelete(Map<String, Object> args) {
        // 接受 key（list 输出里的精确 key），或从 subject+predicate 重组。不做任何"语义匹配"：删除必须明确。
        String key = SkillArgUtils.asString(args.get("key"), "").trim();
        // An explicit key takes precedence; subject and predicate are used only when key is blank
        // and both are non-blank.
        if (key.isBlank()) {
            String subject = SkillArgUtils.asString(args.get("subject"), "").trim();
            String predicate = SkillArgUtils.asString(args.get("predicate"), "").trim();
            if (!subject.isBlank() && !predicate.isBlank()) {
                key = subject + "." + predicate;
            }
        }
        if (key.isBlank()) return SkillResult.failure("delete 需要 key（list 输出里的键）或 subject+predicate");
        boolean removed;
        try {
            removed = memoryService.deleteSemantic(DEFAULT_OWNER, key);
        } catch (Exception e) {
            return SkillResult.failure("deleteSemantic failed: " + e.getMessage());
        }
        // A false return from the service, meaning no such key, is reported as a failure.
        if (!removed) return SkillResult.failure("记忆不存在：" + key + "（先 list 确认 key 拼写）");
        return SkillResult.success("已删除：" + key, Map.of("key", key, "deleted", true));
    }

    /**
     * Returns the default for null. A Number must be finite, whole and within int range, e.g. 12.0
     * gives 12 while 12.5 or 3e10 throws. A String must be an optional minus and digits after
     * trimming, so "+5" and "1.0" are rejected, and a digit string beyond int range such as
     * "99999999999" throws the out-of-range message.
     */
    private static int integerArgument(Object raw, int defaultValue, String name) {
        if (raw == null) return defaultValue;
        if (raw instanceof Number number) {
            double value = number.doubleValue();
            if (!Double.isFinite(value) || value != Math.rint(value)
                    || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(name + " 必须是整数");
            }
            return (int) value;
        }
        if (raw instanceof String text && text.trim().matches("-?\\d+")) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
                throw new IllegalArgumentException(name + " 超出整数范围");
            }
        }
        throw new IllegalArgumentException(name + " 必须是整数");
    }

    /**
     * Copies only the listed fields that have non-null values; fields missing from source are left
     * out of target rather than stored as null.
     */
    private static void copyNonNullFields(Map<String, Object> source,
                                          Map<String, Object> target,
                                          List<String> fields) {
        for (String field : fields) {
            Object value = source.get(field);
            if (value != null) target.put(field, value);
        }
    }

    /**
     * Accepts a list, whose elements are converted with toString, or a comma-separated string;
     * values are trimmed, blanks and nulls are dropped, duplicates collapse and first-seen order
     * is kept, e.g. "a, b,,a" gives [a, b]. Any other type gives an empty set.
     */
    private static Set<String> parseTags(Object raw) {
        if (raw == null) return Set.of();
        if (raw instanceof List<?> list) {
            Set<String> out = new LinkedHashSet<>();
            for (Object o : list) if (o != null && !o.toString().isBlank()) out.add(o.toString().trim());
            return out;
        }
        if (raw instanceof String s && !s.isBlank()) {
            Set<String> out = new LinkedHashSet<>();
            for (String t : s.split(",")) if (!t.isBlank()) out.add(t.trim());
            return out;
        }
        return Set.of();
    }
}
