/*
 * Presents ODPS tables whose names start with fs_ and that have a fixed column set as browsable
 * file volumes. Each row is one file or directory, keyed by its full path and linked to its parent
 * through parent_path. Entry operations resolve the client and project and check the root table
 * name and paths through FileNameValidator. They then build SQL text, submit it through
 * QueryService and wait in a bounded polling loop. Reads go through executeSelectQuery, which
 * retries transient failures, and writes go through executeDdlOrDml. Rename and delete check the
 * caller's version first, and creates, renames, deletes and uploads then bump every ancestor
 * directory. Uploads run on virtual threads and are tracked in an in-memory task map that
 * getUploadStatus reads until a delayed cleanup removes the entry.
 */
package com.mivelor.server.filebrowser;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Table;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

import jakarta.annotation.PreDestroy;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * fs_ 前缀表源适配器。
 * 映射标量列: parent_path, name, entry_type, version, updated_at_ms, content (BLOB=BlobRef)。
 * managed/append 列集合一致，差异仅在 DDL 创建时的 PK 语义。
 * CRUD 操作均为 SQL。
 */
@Service
public class FsTableSourceAdapter implements FileSourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(FsTableSourceAdapter.class);

    private static final String FS_PREFIX = "fs_";
    private static final int DEFAULT_PAGE_SIZE = 200;
    /**
     * Upper bound on descendant rows for a directory rename or delete; above it the operation is
     * refused before any write, because the move or delete runs as one synchronous statement.
     */
    private static final int MAX_DESCENDANTS_SYNC = 1000;
    /**
     * Default deadline for one SQL job, 300_000 ms (five minutes); it can be overridden by the
     * system property named below, as read in sqlWaitTimeoutMs.
     */
    private static final long DEFAULT_SQL_WAIT_TIMEOUT_MS = 300_000L;
    private static final long SQL_WAIT_POLL_INTERVAL_MS = 500L;
    private static final String SQL_WAIT_TIMEOUT_PROPERTY = "maxquery.file-browser.sql-wait-timeout-ms";

    /** fs_ 表必需列及其类型 */
    private static final Map<String, String> REQUIRED_COLUMN_TYPES = Map.of(
            "path", "STRING",
            "parent_path", "STRING",
            "name", "STRING",
            "entry_type", "STRING",
            "version", "BIGINT",
            "updated_at_ms", "BIGINT",
            "content", "BLOB"
    );

    /** 查询条目时读取的列 */
    private static final String METADATA_COLUMNS = "path, parent_path, name, entry_type, version, updated_at_ms, size_bytes, mime_type, created_at_ms, etag, version_id, storage_class, source_type, source_metadata_json, tags, custom_metadata, content";

    /** DDL 列定义中的共用字段描述（parent_path, name, entry_type, version, updated_at_ms, content, BlobRef扩展字段） */
    private static final String COMMON_COLUMNS =
            "  parent_path STRING COMMENT '父目录路径'," +
                    "  name STRING COMMENT '文件/目录名'," +
                    "  entry_type STRING COMMENT '条目类型: file/directory'," +
                    "  version BIGINT COMMENT '乐观锁版本号'," +
                    "  updated_at_ms BIGINT COMMENT '最后修改时间(毫秒)'," +
                    "  content BLOB COMMENT '文件二进制内容'," +
                    // BlobRef 扩展字段
                    "  size_bytes BIGINT COMMENT '文件大小(字节)'," +
                    "  mime_type STRING COMMENT 'MIME类型'," +
                    "  created_at_ms BIGINT COMMENT '创建时间(毫秒)'," +
                    "  etag STRING COMMENT 'ETag/MD5'," +
                    "  version_id STRING COMMENT '对象版本号'," +
                    "  storage_class STRING COMMENT '存储类型'," +
                    "  source_type STRING COMMENT '数据来源'," +
                    "  source_metadata_json STRING COMMENT '来源元数据JSON'," +
                    "  tags STRING COMMENT '标签JSON'," +
                    "  custom_metadata STRING COMMENT '自定义元数据JSON'";

    /** managed 模式 DDL：PK(path) + 表格式版本 v2 */
    private static final String DDL_MANAGED =
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "  path STRING NOT NULL COMMENT '文件完整路径(主键)'," +
                    "  parent_path STRING COMMENT '父目录路径'," +
                    "  name STRING COMMENT '文件/目录名'," +
                    "  entry_type STRING COMMENT '条目类型: file/directory'," +
                    "  version BIGINT COMMENT '乐观锁版本号'," +
                    "  updated_at_ms BIGINT COMMENT '最后修改时间(毫秒)'," +
                    "  content BLOB COMMENT '文件二进制内容'," +
                    "  size_bytes BIGINT COMMENT '文件大小(字节)'," +
                    "  mime_type STRING COMMENT 'MIME类型'," +
                    "  created_at_ms BIGINT COMMENT '创建时间(毫秒)'," +
                    "  etag STRING COMMENT 'ETag/MD5'," +
                    "  version_id STRING COMMENT '对象版本号'," +
                    "  storage_class STRING COMMENT '存储类型'," +
                    "  source_type STRING COMMENT '数据来源'," +
                    "  source_metadata_json STRING COMMENT '来源元数据JSON'," +
                    "  tags STRING COMMENT '标签JSON'," +
                    "  custom_metadata STRING COMMENT '自定义元数据JSON'," +
                    "  PRIMARY KEY (path)" +
                    ") TBLPROPERTIES (\"table.format.version\"=\"2\");";

    /** append 模式 DDL：无主键，表格式版本 v2 */
    private static final String DDL_APPEND =
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "  path STRING COMMENT '文件完整路径'," +
                    "  parent_path STRING COMMENT '父目录路径'," +
                    "  name STRING COMMENT '文件/目录名'," +
                    "  entry_type STRING COMMENT '条目类型: file/directory'," +
                    "  version BIGINT COMMENT '乐观锁版本号'," +
                    "  updated_at_ms BIGINT COMMENT '最后修改时间(毫秒)'," +
                    "  content BLOB COMMENT '文件二进制内容'," +
                    "  size_bytes BIGINT COMMENT '文件大小(字节)'," +
                    "  mime_type STRING COMMENT 'MIME类型'," +
                    "  created_at_ms BIGINT COMMENT '创建时间(毫秒)'," +
                    "  etag STRING COMMENT 'ETag/MD5'," +
                    "  version_id STRING COMMENT '对象版本号'," +
                    "  storage_class STRING COMMENT '存储类型'," +
                    "  source_type STRING COMMENT '数据来源'," +
                    "  source_metadata_json STRING COMMENT '来源元数据JSON'," +
                    "  tags STRING COMMENT '标签JSON'," +
                    "  custom_metadata STRING COMMENT '自定义元数据JSON'" +
                    ") TBLPROPERTIES (\"table.format.version\"=\"2\");";

    private final ConnectionService connectionService;
    private final QueryService queryService;

    private final ExecutorService uploadExecutor;
    /**
     * Task status by task id, shared by request threads (register, poll), upload virtual threads
     * (progress, final state) and the cleanup scheduler (removal); status objects are changed in
     * place through their setters.
     */
    private final Map<String, UploadTaskStatus> uploadTasks = new ConcurrentHashMap<>();
    private static final long TASK_RETENTION_MS = 5 * 60 * 1000L; // 5 分钟
    /**
     * A single daemon thread, so pending cleanups never keep the JVM alive; it only runs delayed
     * removals from uploadTasks.
     */
    private final ScheduledExecutorService taskCleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "upload-task-cleanup");
        t.setDaemon(true);
        return t;
    });

    public FsTableSourceAdapter(ConnectionService connectionService,
            QueryService queryService) {
        this.connectionService = connectionService;
        this.queryService = queryService;
        // Each submitted upload gets its own virtual thread, so the number of concurrent uploads
        // is not capped by a pool size.
        this.uploadExecutor = Executors.newVirtualThreadPerTaskExecutor();
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running uploads and drops pending cleanups; after this,
        // scheduleTaskCleanup falls back to removing a task's status immediately.
        uploadExecutor.shutdownNow();
        taskCleanupScheduler.shutdownNow();
    }

    // ===== 表发现 =====

    @Override
    public List<FileBrowserRoot> listRoots(String connectionId, String project) {
        // Tables count as volumes only if the name has a non-empty suffix after fs_ and the schema
        // passes validateTableSchema; for example fs_docs becomes store name docs, while a table
        // named just fs_ is skipped.
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        List<FileBrowserRoot> roots = new ArrayList<>();
        try {
            Iterator<Table> iter = odps.tables().iterator(normalizedProject);
            while (iter.hasNext()) {
                Table table = iter.next();
                String tableName = table.getName();
                if (tableName.startsWith(FS_PREFIX) && tableName.length() > FS_PREFIX.length()) {
                    if (validateTableSchema(table)) {
                        String storeName = tableName.substring(FS_PREFIX.length());
                        roots.add(new FileBrowserRoot(tableName, storeName, connectionId, normalizedProject));
                    }
                }
            }
            return roots;
        } catch (Exception e) {
            log.error("listRoots failed: connectionId={}, project={}", connectionId, normalizedProject, e);
            throw new RuntimeException("获取文件卷列表失败: " + e.getMessage(), e);
        }
    }

    /**
     * Reloads table metadata and requires each column in REQUIRED_COLUMN_TYPES to exist with
     * exactly that type name. Names are compared lower-cased and types upper-cased; extra columns
     * are allowed. It returns false instead of throwing, so one unreadable table is simply left
     * out of listRoots. It costs one metadata round trip per candidate table.
     */
    boolean validateTableSchema(Table table) {
        try {
            table.reload();
            Map<String, String> columnTypes = new HashMap<>();
            for (Column column : table.getSchema().getColumns()) {
                // Null names or types map to an empty string, which matches no required entry, so
                // such a column never satisfies a requirement.
                String name = column.getName() != null ? column.getName().toLowerCase(Locale.ROOT) : "";
                String type = (column.getTypeInfo() != null && column.getTypeInfo().getTypeName() != null)
                        ? column.getTypeInfo().getTypeName().toUpperCase(Locale.ROOT) : "";
                columnTypes.put(name, type);
            }
            for (Map.Entry<String, String> required : REQUIRED_COLUMN_TYPES.entrySet()) {
                if (!required.getValue().equals(columnTypes.get(required.getKey()))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            log.warn("Failed to validate schema for table {}: {}", table.getName(), e.getMessage());
            return false;
        }
    }

    // ===== 列表查询 =====

    @Override
    public ListEntriesResponse listEntries(String connectionId, String project, String rootId,
            String parentPath, String afterEntryType, String afterName, int pageSize) {
        FileNameValidator.validateRootId(rootId);
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        String normalizedParentPath = normalizeOptionalPath(parentPath);
        // Keyset pagination: one extra row is fetched only to tell whether another page exists.
        // For example, pageSize 2 fetches 3 rows; a zero or negative pageSize becomes 200 and
        // fetches 201.
        int effectivePageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
        int fetchSize = effectivePageSize + 1;

        StringBuilder sql = new StringBuilder();
        // rootId goes into the SQL unquoted as a table name, so it relies on the validateRootId
        // check above; values are escaped and single-quoted.
        sql.append("SELECT ").append(METADATA_COLUMNS).append(" FROM ").append(rootId);
        sql.append(" WHERE parent_path = '")
                .append(FileNameValidator.escapeSqlValue(normalizedParentPath)).append("'");

        // The cursor is applied only when both parts are given. It mirrors the sort order: rows
        // with a smaller entry_type (later under DESC), or the same type with a greater name, come
        // after the cursor.
        if (afterEntryType != null && afterName != null) {
            String escType = FileNameValidator.escapeSqlValue(afterEntryType);
            String escName = FileNameValidator.escapeSqlValue(afterName);
            sql.append(" AND (entry_type < '").append(escType).append("'")
                    .append(" OR (entry_type = '").append(escType).append("'")
                    .append(" AND name > '").append(escName).append("'))");
        }

        // Under DESC, 'file' sorts before 'directory', so files are listed first and names ascend
        // within each type; the cursor condition above depends on this exact order.
        sql.append(" ORDER BY entry_type DESC, name ASC");
        sql.append(" LIMIT ").append(fetchSize);

        QueryResultDTO result = executeSelectQuery(connectionId, normalizedProject, rootId, sql.toString());
        List<FileBrowserEntry> entries = result.getRows().stream()
                .map(this::mapRowToEntry)
                .collect(Collectors.toCollection(ArrayList::new));

        // Example: with pageSize 2 and 3 rows returned, hasMore is true, the list is cut to 2, and
        // the cursor is taken from the second entry, the last one kept.
        boolean hasMore = entries.size() > effectivePageSize;
        if (hasMore) {
            entries = new ArrayList<>(entries.subList(0, effectivePageSize));
        }

        ListEntriesResponse.CursorInfo nextCursor = null;
        if (hasMore && !entries.isEmpty()) {
            FileBrowserEntry last = entries.get(entries.size() - 1);
            nextCursor = new ListEntriesResponse.CursorInfo(last.getEntryType(), last.getName());
        }
        return new ListEntriesResponse(entries, hasMore, nextCursor);
    }

    /**
     * Looks up one row by exact normalized path. A missing row raises a RuntimeException, which
     * callers such as renameEntry, deleteEntry and validateParentDirectoryExists use as their
     * existence check.
     */
    @Override
    public FileBrowserEntry getEntry(String connectionId, String project, String rootId, String path) {
        FileNameValidator.validateRootId(rootId);
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        String normalizedPath = normalizeRequiredPath(path);

        String sql = "SELECT " + METADATA_COLUMNS + " FROM " + rootId
                + " WHERE path = '" + FileNameValidator.escapeSqlValue(normalizedPath) + "' LIMIT 1";
        QueryResultDTO result = executeSelectQuery(connectionId, normalizedProject, rootId, sql);
        if (result.getRows().isEmpty()) {
            throw new RuntimeException("条目不存在: " + normalizedPath);
        }
        return mapRowToEntry(result.getRows().get(0));
    }

    @Override
    public BlobRefInfo resolveBlobRef(String connectionId, String project, String rootId, String path) {
        FileNameValidator.validateRootId(rootId);
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        String normalizedPath = normalizeRequiredPath(path);

        // Restricted to entry_type 'file', so a directory at this path gives the same not-found
        // error as a missing path.
        String sql = "SELECT content, name, mime_type, size_bytes FROM " + rootId
                + " WHERE path = '" + FileNameValidator.escapeSqlValue(normalizedPath) + "'"
                + " AND entry_type = 'file' LIMIT 1";

        // A second retry layer on top of executeSelectQuery's own retries. The not-found and
        // empty-content errors are thrown inside this try, so they go through the same
        // isTransientError check and are normally rethrown at once.
        int maxRetries = 3;
        Exception lastException = null;
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                QueryResultDTO result = executeSelectQuery(connectionId, normalizedProject, rootId, sql);
                if (result.getRows().isEmpty()) {
                    throw new RuntimeException("文件不存在或为目录: " + normalizedPath);
                }
                Map<String, Object> row = result.getRows().get(0);
                String blobRef = row.get("content") != null ? row.get("content").toString() : null;
                if (blobRef == null || blobRef.isBlank()) {
                    throw new RuntimeException("文件内容为空: " + normalizedPath);
                }
                // Fallbacks when metadata columns are null: the name comes from the last path
                // segment ('a/b/c.txt' gives 'c.txt'), the MIME type becomes
                // application/octet-stream, and the size becomes 0.
                String fileName = row.get("name") != null ? row.get("name").toString() : normalizedPath.substring(normalizedPath.lastIndexOf('/') + 1);
                String mimeType = row.get("mime_type") != null ? row.get("mime_type").toString() : "application/octet-stream";
                long fileSize = row.get("size_bytes") != null ? ((Number) row.get("size_bytes")).longValue() : 0L;
                return new BlobRefInfo(blobRef, fileName, mimeType, fileSize);
            } catch (RuntimeException e) {
                lastException = e;
                if (isTransientError(e) && attempt < maxRetries) {
                    log.warn("resolveBlobRef failed (attempt {}/{}), retrying: {} - {}",
                            attempt, maxRetries, normalizedPath, e.getMessage());
                    try {
                        // Linear backoff: 500 ms after the first failure and 1000 ms after the
                        // second; the third failure is rethrown.
                        Thread.sleep(500L * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // On interrupt the flag is restored and the loop ends, so the method
                        // throws the final retried-failure exception with the last cause.
                        break;
                    }
                } else {
                    throw e;
                }
            }
        }
        throw new RuntimeException("获取文件引用失败（已重试 " + maxRetries + " 次）: " + normalizedPath, lastException);
    }

    /**
     * Treats a failure as retryable if any message along the cause chain contains one of the
     * listed fragments, matched case-sensitively. This works through executeSelectQuery's
     * wrapping, because the wrapper keeps the original as its cause.
     */
    private boolean isTransientError(Exception e) {
        // A deadline expiry is never retried: the job has already been stopped, and a retry would
        // start another full-length wait.
        if (e instanceof SqlWaitTimeoutException) {
            return false;
        }
        Throwable cause = e;
        while (cause != null) {
            String message = cause.getMessage();
            if (message != null && (message.contains("EOFException")
                    || message.contains("Connection reset")
                    || message.contains("timeout")
                    || message.contains("timed out")
                    || message.contains("503")
                    || message.contains("502")
                    || message.contains("429"))) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    // ===== 目录 CRUD =====

    @Override
    public void createDirectory(String connectionId, String project, String rootId, String path) {
        FileNameValidator.validateRootId(rootId);
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        String normalizedPath = normalizeRequiredPath(path);
        // The last path segment becomes the entry name; it is validated separately because
        // validateRelativePath checks the path as a whole.
        String name = normalizedPath.substring(normalizedPath.lastIndexOf('/') + 1);
        FileNameValidator.validateEntryName(name);

        String parentPath = FileNameValidator.extractParentPath(normalizedPath);
        // Checks run in order: the parent must be an existing directory (or the root), then the
        // path must be free. Each check is its own query before the INSERT.
        validateParentDirectoryExists(connectionId, normalizedProject, rootId, parentPath);
        checkPathConflict(connectionId, normalizedProject, rootId, normalizedPath);

        long now = System.currentTimeMillis();
        // New directories start at version 1 with size 0, and created_at_ms and updated_at_ms both
        // set to now. content and the other metadata columns are left out and so stay unset.
        String sql = String.format(
                "INSERT INTO %s (path, parent_path, name, entry_type, version, updated_at_ms, size_bytes, created_at_ms)" +
                " VALUES ('%s', '%s', '%s', 'directory', 1, %d, 0, %d)",
                rootId,
                FileNameValidator.escapeSqlValue(normalizedPath),
                FileNameValidator.escapeSqlValue(parentPath),
                FileNameValidator.escapeSqlValue(name),
                now, now);
        executeDdlOrDml(connectionId, normalizedProject, rootId, sql);
        // Ancestors are bumped after the insert, so listings cached by a parent's version notice
        // the new child.
        touchAncestorDirectories(connectionId, normalizedProject, rootId, List.of(normalizedPath), now);
        log.info("Directory created: {}/{}", rootId, normalizedPath);
    }

    // ===== 重命名 =====

    @Override
    public void renameEntry(String connectionId, String project, String rootId,
            String oldPath, String newPath, long version) {
        FileNameValidator.validateRootId(rootId);
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        String normalizedOldPath = normalizeRequiredPath(oldPath);
        String normalizedNewPath = normalizeRequiredPath(newPath);

        // Renaming to the same path is a no-op: it does no version check and writes nothing.
        if (normalizedOldPath.equals(normalizedNewPath)) {
            return;
        }

        FileBrowserEntry entry = getEntry(connectionId, normalizedProject, rootId, normalizedOldPath);
        // The optimistic check happens before any validation or write, so a stale version fails
        // with VersionConflictException whatever else is wrong.
        ensureVersionMatches(entry, version);

        String newName = normalizedNewPath.substring(normalizedNewPath.lastIndexOf('/') + 1);
        FileNameValidator.validateEntryName(newName);

        String newParentPath = FileNameValidator.extractParentPath(normalizedNewPath);
        validateParentDirectoryExists(connectionId, normalizedProject, rootId, newParentPath);
        checkPathConflict(connectionId, normalizedProject, rootId, normalizedNewPath);

        // The trailing '/' in the prefix test means 'a' to 'a/b' is rejected, while 'a' to 'ab' is
        // allowed.
        if ("directory".equals(entry.getEntryType())
                && normalizedNewPath.startsWith(normalizedOldPath + "/")) {
            throw new RuntimeException("目录不能重命名到自己的后代路径下: " + normalizedNewPath);
        }

        long now = System.currentTimeMillis();
        if ("file".equals(entry.getEntryType())) {
            // The version condition in WHERE means the row changes only while its stored version
            // still equals the one checked above.
            String sql = String.format(
                    "UPDATE %s SET path='%s', parent_path='%s', name='%s', version=version+1, updated_at_ms=%d" +
                    " WHERE path='%s' AND version=%d",
                    rootId,
                    FileNameValidator.escapeSqlValue(normalizedNewPath),
                    FileNameValidator.escapeSqlValue(newParentPath),
                    FileNameValidator.escapeSqlValue(newName),
                    now,
                    FileNameValidator.escapeSqlValue(normalizedOldPath),
                    version);
            executeDdlOrDml(connectionId, normalizedProject, rootId, sql);
        } else {
            long descendantCount = countDescendants(connectionId, normalizedProject, rootId, normalizedOldPath);
            // The limit is enforced before the directory row itself is moved, so a refused rename
            // leaves the table unchanged.
            if (descendantCount > MAX_DESCENDANTS_SYNC) {
                throw new TooManyDescendantsException(descendantCount,
                        "该目录包含 " + descendantCount + " 个子项，暂不支持批量重命名，请先拆分");
            }

            String updateSelf = String.format(
                    "UPDATE %s SET path='%s', parent_path='%s', name='%s', version=version+1, updated_at_ms=%d" +
                    " WHERE path='%s' AND version=%d",
                    rootId,
                    FileNameValidator.escapeSqlValue(normalizedNewPath),
                    FileNameValidator.escapeSqlValue(newParentPath),
                    FileNameValidator.escapeSqlValue(newName),
                    now,
                    FileNameValidator.escapeSqlValue(normalizedOldPath),
                    version);
            executeDdlOrDml(connectionId, normalizedProject, rootId, updateSelf);

            if (descendantCount > 0) {
                // Moves every row under oldPath/ by swapping the prefix. Example: old 'a/b', new
                // 'x/y', so SUBSTR starts at position 4. path 'a/b/c.txt' becomes 'x/y' +
                // '/c.txt'; parent_path 'a/b' becomes 'x/y' through the CASE, and 'a/b/c' becomes
                // 'x/y/c'. Descendant versions are not changed; only updated_at_ms is.
                String updateChildren = String.format(
                        "UPDATE %s SET path = CONCAT('%s', SUBSTR(path, %d)), parent_path = CASE" +
                        "   WHEN parent_path = '%s' THEN '%s'" +
                        "   ELSE CONCAT('%s', SUBSTR(parent_path, %d)) END, updated_at_ms = %d" +
                        " WHERE SUBSTR(path, 1, %d) = '%s/'",
                        rootId,
                        FileNameValidator.escapeSqlValue(normalizedNewPath),
                        normalizedOldPath.length() + 1,
                        FileNameValidator.escapeSqlValue(normalizedOldPath),
                        FileNameValidator.escapeSqlValue(normalizedNewPath),
                        FileNameValidator.escapeSqlValue(normalizedNewPath),
                        normalizedOldPath.length() + 1,
                        now,
                        normalizedOldPath.length() + 1,
                        FileNameValidator.escapeSqlValue(normalizedOldPath));
                executeDdlOrDml(connectionId, normalizedProject, rootId, updateChildren);
            }
        }

        // Both the old and new locations' ancestors are bumped; shared ancestors, as in a rename
        // within one parent, are bumped only once thanks to the set in touchAncestorDirectories.
        touchAncestorDirectories(connectionId, normalizedProject, rootId,
                List.of(normalizedOldPath, normalizedNewPath), now);
        log.info("Entry renamed: {}/{} → {}", rootId, normalizedOldPath, normalizedNewPath);
    }

    // ===== 删除 =====

    @Override
    public void deleteEntry(String connectionId, String project, String rootId,
            String path, long version) {
        FileNameValidator.validateRootId(rootId);
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        String normalizedPath = normalizeRequiredPath(path);

        FileBrowserEntry entry = getEntry(connectionId, normalizedProject, rootId, normalizedPath);
        ensureVersionMatches(entry, version);

        if ("file".equals(entry.getEntryType())) {
            // Files are deleted under the same version condition as in renameEntry.
            String sql = String.format(
                    "DELETE FROM %s WHERE path = '%s' AND version = %d",
                    rootId,
                    FileNameValidator.escapeSqlValue(normalizedPath),
                    version);
            executeDdlOrDml(connectionId, normalizedProject, rootId, sql);
        } else {
            long descendantCount = countDescendants(connectionId, normalizedProject, rootId, normalizedPath);
            if (descendantCount > MAX_DESCENDANTS_SYNC) {
                throw new TooManyDescendantsException(descendantCount,
                        "该目录包含 " + descendantCount + " 个子项，暂不支持批量删除，请先拆分");
            }

            String escapedPath = FileNameValidator.escapeSqlValue(normalizedPath);
            // Deletes the directory row and everything whose path starts with 'dir/' in one
            // statement. Example: 'docs' (length 4) matches SUBSTR(path,1,5) = 'docs/', so
            // 'docs/a' is removed and 'docs2' is not.
            String sql = String.format(
                    "DELETE FROM %s WHERE path = '%s' OR SUBSTR(path, 1, %d) = '%s/'",
                    rootId,
                    escapedPath,
                    normalizedPath.length() + 1,
                    escapedPath);
            executeDdlOrDml(connectionId, normalizedProject, rootId, sql);
        }

        touchAncestorDirectories(connectionId, normalizedProject, rootId, List.of(normalizedPath),
                System.currentTimeMillis());
        log.info("Entry deleted: {}/{}", rootId, normalizedPath);
    }

    // ===== 上传 =====

    @Override
    public String uploadEntries(String connectionId, String project, String rootId,
            String parentPath, List<FileSourceAdapter.UploadFileInfo> files) {
        FileNameValidator.validateRootId(rootId);
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        String normalizedParentPath = normalizeOptionalPath(parentPath);

        // The parent check runs synchronously, so a missing or non-directory parent fails the
        // request itself instead of a background task.
        validateParentDirectoryExists(connectionId, normalizedProject, rootId, normalizedParentPath);

        String taskId = UUID.randomUUID().toString();
        // The status is registered before the task is submitted, so a client polling right after
        // this method returns always finds the task.
        uploadTasks.put(taskId, new UploadTaskStatus(taskId, "uploading", 0, files.size(), 0));

        uploadExecutor.submit(() -> {
            try {
                List<String> writtenPaths = writeUploadFiles(connectionId, normalizedProject, rootId,
                        normalizedParentPath, files, taskId);
                // Only paths the writer reports as written are used for the ancestor bump.
                touchAncestorDirectories(connectionId, normalizedProject, rootId, writtenPaths,
                        System.currentTimeMillis());
                UploadTaskStatus completed = uploadTasks.get(taskId);
                if (completed != null) {
                    // The final state overwrites the counts with the full file count, so a
                    // completed task always reads 100%, whatever the last progress callback set.
                    completed.setStatus("completed");
                    completed.setProcessedFiles(files.size());
                    completed.setTotalFiles(files.size());
                    completed.setProgress(100);
                    completed.setError(null);
                }
                log.info("Upload task completed: taskId={}, files={}", taskId, files.size());
            } catch (Exception e) {
                UploadTaskStatus failed = uploadTasks.get(taskId);
                if (failed != null) {
                    failed.setStatus("failed");
                    failed.setError(e.getMessage());
                }
                log.error("Upload task failed: taskId={}", taskId, e);
            } finally {
                // Runs whether the upload succeeded or failed, so temp files are removed and the
                // status entry is always scheduled for cleanup.
                deleteTempFiles(files);
                scheduleTaskCleanup(taskId);
            }
        });

        return taskId;
    }

    /**
     * Removes a finished task's status after TASK_RETENTION_MS (five minutes); until then
     * getUploadStatus still returns its final state. If the scheduler rejects the job, for example
     * after shutdown, the status is removed at once.
     */
    private void scheduleTaskCleanup(String taskId) {
        // Keep finished task status for a retention period, then remove it
        try {
            taskCleanupScheduler.schedule(() -> uploadTasks.remove(taskId), TASK_RETENTION_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Scheduler unavailable: remove immediately
            uploadTasks.remove(taskId);
        }
    }

    @Override
    public UploadTaskStatus getUploadStatus(String taskId) {
        // Unknown ids and tasks already purged after the retention period both raise the same
        // not-found error.
        UploadTaskStatus status = uploadTasks.get(taskId);
        if (status == null) {
            throw new RuntimeException("任务不存在: " + taskId);
        }
        return status;
    }

    // ===== 创建卷 =====

    @Override
    public void createRoot(String connectionId, String project, String storeName, String mode) {
        FileNameValidator.validateStoreName(storeName);
        Odps odps = connectionService.getClient(connectionId);
        String normalizedProject = normalizeProject(odps, project);
        String tableName = FS_PREFIX + storeName;

        String template;
        // Only the exact string "managed" selects the primary-key DDL; any other value, including
        // null, creates an append table. Because of IF NOT EXISTS, creating an existing store
        // again does nothing, even with a different mode.
        if ("managed".equals(mode)) {
            template = DDL_MANAGED;
        } else {
            template = DDL_APPEND;
        }
        String ddl = String.format(template, tableName);
        executeDdlOrDml(connectionId, normalizedProject, tableName, ddl);
        log.info("Root created: {}.{} (mode={})", normalizedProject, tableName, mode);
    }

    // ===== SQL 执行工具方法 =====

    QueryResultDTO executeSelectQuery(String connectionId, String project, String rootId, String sql) {
        Odps odps = connectionService.getClient(connectionId);
        int maxRetries = 3;
        Exception lastException = null;
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                String sqlToExecute = sql;
                if (!sqlToExecute.trim().endsWith(";")) {
                    sqlToExecute += ";";
                }
                Map<String, String> hints = new HashMap<>();
                hints.put("odps.sql.type.system.odps2", "true");
                // Full scans are allowed for reads because lookups filter on ordinary columns such
                // as path and parent_path.
                hints.put("odps.sql.allow.fullscan", "true");

                String instanceId = queryService.submitSQL(odps, sqlToExecute, project, hints);
                Instance instance = odps.instances().get(instanceId);
                waitForSuccessWithDeadline(instance, "rootId=" + rootId + ", instanceId=" + instanceId);
                return queryService.getQueryResult(odps, instanceId);
            } catch (Exception e) {
                lastException = e;
                if (isTransientError(e) && attempt < maxRetries) {
                    log.warn("executeSelectQuery failed (attempt {}/{}), retrying: {} - {}",
                            attempt, maxRetries, rootId, e.getMessage());
                    try {
                        Thread.sleep(500L * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else if (e instanceof SqlWaitTimeoutException timeout) {
                    throw timeout;
                } else {
                    throw new RuntimeException("查询执行失败 [" + rootId + "]: " + e.getMessage(), e);
                }
            }
        }
        throw new RuntimeException("查询执行失败（已重试 " + maxRetries + " 次） [" + rootId + "]", lastException);
    }

    /**
     * Runs a write or DDL statement once, with no retry. Deadline expiries and ODPS failures are
     * both wrapped in RuntimeException with the context string. The number of affected rows is not
     * read.
     */
    void executeDdlOrDml(String connectionId, String project, String context, String sql) {
        Odps odps = connectionService.getClient(connectionId);
        try {
            String sqlToExecute = sql;
            if (!sqlToExecute.trim().endsWith(";")) {
                sqlToExecute += ";";
            }
            Map<String, String> hints = new HashMap<>();
            hints.put("odps.sql.type.system.odps2", "true");

            String instanceId = queryService.submitSQL(odps, sqlToExecute, project, hints);
            Instance instance = odps.instances().get(instanceId);
            waitForSuccessWithDeadline(instance, "context=" + context + ", instanceId=" + instanceId);
        } catch (SqlWaitTimeoutException e) {
            throw new RuntimeException("SQL 执行超时 [" + context + "]: " + e.getMessage(), e);
        } catch (OdpsException e) {
            throw new RuntimeException("SQL 执行失败 [" + context + "]: " + e.getMessage(), e);
        }
    }

    /**
     * Polls the job status every 500 ms, or less near the deadline. Once the job has TERMINATED,
     * waitForSuccess decides between success and an OdpsException. At the deadline the status is
     * checked once more, so a job that just finished is not reported as timed out; otherwise the
     * job is stopped and SqlWaitTimeoutException is thrown.
     */
    private void waitForSuccessWithDeadline(Instance instance, String context) throws OdpsException {
        long timeoutMs = sqlWaitTimeoutMs();
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (instance.getStatus() == Instance.Status.TERMINATED) {
                instance.waitForSuccess();
                return;
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                try {
                    if (instance.getStatus() == Instance.Status.TERMINATED) {
                        instance.waitForSuccess();
                        return;
                    }
                } catch (OdpsException statusFailure) {
                    // A failed recheck is only logged, and control falls through to stopping the
                    // job, so the caller still gets the timeout exception.
                    log.debug("文件浏览 SQL 超时边界复查状态失败: {}, reason={}", context, statusFailure.getMessage());
                }
                stopQuietly(instance, context);
                throw new SqlWaitTimeoutException("等待作业完成超时（" + timeoutMs + "ms）: " + context);
            }
            try {
                Thread.sleep(Math.min(SQL_WAIT_POLL_INTERVAL_MS, remaining));
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the job is stopped, so callers further up
                // can still see the interruption.
                Thread.currentThread().interrupt();
                stopQuietly(instance, context);
                throw new SqlWaitTimeoutException("等待作业被中断: " + context, e);
            }
        }
    }

    /**
     * A best-effort stop: failures are logged and never replace the timeout exception being
     * thrown.
     */
    private void stopQuietly(Instance instance, String context) {
        try {
            instance.stop();
            log.warn("文件浏览 SQL 等待超时，已请求停止作业: {}", context);
        } catch (Exception stopFailure) {
            log.warn("文件浏览 SQL 等待超时，停止作业失败: {}, reason={}", context, stopFailure.getMessage());
        }
    }

    /**
     * Reads the deadline on every wait from a system property. Blank, non-numeric or non-positive
     * values fall back to 300000 ms: for example 'abc' (which also logs a warning) and '0' both
     * give the default, while ' 60000 ' is trimmed to 60000.
     */
    long sqlWaitTimeoutMs() {
        String raw = System.getProperty(SQL_WAIT_TIMEOUT_PROPERTY);
        if (raw == null || raw.isBlank()) {
            return DEFAULT_SQL_WAIT_TIMEOUT_MS;
        }
        try {
            long parsed = Long.parseLong(raw.trim());
            return parsed <= 0 ? DEFAULT_SQL_WAIT_TIMEOUT_MS : parsed;
        } catch (NumberFormatException ignored) {
            log.warn("忽略非法的 {}={}", SQL_WAIT_TIMEOUT_PROPERTY, raw);
            return DEFAULT_SQL_WAIT_TIMEOUT_MS;
        }
    }

    /**
     * A separate type so that executeSelectQuery can rethrow it unchanged and isTransientError can
     * exclude it from retries.
     */
    static final class SqlWaitTimeoutException extends RuntimeException {
        SqlWaitTimeoutException(String message) {
            super(message);
        }

        SqlWaitTimeoutException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // ===== 内部辅助方法 =====

    private void checkPathConflict(String connectionId, String project, String rootId, String path) {
        // Any existing row at the path is a conflict, whether it is a file or a directory; the
        // error message names the existing type.
        String sql = "SELECT entry_type FROM " + rootId
                + " WHERE path = '" + FileNameValidator.escapeSqlValue(path) + "' LIMIT 1";
        QueryResultDTO result = executeSelectQuery(connectionId, project, rootId, sql);
        if (!result.getRows().isEmpty()) {
            String existingType = result.getRows().get(0).get("entry_type").toString();
            throw new RuntimeException("路径已存在 (" + existingType + "): " + path);
        }
    }

    /**
     * Counts every descendant, not only direct children: rows whose parent is the directory or
     * whose parent lies under 'dir/'. For 'a/b' that means parent_path 'a/b' or
     * SUBSTR(parent_path,1,4) = 'a/b/'. An empty result or a non-numeric count gives 0.
     */
    private long countDescendants(String connectionId, String project, String rootId, String dirPath) {
        String escapedPath = FileNameValidator.escapeSqlValue(dirPath);
        String sql = String.format(
                "SELECT COUNT(*) AS cnt FROM %s WHERE parent_path = '%s' OR SUBSTR(parent_path, 1, %d) = '%s/'",
                rootId, escapedPath, dirPath.length() + 1, escapedPath);
        QueryResultDTO result = executeSelectQuery(connectionId, project, rootId, sql);
        if (result.getRows().isEmpty()) {
            return 0;
        }
        Object cnt = result.getRows().get(0).get("cnt");
        return cnt instanceof Number ? ((Number) cnt).longValue() : 0;
    }

    private void validateParentDirectoryExists(String connectionId, String project, String rootId,
            String parentPath) {
        // An empty or null parent means the volume root, which has no row of its own and so needs
        // no lookup.
        if (parentPath == null || parentPath.isEmpty()) {
            return; // 根目录始终存在
        }
        FileBrowserEntry parent = getEntry(connectionId, project, rootId, parentPath);
        if (!"directory".equals(parent.getEntryType())) {
            throw new RuntimeException("父路径不是目录: " + parentPath);
        }
    }

    /**
     * 乐观锁检查：比较请求版本号与当前版本号。
     */
    private void ensureVersionMatches(FileBrowserEntry entry, long expectedVersion) {
        // Raised before any SQL write, so a conflict leaves the table unchanged.
        if (entry.getVersion() != expectedVersion) {
            throw new VersionConflictException("版本冲突，请刷新后重试");
        }
    }

    /**
     * Collects all ancestors of the given paths by calling extractParentPath until it returns null
     * or empty. The insertion-ordered set removes duplicates, and the ancestors are updated in one
     * IN-list statement that bumps version and updated_at_ms of directory rows only. Paths at the
     * root level add nothing, so no statement is sent.
     */
    private void touchAncestorDirectories(String connectionId, String project, String rootId,
            Collection<String> affectedPaths, long now) {
        LinkedHashSet<String> ancestors = new LinkedHashSet<>();

        for (String path : affectedPaths) {
            String current = FileNameValidator.extractParentPath(path);
            while (current != null && !current.isEmpty()) {
                ancestors.add(current);
                current = FileNameValidator.extractParentPath(current);
            }
        }

        if (ancestors.isEmpty()) {
            return;
        }

        String joined = ancestors.stream()
                .map(ancestor -> "'" + FileNameValidator.escapeSqlValue(ancestor) + "'")
                .collect(Collectors.joining(", "));
        String sql = String.format(
                "UPDATE %s SET version=version+1, updated_at_ms=%d WHERE entry_type='directory' AND path IN (%s)",
                rootId, now, joined);
        executeDdlOrDml(connectionId, project, rootId, sql);
    }

    private void updateUploadProgress(String taskId, int processedFiles, int totalFiles) {
        UploadTaskStatus status = uploadTasks.get(taskId);
        if (status == null) {
            return;
        }
        status.setProcessedFiles(processedFiles);
        status.setTotalFiles(totalFiles);
        // The percentage is rounded and capped at 100, and an empty batch counts as complete.
        // Example: 1 of 3 gives round(33.33) = 33, and 2 of 3 gives 67.
        status.setProgress(totalFiles == 0 ? 100 : Math.min(100, (int) Math.round(processedFiles * 100.0 / totalFiles)));
    }

    List<String> writeUploadFiles(String connectionId, String project, String rootId, String parentPath,
            List<FileSourceAdapter.UploadFileInfo> files, String taskId) {
        // The writing itself is done by FsTableArrowWriter, which receives this adapter and a
        // callback with the running processed count. Its returned paths feed the ancestor bump in
        // uploadEntries.
        return FsTableArrowWriter.writeFiles(connectionService, queryService,
                connectionId, project, rootId, parentPath, files,
                this,
                (processedFiles) -> updateUploadProgress(taskId, processedFiles, files.size()));
    }

    private void deleteTempFiles(List<FileSourceAdapter.UploadFileInfo> files) {
        for (FileSourceAdapter.UploadFileInfo file : files) {
            // Only files flagged for deletion after upload are removed; a delete failure is logged
            // so that it does not hide the upload's own outcome.
            if (file.isDeleteSourceAfterUpload()) {
                try {
                    Files.deleteIfExists(file.getTempFilePath());
                } catch (Exception e) {
                    log.warn("Failed to delete temp file {}: {}", file.getTempFilePath(), e.getMessage());
                }
            }
        }
    }

    // ===== 路径/项目规范化 =====

    private String normalizeRequiredPath(String path) {
        return FileNameValidator.validateRelativePath(path);
    }

    private String normalizeOptionalPath(String path) {
        // A null or blank path means the volume root and maps to an empty string, which
        // listEntries matches as parent_path ''.
        if (path == null || path.isBlank()) {
            return "";
        }
        return FileNameValidator.validateRelativePath(path);
    }

    private String normalizeProject(Odps odps, String project) {
        // A null or blank project falls back to the client's default project, so every later SQL
        // call runs against a concrete project.
        return (project == null || project.isBlank()) ? odps.getDefaultProject() : project;
    }

    // ===== 行映射 =====

    private FileBrowserEntry mapRowToEntry(Map<String, Object> row) {
        FileBrowserEntry entry = new FileBrowserEntry();
        entry.setPath(str(row, "path"));
        entry.setParentPath(str(row, "parent_path"));
        entry.setName(str(row, "name"));
        entry.setEntryType(str(row, "entry_type"));
        entry.setVersion(longVal(row, "version"));
        entry.setUpdatedAtMs(longVal(row, "updated_at_ms"));
        // BlobRef 扩展字段
        entry.setSizeBytes(longValOrNull(row, "size_bytes"));
        entry.setMimeType(str(row, "mime_type"));
        entry.setCreatedAtMs(longValOrNull(row, "created_at_ms"));
        entry.setEtag(str(row, "etag"));
        entry.setVersionId(str(row, "version_id"));
        entry.setStorageClass(str(row, "storage_class"));
        entry.setSourceType(str(row, "source_type"));
        entry.setSourceMetadataJson(str(row, "source_metadata_json"));
        entry.setTags(str(row, "tags"));
        entry.setCustomMetadata(str(row, "custom_metadata"));
        // BlobRef 字符串
        entry.setBlobRef(str(row, "content"));
        return entry;
    }

    private String str(Map<String, Object> row, String key) {
        Object v = row.get(key);
        return v != null ? v.toString() : null;
    }

    private long longVal(Map<String, Object> row, String key) {
        Object v = row.get(key);
        if (v instanceof Number n) return n.longValue();
        return 0;
    }

    private Long longValOrNull(Map<String, Object> row, String key) {
        Object v = row.get(key);
        if (v instanceof Number n) return n.longValue();
        return null;
    }

    // ===== 异常类 =====

    public static class TooManyDescendantsException extends FileSourceAdapter.TooManyDescendantsException {
        public TooManyDescendantsException(long count, String message) {
            super(count, message);
        }
    }

}
