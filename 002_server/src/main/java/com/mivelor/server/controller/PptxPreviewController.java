/*
 * Serves previews of .pptx files through PptxPreviewService: slide metadata, per-slide PNG files,
 * finding which slide holds a given text, and a prefetch trigger. Slide images get cache headers
 * based on whether the ref is mutable and a weak ETag from the PNG's modification time. Metadata
 * is sent without any cache header. The slide endpoint also unwraps ExecutionException, so an
 * index error raised inside an asynchronous render still maps to 400, not 500.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.filebrowser.BlobRefs;
import com.mivelor.server.service.PptxPreviewService;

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

@RestController
@RequestMapping("/api/v1/blob/pptx")
public class PptxPreviewController {

    /** 可变引用不缓存且需重新校验；否则私有缓存 1 小时。 */
    private static CacheControl previewCacheControl(String ref) {
        // Only getSlide uses this; a mutable ref gives "max-age=0, must-revalidate, private", any
        // other gives "max-age=3600, private".
        if (BlobRefs.isMutable(ref)) {
            return CacheControl.maxAge(0, TimeUnit.SECONDS).mustRevalidate().cachePrivate();
        }
        return CacheControl.maxAge(1, TimeUnit.HOURS).cachePrivate();
    }

    /// 弱 ETag：用派生文件 mtime 标识"同一份已渲染产物"，重渲染后变化。
    private static String previewETag(Path derived) {
        // Weak tag from the PNG's mtime in milliseconds, e.g. 67890 ms gives W/"67890", so a
        // re-render that rewrites the file changes the tag.
        try {
            return "W/\"" + Files.getLastModifiedTime(derived).toMillis() + "\"";
        } catch (Exception ignored) {
            // If the file cannot be stat'ed the tag is null rather than failing the request.
            return null;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(PptxPreviewController.class);
    private final PptxPreviewService pptxPreviewService;

    public PptxPreviewController(PptxPreviewService pptxPreviewService) {
        this.pptxPreviewService = pptxPreviewService;
    }

    @GetMapping("/meta")
    public ResponseEntity<?> getMeta(@RequestParam String ref, @RequestParam String connectionId) {
        try {
            PptxPreviewService.PptxMeta meta = pptxPreviewService.getMeta(ref, connectionId);
            // No cacheControl is set here, unlike the slide images.
            return ResponseEntity.ok(ApiResponse.ok(Map.of(
                    "slideCount", meta.slideCount(),
                    "width",      meta.width(),
                    "height",     meta.height()
            )));
        } catch (Exception e) {
            log.warn("[PptxPreview] getMeta failed: {}", e.getMessage());
            // Parse failures return HTTP 200 with an ApiResponse error, so callers must inspect
            // the body.
            return ResponseEntity.ok(ApiResponse.error("PPTX 解析失败: " + e.getMessage()));
        }
    }

    @GetMapping("/slides/{index}.png")
    public ResponseEntity<Resource> getSlide(@PathVariable int index,
                                             @RequestParam String ref,
                                             @RequestParam String connectionId) {
        try {
            // Besides returning a path, the call can throw ExecutionException, handled separately
            // below.
            Path slidePath = pptxPreviewService.getOrRenderSlide(ref, connectionId, index);
            FileSystemResource resource = new FileSystemResource(slidePath);
            return ResponseEntity.ok()
                    .contentType(MediaType.IMAGE_PNG)
                    .cacheControl(previewCacheControl(ref))
                    .eTag(previewETag(slidePath))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "inline")
                    .body(resource);
        } catch (IllegalArgumentException e) {
            log.warn("[PptxPreview] slide {} out of range: {}", index, e.getMessage());
            return ResponseEntity.badRequest().build();
        } catch (java.util.concurrent.ExecutionException e) {
            // The wrapped cause is what the render actually threw; with no cause the
            // ExecutionException itself is used.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // An IllegalArgumentException raised inside the render is treated like one thrown
            // directly: 400 with an empty body.
            if (cause instanceof IllegalArgumentException) {
                log.warn("[PptxPreview] slide {} out of range: {}", index, cause.getMessage());
                return ResponseEntity.badRequest().build();
            }
            log.warn("[PptxPreview] getSlide {} failed: {}", index, cause.getMessage());
            return ResponseEntity.internalServerError().build();
        } catch (Exception e) {
            log.warn("[PptxPreview] getSlide {} failed: {}", index, e.getMessage());
            return ResponseEntity.internalServerError().build();
        }
    }

    @PostMapping("/locate")
    public ResponseEntity<ApiResponse<Map<String, Object>>> locate(@RequestBody Map<String, Object> body) {
        // Pattern-matching instanceof turns a missing or non-string value into null, so wrong
        // types become a 400 instead of a ClassCastException.
        String ref = body.get("ref") instanceof String refValue ? refValue : null;
        String connectionId = body.get("connectionId") instanceof String connectionIdValue ? connectionIdValue : null;
        String text = body.get("text") instanceof String textValue ? textValue : null;
        // Blank values are rejected too, and text is capped at 12,000 characters: a text of
        // exactly 12,000 passes, 12,001 gets 400.
        if (ref == null || ref.isBlank() || connectionId == null || connectionId.isBlank()
                || text == null || text.isBlank() || text.length() > 12_000) {
            return ResponseEntity.badRequest().body(ApiResponse.error("Missing or invalid ref, connectionId, or text"));
        }
        try {
            // The service returns a slide number if one matches, or an empty OptionalInt.
            java.util.OptionalInt slideNo = pptxPreviewService.locateSlide(ref, connectionId, text);
            // No match gives an empty data map rather than null, so clients test for the slideNo
            // key.
            Map<String, Object> data = slideNo.isPresent()
                    ? Map.of("slideNo", slideNo.getAsInt())
                    : Map.of();
            return ResponseEntity.ok(ApiResponse.ok(data));
        } catch (Exception e) {
            log.warn("[PptxPreview] locate failed: {}", e.getMessage());
            // Service failures are reported with HTTP 200 and an ApiResponse error.
            return ResponseEntity.ok(ApiResponse.error("PPTX 文本定位失败: " + e.getMessage()));
        }
    }

    @PostMapping("/prefetch")
    public ResponseEntity<ApiResponse<Void>> prefetch(@RequestBody Map<String, Object> body) {
        // Unlike locate, these are plain casts, so a non-string ref or connectionId throws
        // ClassCastException before the null check.
        String ref = (String) body.get("ref");
        String connectionId = (String) body.get("connectionId");
        // from defaults to 0 and to to -1 when absent; e.g. {"from": 4} gives from 4 and to -1.
        int from = body.containsKey("from") ? ((Number) body.get("from")).intValue() : 0;
        int to = body.containsKey("to") ? ((Number) body.get("to")).intValue() : -1;
        if (ref == null || connectionId == null) {
            return ResponseEntity.badRequest().body(ApiResponse.error("Missing ref or connectionId"));
        }
        // The reply is 202 Accepted with an empty ok body once prefetch returns.
        pptxPreviewService.prefetch(ref, connectionId, from, to);
        return ResponseEntity.accepted().body(ApiResponse.ok(null));
    }
}
