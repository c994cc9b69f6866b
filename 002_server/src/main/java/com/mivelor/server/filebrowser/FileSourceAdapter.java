/*
 * Declares the operations a file browser backend must provide: listing roots and entries, reading
 * entry metadata and blob references, creating, renaming and deleting entries, and running uploads
 * tracked by a task id. Two overloads have default bodies that drop their extra argument and call
 * the shorter form, so a backend overrides them only to honor visibility options or overwrite. The
 * nested types carry listing options, per-file upload input and an error that reports a descendant
 * count.
 */
package com.mivelor.server.filebrowser;

import java.nio.file.Path;
import java.util.List;

/**
 * 文件源适配器接口：file browser 对各存储来源的统一操作契约。
 */
public interface FileSourceAdapter {

    /**
     * 列出当前 scope 下可见的 root。
     */
    List<FileBrowserRoot> listRoots(String connectionId, String project);

    /**
     * 列出 root 下指定 path 的直接子项。
     * @param rootId 由 {@link #listRoots} 返回
     * @param path 相对 root 的目录路径
     * @param cursorEntryType 光标的 entryType
     * @param cursorName 光标的 name
     */
    ListEntriesResponse listEntries(String connectionId, String project, String rootId,
                                    String path, String cursorEntryType, String cursorName, int limit);

    /**
     * 列出条目并应用可见性选项。
     *
     * <p>默认实现忽略 options，委托到不带 options 的版本。</p>
     */
    default ListEntriesResponse listEntries(String connectionId, String project, String rootId,
                                            String path, String cursorEntryType, String cursorName,
                                            int limit, ListEntriesOptions options) {
        // options are dropped here, so a backend that does not override this overload lists
        // entries as if no options were given.
        return listEntries(connectionId, project, rootId, path, cursorEntryType, cursorName, limit);
    }

    /** 查询条目 metadata。 */
    FileBrowserEntry getEntry(String connectionId, String project, String rootId, String path);

    /**
     * 将 entry 解析为 blobRef 信息。
     */
    BlobRefInfo resolveBlobRef(String connectionId, String project, String rootId, String path);

    /** 创建目录。 */
    void createDirectory(String connectionId, String project, String rootId, String path);

    /** 重命名条目。 */
    void renameEntry(String connectionId, String project, String rootId, String path,
                     String newName, long expectedVersion);

    /** 删除条目。 */
    void deleteEntry(String connectionId, String project, String rootId, String path,
                     long expectedVersion);

    /**
     * 上传多个文件到目标位置。
     * @return 上传任务 id
     */
    String uploadEntries(String connectionId, String project, String rootId, String targetPath,
                         List<UploadFileInfo> files);

    /**
     * 上传多个文件，overwrite 指定是否覆盖已存在文件。
     * 默认实现忽略 overwrite，委托到不带 overwrite 的版本。
     */
    default String uploadEntries(String connectionId, String project, String rootId, String targetPath,
                                 List<UploadFileInfo> files, boolean overwrite) {
        // Without an override, overwrite is ignored and the plain upload decides what happens to
        // files that already exist.
        return uploadEntries(connectionId, project, rootId, targetPath, files);
    }

    /** 创建 root。 */
    void createRoot(String connectionId, String project, String rootId, String displayName);

    /** 查询上传任务状态。 */
    UploadTaskStatus getUploadStatus(String taskId);

    /** 取消上传任务。默认 no-op。 */
    default void cancelUpload(String taskId) {
    }

    /**
     * 列表可见性选项。
     */
    record ListEntriesOptions(boolean showHidden, boolean showSystemFolders) {
        /** 默认：隐藏文件与系统目录均不显示。 */
        public static ListEntriesOptions defaults() {
            return new ListEntriesOptions(false, false);
        }

        /** 是否为默认选项。 */
        public boolean isDefault() {
            // True exactly when both flags are false, the same values defaults() builds.
            return !showHidden && !showSystemFolders;
        }
    }

    /**
     * 单文件上传信息。
     *
     * <p>{@code deleteSourceAfterUpload} 标志上传后是否删除源文件。</p>
     */
    class UploadFileInfo {
        /** 源文件路径。 */
        private final Path tempFilePath;
        /** 相对上传目标目录的路径，如 {@code foo.txt} 或 {@code photo/cat.jpg}。 */
        private final String relativePath;
        /** 原始文件名（含扩展名）。 */
        private final String originalName;
        private final String mimeType;
        private final long fileSize;
        /**
         * Read through isDeleteSourceAfterUpload; this class itself never deletes the file at
         * tempFilePath.
         */
        private final boolean deleteSourceAfterUpload;

        /** 兼容构造器：默认 deleteSourceAfterUpload=true。 */
        public UploadFileInfo(Path tempFilePath, String relativePath, String originalName, String mimeType, long fileSize) {
            this(tempFilePath, relativePath, originalName, mimeType, fileSize, true);
        }

        /**
         * No argument is checked here; the Path and strings are stored as passed, and since every
         * field is final, an instance never changes after construction.
         */
        public UploadFileInfo(Path tempFilePath, String relativePath, String originalName, String mimeType, long fileSize, boolean deleteSourceAfterUpload) {
            this.tempFilePath = tempFilePath;
            this.relativePath = relativePath;
            this.originalName = originalName;
            this.mimeType = mimeType;
            this.fileSize = fileSize;
            this.deleteSourceAfterUpload = deleteSourceAfterUpload;
        }

        public Path getTempFilePath() { return tempFilePath; }
        public String getRelativePath() { return relativePath; }
        public String getOriginalName() { return originalName; }
        public String getMimeType() { return mimeType; }
        public long getFileSize() { return fileSize; }
        public boolean isDeleteSourceAfterUpload() { return deleteSourceAfterUpload; }
    }

    /**
     * 目录下的子项数量超过上限。
     */
    class TooManyDescendantsException extends RuntimeException {
        /**
         * Count given by the thrower; getCount exposes it next to the message.
         */
        private final long count;

        public TooManyDescendantsException(long count, String message) {
            super(message);
            this.count = count;
        }

        public long getCount() { return count; }
    }
}
