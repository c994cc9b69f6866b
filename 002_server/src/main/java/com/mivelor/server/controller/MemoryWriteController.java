/*
 * Lets a console user add a long-term fact or soft-delete one, always under one fixed owner.
 * Saving first checks the memory switch, then validates subject, predicate and object, builds the
 * key "subject.predicate", parses tags and hands everything to MemoryService. Deleting builds the
 * key the same way from trimmed request parameters and asks the semantic store to soft-delete it.
 * Because both paths use the same owner and key form, a fact saved with a subject and predicate is
 * removed with that same pair.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.agentic.memory.context.MemoryService;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.memory.SqliteSemanticMemoryStore;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * MaxQuery 记忆写入/删除 REST 接口。
 * <p>面向 "用户在控制台新增长期事实 / 删除过时事实" 的场景。
 *
 * <p>写入链路：{@link MemoryService#persistSemantic(String, String, String, Set, String)}；
 * 删除链路：{@link SqliteSemanticMemoryStore#softDelete(String, String)}。
 */
@RestController
@RequestMapping("/api/memory")
public class MemoryWriteController {

    private static final Logger log = LoggerFactory.getLogger(MemoryWriteController.class);

    /** owner 固定为本机用户标识。 */
    private static final String DEFAULT_OWNER = "local-user";

    private final MemoryService memoryService;
    private final SqliteSemanticMemoryStore semanticStore;
    private final AgentAdvancedConfig advancedConfig;

    public MemoryWriteController(MemoryService memoryService,
                                 SqliteSemanticMemoryStore semanticStore,
                                 AgentAdvancedConfig advancedConfig) {
        this.memoryService = memoryService;
        this.semanticStore = semanticStore;
        this.advancedConfig = advancedConfig;
    }

    /**
     * 写入一条长期事实。
     * <p>body: {"subject":"user","predicate":"prefers_lang","object":"zh-CN","source":"manual","tags":["preference"]}
     */
    @PostMapping("/save")
    public ResponseEntity<Map<String, Object>> save(@RequestBody Map<String, Object> body) {
        // A null config skips the gate and the save proceeds. Disabled memory answers 403. Only
        // save is gated; remove has no such check.
        if (advancedConfig != null && !advancedConfig.isMemoryEnabled()) {
            return ResponseEntity.status(403).body(Map.of(
                "success", false,
                "error", "记忆开关已关闭（AI 高级设置 → memory）。开启后才能保存记忆。"));
        }
        String subject = trimOrBlank(body.get("subject"));
        String predicate = trimOrBlank(body.get("predicate"));
        // Object is not trimmed and must be a JSON string. A number or boolean becomes "" and is
        // then rejected as blank.
        String object = body.get("object") instanceof String s ? s : "";
        if (subject.isBlank() || predicate.isBlank() || object.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "error", "subject / predicate / object 均不能为空"));
        }
        String source = trimOrBlank(body.get("source"));
        // A missing, blank or literal "null" source falls back to "manual".
        if (source.isBlank()) source = "manual";
        // For example, subject "user" and predicate "prefers_lang" give the key
        // "user.prefers_lang". Both parts are already trimmed by trimOrBlank.
        String key = subject + "." + predicate;
        // Tags may arrive as a JSON list or a comma-separated string; see parseTags.
        Set<String> tags = parseTags(body.get("tags"));
        try {
            memoryService.persistSemantic(DEFAULT_OWNER, key, object, tags, source);
        } catch (Exception e) {
            // The failure is logged with the key, and the caller gets 500 with the exception
            // message.
            log.warn("[MemoryWrite] persistSemantic failed key={}: {}", key, e.getMessage());
            return ResponseEntity.internalServerError().body(Map.of("success", false, "error", e.getMessage()));
        }
        // LinkedHashMap keeps the response fields in insertion order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("key", key);
        out.put("ownerId", DEFAULT_OWNER);
        out.put("source", source);
        return ResponseEntity.ok(out);
    }

    /**
     * 软删除一条事实；硬删除见 MemoryAdminController。
     */
    @DeleteMapping("/save")
    public ResponseEntity<Map<String, Object>> remove(@RequestParam("subject") String subject,
                                          @RequestParam("predicate") String predicate) {
        // Spring already requires both parameters; this check turns empty or whitespace-only
        // values into a 400.
        if (subject == null || subject.isBlank() || predicate == null || predicate.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false, "error", "subject / predicate 不能为空"));
        }
        // Trimming here matches the trimmed key built by save, so " user " and "user" address the
        // same fact.
        String key = subject.trim() + "." + predicate.trim();
        boolean removed;
        try {
            removed = semanticStore.softDelete(DEFAULT_OWNER, key);
        } catch (Exception e) {
            log.warn("[MemoryWrite] softDelete failed key={}: {}", key, e.getMessage());
            return ResponseEntity.internalServerError().body(Map.of("success", false, "error", e.getMessage()));
        }
        // success is false when the store reports that no row changed, for example when the key
        // does not exist.
        return ResponseEntity.ok(Map.of("success", removed, "key", key, "mode", "soft"));
    }

    /* ------------------------------------------------------------------
     * 辅助方法
     * ------------------------------------------------------------------ */

    private static String trimOrBlank(Object obj) {
        // Turns any value into trimmed text via String.valueOf. The literal text "null" counts as
        // blank, so " null " becomes "".
        if (obj == null) return "";
        String s = String.valueOf(obj).trim();
        return s.equals("null") ? "" : s;
    }

    /**
     * A list keeps its non-blank elements, trimmed. A string is split on commas, so "a, b,,a"
     * gives {a, b}. Duplicates collapse and first-seen order is kept. Any other type, or a blank
     * string, gives an empty immutable set.
     */
    private static Set<String> parseTags(Object raw) {
        if (raw == null) return Set.of();
        if (raw instanceof List<?> list) {
            Set<String> out = new LinkedHashSet<>();
            for (Object o : list) {
                if (o != null && !o.toString().isBlank()) out.add(o.toString().trim());
            }
            return out;
        }
        if (raw instanceof String s && !s.isBlank()) {
            Set<String> out = new LinkedHashSet<>();
            for (String t : s.split(",")) {
                if (!t.isBlank()) out.add(t.trim());
            }
            return out;
        }
        return Set.of();
    }
}
