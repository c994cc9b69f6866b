/*
 * Request bean for creating a sync task: the source, target project and table prefix, the chosen
 * nodes, and separate storage modes for documents, sheets and bitables. Nodes can arrive in two
 * shapes, rich maps or bare ids; the bean keeps both as given and leaves the choice between them
 * to its caller. Nothing is checked or defaulted here, so any field the client omits is null.
 */
package com.mivelor.server.docsync.dto;

import java.util.List;
import java.util.Map;

/**
 * Body of POST /api/v1/docsync/sync-tasks. selectedNodes carries each node's id, token, objToken,
 * nodeType, objType, name and sourceLocation; selectedNodeIds is the bare-id form.
 */
public class SyncConfigRequest {

    /**
     * Meant to hold an id returned by DocSyncRepository.createSource, a random UUID string.
     */
    private String sourceId;
    private String name;
    private String targetProject;
    private String tablePrefix;
    private String mode;
    /**
     * Untyped maps, so every value is an Object and a missing key reads as null.
     */
    private List<Map<String, Object>> selectedNodes;
    /**
     * Either list may be null when the client sends only the other.
     */
    private List<String> selectedNodeIds;
    private String importMode;
    /**
     * Free text with no default; one mode per node kind, alongside sheetStorageMode and
     * bitableStorageMode.
     */
    private String docStorageMode;
    private String sheetStorageMode;
    private String bitableStorageMode;

    public String getSourceId() { return sourceId; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getTargetProject() { return targetProject; }
    public void setTargetProject(String targetProject) { this.targetProject = targetProject; }

    public String getTablePrefix() { return tablePrefix; }
    public void setTablePrefix(String tablePrefix) { this.tablePrefix = tablePrefix; }

    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }

    public List<Map<String, Object>> getSelectedNodes() { return selectedNodes; }
    public void setSelectedNodes(List<Map<String, Object>> selectedNodes) { this.selectedNodes = selectedNodes; }

    public List<String> getSelectedNodeIds() { return selectedNodeIds; }
    public void setSelectedNodeIds(List<String> selectedNodeIds) { this.selectedNodeIds = selectedNodeIds; }

    public String getImportMode() { return importMode; }
    public void setImportMode(String importMode) { this.importMode = importMode; }

    public String getDocStorageMode() { return docStorageMode; }
    public void setDocStorageMode(String docStorageMode) { this.docStorageMode = docStorageMode; }

    public String getSheetStorageMode() { return sheetStorageMode; }
    public void setSheetStorageMode(String sheetStorageMode) { this.sheetStorageMode = sheetStorageMode; }

    public String getBitableStorageMode() { return bitableStorageMode; }
    public void setBitableStorageMode(String bitableStorageMode) { this.bitableStorageMode = bitableStorageMode; }
}
