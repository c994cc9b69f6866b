/*
 * Plain mutable holder for one extracted SQL statement: its source-file stamp, derived search
 * fields and rewrite hint, filled through setters by the extractor.
 */
package com.mivelor.server.agent.sqlknowledge;

import java.util.List;

/** One SQL statement taken from a file of the SQL folder, as stored in the snippet index. */
public class SqlSnippetModel {

    /**
     * Name-based UUID of file path plus snippet order, so re-extracting an unchanged file
     * reproduces the same ids.
     */
    private String id;
    private String filePath;
    /**
     * Modification time and size of the source file as passed to the extractor, copied onto every
     * snippet of that file.
     */
    private long fileMtime;
    private long fileSize;
    /**
     * First comment line above the statement, or the file name, with a " #n" suffix for statements
     * after the first.
     */
    private String snippetName;
    /**
     * Remaining comment lines, each stripped and joined with newlines; empty string when there are
     * none.
     */
    private String description;
    private String sqlText;
    /**
     * Distinct names following FROM, JOIN, INTO, UPDATE or TABLE, in first-seen order.
     */
    private List<String> tables;
    /**
     * Distinct lowercase words of at least two characters taken from name, description and file
     * name, minus common SQL words.
     */
    private List<String> keywords;
    private List<String> partitionFields;
    /**
     * True when any quoted 8-digit or yyyy-MM-dd literal appears, even if no column comparison was
     * found.
     */
    private boolean hasDateLiteral;
    /** Partition column whose date literal may be rewritten (e.g. {@code ds}); null when none. */
    private String rewritePolicy;
    /**
     * Zero-based position among the file's non-empty statements.
     */
    private int snippetOrder;
    /**
     * Epoch milliseconds at extraction time.
     */
    private long updatedAt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public long getFileMtime() { return fileMtime; }
    public void setFileMtime(long fileMtime) { this.fileMtime = fileMtime; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public String getSnippetName() { return snippetName; }
    public void setSnippetName(String snippetName) { this.snippetName = snippetName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSqlText() { return sqlText; }
    public void setSqlText(String sqlText) { this.sqlText = sqlText; }
    public List<String> getTables() { return tables; }
    public void setTables(List<String> tables) { this.tables = tables; }
    public List<String> getKeywords() { return keywords; }
    public void setKeywords(List<String> keywords) { this.keywords = keywords; }
    public List<String> getPartitionFields() { return partitionFields; }
    public void setPartitionFields(List<String> partitionFields) { this.partitionFields = partitionFields; }
    public boolean isHasDateLiteral() { return hasDateLiteral; }
    public void setHasDateLiteral(boolean hasDateLiteral) { this.hasDateLiteral = hasDateLiteral; }
    public String getRewritePolicy() { return rewritePolicy; }
    public void setRewritePolicy(String rewritePolicy) { this.rewritePolicy = rewritePolicy; }
    public int getSnippetOrder() { return snippetOrder; }
    public void setSnippetOrder(int snippetOrder) { this.snippetOrder = snippetOrder; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
