/*
 * Keeps upload task manifests as one JSON file per task in a directory under the data directory,
 * so tasks can be listed and resumed after the process restarts. When Spring configures the
 * directory, every manifest still marked uploading is rewritten as interrupted. save writes each
 * file through a temporary file, and get, listResumable and markStatus read those files back.
 * Apart from the configuration hook, the methods are static, so code built outside Spring uses the
 * same directory once it has been set.
 */
package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * 对象存储上传任务清单，每个任务一个 JSON 文件（{@code <dataDir>/oss-upload-tasks/<taskId>.json}），
 * 进程重启后仍可查询与续传。启动时仍为 uploading 的任务标为 interrupted。
 */
@Component
public class OssUploadTaskStore {

    private static final Logger log = LoggerFactory.getLogger(OssUploadTaskStore.class);
    /**
     * Unknown JSON properties are ignored, so a manifest with extra fields still loads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Statuses from which a task can be offered for resuming.
     */
    private static final Set<String> RESUMABLE = Set.of("interrupted", "failed", "canceled");

    /**
     * Volatile so that the directory set during configuration is seen by upload threads. Until
     * then, manifests go under the user's home directory.
     */
    private static volatile Path dir = Paths.get(System.getProperty("user.home"), ".maxquery", "oss-upload-tasks");

    @Autowired
    void configureDataDirectory(@Value("${maxquery.data.dir:${user.home}/.maxquery}") String dataDir) {
        // An instance method writing the static directory, as LocalPathGuard does, because the
        // OSS adapter that uses the store is built outside Spring.
        dir = Paths.get(dataDir).toAbsolutePath().normalize().resolve("oss-upload-tasks");
        // Manifests still marked uploading at this point are rewritten as interrupted, which puts
        // them into listResumable.
        for (TaskManifest m : listAll()) {
            if ("uploading".equals(m.getStatus())) {
                m.setStatus("interrupted");
                save(m);
            }
        }
    }

    /**
     * Synchronized on the class, so saves and markStatus from different threads do not interleave
     * their writes.
     */
    public static synchronized void save(TaskManifest manifest) {
        try {
            Files.createDirectories(dir);
            Path tmp = dir.resolve(manifest.getTaskId() + ".json.tmp");
            // The JSON is written to a temporary file first, and the real file is replaced only
            // after the whole manifest has been written.
            MAPPER.writeValue(tmp.toFile(), manifest);
            Files.move(tmp, dir.resolve(manifest.getTaskId() + ".json"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed save is logged, not thrown, so the upload continues while the file on disk
            // keeps its previous content.
            log.warn("saving upload task {} failed: {}", manifest.getTaskId(), e.getMessage());
        }
    }

    /** 读取任务清单；不存在或 id 非法返回 null。 */
    public static TaskManifest get(String taskId) {
        // Ids are limited to letters, digits, underscores and hyphens, so an id cannot reach
        // outside the task directory. "oss-" followed by a UUID passes.
        if (taskId == null || !taskId.matches("[A-Za-z0-9_-]+")) return null;
        Path file = dir.resolve(taskId + ".json");
        if (!Files.isRegularFile(file)) return null;
        try {
            // An unreadable or malformed file yields null instead of an exception.
            return MAPPER.readValue(file.toFile(), TaskManifest.class);
        } catch (IOException e) {
            log.warn("reading upload task {} failed: {}", taskId, e.getMessage());
            return null;
        }
    }

    /** 该连接下可续传（interrupted / failed / canceled）的任务，新的在前。 */
    public static List<TaskManifest> listResumable(String connectionId) {
        // Keeps tasks of the given connection whose status is resumable, sorted newest first by
        // creation time. A null connection id matches no task and gives an empty list.
        return listAll().stream()
                .filter(m -> connectionId != null && connectionId.equals(m.getConnectionId()))
                .filter(m -> RESUMABLE.contains(m.getStatus()))
                .sorted(Comparator.comparingLong(TaskManifest::getCreatedAt).reversed())
                .toList();
    }

    public static synchronized void markStatus(String taskId, String status) {
        // The read and the write happen under one lock, so no other save can slip in between. A
        // missing task is ignored.
        TaskManifest m = get(taskId);
        if (m != null) {
            m.setStatus(status);
            save(m);
        }
    }

    private static List<TaskManifest> listAll() {
        List<TaskManifest> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        // The glob matches only names ending in ".json", so temporary ".json.tmp" files are left
        // out.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : stream) {
                // The file name without ".json" is the task id. It is read back through get, and
                // files get cannot parse are skipped.
                TaskManifest m = get(p.getFileName().toString().replaceFirst("\\.json$", ""));
                if (m != null) out.add(m);
            }
        } catch (IOException e) {
            log.warn("listing upload tasks failed: {}", e.getMessage());
        }
        return out;
    }

    /** status：uploading / completed / interrupted / failed / canceled / resumed。 */
    public static class TaskManifest {
        private String taskId;
        private String connectionId;
        private String project;
        private String rootId;
        private String parentPath;
        private String status;
        private int totalFiles;
        /**
         * Files finished so far, as of the last save of the manifest.
         */
        private int processedFiles;
        private long totalBytes;
        private long processedBytes;
        private String currentFileName;
        private String error;
        private long createdAt;
        /**
         * Files in upload order. The list starts empty so getFiles can be appended to right away.
         */
        private List<FileEntry> files = new ArrayList<>();

        public String getTaskId() { return taskId; }
        public void setTaskId(String taskId) { this.taskId = taskId; }
        public String getConnectionId() { return connectionId; }
        public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
        public String getProject() { return project; }
        public void setProject(String project) { this.project = project; }
        public String getRootId() { return rootId; }
        public void setRootId(String rootId) { this.rootId = rootId; }
        public String getParentPath() { return parentPath; }
        public void setParentPath(String parentPath) { this.parentPath = parentPath; }
        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
        public int getTotalFiles() { return totalFiles; }
        public void setTotalFiles(int totalFiles) { this.totalFiles = totalFiles; }
        public int getProcessedFiles() { return processedFiles; }
        public void setProcessedFiles(int processedFiles) { this.processedFiles = processedFiles; }
        public long getTotalBytes() { return totalBytes; }
        public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
        public long getProcessedBytes() { return processedBytes; }
        public void setProcessedBytes(long processedBytes) { this.processedBytes = processedBytes; }
        public String getCurrentFileName() { return currentFileName; }
        public void setCurrentFileName(String currentFileName) { this.currentFileName = currentFileName; }
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
        public long getCreatedAt() { return createdAt; }
        public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
        public List<FileEntry> getFiles() { return files; }
        public void setFiles(List<FileEntry> files) { this.files = files; }
    }

    /** 一个待上传文件：源路径与目标相对路径。 */
    public static class FileEntry {
        /**
         * Local file the upload reads from.
         */
        private String path;
        /**
         * Path below the task's parent path; the object key is the parent prefix followed by this
         * value.
         */
        private String relativePath;
        private String originalName;
        private String mimeType;
        private long fileSize;
        /**
         * When true, the local file is deleted after its upload completes.
         */
        private boolean deleteSourceAfterUpload;

        public String getPath() { return path; }
        public void setPath(String path) { this.path = path; }
        public String getRelativePath() { return relativePath; }
        public void setRelativePath(String relativePath) { this.relativePath = relativePath; }
        public String getOriginalName() { return originalName; }
        public void setOriginalName(String originalName) { this.originalName = originalName; }
        public String getMimeType() { return mimeType; }
        public void setMimeType(String mimeType) { this.mimeType = mimeType; }
        public long getFileSize() { return fileSize; }
        public void setFileSize(long fileSize) { this.fileSize = fileSize; }
        public boolean isDeleteSourceAfterUpload() { return deleteSourceAfterUpload; }
        public void setDeleteSourceAfterUpload(boolean deleteSourceAfterUpload) { this.deleteSourceAfterUpload = deleteSourceAfterUpload; }
    }
}
