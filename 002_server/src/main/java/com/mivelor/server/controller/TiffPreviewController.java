/*
 * Exposes TIFF previews over HTTP: JSON metadata, single pages streamed as PNG files from disk,
 * and a prefetch request for a page range. Both GET endpoints use the same cache policy, which
 * depends on whether the blob ref is mutable. The page endpoint also adds a weak ETag taken from
 * the rendered file's modification time. A metadata failure is still answered with HTTP 200 and an
 * error envelope. A page failure becomes a bare 400 or 500 status, because that endpoint returns
 * image bytes rather than JSON.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.filebrowser.BlobRefs;
import com.mivelor.server.service.TiffPreviewService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutionException;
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
@RequestMapping("/api/v1/blob/tiff")
public class TiffPreviewController {

    private static final Logger log = LoggerFactory.getLogger(TiffPreviewController.class);

    private final TiffPreviewService tiffPreviewService;

    public TiffPreviewController(TiffPreviewService tiffPreviewService) {
        this.tiffPreviewService = tiffPreviewService;
    }

    /**
     * 获取 TIFF 元信息（页数 + 每页尺寸）。
     */
    @GetMapping("/meta")
    public ResponseEntity<?> getMeta(
            @RequestParam String ref,
            @RequestParam String connectionId) {
        // Any exception is caught below, so callers must read the ApiResponse envelope to tell
        // success from failure, not the HTTP status.
        try {
            TiffPreviewService.TiffMeta meta = tiffPreviewService.getMeta(ref, connectionId);
            // Map.of rejects null values, so a null from any meta accessor throws
            // NullPointerException here; the catch below reports it as a parse failure.
            return ResponseEntity.ok()
                    .cacheControl(previewCacheControl(ref))
                    .body(ApiResponse.ok(Map.of(
                            "pageCount", meta.pageCount(),
                            "width", meta.width(),
                            "height", meta.height(),
                            "widths", meta.widths(),
                            "heights", meta.heights())));
        } catch (Exception failure) {
            log.warn("[TiffPreview] getMeta failed: {}", failure.getMessage());
            return ResponseEntity.ok(ApiResponse.error("TIFF 解析失败: " + failure.getMessage()));
        }
    }

    /**
     * 获取指定页的 PNG 图片，直接返回 PNG 二进制，而不是 ApiResponse JSON。
     */
    @GetMapping("/pages/{index}.png")
    public ResponseEntity<Resource> getPage(
            @PathVariable int index,
            @RequestParam String ref,
            @RequestParam String connectionId) {
        try {
            // The service hands back a path on disk; the body streams that file rather than
            // loading it into memory.
            Path png = tiffPreviewService.getOrRenderPage(ref, connectionId, index);

            // Inline disposition lets browsers display the PNG instead of downloading it.
            return ResponseEntity.ok()
                    .contentType(MediaType.IMAGE_PNG)
                    .cacheControl(previewCacheControl(ref))
                    .eTag(previewETag(png))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "inline")
                    .body(new FileSystemResource(png));
        } catch (IllegalArgumentException failure) {
            return ResponseEntity.badRequest().build();
        } catch (java.util.concurrent.ExecutionException failure) {
            // 校验异常可能被包在 ExecutionException 里
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            // Validation failures wrapped in ExecutionException still map to 400, while every
            // other cause becomes 500.
            if (cause instanceof IllegalArgumentException) {
                return ResponseEntity.badRequest().build();
            }
            log.warn("[TiffPreview] getPage {} failed: {}", index, cause.getMessage());
            return ResponseEntity.internalServerError().build();
        } catch (Exception failure) {
            log.warn("[TiffPreview] getPage {} failed: {}", index, failure.getMessage());
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * 后台预热指定页范围。
     */
    @PostMapping("/prefetch")
    public ResponseEntity<ApiResponse<Void>> prefetch(@RequestBody Map<String, Object> body) {
        // Values of the wrong JSON type count as missing. "from" defaults to 0 and "to" defaults
        // to -1; the service decides what those bounds mean.
        String ref = body.get("ref") instanceof String value ? value : null;
        String connectionId = body.get("connectionId") instanceof String value ? value : null;
        int from = body.get("from") instanceof Number value ? value.intValue() : 0;
        int to = body.get("to") instanceof Number value ? value.intValue() : -1;

        if (ref == null || ref.isBlank() || connectionId == null || connectionId.isBlank()) {
            return ResponseEntity.badRequest().body(ApiResponse.error("Missing ref or connectionId"));
        }

        // Replies 202 with an empty success envelope; the response carries no rendering outcome.
        tiffPreviewService.prefetch(ref, connectionId, from, to);
        return ResponseEntity.accepted().body(ApiResponse.ok(null));
    }

    /**
     * Mutable refs get max-age 0 with must-revalidate, so every reuse is checked with the server.
     * Immutable refs may be reused for an hour. Both policies are private, so shared caches do not
     * store previews.
     */
    private static org.springframework.http.CacheControl previewCacheControl(String ref) {
        if (BlobRefs.isMutable(ref)) {
            return org.springframework.http.CacheControl.maxAge(0, TimeUnit.SECONDS)
                    .mustRevalidate().cachePrivate();
        }
        return org.springframework.http.CacheControl.maxAge(1, TimeUnit.HOURS).cachePrivate();
    }

    private static String previewETag(Path derived) {
        try {
            // The tag is weak and built from the modification time in milliseconds; for example,
            // 1234 ms gives W/"1234", so re-rendering the file changes the tag.
            return "W/\"" + Files.getLastModifiedTime(derived).toMillis() + "\"";
        } catch (Exception ignored) {
            // A failure to read the timestamp yields no ETag rather than failing the page
            // response.
            return null;
        }
    }
}
