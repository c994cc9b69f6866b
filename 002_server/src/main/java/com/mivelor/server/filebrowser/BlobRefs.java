package com.mivelor.server.filebrowser;

/**
 * Blob 引用 scheme 的集中判定。调用方经本类谓词识别引用类型，而非各自硬编码 {@code startsWith}。
 */
public final class BlobRefs {

    /** 缩略图 key 前缀。 */
    public static final String OSS_THUMB_KEY_PREFIX = "oss-thumb:";

    private BlobRefs() {
    }

    /**
     * 是否直链原文件引用：OSS blob 引用，或本地 connector 的路径引用。
     */
    public static boolean isDirect(String ref) {
        // A reference counts as direct if either adapter recognises it as one of its own blob
        // references.
        return OssFileSourceAdapter.isOssBlobRef(ref)
                || LocalFsSourceAdapter.isLocalBlobRef(ref);
    }

    /**
     * 是否为 {@link #isDirect} 引用或缩略图 key（{@link #OSS_THUMB_KEY_PREFIX}）引用；null 返回 false。
     */
    public static boolean isMutable(String ref) {
        // A null reference returns false here, before it is handed to isDirect.
        if (ref == null) {
            return false;
        }
        return isDirect(ref) || ref.startsWith(OSS_THUMB_KEY_PREFIX);
    }
}
