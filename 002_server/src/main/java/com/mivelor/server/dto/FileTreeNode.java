/*
 * Node of a recursive tree: each node has a name, a path and a type string, and a node may hold
 * child nodes of the same class. The four-argument constructor leaves size and lastModified null,
 * while the six-argument one sets them. The only logic is isFile, which is kept out of JSON
 * output.
 */
package com.mivelor.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/** A file or folder of the SQL directory; size and lastModified are set for files. */
public class FileTreeNode {

    private String name;
    private String path;
    private String type;
    /**
     * May be null, for example on a node built with null children. Code that walks the tree should
     * check it before descending.
     */
    private List<FileTreeNode> children;
    private Long size;
    private Long lastModified;

    public FileTreeNode() {
    }

    public FileTreeNode(String name, String path, String type, List<FileTreeNode> children) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.children = children;
    }

    public FileTreeNode(String name, String path, String type, List<FileTreeNode> children, Long size, Long lastModified) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.children = children;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<FileTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<FileTreeNode> children) {
        this.children = children;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * JsonIgnore keeps this derived flag out of serialized output, so only type appears.
     */
    @JsonIgnore
    public boolean isFile() {
        // Calls equals on the literal "file", so a null type gives false instead of throwing. Any
        // other type value counts as not a file.
        return "file".equals(type);
    }
}
