/*
 * Implements the object storage operations against Alibaba Cloud OSS with the OSS SDK.
 * Bucket-scoped calls go through withEndpointRetry, which takes a client from clientFor. When OSS
 * reports that the bucket must be reached through another endpoint, the call is repeated once on a
 * client for that endpoint. clientFor reuses the client built in the constructor while the
 * endpoint, proxy revision and selected proxy still match it; otherwise it builds one client per
 * endpoint, revision and proxy and caches it in regionalClients. buildClient applies the HTTP
 * proxy, timeouts and either plain or security-token credentials, and close shuts down the main
 * client and every cached one.
 */
package com.mivelor.server.plugin.objectstorage;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.event.ProgressEventType;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.BucketStat;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.UploadFileRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云 OSS 客户端实现。持有一个主 OSS client，并按 endpoint / 代理配置缓存其它 client。
 */
public class OssStorageClient implements ObjectStorageClient {

    private static final Logger log = LoggerFactory.getLogger(OssStorageClient.class);

    /**
     * Main client, built for the configured endpoint with the proxy chosen for the bare endpoint
     * host. clientFor hands it out only while initialProxyRevision and initialProxy still match
     * the current state.
     */
    private final OSS oss;
    private final long initialProxyRevision;
    private final Proxy initialProxy;
    private final String endpoint;
    private final String defaultBucket;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;
    /**
     * Extra clients keyed by "endpoint|revision|proxy". Entries are added by clientFor and removed
     * only in close, so a new revision adds clients without dropping older ones.
     */
    private final ConcurrentHashMap<String, OSS> regionalClients = new ConcurrentHashMap<>();

    public OssStorageClient(String endpoint, String accessKeyId, String accessKeySecret,
                            String securityToken, String defaultBucket) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        // The credential fields must be assigned before buildClient runs, because it reads them to
        // choose plain or token credentials. The revision and proxy are captured first so they
        // describe the state the main client is built under.
        this.securityToken = securityToken;
        this.initialProxyRevision = NetworkTransport.revision();
        this.initialProxy = proxyFor(endpoint, null);
        this.oss = buildClient(endpoint);
        this.endpoint = endpoint;
        // A null or blank bucket becomes null, which getDefaultBucket returns to mean that the
        // caller must pick a bucket.
        this.defaultBucket = (defaultBucket == null || defaultBucket.isBlank()) ? null : defaultBucket;
        log.info("Created OssStorageClient: endpoint={}, defaultBucket={}",
                endpoint, this.defaultBucket == null ? "<instance-level>" : this.defaultBucket);
    }

    /**
     * Selects the proxy for the endpoint host alone, with no bucket, and then builds with it.
     */
    OSS buildClient(String endpointUrl) {
        return buildClient(endpointUrl, proxyFor(endpointUrl, null));
    }

    private OSS buildClient(String endpointUrl, Proxy proxy) {
        ClientBuilderConfiguration config = new ClientBuilderConfiguration();
        // Client settings come from this configuration rather than from JVM system properties.
        // Proxy host, port and credentials are filled in below from the selected Proxy.
        config.setUseSystemPropertyValues(false);
        // An HTTP proxy with an InetSocketAddress sets host and port, plus username and password
        // when NetworkTransport has credentials for it. DIRECT adds no proxy. Any other case, such
        // as SOCKS or an HTTP proxy with another address type, throws.
        if (proxy.type() == Proxy.Type.HTTP
                && proxy.address() instanceof InetSocketAddress address) {
            config.setProxyHost(address.getHostString());
            config.setProxyPort(address.getPort());
            PasswordAuthentication credentials = NetworkTransport.proxyCredentials(proxy);
            if (credentials != null) {
                config.setProxyUsername(credentials.getUserName());
                config.setProxyPassword(new String(credentials.getPassword()));
            }
        } else if (proxy.type() != Proxy.Type.DIRECT) {
            throw new IllegalStateException("OSS 只支持 HTTP 代理，请在网络代理设置中配置 HTTP_PROXY/HTTPS_PROXY");
        }
        // Timeouts are in milliseconds: 10 s to connect and 60 s per socket read.
        config.setConnectionTimeout(10000);
        config.setSocketTimeout(60000);
        // A non-blank security token selects the builder overload that also takes the token. A
        // null or blank token uses the key pair only.
        OSS client = (securityToken != null && !securityToken.isBlank())
                ? new OSSClientBuilder().build(endpointUrl, accessKeyId, accessKeySecret, securityToken, config)
                : new OSSClientBuilder().build(endpointUrl, accessKeyId, accessKeySecret, config);
        // The challenge wrapper is applied only when a proxy username was set above, which means
        // only for an HTTP proxy that has credentials.
        return config.getProxyUsername() == null
                ? client : OssProxyTransport.enableChallengeAuthentication(client);
    }

    /** Resolves the proxy for the endpoint, using the virtual-hosted bucket host when a bucket is given. */
    private static Proxy proxyFor(String endpointUrl, String bucket) {
        URI uri = URI.create(endpointUrl.contains("://") ? endpointUrl : "http://" + endpointUrl);
        String host = uri.getHost();
        if (bucket != null && host != null && !host.contains(":")
                && !host.matches("[0-9.]+") && !host.equalsIgnoreCase("localhost")) {
            try {
                uri = new URI(uri.getScheme(), null, bucket + "." + host,
                        uri.getPort(), "/", null, null);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("OSS bucket endpoint 无效", e);
            }
        }
        // Only the first proxy in the selector's list is used. Whether it equals initialProxy
        // decides if the main client can be reused.
        return NetworkTransport.proxySelector().select(uri).get(0);
    }

    private OSS clientFor(String endpointUrl, String bucket) {
        long revision = NetworkTransport.revision();
        Proxy proxy = proxyFor(endpointUrl, bucket);
        // Example: with the same endpoint and an unchanged revision, a bucket whose virtual host
        // the selector routes through a different proxy gets a proxy unequal to initialProxy. It
        // therefore skips the main client and uses a cached one.
        if (endpointUrl.equals(endpoint) && revision == initialProxyRevision
                && proxy.equals(initialProxy)) {
            return oss;
        }
        String key = endpointUrl + '|' + revision + '|' + proxy;
        // computeIfAbsent builds at most one client per key, even under concurrent calls. Because
        // the revision is part of the key, clientFor stops returning the main client while the
        // revision differs from the initial one.
        return regionalClients.computeIfAbsent(key,
                ignored -> buildClient(endpointUrl, proxy));
    }

    /**
     * When a bucket must be addressed through another endpoint, OSS names that endpoint in the
     * {@code <Endpoint>} field of the error body. Extract it for automatic retry.
     */
    private static final Pattern ENDPOINT_HINT =
            Pattern.compile("<Endpoint>([\\w.-]+\\.aliyuncs\\.com)</Endpoint>");

    /** OSS caps a single DeleteMultipleObjects call at 1000 keys. */
    private static final int OSS_DELETE_BATCH_LIMIT = 1000;

    /**
     * Returns a host only when the message contains the OSS wrong-endpoint phrase and an
     * <Endpoint> element ending in ".aliyuncs.com". A null message or any other error yields null,
     * so the caller goes on to probe or rethrow.
     */
    static String extractEndpointHint(OSSException e) {
        String message = e.getMessage();
        if (message != null && message.contains("must be addressed using the specified endpoint")) {
            Matcher m = ENDPOINT_HINT.matcher(message);
            return m.find() ? m.group(1) : null;
        }
        return null;
    }

    /**
     * When a bucket-scoped call fails without an endpoint hint, probe with a
     * {@code listObjects} call ({@code maxKeys=1}, never mutates the bucket) and
     * take the hint from its error, if any.
     */
    private String probeEndpointViaListing(OSS client, String bucket) {
        try {
            // The probe runs on the same client that failed. If the listing succeeds, no hint is
            // found and withEndpointRetry rethrows the original exception.
            client.listObjects(new ListObjectsRequest(bucket).withMaxKeys(1));
            return null;
        } catch (OSSException probe) {
            return extractEndpointHint(probe);
        }
    }

    private OSS regionalClient(String endpointHost, String bucket) {
        // Hints are bare hosts, so the regional client always uses HTTPS. The bucket still affects
        // proxy selection, and with it the cache key.
        return clientFor("https://" + endpointHost, bucket);
    }

    /**
     * Run a bucket-scoped OSS call that may hit a cross-region bucket.
     * Tries the configured endpoint first. If OSS rejects it and names another
     * endpoint, retries once against that regional endpoint. Only one retry is
     * attempted — any subsequent failure propagates unchanged.
     */
    private <T> T withEndpointRetry(String bucket,
            Function<OSS, T> action) {
        // The first attempt uses the configured endpoint with this bucket's proxy. It may
        // therefore already be a cached client rather than the main one.
        OSS client = clientFor(endpoint, bucket);
        try {
            return action.apply(client);
        } catch (OSSException e) {
            String hint = extractEndpointHint(e);
            // A listing probe is made only when the exception itself carries no hint. A hint from
            // either source leads to exactly one retry.
            if (hint == null) hint = probeEndpointViaListing(client, bucket);
            if (hint != null) {
                log.info("Cross-region bucket: {} → regional endpoint {}", bucket, hint);
                // A failure of the retried call is not caught here and reaches the caller. Without
                // any hint, the original exception is rethrown below.
                return action.apply(regionalClient(hint, bucket));
            }
            throw e;
        }
    }

    @Override
    public String getProvider() { return "OSS"; }

    @Override
    public String getEndpoint() { return endpoint; }

    @Override
    public String getDefaultBucket() { return defaultBucket; }

    // ---------------- buckets / metadata ----------------

    @Override
    public List<ObjectStorageModels.BucketInfo> listBuckets() {
        // ListBuckets 不针对具体 bucket，走 configured endpoint 即可。
        List<Bucket> buckets = clientFor(endpoint, null).listBuckets();
        // The bucket location fills both the second and third BucketInfo fields. A missing
        // creation date gives null instead of a formatted string.
        return buckets.stream()
                .map(b -> new ObjectStorageModels.BucketInfo(
                        b.getName(),
                        b.getLocation(),
                        b.getLocation(),
                        b.getCreationDate() != null ? formatDate(b.getCreationDate()) : null))
                .collect(Collectors.toList());
    }

    @Override
    public ObjectStorageModels.BucketStatInfo statBucket(String bucket) {
        BucketStat stat = withEndpointRetry(bucket, client -> client.getBucketStat(bucket));
        // Null counters from the SDK are reported as 0.
        return new ObjectStorageModels.BucketStatInfo(
                stat.getStorageSize() == null ? 0L : stat.getStorageSize(),
                stat.getObjectCount() == null ? 0L : stat.getObjectCount(),
                stat.getMultipartUploadCount() == null ? 0L : stat.getMultipartUploadCount());
    }

    @Override
    public void createBucket(String bucket) {
        // The lambda returns null only to fit the Function that withEndpointRetry expects.
        withEndpointRetry(bucket, client -> { client.createBucket(bucket); return null; });
    }

    // ---------------- objects ----------------

    @Override
    public ObjectStorageModels.ListObjectsResult listRawObjects(String bucket, String prefix, String marker, int maxKeys) {
        // A blank prefix or marker, and a maxKeys of 0 or less, are left off the request so that
        // OSS defaults apply. The same request object is reused unchanged if the call is retried
        // on a regional client.
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        if (prefix != null && !prefix.isBlank()) request.setPrefix(prefix);
        if (marker != null && !marker.isBlank()) request.setMarker(marker);
        if (maxKeys > 0) request.setMaxKeys(maxKeys);

        ObjectListing listing = withEndpointRetry(bucket, client -> client.listObjects(request));
        List<ObjectStorageModels.ObjectSummary> objects = listing.getObjectSummaries().stream()
                .map(s -> new ObjectStorageModels.ObjectSummary(
                        s.getKey(),
                        s.getSize(),
                        s.getLastModified() == null ? 0L : s.getLastModified().getTime(),
                        s.getETag(),
                        s.getStorageClass()))
                .collect(Collectors.toList());
        // No delimiter is set, so the common-prefix list is always empty and every key is
        // returned, including keys ending in "/".
        return new ObjectStorageModels.ListObjectsResult(objects, List.of(),
                listing.isTruncated(), listing.getNextMarker());
    }

    @Override
    public ObjectStorageModels.ListObjectsResult listObjects(String bucket, String prefix, String delimiter, String marker, int maxKeys) {
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        if (prefix != null && !prefix.isBlank()) request.setPrefix(prefix);
        // With "/" as the delimiter, keys that have another "/" after the prefix are folded into
        // commonPrefixes instead of being listed as objects.
        if (delimiter != null && !delimiter.isBlank()) request.setDelimiter(delimiter);
        if (marker != null && !marker.isBlank()) request.setMarker(marker);
        if (maxKeys > 0) request.setMaxKeys(maxKeys);

        ObjectListing listing = withEndpointRetry(bucket, client -> client.listObjects(request));
        List<ObjectStorageModels.ObjectSummary> objects = listing.getObjectSummaries().stream()
                // List 只展示文件；目录由 commonPrefixes 承载。
                .filter(s -> s.getKey() != null && !s.getKey().endsWith("/"))
                .map(s -> new ObjectStorageModels.ObjectSummary(
                        s.getKey(),
                        s.getSize(),
                        s.getLastModified() == null ? 0L : s.getLastModified().getTime(),
                        s.getETag(),
                        s.getStorageClass()))
                .collect(Collectors.toList());
        // Copied into a new ArrayList so the result does not share the listing's own list.
        List<String> commonPrefixes = new ArrayList<>(listing.getCommonPrefixes());
        return new ObjectStorageModels.ListObjectsResult(objects, commonPrefixes,
                listing.isTruncated(), listing.getNextMarker());
    }

    @Override
    public ObjectStorageModels.ObjectMetadata statObject(String bucket, String key) {
        ObjectMetadata meta = withEndpointRetry(bucket, client -> client.getObjectMetadata(bucket, key));
        // The requested key is echoed rather than read from the response. A missing last-modified
        // time becomes 0, and the last field is always null here.
        return new ObjectStorageModels.ObjectMetadata(
                key,
                meta.getContentLength(),
                meta.getLastModified() == null ? 0L : meta.getLastModified().getTime(),
                meta.getETag(),
                meta.getContentType(),
                null);
    }

    @Override
    public InputStream getObjectStream(String bucket, String key, Long rangeStart, Long rangeEnd) {
        GetObjectRequest request = new GetObjectRequest(bucket, key);
        // A range is set only when at least one bound is given. rangeStart=100 with rangeEnd=null
        // gives setRange(100, -1), rangeEnd=499 alone gives setRange(0, 499), and a negative end
        // is also passed as -1.
        if (rangeStart != null || rangeEnd != null) {
            long start = rangeStart == null ? 0L : rangeStart;
            long end = (rangeEnd == null || rangeEnd < 0) ? -1L : rangeEnd;
            request.setRange(start, end);
        }
        OSSObject object = withEndpointRetry(bucket, client -> client.getObject(request));
        // The stream comes from whichever client succeeded. As the interface requires, the caller
        // must close it.
        return object.getObjectContent();
    }

    @Override
    public InputStream getProcessedObjectStream(String bucket, String key, String process) {
        GetObjectRequest request = new GetObjectRequest(bucket, key);
        // A null or blank process string sends a plain GetObject with no processing applied.
        if (process != null && !process.isBlank()) {
            request.setProcess(process);
        }
        OSSObject object = withEndpointRetry(bucket, client -> client.getObject(request));
        return object.getObjectContent();
    }

    @Override
    public void putObject(String bucket, String key, Path localFile, String contentType) {
        // Metadata is attached only for a non-blank content type. Otherwise the request carries no
        // metadata object.
        PutObjectRequest request = new PutObjectRequest(bucket, key, localFile.toFile());
        if (contentType != null && !contentType.isBlank()) {
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType(contentType);
            request.setMetadata(meta);
        }
        withEndpointRetry(bucket, client -> { client.putObject(request); return null; });
    }

    @Override
    public void putObject(String bucket, String key, byte[] bytes, String contentType) {
        ObjectMetadata meta = new ObjectMetadata();
        if (contentType != null && !contentType.isBlank()) meta.setContentType(contentType);
        // The length is declared from the array, and a null array is sent as an empty stream with
        // no length set. The stream is created inside the lambda so that a regional retry re-sends
        // the full content instead of a drained stream.
        if (bytes != null) meta.setContentLength(bytes.length);
        withEndpointRetry(bucket, client -> {
            client.putObject(bucket, key, new ByteArrayInputStream(bytes == null ? new byte[0] : bytes), meta);
            return null;
        });
    }

    /**
     * Dynamic part size for resumable uploads. Targets about 256 parts, clamped to
     * [10MB, 64MB], and stepped up if needed so the part count never exceeds 10000.
     * The result is rounded up to a whole MiB.
     */
    static long computePartSize(long fileSize) {
        // (fileSize + 255) / 256 = ceil(fileSize / 256): target at most 256 parts.
        final long target = (fileSize + 255) / 256;
        // Example: for a 1 GiB file the 256-part target is 4 MiB, which is raised to the 10 MiB
        // floor. A 0-byte file also ends at 10 MiB.
        final long clamped = Math.max(10L * 1024 * 1024, Math.min(64L * 1024 * 1024, target));
        // (fileSize + 9999) / 10000 = ceil(fileSize / 10000): smallest part that keeps count <= 10000.
        final long minPartFor10k = (fileSize + 9999) / 10000;
        // Example: for 1 TiB the target is capped at 64 MiB, but staying within 10000 parts needs
        // at least 109951163 bytes. That rounds up to 105 MiB (110100480 bytes), giving 9987
        // parts.
        long size = Math.max(clamped, minPartFor10k);
        // Round up to a whole MiB.
        size = ((size + 1024 * 1024 - 1) / (1024 * 1024)) * 1024 * 1024;
        return size;
    }

    @Override
    public void resumableUpload(String bucket, String key, Path localFile, int partSize, int concurrency) throws Exception {
        // Passes a null callback, so both overloads share one code path.
        resumableUpload(bucket, key, localFile, partSize, concurrency, null);
    }

    @Override
    public void resumableUpload(String bucket, String key, Path localFile, int partSize, int concurrency,
                                LongConsumer byteProgress) throws Exception {
        UploadFileRequest request = new UploadFileRequest(bucket, key);
        request.setUploadFile(localFile.toAbsolutePath().toString());
        // When the caller passes 0, choose a part size from the actual file size.
        request.setPartSize(partSize > 0 ? partSize : computePartSize(Files.size(localFile)));
        // A partSize above 0 is used as given. Otherwise Files.size reads the file, which fails
        // here if the file is missing. A concurrency of 0 or less means 3 parallel tasks.
        request.setTaskNum(concurrency > 0 ? concurrency : 3);
        request.setEnableCheckpoint(true);
        // Explicit deterministic checkpoint file (UCP) instead of the SDK default, so the
        // same upload always resumes from the same file.
        Path checkpoint = OssCheckpoints.checkpointFileFor(bucket, key, localFile);
        // The checkpoint name depends only on bucket, key and the absolute source path. A rerun
        // after a failure, or the regional retry within this call, therefore reuses the same file.
        // Its directory must exist before the SDK writes the checkpoint.
        Files.createDirectories(checkpoint.getParent());
        request.setCheckpointFile(checkpoint.toString());
        if (byteProgress != null) {
            // Only count byte-transfer events.
            request.setProgressListener(event -> {
                if (event.getEventType() == ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT) {
                    byteProgress.accept(event.getBytes());
                }
            });
        }
        // uploadFile throws Throwable; wrap non-runtime failures in a RuntimeException.
        withEndpointRetry(bucket, client -> {
            // RuntimeExceptions, including OSSException, pass through unchanged so that
            // withEndpointRetry can still find an endpoint hint. Checked throwables are wrapped
            // and so are rethrown without that retry.
            try { client.uploadFile(request); return null; }
            catch (RuntimeException re) { throw re; }
            catch (Throwable t) { throw new RuntimeException("OSS resumable upload failed: " + t.getMessage(), t); }
        });
    }

    @Override
    public void deleteObject(String bucket, String key) {
        withEndpointRetry(bucket, client -> { client.deleteObject(bucket, key); return null; });
    }

    /**
     * Delete multiple objects using the OSS DeleteMultipleObjects API (quiet mode).
     * Keys are chunked at {@link #OSS_DELETE_BATCH_LIMIT}. Any keys returned for a batch
     * are treated as a partial failure and surfaced as an {@link OSSException}.
     */
    @Override
    public void deleteObjects(String bucket, List<String> keys) {
        // A null or empty key list returns without sending any request.
        if (keys == null || keys.isEmpty()) return;
        for (int i = 0; i < keys.size(); i += OSS_DELETE_BATCH_LIMIT) {
            // Example: 2500 keys give batches of 1000, 1000 and 500. Each batch is a separate
            // retried request, so a failure in the second batch leaves the first already deleted
            // and the third never sent.
            List<String> batch = keys.subList(i, Math.min(i + OSS_DELETE_BATCH_LIMIT, keys.size()));
            DeleteObjectsRequest request = new DeleteObjectsRequest(bucket);
            // The subList view is copied so that the request holds its own list, not a view of the
            // caller's list.
            request.setKeys(new ArrayList<>(batch));
            request.setQuiet(true);
            DeleteObjectsResult result = withEndpointRetry(bucket, client -> client.deleteObjects(request));
            // In quiet mode only undeleted keys are listed, so any non-empty list stops the loop.
            // The message reads, for example, "3/1000 keys failed".
            if (result != null && result.getDeletedObjects() != null
                    && !result.getDeletedObjects().isEmpty()) {
                throw new OSSException(
                        "Partial delete failure: " + result.getDeletedObjects().size()
                                + "/" + batch.size() + " keys failed in bucket " + bucket, null);
            }
        }
    }

    @Override
    public void copyObject(String srcBucket, String srcKey, String dstBucket, String dstKey) {
        // Only the source bucket drives client and endpoint selection. The destination bucket is
        // used only inside the request.
        withEndpointRetry(srcBucket, client ->
                client.copyObject(new CopyObjectRequest(srcBucket, srcKey, dstBucket, dstKey)));
    }

    @Override
    public String presignGetUrl(String bucket, String key, Duration ttl) {
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucket, key, HttpMethod.GET);
        // The expiry is absolute: now plus ttl. For example, a 15-minute ttl expires 900000 ms
        // after this call, and ttl must not be null.
        request.setExpiration(new Date(System.currentTimeMillis() + ttl.toMillis()));
        // The URL is generated by whichever client the retry ends on, so it is built from that
        // client's endpoint.
        URL url = withEndpointRetry(bucket, client -> client.generatePresignedUrl(request));
        return url.toString();
    }

    @Override
    public void close() {
        try {
            // Shutdown failures are logged and swallowed so the cached clients are still shut
            // down: at warn for the main client and at debug for cached ones.
            oss.shutdown();
        } catch (Exception e) {
            log.warn("Failed to shutdown OSS client: {}", e.getMessage());
        }
        // Shutdown cached regional clients.
        regionalClients.values().forEach(regional -> {
            try { regional.shutdown(); }
            catch (Exception e) { log.debug("Failed to shutdown regional OSS client: {}", e.getMessage()); }
        });
        // Emptying the map ensures it holds no client that has already been shut down.
        regionalClients.clear();
    }

    private static String formatDate(Date date) {
        // Formats in UTC with ISO_LOCAL_DATE_TIME, so the string has a date and time but no offset
        // or zone suffix. A null date yields null.
        return date == null
                ? null
                : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
                        Instant.ofEpochMilli(date.getTime()).atZone(ZoneOffset.UTC));
    }
}
