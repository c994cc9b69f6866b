/*
 * Keeps the per-domain semantic knowledge files in the workspace and turns them into one runtime
 * index. regenerate reads raw table and column metadata, fills rule-based templates, can merge
 * LLM-proposed additions, and writes candidate documents to a timestamped suggestions folder.
 * compile loads each domain's JSON documents, validates them, fills scenario prompts, runs a
 * prompt-coverage check over all collected domains, then writes a validation report and, if no
 * blocking error remains, the runtime index and .compile_ok markers. addTablesToDomain and
 * removeTableFromDomain edit a domain's files directly. Documents travel as mutable maps that
 * helpers edit in place, so step order within each flow matters.
 */
package com.mivelor.server.knowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * All fields are final and set when the bean is built, and no method stores per-call data in a
 * field. One call therefore affects later calls through the workspace files it writes and through
 * runtimeRepository.invalidate after a successful compile.
 */
@Service
public class SemanticKnowledgeService {

    /**
     * Result of regenerate. suggestionsBasePath is the timestamped folder that receives the
     * candidates. generatedFiles lists the nine written paths in write order: eight JSON
     * documents, then review.md. notes record which table source was used and whether the AI merge
     * happened, was skipped, or failed.
     */
    public record RegenerateResult(
            String domain,
            String suggestionsBasePath,
            List<String> generatedFiles,
            boolean aiEnhanced,
            List<String> notes
    ) {}

    /**
     * Result of compile. On success, domains holds only the domains that compiled and errors is
     * empty. On failure, domains echoes the requested targets and errors holds the blocking
     * messages. warnings may be non-empty either way, and also carries user-domain failures that
     * were downgraded.
     */
    public record CompileResult(
            boolean compiled,
            String runtimeIndexPath,
            String validationReportPath,
            List<String> domains,
            List<String> errors,
            List<String> warnings
    ) {}

    private static final Logger log = LoggerFactory.getLogger(SemanticKnowledgeService.class);

    /**
     * Second-resolution, sortable timestamp. It names the suggestions folder in regenerate and
     * fills the runtime index's generatedAt field.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private final WorkspaceService workspaceService;
    private final SemanticRuntimeRepository runtimeRepository;
    private final LLMClient llmClient;
    private final MetadataRefreshService metadataRefreshService;
    /**
     * Uses Jackson's default configuration. Parsed JSON objects become LinkedHashMaps, so key
     * order survives a read-modify-write round trip and feeds computePackVersion
     * deterministically.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The route matcher and the prompt coverage validator are built here rather than injected, and
     * only compileDomains uses them, passing the matcher into the validator.
     */
    private final CompiledRouteMatcher routeMatcher = new CompiledRouteMatcher();
    private final PromptCoverageValidator promptCoverageValidator = new PromptCoverageValidator();

    /**
     * llmClient and metadataRefreshService are null-checked where they are used (regenerate,
     * scenario enrichment, fetchColumnsByTable), so the service still works without them, with
     * rule-only output and warnings.
     */
    public SemanticKnowledgeService(WorkspaceService workspaceService,
                                    SemanticRuntimeRepository runtimeRepository,
                                    LLMClient llmClient,
                                    MetadataRefreshService metadataRefreshService) {
        this.workspaceService = workspaceService;
        this.runtimeRepository = runtimeRepository;
        this.llmClient = llmClient;
        this.metadataRefreshService = metadataRefreshService;
    }

    /**
     * A null table list means the candidate tables are derived from metadata instead of supplied
     * by the user.
     */
    public RegenerateResult regenerate(String connectionId, String project, String domain, boolean useAiSuggestions) {
        return regenerate(connectionId, project, domain, null, useAiSuggestions);
    }

    /**
     * Rejects a blank project but does not check connectionId; a bad connection just yields empty
     * metadata. Missing metadata files do not fail the call. The templates are still written with
     * zero tables and zero observed columns. Only a write failure throws, and nothing under
     * knowledge/semantic/domains is changed here.
     */
    public RegenerateResult regenerate(String connectionId, String project, String domain, List<String> userSelectedTables, boolean useAiSuggestions) {
        if (project == null || project.isBlank()) {
            throw new IllegalArgumentException("project is required");
        }
        // A null or blank domain becomes "". With "", the table heuristic matches every table
        // name, because every string contains the empty string.
        String normalizedDomain = domain == null || domain.isBlank() ? "" : domain.trim();
        String suggestionTs = TS.format(LocalDateTime.now());
        String suggestionsBase = WorkspaceKnowledgePaths.semanticSuggestionsBasePath(normalizedDomain, suggestionTs);
        List<String> notes = new ArrayList<>();

        // loadJsonSilently returns an empty map on any read or parse error, so a missing
        // tables.json or columns.json becomes "no rows" rather than an exception.
        Map<String, Object> metadataTables = loadJsonSilently(WorkspaceKnowledgePaths.metadataBasePath(connectionId, project) + "/raw/tables.json");
        Map<String, Object> metadataColumns = loadJsonSilently(WorkspaceKnowledgePaths.metadataBasePath(connectionId, project) + "/raw/columns.json");
        List<String> selectedTables;
        // User-selected names are used exactly as given. They are not checked against the
        // metadata, and their case is kept in defaultTables, even though column filtering compares
        // case-insensitively.
        if (userSelectedTables != null && !userSelectedTables.isEmpty()) {
            selectedTables = userSelectedTables;
            notes.add("Using user-selected tables: " + String.join(", ", selectedTables));
        } else {
            selectedTables = deriveCandidateTables(metadataTables, normalizedDomain);
            notes.add("Using auto-derived tables based on metadata");
        }
        // Keeps only column rows whose table_name (matched ignoring key and value case) is one of
        // the selected tables. These rows feed observedColumnCount, the AI prompt and review.md.
        List<Map<String, Object>> selectedColumns = filterColumnsForTables(metadataColumns, selectedTables);

        log.info("[SemanticKnowledgeService] Regenerating domain {} with {} tables: {}", normalizedDomain, selectedTables.size(), selectedTables);

        // Every builder returns a fresh document with mutable top-level lists. mergeAiEnhancements
        // appends to those lists in place, so the builders must run before the AI step.
        Map<String, Object> packSuggestion = buildPackSuggestion(normalizedDomain, selectedTables);
        Map<String, Object> termsSuggestion = buildTermsSuggestion(normalizedDomain, selectedTables, selectedColumns);
        Map<String, Object> entitiesSuggestion = buildEntitiesSuggestion(normalizedDomain, selectedTables);
        Map<String, Object> metricsSuggestion = buildMetricsSuggestion(normalizedDomain, selectedTables);
        Map<String, Object> joinsSuggestion = buildJoinsSuggestion(normalizedDomain, selectedTables, selectedColumns);
        Map<String, Object> verifiedQueriesSuggestion = buildVerifiedQueriesSuggestion(normalizedDomain);
        Map<String, Object> playbooksSuggestion = buildPlaybooksSuggestion(normalizedDomain, selectedTables);
        Map<String, Object> causalTemplatesSuggestion = buildCausalTemplatesSuggestion(normalizedDomain, selectedTables);

        boolean aiEnhanced = false;
        // The AI step runs only when the caller asks for it and a client is configured. Any
        // exception from the request, the JSON extraction or the merge is caught. aiEnhanced stays
        // false and the rule-based documents are still written.
        if (useAiSuggestions && llmClient != null && llmClient.isConfigured()) {
            try {
                Map<String, Object> aiExtras = requestAiEnhancements(normalizedDomain, selectedTables, selectedColumns);
                mergeAiEnhancements(termsSuggestion, metricsSuggestion, entitiesSuggestion, joinsSuggestion, verifiedQueriesSuggestion, playbooksSuggestion, causalTemplatesSuggestion, aiExtras);
                aiEnhanced = true;
                notes.add("AI suggestions merged into candidate documents");
            } catch (Exception e) {
                log.warn("[SemanticKnowledge] AI enhancement failed, fallback to rule-only: {}", e.getMessage());
                notes.add("AI enhancement unavailable, used rule-only generation");
            }
        } else {
            notes.add("Used rule-only semantic generation");
        }

        // Files are written in a fixed order. If one write fails, the remaining ones are skipped
        // and a RuntimeException is thrown; this method does not remove files already written for
        // this timestamp.
        List<String> generatedFiles = new ArrayList<>();
        try {
            generatedFiles.add(writeSuggestionFile(suggestionsBase + "/pack.json", packSuggestion));
            generatedFiles.add(writeSuggestionFile(suggestionsBase + "/terms.json", termsSuggestion));
            generatedFiles.add(writeSuggestionFile(suggestionsBase + "/entities.json", entitiesSuggestion));
            generatedFiles.add(writeSuggestionFile(suggestionsBase + "/metrics.json", metricsSuggestion));
            generatedFiles.add(writeSuggestionFile(suggestionsBase + "/joins.json", joinsSuggestion));
            generatedFiles.add(writeSuggestionFile(suggestionsBase + "/verified-queries.json", verifiedQueriesSuggestion));
            generatedFiles.add(writeSuggestionFile(suggestionsBase + "/playbooks.json", playbooksSuggestion));
            generatedFiles.add(writeSuggestionFile(suggestionsBase + "/causal-templates.json", causalTemplatesSuggestion));
            // review.md is markdown, not a JSON document, so it goes straight to
            // workspaceService.writeFile. Its path is added by hand because writeSuggestionFile is
            // not used for it.
            workspaceService.writeFile(
                    suggestionsBase + "/review.md",
                    buildSuggestionReview(normalizedDomain, selectedTables, selectedColumns, aiEnhanced)
            );
            generatedFiles.add(suggestionsBase + "/review.md");
        } catch (Exception e) {
            throw new RuntimeException("Failed to persist semantic suggestions", e);
        }

        return new RegenerateResult(normalizedDomain, suggestionsBase, generatedFiles, aiEnhanced, notes);
    }

    /**
     * The allDomains flag selects a whole policy. True compiles every directory under the domains
     * folder, first ensures starter packs are complete, downgrades user-domain failures to
     * warnings, and rebuilds the index from scratch. False compiles one domain strictly and keeps
     * the other domains from the existing index. Example: compile("sales", false) replaces only
     * the sales entries, and a sales validation error fails the call.
     */
    public CompileResult compile(String domain, boolean allDomains) {
        // A null or blank domain becomes the single target "". It is not rejected here.
        List<String> targetDomains = allDomains ? listAvailableDomains() : List.of(domain == null || domain.isBlank() ? "" : domain.trim());
        return compileDomains(targetDomains, allDomains, allDomains, !allDomains);
    }

    /**
     * Built-in domains are compiled strictly, without merging. The written index therefore
     * contains only built-in domains, and any published user domains drop out of it until a later
     * compile adds them back.
     */
    public CompileResult compileBuiltInDomains() {
        return compileDomains(workspaceService.getBuiltInSemanticDomains(), true, false, false);
    }

    /**
     * Built-in and published user domains are compiled together from scratch, with the
     * starter-pack check. A broken published domain becomes a warning and is left out, so it
     * cannot block the built-in domains.
     */
    public CompileResult compileBuiltInAndPublishedDomains() {
        List<String> allTargetDomains = new ArrayList<>(workspaceService.getBuiltInSemanticDomains());
        List<String> publishedDomains = workspaceService.getPublishedSemanticDomains();
        if (!publishedDomains.isEmpty()) {
            log.info("[SemanticKnowledgeService] Restoring published user domains: {}", publishedDomains);
            allTargetDomains.addAll(publishedDomains);
        }
        return compileDomains(allTargetDomains, true, true, false);
    }

    /**
     * 编译后把用户域 pack.json 的 status 从 active → published。
     * 内置域不处理。
     * 若读写 pack.json 失败，仅记录 warning 不阻断编译结果。
     */
    private void promoteActivePackStatus(String domain, boolean builtInDomain, List<String> warnings) {
        // Only user domains carry a lifecycle status worth promoting. Built-in packs are never
        // rewritten by the compile.
        if (builtInDomain) {
            return;
        }
        try {
            String packPath = WorkspaceKnowledgePaths.semanticDomainPath(domain) + "/pack.json";
            String raw = workspaceService.readFile(packPath);
            // A missing or blank pack.json is silently ignored here. A read exception instead goes
            // to the catch below and becomes a warning.
            if (raw == null || raw.isBlank()) {
                return;
            }
            Map<String, Object> pack = objectMapper.readValue(raw, new TypeReference<Map<String, Object>>() {});
            // Only the exact value "active" is promoted. Packs that are already "published", still
            // "suggestion", or have no status are left as they are, so repeated compiles are
            // idempotent.
            if (!"active".equals(stringValue(pack.get("status")))) {
                return;
            }
            pack.put("status", "published");
            workspaceService.writeFile(packPath, objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(pack));
            log.info("[SemanticKnowledgeService] Promoted pack status active→published: {}", domain);
        } catch (Exception e) {
            // A promotion failure never changes the compile outcome. The index and markers are
            // already decided, and the caller only sees a warning.
            warnings.add(domain + ": compiled OK but failed to promote pack status to published: " + e.getMessage());
            log.warn("[SemanticKnowledgeService] status promote failed for {}: {}", domain, e.getMessage());
        }
    }

    /**
     * ensureStarterPacks runs the workspace starter-pack completion first. The degrade flag turns
     * user-domain failures into warnings. The merge flag, with exactly one target, seeds the index
     * with every other domain from the existing runtime index. Errors, warnings, and the
     * successful and failed lists are collected across all targets, then decided on together at
     * the end.
     */
    private CompileResult compileDomains(List<String> targetDomains, boolean ensureStarterPacks, boolean degradeUserDomainErrorsOnAllDomains, boolean mergeExistingRuntimeIndexOnSingleDomain) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        List<String> successfulDomains = new ArrayList<>();
        List<String> failedDomains = new ArrayList<>();

        // A starter-pack failure is recorded as a warning and compilation continues with whatever
        // files exist.
        if (ensureStarterPacks) {
            try {
                workspaceService.ensureStarterPacksComplete();
                log.info("[SemanticKnowledgeService] Ensured starter packs are complete before compile");
            } catch (Exception e) {
                warnings.add("Failed to ensure starter packs: " + e.getMessage());
            }
        }

        log.info("[SemanticKnowledgeService] Starting compile for domains: {}", targetDomains);

        Map<String, Object> existingRuntimeIndex = null;
        // Merging is limited to single-domain compiles. With several targets, the flag is ignored
        // and the index is rebuilt from the targets alone.
        if (mergeExistingRuntimeIndexOnSingleDomain && targetDomains.size() == 1) {
            existingRuntimeIndex = runtimeRepository.loadRuntimeIndex();
        }

        List<Map<String, Object>> runtimeDomains = new ArrayList<>();
        List<Map<String, Object>> termLookup = new ArrayList<>();
        if (existingRuntimeIndex != null) {
            Object existingDomains = existingRuntimeIndex.get("domains");
            // Entries for the domain being recompiled are dropped, compared ignoring case, and
            // every other domain is shallow-copied in. Example: with existing domains [sales, ops]
            // and target "Sales", only ops is carried over before sales is compiled fresh.
            if (existingDomains instanceof List<?> existingList) {
                String targetDomain = targetDomains.get(0);
                for (Object item : existingList) {
                    if (item instanceof Map) {
                        String existingDomainId = stringValue(((Map<?, ?>) item).get("domain"));
                        if (!targetDomain.equalsIgnoreCase(existingDomainId)) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> domainCopy = new LinkedHashMap<>((Map<String, Object>) item);
                            runtimeDomains.add(domainCopy);
                        }
                    }
                }
            }

            // Term lookup entries are filtered the same way, so the target domain's old tokens
            // cannot survive next to its new ones.
            Object existingTermLookup = existingRuntimeIndex.get("termLookup");
            if (existingTermLookup instanceof List<?> existingTermList) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> termList = (List<Map<String, Object>>) existingTermList;
                String targetDomain = targetDomains.get(0);
                for (Map<String, Object> term : termList) {
                    String termDomain = stringValue(term.get("domain"));
                    if (!targetDomain.equalsIgnoreCase(termDomain)) {
                        termLookup.add(new LinkedHashMap<>(term));
                    }
                }
            }
        }

        // Built-in membership is an exact, case-sensitive list lookup. It decides whether a
        // failure may be downgraded and whether the pack status is promoted.
        List<String> builtInDomains = workspaceService.getBuiltInSemanticDomains();
        for (String targetDomain : targetDomains) {
            log.info("[SemanticKnowledgeService] Compiling domain: {} - started", targetDomain);
            List<String> domainErrors = new ArrayList<>();
            boolean builtInDomain = builtInDomains.contains(targetDomain);

            // A domain fails when loadAndValidateDomain returns null (a required file is missing)
            // or reports any error. Only a clean domain contributes its runtime entry and its
            // lookup tokens. Warnings from validation are added for failing domains too.
            try {
                CompiledDomain compiled = loadAndValidateDomain(targetDomain, domainErrors, warnings);
                if (compiled != null && domainErrors.isEmpty()) {
                    runtimeDomains.add(compiled.runtimeDomain());
                    termLookup.addAll(compiled.termLookup());
                    successfulDomains.add(targetDomain);
                    log.info("[SemanticKnowledgeService] Compiling domain: {} - success", targetDomain);
                } else {
                    failedDomains.add(targetDomain);
                    // In degrade mode, a failing user domain is skipped with a single warning that
                    // joins its errors. Built-in domains always report their errors as blocking,
                    // so a broken built-in pack fails the whole compile.
                    if (degradeUserDomainErrorsOnAllDomains && !builtInDomain) {
                        warnings.add(targetDomain + ": skipped user domain due to validation errors: " + String.join("; ", domainErrors));
                        log.warn("[SemanticKnowledgeService] Compiling domain: {} - skipped user domain with validation errors: {}", targetDomain, domainErrors);
                    } else {
                        errors.addAll(domainErrors);
                        log.warn("[SemanticKnowledgeService] Compiling domain: {} - failed with validation errors: {}", targetDomain, domainErrors);
                    }
                }
            } catch (Exception e) {
                failedDomains.add(targetDomain);
                if (degradeUserDomainErrorsOnAllDomains && !builtInDomain) {
                    warnings.add(targetDomain + ": skipped user domain due to exception: " + e.getMessage());
                    log.warn("[SemanticKnowledgeService] Compiling domain: {} - skipped user domain with exception: {}", targetDomain, e.getMessage());
                } else {
                    errors.add(targetDomain + ": " + e.getMessage());
                    log.error("[SemanticKnowledgeService] Compiling domain: {} - failed with exception: {}", targetDomain, e.getMessage());
                }
            }
        }

        // Enrichment covers every collected domain, including entries carried over from the old
        // index, and writes suggestedPrompts into the maps in place. Scenarios that already have
        // prompts are skipped inside the call, so carried-over domains usually cost no LLM calls.
        for (Map<String, Object> domainMap : runtimeDomains) {
            String domainId = stringValue(domainMap.get("domain"));
            try {
                enrichScenariosWithSuggestedPrompts(domainMap, warnings);
            } catch (Exception e) {
                log.warn("[SemanticKnowledgeService] LLM enrichment failed for domain {}, using fallback: {}", domainId, e.getMessage());
                warnings.add(domainId + ": LLM enrichment failed, using fallback prompts");
            }
        }

        // Coverage is checked across all domains together, so a prompt routed to another domain's
        // scenario can fail here. Blocking failures become errors and can fail a compile in which
        // every domain validated on its own.
        PromptCoverageValidator.PromptCoverageSummary promptCoverageSummary =
                promptCoverageValidator.validate(runtimeDomains, routeMatcher);
        for (PromptCoverageValidator.PromptCoverageFailure failure : promptCoverageSummary.blockingFailures()) {
            errors.add(formatPromptCoverageFailure(failure));
        }
        for (PromptCoverageValidator.PromptCoverageFailure failure : promptCoverageSummary.warningFailures()) {
            warnings.add(formatPromptCoverageFailure(failure));
        }

        // Index layout: schemaVersion, generatedAt, the domains list, the flat termLookup list,
        // and validationSummary.promptCoverage. Key order is kept because the map is a
        // LinkedHashMap.
        Map<String, Object> runtimeIndex = new LinkedHashMap<>();
        runtimeIndex.put("schemaVersion", 1);
        runtimeIndex.put("generatedAt", TS.format(LocalDateTime.now()));
        runtimeIndex.put("domains", runtimeDomains);
        runtimeIndex.put("termLookup", termLookup);
        runtimeIndex.put("validationSummary", Map.of(
                "promptCoverage", promptCoverageSummary.toMap()
        ));

        // The report is written before the outcome is decided, so it exists for both failed and
        // successful compiles.
        String validationReport = buildValidationReport(targetDomains, errors, warnings, runtimeDomains.size(), promptCoverageSummary);
        try {
            workspaceService.writeFile(WorkspaceKnowledgePaths.semanticValidationReportPath(), validationReport);
            // Any remaining error blocks the whole write. The existing runtime index file is left
            // as it was, and only the domains that failed this run lose their .compile_ok marker.
            // Example: in degrade mode a broken user domain adds only a warning, errors stay
            // empty, and the index is written without that domain.
            if (!errors.isEmpty()) {
                // 失败时清理本次失败域的 .compile_ok marker
                for (String d : failedDomains) {
                    try {
                        workspaceService.deleteFile(WorkspaceKnowledgePaths.semanticDomainPath(d) + "/.compile_ok");
                    } catch (Exception ignored) {}
                }
                log.error("[SemanticKnowledgeService] Compile failed with blocking errors: {}", errors);
                return new CompileResult(false, WorkspaceKnowledgePaths.semanticRuntimeIndexPath(), WorkspaceKnowledgePaths.semanticValidationReportPath(), targetDomains, errors, warnings);
            }

            // A non-empty list is required before the index is replaced. In merge mode,
            // carried-over domains count toward it.
            if (!runtimeDomains.isEmpty()) {
                workspaceService.writeFile(WorkspaceKnowledgePaths.semanticRuntimeIndexPath(), objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(runtimeIndex));
                // 成功编译后写 .compile_ok marker
                for (String d : successfulDomains) {
                    // 编译成功后把用户域 pack.json 的 status 提升到 published；内置域跳过。
                    promoteActivePackStatus(d, builtInDomains.contains(d), warnings);
                    try {
                        workspaceService.writeFile(
                                WorkspaceKnowledgePaths.semanticDomainPath(d) + "/.compile_ok",
                                String.valueOf(System.currentTimeMillis()));
                    } catch (Exception markerErr) {
                        log.warn("[SemanticKnowledgeService] Failed to write .compile_ok marker for {}: {}",
                                d, markerErr.getMessage());
                    }
                }
                // Called only on this success path, after the index file and markers are written.
                // The failure returns above leave the repository alone.
                runtimeRepository.invalidate();
                log.info("[SemanticKnowledgeService] Compile completed - successful: {}, failed: {}", successfulDomains, failedDomains);
                return new CompileResult(true, WorkspaceKnowledgePaths.semanticRuntimeIndexPath(), WorkspaceKnowledgePaths.semanticValidationReportPath(), successfulDomains, List.of(), warnings);
            }

            // Reached with no errors but nothing compiled. Examples are an allDomains compile with
            // no domain directories, or one where every user domain was downgraded, provided the
            // coverage check added no errors. The errors list may then be empty even though
            // compiled is false.
            log.error("[SemanticKnowledgeService] Compile failed - all domains failed: {}", failedDomains);
            return new CompileResult(false, WorkspaceKnowledgePaths.semanticRuntimeIndexPath(), WorkspaceKnowledgePaths.semanticValidationReportPath(), targetDomains, errors, warnings);
        } catch (Exception e) {
            // Only a report or index write, or JSON serialization of the index, reaches here.
            // Marker and promotion failures are caught separately above.
            throw new RuntimeException("Failed to persist semantic runtime artifacts", e);
        }
    }

    @SuppressWarnings("unchecked")
    private CompiledDomain loadAndValidateDomain(String domain, List<String> errors, List<String> warnings) {
        String basePath = WorkspaceKnowledgePaths.semanticDomainPath(domain);

        // pack.json 与 terms.json 必须存在
        Map<String, Object> pack = requiredJson(basePath + "/pack.json", errors, domain, "pack.json");
        // requiredJson treats an unreadable file, invalid JSON, or an empty object "{}" all as
        // missing, and records an error for each.
        Map<String, Object> termsDoc = requiredJson(basePath + "/terms.json", errors, domain, "terms.json");

        // 大文件（entities/metrics/joins/verifiedQueries/playbooks/causalTemplates）：缺失时降级为空数据+warning
        Map<String, Object> entitiesDoc = optionalJson(basePath + "/entities.json", warnings, domain, "entities.json", Map.of("entities", List.of()));
        Map<String, Object> metricsDoc = optionalJson(basePath + "/metrics.json", warnings, domain, "metrics.json", Map.of("metrics", List.of()));
        Map<String, Object> joinsDoc = optionalJson(basePath + "/joins.json", warnings, domain, "joins.json", Map.of("joins", List.of()));
        Map<String, Object> verifiedQueriesDoc = optionalJson(basePath + "/verified-queries.json", warnings, domain, "verified-queries.json", Map.of("queries", List.of()));
        Map<String, Object> playbooksDoc = optionalJson(basePath + "/playbooks.json", warnings, domain, "playbooks.json", Map.of("scenarios", List.of()));
        Map<String, Object> causalTemplatesDoc = optionalJson(basePath + "/causal-templates.json", warnings, domain, "causal-templates.json", Map.of("templates", List.of()));

        // The document is parsed for the runtime entry, and the raw text is also handed to
        // PlaybookCheckRegistry. Registration happens before the required-file check and before
        // validatePlaybooks, so it takes place even when this domain later fails.
        Map<String, Object> checksDoc = optionalJson(basePath + "/checks.json", warnings, domain, "checks.json", Map.of("checks", List.of()));

        String checksJsonContent = loadChecksJson(basePath);
        if (checksJsonContent != null && !checksJsonContent.isBlank()) {
            PlaybookCheckRegistry.loadDomainChecks(domain, checksJsonContent);
            log.debug("[SemanticKnowledgeService] Loaded checks.json for domain {}", domain);
        }

        // No further checks run without the two required documents. The caller sees null and
        // counts the domain as failed using the errors already added.
        if (pack == null || termsDoc == null) {
            // 必须文件缺失，错误已写入 errors
            log.warn("[SemanticKnowledgeService] Domain {} missing required files (pack.json or terms.json)", domain);
            return null;
        }

        log.debug("[SemanticKnowledgeService] Loaded domain {} - pack: OK, terms: OK, entities: {}, metrics: {}, joins: {}, verifiedQueries: {}, playbooks: {}, causalTemplates: {}",
                domain,
                entitiesDoc.containsKey("_degraded") ? "degraded" : "OK",
                metricsDoc.containsKey("_degraded") ? "degraded" : "OK",
                joinsDoc.containsKey("_degraded") ? "degraded" : "OK",
                verifiedQueriesDoc.containsKey("_degraded") ? "degraded" : "OK",
                playbooksDoc.containsKey("_degraded") ? "degraded" : "OK",
                causalTemplatesDoc.containsKey("_degraded") ? "degraded" : "OK");

        // listOfMaps turns a missing key or non-list value into an empty list and keeps the same
        // map objects. Edits made by the validators below therefore also change the parsed
        // documents.
        List<Map<String, Object>> terms = listOfMaps(termsDoc.get("terms"));
        List<Map<String, Object>> entities = listOfMaps(entitiesDoc.get("entities"));
        List<Map<String, Object>> metrics = listOfMaps(metricsDoc.get("metrics"));
        List<Map<String, Object>> joins = listOfMaps(joinsDoc.get("joins"));
        List<Map<String, Object>> verifiedQueries = listOfMaps(verifiedQueriesDoc.get("queries"));
        List<Map<String, Object>> playbooks = listOfMaps(playbooksDoc.get("scenarios"));
        List<Map<String, Object>> causalTemplates = listOfMaps(causalTemplatesDoc.get("templates"));
        List<Map<String, Object>> checks = listOfMaps(checksDoc.get("checks"));
        List<Map<String, Object>> interfaces = listOfMaps(entitiesDoc.get("interfaces"));

        // Every validator runs even after earlier errors, so the report lists all problems at
        // once. validateSchemaDimensionReferences edits pack.defaultDimensions and playbook
        // preferredDimensions in place. It must run before computePackVersion and before the
        // runtime entry is built, so both see the cleaned lists.
        validatePack(domain, pack, errors);
        validateTerms(domain, terms, errors, warnings);
        validateMetrics(domain, metrics, errors);
        validateJoins(domain, joins, errors);
        validateVerifiedQueries(domain, verifiedQueries, errors);
        validatePlaybooks(domain, playbooks, errors);
        validateSchemaDimensionReferences(domain, pack, entities, playbooks, errors, warnings);

        // The version hashes eight documents. checks.json is not among them, so editing only
        // checks does not change packVersion.
        String packVersion = computePackVersion(pack, termsDoc, entitiesDoc, metricsDoc, joinsDoc,
                verifiedQueriesDoc, playbooksDoc, causalTemplatesDoc);

        Map<String, Object> runtimeDomain = new LinkedHashMap<>();
        runtimeDomain.put("domain", domain);
        runtimeDomain.put("packName", stringValue(pack.get("name")));
        runtimeDomain.put("description", stringValue(pack.get("description")));
        runtimeDomain.put("packVersion", packVersion);
        runtimeDomain.put("packStatus", stringValue(pack.get("status")));
        // Copied raw from the pack and may be null or any JSON type; the other string fields go
        // through stringValue and become "" when absent.
        runtimeDomain.put("starterPackVersion", pack.get("starterPackVersion"));
        runtimeDomain.put("keywords", listOfStrings(pack.get("keywords")));
        runtimeDomain.put("defaultTables", listOfStrings(pack.get("defaultTables")));
        runtimeDomain.put("defaultMetrics", listOfStrings(pack.get("defaultMetrics")));
        runtimeDomain.put("defaultDimensions", listOfStrings(pack.get("defaultDimensions")));
        runtimeDomain.put("defaultTimeFields", listOfStrings(pack.get("defaultTimeFields")));
        runtimeDomain.put("terms", terms);
        runtimeDomain.put("entities", entities);
        runtimeDomain.put("metrics", metrics);
        runtimeDomain.put("joins", joins);
        runtimeDomain.put("verifiedQueries", verifiedQueries);
        runtimeDomain.put("playbooks", playbooks);
        runtimeDomain.put("causalTemplates", causalTemplates);
        runtimeDomain.put("checks", checks);
        runtimeDomain.put("interfaces", interfaces);

        // Built from the same metric and term lists that go into the runtime entry, so lookup
        // targets always refer to ids present in this compiled domain.
        List<Map<String, Object>> termLookup = buildTermLookup(domain, metrics, terms);
        return new CompiledDomain(runtimeDomain, termLookup);
    }

    private void validatePack(String domain, Map<String, Object> pack, List<String> errors) {
        // Only presence is checked. pack.domain is not compared with the folder name that
        // identifies the domain everywhere else.
        if (stringValue(pack.get("domain")).isBlank()) {
            errors.add(domain + ": pack.json missing domain");
        }
        if (stringValue(pack.get("name")).isBlank()) {
            errors.add(domain + ": pack.json missing name");
        }
    }

    /**
     * Canonical names and synonyms share one normalized token set. A repeated canonical is an
     * error, and a repeated synonym is only a warning. Example: if term A lists synonym "gmv" and
     * a later term is named "GMV", the later canonical collides and becomes an error. The reverse
     * order gives only a warning.
     */
    private void validateTerms(String domain, List<Map<String, Object>> terms, List<String> errors, List<String> warnings) {
        Set<String> seenTokens = new LinkedHashSet<>();
        for (Map<String, Object> term : terms) {
            String canonical = normalizeToken(stringValue(term.get("term")));
            if (canonical.isBlank()) {
                errors.add(domain + ": term missing canonical name");
                continue;
            }
            // A term without a canonical name is skipped entirely, so its synonyms are not entered
            // into the token set.
            if (!seenTokens.add(canonical)) {
                errors.add(domain + ": duplicate term token " + canonical);
            }
            for (String synonym : listOfStrings(term.get("synonyms"))) {
                String normalized = normalizeToken(synonym);
                if (!normalized.isBlank() && !seenTokens.add(normalized)) {
                    warnings.add(domain + ": duplicate synonym token " + normalized);
                }
            }
        }
    }

    /**
     * A metric without an id is reported once and not checked further. Ids are compared exactly,
     * so "GMV" and "gmv" count as different.
     */
    private void validateMetrics(String domain, List<Map<String, Object>> metrics, List<String> errors) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> metric : metrics) {
            String id = stringValue(metric.get("id"));
            String name = stringValue(metric.get("name"));
            if (id.isBlank()) {
                errors.add(domain + ": metric missing id");
                continue;
            }
            if (!ids.add(id)) {
                errors.add(domain + ": duplicate metric id " + id);
            }
            if (name.isBlank()) {
                errors.add(domain + ": metric " + id + " missing name");
            }
            if (stringValue(metric.get("expression")).isBlank()) {
                errors.add(domain + ": metric " + id + " missing expression");
            }
        }
    }

    /**
     * Unlike metrics, a blank id does not stop the other checks. Those messages then show an empty
     * id between two spaces.
     */
    private void validateJoins(String domain, List<Map<String, Object>> joins, List<String> errors) {
        for (Map<String, Object> join : joins) {
            String id = stringValue(join.get("id"));
            if (id.isBlank()) {
                errors.add(domain + ": join missing id");
            }
            // 兼容两种字段命名：source/target 或 leftTable/rightTable
            String source = stringValue(join.get("source"));
            String target = stringValue(join.get("target"));
            String leftTable = stringValue(join.get("leftTable"));
            String rightTable = stringValue(join.get("rightTable"));
            // Either complete pair is enough. Example: source set with a blank target, but both
            // leftTable and rightTable set, still passes.
            boolean hasSourceTarget = !source.isBlank() && !target.isBlank();
            boolean hasLeftRight = !leftTable.isBlank() && !rightTable.isBlank();
            if (!hasSourceTarget && !hasLeftRight) {
                errors.add(domain + ": join " + id + " missing table reference");
            }
            if (stringValue(join.get("condition")).isBlank()) {
                errors.add(domain + ": join " + id + " missing condition");
            }
        }
    }

    /**
     * Only the id and a non-blank sql string are required. The SQL is not parsed or executed.
     */
    private void validateVerifiedQueries(String domain, List<Map<String, Object>> queries, List<String> errors) {
        for (Map<String, Object> query : queries) {
            String id = stringValue(query.get("id"));
            if (id.isBlank()) {
                errors.add(domain + ": verified query missing id");
            }
            if (stringValue(query.get("sql")).isBlank()) {
                errors.add(domain + ": verified query " + id + " missing sql");
            }
        }
    }

    /**
     * Each check name must be known to PlaybookCheckRegistry. This domain's checks.json content
     * was handed to the registry earlier in loadAndValidateDomain.
     */
    private void validatePlaybooks(String domain, List<Map<String, Object>> playbooks, List<String> errors) {
        for (Map<String, Object> playbook : playbooks) {
            String id = stringValue(playbook.get("id"));
            if (id.isBlank()) {
                errors.add(domain + ": playbook missing id");
                continue;
            }
            if (stringValue(playbook.get("name")).isBlank()) {
                errors.add(domain + ": playbook " + id + " missing name");
            }
            for (String check : listOfStrings(playbook.get("checks"))) {
                if (!PlaybookCheckRegistry.isKnownCheck(check)) {
                    errors.add(domain + ": playbook " + id + " contains unknown check " + check);
                }
            }
        }
    }

    private void validateSchemaDimensionReferences(String domain,
                                                   Map<String, Object> pack,
                                                   List<Map<String, Object>> entities,
                                                   List<Map<String, Object>> playbooks,
                                                   List<String> errors,
                                                   List<String> warnings) {
        // With no dimension references anywhere, there is nothing to check, and no inventory
        // warning is emitted.
        boolean hasDimensionReferences = !listOfStrings(pack.get("defaultDimensions")).isEmpty()
                || playbooks.stream().anyMatch(playbook -> !listOfStrings(playbook.get("preferredDimensions")).isEmpty());
        if (!hasDimensionReferences) {
            return;
        }

        // The inventory only includes entities whose fields carry schema detail. Without any such
        // entity, the check is skipped with a warning instead of flagging every dimension.
        Map<String, Set<String>> columnsByTable = buildEntityFieldInventory(entities);
        if (columnsByTable.isEmpty()) {
            warnings.add(domain + ": schema reference validation skipped - no entity.fields inventory available");
            return;
        }

        // pack.defaultDimensions：校验失败自动移除无效字段
        List<String> defaultTables = listOfStrings(pack.get("defaultTables"));
        List<String> invalidPackDimensions = validateAndCollectInvalidDimensions(
                domain, "pack.defaultDimensions", listOfStrings(pack.get("defaultDimensions")),
                defaultTables, columnsByTable, warnings);
        if (!invalidPackDimensions.isEmpty()) {
            List<String> validDimensions = listOfStrings(pack.get("defaultDimensions")).stream()
                    .filter(d -> !invalidPackDimensions.contains(d))
                    .toList();
            pack.put("defaultDimensions", validDimensions);
            warnings.add(domain + ": auto-removed invalid dimensions from pack.defaultDimensions: " + invalidPackDimensions);
        }

        // playbooks.preferredDimensions：校验失败自动移除无效字段并写回 playbooks.json
        List<String> removedFields = new ArrayList<>();
        for (Map<String, Object> playbook : playbooks) {
            String playbookId = stringValue(playbook.get("id"));
            List<String> requiredTables = listOfStrings(playbook.get("requiredTables"));
            // A playbook's own requiredTables take priority. The pack's defaultTables are the
            // fallback scope when it declares none.
            List<String> targetTables = !requiredTables.isEmpty() ? requiredTables : defaultTables;
            List<String> invalidDimensions = validateAndCollectInvalidDimensions(
                    domain, "playbooks[" + playbookId + "].preferredDimensions",
                    listOfStrings(playbook.get("preferredDimensions")),
                    targetTables, columnsByTable, warnings);
            if (!invalidDimensions.isEmpty()) {
                // Removal is by exact string, which matches how
                // validateAndCollectInvalidDimensions returns the original spellings.
                List<String> validDimensions = listOfStrings(playbook.get("preferredDimensions")).stream()
                        .filter(d -> !invalidDimensions.contains(d))
                        .toList();
                playbook.put("preferredDimensions", validDimensions);
                removedFields.addAll(invalidDimensions);
            }
        }

        // playbooks 有字段被移除时写回 playbooks.json
        if (!removedFields.isEmpty()) {
            try {
                String basePath = WorkspaceKnowledgePaths.semanticDomainPath(domain);
                Map<String, Object> playbooksDoc = new java.util.LinkedHashMap<>();
                playbooksDoc.put("scenarios", playbooks);
                workspaceService.writeFile(basePath + "/playbooks.json",
                        objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(playbooksDoc));
                warnings.add(domain + ": auto-fixed playbooks.json, removed unknown fields: " + removedFields);
                log.info("[SemanticKnowledgeService] Auto-fixed playbooks.json for domain {}, removed fields: {}", domain, removedFields);
            } catch (Exception e) {
                warnings.add(domain + ": failed to write back fixed playbooks.json: " + e.getMessage());
                log.warn("[SemanticKnowledgeService] Failed to write back fixed playbooks.json for domain {}: {}", domain, e.getMessage());
            }
        }
    }

    /**
     * Builds a map from normalized table name to normalized column names. Entities for the same
     * table are merged into one set. An entity counts only if at least one field has a type,
     * nullable, partitionKey or semanticRole. Example: fields [{"name":"a"}] alone contribute
     * nothing, so that table later counts as missing inventory.
     */
    private Map<String, Set<String>> buildEntityFieldInventory(List<Map<String, Object>> entities) {
        Map<String, Set<String>> columnsByTable = new LinkedHashMap<>();
        for (Map<String, Object> entity : entities) {
            String table = normalizeToken(stringValue(entity.get("table")));
            if (table.isBlank()) {
                continue;
            }
            List<Map<String, Object>> fields = listOfMaps(entity.get("fields"));
            if (fields.isEmpty()) {
                continue;
            }
            boolean hasStructuredSchema = fields.stream().anyMatch(fieldItem ->
                    !stringValue(fieldItem.get("type")).isBlank()
                            || fieldItem.containsKey("nullable")
                            || fieldItem.containsKey("partitionKey")
                            || fieldItem.containsKey("semanticRole"));
            if (!hasStructuredSchema) {
                continue;
            }
            Set<String> columns = columnsByTable.computeIfAbsent(table, ignored -> new LinkedHashSet<>());
            for (Map<String, Object> field : fields) {
                String fieldName = normalizeToken(stringValue(field.get("name")));
                if (!fieldName.isBlank()) {
                    columns.add(fieldName);
                }
            }
        }
        return columnsByTable;
    }

    /**
     * Validation is all-or-nothing per reference. It is skipped when no usable table is declared
     * or when any declared table lacks inventory. Otherwise it returns the distinct original
     * spellings whose normalized form is missing from the union of those tables' columns. Example:
     * tables ["Orders"], inventory orders:{channel}, dimensions ["Channel","channel","region"]
     * gives ["region"].
     */
    private List<String> validateAndCollectInvalidDimensions(
            String domain, String referenceName, List<String> dimensions,
            List<String> tables, Map<String, Set<String>> columnsByTable, List<String> warnings) {
        if (dimensions == null || dimensions.isEmpty()) {
            return List.of();
        }
        List<String> normalizedTables = tables.stream()
                .map(this::normalizeToken)
                .filter(tableItem -> !tableItem.isBlank())
                .distinct()
                .toList();
        if (normalizedTables.isEmpty()) {
            warnings.add(domain + ": schema reference validation skipped for " + referenceName + " - no tables declared");
            return List.of();
        }
        List<String> tablesMissingInventory = normalizedTables.stream()
                .filter(tableItem -> !columnsByTable.containsKey(tableItem))
                .toList();
        if (!tablesMissingInventory.isEmpty()) {
            warnings.add(domain + ": schema reference validation skipped for " + referenceName + " - missing entity.fields for tables " + tablesMissingInventory);
            return List.of();
        }

        Set<String> availableColumns = new LinkedHashSet<>();
        for (String table : normalizedTables) {
            availableColumns.addAll(columnsByTable.getOrDefault(table, Set.of()));
        }

        return dimensions.stream()
                .filter(dimension -> dimension != null && !dimension.isBlank())
                .distinct()
                .filter(dimension -> !availableColumns.contains(normalizeToken(dimension)))
                .toList();
    }

    /**
     * SHA-256 runs over each document's compact JSON bytes in argument order, and the first six
     * bytes become twelve lowercase hex characters. Whitespace in the source files does not
     * matter, but key order and values do. Any failure yields "unknown" instead of breaking the
     * compile.
     */
    private String computePackVersion(Map<String, Object>... docs) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map<String, Object> doc : docs) {
                digest.update(objectMapper.writeValueAsBytes(doc));
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(String.format("%02x", hash[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Metric names and synonyms are added first with tokenType "metric", then term canonicals and
     * synonyms with the term's own type. Duplicate tokens are not removed, so one normalized token
     * can point to several targets.
     */
    private List<Map<String, Object>> buildTermLookup(String domain, List<Map<String, Object>> metrics, List<Map<String, Object>> terms) {
        List<Map<String, Object>> lookup = new ArrayList<>();
        for (Map<String, Object> metric : metrics) {
            String id = stringValue(metric.get("id"));
            String name = stringValue(metric.get("name"));
            addLookupToken(lookup, domain, name, "metric", id);
            for (String synonym : listOfStrings(metric.get("synonyms"))) {
                addLookupToken(lookup, domain, synonym, "metric", id);
            }
        }
        for (Map<String, Object> term : terms) {
            String id = stringValue(term.get("id"));
            String canonical = stringValue(term.get("term"));
            addLookupToken(lookup, domain, canonical, stringValue(term.get("type")), id);
            for (String synonym : listOfStrings(term.get("synonyms"))) {
                addLookupToken(lookup, domain, synonym, stringValue(term.get("type")), id);
            }
        }
        return lookup;
    }

    private void addLookupToken(List<Map<String, Object>> lookup, String domain, String token, String tokenType, String targetId) {
        String normalized = normalizeToken(token);
        if (normalized.isBlank()) {
            return;
        }
        // All values are non-null here because callers pass stringValue or listOfStrings results.
        // That matters because Map.of throws on nulls. The copy into a LinkedHashMap makes each
        // entry mutable and keeps key order.
        lookup.add(new LinkedHashMap<>(Map.of(
                "token", token,
                "normalizedToken", normalized,
                "domain", domain,
                "tokenType", tokenType,
                "targetId", targetId
        )));
    }

    /**
     * The status line depends only on errors. The coverage section lists every failure, blocking
     * and warning alike, and adds the matched scenario when the prompt was routed elsewhere.
     */
    private String buildValidationReport(List<String> domains, List<String> errors, List<String> warnings, int compiledCount,
                                         PromptCoverageValidator.PromptCoverageSummary promptCoverageSummary) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Semantic Validation Report\n\n");
        sb.append("- Domains: ").append(domains).append("\n");
        sb.append("- Compiled Domains: ").append(compiledCount).append("\n");
        sb.append("- Status: ").append(errors.isEmpty() ? "success" : "failed").append("\n\n");
        if (promptCoverageSummary != null) {
            sb.append("## Prompt Coverage\n\n");
            sb.append("- Passed: ").append(promptCoverageSummary.passed()).append("/").append(promptCoverageSummary.total()).append("\n");
            sb.append("- Failed: ").append(promptCoverageSummary.failed()).append("\n\n");
            if (!promptCoverageSummary.failures().isEmpty()) {
                for (PromptCoverageValidator.PromptCoverageFailure failure : promptCoverageSummary.failures()) {
                    sb.append("- [").append(failure.domainId()).append("/").append(failure.scenarioId()).append("] ")
                            .append(failure.prompt())
                            .append(" -> ").append(failure.reason());
                    if (!failure.actualScenarioId().isBlank()) {
                        sb.append(" (matched ").append(failure.actualDomainId()).append("/").append(failure.actualScenarioId()).append(")");
                    }
                    sb.append("\n");
                }
                sb.append("\n");
            }
        }
        if (!warnings.isEmpty()) {
            sb.append("## Warnings\n\n");
            for (String warning : warnings) {
                sb.append("- ").append(warning).append("\n");
            }
            sb.append("\n");
        }
        if (!errors.isEmpty()) {
            sb.append("## Errors\n\n");
            for (String error : errors) {
                sb.append("- ").append(error).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Produces one line per failure, for example "sales: prompt coverage failed for s1 -> <prompt>
     * [reason=<r>, matched=ops/s2]". The matched part appears only when an actual scenario was
     * recorded.
     */
    private String formatPromptCoverageFailure(PromptCoverageValidator.PromptCoverageFailure failure) {
        StringBuilder sb = new StringBuilder();
        sb.append(failure.domainId()).append(": prompt coverage failed for ")
                .append(failure.scenarioId()).append(" -> ")
                .append(failure.prompt())
                .append(" [reason=").append(failure.reason());
        if (!failure.actualScenarioId().isBlank()) {
            sb.append(", matched=").append(failure.actualDomainId()).append("/").append(failure.actualScenarioId());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Apart from domain and defaultTables, the candidate pack content is fixed. Its status
     * "suggestion" is neither "active" nor "published", so compile never promotes it even if it is
     * copied into a domain as-is.
     */
    private Map<String, Object> buildPackSuggestion(String domain, List<String> selectedTables) {
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("schemaVersion", 1);
        pack.put("domain", domain);
        pack.put("name", "交易收入分析");
        pack.put("description", "由元数据规则生成的候选主题域");
        pack.put("status", "suggestion");
        pack.put("keywords", List.of("订单", "收入", "营收", "GMV", "退款", "支付转化", "类目", "渠道"));
        pack.put("defaultTables", selectedTables);
        pack.put("defaultMetrics", List.of("gmv", "revenue", "order_count", "refund_amount", "payment_conversion_rate"));
        pack.put("defaultDimensions", List.of("channel", "category_l1", "user_segment"));
        pack.put("defaultTimeFields", List.of("dt", "pay_date", "order_date"));
        return pack;
    }

    /**
     * Four fixed terms are produced. Only the two metric terms carry candidateTables. Each entry
     * is copied into a LinkedHashMap and the list is an ArrayList, so the AI merge can append to
     * it.
     */
    private Map<String, Object> buildTermsSuggestion(String domain, List<String> selectedTables, List<Map<String, Object>> selectedColumns) {
        List<Map<String, Object>> terms = new ArrayList<>();
        terms.add(new LinkedHashMap<>(Map.of("id", "term_gmv", "term", "GMV", "type", "metric", "status", "suggestion",
                "synonyms", List.of("成交额", "交易额"), "description", "建议映射到支付金额求和",
                "candidateTables", selectedTables)));
        terms.add(new LinkedHashMap<>(Map.of("id", "term_revenue", "term", "收入", "type", "metric", "status", "suggestion",
                "synonyms", List.of("营收", "实收"), "description", "建议映射到支付金额减退款金额",
                "candidateTables", selectedTables)));
        terms.add(new LinkedHashMap<>(Map.of("id", "term_channel", "term", "渠道", "type", "dimension", "status", "suggestion",
                "synonyms", List.of("来源渠道"), "description", "建议映射到订单渠道字段或渠道维度")));
        terms.add(new LinkedHashMap<>(Map.of("id", "term_category_l1", "term", "一级类目", "type", "dimension", "status", "suggestion",
                "synonyms", List.of("类目"), "description", "建议映射到商品一级类目")));

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("terms", terms);
        doc.put("observedColumnCount", selectedColumns.size());
        return doc;
    }

    /**
     * Each table is classified by the first substring that matches, in the order order, user,
     * product. Example: "user_order_log" becomes the order entity. Tables matching none are
     * skipped, and several order tables produce several entries with the same id.
     */
    private Map<String, Object> buildEntitiesSuggestion(String domain, List<String> selectedTables) {
        List<Map<String, Object>> entities = new ArrayList<>();
        for (String table : selectedTables) {
            if (table.contains("order")) {
                entities.add(Map.of("id", "entity_order", "name", "订单", "table", table, "primaryKey", "order_id", "timeField", "order_date"));
            } else if (table.contains("user")) {
                entities.add(Map.of("id", "entity_user", "name", "用户", "table", table, "primaryKey", "user_id", "timeField", "dt"));
            } else if (table.contains("product")) {
                entities.add(Map.of("id", "entity_product", "name", "商品", "table", table, "primaryKey", "product_id", "timeField", "dt"));
            }
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("entities", entities);
        return doc;
    }

    /**
     * Each role takes the first selected table whose name contains the substring. When none
     * matches, the metric keeps a null table, which metric() allows because it uses a
     * LinkedHashMap.
     */
    private Map<String, Object> buildMetricsSuggestion(String domain, List<String> selectedTables) {
        String ordersTable = selectedTables.stream().filter(name -> name.contains("order")).findFirst().orElse(null);
        String paymentsTable = selectedTables.stream().filter(name -> name.contains("payment")).findFirst().orElse(null);
        String refundsTable = selectedTables.stream().filter(name -> name.contains("refund")).findFirst().orElse(null);

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("metrics", new ArrayList<>(List.of(
                metric("gmv", "GMV", List.of("成交额", "交易额"), paymentsTable, "SUM(pay_amount)", "pay_date"),
                metric("revenue", "收入", List.of("营收", "实收"), paymentsTable, "SUM(pay_amount) - SUM(refund_amount)", "pay_date"),
                metric("order_count", "订单数", List.of("订单量"), ordersTable, "COUNT(DISTINCT order_id)", "order_date"),
                metric("refund_amount", "退款金额", List.of("退款额"), refundsTable, "SUM(refund_amount)", "refund_date"),
                metric("payment_conversion_rate", "支付转化率", List.of("支付转化"), ordersTable, "COUNT(DISTINCT CASE WHEN is_paid = 1 THEN order_id END) / COUNT(DISTINCT order_id)", "order_date")
        )));
        return doc;
    }

    /**
     * Builds a single rule-based metric entry, always marked "suggestion" so reviewers can tell it
     * apart from AI and confirmed entries.
     */
    private Map<String, Object> metric(String id, String name, List<String> synonyms, String table, String expression, String timeField) {
        Map<String, Object> metric = new LinkedHashMap<>();
        metric.put("id", id);
        metric.put("name", name);
        metric.put("synonyms", synonyms);
        metric.put("table", table);
        metric.put("expression", expression);
        metric.put("timeField", timeField);
        metric.put("status", "suggestion");
        return metric;
    }

    /**
     * Joins are only proposed between the order table and each other role table it finds.
     * Conditions are built from the table names, for example "t_order.order_id =
     * t_payment.order_id" for those two selected names.
     */
    private Map<String, Object> buildJoinsSuggestion(String domain, List<String> selectedTables, List<Map<String, Object>> selectedColumns) {
        List<Map<String, Object>> joins = new ArrayList<>();
        String ordersTable = selectedTables.stream().filter(name -> name.contains("order")).findFirst().orElse(null);
        String paymentsTable = selectedTables.stream().filter(name -> name.contains("payment")).findFirst().orElse(null);
        String refundsTable = selectedTables.stream().filter(name -> name.contains("refund")).findFirst().orElse(null);
        String userTable = selectedTables.stream().filter(name -> name.contains("user")).findFirst().orElse(null);
        String productTable = selectedTables.stream().filter(name -> name.contains("product")).findFirst().orElse(null);

        if (ordersTable != null && paymentsTable != null) {
            joins.add(join("join_orders_payments", ordersTable, paymentsTable, "left", ordersTable + ".order_id = " + paymentsTable + ".order_id"));
        }
        if (ordersTable != null && refundsTable != null) {
            joins.add(join("join_orders_refunds", ordersTable, refundsTable, "left", ordersTable + ".order_id = " + refundsTable + ".order_id"));
        }
        if (ordersTable != null && userTable != null) {
            joins.add(join("join_orders_users", ordersTable, userTable, "left", ordersTable + ".user_id = " + userTable + ".user_id"));
        }
        if (ordersTable != null && productTable != null) {
            joins.add(join("join_orders_products", ordersTable, productTable, "left", ordersTable + ".product_id = " + productTable + ".product_id"));
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("joins", joins);
        doc.put("observedColumnCount", selectedColumns.size());
        return doc;
    }

    /**
     * Builds one join entry in the source/target form that validateJoins accepts, always marked
     * "suggestion".
     */
    private Map<String, Object> join(String id, String source, String target, String joinType, String condition) {
        Map<String, Object> join = new LinkedHashMap<>();
        join.put("id", id);
        join.put("source", source);
        join.put("target", target);
        join.put("joinType", joinType);
        join.put("condition", condition);
        join.put("status", "suggestion");
        return join;
    }

    /**
     * One fixed query is written regardless of the selected tables; the list is mutable so AI
     * additions can be appended.
     */
    private Map<String, Object> buildVerifiedQueriesSuggestion(String domain) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("queries", new ArrayList<>(List.of(
                Map.of("id", "verified_storage_topn", "name", "存储占用TOP-N", "status", "suggestion",
                        "sql", "SELECT project, table_name, table_size FROM information_schema.tables ORDER BY table_size DESC LIMIT 10")
        )));
        return doc;
    }

    /**
     * The single fixed scenario lists every selected table as required. Its check names must be
     * known to PlaybookCheckRegistry when the suggestion is later compiled.
     */
    private Map<String, Object> buildPlaybooksSuggestion(String domain, List<String> selectedTables) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("scenarios", new ArrayList<>(List.of(
                Map.of(
                        "id", "revenue_drop",
                        "name", "收入下滑归因",
                        "intentSignals", List.of("收入下降", "营收下滑", "GMV下降", "为什么掉了", "下滑原因", "归因"),
                        "requiredTables", selectedTables,
                        "preferredMetrics", List.of("revenue", "gmv", "refund_amount", "payment_conversion_rate"),
                        "preferredDimensions", List.of("channel", "category_l1", "user_segment"),
                        "checks", List.of("baseline_compare", "channel_split", "category_split", "refund_check", "customer_mix"),
                        "examples", List.of("帮我分析最近30天订单收入下降原因，按渠道和一级类目拆开，给出结论")
                )
        )));
        return doc;
    }

    /**
     * One fixed, generic template is written regardless of the selected tables. Its SQL strings
     * are placeholders that are not tied to any table.
     */
    private Map<String, Object> buildCausalTemplatesSuggestion(String domain, List<String> selectedTables) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("templates", new ArrayList<>(List.of(
                Map.of(
                        "id", "metric_spike",
                        "name", "指标突增分析",
                        "triggerMetric", "any_metric",
                        "triggerCondition", "value > baseline * 1.5",
                        "verificationQueries", Map.of(
                                "time_distribution", "SELECT dt, metric_value FROM table WHERE dt >= DATE_SUB(CURRENT_DATE, 7) ORDER BY dt",
                                "dimension_breakdown", "SELECT dimension, SUM(metric_value) FROM table GROUP BY dimension ORDER BY 2 DESC LIMIT 10"
                        ),
                        "hypothesisTemplate", "指标 {metric} 在 {time_range} 内突增 {percentage}%，可能原因：1) 数据质量问题 2) 业务活动影响 3) 异常流量"
                )
        )));
        return doc;
    }

    /**
     * The prompt lists the domain, the selected tables and at most sixty table.column pairs. The
     * reply is cut from the first "{" to the last "}" and parsed as a map. A reply without braces,
     * or text that is not valid JSON, throws, and regenerate catches that.
     */
    private Map<String, Object> requestAiEnhancements(String domain, List<String> selectedTables, List<Map<String, Object>> selectedColumns) throws Exception {
        String prompt = """
                根据以下 MaxCompute 业务表元数据，为数据分析 Agent 补充业务语义定义。
                只返回 JSON，格式：
                {
                  "extraTerms": [{"term":"", "type":"metric|dimension", "synonyms":[""], "description":""}],
                  "extraMetrics": [{"id":"", "name":"", "synonyms":[""], "table":"", "expression":"", "timeField":""}],
                  "extraEntities": [{"id":"", "name":"", "table":"", "primaryKey":[""], "attributes":[]}],
                  "extraJoins": [{"id":"", "name":"", "source":"", "target":"", "sourceKey":"", "targetKey":""}],
                  "extraVerifiedQueries": [{"id":"", "name":"", "sql":"", "tags":[]}],
                  "extraPlaybooks": [{"id":"", "name":"", "intentSignals":[], "checks":[]}],
                  "extraCausalTemplates": [{"id":"", "triggerMetric":"", "triggerCondition":"", "verificationQueries":{}}]
                }

                domain: %s
                tables: %s
                columns: %s
                """.formatted(domain, selectedTables, summarizeColumnsForAi(selectedColumns));

        String response = StudioSdkTextTask.run(
                llmClient,
                "你是一个数据语义建模助手。只输出合法 JSON，不要输出 Markdown。根据表结构和字段信息，生成完整的语义定义建议。",
                prompt,
                LLMClient.RequestOptions.withMaxTokens(2000)
                        .withGroup(LLMClient.RequestGroup.SEMANTIC_SUGGESTION)
        );
        String json = extractJson(response);
        if (json == null) {
            throw new IllegalStateException("AI response did not contain JSON");
        }
        return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * For each document kind, AI entries are appended only when their key is non-blank and new.
     * Terms are compared by normalized name, and the other kinds by exact id. Because the key set
     * grows as entries are added, duplicates within the AI reply are dropped too. Copies are
     * tagged "ai_suggestion" and existing entries stay untouched. The casts rely on the builders
     * above having stored ArrayLists.
     */
    @SuppressWarnings("unchecked")
    private void mergeAiEnhancements(Map<String, Object> termsSuggestion,
                                     Map<String, Object> metricsSuggestion,
                                     Map<String, Object> entitiesSuggestion,
                                     Map<String, Object> joinsSuggestion,
                                     Map<String, Object> verifiedQueriesSuggestion,
                                     Map<String, Object> playbooksSuggestion,
                                     Map<String, Object> causalTemplatesSuggestion,
                                     Map<String, Object> aiExtras) {
        List<Map<String, Object>> extraTerms = listOfMaps(aiExtras.get("extraTerms"));
        List<Map<String, Object>> terms = (List<Map<String, Object>>) termsSuggestion.get("terms");
        Set<String> existingTermKeys = terms.stream()
                .map(termItem -> normalizeToken(stringValue(termItem.get("term"))))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        for (Map<String, Object> term : extraTerms) {
            String token = normalizeToken(stringValue(term.get("term")));
            if (!token.isBlank() && existingTermKeys.add(token)) {
                Map<String, Object> copy = new LinkedHashMap<>(term);
                copy.put("status", "ai_suggestion");
                terms.add(copy);
            }
        }

        List<Map<String, Object>> extraMetrics = listOfMaps(aiExtras.get("extraMetrics"));
        List<Map<String, Object>> metrics = (List<Map<String, Object>>) metricsSuggestion.get("metrics");
        Set<String> existingMetricIds = metrics.stream()
                .map(metricItem -> stringValue(metricItem.get("id")))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        for (Map<String, Object> metric : extraMetrics) {
            String id = stringValue(metric.get("id"));
            if (!id.isBlank() && existingMetricIds.add(id)) {
                Map<String, Object> copy = new LinkedHashMap<>(metric);
                copy.put("status", "ai_suggestion");
                metrics.add(copy);
            }
        }

        List<Map<String, Object>> extraEntities = listOfMaps(aiExtras.get("extraEntities"));
        List<Map<String, Object>> entities = (List<Map<String, Object>>) entitiesSuggestion.get("entities");
        Set<String> existingEntityIds = entities.stream()
                .map(e -> stringValue(e.get("id")))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        for (Map<String, Object> entity : extraEntities) {
            String id = stringValue(entity.get("id"));
            if (!id.isBlank() && existingEntityIds.add(id)) {
                Map<String, Object> copy = new LinkedHashMap<>(entity);
                copy.put("status", "ai_suggestion");
                entities.add(copy);
            }
        }

        List<Map<String, Object>> extraJoins = listOfMaps(aiExtras.get("extraJoins"));
        List<Map<String, Object>> joins = (List<Map<String, Object>>) joinsSuggestion.get("joins");
        Set<String> existingJoinIds = joins.stream()
                .map(j -> stringValue(j.get("id")))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        for (Map<String, Object> join : extraJoins) {
            String id = stringValue(join.get("id"));
            if (!id.isBlank() && existingJoinIds.add(id)) {
                Map<String, Object> copy = new LinkedHashMap<>(join);
                copy.put("status", "ai_suggestion");
                joins.add(copy);
            }
        }

        List<Map<String, Object>> extraQueries = listOfMaps(aiExtras.get("extraVerifiedQueries"));
        List<Map<String, Object>> queries = (List<Map<String, Object>>) verifiedQueriesSuggestion.get("queries");
        Set<String> existingQueryIds = queries.stream()
                .map(q -> stringValue(q.get("id")))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        for (Map<String, Object> query : extraQueries) {
            String id = stringValue(query.get("id"));
            if (!id.isBlank() && existingQueryIds.add(id)) {
                Map<String, Object> copy = new LinkedHashMap<>(query);
                copy.put("status", "ai_suggestion");
                queries.add(copy);
            }
        }

        List<Map<String, Object>> extraPlaybooks = listOfMaps(aiExtras.get("extraPlaybooks"));
        List<Map<String, Object>> scenarios = (List<Map<String, Object>>) playbooksSuggestion.get("scenarios");
        Set<String> existingScenarioIds = scenarios.stream()
                .map(s -> stringValue(s.get("id")))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        for (Map<String, Object> playbook : extraPlaybooks) {
            String id = stringValue(playbook.get("id"));
            if (!id.isBlank() && existingScenarioIds.add(id)) {
                Map<String, Object> copy = new LinkedHashMap<>(playbook);
                copy.put("status", "ai_suggestion");
                scenarios.add(copy);
            }
        }

        List<Map<String, Object>> extraTemplates = listOfMaps(aiExtras.get("extraCausalTemplates"));
        List<Map<String, Object>> templates = (List<Map<String, Object>>) causalTemplatesSuggestion.get("templates");
        Set<String> existingTemplateIds = templates.stream()
                .map(t -> stringValue(t.get("id")))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        for (Map<String, Object> template : extraTemplates) {
            String id = stringValue(template.get("id"));
            if (!id.isBlank() && existingTemplateIds.add(id)) {
                Map<String, Object> copy = new LinkedHashMap<>(template);
                copy.put("status", "ai_suggestion");
                templates.add(copy);
            }
        }
    }

    /**
     * Sixty rows bound the prompt size. Column names are read ignoring key case because metadata
     * exports differ in capitalisation.
     */
    private String summarizeColumnsForAi(List<Map<String, Object>> selectedColumns) {
        return selectedColumns.stream()
                .limit(60)
                .map(row -> stringValue(getIgnoreCase(row, "table_name")) + "." + stringValue(getIgnoreCase(row, "column_name")))
                .collect(Collectors.joining(", "));
    }

    /**
     * Returns the path it wrote so callers can collect the list of generated files.
     */
    private String writeSuggestionFile(String relativePath, Map<String, Object> doc) throws Exception {
        workspaceService.writeFile(relativePath, objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(doc));
        return relativePath;
    }

    /**
     * The review lists the inputs and the AI flag and points at the domain folder where confirmed
     * content belongs; it does not repeat the candidate documents.
     */
    private String buildSuggestionReview(String domain, List<String> selectedTables, List<Map<String, Object>> selectedColumns, boolean aiEnhanced) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Semantic Suggestion Review\n\n");
        sb.append("- Domain: `").append(domain).append("`\n");
        sb.append("- Candidate Tables: ").append(selectedTables).append("\n");
        sb.append("- Observed Columns: ").append(selectedColumns.size()).append("\n");
        sb.append("- AI Enhanced: ").append(aiEnhanced).append("\n\n");
        sb.append("请将确认后的内容同步回 `knowledge/semantic/domains/").append(domain).append("/` 下的 canonical 文件。\n");
        return sb.toString();
    }

    /**
     * Keeps table names that contain the domain, ignoring case, up to eight. If none match, the
     * first five names are used. The result is then deduplicated and cut to five. Example: with
     * domain "", every name matches, so the first five distinct names among the first eight are
     * returned.
     */
    private List<String> deriveCandidateTables(Map<String, Object> metadataTables, String domain) {
        List<Map<String, Object>> rows = listOfMaps(metadataTables.get("rows"));
        if (rows.isEmpty()) {
            return List.of();
        }
        List<String> tableNames = rows.stream()
                .map(row -> stringValue(getIgnoreCase(row, "table_name")))
                .filter(name -> !name.isBlank())
                .toList();

        List<String> ranked = tableNames.stream()
                .filter(name -> matchesDomainTableHeuristic(name, domain))
                .limit(8)
                .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        if (ranked.isEmpty()) {
            ranked.addAll(tableNames.stream().limit(5).toList());
        }
        return ranked.stream().distinct().limit(5).toList();
    }

    /**
     * Plain substring containment, ignoring case. It has no word boundaries, so "ops" also matches
     * "shops".
     */
    private boolean matchesDomainTableHeuristic(String tableName, String domain) {
        String lower = tableName.toLowerCase(Locale.ROOT);
        return lower.contains(domain.toLowerCase(Locale.ROOT));
    }

    /**
     * The selected names are lowercased into a set, and each row's table_name, found ignoring key
     * case, is lowercased before the lookup.
     */
    private List<Map<String, Object>> filterColumnsForTables(Map<String, Object> metadataColumns, List<String> selectedTables) {
        Set<String> tableSet = selectedTables.stream().map(value -> value.toLowerCase(Locale.ROOT)).collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        return listOfMaps(metadataColumns.get("rows")).stream()
                .filter(row -> tableSet.contains(stringValue(getIgnoreCase(row, "table_name")).toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Returns null, never an empty map, so loadAndValidateDomain can test for a missing document
     * with a single null check.
     */
    private Map<String, Object> requiredJson(String relativePath, List<String> errors, String domain, String fileName) {
        Map<String, Object> doc = loadJsonSilently(relativePath);
        if (doc.isEmpty()) {
            errors.add(domain + ": missing or unreadable " + fileName);
            return null;
        }
        return doc;
    }

    /**
     * 尝试加载可选的大文件，失败时降级为空默认数据，而非阻断编译
     */
    private Map<String, Object> optionalJson(String relativePath, List<String> warnings, String domain, String fileName, Map<String, Object> defaultValue) {
        Map<String, Object> doc = loadJsonSilently(relativePath);
        if (doc.isEmpty()) {
            log.info("[SemanticKnowledgeService] Domain {}: {} not found or unreadable, using default empty data", domain, fileName);
            warnings.add(domain + ": " + fileName + " not found, using empty default");
            Map<String, Object> result = new LinkedHashMap<>(defaultValue);
            result.put("_degraded", true);
            return result;
        }
        return doc;
    }

    /**
     * Any failure, including a missing file or malformed JSON, yields the shared immutable empty
     * map, so callers cannot tell the causes apart. A file whose top-level JSON is not an object
     * also ends up here.
     */
    private Map<String, Object> loadJsonSilently(String relativePath) {
        try {
            String json = workspaceService.readFile(relativePath);
            return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the raw text, or null on any read failure. The caller registers only non-blank
     * content.
     */
    private String loadChecksJson(String basePath) {
        try {
            return workspaceService.readFile(basePath + "/checks.json");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Lists the direct subdirectories of knowledge/semantic/domains under the workspace root,
     * sorted by name. Plain files are ignored, and any I/O failure gives an empty list, which
     * makes an allDomains compile end with nothing compiled.
     */
    public List<String> listAvailableDomains() {
        try {
            Path root = workspaceService.getWorkspaceRootPath().resolve("knowledge/semantic/domains");
            if (!Files.exists(root)) {
                return List.of();
            }
            try (Stream<Path> stream = Files.list(root)) {
                return stream
                        .filter(Files::isDirectory)
                        .map(path -> path.getFileName().toString())
                        .sorted()
                        .toList();
            }
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Non-map items are dropped and a non-collection gives a new empty mutable list. The maps
     * themselves are not copied, so edits through the result change the source document.
     */
    private List<Map<String, Object>> listOfMaps(Object value) {
        if (value instanceof Collection<?> collection) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object item : collection) {
                if (item instanceof Map<?, ?> map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> castMap = (Map<String, Object>) map;
                    results.add(castMap);
                }
            }
            return results;
        }
        return new ArrayList<>();
    }

    /**
     * Null items turn into "" and are then dropped together with blank strings. Other values are
     * stringified, so a number 5 becomes "5". The returned list is unmodifiable.
     */
    private List<String> listOfStrings(Object value) {
        if (value instanceof Collection<?> collection) {
            return collection.stream()
                    .map(item -> item == null ? "" : String.valueOf(item))
                    .filter(item -> !item.isBlank())
                    .toList();
        }
        return List.of();
    }

    /**
     * Trims and lowercases with Locale.ROOT, so comparisons do not depend on the server's default
     * locale; null becomes "".
     */
    private String normalizeToken(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * An exact key hit wins. Otherwise the first key equal ignoring case, in the map's iteration
     * order, is used. Example: for key "table_name", a row with only "TABLE_NAME" still resolves.
     */
    private Object getIgnoreCase(Map<String, Object> row, String key) {
        if (row == null || key == null) {
            return null;
        }
        if (row.containsKey(key)) {
            return row.get(key);
        }
        String target = key.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey() != null && entry.getKey().toLowerCase(Locale.ROOT).equals(target)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Takes everything from the first "{" to the last "}". Example: "see {a} and {b}" yields "{a}
     * and {b}", which then fails to parse, so regenerate falls back to rule-only output.
     */
    private String extractJson(String response) {
        if (response == null || response.isBlank()) {
            return null;
        }
        int start = response.indexOf('{');
        int end = response.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return response.substring(start, end + 1);
        }
        return null;
    }

    /**
     * Pairs a domain's runtime entry with its lookup tokens so compileDomains can add both only
     * when validation passed.
     */
    private record CompiledDomain(Map<String, Object> runtimeDomain, List<Map<String, Object>> termLookup) {}

    /**
     * Writes suggestedPrompts into each playbook map in place, and those maps are the same objects
     * held in the runtime domain entry. Scenarios that already have prompts are skipped. When the
     * LLM is missing, fails, or returns nothing, fallbackPrompts are used, and otherwise an empty
     * list plus a warning. An empty list written earlier counts as "no prompts", so a later
     * compile tries again.
     */
    @SuppressWarnings("unchecked")
    private void enrichScenariosWithSuggestedPrompts(Map<String, Object> domainMap, List<String> warnings) {
        String domainName = stringValue(domainMap.get("domain"));
        // The pack name stands in as the domain description in the LLM prompt.
        String domainDescription = stringValue(domainMap.get("packName"));
        List<Map<String, Object>> playbooks = listOfMaps(domainMap.get("playbooks"));
        List<Map<String, Object>> verifiedQueries = listOfMaps(domainMap.get("verifiedQueries"));

        for (Map<String, Object> playbook : playbooks) {
            String scenarioId = stringValue(playbook.get("id"));
            String scenarioName = stringValue(playbook.get("name"));
            String scenarioDescription = scenarioName;
            List<String> checks = listOfStrings(playbook.get("checks"));
            List<String> intentSignals = listOfStrings(playbook.get("intentSignals"));
            List<Map<String, Object>> fallbackPrompts = listOfMaps(playbook.get("fallbackPrompts"));
            List<Map<String, Object>> existingSuggestedPrompts = listOfMaps(playbook.get("suggestedPrompts"));

            if (!existingSuggestedPrompts.isEmpty()) {
                log.debug("[SemanticKnowledge] Skipping LLM enrichment for scenario {} - already has {} suggestedPrompts", scenarioId, existingSuggestedPrompts.size());
                continue;
            }

            // At most three SQL examples are attached, taken from verified queries linked to the
            // scenario by id or check name.
            List<String> relatedSqlExamples = verifiedQueries.stream()
                    .filter(q -> isQueryRelatedToScenario(q, scenarioId, checks))
                    .map(q -> stringValue(q.get("sql")))
                    .filter(sql -> !sql.isBlank())
                    .limit(3)
                    .toList();

            List<Map<String, Object>> suggestedPrompts = null;

            if (llmClient != null && llmClient.isConfigured()) {
                try {
                    suggestedPrompts = generatePromptsWithLLM(domainName, domainDescription, scenarioName,
                            scenarioDescription, checks, intentSignals, relatedSqlExamples);
                } catch (Exception e) {
                    log.warn("[SemanticKnowledge] LLM prompt generation failed for scenario {}: {}", scenarioId, e.getMessage());
                    warnings.add(domainName + ": LLM prompt generation failed for " + scenarioId + ", using fallback");
                }
            }

            if (suggestedPrompts == null || suggestedPrompts.isEmpty()) {
                if (!fallbackPrompts.isEmpty()) {
                    suggestedPrompts = fallbackPrompts;
                } else {
                    suggestedPrompts = List.of();
                    warnings.add(domainName + ": no suggestedPrompts generated for " + scenarioId);
                }
            }

            playbook.put("suggestedPrompts", suggestedPrompts);
        }
    }

    /**
     * Case-insensitive substring test on the query id. Example: scenario "revenue_drop" matches
     * query "revenue_drop_by_channel". A blank scenario id is contained in every id, so all
     * queries count as related.
     */
    private boolean isQueryRelatedToScenario(Map<String, Object> query, String scenarioId, List<String> checks) {
        String queryId = stringValue(query.get("id")).toLowerCase(Locale.ROOT);
        String scenarioLower = scenarioId.toLowerCase(Locale.ROOT);
        if (queryId.contains(scenarioLower)) {
            return true;
        }
        for (String check : checks) {
            if (queryId.contains(check.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one request per scenario with the scenario's name, checks, intent signals and up to
     * three SQL examples, or "无" when there are none. The reply goes through
     * parseSuggestedPromptsFromLLM, so malformed output becomes an empty list rather than an
     * exception.
     */
    private List<Map<String, Object>> generatePromptsWithLLM(String domainName, String domainDescription,
                                                               String scenarioName, String scenarioDescription,
                                                               List<String> checks, List<String> intentSignals,
                                                               List<String> sqlExamples) throws Exception {
        String systemPrompt = """
                你是一个数据分析助手。根据给定的分析场景信息，生成 2-4 个用户可以直接使用的分析提问。
                每个提问应该：
                - 简洁明了，一句话表达
                - 包含具体的分析目标（如 Top N、趋势、对比）
                - 适合直接发送给 AI 助手执行

                以 JSON 数组格式返回，每个元素包含 title、prompt、description、tags 字段。
                只返回 JSON 数组，不要输出其他内容。
                """;

        String userPrompt = String.format("""
                域: %s (%s)
                场景名称: %s
                场景描述: %s
                分析检查项: %s
                意图信号词: %s
                相关SQL示例: %s

                请为这个分析场景生成 2-4 个推荐分析提问。
                """,
                domainName, domainDescription,
                scenarioName, scenarioDescription,
                String.join(", ", checks),
                String.join(", ", intentSignals),
                sqlExamples.isEmpty() ? "无" : String.join("\n", sqlExamples));

        String response = StudioSdkTextTask.run(
                llmClient,
                systemPrompt,
                userPrompt,
                LLMClient.RequestOptions.of(800, 0.7)
                        .withGroup(LLMClient.RequestGroup.SEMANTIC_SUGGESTION)
        );

        return parseSuggestedPromptsFromLLM(response);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parseSuggestedPromptsFromLLM(String response) {
        if (response == null || response.isBlank()) {
            return List.of();
        }

        String json = extractJsonArray(response);
        if (json == null) {
            return List.of();
        }

        try {
            List<Map<String, Object>> prompts = objectMapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {});

            List<Map<String, Object>> validPrompts = new ArrayList<>();
            for (Map<String, Object> prompt : prompts) {
                if (prompt.containsKey("title") && prompt.containsKey("prompt")) {
                    Map<String, Object> validated = new LinkedHashMap<>();
                    validated.put("title", stringValue(prompt.get("title")));
                    validated.put("prompt", stringValue(prompt.get("prompt")));
                    validated.put("description", stringValue(prompt.get("description")));
                    validated.put("tags", listOfStrings(prompt.get("tags")));
                    validPrompts.add(validated);
                }
            }
            return validPrompts;
        } catch (Exception e) {
            log.warn("[SemanticKnowledge] Failed to parse LLM response as JSON array: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Takes everything from the first "[" to the last "]". Leading prose or code fences around the
     * array are dropped.
     */
    private String extractJsonArray(String response) {
        if (response == null || response.isBlank()) {
            return null;
        }
        int start = response.indexOf('[');
        int end = response.lastIndexOf(']');
        if (start >= 0 && end > start) {
            return response.substring(start, end + 1);
        }
        return null;
    }

    public AddTablesResult addTablesToDomain(String domain, List<String> newTables, boolean useAiEnhancement,
                                              String connectionId, String project) {
        // Loads the domain's current documents, fetches column metadata for the new tables, and
        // generates entities, metrics and joins only for tables whose columns were found; terms
        // are made for every new table. It then merges by key, keeping existing entries, appends
        // the tables to pack defaultTables, and rewrites pack, entities, metrics, joins and terms.
        // Column-metadata problems end up in warnings.
        log.info("[SemanticKnowledge] Adding tables to domain: {} -> {} (connection={}, project={})",
                domain, newTables, connectionId, project);

        String domainPath = WorkspaceKnowledgePaths.semanticDomainPath(domain);
        Map<String, Object> entitiesDoc = loadJsonSilently(domainPath + "/entities.json");
        Map<String, Object> metricsDoc = loadJsonSilently(domainPath + "/metrics.json");
        Map<String, Object> joinsDoc = loadJsonSilently(domainPath + "/joins.json");
        Map<String, Object> termsDoc = loadJsonSilently(domainPath + "/terms.json");
        Map<String, Object> packDoc = loadJsonSilently(domainPath + "/pack.json");

        List<Map<String, Object>> existingEntities = listOfMaps(entitiesDoc.get("entities"));
        List<Map<String, Object>> existingMetrics = listOfMaps(metricsDoc.get("metrics"));
        List<Map<String, Object>> existingJoins = listOfMaps(joinsDoc.get("joins"));
        List<Map<String, Object>> existingTerms = listOfMaps(termsDoc.get("terms"));

        // === 通过 metadata refresh 工具统一读取列元数据 ===
        List<String> warnings = new ArrayList<>();
        // Keys are lowercased table names, so every lookup below lowercases the table first.
        Map<String, List<Map<String, Object>>> columnsByTable = fetchColumnsByTable(connectionId, project, newTables, warnings);

        // Tables whose columns could not be fetched are kept out of entity, metric and join
        // generation but still get a term and a defaultTables entry.
        List<String> tablesWithColumns = newTables.stream()
                .filter(t -> !columnsByTable.getOrDefault(t.toLowerCase(Locale.ROOT), List.of()).isEmpty())
                .toList();
        List<String> tablesWithoutColumns = newTables.stream()
                .filter(t -> !tablesWithColumns.contains(t))
                .toList();
        if (!tablesWithoutColumns.isEmpty()) {
            warnings.add("以下表未取到列元数据，已跳过 entity/metric/join 生成："
                    + String.join(", ", tablesWithoutColumns));
        }

        // 按规则生成 entity / metric
        List<Map<String, Object>> newEntities = buildEntitiesFromColumns(tablesWithColumns, columnsByTable);
        List<Map<String, Object>> newMetrics = buildMetricsFromColumns(tablesWithColumns, columnsByTable);

        // join 生成：新表 × 已有表 + 新表 × 新表，只用主键候选字段
        Map<String, List<Map<String, Object>>> joinScope = new LinkedHashMap<>(columnsByTable);
        joinScope.putAll(columnsFromExistingEntities(existingEntities));
        List<String> existingTables = listOfStrings(packDoc.get("defaultTables"));
        List<Map<String, Object>> newJoins = buildJoinsFromColumns(tablesWithColumns, existingTables, joinScope);

        // 简单生成 terms：每张表作为一个 entity term
        List<Map<String, Object>> newTerms = buildSimpleTerms(newTables);

        // 合并（去重）
        List<Map<String, Object>> mergedEntities = mergeLists(existingEntities, newEntities, "id");
        List<Map<String, Object>> mergedMetrics = mergeLists(existingMetrics, newMetrics, "id");
        List<Map<String, Object>> mergedJoins = mergeLists(existingJoins, newJoins, "id");
        List<Map<String, Object>> mergedTerms = mergeLists(existingTerms, newTerms, "term");

        // 更新 pack.json 的 defaultTables
        List<String> mergedTables = new ArrayList<>(existingTables);
        mergedTables.addAll(newTables);
        packDoc.put("defaultTables", mergedTables);

        try {
            writeSuggestionFile(domainPath + "/pack.json", packDoc);
            // Only the named list is written for metrics, joins and terms. entities.json keeps its
            // other top-level keys, such as "interfaces".
            Map<String, Object> entitiesOut = new LinkedHashMap<>(entitiesDoc);
            entitiesOut.put("entities", mergedEntities);
            writeSuggestionFile(domainPath + "/entities.json", entitiesOut);
            // metrics.json, joins.json and terms.json are rewritten with only their list key,
            // while entities.json is first copied from the loaded document.
            writeSuggestionFile(domainPath + "/metrics.json", Map.of("metrics", mergedMetrics));
            writeSuggestionFile(domainPath + "/joins.json", Map.of("joins", mergedJoins));
            writeSuggestionFile(domainPath + "/terms.json", Map.of("terms", mergedTerms));
        } catch (Exception e) {
            throw new RuntimeException("Failed to write semantic files", e);
        }

        // The count covers every requested table, including the ones skipped for missing columns,
        // which are named in the appended warnings.
        StringBuilder message = new StringBuilder("成功添加 " + newTables.size() + " 个表到语义包");
        if (!warnings.isEmpty()) {
            message.append("（").append(String.join("；", warnings)).append("）");
        }
        return new AddTablesResult(domain, newTables, newEntities, newMetrics, newJoins, newTerms, message.toString(), warnings);
    }

    /**
     * Tables are matched by exact, case-sensitive name. Metrics are also removed when their
     * expression names the table as a whole identifier, so removing "orders" keeps a metric on
     * "orders_detail".
     */
    public RemoveTableResult removeTableFromDomain(String domain, String tableToRemove) {
        // Entities and defaultTables are matched by exact table name, metrics by table field or by
        // the table name appearing in the expression, and joins through
        // SemanticJoinFields.referencesTable. terms.json and playbooks.json are not rewritten.
        // Affected playbooks are only reported by id so a maintainer can fix them.
        log.info("[SemanticKnowledge] Removing table from domain: {} -> {}", domain, tableToRemove);

        String domainPath = WorkspaceKnowledgePaths.semanticDomainPath(domain);
        Map<String, Object> entitiesDoc = loadJsonSilently(domainPath + "/entities.json");
        Map<String, Object> metricsDoc = loadJsonSilently(domainPath + "/metrics.json");
        Map<String, Object> joinsDoc = loadJsonSilently(domainPath + "/joins.json");
        Map<String, Object> packDoc = loadJsonSilently(domainPath + "/pack.json");
        Map<String, Object> playbooksDoc = loadJsonSilently(domainPath + "/playbooks.json");

        List<Map<String, Object>> existingEntities = listOfMaps(entitiesDoc.get("entities"));
        List<Map<String, Object>> existingMetrics = listOfMaps(metricsDoc.get("metrics"));
        List<Map<String, Object>> existingJoins = listOfMaps(joinsDoc.get("joins"));
        List<Map<String, Object>> playbooks = listOfMaps(playbooksDoc.get("scenarios"));

        // The removed lists are computed separately from the remaining lists so the result can
        // show exactly what was dropped; both use the same predicates.
        List<Map<String, Object>> removedEntities = existingEntities.stream()
                .filter(e -> stringValue(e.get("table")).equals(tableToRemove))
                .toList();
        List<Map<String, Object>> removedMetrics = existingMetrics.stream()
                .filter(m -> stringValue(m.get("table")).equals(tableToRemove) ||
                        expressionNamesTable(stringValue(m.get("expression")), tableToRemove))
                .toList();
        List<Map<String, Object>> removedJoins = existingJoins.stream()
                .filter(j -> SemanticJoinFields.referencesTable(j, tableToRemove))
                .toList();

        List<String> affectedPlaybooks = new ArrayList<>();
        for (Map<String, Object> playbook : playbooks) {
            List<String> tables = listOfStrings(playbook.get("requiredTables"));
            if (tables.contains(tableToRemove)) {
                affectedPlaybooks.add(stringValue(playbook.get("id")));
            }
        }

        List<Map<String, Object>> remainingEntities = existingEntities.stream()
                .filter(e -> !stringValue(e.get("table")).equals(tableToRemove))
                .toList();
        List<Map<String, Object>> remainingMetrics = existingMetrics.stream()
                .filter(m -> !stringValue(m.get("table")).equals(tableToRemove) &&
                        !expressionNamesTable(stringValue(m.get("expression")), tableToRemove))
                .toList();
        List<Map<String, Object>> remainingJoins = existingJoins.stream()
                .filter(j -> !SemanticJoinFields.referencesTable(j, tableToRemove))
                .toList();

        List<String> currentTables = listOfStrings(packDoc.get("defaultTables"));
        List<String> remainingTables = currentTables.stream()
                .filter(t -> !t.equals(tableToRemove))
                .toList();
        packDoc.put("defaultTables", remainingTables);

        try {
            writeSuggestionFile(domainPath + "/pack.json", packDoc);
            Map<String, Object> entitiesOut = new LinkedHashMap<>(entitiesDoc);
            entitiesOut.put("entities", remainingEntities);
            writeSuggestionFile(domainPath + "/entities.json", entitiesOut);
            writeSuggestionFile(domainPath + "/metrics.json", Map.of("metrics", remainingMetrics));
            writeSuggestionFile(domainPath + "/joins.json", Map.of("joins", remainingJoins));
        } catch (Exception e) {
            throw new RuntimeException("Failed to write semantic files", e);
        }

        // success is true whenever this line is reached; a write failure throws instead of
        // returning false.
        return new RemoveTableResult(domain, tableToRemove, true, removedEntities, removedMetrics, removedJoins, affectedPlaybooks,
                "成功移除表 " + tableToRemove);
    }

    /** Whether the expression names the table, not merely a longer identifier that starts or ends with it. */
    private static boolean expressionNamesTable(String expression, String table) {
        // The lookbehind and lookahead reject a word character on either side, and Pattern.quote
        // makes characters such as "." in the name literal. Example: for table "orders",
        // "SUM(orders.amt)" matches, while "SUM(orders_detail.amt)" does not, because "_" is a
        // word character.
        return java.util.regex.Pattern.compile("(?<!\\w)" + java.util.regex.Pattern.quote(table) + "(?!\\w)")
                .matcher(expression).find();
    }

    // === 语义包生成辅助方法 ===

    /**
     * 通过 MetadataRefreshService 工具读取指定表的列元数据。
     * 返回 tableName(lowercase) -> columns 的映射。
     */
    private Map<String, List<Map<String, Object>>> fetchColumnsByTable(
            String connectionId, String project, List<String> tables, List<String> warnings) {
        // Without a connection, a project or the metadata service, an empty map is returned with a
        // warning, so addTablesToDomain still writes terms and defaultTables.
        if (connectionId == null || connectionId.isBlank() || project == null || project.isBlank()) {
            warnings.add("本次会话没有可用的 MaxCompute 连接/project，无法读取列元数据");
            return Map.of();
        }
        if (metadataRefreshService == null) {
            warnings.add("元数据服务不可用，无法读取列元数据");
            return Map.of();
        }
        try {
            // Warnings from the refresh service are passed through, and columns are grouped by
            // lowercased table_name in arrival order. Rows are read with the exact "table_name"
            // key here, unlike the case-insensitive lookup used in regenerate.
            var metadata = metadataRefreshService.refreshSelectedTables(connectionId, project, tables);
            warnings.addAll(metadata.warnings());
            return metadata.columns().stream()
                    .collect(java.util.stream.Collectors.groupingBy(
                            c -> stringValue(c.get("table_name")).toLowerCase(Locale.ROOT),
                            LinkedHashMap::new,
                            java.util.stream.Collectors.toList()));
        } catch (Exception e) {
            log.warn("[SemanticKnowledge] addTables metadata fetch failed: {}", e.getMessage());
            warnings.add("列元数据读取失败: " + e.getMessage());
            return Map.of();
        }
    }

    /**
     * 从 domain 已有的 entities.json 中提取字段信息，转为列结构供 join 生成使用。
     */
    private Map<String, List<Map<String, Object>>> columnsFromExistingEntities(List<Map<String, Object>> existingEntities) {
        // Rebuilds column rows in the same shape as fetched metadata (table_name, column_name,
        // data_type, is_partition_key), so buildJoinsFromColumns can treat existing and new tables
        // alike. Entities without a table or without named fields are skipped, and a later entity
        // for the same table replaces an earlier one.
        Map<String, List<Map<String, Object>>> byTable = new LinkedHashMap<>();
        for (Map<String, Object> entity : existingEntities) {
            String table = stringValue(entity.get("table"));
            if (table.isBlank()) continue;
            List<Map<String, Object>> fields = listOfMaps(entity.get("fields"));
            if (fields.isEmpty()) continue;
            List<Map<String, Object>> cols = new ArrayList<>();
            for (Map<String, Object> field : fields) {
                String name = stringValue(field.get("name"));
                if (name.isBlank()) continue;
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("table_name", table);
                col.put("column_name", name);
                col.put("data_type", stringValue(field.get("type")));
                col.put("is_partition_key", Boolean.TRUE.equals(field.get("partitionKey")));
                cols.add(col);
            }
            if (!cols.isEmpty()) {
                byTable.put(table.toLowerCase(Locale.ROOT), cols);
            }
        }
        return byTable;
    }

    /**
     * 每张表生成一个 entity：id/name/table/primaryKey/timeField/fields。
     * primaryKey 取首个主键候选字段，没有时取首列；timeField 取首个时间字段候选。
     */
    private List<Map<String, Object>> buildEntitiesFromColumns(List<String> tables, Map<String, List<Map<String, Object>>> columnsByTable) {
        // The primary key is the first column accepted by
        // SemanticBuildService.isPrimaryKeyCandidate, or the first column when none qualifies.
        // timeField is set only when some column qualifies. Every column is copied into fields
        // with its partition flag, which gives buildEntityFieldInventory the structured schema it
        // needs at compile time.
        List<Map<String, Object>> entities = new ArrayList<>();
        for (String table : tables) {
            List<Map<String, Object>> cols = columnsByTable.getOrDefault(table.toLowerCase(Locale.ROOT), List.of());
            if (cols.isEmpty()) continue;

            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("id", "entity_" + SemanticBuildService.sanitizeName(table));
            entity.put("name", SemanticBuildService.tableToDisplayName(table));
            entity.put("description", SemanticBuildService.tableToDisplayName(table) + "实体");
            entity.put("table", table);
            entity.put("tableRole", SemanticBuildService.isFactTable(table) ? "fact" : "dimension");
            entity.put("status", "draft");

            // primaryKey：优先主键候选字段，否则取首列
            String primaryKey = cols.stream()
                    .map(c -> stringValue(c.get("column_name")))
                    .filter(SemanticBuildService::isPrimaryKeyCandidate)
                    .findFirst()
                    .orElseGet(() -> stringValue(cols.get(0).get("column_name")));
            entity.put("primaryKey", primaryKey);

            // timeField：取首个时间字段候选
            cols.stream()
                    .filter(c -> SemanticBuildService.isTimeFieldCandidate(
                            stringValue(c.get("column_name")), Boolean.TRUE.equals(c.get("is_partition_key"))))
                    .map(c -> stringValue(c.get("column_name")))
                    .findFirst()
                    .ifPresent(tf -> entity.put("timeField", tf));

            // fields：全量字段定义
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map<String, Object> col : cols) {
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("name", stringValue(col.get("column_name")));
                field.put("type", stringValue(col.get("data_type")));
                field.put("description", stringValue(col.get("comment")));
                field.put("partitionKey", Boolean.TRUE.equals(col.get("is_partition_key")));
                fields.add(field);
            }
            entity.put("fields", fields);
            entities.add(entity);
        }
        return entities;
    }

    /**
     * 每张表生成：行数指标 + 数值型业务字段（非主键非分区）的总和指标。
     */
    private List<Map<String, Object>> buildMetricsFromColumns(List<String> tables, Map<String, List<Map<String, Object>>> columnsByTable) {
        // Each table gets a COUNT(*) metric. A column also gets a SUM metric only if it is named,
        // not a partition key, not a primary-key candidate, numeric, and passes
        // isBusinessAmountColumn. Example: a numeric non-key column "pay_amount" on table "t"
        // gives expression "SUM(t.pay_amount)" and an id ending "_sum_pay_amount".
        List<Map<String, Object>> metrics = new ArrayList<>();
        for (String table : tables) {
            List<Map<String, Object>> cols = columnsByTable.getOrDefault(table.toLowerCase(Locale.ROOT), List.of());
            if (cols.isEmpty()) continue;
            String safeTable = SemanticBuildService.sanitizeName(table);
            String display = SemanticBuildService.tableToDisplayName(table);

            Map<String, Object> countMetric = new LinkedHashMap<>();
            countMetric.put("id", safeTable + "_count");
            countMetric.put("name", display + " 行数");
            countMetric.put("expression", "COUNT(*)");
            countMetric.put("table", table);
            countMetric.put("type", "count");
            countMetric.put("status", "draft");
            metrics.add(countMetric);

            for (Map<String, Object> col : cols) {
                String colName = stringValue(col.get("column_name"));
                if (colName.isBlank()) continue;
                if (Boolean.TRUE.equals(col.get("is_partition_key"))) continue;
                if (SemanticBuildService.isPrimaryKeyCandidate(colName)) continue;
                if (!SemanticBuildService.isNumericType(stringValue(col.get("data_type")))) continue;
                // 白名单：只有命中金额/数量/时长等典型业务数值语义才生成 sum 指标
                if (!isBusinessAmountColumn(colName)) continue;
                Map<String, Object> sumMetric = new LinkedHashMap<>();
                sumMetric.put("id", safeTable + "_sum_" + colName.toLowerCase(Locale.ROOT));
                sumMetric.put("name", display + " " + colName + " 总和");
                sumMetric.put("expression", "SUM(" + table + "." + colName + ")");
                sumMetric.put("table", table);
                sumMetric.put("type", "sum");
                sumMetric.put("status", "draft");
                metrics.add(sumMetric);
            }
        }
        return metrics;
    }

    /**
     * 判断数值字段是否属于典型业务数值（金额/数量/时长等），用于过滤系统计数
     */
    private boolean isBusinessAmountColumn(String colName) {
        // Case-insensitive substring test against a fixed word list. Example: "unit_price" passes
        // on "price", "status" fails, and "order_cnt" passes on "cnt".
        String lower = colName.toLowerCase(Locale.ROOT);
        return lower.contains("amount") || lower.contains("amt")
                || lower.contains("price") || lower.contains("cost")
                || lower.contains("revenue") || lower.contains("gmv")
                || lower.contains("qty") || lower.contains("quantity")
                || lower.contains("cnt") || lower.contains("count")
                || lower.contains("num") || lower.contains("total")
                || lower.contains("fee") || lower.contains("pay")
                || lower.contains("score") || lower.contains("duration")
                || lower.contains("clicks") || lower.contains("impression");
    }

    /**
     * 新增表之间、新表 vs 已有表两两生成 join。
     * 关联键 = 两侧主键候选字段的交集，不用业务字段。
     */
    private List<Map<String, Object>> buildJoinsFromColumns(List<String> newTables, List<String> existingTables, Map<String, List<Map<String, Object>>> columnsByTable) {
        // 每张表的主键候选字段集合
        Map<String, List<String>> idColumnsByTable = new LinkedHashMap<>();
        columnsByTable.forEach((tableKey, cols) -> {
            List<String> ids = cols.stream()
                    .map(c -> stringValue(c.get("column_name")))
                    .filter(SemanticBuildService::isPrimaryKeyCandidate)
                    .toList();
            idColumnsByTable.put(tableKey, ids);
        });

        List<Map<String, Object>> joins = new ArrayList<>();
        Set<String> seenPairs = new LinkedHashSet<>();

        List<String> counterparts = new ArrayList<>(existingTables);
        counterparts.addAll(newTables);

        for (String source : newTables) {
            for (String target : counterparts) {
                if (source.equalsIgnoreCase(target)) continue;
                String pairKey = source.compareToIgnoreCase(target) < 0
                        ? source.toLowerCase(Locale.ROOT) + "|" + target.toLowerCase(Locale.ROOT)
                        : target.toLowerCase(Locale.ROOT) + "|" + source.toLowerCase(Locale.ROOT);
                if (!seenPairs.add(pairKey)) continue;

                List<String> idsSource = idColumnsByTable.getOrDefault(source.toLowerCase(Locale.ROOT), List.of());
                List<String> idsTarget = idColumnsByTable.getOrDefault(target.toLowerCase(Locale.ROOT), List.of());
                if (idsSource.isEmpty() || idsTarget.isEmpty()) {
                    // 任一侧无主键候选则跳过
                    continue;
                }

                // 取两侧都存在的主键字段作为关联键；没有共同主键名 → 跳过
                String sharedKey = idsSource.stream()
                        .filter(s -> idsTarget.stream().anyMatch(t -> t.equalsIgnoreCase(s)))
                        .findFirst()
                        .orElse(null);
                if (sharedKey == null) continue;

                joins.add(SemanticBuildService.createJoin(
                        "join_" + SemanticBuildService.sanitizeName(source) + "_to_" + SemanticBuildService.sanitizeName(target),
                        source, target,
                        "entity_" + SemanticBuildService.sanitizeName(source),
                        "entity_" + SemanticBuildService.sanitizeName(target),
                        "left",
                        SemanticBuildService.inferRelationshipType(source, target),
                        source + "." + sharedKey + " = " + target + "." + sharedKey,
                        sharedKey, sharedKey, "draft", 0.7,
                        List.of("same_key_name:" + sharedKey)
                ));
            }
        }
        return joins;
    }

    /**
     * Terms use a display name derived from the table and list both the raw and the lowercased
     * table name as synonyms. That lowercasing uses the default locale, unlike the Locale.ROOT
     * calls elsewhere.
     */
    private List<Map<String, Object>> buildSimpleTerms(List<String> tables) {
        List<Map<String, Object>> terms = new ArrayList<>();
        for (String table : tables) {
            Map<String, Object> tableTerm = new LinkedHashMap<>();
            tableTerm.put("term", SemanticBuildService.tableToDisplayName(table));
            tableTerm.put("type", "entity");
            tableTerm.put("synonyms", List.of(table, table.toLowerCase()));
            tableTerm.put("definition", table + " 表实体");
            tableTerm.put("mapping", Map.of("table", table));
            terms.add(tableTerm);
        }
        return terms;
    }

    /**
     * Existing items stay first and in order. A new map item is appended only if no item already
     * in the merged list has the same stringified key, and since the list grows, duplicates among
     * the new items are dropped too. Non-map new items are skipped, and a new item without the key
     * collides with any existing item that also lacks it.
     */
    private <T> List<T> mergeLists(List<T> existing, List<T> newItems, String keyField) {
        List<T> merged = new ArrayList<>(existing);
        for (T newItem : newItems) {
            if (newItem instanceof Map) {
                String newKey = stringValue(((Map<?, ?>) newItem).get(keyField));
                boolean exists = merged.stream().anyMatch(e -> {
                    if (e instanceof Map) {
                        return stringValue(((Map<?, ?>) e).get(keyField)).equals(newKey);
                    }
                    return false;
                });
                if (!exists) {
                    merged.add(newItem);
                }
            }
        }
        return merged;
    }

    /**
     * The new* lists hold everything generated in this call, including entries that mergeLists
     * then skipped because their key already existed.
     */
    public record AddTablesResult(
            String domain,
            List<String> addedTables,
            List<Map<String, Object>> newEntities,
            List<Map<String, Object>> newMetrics,
            List<Map<String, Object>> newJoins,
            List<Map<String, Object>> newTerms,
            String message,
            List<String> warnings
    ) {}

    /**
     * The removed* lists hold the entries dropped from the files, and affectedPlaybooks lists the
     * ids of scenarios that still require the table.
     */
    public record RemoveTableResult(
            String domain,
            String removedTable,
            boolean success,
            List<Map<String, Object>> removedEntities,
            List<Map<String, Object>> removedMetrics,
            List<Map<String, Object>> removedJoins,
            List<String> affectedPlaybooks,
            String message
    ) {}
}
