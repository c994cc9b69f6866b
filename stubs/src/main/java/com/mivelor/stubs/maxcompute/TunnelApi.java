/*
 * Serves the table tunnel's preview and upload calls from an in-memory catalog: preview writes the
 * chosen rows as one Arrow batch, and upload sessions keep their decoded blocks until a POST
 * appends them all to the table.
 */
package com.mivelor.stubs.maxcompute;

/*
 * Part of the MaxCompute stand-in: the table tunnel calls (no /api prefix). Preview answers the first rows
 * of a table as an Arrow stream; an upload session takes blocks of protobuf-encoded records (the SDK's
 * record stream: one field per non-null column, tag = column index + 1, a checksum field ending each
 * record) and appends them to the table on commit.
 */

import com.mivelor.stubs.maxcompute.MaxComputeStandIn.Request;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BaseIntVector;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.TimeStampMilliVector;
import org.apache.arrow.vector.complex.StructVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;

final class TunnelApi {
    private static final int END_OF_RECORD = 33553408;
    /**
     * Sessions exist only in this map, so they never expire and are lost when the process stops,
     * unlike the MaxCompute tunnel, where an upload session stays valid only for a limited time.
     */
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();

    private TunnelApi() {
    }

    private record Upload(String id, String project, String table, Map<String, String> partition,
                          List<String[]> columns, Map<Long, List<List<Object>>> blocks) {
    }

    static Response handle(OdpsCatalog catalog, Request request, String project, String table, String action)
            throws Exception {
        Map<String, String> partition = OdpsCatalog.parseSpec(request.query.get("partition"));
        if ("preview".equals(action)) {
            String columns = request.query.get("columns");
            long limit = Long.parseLong(request.query.getOrDefault("limit", "10000"));
            OdpsCatalog.TableInfo info = catalog.table(project, table);
            // the partition columns come with the chosen columns
            List<String> chosen = new ArrayList<>();
            if (columns != null && !columns.isBlank()) {
                chosen.addAll(List.of(columns.split(",")));
                info.partitionColumns().forEach(col -> {
                    if (!chosen.contains(col[0])) chosen.add(col[0]);
                });
            }
            OdpsCatalog.Instance rows = catalog.read(project, table, partition, chosen, limit);
            return new Response(200, arrow(info, rows), "application/octet-stream");
        }
        String uploadId = request.query.get("uploadid");
        if (uploadId == null) {
            OdpsCatalog.TableInfo info = catalog.table(project, table);
            Upload upload = new Upload(UUID.randomUUID().toString().replace("-", ""), project, table, partition,
                    info.columns(), new TreeMap<>());
            UPLOADS.put(upload.id(), upload);
            return session(upload, "normal", info);
        }
        Upload upload = UPLOADS.get(uploadId);
        if (upload == null) return json(404, "{\"Code\":\"NoSuchUpload\",\"Message\":\"Upload session not found\"}");
        OdpsCatalog.TableInfo info = catalog.table(project, table);
        if ("PUT".equals(request.method)) {
            InputStream in = new ByteArrayInputStream(request.body);
            // Only deflate is inflated; any other Content-Encoding, such as the snappy framing the
            // SDK can also send, is read as raw bytes, whereas the tunnel service accepts both.
            if ("deflate".equalsIgnoreCase(request.header("Content-Encoding"))) in = new InflaterInputStream(in);
            List<List<Object>> rows = decode(in.readAllBytes(), upload.columns());
            synchronized (upload) {
                upload.blocks().put(Long.parseLong(request.query.getOrDefault("blockid", "0")), rows);
            }
            return new Response(200, new byte[0], null);
        }
        if ("POST".equals(request.method)) {
            synchronized (upload) {
                List<List<Object>> rows = new ArrayList<>();
                upload.blocks().values().forEach(rows::addAll);
                catalog.append(project, table, upload.partition(), rows);
                UPLOADS.remove(uploadId);
            }
            return session(upload, "closed", info);
        }
        return session(upload, "normal", info);
    }

    private static Response session(Upload upload, String status, OdpsCatalog.TableInfo info) {
        List<String> blocks = new ArrayList<>();
        synchronized (upload) {
            upload.blocks().forEach((id, rows) -> blocks.add("{\"BlockID\":" + id + ",\"Version\":0}"));
        }
        return json(200, "{\"UploadID\":" + OdpsRestApi.json(upload.id()) + ",\"Status\":\"" + status
                + "\",\"Schema\":" + OdpsRestApi.tableJson(upload.project(), info)
                + ",\"UploadedBlockList\":[" + String.join(",", blocks) + "],\"MaxFieldSize\":8388608}");
    }

    private static Response json(int status, String body) {
        return Response.json(status, body);
    }

    /** Decodes one block of the record stream into rows, one value per data column. */
    static List<List<Object>> decode(byte[] data, List<String[]> columns) throws IOException {
        Wire in = new Wire(data);
        List<List<Object>> rows = new ArrayList<>();
        Object[] row = new Object[columns.size()];
        while (!in.done()) {
            long tag = in.varint();
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (field == END_OF_RECORD) {
                // The record's checksum value is read and dropped without being compared, unlike
                // the tunnel service, which checks each record's CRC against its fields.
                in.varint();
                rows.add(java.util.Arrays.asList(row));
                row = new Object[columns.size()];
                continue;
            }
            if (field < 1 || field > columns.size()) {
                in.skip(wire);
                continue;
            }
            String type = columns.get(field - 1)[1].replaceAll("\\(.*", "");
            row[field - 1] = switch (wire) {
                case 0 -> value(type, in);
                case 1 -> Double.longBitsToDouble(in.fixed(8));
                case 5 -> (double) Float.intBitsToFloat((int) in.fixed(4));
                // a timestamp is tagged as length-delimited but written as seconds and nanos, unprefixed
                case 2 -> type.startsWith("TIMESTAMP") ? value(type, in) : new String(in.bytes(), StandardCharsets.UTF_8);
                default -> throw new IOException("Unsupported wire type " + wire);
            };
        }
        return rows;
    }

    private static Object value(String type, Wire in) {
        return switch (type) {
            case "BOOLEAN" -> in.varint() != 0;
            case "DATETIME" -> LocalDateTime.ofInstant(Instant.ofEpochMilli(Wire.zigzag(in.varint())),
                    ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            case "DATE" -> LocalDate.ofEpochDay(Wire.zigzag(in.varint())).toString();
            case "TIMESTAMP", "TIMESTAMP_NTZ" -> {
                long seconds = Wire.zigzag(in.varint());
                long nanos = Wire.zigzag(in.varint());
                ZoneId zone = "TIMESTAMP".equals(type) ? ZoneId.systemDefault() : ZoneId.of("UTC");
                yield LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds, nanos), zone).toString().replace('T', ' ');
            }
            default -> Wire.zigzag(in.varint());
        };
    }

    /** The rows as one Arrow stream batch, each column in the Arrow type the SDK reads for its MaxCompute type. */
    static byte[] arrow(OdpsCatalog.TableInfo info, OdpsCatalog.Instance rows) throws IOException {
        List<String[]> all = new ArrayList<>(info.columns());
        all.addAll(info.partitionColumns());
        List<Field> fields = new ArrayList<>();
        for (String name : rows.columns) {
            String type = type(all, name);
            String[] decimal = type.replaceAll("[^0-9,]", "").split(",");
            ArrowType arrowType = switch (type.toUpperCase(Locale.ROOT).replaceAll("\\(.*", "")) {
                case "BIGINT" -> new ArrowType.Int(64, true);
                case "INT" -> new ArrowType.Int(32, true);
                case "SMALLINT" -> new ArrowType.Int(16, true);
                case "TINYINT" -> new ArrowType.Int(8, true);
                case "DOUBLE" -> new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
                case "FLOAT" -> new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
                case "BOOLEAN" -> ArrowType.Bool.INSTANCE;
                case "DECIMAL" -> decimal.length == 2 ? new ArrowType.Decimal(Integer.parseInt(decimal[0]),
                        Integer.parseInt(decimal[1]), 128) : new ArrowType.Decimal(38, 18, 128);
                case "DATE" -> new ArrowType.Date(DateUnit.DAY);
                case "DATETIME" -> new ArrowType.Timestamp(TimeUnit.MILLISECOND, null);
                case "TIMESTAMP", "TIMESTAMP_NTZ" -> ArrowType.Struct.INSTANCE;
                default -> ArrowType.Utf8.INSTANCE;
            };
            // a timestamp is a struct of epoch seconds and nanos
            List<Field> children = arrowType instanceof ArrowType.Struct ? List.of(
                    new Field("sec", FieldType.nullable(new ArrowType.Int(64, true)), null),
                    new Field("nano", FieldType.nullable(new ArrowType.Int(32, true)), null)) : null;
            fields.add(new Field(name, FieldType.nullable(arrowType), children));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BufferAllocator allocator = new RootAllocator();
             VectorSchemaRoot root = VectorSchemaRoot.create(new Schema(fields), allocator);
             ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out)) {
            root.allocateNew();
            for (int r = 0; r < rows.rows.size(); r++) {
                for (int c = 0; c < fields.size(); c++) {
                    Object value = rows.rows.get(r).get(c);
                    FieldVector vector = root.getVector(c);
                    if (value == null) {
                        vector.setNull(r);
                    } else if (vector instanceof BaseIntVector v) {
                        v.setWithPossibleTruncate(r, ((Number) value).longValue());
                    } else if (vector instanceof Float8Vector v) {
                        v.setSafe(r, ((Number) value).doubleValue());
                    } else if (vector instanceof Float4Vector v) {
                        v.setSafe(r, ((Number) value).floatValue());
                    } else if (vector instanceof DecimalVector v) {
                        v.setSafe(r, new java.math.BigDecimal(value.toString()).setScale(v.getScale(),
                                java.math.RoundingMode.HALF_UP));
                    } else if (vector instanceof DateDayVector v) {
                        v.setSafe(r, (int) LocalDate.parse(value.toString()).toEpochDay());
                    } else if (vector instanceof TimeStampMilliVector v) {
                        v.setSafe(r, LocalDateTime.parse(value.toString().replace(' ', 'T'))
                                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                    } else if (vector instanceof StructVector v) {
                        ZoneId zone = type(all, fields.get(c).getName()).equals("TIMESTAMP") ? ZoneId.systemDefault() : ZoneId.of("UTC");
                        Instant at = LocalDateTime.parse(value.toString().replace(' ', 'T')).atZone(zone).toInstant();
                        v.setIndexDefined(r);
                        ((BigIntVector) v.getVectorById(0)).setSafe(r, at.getEpochSecond());
                        ((IntVector) v.getVectorById(1)).setSafe(r, at.getNano());
                    } else if (vector instanceof BitVector v) {
                        v.setSafe(r, value instanceof Number n ? (n.intValue() != 0 ? 1 : 0)
                                : Boolean.parseBoolean(value.toString()) ? 1 : 0);
                    } else {
                        ((VarCharVector) vector).setSafe(r, value.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            root.setRowCount(rows.rows.size());
            writer.start();
            writer.writeBatch();
            writer.end();
        }
        return out.toByteArray();
    }

    private static String type(List<String[]> columns, String name) {
        return columns.stream().filter(col -> col[0].equals(name)).map(col -> col[1]).findFirst().orElse("STRING");
    }

    /** Reads protobuf wire values. */
    private static final class Wire {
        private final byte[] data;
        private int pos;

        Wire(byte[] data) {
            this.data = data;
        }

        boolean done() {
            return pos >= data.length;
        }

        long varint() {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                byte b = data[pos++];
                value |= (long) (b & 0x7f) << shift;
                if (b >= 0) return value;
            }
            return value;
        }

        long fixed(int size) {
            long value = 0;
            for (int i = 0; i < size; i++) value |= (long) (data[pos++] & 0xff) << (8 * i);
            return value;
        }

        byte[] bytes() {
            int length = (int) varint();
            byte[] out = java.util.Arrays.copyOfRange(data, pos, pos + length);
            pos += length;
            return out;
        }

        void skip(int wire) {
            switch (wire) {
                case 0 -> varint();
                case 1 -> pos += 8;
                case 5 -> pos += 4;
                case 2 -> bytes();
                default -> pos = data.length;
            }
        }

        static long zigzag(long value) {
            return (value >>> 1) ^ -(value & 1);
        }
    }
}
