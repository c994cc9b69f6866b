package com.mivelor.server.filebrowser;

/**
 * OSS 数据源适配器。blobRef 形如 {@code oss://connectionId/bucket/key}。
 */
public class OssFileSourceAdapter {

    static final String BLOB_REF_PREFIX = "oss://";

    /**
     * 判定 blobRef 是否为 oss://connectionId/bucket/key。
     */
    public static boolean isOssBlobRef(String blobRef) {
        return parseOssBlobRef(blobRef) != null;
    }

    /**
     * 从 oss:// blobRef 取出 [connectionId, bucket, key]；格式不符返回 null。
     */
    public static String[] parseOssBlobRef(String blobRef) {
        if (blobRef == null || !blobRef.startsWith(BLOB_REF_PREFIX)) return null;
        String[] parts = blobRef.substring(BLOB_REF_PREFIX.length()).split("/", 3);
        if (parts.length < 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) return null;
        return parts;
    }
}
