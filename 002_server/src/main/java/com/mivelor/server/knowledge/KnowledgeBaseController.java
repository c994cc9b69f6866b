/*
 * Exposes the knowledge-base REST API under /api/v1/kb. Each handler reads path, query or untyped
 * map-body fields and hands them to KnowledgeBaseService, TopicMapService or RetrievalProvider,
 * then wraps the result in ApiResponse. The handlers translate service exceptions the same way:
 * NoSuchElementException becomes 404, and IllegalArgumentException or IllegalStateException
 * becomes 400 with the message. Handlers that catch nothing let every exception propagate. The
 * asset route is the exception to this: it returns a raw file body with no ApiResponse wrapper.
 */
package com.mivelor.server.knowledge;

import com.aliyun.odps.agentic.memory.knowledge.KnowledgeRetrievalProvider;
import com.mivelor.server.dto.ApiResponse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/kb")
public class KnowledgeBaseController {

    /**
     * All three collaborators come in through the constructor. service backs the base, document,
     * chunk and search routes, topicMapService only the two topic-map routes, and
     * retrievalProvider only the capability probe.
     */
    private final KnowledgeBaseService service;

    private final RetrievalProvider retrievalProvider;
    private final TopicMapService topicMapService;

    public KnowledgeBaseController(KnowledgeBaseService service, RetrievalProvider retrievalProvider,
                                   TopicMapService topicMapService) {
        this.service = service;
        this.retrievalProvider = retrievalProvider;
        this.topicMapService = topicMapService;
    }

    @GetMapping("/capability")
    public ResponseEntity<ApiResponse<?>> capability() {
        // A null reason is replaced by an empty string because Map.of rejects null values and
        // would throw instead of answering.
        KnowledgeRetrievalProvider.Capability cap = retrievalProvider.capability();
        return ResponseEntity.ok(ApiResponse.ok(Map.of(
                "available", cap.available(),
                "reason", cap.reason() == null ? "" : cap.reason())));
    }

    /** 知识库图片资源下发；按文件扩展名返回 JPEG 或 PNG，私有缓存 1 小时。 */
    @GetMapping(value = "/bases/{kbId}/assets/{assetId}.png")
    public ResponseEntity<?> asset(@PathVariable String kbId, @PathVariable long assetId) {
        try {
            // The service resolves the asset to a file on disk. A missing base or asset raises
            // NoSuchElementException and becomes a bare 404 below, and any other failure becomes
            // an empty 500.
            Path p = service.assetFile(kbId, assetId);
            java.nio.file.Path path = p;
            // The media type follows the stored file's real name, not the .png in the URL. For
            // example photo.JPG lowercases to photo.jpg and is served as image/jpeg, while any
            // name not ending in .jpg or .jpeg falls back to image/png.
            String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            org.springframework.http.MediaType mediaType =
                    name.endsWith(".jpg") || name.endsWith(".jpeg")
                            ? org.springframework.http.MediaType.IMAGE_JPEG
                            : org.springframework.http.MediaType.IMAGE_PNG;
            // A max-age of 3600 seconds marked private lets the browser reuse the image for an
            // hour, while shared caches are told not to store it.
            return ResponseEntity.ok()
                    .contentType(mediaType)
                    .cacheControl(org.springframework.http.CacheControl.maxAge(1, java.util.concurrent.TimeUnit.HOURS).cachePrivate())
                    .body(new org.springframework.core.io.FileSystemResource(p));
        } catch (java.util.NoSuchElementException e) {
            return ResponseEntity.notFound().build();
        } catch (Exception e) {
            return ResponseEntity.internalServerError().build();
        }
    }

    @GetMapping("/bases")
    public ResponseEntity<ApiResponse<?>> listBases() {
        return ResponseEntity.ok(ApiResponse.ok(service.listBases()));
    }

    @GetMapping("/bases/{kbId}")
    public ResponseEntity<ApiResponse<?>> getBase(@PathVariable String kbId) {
        try {
            return ResponseEntity.ok(ApiResponse.ok(service.getBase(kbId)));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/bases")
    public ResponseEntity<ApiResponse<?>> createBase(@RequestBody Map<String, Object> body) {
        try {
            // Only folderPath is required. Every other field is cast straight from the untyped
            // body and passed as null when absent.
            String folderPath = (String) body.get("folderPath");
            if (folderPath == null || folderPath.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("folderPath 必填"));
            }
            @SuppressWarnings("unchecked")
            List<String> extList = (List<String>) body.get("fileExts");
            // Set.copyOf collapses duplicates, so ["md","md","pdf"] becomes a two-element set. A
            // missing list stays null rather than becoming an empty set.
            Set<String> exts = extList == null ? null : Set.copyOf(extList);
            // Any JSON number is accepted and truncated by intValue, so 1024.0 becomes 1024.
            Number dim = (Number) body.get("dimension");
            // The flag is kept only when the JSON value is a real boolean. A string such as "true"
            // is treated as absent and passed as null.
            Boolean rerankEnabled = body.get("rerankEnabled") instanceof Boolean enabled ? enabled : null;
            Map<String, Object> manifest = service.createBase(folderPath,
                    (String) body.get("name"),
                    (String) body.get("embeddingModel"),
                    dim == null ? null : dim.intValue(),
                    exts,
                    (String) body.get("schedule"),
                    rerankEnabled);
            return ResponseEntity.ok(ApiResponse.ok(manifest));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/bases/{kbId}/refresh")
    public ResponseEntity<ApiResponse<?>> refresh(@PathVariable String kbId,
                                                  @RequestParam(defaultValue = "false") boolean full) {
        try {
            // full=false is the same incremental mode the scheduler triggers. The base is re-read
            // after startBuild so the response shows its state once the build has been started.
            service.startBuild(kbId, full);
            return ResponseEntity.ok(ApiResponse.ok(service.getBase(kbId)));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/bases/{kbId}/settings")
    public ResponseEntity<ApiResponse<?>> updateSettings(@PathVariable String kbId,
                                                         @RequestBody Map<String, Object> body) {
        try {
            // Either setting may be omitted and is then passed as null. A non-boolean
            // rerankEnabled also becomes null.
            return ResponseEntity.ok(ApiResponse.ok(service.updateSettings(kbId,
                    (String) body.get("schedule"),
                    body.get("rerankEnabled") instanceof Boolean b ? b : null)));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/bases/{kbId}/documents/retry")
    public ResponseEntity<ApiResponse<?>> retryDocument(@PathVariable String kbId,
                                                        @RequestBody Map<String, Object> body) {
        try {
            String relPath = (String) body.get("relPath");
            // A blank relPath is rejected here, before the service is called.
            if (relPath == null || relPath.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("relPath 必填"));
            }
            return ResponseEntity.ok(ApiResponse.ok(service.retryDocument(kbId, relPath)));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/bases/{kbId}/cancel")
    public ResponseEntity<ApiResponse<?>> cancel(@PathVariable String kbId) {
        // The flag comes back unchanged from the service, so a base with no running build still
        // answers 200 with cancelled false.
        boolean cancelled = service.cancelBuild(kbId);
        return ResponseEntity.ok(ApiResponse.ok(Map.of("cancelled", cancelled)));
    }

    @DeleteMapping("/bases/{kbId}")
    public ResponseEntity<ApiResponse<?>> deleteBase(@PathVariable String kbId) {
        // Nothing is caught here, so the response reports deleted true whenever deleteBase returns
        // normally.
        service.deleteBase(kbId);
        return ResponseEntity.ok(ApiResponse.ok(Map.of("deleted", true)));
    }

    /** 未传分页参数时返回前 200 条；分页时 limit 默认 200、最多 1000。 */
    @GetMapping("/bases/{kbId}/documents")
    public ResponseEntity<ApiResponse<?>> listDocuments(
            @PathVariable String kbId,
            @RequestParam(required = false) Integer offset,
            @RequestParam(required = false) Integer limit) {
        // With neither parameter the unpaged listing method is used with offset 0 and limit 200.
        // Supplying either parameter switches to listDocumentsPaged.
        if (offset == null && limit == null) {
            return ResponseEntity.ok(ApiResponse.ok(service.listDocuments(kbId, 0, 200)));
        }
        // Only an upper bound is applied to limit: limit=5000 becomes 1000 and limit=50 stays 50.
        // offset=400 with no limit gives up to 200 rows starting at 400.
        return ResponseEntity.ok(ApiResponse.ok(service.listDocumentsPaged(kbId,
                offset == null ? 0 : offset,
                limit == null ? 200 : Math.min(limit, 1000))));
    }

    @GetMapping("/bases/{kbId}/documents/lookup")
    public ResponseEntity<ApiResponse<?>> lookupDocument(@PathVariable String kbId,
                                                         @RequestParam String relPath) {
        Map<String, Object> doc = service.findDocumentByRelPath(kbId, relPath);
        // The service reports an unknown path as null rather than throwing, so the 404 is built
        // here and echoes the requested relPath.
        if (doc == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ApiResponse.error("document not found: " + relPath));
        }
        return ResponseEntity.ok(ApiResponse.ok(doc));
    }

    /** 单文档的分段列表。 */
    @GetMapping("/bases/{kbId}/documents/{docId}/chunks")
    public ResponseEntity<ApiResponse<?>> listChunks(@PathVariable String kbId,
                                                     @PathVariable long docId) {
        return ResponseEntity.ok(ApiResponse.ok(service.listChunks(kbId, docId)));
    }

    /** 知识库的 Topic 列表。 */
    @GetMapping("/bases/{kbId}/topics")
    public ResponseEntity<ApiResponse<?>> listTopics(@PathVariable String kbId) {
        return ResponseEntity.ok(ApiResponse.ok(service.listTopics(kbId)));
    }

    /** 主题地图；知识库不存在时返回 404。 */
    @GetMapping("/bases/{kbId}/topic-map")
    public ResponseEntity<ApiResponse<?>> getTopicMap(@PathVariable String kbId) {
        try {
            // Unlike the document and topic list routes, the topic-map routes turn a
            // NoSuchElementException from TopicMapService into a 404.
            return ResponseEntity.ok(ApiResponse.ok(topicMapService.getTopicMap(kbId)));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        }
    }

    /** 手动重建主题地图。 */
    @PostMapping("/bases/{kbId}/topic-map/rebuild")
    public ResponseEntity<ApiResponse<?>> rebuildTopicMap(@PathVariable String kbId) {
        try {
            return ResponseEntity.ok(ApiResponse.ok(topicMapService.rebuild(kbId)));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/search")
    public ResponseEntity<ApiResponse<?>> search(@RequestBody Map<String, Object> body) {
        String query = (String) body.get("query");
        if (query == null || query.isBlank()) {
            return ResponseEntity.badRequest().body(ApiResponse.error("query 必填"));
        }
        // topK defaults to 8 when missing or not a number. A fractional value is truncated, so 5.7
        // becomes 5.
        int topK = body.get("topK") instanceof Number n ? n.intValue() : 8;
        // A missing scope reaches the service as null.
        List<Map<String, Object>> hits = service.search(
                query, (String) body.get("scope"), topK);
        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("hits", hits);
        // 无命中且 scope 指定了具体知识库时，附上可用的知识库名。
        if (hits.isEmpty()
                && body.get("scope") != null && !"all".equals(body.get("scope"))
                && !"memory".equals(body.get("scope"))) {
            payload.put("availableBases", service.availableBaseNames());
        }
        return ResponseEntity.ok(ApiResponse.ok(payload));
    }
}
