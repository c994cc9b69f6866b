package com.mivelor.server.dbt.service;

import com.mivelor.server.dbt.model.ColumnLineage;
import com.mivelor.server.dbt.model.DbtColumn;
import com.mivelor.server.dbt.model.DbtManifest;
import com.mivelor.server.dbt.model.DbtNode;
import com.mivelor.server.dbt.model.DbtProjectInfo;
import com.mivelor.server.dbt.model.DbtProjectLink;
import com.mivelor.server.dbt.model.DbtSource;
import com.mivelor.server.dbt.model.DbtTreeNode;
import com.mivelor.server.dbt.model.ModelHealth;
import com.mivelor.server.dbt.repository.DbtProjectLinkRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Service layer for dbt project management: linking, manifest parsing,
 * file tree scanning, and column lineage.
 */
@Service
public class DbtProjectService {

    private static final Logger log = LoggerFactory.getLogger(DbtProjectService.class);

    /**
     * Anchored at column 0, so only an unindented "name:" line matches; quotes, whitespace and a
     * trailing "#" comment end the captured value.
     */
    private static final Pattern NAME_PATTERN =
            Pattern.compile("^name\\s*:\\s*['\"]?([^'\"\\s#]+)['\"]?");
    /**
     * Requires leading whitespace, so only nested "type:" keys match.
     */
    private static final Pattern TYPE_PATTERN =
            Pattern.compile("^\\s+type\\s*:\\s*['\"]?([^'\"\\s#]+)['\"]?");

    private final DbtProjectLinkRepository repository;
    private final DbtManifestParser manifestParser;
    private final DbtColumnLineageParser columnLineageParser;
    private final DbtSqlCompiler sqlCompiler;

    // In-memory manifest cache: projectId → cached manifest
    private final Map<Long, DbtManifest> manifestCache = new ConcurrentHashMap<>();
    private final Map<Long, Long> mtimeCache = new ConcurrentHashMap<>();

    public DbtProjectService(DbtProjectLinkRepository repository,
                             DbtManifestParser manifestParser,
                             DbtColumnLineageParser columnLineageParser,
                             DbtSqlCompiler sqlCompiler) {
        this.repository = repository;
        this.manifestParser = manifestParser;
        this.columnLineageParser = columnLineageParser;
        this.sqlCompiler = sqlCompiler;
    }

    /**
     * Detect a dbt project at the given path by looking for dbt_project.yml.
     */
    public DbtProjectLink detectProject(String pathStr) throws IOException {
        Path projectRoot = Path.of(pathStr).toAbsolutePath().normalize();
        Path dbtProjectYml = projectRoot.resolve("dbt_project.yml");

        if (!Files.exists(dbtProjectYml)) {
            throw new IllegalArgumentException(
                    "Not a dbt project: dbt_project.yml not found in " + projectRoot);
        }

        // Simple line-by-line parse for name field
        String projectName = parseYamlField(dbtProjectYml, NAME_PATTERN);
        // Falls back to the directory name when no top-level name line matches.
        if (projectName == null) {
            projectName = projectRoot.getFileName().toString();
        }

        // Try to detect adapter type from profiles.yml
        String adapterType = null;
        Path profilesYml = projectRoot.resolve("profiles.yml");
        if (Files.exists(profilesYml)) {
            // The first indented type line anywhere in profiles.yml wins, whichever profile or
            // target it belongs to.
            adapterType = parseYamlField(profilesYml, TYPE_PATTERN);
        }

        DbtProjectLink link = new DbtProjectLink();
        link.setName(projectName);
        link.setPath(projectRoot.toString());
        link.setAdapterType(adapterType);
        return link;
    }

    /**
     * Link a dbt project: detect, save to DB, and parse initial manifest.
     */
    public DbtProjectLink linkProject(String pathStr) throws IOException {
        DbtProjectLink link = detectProject(pathStr);

        // Return existing link if this path is already registered
        DbtProjectLink existing = findByPath(link.getPath());
        if (existing != null) {
            return existing;
        }

        DbtProjectLink saved;
        try {
            // A unique constraint on the path is what turns a concurrent duplicate link into
            // DataIntegrityViolationException; the pre-check alone cannot stop two inserts racing.
            saved = repository.save(link);
        } catch (DataIntegrityViolationException e) {
            // Concurrent insert raced past the pre-check — return the row that won.
            DbtProjectLink raced = findByPath(link.getPath());
            if (raced != null) return raced;
            // No matching row means the violation came from something other than the duplicate
            // path, so it is rethrown.
            throw e;
        }

        // Parse manifest if available
        Path projectRoot = Path.of(saved.getPath());
        // A manifest that cannot be read does not undo the link; the project stays saved with no
        // cached manifest.
        try {
            DbtManifest manifest = manifestParser.parseManifest(projectRoot);
            if (manifest != null) {
                manifestCache.put(saved.getId(), manifest);
                // The mtime is read after parsing, so a manifest rewritten between the two calls
                // is cached with the newer mtime.
                mtimeCache.put(saved.getId(), manifestParser.getManifestMtime(projectRoot));
            }
        } catch (IOException e) {
            log.warn("Failed to parse manifest for project {}: {}", saved.getName(), e.getMessage());
        }

        return saved;
    }

    /**
     * Find a project link by its project path. Returns null when no
     * link exists for the path.
     *
     * Backed by a full {@code findAll()} scan.
     */
    private DbtProjectLink findByPath(String path) {
        // Path matching is exact string equality on the normalized absolute path, so differently
        // cased or symlinked spellings of the same directory count as different projects.
        for (DbtProjectLink existing : repository.findAll()) {
            if (path.equals(existing.getPath())) {
                return existing;
            }
        }
        return null;
    }

    /**
     * Remove a linked project and evict caches.
     */
    public void unlinkProject(long id) {
        // Caches are evicted after the delete; if deleteById throws, the cached manifest stays in
        // memory.
        repository.deleteById(id);
        manifestCache.remove(id);
        mtimeCache.remove(id);
    }

    /**
     * List all linked projects.
     */
    public List<DbtProjectLink> listProjects() {
        return repository.findAll();
    }

    /**
     * Refresh the manifest for a linked project.
     */
    public DbtProjectInfo refreshProject(long id) throws IOException {
        DbtProjectLink link = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Project not found: " + id));

        Path projectRoot = Path.of(link.getPath());
        DbtManifest manifest = manifestParser.parseManifest(projectRoot);
        if (manifest != null) {
            manifestCache.put(id, manifest);
            mtimeCache.put(id, manifestParser.getManifestMtime(projectRoot));
        } else {
            // A missing manifest on explicit refresh clears the cache, unlike getManifest, which
            // keeps the stale copy.
            manifestCache.remove(id);
            mtimeCache.remove(id);
        }

        return buildProjectInfo(link, manifest);
    }

    /**
     * Get the file tree for a project's models directory.
     */
    public List<DbtTreeNode> getFileTree(long projectId) throws IOException {
        DbtProjectLink link = repository.findById(projectId)
                .orElseThrow(() -> new IllegalArgumentException("Project not found: " + projectId));

        Path projectRoot = Path.of(link.getPath());
        Path modelsDir = projectRoot.resolve("models");

        if (!Files.exists(modelsDir) || !Files.isDirectory(modelsDir)) {
            return List.of();
        }

        return scanDirectory(modelsDir, projectRoot);
    }

    /**
     * Read a file from a linked project. Path traversal guarded.
     *
     * Several checks are stacked here:
     *  - Lexical: The relative path is resolved against projectRoot and must still
     *    start with projectRoot after normalization (defends against {@code ../../etc/passwd}).
     *  - Symlinks: Files.exists follows symlinks by default, so a link inside the project
     *    that points outside would otherwise resolve and pass the lexical check. The
     *    realPath check below closes that gap.
     *  - Sensitive names: dbt project files routinely contain credentials
     *    ({@code profiles.yml}, {@code .env*}, key material). Refuse anything matching
     *    known sensitive filename patterns rather than treating it as code-browseable.
     *  - Size cap: {@link #MAX_READ_BYTES}. Prevents a huge log/binary inside models/
     *    from being loaded into memory.
     */
    public String readFile(long projectId, String relativePath) throws IOException {
        DbtProjectLink link = repository.findById(projectId)
                .orElseThrow(() -> new IllegalArgumentException("Project not found: " + projectId));

        Path projectRoot = Path.of(link.getPath());
        Path resolved = projectRoot.resolve(relativePath).normalize();

        // Comparison is on path elements, so a sibling directory such as "proj2" does not pass as
        // a child of "proj".
        if (!resolved.startsWith(projectRoot)) {
            throw new SecurityException("Path traversal detected");
        }

        // Existence is checked before the sensitive-name and real-path checks, so a missing file
        // reports "not found" even for names that would be refused.
        if (!Files.exists(resolved)) {
            throw new IllegalArgumentException("File not found: " + relativePath);
        }

        // Refuse sensitive filenames before reading. Match is case-insensitive.
        if (isSensitiveFile(resolved.getFileName().toString())) {
            throw new SecurityException("Access to sensitive file is not allowed");
        }

        // Defend against a symlink inside projectRoot pointing outside it.
        // toRealPath resolves symlinks; the result must still live under
        // projectRoot.toRealPath() (also resolved, in case the project root
        // itself is reached via a symlinked parent dir).
        Path realResolved = resolved.toRealPath();
        // The root is resolved too, so a root reached through a symlinked parent still matches its
        // own real path.
        if (!realResolved.startsWith(projectRoot.toRealPath())) {
            throw new SecurityException("Path escapes project root");
        }

        // Size is taken from the real path, so a symlink is measured by its target and not by the
        // link itself.
        long size = Files.size(realResolved);
        if (size > MAX_READ_BYTES) {
            throw new IllegalArgumentException(
                    "File too large to preview: " + size + " bytes (limit " + MAX_READ_BYTES + ")");
        }

        return Files.readString(realResolved);
    }

    /** Max bytes the file reader will return inline. See {@link #readFile}. */
    private static final long MAX_READ_BYTES = 5 * 1024 * 1024;

    /**
     * Filename patterns that we never want to surface in code-browse UI.
     * The list is conservative — false positives mean the user can't preview
     * a file named, e.g., {@code credentials_test.sql}.
     */
    private static boolean isSensitiveFile(String fileName) {
        String f = fileName.toLowerCase();
        // Exact names dbt cares about storing creds in
        if (f.equals("profiles.yml") || f.equals("profiles.yaml")) return true;
        // dotenv files of any variety
        if (f.equals(".env") || f.startsWith(".env.")) return true;
        // Common key-material extensions
        if (f.endsWith(".pem") || f.endsWith(".key") || f.endsWith(".p12")) return true;
        // SSH keys
        if (f.startsWith("id_rsa") || f.startsWith("id_ed25519")) return true;
        // Anything literally containing "credential" or "secret"
        if (f.contains("credential") || f.contains("secret")) return true;
        return false;
    }

    /**
     * Get the DbtProjectLink by id, or throw.
     */
    public DbtProjectLink getProjectLink(long id) {
        return repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Project not found: " + id));
    }

    /**
     * Get the parsed manifest for a project, using mtime-based cache invalidation.
     */
    public DbtManifest getManifest(long projectId) throws IOException {
        DbtProjectLink link = repository.findById(projectId)
                .orElseThrow(() -> new IllegalArgumentException("Project not found: " + projectId));
        Path projectRoot = Path.of(link.getPath());
        long currentMtime = manifestParser.getManifestMtime(projectRoot);

        DbtManifest cached = manifestCache.get(projectId);
        Long cachedMtime = mtimeCache.get(projectId);
        // Both caches must be populated and the stored mtime must equal the file's current mtime;
        // a missing mtime entry forces a reparse even when a manifest is cached.
        if (cached != null && cachedMtime != null && cachedMtime == currentMtime) {
            return cached;
        }

        DbtManifest manifest = manifestParser.parseManifest(projectRoot);
        if (manifest != null) {
            manifestCache.put(projectId, manifest);
            mtimeCache.put(projectId, currentMtime);
            return manifest;
        }
        // When reparsing yields nothing, the previous cached manifest is still returned (possibly
        // stale, possibly null) and the cache entries are left untouched.
        return cached;
    }

    /**
     * Build a DAG representation for a project.
     */
    public Map<String, Object> getDagData(long projectId) throws IOException {
        DbtManifest manifest = getManifest(projectId);
        if (manifest == null) {
            // An immutable empty result is returned when there is no manifest, while the normal
            // path returns mutable maps.
            return Map.of("nodes", List.of(), "edges", List.of());
        }

        List<Map<String, String>> dagNodes = new ArrayList<>();
        List<Map<String, String>> dagEdges = new ArrayList<>();

        if (manifest.nodes() != null) {
            for (DbtNode node : manifest.nodes().values()) {
                Map<String, String> dagNode = new HashMap<>();
                dagNode.put("id", node.uniqueId());
                dagNode.put("name", node.name());
                dagNode.put("resourceType", node.resourceType());
                dagNode.put("materialized", node.config() != null ? node.config().materialized() : null);
                dagNode.put("database", node.database());
                dagNode.put("schema", node.schemaName());
                dagNode.put("description", node.description());
                dagNode.put("path", node.originalFilePath() != null ? node.originalFilePath() : node.path());
                dagNodes.add(dagNode);
            }
        }

        if (manifest.sources() != null) {
            for (DbtSource source : manifest.sources().values()) {
                Map<String, String> dagNode = new HashMap<>();
                dagNode.put("id", source.uniqueId());
                dagNode.put("name", source.name());
                dagNode.put("resourceType", "source");
                dagNode.put("database", source.database());
                dagNode.put("schema", source.schemaName());
                dagNode.put("description", source.description());
                dagNodes.add(dagNode);
            }
        }

        // Build edges from child_map
        if (manifest.childMap() != null) {
            for (var entry : manifest.childMap().entrySet()) {
                String parentId = entry.getKey();
                // Edges are taken as given from the child map; the target of an edge may not
                // appear among the nodes.
                for (String childId : entry.getValue()) {
                    Map<String, String> edge = new HashMap<>();
                    edge.put("source", parentId);
                    edge.put("target", childId);
                    dagEdges.add(edge);
                }
            }
        }

        Map<String, Object> result = new HashMap<>();
        result.put("nodes", dagNodes);
        result.put("edges", dagEdges);
        return result;
    }

    /**
     * Get full details for a node by unique_id.
     */
    public Object getNodeDetail(long projectId, String uniqueId) throws IOException {
        DbtManifest manifest = getManifest(projectId);
        if (manifest == null) return null;

        // Lookup order decides which object is returned if the same id appears in more than one
        // map.
        if (manifest.nodes() != null && manifest.nodes().containsKey(uniqueId)) {
            return manifest.nodes().get(uniqueId);
        }
        if (manifest.sources() != null && manifest.sources().containsKey(uniqueId)) {
            return manifest.sources().get(uniqueId);
        }
        if (manifest.exposures() != null && manifest.exposures().containsKey(uniqueId)) {
            return manifest.exposures().get(uniqueId);
        }
        if (manifest.metrics() != null && manifest.metrics().containsKey(uniqueId)) {
            return manifest.metrics().get(uniqueId);
        }
        return null;
    }

    /** Check if the cached manifest is stale (mtime changed). */
    public boolean isManifestStale(long projectId) {
        DbtProjectLink link = repository.findById(projectId).orElse(null);
        // An unknown project is reported as not stale rather than throwing, unlike the other
        // lookups here.
        if (link == null) return false;

        Long cachedMtime = mtimeCache.get(projectId);
        // A project with no recorded mtime has never had a manifest cached, so it is reported as
        // stale.
        if (cachedMtime == null) return true;

        Path projectRoot = Path.of(link.getPath());
        long currentMtime = manifestParser.getManifestMtime(projectRoot);
        // Any difference counts as stale, including the file's mtime moving backwards.
        return currentMtime != cachedMtime;
    }

    /**
     * Get summary info for a project.
     */
    public DbtProjectInfo getProjectInfo(long projectId) throws IOException {
        DbtProjectLink link = repository.findById(projectId)
                .orElseThrow(() -> new IllegalArgumentException("Project not found: " + projectId));
        DbtManifest manifest = getManifest(projectId);
        return buildProjectInfo(link, manifest);
    }

    /**
     * Compute column lineage for a specific node by parsing its compiled SQL.
     * Falls back to compiling the node's raw SQL when compiled SQL is missing.
     */
    public List<ColumnLineage> getColumnLineage(long projectId, String uniqueId) throws IOException {
        DbtManifest manifest = getManifest(projectId);
        if (manifest == null || manifest.nodes() == null) {
            return List.of();
        }

        DbtNode node = manifest.nodes().get(uniqueId);
        if (node == null) {
            return List.of();
        }

        String compiledSql = node.compiledCode();
        // Blank compiled SQL is treated the same as missing and triggers local compilation.
        if (compiledSql == null || compiledSql.isBlank()) {
            compiledSql = compileNodeSql(projectId, manifest, node);
        }
        if (compiledSql == null || compiledSql.isBlank()) {
            return List.of();
        }

        return columnLineageParser.parse(compiledSql);
    }

    private String compileNodeSql(long projectId, DbtManifest manifest, DbtNode node) {
        // The original file path is preferred, matching the "path" shown for nodes in the DAG.
        String filePath = node.originalFilePath() != null ? node.originalFilePath() : node.path();
        if (filePath == null || filePath.isBlank()) return null;
        DbtProjectLink link = repository.findById(projectId).orElse(null);
        if (link == null) return null;
        try {
            // Reuses readFile, so compilation only sees files that pass the traversal,
            // sensitive-name and size checks; a refused or missing file surfaces as an unchecked
            // exception, not as IOException.
            String rawSql = readFile(projectId, filePath);
            Path projectRoot = Path.of(link.getPath());
            DbtSqlCompiler.CompileResult result = sqlCompiler.compile(manifest, filePath, rawSql, projectRoot);
            return result != null ? result.compiledSql() : null;
        } catch (IOException e) {
            log.debug("Failed to compile SQL for column lineage of {}: {}", filePath, e.getMessage());
            return null;
        }
    }

    /**
     * Compute per-model health stats: documentation coverage and test pass rate
     * cross-referenced from manifest and run results.
     */
    public List<ModelHealth> getProjectHealth(long projectId) throws IOException {
        DbtManifest manifest = getManifest(projectId);
        if (manifest == null) return List.of();

        // Parse run results for latest test statuses
        Map<String, String> testStatusById = repository.findById(projectId)
                .map(link -> manifestParser.parseRunResults(Path.of(link.getPath())))
                .orElse(Map.of());

        // Build test-per-model index: model unique_id → test counts
        Map<String, Integer> testCountByModel = new HashMap<>();
        Map<String, Integer> testPassedByModel = new HashMap<>();
        Map<String, Integer> testFailedByModel = new HashMap<>();
        if (manifest.nodes() != null) {
            for (DbtNode node : manifest.nodes().values()) {
                if (!"test".equals(node.resourceType())) continue;
                if (node.dependsOn() == null || node.dependsOn().nodes() == null) continue;
                String status = testStatusById.get(node.uniqueId());
                boolean passed = "pass".equalsIgnoreCase(status);
                // A status of "error" counts as a failure; any other status, or none, counts
                // toward the total only. For example, tests with statuses pass, fail and skipped
                // give count 3, passed 1, failed 1.
                boolean failed = "fail".equalsIgnoreCase(status) || "error".equalsIgnoreCase(status);
                // A test depending on two models is counted once for each of them.
                for (String dep : node.dependsOn().nodes()) {
                    testCountByModel.merge(dep, 1, Integer::sum);
                    // Zero entries are seeded so every tested model has explicit pass and fail
                    // counts even when no status is known.
                    testPassedByModel.putIfAbsent(dep, 0);
                    testFailedByModel.putIfAbsent(dep, 0);
                    if (passed) testPassedByModel.merge(dep, 1, Integer::sum);
                    else if (failed) testFailedByModel.merge(dep, 1, Integer::sum);
                }
            }
        }

        List<ModelHealth> healthList = new ArrayList<>();
        if (manifest.nodes() != null) {
            for (DbtNode node : manifest.nodes().values()) {
                if (!"model".equals(node.resourceType())) continue;
                boolean hasDesc = node.description() != null && !node.description().isBlank();
                // Documentation coverage is docCols out of totalCols; a model with no columns
                // gives 0 of 0 and leaves the ratio to computeStatus.
                int totalCols = node.columns() != null ? node.columns().size() : 0;
                int docCols = 0;
                if (node.columns() != null) {
                    for (DbtColumn col : node.columns().values()) {
                        if (col.description() != null && !col.description().isBlank()) docCols++;
                    }
                }
                int testCount = testCountByModel.getOrDefault(node.uniqueId(), 0);
                int passed = testPassedByModel.getOrDefault(node.uniqueId(), 0);
                int failed = testFailedByModel.getOrDefault(node.uniqueId(), 0);
                String status = ModelHealth.computeStatus(hasDesc, docCols, totalCols, testCount, passed, failed);
                healthList.add(new ModelHealth(node.uniqueId(), node.name(), hasDesc,
                        docCols, totalCols, testCount, passed, failed, status));
            }
        }
        return healthList;
    }

    // ---- Private helpers ----

    private DbtProjectInfo buildProjectInfo(DbtProjectLink link, DbtManifest manifest) {
        if (manifest == null) {
            return new DbtProjectInfo(
                    link.getName(), link.getAdapterType(), 0, 0, 0, null,
                    mtimeCache.get(link.getId()));
        }

        return new DbtProjectInfo(
                manifest.metadata() != null ? manifest.metadata().projectName() : link.getName(),
                manifest.metadata() != null ? manifest.metadata().adapterType() : link.getAdapterType(),
                manifest.nodes() != null ? manifest.nodes().size() : 0,
                manifest.sources() != null ? manifest.sources().size() : 0,
                manifest.metrics() != null ? manifest.metrics().size() : 0,
                manifest.metadata() != null ? manifest.metadata().dbtVersion() : null,
                mtimeCache.get(link.getId())
        );
    }

    private String parseYamlField(Path yamlFile, Pattern pattern) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(yamlFile)) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }

    private List<DbtTreeNode> scanDirectory(Path dir, Path projectRoot) throws IOException {
        List<DbtTreeNode> children = new ArrayList<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                String fileName = entry.getFileName().toString();

                // Skip hidden files/dirs
                if (fileName.startsWith(".")) continue;

                // Backslashes are turned into forward slashes so paths look the same on every
                // platform and can be passed back to readFile.
                String relativePath = projectRoot.relativize(entry).toString().replace('\\', '/');

                // isDirectory follows symlinks, so a symlinked directory is scanned too, and a
                // link cycle would recurse without end.
                if (Files.isDirectory(entry)) {
                    List<DbtTreeNode> subChildren = scanDirectory(entry, projectRoot);
                    children.add(new DbtTreeNode(fileName, relativePath, "directory", subChildren));
                } else {
                    String type = inferFileType(fileName);
                    children.add(new DbtTreeNode(fileName, relativePath, type, null));
                }
            }
        }

        // Directories come first, then names in case-insensitive order.
        children.sort((a, b) -> {
            if ("directory".equals(a.type()) && !"directory".equals(b.type())) return -1;
            if (!"directory".equals(a.type()) && "directory".equals(b.type())) return 1;
            return a.name().compareToIgnoreCase(b.name());
        });

        return children;
    }

    private String inferFileType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".sql")) return "model";
        if (lower.endsWith(".yml") || lower.endsWith(".yaml")) return "yaml";
        if (lower.endsWith(".csv")) return "seed";
        // Unknown extensions fall back to "model", the same as .sql.
        return "model";
    }
}
