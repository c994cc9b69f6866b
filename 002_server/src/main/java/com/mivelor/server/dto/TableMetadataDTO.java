/*
 * Flat holder for one table's metadata: basic facts such as name, owner, type, size, record count
 * and lifecycle; flags for views, external, transactional and archived tables; and an extended
 * group of storage, delta, tag and schema details. Most values are strings, primitives or boxed
 * numbers, while clusterInfo and shard hold objects of the imported ODPS SDK as given. The nested
 * TableACLDTO lists access entries, each with a principal, a type and its privileges, and does not
 * depend on the outer fields.
 */
package com.mivelor.server.dto;

import com.aliyun.odps.Shard;
import com.aliyun.odps.Table;
import java.util.List;
import java.util.Map;

/** A table's metadata; the extended part (storage, delta, tags) is filled only on request. */
public class TableMetadataDTO {

    private String name;
    private String owner;
    private String comment;
    private String tableType;
    /**
     * Primitive long, so a size that was never set reads 0 and cannot be told apart from a real
     * zero. Compare the boxed physicalSize, which can be null.
     */
    private long size;
    /**
     * Same rule as size: it reads 0 when unset.
     */
    private long recordNum;
    /**
     * Primitive int, so an unset lifecycle reads 0 rather than null.
     */
    private int lifecycle;
    /**
     * Times are kept as strings in whatever format the filling code chose. Nothing here parses,
     * orders or compares them.
     */
    private String createdTime;
    private String lastModifiedTime;
    /**
     * The view, external, materialized-view and transactional flags are separate booleans. Nothing
     * here stops contradictory combinations, and each reads false when unset.
     */
    private boolean virtualView;
    private boolean externalTable;
    private boolean materializedView;
    /**
     * Set separately from materializedView, and it reads false when unset.
     */
    private boolean materializedViewOutdated;
    private boolean transactional;
    private boolean archived;
    /**
     * The boxed numbers from here on can be null. Auto-unboxing a null fileNum, physicalSize,
     * hubLifecycle or acidDataRetainHours into a primitive throws NullPointerException, so check
     * first.
     */
    private Long fileNum;
    private Long physicalSize;
    private String lastMetaModifiedTime;
    private Integer hubLifecycle;
    private String tableId;
    /**
     * Nothing here ties viewText to virtualView. It stays null unless the filling code sets it.
     */
    private String viewText;
    /**
     * Holds the SDK's ClusterInfo object itself rather than its fields copied out, so how this
     * bean serializes depends on how that class exposes its properties.
     */
    private Table.ClusterInfo clusterInfo;
    /**
     * Likewise holds a Shard object from the SDK as given.
     */
    private Shard shard;
    private String storageHandler;
    private String location;
    /**
     * The fields ending in Raw keep values in a source form: resources as one string, SerDe
     * properties as a string map, and tags as a map of maps.
     */
    private String resourcesRaw;
    private Map<String, String> serDePropertiesRaw;
    /**
     * Each outer key maps to its own string-to-string map. Either level may be empty, and the
     * whole field is null when it was never set.
     */
    private Map<String, Map<String, String>> tagsRaw;
    private String tableLabel;
    private String cryptoAlgoName;
    /**
     * deltaTable and partitioned are primitives, so they read false when not filled, including
     * when the extended part was not requested.
     */
    private boolean deltaTable;
    private boolean partitioned;
    /**
     * Null when never set, which is distinct from an empty list that a caller may pass in.
     */
    private List<String> primaryKey;
    /**
     * Boxed, so a table without this value keeps null rather than 0.
     */
    private Integer acidDataRetainHours;
    private String schemaVersion;
    private String lastDataAccessTime;
    private String storageTier;
    /**
     * Stored as given. Nothing in this class computes or validates it.
     */
    private String inferredTableFormat;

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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getRecordNum() {
        return recordNum;
    }

    public void setRecordNum(long recordNum) {
        this.recordNum = recordNum;
    }

    public int getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(int lifecycle) {
        this.lifecycle = lifecycle;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public boolean isVirtualView() {
        return virtualView;
    }

    public void setVirtualView(boolean virtualView) {
        this.virtualView = virtualView;
    }

    public boolean isExternalTable() {
        return externalTable;
    }

    public void setExternalTable(boolean externalTable) {
        this.externalTable = externalTable;
    }

    public boolean isMaterializedView() {
        return materializedView;
    }

    public void setMaterializedView(boolean materializedView) {
        this.materializedView = materializedView;
    }

    public boolean isMaterializedViewOutdated() {
        return materializedViewOutdated;
    }

    public void setMaterializedViewOutdated(boolean materializedViewOutdated) {
        this.materializedViewOutdated = materializedViewOutdated;
    }

    public boolean isTransactional() {
        return transactional;
    }

    public void setTransactional(boolean transactional) {
        this.transactional = transactional;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Long getFileNum() {
        return fileNum;
    }

    public void setFileNum(Long fileNum) {
        this.fileNum = fileNum;
    }

    public Long getPhysicalSize() {
        return physicalSize;
    }

    public void setPhysicalSize(Long physicalSize) {
        this.physicalSize = physicalSize;
    }

    public String getLastMetaModifiedTime() {
        return lastMetaModifiedTime;
    }

    public void setLastMetaModifiedTime(String lastMetaModifiedTime) {
        this.lastMetaModifiedTime = lastMetaModifiedTime;
    }

    public Integer getHubLifecycle() {
        return hubLifecycle;
    }

    public void setHubLifecycle(Integer hubLifecycle) {
        this.hubLifecycle = hubLifecycle;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getViewText() {
        return viewText;
    }

    public void setViewText(String viewText) {
        this.viewText = viewText;
    }

    public Table.ClusterInfo getClusterInfo() {
        return clusterInfo;
    }

    public void setClusterInfo(Table.ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public Shard getShard() {
        return shard;
    }

    public void setShard(Shard shard) {
        this.shard = shard;
    }

    public String getStorageHandler() {
        return storageHandler;
    }

    public void setStorageHandler(String storageHandler) {
        this.storageHandler = storageHandler;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getResourcesRaw() {
        return resourcesRaw;
    }

    public void setResourcesRaw(String resourcesRaw) {
        this.resourcesRaw = resourcesRaw;
    }

    public Map<String, String> getSerDePropertiesRaw() {
        return serDePropertiesRaw;
    }

    public void setSerDePropertiesRaw(Map<String, String> serDePropertiesRaw) {
        this.serDePropertiesRaw = serDePropertiesRaw;
    }

    public Map<String, Map<String, String>> getTagsRaw() {
        return tagsRaw;
    }

    public void setTagsRaw(Map<String, Map<String, String>> tagsRaw) {
        this.tagsRaw = tagsRaw;
    }

    public String getTableLabel() {
        return tableLabel;
    }

    public void setTableLabel(String tableLabel) {
        this.tableLabel = tableLabel;
    }

    public String getCryptoAlgoName() {
        return cryptoAlgoName;
    }

    public void setCryptoAlgoName(String cryptoAlgoName) {
        this.cryptoAlgoName = cryptoAlgoName;
    }

    public boolean isDeltaTable() {
        return deltaTable;
    }

    public void setDeltaTable(boolean deltaTable) {
        this.deltaTable = deltaTable;
    }

    public boolean isPartitioned() {
        return partitioned;
    }

    public void setPartitioned(boolean partitioned) {
        this.partitioned = partitioned;
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(List<String> primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Integer getAcidDataRetainHours() {
        return acidDataRetainHours;
    }

    public void setAcidDataRetainHours(Integer acidDataRetainHours) {
        this.acidDataRetainHours = acidDataRetainHours;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getLastDataAccessTime() {
        return lastDataAccessTime;
    }

    public void setLastDataAccessTime(String lastDataAccessTime) {
        this.lastDataAccessTime = lastDataAccessTime;
    }

    public String getStorageTier() {
        return storageTier;
    }

    public void setStorageTier(String storageTier) {
        this.storageTier = storageTier;
    }

    public String getInferredTableFormat() {
        return inferredTableFormat;
    }

    public void setInferredTableFormat(String inferredTableFormat) {
        this.inferredTableFormat = inferredTableFormat;
    }

    /**
     * Access-control list for a table, kept apart from the metadata fields. entries is null until
     * it is set and may be empty.
     */
    public static class TableACLDTO {

        private List<ACLEntry> entries;

        /**
         * With the empty constructor and setEntries, frameworks can build the object in two steps.
         */
        public TableACLDTO() {
        }

        public TableACLDTO(List<ACLEntry> entries) {
            this.entries = entries;
        }

        public List<ACLEntry> getEntries() {
            return entries;
        }

        /**
         * Stores the list reference itself, so later changes a caller makes to that list show
         * through getEntries.
         */
        public void setEntries(List<ACLEntry> entries) {
            this.entries = entries;
        }

        /**
         * One grant: a principal string, a type string and a list of privilege names.
         */
        public static class ACLEntry {

            private String principal;
            private String type;
            private List<String> privileges;

            public ACLEntry() {
            }

            /**
             * Keeps the privileges list reference as passed in, so changes a caller makes to it
             * later are visible here.
             */
            public ACLEntry(String principal, String type, List<String> privileges) {
                this.principal = principal;
                this.type = type;
                this.privileges = privileges;
            }

            public String getPrincipal() {
                return principal;
            }

            public void setPrincipal(String principal) {
                this.principal = principal;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public List<String> getPrivileges() {
                return privileges;
            }

            public void setPrivileges(List<String> privileges) {
                this.privileges = privileges;
            }
        }
    }
}
