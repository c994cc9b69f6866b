package com.mivelor.server.knowledge;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Partition;
import com.aliyun.odps.Table;
import com.mivelor.server.service.ConnectionService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Reads the columns and partitions of the tables a semantic build selects, fresh from MaxCompute.
 * A table that cannot be read becomes a warning; when none can be read the refresh fails.
 */
@Service
public class MetadataRefreshService {

    private final ConnectionService connectionService;

    public MetadataRefreshService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /** One partition of a selected table; spec is in the key=value/key=value form. */
    public record TablePartition(String tableName, String spec) {}

    /** columns: maps with table_name, column_name, data_type, comment and is_partition_key. */
    public record SelectedTablesMetadata(List<Map<String, Object>> columns, List<String> warnings,
                                         int tablesCount, int columnsCount, List<TablePartition> partitions) {}

    public SelectedTablesMetadata refreshSelectedTables(String connectionId, String project, List<String> tables) {
        Odps odps = connectionService.getClient(connectionId);
        List<Map<String, Object>> columns = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<TablePartition> partitions = new ArrayList<>();
        int tablesRead = 0;
        for (String name : tables) {
            QualifiedTableName qualified = QualifiedTableName.parse(name);
            try {
                String tableProject = qualified.catalogOr(project);
                Table table = qualified.schema() != null
                        ? odps.tables().get(tableProject, qualified.schema(), qualified.table())
                        : odps.tables().get(tableProject, qualified.shortName());
                table.reload();
                for (Column column : table.getSchema().getColumns()) {
                    columns.add(columnRow(name, column, false));
                }
                for (Column column : table.getSchema().getPartitionColumns()) {
                    columns.add(columnRow(name, column, true));
                }
                if (table.isPartitioned()) {
                    for (Partition partition : table.getPartitions()) {
                        partitions.add(new TablePartition(name, partition.getPartitionSpec().toString(false, true)));
                    }
                }
                tablesRead++;
            } catch (Exception e) {
                warnings.add(name + ": " + e.getMessage());
            }
        }
        if (tablesRead == 0 && !tables.isEmpty()) {
            throw new IllegalStateException(String.join("; ", warnings));
        }
        return new SelectedTablesMetadata(columns, warnings, tablesRead, columns.size(), partitions);
    }

    /** The latest partition of each table, keyed by lower-case short table name; specs compare as text. */
    public Map<String, TablePartition> latestPartitionByTable(List<TablePartition> partitions) {
        Map<String, TablePartition> latest = new LinkedHashMap<>();
        for (TablePartition partition : partitions) {
            String key = QualifiedTableName.parse(partition.tableName()).shortName().toLowerCase(Locale.ROOT);
            latest.merge(key, partition, (a, b) -> a.spec().compareTo(b.spec()) >= 0 ? a : b);
        }
        return latest;
    }

    private static Map<String, Object> columnRow(String table, Column column, boolean partitionKey) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("table_name", table);
        row.put("column_name", column.getName());
        row.put("data_type", column.getTypeInfo().getTypeName());
        row.put("comment", column.getComment() != null ? column.getComment() : "");
        row.put("is_partition_key", partitionKey);
        return row;
    }
}
