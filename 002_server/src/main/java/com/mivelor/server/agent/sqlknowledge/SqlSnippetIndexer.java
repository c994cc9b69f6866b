/*
 * Keeps a full-text-searchable index of SQL snippets, extracted from the .sql files under the SQL
 * directory, in step with those files. syncIndex compares each file's mtime and size in the file
 * tree with the snippet_file_meta table, reindexes new or changed files, and removes entries for
 * paths no longer on disk. syncFile, removeFile and renameFile apply single-file changes. Each
 * snippet is stored in sql_snippet and mirrored into sql_snippet_fts under the same rowid.
 * Deletion gives the FTS 'delete' command the same column values that were indexed, so the two
 * tables are always written together. Before each batch sync, the stored extractor version and
 * root directory are checked, and a mismatch clears meta so every file is reindexed.
 */
package com.mivelor.server.agent.sqlknowledge;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.FileTreeNode;
import com.mivelor.server.service.SqlFileSystemService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Self-contained SQL snippet index.
 * Uses the snippet DB (snippetJdbc) for storage.
 */
@Service
public class SqlSnippetIndexer {

    private static final Logger log = LoggerFactory.getLogger(SqlSnippetIndexer.class);
    /** Bump this whenever SqlSnippetExtractor behaviour changes so old data is re-extracted. */
    private static final int EXTRACTOR_VERSION = 2;
    /**
     * Snippet database connection. Statements here use SQLite syntax: INSERT OR REPLACE, and the
     * FTS 'delete' command written as an INSERT into the FTS table.
     */
    private final JdbcTemplate snippetJdbc;
    private final SqlFileSystemService sqlFileSystemService;
    private final SqlSnippetExtractor extractor;
    /**
     * Converts snippet lists to and from the JSON text kept in the tables_json, keywords_json and
     * partition_fields_json columns.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Set for the duration of a syncIndex run and cleared in its finally block.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    public SqlSnippetIndexer(@Qualifier("snippetJdbcTemplate") JdbcTemplate snippetJdbc,
                             SqlFileSystemService sqlFileSystemService,
                             SqlSnippetExtractor extractor) {
        this.snippetJdbc = snippetJdbc;
        this.sqlFileSystemService = sqlFileSystemService;
        this.extractor = extractor;
    }

    /** Read schema_version from snippet DB. If missing, treat as 0 (force re-index). */
    private void checkExtractorVersion() {
        try {
            // Starts at 0, so a missing schema_version row counts as a mismatch. On an empty
            // database, 0 != 2, so meta is cleared and "2" is written.
            int storedVersion = 0;
            try {
                String val = snippetJdbc.queryForObject(
                        "SELECT value FROM schema_version WHERE key = 'extractor_version'", String.class);
                // A non-numeric stored value throws NumberFormatException, which the inner catch
                // swallows, leaving the version at 0.
                if (val != null) storedVersion = Integer.parseInt(val);
            } catch (Exception e) {
                // Key not found, first run
            }
            if (storedVersion != EXTRACTOR_VERSION) {
                log.info("SQL snippet extractor version changed ({} → {}), forcing full re-index", storedVersion, EXTRACTOR_VERSION);
                // Clearing only the meta makes every current file look new to doSyncIndex.
                // reindexFile then removes each file's old snippet and FTS rows before inserting
                // the freshly extracted ones.
                snippetJdbc.update("DELETE FROM snippet_file_meta");
                snippetJdbc.update("INSERT OR REPLACE INTO schema_version (key, value) VALUES ('extractor_version', ?)",
                        String.valueOf(EXTRACTOR_VERSION));
            }
        } catch (Exception e) {
            // Swallowed so that a failed check does not stop the sync that follows.
            log.warn("Failed to check extractor version: {}", e.getMessage());
        }
    }

    /** Detect when the SQL root directory changes. */
    private void checkRootChange() {
        try {
            String currentRoot = sqlFileSystemService.getSqlDirectory();
            String stored = null;
            try {
                stored = snippetJdbc.queryForObject(
                        "SELECT value FROM schema_version WHERE key = 'sql_root'", String.class);
            } catch (Exception e) {
                // Key not found, first run
            }
            // With no stored root (first run or a missing row), existing snippet rows are purged
            // just as on a root change, and then the current root is recorded.
            if (stored == null) {
                purgeAllSnippetRows();
                snippetJdbc.update("DELETE FROM snippet_file_meta");
                snippetJdbc.update("INSERT OR REPLACE INTO schema_version (key, value) VALUES ('sql_root', ?)", currentRoot);
            } else if (!stored.equals(currentRoot)) {
                log.info("SQL root changed ({} → {}), forcing full snippet re-index", stored, currentRoot);
                // The purge must run before the content rows disappear, because the FTS delete
                // needs the column values read from sql_snippet.
                purgeAllSnippetRows();
                snippetJdbc.update("DELETE FROM snippet_file_meta");
                snippetJdbc.update("INSERT OR REPLACE INTO schema_version (key, value) VALUES ('sql_root', ?)", currentRoot);
            }
        } catch (Exception e) {
            log.warn("Failed to check SQL root change: {}", e.getMessage());
        }
    }

    /** Purge all rows from sql_snippet + sql_snippet_fts (e.g. when root directory changes). */
    private void purgeAllSnippetRows() {
        try {
            // Reads every indexed column because the FTS 'delete' command must be given exactly
            // the values that were inserted for that rowid.
            List<Map<String, Object>> rows = snippetJdbc.queryForList(
                    "SELECT rowid, snippet_name, description, sql_text, tables_json, keywords_json FROM sql_snippet");
            for (Map<String, Object> row : rows) {
                try {
                    snippetJdbc.update("""
                        INSERT INTO sql_snippet_fts(sql_snippet_fts, rowid, snippet_name, description, sql_text, table_names, keywords)
                        VALUES('delete', ?, ?, ?, ?, ?, ?)
                        """, row.get("rowid"), row.get("snippet_name"), row.get("description"),
                        row.get("sql_text"), joinJson(row.get("tables_json")), joinJson(row.get("keywords_json")));
                } catch (Exception e) {
                    // A failed FTS delete is only logged at debug level, so the remaining rows and
                    // the final DELETE still run.
                    log.debug("FTS delete failed on root change for rowid {}: {}", row.get("rowid"), e.getMessage());
                }
            }
            snippetJdbc.update("DELETE FROM sql_snippet");
        } catch (Exception e) {
            log.warn("Failed to purge snippet rows on root change: {}", e.getMessage());
        }
    }

    // ==================== Scheduled Tasks ====================

    @Scheduled(initialDelay = 30_000, fixedDelay = Long.MAX_VALUE)
    public void initSync() {
        // Runs once, 30 s after startup. A fixed delay of Long.MAX_VALUE means no repeat follows.
        log.debug("SQL snippet index: initial sync starting...");
        int count = syncIndex();
        if (count > 0) {
            log.info("SQL snippet index: initial sync complete, {} files processed", count);
        } else {
            log.debug("SQL snippet index: initial sync complete, 0 files processed");
        }
    }

    /**
     * Repeats every 7,200,000 ms (two hours), with the first run two hours after startup.
     */
    @Scheduled(fixedDelay = 7_200_000, initialDelay = 7_200_000)
    public void periodicSync() {
        log.debug("SQL snippet index: periodic sync");
        syncIndex();
    }

    // ==================== Incremental Sync ====================

    /** Batch sync: scan SQL directory, compare with index meta, sync changes. */
    public synchronized int syncIndex() {
        if (!syncing.compareAndSet(false, true)) {
            log.debug("SQL snippet sync already in progress, skipping");
            return 0;
        }
        try {
            return doSyncIndex();
        } finally {
            syncing.set(false);
        }
    }

    private int doSyncIndex() {
        try {
            // The version and root checks run before loadIndexedMeta, so any meta they clear is
            // already gone when the comparison below runs.
            checkExtractorVersion();
            checkRootChange();

            // Example: the tree holds a.sql (mtime 5, size 10) and b.sql, and meta holds a.sql (5,
            // 10) and c.sql. Then a.sql is skipped, b.sql is reindexed and c.sql is removed, and
            // the method returns 2.
            Map<String, FileInfo> currentFiles = scanSqlFiles();
            Map<String, FileInfo> indexedFiles = loadIndexedMeta();

            int processed = 0;

            // New or changed files
            for (var entry : currentFiles.entrySet()) {
                String path = entry.getKey();
                FileInfo current = entry.getValue();
                FileInfo indexed = indexedFiles.get(path);
                // Changes are detected by mtime and size only. A file rewritten with the same size
                // and mtime is not reindexed.
                if (indexed == null || indexed.mtime != current.mtime || indexed.size != current.size) {
                    reindexFile(path, current);
                    processed++;
                }
                // Removing each matched path leaves only indexed paths that are missing from disk,
                // and the loop below treats those as deleted.
                indexedFiles.remove(path);
            }

            // Deleted files
            for (String deletedPath : indexedFiles.keySet()) {
                removeFileIndex(deletedPath);
                // The count includes reindex attempts whose failure reindexFile only logged.
                processed++;
            }

            return processed;
        } catch (Exception e) {
            log.error("SQL snippet index sync failed", e);
            // Any exception, including a failed file-tree scan, ends the sync with 0, and files
            // not yet processed keep their current index rows.
            return 0;
        }
    }

    /** Sync a single SQL file by path. */
    public void syncFile(String relativePath) {
        // This single-file path does not take syncIndex's lock or flag.
        try {
            var info = sqlFileSystemService.getFileInfo(relativePath);
            if (info == null) {
                log.warn("SQL snippet index: file not found {}", relativePath);
                return;
            }
            // A missing mtime or size is stored as 0. If the tree later reports a different value,
            // the next batch sync reindexes the file.
            long mtime = info.getLastModified() != null ? info.getLastModified() : 0;
            long size = info.getSize() != null ? info.getSize() : 0;
            // Reindexes unconditionally, without comparing against stored meta.
            reindexFile(relativePath, new FileInfo(mtime, size));
            log.debug("SQL snippet index: synced file {}", relativePath);
        } catch (Exception e) {
            log.warn("SQL snippet index: failed to sync file {}: {}", relativePath, e.getMessage());
        }
    }

    /** Remove index entries for a deleted file. */
    public void removeFile(String relativePath) {
        try {
            removeFileIndex(relativePath);
            log.debug("SQL snippet index: removed file {}", relativePath);
        } catch (Exception e) {
            log.warn("SQL snippet index: failed to remove file {}: {}", relativePath, e.getMessage());
        }
    }

    /** Handle file rename: remove old path index entries, sync new path. */
    public void renameFile(String oldPath, String newPath) {
        try {
            removeFileIndex(oldPath);
            // Only .sql targets are synced, matching the filter in collectSqlFiles. Renaming to
            // another extension just drops the old entries.
            if (newPath.endsWith(".sql")) {
                syncFile(newPath);
            }
            log.debug("SQL snippet index: renamed {} -> {}", oldPath, newPath);
        } catch (Exception e) {
            log.warn("SQL snippet index: failed to handle rename {} -> {}: {}", oldPath, newPath, e.getMessage());
        }
    }

    // ==================== Internal ====================

    private void reindexFile(String filePath, FileInfo fileInfo) {
        try {
            String content = sqlFileSystemService.readFile(filePath);
            if (content == null) {
                // Null content leaves the file's existing snippet rows and meta untouched.
                log.warn("SQL snippet index: file content is null for {}", filePath);
                return;
            }
            // Extraction runs before the old rows are removed, so an extractor exception (caught
            // below) leaves the previous index intact.
            List<SqlSnippetModel> snippets = extractor.extract(filePath, content, fileInfo.mtime, fileInfo.size);

            // Remove old entries
            removeFileIndex(filePath);

            // Insert new entries
            for (SqlSnippetModel snippet : snippets) {
                insertSnippet(snippet);
            }

            // Update meta
            snippetJdbc.update("""
                    INSERT OR REPLACE INTO snippet_file_meta (file_path, file_mtime, file_size, snippet_count, last_synced_at)
                    VALUES (?, ?, ?, ?, ?)
                """, filePath, fileInfo.mtime, fileInfo.size, snippets.size(), System.currentTimeMillis());
        } catch (Exception e) {
            // If an insert fails after removeFileIndex has run, the meta row is already gone, so
            // the next batch sync sees the file as new and reindexes it.
            log.warn("Failed to reindex file {}: {}", filePath, e.getMessage());
        }
    }

    /**
     * Throws on database errors without catching them; each caller catches and logs. Content rows
     * are read first because the FTS delete needs their stored values.
     */
    private void removeFileIndex(String filePath) {
        // Get rowids before deleting
        List<Map<String, Object>> rows = snippetJdbc.queryForList(
                "SELECT rowid, snippet_name, description, sql_text, tables_json, keywords_json FROM sql_snippet WHERE file_path = ?",
                filePath);

        // Delete from FTS
        for (Map<String, Object> row : rows) {
            try {
                snippetJdbc.update("""
                        INSERT INTO sql_snippet_fts(sql_snippet_fts, rowid, snippet_name, description, sql_text, table_names, keywords)
                        VALUES('delete', ?, ?, ?, ?, ?, ?)
                        """,
                        row.get("rowid"),
                        row.get("snippet_name"),
                        row.get("description"),
                        row.get("sql_text"),
                        joinJson(row.get("tables_json")),
                        joinJson(row.get("keywords_json")));
            } catch (Exception e) {
                // A failed FTS delete is skipped so the content and meta deletes still run.
                log.debug("FTS delete failed for rowid {}: {}", row.get("rowid"), e.getMessage());
            }
        }

        // Delete from snippets and meta tables
        snippetJdbc.update("DELETE FROM sql_snippet WHERE file_path = ?", filePath);
        // Once the meta row is gone, a file still on disk counts as new in the next batch sync.
        snippetJdbc.update("DELETE FROM snippet_file_meta WHERE file_path = ?", filePath);
    }

    /**
     * Lists are stored as JSON text, and a null list becomes a NULL column through toJson.
     */
    private void insertSnippet(SqlSnippetModel snippet) {
        String tablesJson = toJson(snippet.getTables());
        String keywordsJson = toJson(snippet.getKeywords());
        String partitionFieldsJson = toJson(snippet.getPartitionFields());

        snippetJdbc.update("""
                INSERT INTO sql_snippet (id, file_path, file_mtime, file_size, snippet_name, description,
                    sql_text, tables_json, keywords_json, partition_fields_json,
                    has_date_literal, rewrite_policy, snippet_order, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """,
                snippet.getId(),
                snippet.getFilePath(),
                snippet.getFileMtime(),
                snippet.getFileSize(),
                snippet.getSnippetName(),
                snippet.getDescription(),
                snippet.getSqlText(),
                tablesJson,
                keywordsJson,
                partitionFieldsJson,
                snippet.isHasDateLiteral() ? 1 : 0,
                snippet.getRewritePolicy(),
                snippet.getSnippetOrder(),
                snippet.getUpdatedAt());

        // Get the rowid for FTS
        Long rowid = snippetJdbc.queryForObject(
                "SELECT rowid FROM sql_snippet WHERE id = ?", Long.class, snippet.getId());
        // The FTS row takes the content row's rowid, which lets removeFileIndex and
        // purgeAllSnippetRows target it with the 'delete' command.
        if (rowid != null) {
            // The FTS table gets the lists joined by spaces so each name is tokenised. The content
            // table keeps the JSON form, which the FTS delete joins the same way before passing it.
            String tableNames = snippet.getTables() != null ? String.join(" ", snippet.getTables()) : "";
            // A null list becomes an empty string, which matches joinJson's result for a NULL JSON
            // column at delete time.
            String keywords = snippet.getKeywords() != null ? String.join(" ", snippet.getKeywords()) : "";

            snippetJdbc.update("""
                    INSERT INTO sql_snippet_fts(rowid, snippet_name, description, sql_text, table_names, keywords)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """,
                    rowid, snippet.getSnippetName(), snippet.getDescription(),
                    snippet.getSqlText(), tableNames, keywords);
        }
    }

    private Map<String, FileInfo> scanSqlFiles() {
        Map<String, FileInfo> files = new LinkedHashMap<>();
        // A failed scan throws into doSyncIndex's catch and ends the sync, so indexed files are
        // not treated as deleted.
        collectSqlFiles(sqlFileSystemService.getFileTree(), files);
        return files;
    }

    private void collectSqlFiles(FileTreeNode node, Map<String, FileInfo> files) {
        // Depth-first walk over the tree. A null node or null children ends that branch.
        if (node == null) return;
        // Only file nodes whose path ends with ".sql" (case-sensitive) are collected. A missing
        // size or mtime becomes 0.
        if (node.isFile() && node.getPath() != null && node.getPath().endsWith(".sql")) {
            long size = node.getSize() != null ? node.getSize() : 0;
            long mtime = node.getLastModified() != null ? node.getLastModified() : 0;
            files.put(node.getPath(), new FileInfo(mtime, size));
        }
        if (node.getChildren() != null) {
            for (FileTreeNode child : node.getChildren()) {
                collectSqlFiles(child, files);
            }
        }
    }

    /**
     * If the query fails, an empty map is returned, so every scanned file looks new and nothing is
     * treated as deleted.
     */
    private Map<String, FileInfo> loadIndexedMeta() {
        Map<String, FileInfo> indexed = new LinkedHashMap<>();
        try {
            List<Map<String, Object>> rows = snippetJdbc.queryForList(
                    "SELECT file_path, file_mtime, file_size FROM snippet_file_meta");
            for (Map<String, Object> row : rows) {
                String path = (String) row.get("file_path");
                // Assumes both columns hold non-null numbers. A NULL value would throw and send
                // the whole load to the catch, returning an empty map.
                long mtime = ((Number) row.get("file_mtime")).longValue();
                long size = ((Number) row.get("file_size")).longValue();
                indexed.put(path, new FileInfo(mtime, size));
            }
        } catch (Exception e) {
            log.debug("No existing snippet index meta: {}", e.getMessage());
        }
        return indexed;
    }

    /**
     * Turns stored JSON back into FTS text: ["orders","users"] becomes "orders users". NULL, or
     * JSON that does not parse as a string list, gives "".
     */
    private String joinJson(Object json) {
        if (json == null) return "";
        try {
            List<String> list = objectMapper.readValue(json.toString(), new TypeReference<List<String>>() {});
            return list != null ? String.join(" ", list) : "";
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * Returns null both for null input and when serialization fails, so the column is stored as
     * NULL in either case.
     */
    private String toJson(Object obj) {
        if (obj == null) return null;
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Only mtime and size are kept per path; doSyncIndex compares them field by field.
     */
    private record FileInfo(long mtime, long size) {}
}
