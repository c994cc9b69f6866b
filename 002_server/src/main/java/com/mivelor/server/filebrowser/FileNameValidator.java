/*
 * Checks and splits file names, store names, root ids and '/'-separated relative paths for the
 * file browser. validateEntryName holds the single-segment rule and validateRelativePath applies
 * it to each segment. The validators throw IllegalArgumentException on input that fails their
 * pattern, and the path helpers split or join strings on the last '/'.
 */
package com.mivelor.server.filebrowser;

import com.mivelor.server.util.SqlLiterals;

import java.util.regex.Pattern;

public final class FileNameValidator {

    // 放行所有 Unicode，仅拒绝 "/" 与控制字符。
    private static final Pattern VALID_NAME_PATTERN =
            Pattern.compile("^[^\\x00-\\x1F\\x7F/]+$");

    /**
     * At most 64 characters in total: one leading letter plus up to 63 more.
     */
    private static final Pattern STORE_NAME_PATTERN =
            Pattern.compile("^[a-z][a-z0-9_]{0,63}$");

    /**
     * The same shape as a store name behind a literal fs_ prefix, so at most 67 characters.
     */
    private static final Pattern ROOT_ID_PATTERN =
            Pattern.compile("^fs_[a-z][a-z0-9_]{0,63}$");

    private FileNameValidator() {
    }

    public static String validateEntryName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("文件名不能为空");
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("文件名不能为空");
        }
        if (".".equals(trimmed) || "..".equals(trimmed)) {
            throw new IllegalArgumentException("文件名不能为 '.' 或 '..'");
        }
        // Runs on the trimmed name, so surrounding spaces are dropped rather than rejected: "
        // a.txt " comes back as "a.txt".
        if (!VALID_NAME_PATTERN.matcher(trimmed).matches()) {
            throw new IllegalArgumentException("文件名包含非法字符（禁止 / 和控制字符）: " + trimmed);
        }
        return trimmed;
    }

    /**
     * 校验 storeName：小写字母开头，后跟小写字母/数字/下划线，最长 64 位。无效值直接拒绝。
     */
    public static void validateStoreName(String storeName) {
        if (storeName == null || storeName.isBlank()) {
            throw new IllegalArgumentException("storeName 不能为空");
        }
        if (!STORE_NAME_PATTERN.matcher(storeName).matches()) {
            throw new IllegalArgumentException(
                    "storeName 只允许小写字母开头，后跟小写字母/数字/下划线（最长64位）: " + storeName);
        }
    }

    /** 校验 rootId 格式（{@code fs_<normalizedName>}）。 */
    public static void validateRootId(String rootId) {
        if (rootId == null || rootId.isBlank()) {
            throw new IllegalArgumentException("rootId 不能为空");
        }
        if (!ROOT_ID_PATTERN.matcher(rootId).matches()) {
            throw new IllegalArgumentException("非法 rootId: " + rootId);
        }
    }

    public static String escapeSqlValue(String value) {
        return SqlLiterals.escape(value);
    }

    public static String buildPath(String parentPath, String name) {
        // A null or empty parent means the root, so the name alone is the path.
        if (parentPath == null || parentPath.isEmpty()) {
            return name;
        }
        return parentPath + "/" + name;
    }

    public static String extractParentPath(String path) {
        // "a/b/c" gives "a/b"; a path without '/' is top-level and gives "".
        if (path == null || !path.contains("/")) {
            return "";
        }
        return path.substring(0, path.lastIndexOf('/'));
    }

    public static String extractName(String path) {
        if (path == null) {
            return "";
        }
        int idx = path.lastIndexOf('/');
        // "a/b/c" gives "c"; a path without '/' is returned whole.
        return idx < 0 ? path : path.substring(idx + 1);
    }

    /**
     * 校验相对路径(含 "/" 分隔):每段走 {@link #validateEntryName} 单段规则,
     * 拒绝 ".." 目录遍历、空段。返回规范化后的相对路径(段之间单个 "/")。
     */
    public static String validateRelativePath(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            throw new IllegalArgumentException("relativePath 不能为空");
        }
        String trimmed = relativePath.trim();
        if (trimmed.startsWith("/") || trimmed.endsWith("/") || trimmed.contains("//")) {
            throw new IllegalArgumentException("relativePath 不合法: " + relativePath);
        }
        // 拒绝 Windows 反斜杠——在 POSIX 上它是合法文件名字符,叶子校验会放行,落盘后形成
        // 调用方语义里不存在的文件;路径分隔符统一使用正 "/"。
        if (trimmed.contains("\\")) {
            throw new IllegalArgumentException("relativePath 含反斜杠(Windows 路径分隔符,不允许): " + relativePath);
        }
        String[] segments = trimmed.split("/");
        StringBuilder normalized = new StringBuilder();
        // Each segment goes through validateEntryName, which trims and rejects "." and "..", so "a
        // / b" normalizes to "a/b" while "a/ /b" is rejected as blank.
        for (String segment : segments) {
            String validSegment = validateEntryName(segment);
            if (normalized.length() > 0) {
                normalized.append('/');
            }
            normalized.append(validSegment);
        }
        return normalized.toString();
    }
}
