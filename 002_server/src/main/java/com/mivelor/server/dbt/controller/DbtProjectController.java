/*
 * Serves linked project features under /api/v1/dbt: linking, unlinking, listing and refreshing
 * local project folders, browsing and reading their files, compiling SQL, lineage and node
 * lookups, health and staleness checks, and import into a semantic package. Each handler passes
 * its input to one of three injected services and wraps the result in ApiResponse.ok. Every
 * handler except listProjects catches exceptions, logs them with the full stack trace, and returns
 * ApiResponse.error with the message run through redact. Failures therefore arrive as response
 * values rather than escaping the handler.
 */
package com.mivelor.server.dbt.controller;

import com.mivelor.server.dbt.model.ColumnLineage;
import com.mivelor.server.dbt.model.DbtManifest;
import com.mivelor.server.dbt.model.DbtProjectInfo;
import com.mivelor.server.dbt.model.DbtProjectLink;
import com.mivelor.server.dbt.model.DbtTreeNode;
import com.mivelor.server.dbt.model.ModelHealth;
import com.mivelor.server.dbt.service.DbtImportService;
import com.mivelor.server.dbt.service.DbtProjectService;
import com.mivelor.server.dbt.service.DbtSqlCompiler;
import com.mivelor.server.dbt.service.DomainExistsException;
import com.mivelor.server.dto.ApiResponse;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/dbt")
public class DbtProjectController {

    private static final Logger log = LoggerFactory.getLogger(DbtProjectController.class);

    private final DbtProjectService projectService;
    private final DbtSqlCompiler sqlCompiler;
    private final DbtImportService importService;

    public DbtProjectController(DbtProjectService projectService, DbtSqlCompiler sqlCompiler,
                                 DbtImportService importService) {
        this.projectService = projectService;
        this.sqlCompiler = sqlCompiler;
        this.importService = importService;
    }

    // --- Project Management ---

    @PostMapping("/projects/link")
    public ApiResponse<?> linkProject(@RequestBody Map<String, String> request) {
        try {
            String path = request.get("path");
            // A missing or blank path is rejected here, before the service is called.
            if (path == null || path.isBlank()) {
                return ApiResponse.error("path is required");
            }
            DbtProjectLink link = projectService.linkProject(path);
            return ApiResponse.ok(link);
        } catch (Exception e) {
            log.error("Failed to link project", e);
            // The full exception is logged on the server, but the client sees only the redacted
            // message, with absolute paths replaced by <path>.
            return ApiResponse.error("Failed to link project: " + redact(e.getMessage()));
        }
    }

    @DeleteMapping("/projects/{id}")
    public ApiResponse<?> unlinkProject(@PathVariable long id) {
        try {
            projectService.unlinkProject(id);
            return ApiResponse.ok(null, "Project unlinked");
        } catch (Exception e) {
            log.error("Failed to unlink project {}", id, e);
            return ApiResponse.error("Failed to unlink project: " + redact(e.getMessage()));
        }
    }

    /**
     * This handler has no try block, so an exception from listProjects leaves the handler instead
     * of becoming ApiResponse.error.
     */
    @GetMapping("/projects")
    public ApiResponse<?> listProjects() {
        return ApiResponse.ok(projectService.listProjects());
    }

    @PostMapping("/projects/{id}/refresh")
    public ApiResponse<?> refreshProject(@PathVariable long id) {
        try {
            DbtProjectInfo info = projectService.refreshProject(id);
            return ApiResponse.ok(info);
        } catch (Exception e) {
            log.error("Failed to refresh project {}", id, e);
            return ApiResponse.error("Failed to refresh project: " + redact(e.getMessage()));
        }
    }

    // --- File Explorer ---

    @GetMapping("/projects/{id}/tree")
    public ApiResponse<?> getFileTree(@PathVariable long id) {
        try {
            List<DbtTreeNode> tree = projectService.getFileTree(id);
            return ApiResponse.ok(tree);
        } catch (Exception e) {
            log.error("Failed to get file tree for project {}", id, e);
            return ApiResponse.error("Failed to get file tree: " + redact(e.getMessage()));
        }
    }

    @GetMapping("/projects/{id}/file")
    public ApiResponse<?> readFile(@PathVariable long id,
                                    @RequestParam String path) {
        try {
            // Any path containing "..", including a plain name such as "a..b.sql", is refused
            // before the service is called; the service can still throw SecurityException, which
            // is handled below.
            if (path.contains("..")) {
                return ApiResponse.error("Invalid path: directory traversal not allowed");
            }
            String content = projectService.readFile(id, path);
            Map<String, String> result = new HashMap<>();
            result.put("content", content);
            // Files ending in .sql always report dbt-sql; other paths go through inferLanguage, so
            // "models/schema.yml" yields yaml.
            result.put("language", path.endsWith(".sql") ? "dbt-sql" : inferLanguage(path));
            return ApiResponse.ok(result);
        } catch (SecurityException e) {
            return ApiResponse.error("Access denied: " + redact(e.getMessage()));
        } catch (Exception e) {
            log.error("Failed to read file {} in project {}", path, id, e);
            return ApiResponse.error("Failed to read file: " + redact(e.getMessage()));
        }
    }

    // --- SQL Compilation ---

    @PostMapping("/projects/{id}/compile")
    public ApiResponse<?> compileFile(@PathVariable long id,
                                       @RequestBody Map<String, String> request) {
        try {
            String filePath = request.get("path");
            String rawSql = request.get("sql");
            if (filePath == null || filePath.isBlank()) {
                return ApiResponse.error("path is required");
            }

            // The manifest is loaded first, so a project without a readable manifest fails before
            // any file is read.
            DbtManifest manifest = projectService.getManifest(id);
            // When the request carries no SQL text, the saved file is read from the project.
            // Supplied text is compiled as given, so unsaved editor content can be compiled.
            if (rawSql == null || rawSql.isBlank()) {
                rawSql = projectService.readFile(id, filePath);
            }

            DbtProjectLink link = projectService.getProjectLink(id);
            // The stored link path becomes the project root handed to the compiler together with
            // the manifest, file path and SQL.
            Path projectRoot = Path.of(link.getPath());
            DbtSqlCompiler.CompileResult result = sqlCompiler.compile(manifest, filePath, rawSql, projectRoot);

            Map<String, Object> response = new HashMap<>();
            response.put("compiledSql", result.compiledSql());
            response.put("source", result.source());
            // Compile errors are returned inside a successful response next to the compiled SQL
            // and source, not as ApiResponse.error.
            response.put("errors", result.errors());
            return ApiResponse.ok(response);
        } catch (Exception e) {
            log.error("Failed to compile file in project {}", id, e);
            return ApiResponse.error("Failed to compile: " + redact(e.getMessage()));
        }
    }

    // --- Lineage ---

    @GetMapping("/projects/{id}/dag")
    public ApiResponse<?> getDagData(@PathVariable long id) {
        try {
            Map<String, Object> dagData = projectService.getDagData(id);
            return ApiResponse.ok(dagData);
        } catch (Exception e) {
            log.error("Failed to get DAG data for project {}", id, e);
            return ApiResponse.error("Failed to get DAG data: " + redact(e.getMessage()));
        }
    }

    /**
     * The .+ pattern makes Spring bind the whole remaining segment, dots included, to uniqueId, so
     * ids with dots reach the service intact.
     */
    @GetMapping("/projects/{id}/node/{uniqueId:.+}")
    public ApiResponse<?> getNodeDetail(@PathVariable long id,
                                         @PathVariable String uniqueId) {
        try {
            Object detail = projectService.getNodeDetail(id, uniqueId);
            // The service signals an unknown id with null, which becomes an error that names the
            // requested id.
            if (detail == null) {
                return ApiResponse.error("Node not found: " + uniqueId);
            }
            return ApiResponse.ok(detail);
        } catch (Exception e) {
            log.error("Failed to get node detail {} in project {}", uniqueId, id, e);
            return ApiResponse.error("Failed to get node detail: " + redact(e.getMessage()));
        }
    }

    @GetMapping("/projects/{id}/node/{uniqueId:.+}/column-lineage")
    public ApiResponse<?> getColumnLineage(@PathVariable long id,
                                            @PathVariable String uniqueId) {
        try {
            List<ColumnLineage> lineage = projectService.getColumnLineage(id, uniqueId);
            return ApiResponse.ok(lineage);
        } catch (Exception e) {
            log.error("Failed to get column lineage for {} in project {}", uniqueId, id, e);
            return ApiResponse.error("Failed to get column lineage: " + redact(e.getMessage()));
        }
    }

    // --- Health ---

    @GetMapping("/projects/{id}/health")
    public ApiResponse<?> getProjectHealth(@PathVariable long id) {
        try {
            List<ModelHealth> health = projectService.getProjectHealth(id);
            return ApiResponse.ok(health);
        } catch (Exception e) {
            log.error("Failed to get project health for {}", id, e);
            return ApiResponse.error("Failed to get project health: " + redact(e.getMessage()));
        }
    }

    @GetMapping("/projects/{id}/stale")
    public ApiResponse<?> checkStale(@PathVariable long id) {
        try {
            boolean stale = projectService.isManifestStale(id);
            // The result is a single-key map, giving a body of {"stale": true} or {"stale":
            // false}.
            return ApiResponse.ok(Map.of("stale", stale));
        } catch (Exception e) {
            log.error("Failed to check staleness for project {}", id, e);
            return ApiResponse.error("Failed to check staleness: " + redact(e.getMessage()));
        }
    }

    // --- Import ---

    @PostMapping("/projects/{id}/import-semantic")
    public ApiResponse<?> importSemantic(@PathVariable long id,
                                          @RequestBody Map<String, Object> request) {
        try {
            Object domainRaw = request.get("targetDomain");
            // Any non-null targetDomain is turned into text with String.valueOf, so a JSON number
            // 7 becomes "7"; an absent key stays null.
            String targetDomain = domainRaw != null ? String.valueOf(domainRaw) : null;
            // overwrite is true only for a JSON boolean true; the string "true" or a missing key
            // gives false.
            boolean overwrite = Boolean.TRUE.equals(request.get("overwrite"));

            DbtImportService.ImportResult result = importService.importToSemanticPackage(id, targetDomain, overwrite);
            Map<String, Object> response = new HashMap<>();
            response.put("packageId", result.packageId());
            response.put("issues", result.issues());
            return ApiResponse.ok(response);
        } catch (DomainExistsException e) {
            Map<String, Object> response = new HashMap<>();
            response.put("domainExists", true);
            response.put("domainId", e.getDomainId());
            return ApiResponse.ok(response);
        } catch (Exception e) {
            log.error("Failed to import semantic package from project {}", id, e);
            return ApiResponse.error("Failed to import semantic package: " + redact(e.getMessage()));
        }
    }

    // --- Helpers ---

    private static String redact(String msg) {
        // A null message becomes an empty string. The first pattern replaces any run starting at a
        // slash and stopping at whitespace or a colon, so "cannot open /home/u/p/x.sql: gone"
        // becomes "cannot open <path>: gone". The second pattern does the same for drive-letter
        // paths such as C:\proj\x.sql.
        if (msg == null) return "";
        // Strip absolute paths
        return msg.replaceAll("(?:/[^\\s:]+)+", "<path>")
                  .replaceAll("[A-Za-z]:\\\\[^\\s:]+", "<path>");
    }

    /**
     * Extensions are matched case-sensitively, so "notes.MD" or "a.YML" falls through to
     * plaintext.
     */
    private String inferLanguage(String path) {
        if (path.endsWith(".yml") || path.endsWith(".yaml")) return "yaml";
        if (path.endsWith(".py")) return "python";
        if (path.endsWith(".csv")) return "csv";
        if (path.endsWith(".md")) return "markdown";
        return "plaintext";
    }
}
