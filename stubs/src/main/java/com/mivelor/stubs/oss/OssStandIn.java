/*
 * Stand-in for the OSS object storage service, for the server's OSS connections (the aliyun-sdk-oss
 * client pointed at endpoint http://127.0.0.1:<port>, which addresses buckets path-style).
 * Buckets and objects are kept in memory. Any credentials and any signature are accepted.
 *
 * Served: list buckets, create bucket, bucket stat, list objects (prefix, delimiter, marker,
 * max-keys, url encoding), get (with Range), head, put, copy, delete, delete multiple, and
 * multipart upload (initiate, upload part, list parts, complete, abort). Objects carry an MD5 ETag
 * and the CRC-64 the SDK checks.
 *
 * Start (from the project root; the port defaults to 18082; bucket names given after it are
 * created at start):
 *   mvn -B -q -pl stubs compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *   java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) com.mivelor.stubs.oss.OssStandIn [port [bucket...]]
 */
package com.mivelor.stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class OssStandIn {

    public static final int DEFAULT_PORT = 18082;
    private static final int DEFAULT_MAX_KEYS = 100;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private record StoredObject(byte[] data, String contentType, String etag, long lastModified, String type,
                                Map<String, String> userMetadata) {
    }

    private record Bucket(String name, long created, NavigableMap<String, StoredObject> objects) {
    }

    private record Upload(String bucket, String key, String contentType, Map<String, String> userMetadata,
                          NavigableMap<Integer, StoredObject> parts) {
    }

    private final NavigableMap<String, Bucket> buckets = new ConcurrentSkipListMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private OssStandIn() {
    }

    public static void main(String[] args) {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                java.util.Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("OSS stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on loopback with the given buckets; port 0 picks a free port. */
    public static HttpServer start(int port, String... bucketNames) {
        OssStandIn standIn = new OssStandIn();
        for (String name : bucketNames) {
            standIn.buckets.put(name, new Bucket(name, System.currentTimeMillis(), new ConcurrentSkipListMap<>()));
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", standIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the OSS stand-in on port " + port, e);
        }
    }

    private static final class OssError extends Exception {
        final int status;
        final String code;

        OssError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
            try {
                route(exchange);
            } catch (OssError e) {
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(e.status, -1);
                } else {
                    sendXml(exchange, e.status, "<Error><Code>" + e.code + "</Code><Message>" + xml(e.getMessage())
                            + "</Message><RequestId>" + exchange.getResponseHeaders().getFirst("x-oss-request-id")
                            + "</RequestId><HostId>127.0.0.1</HostId></Error>");
                }
            }
        }
    }

    private void route(HttpExchange exchange) throws IOException, OssError {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8).substring(1);
        int slash = path.indexOf('/');
        String bucketName = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        if (bucketName.isEmpty()) {
            if (!"GET".equals(method)) {
                throw new OssError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
            listBuckets(exchange);
            return;
        }
        if ("PUT".equals(method) && key.isEmpty()) {
            // Any bucket name is accepted here, while OSS only allows names of 3 to 63 characters
            // made of lower-case letters, digits and hyphens.
            buckets.putIfAbsent(bucketName, new Bucket(bucketName, System.currentTimeMillis(), new ConcurrentSkipListMap<>()));
            exchange.getResponseHeaders().set("Location", "/" + bucketName);
            sendEmpty(exchange, 200);
            return;
        }
        Bucket bucket = buckets.get(bucketName);
        if (bucket == null) {
            throw new OssError(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        if (key.isEmpty()) {
            switch (method) {
                case "GET" -> {
                    if (query.containsKey("stat")) {
                        bucketStat(exchange, bucket);
                    } else {
                        listObjects(exchange, bucket, query);
                    }
                }
                case "POST" -> {
                    if (!query.containsKey("delete")) {
                        throw new OssError(400, "InvalidRequest", "Unsupported bucket operation.");
                    }
                    deleteObjects(exchange, bucket, query);
                }
                // DELETE on a bucket gives 405 here, whereas OSS deletes an empty bucket.
                default -> throw new OssError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
            return;
        }
        switch (method) {
            case "GET" -> {
                if (query.containsKey("uploadId")) {
                    listParts(exchange, upload(query), query);
                } else {
                    getObject(exchange, object(bucket, key), true);
                }
            }
            case "HEAD" -> getObject(exchange, object(bucket, key), false);
            case "PUT" -> {
                if (query.containsKey("uploadId")) {
                    Upload upload = upload(query);
                    StoredObject part = stored(exchange, readBody(exchange), "Normal", Map.of());
                    // Part numbers and part sizes are stored unchecked here; OSS accepts part
                    // numbers 1 to 10000 only, and on completion rejects any part except the last
                    // that is under 100 KB.
                    upload.parts().put(Integer.parseInt(query.get("partNumber")), part);
                    sendStored(exchange, part);
                } else if (exchange.getRequestHeaders().containsKey("x-oss-copy-source")) {
                    copyObject(exchange, bucket, key);
                } else {
                    StoredObject object = stored(exchange, readBody(exchange), "Normal", userMetadata(exchange));
                    bucket.objects().put(key, object);
                    sendStored(exchange, object);
                }
            }
            case "POST" -> {
                if (query.containsKey("uploads")) {
                    String uploadId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    uploads.put(uploadId, new Upload(bucket.name(), key, contentType(exchange), userMetadata(exchange),
                            new ConcurrentSkipListMap<>()));
                    sendXml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + xml(bucket.name())
                            + "</Bucket><Key>" + xml(key) + "</Key><UploadId>" + uploadId
                            + "</UploadId></InitiateMultipartUploadResult>");
                } else if (query.containsKey("uploadId")) {
                    completeUpload(exchange, bucket, key, query.get("uploadId"));
                } else {
                    throw new OssError(400, "InvalidRequest", "Unsupported object operation.");
                }
            }
            case "DELETE" -> {
                if (query.containsKey("uploadId")) {
                    upload(query);
                    uploads.remove(query.get("uploadId"));
                } else {
                    bucket.objects().remove(key);
                }
                sendEmpty(exchange, 204);
            }
            default -> throw new OssError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    // ---- buckets ----

    private void listBuckets(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder("<ListAllMyBucketsResult><Owner><ID>stand-in</ID>"
                + "<DisplayName>stand-in</DisplayName></Owner><Buckets>");
        for (Bucket bucket : buckets.values()) {
            body.append("<Bucket><CreationDate>").append(ISO.format(Instant.ofEpochMilli(bucket.created())))
                    .append("</CreationDate><ExtranetEndpoint>127.0.0.1</ExtranetEndpoint>")
                    .append("<IntranetEndpoint>127.0.0.1</IntranetEndpoint><Location>oss-local</Location><Name>")
                    .append(xml(bucket.name())).append("</Name><Region>local</Region>")
                    .append("<StorageClass>Standard</StorageClass></Bucket>");
        }
        sendXml(exchange, 200, body.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    private void bucketStat(HttpExchange exchange, Bucket bucket) throws IOException {
        long size = 0;
        for (StoredObject object : bucket.objects().values()) {
            size += object.data().length;
        }
        long multipart = uploads.values().stream().filter(u -> u.bucket().equals(bucket.name())).count();
        sendXml(exchange, 200, "<BucketStat><Storage>" + size + "</Storage><ObjectCount>" + bucket.objects().size()
                + "</ObjectCount><MultipartUploadCount>" + multipart + "</MultipartUploadCount></BucketStat>");
    }

    private void listObjects(HttpExchange exchange, Bucket bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        String marker = query.getOrDefault("marker", "");
        // No upper bound is checked on max-keys here, while OSS rejects values above 1000.
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", String.valueOf(DEFAULT_MAX_KEYS)));
        boolean url = "url".equals(query.get("encoding-type"));
        StringBuilder contents = new StringBuilder();
        TreeSet<String> commonPrefixes = new TreeSet<>();
        int count = 0;
        String nextMarker = "";
        boolean truncated = false;
        for (Map.Entry<String, StoredObject> entry : bucket.objects().tailMap(marker, false).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                if (key.compareTo(prefix) > 0) {
                    break;
                }
                continue;
            }
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String common = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (common != null && (commonPrefixes.contains(common) || marker.startsWith(common))) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            nextMarker = common != null ? common : key;
            if (common != null) {
                commonPrefixes.add(common);
                continue;
            }
            StoredObject object = entry.getValue();
            contents.append("<Contents><Key>").append(encode(key, url)).append("</Key><LastModified>")
                    .append(ISO.format(Instant.ofEpochMilli(object.lastModified()))).append("</LastModified><ETag>")
                    .append(xml(object.etag())).append("</ETag><Type>").append(object.type()).append("</Type><Size>")
                    .append(object.data().length).append("</Size><StorageClass>Standard</StorageClass>")
                    .append("<Owner><ID>stand-in</ID><DisplayName>stand-in</DisplayName></Owner></Contents>");
        }
        StringBuilder body = new StringBuilder("<ListBucketResult><Name>").append(xml(bucket.name()))
                .append("</Name><Prefix>").append(encode(prefix, url)).append("</Prefix><Marker>")
                .append(encode(marker, url)).append("</Marker><MaxKeys>").append(maxKeys).append("</MaxKeys><Delimiter>")
                .append(encode(delimiter, url)).append("</Delimiter>");
        if (url) {
            body.append("<EncodingType>url</EncodingType>");
        }
        body.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) {
            body.append("<NextMarker>").append(encode(nextMarker, url)).append("</NextMarker>");
        }
        body.append(contents);
        for (String common : commonPrefixes) {
            body.append("<CommonPrefixes><Prefix>").append(encode(common, url)).append("</Prefix></CommonPrefixes>");
        }
        sendXml(exchange, 200, body.append("</ListBucketResult>").toString());
    }

    private void deleteObjects(HttpExchange exchange, Bucket bucket, Map<String, String> query)
            throws IOException, OssError {
        Document request = parseXml(readBody(exchange));
        boolean quiet = "true".equalsIgnoreCase(text(request.getDocumentElement(), "Quiet"));
        boolean url = "url".equals(query.get("encoding-type"));
        StringBuilder body = new StringBuilder("<DeleteResult>");
        if (url) {
            body.append("<EncodingType>url</EncodingType>");
        }
        NodeList objects = request.getElementsByTagName("Object");
        for (int i = 0; i < objects.getLength(); i++) {
            String key = text((Element) objects.item(i), "Key");
            if (url) {
                key = URLDecoder.decode(key, StandardCharsets.UTF_8);
            }
            bucket.objects().remove(key);
            if (!quiet) {
                body.append("<Deleted><Key>").append(encode(key, url)).append("</Key></Deleted>");
            }
        }
        sendXml(exchange, 200, body.append("</DeleteResult>").toString());
    }

    // ---- objects ----

    private StoredObject object(Bucket bucket, String key) throws OssError {
        StoredObject object = bucket.objects().get(key);
        if (object == null) {
            throw new OssError(404, "NoSuchKey", "The specified key does not exist.");
        }
        return object;
    }

    private void getObject(HttpExchange exchange, StoredObject object, boolean withBody) throws IOException, OssError {
        byte[] data = object.data();
        int start = 0;
        int end = data.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = matcher != null && matcher.matches() && data.length > 0;
        if (partial) {
            if (matcher.group(1).isEmpty()) {
                start = (int) Math.max(0, data.length - Long.parseLong(matcher.group(2)));
            } else {
                start = (int) Math.min(Long.parseLong(matcher.group(1)), Integer.MAX_VALUE);
                if (!matcher.group(2).isEmpty()) {
                    end = (int) Math.min(Long.parseLong(matcher.group(2)), data.length - 1L);
                }
            }
            // A start at or past the object's end gives 416 here; OSS by default ignores an
            // unsatisfiable range and answers 200 with the whole object.
            if (start >= data.length || start > end) {
                throw new OssError(416, "InvalidRange", "The requested range cannot be satisfied.");
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        headers(exchange, object);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (!partial) {
            exchange.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(data, 0, data.length)));
        }
        int length = end - start + 1;
        if (!withBody) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        exchange.getResponseBody().write(data, start, length);
    }

    private void copyObject(HttpExchange exchange, Bucket target, String key) throws IOException, OssError {
        String source = URLDecoder.decode(exchange.getRequestHeaders().getFirst("x-oss-copy-source")
                .replace("+", "%2B"), StandardCharsets.UTF_8);
        source = source.startsWith("/") ? source.substring(1) : source;
        int slash = source.indexOf('/');
        Bucket sourceBucket = buckets.get(slash < 0 ? source : source.substring(0, slash));
        if (sourceBucket == null) {
            throw new OssError(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        StoredObject original = object(sourceBucket, slash < 0 ? "" : source.substring(slash + 1));
        readBody(exchange);
        boolean replace = "REPLACE".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-oss-metadata-directive"));
        StoredObject copy = new StoredObject(original.data(),
                replace ? contentType(exchange) : original.contentType(), original.etag(), System.currentTimeMillis(),
                original.type(), replace ? userMetadata(exchange) : original.userMetadata());
        target.objects().put(key, copy);
        exchange.getResponseHeaders().set("ETag", copy.etag());
        exchange.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(copy.data(), 0, copy.data().length)));
        sendXml(exchange, 200, "<CopyObjectResult><LastModified>" + ISO.format(Instant.ofEpochMilli(copy.lastModified()))
                + "</LastModified><ETag>" + xml(copy.etag()) + "</ETag></CopyObjectResult>");
    }

    // ---- multipart upload ----

    private Upload upload(Map<String, String> query) throws OssError {
        Upload upload = uploads.get(query.get("uploadId"));
        if (upload == null) {
            throw new OssError(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        return upload;
    }

    private void listParts(HttpExchange exchange, Upload upload, Map<String, String> query) throws IOException {
        int marker = Integer.parseInt(query.getOrDefault("part-number-marker", "0"));
        int maxParts = Integer.parseInt(query.getOrDefault("max-parts", "1000"));
        StringBuilder parts = new StringBuilder();
        int count = 0;
        int last = marker;
        boolean truncated = false;
        for (Map.Entry<Integer, StoredObject> entry : upload.parts().tailMap(marker, false).entrySet()) {
            if (count == maxParts) {
                truncated = true;
                break;
            }
            count++;
            last = entry.getKey();
            StoredObject part = entry.getValue();
            parts.append("<Part><PartNumber>").append(last).append("</PartNumber><LastModified>")
                    .append(ISO.format(Instant.ofEpochMilli(part.lastModified()))).append("</LastModified><ETag>")
                    .append(xml(part.etag())).append("</ETag><HashCrc64ecma>")
                    .append(Long.toUnsignedString(crc64(part.data(), 0, part.data().length)))
                    .append("</HashCrc64ecma><Size>").append(part.data().length).append("</Size></Part>");
        }
        sendXml(exchange, 200, "<ListPartsResult><Bucket>" + xml(upload.bucket()) + "</Bucket><Key>" + xml(upload.key())
                + "</Key><UploadId>" + query.get("uploadId") + "</UploadId><PartNumberMarker>" + marker
                + "</PartNumberMarker><NextPartNumberMarker>" + last + "</NextPartNumberMarker><MaxParts>" + maxParts
                + "</MaxParts><IsTruncated>" + truncated + "</IsTruncated>" + parts + "</ListPartsResult>");
    }

    private void completeUpload(HttpExchange exchange, Bucket bucket, String key, String uploadId)
            throws IOException, OssError {
        Upload upload = uploads.get(uploadId);
        if (upload == null || !upload.bucket().equals(bucket.name()) || !upload.key().equals(key)) {
            throw new OssError(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        NodeList parts = parseXml(readBody(exchange)).getElementsByTagName("Part");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream digests = new ByteArrayOutputStream();
        for (int i = 0; i < parts.getLength(); i++) {
            Element element = (Element) parts.item(i);
            StoredObject part = upload.parts().get(Integer.parseInt(text(element, "PartNumber")));
            // Parts may be listed in any order here; OSS requires the completion request to list
            // part numbers in ascending order.
            if (part == null || !part.etag().equals(text(element, "ETag"))) {
                throw new OssError(400, "InvalidPart", "One or more of the specified parts could not be found.");
            }
            data.writeBytes(part.data());
            digests.writeBytes(HexFormat.of().parseHex(part.etag().replace("\"", "")));
        }
        uploads.remove(uploadId);
        String etag = "\"" + HexFormat.of().withUpperCase().formatHex(md5(digests.toByteArray())) + "-"
                + parts.getLength() + "\"";
        StoredObject object = new StoredObject(data.toByteArray(), upload.contentType(), etag,
                System.currentTimeMillis(), "Multipart", upload.userMetadata());
        bucket.objects().put(key, object);
        exchange.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(object.data(), 0, object.data().length)));
        sendXml(exchange, 200, "<CompleteMultipartUploadResult><Location>/" + xml(bucket.name()) + "/" + xml(key)
                + "</Location><Bucket>" + xml(bucket.name()) + "</Bucket><Key>" + xml(key) + "</Key><ETag>"
                + xml(etag) + "</ETag></CompleteMultipartUploadResult>");
    }

    // ---- helpers ----

    private static StoredObject stored(HttpExchange exchange, byte[] data, String type, Map<String, String> userMetadata) {
        String etag = "\"" + HexFormat.of().withUpperCase().formatHex(md5(data)) + "\"";
        return new StoredObject(data, contentType(exchange), etag, System.currentTimeMillis(), type, userMetadata);
    }

    private static void sendStored(HttpExchange exchange, StoredObject object) throws IOException {
        exchange.getResponseHeaders().set("ETag", object.etag());
        exchange.getResponseHeaders().set("x-oss-hash-crc64ecma",
                Long.toUnsignedString(crc64(object.data(), 0, object.data().length)));
        sendEmpty(exchange, 200);
    }

    private static void headers(HttpExchange exchange, StoredObject object) {
        var headers = exchange.getResponseHeaders();
        headers.set("Content-Type", object.contentType());
        headers.set("ETag", object.etag());
        headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(object.lastModified()).atZone(ZoneOffset.UTC)));
        headers.set("x-oss-object-type", object.type());
        // Storage class is always reported as Standard here, whatever the upload asked for.
        headers.set("x-oss-storage-class", "Standard");
        object.userMetadata().forEach(headers::set);
    }

    private static String contentType(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type == null || type.isBlank() ? "application/octet-stream" : type;
    }

    private static Map<String, String> userMetadata(HttpExchange exchange) {
        Map<String, String> metadata = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-oss-meta-")) {
                metadata.put(name.toLowerCase(), values.getFirst());
            }
        });
        return metadata;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static Document parseXml(byte[] body) throws OssError {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new OssError(400, "MalformedXML", "The XML you provided was not well-formed.");
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String encode(String value, boolean url) {
        return url ? URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20") : xml(value);
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendXml(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sendEmpty(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final long[] CRC64_TABLE = new long[256];

    static {
        for (int n = 0; n < 256; n++) {
            long crc = n;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
            CRC64_TABLE[n] = crc;
        }
    }

    /** CRC-64/ECMA-182 as OSS reports it (reflected, initial and final value all ones). */
    private static long crc64(byte[] data, int offset, int length) {
        long crc = -1L;
        for (int i = offset; i < offset + length; i++) {
            crc = CRC64_TABLE[(int) ((crc ^ data[i]) & 0xFF)] ^ (crc >>> 8);
        }
        return ~crc;
    }
}
