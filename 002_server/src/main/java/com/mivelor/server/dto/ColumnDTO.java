/*
 * Mutable description of one table column: name, type text, comment, partition flag and an
 * optional nullable flag. Callers either use the four-argument constructor or fill the fields
 * through setters.
 */
package com.mivelor.server.dto;

/** A table column; partition is true for partition columns. */
public class ColumnDTO {

    private String name;
    private String type;
    private String comment;
    /**
     * A primitive, so a column built with the no-argument constructor is a non-partition column
     * unless set otherwise.
     */
    private boolean partition;
    /**
     * Boxed so that null can mean the nullability was not given; the four-argument constructor
     * always leaves it null.
     */
    private Boolean nullable;

    public ColumnDTO() {
    }

    public ColumnDTO(String name, String type, String comment, boolean partition) {
        this.name = name;
        this.type = type;
        this.comment = comment;
        this.partition = partition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isPartition() {
        return partition;
    }

    public void setPartition(boolean partition) {
        this.partition = partition;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }
}
