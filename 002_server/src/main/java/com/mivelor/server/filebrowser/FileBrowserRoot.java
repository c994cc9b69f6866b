/*
 * Identifies one browsable root by id and display name, together with its connection and project,
 * as a mutable bean.
 */
package com.mivelor.server.filebrowser;

/** 文件浏览器根：FS 表、OSS bucket 或本机目录。 */
public class FileBrowserRoot {

    /**
     * The key callers use to refer to this root; stored as given, with no format check.
     */
    private String rootId;
    private String displayName;
    private String connectionId;
    private String project;

    public FileBrowserRoot() {
    }

    /**
     * Sets all four fields; the no-argument constructor leaves them null so setters can fill them.
     */
    public FileBrowserRoot(String rootId, String displayName, String connectionId, String project) {
        this.rootId = rootId;
        this.displayName = displayName;
        this.connectionId = connectionId;
        this.project = project;
    }

    public String getRootId() { return rootId; }
    public void setRootId(String rootId) { this.rootId = rootId; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }
}
