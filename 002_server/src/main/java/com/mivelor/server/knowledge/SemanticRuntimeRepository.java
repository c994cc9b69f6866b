/*
 * Serves metric records, paged metric catalogs, metric definitions and verified queries from a
 * semantic runtime index kept as JSON in the workspace. Each public lookup loads the index through
 * loadRuntimeIndexWithStatus, finds a domain with findDomainData, and reads its lists through
 * lenient converters that skip malformed entries instead of throwing. The parsed index is cached
 * in two volatile fields keyed by the file's last-modified time. Any built-in domains the index
 * lacks are merged in from the workspace domain directories. If the file is missing, empty or
 * unreadable, a fallback index is built from those directories alone, and each domain's
 * checks.json is registered with PlaybookCheckRegistry.
 */
package com.mivelor.server.knowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.knowledge.model.MetricDefinition;
import com.mivelor.server.knowledge.model.VerifiedQuery;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring singleton, so the cached index is shared by all callers. loadRuntimeIndex and invalidate
 * are synchronized on this instance; loadRuntimeIndexWithStatus is public and is not.
 */
@Service
public class SemanticRuntimeRepository {

    private static final Logger log = LoggerFactory.getLogger(SemanticRuntimeRepository.class);

    public static final String METRIC_TARGETS_CONTEXT_KEY = "__semanticMetricTargets";

    private final WorkspaceService workspaceService;
    /**
     * Default Jackson mapper. It parses the index and domain files, and it turns the LinkedHashMap
     * results into the returned Map<String, Object> values.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Holds -1 when no file-backed index is cached. The fallback paths also store -1, so the
     * timestamp check never reuses a cached fallback index, and each load while the file is
     * missing rebuilds it.
     */
    private volatile long cachedLastModified = -1L;
    private volatile Map<String, Object> cachedRuntimeIndex;

    public SemanticRuntimeRepository(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    /**
     * Accepts two shapes of "domains": a list of maps, each matched on an exact "domain" value
     * with no canonicalization, or a map keyed by domain id. Any other type, or no match, gives
     * null. The list branch calls domain.equals, so domain must be non-null there.
     */
    private Map<String, Object> findDomainData(String domain, Object domains) {
        if (domains == null) {
            return null;
        }
        if (domains instanceof List<?> list) {
            for (Object item : list) {
                Map<String, Object> domainMap = mapOfObjects(item);
                if (domainMap != null && domain.equals(domainMap.get("domain"))) {
                    return domainMap;
                }
            }
        } else if (domains instanceof Map<?, ?> map) {
            return mapOfObjects(map.get(domain));
        }
        return null;
    }

    /**
     * Loads the current index on every call. On a cache hit this only costs a timestamp check and
     * a top-level map copy.
     */
    public Map<String, Object> getMetricRecord(String domainId, String metricId) {
        return getMetricRecord(loadRuntimeIndex(), domainId, metricId);
    }

    /**
     * Returns null for a null index, null ids, a blank metric id, an unknown domain or an unknown
     * metric. If several metrics share an id, the first in list order wins. The record holds the
     * source metadata, the raw metric map and only the domain joins that touch the metric's
     * tables.
     */
    public Map<String, Object> getMetricRecord(Map<String, Object> runtimeIndex, String domainId, String metricId) {
        if (runtimeIndex == null || domainId == null || metricId == null || metricId.isBlank()) {
            return null;
        }
        Map<String, Object> domainData = findDomainData(domainId, runtimeIndex.get("domains"));
        if (domainData == null) {
            return null;
        }
        Map<String, Object> metric = listOfMaps(domainData.get("metrics")).stream()
                .filter(item -> metricId.equals(item.get("id")))
                .findFirst()
                .orElse(null);
        if (metric == null) {
            return null;
        }

        // Builds a new map, so putting "metric" and "joins" into it never touches domainData.
        Map<String, Object> result = runtimeRecordMetadata(runtimeIndex, domainId, domainData);
        result.put("metric", metric);
        // The primary "table" is added to the "tables" list, and the set drops duplicates. For
        // example, tables ["orders"] with table "payments" gives {orders, payments}. A join whose
        // endpoints are only "customers" is then dropped, as judged by
        // SemanticJoinFields.referencesTable.
        Set<String> tableSet = new LinkedHashSet<>(listOfStrings(metric.get("tables")));
        String primaryTable = stringValue(metric.get("table"));
        if (!primaryTable.isBlank()) {
            tableSet.add(primaryTable);
        }
        result.put("joins", listOfMaps(domainData.get("joins")).stream()
                .filter(join -> tableSet.stream().anyMatch(table -> SemanticJoinFields.referencesTable(join, table)))
                .toList());
        return objectMapper.convertValue(result, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Returns null when the domain is missing, including when the index is empty. loadRuntimeIndex
     * never returns null, so runtimeIndex.get is reached without a null check.
     */
    public Map<String, Object> getMetricCatalog(String domainId, int offset, int limit) {
        Map<String, Object> runtimeIndex = loadRuntimeIndex();
        Map<String, Object> domainData = findDomainData(domainId, runtimeIndex.get("domains"));
        if (domainData == null) {
            return null;
        }
        List<Map<String, Object>> metrics = listOfMaps(domainData.get("metrics"));
        // Offset is clamped to [0, size]. Limit is clamped to [1, 50] and then capped at size.
        // With 120 metrics, offset 100 and limit 80: safeOffset 100, safeLimit 50, end min(150,
        // 120) = 120, hasMore false. With offset 0 and limit 20: end 20, hasMore true, nextOffset
        // 20. With zero metrics, safeLimit and end are 0 and the page is empty.
        int safeOffset = Math.min(Math.max(0, offset), metrics.size());
        int safeLimit = Math.min(Math.max(1, Math.min(50, limit)), metrics.size());
        int end = Math.min(safeOffset + safeLimit, metrics.size());
        List<Map<String, Object>> catalogItems = new ArrayList<>();
        for (Map<String, Object> metric : metrics.subList(safeOffset, end)) {
            Map<String, Object> item = new LinkedHashMap<>();
            // Only these five summary fields are copied. A key absent from the metric stays absent
            // from the item rather than appearing as null.
            for (String key : List.of("id", "name", "synonyms", "table", "unit")) {
                if (metric.containsKey(key)) {
                    item.put(key, metric.get(key));
                }
            }
            catalogItems.add(item);
        }
        Map<String, Object> result = runtimeRecordMetadata(runtimeIndex, domainId, domainData);
        result.put("metrics", catalogItems);
        result.put("totalCount", metrics.size());
        result.put("offset", safeOffset);
        result.put("hasMore", end < metrics.size());
        // nextOffset is written only when another page exists. Callers must test for the key, or
        // use hasMore, instead of expecting a null.
        if (end < metrics.size()) {
            result.put("nextOffset", end);
        }
        return objectMapper.convertValue(result, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Source is chosen in this order: the domain's own runtimeSource, then the index-wide
     * fallbackSource, then "compiled_runtime_index". Domains loaded from workspace directories
     * carry "built_in_domain_files", so a built-in domain merged into a compiled index reports
     * that source and no compiledAt.
     */
    private Map<String, Object> runtimeRecordMetadata(Map<String, Object> runtimeIndex,
                                                    String domainId,
                                                    Map<String, Object> domainData) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("domain", domainId);
        result.put("packVersion", domainData.get("packVersion"));
        String source = firstNonBlank(
                stringValue(domainData.get("runtimeSource")),
                stringValue(runtimeIndex.get("fallbackSource")),
                "compiled_runtime_index"
        );
        result.put("source", source);
        // sourcePath defaults to the runtime index path when the domain carries no
        // runtimeSourcePath key.
        result.put("sourcePath", domainData.getOrDefault(
                "runtimeSourcePath",
                WorkspaceKnowledgePaths.semanticRuntimeIndexPath()
        ));
        if ("compiled_runtime_index".equals(source)) {
            result.put("compiledAt", runtimeIndex.get("compiledAt"));
        }
        return result;
    }

    /**
     * Returns null whenever getMetricRecord does, so callers get no partial definition.
     */
    public MetricDefinition getMetric(String domainId, String metricId) {
        Map<String, Object> record = getMetricRecord(domainId, metricId);
        return record == null ? null : convertToMetricDefinition(record);
    }

    /**
     * Takes one index snapshot and reuses it for every metric, so the list cannot mix two index
     * versions. Metrics without an id give a null record and are filtered out. Duplicate ids each
     * resolve to the first match, so that metric repeats in the output.
     */
    public List<MetricDefinition> getMetrics(String domainId) {
        Map<String, Object> runtimeIndex = loadRuntimeIndex();
        if (runtimeIndex == null || runtimeIndex.isEmpty()) {
            return Collections.emptyList();
        }

        Object domains = runtimeIndex.get("domains");
        Map<String, Object> domainData = findDomainData(domainId, domains);
        if (domainData == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> metricList = listOfMaps(domainData.get("metrics"));
        if (metricList.isEmpty()) {
            return Collections.emptyList();
        }
        return metricList.stream()
                .map(m -> getMetricRecord(runtimeIndex, domainId, nullableString(m.get("id"))))
                .filter(Objects::nonNull)
                .map(this::convertToMetricDefinition)
                .toList();
    }

    /**
     * queryId must be non-null, since it is the receiver of equals. The first query with a
     * matching id wins. The result carries no domain metadata or joins, unlike metric records.
     */
    public VerifiedQuery getVerifiedQuery(String domainId, String queryId) {
        Map<String, Object> runtimeIndex = loadRuntimeIndex();
        if (runtimeIndex == null || runtimeIndex.isEmpty()) {
            return null;
        }

        Object domains = runtimeIndex.get("domains");
        Map<String, Object> domainData = findDomainData(domainId, domains);
        if (domainData == null) {
            return null;
        }
        List<Map<String, Object>> queryList = listOfMaps(domainData.get("verifiedQueries"));
        for (Map<String, Object> q : queryList) {
            if (queryId.equals(q.get("id"))) {
                return convertToVerifiedQuery(q);
            }
        }
        return null;
    }

    /**
     * Expects a record from getMetricRecord, whose "metric" entry is always a map; any other map
     * lacking it would fail on metric.get. The whole record, joins and source metadata included,
     * is kept as runtimeRecord. The nullable helpers keep absent fields null, but anomalyRules is
     * always a list, possibly empty. filters is passed through unconverted.
     */
    private MetricDefinition convertToMetricDefinition(Map<String, Object> map) {
        Map<String, Object> metric = mapOfObjects(map.get("metric"));
        return MetricDefinition.builder()
                .runtimeRecord(map)
                .filters(metric.get("filters"))
                .unitConversionHint(nullableString(metric.get("unitConversionHint")))
                .anomalyRules(listOfMaps(metric.get("anomalyRules")))
                .id(nullableString(metric.get("id")))
                .name(nullableString(metric.get("name")))
                .description(nullableString(metric.get("description")))
                .unit(nullableString(metric.get("unit")))
                .synonyms(nullableListOfStrings(metric.get("synonyms")))
                .table(nullableString(metric.get("table")))
                .expression(nullableString(metric.get("expression")))
                .timeField(nullableString(metric.get("timeField")))
                .relatedDimensions(nullableListOfStrings(metric.get("relatedDimensions")))
                .dimensionDecompositionQueries(mapOfStrings(metric.get("dimensionDecompositionQueries")))
                .historicalFactorWeights(mapOfDoubles(metric.get("historicalFactorWeights")))
                .status(nullableString(metric.get("status")))
                .build();
    }

    /**
     * confidenceScore is set only when the stored value is a JSON number; a quoted "0.8" becomes
     * null. evidenceCapability and interpretationTemplate are null unless they are JSON objects.
     */
    private VerifiedQuery convertToVerifiedQuery(Map<String, Object> map) {
        return VerifiedQuery.builder()
                .id(nullableString(map.get("id")))
                .name(nullableString(map.get("name")))
                .description(nullableString(map.get("description")))
                .status(nullableString(map.get("status")))
                .tags(nullableListOfStrings(map.get("tags")))
                .sql(nullableString(map.get("sql")))
                .evidenceCapability(mapOfObjects(map.get("evidenceCapability")))
                .confidenceScore(doubleValue(map.get("confidenceScore")))
                .interpretationTemplate(mapOfObjects(map.get("interpretationTemplate")))
                .build();
    }

    /**
     * Steps run in this order: existence check, timestamp comparison, read, parse, merge of
     * built-in domains, then caching. The merge happens before caching, so the cached map already
     * holds the built-ins. Every success returns a new top-level map, so callers adding or
     * removing top-level keys do not change the cache. Nested maps and lists are still shared.
     */
    public LoadResult loadRuntimeIndexWithStatus() {
        try {
            Path indexPath = workspaceService.getWorkspaceRootPath()
                    .resolve(WorkspaceKnowledgePaths.semanticRuntimeIndexPath());
            if (!Files.exists(indexPath)) {
                log.debug("[SemanticRuntimeRepository] Runtime index file does not exist: {}", indexPath);
                return buildWorkspaceFallbackOrReset("runtime_index_missing");
            }

            // The timestamp in milliseconds is the only cache key. A change in it forces a full
            // re-read and re-merge; otherwise the cached map is served.
            long lastModified = Files.getLastModifiedTime(indexPath).toMillis();
            if (cachedRuntimeIndex != null && cachedLastModified == lastModified) {
                return LoadResult.success(new LinkedHashMap<>(cachedRuntimeIndex));
            }

            // Reads through the workspace service using the same relative path that was resolved
            // above for the existence and timestamp checks.
            String json = workspaceService.readFile(WorkspaceKnowledgePaths.semanticRuntimeIndexPath());
            if (json == null || json.isBlank()) {
                log.warn("[SemanticRuntimeRepository] Runtime index file is empty or null");
                return buildWorkspaceFallbackOrReset("runtime_index_empty");
            }

            Map<String, Object> parsed = objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {
            });
            Map<String, Object> mergedIndex = mergeMissingBuiltInDomains(parsed);
            cachedRuntimeIndex = mergedIndex;
            cachedLastModified = lastModified;
            return LoadResult.success(new LinkedHashMap<>(mergedIndex));
        } catch (Exception e) {
            log.warn("[SemanticRuntimeRepository] Failed to load runtime index: {}", e.getMessage());
            LoadResult fallback = buildWorkspaceFallbackOrReset("runtime_index_corrupted");
            if (fallback.isSuccess()) {
                return fallback;
            }
            cachedLastModified = -1L;
            cachedRuntimeIndex = null;
            return LoadResult.corrupted("Failed to parse runtime index: " + e.getMessage());
        }
    }

    /**
     * A non-empty fallback is cached with timestamp -1 and returned as SUCCESS. Otherwise the
     * cache is cleared and NOT_EXISTS is returned. The reason string ends up as the fallback
     * index's fallbackReason.
     */
    private LoadResult buildWorkspaceFallbackOrReset(String reason) {
        Map<String, Object> fallbackIndex = buildBuiltInFallbackRuntimeIndex(reason);
        if (!fallbackIndex.isEmpty()) {
            cachedLastModified = -1L;
            cachedRuntimeIndex = fallbackIndex;
            return LoadResult.success(new LinkedHashMap<>(fallbackIndex));
        }
        cachedLastModified = -1L;
        cachedRuntimeIndex = null;
        return LoadResult.notExists();
    }

    /**
     * The built-in ids from the workspace service limit which domain directories are loaded. A
     * null or empty id collection applies no filter, so every directory is loaded. Returns an
     * empty map when no domain loads, which callers treat as "no fallback".
     */
    private Map<String, Object> buildBuiltInFallbackRuntimeIndex(String reason) {
        List<Map<String, Object>> domains = loadWorkspaceDomains(workspaceService.getBuiltInSemanticDomains());
        if (domains.isEmpty()) {
            return Collections.emptyMap();
        }

        // 在 fallback 路径中也加载各域的 checks.json
        for (Map<String, Object> domain : domains) {
            // The canonical id selects the checks.json directory. A domain named "maxcompute-ops"
            // therefore reads its checks from the information_schema domain path. A failure in one
            // domain is logged and the remaining domains still load.
            String domainId = canonicalDomainId(stringValue(domain.get("domain")));
            try {
                String checksPath = WorkspaceKnowledgePaths.semanticDomainPath(domainId) + "/checks.json";
                String checksJsonContent = workspaceService.readFile(checksPath);
                if (checksJsonContent != null && !checksJsonContent.isBlank()) {
                    PlaybookCheckRegistry.loadDomainChecks(domainId, checksJsonContent);
                    log.debug("[SemanticRuntimeRepository] Loaded checks.json for domain {} in fallback path", domainId);
                }
            } catch (Exception e) {
                log.warn("[SemanticRuntimeRepository] Failed to load checks.json for domain {} in fallback: {}", domainId, e.getMessage());
            }
        }

        Map<String, Object> fallback = new LinkedHashMap<>();
        // Here compiledAt is the time the fallback was built, not a compile time. Records from it
        // report the fallbackSource unless a domain carries its own runtimeSource.
        fallback.put("compiledAt", System.currentTimeMillis());
        fallback.put("domains", domains);
        fallback.put("termLookup", Collections.emptyList());
        fallback.put("fallbackSource", "built_in_domain_files");
        fallback.put("fallbackReason", reason);
        log.warn("[SemanticRuntimeRepository] Built fallback runtime index from built-in domains: reason={}, domains={}",
                reason,
                domains.stream().map(domain -> stringValue(domain.get("domain"))).toList());
        return fallback;
    }

    /**
     * An empty index, or one with no usable domains, is replaced entirely by the built-in
     * fallback. If nothing needs merging, the parsed map is returned unchanged. Unlike
     * buildBuiltInFallbackRuntimeIndex, this path registers no checks.json files.
     */
    private Map<String, Object> mergeMissingBuiltInDomains(Map<String, Object> parsed) {
        if (parsed == null || parsed.isEmpty()) {
            return buildBuiltInFallbackRuntimeIndex("runtime_index_empty_object");
        }

        // listOfMaps flattens a map-shaped "domains" into a list. When a merge happens, the result
        // always holds a list.
        List<Map<String, Object>> mergedDomains = new ArrayList<>(listOfMaps(parsed.get("domains")));
        if (mergedDomains.isEmpty()) {
            return buildBuiltInFallbackRuntimeIndex("runtime_index_without_domains");
        }

        // Ids are compared in canonical form. An index domain "MaxCompute-Ops" therefore counts as
        // present for a built-in "information_schema", and that built-in is not added a second
        // time.
        Set<String> existingDomainIds = new LinkedHashSet<>();
        for (Map<String, Object> domain : mergedDomains) {
            existingDomainIds.add(canonicalDomainId(stringValue(domain.get("domain"))));
        }

        boolean merged = false;
        for (Map<String, Object> builtInDomain : loadWorkspaceDomains(workspaceService.getBuiltInSemanticDomains())) {
            String builtInId = canonicalDomainId(stringValue(builtInDomain.get("domain")));
            // Skips built-ins with a blank id. Adding each merged id to the set keeps a second
            // directory with the same canonical id from being added too.
            if (builtInId.isBlank() || existingDomainIds.contains(builtInId)) {
                continue;
            }
            mergedDomains.add(builtInDomain);
            existingDomainIds.add(builtInId);
            merged = true;
            log.warn("[SemanticRuntimeRepository] Runtime index missing built-in domain '{}', merged from workspace fallback", builtInId);
        }

        if (!merged) {
            return parsed;
        }

        Map<String, Object> result = new LinkedHashMap<>(parsed);
        result.put("domains", mergedDomains);
        // The merged result always has a collection under termLookup, as the fallback index does.
        if (!(result.get("termLookup") instanceof Collection<?>)) {
            result.put("termLookup", Collections.emptyList());
        }
        return result;
    }

    /**
     * Loads every directory under the domains root, with no id filter.
     */
    private List<Map<String, Object>> loadWorkspaceDomains() {
        return loadWorkspaceDomains(null);
    }

    /**
     * The domains root path is fixed relative to the workspace root; a missing directory gives an
     * empty list. Allowed ids and directory names are both compared in canonical form, so a
     * directory "Sales-Ops" matches an allowed "sales_ops". An I/O error while listing is logged,
     * and whatever was collected so far is returned.
     */
    private List<Map<String, Object>> loadWorkspaceDomains(Collection<String> allowedDomainIds) {
        Path domainsRoot = workspaceService.getWorkspaceRootPath().resolve("knowledge/semantic/domains");
        if (!Files.isDirectory(domainsRoot)) {
            return Collections.emptyList();
        }

        Set<String> allowed = null;
        if (allowedDomainIds != null && !allowedDomainIds.isEmpty()) {
            allowed = new LinkedHashSet<>();
            for (String domainId : allowedDomainIds) {
                String canonical = canonicalDomainId(domainId);
                if (!canonical.isBlank()) {
                    allowed.add(canonical);
                }
            }
        }

        List<Map<String, Object>> domains = new ArrayList<>();
        try (Stream<Path> paths = Files.list(domainsRoot)) {
            // Effectively final copy of the filter set, needed for the lambda below.
            Set<String> finalAllowed = allowed;
            // Directories are sorted by path, so the domain order, and with it the merge order, is
            // the same on every run.
            paths.filter(Files::isDirectory)
                    .sorted()
                    .forEach(domainPath -> {
                        // The raw directory name, not its canonical form, is used to build file
                        // paths.
                        String domainId = domainPath.getFileName().toString();
                        if (finalAllowed != null && !finalAllowed.contains(canonicalDomainId(domainId))) {
                            return;
                        }
                        Map<String, Object> domain = loadDomainFromWorkspace(domainId);
                        if (domain != null && !domain.isEmpty()) {
                            domains.add(domain);
                        }
                    });
        } catch (IOException e) {
            log.warn("[SemanticRuntimeRepository] Failed to scan workspace semantic domains: {}", e.getMessage());
        }
        return domains;
    }

    /**
     * pack.json is required; without it the domain is skipped. The domain id comes from pack
     * "domain" and falls back to the directory name. packName falls back to "name" and packStatus
     * to "status". Any exception while reading or parsing drops the whole domain with a warning.
     */
    private Map<String, Object> loadDomainFromWorkspace(String domainId) {
        try {
            String basePath = WorkspaceKnowledgePaths.semanticDomainPath(domainId);
            Map<String, Object> pack = readJsonObject(basePath + "/pack.json");
            if (pack == null || pack.isEmpty()) {
                return null;
            }

            Map<String, Object> domain = new LinkedHashMap<>();
            domain.put("domain", firstNonBlank(stringValue(pack.get("domain")), domainId));
            domain.put("runtimeSource", "built_in_domain_files");
            domain.put("runtimeSourcePath", basePath);
            domain.put("packName", firstNonBlank(stringValue(pack.get("packName")), stringValue(pack.get("name"))));
            domain.put("packVersion", pack.get("packVersion"));
            domain.put("starterPackVersion", pack.get("starterPackVersion"));
            domain.put("packStatus", firstNonBlank(stringValue(pack.get("packStatus")), stringValue(pack.get("status"))));
            domain.put("description", pack.get("description"));
            domain.put("keywords", listOfStrings(pack.get("keywords")));
            domain.put("defaultTables", listOfStrings(pack.get("defaultTables")));
            domain.put("defaultMetrics", listOfStrings(pack.get("defaultMetrics")));
            domain.put("defaultDimensions", listOfStrings(pack.get("defaultDimensions")));
            domain.put("defaultTimeFields", listOfStrings(pack.get("defaultTimeFields")));

            // Each optional document is copied under a runtime key that can differ from its file
            // key: playbooks come from "scenarios", verifiedQueries from "queries" and
            // causalTemplates from "templates".
            putDocListIfPresent(domain, "terms", readJsonObject(basePath + "/terms.json"), "terms");
            putDocListIfPresent(domain, "entities", readJsonObject(basePath + "/entities.json"), "entities");
            putDocListIfPresent(domain, "metrics", readJsonObject(basePath + "/metrics.json"), "metrics");
            putDocListIfPresent(domain, "joins", readJsonObject(basePath + "/joins.json"), "joins");
            putDocListIfPresent(domain, "playbooks", readJsonObject(basePath + "/playbooks.json"), "scenarios");
            putDocListIfPresent(domain, "verifiedQueries", readJsonObject(basePath + "/verified-queries.json"), "queries");
            putDocListIfPresent(domain, "causalTemplates", readJsonObject(basePath + "/causal-templates.json"), "templates");
            return domain;
        } catch (Exception e) {
            log.warn("[SemanticRuntimeRepository] Failed to load workspace domain '{}': {}", domainId, e.getMessage());
            return null;
        }
    }

    /**
     * Blank or null content gives null rather than an empty map. JSON whose root is not an object
     * makes Jackson throw, and the caller catches it.
     */
    private Map<String, Object> readJsonObject(String relativePath) throws IOException {
        String content = workspaceService.readFile(relativePath);
        if (content == null || content.isBlank()) {
            return null;
        }
        return objectMapper.readValue(content, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Copies a value only when it is a collection. A missing document, or a non-array value,
     * leaves the key absent, and later listOfMaps reads yield an empty list.
     */
    private void putDocListIfPresent(Map<String, Object> target,
                                     String targetKey,
                                     Map<String, Object> sourceDoc,
                                     String sourceKey) {
        if (sourceDoc == null) {
            return;
        }
        Object value = sourceDoc.get(sourceKey);
        if (value instanceof Collection<?>) {
            target.put(targetKey, value);
        }
    }

    /**
     * Accepts either a map, whose values are taken in iteration order, or a collection. Items that
     * are not maps are dropped. For example, {"a": {...}, "b": 3} yields one item. Any other input
     * gives an empty immutable list.
     */
    private List<Map<String, Object>> listOfMaps(Object value) {
        if (value instanceof Map<?, ?> mapValue) {
            List<Map<String, Object>> mapItems = new ArrayList<>();
            for (Object item : mapValue.values()) {
                Map<String, Object> mapItem = mapOfObjects(item);
                if (mapItem != null) {
                    mapItems.add(mapItem);
                }
            }
            return mapItems;
        }
        if (!(value instanceof Collection<?> collection)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object item : collection) {
            Map<String, Object> map = mapOfObjects(item);
            if (map != null) {
                items.add(map);
            }
        }
        return items;
    }

    /**
     * Each item is stringified and trimmed, and null or blank items are dropped. For example, [" x
     * ", null, "", 5] gives ["x", "5"].
     */
    private List<String> listOfStrings(Object value) {
        if (!(value instanceof Collection<?> collection)) {
            return Collections.emptyList();
        }
        List<String> items = new ArrayList<>();
        for (Object item : collection) {
            if (item == null) {
                continue;
            }
            String text = String.valueOf(item).trim();
            if (!text.isBlank()) {
                items.add(text);
            }
        }
        return items;
    }

    /**
     * Keeps a missing or non-list field as null, so it stays distinct from a present but empty
     * list.
     */
    private List<String> nullableListOfStrings(Object value) {
        if (!(value instanceof Collection<?>)) {
            return null;
        }
        return listOfStrings(value);
    }

    /**
     * Builds a new LinkedHashMap with string keys, dropping null keys. Keys that stringify alike,
     * such as 1 and "1", collide, and the later entry wins.
     */
    private Map<String, Object> mapOfObjects(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * Drops both null keys and null values, and stringifies the values.
     */
    private Map<String, String> mapOfStrings(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * Keeps only entries whose value is a JSON number. A string "0.5" is dropped rather than
     * parsed.
     */
    private Map<String, Double> mapOfDoubles(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return null;
        }
        Map<String, Double> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            Double score = doubleValue(entry.getValue());
            if (score != null) {
                result.put(String.valueOf(entry.getKey()), score);
            }
        }
        return result;
    }

    private String nullableString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private Double doubleValue(Object value) {
        return value instanceof Number number ? number.doubleValue() : null;
    }

    /**
     * Steps: null becomes "", then the value is trimmed, lower-cased with the root locale, and
     * hyphens become underscores. The one alias maps maxcompute_ops to information_schema. For
     * example, " MaxCompute-Ops " becomes "information_schema".
     */
    private String canonicalDomainId(String domainId) {
        String normalized = stringValue(domainId).trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if ("maxcompute_ops".equals(normalized)) {
            return "information_schema";
        }
        return normalized;
    }

    /**
     * Never returns null. When every value is null or blank, the result is "".
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Never returns null: NOT_EXISTS and CORRUPTED both yield an empty map, and the status is
     * discarded. Callers that must tell these apart should use loadRuntimeIndexWithStatus.
     */
    public synchronized Map<String, Object> loadRuntimeIndex() {
        LoadResult result = loadRuntimeIndexWithStatus();
        return result.getData();
    }

    /**
     * Forces the next load to re-read the file even when its timestamp is unchanged.
     */
    public synchronized void invalidate() {
        cachedLastModified = -1L;
        cachedRuntimeIndex = null;
    }

    public enum LoadStatus {
        SUCCESS,
        NOT_EXISTS,
        CORRUPTED
    }

    /**
     * success implies exists. notExists has exists false, while corrupted has exists true with an
     * error message. The status field duplicates this for switch-style checks.
     */
    public static class LoadResult {
        private final boolean success;
        private final boolean exists;
        private final Map<String, Object> data;
        private final String error;
        private final LoadStatus status;

        private LoadResult(boolean success, boolean exists, Map<String, Object> data, String error, LoadStatus status) {
            this.success = success;
            this.exists = exists;
            // Null data is replaced with an empty map, so getData never returns null.
            this.data = data != null ? data : Collections.emptyMap();
            this.error = error;
            this.status = status;
        }

        public static LoadResult success(Map<String, Object> data) {
            return new LoadResult(true, true, data, null, LoadStatus.SUCCESS);
        }

        public static LoadResult notExists() {
            return new LoadResult(false, false, Collections.emptyMap(), "Runtime index file does not exist", LoadStatus.NOT_EXISTS);
        }

        public static LoadResult corrupted(String error) {
            return new LoadResult(false, true, Collections.emptyMap(), error, LoadStatus.CORRUPTED);
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isExists() {
            return exists;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public String getError() {
            return error;
        }

        public LoadStatus getStatus() {
            return status;
        }

        public boolean isCorrupted() {
            return status == LoadStatus.CORRUPTED;
        }

        public boolean isNotExists() {
            return status == LoadStatus.NOT_EXISTS;
        }
    }
}
