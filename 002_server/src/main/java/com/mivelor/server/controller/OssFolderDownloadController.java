/*
 * Runs OSS folder downloads as server-side tasks: it starts a download of a bucket prefix into a
 * target directory, reports progress and requests cancellation. All three endpoints go through
 * OssFolderDownloadService and read fields of its TaskState, some of which are counters read with
 * get(). Creation can stop at a confirmation step: when the service reports needsConfirmation, the
 * reply carries only totals and no taskId, and confirm is the flag the client sends with the
 * request. Task lookups by id return 404 when the service returns null.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.service.OssFolderDownloadService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * OSS 文件夹批量下载。
 *
 * <pre>
 *   POST /api/v1/oss/download-folder
 *        { connectionId, bucket, prefix, targetDir, confirm }
 *      → { needsConfirmation, taskId, totalCount, totalBytes }
 *
 *   GET  /api/v1/oss/download-folder/{taskId}
 *      → 进度（含 status / doneCount / bytesDone）
 *
 *   POST /api/v1/oss/download-folder/{taskId}/cancel
 * </pre>
 */
@RestController
@RequestMapping("/api/v1/oss/download-folder")
public class OssFolderDownloadController {

    private final OssFolderDownloadService service;

    public OssFolderDownloadController(OssFolderDownloadService service) {
        this.service = service;
    }

    /**
     * Bound from the JSON body; confirm is a boxed Boolean, so an omitted field arrives as null.
     */
    public record CreateRequest(String connectionId, String bucket, String prefix,
                                String targetDir, Boolean confirm) {}

    @PostMapping
    public ResponseEntity<ApiResponse<Map<String, Object>>> create(@RequestBody CreateRequest req) {
        try {
            // Boolean.TRUE.equals maps both null and false to false, so only an explicit true
            // confirms.
            OssFolderDownloadService.CreateResult result = service.create(
                    req.connectionId(), req.bucket(), req.prefix(), req.targetDir(),
                    Boolean.TRUE.equals(req.confirm()));
            // LinkedHashMap keeps keys in insertion order in the JSON and, unlike Map.of, accepts
            // null values.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("needsConfirmation", result.needsConfirmation());
            OssFolderDownloadService.TaskState t = result.task();
            // In the confirmation branch the service still returns a task, but only its totals are
            // exposed and no taskId is sent, so the client cannot poll until it confirms.
            if (result.needsConfirmation()) {
                data.put("totalCount", t.totalCount);
                data.put("totalBytes", t.totalBytes);
                return ResponseEntity.ok(ApiResponse.ok(data));
            }
            data.put("taskId", t.id);
            data.put("totalCount", t.totalCount);
            data.put("totalBytes", t.totalBytes);
            return ResponseEntity.ok(ApiResponse.ok(data));
        } catch (SecurityException se) {
            // SecurityException from the service maps to 403; other unchecked exceptions not
            // listed here propagate out of the controller.
            return ResponseEntity.status(403).body(ApiResponse.error(se.getMessage()));
        } catch (IllegalArgumentException | IllegalStateException ie) {
            // IllegalArgumentException and IllegalStateException both map to 400 with the
            // exception message.
            return ResponseEntity.badRequest().body(ApiResponse.error(ie.getMessage()));
        }
    }

    @GetMapping("/{taskId}")
    public ResponseEntity<ApiResponse<Map<String, Object>>> get(@PathVariable String taskId) {
        // null means no task with this id is known to the service.
        OssFolderDownloadService.TaskState t = service.get(taskId);
        if (t == null) {
            return ResponseEntity.status(404).body(ApiResponse.error("task not found"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", t.id);
        data.put("status", t.status);
        data.put("bucket", t.bucket);
        data.put("prefix", t.prefix);
        data.put("targetDir", t.targetDir);
        data.put("totalCount", t.totalCount);
        data.put("totalBytes", t.totalBytes);
        // The three counters are read one after another, so under a running download they can come
        // from slightly different moments, e.g. doneCount may already include a file whose bytes
        // are not yet in bytesDone.
        data.put("doneCount", t.doneCount.get());
        data.put("bytesDone", t.bytesDone.get());
        data.put("skippedCount", t.skippedCount.get());
        // currentKey, failed and error can be null here; the LinkedHashMap accepts those values
        // where Map.of would throw.
        data.put("currentKey", t.currentKey);
        data.put("failed", t.failed);
        data.put("error", t.error);
        return ResponseEntity.ok(ApiResponse.ok(data));
    }

    @PostMapping("/{taskId}/cancel")
    public ResponseEntity<ApiResponse<Map<String, Object>>> cancel(@PathVariable String taskId) {
        // The service returns the task after recording the cancel, or null for an unknown id.
        OssFolderDownloadService.TaskState t = service.cancel(taskId);
        if (t == null) {
            return ResponseEntity.status(404).body(ApiResponse.error("task not found"));
        }
        // Map.of rejects null values, so id, status and cancelRequested must all be non-null at
        // this point, unlike in get.
        return ResponseEntity.ok(ApiResponse.ok(Map.of(
                "taskId", t.id,
                "status", t.status,
                "cancelRequested", t.cancelRequested
        )));
    }
}
