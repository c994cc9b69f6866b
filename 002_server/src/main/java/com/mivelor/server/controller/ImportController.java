/*
 * Exposes the import workflow over HTTP: uploading files or blobs, previewing an upload by id,
 * generating DDL, and creating, listing, inspecting and deleting import tasks and their logs. Each
 * handler forwards directly to ImportService and wraps the return value in ApiResponse.ok. Because
 * no handler catches anything, an exception from the service leaves the handler unwrapped, and
 * this class keeps no state of its own.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.CreateImportTaskRequest;
import com.mivelor.server.dto.GenerateDDLRequest;
import com.mivelor.server.dto.ImportTaskResponse;
import com.mivelor.server.dto.UploadBlobResponse;
import com.mivelor.server.dto.UploadResponse;
import com.mivelor.server.service.ImportService;

import java.io.IOException;
import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** 数据导入：上传文件、预览、生成 DDL、创建并跟踪导入任务。 */
@RestController
@RequestMapping("/api/v1/import")
public class ImportController {

    private final ImportService importService;

    public ImportController(ImportService importService) {
        this.importService = importService;
    }

    @PostMapping("/upload")
    public ApiResponse<UploadResponse> upload(@RequestParam("file") MultipartFile file) {
        // Takes a single file from the multipart part "file"; the blob endpoint below reads the
        // part "files".
        return ApiResponse.ok(importService.uploadFile(file));
    }

    @PostMapping("/upload-blobs")
    public ApiResponse<UploadBlobResponse> uploadBlobs(@RequestParam("files") MultipartFile[] files) throws IOException {
        // Only this upload declares IOException, which escapes the handler as is.
        return ApiResponse.ok(importService.uploadBlobFiles(files));
    }

    @GetMapping("/preview/{fileId}")
    public ApiResponse<UploadResponse> preview(@PathVariable String fileId) {
        return ApiResponse.ok(importService.previewFile(fileId));
    }

    @PostMapping("/generate-ddl")
    public ApiResponse<String> generateDDL(@RequestBody GenerateDDLRequest request) {
        return ApiResponse.ok(importService.generateDDL(request));
    }

    @PostMapping("/tasks")
    public ApiResponse<ImportTaskResponse> createTask(@RequestBody CreateImportTaskRequest request) {
        return ApiResponse.ok(importService.createImportTask(request));
    }

    @GetMapping("/tasks")
    public ApiResponse<List<ImportTaskResponse>> listTasks() {
        return ApiResponse.ok(importService.listImportTasks());
    }

    @GetMapping("/tasks/{taskId}")
    public ApiResponse<ImportTaskResponse> getTask(@PathVariable String taskId) {
        // The path id is passed through unvalidated; the service alone decides what an unknown id
        // does.
        return ApiResponse.ok(importService.getImportTask(taskId));
    }

    @GetMapping("/tasks/{taskId}/log")
    public ApiResponse<String> getLog(@PathVariable String taskId) {
        // Returns the task's log as one string.
        return ApiResponse.ok(importService.getImportLog(taskId));
    }

    @DeleteMapping("/tasks/{taskId}")
    public ApiResponse<Void> deleteTask(@PathVariable String taskId) {
        // A successful delete answers ok with a null payload, so any failure can only show as an
        // exception from the service.
        importService.deleteImportTask(taskId);
        return ApiResponse.ok(null);
    }
}
