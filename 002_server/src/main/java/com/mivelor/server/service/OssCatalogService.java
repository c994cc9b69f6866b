/*
 * Builds a one-level catalog tree for an object-storage connection: a root node of type
 * "oss-connection" whose children are "oss-bucket" nodes for the buckets the connection's client
 * lists. The client is fetched from ConnectionService by connection id. When the client reports a
 * default bucket, only that bucket becomes a child. Bucket nodes carry region and creation date in
 * their metadata when present and get no children, so no objects are listed here.
 */
package com.mivelor.server.service;

import com.mivelor.server.dto.CatalogNodeDTO;
import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;
import com.mivelor.server.plugin.objectstorage.ObjectStorageModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * OSS/S3 目录树构建服务。
 *
 * 为对象存储类型连接构建 OSS 目录树：
 * connection → bucket
 */
@Service
public class OssCatalogService {

    private static final Logger log = LoggerFactory.getLogger(OssCatalogService.class);

    private final ConnectionService connectionService;

    public OssCatalogService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * 构建 OSS 连接的 bucket 级目录树。
     * 注意：不递归遍历 objects，避免大量对象导致卡顿。
     *
     * @param connectionId 连接ID
     * @param connectionName 连接名称
     * @return bucket 级目录树
     */
    public CatalogNodeDTO buildOssCatalogTree(String connectionId, String connectionName) {
        // The client is resolved once and used for both the bucket listing and the default-bucket
        // lookup below.
        ObjectStorageClient client = connectionService.getObjectStorageClient(connectionId);

        CatalogNodeDTO root = new CatalogNodeDTO(connectionId, connectionName, "oss-connection");
        root.setChildren(new ArrayList<>());

        List<ObjectStorageModels.BucketInfo> buckets = client.listBuckets();
        // 锁定桶连接：目录树只暴露该桶。未锁定才展示全量。
        String lockedBucket = client.getDefaultBucket();
        for (ObjectStorageModels.BucketInfo b : buckets) {
            // With lockedBucket "a" and a listing of "a" and "b", only "a" becomes a node; if the
            // locked bucket is not in the listing, the root ends with zero children.
            if (lockedBucket != null && !lockedBucket.equals(b.getName())) {
                continue;
            }
            CatalogNodeDTO node = new CatalogNodeDTO(b.getName(), b.getName(), "oss-bucket");
            // The metadata map is created for every bucket node, even when both fields are null,
            // so readers get an empty map rather than null.
            node.setMetadata(new HashMap<>());
            if (b.getRegion() != null) {
                node.getMetadata().put("region", b.getRegion());
            }
            if (b.getCreationDate() != null) {
                node.getMetadata().put("creationDate", b.getCreationDate());
            }
            // bucket 级节点不预加载 children
            root.getChildren().add(node);
        }

        // The logged count is the number of children after the locked-bucket filter, not the raw
        // listing size.
        log.info("Built OSS catalog tree: connectionId={}, buckets={}",
                connectionId, root.getChildren().size());
        return root;
    }
}
