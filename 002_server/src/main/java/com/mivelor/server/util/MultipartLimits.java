package com.mivelor.server.util;

/**
 * multipart 上传的 in-memory 大小上限常量。
 */
public final class MultipartLimits {
    private MultipartLimits() {}

    /** in-memory 单文件上限（1 GiB）。 */
    public static final long IN_MEMORY_SINGLE_FILE_BYTES = 1_073_741_824L;

    /** in-memory 单请求累计上限（2 GiB）。 */
    public static final long IN_MEMORY_REQUEST_TOTAL_BYTES = 2_147_483_648L;
}
