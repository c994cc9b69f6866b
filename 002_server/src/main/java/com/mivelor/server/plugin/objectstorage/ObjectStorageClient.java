package com.mivelor.server.plugin.objectstorage;

import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.LongConsumer;

/**
 * 对象存储操作抽象。
 */
public interface ObjectStorageClient extends AutoCloseable {

    /** Provider 标识，如 "OSS"。 */
    String getProvider();

    /** 当前客户端使用的 endpoint 字符串。 */
    String getEndpoint();

    /** 默认 bucket；实例级返回 null，调用方需自己选。 */
    String getDefaultBucket();

    /**
     * Lists every bucket the credentials can see; it is not scoped to the default bucket.
     */
    List<ObjectStorageModels.BucketInfo> listBuckets();

    /** 容量统计（ListBuckets 之外的独立信息）。 */
    ObjectStorageModels.BucketStatInfo statBucket(String bucket);

    /**
     * Prefix-based list. Returns objects under {@code prefix} up to {@code maxKeys},
     * continuing from {@code marker}. No delimiter, no directory grouping. The returned
     * {@code nextMarker} is the cursor for the next page.
     */
    ObjectStorageModels.ListObjectsResult listRawObjects(String bucket, String prefix, String marker, int maxKeys);

    /** Directory-grouped list with explicit cursor. */
    ObjectStorageModels.ListObjectsResult listObjects(String bucket, String prefix, String delimiter, String marker, int maxKeys);

    /** HeadObject 等价。 */
    ObjectStorageModels.ObjectMetadata statObject(String bucket, String key);

    /**
     * 以流形式读取。可选 range；返回的 InputStream 由调用方负责关闭。
     */
    InputStream getObjectStream(String bucket, String key, Long rangeStart, Long rangeEnd);

    /**
     * Returns the object run through a server-side processing pipeline, given a prebuilt
     * process/style string (e.g. {@code image/resize,m_lfit,w_400/format,jpg}).
     * The default throws {@link UnsupportedOperationException}.
     */
    default InputStream getProcessedObjectStream(String bucket, String key, String process) {
        // Implementations that cannot apply a server-side process string must keep this default so
        // callers get a clear unsupported error rather than the unprocessed object.
        throw new UnsupportedOperationException("Server-side object processing not supported by this provider");
    }

    /**
     * 从本地文件直接 PUT 对象。
     */
    void putObject(String bucket, String key, Path localFile, String contentType);

    /**
     * In-memory variant; the whole payload is held in the array, so large files should go through
     * the Path overload or resumable upload.
     */
    void putObject(String bucket, String key, byte[] bytes, String contentType);

    /**
     * Multipart 断点续传。partSize 为 0 时由实现按 localFile 大小推算。
     * concurrency 为 0 时走实现默认。
     */
    void resumableUpload(String bucket, String key, Path localFile, int partSize, int concurrency) throws Exception;

    /**
     * Same as {@link #resumableUpload(String, String, Path, int, int)} but reports uploaded bytes
     * through {@code byteProgress}. Default implementation ignores the callback and delegates to
     * the no-callback overload.
     */
    default void resumableUpload(String bucket, String key, Path localFile, int partSize, int concurrency,
                                 LongConsumer byteProgress) throws Exception {
        // Progress is dropped here, so a provider that overrides only the five-argument overload
        // reports no bytes to the callback.
        resumableUpload(bucket, key, localFile, partSize, concurrency);
    }

    /**
     * Single-key delete; batch deletes should use deleteObjects so provider batch limits are
     * honoured.
     */
    void deleteObject(String bucket, String key);

    /** 批量删除。内部按 provider 上限分批调用；某一批出现失败即抛带明细的异常。 */
    void deleteObjects(String bucket, List<String> keys);

    /**
     * 服务端 copy。
     */
    void copyObject(String srcBucket, String srcKey, String dstBucket, String dstKey);

    /**
     * 创建 bucket。
     */
    void createBucket(String bucket);

    /**
     * 预签名 GET URL。
     */
    String presignGetUrl(String bucket, String key, Duration ttl);

    /**
     * Narrowed to throw no checked exception, so callers can use try-with-resources without a
     * catch.
     */
    @Override
    void close();
}
