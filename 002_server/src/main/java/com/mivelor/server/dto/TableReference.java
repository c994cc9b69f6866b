/*
 * Records one table in use: its project and name, the fields read, a partition range as text, and
 * a comment. It is a plain bean with no checks.
 */
package com.mivelor.server.dto;

import java.util.List;

/** A table read during an agent conversation. */
public class TableReference {

    private String project;
    private String name;
    /**
     * A list of field names. It is null when never set, and nothing checks that the names exist in
     * the table.
     */
    private List<String> fields;
    /**
     * Kept as one string, so its format is whatever the caller supplies.
     */
    private String partitionRange;
    private String comment;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getPartitionRange() {
        return partitionRange;
    }

    public void setPartitionRange(String partitionRange) {
        this.partitionRange = partitionRange;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
