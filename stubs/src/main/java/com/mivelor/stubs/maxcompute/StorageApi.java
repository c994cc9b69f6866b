/*
 * Dispatches on the Action query parameter. Write sessions live only in a static in-memory map
 * keyed by a random id. Each TableWrite decodes its rows and adds them to the session under the
 * session's lock. Only TableCommitWriteSession hands the collected rows to the catalog and removes
 * the session.
 */
package com.mivelor.stubs.maxcompute;

/*
 * Part of the MaxCompute stand-in: the storage API (POST /api/storage/v2?Action=...) that odps-sdk-core's
 * MaxStorageClient speaks. A write session takes Arrow IPC streams of record batches (buffers ZSTD-compressed)
 * per stream and, on commit, inserts their rows into the table's SQLite store (an upsert when the table has a
 * primary key). Blob bytes go into the project's standin_blob table; the BLOB cell holds the blob's reference
 * (base64 of "<project>/<id>"), as a read of a BLOB column gives it. BlobRead answers the bytes of the named
 * references: one reference as its bare bytes, several as [header][data][footer] frames, LZ4-framed and cut
 * into 4096-byte blocks each followed by its CRC32C.
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn.Request;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;

import com.github.luben.zstd.ZstdInputStream;
import net.jpountz.lz4.LZ4FrameOutputStream;
import org.apache.arrow.compression.CommonsCompressionFactory;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BaseIntVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.FloatingPointVector;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.apache.arrow.vector.types.pojo.ArrowType;

final class StorageApi {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern TARGET = Pattern.compile("projects\\.([^.]+)\\.(?:schemas\\.[^.]*\\.)?tables\\.([^.]+)");
    /** The service's column type codes, by MaxCompute type name (the index is the code). */
    private static final List<String> TYPE_CODES = List.of("BIGINT", "DOUBLE", "BOOLEAN", "DATETIME", "STRING",
            "DECIMAL", "TINYINT", "SMALLINT", "INT", "CHAR", "VARCHAR", "BINARY", "DATE", "TIMESTAMP", "FLOAT",
            "", "", "", "", "", "JSON", "TIMESTAMP_NTZ", "BLOB");
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private StorageApi() {
    }

    private record Session(String project, String table, Map<String, String> partition, List<List<Object>> rows) {
    }

    static Response handle(OdpsCatalog catalog, Request request) throws Exception {
        String action = request.query.getOrDefault("Action", "");
        if ("BlobRead".equals(action)) {
            return readBlobs(catalog, request);
        }
        Matcher target = TARGET.matcher(request.query.getOrDefault("Target", ""));
        if (!target.matches()) throw new IllegalArgumentException("Unsupported target " + request.query.get("Target"));
        String project = target.group(1);
        String table = target.group(2);
        if ("TableCreateWriteSession".equals(action)) {
            catalog.table(project, table);
            String partition = JSON.readTree(request.body).path("PartialPartitionSpec").asText("");
            String id = UUID.randomUUID().toString().replace("-", "");
            SESSIONS.put(id, new Session(project, table, OdpsCatalog.parseSpec(partition), new ArrayList<>()));
            return ok("{\"SessionId\":\"" + id + "\"}");
        }
        Session session = SESSIONS.get(request.query.getOrDefault("SessionId", ""));
        if (session == null) {
            return Response.json(404, "{\"Code\":\"NoSuchSession\",\"Message\":\"Write session not found\"}");
        }
        OdpsCatalog.TableInfo info = catalog.table(project, table);
        switch (action) {
            case "TableCreateWriteStream" -> {
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < info.columns().size(); i++) columns.add(columnJson(info.columns().get(i), i));
                return ok("{\"TableSchema\":{\"DataColumns\":[" + String.join(",", columns) + "],\"SystemColumns\":[]}}");
            }
            case "TableWriteBlob" -> {
                return writeBlobs(catalog, project, request);
            }
            case "TableWrite" -> {
                List<List<Object>> rows = decode(request.body, info);
                synchronized (session) {
                    session.rows().addAll(rows);
                }
                return ok("{}");
            }
            case "TableCommitWriteSession" -> {
                synchronized (session) {
                    catalog.append(project, table, session.partition(), session.rows());
                }
                SESSIONS.remove(request.query.get("SessionId"));
                return ok("{}");
            }
            case "TableAbortWriteSession" -> {
                SESSIONS.remove(request.query.get("SessionId"));
                return ok("{}");
            }
            case "TableCloseWriteStream" -> {
                return ok("{}");
            }
            default -> {
                return null;
            }
        }
    }

    private static Response ok(String json) {
        return Response.json(200, json);
    }

    /** A data column as the write schema gives it: name, id, type code and the type's parameters. */
    private static String columnJson(String[] column, int id) {
        String type = column[1].toUpperCase(java.util.Locale.ROOT);
        String base = type.replaceAll("\\(.*", "").trim();
        String[] params = type.contains("(") ? type.replaceAll(".*\\(|\\).*", "").split(",") : new String[0];
        int code = TYPE_CODES.indexOf(base);
        StringBuilder json = new StringBuilder("{\"comment\":" + OdpsRestApi.json(column.length > 2 ? column[2] : "")
                + ",\"columnType\":{\"MemberName\":" + OdpsRestApi.json(column[0]) + ",\"ColumnId\":" + id
                + ",\"Type\":" + (code < 0 ? 4 : code) + ",\"Nullable\":true");
        if (base.equals("DECIMAL")) {
            json.append(",\"Precision\":").append(params.length == 2 ? params[0].trim() : "38")
                    .append(",\"Scale\":").append(params.length == 2 ? params[1].trim() : "18");
        } else if (params.length == 1) {
            json.append(",\"SpecifiedLength\":").append(params[0].trim());
        }
        return json.append("}}").toString();
    }

    /** The rows of an Arrow IPC stream, one value per data column (matched by name) in table order. */
    private static List<List<Object>> decode(byte[] body, OdpsCatalog.TableInfo info) throws IOException {
        List<List<Object>> rows = new ArrayList<>();
        try (BufferAllocator allocator = new RootAllocator();
             ArrowStreamReader reader = new ArrowStreamReader(new ByteArrayInputStream(body), allocator,
                     CommonsCompressionFactory.INSTANCE)) {
            VectorSchemaRoot root = reader.getVectorSchemaRoot();
            while (reader.loadNextBatch()) {
                for (int r = 0; r < root.getRowCount(); r++) {
                    List<Object> row = new ArrayList<>();
                    for (String[] column : info.columns()) {
                        FieldVector vector = root.getVector(column[0]);
                        row.add(vector == null || vector.isNull(r) ? null : value(vector, r, column[1]));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Object value(FieldVector vector, int r, String type) {
        if (vector instanceof BaseIntVector v) return v.getValueAsLong(r);
        if (vector instanceof FloatingPointVector v) return v.getValueAsDouble(r);
        if (vector instanceof DecimalVector v) return v.getObject(r).toPlainString();
        if (vector instanceof DateDayVector v) return LocalDate.ofEpochDay(v.get(r)).toString();
        if (vector instanceof VarBinaryVector v) {
            // a BLOB cell arrives as its reference's bytes; a BINARY cell as its own bytes
            return type.startsWith("BLOB") ? Base64.getEncoder().encodeToString(v.get(r)) : v.get(r);
        }
        if (vector instanceof TimeStampVector v) {
            long value = v.get(r);
            Instant at = switch (((ArrowType.Timestamp) v.getField().getType()).getUnit()) {
                case SECOND -> Instant.ofEpochSecond(value);
                case MILLISECOND -> Instant.ofEpochMilli(value);
                case MICROSECOND -> Instant.ofEpochSecond(0, value * 1000);
                case NANOSECOND -> Instant.ofEpochSecond(0, value);
            };
            ZoneId zone = type.startsWith("TIMESTAMP_NTZ") ? ZoneId.of("UTC") : ZoneId.systemDefault();
            String text = LocalDateTime.ofInstant(at, zone).toString().replace('T', ' ');
            return type.startsWith("DATETIME") ? text.substring(0, Math.min(19, text.length())) : text;
        }
        Object value = vector.getObject(r);
        return value instanceof Boolean ? value : value.toString();
    }

    /**
     * Stores blobs and answers their references: Mode=Batch carries [header][data][footer] items, each part
     * preceded by its length (8 bytes, little-endian); otherwise the body is one blob, ZSTD-compressed.
     */
    private static Response writeBlobs(OdpsCatalog catalog, String project, Request request) throws Exception {
        List<byte[]> blobs = new ArrayList<>();
        if ("Batch".equals(request.query.get("Mode"))) {
            ByteBuffer in = ByteBuffer.wrap(request.body).order(ByteOrder.LITTLE_ENDIAN);
            while (in.hasRemaining()) {
                List<byte[]> parts = new ArrayList<>();
                for (int part = 0; part < 3; part++) {
                    byte[] bytes = new byte[(int) in.getLong()];
                    in.get(bytes);
                    parts.add(bytes);
                }
                blobs.add(parts.get(1));
            }
        } else {
            try (ZstdInputStream in = new ZstdInputStream(new ByteArrayInputStream(request.body))) {
                blobs.add(in.readAllBytes());
            }
        }
        List<String> references = new ArrayList<>();
        long size = 0;
        Connection c = catalog.connection(project);
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO standin_blob (ref, content) VALUES (?, ?)")) {
                for (byte[] blob : blobs) {
                    String reference = Base64.getEncoder().encodeToString((project + "/" + UUID.randomUUID())
                            .getBytes(StandardCharsets.UTF_8));
                    ps.setString(1, reference);
                    ps.setBytes(2, blob);
                    ps.executeUpdate();
                    references.add(OdpsRestApi.json(reference));
                    size += blob.length;
                }
            }
        }
        return ok("{\"BlobReference\":" + references.getFirst() + ",\"BlobReferences\":[" + String.join(",", references)
                + "],\"Size\":" + size + "}");
    }

    /** The bytes of the blobs a BlobRead names, in the framing the SDK's blob reader takes apart. */
    private static Response readBlobs(OdpsCatalog catalog, Request request) throws Exception {
        List<String> references = new ArrayList<>();
        JSON.readTree(request.body).path("BlobReferences").forEach(ref -> references.add(ref.asText()));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (String reference : references) {
            String name = new String(Base64.getDecoder().decode(reference), StandardCharsets.UTF_8);
            Connection c = catalog.connection(name.substring(0, Math.max(0, name.indexOf('/'))));
            byte[] data;
            synchronized (c) {
                try (PreparedStatement ps = c.prepareStatement("SELECT content FROM standin_blob WHERE ref = ?")) {
                    ps.setString(1, reference);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) throw new OdpsCatalog.NotFound("Blob not found (404): " + reference);
                        data = rs.getBytes(1);
                    }
                }
            }
            if (references.size() == 1) {
                plain.write(data);
            } else {
                for (byte[] part : new byte[][] {"{}".getBytes(StandardCharsets.UTF_8), data, "{}".getBytes(StandardCharsets.UTF_8)}) {
                    plain.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.length).array());
                    plain.write(part);
                }
            }
        }
        ByteArrayOutputStream lz4 = new ByteArrayOutputStream();
        try (LZ4FrameOutputStream out = new LZ4FrameOutputStream(lz4)) {
            plain.writeTo(out);
        }
        byte[] frame = lz4.toByteArray();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int start = 0; start < frame.length; start += 4096) {
            int length = Math.min(4096, frame.length - start);
            CRC32C crc = new CRC32C();
            crc.update(frame, start, length);
            body.write(frame, start, length);
            body.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array());
        }
        return new Response(200, body.toByteArray(), "application/octet-stream");
    }
}
