/*
 * Turns a (source, path, ref) request into a local PDF file and extracts its text, backed by a
 * small in-memory cache. Workspace paths and local blob refs are used in place after path checks,
 * while OSS refs are streamed into a temp file. The ResolvedPdf cleanup hook deletes that temp
 * file, and every caller must run it when done. extract() serves the text endpoint, and resolve()
 * is also used by PdfToMdService for conversion. Cache keys join the source identity with a
 * version (file mtime or OSS ETag), so a changed file misses the cache; entries expire after the
 * TTL, and CACHE_MAX bounds the map.
 */
package com.mivelor.server.pdf;

import com.aliyun.odps.agentic.memory.knowledge.DocumentTextExtractor;
import com.mivelor.server.filebrowser.LocalFsSourceAdapter;
import com.mivelor.server.filebrowser.LocalPathGuard;
import com.mivelor.server.filebrowser.OssFileSourceAdapter;
import com.mivelor.server.knowledge.FileTextExtractor;
import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;
import com.mivelor.server.plugin.objectstorage.ObjectStorageModels;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * PDF 文本抽取服务，基于 {@link FileTextExtractor}。
 *
 * 本地 blob / workspace 直接取路径，OSS blob 按 ref 流式落 temp（不整读进内存）
 * 再 extract + finally 删除。抽取结果 10 分钟内按 (来源+版本) 缓存。
 */
@Service
public class PdfTextService {

    private static final Logger log = LoggerFactory.getLogger(PdfTextService.class);

    /** 返回文本的字符上限。 */
    static final int RETURN_CAP_CHARS = 50000;
    /** 同源同版本 10 分钟缓存。 */
    private static final long CACHE_TTL_MS = 10 * 60 * 1000L;
    /**
     * Soft bound on the number of cache entries; once the map reaches this size, cachePut evicts
     * before it inserts.
     */
    private static final int CACHE_MAX = 64;

    private final FileTextExtractor extractor;
    private final WorkspaceService workspaceService;
    private final ConnectionService connectionService;

    public PdfTextService(FileTextExtractor extractor,
                          WorkspaceService workspaceService,
                          ConnectionService connectionService) {
        this.extractor = extractor;
        this.workspaceService = workspaceService;
        this.connectionService = connectionService;
    }

    /**
     * 抽取结果。{@code text} 为抽取正文（超上限时已截断、末尾追加截断标记）；
     * {@code chars} 为 {@code text} 的实际字符数；
     * {@code truncated} 指示是否因超 {@link #RETURN_CAP_CHARS} 被截断；
     * {@code noTextLayer} 在无文字层或正文为空白时为 true。
     */
    public record PdfText(String text, int chars, boolean truncated, boolean noTextLayer) {}

    private record CacheEntry(PdfText value, long at) {}

    /**
     * Uses a concurrent map because one instance of this Spring service serves all requests. Keys
     * look like ws:<path>|<mtime>, local:<path>|<mtime> or oss:<ref>|<etag>.
     */
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * @param source workspace | blob
     * @param path   workspace 相对路径（source=workspace 用）
     * @param ref    blob 引用（source=blob 用）
     */
    public PdfText extract(String source, String path, String ref) {
        // Any source other than workspace or blob is rejected with 400 INVALID_SOURCE.
        return switch (source) {
            case "workspace" -> extractWorkspace(path);
            case "blob" -> extractBlob(ref);
            default -> throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "INVALID_SOURCE: source must be workspace|blob");
        };
    }

    // ── 把 (source,path,ref) 解析为「本地 PDF 文件 + 元数据」──
    // PDF→Markdown 物化复用这一层取文件（OSS 流式落 temp + 本地路径守卫）。

    /** 已解析的本地 PDF 文件；{@code cleanup} 在消费完成后调用（OSS 临时文件删除，本地无操作）。 */
    record ResolvedPdf(Path path, String baseName, String cacheKey, Runnable cleanup) {}

    /** 解析 (source,path,ref) 为本地 PDF 文件（校验 .pdf/存在/大小）。调用方负责 {@code cleanup()}。 */
    ResolvedPdf resolve(String source, String path, String ref) {
        return switch (source) {
            case "workspace" -> resolveWorkspace(path);
            case "blob" -> resolveBlob(ref);
            default -> throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "INVALID_SOURCE: source must be workspace|blob");
        };
    }

    private ResolvedPdf resolveWorkspace(String relPath) {
        if (relPath == null || relPath.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "INVALID_PARAMS: path required");
        }
        // Backslashes become slashes and leading slashes are dropped so the path resolves under
        // the root, e.g. "\docs\a.pdf" becomes "docs/a.pdf". Any "..", even inside a name such as
        // "a..b.pdf", is refused outright.
        String norm = relPath.replace('\\', '/').replaceAll("^/+", "");
        if (norm.contains("..")) throw new ResponseStatusException(HttpStatus.FORBIDDEN, "PATH_NOT_ALLOWED");
        Path root = Path.of(workspaceService.getWorkspaceRoot());
        Path file = root.resolve(norm).normalize();
        // After normalizing, the resolved file must still lie under the workspace root, which
        // catches anything the string checks let through.
        if (!file.startsWith(root)) throw new ResponseStatusException(HttpStatus.FORBIDDEN, "PATH_NOT_ALLOWED");
        requirePdfReadable(file);
        // The cleanup is a no-op because the workspace file is used in place and must not be
        // deleted.
        return new ResolvedPdf(file, file.getFileName().toString(),
                "ws:" + norm + "|" + versionOf(file), () -> {});
    }

    private ResolvedPdf resolveBlob(String ref) {
        if (ref == null || ref.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "INVALID_PARAMS: ref required");
        }
        if (LocalFsSourceAdapter.isLocalBlobRef(ref)) {
            // Local refs are canonicalized by LocalPathGuard before the PDF checks, and that
            // canonical path is what goes into the cache key.
            Path file = LocalPathGuard.canonicalize(LocalFsSourceAdapter.parseLocalBlobRef(ref));
            requirePdfReadable(file);
            return new ResolvedPdf(file, file.getFileName().toString(),
                    "local:" + file + "|" + versionOf(file), () -> {});
        } else if (OssFileSourceAdapter.isOssBlobRef(ref)) {
            return resolveOss(ref);
        } else {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "INVALID_REF: unsupported blob ref");
        }
    }

    private ResolvedPdf resolveOss(String ref) {
        // The parsed ref yields connection id, bucket and object key, in that order; null means
        // the ref could not be parsed.
        String[] parts = OssFileSourceAdapter.parseOssBlobRef(ref);
        if (parts == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "INVALID_REF: malformed oss ref");
        String connectionId = parts[0], bucket = parts[1], key = parts[2];
        // The extension is checked on the object key before any call reaches the storage
        // connection.
        if (!key.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "NOT_PDF: " + key);
        }
        try {
            ObjectStorageClient client = connectionService.getObjectStorageClient(connectionId);
            // The size is read from metadata so an oversized object is refused before downloading;
            // e.g. 314572800 bytes gives "TOO_LARGE: 300MB".
            ObjectStorageModels.ObjectMetadata meta = client.statObject(bucket, key);
            long size = meta.getSizeBytes();
            if (size > 209715200L) {
                throw new ResponseStatusException(HttpStatus.PAYLOAD_TOO_LARGE,
                        "TOO_LARGE: " + (size / 1024 / 1024) + "MB");
            }
            Path tmp = Files.createTempFile("pdf-src-", ".pdf");
            // The object is streamed to disk rather than buffered, asking for byte range 0 to
            // size-1. REPLACE_EXISTING is required because createTempFile has already created the
            // empty file.
            try (InputStream in = client.getObjectStream(bucket, key, 0L, size - 1L)) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            // The display name is the last key segment, e.g. "reports/q1.pdf" gives "q1.pdf".
            String name = key.contains("/") ? key.substring(key.lastIndexOf('/') + 1) : key;
            // A missing ETag leaves the version empty, so the key then depends only on the ref.
            // The cleanup deletes the temp file and ignores any failure to do so.
            return new ResolvedPdf(tmp, name,
                    "oss:" + ref + "|" + (meta.getEtag() != null ? meta.getEtag() : ""),
                    () -> { try { Files.deleteIfExists(tmp); } catch (IOException ignored) {} });
        } catch (ResponseStatusException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "NOT_FOUND: " + e.getMessage());
        }
    }

    /** 统一校验：路径存在、是 .pdf、未超大小上限。 */
    private void requirePdfReadable(Path file) {
        // A path with no file-name component gets an empty name and so fails the .pdf check.
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "NOT_PDF: " + name);
        }
        if (!Files.isRegularFile(file)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "NOT_FOUND: " + name);
        }
        try {
            long size = Files.size(file);
            if (size > 209715200L) {
                throw new ResponseStatusException(HttpStatus.PAYLOAD_TOO_LARGE,
                        "TOO_LARGE: " + (size / 1024 / 1024) + "MB");
            }
        } catch (IOException e) {
            // An I/O error while reading the size is reported as 404, the same as a missing file.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "NOT_FOUND: " + name);
        }
    }

    private PdfText extractWorkspace(String relPath) {
        // resolveWorkspace runs the path guard and file checks. The cache id below is rebuilt with
        // the same normalization, so the key matches ResolvedPdf.cacheKey for the same path.
        ResolvedPdf r = resolveWorkspace(relPath);
        // resolveWorkspace 已做路径守卫与校验
        return extractLocalPdf(r.path(), "ws:" + relPath.replace('\\', '/').replaceAll("^/+", ""),
                versionOf(r.path()));
    }

    private PdfText extractBlob(String ref) {
        ResolvedPdf r = resolveBlob(ref);
        // The finally block runs cleanup whether extraction succeeds, fails or is skipped by a
        // cache hit, so the temp file of a resolved OSS ref is deleted before this call returns.
        try {
            PdfText cached = cacheGet(r.cacheKey());
            if (cached != null) return cached;
            PdfText out = doExtract(r.path());
            cachePut(r.cacheKey(), out);
            return out;
        } finally {
            r.cleanup().run();
        }
    }

    // ── 抽取核心 ──

    /** 抽取本地 PDF（workspace 来源）：校验 .pdf / 存在 / 大小，结果按 cacheId+version 缓存。 */
    private PdfText extractLocalPdf(Path file, String cacheId, String version) {
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "NOT_PDF: " + name);
        }
        if (!Files.isRegularFile(file)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "NOT_FOUND: " + name);
        }
        try {
            long size = Files.size(file);
            if (size > 209715200L) {
                throw new ResponseStatusException(HttpStatus.PAYLOAD_TOO_LARGE,
                        "TOO_LARGE: " + (size / 1024 / 1024) + "MB");
            }
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "NOT_FOUND: " + name);
        }
        // The key is cacheId|version; a new modification time gives a new key, and the old entry
        // is left to expire or be evicted.
        String cacheKey = cacheId + "|" + version;
        PdfText cached = cacheGet(cacheKey);
        if (cached != null) return cached;
        try {
            PdfText r = doExtract(file);
            cachePut(cacheKey, r);
            return r;
        } catch (ResponseStatusException e) {
            throw e;
        } catch (Exception e) {
            // Extractor failures other than status errors become 422 EXTRACT_FAILED with the
            // exception message.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "EXTRACT_FAILED: " + e.getMessage());
        }
    }

    private PdfText doExtract(Path file) {
        DocumentTextExtractor.ExtractResult r = extractor.extract(file);
        if (!r.ok()) {
            // no_text_layer 不当成错误
            if ("no_text_layer".equals(r.status())) {
                // This empty result with noTextLayer set is cached by the caller like any other
                // result.
                return new PdfText("", 0, false, true);
            }
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "EXTRACT_FAILED: " + r.error());
        }
        String text = r.text() == null ? "" : r.text();
        // noTextLayer is computed before truncation, so a successful extraction that yields only
        // whitespace is flagged the same as a missing text layer.
        boolean noTextLayer = text.isBlank();
        boolean truncated = text.length() > RETURN_CAP_CHARS;
        // Example: 60000 characters keep the first 50000 plus the 11-character marker, giving
        // chars 50011 and truncated true.
        if (truncated) text = text.substring(0, RETURN_CAP_CHARS) + "\n[内容过长，已截断]";
        return new PdfText(text, text.length(), truncated, noTextLayer);
    }

    private static String versionOf(Path file) {
        try {
            // The version is the modification time in milliseconds; if it cannot be read, the
            // version is "0".
            return String.valueOf(Files.getLastModifiedTime(file).toMillis());
        } catch (IOException e) {
            return "0";
        }
    }

    private PdfText cacheGet(String key) {
        CacheEntry e = cache.get(key);
        if (e == null) return null;
        // Expired entries are removed lazily on read, so a stale entry stays in the map until it
        // is looked up or swept by cachePut.
        if (System.currentTimeMillis() - e.at() > CACHE_TTL_MS) {
            cache.remove(key);
            return null;
        }
        return e.value();
    }

    private void cachePut(String key, PdfText value) {
        if (cache.size() >= CACHE_MAX) {
            // When the map is full, expired entries are swept first. If it is still at the limit,
            // entries are removed in the map's iteration order, which does not follow age, until
            // there is room for one more.
            cache.entrySet().removeIf(en -> System.currentTimeMillis() - en.getValue().at() > CACHE_TTL_MS);
            while (cache.size() >= CACHE_MAX) {
                Iterator<String> it = cache.keySet().iterator();
                if (!it.hasNext()) break;
                it.next();
                it.remove();
            }
        }
        // The timestamp is the insertion time, so a cache hit does not extend an entry's life.
        cache.put(key, new CacheEntry(value, System.currentTimeMillis()));
    }
}
