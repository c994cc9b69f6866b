/*
 * Exposes the machine's own file system as a file-browser source: roots come from LocalPathGuard,
 * and each operation addresses a file by a root id (an absolute path string) plus a relative path.
 * Reads go through listEntries and getEntry. Both build entries with toEntry, which hides
 * dot-files and top-level system names unless the options allow them. listEntries sorts a whole
 * directory in memory and pages it with a name cursor. Mutations and uploads act directly on disk,
 * and an upload finishes before its task id is returned, so the class keeps no state between
 * calls. Path-taking methods resolve through resolveUnderRoot, which rejects paths that leave the
 * root.
 */
package com.mivelor.server.filebrowser;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 本机文件系统适配器: 实现 {@link FileSourceAdapter} 接口,
 * root 由 {@link LocalPathGuard} 决定而非用户创建。
 *
 * <ul>
 *   <li>entryType 为 directory / file; path 为相对 root 的路径</li>
 *   <li>createRoot 不支持(root 由系统决定)</li>
 *   <li>createDirectory 走真实 fs mkdir -p</li>
 *   <li>renameEntry/deleteEntry 不使用 version</li>
 *   <li>uploadEntries 同步把临时文件复制到目标目录</li>
 *   <li>resolveBlobRef 生成 {@code local://<absolute_path>} scheme</li>
 *   <li>硬护栏:拒绝重命名/删除 root 本身</li>
 * </ul>
 */
@Component
public class LocalFsSourceAdapter implements FileSourceAdapter {

    /**
     * Names hidden by isSystemDirectory on non-Windows hosts when showSystemFolders is false, but
     * only for entries sitting directly under the root; Set.contains makes the match exact and
     * case-sensitive.
     */
    private static final Set<String> UNIX_SYSTEM_DIRS = Set.of(
            "System", "Library", "usr", "bin", "sbin", "etc", "var", "opt",
            "private", "net", "home", "cores", "dev", "Volumes",
            ".Trashes", ".Spotlight-V100", ".fseventsd", ".DocumentRevisions-V100",
            ".TemporaryItems", ".PKInstallSandboxManager"
    );

    /**
     * Used instead of the Unix set when os.name contains "windows"; since only the name is
     * checked, files such as pagefile.sys are hidden as well as folders.
     */
    private static final Set<String> WINDOWS_SYSTEM_DIRS = Set.of(
            "Windows", "Program Files", "Program Files (x86)", "ProgramData",
            "$Recycle.Bin", "System Volume Information", "Recovery",
            "pagefile.sys", "hiberfil.sys", "swapfile.sys"
    );

    private static final Logger log = LoggerFactory.getLogger(LocalFsSourceAdapter.class);

    /**
     * Stamped onto every root returned by listRoots.
     */
    public static final String CONNECTION_ID = "local-fs";
    /**
     * Shared by resolveBlobRef when building a reference and by isLocalBlobRef/parseLocalBlobRef
     * when reading one back.
     */
    public static final String BLOB_REF_PREFIX = "local://";
    /**
     * Used when the caller passes a page size of zero or less.
     */
    private static final int DEFAULT_PAGE_SIZE = 200;
    /**
     * Counts only entries kept by toEntry, so hidden or filtered names do not use up the limit.
     */
    private static final int MAX_ENTRIES = 100_000;

    // ---- roots / listing ----

    @Override
    public List<FileBrowserRoot> listRoots(String connectionId, String project) {
        // Each root's id is its absolute path string; the display name is the semantic tag when
        // one matches, otherwise the same path string.
        List<FileBrowserRoot> roots = new ArrayList<>();
        for (Path p : LocalPathGuard.listRoots()) {
            String name = p.toString();
            // 常见目录加语义标签
            String semanticTag = semanticTag(p);
            roots.add(new FileBrowserRoot(p.toString(),
                    semanticTag != null ? semanticTag : name,
                    CONNECTION_ID, project));
        }
        return roots;
    }

    /**
     * 为常见目录提供友好名称标签。
     */
    private static String semanticTag(Path p) {
        // Matching is exact string equality, so a root with a trailing separator or different
        // letter case gets no tag; e.g. home "/Users/x" and root "/Users/x/Downloads" yield
        // "Downloads".
        String home = System.getProperty("user.home", "");
        if (p.toString().equals(home)) return "Home";
        for (String sub : new String[]{"Documents", "Downloads", "Desktop"}) {
            if (p.toString().equals(Paths.get(home, sub).toString())) return sub;
        }
        // Any root printed as "/" gets this label, whatever the operating system.
        if (p.toString().equals("/")) return "Macintosh HD";
        return null;
    }

    /**
     * Delegates with default options, so hidden and system entries are filtered.
     */
    @Override
    public ListEntriesResponse listEntries(String connectionId, String project,
                                           String rootId, String parentPath,
                                           String afterEntryType, String afterName,
                                           int pageSize) {
        return listEntries(connectionId, project, rootId, parentPath,
                afterEntryType, afterName, pageSize,
                FileSourceAdapter.ListEntriesOptions.defaults());
    }

    @Override
    public ListEntriesResponse listEntries(String connectionId, String project,
                                           String rootId, String parentPath,
                                           String afterEntryType, String afterName,
                                           int pageSize,
                                           FileSourceAdapter.ListEntriesOptions options) {
        // A non-positive size means "use the default", e.g. pageSize 0 becomes 200.
        if (pageSize <= 0) pageSize = DEFAULT_PAGE_SIZE;
        // A null options object behaves exactly like the defaults.
        final FileSourceAdapter.ListEntriesOptions opts =
        options == null ? FileSourceAdapter.ListEntriesOptions.defaults() : options;

        // rootId 为 root 绝对路径
        Path root = LocalPathGuard.canonicalize(rootId);
        // parentPath 是相对路径(或空)
        // 使用 joinUnderRoot(rootId, parentPath) 确保正确处理根路径已以 separator 结尾的情况
        Path dir = (parentPath != null && !parentPath.isBlank())
                ? resolveUnderRoot(rootId, parentPath)
                : root;
        // Fails for a missing path as well as for a regular file, since Files.isDirectory returns
        // false in both cases.
        if (!Files.isDirectory(dir)) {
            throw new RuntimeException("not a directory: " + dir);
        }

        // The whole directory is read and sorted on every call, then sliced: directories come
        // first, any other entry types compare equal, and names compare case-insensitively, so
        // "b.txt" precedes "C.txt".
        List<FileBrowserEntry> all = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                if (all.size() > MAX_ENTRIES) {
                    throw new RuntimeException("directory exceeds " + MAX_ENTRIES + " entries: " + dir);
                }
                FileBrowserEntry e = toEntry(p, rootId, opts);
                if (e == null) continue; // 被过滤或不可读时返回 null
                all.add(e);
            }
        } catch (IOException e) {
            throw new RuntimeException("failed to list directory: " + dir + ": " + e.getMessage(), e);
        }

        // 排序: 目录优先，再按名升序
        all.sort(Comparator
                .comparing(FileBrowserEntry::getEntryType,
                        (a, b) -> "directory".equals(a) ? ("directory".equals(b) ? 0 : -1)
                                : ("directory".equals(b) ? 1 : 0))
                .thenComparing(FileBrowserEntry::getName, String.CASE_INSENSITIVE_ORDER));

        // 游标分页: 从游标行之后开始取
        List<FileBrowserEntry> page = new ArrayList<>();
        // Without a cursor, collection starts at the first entry; with one, only the name is
        // matched (case-insensitively) and afterEntryType is not consulted.
        boolean after = (afterName == null || afterName.isBlank());
        // Counts every visited entry, including skipped ones, so all.size() > consumed means
        // something remains after the page's last item. Trace: sorted [dirA, a.txt, b.txt, c.txt],
        // pageSize 2, no cursor gives page [dirA, a.txt], consumed 2 < 4, hasMore true; the next
        // call with afterName "a.txt" gives [b.txt, c.txt], consumed 4, hasMore false.
        int consumed = 0;
        for (FileBrowserEntry e : all) {
            consumed++;
            if (!after) {
                // 必须先遇到游标行才开始取；
                // 乱传 afterName 永远匹配不到 → after 永远 false → 返回空页。
                if (e.getName().equalsIgnoreCase(afterName)) {
                    after = true;
                }
                continue; // 跳过游标及之前
            }
            page.add(e);
            if (page.size() >= pageSize) break;
        }

        // 本页已满且排序后的集合在本页之后仍有条目时才有下一页
        boolean hasMore = page.size() >= pageSize && all.size() > consumed;
        // The cursor is the type and name of the page's last entry, which the next call passes
        // back as afterEntryType/afterName.
        var cursor = (hasMore && !page.isEmpty())
                ? new ListEntriesResponse.CursorInfo(
                        page.get(page.size() - 1).getEntryType(),
                        page.get(page.size() - 1).getName())
                : null;

        return new ListEntriesResponse(page, hasMore, cursor);
    }

    @Override
    public FileBrowserEntry getEntry(String connectionId, String project,
                                     String rootId, String path) {
        // 不存在、不可读或被默认选项过滤时返回 null
        Path p = resolveUnderRoot(rootId, path);
        // resolveUnderRoot throws for paths outside the root before any attributes are read.
        return toEntry(p, rootId, FileSourceAdapter.ListEntriesOptions.defaults());
    }

    // ---- mutations ----

    @Override
    public void createDirectory(String connectionId, String project,
                                String rootId, String path) {
        // Creates missing parents too and does not fail when the directory already exists.
        Path dir = resolveUnderRoot(rootId, path);
        try {
            Files.createDirectories(dir);
            log.info("Local FS directory created: {}", dir);
        } catch (IOException e) {
            throw new RuntimeException("failed to create directory: " + dir + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void renameEntry(String connectionId, String project,
                            String rootId, String oldPath, String newPath, long version) {
        // Both paths are resolved and containment-checked before either is touched, and version is
        // ignored.
        Path src = resolveUnderRoot(rootId, oldPath);
        Path dst = resolveUnderRoot(rootId, newPath);
        // 不允许重命名根目录本身: src 是 root 或 dst 覆盖 root
        Path canonicalRoot = LocalPathGuard.canonicalize(rootId);
        // Compares canonical forms, so a path written differently that still resolves to the root
        // is also refused.
        if (src.equals(canonicalRoot) || dst.equals(canonicalRoot)) {
            throw new IllegalArgumentException("拒绝重命名浏览根目录: " + rootId);
        }
        // NOFOLLOW_LINKS means a symbolic link, even one whose target is gone, counts as existing
        // and is renamed as a link.
        if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
            throw new RuntimeException("source not found: " + src);
        }
        // dst 不得已存在,避免覆盖已有文件
        if (Files.exists(dst, LinkOption.NOFOLLOW_LINKS)) {
            throw new RuntimeException("destination already exists: " + dst);
        }
        try {
            Files.move(src, dst, StandardCopyOption.ATOMIC_MOVE);
            log.info("Local FS renamed: {} → {}", src, dst);
        } catch (IOException e) {
            // ATOMIC_MOVE 在跨设备 / 非原子文件系统可能失败, fallback 到普通 move
            try {
                // This plain move has no REPLACE_EXISTING, so it still refuses to overwrite a
                // destination that appeared after the existence check.
                Files.move(src, dst);
            } catch (IOException e2) {
                throw new RuntimeException("failed to rename: " + src + " → " + dst + ": " + e2.getMessage(), e2);
            }
        }
    }

    @Override
    public void deleteEntry(String connectionId, String project,
                            String rootId, String path, long version) {
        Path p = resolveUnderRoot(rootId, path);
        // 硬护栏: 拒绝删除 roots 本身
        Path canonicalRoot = LocalPathGuard.canonicalize(rootId);
        // Only the exact root is protected; any descendant may be deleted, and version is ignored.
        if (p.equals(canonicalRoot)) {
            throw new IllegalArgumentException("拒绝删除浏览根目录: " + rootId);
        }
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new RuntimeException("not found: " + p);
        }
        try {
            // Without following links, a symbolic link to a directory is deleted as a link rather
            // than having its target's contents removed.
            if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                // 目录递归删除
                deleteRecursive(p);
            } else {
                Files.delete(p);
            }
            log.info("Local FS deleted: {}", p);
        } catch (IOException e) {
            throw new RuntimeException("failed to delete: " + p + ": " + e.getMessage(), e);
        }
    }

    /**
     * 递归删除目录树(不可恢复)。
     * 显式递归 + try-with-resources 关闭目录流;符号链接不跟随,只删除链接本身。
     */
    private void deleteRecursive(Path dir) throws IOException {
        // Children are removed depth-first; an IOException part-way leaves the tree partly deleted
        // and propagates to deleteEntry, which wraps it.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path child : stream) {
                if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    deleteRecursive(child);
                } else {
                    Files.delete(child);
                }
            }
        }
        // The directory goes last because it can only be deleted once empty.
        Files.delete(dir);
    }

    // ---- uploads ----

    @Override
    public String uploadEntries(String connectionId, String project,
                                String rootId, String parentPath,
                                List<FileSourceAdapter.UploadFileInfo> files) {
        // Defaults to refusing to overwrite existing targets.
        return uploadEntries(connectionId, project, rootId, parentPath, files, false);
    }

    @Override
    public String uploadEntries(String connectionId, String project,
                                String rootId, String parentPath,
                                List<FileSourceAdapter.UploadFileInfo> files,
                                boolean overwrite) {
        // A null or empty parentPath resolves to the root itself, because joinUnderRoot returns
        // rootId unchanged.
        Path targetDir = resolveUnderRoot(rootId, parentPath);
        // "local-" plus the first 8 characters of a random UUID, which are lowercase hex, so the
        // id satisfies the pattern that getUploadStatus checks.
        String taskId = "local-" + UUID.randomUUID().toString().substring(0, 8);

        // Files are copied in order; a failure throws immediately and leaves files copied earlier
        // in the batch in place.
        for (FileSourceAdapter.UploadFileInfo f : files) {
            // 校验相对路径,防止 ".." 等逃出 targetDir
            String safeRelative = FileNameValidator.validateRelativePath(f.getRelativePath());
            Path dst = targetDir.resolve(safeRelative);
            // dst 的父目录链可能经符号链接逃出根,先解析最近的已存在祖先再校验
            try {
                // Walks up to the nearest existing ancestor. E.g. targetDir /r/up and relative
                // a/b/c.txt where only /r/up/a exists: probe becomes /r/up/a, and its real path
                // must start with the real path of /r/up.
                Path probe = dst.getParent();
                while (probe != null && !Files.exists(probe)) probe = probe.getParent();
                if (probe == null) {
                    throw new IllegalArgumentException("上传目标路径无已存在祖先: " + safeRelative);
                }
                // toRealPath follows symbolic links, so a directory link pointing outside
                // targetDir fails this test even though the lexical path looks contained.
                if (!probe.toRealPath().startsWith(targetDir.toRealPath())) {
                    throw new IllegalArgumentException("上传目标经符号链接解析到浏览根外: " + safeRelative);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("上传目标路径解析失败: " + safeRelative, e);
            }
            try {
                // 目标已存在且未要求覆盖时拒绝,不静默覆盖
                if (Files.exists(dst, LinkOption.NOFOLLOW_LINKS) && !overwrite) {
                    throw new IllegalArgumentException("目标已存在(不静默覆盖): " + safeRelative);
                }
                // Creates any intermediate directories named in the relative path.
                Files.createDirectories(dst.getParent());
                // 从临时文件复制到目标
                Files.copy(f.getTempFilePath(), dst, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException("failed to upload " + f.getRelativePath() + ": " + e.getMessage(), e);
            }
        }

        // Reached only when every file was copied.
        log.info("Local FS upload: {} files to {}", files.size(), targetDir);
        return taskId;
    }

    @Override
    public UploadTaskStatus getUploadStatus(String taskId) {
        // 上传是同步完成的:格式合法的 taskId 恒为 completed,其余视为未知任务
        if (taskId == null || !taskId.matches("local-[0-9a-f]{8}")) {
            throw new NoSuchElementException("unknown local upload task: " + taskId);
        }
        return new UploadTaskStatus(taskId, "completed", 100, 0, 0);
    }

    @Override
    public void cancelUpload(String taskId) {
        // no-op
    }

    // ---- store management ----

    @Override
    public void createRoot(String connectionId, String project, String storeName, String mode) {
        // Roots come only from LocalPathGuard.listRoots.
        throw new UnsupportedOperationException("local-fs roots are system-defined, not user-creatable");
    }

    // ---- blob 引用 ----

    @Override
    public BlobRefInfo resolveBlobRef(String connectionId, String project,
                                      String rootId, String path) {
        Path p = resolveUnderRoot(rootId, path);
        // Files.isRegularFile follows links, so a link to a regular file passes and a directory is
        // rejected.
        if (!Files.isRegularFile(p)) {
            throw new RuntimeException("not a file: " + p);
        }
        // blobRef 用 joinUnderRoot(rootId, path) 拼出的路径
        String blobRef = BLOB_REF_PREFIX + joinUnderRoot(rootId, path);
        String fileName = p.getFileName().toString();
        String mimeType = guessMimeType(fileName);
        long size;
        try {
            size = Files.size(p);
        } catch (IOException e) {
            // An unreadable size is reported as -1 instead of failing the whole lookup.
            size = -1L;
        }
        return new BlobRefInfo(blobRef, fileName, mimeType, size);
    }

    // ---- helpers ----

    /**
     * 判定 blobRef 是否为 local:// + 文件路径。
     */
    public static boolean isLocalBlobRef(String blobRef) {
        // Requires at least one character after the prefix, so the bare prefix is not a valid
        // reference.
        return blobRef != null && blobRef.startsWith(BLOB_REF_PREFIX) && blobRef.length() > BLOB_REF_PREFIX.length();
    }

    /**
     * 从 local:// blobRef 取出文件路径。
     */
    public static String parseLocalBlobRef(String blobRef) {
        // Returns null for anything isLocalBlobRef rejects, so callers must check for null.
        if (!isLocalBlobRef(blobRef)) return null;
        return blobRef.substring(BLOB_REF_PREFIX.length());
    }

    /** 把 root + 相对路径拼成绝对路径。root 已以 separator 结尾时不再插入 separator。 */
    static String joinUnderRoot(String rootId, String relative) {
        // Example: root "/" plus "etc" gives "/etc", and root "/Users/x" plus "a/b" gives
        // "/Users/x/a/b" with the platform separator inserted.
        if (relative == null || relative.isEmpty()) return rootId;
        String sep = (rootId.endsWith("/") || rootId.endsWith("\\"))
                ? "" : java.nio.file.FileSystems.getDefault().getSeparator();
        return rootId + sep + relative;
    }

    /** 拼接并规范化 root 下的相对路径,结果必须仍位于 root 之内。 */
    private static Path resolveUnderRoot(String rootId, String relative) {
        Path root = LocalPathGuard.canonicalize(rootId);
        Path p = LocalPathGuard.canonicalize(joinUnderRoot(rootId, relative));
        // Path.startsWith compares whole name elements, so "/r/ab" is not treated as lying under
        // "/r/a".
        if (!p.startsWith(root)) {
            throw new IllegalArgumentException("路径超出浏览根目录: " + relative);
        }
        return p;
    }

    static String relativeUnderRoot(String rootId, String absolute) {
        // The inverse of joinUnderRoot: root "/" and "/etc/hosts" give "etc/hosts", and root
        // "/Users/x" and "/Users/x/a/b" give "a/b"; a path outside the prefix is returned
        // unchanged.
        if (absolute.equals(rootId)) return "";
        // 与 joinUnderRoot 对称: root 已以分隔符结尾(如 "/")时不再追加分隔符
        String prefix = (rootId.endsWith("/") || rootId.endsWith("\\"))
                ? rootId
                : rootId + java.nio.file.FileSystems.getDefault().getSeparator();
        return absolute.startsWith(prefix) ? absolute.substring(prefix.length()) : absolute;
    }

    private FileBrowserEntry toEntry(Path p, String rootId, FileSourceAdapter.ListEntriesOptions opts) {
        try {
            // 隐藏过滤: opts.showHidden=false → 点开头文件排除
            if (!opts.showHidden() && p.getFileName().toString().startsWith(".")) {
                return null;
            }
            // 系统目录过滤: opts.showSystemFolders=false → 排除 root 下的 /System, /Library 等
            if (!opts.showSystemFolders() && isSystemDirectory(p, rootId)) {
                return null;
            }
            // readAttributes follows symbolic links, so a link to a directory is listed as a
            // directory, and a broken link throws and is skipped.
            BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
            FileBrowserEntry e = new FileBrowserEntry();
            // path 为相对 root 的路径; listEntries 用 joinUnderRoot 再拼回绝对路径
            String relative = relativeUnderRoot(rootId, p.toString());
            e.setPath(relative);
            // The parent is everything before the last '/', e.g. "a/b/c.txt" gives "a/b", and a
            // top-level name gives "".
            e.setParentPath(relative.contains("/")
                    ? relative.substring(0, relative.lastIndexOf('/'))
                    : "");
            e.setName(p.getFileName().toString());
            e.setEntryType(attrs.isDirectory() ? "directory" : "file");
            // Directories carry neither a MIME type nor a size.
            e.setMimeType(attrs.isDirectory() ? null : guessContentType(p.getFileName().toString()));
            e.setSizeBytes(attrs.isDirectory() ? null : attrs.size());
            e.setUpdatedAtMs(attrs.lastModifiedTime().toMillis());
            // renameEntry and deleteEntry ignore version, so a constant is enough.
            e.setVersion(0L); // 本机无版本概念
            e.setSourceType("local");
            return e;
        } catch (IOException e) {
            log.debug("Local FS entry unreadable: {}: {}", p, e.getMessage());
            return null;
        }
    }

    private boolean isSystemDirectory(Path p, String rootId) {
        String name = p.getFileName().toString();
        Path parent = p.getParent();
        // Only direct children of the root are candidates; the parent is compared with the raw
        // rootId string, e.g. "/usr" has parent "/", which matches root "/".
        if (parent == null || !parent.toString().equals(rootId)) return false;
        // The host OS picks the list, not the root being browsed.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("windows")) {
            // Windows: 按名黑名单过滤系统目录
            return WINDOWS_SYSTEM_DIRS.contains(name);
        }
        // macOS / Linux: 按名黑名单过滤系统目录
        return UNIX_SYSTEM_DIRS.contains(name);
    }

    /**
     * MIME 推断只看扩展名;未知扩展名返回 null。
     */
    public static String guessContentType(String fileName) {
        // Public entry point so code outside this class uses the same extension table.
        return guessMimeType(fileName);
    }

    private static String guessMimeType(String fileName) {
        // Only the text after the last dot counts: "archive.tar.gz" maps to application/gzip,
        // ".bashrc" becomes extension "bashrc" and returns null, and "file." has an empty
        // extension that also falls to null.
        if (fileName == null || !fileName.contains(".")) return null;
        // Locale.ROOT keeps lowercasing independent of the default locale, so "PHOTO.PNG" maps
        // like "photo.png".
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            // ── 文本 / 标记 ──────────────
            case "txt", "log" -> "text/plain";
            case "md", "markdown" -> "text/markdown";
            case "csv" -> "text/csv";
            case "json" -> "application/json";
            case "xml" -> "text/xml";
            case "svg" -> "image/svg+xml";
            case "html", "htm" -> "text/html";
            case "css" -> "text/css";
            // ── 源代码 ────────────────────────────
            case "js", "mjs" -> "text/javascript";
            case "ts", "tsx" -> "text/typescript";
            case "py" -> "text/x-python";
            case "java" -> "text/x-java-source";
            case "rs" -> "text/x-rust";
            case "go" -> "text/x-go";
            case "sh", "bash", "zsh" -> "text/x-shellscript";
            case "yaml", "yml" -> "text/yaml";
            case "toml" -> "text/toml";
            case "sql" -> "application/sql";
            // ── 图片 ──────
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "heic", "heif" -> "image/heic";
            case "avif" -> "image/avif";
            case "tif", "tiff" -> "image/tiff";
            // ── 文档 ────────────────────────
            case "pdf" -> "application/pdf";
            // ── 音视频 ────────────────────────
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            case "mp4" -> "video/mp4";
            case "mov" -> "video/quicktime";
            case "mkv" -> "video/x-matroska";
            case "avi" -> "video/x-msvideo";
            case "flv" -> "video/x-flv";
            case "flac" -> "audio/flac";
            case "ogg" -> "audio/ogg";
            case "m4a" -> "audio/mp4";
            case "aac" -> "audio/aac";
            // Office 文字处理
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "docm" -> "application/vnd.ms-word.document.macroEnabled.12";
            case "dotx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
            case "dotm" -> "application/vnd.ms-word.template.macroEnabled.12";
            // 表格
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "xlsm" -> "application/vnd.ms-excel.sheet.macroEnabled.12";
            case "xlsb" -> "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
            case "xltx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
            case "xltm" -> "application/vnd.ms-excel.template.macroEnabled.12";
            // 演示
            case "ppt", "pps" -> "application/vnd.ms-powerpoint";
            case "pptx" ->
                "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "pptm" -> "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
            case "potx" -> "application/vnd.openxmlformats-officedocument.presentationml.template";
            case "potm" -> "application/vnd.ms-powerpoint.template.macroEnabled.12";
            case "ppsx" ->
                "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
            case "ppsm" -> "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
            // 其他文档 / 字体
            case "rtf" -> "application/rtf";
            case "ttf", "ttc" -> "font/ttf";
            case "otf" -> "font/otf";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";
            // ── 归档 ────────────────
            case "zip" -> "application/zip";
            case "gz" -> "application/gzip";
            // These archive formats share one generic compressed type rather than format-specific
            // ones.
            case "bz2", "xz", "7z", "rar" -> "application/x-compressed";
            // Disk images and installer packages are reported as opaque binary data.
            case "iso", "dmg", "pkg" -> "application/octet-stream";
            // An unknown extension leaves the entry's mimeType null.
            default -> null;
        };
    }
}
