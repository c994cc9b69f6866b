/*
 * Runs table-level operations against MaxCompute through the Odps SDK: it builds metadata, reads
 * change history, restores to an LSN, creates and lists snapshots, produces DDL, previews data and
 * lists grants. Metadata reads check MetadataCacheService first when a connection id is given, and
 * only full results are stored back. Restore, snapshot, DDL and grant statements go through
 * AsyncQueryService and are awaited with a bounded future.get. History instead runs an SQLTask
 * directly and parses its tab-separated text. Preview reads through a table reader, or through SQL
 * via QueryService when the schema has BLOB columns, and also copies reader results into
 * LocalSamplingService's warehouse cache.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.dto.TableMetadataDTO;
import com.mivelor.server.udf.debug.LocalSamplingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 表管理服务：表元数据、历史、恢复、快照、DDL 生成等。
 */
@Service
public class TableService {

    private static final Logger log = LoggerFactory.getLogger(TableService.class);

    private final QueryService queryService;
    private final AsyncQueryService asyncQueryService;
    private final MetadataCacheService metadataCacheService;
    private final LocalSamplingService samplingService;

    /**
     * Single constructor, so Spring injects all four collaborators through it; none of them is
     * replaced afterwards.
     */
    public TableService(
            QueryService queryService,
            AsyncQueryService asyncQueryService,
            MetadataCacheService metadataCacheService,
            LocalSamplingService samplingService) {
        this.queryService = queryService;
        this.asyncQueryService = asyncQueryService;
        this.metadataCacheService = metadataCacheService;
        this.samplingService = samplingService;
    }

    /**
     * 获取表的完整元数据。
     *
     * @param odps Odps 实例
     * @param project 项目名称
     * @param schemaName Schema 名称
     * @param tableName 表名称
     * @return 表元数据 DTO
     */
    public TableMetadataDTO getTableMetadata(Odps odps, String project, String schemaName, String tableName) {
        // Passes a null connection id, so the cache is neither read nor written, and asks for the
        // extended storage and delta fields.
        return getTableMetadata(odps, project, schemaName, tableName, null, true);
    }

    /**
     * 获取表的完整元数据（带缓存）。
     *
     * @param odps Odps 实例
     * @param project 项目名称
     * @param schemaName Schema 名称
     * @param tableName 表名称
     * @param connectionId 连接 ID（用于缓存，null 表示不使用缓存）
     * @return 表元数据 DTO
     */
    public TableMetadataDTO getTableMetadata(Odps odps, String project, String schemaName, String tableName, String connectionId) {
        // Same as the four-argument form, but a non-null connectionId turns on the cache lookup
        // and the store after a full load.
        return getTableMetadata(odps, project, schemaName, tableName, connectionId, true);
    }

    /**
     * Builds a TableMetadataDTO from a reloaded SDK Table. When includeExtended is false, the
     * storage, delta and format block is skipped and the result is not cached. A later cached call
     * therefore never returns that reduced DTO, though it can still return a full DTO cached
     * earlier.
     */
    public TableMetadataDTO getTableMetadata(
            Odps odps,
            String project,
            String schemaName,
            String tableName,
            String connectionId,
            boolean includeExtended) {
        // A cache hit is keyed by connection, project, schema and table, and returns the stored
        // DTO without any call to the service.
        if (connectionId != null) {
            Optional<TableMetadataDTO> cached = metadataCacheService.getTableMetadata(
                    connectionId, project, schemaName, tableName);
            if (cached.isPresent()) {
                log.debug("[TableService] metadata cache hit for {}.{}", project, tableName);
                return cached.get();
            }
        }

        try {
            Table table;
            // An empty schema name is treated like null and uses the two-part project/table
            // lookup.
            if (schemaName != null && !schemaName.isEmpty()) {
                table = odps.tables().get(project, schemaName, tableName);
            } else {
                table = odps.tables().get(project, tableName);
            }
            // 显式 reload，获取完整的表信息
            table.reload();

            TableMetadataDTO dto = new TableMetadataDTO();
            dto.setName(table.getName());
            dto.setOwner(table.getOwner());
            dto.setComment(table.getComment());
            dto.setSize(table.getSize());
            dto.setRecordNum(table.getRecordNum());
            // getLife gives a long and is narrowed to int here; DDL building below reads the long
            // directly.
            dto.setLifecycle((int) table.getLife());

            Date createdTime = table.getCreatedTime();
            // Dates are stored using Date.toString, which formats in the JVM default time zone
            // rather than as ISO text.
            if (createdTime != null) dto.setCreatedTime(createdTime.toString());
            Date lastModifiedTime = table.getLastDataModifiedTime();
            if (lastModifiedTime != null) dto.setLastModifiedTime(lastModifiedTime.toString());

            dto.setVirtualView(table.isVirtualView());
            dto.setExternalTable(table.isExternalTable());

            // materialized view: 仅物化视图才查询是否过期
            boolean isMaterializedView = table.isMaterializedView();
            dto.setMaterializedView(isMaterializedView);
            // Staleness is asked only for materialized views. If that call throws, the field keeps
            // whatever default the DTO has.
            if (isMaterializedView) {
                try {
                    dto.setMaterializedViewOutdated(table.isMaterializedViewOutdated());
                } catch (Exception ignored) {}
            } else {
                dto.setMaterializedViewOutdated(false);
            }

            dto.setTransactional(table.isTransactional());
            dto.setArchived(table.isArchived());

            // table type
            if (table.isVirtualView()) {
                // The checks run in order, view then external then materialized view, so a table
                // reporting more than one flag gets the first matching type.
                dto.setTableType("view");
            } else if (table.isExternalTable()) {
                dto.setTableType("external");
            } else if (table.isMaterializedView()) {
                dto.setTableType("materialized_view");
            } else {
                dto.setTableType("table");
            }

            // Each extended getter sits in its own try block, so a property the SDK cannot supply
            // leaves only that field unset while the rest are still filled.
            if (includeExtended) {
                // --- Storage / advanced metadata (from Odps SDK Table) ---
                try { dto.setFileNum(table.getFileNum()); } catch (Exception ignored) {}
                try { dto.setPhysicalSize(table.getPhysicalSize()); } catch (Exception ignored) {}

                try {
                    Date lastMetaModifiedTime = table.getLastMetaModifiedTime();
                    if (lastMetaModifiedTime != null) dto.setLastMetaModifiedTime(lastMetaModifiedTime.toString());
                } catch (Exception ignored) {}

                try { dto.setHubLifecycle((int) table.getHubLifecycle()); } catch (Exception ignored) {}
                try { dto.setTableId(table.getTableID()); } catch (Exception ignored) {}
                try { dto.setViewText(table.getViewText()); } catch (Exception ignored) {}
                try { dto.setClusterInfo(table.getClusterInfo()); } catch (Exception ignored) {}
                try { dto.setShard(table.getShard()); } catch (Exception ignored) {}
                try { dto.setStorageHandler(table.getStorageHandler()); } catch (Exception ignored) {}
                try { dto.setLocation(table.getLocation()); } catch (Exception ignored) {}
                try { dto.setResourcesRaw(table.getResources()); } catch (Exception ignored) {}
                try { dto.setSerDePropertiesRaw(table.getSerDeProperties()); } catch (Exception ignored) {}
                try { dto.setTagsRaw(table.getSimpleTags()); } catch (Exception ignored) {}
                try { dto.setTableLabel(table.getTableLabel()); } catch (Exception ignored) {}
                try { dto.setCryptoAlgoName(table.getCryptoAlgoName()); } catch (Exception ignored) {}

                // --- Delta / Transaction info ---
                try { dto.setDeltaTable(table.isDeltaTable()); } catch (Exception ignored) {}
                try { dto.setPartitioned(table.isPartitioned()); } catch (Exception ignored) {}
                try { dto.setPrimaryKey(table.getPrimaryKey()); } catch (Exception ignored) {}
                try {
                    int retainHours = table.getAcidDataRetainHours();
                    // A non-positive retention is stored as null; for example 0 gives null and 48
                    // gives 48.
                    dto.setAcidDataRetainHours(retainHours > 0 ? retainHours : null);
                } catch (Exception ignored) {}

                try { dto.setSchemaVersion(table.getSchemaVersion()); } catch (Exception ignored) {}
                try {
                    Date lastAccess = table.getLastDataAccessTime();
                    if (lastAccess != null) dto.setLastDataAccessTime(lastAccess.toString());
                } catch (Exception ignored) {}
                try {
                    com.aliyun.odps.StorageTierInfo tierInfo = table.getStorageTierInfo();
                    if (tierInfo != null && tierInfo.getStorageTier() != null) {
                        dto.setStorageTier(tierInfo.getStorageTier().name());
                    }
                } catch (Exception ignored) {}
                try {
                    // Reads back the delta, primary key and transactional values set above, so it
                    // must stay after them. Delta with a non-empty key gives PK_DELTA, delta
                    // without a key gives APPEND_DELTA, and non-delta transactional gives
                    // TRANSACTION. Otherwise it uses the SDK type name, or MANAGED_TABLE when the
                    // type is null.
                    boolean isDelta = dto.isDeltaTable();
                    if (isDelta) {
                        List<String> pk = dto.getPrimaryKey();
                        dto.setInferredTableFormat(pk != null && !pk.isEmpty() ? "PK_DELTA" : "APPEND_DELTA");
                    } else if (dto.isTransactional()) {
                        dto.setInferredTableFormat("TRANSACTION");
                    } else {
                        dto.setInferredTableFormat(table.getType() != null ? table.getType().name() : "MANAGED_TABLE");
                    }
                } catch (Exception ignored) {}
            }

            // Only full loads are cached, so a cached entry always carries the extended fields.
            if (connectionId != null && includeExtended) {
                metadataCacheService.putTableMetadata(connectionId, project, schemaName, tableName, dto);
            }

            return dto;
        } catch (Exception e) {
            // Any failure, including a missing table or a reload error, surfaces as a
            // RuntimeException with the cause kept.
            throw new RuntimeException("获取表元数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * 通过 SHOW HISTORY 获取表的历史 LSN 记录（事务表的数据变更历史）。
     * 返回的每行包含：version（LSN）、time（可读时间）、timestamp（毫秒时间戳）、
     * expired（超保留期）、current（首条为当前版本）。
     */
    public QueryResultDTO getTableHistory(Odps odps, String project, String schemaName, String tableName, int limit) {
        // Lists recent history entries, newest first, with expiry judged against the table's ACID
        // retention window.
        String qualifiedTableName = qualifiedName(schemaName, tableName);
        // A limit outside 1..50 becomes 10; for example 0 or 80 both give 10.
        if (limit <= 0 || limit > 50) {
            limit = 10;
        }

        try {
            String sql = "SHOW HISTORY FOR TABLE " + qualifiedTableName + ";";
            com.aliyun.odps.Instance instance =
                    com.aliyun.odps.task.SQLTask.run(odps, project, sql, null, null);
            // Blocks until the instance succeeds; a failed instance throws and is wrapped by the
            // outer catch.
            instance.waitForSuccess(30);

            String raw = null;
            Map<String, String> taskResults = instance.getTaskResults();
            // The first non-blank task result is taken as the raw SHOW HISTORY text, and other
            // results are ignored.
            if (taskResults != null) {
                for (String v : taskResults.values()) {
                    if (v != null && !v.isBlank()) { raw = v; break; }
                }
            }

            // Retention defaults to 24 hours when the table lookup fails or reports a non-positive
            // value.
            int retainHours = 24;
            try {
                com.aliyun.odps.Table table = odps.tables().get(project, schemaName, tableName);
                table.reload();
                int h = table.getAcidDataRetainHours();
                if (h > 0) retainHours = h;
            } catch (Exception ignored) {}
            // The cast to long comes first so the product cannot overflow int; 72 hours gives
            // 259,200,000 ms.
            long retainMs = (long) retainHours * 3600 * 1000;
            long now = System.currentTimeMillis();

            List<Map<String, Object>> rows = new ArrayList<>();
            if (raw != null && !raw.isBlank()) {
                String[] lines = raw.split("\n");
                int verIdx = -1, timeIdx = -1, opIdx = -1;
                // Column positions come from the tab-separated header by substring. A header with
                // "version" or "lsn" is the version column, else one with "time", else one with
                // "operation". When several headers match, the last one wins.
                if (lines.length > 0) {
                    String[] headers = lines[0].split("\t");
                    for (int c = 0; c < headers.length; c++) {
                        String h = headers[c].trim().toLowerCase();
                        if (h.contains("version") || h.contains("lsn")) verIdx = c;
                        else if (h.contains("time")) timeIdx = c;
                        else if (h.contains("operation")) opIdx = c;
                    }
                }
                // Data lines start after the header; blank lines are dropped before any counting.
                List<String[]> parsed = new ArrayList<>();
                for (int r = 1; r < lines.length; r++) {
                    String line = lines[r].trim();
                    if (line.isEmpty()) continue;
                    parsed.add(line.split("\t"));
                }
                // Reverses the printed order so the last line of the output comes first and is the
                // one marked current.
                Collections.reverse(parsed);
                int count = 0;
                for (String[] cols : parsed) {
                    // The limit counts only emitted entries; lines skipped for a missing version
                    // do not use it up.
                    if (count >= limit) break;
                    String version = (verIdx >= 0 && verIdx < cols.length) ? cols[verIdx].trim() : null;
                    String time = (timeIdx >= 0 && timeIdx < cols.length) ? cols[timeIdx].trim() : null;
                    String operation = (opIdx >= 0 && opIdx < cols.length) ? cols[opIdx].trim() : null;
                    if (version == null || version.isEmpty()) continue;

                    long versionNum = 0;
                    // Leading zeros are stripped before parsing, so "0000000000000005" gives 5;
                    // text that cannot be parsed leaves versionNum at 0.
                    try { versionNum = Long.parseLong(version.replaceAll("^0+", "")); } catch (NumberFormatException ignored) {}

                    long ts = 0;
                    if (time != null && !time.isEmpty()) {
                        try {
                            // The time text is read in the JVM default zone. A parse failure
                            // leaves ts at 0, and such an entry is never marked expired.
                            ts = java.time.LocalDateTime.parse(time, java.time.format.DateTimeFormatter
                                    .ofPattern("yyyy-MM-dd HH:mm:ss"))
                                    .atZone(java.time.ZoneId.systemDefault())
                                    .toInstant()
                                    .toEpochMilli();
                        } catch (Exception ignored) {}
                    }

                    // With a 24-hour window, an entry 30 hours old is expired and one 2 hours old
                    // is not.
                    boolean expired = ts > 0 && (now - ts) > retainMs;
                    LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
                    entry.put("version", version);
                    entry.put("versionNum", versionNum);
                    // offset is the 1-based position in the returned list, and current is true
                    // only for position 1.
                    entry.put("offset", count + 1);
                    entry.put("timestamp", ts);
                    entry.put("time", time != null ? time : "");
                    entry.put("expired", expired);
                    entry.put("current", count == 0);
                    // The operation key is added only when an operation column was found in the
                    // header.
                    if (operation != null) entry.put("operation", operation);
                    rows.add(entry);
                    count++;
                }
            }

            QueryResultDTO result = new QueryResultDTO();
            result.setColumns(buildHistoryColumns());
            result.setRows(rows);
            result.setRowCount(rows.size());
            return result;
        } catch (Exception e) {
            throw new RuntimeException("获取表历史版本失败: " + e.getMessage(), e);
        }
    }

    /**
     * Fixed column descriptors for history rows, in the same order as the keys written into each
     * row map.
     */
    private List<QueryResultDTO.ColumnInfo> buildHistoryColumns() {
        return List.of(
                new QueryResultDTO.ColumnInfo("version", "STRING"),
                new QueryResultDTO.ColumnInfo("versionNum", "BIGINT"),
                new QueryResultDTO.ColumnInfo("offset", "BIGINT"),
                new QueryResultDTO.ColumnInfo("timestamp", "BIGINT"),
                new QueryResultDTO.ColumnInfo("time", "STRING"),
                new QueryResultDTO.ColumnInfo("expired", "BOOLEAN"),
                new QueryResultDTO.ColumnInfo("current", "BOOLEAN"));
    }

    /**
     * MaxCompute 表级恢复到指定 LSN（Logical Sequence Number）。
     * <p>主键事务表（PK Delta）不支持 RESTORE TABLE，直接抛错（ODPS-0110061）。</p>
     */
    public String restoreTable(Odps odps, String project, String schemaName, String tableName, String lsn) {
        // Rejects primary-key tables up front, then sends RESTORE TABLE and returns "OK" once it
        // completes.
        String qualifiedTableName = qualifiedName(schemaName, tableName);

        // 主键事务表（PK Delta）不支持 RESTORE TABLE
        try {
            com.aliyun.odps.Table tbl = odps.tables().get(project, schemaName, tableName);
            tbl.reload();
            List<String> pk = tbl.getPrimaryKey();
            if (pk != null && !pk.isEmpty()) {
                throw new IllegalArgumentException(
                        "主键事务表（PK Delta）不支持 RESTORE TABLE，这是 MaxCompute 服务端限制（ODPS-0110061）。"
                                + "替代方案：用 SELECT * FROM " + qualifiedTableName + " VERSION AS OF " + lsn
                                + " 读取历史版本，或先 CREATE SNAPSHOT TABLE ... CLONE 再按需覆写。");
            }
        } catch (IllegalArgumentException e) {
            // Rethrown here because the generic catch just below would otherwise swallow the
            // rejection; other lookup failures still let the statement be sent.
            throw e;
        } catch (Exception ignored) {
            // reload 失败不阻断恢复，留给 MC 侧报错
        }

        try {
            // The LSN is sent as a quoted string literal, so quotes or backslashes in it cannot
            // end the literal early.
            String sql = "RESTORE TABLE " + qualifiedTableName + " TO LSN " + quoteLiteral(lsn) + ";";
            // The service-side limit and the client wait are both 120 seconds. A timeout or
            // failure is wrapped, and the query result itself is discarded.
            CompletableFuture<QueryResultDTO> future = asyncQueryService.submitAndExecute(odps, sql, project, 120L);
            future.get(120L, java.util.concurrent.TimeUnit.SECONDS);
            return "OK";
        } catch (Exception e) {
            throw new RuntimeException("恢复表版本失败: " + e.getMessage(), e);
        }
    }

    /**
     * 创建事务表快照。
     */
    public String createSnapshot(Odps odps, String project, String schemaName, String tableName, String snapshotName, int lifecycleDays) {
        String qualifiedTableName = qualifiedName(schemaName, tableName);
        // The snapshot is placed in the same schema as the source table, or unqualified when no
        // schema is given.
        String qualifiedSnapshotName = qualifiedName(schemaName, snapshotName);
        try {
            // IF NOT EXISTS lets an existing snapshot name succeed without change. A lifecycle of
            // 7 appends " LIFECYCLE 7", while 0 or less omits the clause.
            String sql = "CREATE SNAPSHOT TABLE IF NOT EXISTS "
                    + qualifiedSnapshotName + " CLONE " + qualifiedTableName
                    + (lifecycleDays > 0 ? " LIFECYCLE " + lifecycleDays : "") + ";";
            CompletableFuture<QueryResultDTO> future = asyncQueryService.submitAndExecute(odps, sql, project, 120L);
            future.get(120L, java.util.concurrent.TimeUnit.SECONDS);
            return "OK";
        } catch (Exception e) {
            throw new RuntimeException("创建快照失败: " + e.getMessage(), e);
        }
    }

    /**
     * 列出表的快照（通过匹配命名约定 tableName + "_snap_" 获取）。
     */
    public QueryResultDTO listSnapshots(Odps odps, String project, String schemaName, String tableName) {
        try {
            // Snapshots are tables whose name starts with the original table name + "_snap_"
            String prefix = tableName + "_snap_";
            com.aliyun.odps.TableFilter filter = new com.aliyun.odps.TableFilter();
            filter.setName(prefix);
            java.util.Iterator<Table> iter;
            if (schemaName != null && !schemaName.isEmpty()) {
                iter = odps.tables().iterator(project, schemaName, filter, false);
            } else {
                iter = odps.tables().iterator(project, filter);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (iter.hasNext()) {
                Table t = iter.next();
                // Keep only names that really start with the prefix
                if (t.getName().startsWith(prefix)) {
                    rows.add(java.util.Map.of("table_name", t.getName()));
                }
            }
            QueryResultDTO result = new QueryResultDTO();
            result.setColumns(List.of(new QueryResultDTO.ColumnInfo("table_name", "STRING")));
            result.setRows(rows);
            result.setRowCount(rows.size());
            return result;
        } catch (Exception e) {
            log.debug("Failed to list snapshots for {}: {}", tableName, e.getMessage());
            return new QueryResultDTO();
        }
    }

    /**
     * 获取表的真实 DDL。
     * 使用 SHOW CREATE TABLE 获取真实 SQL，失败时降级为手动构建。
     */
    public String getTableDDL(Odps odps, String project, String schemaName, String tableName) {
        // Prefers the service's own DDL and falls back to a reconstruction from the schema on
        // timeout, error or empty result.
        String qualifiedTableName = qualifiedName(schemaName, tableName);

        // Try SHOW CREATE TABLE first, but with short timeout (5s)
        try {
            String sql = "SHOW CREATE TABLE " + qualifiedTableName + ";";
            // The statement gets 5 seconds and the future is awaited for 6, leaving a second of
            // slack before the fallback.
            CompletableFuture<QueryResultDTO> future = asyncQueryService.submitAndExecute(
                    odps, sql, project, 5L);
            QueryResultDTO result = future.get(6, TimeUnit.SECONDS);
            if (result.getRows() != null && !result.getRows().isEmpty()) {
                Map<String, Object> firstRow = result.getRows().get(0);
                // The DDL is the first value of the first row; a null value falls through to the
                // manual build.
                Object ddlValue = firstRow.values().iterator().next();
                if (ddlValue != null) {
                    return ddlValue.toString();
                }
            }
        } catch (TimeoutException e) {
            log.debug("SHOW CREATE TABLE timeout, falling back to manual DDL");
        } catch (Exception e) {
            log.debug("SHOW CREATE TABLE failed, falling back to manual DDL: {}", e.getMessage());
        }

        // Fallback: manually build DDL from table schema
        return buildDDLManually(odps, project, schemaName, tableName);
    }

    /**
     * 手动构建表 DDL（SHOW CREATE TABLE 失败时降级）。
     */
    private String buildDDLManually(Odps odps, String project, String schemaName, String tableName) {
        // Reconstructs DDL from the reloaded schema. With columns id BIGINT and name STRING,
        // partition pt STRING and a life of 30, it yields CREATE TABLE t, the two columns
        // comma-separated, a PARTITIONED BY block with pt, and LIFECYCLE 30, then a semicolon.
        try {
            Table table;
            if (schemaName != null && !schemaName.isEmpty()) {
                table = odps.tables().get(project, schemaName, tableName);
            } else {
                table = odps.tables().get(project, tableName);
            }
            table.reload();

            TableSchema schema = table.getSchema();
            StringBuilder ddl = new StringBuilder();

            ddl.append("CREATE TABLE ").append(tableName).append(" (\n");

            List<com.aliyun.odps.Column> columns = schema.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                com.aliyun.odps.Column col = columns.get(i);
                ddl.append("  ").append(col.getName())
                   .append(" ").append(col.getTypeInfo().getTypeName());
                if (col.getComment() != null && !col.getComment().isEmpty()) {
                    // Single quotes inside a comment get a backslash so the generated COMMENT
                    // literal stays closed.
                    ddl.append(" COMMENT '").append(col.getComment().replace("'", "\\'")).append("'");
                }
                // A comma follows every column except the last; the partition list below repeats
                // this pattern.
                if (i < columns.size() - 1) {
                    ddl.append(",");
                }
                ddl.append("\n");
            }
            ddl.append(")");

            List<com.aliyun.odps.Column> partCols = schema.getPartitionColumns();
            if (partCols != null && !partCols.isEmpty()) {
                ddl.append("\nPARTITIONED BY (\n");
                for (int i = 0; i < partCols.size(); i++) {
                    com.aliyun.odps.Column col = partCols.get(i);
                    ddl.append("  ").append(col.getName())
                       .append(" ").append(col.getTypeInfo().getTypeName());
                    if (col.getComment() != null && !col.getComment().isEmpty()) {
                        ddl.append(" COMMENT '").append(col.getComment().replace("'", "\\'")).append("'");
                    }
                    if (i < partCols.size() - 1) {
                        ddl.append(",");
                    }
                    ddl.append("\n");
                }
                ddl.append(")");
            }

            // LIFECYCLE is written only for a positive life; 0 means none is emitted.
            if (table.getLife() > 0) {
                ddl.append("\nLIFECYCLE ").append(table.getLife());
            }

            ddl.append(";");

            return ddl.toString();
        } catch (Exception e) {
            // Failures are wrapped, so a fallback failure in getTableDDL reaches the caller as a
            // RuntimeException.
            throw new RuntimeException("构建 DDL 失败: " + e.getMessage(), e);
        }
    }

    public QueryResultDTO previewTableData(Odps odps, String project, String schemaName, String tableName, int limit) {
        // Delegates with no partition filter; the limit is normalized by the overload.
        return previewTableData(odps, project, schemaName, tableName, limit, null);
    }

    /**
     * 预览表数据（Tunnel / SQL 兜底）。
     * 含 BLOB 列的表改走 SQL 路径。
     *
     * @param partition 分区规格字符串，例如 <code>pt='20260527'</code>。null/blank => 不过滤。
     */
    public QueryResultDTO previewTableData(Odps odps, String project, String schemaName, String tableName,
                                            int limit, String partition) {
        // A limit outside 1..1000 becomes 100; for example 5000 gives 100.
        if (limit <= 0 || limit > 1000) {
            limit = 100;
        }
        try {
            Table table = (schemaName != null && !schemaName.isEmpty())
                    ? odps.tables().get(project, schemaName, tableName)
                    : odps.tables().get(project, tableName);

            TableSchema schema = table.getSchema();

            // Tables with BLOB columns skip the reader path entirely. The partition filter is
            // passed on, and nothing is written to the local cache in that case.
            if (QueryService.schemaContainsBlob(schema)) {
                return previewViaSql(odps, project, schemaName, tableName, limit, partition);
            }

            // Column names in schema order; they select columns for a partition read and name the
            // columns in the cache files.
            java.util.List<String> colNames = schema.getColumns().stream()
                    .map(com.aliyun.odps.Column::getName)
                    .collect(java.util.stream.Collectors.toList());

            java.util.List<com.aliyun.odps.data.Record> records = new java.util.ArrayList<>();
            // With a partition spec, only that partition's named columns are read; without one,
            // the whole table is read up to the limit.
            com.aliyun.odps.data.RecordReader reader = (partition != null && !partition.isBlank())
                    ? table.read(new com.aliyun.odps.PartitionSpec(partition), colNames, limit)
                    : table.read(limit);
            // All records are buffered before use because the same list feeds both the cache write
            // and the DTO conversion.
            try (com.aliyun.odps.data.RecordReader r = reader) {
                com.aliyun.odps.data.Record rec;
                while ((rec = r.read()) != null) records.add(rec);
            }

            // 顺手写入本地缓存（失败不影响主流程）
            try {
                // Caching happens after the reader is closed. Any failure is only logged, so the
                // preview still returns.
                java.nio.file.Path warehouseDir = samplingService.warehouseDir();
                ListRecordReader recordReader = new ListRecordReader(records);
                samplingService.writeWarehouseFiles(warehouseDir, project, tableName, schema, colNames, recordReader);
            } catch (Exception e) {
                log.debug("Failed to write warehouse cache for {}.{}: {}", project, tableName, e.getMessage());
            }

            // Conversion uses the full schema, matching the columns read above.
            return queryService.recordsToDto(schema, records);
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; only checked ones get the preview failure
            // wrapper.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new RuntimeException("数据预览失败：" + e.getMessage(), e);
        }
    }

    /**
     * 通过 SQL 查询预览数据，含 BLOB 列时使用。
     *
     * @param partition 分区规格字符串，支持多个 key，例如 <code>pt='20260527', region='cn'</code>。
     */
    private QueryResultDTO previewViaSql(Odps odps, String project, String schemaName,
                                         String tableName, int limit, String partition) throws OdpsException {
        // With a schema the query is three-part, so the namespace setting is sent first as its own
        // statement in the same script.
        boolean threePart = (schemaName != null && !schemaName.isEmpty());
        StringBuilder sql = new StringBuilder();
        if (threePart) {
            sql.append("SET odps.namespace.schema=true;\n");
        }
        sql.append("SELECT * FROM ");
        if (threePart) {
            sql.append(quoteIdentifier(schemaName)).append('.');
        }
        sql.append(quoteIdentifier(tableName));
        // For pt='a', region='b' this appends WHERE `pt`='a' AND `region`='b'; with no partition,
        // no WHERE is added.
        String where = partitionWhereClause(partition);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        sql.append(" LIMIT ").append(limit);

        // Submits, blocks until success, then fetches the result through QueryService; an
        // unsuccessful run throws OdpsException to the caller.
        String instanceId = queryService.submitSQL(odps, sql.toString(), project);
        odps.instances().get(project, instanceId).waitForSuccess();
        return queryService.getQueryResult(odps, instanceId);
    }

    /**
     * 把 partition 字符串（如 <code>pt='20260527', region='cn'</code>）转成 SQL WHERE 片段，
     * 每个 key 生成一个等值条件 key='value'。
     */
    private static String partitionWhereClause(String partition) {
        // Null or blank input means no filter. A spec that yields no keys also returns null, so
        // callers add no WHERE.
        if (partition == null || partition.isBlank()) return null;
        com.aliyun.odps.PartitionSpec spec = new com.aliyun.odps.PartitionSpec(partition);
        StringBuilder where = new StringBuilder();
        for (String key : spec.keys()) {
            if (where.length() > 0) where.append(" AND ");
            where.append(quoteIdentifier(key)).append('=')
                    .append(quoteLiteral(spec.get(key)));
        }
        return where.length() == 0 ? null : where.toString();
    }

    private static String quoteIdentifier(String name) {
        // Embedded backticks are doubled, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    private static String qualifiedName(String schemaName, String name) {
        // Gives `schema`.`name` when a schema is present, otherwise just `name`; a blank schema
        // counts as absent.
        return (schemaName != null && !schemaName.isEmpty())
                ? quoteIdentifier(schemaName) + "." + quoteIdentifier(name)
                : quoteIdentifier(name);
    }

    private static String quoteLiteral(String value) {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added for each quote would itself be doubled. For example, it's becomes 'it\'s'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /** 把内存 record 列表包成 RecordReader，喂给 LocalSamplingService.writeWarehouseFiles。 */
    private static class ListRecordReader implements com.aliyun.odps.data.RecordReader {
        /**
         * The iterator is taken once in the constructor, so the reader can be consumed only one
         * time.
         */
        private final java.util.Iterator<com.aliyun.odps.data.Record> it;
        ListRecordReader(java.util.List<com.aliyun.odps.data.Record> records) {
            this.it = records.iterator();
        }
        /**
         * Returns null once the list is exhausted, which is the end-of-data signal readers give.
         */
        @Override public com.aliyun.odps.data.Record read() { return it.hasNext() ? it.next() : null; }
        /**
         * Nothing to release, since the records are already in memory.
         */
        @Override public void close() {}
    }

    /**
     * 获取表的 ACL 权限列表。
     */
    public TableMetadataDTO.TableACLDTO getTableACL(Odps odps, String project, String schemaName, String tableName) {
        // Runs SHOW GRANTS and turns each result row into one user entry.
        String qualifiedTableName = qualifiedName(schemaName, tableName);

        try {
            String sql = "SHOW GRANTS ON TABLE " + qualifiedTableName + ";";
            CompletableFuture<QueryResultDTO> future = asyncQueryService.submitAndExecute(
                    odps, sql, project, 30L);
            // Waits up to 30 seconds, matching the limit passed to the service.
            QueryResultDTO result = future.get(30, TimeUnit.SECONDS);

            List<TableMetadataDTO.TableACLDTO.ACLEntry> entries = new ArrayList<>();
            if (result.getRows() != null) {
                for (Map<String, Object> row : result.getRows()) {
                    // The principal comes from the "user" column when present, otherwise from the
                    // first value in the row.
                    String principal = String.valueOf(row.getOrDefault("user",
                            row.values().iterator().next()));
                    List<String> privileges = List.of("SELECT", "ALTER");
                    entries.add(new TableMetadataDTO.TableACLDTO.ACLEntry(
                            principal, "user", privileges));
                }
            }
            return new TableMetadataDTO.TableACLDTO(entries);
        } catch (Exception e) {
            // Any failure yields an empty entry list instead of an error.
            log.debug("Failed to get ACL for {}: {}", tableName, e.getMessage());
            return new TableMetadataDTO.TableACLDTO(List.of());
        }
    }
}
