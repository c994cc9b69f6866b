/*
 * Loads data into ODPS tables along two routes. Tabular imports take the file named by an
 * ImportTask, parse it through FileParser, drop the first row, convert each cell by the target
 * column's ODPS type and stream the rows through a Tunnel upload session in blocks of 2000
 * records, writing progress to ImportTaskRepository and a readable trace to the caller's
 * StringBuilder. Blob uploads and archive records go through the Storage API instead: a
 * MaxStorageClient opens a table write session, rows go through an Arrow or record writer, the
 * writer is closed and only then is the session committed. Archive clients are cached per
 * connection id until one of the two invalidation methods removes them, while every Storage API
 * session, and every client outside that cache, is closed before its call returns.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.mivelor.server.entity.ImportTask;
import com.mivelor.server.network.NetworkProxySettings;
import com.mivelor.server.repository.ImportTaskRepository;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A single Spring bean shared by all callers; apart from archiveClientCache, every method keeps
 * its working state in locals, so concurrent imports do not share writers or sessions.
 */
@Component
public class TableImporter {

    private static final Logger log = LoggerFactory.getLogger(TableImporter.class);

    /**
     * Tried in order by parseDateTime, and the first successful parse wins. Patterns without a
     * zone yield a LocalDateTime that is later placed in the JVM default zone; the last pattern
     * matches the text java.util.Date.toString produces, carries its own zone name and reads
     * English day and month names whatever the JVM locale.
     */
    private static final DateTimeFormatter[] DATETIME_FORMATTERS = {
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH)
    };

    /**
     * Date-only fallbacks; a match becomes the start of that day in the JVM default zone. The
     * year-first and day-first forms cannot both match one string, because yyyy needs at least
     * four digits where dd has two.
     */
    private static final DateTimeFormatter[] DATE_ONLY_FORMATTERS = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.ofPattern("dd-MM-yyyy"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy")
    };

    /**
     * Turns the uploaded file into rows of cell objects; both tunnel upload paths treat its first
     * row as a header when there is more than one row.
     */
    private final FileParser fileParser;
    /**
     * Receives the percentage and status updates that the tunnel uploads post while they run and
     * when they finish.
     */
    private final ImportTaskRepository importTaskRepository;

    /**
     * Constructor injection: Spring supplies both collaborators, and the final fields keep them
     * fixed afterwards.
     */
    public TableImporter(FileParser fileParser, ImportTaskRepository importTaskRepository) {
        this.fileParser = fileParser;
        this.importTaskRepository = importTaskRepository;
    }

    /**
     * Converts free-form text to a ZonedDateTime by trying parsers from the most specific to the
     * most lenient and returning at the first success, so the order decides how ambiguous input is
     * read. Values without zone information get the JVM default zone, so the stored instant
     * depends on the server's zone setting. Each failed attempt is swallowed; only when every
     * route fails does the method throw, and setRecordValue catches that and writes the text as a
     * string.
     */
    private ZonedDateTime parseDateTime(String value) {
        try {
            // UTC instant form such as yyyy-MM-ddTHH:mm:ssZ; the instant is kept and only
            // re-expressed in the default zone.
            Instant instant = Instant.parse(value);
            return ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        } catch (DateTimeParseException e) {
            // Fall through to other parsers
        }

        try {
            // Text carrying an explicit numeric offset keeps that offset instead of being moved to
            // the default zone.
            return ZonedDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            // Fall through
        }

        for (DateTimeFormatter formatter : DATETIME_FORMATTERS) {
            try {
                // parseBest asks for a ZonedDateTime first and settles for a LocalDateTime, so
                // only the pattern with a zone name can produce the zoned result; the other
                // patterns reach the cast below.
                java.time.temporal.TemporalAccessor parsed = formatter.parseBest(value, ZonedDateTime::from, LocalDateTime::from);
                if (parsed instanceof ZonedDateTime zoned) {
                    return zoned;
                }
                return ((LocalDateTime) parsed).atZone(ZoneId.systemDefault());
            } catch (DateTimeParseException e) {
                // Try next format
            }
        }

        for (DateTimeFormatter formatter : DATE_ONLY_FORMATTERS) {
            try {
                // Date-only text such as yyyy/MM/dd becomes the start of that day in the default
                // zone; atStartOfDay with a zone still resolves in zones where midnight falls in a
                // clock gap.
                LocalDate ld = LocalDate.parse(value, formatter);
                return ld.atStartOfDay(ZoneId.systemDefault());
            } catch (DateTimeParseException e) {
                // Try next format
            }
        }

        try {
            // Catches space-separated values the fixed patterns miss, because ISO_LOCAL_DATE_TIME
            // allows omitted seconds and any fraction length: a value shaped yyyy-MM-dd HH:mm
            // fails yyyy-MM-dd HH:mm:ss but parses once its space becomes T. Every space is
            // replaced, so text with more than one space still fails.
            LocalDateTime dt = LocalDateTime.parse(value.replace(" ", "T"));
            return dt.atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException e) {
            // Fall through
        }

        try {
            // Last attempt: the JDK's medium date-time style for English. Exception rather than
            // ParseException is caught so any other failure also falls through to the final throw;
            // a fresh DateFormat per call means no instance is shared between threads.
            Date date = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, 
                java.text.DateFormat.MEDIUM, 
                Locale.ENGLISH
            ).parse(value);
            return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        } catch (Exception e) {
            // Fall through
        }

        // Error index 0 marks the whole string as unparseable rather than pointing at one
        // position.
        throw new DateTimeParseException("Unable to parse date: " + value, value, 0);
    }

    /**
     * Writes one trimmed, non-NULL cell into field i of the record, choosing the setter from the
     * column's ODPS type name. Numeric and time conversions that fail fall back to setString with
     * the raw text, so a conversion failure is not rethrown here. Types absent from the switch,
     * DATE and STRING among them, always go through setString.
     */
    private void setRecordValue(com.aliyun.odps.data.Record record, int i, String value, String colType) {
        // Upper-casing lets lower-case type names match; anything from the first '(' on is
        // dropped, so DECIMAL(10,2) is handled as DECIMAL. parenIdx > 0 leaves a string that
        // starts with '(' untouched.
        String type = colType.toUpperCase();
        int parenIdx = type.indexOf('(');
        if (parenIdx > 0) {
            type = type.substring(0, parenIdx);
        }

        switch (type) {
            case "BIGINT":
            case "INT":
            case "INTEGER":
            case "TINYINT":
            case "SMALLINT":
                // BIGINT uses the dedicated setter; the narrower types go through set with a boxed
                // Byte, Short or Integer. Values outside the type's range, such as 300 for
                // TINYINT, or with a fraction, such as 1.5 for INT, throw NumberFormatException
                // and are written as text.
                try {
                    if ("BIGINT".equals(type)) {
                        record.setBigint(i, Long.parseLong(value));
                    } else if ("TINYINT".equals(type)) {
                        record.set(i, Byte.parseByte(value));
                    } else if ("SMALLINT".equals(type)) {
                        record.set(i, Short.parseShort(value));
                    } else {
                        record.set(i, Integer.parseInt(value));
                    }
                } catch (NumberFormatException e) {
                    record.setString(i, value);
                }
                break;
            case "DOUBLE":
            case "FLOAT":
                // FLOAT gets a boxed Float, DOUBLE a double; Java's parsers also accept forms such
                // as NaN and 1e3, which are stored as numbers rather than text.
                try {
                    if ("FLOAT".equals(type)) {
                        record.set(i, Float.parseFloat(value));
                    } else {
                        record.setDouble(i, Double.parseDouble(value));
                    }
                } catch (NumberFormatException e) {
                    record.setString(i, value);
                }
                break;
            case "DECIMAL":
                try {
                    // BigDecimal keeps the exact digits of the text, so 0.10 stays 0.10 with scale
                    // 2; text it rejects is written as a string.
                    record.setDecimal(i, new BigDecimal(value));
                } catch (NumberFormatException e) {
                    record.setString(i, value);
                }
                break;
            case "BOOLEAN":
                // Boolean.parseBoolean never fails: only true in any letter case gives true, so 1,
                // yes or Y all become false rather than falling back to text.
                record.setBoolean(i, Boolean.parseBoolean(value));
                break;
            case "DATETIME":
            case "TIMESTAMP":
            case "TIMESTAMP_NTZ":
                try {
                    // The parsed instant is stored as a java.sql.Timestamp; for TIMESTAMP_NTZ too,
                    // zone-less text is first placed in the JVM default zone. Exception is caught
                    // so any parse failure, including the final DateTimeParseException of
                    // parseDateTime, leads to a string write.
                    ZonedDateTime zdt = parseDateTime(value);
                    record.setDatetime(i, java.sql.Timestamp.from(zdt.toInstant()));
                } catch (Exception e) {
                    record.setString(i, value);
                }
                break;
            default:
                record.setString(i, value);
                break;
        }
    }

    /**
     * Entry point for a tabular import: checks that the task names an existing file, logs its
     * size, then picks the partitioned or plain upload. All details go to importLog, which the
     * caller owns and reads afterwards; failures surface as exceptions rather than return values.
     * Progress and the completed status are written by the chosen upload method, not here.
     */
    public void uploadDataToTable(Odps odps, ImportTask task, String taskId, StringBuilder importLog) throws Exception {
        String tempFilePath = task.getFilePath();
        // Both null and empty paths fail before any file or network access.
        if (tempFilePath == null || tempFilePath.isEmpty()) {
            throw new RuntimeException("File path not found in task");
        }

        importLog.append("Looking for temp file: ").append(tempFilePath).append("\n");

        Path filePath = Paths.get(tempFilePath);
        // Files.exists returns false both for a missing file and when existence cannot be
        // determined, so both cases end here.
        if (!Files.exists(filePath)) {
            throw new RuntimeException("Temp file not found: " + tempFilePath);
        }

        // Files.size can itself throw IOException, which reaches the caller unwrapped.
        importLog.append("Temp file found, size: ").append(Files.size(filePath)).append(" bytes\n");

        // A non-blank partitionInfo on the task is the only signal; the table's own definition is
        // not consulted.
        boolean isPartitioned = isTablePartitioned(task);
        importLog.append("Table partitioned: ").append(isPartitioned).append("\n");

        if (isPartitioned) {
            uploadToPartitionedTable(odps, task, taskId, importLog);
        } else {
            uploadToNonPartitionedTable(odps, task, taskId, importLog);
        }
    }

    /**
     * True only for a non-null value with visible characters, so a string of spaces counts as
     * unpartitioned; any exception from the getter also reads as unpartitioned.
     */
    private boolean isTablePartitioned(ImportTask task) {
        try {
            return task.getPartitionInfo() != null && !task.getPartitionInfo().trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams every data row through one Tunnel upload session. Each block of up to 2000 records
     * gets its own writer and a block id counting up from 0, and the final commit lists all those
     * ids, so rows reach the table only through that commit. Progress moves within 30 to 90
     * percent during the loop and is set to 100 with status completed after the commit.
     */
    private void uploadToNonPartitionedTable(Odps odps, ImportTask task, String taskId, StringBuilder importLog) throws Exception {
        importLog.append("Starting upload to non-partitioned table...\n");

        String tempFilePath = task.getFilePath();
        Path filePath = Paths.get(tempFilePath);

        String projectName = task.getTargetProject();
        String tableName = task.getTargetTable();

        importLog.append("Project: ").append(projectName).append(", Table: ").append(tableName).append("\n");

        try {
            TableTunnel tunnel = new TableTunnel(odps);
            // The session fixes the schema used below; its column order is what the file's cells
            // are matched against.
            TableTunnel.UploadSession uploadSession = tunnel.createUploadSession(projectName, tableName);

            importLog.append("Upload session created: ").append(uploadSession.getId()).append("\n");

            TableSchema schema = uploadSession.getSchema();

            List<String> columnNames = new ArrayList<>();
            List<String> columnTypes = new ArrayList<>();
            // Names and ODPS type names are captured once, index-aligned with the schema, so
            // setRecordValue can be given the type for position i without asking the schema per
            // cell.
            for (int i = 0; i < schema.getColumns().size(); i++) {
                columnNames.add(schema.getColumn(i).getName());
                columnTypes.add(schema.getColumn(i).getTypeInfo().getOdpsType().name());
            }

            importLog.append("Table columns: ").append(String.join(", ", columnNames)).append("\n");
            importLog.append("Table column types: ").append(String.join(", ", columnTypes)).append("\n");

            // The whole file is held in memory as rows; an IOException here is reported with the
            // Failed to parse file message by the catch below.
            List<List<Object>> allData = fileParser.parseFileForImport(filePath, task.getFileType());
            importLog.append("Parsed ").append(allData.size()).append(" rows from file\n");

            // The first row is taken as a header and dropped only when more than one row exists: a
            // 5-row file uploads rows 2 to 5, a 1-row file uploads its only row, and an empty file
            // commits a single empty block.
            List<List<Object>> dataRows = allData.size() > 1 ? allData.subList(1, allData.size()) : allData;

            com.aliyun.odps.data.RecordWriter writer = null;
            int recordCount = 0;
            // Records per tunnel block, and also the interval at which progress is reported.
            int batchSize = 2000;
            int totalRows = dataRows.size();
            int commitCount = 0;

            try {
                // Block 0 is opened before the loop so the first record has a writer; later blocks
                // are opened as each one fills.
                writer = uploadSession.openRecordWriter(0);
                
                for (List<Object> row : dataRows) {
                    // A fresh record per row starts with every field unset, so skipped cells stay
                    // null.
                    com.aliyun.odps.data.Record record = uploadSession.newRecord();

                    // Cells are matched to columns by position only: cells beyond the table's
                    // column count are ignored, and a short row leaves its trailing columns unset.
                    // Java null and the literal text NULL, after trimming and in upper case only,
                    // are both skipped.
                    for (int i = 0; i < Math.min(row.size(), columnNames.size()); i++) {
                        Object objValue = row.get(i);
                        if (objValue == null || "NULL".equals(String.valueOf(objValue).trim())) {
                            continue;
                        }

                        String value = String.valueOf(objValue).trim();
                        String colType = columnTypes.get(i);

                        setRecordValue(record, i, value, colType);
                    }

                    writer.write(record);
                    recordCount++;

                    // Trace with 4500 rows: at record 2000 block 0 is closed and block 1 opened,
                    // at 4000 block 1 is closed and block 2 opened, and rows 4001 to 4500 go to
                    // block 2, so blocks 0, 1 and 2 are committed. With exactly 4000 rows block 2
                    // is still opened and committed empty.
                    if (recordCount % batchSize == 0) {
                        commitCount++;
                        // The old writer is closed and the reference cleared before the next block
                        // opens, so if openRecordWriter throws, the finally does not close the old
                        // writer a second time.
                        closeRecordWriterQuietly(writer);
                        writer = null;
                        
                        importLog.append("Batch ").append(commitCount).append(" written (").append(recordCount).append(" records)\n");
                        
                        writer = uploadSession.openRecordWriter(commitCount);
                        
                        // Maps the loop onto 30 to 90 percent: 2000 of 4500 rows gives 30 + 26.66,
                        // truncated to 56. totalRows cannot be 0 here because this branch needs at
                        // least 2000 written rows.
                        int progress = 30 + (int)((recordCount * 60.0) / totalRows);
                        importTaskRepository.updateProgress(taskId, progress, "uploading");
                        importLog.append("Uploaded ").append(recordCount).append(" records (").append(progress).append("%)...\n");
                    }
                }

                // Closes the last, possibly partial block; clearing the reference keeps the
                // finally from closing it twice.
                closeRecordWriterQuietly(writer);
                writer = null;
                
                importLog.append("Total records uploaded: ").append(recordCount).append("\n");
                importLog.append("Total blocks written: ").append(commitCount + 1).append("\n");

                List<Long> blockIds = new ArrayList<>();
                // Ids 0 through commitCount inclusive match exactly the ids passed to
                // openRecordWriter above.
                for (int i = 0; i <= commitCount; i++) {
                    blockIds.add((long) i);
                }
                importLog.append("Committing all blocks: ").append(blockIds).append("\n");
                uploadSession.commit(blockIds.toArray(new Long[0]));
                importLog.append("Upload committed successfully\n");

                // Completion is recorded only after the commit returns, so this method records
                // nothing further when the commit throws.
                importTaskRepository.updateProgress(taskId, 100, "completed");
                importLog.append("Import completed successfully (100%)\n");

            } finally {
                // Reached on every exit; closes whichever block writer is still open and logs,
                // rather than throws, a close failure.
                closeRecordWriterQuietly(writer);
            }

        } catch (TunnelException e) {
            // TunnelException from session creation, block opening or commit, and IOException from
            // parsing or writing records, are rethrown unchecked with the cause attached; other
            // exceptions pass through unchanged.
            throw new RuntimeException("Tunnel upload failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse file: " + e.getMessage(), e);
        }
    }

    /**
     * Same block-by-block upload as the non-partitioned path, with the session bound to the one
     * partition named by the task's partitionInfo text, so every row of the file goes to that
     * partition. Batch size, header handling, progress range and commit match
     * uploadToNonPartitionedTable, but the code is repeated rather than shared, so a change to one
     * path does not affect the other.
     */
    private void uploadToPartitionedTable(Odps odps, ImportTask task, String taskId, StringBuilder importLog) throws Exception {
        importLog.append("Starting upload to partitioned table...\n");

        String tempFilePath = task.getFilePath();
        Path filePath = Paths.get(tempFilePath);

        String projectName = task.getTargetProject();
        String tableName = task.getTargetTable();
        String partitionSpec = task.getPartitionInfo();

        importLog.append("Project: ").append(projectName).append(", Table: ").append(tableName).append(", Partition: ").append(partitionSpec).append("\n");

        try {
            TableTunnel tunnel = new TableTunnel(odps);
            
            // Built from the stored partitionInfo text of key=value pairs; partition values
            // therefore come from the task, never from the file's cells.
            com.aliyun.odps.PartitionSpec partitionSpecObj = new com.aliyun.odps.PartitionSpec(partitionSpec);
            
            TableTunnel.UploadSession uploadSession = tunnel.createUploadSession(projectName, tableName, partitionSpecObj);

            importLog.append("Upload session created: ").append(uploadSession.getId()).append("\n");

            TableSchema schema = uploadSession.getSchema();

            List<String> columnNames = new ArrayList<>();
            List<String> columnTypes = new ArrayList<>();
            for (int i = 0; i < schema.getColumns().size(); i++) {
                columnNames.add(schema.getColumn(i).getName());
                columnTypes.add(schema.getColumn(i).getTypeInfo().getOdpsType().name());
            }

            importLog.append("Table columns: ").append(String.join(", ", columnNames)).append("\n");
            importLog.append("Table column types: ").append(String.join(", ", columnTypes)).append("\n");

            List<List<Object>> allData = fileParser.parseFileForImport(filePath, task.getFileType());
            importLog.append("Parsed ").append(allData.size()).append(" rows from file\n");

            // As in the non-partitioned path, the first row is dropped as a header only when the
            // file has more than one row.
            List<List<Object>> dataRows = allData.size() > 1 ? allData.subList(1, allData.size()) : allData;

            com.aliyun.odps.data.RecordWriter writer = null;
            int recordCount = 0;
            int batchSize = 2000;
            int totalRows = dataRows.size();
            int commitCount = 0;

            try {
                writer = uploadSession.openRecordWriter(0);
                
                for (List<Object> row : dataRows) {
                    com.aliyun.odps.data.Record record = uploadSession.newRecord();

                    for (int i = 0; i < Math.min(row.size(), columnNames.size()); i++) {
                        Object objValue = row.get(i);
                        if (objValue == null || "NULL".equals(String.valueOf(objValue).trim())) {
                            continue;
                        }

                        String value = String.valueOf(objValue).trim();
                        String colType = columnTypes.get(i);

                        setRecordValue(record, i, value, colType);
                    }

                    writer.write(record);
                    recordCount++;

                    // Every 2000 records the current block is closed and the next id opened; the
                    // final commit names blocks 0 through commitCount.
                    if (recordCount % batchSize == 0) {
                        commitCount++;
                        closeRecordWriterQuietly(writer);
                        writer = null;
                        
                        importLog.append("Batch ").append(commitCount).append(" written (").append(recordCount).append(" records)\n");
                        
                        writer = uploadSession.openRecordWriter(commitCount);
                        
                        int progress = 30 + (int)((recordCount * 60.0) / totalRows);
                        importTaskRepository.updateProgress(taskId, progress, "uploading");
                        importLog.append("Uploaded ").append(recordCount).append(" records (").append(progress).append("%)...\n");
                    }
                }

                closeRecordWriterQuietly(writer);
                writer = null;
                
                importLog.append("Total records uploaded: ").append(recordCount).append("\n");
                importLog.append("Total blocks written: ").append(commitCount + 1).append("\n");

                List<Long> blockIds = new ArrayList<>();
                for (int i = 0; i <= commitCount; i++) {
                    blockIds.add((long) i);
                }
                importLog.append("Committing all blocks: ").append(blockIds).append("\n");
                uploadSession.commit(blockIds.toArray(new Long[0]));
                importLog.append("Upload committed successfully\n");

                importTaskRepository.updateProgress(taskId, 100, "completed");
                importLog.append("Import completed successfully (100%)\n");

            } finally {
                closeRecordWriterQuietly(writer);
            }

        } catch (TunnelException e) {
            throw new RuntimeException("Tunnel upload failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse file: " + e.getMessage(), e);
        }
    }

    /**
     * 单文件 Blob 上传（使用 Storage API）。
     *
     * @param odps       ODPS 客户端实例
     * @param projectName 项目名
     * @param tableName   表名
     * @param filePath    临时文件路径
     * @param originalName 原始文件名
     * @param mimeType    MIME 类型
     * @param fileSize    文件大小
     * @param blobMapping Blob 列映射配置
     * @throws Exception 如果上传过程中出现错误
     */
    public void uploadBlobToTable(Odps odps, String projectName, String tableName,
                                   java.nio.file.Path filePath, String originalName,
                                   String mimeType, long fileSize,
                                   java.util.Map<String, String> blobMapping) throws Exception {
        // A new client is built per call from a snapshot of the account's current credentials
        // through StaticCredentialProvider, with HTTP settings from NetworkProxySettings, and is
        // closed in the finally, so nothing persists between uploads. Exactly one row is written.
        log.info("Starting blob upload via Storage API: file={}, size={}, mimeType={}", originalName, fileSize, mimeType);

        // Only the content column has a default, content; each metadata column is written only
        // when the mapping names it with a non-empty string, so an empty map still writes the file
        // body into content.
        String contentColumn = blobMapping.getOrDefault("contentColumn", "content");
        String fileNameColumn = blobMapping.get("fileNameColumn");
        String mimeTypeColumn = blobMapping.get("mimeTypeColumn");
        String fileSizeColumn = blobMapping.get("fileSizeColumn");

        log.debug("Blob mapping - content: {}, fileName: {}, mimeType: {}, fileSize: {}",
                contentColumn, fileNameColumn, mimeTypeColumn, fileSizeColumn);

        // 构建 MaxStorageClient（使用代理设置）
        com.aliyun.odps.storage.MaxStorageClient client = com.aliyun.odps.storage.MaxStorageClient.builder()
                .endpoint(odps.getEndpoint())
                .tunnelEndpoint(odps.getTunnelEndpoint())
                .httpSettings(NetworkProxySettings.storageHttpSettings(odps, null))
                .credentialsProvider(new com.aliyun.odps.credentials.StaticCredentialProvider(
                        odps.getAccount().getCredentials()))
                .project(projectName)
                .build();

        com.aliyun.odps.table.TableIdentifier tableId = com.aliyun.odps.table.TableIdentifier.of(projectName, tableName);

        // The handles start null so the finally closes only what was actually opened, in the order
        // stream, Arrow writer, session, client.
        com.aliyun.odps.storage.write.TableWriteSession session = null;
        com.aliyun.odps.table.arrow.ArrowWriter arrowWriter = null;
        com.aliyun.odps.data.RecordWriter recordWriter = null;
        java.io.InputStream fileInputStream = null;

        try {
            // 创建写入会话
            session = client.createTableWriteSessionBuilder(tableId).build();
            log.debug("TableWriteSession created for table: {}.{}", projectName, tableName);

            // 创建 ArrowWriter
            arrowWriter = session.createWriterBuilder("stream-1", 1L).build();

            // 以 RecordWriter 方式写入
            recordWriter = ((com.aliyun.odps.storage.write.TableArrowWriter) arrowWriter).getAsRecordWriter(1000L);

            // 创建新记录
            com.aliyun.odps.data.Record record = recordWriter.newRecord(false);

            // 设置 Blob 列内容 - 以输入流方式提供文件内容
            fileInputStream = new java.io.FileInputStream(filePath.toFile());
            // The file is supplied as a stream rather than read into a byte array; the stream
            // stays open until the finally, after the write, the writer close and the commit have
            // run.
            record.set(contentColumn, com.aliyun.odps.data.Blob.fromInputStream(fileInputStream));

            // 设置其他元数据列
            if (fileNameColumn != null && !fileNameColumn.isEmpty()) {
                record.set(fileNameColumn, originalName);
            }
            if (mimeTypeColumn != null && !mimeTypeColumn.isEmpty()) {
                record.set(mimeTypeColumn, mimeType);
            }
            if (fileSizeColumn != null && !fileSizeColumn.isEmpty()) {
                // fileSize is set as a boxed Long and is the caller's figure, not one measured
                // from the file.
                record.set(fileSizeColumn, fileSize);
            }

            // 写入记录
            recordWriter.write(record);
            log.debug("Record written");

            // 关闭 arrow writer
            arrowWriter.close();
            // Cleared after a successful close so the finally does not close it again;
            // session.commit below runs only if the close did not throw.
            arrowWriter = null;

            // 提交事务
            session.commit();

            log.info("Blob upload completed via Storage API: file={}", originalName);

        } catch (Exception e) {
            log.error("Storage API blob upload failed for file: {}", originalName, e);
            // Any failure, including a missing file at FileInputStream, is logged with its stack
            // and rethrown as RuntimeException; commit is the last step of the try, so it is never
            // reached after an earlier failure.
            throw new RuntimeException("Storage API upload failed for blob: " + e.getMessage(), e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (java.io.IOException e) {
                    log.warn("Failed to close file input stream", e);
                }
            }
            if (arrowWriter != null) {
                try {
                    arrowWriter.close();
                } catch (Exception e) {
                    log.warn("Failed to close arrow writer", e);
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    log.warn("Failed to close write session", e);
                }
            }
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    log.warn("Failed to close storage client", e);
                }
            }
        }
    }

    // ===================== AIGC 归档 ===================== //

    /** 归档 storage client 按 connectionId 缓存 */
    private final java.util.Map<String, com.aliyun.odps.storage.MaxStorageClient> archiveClientCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * AIGC 归档写入：经 Arrow VectorSchemaRoot 一次 writeBatch 写一行（标量列 + VarBinary Blob 列）。
     *
     * @param odps 归档 connection 的 ODPS 实例
     * @param connectionId 归档 connection id（缓存 key）
     * @param project      归档 connection 的 ODPS 项目
     * @param table        归档表名
     * @param scalarColumns 标量列名 -> 值
     * @param blobColumn   artifact 的 Blob 列名
     * @param artifactBytes 文件字节
     */
    public void writeArchiveRecord(Odps odps, String connectionId, String project, String table,
                                   java.util.Map<String, Object> scalarColumns, String blobColumn,
                                   byte[] artifactBytes, String artifactName, String mimeType) throws Exception {
        // computeIfAbsent builds at most one client per connection id even under concurrent calls,
        // and a build that throws stores nothing. The odps instance and project of the first call
        // for an id stay in that client, so later calls with the same id but another project still
        // use it, while tableId below follows the current project; only the credentials stay live.
        com.aliyun.odps.storage.MaxStorageClient client = archiveClientCache.computeIfAbsent(connectionId,
                id -> buildDynamicStorageClient(odps, project));
        com.aliyun.odps.table.TableIdentifier tableId = com.aliyun.odps.table.TableIdentifier.of(project, "default", table);
        com.aliyun.odps.storage.write.TableWriteSession session = null;
        com.aliyun.odps.table.arrow.ArrowWriter writer = null;
        try {
            // Session and writer are created per call even though the client is shared; each call
            // commits exactly one row.
            session = client.createTableWriteSessionBuilder(tableId).build();
            // native Blob 模式：withBatchBlobUploadEnabled(true)，Blob 内容写入 VarBinary 列
            writer = session.createWriterBuilder("stream-1", 1L).withBatchBlobUploadEnabled(true).build();
            com.aliyun.odps.storage.write.TableArrowWriter arrowWriter = (com.aliyun.odps.storage.write.TableArrowWriter) writer;
            // The root follows the session's table schema; try-with-resources frees its Arrow
            // buffers once the batch is written and before the writer is closed.
            try (org.apache.arrow.vector.VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
                // allocateNew leaves every cell null, so any column not filled below stays null in
                // the written row.
                root.allocateNew();
                // Entries with null values are skipped and stay null; names not in the schema are
                // ignored by setArrowCell, while a value of the wrong Java type for its column
                // throws and aborts the call before commit.
                for (java.util.Map.Entry<String, Object> e : scalarColumns.entrySet()) {
                    if (e.getValue() != null) setArrowCell(root, e.getKey(), e.getValue(), 0);
                }
                // The blob goes in only when there are bytes and a column name; a column absent
                // from the schema, or not a VarBinaryVector, fails here.
                if (artifactBytes != null && blobColumn != null && !blobColumn.isEmpty()) {
                    ((org.apache.arrow.vector.VarBinaryVector) root.getVector(blobColumn)).setSafe(0, artifactBytes);
                }
                // The row count is set after the vectors are filled; writeBatch then sends that
                // one row.
                root.setRowCount(1);
                writer.writeBatch(root);
            }
            // The writer is closed before commit and cleared so the finally does not close it
            // twice; exceptions here propagate unwrapped, unlike the other upload methods.
            writer.close(); writer = null;
            session.commit();
        } finally {
            if (writer != null) try { writer.close(); } catch (Exception ex) { log.warn("close arrowWriter failed", ex); }
            if (session != null) try { session.close(); } catch (Exception ex) { log.warn("close session failed", ex); }
        }
    }

    /** Arrow 单格写（按列的 Arrow 类型写入标量或 VarBinary，不存在的列忽略） */
    private void setArrowCell(org.apache.arrow.vector.VectorSchemaRoot root, String column, Object val, int row) {
        // Dispatches on the vector's Arrow minor type, so the Java value must match: a Number for
        // integer and float columns, a Boolean for BIT, a byte[] for VARBINARY, anything whose
        // toString fits for VARCHAR. A mismatch throws ClassCastException, such as a String sent
        // to a BIGINT column, and Numbers are narrowed by their own methods, so 2.9 written to
        // BIGINT becomes 2.
        org.apache.arrow.vector.FieldVector v = root.getVector(column);
        if (v == null) return;
        switch (v.getMinorType()) {
            case VARCHAR: ((org.apache.arrow.vector.VarCharVector) v).setSafe(row, val.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); break;
            case BIGINT: ((org.apache.arrow.vector.BigIntVector) v).setSafe(row, ((Number) val).longValue()); break;
            case INT: ((org.apache.arrow.vector.IntVector) v).setSafe(row, ((Number) val).intValue()); break;
            case FLOAT8: ((org.apache.arrow.vector.Float8Vector) v).setSafe(row, ((Number) val).doubleValue()); break;
            case FLOAT4: ((org.apache.arrow.vector.Float4Vector) v).setSafe(row, ((Number) val).floatValue()); break;
            // The cast unboxes, so the String true here throws ClassCastException rather than
            // being parsed.
            case BIT: ((org.apache.arrow.vector.BitVector) v).setSafe(row, (Boolean) val ? 1 : 0); break;
            case VARBINARY: ((org.apache.arrow.vector.VarBinaryVector) v).setSafe(row, (byte[]) val); break;
            // 时间戳列：以 epoch 毫秒/微秒写入
            case TIMESTAMPMILLI: ((org.apache.arrow.vector.TimeStampMilliVector) v).setSafe(row, toEpochMilli(val)); break;
            case TIMESTAMPMILLITZ: ((org.apache.arrow.vector.TimeStampMilliTZVector) v).setSafe(row, toEpochMilli(val)); break;
            // Microsecond columns receive milliseconds times 1000, so any sub-millisecond part is
            // lost: 123456 microseconds past the second are stored as 123000.
            case TIMESTAMPMICRO: ((org.apache.arrow.vector.TimeStampMicroVector) v).setSafe(row, toEpochMilli(val) * 1000L); break;
            case TIMESTAMPMICROTZ: ((org.apache.arrow.vector.TimeStampMicroTZVector) v).setSafe(row, toEpochMilli(val) * 1000L); break;
            // Other types, decimals and dates among them, are logged and left null rather than
            // failing the write.
            default: log.warn("AIGC 归档:列 {} 的 Arrow 类型 {} 暂未支持,跳过", column, v.getMinorType()); break;
        }
    }

    /** value 的 epoch 毫秒(支持 ZonedDateTime/Instant/Date/Number/String ISO 解析，如 "yyyy-MM-ddTHH:mm:ss[.fraction][Z/offset]") */
    private static long toEpochMilli(Object val) {
        // Checks types in this order and treats any Number as milliseconds since the epoch, so a
        // value in seconds lands a thousand times closer to the epoch than intended. Strings go
        // through ZonedDateTime.parse, which needs an offset or zone: text ending in Z or +08:00
        // parses, text with neither throws DateTimeParseException out of writeArchiveRecord.
        if (val instanceof java.time.ZonedDateTime z) return z.toInstant().toEpochMilli();
        if (val instanceof java.time.Instant i) return i.toEpochMilli();
        if (val instanceof java.util.Date d) return d.getTime();
        if (val instanceof Number n) return n.longValue();
        return java.time.ZonedDateTime.parse(val.toString()).toInstant().toEpochMilli();
    }

    /** 归档写入用 storage client（凭证每次从 odps 账号动态获取） */
    private com.aliyun.odps.storage.MaxStorageClient buildDynamicStorageClient(Odps odps, String project) {
        // The provider asks the odps account for credentials each time the client needs them, so
        // rotated credentials on that account reach the cached client without rebuilding it.
        // Endpoints, proxy settings and project are read once at build time; changing them takes
        // invalidateArchiveClient or invalidateAllArchiveClients.
        com.aliyun.credentials.api.ICredentialsProvider dynamicProvider =
                new com.aliyun.credentials.api.ICredentialsProvider() {
                    @Override public com.aliyun.credentials.api.ICredentials getCredentials() {
                        return odps.getAccount().getCredentials(); } // 永远最新账号
                    @Override public String getProviderName() { return "dynamic-odps-account"; }
                    // Nothing to release: the provider holds only a reference to the odps
                    // instance.
                    @Override public void close() {}
                };
        return com.aliyun.odps.storage.MaxStorageClient.builder()
                .endpoint(odps.getEndpoint()).tunnelEndpoint(odps.getTunnelEndpoint())
                .httpSettings(NetworkProxySettings.storageHttpSettings(odps, null))
                .credentialsProvider(dynamicProvider).project(project).build();
    }

    /** 清空所有缓存的归档 storage client（代理配置变更时使用），返回关闭的数量；下次写入时重建 */
    public int invalidateAllArchiveClients() {
        // Removes and closes every cached client and returns how many it removed. Keys are copied
        // first, so clients added by concurrent writes during the loop stay cached, and an entry
        // another thread removed in between returns null and is not counted. Close failures are
        // logged at debug level and still counted.
        int closed = 0;
        for (String id : java.util.List.copyOf(archiveClientCache.keySet())) {
            com.aliyun.odps.storage.MaxStorageClient c = archiveClientCache.remove(id);
            if (c != null) {
                closed++;
                try { c.close(); } catch (Exception e) { log.debug("关闭归档 storage client 失败(忽略): connectionId={}, err={}", id, e.getMessage()); }
            }
        }
        if (closed > 0) log.info("代理配置变更：已失效 {} 个归档 storage client", closed);
        return closed;
    }

    /** 失效指定 connection 的归档 client */
    public void invalidateArchiveClient(String connectionId) {
        // A no-op for an unknown id; close failures are ignored, and the next writeArchiveRecord
        // for this id builds a new client.
        com.aliyun.odps.storage.MaxStorageClient c = archiveClientCache.remove(connectionId);
        if (c != null) try { c.close(); } catch (Exception ignored) {}
    }

    /**
     * Blob 文件信息，用于批量上传
     */
    public static class BlobFileInfo {
        /**
         * All four values are fixed at construction; fileSize is the caller's figure and alone
         * decides batching and the off-heap path in uploadBlobBatchToTable, while the bytes
         * uploaded come from filePath.
         */
        private final java.nio.file.Path filePath;
        private final String originalName;
        private final String mimeType;
        private final long fileSize;

        public BlobFileInfo(java.nio.file.Path filePath, String originalName, String mimeType, long fileSize) {
            this.filePath = filePath;
            this.originalName = originalName;
            this.mimeType = mimeType;
            this.fileSize = fileSize;
        }

        public java.nio.file.Path getFilePath() {
            return filePath;
        }

        public String getOriginalName() {
            return originalName;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getFileSize() {
            return fileSize;
        }
    }

    /**
     * Blob 批量上传结果
     */
    public static class BlobUploadResult {
        /**
         * Counts describe files, not rows or bytes; every increment of failCount is paired with
         * one entry in failedFiles, the file name followed by the error message. The list is
         * stored and returned as given.
         */
        private final int successCount;
        private final int failCount;
        private final java.util.List<String> failedFiles;

        public BlobUploadResult(int successCount, int failCount, java.util.List<String> failedFiles) {
            this.successCount = successCount;
            this.failCount = failCount;
            this.failedFiles = failedFiles;
        }

        public int getSuccessCount() {
            return successCount;
        }

        public int getFailCount() {
            return failCount;
        }

        public java.util.List<String> getFailedFiles() {
            return failedFiles;
        }
    }

    /**
     * 批量 Blob 上传（使用 Arrow API）。
     * 将多个文件写入同一写入会话，通过 Arrow writeBatch(root) 传输。
     * 支持自动分批：按累计大小限制拆分为多个 batch，避免单 batch 过大。
     * 所有 batch 写完后统一提交一次会话（Mode A：自动批量上传）。
     *
     * 大文件堆内存优化：
     * - ≥64MB 的大文件单独成 batch，直接通过 FileChannel.map() 写入 Arrow VarBinaryVector 的 off-heap 内存
     * - 小文件（<64MB）累积到 batch 中，读取为 byte[] 通过 writeBatch 传输
     * - 避免大文件占用 JVM 堆内存
     *
     * @param odps           ODPS 客户端实例
     * @param projectName    项目名
     * @param tableName      表名
     * @param files          要上传的文件列表
     * @param blobMapping    Blob 列映射配置
     * @param progressCallback 进度回调（可选）
     * @return 上传结果（成功数、失败数、失败文件列表）
     * @throws Exception 如果 Arrow API 写入失败
     */
    public BlobUploadResult uploadBlobBatchToTable(Odps odps, String projectName, String tableName,
                                                    java.util.List<BlobFileInfo> files,
                                                    java.util.Map<String, String> blobMapping,
                                                    java.util.function.Consumer<Integer> progressCallback) throws Exception {
        // A null or empty list returns a zero result without building a client or session.
        if (files == null || files.isEmpty()) {
            return new BlobUploadResult(0, 0, new java.util.ArrayList<>());
        }

        log.info("Starting batch blob upload via Arrow API (Mode A - auto batch upload): {} files to {}.{}", files.size(), projectName, tableName);

        int successCount = 0;
        int failCount = 0;
        java.util.List<String> failedFiles = new java.util.ArrayList<>();

        // 自动分批：按累计大小限制拆分
        // ≥64MB 的大文件走 off-heap 路径（FileChannel.map → VarBinaryVector），不经过 byte[]
        // <64MB 的小文件走 byte[] 路径（累积到 batch → writeBatch）
        final long BATCH_SIZE_BYTES = 256 * 1024 * 1024L; // 单批次最大 256MB
        // Small files share batches up to BATCH_SIZE_BYTES in total, while any file at or above
        // LARGE_FILE_THRESHOLD gets a batch of its own; because every small file is under 64 MB, a
        // small-file batch never exceeds 256 MB.
        final long LARGE_FILE_THRESHOLD = 64 * 1024 * 1024L; // 大文件阈值 64MB

        java.util.List<java.util.List<BlobFileInfo>> batches = new java.util.ArrayList<>();
        java.util.List<BlobFileInfo> currentBatch = new java.util.ArrayList<>();
        long currentBatchSize = 0;

        // Trace with sizes in MB of 50, 60, 63, 63, 63 and 100: the first four sum to 236, and
        // adding the next 63 would make 299, so they close as one batch; the 100 MB file then
        // flushes the pending 63 MB batch and forms its own, giving three batches in input order.
        for (BlobFileInfo file : files) {
            // 大文件单独成 batch，避免与 byte[] 路径混合
            if (file.getFileSize() >= LARGE_FILE_THRESHOLD) {
                if (!currentBatch.isEmpty()) {
                    batches.add(currentBatch);
                    currentBatch = new java.util.ArrayList<>();
                    currentBatchSize = 0;
                }
                batches.add(java.util.List.of(file)); // 大文件独占一批
                continue;
            }

            // The isEmpty check means the size test only splits an existing batch; files are never
            // reordered.
            if (!currentBatch.isEmpty() && currentBatchSize + file.getFileSize() > BATCH_SIZE_BYTES) {
                batches.add(currentBatch);
                currentBatch = new java.util.ArrayList<>();
                currentBatchSize = 0;
            }
            currentBatch.add(file);
            currentBatchSize += file.getFileSize();
        }
        if (!currentBatch.isEmpty()) {
            batches.add(currentBatch);
        }

        log.info("Files grouped into {} batches based on size limit ({}MB)", batches.size(), BATCH_SIZE_BYTES / (1024 * 1024));

        com.aliyun.odps.table.TableIdentifier tableId = com.aliyun.odps.table.TableIdentifier.of(projectName, "default", tableName);
        com.aliyun.odps.storage.MaxStorageClient client = null;
        com.aliyun.odps.storage.write.TableWriteSession session = null;
        com.aliyun.odps.table.arrow.ArrowWriter writer = null;

        // Client, session and writer are created inside the try, so a failure building any of them
        // is wrapped below and whatever was built is closed in the finally.
        try {
            // 创建 MaxStorageClient（使用代理设置）
            client = com.aliyun.odps.storage.MaxStorageClient.builder()
                    .endpoint(odps.getEndpoint())
                    .tunnelEndpoint(odps.getTunnelEndpoint())
                    .httpSettings(NetworkProxySettings.storageHttpSettings(odps, null))
                    .credentialsProvider(new com.aliyun.odps.credentials.StaticCredentialProvider(
                            odps.getAccount().getCredentials()))
                    .project(projectName)
                    .build();

            // 创建 TableWriteSession
            session = client.createTableWriteSessionBuilder(tableId).build();

            // 创建 ArrowWriter（启用 Blob 批量上传）
            writer = session.createWriterBuilder("stream-1", 1L).withBatchBlobUploadEnabled(true).build();

            // The cast exposes createVectorSchemaRoot; batches still go out through
            // writer.writeBatch.
            com.aliyun.odps.storage.write.TableArrowWriter arrowWriter = (com.aliyun.odps.storage.write.TableArrowWriter) writer;
            log.debug("TableWriteSession created for Arrow batch upload (Mode A): {}.{}", projectName, tableName);

            // 获取 Blob 列映射
            String contentColumn = blobMapping.getOrDefault("contentColumn", "content");
            String fileNameColumn = blobMapping.get("fileNameColumn");
            String mimeTypeColumn = blobMapping.get("mimeTypeColumn");
            String fileSizeColumn = blobMapping.get("fileSizeColumn");

            log.debug("Blob mapping - content: {}, fileName: {}, mimeType: {}, fileSize: {}",
                    contentColumn, fileNameColumn, mimeTypeColumn, fileSizeColumn);

            // processedCount counts every file of each finished batch, succeeded or failed, and is
            // what progressCallback receives: batches of 4, 1 and 1 files report 4, 5 and 6.
            int processedCount = 0;
            int batchIndex = 0;
            for (java.util.List<BlobFileInfo> batch : batches) {
                batchIndex++;
                long batchTotalSize = batch.stream().mapToLong(BlobFileInfo::getFileSize).sum();
                log.info("Processing batch {}/{}: {} files, total size {} bytes ({} MB)",
                        batchIndex, batches.size(), batch.size(), batchTotalSize,
                        String.format("%.2f", batchTotalSize / (1024.0 * 1024.0)));

                // Each batch has its own try, so a failure is charged to that batch's files and
                // the loop moves on; the session is still committed at the end with whatever
                // batches were written.
                try {
                    // 判断是否为单个大文件 batch（≥64MB 走 off-heap 路径）
                    boolean isLargeFileBatch = batch.size() == 1 && batch.get(0).getFileSize() >= LARGE_FILE_THRESHOLD;

                    if (isLargeFileBatch) {
                        // ── 大文件 off-heap 路径 ──
                        BlobFileInfo fileInfo = batch.get(0);
                        // setSafe takes an int length, so a size above Integer.MAX_VALUE
                        // (2147483647 bytes) throws ArithmeticException here and the file is
                        // recorded as failed.
                        int fileSizeInt = Math.toIntExact(fileInfo.getFileSize());

                        // A fresh root per batch, closed after writeBatch, frees the batch's Arrow
                        // buffers before the next one is filled.
                        try (org.apache.arrow.vector.VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
                            root.allocateNew();

                            org.apache.arrow.vector.VarBinaryVector contentVector = (org.apache.arrow.vector.VarBinaryVector) root.getVector(contentColumn);

                            // 直接用 FileChannel.map() 将文件映射为 off-heap MappedByteBuffer，
                            // 通过 setSafe(row, buffer, start, length) 写入 Arrow 内存，
                            // 避免大文件 readAllBytes() 在堆上分配
                            try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(
                                    fileInfo.getFilePath(), java.nio.file.StandardOpenOption.READ)) {
                                // The mapping uses the declared fileSize as its length; setSafe
                                // copies those bytes from the mapped region into the vector's own
                                // buffer, which is why the mapping can be released straight after.
                                java.nio.MappedByteBuffer mappedBuf = channel.map(
                                        java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, fileInfo.getFileSize());
                                contentVector.setSafe(0, mappedBuf, 0, fileSizeInt);
                                // 显式 unmap 释放 off-heap 内存（不依赖 GC）
                                unmapBuffer(mappedBuf);
                            }

                            // 设置元数据列
                            if (fileNameColumn != null && !fileNameColumn.isEmpty()) {
                                // Metadata vectors are cast to VarCharVector and BigIntVector; if
                                // a column has another Arrow type or is not in the schema, the
                                // batch fails and its file is counted as failed.
                                org.apache.arrow.vector.VarCharVector nameVector = (org.apache.arrow.vector.VarCharVector) root.getVector(fileNameColumn);
                                nameVector.setSafe(0, fileInfo.getOriginalName().getBytes(StandardCharsets.UTF_8));
                            }
                            if (mimeTypeColumn != null && !mimeTypeColumn.isEmpty()) {
                                org.apache.arrow.vector.VarCharVector mimeVector = (org.apache.arrow.vector.VarCharVector) root.getVector(mimeTypeColumn);
                                mimeVector.setSafe(0, fileInfo.getMimeType().getBytes(StandardCharsets.UTF_8));
                            }
                            if (fileSizeColumn != null && !fileSizeColumn.isEmpty()) {
                                org.apache.arrow.vector.BigIntVector sizeVector = (org.apache.arrow.vector.BigIntVector) root.getVector(fileSizeColumn);
                                sizeVector.setSafe(0, fileInfo.getFileSize());
                            }

                            // The row count is set after all vectors are filled, then the single
                            // row goes out in its own writeBatch.
                            root.setRowCount(1);
                            writer.writeBatch(root);
                        }

                        successCount++;
                        log.info("Large blob file written (off-heap): {} ({} MB)",
                                fileInfo.getOriginalName(), fileInfo.getFileSize() / (1024 * 1024));
                    } else {
                        // ── 小文件 byte[] 路径 ──
                        java.util.List<byte[]> blobDataList = new java.util.ArrayList<>();
                        // Both lists are appended together only after a successful read, so index
                        // i in one always matches index i in the other.
                        java.util.List<BlobFileInfo> validFiles = new java.util.ArrayList<>();

                        for (BlobFileInfo fileInfo : batch) {
                            try {
                                // Each small file is read whole into the heap; an unreadable file
                                // is logged and counted as failed without stopping the rest of its
                                // batch.
                                byte[] data = Files.readAllBytes(fileInfo.getFilePath());
                                blobDataList.add(data);
                                validFiles.add(fileInfo);
                            } catch (Exception e) {
                                failCount++;
                                failedFiles.add(fileInfo.getOriginalName() + ": 读取失败 - " + e.getMessage());
                                log.warn("Failed to read file {}: {}", fileInfo.getOriginalName(), e.getMessage());
                            }
                        }

                        // If no file in the batch could be read, nothing is written for it.
                        if (!blobDataList.isEmpty()) {
                            try (org.apache.arrow.vector.VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
                                root.allocateNew();

                                org.apache.arrow.vector.VarBinaryVector contentVector = (org.apache.arrow.vector.VarBinaryVector) root.getVector(contentColumn);

                                // Row i carries file i's content and metadata; setSafe grows each
                                // vector as rows are added, so the row count need not be known in
                                // advance.
                                for (int i = 0; i < validFiles.size(); i++) {
                                    BlobFileInfo fileInfo = validFiles.get(i);
                                    contentVector.setSafe(i, blobDataList.get(i));

                                    if (fileNameColumn != null && !fileNameColumn.isEmpty()) {
                                        org.apache.arrow.vector.VarCharVector nameVector = (org.apache.arrow.vector.VarCharVector) root.getVector(fileNameColumn);
                                        nameVector.setSafe(i, fileInfo.getOriginalName().getBytes(StandardCharsets.UTF_8));
                                    }
                                    if (mimeTypeColumn != null && !mimeTypeColumn.isEmpty()) {
                                        org.apache.arrow.vector.VarCharVector mimeVector = (org.apache.arrow.vector.VarCharVector) root.getVector(mimeTypeColumn);
                                        mimeVector.setSafe(i, fileInfo.getMimeType().getBytes(StandardCharsets.UTF_8));
                                    }
                                    if (fileSizeColumn != null && !fileSizeColumn.isEmpty()) {
                                        org.apache.arrow.vector.BigIntVector sizeVector = (org.apache.arrow.vector.BigIntVector) root.getVector(fileSizeColumn);
                                        sizeVector.setSafe(i, fileInfo.getFileSize());
                                    }
                                }

                                root.setRowCount(validFiles.size());
                                writer.writeBatch(root);
                            }

                            // Files count as successes once writeBatch accepts them; they still
                            // depend on the final commit.
                            successCount += validFiles.size();
                        }
                    }

                    processedCount += batch.size();
                } catch (Exception e) {
                    // On a batch failure every file in the batch is added to failCount and
                    // failedFiles with the same message, and processedCount still advances by the
                    // batch size, so progress reaches files.size() by the end.
                    int batchFailCount = batch.size();
                    processedCount += batch.size();
                    log.error("Batch {} upload failed ({} files): {}", batchIndex, batchFailCount, e.getMessage());
                    for (BlobFileInfo f : batch) {
                        failCount++;
                        failedFiles.add(f.getOriginalName() + ": " + e.getMessage());
                    }
                }

                // 批次进度回调
                if (progressCallback != null) {
                    // Called after every batch, success or failure, with the running count; a null
                    // callback is allowed.
                    progressCallback.accept(processedCount);
                }
                log.debug("Batch progress: {}/{} files processed", processedCount, files.size());
            }

            // 关闭 Arrow writer
            writer.close();
            // The writer is closed before commit and cleared so the finally does not close it
            // twice.
            writer = null;

            // 提交事务
            session.commit();

            log.info("Arrow batch blob upload (Mode A) completed: success={}, failed={}", successCount, failCount);

        } catch (Exception e) {
            log.error("Arrow API batch blob upload failed", e);
            // A failure outside the per-batch tries, such as client or session creation, the
            // writer close or the commit, discards the counts and throws instead of returning a
            // result.
            throw new RuntimeException("Arrow API batch upload failed: " + e.getMessage(), e);
        } finally {
            // 确保资源清理
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    log.warn("Failed to close arrow writer", e);
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    log.warn("Failed to close write session", e);
                }
            }
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    log.warn("Failed to close storage client", e);
                }
            }
        }

        // Reached only after the commit succeeded; the counts reflect per-batch outcomes within
        // that one committed session.
        return new BlobUploadResult(successCount, failCount, failedFiles);
    }

    /**
     * A null writer is a no-op, which lets callers clear their reference after closing and still
     * call this from finally. Close failures are logged at warn level and not rethrown, so the
     * caller continues as if the close had succeeded.
     */
    private void closeRecordWriterQuietly(com.aliyun.odps.data.RecordWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (Exception e) {
            log.warn("Failed to close record writer", e);
        }
    }

    /**
     * 显式释放 MappedByteBuffer 占用的 off-heap 内存，不依赖 GC。
     * 用于大文件 FileChannel.map() 场景：数据写入 Arrow 内存后立即释放映射。
     *
     * 通过反射获取 Unsafe 并调用 invokeCleaner()。
     */
    private static void unmapBuffer(java.nio.MappedByteBuffer buffer) {
        // Releases the mapping at once through Unsafe.invokeCleaner; after it returns the buffer
        // must not be read again, which holds here because the only caller has already copied the
        // bytes into Arrow memory. Any failure is logged at debug level and leaves the mapping for
        // the garbage collector.
        try {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
            unsafe.invokeCleaner(buffer);
        } catch (Exception e) {
            // unmap 失败不影响功能（off-heap 内存会在 buffer GC 时最终释放）
            log.debug("Failed to unmap MappedByteBuffer (will rely on GC): {}", e.getMessage());
        }
    }
}
