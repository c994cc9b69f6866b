/*
 * Serves server-side previews of legacy .ppt and .doc files: slide metadata, one PNG per slide, a
 * prefetch trigger and plain text from .doc. Each endpoint passes ref and connectionId to
 * Ole2PreviewService and turns its result or exception into an HTTP response. Slide images are
 * files on disk, sent as FileSystemResource with caching headers chosen by whether the ref is
 * mutable and a weak ETag taken from the file's modification time. Error handling differs by
 * endpoint: meta reports failure inside a 200 ApiResponse, while slide and text requests return
 * 400 or 500 statuses.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.filebrowser.BlobRefs;
import com.mivelor.server.service.Ole2PreviewService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 旧版 .ppt / .doc 的服务端预览。
 *
 * <ul>
 *   <li>{@code GET /api/v1/blob/ppt/meta?ref&connectionId} — 探测 slideCount/width/height</li>
 *   <li>{@code GET /api/v1/blob/ppt/slides/{index}.png?ref&connectionId} — 单页 PNG</li>
 *   <li>{@code POST /api/v1/blob/ppt/prefetch} — 预取</li>
 *   <li>{@code GET /api/v1/blob/doc/text?ref&connectionId} — .doc 文本提取</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/blob")
public class Ole2PreviewController {

    /** 可变引用不缓存且需重新校验；否则私有缓存 1 小时。 */
    private static CacheControl previewCacheControl(String ref) {
        // A mutable ref gives the header "max-age=0, must-revalidate, private", so the browser has
        // to check back on every use, and the ETag gives that check something to compare against.
        if (BlobRefs.isMutable(ref)) {
            return CacheControl.maxAge(0, TimeUnit.SECONDS).mustRevalidate().cachePrivate();
        }
        // Immutable refs give "max-age=3600, private", so shared caches do not store them and the
        // browser reuses them for an hour.
        return CacheControl.maxAge(1, TimeUnit.HOURS).cachePrivate();
    }

    /// 弱 ETag：用派生文件 mtime 标识"同一份已渲染产物"，重渲染后变化。
    private static String previewETag(Path derived) {
        // The ETag is the file's mtime in milliseconds wrapped as a weak tag, e.g. an mtime of
        // 12345 ms gives W/"12345"; if the file is rendered again its mtime changes and so does
        // the tag.
        try {
            return "W/\"" + Files.getLastModifiedTime(derived).toMillis() + "\"";
        } catch (Exception ignored) {
            // A failed stat, for example a file removed after rendering, yields null instead of
            // failing the whole response.
            return null;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(Ole2PreviewController.class);
    private final Ole2PreviewService ole2PreviewService;

    /**
     * Constructor injection; the service is the only collaborator and is shared across requests.
     */
    public Ole2PreviewController(Ole2PreviewService ole2PreviewService) {
        this.ole2PreviewService = ole2PreviewService;
    }

    @GetMapping("/ppt/meta")
    public ResponseEntity<?> getPptMeta(@RequestParam String ref, @RequestParam String connectionId) {
        try {
            // The meta record supplies the three numbers copied into the response map below.
            Ole2PreviewService.PptMeta meta = ole2PreviewService.getPptMeta(ref, connectionId);
            // On success the metadata follows the same cache rules as the slide images, keyed on
            // the ref alone.
            return ResponseEntity.ok()
                    .cacheControl(previewCacheControl(ref))
                    .body(ApiResponse.ok(Map.of(
                            "slideCount", meta.slideCount(),
                            "width", meta.width(),
                            "height", meta.height()
                    )));
        } catch (Exception e) {
            log.warn("[Ole2Preview] getPptMeta failed: {}", e.getMessage());
            // A failure is still sent with HTTP 200 and an ApiResponse error carrying the
            // exception message, so clients must check the body rather than the status.
            return ResponseEntity.ok(ApiResponse.error("PPT 解析失败: " + e.getMessage()));
        }
    }

    @GetMapping("/ppt/slides/{index}.png")
    public ResponseEntity<Resource> getPptSlide(@PathVariable int index,
                                                @RequestParam String ref,
                                                @RequestParam String connectionId) {
        try {
            // The service resolves the index to a PNG file path; the index is a plain int from the
            // URL, so negative values reach the service unchanged.
            Path slidePath = ole2PreviewService.getOrRenderPptSlide(ref, connectionId, index);
            FileSystemResource resource = new FileSystemResource(slidePath);
            return ResponseEntity.ok()
                    .contentType(MediaType.IMAGE_PNG)
                    .cacheControl(previewCacheControl(ref))
                    .eTag(previewETag(slidePath))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "inline")
                    .body(resource);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the service is treated as an index outside the deck
            // and becomes 400 with an empty body.
            log.warn("[Ole2Preview] .ppt slide {} out of range: {}", index, e.getMessage());
            return ResponseEntity.badRequest().build();
        } catch (Exception e) {
            log.warn("[Ole2Preview] getPptSlide {} failed: {}", index, e.getMessage());
            // Any other failure becomes 500 with no body, since the declared body type is Resource
            // and cannot hold an ApiResponse.
            return ResponseEntity.internalServerError().build();
        }
    }

    @PostMapping("/ppt/prefetch")
    public ResponseEntity<ApiResponse<Void>> prefetchPpt(@RequestBody Map<String, Object> body) {
        // ref and connectionId are read by casting, so the JSON values are expected to be strings.
        String ref = (String) body.get("ref");
        String connectionId = (String) body.get("connectionId");
        // from defaults to 0 and to defaults to -1 when absent; intValue truncates, so {"from":
        // 2.9} gives 2.
        int from = body.containsKey("from") ? ((Number) body.get("from")).intValue() : 0;
        int to = body.containsKey("to") ? ((Number) body.get("to")).intValue() : -1;
        // The null check runs only after from and to are parsed, so a bad from or to fails before
        // a missing ref is reported.
        if (ref == null || connectionId == null) {
            return ResponseEntity.badRequest().body(ApiResponse.error("Missing ref or connectionId"));
        }
        // The reply is 202 Accepted with an empty ok body as soon as prefetchPpt returns.
        ole2PreviewService.prefetchPpt(ref, connectionId, from, to);
        return ResponseEntity.accepted().body(ApiResponse.ok(null));
    }

    @GetMapping("/doc/text")
    public ResponseEntity<?> getDocText(@RequestParam String ref, @RequestParam String connectionId) {
        try {
            // The extracted text is sent raw as UTF-8 text/plain rather than wrapped in
            // ApiResponse.
            String text = ole2PreviewService.extractDocText(ref, connectionId);
            return ResponseEntity.ok()
                    .contentType(new MediaType("text", "plain", java.nio.charset.StandardCharsets.UTF_8))
                    .cacheControl(previewCacheControl(ref))
                    .body(text);
        } catch (Exception e) {
            log.warn("[Ole2Preview] extractDocText failed: {}", e.getMessage());
            // On failure the body is an ApiResponse with status 500, so a success and a failure
            // from this endpoint have different body shapes and content types.
            return ResponseEntity.internalServerError().body(ApiResponse.error("DOC 解析失败: " + e.getMessage()));
        }
    }
}
