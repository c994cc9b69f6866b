/*
 * Maps HTTP endpoints under /api/v1/storage onto local storage services: SQL directory
 * configuration, SQL files and folders, per-file parameter values, query history, file versions,
 * preferences, metadata cache and blob cache. Each handler delegates to one or two injected
 * services and wraps the result in ApiResponse. Errors become ApiResponse.error with a message
 * rather than an exception, in every handler that catches them. Setting or resetting the SQL
 * directory is a two-step flow: the override is stored first, then applyAndInfo tries to apply it
 * and reports the outcome along with the directory info.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.repository.SqlFileParamsRepository;
import com.mivelor.server.repository.SqlFileVersionRepository;
import com.mivelor.server.service.BlobCacheService;
import com.mivelor.server.service.MetadataCacheService;
import com.mivelor.server.service.SqlFileSystemService;
import com.mivelor.server.service.history.HistoryStorageService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 本地存储API控制器 — SQL 文件/版本、参数、查询历史、偏好与缓存。
 */
@RestController
@RequestMapping("/api/v1/storage")
public class StorageController {

    private final SqlFileSystemService sqlFileSystemService;
    private final QueryHistoryRepository queryHistoryRepository;
    private final HistoryStorageService historyStorageService;
    private final PreferenceRepository preferenceRepository;
    private final SqlFileParamsRepository sqlFileParamsRepository;
    private final SqlFileVersionRepository versionRepository;
    private final MetadataCacheService metadataCacheService;
    private final BlobCacheService blobCacheService;

    /**
     * All collaborators come in through the constructor and are held in final fields.
     */
    public StorageController(SqlFileSystemService sqlFileSystemService,
                             QueryHistoryRepository queryHistoryRepository,
                             HistoryStorageService historyStorageService,
                             PreferenceRepository preferenceRepository,
                             SqlFileParamsRepository sqlFileParamsRepository,
                             SqlFileVersionRepository versionRepository,
                             MetadataCacheService metadataCacheService,
                             BlobCacheService blobCacheService) {
        this.sqlFileSystemService = sqlFileSystemService;
        this.queryHistoryRepository = queryHistoryRepository;
        this.historyStorageService = historyStorageService;
        this.preferenceRepository = preferenceRepository;
        this.sqlFileParamsRepository = sqlFileParamsRepository;
        this.versionRepository = versionRepository;
        this.metadataCacheService = metadataCacheService;
        this.blobCacheService = blobCacheService;
    }

    // ==================== SQL 目录配置 ====================

    @GetMapping("/sql-directory")
    public ApiResponse<String> getSqlDirectory() {
        return ApiResponse.ok(sqlFileSystemService.getSqlDirectory());
    }

    /** SQL 目录详情：当前/默认/是否已覆盖/待生效路径。 */
    @GetMapping("/sql-directory/info")
    public ApiResponse<Map<String, Object>> getSqlDirectoryInfo() {
        // LinkedHashMap keeps the keys in insertion order (current, default, overridden, pending)
        // for the JSON output.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("current", sqlFileSystemService.getSqlDirectory());
        out.put("default", sqlFileSystemService.getDefaultSqlDirectory());
        out.put("overridden", sqlFileSystemService.isSqlDirectoryOverridden());
        out.put("pending", sqlFileSystemService.getPendingSqlDirectory());
        return ApiResponse.ok(out);
    }

    /** 设置 SQL 目录覆盖，并立即尝试应用。 */
    @PostMapping("/sql-directory")
    public ApiResponse<Map<String, Object>> setSqlDirectory(@RequestBody Map<String, String> body) {
        try {
            // The path is read with body.get, so an absent key is passed on as null. If storing
            // fails, the handler returns an error and does not try to apply.
            sqlFileSystemService.setSqlDirectoryOverride(body.get("path"));
        } catch (Exception e) {
            return ApiResponse.error("Failed to set sql directory: " + e.getMessage());
        }
        // The override is stored now, and applyAndInfo then tries to switch to it.
        return applyAndInfo();
    }

    /** 重置 SQL 目录为默认。 */
    @PostMapping("/sql-directory/reset")
    public ApiResponse<Map<String, Object>> resetSqlDirectory() {
        try {
            sqlFileSystemService.resetSqlDirectoryOverride();
        } catch (Exception e) {
            return ApiResponse.error("Failed to reset sql directory: " + e.getMessage());
        }
        return applyAndInfo();
    }

    /**
     * A failed apply still produces an ok response. For example, if applyConfiguredRoot throws
     * "not writable", the caller gets the four info keys plus applied=false and applyError="not
     * writable".
     */
    private ApiResponse<Map<String, Object>> applyAndInfo() {
        boolean applied = true;
        String applyError = null;
        try {
            sqlFileSystemService.applyConfiguredRoot();
        } catch (Exception e) {
            applied = false;
            applyError = e.getMessage();
        }
        // The info data is copied into a new LinkedHashMap, so applied and applyError come after
        // the four info keys.
        Map<String, Object> out = new LinkedHashMap<>(getSqlDirectoryInfo().getData());
        out.put("applied", applied);
        // applyError is added only when the exception message is non-null. An exception without a
        // message gives applied=false and no applyError key.
        if (applyError != null) out.put("applyError", applyError);
        return ApiResponse.ok(out);
    }

    // ==================== 文件系统存储 ====================

    /**
     * 获取SQL文件内容。
     * withMeta=true 时返回 readFileWithMeta 的结果，因此返回类型为 ApiResponse<?>。
     */
    @GetMapping("/files/content")
    public ApiResponse<?> getFileContent(@RequestParam String path,
                                         @RequestParam(defaultValue = "false") boolean withMeta) {
        // readFile serves as the existence check for both branches. With withMeta=true the file is
        // read a second time through readFileWithMeta.
        String content = sqlFileSystemService.readFile(path);
        if (content == null) return ApiResponse.error("File not found: " + path);
        if (!withMeta) return ApiResponse.ok(content);
        return ApiResponse.ok(sqlFileSystemService.readFileWithMeta(path));
    }

    // 仅返回内容的重载，无 HTTP 映射
    public ApiResponse<String> getFileContent(String path) {
        String content = sqlFileSystemService.readFile(path);
        if (content == null) return ApiResponse.error("File not found: " + path);
        return ApiResponse.ok(content);
    }

    /**
     * 保存SQL文件内容。body 可带 expectedContentHash 做乐观锁；
     * 冲突时返回 CONFLICT 错误。
     */
    @PostMapping("/files/save")
    public ApiResponse<Void> saveFileContent(@RequestBody Map<String, String> request) {
        String path = request.get("path");
        String content = request.get("content");
        // Both fields must be present, but empty content is accepted because only null is
        // rejected.
        if (path == null || content == null) return ApiResponse.error("Missing path or content");
        try {
            // expectedContentHash may be null when absent and is passed through unchanged. Whether
            // a hash mismatch raises ConflictException is up to the service.
            sqlFileSystemService.writeFile(path, content, request.get("expectedContentHash"));
            return ApiResponse.ok(null);
        } catch (SqlFileSystemService.ConflictException e) {
            return ApiResponse.error("CONFLICT: " + e.getMessage());
        } catch (Exception e) {
            return ApiResponse.error("Failed to save file: " + e.getMessage());
        }
    }

    /**
     * 删除SQL文件
     */
    @DeleteMapping("/files")
    public ApiResponse<Void> deleteFile(@RequestParam String path) {
        try {
            // A false return means nothing was there to delete. Exceptions are reported separately
            // as failures.
            boolean deleted = sqlFileSystemService.deleteFile(path);
            if (!deleted) {
                return ApiResponse.error("File not found: " + path);
            }
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to delete file: " + e.getMessage());
        }
    }

    /**
     * 重命名
     */
    @PostMapping("/files/rename")
    public ApiResponse<Void> renameFile(@RequestBody Map<String, String> request) {
        String oldPath = request.get("oldPath");
        String newPath = request.get("newPath");
        if (oldPath == null || newPath == null) {
            return ApiResponse.error("Missing oldPath or newPath");
        }
        try {
            // Any exception from the service, such as an existing target, comes back as "Failed to
            // rename: " plus its message.
            sqlFileSystemService.rename(oldPath, newPath);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to rename: " + e.getMessage());
        }
    }

    /**
     * 创建文件夹
     */
    @PostMapping("/folders")
    public ApiResponse<Void> createFolder(@RequestBody Map<String, String> request) {
        String path = request.get("path");
        if (path == null) return ApiResponse.error("Missing path");
        try {
            sqlFileSystemService.createFolder(path);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to create folder: " + e.getMessage());
        }
    }

    /**
     * 删除文件夹
     * @param path 文件夹路径，如 "folder-name"
     */
    @DeleteMapping("/folders")
    public ApiResponse<Void> deleteFolder(@RequestParam String path) {
        try {
            // Same contract as deleteFile: false means not found, and an exception means failure.
            boolean deleted = sqlFileSystemService.deleteFolder(path);
            if (!deleted) {
                return ApiResponse.error("Folder not found: " + path);
            }
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to delete folder: " + e.getMessage());
        }
    }

    // ==================== SQL 参数存储 ====================

    /**
     * 获取 SQL 文件的参数值
     */
    @GetMapping("/sql-params")
    public ApiResponse<Map<String, String>> getSqlParams(@RequestParam String filePath) {
        // Returns whatever the repository holds for this file path.
        return ApiResponse.ok(sqlFileParamsRepository.getParams(filePath));
    }

    /**
     * 保存 SQL 文件的参数值
     */
    @PutMapping("/sql-params")
    public ApiResponse<Void> saveSqlParams(@RequestBody Map<String, Object> request) {
        // The body is untyped, so both values are cast here. The params cast is unchecked, so its
        // entries are not verified to be strings at this point.
        String filePath = (String) request.get("filePath");
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) request.get("params");
        // Both keys are required. An empty params map is non-null and is saved.
        if (filePath == null || params == null) {
            return ApiResponse.error("Missing filePath or params");
        }
        sqlFileParamsRepository.saveParams(filePath, params);
        return ApiResponse.ok(null);
    }

    // ==================== 查询历史 ====================

    @GetMapping("/history")
    public ApiResponse<List<QueryHistoryRepository.QueryHistoryEntity>> listHistory(
            @RequestParam(defaultValue = "50") int limit,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String connectionId) {
        // limit defaults to 50. keyword and connectionId are null when omitted, and the
        // repository's summary query receives them as given.
        return ApiResponse.ok(queryHistoryRepository.findAllSummary(limit, keyword, connectionId));
    }

    @GetMapping("/history/{id}")
    public ApiResponse<QueryHistoryRepository.QueryHistoryEntity> getHistoryById(@PathVariable String id) {
        // 经 HistoryStorageService 取回解析后的完整记录
        QueryHistoryRepository.QueryHistoryEntity entity = historyStorageService.findByIdResolved(id);
        // A null from the service means no record with this id.
        if (entity == null) return ApiResponse.error("History not found: " + id);
        return ApiResponse.ok(entity);
    }

    @PostMapping("/history")
    public ApiResponse<Void> saveHistory(@RequestBody QueryHistoryRepository.QueryHistoryEntity entity) {
        // The entry is saved through the repository directly, then history is trimmed to the
        // retention limit. Because trimming runs after the save, the new entry counts toward the
        // limit.
        queryHistoryRepository.save(entity);
        // Trim to the configured retention limit
        historyStorageService.trimToLimit(historyStorageService.getRetentionLimit());
        return ApiResponse.ok(null);
    }

    @DeleteMapping("/history/{id}")
    public ApiResponse<Void> deleteHistory(@PathVariable String id) {
        // Deletion goes through HistoryStorageService rather than the repository, so any storage
        // that service manages alongside a record is handled there. The call returns ok whether or
        // not the id existed.
        historyStorageService.deleteById(id);
        return ApiResponse.ok(null);
    }

    @DeleteMapping("/history")
    public ApiResponse<Void> clearHistory() {
        // Clears all history through the service and always returns ok.
        historyStorageService.deleteAll();
        return ApiResponse.ok(null);
    }

    // ==================== 版本管理 ====================

    @GetMapping("/files/versions")
    public ApiResponse<List<SqlFileVersionRepository.SqlFileVersionEntity>> listVersions(
            @RequestParam String path) {
        // Returns summaries of all versions recorded for this file path.
        return ApiResponse.ok(versionRepository.findByFilePathSummary(path));
    }

    @GetMapping("/files/versions/{id}")
    public ApiResponse<SqlFileVersionRepository.SqlFileVersionEntity> getVersion(
            @PathVariable String id) {
        SqlFileVersionRepository.SqlFileVersionEntity entity = versionRepository.findById(id);
        if (entity == null) return ApiResponse.error("Version not found: " + id);
        return ApiResponse.ok(entity);
    }

    @PostMapping("/files/versions/restore/{id}")
    public ApiResponse<Void> restoreVersion(@PathVariable String id) {
        // The version supplies the target file path, version number and content for the steps
        // below.
        SqlFileVersionRepository.SqlFileVersionEntity version = versionRepository.findById(id);
        if (version == null) return ApiResponse.error("Version not found: " + id);
        // Save current content as a new version before restoring
        String current = sqlFileSystemService.readFile(version.getFilePath());
        // The current content is snapshotted before it is overwritten, so the restore itself can
        // be undone. For example, restoring v3 of an existing file records "Before restore from
        // v3" and then "Restored from v3". If the file is gone, only the second snapshot is made.
        if (current != null) {
            sqlFileSystemService.createSnapshot(version.getFilePath(), current, "manual",
                    "Before restore from v" + version.getVersionNumber());
        }
        // Write the version's content as a new saved version
        sqlFileSystemService.writeFileAndSnapshot(version.getFilePath(), version.getContent(), "manual",
                "Restored from v" + version.getVersionNumber());
        return ApiResponse.ok(null);
    }

    @DeleteMapping("/files/versions/{id}")
    public ApiResponse<Void> deleteVersion(@PathVariable String id) {
        // No existence check: deleting an unknown id still returns ok.
        versionRepository.deleteById(id);
        return ApiResponse.ok(null);
    }

    @GetMapping("/files/versions/diff")
    public ApiResponse<Map<String, SqlFileVersionRepository.SqlFileVersionEntity>> diffVersions(
            @RequestParam String id1, @RequestParam String id2) {
        SqlFileVersionRepository.SqlFileVersionEntity v1 = versionRepository.findById(id1);
        SqlFileVersionRepository.SqlFileVersionEntity v2 = versionRepository.findById(id2);
        // Both ids must resolve, otherwise no partial diff is returned.
        if (v1 == null || v2 == null) return ApiResponse.error("One or both versions not found");
        // left holds id1's version and right holds id2's, and the comparison is left to the
        // caller.
        return ApiResponse.ok(Map.of("left", v1, "right", v2));
    }

    @PostMapping("/files/versions/snapshot")
    public ApiResponse<Void> createSnapshot(@RequestBody Map<String, String> body) {
        String path = body.get("path");
        // Blank paths are rejected as well as missing ones.
        if (path == null || path.isBlank()) return ApiResponse.error("path is required");
        String content = sqlFileSystemService.readFile(path);
        if (content == null) return ApiResponse.error("File not found: " + path);
        // Snapshots made here are tagged "pre-execution". The description defaults to "AI edit"
        // when the body has no description key.
        sqlFileSystemService.createSnapshot(path, content, "pre-execution",
                body.getOrDefault("description", "AI edit"));
        return ApiResponse.ok(null);
    }

    // ==================== 偏好设置 ====================

    @GetMapping("/preferences")
    public ApiResponse<Map<String, String>> getPreferences() {
        return ApiResponse.ok(preferenceRepository.getAll());
    }

    @PutMapping("/preferences")
    public ApiResponse<Void> setPreferences(@RequestBody Map<String, String> prefs) {
        // Entries are written one at a time in the map's iteration order. If a later set throws,
        // the earlier ones have already been written.
        for (var entry : prefs.entrySet()) {
            preferenceRepository.set(entry.getKey(), entry.getValue());
        }
        return ApiResponse.ok(null);
    }

    @DeleteMapping("/preferences/{key}")
    public ApiResponse<Void> deletePreference(@PathVariable String key) {
        preferenceRepository.delete(key);
        return ApiResponse.ok(null);
    }

    // ==================== 缓存管理 ====================

    @GetMapping("/cache/ttl")
    public ApiResponse<Map<String, Object>> getCacheTtl() {
        return ApiResponse.ok(Map.of("ttlMinutes", metadataCacheService.getTtlMinutes()));
    }

    @PutMapping("/cache/ttl")
    public ApiResponse<Void> setCacheTtl(@RequestBody Map<String, Integer> body) {
        Integer minutes = body.get("ttlMinutes");
        // Only presence is checked here. The value is handed to the service as is.
        if (minutes == null) return ApiResponse.error("Missing ttlMinutes");
        metadataCacheService.setTtlMinutes(minutes);
        return ApiResponse.ok(null);
    }

    @GetMapping("/cache/stats")
    public ApiResponse<Map<String, Object>> getCacheStats() {
        return ApiResponse.ok(metadataCacheService.getStats());
    }

    @DeleteMapping("/cache")
    public ApiResponse<Void> invalidateAllCaches() {
        metadataCacheService.invalidateAll();
        return ApiResponse.ok(null);
    }

    @DeleteMapping("/cache/connection/{connectionId}")
    public ApiResponse<Void> invalidateConnectionCache(@PathVariable String connectionId) {
        metadataCacheService.invalidateConnection(connectionId);
        return ApiResponse.ok(null);
    }

    @DeleteMapping("/cache/table")
    public ApiResponse<Void> invalidateTableCache(
            @RequestParam String connectionId,
            @RequestParam String project,
            @RequestParam(required = false) String schema,
            @RequestParam String table) {
        // schema is optional and is passed as null when omitted. The other three parameters are
        // required.
        metadataCacheService.invalidateTable(connectionId, project, schema, table);
        return ApiResponse.ok(null);
    }

    // ==================== Blob 缓存管理 ====================

    @GetMapping("/cache/blob/config")
    public ApiResponse<Map<String, Object>> getBlobCacheConfig() {
        // maxSizeBytes is a fixed value, 2^31 bytes (2 GiB), rather than something read from the
        // service. Only ttlHours reflects service state.
        return ApiResponse.ok(Map.of(
                "ttlHours", blobCacheService.getTtlHours(),
                "maxSizeBytes", 2147483648L));
    }

    @PutMapping("/cache/blob/config")
    public ApiResponse<Void> setBlobCacheConfig(@RequestBody Map<String, Integer> body) {
        Integer ttlHours = body.get("ttlHours");
        if (ttlHours == null) return ApiResponse.error("Missing ttlHours");
        // Only the TTL can be changed. The size limit reported by the GET has no setter here.
        blobCacheService.setTtlHours(ttlHours);
        return ApiResponse.ok(null);
    }

    @GetMapping("/cache/blob/stats")
    public ApiResponse<Map<String, Object>> getBlobCacheStats() {
        // Statistics are passed through from BlobCacheService unchanged.
        return ApiResponse.ok(blobCacheService.getStats());
    }

    @DeleteMapping("/cache/blob")
    public ApiResponse<Void> clearBlobCache() {
        // Empties the blob cache completely and always returns ok.
        blobCacheService.clearAll();
        return ApiResponse.ok(null);
    }

}
