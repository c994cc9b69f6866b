/*
 * Serves the plain text extracted from an RTF blob, identified by a blob reference and a
 * connection id, as UTF-8 text. The cache header depends on whether the reference is mutable:
 * mutable blobs must be revalidated on every use, while others may be cached privately for an
 * hour. Any extraction error becomes a 500 response whose body is an ApiResponse error instead of
 * text.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.filebrowser.BlobRefs;
import com.mivelor.server.service.RtfPreviewService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/blob/rtf")
public class RtfPreviewController {

    private static final Logger log = LoggerFactory.getLogger(RtfPreviewController.class);

    private final RtfPreviewService rtfPreviewService;

    public RtfPreviewController(RtfPreviewService rtfPreviewService) {
        this.rtfPreviewService = rtfPreviewService;
    }

    @GetMapping("/text")
    public ResponseEntity<?> getText(
            @RequestParam String ref,
            @RequestParam String connectionId) {
        // The body type is a wildcard because a success returns the extracted String, while a
        // failure returns an ApiResponse object.
        try {
            return ResponseEntity.ok()
                    .contentType(new MediaType("text", "plain", StandardCharsets.UTF_8))
                    .cacheControl(previewCacheControl(ref))
                    .body(rtfPreviewService.extractText(ref, connectionId));
        } catch (Exception e) {
            log.warn("[RtfPreview] extractText failed: {}", e.getMessage());
            // Every exception maps to a 500 whose message includes the cause's message.
            return ResponseEntity.internalServerError()
                    .body(ApiResponse.error("RTF 解析失败: " + e.getMessage()));
        }
    }

    private static CacheControl previewCacheControl(String ref) {
        // A mutable ref uses max-age 0 with must-revalidate, so clients re-check it every time.
        // Other refs stay fresh for one hour. Both are private, so shared caches must not store
        // them.
        if (BlobRefs.isMutable(ref)) {
            return CacheControl.maxAge(0, TimeUnit.SECONDS).mustRevalidate().cachePrivate();
        }
        return CacheControl.maxAge(1, TimeUnit.HOURS).cachePrivate();
    }
}
