/*
 * Plain mutable node of the catalog tree, filled through setters or the three-argument constructor
 * and nested through its children list to form the tree. Each node holds an identifier, display
 * name and type string, plus an open-ended metadata map for anything else a node kind needs.
 */
package com.mivelor.server.dto;

import java.util.List;
import java.util.Map;

/** A node of the catalog tree: project, schema, database, table group, table, bucket or a load-more marker. */
public class CatalogNodeDTO {

    /**
     * Nothing here checks that the id is unique within the tree.
     */
    private String id;
    private String name;
    private String type;
    /**
     * Null until set; the three-argument constructor leaves it null, as it does metadata and
     * isExpanded.
     */
    private List<CatalogNodeDTO> children;
    private Map<String, Object> metadata;
    /**
     * A Boolean rather than a boolean, so a node can leave the expanded state unset (null) instead
     * of reporting false.
     */
    private Boolean isExpanded;

    public CatalogNodeDTO() {
    }

    /**
     * Builds a leaf without children, metadata or an expanded flag; callers that need those must
     * call the setters.
     */
    public CatalogNodeDTO(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<CatalogNodeDTO> getChildren() {
        return children;
    }

    /**
     * Stores the list reference as given, so later changes to that list show through this node.
     */
    public void setChildren(List<CatalogNodeDTO> children) {
        this.children = children;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public Boolean getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(Boolean isExpanded) {
        this.isExpanded = isExpanded;
    }
}
