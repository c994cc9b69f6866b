/*
 * Exposes REST endpoints that compile and regenerate semantic packs, add or remove tables, and
 * read the compiled runtime index, the pack list, a single pack's detail and suggested prompts.
 * Build and edit requests read loosely typed JSON maps and pass them to the knowledge service.
 * They copy the fields of the result record into an ordered payload, and any exception becomes an
 * error response. Read requests use the runtime index from the repository first, then fall back to
 * pack directories in the workspace, which count only when a .compile_ok marker exists. Parsing is
 * tolerant: values pass through stringValue, so absent keys become empty strings, and entries of
 * an unexpected shape are skipped rather than rejected.
 */
package com.mivelor.server.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 语义包平台控制器
 * 提供语义包构建、编译、查询等 REST API
 */
@RestController
@RequestMapping("/api/v1/semantic")
public class SemanticPlatformController {

    private static final Logger log = LoggerFactory.getLogger(SemanticPlatformController.class);

    private final SemanticRuntimeRepository runtimeRepository;
    private final SemanticKnowledgeService knowledgeService;
    private final WorkspaceService workspaceService;
    /**
     * Parses pack.json and the component files during the filesystem fallback, and serializes
     * documents in writeComponentFile.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final SessionManager agentSessionManager;

    /**
     * As the single constructor, Spring uses it to inject all four collaborators; none is checked
     * for null here.
     */
    public SemanticPlatformController(SemanticRuntimeRepository runtimeRepository,
                                      SemanticKnowledgeService knowledgeService,
                                      WorkspaceService workspaceService,
                                      SessionManager agentSessionManager) {
        this.runtimeRepository = runtimeRepository;
        this.knowledgeService = knowledgeService;
        this.workspaceService = workspaceService;
        this.agentSessionManager = agentSessionManager;
    }

    // =====================================================================
    // Pack 操作
    // =====================================================================

    /**
     * GET /api/v1/semantic/packs - 列出所有语义包
     */
    @GetMapping("/packs")
    public ApiResponse<Map<String, Object>> listPacks() {
        // Listing merges runtime index entries with compiled filesystem packs; see
        // listAvailableDomains.
        return listAvailableDomains();
    }

    /**
     * GET /api/v1/semantic/packs/{domain} - 获取语义包详情
     */
    @GetMapping("/packs/{domain}")
    public ApiResponse<Map<String, Object>> getPackDetail(@PathVariable String domain) {
        // Lookup matches ids ignoring case and falls back to the workspace pack directory; see
        // getDomainDetail.
        return getDomainDetail(domain);
    }

    /**
     * POST /api/v1/semantic/build/compile - 执行编译
     */
    @PostMapping("/build/compile")
    public ApiResponse<Map<String, Object>> compile(@RequestBody Map<String, Object> request) {
        // A missing domain becomes an empty string, not null, and is not rejected here, so compile
        // receives it as an empty string.
        String domain = stringValue(request.get("domain"));
        // Only a JSON boolean true enables allDomains; the string "true", the number 1 or an
        // absent key all leave it false.
        boolean allDomains = request.get("allDomains") instanceof Boolean b && b;

        try {
            SemanticKnowledgeService.CompileResult result = knowledgeService.compile(domain, allDomains);

            // A result that is not compiled becomes an error whose message joins every error with
            // "; ", e.g. errors [a, b] give "...: a; b". Warnings are reported only on success.
            if (!result.compiled()) {
                return ApiResponse.error("语义编译失败: " + String.join("; ", result.errors()));
            }

            // LinkedHashMap keeps the key order of the serialized response stable.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("runtimeIndexPath", result.runtimeIndexPath());
            payload.put("validationReportPath", result.validationReportPath());
            payload.put("domains", result.domains());
            payload.put("warnings", result.warnings());
            return ApiResponse.ok(payload, "语义编译成功");
        } catch (Exception e) {
            // The full stack trace goes to the log, while the client sees only the exception
            // message.
            log.error("[SemanticPlatform] Compile failed", e);
            return ApiResponse.error("语义编译失败: " + e.getMessage());
        }
    }

    // =====================================================================
    // Regenerate - 生成语义包标准文件
    // =====================================================================

    /**
     * POST /api/v1/semantic/build/regenerate - 生成/重新生成语义包标准文件
     */
    @PostMapping("/build/regenerate")
    public ApiResponse<Map<String, Object>> regenerate(@RequestBody Map<String, Object> request) {
        // connectionId, project and domain arrive as empty strings when absent; no required-field
        // check happens before the service call.
        String connectionId = stringValue(request.get("connectionId"));
        String project = stringValue(request.get("project"));
        String domain = stringValue(request.get("domain"));
        boolean useAiSuggestions = request.get("useAiSuggestions") instanceof Boolean b && b;

        try {
            // Unlike compile, no result flag is checked: any returned result counts as success,
            // and only an exception yields an error.
            SemanticKnowledgeService.RegenerateResult result = knowledgeService.regenerate(
                connectionId, project, domain, useAiSuggestions);

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domain", result.domain());
            payload.put("suggestionsBasePath", result.suggestionsBasePath());
            payload.put("generatedFiles", result.generatedFiles());
            payload.put("aiEnhanced", result.aiEnhanced());
            payload.put("notes", result.notes());
            return ApiResponse.ok(payload, "语义候选生成成功");
        } catch (Exception e) {
            log.error("[SemanticPlatform] Regenerate failed", e);
            return ApiResponse.error("语义候选生成失败: " + e.getMessage());
        }
    }

    // =====================================================================
    // Runtime / 运行时索引
    // =====================================================================

    /**
     * GET /api/v1/semantic/runtime/index - 获取运行时索引
     */
    @GetMapping("/runtime/index")
    public ApiResponse<Map<String, Object>> getRuntimeIndex() {
        try {
            Map<String, Object> index = runtimeRepository.loadRuntimeIndex();
            // A null map and an empty map both mean nothing has been compiled yet, so the client
            // is told to compile first instead of receiving an empty index.
            if (index == null || index.isEmpty()) {
                return ApiResponse.error("运行时索引不存在，请先执行编译");
            }
            return ApiResponse.ok(index);
        } catch (Exception e) {
            log.error("[SemanticPlatform] Failed to load runtime index", e);
            return ApiResponse.error("加载运行时索引失败: " + e.getMessage());
        }
    }

    /**
     * GET /api/v1/semantic/runtime/suggested-prompts
     * 返回各语义包 playbooks 中的推荐 Prompts，按 domain / scenario 分组。
     * 扫描顺序：runtime index 优先，再扫描文件系统中已编译的 published/enhanced 语义包补充。
     */
    @GetMapping("/runtime/suggested-prompts")
    public ApiResponse<Map<String, Object>> getSuggestedPrompts(
            @RequestParam(required = false) List<String> domains) {
        try {
            // Filter ids are lowercased once so that later comparisons ignore case; a null filter,
            // from a missing or empty domains parameter, admits every domain.
            Set<String> domainFilter = domains != null && !domains.isEmpty()
                    ? new HashSet<>(domains.stream().map(String::toLowerCase).toList())
                    : null;

            List<Map<String, Object>> resultDomains = new ArrayList<>();
            // Holds the lowercased ids of runtime domains that produced at least one scenario; a
            // runtime domain with no prompts is not recorded, so the filesystem pass may still add
            // it from its pack directory.
            Set<String> coveredDomainIds = new LinkedHashSet<>();

            // 1. 从 runtime index 获取 domain
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            if (runtimeIndex != null && !runtimeIndex.isEmpty()) {
                Object domainsObj = runtimeIndex.get("domains");
                if (domainsObj instanceof List<?>) {
                    List<?> domainsList = (List<?>) domainsObj;
                    for (Object domainObj : domainsList) {
                        if (domainObj instanceof Map<?, ?>) {
                            // Non-map entries are skipped; runtime entries are taken without any
                            // packStatus check, unlike the filesystem pass below.
                            Map<String, Object> domain = (Map<String, Object>) domainObj;
                            String domainId = stringValue(domain.get("domain"));
                            if (domainFilter != null && !domainFilter.contains(domainId.toLowerCase())) continue;

                            // 从 playbooks 提取 prompts
                            List<Map<String, Object>> scenarios = extractScenariosFromDomainMap(domain);
                            if (!scenarios.isEmpty()) {
                                Map<String, Object> resultDomain = new LinkedHashMap<>();
                                resultDomain.put("domainId", domainId);
                                resultDomain.put("domainName", stringValue(domain.get("packName")));
                                resultDomain.put("scenarios", scenarios);
                                resultDomains.add(resultDomain);
                                coveredDomainIds.add(domainId.toLowerCase());
                            }
                        }
                    }
                }
            }

            // 2. 扫描文件系统中已编译的 published/enhanced 语义包（补充 runtime index 未覆盖的）
            try {
                // The fallback scan has its own try, so a failure here drops only the
                // supplementary domains: a warning is logged and the runtime domains already
                // collected are still returned.
                List<String> availableDomains = knowledgeService.listAvailableDomains();
                for (String domainId : availableDomains) {
                    // Runtime domains take precedence: an id already covered, compared in
                    // lowercase, is not loaded again from disk.
                    if (coveredDomainIds.contains(domainId.toLowerCase())) continue;
                    if (domainFilter != null && !domainFilter.contains(domainId.toLowerCase())) continue;

                    // This returns null when the .compile_ok marker or pack.json is missing or any
                    // file fails to parse, and such domains are skipped.
                    Map<String, Object> domainData = loadDomainFromFileSystem(domainId);
                    if (domainData == null) continue;
                    String packStatus = stringValue(domainData.get("packStatus"));
                    // Only packs whose pack.json status is exactly published or enhanced
                    // contribute prompts; any other or missing status is skipped.
                    if (!"published".equals(packStatus) && !"enhanced".equals(packStatus)) continue;

                    // The filesystem map holds playbooks.json's scenarios list under the playbooks
                    // key, which is the key extractScenariosFromDomainMap reads.
                    List<Map<String, Object>> scenarios = extractScenariosFromDomainMap(domainData);
                    if (!scenarios.isEmpty()) {
                        Map<String, Object> resultDomain = new LinkedHashMap<>();
                        resultDomain.put("domainId", domainId);
                        resultDomain.put("domainName", stringValue(domainData.get("packName")));
                        resultDomain.put("scenarios", scenarios);
                        resultDomains.add(resultDomain);
                    }
                }
            } catch (Exception e) {
                log.warn("[SemanticPlatform] Failed to scan filesystem for fallback domains: {}", e.getMessage());
            }

            // Runtime domains come first, in index order, followed by filesystem domains in the
            // order the service lists them.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domains", resultDomains);
            return ApiResponse.ok(payload);
        } catch (Exception e) {
            log.error("[SemanticPlatform] Failed to get suggested prompts", e);
            return ApiResponse.error("获取推荐 Prompts 失败: " + e.getMessage());
        }
    }

    /**
     * 从 domain map 数据中提取 scenarios（playbooks + fallbackPrompts/suggestedPrompts）
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> extractScenariosFromDomainMap(Map<String, Object> domain) {
        // Returns an empty immutable list when playbooks is absent or is not a list, so callers
        // need only an isEmpty check.
        Object playbooksObj = domain.get("playbooks");
        if (!(playbooksObj instanceof List<?>)) return List.of();
        List<?> playbooksList = (List<?>) playbooksObj;
        List<Map<String, Object>> scenarios = new ArrayList<>();
        for (Object playbookObj : playbooksList) {
            if (!(playbookObj instanceof Map<?, ?>)) continue;
            Map<String, Object> playbook = (Map<String, Object>) playbookObj;
            // A missing id or name becomes an empty string in the scenario rather than null.
            String scenarioId = stringValue(playbook.get("id"));
            String scenarioName = stringValue(playbook.get("name"));

            // 优先 suggestedPrompts，fallback 到 fallbackPrompts
            Object promptsObj = playbook.get("suggestedPrompts");
            // suggestedPrompts is used only when it is a non-empty list, otherwise fallbackPrompts
            // is tried. A non-empty suggestedPrompts whose entries all lack text does not fall
            // back, and the playbook ends up with no prompts.
            if (!(promptsObj instanceof List<?>) || ((List<?>) promptsObj).isEmpty()) {
                promptsObj = playbook.get("fallbackPrompts");
            }
            List<Map<String, Object>> prompts = extractPrompts(promptsObj);

            // Playbooks without usable prompts are dropped, so every scenario returned holds at
            // least one prompt.
            if (!prompts.isEmpty()) {
                Map<String, Object> scenario = new LinkedHashMap<>();
                scenario.put("scenarioId", scenarioId);
                scenario.put("scenarioName", scenarioName);
                scenario.put("prompts", prompts);
                scenarios.add(scenario);
            }
        }
        return scenarios;
    }

    // =====================================================================
    // Domain/Packs 查询
    // =====================================================================

    /**
     * GET /api/v1/semantic/packs - 列出所有可用语义域
     */
    private ApiResponse<Map<String, Object>> listAvailableDomains() {
        try {
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            List<Map<String, Object>> simplifiedDomains = new ArrayList<>();
            // Stores runtime ids exactly as written, so the filesystem pass skips a directory only
            // when its name matches with the same case.
            Set<String> runtimeDomainIds = new HashSet<>();

            if (runtimeIndex != null && !runtimeIndex.isEmpty()) {
                Object domainsObj = runtimeIndex.get("domains");
                if (domainsObj instanceof List<?>) {
                    List<?> domainsList = (List<?>) domainsObj;
                    for (Object domainMap : domainsList) {
                        if (domainMap instanceof Map<?, ?>) {
                            Map<String, Object> domain = (Map<String, Object>) domainMap;
                            Map<String, Object> simplified = new LinkedHashMap<>();
                            String domainId = stringValue(domain.get("domain"));
                            simplified.put("id", domainId);
                            simplified.put("name", stringValue(domain.get("packName")));
                            simplified.put("description", stringValue(domain.get("description")));
                            String status = stringValue(domain.get("packStatus"));
                            // An empty or missing packStatus is reported as user; runtime entries
                            // are listed whatever their status.
                            simplified.put("status", status != null && !status.isEmpty() ? status : "user");
                            simplifiedDomains.add(simplified);
                            runtimeDomainIds.add(domainId);
                        }
                    }
                }
            }

            // 文件系统回退：扫描已编译的 domain 目录，包含不在 runtime index 中的 domain
            try {
                // A failing filesystem scan must not fail the listing: its errors are logged at
                // debug level and the runtime entries are still returned.
                List<String> fsDomains = knowledgeService.listAvailableDomains();
                for (String fsDomain : fsDomains) {
                    if (runtimeDomainIds.contains(fsDomain)) continue;
                    // 检查是否已编译成功
                    if (!isDomainCompileOk(fsDomain)) continue;
                    Map<String, Object> fallback = new LinkedHashMap<>();
                    fallback.put("id", fsDomain);
                    try {
                        // pack.json supplies the name, description and status; a missing, blank or
                        // unparsable file skips the domain, as does any status other than
                        // published or enhanced.
                        String packPath = WorkspaceKnowledgePaths.semanticDomainPath(fsDomain) + "/pack.json";
                        String packContent = workspaceService.readFile(packPath);
                        if (packContent != null && !packContent.isBlank()) {
                            Map<String, Object> pack = objectMapper.readValue(packContent, new TypeReference<Map<String, Object>>() {});
                            String status = stringValue(pack.get("status"));
                            // 只暴露 published/enhanced 状态
                            if (!"published".equals(status) && !"enhanced".equals(status)) continue;
                            // The directory name is used when pack.json has no name key; a name
                            // key present with a null value instead gives an empty string through
                            // stringValue.
                            fallback.put("name", stringValue(pack.getOrDefault("name", fsDomain)));
                            fallback.put("description", stringValue(pack.getOrDefault("description", "")));
                            fallback.put("status", status);
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                    // Reached only after every check above passes, since each failure path
                    // continues to the next domain.
                    simplifiedDomains.add(fallback);
                }
            } catch (Exception e) {
                log.debug("[SemanticPlatform] Filesystem fallback failed: {}", e.getMessage());
            }

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domains", simplifiedDomains);
            // count always equals the size of the domains list.
            payload.put("count", simplifiedDomains.size());
            return ApiResponse.ok(payload);
        } catch (Exception e) {
            log.error("[SemanticPlatform] Failed to list domains", e);
            return ApiResponse.error("获取语义包列表失败: " + e.getMessage());
        }
    }

    /**
     * 检查语义包编译状态：只有 .compile_ok 存在才表示该包已编译成功
     */
    private boolean isDomainCompileOk(String domainId) {
        try {
            // Only the marker's presence matters: a non-null read means the file exists, and its
            // content is ignored. Any exception while reading counts as not compiled.
            String markerPath = WorkspaceKnowledgePaths.semanticDomainPath(domainId) + "/.compile_ok";
            return workspaceService.readFile(markerPath) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从文件系统加载已编译的 domain（当 runtime index 没有该 domain 时的 fallback）
     */
    private Map<String, Object> loadDomainFromFileSystem(String domainId) {
        try {
            // The same marker rule as in listing applies, so an uncompiled directory never yields
            // a detail or prompts.
            if (!isDomainCompileOk(domainId)) return null;
            String domainPath = WorkspaceKnowledgePaths.semanticDomainPath(domainId);
            // 读取 pack.json 获取完整信息
            String packContent = workspaceService.readFile(domainPath + "/pack.json");
            if (packContent == null || packContent.isBlank()) return null;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("domain", domainId);
            Map<String, Object> pack = objectMapper.readValue(packContent, new TypeReference<Map<String, Object>>() {});
            // packName is preferred, and name is used only when packName is null.
            result.put("packName", pack.get("packName") != null ? pack.get("packName") : pack.get("name"));
            result.put("description", pack.get("description"));
            result.put("packStatus", pack.get("status"));
            result.put("keywords", pack.get("keywords"));
            result.put("defaultTables", pack.get("defaultTables"));
            result.put("defaultMetrics", pack.get("defaultMetrics"));
            result.put("defaultDimensions", pack.get("defaultDimensions"));

            // 读取 domain 目录下的组件文件
            String[][] componentFiles = {
                {"terms.json", "terms"},
                {"entities.json", "entities"},
                {"metrics.json", "metrics"},
                {"joins.json", "joins"},
                {"verified-queries.json", "verifiedQueries"},
                {"playbooks.json", "playbooks"},
                {"checks.json", "checks"}
            };
            // Each pair maps a file name to its key in the result; most files keep their list
            // under that same key, but verified-queries.json keeps it under queries and
            // playbooks.json under scenarios. For example, playbooks.json {scenarios: [...]} ends
            // up as result.playbooks.
            for (String[] cf : componentFiles) {
                // Missing or blank component files are skipped, but a parse error in any one file
                // aborts the whole load, which then returns null through the outer catch.
                String content = workspaceService.readFile(domainPath + "/" + cf[0]);
                if (content != null && !content.isBlank()) {
                    Map<String, Object> doc = objectMapper.readValue(content, new TypeReference<Map<String, Object>>() {});
                    String listKey = switch (cf[0]) {
                        case "verified-queries.json" -> "queries";
                        case "playbooks.json" -> "scenarios";
                        default -> cf[1];
                    };
                    // A file without its list key leaves that result key unset rather than null.
                    if (doc.get(listKey) != null) {
                        result.put(cf[1], doc.get(listKey));
                    }
                    // entities.json 可能还含 interfaces
                    if ("entities.json".equals(cf[0]) && doc.get("interfaces") != null) {
                        // The interfaces list from entities.json is copied through alongside
                        // entities.
                        result.put("interfaces", doc.get("interfaces"));
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // Logged only at debug level, because callers treat a null result as a normal
            // not-found outcome.
            log.debug("[SemanticPlatform] loadDomainFromFileSystem failed for {}: {}", domainId, e.getMessage());
            return null;
        }
    }

    /**
     * GET /api/v1/semantic/packs/{domain} - 获取域详情
     */
    private ApiResponse<Map<String, Object>> getDomainDetail(String domain) {
        // A null or blank id is rejected before the index is loaded.
        if (domain == null || domain.isBlank()) {
            return ApiResponse.error("参数 domain 不能为空");
        }

        try {
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            // Unlike listing, a missing runtime index stops here with an error and the filesystem
            // fallback is not tried.
            if (runtimeIndex == null || runtimeIndex.isEmpty()) {
                return ApiResponse.error("运行时索引不存在，请先执行编译");
            }

            Object domainsObj = runtimeIndex.get("domains");

            // Handle List format
            if (domainsObj instanceof List<?>) {
                List<?> domainsList = (List<?>) domainsObj;
                for (Object item : domainsList) {
                    if (item instanceof Map<?, ?>) {
                        Map<String, Object> domainMap = (Map<String, Object>) item;
                        Object domainId = domainMap.get("domain");
                        // Matches the domain field ignoring case, so /packs/Sales finds an entry
                        // whose domain is sales; the first matching entry wins.
                        if (domainId != null && (domainId.toString().equalsIgnoreCase(domain) || domainId.toString().equals(domain))) {
                            return ApiResponse.ok(domainMap);
                        }
                    }
                }
                // runtime index 没找到，回退到文件系统
                Map<String, Object> fallbackResult = loadDomainFromFileSystem(domain);
                if (fallbackResult != null) return ApiResponse.ok(fallbackResult);
                return ApiResponse.error("域不存在: " + domain);
            }

            // Handle Map format
            if (!(domainsObj instanceof Map<?, ?>)) {
                // A domains value that is neither a list nor a map, including a missing key, is
                // reported as a format error without a filesystem attempt.
                return ApiResponse.error("运行时索引格式错误");
            }
            Map<?, ?> domainsMap = (Map<?, ?>) domainsObj;
            // In the keyed-map form, the lowercased id is tried first and then the exact id, e.g.
            // a key Sales requested as Sales misses on sales and then hits on Sales.
            Object domainData = domainsMap.get(domain.toLowerCase());
            if (domainData == null) {
                domainData = domainsMap.get(domain);
            }
            // A found value that is not a map is treated as not found and falls through to the
            // filesystem.
            if (domainData instanceof Map<?, ?>) {
                return ApiResponse.ok((Map<String, Object>) domainData);
            }
            // runtime index 没找到，回退到文件系统
            Map<String, Object> fallbackResult = loadDomainFromFileSystem(domain);
            if (fallbackResult != null) return ApiResponse.ok(fallbackResult);
            return ApiResponse.error("域不存在: " + domain);
        } catch (Exception e) {
            log.error("[SemanticPlatform] Failed to get domain detail", e);
            return ApiResponse.error("获取域详情失败: " + e.getMessage());
        }
    }


    /**
     * POST /api/v1/semantic/build/add-tables - 将新表添加到已有语义包
     */
    @PostMapping("/build/add-tables")
    public ApiResponse<Map<String, Object>> addTablesToDomain(@RequestBody Map<String, Object> request) {
        String domain = stringValue(request.get("domain"));
        // Expects tables as a JSON array of table names.
        @SuppressWarnings("unchecked")
        List<String> tables = (List<String>) request.get("tables");
        boolean useAiEnhancement = request.get("useAiEnhancement") instanceof Boolean b && b;
        String connectionId = stringValue(request.get("connectionId"));
        String project = stringValue(request.get("project"));

        // stringValue never returns null, so isEmpty covers both a missing domain and an empty
        // one.
        if (domain.isEmpty()) {
            return ApiResponse.error("domain is required");
        }
        if (tables == null || tables.isEmpty()) {
            return ApiResponse.error("tables is required");
        }

        try {
            SemanticKnowledgeService.AddTablesResult result =
                knowledgeService.addTablesToDomain(domain, tables, useAiEnhancement, connectionId, project);

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domain", result.domain());
            payload.put("addedTables", result.addedTables());
            payload.put("newEntities", result.newEntities());
            payload.put("newMetrics", result.newMetrics());
            payload.put("newJoins", result.newJoins());
            payload.put("newTerms", result.newTerms());
            payload.put("warnings", result.warnings());
            payload.put("message", result.message());
            // The message counts the tables the service reports as added, which need not equal the
            // number requested.
            return ApiResponse.ok(payload, "成功添加 " + result.addedTables().size() + " 个表");
        } catch (Exception e) {
            log.error("[SemanticPlatform] Add tables failed", e);
            return ApiResponse.error("添加表失败: " + e.getMessage());
        }
    }

    /**
     * POST /api/v1/semantic/build/remove-table - 从语义包中移除表
     */
    @PostMapping("/build/remove-table")
    public ApiResponse<Map<String, Object>> removeTableFromDomain(@RequestBody Map<String, Object> request) {
        String domain = stringValue(request.get("domain"));
        String table = stringValue(request.get("table"));

        // As with add-tables, a missing field and an empty string are both rejected through
        // isEmpty.
        if (domain.isEmpty()) {
            return ApiResponse.error("domain is required");
        }
        if (table.isEmpty()) {
            return ApiResponse.error("table is required");
        }

        try {
            SemanticKnowledgeService.RemoveTableResult result =
                knowledgeService.removeTableFromDomain(domain, table);

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domain", result.domain());
            payload.put("removedTable", result.removedTable());
            payload.put("success", result.success());
            payload.put("removedEntities", result.removedEntities());
            payload.put("removedMetrics", result.removedMetrics());
            payload.put("removedJoins", result.removedJoins());
            payload.put("affectedPlaybooks", result.affectedPlaybooks());
            payload.put("message", result.message());

            // A removal that affects playbooks is still a success, but the message then reports
            // how many scenarios are affected instead of a plain confirmation.
            if (result.success()) {
                if (!result.affectedPlaybooks().isEmpty()) {
                    return ApiResponse.ok(payload, "表已移除，但 " + result.affectedPlaybooks().size() + " 个场景受影响");
                }
                return ApiResponse.ok(payload, "表已成功移除");
            } else {
                // A failure reported by the service returns the service's own message and drops
                // the payload.
                return ApiResponse.error(result.message());
            }
        } catch (Exception e) {
            log.error("[SemanticPlatform] Remove table failed", e);
            return ApiResponse.error("移除表失败: " + e.getMessage());
        }
    }


    // =====================================================================
    // 辅助方法
    // =====================================================================

    private void writeComponentFile(String domainPath, String fileName, Object data,
                                    ObjectMapper mapper, List<String> writtenFiles)
                                    throws Exception {
        // This overload passes no wrapper key, so list data is wrapped under the default items
        // key.
        writeComponentFile(domainPath, fileName, data, mapper, writtenFiles, null);
    }

    private void writeComponentFile(String domainPath, String fileName, Object data,
                                    ObjectMapper mapper, List<String> writtenFiles,
                                    String wrapperKey) throws Exception {
        // Null data writes nothing and records no file.
        if (data == null) return;

        // data 可能是 List 或 Map
        Map<String, Object> doc;
        // Maps are written as they are; lists are wrapped as {schemaVersion: 1, wrapperKey or
        // items: list}; any other type is ignored.
        if (data instanceof Map) {
            doc = (Map<String, Object>) data;
        } else if (data instanceof List) {
            // 将 List 包装为 Map，使用语义化的 key 名称
            doc = new LinkedHashMap<>();
            doc.put("schemaVersion", 1);
            doc.put(wrapperKey != null ? wrapperKey : "items", data);
        } else {
            return;
        }

        String filePath = domainPath + "/" + fileName;
        // Writes pretty-printed JSON to domainPath/fileName through the workspace service.
        workspaceService.writeFile(filePath, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(doc));
        // The file name is recorded only after writeFile returns, so writtenFiles lists completed
        // writes; an exception from writing propagates to the caller.
        writtenFiles.add(fileName);
    }

    private List<Map<String, Object>> extractPrompts(Object promptsObj) {
        // Each output entry is reduced to a single prompt key, whichever field the input used.
        List<Map<String, Object>> prompts = new ArrayList<>();
        if (promptsObj instanceof List<?>) {
            List<?> promptsList = (List<?>) promptsObj;
            for (Object promptObj : promptsList) {
                if (promptObj instanceof Map<?, ?>) {
                    Map<String, Object> prompt = (Map<String, Object>) promptObj;
                    String promptText = stringValue(prompt.get("prompt"));
                    // 兼容 fallbackPrompts 使用 "text" 字段的格式
                    if (promptText.isEmpty()) {
                        // prompt takes precedence; text is read only when prompt is missing or
                        // empty.
                        promptText = stringValue(prompt.get("text"));
                    }
                    // Non-map entries and entries with neither field are dropped; Map.of yields an
                    // immutable one-entry map.
                    if (!promptText.isEmpty()) {
                        prompts.add(Map.of("prompt", promptText));
                    }
                }
            }
        }
        return prompts;
    }

    private String stringValue(Object value) {
        // Null becomes an empty string, so callers can use isEmpty and toLowerCase without null
        // checks; other values use String.valueOf, so Boolean true becomes "true".
        return value == null ? "" : String.valueOf(value);
    }


}
