/*
 * Builds a navigation tree of catalog nodes for a Milvus connection and maps a collection's schema
 * to display columns. buildCatalogTree picks a root database, then either hangs one collection
 * group under it or fans out over every name returned by listDatabases. Each group is filled by
 * listCollections, which runs its listing through client.withDatabase. Failures while loading a
 * level are logged and turned into an error placeholder node instead of escaping, so the caller
 * still receives a tree. getCollectionFields and fieldTypeLabel turn a describeCollection response
 * into ColumnDTO rows, and previewCollection hands off to MilvusQueryService.
 */
package com.mivelor.server.service.milvus;

import com.mivelor.server.dto.CatalogNodeDTO;
import com.mivelor.server.dto.ColumnDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.plugin.vectorstore.VectorStoreClient;
import com.mivelor.server.plugin.vectorstore.builtin.MilvusErrors;

import io.milvus.v2.common.DataType;
import io.milvus.v2.service.collection.request.CreateCollectionReq;
import io.milvus.v2.service.collection.request.DescribeCollectionReq;
import io.milvus.v2.service.collection.response.DescribeCollectionResp;
import io.milvus.v2.service.collection.response.ListCollectionsResp;
import io.milvus.v2.service.database.response.ListDatabasesResp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Milvus 目录服务（Instance → Database → Collection → Fields）。
 */
@Service
public class MilvusCatalogService {

    private static final Logger log = LoggerFactory.getLogger(MilvusCatalogService.class);

    private final MilvusQueryService milvusQueryService;

    public MilvusCatalogService(MilvusQueryService milvusQueryService) {
        this.milvusQueryService = milvusQueryService;
    }

    /**
     * 构建 Milvus 目录树。
     * <p>如果前端已经指定了 database，则树根直接从该 database 开始；
     * 否则使用客户端默认 database，仍为空时从实例（所有 DB）开始。</p>
     * <p>单个节点构建失败不中断整棵树（catching 后放一个错误占位子节点）。</p>
     */
    public CatalogNodeDTO buildCatalogTree(VectorStoreClient client,
                                           String database,
                                           String connectionId) {
        // An explicit non-blank database wins; otherwise the client's default is used. Only a null
        // result labels the root as the instance, while a non-null result, even a blank one,
        // becomes the id suffix and label.
        String dbName = (database != null && !database.isBlank()) ? database : client.getDefaultDatabase();
        CatalogNodeDTO root = new CatalogNodeDTO("database:" + (dbName != null ? dbName : "instance"),
                dbName != null ? dbName : "Milvus 实例", "database");
        root.setIsExpanded(true);
        // Map.of rejects null values, so a null database is stored as an empty string here.
        root.setMetadata(Map.of("dataSourceType", "MILVUS", "database", dbName != null ? dbName : ""));

        try {
            // A null or blank name lists all databases, e.g. database "" with a null default gives
            // root "database:instance" whose children are one node per database.
            if (dbName != null && !dbName.isBlank()) {
                root.setChildren(List.of(buildCollectionGroup(client, dbName)));
            } else {
                root.setChildren(buildDatabaseTree(client));
            }
        } catch (Exception e) {
            // Any failure below the root, including one from listDatabases, replaces all children
            // with a single error node, so nothing partial is kept at this level.
            log.error("Failed to build Milvus catalog tree for database={}", dbName, e);
            root.setChildren(List.of(catalogErrorNode("milvus:error", e)));
        }
        return root;
    }

    /** 多 Database 浏览模式：为每个 Database 构建一个子节点（含集合列表），单库失败不影响其他库。 */
    private List<CatalogNodeDTO> buildDatabaseTree(VectorStoreClient client) {
        List<CatalogNodeDTO> dbNodes = new ArrayList<>();
        ListDatabasesResp dbs = client.getNativeClient().listDatabases();
        // A null name list yields an empty list rather than an exception.
        if (dbs.getDatabaseNames() == null) return dbNodes;
        for (String db : dbs.getDatabaseNames()) {
            CatalogNodeDTO dbNode = new CatalogNodeDTO("database:" + db, db, "database");
            dbNode.setMetadata(Map.of("dataSourceType", "MILVUS", "database", db));
            // The try sits inside the loop so a database that fails to list its collections only
            // has its own children swapped for an error node with id "<db>:error".
            try {
                dbNode.setChildren(List.of(buildCollectionGroup(client, db)));
            } catch (Exception e) {
                log.error("Failed to load collections for database {}", db, e);
                dbNode.setChildren(List.of(catalogErrorNode(db + ":error", e)));
            }
            dbNodes.add(dbNode);
        }
        return dbNodes;
    }

    /** 集合分组节点（"Collections"），所有集合直接挂在这一层。 */
    private CatalogNodeDTO buildCollectionGroup(VectorStoreClient client, String db) {
        List<CatalogNodeDTO> collections = listCollections(client, db);
        CatalogNodeDTO group = new CatalogNodeDTO("table-group:" + db, "Collections", "table-group");
        group.setChildren(collections);
        group.setMetadata(Map.of("dataSourceType", "MILVUS", "database", db));
        return group;
    }

    public List<CatalogNodeDTO> listCollections(VectorStoreClient client, String db) {
        // The native listCollections call runs inside client.withDatabase with db. Each name
        // becomes a leaf node, e.g. db "shop" and collection "items" give id "table:shop:items".
        return client.withDatabase(db, () -> {
            ListCollectionsResp resp = client.getNativeClient().listCollections();
            List<CatalogNodeDTO> nodes = new ArrayList<>();
            if (resp.getCollectionNames() == null) return nodes;
            for (String name : resp.getCollectionNames()) {
                // db may be null because the method is public; null is written as an empty
                // segment, giving "table::items".
                CatalogNodeDTO node = new CatalogNodeDTO("table:" + (db != null ? db : "") + ":" + name, name, "table");
                node.setMetadata(Map.of("dataSourceType", "MILVUS", "database",
                        db != null ? db : "", "tableType", "COLLECTION"));
                nodes.add(node);
            }
            return nodes;
        });
    }

    /**
     * 获取集合的字段列表，映射为前端可直接展示的 ColumnDTO。
     * <p>映射规则：</p>
     * <ul>
     *   <li>primary key 字段追加"主键"标签到 comment</li>
     *   <li>向量字段类型格式: {@code FloatVector(768)}</li>
     *   <li>其他类型直接用 DataType 枚举名</li>
     *   <li>nullable 对主键为 false，对其他字段为 true</li>
     * </ul>
     */
    public List<ColumnDTO> getCollectionFields(VectorStoreClient client, String db, String collection) {
        DescribeCollectionReq.DescribeCollectionReqBuilder<?, ?> builder =
                DescribeCollectionReq.builder()
                        .collectionName(collection);
        // Only a non-blank db is set on the request; otherwise the database name is left off.
        if (db != null && !db.isBlank()) {
            builder.databaseName(db);
        }
        DescribeCollectionResp resp;
        try {
            resp = client.getNativeClient().describeCollection(builder.build());
        } catch (Exception e) {
            // Any SDK failure is logged and rethrown unchecked with the MilvusErrors.friendly
            // message, keeping the original exception as the cause.
            log.error("Failed to describe Milvus collection {}.{}", db, collection, e);
            throw new RuntimeException(MilvusErrors.friendly(e), e);
        }
        List<ColumnDTO> columns = new ArrayList<>();
        // A response without a schema gives an empty column list.
        if (resp.getCollectionSchema() == null) return columns;
        for (CreateCollectionReq.FieldSchema f : resp.getCollectionSchema().getFieldSchemaList()) {
            ColumnDTO col = new ColumnDTO();
            col.setName(f.getName());
            col.setType(fieldTypeLabel(f));
            StringBuilder comment = new StringBuilder();
            // The primary key marker comes first, then the description; trim drops the trailing
            // space when there is no description, e.g. a key field described as "row id" gives "主键
            // row id", and without a description just "主键".
            if (Boolean.TRUE.equals(f.getIsPrimaryKey())) comment.append("主键 ");
            if (f.getDescription() != null && !f.getDescription().isBlank()) comment.append(f.getDescription());
            col.setComment(comment.toString().trim());
            // Nullability here comes only from the primary key flag, not from any nullable setting
            // on the field.
            col.setNullable(!Boolean.TRUE.equals(f.getIsPrimaryKey()));
            columns.add(col);
        }
        return columns;
    }

    /**
     * 把 Milvus FieldSchema 映射为一个可读字符串标签。
     * <ul>
     *   <li>浮点向量字段显示维度：{@code FloatVector(768)}</li>
     *   <li>VarChar 带上长度：{@code VarChar(256)}</li>
     *   <li>其他用 DataType 枚举名：{@code Int64}</li>
     * </ul>
     */
    static String fieldTypeLabel(CreateCollectionReq.FieldSchema f) {
        DataType dt = f.getDataType();
        if (dt == null) return "UNKNOWN";
        // Only the three float vector kinds carry a dimension, and a missing one prints as 0, e.g.
        // FloatVector with dimension 768 gives "FloatVector(768)".
        if (dt == DataType.FloatVector || dt == DataType.Float16Vector || dt == DataType.BFloat16Vector) {
            return dt.name() + "(" + (f.getDimension() != null ? f.getDimension() : 0) + ")";
        }
        // A VarChar without a max length falls through to the bare enum name "VarChar".
        if (dt == DataType.VarChar && f.getMaxLength() != null) {
            return "VarChar(" + f.getMaxLength() + ")";
        }
        return dt.name();
    }

    public QueryResultDTO previewCollection(VectorStoreClient client, String db, String collection, int limit) {
        // Delegates to MilvusQueryService, passing "catalog" as the first argument.
        return milvusQueryService.previewCollection("catalog", client, db, collection, limit);
    }

    /** 构造目录错误占位节点。 */
    private static CatalogNodeDTO catalogErrorNode(String id, Exception e) {
        // The error node reuses the table-group type with an empty child list, and its label
        // carries the friendly message.
        CatalogNodeDTO node = new CatalogNodeDTO(id, "加载失败: " + friendlyCatalogError(e), "table-group");
        node.setChildren(List.of());
        return node;
    }

    /** 抽取并友好化目录加载失败信息（用于错误占位节点的标题）。 */
    static String friendlyCatalogError(Exception e) {
        return MilvusErrors.friendly(e);
    }
}
