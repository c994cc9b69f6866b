/*
 * Serves the file browser's REST endpoints. Roots, directory pages and single entries are read
 * through FileSourceAdapter, with SharedFileCache consulted first; mkdir, rename, delete, upload
 * and root creation invalidate the cache afterwards. Uploads come either as multipart parts staged
 * to temp files or as local paths, with directories expanded into files. Both kinds become
 * UploadFileInfo lists passed to sourceAdapter.uploadEntries, which returns a task id. Status,
 * per-file progress, cancel and resume look that id up in the adapter, or in the persisted
 * OssUploadTaskStore manifest once the adapter no longer knows it. Local-machine endpoints check
 * paths with LocalPathGuard and hand search, batch rename, AI jobs, tags, moves and deletes to
 * their services. Most handlers catch exceptions and put the message into an ApiResponse error
 * body.
 */
package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.LocalUploadRequest;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.ObjectStorageService;
import com.mivelor.server.util.MimeTypes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 文件浏览器 REST 接口：云端/对象存储的浏览、上传与续传，
 * 以及本机搜索、AI 任务、标签、批量重命名、移动、隔离与删除。
 */
@RestController
@RequestMapping("/api/v1/file-browser")
public class FileBrowserController {

    private static final Logger log = LoggerFactory.getLogger(FileBrowserController.class);

    /**
     * Per-file limit for multipart uploads to connections that are not object storage:
     * 1,073,741,824 bytes, which is 1024³ and matches the "1GB" text in the upload error message.
     */
    private static final long MAX_FILE_SIZE = 1073741824L;
    /**
     * Per-file limit for multipart uploads to object storage connections: 5 × 1,073,741,824 bytes,
     * reported as "5GB" in the error message.
     */
    private static final long OSS_MAX_FILE_SIZE = 5368709120L;
    /**
     * Per-file limit for local-path uploads. It is 50,000 × MAX_FILE_SIZE, which
     * addLocalUploadFile reports as "48.8TB".
     */
    private static final long LOCAL_UPLOAD_MAX_FILE_SIZE = 53_687_091_200_000L;
    /**
     * Cap on regular files taken from one selected directory in uploadLocalFiles. The walk there
     * stops at 10,001 files so that exceeding this cap can be detected without walking the whole
     * tree.
     */
    private static final int MAX_LOCAL_UPLOAD_FILES = 10000;

    /**
     * Backend for roots, entries, mutations and upload tasks. Every read that misses the cache,
     * and every write, goes through it.
     */
    private final FileSourceAdapter sourceAdapter;
    /**
     * Holds roots, directory listings and single entries keyed by connection, project, root and
     * path. Each write handler invalidates the affected keys after the adapter call succeeds, so a
     * failed write leaves the cache untouched.
     */
    private final SharedFileCache sharedCache;
    private final ObjectMapper objectMapper;
    private final ConnectionService connectionService;
    private final ObjectStorageService objectStorageService;
    private final LocalFsSearchService localSearchService;
    private final BatchRenameService batchRenameService;
    private final LocalAiFileService localAiFileService;
    private final LocalFileTagService localFileTagService;

    /**
     * Dependencies arrive through the constructor; no field is reassigned afterwards.
     */
    public FileBrowserController(FileSourceAdapter sourceAdapter,
                                 SharedFileCache sharedCache,
                                 ObjectMapper objectMapper,
                                 ConnectionService connectionService,
                                 ObjectStorageService objectStorageService,
                                 LocalFsSearchService localSearchService,
                                 BatchRenameService batchRenameService,
                                 LocalAiFileService localAiFileService,
                                 LocalFileTagService localFileTagService) {
        this.sourceAdapter = sourceAdapter;
        this.sharedCache = sharedCache;
        this.objectMapper = objectMapper;
        this.connectionService = connectionService;
        this.objectStorageService = objectStorageService;
        this.localSearchService = localSearchService;
        this.batchRenameService = batchRenameService;
        this.localAiFileService = localAiFileService;
        this.localFileTagService = localFileTagService;
    }

    /** 对象存储连接的 bucket 信息。 */
    @GetMapping("/bucket-info")
    public ApiResponse<Map<String, Object>> bucketInfo(@RequestParam String connectionId,
                                                       @RequestParam String rootId) {
        try {
            // Only object storage connections have bucket info. Any other connection gets an error
            // without calling objectStorageService, and any exception from either service is
            // logged at warn level and returned as the error message.
            if (!connectionService.isObjectStorageConnection(connectionId)) {
                return ApiResponse.error("非对象存储连接无 bucket 信息");
            }
            return ApiResponse.ok(objectStorageService.bucketInfo(connectionId, rootId));
        } catch (Exception e) {
            log.warn("bucket-info failed: connectionId={}, rootId={}: {}", connectionId, rootId, e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    // === roots ===

    @GetMapping("/roots")
    public ApiResponse<List<FileBrowserRoot>> listRoots(@RequestParam String connectionId,
                                                        @RequestParam(required = false) String project) {
        try {
            // 先查共享缓存
            Optional<List<FileBrowserRoot>> cached = sharedCache.getRoots(connectionId, project);
            // A cache hit returns the stored list without contacting the source. On a miss the
            // fresh list is stored unconditionally, so even an empty root list is cached until
            // invalidateRoots is called, as createRoot does.
            if (cached.isPresent()) {
                log.debug("listRoots: cache hit for {}/{}", connectionId, project);
                return ApiResponse.ok(cached.get());
            }

            // 缓存未命中，从数据源读取
            List<FileBrowserRoot> roots = sourceAdapter.listRoots(connectionId, project);

            // 写入共享缓存
            sharedCache.putRoots(connectionId, project, roots);
            log.debug("listRoots: cached {} roots for {}/{}", roots.size(), connectionId, project);

            return ApiResponse.ok(roots);
        } catch (Exception e) {
            log.error("listRoots failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    // === entries (keyset 分页) ===

    @GetMapping("/entries")
    public ApiResponse<ListEntriesResponse> listEntries(@RequestParam String connectionId,
                                                        @RequestParam String project,
                                                        @RequestParam String rootId,
                                                        @RequestParam(defaultValue = "") String parentPath,
                                                        @RequestParam(required = false) String afterEntryType,
                                                        @RequestParam(required = false) String afterName,
                                                        @RequestParam(defaultValue = "200") int pageSize,
                                                        @RequestParam(defaultValue = "false") boolean showHidden,
                                                        @RequestParam(defaultValue = "false") boolean showSystemFolders) {
        try {
            FileSourceAdapter.ListEntriesOptions listOpts =
                    new FileSourceAdapter.ListEntriesOptions(showHidden, showSystemFolders);
            // Object storage and the local file system are listed straight from the source. The
            // null check on connectionService keeps the isOss test from failing when the service
            // is absent.
            boolean isOss = connectionId != null && connectionService != null
                    && connectionService.isObjectStorageConnection(connectionId);
            // "local-fs" is matched exactly and case-sensitively; any other id, including null,
            // may still use the cache unless it is an object storage connection.
            boolean isLocalFs = "local-fs".equals(connectionId);
            boolean skipCache = isOss || isLocalFs;

            // 携带游标的请求绕过整目录缓存；非默认显示过滤的结果不读写缓存；
            // 对象存储与本机 local-fs 始终直读。
            boolean canUseCache = !skipCache && afterEntryType == null && afterName == null && listOpts.isDefault();

            // The cache holds a whole directory, so it can serve only a first page (no cursor)
            // under default visibility options. Requests carrying afterEntryType or afterName fall
            // through to the adapter's keyset paging.
            if (canUseCache) {
                Optional<List<FileBrowserEntry>> cached = sharedCache.getDirectory(connectionId, project, rootId, parentPath);
                if (cached.isPresent()) {
                    List<FileBrowserEntry> all = cached.get();
                    // The page is cut from the cached full list. For example, 450 cached entries
                    // with pageSize 200 give entries 0–199 with hasMore true, while 150 entries
                    // give all 150 and hasMore false. The list is copied, so callers cannot alter
                    // the cached list through the response.
                    boolean hasMore = all.size() > pageSize;
                    List<FileBrowserEntry> page = hasMore ? new ArrayList<>(all.subList(0, pageSize)) : new ArrayList<>(all);
                    ListEntriesResponse.CursorInfo cursor = null;
                    // The cursor is the (entryType, name) pair of the page's last entry. The
                    // client sends it back as afterEntryType/afterName, and that request then
                    // bypasses the cache and goes to the adapter.
                    if (hasMore && !page.isEmpty()) {
                        FileBrowserEntry last = page.get(page.size() - 1);
                        cursor = new ListEntriesResponse.CursorInfo(last.getEntryType(), last.getName());
                    }
                    log.debug("listEntries: cache hit for {}/{}/{}", rootId, parentPath, all.size());
                    return ApiResponse.ok(new ListEntriesResponse(page, hasMore, cursor));
                }
            }

            // Reached on a cache miss or when caching is not allowed. The adapter receives the
            // cursor and visibility options unchanged.
            ListEntriesResponse response = sourceAdapter.listEntries(
                    connectionId, project, rootId, parentPath, afterEntryType, afterName, pageSize, listOpts);
            // The adapter's first page is cached only when it is non-empty and has no more pages,
            // so it holds the whole directory. An empty listing is never cached, so the next
            // request reads the source again.
            if (canUseCache && !response.getEntries().isEmpty() && !response.isHasMore()) {
                sharedCache.putDirectory(connectionId, project, rootId, parentPath, response.getEntries());
                log.debug("listEntries: cached {} entries for {}/{}", response.getEntries().size(), rootId, parentPath);
            }

            return ApiResponse.ok(response);
        } catch (Exception e) {
            log.error("listEntries failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    // === entry ===

    @GetMapping("/entry")
    public ApiResponse<FileBrowserEntry> getEntry(@RequestParam String connectionId,
                                                  @RequestParam String project,
                                                  @RequestParam String rootId,
                                                  @RequestParam String path) {
        try {
            // 1. 先查共享缓存
            Optional<FileBrowserEntry> cached = sharedCache.getEntry(connectionId, project, rootId, path);
            // Entry lookups are cached per (connection, project, root, path). After a miss, the
            // entry from the adapter is stored without checking its contents. The path is not
            // passed to putEntry, so the cache key presumably comes from the entry itself.
            if (cached.isPresent()) {
                log.debug("getEntry: cache hit for {}/{}", rootId, path);
                return ApiResponse.ok(cached.get());
            }

            // 2. 缓存未命中，从数据源读取
            FileBrowserEntry entry = sourceAdapter.getEntry(connectionId, project, rootId, path);

            // 3. 写入共享缓存
            sharedCache.putEntry(connectionId, project, rootId, entry);
            log.debug("getEntry: cached entry for {}/{}", rootId, path);

            return ApiResponse.ok(entry);
        } catch (Exception e) {
            log.error("getEntry failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    // === resolve-blob-ref ===

    @GetMapping("/resolve-blob-ref")
    public ApiResponse<BlobRefInfo> resolveBlobRef(@RequestParam String connectionId,
                                                   @RequestParam String project,
                                                   @RequestParam String rootId,
                                                   @RequestParam String path) {
        try {
            // 1. 先查 entry 缓存
            Optional<FileBrowserEntry> cachedEntry = sharedCache.getEntry(connectionId, project, rootId, path);
            // A cached entry answers the request only when it already carries a non-blank blobRef.
            // A cached entry whose blobRef is null or blank still goes to the adapter.
            if (cachedEntry.isPresent()) {
                FileBrowserEntry entry = cachedEntry.get();
                if (entry.getBlobRef() != null && !entry.getBlobRef().isBlank()) {
                    // blobRef 已缓存，直接构建 BlobRefInfo
                    long size = entry.getSizeBytes() != null ? entry.getSizeBytes() : 0;
                    BlobRefInfo info = new BlobRefInfo(
                            entry.getBlobRef(),
                            entry.getName(),
                            entry.getMimeType(),
                            size
                    );
                    log.debug("resolveBlobRef: cache hit for {}/{}", rootId, path);
                    return ApiResponse.ok(info);
                }
            }

            // 2. blobRef 未缓存，从数据源解析
            BlobRefInfo info = sourceAdapter.resolveBlobRef(connectionId, project, rootId, path);

            // 3. 将获取到的 blobRef 写入 entry 缓存
            if (cachedEntry.isPresent()) {
                // The blobRef resolved from the source is written back only into an entry that was
                // already cached. If no entry was cached, the result is returned without creating
                // a cache entry.
                FileBrowserEntry entry = cachedEntry.get();
                entry.setBlobRef(info.getBlobRef());
                sharedCache.putEntry(connectionId, project, rootId, entry);
                log.debug("resolveBlobRef: cached blobRef for {}/{}", rootId, path);
            }

            return ApiResponse.ok(info);
        } catch (Exception e) {
            log.error("resolveBlobRef failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    // === 本机路径解析 ===

    @GetMapping("/local/resolve-path")
    public ResponseEntity<ApiResponse<Map<String, String>>> resolveLocalPath(
            @RequestParam String rootId,
            @RequestParam String relativePath) {
        try {
            // The relativePath check uses isEmpty, not isBlank, so a whitespace-only relative path
            // passes here and is left to Path.of and the later checks.
            if (rootId == null || rootId.isBlank() || relativePath == null || relativePath.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("INVALID_PARAMS: rootId/relativePath required"));
            }
            Path rawRoot = Path.of(rootId);
            Path relative = Path.of(relativePath);
            // The root must be absolute and the file path relative; for example, root "/data" with
            // "docs/a.txt" passes, while "/etc/passwd" as the relative path is rejected with 400
            // before any file system access.
            if (!rawRoot.isAbsolute() || relative.isAbsolute()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("INVALID_PARAMS: absolute root and relative file path required"));
            }
            // toRealPath resolves symbolic links and requires the root to exist. A missing root
            // throws an IOException, which the catch below maps to 404.
            Path root = LocalPathGuard.canonicalize(rootId).toRealPath();
            // The result of this call is discarded. It runs LocalPathGuard's checks again on the
            // link-resolved root, so a root that only reaches a disallowed location through a link
            // raises SecurityException and becomes a 403.
            LocalPathGuard.canonicalize(root.toString());
            if (!Files.isDirectory(root)) {
                return ResponseEntity.badRequest().body(ApiResponse.error("INVALID_ROOT: not a directory"));
            }
            // Resolving against the real root and then taking the real path of the target follows
            // every link in the relative part. For example, ".." segments or a link pointing
            // elsewhere are settled before the containment test.
            Path target = LocalPathGuard.canonicalize(root.resolve(relative).toString()).toRealPath();
            // As with the root, this call exists for its check: LocalPathGuard is applied to the
            // fully resolved target, and the returned value is ignored.
            LocalPathGuard.canonicalize(target.toString());
            // Path.startsWith compares whole name elements, so "/data/b" lies inside root "/data",
            // but "/data-old/b" does not lie inside root "/data" even though the strings share a
            // prefix.
            if (!target.startsWith(root)) {
                throw new SecurityException("PATH_OUTSIDE_ROOT: file resolves outside the selected root");
            }
            if (!Files.isRegularFile(target)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error("FILE_NOT_FOUND: not a regular file"));
            }
            // Readability is checked after containment and type, so a file outside the root yields
            // the containment error even if it is unreadable.
            if (!LocalPathGuard.isReadable(target)) {
                throw new SecurityException("FILE_NOT_READABLE: access denied");
            }
            return ResponseEntity.ok(ApiResponse.ok(Map.of("absolutePath", target.toString())));
        } catch (SecurityException | AccessDeniedException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(ApiResponse.error(e.getMessage()));
        } catch (InvalidPathException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error("INVALID_PARAMS: invalid path"));
        } catch (IOException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error("FILE_NOT_FOUND: path unavailable"));
        }
    }

    // === 目录与条目修改 ===

    @PostMapping("/mkdir")
    public ApiResponse<Void> createDirectory(@RequestBody Map<String, String> body) {
        try {
            String connectionId = body.get("connectionId");
            String project = body.get("project");
            String rootId = body.get("rootId");
            String path = body.get("path");

            // All four keys are required, but path may be empty; only null is rejected here.
            if (connectionId == null || project == null || rootId == null || path == null) {
                return ApiResponse.error("缺少必需参数: connectionId, project, rootId, path");
            }

            sourceAdapter.createDirectory(connectionId, project, rootId, path);

            // 失效缓存：父目录
            String parentPath = extractParentPath(path);
            // Only the parent listing is invalidated, because the new directory appears there. For
            // example, path "a/b/new" invalidates the cached listing of "a/b".
            sharedCache.invalidateDirectory(connectionId, project, rootId, parentPath);

            return ApiResponse.ok(null, "目录创建成功");
        } catch (Exception e) {
            log.error("createDirectory failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    // === 本机文本写入 ===

    @PostMapping("/local/write-text")
    public ResponseEntity<ApiResponse<Map<String, Object>>> writeLocalText(@RequestBody Map<String, String> body) {
        try {
            String path = body.get("path");
            String content = body.get("content");
            if (path == null || content == null) return ResponseEntity.badRequest().body(ApiResponse.error("INVALID_PARAMS: path/content required"));
            // The 1 MB limit (1,048,576 bytes) applies to the UTF-8 encoding, not the character
            // count. A text of 400,000 Chinese characters encodes to about 1.2 MB at three bytes
            // each and is refused with 413.
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            if (contentBytes.length > 1024 * 1024) return ResponseEntity.status(413).body(ApiResponse.error("TOO_LARGE: 文本超过 1MB 上限"));
            // canonicalize throws SecurityException for paths LocalPathGuard refuses; that
            // exception is caught below and answered with 403 PATH_NOT_ALLOWED.
            Path target = LocalPathGuard.canonicalize(path);
            String name = target.getFileName() == null ? "" : target.getFileName().toString();
            String lower = name.toLowerCase(Locale.ROOT);
            // The extension test runs on the lower-cased file name, so "NOTES.MD" and "data.Json"
            // pass, and "archive.md.zip" fails because only the suffix counts.
            boolean extOk = Set.of(".md", ".markdown", ".txt", ".log", ".json", ".sql", ".py", ".csv", ".html", ".xml", ".yaml", ".yml").stream().anyMatch(lower::endsWith);
            if (!extOk) return ResponseEntity.badRequest().body(ApiResponse.error("NOT_TEXT: 仅允许文本类扩展名"));
            if (SafeFileIo.isSensitiveFilename(name)) return ResponseEntity.status(403).body(ApiResponse.error("SENSITIVE_NAME: " + name));
            // The target must already exist as a regular file. The endpoint overwrites existing
            // text files and does not create new ones; a missing file gets 404.
            if (!Files.isRegularFile(target)) return ResponseEntity.status(404).body(ApiResponse.error("NOT_FOUND: " + name));
            // The write goes through SafeFileIo.atomicWrite. The modification time returned to the
            // client is read after the write, so it reflects the new content.
            SafeFileIo.atomicWrite(target, contentBytes);
            long mtime = Files.getLastModifiedTime(target).toMillis();
            return ResponseEntity.ok(ApiResponse.ok(Map.of("path", target.toString(), "size", contentBytes.length, "mtime", mtime)));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(ApiResponse.error("PATH_NOT_ALLOWED: " + e.getMessage()));
        } catch (Exception e) {
            log.error("writeLocalText failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error("WRITE_FAILED: " + e.getMessage()));
        }
    }

    @PutMapping("/rename")
    public ResponseEntity<ApiResponse<Void>> renameEntry(@RequestBody Map<String, Object> body) {
        try {
            // Values are cast straight from the JSON map. A version sent as a string, or a path
            // sent as a number, throws ClassCastException, which the generic catch answers with
            // HTTP 200 and an error body.
            String connectionId = (String) body.get("connectionId");
            String project = (String) body.get("project");
            String rootId = (String) body.get("rootId");
            String oldPath = (String) body.get("oldPath");
            String newPath = (String) body.get("newPath");
            Number versionValue = (Number) body.get("version");
            if (connectionId == null || project == null || rootId == null || oldPath == null || newPath == null || versionValue == null) {
                return ResponseEntity.badRequest().body(ApiResponse.error("缺少必需参数"));
            }
            // The version is passed to the adapter for an optimistic check. A mismatch surfaces as
            // VersionConflictException, and the adapter may also refuse with
            // TooManyDescendantsException; both become 409.
            sourceAdapter.renameEntry(connectionId, project, rootId, oldPath, newPath, versionValue.longValue());
            // Both paths and both parent listings are invalidated because the entry disappears
            // from one place and appears in another. For "a/x.txt" → "b/x.txt", entries "a/x.txt"
            // and "b/x.txt" plus listings "a" and "b" are dropped. A rename within one folder
            // invalidates the same listing twice.
            sharedCache.invalidateEntry(connectionId, project, rootId, oldPath);
            sharedCache.invalidateEntry(connectionId, project, rootId, newPath);
            sharedCache.invalidateDirectory(connectionId, project, rootId, extractParentPath(oldPath));
            sharedCache.invalidateDirectory(connectionId, project, rootId, extractParentPath(newPath));
            return ResponseEntity.ok(ApiResponse.ok(null, "重命名成功"));
        } catch (VersionConflictException | FileSourceAdapter.TooManyDescendantsException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("renameEntry failed", e);
            // Failures other than version or descendant conflicts keep HTTP status 200 and carry
            // only the error body.
            return ResponseEntity.ok(ApiResponse.error(e.getMessage()));
        }
    }

    @DeleteMapping("/delete")
    public ResponseEntity<ApiResponse<Void>> deleteEntry(@RequestParam String connectionId,
                                                         @RequestParam String project,
                                                         @RequestParam String rootId,
                                                         @RequestParam String path,
                                                         @RequestParam long version) {
        try {
            // Deletion is version-checked by the adapter like rename. The entry and its parent
            // listing are invalidated only after the adapter returns, so a failed delete leaves
            // the cache as it was.
            sourceAdapter.deleteEntry(connectionId, project, rootId, path, version);
            sharedCache.invalidateEntry(connectionId, project, rootId, path);
            sharedCache.invalidateDirectory(connectionId, project, rootId, extractParentPath(path));
            return ResponseEntity.ok(ApiResponse.ok(null, "删除成功"));
        } catch (VersionConflictException | FileSourceAdapter.TooManyDescendantsException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("deleteEntry failed", e);
            return ResponseEntity.ok(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/upload")
    public ApiResponse<Map<String, String>> uploadFiles(@RequestPart("manifest") String manifestJson,
                                                        @RequestPart("files") MultipartFile[] files) {
        try {
            // 1. 解析 manifest
            UploadManifest manifest = objectMapper.readValue(manifestJson, UploadManifest.class);
            if (manifest.getEntries() == null || manifest.getEntries().isEmpty()) {
                return ApiResponse.error("manifest 中无文件条目");
            }
            if (manifest.getConnectionId() == null || manifest.getProject() == null || manifest.getRootId() == null) {
                return ApiResponse.error("manifest 缺少 connectionId/project/rootId");
            }

            // 校验单文件大小（对象存储 5GB，其它 1GB）
            long maxFileSize = connectionService.isObjectStorageConnection(manifest.getConnectionId())
                    ? OSS_MAX_FILE_SIZE
                    : MAX_FILE_SIZE;
            // Every part is size-checked before any temp file is written, so one oversized file
            // rejects the request without staging the others. For example, a 2 GB file to a
            // non-object-storage connection fails with the "1GB" message.
            for (MultipartFile file : files) {
                if (file.getSize() > maxFileSize) {
                    return ApiResponse.error("文件超过 " + (maxFileSize == OSS_MAX_FILE_SIZE ? "5GB" : "1GB") + " 限制: " + file.getOriginalFilename());
                }
            }

            // 2. 构建 UploadFileInfo 列表，将 MultipartFile 暂存到临时文件
            List<FileSourceAdapter.UploadFileInfo> uploadFiles = new ArrayList<>();
            for (UploadManifest.ManifestEntry entry : manifest.getEntries()) {
                // The index must address an existing files part. With 3 parts, index 3 or −1 ends
                // the request with an out-of-range error, and temp files already staged for
                // earlier entries are not removed here.
                if (entry.getIndex() < 0 || entry.getIndex() >= files.length) {
                    return ApiResponse.error("manifest index 越界: " + entry.getIndex());
                }
                MultipartFile file = files[entry.getIndex()];

                // 创建临时文件
                String fileId = UUID.randomUUID().toString();
                // A random UUID names each temp file, so two manifest entries with the same
                // original name do not collide.
                Path tempPath = TempFileCleanupService.createTempFile(fileId);

                // 磁盘预检：暂存空间不足时提前返回可读错误；预检本身出错则跳过
                try {
                    // The free-space check compares the usable space of the temp file's store with
                    // this one file's size. The message converts both to MB by dividing by
                    // 1,048,576; for example, 3,221,225,472 bytes becomes "3072 MB". An
                    // IOException from the check is logged and the upload goes on.
                    long usable = Files.getFileStore(tempPath).getUsableSpace();
                    if (usable < file.getSize()) {
                        Files.deleteIfExists(tempPath);
                        return ApiResponse.error(
                                "暂存磁盘空间不足：单文件需 " + (file.getSize() / 1_048_576) + " MB，"
                                        + "当前可用 " + (usable / 1_048_576) + " MB，请清理后重试（本机路径直传无需暂存空间）");
                    }
                } catch (IOException precheckIgnored) {
                    // 仅记录，继续上传
                    log.debug("temp disk precheck skipped: {}", precheckIgnored.getMessage());
                }

                // The part's content is copied to the temp file, which becomes the upload source
                // handed to the adapter.
                file.transferTo(tempPath.toFile());

                // A missing or blank Content-Type from the client falls back to
                // application/octet-stream.
                String mimeType = file.getContentType();
                if (mimeType == null || mimeType.isBlank()) {
                    mimeType = "application/octet-stream";
                }

                // The five-argument UploadFileInfo form is used for staged temp files. Local and
                // resumed uploads pass an explicit false as a sixth argument, and resumeUpload
                // refuses tasks whose files are marked delete-source-after-upload, so staged
                // uploads cannot be resumed.
                uploadFiles.add(new FileSourceAdapter.UploadFileInfo(
                        tempPath,
                        entry.getRelativePath(),
                        file.getOriginalFilename(),
                        mimeType,
                        file.getSize()
                ));
            }

            // 3. 调用 sourceAdapter.uploadEntries() 启动异步上传
            String taskId = sourceAdapter.uploadEntries(
                    manifest.getConnectionId(),
                    manifest.getProject(),
                    manifest.getRootId(),
                    manifest.getParentPath(),
                    uploadFiles,
                    manifest.isOverwrite()
            );

            // 4. 失效缓存：父目录
            sharedCache.invalidateDirectory(
                    manifest.getConnectionId(),
                    manifest.getProject(),
                    manifest.getRootId(),
                    manifest.getParentPath() != null ? manifest.getParentPath() : ""
            );

            // 5. 返回 taskId
            Map<String, String> result = new LinkedHashMap<>();
            result.put("taskId", taskId);
            // The adapter runs the upload asynchronously, so a success here means the task was
            // created. Progress is polled through upload-status and upload-files using this
            // taskId.
            return ApiResponse.ok(result, "上传任务已创建");

        } catch (Exception e) {
            log.error("uploadFiles failed", e);
            return ApiResponse.error("上传失败: " + e.getMessage());
        }
    }

    /**
     * 本机上传：按本机路径直传（不经 HTTP multipart），目录递归展开为文件列表后走同一异步上传管线。
     */
    @PostMapping("/upload-local")
    public ApiResponse<Map<String, Object>> uploadLocalFiles(@RequestBody LocalUploadRequest request) {
        try {
            // Checks run in this order: required ids, connection kind, non-empty paths. A request
            // to a non-object-storage connection is rejected before any path is examined.
            if (request.getConnectionId() == null || request.getProject() == null || request.getRootId() == null) {
                return ApiResponse.error("请求缺少 connectionId/project/rootId");
            }
            // 本机路径直传仅支持对象存储连接
            if (!connectionService.isObjectStorageConnection(request.getConnectionId())) {
                return ApiResponse.error("本机路径直传仅支持对象存储连接");
            }
            if (request.getPaths() == null || request.getPaths().isEmpty()) {
                return ApiResponse.error("paths 为空，未选择文件");
            }

            List<FileSourceAdapter.UploadFileInfo> uploadFiles = new ArrayList<>();
            for (String raw : request.getPaths()) {
                // One blank or null path rejects the whole request before anything is uploaded.
                // Paths are processed in request order, and files from several selections are
                // appended to one list.
                if (raw == null || raw.isBlank()) {
                    return ApiResponse.error("存在空文件路径");
                }
                // LocalPathGuard 路径校验
                Path src;
                try {
                    // A path LocalPathGuard refuses ends the request with an error that names the
                    // raw path; files gathered from earlier paths are discarded with it.
                    src = LocalPathGuard.canonicalize(raw);
                } catch (SecurityException se) {
                    return ApiResponse.error("路径不被允许: " + raw + " - " + se.getMessage());
                }
                if (Files.isDirectory(src)) {
                    // A file-system root such as "/" has no file name, so it cannot provide the
                    // top-level folder name that relative paths are built from, and it is refused.
                    if (src.getFileName() == null) {
                        return ApiResponse.error("不支持选择磁盘根目录上传: " + raw);
                    }
                    // 选中项保留自身目录名：relativePath = <选中目录名>/<相对子路径>
                    String topName = src.getFileName().toString();
                    List<Path> descendants;
                    try (Stream<Path> walk = Files.walk(src)) {
                        // limit(10_001) stops the walk one file past MAX_LOCAL_UPLOAD_FILES. A
                        // directory with 10,000 files passes, while one with 10,001 or more stops
                        // reading early and is rejected below. Only regular files are kept, so
                        // empty subfolders contribute nothing.
                        descendants = walk.filter(Files::isRegularFile)
                                .limit(10_001)
                                .collect(Collectors.toCollection(ArrayList::new));
                    } catch (UncheckedIOException walkErr) {
                        return ApiResponse.error("目录读取失败: " + raw + " - " + walkErr.getMessage());
                    }
                    // The cap applies to each selected directory on its own; the combined list
                    // across several selections is not counted against it here.
                    if (descendants.size() > MAX_LOCAL_UPLOAD_FILES) {
                        return ApiResponse.error("单次上传文件数超过 10000 上限，请分批");
                    }
                    // Sorting by natural Path order gives a stable upload order, so repeated
                    // uploads of the same folder produce the same file sequence and task manifest.
                    descendants.sort(null);
                    for (Path f : descendants) {
                        // The selected folder's own name is kept as the first segment, and Windows
                        // separators become "/". For example, src "/data/photos" and f
                        // "/data/photos/2023/a.jpg" give "photos/2023/a.jpg".
                        String rel = topName + "/" + src.relativize(f).toString().replace('\\', '/');
                        addLocalUploadFile(uploadFiles, f, rel);
                    }
                } else if (Files.isRegularFile(src)) {
                    // A selected single file is uploaded under its bare name, with no folder
                    // prefix.
                    addLocalUploadFile(uploadFiles, src, src.getFileName().toString());
                } else {
                    return ApiResponse.error("文件不存在或不是普通文件: " + raw);
                }
            }

            // Reached when every selected directory held no regular files, for example a selection
            // of only empty folders.
            if (uploadFiles.isEmpty()) {
                return ApiResponse.error("所选内容没有可上传的文件（空文件夹会被忽略）");
            }

            // The same asynchronous pipeline as multipart upload is used, but the sources are the
            // user's own files, so nothing is staged or copied first.
            String taskId = sourceAdapter.uploadEntries(
                    request.getConnectionId(),
                    request.getProject(),
                    request.getRootId(),
                    request.getParentPath(),
                    uploadFiles,
                    request.isOverwrite()
            );

            sharedCache.invalidateDirectory(
                    request.getConnectionId(),
                    request.getProject(),
                    request.getRootId(),
                    request.getParentPath() != null ? request.getParentPath() : ""
            );

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("taskId", taskId);
            result.put("totalFiles", uploadFiles.size());
            // totalBytes is the sum of the sizes read by addLocalUploadFile while the list was
            // built; later changes to the files are not reflected.
            result.put("totalBytes", uploadFiles.stream().mapToLong(FileSourceAdapter.UploadFileInfo::getFileSize).sum());
            return ApiResponse.ok(result, "上传任务已创建");

        } catch (Exception e) {
            log.error("uploadLocalFiles failed", e);
            return ApiResponse.error("上传失败: " + e.getMessage());
        }
    }

    private static void addLocalUploadFile(List<FileSourceAdapter.UploadFileInfo> out, Path src, String relativePath) throws IOException {
        // The size is read once here and stored in UploadFileInfo. An oversized file throws
        // IllegalArgumentException, which aborts the whole request through the outer catch as
        // "上传失败: …".
        long size = Files.size(src);
        if (size > LOCAL_UPLOAD_MAX_FILE_SIZE) {
            throw new IllegalArgumentException("文件超过 48.8TB 限制（OSS 单对象分片上传协议上限）: " + relativePath);
        }
        // The MIME type is guessed from the relative path's name rather than from file content, so
        // "photos/a.JPG" is typed by its extension.
        String mimeType = MimeTypes.byFilename(relativePath);
        out.add(new FileSourceAdapter.UploadFileInfo(src, relativePath, src.getFileName().toString(), mimeType, size, false));
    }

    /** 上传任务文件明细分页（默认 50 条、最多 200 条），按已处理文件数推导每个文件的状态。 */
    @GetMapping("/upload-files")
    public ApiResponse<Map<String, Object>> getUploadFiles(@RequestParam String taskId,
                                                           @RequestParam(defaultValue = "0") int offset,
                                                           @RequestParam(defaultValue = "50") int limit) {
        try {
            // Per-file detail comes from the persisted manifest, so it remains available after the
            // adapter has dropped the task.
            OssUploadTaskStore.TaskManifest manifest = OssUploadTaskStore.get(taskId);
            if (manifest == null || manifest.getFiles() == null) {
                return ApiResponse.error("任务不存在或无文件清单: " + taskId);
            }
            List<OssUploadTaskStore.FileEntry> all = manifest.getFiles();
            // offset is clamped into [0, size]: with 100 files, offset −5 becomes 0 and offset 150
            // becomes 100, which yields an empty page.
            int from = Math.max(0, Math.min(offset, all.size()));
            // limit is clamped into [1, 200] before the end is cut at the list size. With 100
            // files, offset 30 and limit 500 give from 30, to 100; limit 0 gives a one-file page
            // from 30 to 31.
            int to = Math.max(from, Math.min(from + Math.max(1, Math.min(limit, 200)), all.size()));

            UploadTaskStatus status = null;
            try {
                // A task the adapter no longer tracks leaves status null. The page is then derived
                // from the manifest's own status and processed count.
                status = sourceAdapter.getUploadStatus(taskId);
            } catch (UploadTaskNotFoundException e) {
                // 任务已不在运行中，按持久化清单推导
            }
            boolean live = status != null;
            boolean active = live && "uploading".equals(status.getStatus());
            // Operator precedence makes this (live && live status completed) || manifest
            // completed. A manifest marked completed therefore marks every file done even when a
            // live status is also present.
            boolean allDone = live && "completed".equals(status.getStatus()) || "completed".equals(manifest.getStatus());
            // processed counts files finished in order. The live count is preferred because the
            // manifest may lag behind a running upload; byte progress within a file is known only
            // for a live task in the "uploading" state.
            int processed = live ? status.getProcessedFiles() : manifest.getProcessedFiles();
            long currentBytes = active ? status.getCurrentFileUploadedBytes() : 0L;

            List<Map<String, Object>> page = new ArrayList<>();
            for (int i = from; i < to; i++) {
                OssUploadTaskStore.FileEntry f = all.get(i);
                String state;
                long done;
                // Files before index processed are completed and the rest pending, except the one
                // at index processed while the task is uploading. For example, with processed 3
                // while active, indexes 0–2 are completed, 3 is transferring and 4 onward are
                // pending.
                if (!allDone && i >= processed) {
                    if (active && i == processed) {
                        state = "transferring";
                        // Bytes done are capped at the file's size, so a live counter that
                        // overshoots cannot report more than 100% for one file.
                        done = Math.min(f.getFileSize(), currentBytes);
                    } else {
                        state = "pending";
                        done = 0L;
                    }
                } else {
                    state = "completed";
                    done = f.getFileSize();
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("relativePath", f.getRelativePath());
                m.put("originalName", f.getOriginalName());
                m.put("fileSize", f.getFileSize());
                m.put("state", state);
                m.put("bytesDone", done);
                page.add(m);
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("total", all.size());
            result.put("offset", from);
            result.put("files", page);
            // hasMore is true when the cut-off end is before the last file. The client continues
            // with offset equal to offset plus the returned page size.
            result.put("hasMore", to < all.size());
            return ApiResponse.ok(result);
        } catch (Exception e) {
            log.error("getUploadFiles failed", e);
            return ApiResponse.error("读取文件明细失败: " + e.getMessage());
        }
    }

    @GetMapping("/upload-status")
    public ApiResponse<UploadTaskStatus> getUploadStatus(@RequestParam String taskId) {
        try {
            return ApiResponse.ok(sourceAdapter.getUploadStatus(taskId));
        } catch (UploadTaskNotFoundException e) {
            // 内存中无此任务时，回退到持久化清单
            OssUploadTaskStore.TaskManifest m = OssUploadTaskStore.get(taskId);
            // The adapter keeps only tasks in memory; a task missing there and absent from the
            // store reports the adapter's not-found message.
            if (m == null) {
                return ApiResponse.error(e.getMessage());
            }
            // Percent is integer-divided in long arithmetic: 7 of 9 files gives 700 / 9 = 77. A
            // manifest with zero files reports 0 instead of dividing by zero.
            UploadTaskStatus st = new UploadTaskStatus(
                    m.getTaskId(),
                    m.getStatus(),
                    m.getTotalFiles() == 0 ? 0 : (int) (m.getProcessedFiles() * 100L / m.getTotalFiles()),
                    m.getTotalFiles(),
                    m.getProcessedFiles());
            st.setTotalBytes(m.getTotalBytes());
            st.setProcessedBytes(m.getProcessedBytes());
            st.setCurrentFileName(m.getCurrentFileName());
            st.setError(m.getError());
            return ApiResponse.ok(st);
        } catch (Exception e) {
            return ApiResponse.error(e.getMessage());
        }
    }

    @PostMapping("/upload/cancel")
    public ApiResponse<UploadTaskStatus> cancelUpload(@RequestParam String taskId) {
        try {
            // Cancel is followed by a fresh status read, so the response shows the state after
            // cancellation. An unknown task fails at one of these two calls and is returned as an
            // error.
            sourceAdapter.cancelUpload(taskId);
            return ApiResponse.ok(sourceAdapter.getUploadStatus(taskId));
        } catch (Exception e) {
            return ApiResponse.error(e.getMessage());
        }
    }

    @GetMapping("/upload-tasks")
    public ApiResponse<List<Map<String, Object>>> listResumableUploads(@RequestParam String connectionId) {
        try {
            List<Map<String, Object>> out = new ArrayList<>();
            // Resumable tasks are those OssUploadTaskStore lists for this connection; each
            // manifest is flattened into a summary map for the client.
            for (OssUploadTaskStore.TaskManifest m : OssUploadTaskStore.listResumable(connectionId)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("taskId", m.getTaskId());
                item.put("status", m.getStatus());
                item.put("totalFiles", m.getTotalFiles());
                item.put("processedFiles", m.getProcessedFiles());
                item.put("totalBytes", m.getTotalBytes());
                item.put("processedBytes", m.getProcessedBytes());
                item.put("currentFileName", m.getCurrentFileName());
                item.put("createdAt", m.getCreatedAt());
                // firstFileName gives the client a label for the task; an empty file list yields
                // an empty string rather than an error.
                item.put("firstFileName", m.getFiles().isEmpty() ? "" : m.getFiles().get(0).getOriginalName());
                item.put("rootId", m.getRootId());
                item.put("parentPath", m.getParentPath());
                out.add(item);
            }
            return ApiResponse.ok(out);
        } catch (Exception e) {
            log.error("listResumableUploads failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    @PostMapping("/upload/resume")
    public ApiResponse<Map<String, String>> resumeUpload(@RequestParam String taskId) {
        try {
            OssUploadTaskStore.TaskManifest m = OssUploadTaskStore.get(taskId);
            if (m == null) {
                return ApiResponse.error("任务不存在: " + taskId);
            }
            if (!connectionService.isObjectStorageConnection(m.getConnectionId())) {
                return ApiResponse.error("仅对象存储上传任务支持续传");
            }
            // Only interrupted, failed or canceled tasks can be resumed. A running, completed or
            // already "resumed" task is refused, which also stops the same task from being resumed
            // twice.
            if (!Set.of("interrupted", "failed", "canceled").contains(m.getStatus())) {
                return ApiResponse.error("任务当前状态不可续传: " + m.getStatus());
            }
            // Empty tasks and tasks whose files were staged and deleted after upload are refused
            // before any source file is checked.
            if (m.getFiles().isEmpty()) {
                return ApiResponse.error("任务没有可续传的文件");
            }
            // 上传后删除源文件的任务（暂存文件）无法续传
            if (m.getFiles().stream().anyMatch(OssUploadTaskStore.FileEntry::isDeleteSourceAfterUpload)) {
                return ApiResponse.error("该任务来自拖拽上传，暂存文件已清理，请重新拖拽上传");
            }

            List<FileSourceAdapter.UploadFileInfo> files = new ArrayList<>();
            // Every source file must still exist before a new task starts. A single missing file
            // refuses the whole resume rather than uploading the rest.
            for (OssUploadTaskStore.FileEntry f : m.getFiles()) {
                Path src = Paths.get(f.getPath());
                if (!Files.isRegularFile(src)) {
                    return ApiResponse.error("源文件已不存在，无法续传: " + f.getPath());
                }
                files.add(new FileSourceAdapter.UploadFileInfo(
                        src, f.getRelativePath(), f.getOriginalName(), f.getMimeType(), f.getFileSize(), false));
            }

            // The resume starts a new task over all files of the old one, with overwrite forced to
            // true. Files that were already uploaded are sent again and replace their earlier
            // copies.
            String newTaskId = sourceAdapter.uploadEntries(
                    m.getConnectionId(),
                    m.getProject(),
                    m.getRootId(),
                    m.getParentPath(),
                    files,
                    true
            );
            // The old task is marked "resumed" only after the new task was created. If
            // uploadEntries throws, the old manifest keeps its resumable status.
            OssUploadTaskStore.markStatus(taskId, "resumed");

            Map<String, String> result = new LinkedHashMap<>();
            result.put("taskId", newTaskId);
            return ApiResponse.ok(result, "续传任务已创建");
        } catch (Exception e) {
            log.error("resumeUpload failed", e);
            return ApiResponse.error("续传失败: " + e.getMessage());
        }
    }

    @PostMapping("/create-root")
    public ApiResponse<Void> createRoot(@RequestBody Map<String, String> body) {
        try {
            String connectionId = body.get("connectionId");
            String project = body.get("project");
            String storeName = body.get("storeName");
            // mode defaults to "append" when absent. Any value other than the exact strings
            // "append" or "managed" is rejected, including different case.
            String mode = body.getOrDefault("mode", "append");

            if (connectionId == null || project == null || storeName == null) {
                return ApiResponse.error("缺少必需参数: connectionId, project, storeName");
            }
            if (!"append".equals(mode) && !"managed".equals(mode)) {
                return ApiResponse.error("无效的 mode 参数，必须为 append 或 managed");
            }

            // The roots cache is invalidated only after the adapter succeeds, so the next
            // listRoots call reads the source and sees the new root.
            sourceAdapter.createRoot(connectionId, project, storeName, mode);

            // 失效缓存：根列表
            sharedCache.invalidateRoots(connectionId, project);

            // The success message shows the store name with the "fs_" prefix added.
            return ApiResponse.ok(null, "文件卷创建成功: fs_" + storeName + " (模式: " + mode + ")");
        } catch (Exception e) {
            log.error("createRoot failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    private String extractParentPath(String path) {
        // Null or blank paths map to the root listing key "".
        if (path == null || path.isBlank()) {
            return "";
        }
        // The parent is everything before the last "/": "a/b/c.txt" gives "a/b", "c.txt" gives "",
        // "/c.txt" gives "" and "a/b/" gives "a/b".
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    // === 本机搜索 ===

    @GetMapping("/local-search/stream")
    public SseEmitter localSearchStream(@RequestParam String rootId,
                                        @RequestParam(defaultValue = "") String basePath,
                                        @RequestParam String query,
                                        @RequestParam(defaultValue = "false") boolean showHidden,
                                        @RequestParam(defaultValue = "5000") int maxResults) {
        // SSE 60 秒超时；流完成或超时时取消对应搜索
        SseEmitter emitter = new SseEmitter(60_000L);
        // maxResults is capped at 5000, so a request for 20,000 is reduced to 5000.
        LocalFsSearchService.SearchRequest request = new LocalFsSearchService.SearchRequest(
                "", 0, rootId, basePath, query, "folder",
                Math.min(maxResults, 5000), showHidden);
        // The sink is created before searchStream returns its id, so the id reaches the sink's
        // callbacks through this holder, which is set once the call returns.
        AtomicReference<String> searchId = new AtomicReference<>();
        String id = localSearchService.searchStream(request, new LocalFsSearchService.SearchSink() {
            @Override
            public void onBatch(List<LocalFsSearchService.SearchEntry> batch) {
                try {
                    Map<String, Object> envelope = new LinkedHashMap<>();
                    envelope.put("searchId", searchId.get());
                    envelope.put("entries", batch);
                    // Each batch is sent as an "entries" SSE event carrying the searchId, so the
                    // client can target this search with the cancel endpoint.
                    emitter.send(SseEmitter.event().name("entries").data(envelope));
                } catch (Exception e) {
                    // A failed send, for example to a client that has disconnected, cancels the
                    // search so it stops producing batches that cannot be delivered.
                    localSearchService.cancel(searchId.get());
                }
            }

            @Override
            public void onDone(LocalFsSearchService.SearchResult result) {
                try {
                    Map<String, Object> stats = new LinkedHashMap<>();
                    stats.put("searchId", result.searchId());
                    stats.put("state", result.state());
                    stats.put("totalFound", result.totalFound());
                    stats.put("partial", result.partial());
                    stats.put("reason", result.reason());
                    stats.put("deniedCount", result.deniedCount());
                    stats.put("elapsedMs", result.elapsedMs());
                    // The final statistics go out as a "done" event and the emitter is completed.
                    // If the client has gone, the failure is only logged at debug level.
                    emitter.send(SseEmitter.event().name("done").data(stats));
                    emitter.complete();
                } catch (Exception e) {
                    // 客户端可能已断开/超时
                    log.debug("SSE done emit failed (client gone): {}", e.getMessage());
                }
            }
        });
        // The returned id is published to the sink callbacks and then used by the completion and
        // timeout hooks.
        searchId.set(id);
        // Completion, whether from onDone or from the container, and the 60-second timeout both
        // cancel the search, so the search service stops when the stream ends for any reason.
        emitter.onCompletion(() -> localSearchService.cancel(id));
        emitter.onTimeout(() -> localSearchService.cancel(id));
        return emitter;
    }

    @PostMapping("/local-search/cancel")
    public ApiResponse<Map<String, Object>> localSearchCancel(@RequestBody Map<String, Object> body) {
        String searchId = (String) body.get("searchId");
        // cancelled is false when no searchId was sent, or when the search service reports that
        // nothing was cancelled.
        boolean cancelled = searchId != null && localSearchService.cancel(searchId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("searchId", searchId);
        data.put("cancelled", cancelled);
        return ApiResponse.ok(data);
    }

    @PostMapping("/batch-rename/plan")
    public ApiResponse<Map<String, Object>> batchRenamePlan(@RequestBody Map<String, Object> body) {
        try {
            // items must be present: a missing list throws NullPointerException, which the catch
            // returns as an error. An item without a version gets 0.
            String rootId = (String) body.get("rootId");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> itemsRaw = (List<Map<String, Object>>) body.get("items");
            String modeStr = (String) body.getOrDefault("mode", "REPLACE_TEXT");
            List<BatchRenameService.RenameItem> items = new ArrayList<>();
            for (Map<String, Object> item : itemsRaw) {
                items.add(new BatchRenameService.RenameItem(
                        (String) item.get("path"),
                        ((Number) item.getOrDefault("version", 0)).longValue()));
            }
            // An unknown mode string makes valueOf throw IllegalArgumentException, which is
            // returned as the error message.
            BatchRenameService.Mode mode = BatchRenameService.Mode.valueOf(modeStr);
            // Options the client omits get the defaults shown. The boolean flags count only a JSON
            // true; the string "true" or a missing value counts as false.
            BatchRenameService.PlanRequest request = new BatchRenameService.PlanRequest(
                    rootId, items, mode,
                    (String) body.getOrDefault("findText", ""),
                    (String) body.getOrDefault("replaceText", ""),
                    Boolean.TRUE.equals(body.get("caseSensitive")),
                    (String) body.getOrDefault("addText", ""),
                    Boolean.TRUE.equals(body.get("isPrefix")),
                    (String) body.getOrDefault("baseName", ""),
                    (String) body.getOrDefault("format", "index"),
                    ((Number) body.getOrDefault("startIndex", 1)).intValue(),
                    ((Number) body.getOrDefault("padDigits", 2)).intValue());
            BatchRenameService.PlanResponse plan = batchRenameService.plan(request);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("operations", plan.operations());
            data.put("canExecute", plan.canExecute());
            data.put("errors", plan.errors());
            return ApiResponse.ok(data);
        } catch (Exception e) {
            log.warn("batchRenamePlan failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    @PostMapping("/batch-rename/execute")
    public ApiResponse<Map<String, Object>> batchRenameExecute(@RequestBody Map<String, Object> body) {
        try {
            String rootId = (String) body.get("rootId");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> opsRaw = (List<Map<String, Object>>) body.get("operations");
            List<BatchRenameService.PlanOperation> ops = new ArrayList<>();
            // The client sends back the operations, and the service re-applies them. Each map
            // entry is cast to String, and a missing key gives null.
            for (Map<String, Object> op : opsRaw) {
                ops.add(new BatchRenameService.PlanOperation(
                        (String) op.get("oldPath"),
                        (String) op.get("newPath"),
                        (String) op.get("oldName"),
                        (String) op.get("newName"),
                        (String) op.get("status")));
            }
            // Renamed and failed counts come from the service along with its errors, so a partly
            // applied batch is reported as success with failures listed.
            BatchRenameService.ExecuteResponse result = batchRenameService.execute(rootId, ops);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("renamed", result.renamed());
            data.put("failed", result.failed());
            data.put("errors", result.errors());
            return ApiResponse.ok(data);
        } catch (Exception e) {
            log.warn("batchRenameExecute failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    @PostMapping("/local-ai/jobs")
    public ApiResponse<Map<String, Object>> localAiCreateJob(@RequestBody Map<String, Object> body) {
        try {
            String rootId = (String) body.get("rootId");
            String basePath = (String) body.getOrDefault("basePath", "");
            String goal = (String) body.getOrDefault("goal", "inspect");
            boolean recursive = Boolean.TRUE.equals(body.get("recursive"));
            // goal defaults to "inspect" and recursion is off unless the body holds a JSON true.
            // basePath defaults to the root itself.
            LocalAiFileService.JobResponse job = localAiFileService.createJob(rootId, basePath, goal, recursive);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("jobId", job.jobId());
            data.put("state", job.state());
            data.put("goal", job.goal());
            data.put("scannedCount", job.scannedCount());
            data.put("elapsedMs", job.elapsedMs());
            data.put("partial", job.partial());
            data.put("partialReason", job.partialReason());
            // Result sections are added only when the job filled them, so the response keys depend
            // on the goal and state.
            if (job.entries() != null) data.put("entries", job.entries());
            if (job.duplicates() != null) data.put("duplicates", job.duplicates());
            if (job.plan() != null) data.put("plan", job.plan());
            if (job.dedup() != null) data.put("dedup", job.dedup());
            return ApiResponse.ok(data);
        } catch (Exception e) {
            log.warn("localAiCreateJob failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    @GetMapping("/local-ai/jobs/{jobId}")
    public ApiResponse<Map<String, Object>> localAiGetJob(@PathVariable String jobId) {
        try {
            // An unknown job id becomes an IllegalArgumentException returned as an error. Unlike
            // the create response, partialReason is not included here.
            LocalAiFileService.JobResponse job = localAiFileService.getJob(jobId)
                    .orElseThrow(() -> new IllegalArgumentException("job not found: " + jobId));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("jobId", job.jobId());
            data.put("state", job.state());
            data.put("goal", job.goal());
            data.put("scannedCount", job.scannedCount());
            data.put("elapsedMs", job.elapsedMs());
            data.put("partial", job.partial());
            if (job.entries() != null) data.put("entries", job.entries());
            if (job.duplicates() != null) data.put("duplicates", job.duplicates());
            if (job.plan() != null) data.put("plan", job.plan());
            if (job.dedup() != null) data.put("dedup", job.dedup());
            return ApiResponse.ok(data);
        } catch (Exception e) {
            return ApiResponse.error(e.getMessage());
        }
    }

    @GetMapping("/local-tags")
    public ApiResponse<Map<String, Object>> localTags(@RequestParam String rootId,
                                                      @RequestParam(required = false, defaultValue = "") String parentPath,
                                                      @RequestParam(required = false, defaultValue = "false") boolean recursive) {
        try {
            // Defaults list tags directly under the root, not recursively. count is the number of
            // tagged-file records returned.
            List<Map<String, Object>> tagged = localFileTagService.listTags(rootId, parentPath, recursive);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("taggedFiles", tagged);
            data.put("count", tagged.size());
            return ApiResponse.ok(data);
        } catch (Exception e) {
            log.warn("localTags failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    @PostMapping("/local-tags")
    public ApiResponse<Map<String, Object>> localTagsAdd(@RequestBody Map<String, Object> body) {
        try {
            // stringList drops non-string items, so a body of ["a", 1, "b"] yields two files. A
            // missing or non-array field yields an empty list, which is rejected below.
            List<String> files = stringList(body.get("files"));
            List<String> tags = stringList(body.get("tags"));
            if (files.isEmpty() || tags.isEmpty()) {
                return ApiResponse.error("files and tags (non-empty arrays) required");
            }
            List<Map<String, Object>> results = localFileTagService.addTags(
                    files, tags, (String) body.get("color"), (String) body.get("reason"), "USER");
            // tagged counts results whose status is "tagged", while total is the number of files
            // requested. The difference shows how many were not tagged.
            int ok = (int) results.stream().filter(r -> "tagged".equals(r.get("status"))).count();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("tagged", ok);
            data.put("total", files.size());
            data.put("results", results);
            return ApiResponse.ok(data);
        } catch (Exception e) {
            log.warn("localTagsAdd failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    /** 移除标签；tags 为空时清除这些文件的全部标签。 */
    @PostMapping("/local-tags/remove")
    public ApiResponse<Map<String, Object>> localTagsRemove(@RequestBody Map<String, Object> body) {
        try {
            // A missing or non-array tags field also becomes an empty list, and the Javadoc says
            // that means clearing all tags, so omitting tags clears every tag on the files.
            List<String> files = stringList(body.get("files"));
            List<String> tags = stringList(body.get("tags"));
            if (files.isEmpty()) {
                return ApiResponse.error("files (non-empty array) required; tags empty = clear all");
            }
            List<Map<String, Object>> results = localFileTagService.removeTags(files, tags);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("results", results);
            return ApiResponse.ok(data);
        } catch (Exception e) {
            log.warn("localTagsRemove failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * 把本机文件（绝对路径）移动到目标目录。
     * <p>请求体：{@code { "files": [absPath, ...], "targetDir": "<绝对路径>" }}。
     */
    @PostMapping("/move")
    public ApiResponse<Map<String, Object>> moveFiles(@RequestBody Map<String, Object> body) {
        try {
            // Only the presence of files and a non-blank target are checked here; path checks, the
            // move itself and tag handling are delegated to LocalFileBrowserMutations.moveFiles.
            List<String> files = LocalFileBrowserMutations.stringValues(body.get("files"));
            String targetDir = (String) body.get("targetDir");
            if (files.isEmpty() || targetDir == null || targetDir.isBlank()) {
                return ApiResponse.error("files (array of absolute paths) and targetDir required");
            }
            return ApiResponse.ok(LocalFileBrowserMutations.moveFiles(files, targetDir, localFileTagService));
        } catch (Exception e) {
            log.warn("moveFiles failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    /** 整理移动：与 move 相同的请求体，目标目录可以尚不存在。 */
    @PostMapping("/organize-move")
    public ApiResponse<Map<String, Object>> organizeMove(@RequestBody Map<String, Object> body) {
        try {
            List<String> files = LocalFileBrowserMutations.stringValues(body.get("files"));
            String targetDir = (String) body.get("targetDir");
            if (files.isEmpty() || targetDir == null || targetDir.isBlank()) {
                return ApiResponse.error("files (array of absolute paths) and targetDir required (targetDir may not exist \u2014 it will be created)");
            }
            // Validation matches move, but the work goes to
            // LocalFileBrowserMutations.organizeMove, which receives the tag service as move does.
            return ApiResponse.ok(LocalFileBrowserMutations.organizeMove(files, targetDir, localFileTagService));
        } catch (Exception e) {
            log.warn("organizeMove failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * 隔离重复副本：把 files 移入隔离目录 targetDir，keepPaths 声明保留的副本。
     * <p>请求体：{@code { "files": [quarantinePath,...], "keepPaths": [keepPath,...], "targetDir": "<隔离目录绝对路径>" }}。
     */
    @PostMapping("/quarantine")
    public ApiResponse<Map<String, Object>> quarantineFiles(@RequestBody Map<String, Object> body) {
        try {
            List<String> files = LocalFileBrowserMutations.stringValues(body.get("files"));
            List<String> keepPaths = LocalFileBrowserMutations.stringValues(body.get("keepPaths"));
            String targetDir = (String) body.get("targetDir");
            if (files.isEmpty() || targetDir == null || targetDir.isBlank()) {
                return ApiResponse.error("files (to quarantine) and targetDir (quarantine directory) required");
            }
            // Only a non-empty keepPaths is required here; matching kept copies to duplicate
            // groups is left to quarantineFiles.
            if (keepPaths.isEmpty()) {
                return ApiResponse.error("keepPaths required: declare at least one surviving copy per duplicate group");
            }
            return ApiResponse.ok(LocalFileBrowserMutations.quarantineFiles(files, keepPaths, targetDir, localFileTagService));
        } catch (Exception e) {
            log.warn("quarantineFiles failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * 按绝对路径批量删除本机文件。
     * <p>请求体：{@code { "files": [absPath, ...] }}。
     */
    @PostMapping("/delete-batch")
    public ApiResponse<Map<String, Object>> deleteFilesBatch(@RequestBody Map<String, Object> body) {
        try {
            List<String> files = LocalFileBrowserMutations.stringValues(body.get("files"));
            if (files.isEmpty()) {
                return ApiResponse.error("files (array of absolute paths) required");
            }
            // The request is checked only for a non-empty list. The per-file results of
            // LocalFileBrowserMutations.deleteFiles are returned as the response data.
            return ApiResponse.ok(LocalFileBrowserMutations.deleteFiles(files));
        } catch (Exception e) {
            log.warn("deleteFilesBatch failed: {}", e.getMessage());
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * Keeps only the String elements of a list, in order: ["a", 1, null, "b"] gives ["a", "b"]. A
     * null or non-list input gives an empty list. The result is unmodifiable.
     */
    private static List<String> stringList(Object raw) {
        if (raw instanceof List<?> l) {
            return l.stream().filter(x -> x instanceof String).map(x -> (String) x).toList();
        }
        return List.of();
    }

}
