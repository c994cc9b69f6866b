/*
 * Mutable bean for one node in the document browser. Every field is set on its own by whoever
 * builds the listing, and none is validated or derived here, so any field the builder skips stays
 * null and hasChildren stays false.
 */
package com.mivelor.server.docsync.dto;

/**
 * One node of a browsed document tree (drive folder or file, wiki space or node). id carries a
 * prefix that tells the browse call how to expand it; token is the platform's own id.
 */
public class DocNodeDto {

    private String id;
    private String name;
    private String token;
    /**
     * Kept separate from token and nodeType; the selectedNodes maps of SyncConfigRequest carry the
     * same names, so a client can echo a node back when creating a sync task.
     */
    private String objToken;
    private String objType;
    private String nodeType;
    private String parentId;
    private String spaceId;
    /**
     * Primitive, so it is false unless set; the isHasChildren getter exposes it as the bean
     * property hasChildren.
     */
    private boolean hasChildren;
    private String url;
    private String owner;
    private String updateTime;
    /**
     * Free text here, as is syncStatus; no set of values is enforced by this class.
     */
    private String permissionStatus;
    private String syncStatus;
    /**
     * Carried through to SyncConfigRequest's selectedNodes as sourceLocation.
     */
    private String sourceLocation;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public String getObjToken() { return objToken; }
    public void setObjToken(String objToken) { this.objToken = objToken; }

    public String getObjType() { return objType; }
    public void setObjType(String objType) { this.objType = objType; }

    public String getNodeType() { return nodeType; }
    public void setNodeType(String nodeType) { this.nodeType = nodeType; }

    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }

    public String getSpaceId() { return spaceId; }
    public void setSpaceId(String spaceId) { this.spaceId = spaceId; }

    public boolean isHasChildren() { return hasChildren; }
    public void setHasChildren(boolean hasChildren) { this.hasChildren = hasChildren; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }

    public String getUpdateTime() { return updateTime; }
    public void setUpdateTime(String updateTime) { this.updateTime = updateTime; }

    public String getPermissionStatus() { return permissionStatus; }
    public void setPermissionStatus(String permissionStatus) { this.permissionStatus = permissionStatus; }

    public String getSyncStatus() { return syncStatus; }
    public void setSyncStatus(String syncStatus) { this.syncStatus = syncStatus; }

    public String getSourceLocation() { return sourceLocation; }
    public void setSourceLocation(String sourceLocation) { this.sourceLocation = sourceLocation; }
}
