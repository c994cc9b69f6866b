/*
 * Describes a project by name, owner, status and comment. It is built either with the empty
 * constructor and setters, or through the static factory of, which only calls the four-argument
 * constructor.
 */
package com.mivelor.server.dto;

/** A project that a connection can reach. */
public class ProjectResponse {

    private String name;
    private String owner;
    private String status;
    private String comment;

    /**
     * Frameworks that create the bean empty and then fill it through setters need this
     * constructor.
     */
    public ProjectResponse() {
    }

    public ProjectResponse(String name, String owner, String status, String comment) {
        this.name = name;
        this.owner = owner;
        this.status = status;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Takes its arguments in the same order as the constructor: name, owner, status, comment.
     * Passing two of these strings in swapped order still compiles.
     */
    public static ProjectResponse of(String name, String owner, String status, String comment) {
        return new ProjectResponse(name, owner, status, comment);
    }
}
