/*
 * Serves HTTP endpoints under /api/v1/semantic for managing semantic domains, each kept as a
 * directory of component files in the workspace. Each domain-scoped request first checks that the
 * domain id is a single directory name. Write routes also refuse built-in domains before handing
 * reads, writes and entry edits to SemanticPackEditService. Results and exceptions become
 * ApiResponse ok or error values instead of propagating. Term, entity and metric routes share
 * three private helpers that differ only by EntryKind, and domain deletion also invalidates the
 * runtime repository and starts a background knowledge recompile.
 */
package com.mivelor.server.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.knowledge.PlaybookCheckRegistry;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.SemanticPackEditService;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 语义域管理 API Controller。
 * <p>
 * - CRUD 操作（terms/entities/metrics）
 * - 创建/删除域
 * - 批量条目操作
 * </p>
 */
@RestController
@RequestMapping("/api/v1/semantic")
public class SemanticDomainController {

    private static final Logger log = LoggerFactory.getLogger(SemanticDomainController.class);

    private final WorkspaceService workspaceService;
    /**
     * Performs all component file access and entry edits; the controller only validates input and
     * shapes responses around its results.
     */
    private final SemanticPackEditService packEdit;
    /**
     * Holds the runtime index; only deleteDomain touches it, invalidating it so a removed domain
     * is not served from cached state.
     */
    private final SemanticRuntimeRepository runtimeRepository;
    private final SemanticKnowledgeService knowledgeService;
    /**
     * Used only by getComponent, to turn a raw JSON component into a map; writes go through
     * packEdit.toPrettyJson instead.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final List<String> COMPONENT_FILES = List.of(
            "pack.json",
            "terms.json",
            "entities.json",
            "metrics.json",
            "joins.json",
            "verified-queries.json",
            "playbooks.json",
            "checks.json",
            "causal-templates.json",
            "instructions.md"
    );

    /**
     * Spring injects the four collaborators through this single constructor.
     */
    public SemanticDomainController(WorkspaceService workspaceService,
                                    SemanticPackEditService packEdit,
                                    SemanticRuntimeRepository runtimeRepository,
                                    SemanticKnowledgeService knowledgeService) {
        this.workspaceService = workspaceService;
        this.packEdit = packEdit;
        this.runtimeRepository = runtimeRepository;
        this.knowledgeService = knowledgeService;
    }

    // ==================== Domain CRUD ====================

    /**
     * 列出所有已安装的域。
     */
    @GetMapping("/domains")
    public ApiResponse<Map<String, Object>> listDomains() {
        try {
            // Every directory reported here becomes one entry in the response, so count below
            // equals the number of listed directories, including those whose pack.json failed to
            // load.
            List<String> domainIds = packEdit.listDomainDirectories();
            List<Map<String, Object>> domains = new ArrayList<>();
            for (String domainId : domainIds) {
                // The inner try keeps one unreadable pack.json from failing the whole listing;
                // that domain is reported with an error field instead of its summary.
                try {
                    Map<String, Object> pack = packEdit.loadComponent(domainId, "pack.json");
                    Map<String, Object> summary = new LinkedHashMap<>();
                    summary.put("id", domainId);
                    // Missing pack fields fall back to defaults, e.g. a pack with no name is
                    // listed under its directory id and a pack with no status is shown as active.
                    summary.put("name", pack.getOrDefault("name", domainId));
                    summary.put("description", pack.getOrDefault("description", ""));
                    summary.put("status", pack.getOrDefault("status", "active"));
                    summary.put("starterPackVersion", pack.getOrDefault("starterPackVersion", 0));
                    domains.add(summary);
                } catch (Exception e) {
                    log.warn("[SemanticDomain] Failed to load pack.json for domain: {}", domainId);
                    // This fallback entry carries only id, name and error, so callers must not
                    // expect description, status or starterPackVersion on every element.
                    domains.add(Map.of("id", domainId, "name", domainId, "error", e.getMessage()));
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("domains", domains);
            result.put("count", domains.size());
            return ApiResponse.ok(result);
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to list domains", e);
            return ApiResponse.error("列出语义域失败: " + e.getMessage());
        }
    }

    /**
     * 创建新域。
     */
    @PostMapping("/domains")
    public ApiResponse<Map<String, Object>> createDomain(@RequestBody Map<String, Object> request) {
        // stringValue turns absent fields into empty strings, so the blank check below also covers
        // a missing id.
        String domainId = stringValue(request.get("id"));
        String name = stringValue(request.get("name"));
        String description = stringValue(request.get("description"));
        if (domainId.isBlank()) {
            return ApiResponse.error("域 ID 不能为空");
        }
        // The id becomes a directory name under the semantic root, so anything that is not a
        // single path segment is rejected before any path is built.
        if (!isDomainDirectoryName(domainId)) {
            return ApiResponse.error("无效的域 ID: " + domainId);
        }
        String basePath = WorkspaceKnowledgePaths.semanticDomainPath(domainId);
        // 检查是否已存在
        try {
            // A non-null read means pack.json is already present and creation stops; any exception
            // from the read is treated as the file being absent and creation proceeds.
            String existing = workspaceService.readFile(basePath + "/pack.json");
            if (existing != null) {
                return ApiResponse.error("域已存在: " + domainId);
            }
        } catch (Exception e) {
            // 文件不存在，可以创建
        }

        try {
            // LinkedHashMap keeps insertion order, so the written pack.json lists its keys in the
            // order they are put here.
            Map<String, Object> pack = new LinkedHashMap<>();
            pack.put("schemaVersion", 1);
            pack.put("starterPackVersion", 0);
            pack.put("domain", domainId);
            pack.put("sourceKind", "user_created");
            // A blank name falls back to the id, e.g. id sales with no name is stored with name
            // sales.
            pack.put("name", name.isBlank() ? domainId : name);
            pack.put("description", description);
            pack.put("status", "active");
            pack.put("keywords", Collections.emptyList());
            pack.put("defaultTables", Collections.emptyList());
            pack.put("defaultMetrics", Collections.emptyList());
            pack.put("defaultDimensions", Collections.emptyList());
            pack.put("defaultTimeFields", Collections.emptyList());
            pack.put("tableRegistry", Collections.emptyList());

            // pack.json is written before the other component files, so a failure while creating
            // them leaves a domain whose pack exists; a later create call for the same id is then
            // refused as already existing.
            packEdit.writeComponentRaw(domainId, "pack.json", packEdit.toPrettyJson(pack));
            // Create empty component files
            packEdit.createEmptyComponentFiles(domainId);

            log.info("[SemanticDomain] Created domain: {}", domainId);
            return ApiResponse.ok(pack, "域创建成功");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to create domain: {}", domainId, e);
            return ApiResponse.error("创建域失败: " + e.getMessage());
        }
    }

    /**
     * 删除域（内置域不可删除）。
     */
    @DeleteMapping("/domains/{domainId}")
    public ApiResponse<Map<String, Object>> deleteDomain(@PathVariable String domainId) {
        if (!isDomainDirectoryName(domainId)) {
            return ApiResponse.error("无效的域 ID: " + domainId);
        }
        // Built-in domains are refused before any filesystem call, so their directories are never
        // removed through this route.
        if (packEdit.isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止删除内置域: " + domainId);
        }
        try {
            String basePath = WorkspaceKnowledgePaths.semanticDomainPath(domainId);
            // A false result only logs a warning; the request still succeeds and the cache
            // invalidation and recompile still run.
            boolean deleted = workspaceService.deleteDirectory(basePath);
            if (!deleted) {
                log.warn("[SemanticDomain] Domain directory not found or already deleted: {}", domainId);
            }
            // Invalidation happens synchronously before the response, so lookups after this
            // request no longer see the removed domain in the runtime repository's cached index.
            runtimeRepository.invalidate();
            log.info("[SemanticDomain] Invalidated runtime index cache for domain: {}", domainId);
            
            String deletedDomainId = domainId;
            // runAsync without an executor runs on the common ForkJoin pool; the response returns
            // before the recompile finishes and a recompile failure is only logged, never reported
            // to the caller.
            java.util.concurrent.CompletableFuture.runAsync(() -> {
                try {
                    log.info("[SemanticDomain] Starting async recompile after domain deletion: {}", deletedDomainId);
                    knowledgeService.compile(null, true);
                    log.info("[SemanticDomain] Async recompile completed after domain deletion: {}", deletedDomainId);
                } catch (Exception e) {
                    log.warn("[SemanticDomain] Failed to recompile after delete domain {}: {}", deletedDomainId, e.getMessage());
                }
            });

            log.info("[SemanticDomain] Deleted domain: {}", domainId);
            return ApiResponse.ok(Map.of("id", domainId, "deleted", true), "域已删除");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to delete domain: {}", domainId, e);
            return ApiResponse.error("删除域失败: " + e.getMessage());
        }
    }

    // ==================== Component CRUD ====================

    /**
     * 获取域的某个组件原始内容。
     */
    @GetMapping("/domains/{domainId}/{component}")
    public ApiResponse<Object> getComponent(@PathVariable String domainId,
                                             @PathVariable String component) {
        if (!isDomainDirectoryName(domainId)) {
            return ApiResponse.error("无效的域 ID: " + domainId);
        }
        // The service maps the path segment to a component file name and returns null for
        // unsupported components, which ends the request here.
        String fileName = packEdit.normalizeComponentName(component);
        if (fileName == null) {
            return ApiResponse.error("不支持的组件: " + component);
        }
        try {
            String content = packEdit.loadComponentRaw(domainId, fileName);
            // JSON components are parsed so callers receive a structured object; the top level
            // must be a JSON object or parsing throws and an error is returned.
            if (fileName.endsWith(".json")) {
                Map<String, Object> data = objectMapper.readValue(content,
                        new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                return ApiResponse.ok(data);
            } else {
                // Non-JSON components are returned as text wrapped under a content key, the same
                // shape updateComponent expects in its body.
                return ApiResponse.ok(Map.of("content", content));
            }
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to load component: {}/{}", domainId, component, e);
            return ApiResponse.error("加载组件失败: " + e.getMessage());
        }
    }

    /**
     * 更新域的某个组件（整体覆盖）。
     */
    @PutMapping("/domains/{domainId}/{component}")
    public ApiResponse<Map<String, Object>> updateComponent(@PathVariable String domainId,
                                                             @PathVariable String component,
                                                             @RequestBody Map<String, Object> data) {
        if (!isDomainDirectoryName(domainId)) {
            return ApiResponse.error("无效的域 ID: " + domainId);
        }
        if (packEdit.isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        // Name normalization runs after the built-in check, so a built-in domain is refused even
        // for an unsupported component name.
        String fileName = packEdit.normalizeComponentName(component);
        if (fileName == null) {
            return ApiResponse.error("不支持的组件: " + component);
        }
        try {
            String content;
            // The whole request body replaces the JSON file; fields not sent are not merged from
            // the old content.
            if (fileName.endsWith(".json")) {
                content = packEdit.toPrettyJson(data);
            } else {
                // For non-JSON components only the content field is used; if it is missing the
                // file is overwritten with an empty string.
                content = stringValue(data.get("content"));
            }
            packEdit.writeComponentRaw(domainId, fileName, content);
            log.info("[SemanticDomain] Updated component: {}/{}", domainId, component);
            return ApiResponse.ok(Map.of("domain", domainId, "component", component, "updated", true), "组件已更新");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to update component: {}/{}", domainId, component, e);
            return ApiResponse.error("更新组件失败: " + e.getMessage());
        }
    }

    // ==================== Terms/Entities/Metrics CRUD ====================

    @PostMapping("/domains/{domainId}/terms")
    public ApiResponse<Map<String, Object>> addTerm(@PathVariable String domainId,
                                                     @RequestBody Map<String, Object> term) {
        // Each add, update and delete route below forwards to the shared helper with its own
        // EntryKind, so validation and messages are the same for all three kinds.
        return addEntry(domainId, SemanticPackEditService.EntryKind.TERM, term);
    }

    @PutMapping("/domains/{domainId}/terms/{termId}")
    public ApiResponse<Map<String, Object>> updateTerm(@PathVariable String domainId,
                                                        @PathVariable String termId,
                                                        @RequestBody Map<String, Object> updates) {
        return updateEntry(domainId, SemanticPackEditService.EntryKind.TERM, termId, updates);
    }

    @DeleteMapping("/domains/{domainId}/terms/{termId}")
    public ApiResponse<Map<String, Object>> deleteTerm(@PathVariable String domainId,
                                                        @PathVariable String termId) {
        return deleteEntry(domainId, SemanticPackEditService.EntryKind.TERM, termId);
    }

    @PostMapping("/domains/{domainId}/entities")
    public ApiResponse<Map<String, Object>> addEntity(@PathVariable String domainId,
                                                       @RequestBody Map<String, Object> entity) {
        return addEntry(domainId, SemanticPackEditService.EntryKind.ENTITY, entity);
    }

    @PutMapping("/domains/{domainId}/entities/{entityId}")
    public ApiResponse<Map<String, Object>> updateEntity(@PathVariable String domainId,
                                                          @PathVariable String entityId,
                                                          @RequestBody Map<String, Object> updates) {
        return updateEntry(domainId, SemanticPackEditService.EntryKind.ENTITY, entityId, updates);
    }

    @DeleteMapping("/domains/{domainId}/entities/{entityId}")
    public ApiResponse<Map<String, Object>> deleteEntity(@PathVariable String domainId,
                                                          @PathVariable String entityId) {
        return deleteEntry(domainId, SemanticPackEditService.EntryKind.ENTITY, entityId);
    }

    @PostMapping("/domains/{domainId}/metrics")
    public ApiResponse<Map<String, Object>> addMetric(@PathVariable String domainId,
                                                       @RequestBody Map<String, Object> metric) {
        return addEntry(domainId, SemanticPackEditService.EntryKind.METRIC, metric);
    }

    @PutMapping("/domains/{domainId}/metrics/{metricId}")
    public ApiResponse<Map<String, Object>> updateMetric(@PathVariable String domainId,
                                                          @PathVariable String metricId,
                                                          @RequestBody Map<String, Object> updates) {
        return updateEntry(domainId, SemanticPackEditService.EntryKind.METRIC, metricId, updates);
    }

    @DeleteMapping("/domains/{domainId}/metrics/{metricId}")
    public ApiResponse<Map<String, Object>> deleteMetric(@PathVariable String domainId,
                                                          @PathVariable String metricId) {
        return deleteEntry(domainId, SemanticPackEditService.EntryKind.METRIC, metricId);
    }

    /**
     * 批量追加词条。
     * <p>请求体：{@code {"entries": [{"kind": ..., "entry": {"id": "...", ...}}, ...]}}</p>
     */
    @PostMapping("/domains/{domainId}/entries:batch")
    @SuppressWarnings("unchecked")
    public ApiResponse<Map<String, Object>> batchAddEntries(@PathVariable String domainId,
                                                             @RequestBody Map<String, Object> request) {
        // Every item is validated before anything is written, so one bad item rejects the whole
        // batch and no entry is saved.
        if (!isDomainDirectoryName(domainId)) {
            return ApiResponse.error("无效的域 ID: " + domainId);
        }
        if (packEdit.isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        Object rawEntries = request.get("entries");
        // The pattern match both checks the type and binds rawList; a missing entries key, a
        // non-list value or an empty list all get the same error.
        if (!(rawEntries instanceof List<?> rawList) || rawList.isEmpty()) {
            return ApiResponse.error("entries 不能为空，每项形如 {kind, entry}");
        }
        List<SemanticPackEditService.BatchEntry> batch = new ArrayList<>();
        for (int i = 0; i < rawList.size(); i++) {
            if (!(rawList.get(i) instanceof Map<?, ?> itemMap)) {
                return ApiResponse.error("entries[" + i + "] 必须是对象");
            }
            Map<String, Object> item = (Map<String, Object>) itemMap;
            // String.valueOf turns a missing kind into the text null, which EntryKind.of must
            // reject for the error below to fire.
            SemanticPackEditService.EntryKind kind = SemanticPackEditService.EntryKind.of(
                    String.valueOf(item.get("kind")));
            if (kind == null) {
                return ApiResponse.error("entries[" + i + "].kind 无效，可选: " + SemanticPackEditService.EntryKind.wireNames());
            }
            // The error names the failing index, e.g. a list whose second item has no entry map
            // reports entries[1].entry and saves nothing, not even the first item.
            if (!(item.get("entry") instanceof Map<?, ?> entryMap) || entryMap.isEmpty()) {
                return ApiResponse.error("entries[" + i + "].entry 不能为空");
            }
            batch.add(new SemanticPackEditService.BatchEntry(kind, (Map<String, Object>) entryMap));
        }
        try {
            List<String> fieldWarnings = new ArrayList<>();
            // fieldWarnings is filled by the service during the call and appended to the success
            // message.
            SemanticPackEditService.BatchAddResult r = packEdit.batchAddEntries(domainId, batch, fieldWarnings);
            log.info("[SemanticDomain] Batch added {} entries to domain {}: {}",
                    r.saved().size(), domainId, r.countByKind());
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("added", r.saved().size());
            payload.put("countByKind", r.countByKind());
            payload.put("entries", r.saved());
            return ApiResponse.ok(payload,
                    "已批量添加 " + r.saved().size() + " 条词条" + warningSuffix(fieldWarnings));
        } catch (IllegalArgumentException e) {
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            log.error("[SemanticDomain] Batch add failed for domain: {}", domainId, e);
            return ApiResponse.error("批量添加词条失败: " + e.getMessage());
        }
    }

    // ==================== 通用条目一体路由 ====================

    private ApiResponse<Map<String, Object>> addEntry(String domainId, SemanticPackEditService.EntryKind kind,
                                                       Map<String, Object> entry) {
        // The helpers check the id before the built-in flag, so an invalid id gets the invalid-id
        // error even if it names a built-in domain.
        if (!isDomainDirectoryName(domainId)) {
            return ApiResponse.error("无效的域 ID: " + domainId);
        }
        if (packEdit.isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            List<String> fieldWarnings = new ArrayList<>();
            // The service returns the stored entry, which is sent back as the response body; its
            // id is read from that saved map for the log line.
            Map<String, Object> saved = packEdit.addEntry(domainId, kind, entry, fieldWarnings);
            log.info("[SemanticDomain] Added {} to domain {}: {}", kind.listKey(), domainId,
                    saved.get("id"));
            return ApiResponse.ok(saved, kind.label() + "已添加" + warningSuffix(fieldWarnings));
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to add {} to domain: {}", kind.listKey(), domainId, e);
            return ApiResponse.error("添加" + kind.label() + "失败: " + e.getMessage());
        }
    }

    private ApiResponse<Map<String, Object>> updateEntry(String domainId, SemanticPackEditService.EntryKind kind,
                                                          String id, Map<String, Object> updates) {
        if (!isDomainDirectoryName(domainId)) {
            return ApiResponse.error("无效的域 ID: " + domainId);
        }
        if (packEdit.isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            List<String> fieldWarnings = new ArrayList<>();
            // A false result means no entry of this kind has the given id, and it is reported as
            // not found rather than as a failure.
            if (!packEdit.updateEntry(domainId, kind, id, updates, fieldWarnings)) {
                return ApiResponse.error(kind.label() + "不存在: " + id);
            }
            log.info("[SemanticDomain] Updated {} {} in domain {}", kind.listKey(), id, domainId);
            return ApiResponse.ok(Map.of("id", id, "updated", true),
                    kind.label() + "已更新" + warningSuffix(fieldWarnings));
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to update {}: {}/{}", kind.listKey(), domainId, id, e);
            return ApiResponse.error("更新" + kind.label() + "失败: " + e.getMessage());
        }
    }

    /**
     * Joins warnings into one bracketed suffix, e.g. a and b give （a；b）, while an empty list adds
     * nothing to the message.
     */
    private String warningSuffix(List<String> warnings) {
        return warnings.isEmpty() ? "" : "（" + String.join("；", warnings) + "）";
    }

    private ApiResponse<Map<String, Object>> deleteEntry(String domainId, SemanticPackEditService.EntryKind kind,
                                                          String id) {
        if (!isDomainDirectoryName(domainId)) {
            return ApiResponse.error("无效的域 ID: " + domainId);
        }
        if (packEdit.isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            // As with updates, false from the service means no entry with that id exists for this
            // kind.
            if (!packEdit.deleteEntry(domainId, kind, id)) {
                return ApiResponse.error(kind.label() + "不存在: " + id);
            }
            log.info("[SemanticDomain] Deleted {} {} from domain {}", kind.listKey(), id, domainId);
            return ApiResponse.ok(Map.of("id", id, "deleted", true), kind.label() + "已删除");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to delete {}: {}/{}", kind.listKey(), domainId, id, e);
            return ApiResponse.error("删除" + kind.label() + "失败: " + e.getMessage());
        }
    }

    /**
     * Maps null to an empty string and anything else to its string form, e.g. 42 becomes 42, so
     * callers can test isBlank without a null check.
     */
    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Accepts only a non-blank single path segment: null, blank, . and .. are refused, as are
     * forward slash, backslash and NUL anywhere. For example sales passes and ../x fails on the
     * slash, while a..b passes because only the exact strings . and .. are refused.
     */
    private static boolean isDomainDirectoryName(String domainId) {
        return domainId != null
                && !domainId.isBlank()
                && !".".equals(domainId)
                && !"..".equals(domainId)
                && domainId.indexOf('/') < 0
                && domainId.indexOf('\\') < 0
                && domainId.indexOf('\0') < 0;
    }

    // ==================== Check Definitions ====================

    /**
     * 获取所有可用的 check 定义。
     */
    @GetMapping("/check-definitions")
    public ApiResponse<List<Map<String, Object>>> getCheckDefinitions() {
        try {
            List<Map<String, Object>> definitions = new ArrayList<>();
            // Only ids for which the registry returns a definition are included; a null lookup is
            // skipped silently.
            for (String checkId : com.mivelor.server.knowledge.PlaybookCheckRegistry.knownChecks()) {
                com.mivelor.server.knowledge.PlaybookCheckRegistry.CheckDefinition def = 
                    com.mivelor.server.knowledge.PlaybookCheckRegistry.get(checkId);
                if (def != null) {
                    // Each definition is flattened into an ordered map of id, title, step
                    // description, acceptance criteria and outputs for the response.
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", checkId);
                    map.put("title", def.title());
                    map.put("stepDescription", def.stepDescription());
                    map.put("acceptanceCriteria", def.acceptanceCriteria());
                    map.put("outputs", def.outputs());
                    definitions.add(map);
                }
            }
            return ApiResponse.ok(definitions);
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to get check definitions", e);
            return ApiResponse.error("获取 Check 定义失败: " + e.getMessage());
        }
    }
}
