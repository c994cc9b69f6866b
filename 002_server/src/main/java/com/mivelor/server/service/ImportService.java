/*
 * Moves uploaded files into MaxCompute (ODPS) tables. Each upload is stored in a shared temp
 * directory under a random UUID name, next to a ".meta" sidecar that holds the sanitized original
 * filename, and is then parsed for sample rows. DDL for a new table comes from the AI client and
 * is checked by the validator; if either step throws, the DDL is inferred locally from the sample
 * rows. createImportTask validates the request, saves an ImportTask with status "pending", and
 * hands either executeImportTask or executeBlobImportTask to the import executor. Those workers
 * move progress and status through the repository and build a StringBuilder log, which is flushed
 * as they go and saved whole at the end.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.CreateImportTaskRequest;
import com.mivelor.server.dto.GenerateDDLRequest;
import com.mivelor.server.dto.ImportTaskResponse;
import com.mivelor.server.dto.UploadBlobResponse;
import com.mivelor.server.dto.UploadResponse;
import com.mivelor.server.entity.ImportTask;
import com.mivelor.server.repository.ImportTaskRepository;
import com.mivelor.server.util.MimeTypes;
import com.mivelor.server.util.SqlLiterals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Orchestrates import lifecycles including upload, DDL inference, task creation, and execution.
 */
@Service
public class ImportService {
    private static final Logger log = LoggerFactory.getLogger(ImportService.class);
    /**
     * Every stored upload lives directly in this directory as "<uuid>" plus "<uuid>.meta". The
     * resolveTempFile checks, the task filePath strings and the cleanup code all assume this one
     * flat layout.
     */
    private static final String TEMP_STORAGE_DIR = System.getProperty("java.io.tmpdir") + "/maxquery-import/";
    /**
     * 5 × 1024³ = 5,368,709,120 bytes. This is the per-file cap for uploadBlobFiles only;
     * uploadFile has its own 1 GiB cap.
     */
    private static final long MAX_BLOB_FILE_SIZE_BYTES = 5L * 1024L * 1024L * 1024L;
    /**
     * Largest single file sent through the shared Arrow batch upload.
     * Above this the service switches to a streaming single-file channel.
     */
    private static final long BLOB_ARROW_BATCH_MAX_FILE_BYTES = Integer.MAX_VALUE;

    /**
     * Only absolute names lose their directory part. Relative names are just trimmed, so "a/b.csv"
     * stays as it is. For example, "C:\docs\r.csv" becomes "r.csv", "\\host\share\f" becomes "f",
     * and "/etc/passwd" becomes "passwd". Null, blank and empty results all become "unknown".
     */
    static String sanitizeOriginalFilename(String raw) {
        if (raw == null) return "unknown";
        String name = raw.trim();
        if (name.isEmpty()) return "unknown";
        // UNC (\\host\share\f), drive absolute (C:\ D:/), POSIX absolute (/etc/passwd) — strip dir
        boolean driveAbsolute = name.length() >= 3
                && Character.isLetter(name.charAt(0))
                && name.charAt(1) == ':'
                && (name.charAt(2) == '\\' || name.charAt(2) == '/');
        // A UNC path starts with two backslashes; in Java source each one is written escaped.
        boolean uncAbsolute = name.startsWith("\\\\");
        boolean posixAbsolute = name.startsWith("/");
        if (driveAbsolute || uncAbsolute || posixAbsolute) {
            // The cut is taken at whichever separator comes last, so a mixed name such as
            // "C:/a\b.txt" still reduces to "b.txt".
            int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            if (cut >= 0) name = name.substring(cut + 1);
        }
        // A name ending in a separator, such as "/dir/", is empty after the cut and maps to
        // "unknown".
        return name.isEmpty() ? "unknown" : name;
    }

    /**
     * Resolves a name inside the temp storage directory, rejecting names that point outside it.
     */
    private static Path resolveTempFile(String name) {
        // Both base and result are normalized, so "../x" resolves above the base and fails
        // startsWith. An absolute name replaces the base during resolve and is rejected unless it
        // lies inside it. An empty name or "." resolves to the base itself, which the equals check
        // rejects.
        Path base = Paths.get(TEMP_STORAGE_DIR).toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("Invalid file id: " + name);
        }
        return resolved;
    }

    /**
     * Whether a file is over the Arrow batch cap (switches to streaming single-file channel).
     */
    static boolean requiresStreamingChannel(long fileSizeBytes) {
        // Integer.MAX_VALUE is 2,147,483,647 bytes. A file of exactly that size still goes through
        // the batch channel; one byte more sends it to streaming.
        return fileSizeBytes > BLOB_ARROW_BATCH_MAX_FILE_BYTES;
    }

    /**
     * Derive a best-effort MIME type from the (already sanitized) filename. Delegates to the shared
     * {@code MimeTypes} registry (in {@code util}).
     */
    static String detectMimeType(String fileName) {
        // The caller should pass a name that has already been through sanitizeOriginalFilename,
        // because this name is also written into the blob row.
        return MimeTypes.byFilename(fileName);
    }

    /**
     * Optional sign followed by digits only: "-12" and "007" match, while "1e3", "1,000" and "" do
     * not.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("[+-]?\\d+");
    /**
     * Substrings of errors that cannot succeed by re-running the upload.
     * Matched against the whole cause chain of the upload exception. Everything NOT matched here
     * stays retriable.
     */
    private static final List<String> NON_RETRIABLE_ERROR_MARKERS = List.of(
            "Unsupported file type for import",
            "Unsupported file format",
            "File path not found",
            "Temp file not found",
            "does not exist",
            "already exists"
    );
    /**
     * Needs digits on both sides of the point: "3.5" and "-0.25" match, ".5" and "5." do not.
     * Whole numbers are accepted separately through isInteger.
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("[+-]?\\d+\\.\\d+");
    /**
     * isDateTime tries these in order and stops at the first that parses, so the ISO form with a
     * 'T' separator is tried before the space-separated and slash-separated forms.
     */
    private static final List<DateTimeFormatter> DATE_TIME_FORMATTERS = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
    );
    /**
     * Tried only after every date-time pattern has failed. The compact eight-digit form can never
     * decide a column type on its own, because inferColumnType tests for integers first and an
     * eight-digit string is an integer, so that column becomes BIGINT.
     */
    private static final List<DateTimeFormatter> DATE_FORMATTERS = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.ofPattern("yyyyMMdd")
    );

    private final ImportTaskRepository importTaskRepository;
    private final QueryService queryService;
    private final ConnectionService connectionService;
    /**
     * Both workers run on this executor, so createImportTask returns while the import is still in
     * progress.
     */
    private final ExecutorService importExecutor;

    private final FileParser fileParser;
    private final TableImporter tableImporter;
    private final TableValidator tableValidator;
    private final AIClientService aiClientService;

    /**
     * The temp directory is created here, at bean construction, so the service fails to start if
     * the directory cannot be created.
     */
    public ImportService(ImportTaskRepository importTaskRepository, QueryService queryService,
                         ConnectionService connectionService,
                         @Qualifier("importTaskExecutor") ExecutorService importExecutor,
                         FileParser fileParser, TableImporter tableImporter, 
                         TableValidator tableValidator, AIClientService aiClientService) {
        this.importTaskRepository = importTaskRepository;
        this.queryService = queryService;
        this.connectionService = connectionService;
        this.importExecutor = importExecutor;
        this.fileParser = fileParser;
        this.tableImporter = tableImporter;
        this.tableValidator = tableValidator;
        this.aiClientService = aiClientService;
        
        try {
            // createDirectories does nothing when the directory already exists, so a restart
            // reuses files from earlier runs.
            Files.createDirectories(Paths.get(TEMP_STORAGE_DIR));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temp directory", e);
        }
    }
    
    /**
     * Any failure, including the size check and a parser error, is rethrown as a RuntimeException.
     * Callers therefore never see the raw IllegalArgumentException.
     */
    public UploadResponse uploadFile(MultipartFile file) {
        try {
            // 检查文件大小（1GB限制）
            long maxFileSize = 1024L * 1024L * 1024L; // 1GB
            // 1024³ = 1,073,741,824 bytes. The check runs before anything is written, so an
            // oversized upload leaves nothing on disk.
            if (file.getSize() > maxFileSize) {
                throw new IllegalArgumentException("File size exceeds 1GB limit");
            }
            
            // The UUID is used as the filename itself. It contains no separators, so it always
            // passes resolveTempFile on later calls.
            String fileId = UUID.randomUUID().toString();
            Path filePath = Paths.get(TEMP_STORAGE_DIR, fileId);
            
            // 保存文件
            file.transferTo(filePath.toFile());
            
            // 保存原始文件名信息
            String originalName = sanitizeOriginalFilename(file.getOriginalFilename());
            // The sidecar holds the sanitized name. previewFile and executeBlobImportTask read it
            // back later to recover the extension the parser and the MIME lookup depend on.
            Path metaPath = Paths.get(TEMP_STORAGE_DIR, fileId + ".meta");
            Files.write(metaPath, originalName.getBytes(StandardCharsets.UTF_8));
            
            // 解析文件并提取样例数据
            List<List<Object>> sampleData = fileParser.parseAndSampleFile(filePath, originalName);
            
            // The fileId goes back with the sample rows so the client can later ask for a preview,
            // generate DDL, or create a task against the same stored file.
            return new UploadResponse(fileId, sampleData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to upload file: " + e.getMessage(), e);
        }
    }

    /**
     * Files are processed in array order. If a later file fails a check, the method throws and the
     * earlier files stay stored with their sidecars, and no response lists them. Exceptions here
     * are not wrapped, unlike in uploadFile.
     */
    public UploadBlobResponse uploadBlobFiles(MultipartFile[] files) throws IOException {
        List<UploadBlobResponse.BlobFileMetadata> metadataList = new ArrayList<>();
        
        // The size cap is checked before a file is stored, so an oversized file in the middle of
        // the array stops the loop at that file.
        for (MultipartFile file : files) {
            // 检查单个文件大小（5GB限制）
            if (file.getSize() > MAX_BLOB_FILE_SIZE_BYTES) {
                throw new IllegalArgumentException("文件 " + file.getOriginalFilename() + " 超出5GB大小限制");
            }
            
            // 生成唯一文件ID
            String fileId = UUID.randomUUID().toString();
            
            // 保存文件
            Path filePath = Paths.get(TEMP_STORAGE_DIR, fileId);
            // The directory is created again here in case it was removed after the constructor
            // made it.
            Files.createDirectories(filePath.getParent());

            // 暂存盘空间预检：可用空间低于文件大小直接拒绝；
            // 采样失败则跳过预检，不阻断上传。
            try {
                // The check compares free space against this file alone, not against the sum of
                // the batch. For example, a 3072 MB file with 2048 MB usable is rejected, and both
                // values are reported in whole MB.
                long usable = Files.getFileStore(filePath.getParent()).getUsableSpace();
                if (usable < file.getSize()) {
                    throw new IllegalArgumentException(
                            "暂存磁盘空间不足：单文件需 " + (file.getSize() / (1024 * 1024)) + " MB，当前可用 "
                                    + (usable / (1024 * 1024)) + " MB");
                }
            } catch (IOException precheckIgnored) {
                // Only an IOException from reading the file store is ignored. The
                // IllegalArgumentException thrown above is not an IOException, so it still
                // propagates.
                log.debug("temp disk precheck skipped: {}", precheckIgnored.getMessage());
            }

            file.transferTo(filePath.toFile());
            
            // 保存原始文件名
            String originalName = sanitizeOriginalFilename(file.getOriginalFilename());
            Path metaPath = Paths.get(TEMP_STORAGE_DIR, fileId + ".meta");
            Files.write(metaPath, originalName.getBytes(StandardCharsets.UTF_8));
            
            // 检测MIME类型
            String mimeType = detectMimeType(originalName);
            
            // The size reported is the size declared by the multipart part. executeBlobImportTask
            // measures the size again from disk.
            metadataList.add(new UploadBlobResponse.BlobFileMetadata(
                    fileId, originalName, file.getSize(), mimeType));
        }
        
        return new UploadBlobResponse(metadataList);
    }

    public UploadResponse previewFile(String fileId) {
        try {
            // The id comes from the client, so it is checked against the temp directory before any
            // disk access. A traversal id fails there and is wrapped like every other error.
            Path filePath = resolveTempFile(fileId);
            if (!Files.exists(filePath)) {
                throw new IllegalArgumentException("File not found: " + fileId);
            }
            
            // 读取原始文件名
            Path metaPath = resolveTempFile(fileId + ".meta");
            String originalFileName;
            if (Files.exists(metaPath)) {
                originalFileName = new String(Files.readAllBytes(metaPath), StandardCharsets.UTF_8);
            } else {
                // Without a sidecar the parser gets the bare UUID, which has no extension to guide
                // format detection.
                originalFileName = fileId; // 无元数据时使用文件ID
            }
            
            // 解析文件并提取样例数据
            List<List<Object>> sampleData = fileParser.parseAndSampleFile(filePath, originalFileName);
            
            return new UploadResponse(fileId, sampleData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to preview file: " + e.getMessage(), e);
        }
    }

    /**
     * The argument checks run outside the try block, so bad input fails immediately instead of
     * falling through to local inference.
     */
    public String generateDDL(GenerateDDLRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("DDL generation request is required");
        }
        if (request.getFileName() == null || request.getFileName().trim().isEmpty()) {
            throw new IllegalArgumentException("File name is required");
        }
        if (request.getTargetTable() == null || request.getTargetTable().trim().isEmpty()) {
            throw new IllegalArgumentException("Target table is required");
        }
        if (request.getSampleData() == null || request.getSampleData().isEmpty()) {
            throw new IllegalArgumentException("Sample data is required");
        }

        // Locale.ROOT keeps lowercasing independent of the server locale, and the same lowercase
        // name goes to the AI client and both validator calls.
        String normalizedTableName = request.getTargetTable().trim().toLowerCase(Locale.ROOT);
        tableValidator.validateTableNameFormat(normalizedTableName);
        // Any exception from either the AI call or validateDDLSyntax leads to the local fallback,
        // so AI output that the validator rejects is replaced rather than returned.
        try {
            String ddl = aiClientService.generateMaxComputeDDL(
                    request.getFileName(),
                    request.getSampleData(),
                    normalizedTableName
            );
            tableValidator.validateDDLSyntax(ddl, 
                    normalizedTableName);
            return ddl;
        } catch (Exception e) {
            log.warn("AI DDL generation failed, falling back to local inference: {}", e.getMessage());
            // The locally built DDL is returned without another validateDDLSyntax call here.
            return generateDDLFromSampleData(request.getFileName(), normalizedTableName, request.getSampleData());
        }
    }

    /**
     * IllegalArgumentException is rethrown unchanged so callers can treat it as bad input. Every
     * other failure, such as JSON serialization or Files.size, is wrapped in a RuntimeException.
     */
    public ImportTaskResponse createImportTask(CreateImportTaskRequest request) {
        try {
            if (request.getTargetProject() == null || request.getTargetProject().trim().isEmpty()) {
                throw new IllegalArgumentException("Target project is required");
            }
            if (request.getTargetTable() == null || request.getTargetTable().trim().isEmpty()) {
                throw new IllegalArgumentException("Target table is required");
            }
            if (request.getConnectionId() == null || request.getConnectionId().isEmpty()) {
                throw new IllegalArgumentException("Connection ID is required");
            }

            // This lowercase form is the table name stored on the task and used in every
            // table-existence check for it.
            String normalizedTableName = request.getTargetTable().trim().toLowerCase();
            tableValidator.validateTableNameFormat(normalizedTableName);
            
            // 创建任务实体
            ImportTask task = new ImportTask();
            String taskId = UUID.randomUUID().toString();
            task.setId(taskId);
            task.setFileType(request.getFileType());
            task.setTargetProject(request.getTargetProject());
            task.setTargetTable(normalizedTableName);
            task.setImportMode(request.getImportMode());
            task.setDdl(request.getDdl());
            task.setConnectionId(request.getConnectionId());
            // Every new task starts at "pending"/0. The worker moves it to 5 "importing" as its
            // first repository write.
            task.setStatus("pending");
            task.setProgress(0);
            task.setCreatedAt(System.currentTimeMillis());
            
            // 对于Blob类型，需要接收多个文件ID
            if ("blob".equals(request.getFileType())) {
                if (request.getFileIds() == null || request.getFileIds().isEmpty()) {
                    throw new IllegalArgumentException("File IDs are required for blob import");
                }
                task.setFileName("batch-blob-import"); // 批量导入任务名称
                // Blob tasks keep their file ids in filePath as one comma-joined string.
                // executeBlobImportTask and its cleanup split that string back on commas.
                task.setFilePath(String.join(",", request.getFileIds())); // 存储所有文件ID
                // Each id is checked against the temp directory before the task is saved, so a bad
                // id is rejected as an IllegalArgumentException. Whether the file still exists is
                // checked only by the worker, which logs and skips missing ones.
                for (String fileId : task.getFilePath().split(",")) {
                    resolveTempFile(fileId.trim());
                }
                // The blob branch stores the size the client sent, while the single-file branch
                // below measures the stored file.
                task.setFileSize(request.getFileSize());
                
                // 保存Blob字段映射配置
                if (request.getBlobMapping() != null) {
                    // The mapping is stored as JSON in the partitionInfo column. parseBlobMapping
                    // reads it back as a Map<String, String> and falls back to a default when it
                    // is missing or does not parse.
                    ObjectMapper mapper = new ObjectMapper();
                    String mappingJson = mapper.writeValueAsString(request.getBlobMapping());
                    task.setPartitionInfo(mappingJson); // 复用partition_info字段存储映射配置
                }
                
                // For a new table the table must not exist yet and a non-blank DDL is required and
                // syntax-checked. The worker checks existence again before running the DDL.
                if ("new_table".equals(request.getImportMode())) {
                    if (tableValidator.checkTableExists(request.getTargetProject(),
                            normalizedTableName, request.getConnectionId())) {
                        throw new IllegalArgumentException("Table '" + normalizedTableName + "' already exists in project '" + request.getTargetProject() + "'. Please use a different table name.");
                    }
                    if (request.getDdl() == null || request.getDdl().trim().isEmpty()) {
                        throw new IllegalArgumentException("DDL statement is required for new table creation");
                    }
                    tableValidator.validateDDLSyntax(request.getDdl(), normalizedTableName);
                } else if ("existing_table".equals(request.getImportMode())) {
                    // Only the literal mode "existing_table" is checked here. Any other mode value
                    // in the blob branch skips both existence checks.
                    if (!tableValidator.checkTableExists(request.getTargetProject(),
                            normalizedTableName, request.getConnectionId())) {
                        throw new IllegalArgumentException("Table '" + normalizedTableName + "' does not exist in project '" + request.getTargetProject() + "'");
                    }
                }
                
                // The task is saved before it is submitted, so the worker's findById finds the
                // row.
                importTaskRepository.save(task);
                
                // 异步执行Blob导入任务
                importExecutor.submit(() -> {
                    // The Future is not kept. The worker catches its own exceptions and reports
                    // them through the task status and log.
                    executeBlobImportTask(taskId);
                });
            } else {
                // The file name is required only for non-blob tasks. Blob tasks use the fixed name
                // "batch-blob-import".
                if (request.getFileName() == null || request.getFileName().trim().isEmpty()) {
                    throw new IllegalArgumentException("File name is required");
                }
                // 普通文件导入流程
                if ("new_table".equals(request.getImportMode())) {
                    if (tableValidator.checkTableExists(request.getTargetProject(),
                            normalizedTableName, request.getConnectionId())) {
                        throw new IllegalArgumentException("Table '" + normalizedTableName + "' already exists in project '" + request.getTargetProject() + "'. Please use a different table name.");
                    }
                    if (request.getDdl() == null || request.getDdl().trim().isEmpty()) {
                        throw new IllegalArgumentException("DDL statement is required for new table creation");
                    }
                    tableValidator.validateDDLSyntax(request.getDdl(), normalizedTableName);
                } else {
                    // Here any mode other than "new_table", including null, requires the table to
                    // exist already.
                    if (!tableValidator.checkTableExists(request.getTargetProject(),
                            normalizedTableName, request.getConnectionId())) {
                        throw new IllegalArgumentException("Table '" + normalizedTableName + "' does not exist in project '" + request.getTargetProject() + "'");
                    }
                }
                
                task.setFileName(request.getFileName());
                // The client's fileId is checked against the temp directory first. The stored
                // filePath is the plain directory string plus the id, and deleteImportTask
                // recovers the id from the last path element.
                Path uploadedFile = resolveTempFile(request.getFileId());
                task.setFilePath(TEMP_STORAGE_DIR + request.getFileId());
                // A missing upload makes Files.size throw an IOException, which the generic catch
                // wraps into a RuntimeException.
                task.setFileSize(Files.size(uploadedFile));
                
                importTaskRepository.save(task);
                
                // 异步执行普通文件导入任务
                importExecutor.submit(() -> {
                    executeImportTask(taskId);
                });
            }
            
            // The response is built from the request, not by re-reading the saved row. Its
            // createdAt is a fresh timestamp and can be a few milliseconds later than the stored
            // one.
            ImportTaskResponse response = new ImportTaskResponse();
            response.setId(taskId);
            response.setFileName(task.getFileName());
            response.setFileSize(task.getFileSize());
            response.setFileType(request.getFileType());
            response.setTargetTable(normalizedTableName);
            response.setTargetProject(request.getTargetProject());
            response.setImportMode(request.getImportMode());
            response.setStatus("pending");
            response.setProgress(0);
            response.setCreatedAt(System.currentTimeMillis());
            response.setDdl(request.getDdl());
            
            return response;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create import task: " + e.getMessage(), e);
        }
    }

    public List<ImportTaskResponse> listImportTasks() {
        try {
            // Each row is mapped through toResponse, so list entries and getImportTask results
            // carry the same fields, including error and completedAt.
            List<ImportTask> tasks = importTaskRepository.findAll();
            List<ImportTaskResponse> responses = new ArrayList<>();
            
            for (ImportTask task : tasks) {
                responses.add(toResponse(task));
            }
            
            return responses;
        } catch (Exception e) {
            throw new RuntimeException("Failed to list import tasks: " + e.getMessage(), e);
        }
    }

    public ImportTaskResponse getImportTask(String taskId) {
        // An unknown id becomes an IllegalArgumentException, unlike getTaskStatus, which returns
        // "unknown".
        ImportTask task = importTaskRepository.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("Import task not found: " + taskId));
        return toResponse(task);
    }
    
    /**
     * The stored errorMessage is exposed as the response's error field. The log text is left out
     * and is served separately by getImportLog.
     */
    private ImportTaskResponse toResponse(ImportTask task) {
        ImportTaskResponse response = new ImportTaskResponse();
        response.setId(task.getId());
        response.setFileName(task.getFileName());
        response.setFileSize(task.getFileSize());
        response.setFileType(task.getFileType());
        response.setTargetTable(task.getTargetTable());
        response.setTargetProject(task.getTargetProject());
        response.setImportMode(task.getImportMode());
        response.setStatus(task.getStatus());
        response.setProgress(task.getProgress());
        response.setCreatedAt(task.getCreatedAt());
        response.setCompletedAt(task.getCompletedAt());
        response.setError(task.getErrorMessage());
        response.setDdl(task.getDdl());
        
        return response;
    }
    
    /**
     * Never throws: a missing task, a missing log and a repository failure each come back as
     * readable text instead of an exception.
     */
    public String getImportLog(String taskId) {
        try {
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            
            if (!taskOpt.isPresent()) {
                return "Task not found";
            }
            
            ImportTask task = taskOpt.get();

            // This local variable shadows the static logger inside this method.
            String log = task.getImportLog();
            return log != null ? log : "No log available";
        } catch (Exception e) {
            return "Failed to get import log: " + e.getMessage();
        }
    }
    
    /**
     * The row is read before it is deleted so its filePath is still available for removing the
     * temp file and its sidecar.
     */
    public void deleteImportTask(String taskId) {
        try {
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            // 删除数据库中的任务
            importTaskRepository.deleteById(taskId);
            
            // 删除临时文件
            if (taskOpt.isPresent() && taskOpt.get().getFilePath() != null) {
                // For a single-file task the path ends in the UUID, so this recovers the original
                // file id and its ".meta" companion name.
                String fileId = Paths.get(taskOpt.get().getFilePath()).getFileName().toString();
                Files.deleteIfExists(resolveTempFile(fileId));
                Files.deleteIfExists(resolveTempFile(fileId + ".meta"));
            }
        } catch (IOException e) {
        }
    }

    /**
     * The stored filePath is turned straight into a URL resource. Errors, including an unknown
     * task id, come back wrapped in a RuntimeException.
     */
    public Resource getTempFile(String taskId) {
        try {
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            if (!taskOpt.isPresent()) {
                throw new RuntimeException("Import task not found: " + taskId);
            }
            
            String filePath = taskOpt.get().getFilePath();
            return new UrlResource(Paths.get(filePath).toUri());
        } catch (Exception e) {
            throw new RuntimeException("Failed to get temp file: " + e.getMessage(), e);
        }
    }

    public String getTempStorageDir() {
        return TEMP_STORAGE_DIR;
    }
    
    public boolean isTaskExists(String taskId) {
        return importTaskRepository.findById(taskId).isPresent();
    }

    /**
     * Returns "unknown" for a missing id instead of throwing, so status polling stays simple for
     * callers.
     */
    public String getTaskStatus(String taskId) {
        return importTaskRepository.findById(taskId)
                .map(ImportTask::getStatus)
                .orElse("unknown");
    }

    /**
     * Worked example with rows ["id","score"], ["1","2.5"], ["2","3"]: the width is 2, the first
     * row is taken as a header, and the columns become id BIGINT and score DOUBLE ("3" counts as a
     * decimal too), each with a "Source column" comment.
     */
    private String generateDDLFromSampleData(String fileName, String targetTable, List<List<Object>> sampleData) {
        // The widest row sets the column count, so short rows simply contribute nothing to the
        // trailing columns. A null row counts as width 0.
        int columnCount = sampleData.stream()
                .mapToInt(sampleRow -> sampleRow != null ? sampleRow.size() : 0)
                .max()
                .orElse(0);

        if (columnCount == 0) {
            throw new IllegalArgumentException("Sample data must contain at least one column");
        }

        boolean hasHeader = looksLikeHeaderRow(sampleData);
        List<Object> headerRow = hasHeader ? sampleData.get(0) : List.of();
        // With a single header row and no data rows, the header itself feeds type inference, so
        // its text cells usually produce STRING.
        List<List<Object>> dataRows = hasHeader && sampleData.size() > 1
                ? sampleData.subList(1, sampleData.size())
                : sampleData;

        List<String> columnNames = buildColumnNames(headerRow, columnCount, hasHeader);
        List<String> columnDefinitions = new ArrayList<>();

        for (int index = 0; index < columnCount; index++) {
            List<Object> values = new ArrayList<>();
            for (List<Object> row : dataRows) {
                // Rows shorter than the current index are skipped rather than padded, so only
                // values actually present decide each column's type.
                if (row != null && index < row.size()) {
                    values.add(row.get(index));
                }
            }

            String columnType = inferColumnType(values);
            // The untrimmed-to-sanitized difference is kept: the comment shows the original header
            // text, while the column name is the sanitized form.
            String originalHeader = hasHeader && index < headerRow.size() && headerRow.get(index) != null
                    ? headerRow.get(index).toString().trim()
                    : "";
            String comment = originalHeader.isEmpty()
                    ? "Auto inferred column"
                    : "Source column: " + originalHeader;

            // Each definition is indented two spaces. The comment text goes through
            // SqlLiterals.escape because headers and file names are user-supplied.
            columnDefinitions.add(String.format("  %s %s COMMENT '%s'",
                    columnNames.get(index),
                    columnType,
                    escapeSqlComment(comment)));
        }

        String tableComment = String.format("Imported from %s", requestSafeFileName(fileName));
        // The result is a single CREATE TABLE statement with a table comment and
        // TBLPROPERTIES('table.format.version'='2').
        return "CREATE TABLE " + targetTable + " (\n"
                + String.join(",\n", columnDefinitions)
                + "\n)\nCOMMENT '" + escapeSqlComment(tableComment) + "'"
                + "\nTBLPROPERTIES('table.format.version'='2');";
    }

    /**
     * A first row is a header only when it has some text-like cells, meaning non-empty and not
     * numeric, boolean or date. With more rows, at least half its cells (integer division, minimum
     * 1) must be text-like and at least one must differ from the row below. For example,
     * ["id","name","age"] above ["1","x","30"] gives 3 named cells, 3 ≥ max(1, 1), and mismatches,
     * so it is a header.
     */
    private boolean looksLikeHeaderRow(List<List<Object>> sampleData) {
        if (sampleData.isEmpty() || sampleData.get(0) == null || sampleData.get(0).isEmpty()) {
            return false;
        }

        List<Object> firstRow = sampleData.get(0);
        int namedCells = 0;
        for (Object value : firstRow) {
            if (value == null) {
                continue;
            }
            String text = value.toString().trim();
            if (!text.isEmpty() && !isNumeric(text) && !isBoolean(text) && !isDateTime(text)) {
                namedCells++;
            }
        }

        // A first row made only of numbers, booleans, dates or blanks is treated as data.
        if (namedCells == 0) {
            return false;
        }

        // With one row and at least one text cell, it is taken as a header even though there is no
        // data to compare against.
        if (sampleData.size() == 1) {
            return true;
        }

        List<Object> secondRow = sampleData.get(1);
        int mismatchedCells = 0;
        // A null second row gives zero comparable cells, no mismatch, and therefore no header.
        int comparableCells = Math.min(firstRow.size(), secondRow != null ? secondRow.size() : 0);
        for (int index = 0; index < comparableCells; index++) {
            String headerCell = stringify(firstRow.get(index));
            String dataCell = stringify(secondRow.get(index));
            // Blank header cells never count as mismatches. A row identical to the next one,
            // ignoring case, is treated as data, for example ["a","b"] above ["A","B"].
            if (!headerCell.isEmpty() && !headerCell.equalsIgnoreCase(dataCell)) {
                mismatchedCells++;
            }
        }

        // For example, 4 cells with only 1 text-like cell fails, since it needs 4/2 = 2. For 3
        // cells, 1 is enough, since 3/2 = 1.
        return namedCells >= Math.max(1, firstRow.size() / 2) && mismatchedCells > 0;
    }

    /**
     * Names are made unique in column order. For example, headers "Name", "name", "NAME" become
     * name, name_2, name_3. A missing or unusable header becomes col_N with a 1-based index.
     */
    private List<String> buildColumnNames(List<Object> headerRow, int columnCount, boolean hasHeader) {
        List<String> result = new ArrayList<>(columnCount);
        Set<String> usedNames = new HashSet<>();
        for (int index = 0; index < columnCount; index++) {
            String candidate = hasHeader && index < headerRow.size()
                    ? sanitizeColumnName(stringify(headerRow.get(index)))
                    : "";
            if (candidate.isEmpty()) {
                candidate = "col_" + (index + 1);
            }

            String uniqueName = candidate;
            int suffix = 2;
            // Set.add returns false when the name is already taken, so the suffix keeps rising
            // until it finds a free name. A header "col_2" followed by a blank second column
            // therefore gives col_2 and col_2_2.
            while (!usedNames.add(uniqueName)) {
                uniqueName = candidate + "_" + suffix;
                suffix++;
            }
            result.add(uniqueName);
        }
        return result;
    }

    /**
     * Example: "Total Amount ($)" is lowercased, each run of characters outside [a-z0-9_] becomes
     * "_", giving "total_amount_", then repeated underscores collapse and the trailing one is
     * trimmed, leaving "total_amount". A header with no ASCII letters or digits at all becomes ""
     * and the caller falls back to col_N.
     */
    private String sanitizeColumnName(String rawName) {
        if (rawName == null) {
            return "";
        }

        String sanitized = rawName.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");

        if (sanitized.isEmpty()) {
            return "";
        }
        // A leading digit gets a "col_" prefix, so "3rd place" becomes "col_3rd_place".
        if (Character.isDigit(sanitized.charAt(0))) {
            sanitized = "col_" + sanitized;
        }
        // Only exact matches of these nine words get "_col" appended, for example "select" becomes
        // "select_col"; "selected" is left alone.
        List<String> reserved = Arrays.asList("select", "from", "where", "insert", "update", "delete", "create", "drop", "alter");
        if (reserved.contains(sanitized)) {
            sanitized = sanitized + "_col";
        }
        return sanitized;
    }

    /**
     * The checks go from narrowest to widest and the first one that fits every non-blank value
     * wins. "0"/"1" gives BIGINT because digits are not booleans, a mix of "1" and "2.5" gives
     * DOUBLE, and a mix of "yes" and "1" falls through to STRING. An all-blank column is STRING.
     */
    private String inferColumnType(List<Object> values) {
        List<String> nonEmptyValues = values.stream()
                .map(this::stringify)
                .filter(value -> !value.isEmpty())
                .toList();

        if (nonEmptyValues.isEmpty()) {
            return "STRING";
        }
        if (nonEmptyValues.stream().allMatch(this::isBoolean)) {
            return "BOOLEAN";
        }
        if (nonEmptyValues.stream().allMatch(this::isInteger)) {
            return "BIGINT";
        }
        if (nonEmptyValues.stream().allMatch(this::isDecimal)) {
            return "DOUBLE";
        }
        if (nonEmptyValues.stream().allMatch(this::isDateTime)) {
            return "DATETIME";
        }
        return "STRING";
    }

    /**
     * Comparison ignores case, and "yes"/"no" count as booleans alongside "true"/"false".
     */
    private boolean isBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value);
    }

    private boolean isInteger(String value) {
        return INTEGER_PATTERN.matcher(value).matches();
    }

    private boolean isDecimal(String value) {
        // Every integer is also a decimal here, which is why a column mixing whole and fractional
        // numbers still types as DOUBLE.
        return isInteger(value) || DECIMAL_PATTERN.matcher(value).matches();
    }

    private boolean isNumeric(String value) {
        // Header detection uses this to reject numeric cells; it accepts the same strings as
        // isDecimal.
        return isDecimal(value);
    }

    /**
     * LocalDateTime parsing needs time fields, so a date-only value fails the whole first list and
     * is accepted by the date list. Each failed parse just moves on to the next formatter.
     */
    private boolean isDateTime(String value) {
        for (DateTimeFormatter formatter : DATE_TIME_FORMATTERS) {
            try {
                LocalDateTime.parse(value, formatter);
                return true;
            } catch (DateTimeParseException ignored) {
            }
        }
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                LocalDate.parse(value, formatter);
                return true;
            } catch (DateTimeParseException ignored) {
            }
        }
        return false;
    }

    private String stringify(Object value) {
        // Null and whitespace-only values both become "", which the type and header checks treat
        // as blank.
        return value == null ? "" : value.toString().trim();
    }

    private String requestSafeFileName(String fileName) {
        // A blank or null name gives a generic phrase so the table comment is never empty.
        return fileName == null || fileName.isBlank() ? "uploaded file" : fileName.trim();
    }

    private String escapeSqlComment(String value) {
        return SqlLiterals.escape(value);
    }

    /** Best-effort incremental log flush. */
    private void flushLog(String taskId, StringBuilder importLog) {
        // The whole accumulated log is written each time, replacing the stored text. A failure is
        // only logged at debug level, so a flush problem never stops the import.
        try {
            importTaskRepository.updateLog(taskId, importLog.toString());
        } catch (Exception e) {
            log.debug("Failed to flush import log for {}: {}", taskId, e.getMessage());
        }
    }

    /**
     * Whether a failed upload is worth retrying. Walks the cause chain: if ANY link identifies a
     * deterministic failure (bad arguments, missing source, unsupported format, object clash),
     * retrying is pointless. Default for anything unrecognized is "retry".
     */
    static boolean isRetriableUploadError(Throwable error) {
        // Walks at most 16 links of the cause chain, so a cycle longer than one link still ends.
        // For example, a RuntimeException caused by an IOException saying "Temp file not found: x"
        // matches a marker on the second link and returns false. A timeout whose message matches
        // no marker returns true.
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 16; depth++) {
            // An IllegalArgumentException anywhere in the chain counts as non-retriable, whatever
            // its message says.
            if (cause instanceof IllegalArgumentException) {
                return false; // our validation layer: the same input will fail again
            }
            String message = cause.getMessage();
            if (message != null) {
                for (String marker : NON_RETRIABLE_ERROR_MARKERS) {
                    if (message.contains(marker)) {
                        return false;
                    }
                }
            }
            // A throwable whose cause is itself would otherwise repeat the same link until the
            // depth limit.
            if (cause.getCause() == cause) {
                break; // guard against degenerate self-referencing causes
            }
            cause = cause.getCause();
        }
        return true;
    }

    /**
     * Progress moves 5 "importing", then 15 "creating_table" only when the DDL actually runs, then
     * 30 "uploading", then completed or failed. Only the upload step is retried. A connection
     * error, DDL failure or interrupt goes to the outer catch and fails the task at once.
     */
    private void executeImportTask(String taskId) {
        StringBuilder importLog = new StringBuilder();
        importLog.append("=== Import Task Started: ").append(taskId).append(" ===\n");
        
        try {
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            
            // No row exists, so nothing is written to the repository. The log goes only to the
            // server log and the method returns before the final updateLog.
            if (!taskOpt.isPresent()) {
                importLog.append("ERROR: Task not found\n");
                log.info(importLog.toString());
                return;
            }
            
            ImportTask task = taskOpt.get();
            // The name is lowercased and trimmed again in case the row was written by something
            // other than createImportTask.
            String normalizedTableName = task.getTargetTable().toLowerCase().trim();
            String connectionId = task.getConnectionId();
            
            importLog.append("Task Details: file=").append(task.getFileName())
                    .append(", table=").append(task.getTargetProject()).append(".").append(normalizedTableName)
                    .append(", mode=").append(task.getImportMode()).append("\n");
            
            // Update status to importing
            importTaskRepository.updateProgress(taskId, 5, "importing");
            importLog.append("Status: Starting import...\n");
            flushLog(taskId, importLog);
            
            Odps odps = null;

            // This check is inside the try block, so a missing connection id marks the task failed
            // instead of escaping the executor.
            if (connectionId == null || connectionId.isEmpty()) {
                throw new RuntimeException("Connection ID is required for import task");
            }

            // Use connectionId directly as the key
            try {
                odps = connectionService.getClient(connectionId);
                importLog.append("Using connection from task: ").append(connectionId).append("\n");
            } catch (Exception e) {
                importLog.append("Failed to get client for ").append(connectionId).append(": ").append(e.getMessage()).append("\n");
                // The client lookup error is written to the log first and then rethrown, so the
                // stored log shows the cause before the outer catch records the failure.
                throw new RuntimeException("Connection not available: " + e.getMessage(), e);
            }
            
            // If new_table mode, execute DDL first
            if ("new_table".equals(task.getImportMode()) && task.getDdl() != null && !task.getDdl().trim().isEmpty()) {
                // Existence is checked again at run time because the table may have been created
                // after the task was accepted. In that case the DDL is skipped with a warning and
                // the import continues into the existing table.
                if (tableValidator.checkTableExists(task.getTargetProject(), normalizedTableName, connectionId)) {
                    importLog.append("WARNING: Table already exists, skipping DDL execution\n");
                } else {
                    importLog.append("Executing DDL...\n");
                    importTaskRepository.updateProgress(taskId, 15, "creating_table");
                    flushLog(taskId, importLog);
                    
                    // Run the DDL with the ODPS 2.0 type system enabled
                    Map<String, String> hints = new HashMap<>();
                    // The hint turns on the ODPS 2.0 type system for this one DDL submission only.
                    hints.put("odps.sql.type.system.odps2", "true");
                    
                    String instanceId = queryService.submitSQL(odps, task.getDdl(), task.getTargetProject(), hints);
                    importLog.append("DDL submitted, instanceId: ").append(instanceId).append("\n");
                    importLog.append("Waiting for DDL to complete...\n");
                    
                    // Blocks this worker thread until the submitted DDL instance finishes, so the
                    // upload never starts before the table exists.
                    odps.instances().get(instanceId).waitForSuccess();
                    
                    // Verify table creation
                    if (!tableValidator.checkTableExists(task.getTargetProject(),
                            normalizedTableName, connectionId)) {
                        // The table is checked once more after the DDL, so a DDL that finished
                        // without creating the expected name stops the task here.
                        throw new RuntimeException("Table creation failed or timed out");
                    }
                    
                    importLog.append("DDL completed successfully\n");
                    flushLog(taskId, importLog);
                }
            }
            
            // Upload data with retry logic
            importLog.append("Starting data upload...\n");
            importTaskRepository.updateProgress(taskId, 30, "uploading");
            flushLog(taskId, importLog);

            boolean uploadSuccess = false;
            String lastError = null;
            int attemptsMade = 0;
            
            // Trace: attempt 1 throws a retriable error, the thread sleeps 3 s, and attempt 2
            // succeeds and breaks. If attempt 1 throws an IllegalArgumentException, the loop stops
            // at once with attemptsMade = 1.
            for (int attempt = 1; attempt <= 3; attempt++) {
                attemptsMade = attempt;
                importLog.append("Upload attempt ").append(attempt).append(" of 3\n");
                flushLog(taskId, importLog);
                
                try {
                    // The importer gets the same log builder and may append its own lines. They
                    // appear in later flushes.
                    tableImporter.uploadDataToTable(odps, task, taskId, importLog);
                    uploadSuccess = true;
                    importLog.append("Data uploaded successfully on attempt ").append(attempt).append("\n");
                    break;
                } catch (Exception e) {
                    lastError = e.getMessage();
                    importLog.append("Upload attempt ").append(attempt).append(" failed: ").append(e.getMessage()).append("\n");
                    flushLog(taskId, importLog);
                    // Deterministic errors stop the loop without the 3 s wait, so bad input fails
                    // fast.
                    if (!isRetriableUploadError(e)) {
                        importLog.append("Deterministic failure — retrying cannot change the outcome, stopping here\n");
                        flushLog(taskId, importLog);
                        break;
                    }
                    // No sleep after the third attempt, since no retry follows.
                    if (attempt < 3) {
                        importLog.append("Retrying in 3 seconds...\n");
                        // An interrupt during this sleep is an InterruptedException, which the
                        // outer catch turns into a failed task.
                        Thread.sleep(3000);
                    }
                }
            }
            
            if (uploadSuccess) {
                importLog.append("=== Import Task Completed Successfully ===\n");
                importTaskRepository.updateStatus(taskId, "completed", System.currentTimeMillis(), null);
            } else {
                // Reports how many attempts actually ran, which can be 1, 2 or 3, and picks
                // singular or plural.
                importLog.append("=== Import Task Failed after ").append(attemptsMade)
                        .append(attemptsMade == 1 ? " attempt ===\n" : " attempts ===\n");
                importLog.append("Final error: ").append(lastError).append("\n");
                // lastError holds only the most recent attempt's message; earlier attempts'
                // messages remain in the log.
                importTaskRepository.updateStatus(taskId, "failed", System.currentTimeMillis(), lastError);
            }
            
        } catch (Exception e) {
            importLog.append("=== Import Task Failed ===\n");
            importLog.append("Error: ").append(e.getMessage()).append("\n");
            // Failures before or around the upload loop record only the top-level message as the
            // task error.
            importTaskRepository.updateStatus(taskId, "failed", System.currentTimeMillis(), e.getMessage());
        }
        
        // Save import log
        importTaskRepository.updateLog(taskId, importLog.toString());
        
        // Log the complete import log to server logs
        log.info(importLog.toString());
    }

    /**
     * Runs the same preamble and DDL step as executeImportTask, then uploads files without
     * retries. Files up to Integer.MAX_VALUE bytes share one batch call, and larger files stream
     * one at a time. The finally block deletes every listed temp file and sidecar whether the task
     * succeeds or fails, including after an early return.
     */
    private void executeBlobImportTask(String taskId) {
        StringBuilder importLog = new StringBuilder();
        importLog.append("=== Import Task Started: ").append(taskId).append(" ===\n");
        
        try {
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            if (!taskOpt.isPresent()) {
                importLog.append("ERROR: Task not found\n");
                log.info(importLog.toString());
                return;
            }
            
            ImportTask task = taskOpt.get();
            String normalizedTableName = task.getTargetTable().toLowerCase().trim();
            String connectionId = task.getConnectionId();
            
            importLog.append("Task Details: file=").append(task.getFileName())
                    .append(", table=").append(task.getTargetProject()).append(".").append(normalizedTableName)
                    .append(", mode=").append(task.getImportMode()).append("\n");
            
            // Update status to importing
            importTaskRepository.updateProgress(taskId, 5, "importing");
            importLog.append("Status: Starting import...\n");
            flushLog(taskId, importLog);
            
            Odps odps = null;

            if (connectionId == null || connectionId.isEmpty()) {
                throw new RuntimeException("Connection ID is required for import task");
            }

            // Use connectionId directly as the key
            try {
                odps = connectionService.getClient(connectionId);
                importLog.append("Using connection from task: ").append(connectionId).append("\n");
            } catch (Exception e) {
                importLog.append("Failed to get client for ").append(connectionId).append(": ").append(e.getMessage()).append("\n");
                throw new RuntimeException("Connection not available: " + e.getMessage(), e);
            }
            
            // Step 1: Create table if needed
            if ("new_table".equals(task.getImportMode()) && task.getDdl() != null && !task.getDdl().trim().isEmpty()) {
                if (tableValidator.checkTableExists(task.getTargetProject(), normalizedTableName, connectionId)) {
                    importLog.append("WARNING: Table already exists, skipping DDL execution\n");
                } else {
                    importLog.append("Executing DDL...\n");
                    importTaskRepository.updateProgress(taskId, 15, "creating_table");
                    flushLog(taskId, importLog);
                    
                    // Run the DDL with the ODPS 2.0 type system enabled
                    Map<String, String> hints = new HashMap<>();
                    hints.put("odps.sql.type.system.odps2", "true");
                    
                    String instanceId = queryService.submitSQL(odps, task.getDdl(), task.getTargetProject(), hints);
                    importLog.append("DDL submitted, instanceId: ").append(instanceId).append("\n");
                    importLog.append("Waiting for DDL to complete...\n");
                    
                    odps.instances().get(instanceId).waitForSuccess();
                    
                    // Verify table creation
                    if (!tableValidator.checkTableExists(task.getTargetProject(),
                            normalizedTableName, connectionId)) {
                        throw new RuntimeException("Table creation failed or timed out");
                    }
                    
                    importLog.append("DDL completed successfully\n");
                    flushLog(taskId, importLog);
                }
            }
            
            // Step 2: Upload files (files up to 2GB share one batch session, larger ones stream one by one)
            importLog.append("Starting data upload...\n");
            importTaskRepository.updateProgress(taskId, 30, "uploading");
            flushLog(taskId, importLog);
            
            // filePath holds the comma-joined ids written by createImportTask.
            String[] fileIds = task.getFilePath().split(",");
            Map<String, String> blobMapping = parseBlobMapping(task.getPartitionInfo());
            // The mapping summary and any unmapped-column warning go into the log before any file
            // is read.
            appendBlobMappingAudit(importLog, odps, task.getTargetProject(), task.getTargetTable(), blobMapping);
            
            // Resolve every temp file to (stored path, sanitized original name, MIME, size) up front.
            List<TableImporter.BlobFileInfo> blobFiles = new ArrayList<>();
            for (String fileId : fileIds) {
                // An id that escapes the temp directory throws here and fails the whole task. A
                // file that no longer exists is only logged and skipped.
                Path filePath = resolveTempFile(fileId.trim());
                if (!Files.exists(filePath)) {
                    importLog.append("Warning: file not exists:").append(fileId).append("\n");
                    continue;
                }
                
                // Read original name from .meta sidecar; sanitize before it is written into the blob column.
                Path metaPath = resolveTempFile(fileId.trim() + ".meta");
                // The sidecar text is sanitized again before use, and a missing sidecar leaves
                // "unknown", so the MIME lookup then has no extension to go on.
                String originalName = "unknown";
                if (Files.exists(metaPath)) {
                    originalName = sanitizeOriginalFilename(
                            new String(Files.readAllBytes(metaPath), StandardCharsets.UTF_8));
                }
                
                String mimeType = detectMimeType(originalName);
                // The size is measured from disk and used to choose the channel; the size stored
                // on the task is not used here.
                long fileSize = Files.size(filePath);
                blobFiles.add(new TableImporter.BlobFileInfo(filePath, originalName, mimeType, fileSize));
            }
            
            // If every listed file was missing, the task fails instead of finishing with zero
            // rows.
            if (blobFiles.isEmpty()) {
                throw new RuntimeException("没有有效的文件可以导入");
            }

            importLog.append("准备导入 ").append(blobFiles.size()).append(" 个文件（≤2GB 批量共享 Session，>2GB 流式单文件（仅非主键表））").append("\n");
            flushLog(taskId, importLog);

            // >2GB 走流式单文件通道，其余走批量通道
            List<TableImporter.BlobFileInfo> streamingFiles = new ArrayList<>();
            List<TableImporter.BlobFileInfo> batchFiles = new ArrayList<>();
            for (TableImporter.BlobFileInfo f : blobFiles) {
                // Example: files of 100 MB, 1 GB and 3 GB give two batch files and one streaming
                // file.
                if (requiresStreamingChannel(f.getFileSize())) streamingFiles.add(f);
                else batchFiles.add(f);
            }

            int totalFiles = blobFiles.size();
            int successCount = 0;
            List<String> failedFiles = new ArrayList<>();
            int processed = 0;

            // 主键表：>2GB 文件直接记为失败，不再上传
            if (!streamingFiles.isEmpty()) {
                // The primary-key probe runs only when some file needs streaming. If the probe
                // throws, pkTarget stays false and the upload is left to report its own error.
                boolean pkTarget = false;
                try {
                    List<String> pkColumns = odps.tables().get(task.getTargetProject(), task.getTargetTable()).getPrimaryKey();
                    pkTarget = pkColumns != null && !pkColumns.isEmpty();
                } catch (Exception pkProbeErr) {
                    // 元数据探测失败时照常上传，交由 SDK 报错
                    log.warn("PK probe failed for {}.{}, fallback to SDK error translation: {}",
                            task.getTargetProject(), task.getTargetTable(), pkProbeErr.getMessage());
                }
                // For a primary-key table every streaming file is marked failed without an upload
                // attempt, and progress still advances per file. The list is then cleared so the
                // streaming loop below does nothing.
                if (pkTarget) {
                    for (TableImporter.BlobFileInfo largeFile : streamingFiles) {
                        failedFiles.add(largeFile.getOriginalName() + ": 主键表(Delta Table)单文件上限 2GB（>2GB 仅非主键表支持，SDK 限制）");
                        processed++;
                        // Percent is 5 plus the processed share of 95. For example, 1 of 4 files
                        // gives 5 + 23.75, which truncates to 28, and 4 of 4 gives 100.
                        int pct = 5 + (int) (processed * 95.0 / totalFiles);
                        importTaskRepository.updateProgress(taskId, pct, "importing");
                        importLog.append("已导入 ").append(processed).append("/").append(totalFiles).append(" 个文件\n");
                        flushLog(taskId, importLog);
                    }
                    streamingFiles.clear();
                }
            }

            if (!batchFiles.isEmpty()) {
                TableImporter.BlobUploadResult batchResult = tableImporter.uploadBlobBatchToTable(
                        odps, task.getTargetProject(), task.getTargetTable(), batchFiles, blobMapping,
                        progress -> {
                            // The importer reports a file count and the percent is computed over
                            // all files, including any streaming ones, so the batch alone never
                            // reaches 100 when streaming files follow.
                            int pct1 = 5 + (int) (progress * 95.0 / totalFiles);
                            importTaskRepository.updateProgress(taskId, pct1, "importing");
                            importLog.append("已导入 ").append(progress).append("/").append(totalFiles).append(" 个文件\n");
                            flushLog(taskId, importLog);
                        });
                successCount += batchResult.getSuccessCount();
                failedFiles.addAll(batchResult.getFailedFiles());
                // processed is set to the batch size, so streaming progress continues from there.
                // For example, 3 batch files and 1 streaming file go 3/4 and then 4/4.
                processed = batchFiles.size();
            }

            for (TableImporter.BlobFileInfo largeFile : streamingFiles) {
                importLog.append("大文件(>2GB)走流式单文件通道: ").append(largeFile.getOriginalName())
                        .append(" (").append(largeFile.getFileSize() / (1024 * 1024)).append(" MB)").append("\n");
                flushLog(taskId, importLog);
                try {
                    // Each large file is uploaded on its own, so one failure is recorded and the
                    // loop moves on to the next file.
                    tableImporter.uploadBlobToTable(odps, task.getTargetProject(), task.getTargetTable(),
                            largeFile.getFilePath(), largeFile.getOriginalName(), largeFile.getMimeType(),
                            largeFile.getFileSize(), blobMapping);
                    successCount++;
                } catch (Exception streamErr) {
                    // 仅当错误含 "PK Delta Table" 时给出主键表提示
                    String streamMsg = (streamErr.getMessage() != null
                            && streamErr.getMessage().contains("PK Delta Table"))
                            ? "主键表(Delta Table)不支持 >2GB Blob 导入（SDK 限制），请改用非主键表或控制单文件 ≤2GB"
                            : "流式导入失败 - " + streamErr.getMessage();
                    // Failures are collected as "name: reason" strings that end up in the log's
                    // failure list.
                    failedFiles.add(largeFile.getOriginalName() + ": " + streamMsg);
                    log.warn("Streaming blob import failed for {}: {}", largeFile.getOriginalName(), streamErr.getMessage());
                }
                // processed advances whether the upload succeeded or failed, so progress always
                // reaches 100 when the loop ends.
                processed++;
                int pct = 5 + (int) (processed * 95.0 / totalFiles);
                importTaskRepository.updateProgress(taskId, pct, "importing");
                importLog.append("已导入 ").append(processed).append("/").append(totalFiles).append(" 个文件\n");
                flushLog(taskId, importLog);
            }
            
            // Step 3: Final status
            importLog.append("\n=== 导入完成 ===").append("\n");
            importLog.append("成功: ").append(successCount).append(", 失败: ").append(failedFiles.size()).append("\n");
            
            if (!failedFiles.isEmpty()) {
                importLog.append("失败文件详情:\n");
                for (String failInfo : failedFiles) {
                    importLog.append("  - ").append(failInfo).append("\n");
                }
            }
            
            // The task is "failed" only when nothing succeeded. For example, 2 successes and 1
            // failure gives "completed" with the error text "成功 2 个，失败 1 个".
            String status = failedFiles.isEmpty() ? "completed" : (successCount > 0 ? "completed" : "failed");
            String errorMessage = !failedFiles.isEmpty() 
                    ? "成功 " + successCount + " 个，失败 " + failedFiles.size() + " 个"
                    : null;
            
            importTaskRepository.updateStatus(taskId, status, System.currentTimeMillis(), errorMessage);
            
        } catch (Exception e) {
            importLog.append("=== Blob 导入失败 ===").append("\n");
            importLog.append("Error: ").append(e.getMessage()).append("\n");
            // Errors outside the per-file handling, such as a DDL failure, a bad id or no valid
            // files, mark the whole blob task failed.
            importTaskRepository.updateStatus(taskId, "failed", System.currentTimeMillis(), e.getMessage());
        } finally {
            // 清理所有临时文件（成功或失败都执行）
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            // The task is read again so cleanup covers every id listed on the row, including ones
            // skipped above as missing.
            if (taskOpt.isPresent()) {
                String[] fileIds = taskOpt.get().getFilePath().split(",");
                for (String fileId : fileIds) {
                    try {
                        // Each id is cleaned up on its own and a failure is only logged at debug
                        // level, so one bad id does not leave the remaining files on disk.
                        Path tempFile = resolveTempFile(fileId.trim());
                        Files.deleteIfExists(tempFile);
                        Files.deleteIfExists(resolveTempFile(fileId.trim() + ".meta"));
                    } catch (Exception cleanupErr) {
                        log.debug("Failed to cleanup temp file {}: {}", fileId, cleanupErr.getMessage());
                    }
                }
            }
        }
        
        // Not reached after the early return for a missing task. That path only writes the server
        // log.
        importTaskRepository.updateLog(taskId, importLog.toString());
        log.info(importLog.toString());
    }
    
    private Map<String, String> parseBlobMapping(String json) {
        // A failed parse leaves this empty map in place, because readValue throws before the
        // assignment, and the catch then adds the default content mapping.
        Map<String, String> mapping = new HashMap<>();
        
        // A missing mapping defaults to writing file bytes into a column named "content", with no
        // name, MIME or size columns.
        if (json == null || json.isEmpty()) {
            // 使用默认映射：content字段
            mapping.put("contentColumn", "content");
            return mapping;
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            // A mapping that parses is used as it is. If its JSON has no "contentColumn" key, no
            // default is added.
            mapping = mapper.readValue(json, new TypeReference<Map<String, String>>() {});
        } catch (Exception e) {
            // 解析失败时使用默认映射
            mapping.put("contentColumn", "content");
        }
        
        return mapping;
    }

    /**
     * Logs the effective field mapping and any target-table columns left unmapped, which are
     * written as NULL.
     */
    private void appendBlobMappingAudit(StringBuilder importLog, Odps odps,
                                        String project, String table,
                                        Map<String, String> blobMapping) {
        // Only the four known keys are reported, in this fixed order, and blank values are
        // dropped. The LinkedHashMap keeps that order in the log line.
        Map<String, String> mappedColumns = new LinkedHashMap<>();
        for (String key : List.of("contentColumn", "fileNameColumn", "mimeTypeColumn", "fileSizeColumn")) {
            String column = blobMapping.get(key);
            if (column != null && !column.trim().isEmpty()) {
                mappedColumns.put(key, column.trim());
            }
        }
        importLog.append("字段映射: ").append(mappedColumns).append("\n");

        try {
            List<String> nullColumns = new ArrayList<>();
            for (Column column : odps.tables().get(project, table).getSchema().getColumns()) {
                // Column names are matched exactly against the trimmed mapping values, case
                // included. For example, with content mapped to "data" and file name to "name",
                // table columns data, name and created produce one unmapped column: created.
                if (!mappedColumns.containsValue(column.getName())) {
                    nullColumns.add(column.getName());
                }
            }
            if (nullColumns.isEmpty()) {
                importLog.append("目标表所有非分区列均已映射\n");
            } else {
                importLog.append("WARNING: 以下 ").append(nullColumns.size())
                        .append(" 个列未映射，本次写入为 NULL: ")
                        .append(String.join(", ", nullColumns)).append("\n");
            }
        } catch (Exception e) {
            // A schema read failure is only noted in the log, so the audit never stops the import.
            importLog.append("未映射列检查跳过（读取表结构失败）: ").append(e.getMessage()).append("\n");
        }
    }
}
