/*
 * Request body that carries a SQL text along with the project it targets and the path and content
 * of its source file. It is a plain bean with no checks, so any field may arrive null.
 */
package com.mivelor.server.dto;

/** SQL to run, with the project and the file it came from. */
public class ExecuteSQLRequest {

    private String sql;
    private String project;
    private String filePath;
    /**
     * Holds the file's whole text as it was sent. Nothing here ties it to sql or to filePath.
     */
    private String fileContent;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
