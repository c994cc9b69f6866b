/*
 * Serves object-storage connections as maps whose first key is success. It lists connections,
 * buckets and objects, reads the start of an object as text, samples CSV rows with guessed column
 * types, and writes SQL that queries an object or declares an external table. Each call that
 * touches storage gets its client through client(), which first checks the connection type. Reads
 * go through head, which fetches only a leading byte range, and utf8, which decides whether those
 * bytes are text. registerExternalTable reuses the CSV sampling path to build column definitions.
 * Bad arguments raise IllegalArgumentException and failed reads raise IllegalStateException.
 */
package com.mivelor.server.service;

import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;
import com.mivelor.server.plugin.objectstorage.ObjectStorageModels;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The object-storage (OSS) side of the auxiliary data sources and the file browser: lists the
 * OSS connections, their buckets and objects, reads and samples small text objects, and writes the
 * MaxCompute SQL that reads an object ({@code READ_FILE}) or maps a prefix as an external table.
 * Every answer is a map with {@code success}.
 */
@Service
public class ObjectStorageService {

    /**
     * Bytes read by readObject when maxBytes is null, and by every sample; readObject caps a
     * larger request at MAX_READ_BYTES.
     */
    private static final int DEFAULT_READ_BYTES = 256 * 1024;
    private static final int MAX_READ_BYTES = 1024 * 1024;
    /**
     * Sample row counts do not include the CSV header line.
     */
    private static final int DEFAULT_SAMPLE_ROWS = 20;
    private static final int MAX_SAMPLE_ROWS = 50;
    /**
     * Page size when the caller gives none; listObjects caps a given value at 1000.
     */
    private static final int DEFAULT_MAX_KEYS = 100;

    private final ConnectionService connectionService;

    public ObjectStorageService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    public Map<String, Object> listConnections() {
        List<Map<String, Object>> connections = new ArrayList<>();
        for (ConnectionResponse c : connectionService.listConnections()) {
            // Only connections whose data source type is exactly "OSS" are listed.
            if (!"OSS".equals(c.getDataSourceType())) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.getId());
            m.put("name", c.getName());
            m.put("endpoint", c.getEndpoint());
            // The connection's database name holds its bucket.
            m.put("bucket", c.getDatabaseName());
            m.put("connected", c.isConnected());
            connections.add(m);
        }
        Map<String, Object> result = ok();
        result.put("connections", connections);
        result.put("count", connections.size());
        return result;
    }

    /** The bucket named by rootId (the connection's default bucket when blank) with its usage. */
    public Map<String, Object> bucketInfo(String connectionId, String rootId) {
        ObjectStorageClient client = client(connectionId);
        String bucket = rootId == null || rootId.isBlank() ? client.getDefaultBucket() : rootId;
        Map<String, Object> result = ok();
        result.put("bucket", bucket);
        result.put("endpoint", client.getEndpoint());
        // Region, location and creation date come from the bucket listing; if the bucket is not
        // listed, these keys are left out.
        client.listBuckets().stream().filter(b -> b.name().equals(bucket)).findFirst().ifPresent(b -> {
            result.put("region", b.region());
            result.put("location", b.location());
            result.put("creationDate", b.creationDate());
        });
        ObjectStorageModels.BucketStatInfo stat = client.statBucket(bucket);
        // A null stat leaves out sizeBytes and objectCount instead of failing the call.
        if (stat != null) {
            result.put("sizeBytes", stat.size());
            result.put("objectCount", stat.objects());
        }
        return result;
    }

    public Map<String, Object> listBuckets(String connectionId) {
        List<Map<String, Object>> buckets = new ArrayList<>();
        for (ObjectStorageModels.BucketInfo b : client(connectionId).listBuckets()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", b.name());
            m.put("region", b.region());
            m.put("creationDate", b.creationDate());
            buckets.add(m);
        }
        Map<String, Object> result = ok();
        result.put("buckets", buckets);
        return result;
    }

    public Map<String, Object> listObjects(String connectionId, String bucket, String prefix, String marker,
                                           Integer maxKeys) {
        // With "/" as the delimiter, one level is listed: objects directly under the prefix, with
        // deeper keys grouped into prefixes. While truncated is true, pass nextMarker back as
        // marker to get the next page.
        ObjectStorageModels.ListObjectsResult page = client(connectionId).listObjects(
                requireBucket(bucket), prefix, "/", marker, maxKeys == null ? DEFAULT_MAX_KEYS : Math.min(maxKeys, 1000));
        List<Map<String, Object>> objects = new ArrayList<>();
        for (ObjectStorageModels.ObjectSummary o : page.getObjects()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", o.key());
            m.put("size", o.sizeBytes());
            m.put("lastModified", o.lastModified());
            objects.add(m);
        }
        Map<String, Object> result = ok();
        result.put("bucket", bucket);
        result.put("objects", objects);
        result.put("prefixes", page.commonPrefixes());
        result.put("truncated", page.isTruncated());
        result.put("nextMarker", page.getNextMarker());
        return result;
    }

    public Map<String, Object> statObject(String connectionId, String bucket, String key) {
        ObjectStorageModels.ObjectMetadata meta = client(connectionId).statObject(requireBucket(bucket), requireKey(key));
        Map<String, Object> result = ok();
        result.put("bucket", bucket);
        result.put("key", key);
        result.put("size", meta.getSizeBytes());
        result.put("lastModified", meta.lastModified());
        result.put("etag", meta.getEtag());
        result.put("uri", uri(bucket, key));
        return result;
    }

    /** The object's text, up to maxBytes; binary content is refused. */
    public Map<String, Object> readObject(String connectionId, String bucket, String key, Integer maxBytes) {
        // Null gives 256 KiB, and a larger request is capped at 1 MiB, so 5,000,000 becomes
        // 1,048,576.
        int limit = maxBytes == null ? DEFAULT_READ_BYTES : Math.min(maxBytes, MAX_READ_BYTES);
        byte[] bytes = head(connectionId, requireBucket(bucket), requireKey(key), limit);
        String text = utf8(bytes);
        Map<String, Object> result = ok();
        result.put("bucket", bucket);
        result.put("key", key);
        result.put("uri", uri(bucket, key));
        result.put("textReadable", text != null);
        // The error answer still carries bucket, key, uri and textReadable false, so the caller
        // can refer to the object by its uri.
        if (text == null) {
            result.put("success", false);
            result.put("error", "Object is not UTF-8 text; reference its uri instead");
            return result;
        }
        result.put("content", text);
        result.put("bytesRead", bytes.length);
        // At most limit bytes are ever requested, so reaching the limit marks the text as
        // truncated; an object exactly limit bytes long is also reported as truncated.
        result.put("truncated", bytes.length >= limit);
        return result;
    }

    /** The first rows of a CSV object with inferred column types, or the first lines of other text. */
    public Map<String, Object> sampleObject(String connectionId, String bucket, String key, Integer rows) {
        // The public entry takes the format from the key's extension; the private overload takes
        // it as a parameter, so registerExternalTable can force csv.
        return sampleObject(connectionId, bucket, key, rows, formatOf(requireKey(key)));
    }

    private Map<String, Object> sampleObject(String connectionId, String bucket, String key, Integer rows,
                                             String format) {
        // Null asks for 20 rows, and any request above 50 is cut to 50.
        int wanted = rows == null ? DEFAULT_SAMPLE_ROWS : Math.min(rows, MAX_SAMPLE_ROWS);
        Map<String, Object> result = ok();
        result.put("uri", uri(bucket, key));
        result.put("format", format);
        // Columnar files are not read at all; the hint points the caller to probeQuery.
        if ("parquet".equals(format) || "orc".equals(format)) {
            result.put("hint", "Binary columnar file: use probeQuery");
            return result;
        }
        // Only the first 256 KiB is sampled, so lines beyond it are never seen.
        String text = utf8(head(connectionId, requireBucket(bucket), key, DEFAULT_READ_BYTES));
        if (text == null) {
            result.put("success", false);
            result.put("error", "Object is not UTF-8 text");
            return result;
        }
        // Blank lines are skipped and wanted + 1 lines are kept: the header plus up to wanted data
        // rows. With rows 3, at most 4 lines are kept.
        List<String> lines = text.lines().filter(l -> !l.isBlank()).limit(wanted + 1L).toList();
        if (!"csv".equals(format) || lines.isEmpty()) {
            // Non-CSV text returns up to wanted lines, so text without a header does not lose its
            // first line.
            result.put("lines", lines.subList(0, Math.min(wanted, lines.size())));
            return result;
        }
        // The limit of -1 keeps trailing empty fields, so "a,b," gives three columns; every comma
        // splits, including commas inside quotes.
        String[] header = lines.get(0).split(",", -1);
        List<List<String>> data = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            data.add(List.of(line.split(",", -1)));
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        for (int i = 0; i < header.length; i++) {
            Map<String, Object> column = new LinkedHashMap<>();
            // Quotes are removed from column names only; data cells keep theirs.
            column.put("name", header[i].trim().replace("\"", ""));
            column.put("type", inferType(data, i));
            columns.add(column);
        }
        result.put("columns", columns);
        result.put("rows", data);
        return result;
    }

    /** SQL that reads the object without a table. */
    public Map<String, Object> probeQuery(String connectionId, String bucket, String key, String columns) {
        // Only the bucket and key are checked here; the SQL is built from the arguments without
        // contacting storage.
        requireBucket(bucket);
        requireKey(key);
        String select = columns == null || columns.isBlank() ? "*" : columns;
        Map<String, Object> result = ok();
        // Single quotes in the uri are escaped with a backslash so they stay inside the string
        // literal; columns is inserted as given, or as * when blank.
        result.put("sql", "SELECT " + select + " FROM TABLE(READ_FILE('" + uri(bucket, key).replace("'", "\\'") + "'));");
        result.put("hint", "Run the sql with executeQuery");
        return result;
    }

    /** CREATE EXTERNAL TABLE DDL over the key's folder, with columns sampled from a CSV object. */
    public Map<String, Object> registerExternalTable(String connectionId, String bucket, String key, String format,
                                                     String targetTable, String ramRoleArn) {
        requireBucket(bucket);
        // A given format is lowercased; otherwise the key's extension decides, so .orc or .json
        // keys reach the unsupported branch below.
        String fmt = format == null || format.isBlank() ? formatOf(requireKey(key)) : format.toLowerCase(Locale.ROOT);
        // The table location is a folder. A key ending in / is used as it is, logs/day/a.csv gives
        // logs/day/, and a key with no / maps the bucket root.
        String location = key.endsWith("/") ? key : key.contains("/") ? key.substring(0, key.lastIndexOf('/') + 1) : "";
        StringBuilder ddl = new StringBuilder("CREATE EXTERNAL TABLE IF NOT EXISTS ").append(targetTable).append(" (\n");
        if ("csv".equals(fmt) || "text".equals(fmt)) {
            // Text files are sampled as CSV with 20 rows; a folder key has no file to sample and
            // so ends in the column error below.
            Map<String, Object> sample = key.endsWith("/") ? Map.of() : sampleObject(connectionId, bucket, key, 20, "csv");
            Object cols = sample.get("columns");
            if (!(cols instanceof List<?> list) || list.isEmpty()) {
                Map<String, Object> result = ok();
                result.put("success", false);
                result.put("error", "Columns could not be sampled; point key at a CSV file with a header");
                return result;
            }
            List<String> defs = new ArrayList<>();
            for (Object c : list) {
                Map<?, ?> column = (Map<?, ?>) c;
                // Names are back-quoted, and types come from inferType as BIGINT, DOUBLE or
                // STRING.
                defs.add("  `" + column.get("name") + "` " + column.get("type"));
            }
            ddl.append(String.join(",\n", defs)).append("\n)\n")
                    .append("STORED BY 'com.aliyun.odps.CsvStorageHandler'\n");
        } else if ("parquet".equals(fmt)) {
            // Parquet columns are not read from the files, so the ddl is a template to fill in.
            ddl.append("  -- fill in: columns as in the Parquet files\n)\nSTORED AS PARQUET\n");
        } else {
            // json, orc and any other format raise IllegalArgumentException instead of returning a
            // failure map.
            throw new IllegalArgumentException("Unsupported format: " + fmt + " (csv | text | parquet)");
        }
        ddl.append("LOCATION '").append(uri(bucket, location)).append("'");
        // The role ARN is added to TBLPROPERTIES only when one is given.
        if (ramRoleArn != null && !ramRoleArn.isBlank()) {
            ddl.append("\nTBLPROPERTIES ('odps.properties.rolearn'='").append(ramRoleArn).append("')");
        }
        ddl.append(";");
        Map<String, Object> result = ok();
        result.put("ddl", ddl.toString());
        result.put("hint", "parquet".equals(fmt)
                ? "Replace the column comment with the Parquet files' columns (run the probeQuery sql to see them), then run the ddl with executeQuery"
                : "Run the ddl with executeQuery");
        return result;
    }

    private ObjectStorageClient client(String connectionId) {
        // A null id, or a connection of another type, is refused before any client is obtained.
        if (connectionId == null || !connectionService.isObjectStorageConnection(connectionId)) {
            throw new IllegalArgumentException("Not an object storage connection: " + connectionId);
        }
        return connectionService.getObjectStorageClient(connectionId);
    }

    private byte[] head(String connectionId, String bucket, String key, int limit) {
        // The range is inclusive, 0 to limit - 1, which is exactly limit bytes; readNBytes stops
        // early at the end of a shorter object.
        try (InputStream in = client(connectionId).getObjectStream(bucket, key, 0L, (long) limit - 1)) {
            return in.readNBytes(limit);
        } catch (IOException e) {
            throw new IllegalStateException("Object read failed: " + e.getMessage(), e);
        }
    }

    /** The bytes as text, or null when they are not UTF-8 (a cut last character is allowed). */
    private static String utf8(byte[] bytes) {
        // Drops 0 to 3 trailing bytes in turn, because a UTF-8 character is at most 4 bytes long
        // and the byte limit can cut one. A 3-byte character cut after 2 bytes fails at cut 0 and
        // cut 1 and decodes at cut 2. The check cut <= length keeps the slice non-negative, and
        // empty input decodes to an empty string.
        for (int cut = 0; cut < 4 && cut <= bytes.length; cut++) {
            try {
                String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes, 0, bytes.length - cut)).toString();
                // A NUL character marks the bytes as binary even when they are valid UTF-8.
                return text.indexOf('\0') >= 0 ? null : text;
            } catch (CharacterCodingException e) {
                // try again without a possibly cut last character
            }
        }
        return null;
    }

    /**
     * Blank and missing cells are ignored. A column is BIGINT if every remaining cell is an
     * integer of at most 18 digits, which fits a signed 64-bit value, and DOUBLE if every cell is
     * a decimal or exponent number. Otherwise it is STRING, as it also is when no cell has a
     * value. For example, 30 and 45 give BIGINT, while 1.5 and 2 give DOUBLE.
     */
    private static String inferType(List<List<String>> rows, int index) {
        boolean allLong = true;
        boolean allDouble = true;
        boolean any = false;
        for (List<String> row : rows) {
            if (index >= row.size() || row.get(index).isBlank()) {
                continue;
            }
            any = true;
            String v = row.get(index).trim();
            allLong &= v.matches("-?\\d{1,18}");
            allDouble &= v.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
        }
        return !any ? "STRING" : allLong ? "BIGINT" : allDouble ? "DOUBLE" : "STRING";
    }

    /**
     * Only the extension counts, in any case; an unrecognised extension, or none, means text.
     */
    private static String formatOf(String key) {
        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".csv")) return "csv";
        if (lower.endsWith(".parquet")) return "parquet";
        if (lower.endsWith(".orc")) return "orc";
        if (lower.endsWith(".json") || lower.endsWith(".jsonl")) return "json";
        return "text";
    }

    private static String uri(String bucket, String key) {
        return "oss://" + bucket + "/" + (key == null ? "" : key);
    }

    private static String requireBucket(String bucket) {
        if (bucket == null || bucket.isBlank()) {
            throw new IllegalArgumentException("Missing required parameter: bucket");
        }
        return bucket;
    }

    private static String requireKey(String key) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("Missing required parameter: key");
        }
        return key;
    }

    /**
     * Insertion order keeps success as the first key; failure paths overwrite it with false in the
     * same position.
     */
    private static Map<String, Object> ok() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        return result;
    }
}
