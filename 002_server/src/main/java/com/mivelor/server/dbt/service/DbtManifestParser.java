/*
 * Reads dbt's target artifacts (manifest.json, semantic_manifest.json and run_results.json) under
 * a project root and maps them with the injected Jackson ObjectMapper. A missing file is not an
 * error: the two manifest readers return null, the run-results reader returns an empty map, and
 * the mtime reader returns 0, so callers must check for these values. The manifest readers pass
 * IOException from unreadable or malformed JSON to the caller, while the run-results and mtime
 * readers log the failure and fall back to their empty values.
 */
package com.mivelor.server.dbt.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dbt.model.DbtManifest;
import com.mivelor.server.dbt.model.DbtSemanticManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DbtManifestParser {

    private static final Logger log = LoggerFactory.getLogger(DbtManifestParser.class);

    private final ObjectMapper objectMapper;

    public DbtManifestParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * 解析指定项目 {@code target/manifest.json}。
     */
    public DbtManifest parseManifest(Path projectRoot) throws IOException {
        // The artifact path is resolved against projectRoot, under dbt's target directory.
        Path manifestPath = projectRoot.resolve("target/manifest.json");
        if (!Files.exists(manifestPath)) {
            log.debug("manifest.json not found at {}", manifestPath);
            return null;
        }
        log.info("Parsing dbt manifest: {}", manifestPath);
        // Binds the whole file to DbtManifest; malformed JSON propagates as IOException, and
        // whether unknown fields fail depends on how the injected ObjectMapper is configured.
        return objectMapper.readValue(manifestPath.toFile(), DbtManifest.class);
    }

    /**
     * 解析 {@code target/semantic_manifest.json}。
     * <p>
     * 文件可能带有 {@code {"semantic_manifest": {...}}} 包装，
     * 需要检测并拆包。若文件直接是主体内容则正常解析。
     */
    public DbtSemanticManifest parseSemanticManifest(Path projectRoot) throws IOException {
        Path smPath = projectRoot.resolve("target/semantic_manifest.json");
        if (!Files.exists(smPath)) {
            log.debug("semantic_manifest.json not found at {}", smPath);
            return null;
        }
        log.info("Parsing dbt semantic manifest: {}", smPath);
        JsonNode root = objectMapper.readTree(smPath.toFile());
        // The wrapped form is bound as a whole; otherwise the root is read as the body and
        // wrapped, so callers get the same type either way.
        if (root.has("semantic_manifest")) {
            return objectMapper.treeToValue(root, DbtSemanticManifest.class);
        }
        // 容错：文件直接为主体内容
        DbtSemanticManifest.SemanticManifestBody body =
                objectMapper.treeToValue(root, DbtSemanticManifest.SemanticManifestBody.class);
        return new DbtSemanticManifest(body);
    }

    /**
     * 解析 {@code target/run_results.json}，返回节点 status map。
     * <p>
     * run_results.json 结构为 {@code {"results": [{"unique_id": ..., "status": ...}, ...]}}。
     * 文件不存在或解析失败返回空 map。
     */
    public Map<String, String> parseRunResults(Path projectRoot) {
        Path p = projectRoot.resolve("target/run_results.json");
        if (!Files.exists(p)) {
            log.debug("run_results.json not found at {}", p);
            return Map.of();
        }
        try {
            JsonNode root = objectMapper.readTree(p.toFile());
            JsonNode results = root.get("results");
            // A missing results field, or one that is not an array, gives an empty map.
            if (results == null || !results.isArray()) return Map.of();
            Map<String, String> statusById = new HashMap<>();
            for (JsonNode r : results) {
                // path() never returns null and asText(null) yields null for missing fields, so
                // entries without an id or a status are skipped; a repeated unique_id keeps the
                // last status.
                String uid = r.path("unique_id").asText(null);
                String status = r.path("status").asText(null);
                if (uid != null && status != null) statusById.put(uid, status);
            }
            return statusById;
        } catch (IOException e) {
            log.warn("Failed to parse run_results.json: {}", e.getMessage());
            return Map.of();
        }
    }

    /**
     * 获取 manifest.json 最后修改时间。
     */
    public long getManifestMtime(Path projectRoot) {
        Path manifestPath = projectRoot.resolve("target/manifest.json");
        // 0 stands both for no manifest and for an unreadable timestamp, so callers cannot tell
        // the two apart.
        if (!Files.exists(manifestPath)) {
            return 0L;
        }
        try {
            return Files.getLastModifiedTime(manifestPath).toMillis();
        } catch (IOException e) {
            log.warn("Failed to read manifest mtime: {}", e.getMessage());
            return 0L;
        }
    }
}
