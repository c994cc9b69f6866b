/*
 * Describes a request to upload local paths into a project location named by connection, project,
 * root id and parent path, with an overwrite choice. It is a plain bean whose fields are only
 * stored and returned.
 */
package com.mivelor.server.dto;

import java.util.List;

public class LocalUploadRequest {

    private String connectionId;

    private String project;

    private String rootId;

    private String parentPath;

    /**
     * A primitive, so it is false unless the request sets it.
     */
    private boolean overwrite;

    /**
     * Null when the request gives no paths; the list is stored as passed, not copied.
     */
    private List<String> paths;

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
