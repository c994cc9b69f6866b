/*
 * Static helpers that turn Milvus SDK schemas and search or query responses into QueryResultDTO
 * tables for display. columnType gives each field a canonical type name, columnsFromSchema and
 * pkColumnFromSchema build column descriptors from a collection schema, and fromSearch and
 * fromQuery fill rows whose field values pass through cellValue. Both row builders stop adding
 * rows at maxRows but keep counting, and report the full count only when rows were dropped.
 * statusResult builds a one-row table for operations that return a message instead of data, and no
 * state is kept between calls.
 */
package com.mivelor.server.service.milvus;

import com.google.gson.JsonElement;
import com.mivelor.server.dto.QueryResultDTO;

import io.milvus.v2.common.DataType;
import io.milvus.v2.service.collection.request.CreateCollectionReq;
import io.milvus.v2.service.vector.response.QueryResp;
import io.milvus.v2.service.vector.response.SearchResp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Milvus 结果集映射工具：把各种 SDK 返回值转成前端友好的
 * {@link QueryResultDTO}。包括：
 * <ul>
 *   <li>向量搜索返回（{@link SearchResp.SearchResult} 列表）</li>
 *   <li>查询返回（{@link QueryResp.QueryResult} 列表）</li>
 *   <li>Schema 映射成 ColumnInfo（含向量字段精确维度）</li>
 *   <li>统一状态消息</li>
 * </ul>
 */
public final class MilvusResultMapper {

    private MilvusResultMapper() {
        // 工具类，不实例化
    }

    /**
     * Milvus DataType → MaxQuery 展示类型名。
     * 浮点向量字段格式为 {@code VECTOR(FLOAT,dim)}。
     */
    public static String columnType(DataType dataType, Integer dimension) {
        // A null data type is shown as STRING rather than failing.
        if (dataType == null) return "STRING";
        switch (dataType) {
            case Bool: return "BOOLEAN";
            // All three small integer widths collapse to INT; only Int64 maps to BIGINT.
            case Int8: case Int16: case Int32: return "INT";
            case Int64: return "BIGINT";
            case Float: return "FLOAT";
            case Double: return "DOUBLE";
            case VarChar: case String: return "STRING";
            // JSON and Array values are displayed as text, matching cellValue, which turns a
            // JsonElement into its JSON string.
            case JSON: case Array: return "STRING";
            case FloatVector: case Float16Vector: case BFloat16Vector:
                // The dimension is embedded in the type, e.g. FloatVector of dimension 128 gives
                // "VECTOR(FLOAT,128)"; a null dimension gives 0.
                return "VECTOR(FLOAT," + (dimension != null ? dimension : 0) + ")";
            case BinaryVector: case SparseFloatVector: case Int8Vector:
                // Other vector kinds get no VECTOR type and show as STRING.
                return "STRING";
            default: return "STRING";
        }
    }

    /** 对单元格值做 JSON 安全化。Long → String 防精度丢失；JsonElement → 字符串；byte[] → 摘要。 */
    public static Object cellValue(Object value) {
        if (value == null) return null;
        if (value instanceof Long || value instanceof BigInteger) {
            // 64-bit integers are sent as text because JSON numbers read as doubles lose precision
            // above 2^53, e.g. 9007199254740993L becomes "9007199254740993".
            return String.valueOf(value);
        }
        if (value instanceof JsonElement je) {
            return je.toString();
        }
        if (value instanceof byte[] bytes) {
            // Raw bytes are replaced by a size summary, e.g. a 16-byte array becomes "[BLOB:16
            // bytes]"; the content itself is not included.
            return "[BLOB:" + bytes.length + " bytes]";
        }
        return value;
    }

    /**
     * 从 Schema 构造 columns 列表。
     * 可以通过 {@code onlyFields} 指定只保留的字段。
     */
    public static List<QueryResultDTO.ColumnInfo> columnsFromSchema(
            CreateCollectionReq.CollectionSchema schema,
            List<String> onlyFields) {
        List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
        if (schema == null) return columns;
        for (CreateCollectionReq.FieldSchema f : schema.getFieldSchemaList()) {
            // A null or empty onlyFields keeps every field; otherwise the output follows schema
            // order, not the order of onlyFields.
            if (onlyFields != null && !onlyFields.isEmpty() && !onlyFields.contains(f.getName())) {
                continue;
            }
            QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
            col.setName(f.getName());
            String canonical = columnType(f.getDataType(), f.getDimension());
            col.setType(canonical);
            boolean isVector = canonical.startsWith("VECTOR(");
            // odpsType keeps the VECTOR form for float vectors and otherwise the SDK enum name,
            // e.g. an Int64 field gets type BIGINT and odpsType "Int64".
            col.setOdpsType(isVector ? canonical : (f.getDataType() != null ? f.getDataType().name() : "STRING"));
            columns.add(col);
        }
        return columns;
    }

    /**
     * 从 Schema 构造主键展示列。
     * 返回 null 表示未找到主键字段。
     */
    public static QueryResultDTO.ColumnInfo pkColumnFromSchema(
            CreateCollectionReq.CollectionSchema schema, String pkName) {
        if (schema == null) return null;
        for (CreateCollectionReq.FieldSchema f : schema.getFieldSchemaList()) {
            // A field matches if it is flagged as primary key or is named pkName, and the first
            // match in schema order is returned.
            boolean isPk = Boolean.TRUE.equals(f.getIsPrimaryKey()) ||
                    (pkName != null && pkName.equals(f.getName()));
            if (isPk) {
                QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
                col.setName(f.getName());
                String canonical = columnType(f.getDataType(), f.getDimension());
                col.setType(canonical);
                col.setOdpsType(canonical.startsWith("VECTOR(") ? canonical :
                        (f.getDataType() != null ? f.getDataType().name() : "STRING"));
                return col;
            }
        }
        return null;
    }

    /**
     * 把 Milvus {@link SearchResp.SearchResult} 列表映射成结果表格。
     * <p>列顺序：<b>[主键, score, displayColumns 中除主键外的各列]</b>。</p>
     * <p>{@code pkColumn} 非 null 时用作 columns[0]，否则使用名为 {@code id} 的字符串列。</p>
     * <p>多个查询向量时每行额外带 {@code queryIndex} 值标记对应第几个查询向量。</p>
     */
    public static QueryResultDTO fromSearch(List<List<SearchResp.SearchResult>> searchResults,
                                            List<QueryResultDTO.ColumnInfo> displayColumns,
                                            QueryResultDTO.ColumnInfo pkColumn,
                                            int maxRows) {
        List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
        // Without a pk column, a fallback "id" STRING column is used, and hit ids are stored under
        // that name.
        QueryResultDTO.ColumnInfo idCol = pkColumn != null ? pkColumn :
                new QueryResultDTO.ColumnInfo("id", "STRING", "STRING");
        columns.add(idCol);

        QueryResultDTO.ColumnInfo scoreCol = new QueryResultDTO.ColumnInfo();
        scoreCol.setName("score");
        scoreCol.setType("FLOAT");
        scoreCol.setOdpsType("FLOAT");
        columns.add(scoreCol);

        // 跳过与主键同名的列，避免重复
        for (QueryResultDTO.ColumnInfo c : displayColumns) {
            if (idCol.getName().equals(c.getName())) continue;
            columns.add(c);
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        int total = 0;
        boolean truncated = false;
        // maxRows is shared across all query vectors; once it is reached, remaining hits are only
        // counted, e.g. maxRows 2 and three hits give two rows, truncated true and totalRowCount
        // 3.
        for (int qi = 0; qi < searchResults.size(); qi++) {
            for (SearchResp.SearchResult hit : searchResults.get(qi)) {
                if (rows.size() >= maxRows) {
                    truncated = true;
                    total++;
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                // The id goes through cellValue, so a Long key arrives as a string.
                row.put(idCol.getName(), cellValue(hit.getId()));
                // The score is stored as returned and does not go through cellValue.
                row.put("score", hit.getScore());
                // queryIndex is written into rows only when more than one query vector was
                // searched, placed after score in key order; the columns list is not extended for
                // it.
                if (searchResults.size() > 1) {
                    row.put("queryIndex", qi);
                }
                Map<String, Object> entity = hit.getEntity();
                if (entity != null) {
                    for (Map.Entry<String, Object> e : entity.entrySet()) {
                        // Entity entries with the key column's name are skipped so the id taken
                        // from hit.getId() is not overwritten.
                        if (e.getKey().equals(idCol.getName())) continue;
                        row.put(e.getKey(), cellValue(e.getValue()));
                    }
                }
                rows.add(row);
                total++;
            }
        }

        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(columns);
        dto.setRows(rows);
        dto.setRowCount(rows.size());
        // totalRowCount is set only when rows were dropped; otherwise rowCount alone carries the
        // size.
        if (truncated) {
            dto.setTruncated(true);
            dto.setTotalRowCount(total);
        }
        return dto;
    }

    /**
     * 把 Milvus query 返回的 {@link QueryResp.QueryResult} 列表映射成表格。
     * columns 由 {@code schemaColumns} 决定；每行先按 columns 顺序放入实体中存在的字段，
     * 再追加实体中不在 columns 里的字段，缺失字段不放入行。
     */
    public static QueryResultDTO fromQuery(List<QueryResp.QueryResult> queryResults,
                                           List<QueryResultDTO.ColumnInfo> schemaColumns,
                                           int maxRows) {
        // The caller's list is returned as the columns unless it is empty and rows exist.
        List<QueryResultDTO.ColumnInfo> columns = schemaColumns;
        List<Map<String, Object>> rows = new ArrayList<>();
        boolean truncated = false;
        int total = 0;
        for (QueryResp.QueryResult qr : queryResults) {
            // Same cap as fromSearch: results past maxRows are counted but not mapped.
            if (rows.size() >= maxRows) {
                truncated = true;
                total++;
                continue;
            }
            Map<String, Object> entity = qr.getEntity();
            Map<String, Object> row = new LinkedHashMap<>();
            if (entity != null) {
                // With schema columns, fields are placed in column order first, and columns
                // missing from the entity are left out of the row rather than set to null.
                if (!columns.isEmpty()) {
                    for (QueryResultDTO.ColumnInfo c : columns) {
                        if (entity.containsKey(c.getName())) {
                            row.put(c.getName(), cellValue(entity.get(c.getName())));
                        }
                    }
                    // 保留 entity 中未在 schema 中的字段
                    for (Map.Entry<String, Object> e : entity.entrySet()) {
                        // Leftover entity fields follow in the entity's iteration order.
                        if (!row.containsKey(e.getKey()) && columns.stream()
                                .noneMatch(c -> c.getName().equals(e.getKey()))) {
                            row.put(e.getKey(), cellValue(e.getValue()));
                        }
                    }
                } else {
                    // With no schema columns, the entity's own key order is kept.
                    for (Map.Entry<String, Object> e : entity.entrySet()) {
                        row.put(e.getKey(), cellValue(e.getValue()));
                    }
                }
            }
            // A null entity still adds an empty row and counts toward the total.
            rows.add(row);
            total++;
        }
        // 若 schemaColumns 为空，用第一行 keys 动态补
        if (columns.isEmpty() && !rows.isEmpty()) {
            List<QueryResultDTO.ColumnInfo> inferred = new ArrayList<>();
            // Only the first row's keys are used, each typed STRING; keys that appear only in
            // later rows get no column.
            for (String key : rows.get(0).keySet()) {
                QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
                col.setName(key);
                col.setType("STRING");
                col.setOdpsType("STRING");
                inferred.add(col);
            }
            columns = inferred;
        }
        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(columns);
        dto.setRows(rows);
        dto.setRowCount(rows.size());
        if (truncated) {
            dto.setTruncated(true);
            dto.setTotalRowCount(total);
        }
        return dto;
    }

    /**
     * 构造状态结果表：固定两列 {@code operation, result}，单行。
     * 可通过 {@code extra} 追加更多键值。
     */
    public static QueryResultDTO statusResult(String operation, String message,
                                              Map<String, Object> extra) {
        List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
        for (String name : List.of("operation", "result")) {
            QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
            col.setName(name);
            col.setType("STRING");
            col.setOdpsType("STRING");
            columns.add(col);
        }
        // Extra keys are recorded in one pass so the column order and the row's key order match.
        List<String> extraKeys = new ArrayList<>();
        if (extra != null) {
            for (String k : extra.keySet()) {
                QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
                col.setName(k);
                col.setType("STRING");
                col.setOdpsType("STRING");
                columns.add(col);
                extraKeys.add(k);
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        // operation and message are stored as given; only extra values go through cellValue, e.g.
        // a Long count becomes text.
        row.put("operation", operation);
        row.put("result", message);
        for (String k : extraKeys) {
            row.put(k, cellValue(extra.get(k)));
        }

        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(columns);
        // The result always holds exactly one row, and truncation is never set.
        dto.setRows(List.of(row));
        dto.setRowCount(1);
        return dto;
    }
}
