/*
 * One entry in a project file tree; children holds nested entries, so the tree is recursive.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DbtTreeNode(
        String name,
        String path,
        String type,
        List<DbtTreeNode> children
) {}
