/*
 * Turns an export request's column definitions and row maps into a complete Parquet file held in
 * memory. It builds a Carpet write model with one STRING field per column, in column order. Each
 * field reads its value from the row map by column name and converts it with String.valueOf,
 * keeping null as null. buildMetaData adds a JSON description of the columns as extra file
 * metadata. A ParquetWriter then writes every row into a byte buffer, and the finished bytes are
 * returned.
 */
package com.mivelor.server.service;

import com.jerolba.carpet.CarpetParquetWriter;
import com.jerolba.carpet.io.OutputStreamOutputFile;
import com.jerolba.carpet.model.FieldTypes;
import com.jerolba.carpet.model.WriteRecordModelType;
import com.mivelor.server.dto.ExportRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.parquet.hadoop.ParquetWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Parquet 导出服务。
 *
 * 使用 Carpet（基于 parquet-java）将查询结果（List<Map<String, Object>>）
 * 写入 Parquet 格式字节数组。
 *
 * 导出格式：
 * - Parquet 文件，列名来自查询结果的列定义
 * - 所有字段统一使用 STRING 类型，简化 Schema 管理
 * - null 值写为 null
 * - 元数据中存储列信息（名称、类型、索引）
 */
@Service
public class ParquetExportService {

    private static final Logger log = LoggerFactory.getLogger(ParquetExportService.class);

    /**
     * 将查询结果导出为 Parquet 格式。
     *
     * @param request 导出请求（包含列定义和行数据）
     * @return Parquet 文件字节数组；没有列定义时为空数组
     * @throws IOException 写入 Parquet 文件时发生错误
     */
    public byte[] exportToParquet(ExportRequest request) throws IOException {
        List<Map<String, Object>> rows = request.getRows();
        List<ExportRequest.ColumnDef> columns = request.getColumns();

        // Without columns the result is an empty array even when rows exist; null rows give a
        // valid file with the schema and no rows.
        if (columns == null || columns.isEmpty()) {
            return new byte[0];
        }
        if (rows == null) {
            rows = List.of();
        }

        int columnCount = columns.size();

        // 构建 Carpet 写入模型：
        // 每个字段通过 withField() 注册写入函数，所有字段统一使用 STRING 类型，
        // 值统一通过 String.valueOf() 转换，null 保持为 null。
        @SuppressWarnings("unchecked")
        WriteRecordModelType<Map<String, Object>> model =
                FieldTypes.writeRecordModel((Class<Map<String, Object>>) (Class<?>) Map.class);

        // Fields follow the order of the columns list; row keys that match no column are ignored,
        // and a missing key is written as null.
        for (ExportRequest.ColumnDef col : columns) {
            String colName = col.getName();
            model = model.withField(colName, FieldTypes.STRING,
                    (Map<String, Object> m) -> {
                        // colName is a fresh local in each iteration, so each lambda reads its own
                        // column.
                        Object v = m.get(colName);
                        // Example: a row {id: 7, score: 3.5} writes "7" and "3.5"; a Boolean true
                        // becomes "true".
                        return v != null ? String.valueOf(v) : null;
                    });
        }

        // 构建 Parquet 元数据（存储列信息，方便下游解析）
        Map<String, String> extraMetaData = buildMetaData(columns, columnCount);

        // 写入 Parquet 文件到内存
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            OutputStreamOutputFile outputFile = new OutputStreamOutputFile(baos);

            // Map 的类字面量不能带类型参数，这里与写入模型用同样的强转
            try (@SuppressWarnings("unchecked")
                 ParquetWriter<Map<String, Object>> writer =
                    CarpetParquetWriter.builder(outputFile, (Class<Map<String, Object>>) (Class<?>) Map.class)
                    .withWriteRecordModel(model)
                    .withExtraMetaData(extraMetaData)
                    .build()) {
                for (Map<String, Object> row : rows) {
                    writer.write(row);
                }
            }

            // The buffer is read only after the inner try-with-resources has closed the writer,
            // because Parquet writes its footer on close and the bytes would be incomplete without
            // it.
            byte[] bytes = baos.toByteArray();
            log.info("Parquet export: {} rows, {} columns, {} bytes",
                    rows.size(), columnCount, bytes.length);
            return bytes;
        }
    }

    /**
     * 构建 Parquet 文件的自定义元数据。
     *
     * 存储列信息（JSON 数组），方便下游应用程序解析。
     *
     * @param columns 列定义列表
     * @param columnCount 列数
     * @return 元数据键值对
     */
    private Map<String, String> buildMetaData(List<ExportRequest.ColumnDef> columns, int columnCount) {
        Map<String, String> metaData = new HashMap<>();
        // Example: columns id (INT) and name (VARCHAR) give
        // [{"name":"id","type":"INT","index":0},{"name":"name","type":"VARCHAR","index":1}].
        StringBuilder columnsJson = new StringBuilder("[");
        for (int i = 0; i < columnCount; i++) {
            ExportRequest.ColumnDef col = columns.get(i);
            // A comma goes before every entry except the first, so the array has no trailing
            // comma.
            if (i > 0) columnsJson.append(",");
            columnsJson.append("{\"name\":\"").append(col.getName())
                       .append("\",\"type\":\"").append(col.getType())
                       .append("\",\"index\":").append(i).append("}");
        }
        columnsJson.append("]");
        // The two metadata entries are the column JSON and the column count as decimal text, such
        // as "2".
        metaData.put("maxquery.columns", columnsJson.toString());
        metaData.put("maxquery.column_count", String.valueOf(columnCount));
        return metaData;
    }
}
