/*
 * Mutable bean holding an upload's target (connection, project, root, parent path, overwrite flag)
 * and the entries that map each multipart file's position to its relative path under the parent.
 */
package com.mivelor.server.filebrowser;

import java.util.List;

/** /upload 的 manifest 部分：目标位置与 multipart 文件序号到相对路径的映射。 */
public class UploadManifest {

    private String connectionId;
    private String project;
    private String rootId;
    private String parentPath;
    /**
     * Defaults to false when the source omits it.
     */
    private boolean overwrite;
    /**
     * Stays null when the source gives no entries; nothing here checks indexes for range or
     * duplicates.
     */
    private List<ManifestEntry> entries;

    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }
    public String getRootId() { return rootId; }
    public void setRootId(String rootId) { this.rootId = rootId; }
    public String getParentPath() { return parentPath; }
    public void setParentPath(String parentPath) { this.parentPath = parentPath; }
    public boolean isOverwrite() { return overwrite; }
    public void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }
    public List<ManifestEntry> getEntries() { return entries; }
    public void setEntries(List<ManifestEntry> entries) { this.entries = entries; }

    /** files[index] 上传到 parentPath/relativePath。 */
    public static class ManifestEntry {
        /**
         * Defaults to 0 when unset, so a missing index points at the first file.
         */
        private int index;
        private String relativePath;

        public int getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }
        public String getRelativePath() { return relativePath; }
        public void setRelativePath(String relativePath) { this.relativePath = relativePath; }
    }
}
