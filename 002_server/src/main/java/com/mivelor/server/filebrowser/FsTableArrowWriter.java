/*
 * Uploads files into an FS table through the storage API's Arrow writer with batch blob upload
 * enabled. writeFiles first creates any intermediate directories through the FsTableSourceAdapter.
 * It then splits files at 64MB: smaller files are read fully into heap and grouped into batches of
 * up to 256MB, one Arrow batch each, while larger files are written one row per batch from a
 * memory-mapped temp file. All rows go through a single writer and write session, committed once
 * after every file is written. Progress is reported through the callback as a running count of
 * written files.
 */
package com.mivelor.server.filebrowser;

import com.aliyun.odps.Odps;
import com.aliyun.odps.credentials.StaticCredentialProvider;
import com.aliyun.odps.storage.MaxStorageClient;
import com.aliyun.odps.storage.write.TableArrowWriter;
import com.aliyun.odps.storage.write.TableWriteSession;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.arrow.ArrowWriter;
import com.mivelor.server.network.NetworkProxySettings;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/**
 * FS 文件写入器 — 使用 Arrow API（Batch Blob）写入文件到 FS 表
 * - 小文件（<64MB）：堆内 byte[] 聚合，按 256MB 切批，每批一次 writeBatch() 提交
 * - 大文件（>=64MB）：MappedByteBuffer 零拷贝逐文件写入
 */
public final class FsTableArrowWriter {

    private static final Logger log = LoggerFactory.getLogger(FsTableArrowWriter.class);
    /**
     * This cap applies to the sum of declared file sizes in a batch, not to bytes actually read. A
     * single file larger than the cap still gets a batch of its own.
     */
    private static final long SMALL_BATCH_SIZE_BYTES = 256L * 1024 * 1024; // 256MB 切批
    /**
     * A file whose declared size is exactly 64MB or more takes the large path; for example, 64MB
     * goes large and 63MB goes small.
     */
    private static final long LARGE_FILE_THRESHOLD = 64L * 1024 * 1024; // 64MB

    /**
     * Private constructor, because the class only offers static methods.
     */
    private FsTableArrowWriter() {}

    /**
     * 写入文件到 FS 表（含目录结构）
     */
    public static List<String> writeFiles(ConnectionService connectionService,
                                          QueryService queryService,
                                          String connectionId,
                                          String project,
                                          String rootId,
                                          String parentPath,
                                          List<FileSourceAdapter.UploadFileInfo> files,
                                          FsTableSourceAdapter adapter,
                                          IntConsumer progressCallback) {
        // Holds the full paths of rows actually added: small-file paths first, then large ones, so
        // the order may differ from the input order.
        List<String> writtenPaths = new ArrayList<>();
        // A null or empty list returns before any client or session is opened.
        if (files == null || files.isEmpty()) {
            return writtenPaths;
        }

        Odps odps = connectionService.getClient(connectionId);

        // 1. 预计算并创建中间目录
        Set<String> createdDirs = new HashSet<>();
        // Directories are created through the adapter before any file data is written and outside
        // the write session, so this code does not undo them if the data write fails later.
        // createdDirs is shared across files so each directory is attempted at most once per call.
        for (FileSourceAdapter.UploadFileInfo file : files) {
            String normalizedRelativePath = FileNameValidator.validateRelativePath(file.getRelativePath());
            ensureDirectories(adapter, connectionId, project,
                    rootId, parentPath, normalizedRelativePath, createdDirs);
        }

        // 2. 按文件大小分类：小文件（<64MB）走 batch 路径，大文件走零拷贝逐文件路径
        List<FileSourceAdapter.UploadFileInfo> smallFiles = new ArrayList<>();
        List<FileSourceAdapter.UploadFileInfo> largeFiles = new ArrayList<>();
        for (FileSourceAdapter.UploadFileInfo file : files) {
            if (file.getFileSize() >= LARGE_FILE_THRESHOLD) {
                largeFiles.add(file);
            } else {
                smallFiles.add(file);
            }
        }

        log.info("writeFiles: project={}, rootId={}, parentPath={}, total={}, small={}, large={}",
                project, rootId, parentPath, files.size(), smallFiles.size(), largeFiles.size());

        MaxStorageClient client = null;
        TableWriteSession session = null;
        ArrowWriter writer = null;
        try {
            // The table is addressed by project, schema "default", and rootId as the table name.
            TableIdentifier tableId = TableIdentifier.of(project, "default", rootId);
            // Endpoints, proxy settings and credentials are all taken from the connection's Odps
            // client.
            client = MaxStorageClient.builder()
                    .endpoint(odps.getEndpoint())
                    .tunnelEndpoint(odps.getTunnelEndpoint())
                    .httpSettings(NetworkProxySettings.storageHttpSettings(odps, null))
                    .credentialsProvider(new StaticCredentialProvider(odps.getAccount().getCredentials()))
                    .project(project)
                    .build();
            session = client.createTableWriteSessionBuilder(tableId).build();
            // All rows go through one stream, "stream-1", with id 1; batch blob upload is enabled
            // on it.
            writer = session.createWriterBuilder("stream-1", 1L)
                    .withBatchBlobUploadEnabled(true)
                    .build();

            // The cast gives access to createVectorSchemaRoot, which both write paths need to
            // build their Arrow batches.
            TableArrowWriter arrowWriter = (TableArrowWriter) writer;

            int processedCount = 0;

            // 3a. 小文件走 batch 路径
            if (!smallFiles.isEmpty()) {
                List<List<FileSourceAdapter.UploadFileInfo>> batches = splitSmallFilesIntoBatches(smallFiles);
                for (List<FileSourceAdapter.UploadFileInfo> batch : batches) {
                    // The callback fires once per batch with the running total. For example,
                    // batches that write 3 and then 2 files report 3 and then 5. Files skipped as
                    // unreadable are not counted.
                    List<String> batchPaths = writeSmallFileBatch(arrowWriter, writer, rootId,
                            parentPath, batch);
                    writtenPaths.addAll(batchPaths);
                    processedCount += batchPaths.size();
                    if (progressCallback != null) {
                        progressCallback.accept(processedCount);
                    }
                }
            }

            // 3b. 大文件走零拷贝逐文件路径
            for (FileSourceAdapter.UploadFileInfo largeFile : largeFiles) {
                String path = writeLargeFile(arrowWriter, writer, rootId, parentPath, largeFile);
                if (path != null) {
                    writtenPaths.add(path);
                    processedCount++;
                    if (progressCallback != null) {
                        progressCallback.accept(processedCount);
                    }
                    log.info("Large file written: {} ({} MB)",
                            largeFile.getOriginalName(),
                            largeFile.getFileSize() / (1024 * 1024));
                }
            }

            // The writer is closed and nulled before commit so that closeQuietly in finally does
            // not close it a second time. The session is committed only if every batch succeeded.
            writer.close();
            writer = null;
            session.commit();

            log.info("writeFiles completed: rootId={}, total={}", rootId, writtenPaths.size());
            return writtenPaths;
        } catch (Exception e) {
            log.error("Arrow API file write failed: rootId={}", rootId, e);
            throw new RuntimeException("文件写入失败: " + e.getMessage(), e);
        } finally {
            // Runs on both success and failure, closing whatever was opened in writer, session,
            // client order.
            closeQuietly(writer, session, client);
        }
    }

    /**
     * 写入一批小文件（<64MB）— 堆内 byte[] 聚合后批量写入
     */
    private static List<String> writeSmallFileBatch(TableArrowWriter arrowWriter,
                                                     ArrowWriter writer,
                                                     String rootId,
                                                     String parentPath,
                                                     List<FileSourceAdapter.UploadFileInfo> batch) throws Exception {
        List<String> writtenPaths = new ArrayList<>();
        if (batch.isEmpty()) {
            return writtenPaths;
        }

        // A single timestamp fills both updated_at_ms and created_at_ms for every row in this
        // batch.
        long now = System.currentTimeMillis();

        // Each batch gets its own VectorSchemaRoot, closed after writeBatch, so buffers of one
        // batch are released before the next is filled.
        try (VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
            root.allocateNew();

            // These column names and vector types must match the table schema; a mismatched type
            // makes the cast throw.
            VarCharVector pathVec = (VarCharVector) root.getVector("path");
            VarCharVector parentPathVec = (VarCharVector) root.getVector("parent_path");
            VarCharVector nameVec = (VarCharVector) root.getVector("name");
            VarCharVector entryTypeVec = (VarCharVector) root.getVector("entry_type");
            BigIntVector versionVec = (BigIntVector) root.getVector("version");
            BigIntVector updatedAtVec = (BigIntVector) root.getVector("updated_at_ms");
            VarBinaryVector contentVec = (VarBinaryVector) root.getVector("content");
            BigIntVector sizeBytesVec = (BigIntVector) root.getVector("size_bytes");
            VarCharVector mimeTypeVec = (VarCharVector) root.getVector("mime_type");
            BigIntVector createdAtVec = (BigIntVector) root.getVector("created_at_ms");

            // rowIdx is kept apart from the loop because unreadable files are skipped. For
            // example, in a batch of 3 where the second read fails, rows 0 and 1 are filled and 2
            // paths are returned.
            int rowIdx = 0;
            for (FileSourceAdapter.UploadFileInfo file : batch) {
                byte[] data;
                try {
                    // Reads the whole temp file into heap; each file is under 64MB, but a whole
                    // batch can hold about 256MB at once.
                    data = Files.readAllBytes(file.getTempFilePath());
                } catch (Exception e) {
                    log.warn("Failed to read file {}: {}", file.getOriginalName(), e.getMessage());
                    continue;
                }

                // Only the read is caught; a path validation error here propagates and fails the
                // whole upload.
                String normalizedRelativePath = FileNameValidator.validateRelativePath(file.getRelativePath());
                String fullPath = buildFullPath(parentPath, normalizedRelativePath);
                String fileParentPath = FileNameValidator.extractParentPath(fullPath);
                String fileName = FileNameValidator.extractName(fullPath);

                pathVec.setSafe(rowIdx, fullPath.getBytes(StandardCharsets.UTF_8));
                parentPathVec.setSafe(rowIdx, fileParentPath.getBytes(StandardCharsets.UTF_8));
                nameVec.setSafe(rowIdx, fileName.getBytes(StandardCharsets.UTF_8));
                entryTypeVec.setSafe(rowIdx, "file".getBytes(StandardCharsets.UTF_8));
                // Every new file row starts at version 1.
                versionVec.setSafe(rowIdx, 1L);
                updatedAtVec.setSafe(rowIdx, now);
                contentVec.setSafe(rowIdx, data);
                // size_bytes is taken from the declared size, not from the length of the bytes
                // read.
                sizeBytesVec.setSafe(rowIdx, file.getFileSize());
                // A missing MIME type leaves that cell null.
                if (file.getMimeType() != null) {
                    mimeTypeVec.setSafe(rowIdx, file.getMimeType().getBytes(StandardCharsets.UTF_8));
                }
                createdAtVec.setSafe(rowIdx, now);

                writtenPaths.add(fullPath);
                rowIdx++;
            }

            // If every file in the batch was unreadable, no batch is sent.
            if (rowIdx > 0) {
                root.setRowCount(rowIdx);
                writer.writeBatch(root);
                log.debug("Small file batch written: {} files", rowIdx);
            }
        }

        return writtenPaths;
    }

    /**
     * 写入一个大文件（>=64MB）— MappedByteBuffer 零拷贝
     */
    private static String writeLargeFile(TableArrowWriter arrowWriter,
                                          ArrowWriter writer,
                                          String rootId,
                                          String parentPath,
                                          FileSourceAdapter.UploadFileInfo file) throws Exception {
        long fileSize = file.getFileSize();
        // The Arrow content setter takes an int length, so toIntExact throws ArithmeticException
        // for files larger than Integer.MAX_VALUE bytes.
        int fileSizeInt = Math.toIntExact(fileSize);

        String normalizedRelativePath = FileNameValidator.validateRelativePath(file.getRelativePath());
        String fullPath = buildFullPath(parentPath, normalizedRelativePath);
        String fileParentPath = FileNameValidator.extractParentPath(fullPath);
        String fileName = FileNameValidator.extractName(fullPath);
        // As on the small path, one timestamp is used for both the updated and the created
        // columns.
        long now = System.currentTimeMillis();

        // 每次 writeBatch 使用独立的 VectorSchemaRoot，避免内存累积
        try (VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
            root.allocateNew();

            ((VarCharVector) root.getVector("path")).setSafe(0,
                    fullPath.getBytes(StandardCharsets.UTF_8));
            ((VarCharVector) root.getVector("parent_path")).setSafe(0,
                    fileParentPath.getBytes(StandardCharsets.UTF_8));
            ((VarCharVector) root.getVector("name")).setSafe(0,
                    fileName.getBytes(StandardCharsets.UTF_8));
            ((VarCharVector) root.getVector("entry_type")).setSafe(0,
                    "file".getBytes(StandardCharsets.UTF_8));
            ((BigIntVector) root.getVector("version")).setSafe(0, 1L);
            ((BigIntVector) root.getVector("updated_at_ms")).setSafe(0, now);
            ((BigIntVector) root.getVector("size_bytes")).setSafe(0, fileSize);
            if (file.getMimeType() != null) {
                ((VarCharVector) root.getVector("mime_type")).setSafe(0,
                        file.getMimeType().getBytes(StandardCharsets.UTF_8));
            }
            ((BigIntVector) root.getVector("created_at_ms")).setSafe(0, now);

            VarBinaryVector contentVec = (VarBinaryVector) root.getVector("content");

            // 零拷贝：MappedByteBuffer 映射临时文件
            try (FileChannel channel = FileChannel.open(file.getTempFilePath(), StandardOpenOption.READ)) {
                // Maps the whole temp file read-only, so its content is set from the mapping
                // rather than from a heap byte array.
                MappedByteBuffer mappedBuf = channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
                contentVec.setSafe(0, mappedBuf, 0, fileSizeInt);
                // The mapping is released as soon as its bytes have been set into the vector,
                // before writeBatch runs, so the batch never depends on it.
                unmapBuffer(mappedBuf);
            }

            // One row per large file; each is sent as its own batch.
            root.setRowCount(1);
            writer.writeBatch(root);
        }

        return fullPath;
    }

    /**
     * 确保所有中间目录存在
     */
    private static void ensureDirectories(FsTableSourceAdapter adapter,
                                          String connectionId,
                                          String project,
                                          String rootId,
                                          String parentPath,
                                          String relativePath,
                                          Set<String> createdDirs) {
        // A relative path with no slash names a file directly under parentPath, so there is
        // nothing to create.
        if (!relativePath.contains("/")) {
            return;
        }

        // The last segment is the file name, so the loop stops one short of it. For example,
        // parentPath "a" and relativePath "b/c/f.txt" create "a/b" and then "a/b/c".
        String[] segments = relativePath.split("/");
        // A null parentPath is treated as the root, and the empty check below avoids a leading
        // slash.
        StringBuilder current = new StringBuilder(parentPath != null ? parentPath : "");

        for (int i = 0; i < segments.length - 1; i++) {
            if (!current.isEmpty()) {
                current.append("/");
            }
            current.append(segments[i]);
            String dirPath = current.toString();

            if (!createdDirs.contains(dirPath)) {
                try {
                    adapter.createDirectory(connectionId, project, rootId, dirPath);
                } catch (RuntimeException createError) {
                    // A "path already exists" error is accepted only if the existing entry is a
                    // directory; an existing file with that name aborts the upload.
                    if (createError.getMessage().contains("路径已存在")) {
                        FileBrowserEntry existing = adapter.getEntry(connectionId, project, rootId, dirPath);
                        if (!"directory".equals(existing.getEntryType())) {
                            throw new RuntimeException(
                                    "上传目标路径下存在同名文件，无法创建目录: " + dirPath);
                        }
                    } else {
                        // Any other creation error propagates unchanged.
                        throw createError;
                    }
                }
                // Recorded whether the directory was just created or already existed, so later
                // files skip it.
                createdDirs.add(dirPath);
            }
        }
    }

    /**
     * Validates the relative path again before joining. For example, "docs" and "a/b.txt" give
     * "docs/a/b.txt", while a null or empty parent gives "a/b.txt".
     */
    static String buildFullPath(String parentPath, String relativePath) {
        String normalizedRelativePath = FileNameValidator.validateRelativePath(relativePath);
        if (parentPath == null || parentPath.isEmpty()) {
            return normalizedRelativePath;
        }
        return parentPath + "/" + normalizedRelativePath;
    }

    /**
     * 将小文件列表按 256MB 上限切分为多批
     */
    private static List<List<FileSourceAdapter.UploadFileInfo>> splitSmallFilesIntoBatches(
            List<FileSourceAdapter.UploadFileInfo> files) {
        // Greedy, in input order. For example, sizes 200MB, 50MB and 10MB give [200, 50] (250MB)
        // and then [10], because 260MB would exceed the cap.
        List<List<FileSourceAdapter.UploadFileInfo>> batches = new ArrayList<>();
        List<FileSourceAdapter.UploadFileInfo> current = new ArrayList<>();
        long currentSize = 0;

        for (FileSourceAdapter.UploadFileInfo file : files) {
            // The non-empty check keeps an empty batch from being emitted when the first file
            // alone already exceeds the cap.
            if (!current.isEmpty() && currentSize + file.getFileSize() > SMALL_BATCH_SIZE_BYTES) {
                batches.add(current);
                current = new ArrayList<>();
                currentSize = 0;
            }
            current.add(file);
            currentSize += file.getFileSize();
        }
        if (!current.isEmpty()) {
            batches.add(current);
        }
        return batches;
    }

    /**
     * Releases the mapping right away through Unsafe.invokeCleaner. If Unsafe cannot be obtained
     * or the call fails, the mapping is left for the garbage collector, with only a debug log.
     */
    private static void unmapBuffer(MappedByteBuffer buffer) {
        try {
            Unsafe unsafe = getUnsafe();
            if (unsafe != null) {
                unsafe.invokeCleaner(buffer);
            }
        } catch (Exception e) {
            log.debug("Failed to unmap MappedByteBuffer (will rely on GC): {}", e.getMessage());
        }
    }

    /**
     * Reads Unsafe's static field theUnsafe by reflection and returns null on any failure.
     */
    private static Unsafe getUnsafe() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each close has its own try, so one failure does not skip the rest; null arguments are
     * skipped.
     */
    private static void closeQuietly(ArrowWriter writer, TableWriteSession session, MaxStorageClient client) {
        if (writer != null) {
            try { writer.close(); } catch (Exception e) { log.warn("close writer", e); }
        }
        if (session != null) {
            try { session.close(); } catch (Exception e) { log.warn("close session", e); }
        }
        if (client != null) {
            try { client.close(); } catch (Exception e) { log.warn("close client", e); }
        }
    }
}
