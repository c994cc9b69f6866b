/*
 * Copies sample rows of a remote table into the local warehouse folder that the runner reads, and
 * reuses an earlier sample when the same request was made before. sample keeps a signature of
 * partition, columns and row limit in a meta file. A matching signature, with existing data and
 * schema files, is a cache hit. Otherwise rows are read through the connection's client and
 * written by writeWarehouseFiles as a schema file plus tab-separated data. A project or table name
 * that does not resolve to a direct child folder is rejected.
 */
package com.mivelor.server.udf.debug;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.RecordReader;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class LocalSamplingService {

    private final UdfFileSystemLayout layout;
    private final ConnectionService connectionService;

    public LocalSamplingService(UdfFileSystemLayout layout, ConnectionService connectionService) {
        this.layout = layout;
        this.connectionService = connectionService;
    }

    public SampleResult sample(String connectionId,
                               String fullTable,
                               String partition,
                               List<String> columns,
                               int rowLimit) throws IOException {
        // Only the first dot splits project from table, so fullTable must contain one.
        String[] parts = fullTable.split("\\.", 2);
        String project = parts[0];
        String table = parts[1];

        Path warehouse = layout.warehouseDir();
        Path tableDir = resolveTableDir(warehouse, project, table);
        Path data = tableDir.resolve("data");
        Path schema = tableDir.resolve("__schema__");
        Path meta = sampleMeta(tableDir);

        String signature = sampleSignature(partition, columns, rowLimit);

        // A hit needs all three files and an exact signature match. The row count is then the
        // number of lines in the data file, one line per row.
        if (Files.exists(data) && Files.exists(schema) && Files.exists(meta)) {
            String existing = Files.readString(meta).trim();
            if (signature.equals(existing)) {
                try (Stream<String> lines = Files.lines(data)) {
                    long rows = lines.count();
                    return new SampleResult(true, warehouse, rows);
                }
            }
        }

        // Without a connection service there is no way to fill a cache miss.
        if (connectionService == null) {
            throw new SamplingFailedException("no connection and cache miss");
        }

        Odps odps;
        try {
            odps = connectionService.getClient(connectionId);
        } catch (Exception e) {
            // Any failure to obtain the client is reported as a missing connection, and the cause
            // is dropped.
            throw new OdpsConnectionMissingException("connection " + connectionId + " not available");
        }

        try {
            Table t = odps.tables().get(project, table);
            // Without a partition the table is read with only the row limit. With one, only the
            // listed columns of that partition are read. Either way, just the listed columns are
            // written.
            RecordReader reader = (partition == null || partition.isEmpty())
                ? t.read(rowLimit)
                : t.read(new PartitionSpec(partition), columns, rowLimit);
            long count = writeWarehouseFiles(warehouse, project, table, t.getSchema(), columns, reader);
            // The signature is written only after the schema and data files are complete.
            Files.writeString(sampleMeta(tableDir), signature);
            return new SampleResult(false, warehouse, count);
        } catch (Exception e) {
            // Every failure in this block, including IOException from writing files, becomes
            // SamplingFailedException.
            throw new SamplingFailedException("sample failed: " + e.getMessage());
        }
    }

    /**
     * 将读出的记录写入 data + __schema__，供本地 Runner 读取。
     */
    public long writeWarehouseFiles(Path warehouseRoot,
                                    String project,
                                    String table,
                                    TableSchema schema,
                                    List<String> colNames,
                                    RecordReader reader) throws IOException {
        // Throws IOException when a project or table name does not resolve to its own folder.
        Path tableDir = resolveTableDir(warehouseRoot, project, table);
        Path dataFile = tableDir.resolve("data");
        Path schemaFile = tableDir.resolve("__schema__");
        Files.createDirectories(tableDir);

        // Example: project demo and table sales, with columns id bigint and name string, give the
        // lines project=demo, table=sales and columns=id:bigint,name:string.
        String schemaLine = buildSchemaLine(project, table, schema, colNames);
        Files.writeString(schemaFile, schemaLine);

        long count = 0;
        // Overwrites any earlier data file.
        try (BufferedWriter writer = Files.newBufferedWriter(dataFile)) {
            com.aliyun.odps.data.Record rec;
            while ((rec = reader.read()) != null) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < colNames.size(); i++) {
                    if (i > 0) line.append('\t');
                    Object v = rec.get(colNames.get(i));
                    // Values follow the order of the column list, separated by tabs, with null
                    // written as \N.
                    line.append(v == null ? "\\N" : v.toString());
                }
                writer.write(line.toString());
                writer.newLine();
                count++;
            }
        } catch (java.io.IOException e) {
            // IOException passes through unchanged, and any other failure from reading records is
            // wrapped with its cause.
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException("failed writing warehouse files: " + e.getMessage(), e);
        } finally {
            // The reader is closed on every path, and a failing close is ignored.
            try { reader.close(); } catch (Exception ignored) {}
        }
        return count;
    }

    private static Path resolveTableDir(Path warehouseRoot, String project, String table) throws IOException {
        // Example: warehouse /w, project demo and table sales give /w/demo/__tables__/sales. Names
        // such as ../x or a/b normalize to a folder with a different parent and are rejected.
        Path base = warehouseRoot.toAbsolutePath().normalize();
        Path projectDir = base.resolve(project).normalize();
        if (!base.equals(projectDir.getParent())) {
            throw new IOException("invalid project name: " + project);
        }
        Path tablesDir = projectDir.resolve("__tables__");
        Path dir = tablesDir.resolve(table).normalize();
        if (!tablesDir.equals(dir.getParent())) {
            throw new IOException("invalid table name: " + table);
        }
        return dir;
    }

    /** Kept beside __tables__: the runner reads every file in a table's folder but __schema__ as data. */
    private static Path sampleMeta(Path tableDir) throws IOException {
        // For /w/demo/__tables__/sales this yields /w/demo/__sample_meta__/sales, and the folder
        // is created on every call.
        Path dir = tableDir.getParent().resolveSibling("__sample_meta__");
        Files.createDirectories(dir);
        return dir.resolve(tableDir.getFileName().toString());
    }

    /**
     * Example: partition pt=a, columns [id, amt] and rowLimit 100 give
     * partition=pt=a;columns=id,amt;rowLimit=100. A null and an empty partition give the same
     * signature, as do null and empty columns.
     */
    private String sampleSignature(String partition, List<String> columns, int rowLimit) {
        String cols = columns == null ? "" : String.join(",", columns);
        String part = partition == null ? "" : partition;
        return "partition=" + part + ";columns=" + cols + ";rowLimit=" + rowLimit;
    }

    /**
     * Types come from the remote schema and are written in lowercase, in the order of cols.
     */
    private String buildSchemaLine(String project, String table, TableSchema schema, List<String> cols) {
        StringBuilder sb = new StringBuilder();
        sb.append("project=").append(project).append("\ntable=").append(table).append("\ncolumns=");
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) sb.append(',');
            Column c = schema.getColumn(cols.get(i));
            sb.append(c.getName()).append(':').append(c.getTypeInfo().getTypeName().toLowerCase());
        }
        sb.append('\n');
        return sb.toString();
    }

    /** All column names of the table, for a debug run that names none. */
    public List<String> columnNames(String connectionId, String fullTable) {
        String[] parts = fullTable.split("\\.", 2);
        // Unlike sample, a failed client lookup here surfaces as SamplingFailedException, not
        // OdpsConnectionMissingException.
        try {
            return connectionService.getClient(connectionId).tables().get(parts[0], parts[1]).getSchema()
                    .getColumns().stream().map(Column::getName).toList();
        } catch (Exception e) {
            throw new SamplingFailedException("table schema not available: " + e.getMessage());
        }
    }

    /**
     * The same root the runner is pointed at with -w.
     */
    public Path warehouseDir() {
        return layout.warehouseDir();
    }

    /**
     * On a hit, rowCount is the line count of the existing data file; otherwise it is the number
     * of records just written.
     */
    public record SampleResult(boolean cacheHit, Path warehouseRoot, long rowCount) {}
}
