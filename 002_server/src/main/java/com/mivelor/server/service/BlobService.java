/*
 * Serves blob downloads for a connection, either as direct byte streams from a local file or an
 * object-storage reference, or through a cached per-connection MaxStorageClient built from that
 * connection's Odps instance. Each reference is trimmed and checked for a direct prefix first, so
 * only non-direct references touch the client cache. The cache is shared by all callers and is
 * keyed by connection id; an entry is rebuilt when the connection's Odps instance changes, and it
 * is dropped after a failed download. Results are wrapped in handles that the caller must close.
 */
package com.mivelor.server.service;

import com.aliyun.credentials.api.ICredentials;
import com.aliyun.credentials.api.ICredentialsProvider;
import com.aliyun.odps.Odps;
import com.aliyun.odps.data.Blob;
import com.aliyun.odps.storage.MaxStorageClient;
import com.aliyun.odps.storage.read.BlobDataIterator;
import com.aliyun.odps.storage.settings.HttpSettings;
import com.mivelor.server.exception.BlobNotFoundException;
import com.mivelor.server.filebrowser.BlobRefs;
import com.mivelor.server.filebrowser.LocalFsSourceAdapter;
import com.mivelor.server.filebrowser.LocalPathGuard;
import com.mivelor.server.filebrowser.OssFileSourceAdapter;
import com.mivelor.server.network.NetworkProxySettings;
import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * MaxQuery Blob 下载服务。
 *
 * <p>每次操作先取得当前 connection 的 {@code Odps client}，若与缓存中 Storage client
 * 对应的实例不一致则重建。</p>
 *
 */
@Service
public class BlobService {

    private static final Logger log = LoggerFactory.getLogger(BlobService.class);

    /**
     * Supplies the per-connection Odps instance, which decides client reuse, and the object
     * storage clients used for direct references.
     */
    private final ConnectionService connectionService;

    /** 每个 connection 一个独立 Storage client，失效时整条目淘汰。 */
    private final ConcurrentHashMap<String, CachedClient> clientCache =
        new ConcurrentHashMap<>();

    public BlobService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * Returns a handle over a single stream; the caller owns it and must close it.
     */
    public BlobDownloadHandle downloadBlob(String connectionId, String blobReference) {
        String normalizedRef = normalizeReference(blobReference);

        // 直连字节来源（OSS / 本地文件）：分发到对应 SourceAdapter，不走 MaxCompute Storage
        InputStream direct = openDirectStream(normalizedRef);
        // Direct references never build or evict a cached client, and openDirectStream runs
        // outside the try below, so its exceptions reach the caller unwrapped.
        if (direct != null) {
            return new BlobDownloadHandle(direct);
        }

        try {
            MaxStorageClient client = getOrCreateClient(connectionId);
            Blob blob = Blob.fromReference(normalizedRef);
            InputStream stream = client.openBlobManager().download(blob);
            return new BlobDownloadHandle(stream);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Blob 引用格式无效", e);
        } catch (Exception e) {
            // 标记当前缓存失效以便下次自动重建；只淘汰不关闭：同一 connection 的其它下载可能仍在用它或读它的流
            clientCache.remove(connectionId);
            // The missing-blob check only matches message text; any other failure becomes a
            // generic RuntimeException.
            if (isBlobMissing(e)) {
                throw new BlobNotFoundException("Blob 不可用或已过期", e);
            }
            throw new RuntimeException("Blob 下载失败: " + e.getMessage(), e);
        }
    }

    /**
     * 识别直连引用前缀，并打开直连字节流。
     *
     * @param normalizedRef 已 trim 的引用字符串
     * @return 输入流；非直连引用返回 {@code null}，由 MaxCompute 通道继续处理
     */
    private InputStream openDirectStream(String normalizedRef) {
        // Local references are canonicalized before the regular-file check, so the existence test
        // and the opened stream use the same resolved path.
        if (LocalFsSourceAdapter.isLocalBlobRef(normalizedRef)) {
            String absolutePath = LocalFsSourceAdapter.parseLocalBlobRef(normalizedRef);
            Path localPath = LocalPathGuard.canonicalize(absolutePath);
            if (!Files.isRegularFile(localPath)) {
                throw new IllegalArgumentException("本地文件不存在: " + localPath);
            }
            try {
                return Files.newInputStream(localPath);
            } catch (IOException e) {
                throw new RuntimeException("本地文件读取失败: " + localPath + ": " + e.getMessage(), e);
            }
        }
        if (OssFileSourceAdapter.isOssBlobRef(normalizedRef)) {
            // A null result means the prefix matched but the rest did not parse. Element 0 selects
            // the object storage client by connection, and elements 1 and 2 are passed through to
            // getObjectStream.
            String[] parts = OssFileSourceAdapter.parseOssBlobRef(normalizedRef);
            if (parts == null) {
                throw new IllegalArgumentException("OSS blob 引用格式无效: " + normalizedRef);
            }
            ObjectStorageClient ossClient =
                connectionService.getObjectStorageClient(parts[0]);
            return ossClient.getObjectStream(parts[1], parts[2], null, null);
        }
        return null;
    }

    /**
     * Rejects a null or empty list. A batch must be all direct or all MaxCompute references. A
     * null or blank entry makes normalizeReference throw during the count below, before any stream
     * opens.
     */
    public BlobBatchDownloadHandle batchDownloadBlobs(String connectionId, List<String> blobReferences) {
        if (blobReferences == null || blobReferences.isEmpty()) {
            throw new IllegalArgumentException("Blob 引用列表不能为空");
        }
        // 直连字节源（OSS / 本地文件）走逐条直读 InputStream，与 MaxCompute 通道分发到不同分支
        long directCount = blobReferences.stream()
            .filter(ref -> BlobRefs.isDirect(normalizeReference(ref)))
            .count();
        if (directCount > 0) {
            // With three references of which two are direct, the message reports "2 直连 / 1 ODPS"
            // and nothing has been opened yet.
            if (directCount != blobReferences.size()) {
                throw new IllegalArgumentException("批量下载不支持直连字节源（OSS/本地文件）与 MaxCompute blob 混合引用（"
                    + directCount + " 直连 / " + (blobReferences.size() - directCount) + " ODPS）");
            }
            List<InputStream> directStreams = new ArrayList<>(blobReferences.size());
            // Streams open in list order, and the handle serves them in that order. If any open
            // fails, every stream opened so far is closed before the wrapped exception is thrown.
            try {
                for (String ref : blobReferences) {
                    InputStream stream = openDirectStream(normalizeReference(ref));
                    if (stream == null) {
                        throw new IllegalArgumentException("blob 引用格式无效: " + ref);
                    }
                    directStreams.add(stream);
                }
                return new BlobBatchDownloadHandle(directStreams);
            } catch (Exception e) {
                directStreams.forEach(stream -> {
                    try { stream.close(); } catch (Exception ignored) {}
                });
                throw new RuntimeException("批量下载失败: " + e.getMessage(), e);
            }
        }
        // Parsing happens outside the try, so a bad reference throws here without evicting the
        // cached client.
        List<Blob> blobs = blobReferences.stream()
            .map(ref -> Blob.fromReference(normalizeReference(ref)))
            .toList();

        try {
            MaxStorageClient client = getOrCreateClient(connectionId);
            // A one-element batch uses a plain download instead of batchDownload and is served
            // through the single-stream handle.
            if (blobs.size() == 1) {
                InputStream single = client.openBlobManager().download(blobs.get(0));
                return new BlobBatchDownloadHandle(single);
            }
            BlobDataIterator iterator = client.openBlobManager().batchDownload(blobs);
            return new BlobBatchDownloadHandle(iterator);
        } catch (Exception e) {
            // 同上：只淘汰缓存条目，不关闭仍可能被其它下载共用的 client
            clientCache.remove(connectionId);
            throw new RuntimeException("批量下载失败: " + e.getMessage(), e);
        }
    }

    // ==================== 私有：Client 缓存管理 ====================

    /**
     * 获取或重建该 connection 的 MaxStorageClient。
     *
     * <p>缓存的 Odps 实例与当前不一致则关闭旧 client 并重建。</p>
     */
    private MaxStorageClient getOrCreateClient(String connectionId) {
        // The Odps instance is fetched outside compute, so the connection lookup does not run
        // while the map holds the lock for this key.
        Odps currentOdps = connectionService.getClient(connectionId);
        return clientCache.compute(connectionId, (id, cached) -> {
            // Reuse is decided by reference identity (==), not equality, so a new Odps object for
            // the same connection always triggers a rebuild.
            if (cached != null && cached.odps == currentOdps) {
                // 身份一致：直接复用
                return cached;
            }
            if (cached != null) {
                log.debug("MaxStorageClient 重建: connectionId={}", connectionId);
                closeQuietly(cached.client);
            }
            return new CachedClient(createStorageClient(currentOdps), currentOdps);
        }).client;
    }

    /** 使指定连接的 storage client 失效（不影响 {@link ConnectionService} 中的 Odps 缓存）。 */
    public void invalidateClient(String connectionId) {
        // Unlike the eviction on download errors, an explicit invalidation also closes the removed
        // client.
        CachedClient removed = clientCache.remove(connectionId);
        if (removed != null) {
            closeQuietly(removed.client);
            log.debug("MaxStorageClient 已失效: connectionId={}", connectionId);
        }
    }

    /** 容器销毁回调 —— 释放所有缓存的 client。 */
    @PreDestroy
    public void shutdown() {
        // Closes every cached client and then empties the map.
        clientCache.forEach((id, cached) -> closeQuietly(cached.client));
        clientCache.clear();
        log.info("BlobService shutdown: 所有 MaxStorageClient 已关闭");
    }

    private MaxStorageClient createStorageClient(Odps odps) {
        // Both timeouts are set to 60 seconds before the Odps-dependent network settings are
        // applied on top.
        HttpSettings httpSettings = NetworkProxySettings.storageHttpSettings(odps, HttpSettings.newBuilder()
            .withConnectTimeout(Duration.ofSeconds(60))
            .withReadTimeout(Duration.ofSeconds(60))
            .build());

        // 动态凭证提供者：每次请求时从当前 Odps 账户读取凭证
        ICredentialsProvider dynamicProvider = new ICredentialsProvider() {
            @Override
            public ICredentials getCredentials() {
                return odps.getAccount().getCredentials();
            }
            @Override
            public String getProviderName() { return "dynamic-odps-account"; }
            @Override
            public void close() {}
        };

        // The endpoint, tunnel endpoint and default project are read once, when the client is
        // built. Only the credentials are read again on later requests.
        return MaxStorageClient.builder()
            .endpoint(odps.getEndpoint())
            .tunnelEndpoint(odps.getTunnelEndpoint())
            .credentialsProvider(dynamicProvider)
            .project(odps.getDefaultProject())
            .httpSettings(httpSettings)
            .build();
    }

    // ==================== 私有：辅助 ====================

    private String normalizeReference(String blobReference) {
        // Rejects null and whitespace-only references; surrounding whitespace is trimmed, so " ref
        // " and "ref" are treated the same.
        if (blobReference == null || blobReference.isBlank()) {
            throw new IllegalArgumentException("Blob 引用不能为空");
        }
        return blobReference.trim();
    }

    /**
     * Matches the lower-cased message against fixed fragments; for example "Blob Not Found"
     * becomes "blob not found", contains "not found", and returns true. A null or blank message is
     * never treated as missing.
     */
    private boolean isBlobMissing(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return false;
        }
        String normalized = message.toLowerCase();
        return normalized.contains("not found")
            || normalized.contains("no such")
            || normalized.contains("404")
            || normalized.contains("expired")
            || normalized.contains("invalid blob");
    }

    /**
     * Exceptions on close are swallowed, so eviction and shutdown continue past a client that
     * fails to close.
     */
    private void closeQuietly(MaxStorageClient client) {
        try { client.close(); } catch (Exception ignored) { }
    }

    /** 保留 Odps 引用以检测身份变化。 */
    private record CachedClient(MaxStorageClient client, Odps odps) { }

    /**
     * Wraps one stream; closing the handle closes that stream.
     */
    public static final class BlobDownloadHandle implements AutoCloseable {

        private final InputStream stream;

        BlobDownloadHandle(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }

        @Override
        public void close() {
            try {
                stream.close();
            } catch (Exception e) {
                // Close failures surface as an unchecked exception, so try-with-resources callers
                // need no checked handling.
                throw new RuntimeException("关闭 Blob 下载流失败", e);
            }
        }
    }

    /**
     * Exactly one of iterator, singleStream and streams is non-null, which is set by the
     * constructor used, and every method picks its branch by testing them in that same order.
     */
    public static final class BlobBatchDownloadHandle implements AutoCloseable {

        private final BlobDataIterator iterator;
        private final InputStream singleStream;
        private final Deque<InputStream> streams;
        /**
         * Only meaningful in single-stream mode, where it lets next hand out the stream at most
         * once.
         */
        private boolean singleConsumed;

        BlobBatchDownloadHandle(BlobDataIterator iterator) {
            this.iterator = iterator;
            this.singleStream = null;
            this.streams = null;
        }

        BlobBatchDownloadHandle(InputStream singleStream) {
            this.iterator = null;
            this.singleStream = singleStream;
            this.streams = null;
        }

        /** 多直连 blob 共用一个 handle。 */
        BlobBatchDownloadHandle(List<InputStream> streamList) {
            this.iterator = null;
            this.singleStream = null;
            this.streams = new ArrayDeque<>(streamList);
        }

        /**
         * In iterator mode this defers to the storage library's BlobDataIterator.
         */
        public boolean hasNext() {
            if (singleStream != null) {
                return !singleConsumed;
            }
            if (streams != null) {
                return !streams.isEmpty();
            }
            return iterator.hasNext();
        }

        public InputStream next() {
            if (singleStream != null) {
                if (singleConsumed) {
                    throw new NoSuchElementException("单流形态的 Blob 已被取走");
                }
                singleConsumed = true;
                return singleStream;
            }
            if (streams != null) {
                // poll returns null on an empty deque, which is turned into the same
                // NoSuchElementException used in single-stream mode.
                InputStream next = streams.poll();
                if (next == null) {
                    throw new NoSuchElementException("多流形态的 Blob 已全部取走");
                }
                return next;
            }
            return iterator.next();
        }

        @Override
        public void close() {
            try {
                if (singleStream != null) {
                    singleStream.close();
                } else if (streams != null) {
                    // Only streams not yet taken by next are still in the deque, so streams
                    // already handed out must be closed by whoever received them. Failures here
                    // are ignored per stream, so the rest still get closed.
                    for (InputStream s : streams) {
                        try {
                            s.close();
                        } catch (Exception ignored) { }
                    }
                    streams.clear();
                } else {
                    // Iterator mode delegates cleanup of any remaining blob data to the iterator.
                    iterator.close();
                }
            } catch (Exception e) {
                throw new RuntimeException("关闭批量下载迭代器失败", e);
            }
        }
    }
}
