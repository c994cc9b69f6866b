/*
 * Maps file-browser operations onto an object storage service reached through a connection. A
 * bucket serves as a root, and slash-separated key prefixes serve as directories. Listing, lookup,
 * rename and delete normalize paths with trimSlashes and dirPrefix before calling the storage
 * client. Rename and delete first look up the entry and check its version, and their directory
 * forms gather every key under the prefix through keysUnder. Uploads are recorded in a manifest
 * saved through OssUploadTaskStore and then sent file by file on a virtual thread, while an
 * in-memory status and a cancel flag, both keyed by task id, let callers poll and cancel.
 */
package com.mivelor.server.filebrowser;

import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;
import com.mivelor.server.plugin.objectstorage.ObjectStorageModels;
import com.mivelor.server.service.ConnectionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OSS 数据源适配器。root 为 bucket，path 为以 "/" 分隔的对象 key，目录为 key 前缀
 * （显式创建的目录是以 "/" 结尾的空对象）。blobRef 形如 {@code oss://connectionId/bucket/key}。
 * 上传在后台线程按文件断点续传，进度与清单经 {@link OssUploadTaskStore} 持久化。
 */
public class OssFileSourceAdapter implements FileSourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(OssFileSourceAdapter.class);
    static final String BLOB_REF_PREFIX = "oss://";
    /**
     * Largest page requested from the service, both by listEntries and by the paging in keysUnder.
     */
    private static final int MAX_PAGE = 1000;
    /** 目录重命名 / 删除最多涉及的对象数。 */
    private static final int MAX_DESCENDANTS = 10_000;

    private final ConnectionService connectionService;
    /**
     * In-memory progress of uploads started by this instance, keyed by task id. Entries stay after
     * an upload ends, so its final status can still be read.
     */
    private final Map<String, UploadTaskStatus> tasks = new ConcurrentHashMap<>();
    /**
     * Cancel flags of uploads whose thread is still running. runUpload removes its flag when it
     * ends.
     */
    private final Map<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<>();

    public OssFileSourceAdapter(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * 判定 blobRef 是否为 oss://connectionId/bucket/key。
     */
    public static boolean isOssBlobRef(String blobRef) {
        return parseOssBlobRef(blobRef) != null;
    }

    /**
     * 从 oss:// blobRef 取出 [connectionId, bucket, key]；格式不符返回 null。
     */
    public static String[] parseOssBlobRef(String blobRef) {
        if (blobRef == null || !blobRef.startsWith(BLOB_REF_PREFIX)) return null;
        String[] parts = blobRef.substring(BLOB_REF_PREFIX.length()).split("/", 3);
        if (parts.length < 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) return null;
        return parts;
    }

    private ObjectStorageClient client(String connectionId) {
        return connectionService.getObjectStorageClient(connectionId);
    }

    private static String trimSlashes(String path) {
        if (path == null) return "";
        // Backslashes become slashes, then leading and trailing slashes are stripped. Both "\a\b\"
        // and "/a/b/" become "a/b", and null becomes "".
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static String dirPrefix(String path) {
        String p = trimSlashes(path);
        // The bucket root maps to the empty prefix. Any other path gets one trailing slash, so
        // "a/b" is listed under "a/b/".
        return p.isEmpty() ? "" : p + "/";
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        // "a/b/c" gives "a/b"; a top-level "c" gives "".
        return slash < 0 ? "" : path.substring(0, slash);
    }

    @Override
    public List<FileBrowserRoot> listRoots(String connectionId, String project) {
        ObjectStorageClient c = client(connectionId);
        List<FileBrowserRoot> roots = new ArrayList<>();
        // When the connection has a default bucket, it is the only root offered and buckets are
        // not listed.
        if (c.getDefaultBucket() != null && !c.getDefaultBucket().isBlank()) {
            roots.add(new FileBrowserRoot(c.getDefaultBucket(), c.getDefaultBucket(), connectionId, project));
            return roots;
        }
        for (ObjectStorageModels.BucketInfo b : c.listBuckets()) {
            roots.add(new FileBrowserRoot(b.getName(), b.getName(), connectionId, project));
        }
        return roots;
    }

    @Override
    public ListEntriesResponse listEntries(String connectionId, String project, String rootId, String path,
                                           String cursorEntryType, String cursorName, int limit) {
        String prefix = dirPrefix(path);
        // A limit of zero or less means 200; larger limits are capped at 1000.
        int pageSize = limit <= 0 ? 200 : Math.min(limit, MAX_PAGE);
        // The keyset cursor maps onto the listing marker: the last key returned, with a trailing
        // "/" for a directory, the common prefix that the service gives as its next marker.
        String marker = cursorName == null || cursorName.isBlank() ? null
                : prefix + cursorName + ("directory".equals(cursorEntryType) ? "/" : "");
        ObjectStorageModels.ListObjectsResult r = client(connectionId)
                .listObjects(rootId, prefix, "/", marker, pageSize);
        List<FileBrowserEntry> entries = new ArrayList<>();
        // Common prefixes come back with a trailing slash and are trimmed into directory paths.
        for (String cp : r.commonPrefixes()) {
            entries.add(directoryEntry(trimSlashes(cp)));
        }
        for (ObjectStorageModels.ObjectSummary o : r.objects()) {
            // Skips the directory's own placeholder and any other key ending in a slash, so a
            // created directory appears only through its common prefix.
            if (o.key().equals(prefix) || o.key().endsWith("/")) continue; // 目录占位对象
            entries.add(fileEntry(connectionId, rootId, o.key(), o.sizeBytes(), o.lastModified(), o.etag(),
                    o.storageClass(), null));
        }
        // Directories are listed before files, so the cursor is whichever of the last common
        // prefix and the last object key sorts later: the page's true end in key order.
        String lastPrefix = r.commonPrefixes().isEmpty() ? null : r.commonPrefixes().get(r.commonPrefixes().size() - 1);
        String lastKey = r.objects().isEmpty() ? null : r.objects().get(r.objects().size() - 1).key();
        ListEntriesResponse.CursorInfo next = null;
        // A cursor is returned only when the service reports more results and this page held at
        // least one directory or object.
        if (r.truncated() && (lastPrefix != null || lastKey != null)) {
            // With last prefix "p/z/" and last key "p/m.txt", the prefix sorts later, so the
            // cursor becomes directory "z".
            boolean dirLast = lastKey == null || (lastPrefix != null && lastPrefix.compareTo(lastKey) > 0);
            String endKey = trimSlashes(dirLast ? lastPrefix : lastKey);
            // The cursor carries only the last path segment. listEntries rebuilds the marker by
            // putting the current prefix in front, so directory "z" under "p/" resumes after
            // marker "p/z/".
            next = new ListEntriesResponse.CursorInfo(dirLast ? "directory" : "file",
                    endKey.substring(endKey.lastIndexOf('/') + 1));
        }
        return new ListEntriesResponse(entries, r.truncated(), next);
    }

    private static FileBrowserEntry directoryEntry(String path) {
        FileBrowserEntry e = new FileBrowserEntry();
        e.setPath(path);
        e.setParentPath(parentOf(path));
        e.setName(path.substring(path.lastIndexOf('/') + 1));
        e.setEntryType("directory");
        e.setSourceType("oss");
        return e;
    }

    private static FileBrowserEntry fileEntry(String connectionId, String bucket, String key, long size,
                                              long lastModified, String etag, String storageClass, String mimeType) {
        FileBrowserEntry e = new FileBrowserEntry();
        e.setPath(key);
        e.setParentPath(parentOf(key));
        e.setName(key.substring(key.lastIndexOf('/') + 1));
        e.setEntryType("file");
        e.setSizeBytes(size);
        e.setUpdatedAtMs(lastModified);
        // For example, 12345 ms becomes 12000. A version taken from a listing then equals the one
        // getEntry derives from a stat, so ensureVersionMatches can compare the two.
        e.setVersion(lastModified / 1000 * 1000); // whole seconds: a HEAD date carries no more, a listing more
        e.setEtag(etag);
        e.setStorageClass(storageClass);
        e.setMimeType(mimeType != null ? mimeType : LocalFsSourceAdapter.guessContentType(e.getName()));
        e.setSourceType("oss");
        e.setBlobRef(BLOB_REF_PREFIX + connectionId + "/" + bucket + "/" + key);
        return e;
    }

    @Override
    public FileBrowserEntry getEntry(String connectionId, String project, String rootId, String path) {
        String key = trimSlashes(path);
        ObjectStorageClient c = client(connectionId);
        try {
            // A path that names an object is a file. Any runtime failure of the stat, not only a
            // missing object, falls through to the directory check.
            ObjectStorageModels.ObjectMetadata m = c.statObject(rootId, key);
            return fileEntry(connectionId, rootId, key, m.sizeBytes(), m.lastModified(), m.etag(), null,
                    m.contentType());
        } catch (RuntimeException notAFile) {
            // A directory exists when at least one key sits under key + "/", whether a placeholder
            // or a real file, so one raw result is enough.
            ObjectStorageModels.ListObjectsResult r = c.listRawObjects(rootId, key + "/", null, 1);
            if (r.objects().isEmpty()) {
                throw new IllegalArgumentException("entry not found: " + path);
            }
            return directoryEntry(key);
        }
    }

    @Override
    public BlobRefInfo resolveBlobRef(String connectionId, String project, String rootId, String path) {
        String key = trimSlashes(path);
        // Only objects resolve here; a directory path fails in statObject.
        ObjectStorageModels.ObjectMetadata m = client(connectionId).statObject(rootId, key);
        String name = key.substring(key.lastIndexOf('/') + 1);
        return new BlobRefInfo(BLOB_REF_PREFIX + connectionId + "/" + rootId + "/" + key, name,
                m.contentType() != null ? m.contentType() : LocalFsSourceAdapter.guessContentType(name),
                m.sizeBytes());
    }

    @Override
    public void createDirectory(String connectionId, String project, String rootId, String path) {
        // The path goes through validateRelativePath, and the directory becomes an empty object
        // whose key ends in a slash, such as "a/b/".
        String prefix = dirPrefix(FileNameValidator.validateRelativePath(trimSlashes(path)));
        client(connectionId).putObject(rootId, prefix, new byte[0], "application/x-directory");
    }

    /** 目录下全部对象 key（含占位对象）；超过上限抛 TooManyDescendantsException。 */
    private List<String> keysUnder(ObjectStorageClient c, String bucket, String prefix) {
        // Pages through raw keys 1000 at a time and checks the total after each page. It therefore
        // returns up to 10,000 keys and throws as soon as a page pushes the count past that.
        List<String> keys = new ArrayList<>();
        String marker = null;
        while (true) {
            ObjectStorageModels.ListObjectsResult r = c.listRawObjects(bucket, prefix, marker, MAX_PAGE);
            for (ObjectStorageModels.ObjectSummary o : r.objects()) keys.add(o.key());
            if (keys.size() > MAX_DESCENDANTS) {
                throw new TooManyDescendantsException(keys.size(),
                        "目录下对象超过 " + MAX_DESCENDANTS + " 个，请分批操作");
            }
            // Paging ends when the service says the listing is complete or gives no marker to
            // continue from.
            if (!r.truncated() || r.nextMarker() == null) return keys;
            marker = r.nextMarker();
        }
    }

    @Override
    public void renameEntry(String connectionId, String project, String rootId, String path,
                            String newPath, long expectedVersion) {
        String src = trimSlashes(path);
        String dst = FileNameValidator.validateRelativePath(trimSlashes(newPath));
        // An empty source or target, which is what trimSlashes yields for the bucket root, is
        // refused.
        if (src.isEmpty() || dst.isEmpty()) throw new IllegalArgumentException("拒绝重命名 bucket 根");
        ObjectStorageClient c = client(connectionId);
        // getEntry throws when the source is neither an object nor a prefix with keys, so nothing
        // is copied for a missing path.
        FileBrowserEntry entry = getEntry(connectionId, project, rootId, src);
        ensureVersionMatches(entry, expectedVersion);
        // The version is checked before the same-path case, so renaming to the same path still
        // fails on a stale version.
        if (src.equals(dst)) return;
        if ("file".equals(entry.getEntryType())) {
            // An existing target object makes the rename fail instead of being replaced.
            if (exists(c, rootId, dst)) {
                throw new IllegalStateException("目标已存在(不静默覆盖): " + dst);
            }
            // A file is moved by copying to the new key and then deleting the old one. An
            // exception from the delete leaves both keys in place.
            c.copyObject(rootId, src, rootId, dst);
            c.deleteObject(rootId, src);
            return;
        }
        List<String> keys = keysUnder(c, rootId, src + "/");
        for (String k : keys) {
            // Each key keeps its part after the source prefix: with src "a" and dst "b",
            // "a/x/y.txt" is copied to "b/x/y.txt".
            c.copyObject(rootId, k, rootId, dst + "/" + k.substring(src.length() + 1));
        }
        // Originals are deleted in one batch only after the copy loop completes, so an exception
        // from a copy leaves every source key in place.
        if (!keys.isEmpty()) c.deleteObjects(rootId, keys);
    }

    @Override
    public void deleteEntry(String connectionId, String project, String rootId, String path, long expectedVersion) {
        String key = trimSlashes(path);
        if (key.isEmpty()) throw new IllegalArgumentException("拒绝删除 bucket 根");
        ObjectStorageClient c = client(connectionId);
        FileBrowserEntry entry = getEntry(connectionId, project, rootId, key);
        ensureVersionMatches(entry, expectedVersion);
        if ("file".equals(entry.getEntryType())) {
            c.deleteObject(rootId, key);
            return;
        }
        // Deleting a directory removes every key under the prefix, placeholders included, within
        // the 10,000-key limit of keysUnder.
        List<String> keys = keysUnder(c, rootId, key + "/");
        if (!keys.isEmpty()) c.deleteObjects(rootId, keys);
    }

    private static void ensureVersionMatches(FileBrowserEntry entry, long expectedVersion) {
        // Optimistic check: the caller's version must equal the one just read, otherwise
        // VersionConflictException is thrown before anything changes.
        if (entry.getVersion() != expectedVersion) throw new VersionConflictException("版本冲突，请刷新后重试");
    }

    @Override
    public String uploadEntries(String connectionId, String project, String rootId, String targetPath,
                                List<UploadFileInfo> files) {
        // Without an explicit choice, an upload does not overwrite existing objects.
        return uploadEntries(connectionId, project, rootId, targetPath, files, false);
    }

    @Override
    public String uploadEntries(String connectionId, String project, String rootId, String targetPath,
                                List<UploadFileInfo> files, boolean overwrite) {
        ObjectStorageClient c = client(connectionId);
        String taskId = "oss-" + UUID.randomUUID();
        OssUploadTaskStore.TaskManifest manifest = new OssUploadTaskStore.TaskManifest();
        manifest.setTaskId(taskId);
        manifest.setConnectionId(connectionId);
        manifest.setProject(project);
        manifest.setRootId(rootId);
        manifest.setParentPath(targetPath);
        manifest.setStatus("uploading");
        manifest.setTotalFiles(files.size());
        manifest.setCreatedAt(System.currentTimeMillis());
        long totalBytes = 0;
        for (UploadFileInfo f : files) {
            OssUploadTaskStore.FileEntry fe = new OssUploadTaskStore.FileEntry();
            fe.setPath(f.getTempFilePath().toString());
            // Each relative path goes through FileNameValidator while the manifest is built,
            // before anything is saved or any thread starts.
            fe.setRelativePath(FileNameValidator.validateRelativePath(f.getRelativePath()));
            fe.setOriginalName(f.getOriginalName());
            fe.setMimeType(f.getMimeType());
            fe.setFileSize(f.getFileSize());
            fe.setDeleteSourceAfterUpload(f.isDeleteSourceAfterUpload());
            manifest.getFiles().add(fe);
            totalBytes += f.getFileSize();
        }
        manifest.setTotalBytes(totalBytes);
        // The manifest is saved as "uploading" before the thread starts, so the task is on disk
        // even if no file finishes.
        OssUploadTaskStore.save(manifest);

        UploadTaskStatus status = new UploadTaskStatus(taskId, "uploading", 0, files.size(), 0);
        status.setTotalBytes(totalBytes);
        // Status and cancel flag are registered before the thread starts, so getUploadStatus and
        // cancelUpload work as soon as the id is returned.
        tasks.put(taskId, status);
        AtomicBoolean cancelled = new AtomicBoolean(false);
        cancelFlags.put(taskId, cancelled);
        Thread.ofVirtual().name("oss-upload-" + taskId)
                .start(() -> runUpload(c, manifest, status, cancelled, overwrite));
        return taskId;
    }

    private void runUpload(ObjectStorageClient c, OssUploadTaskStore.TaskManifest manifest, UploadTaskStatus status,
                           AtomicBoolean cancelled, boolean overwrite) {
        String prefix = dirPrefix(manifest.getParentPath());
        long doneBytes = 0;
        try {
            for (OssUploadTaskStore.FileEntry f : manifest.getFiles()) {
                // Cancellation is checked before each file and again inside the progress callback,
                // so it can stop an upload in the middle of a file.
                if (cancelled.get()) throw new CancellationException();
                String key = prefix + f.getRelativePath();
                status.setCurrentFileName(f.getOriginalName());
                status.setCurrentFileUploadedBytes(0);
                manifest.setCurrentFileName(f.getOriginalName());
                // Without overwrite, an existing target key fails the whole task, and the files
                // after it are not uploaded.
                if (!overwrite && exists(c, manifest.getRootId(), key)) {
                    throw new IllegalStateException("目标已存在(不静默覆盖): " + key);
                }
                // base holds the bytes of finished files, so overall progress is base plus the
                // current file's bytes. After a 100-byte file, 20 bytes into the next file gives
                // 120.
                final long base = doneBytes;
                c.resumableUpload(manifest.getRootId(), key, java.nio.file.Path.of(f.getPath()), 0, 0, uploaded -> {
                    if (cancelled.get()) throw new CancellationException();
                    status.setCurrentFileUploadedBytes(uploaded);
                    status.setProcessedBytes(base + uploaded);
                });
                // The local source is removed only after its upload has returned without an
                // exception.
                if (f.isDeleteSourceAfterUpload()) {
                    Files.deleteIfExists(java.nio.file.Path.of(f.getPath()));
                }
                doneBytes += f.getFileSize();
                status.setProcessedBytes(doneBytes);
                status.setProcessedFiles(status.getProcessedFiles() + 1);
                status.setProgress(progress(status));
                manifest.setProcessedFiles(status.getProcessedFiles());
                manifest.setProcessedBytes(doneBytes);
                // Saving after every file records how many files and bytes are done, so the saved
                // manifest shows progress up to the last finished file.
                OssUploadTaskStore.save(manifest);
            }
            status.setProgress(100);
            finish(manifest, status, "completed", null);
        } catch (Exception e) {
            // The cancellation thrown from the progress callback may arrive wrapped in another
            // exception, so the cause is checked as well as the flag.
            boolean wasCancelled = cancelled.get() || e instanceof CancellationException
                    || e.getCause() instanceof CancellationException;
            if (!wasCancelled) log.warn("OSS upload {} failed: {}", manifest.getTaskId(), e.getMessage());
            finish(manifest, status, wasCancelled ? "canceled" : "failed", wasCancelled ? null : e.getMessage());
        } finally {
            // Once the flag is removed, later cancelUpload calls for this task do nothing; the
            // status stays in tasks.
            cancelFlags.remove(manifest.getTaskId());
        }
    }

    private static int progress(UploadTaskStatus s) {
        // Progress is byte-based when sizes are known: 120 of 150 bytes gives 80, capped at 100.
        if (s.getTotalBytes() > 0) return (int) Math.min(100, s.getProcessedBytes() * 100 / s.getTotalBytes());
        // With no bytes to count, progress falls back to files, and an upload with no files counts
        // as 100.
        return s.getTotalFiles() == 0 ? 100 : s.getProcessedFiles() * 100 / s.getTotalFiles();
    }

    private static boolean exists(ObjectStorageClient c, String bucket, String key) {
        try {
            // Any runtime failure of the stat is taken to mean the key does not exist.
            c.statObject(bucket, key);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void finish(OssUploadTaskStore.TaskManifest manifest, UploadTaskStatus status, String state,
                               String error) {
        // Status and manifest get the same state and error, and the manifest is saved so the final
        // state is kept on disk.
        status.setStatus(state);
        status.setError(error);
        manifest.setStatus(state);
        manifest.setError(error);
        manifest.setProcessedFiles(status.getProcessedFiles());
        manifest.setProcessedBytes(status.getProcessedBytes());
        OssUploadTaskStore.save(manifest);
    }

    @Override
    public void createRoot(String connectionId, String project, String rootId, String displayName) {
        client(connectionId).createBucket(rootId);
    }

    @Override
    public UploadTaskStatus getUploadStatus(String taskId) {
        UploadTaskStatus s = tasks.get(taskId);
        // Only tasks started by this instance are known here; any other id throws
        // UploadTaskNotFoundException.
        if (s == null) throw new UploadTaskNotFoundException("upload task not found: " + taskId);
        return s;
    }

    @Override
    public void cancelUpload(String taskId) {
        AtomicBoolean flag = cancelFlags.get(taskId);
        // An unknown or finished task id is ignored.
        if (flag != null) flag.set(true);
    }
}
